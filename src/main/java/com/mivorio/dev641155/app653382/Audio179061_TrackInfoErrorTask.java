package com.mivorio.dev641155.app653382;

import android.widget.Toast;

// Removes the pending dialog and reports that no track info could be fetched.
final class Audio179061_TrackInfoErrorTask
   implements Runnable
{

   final Audio179061 this$0;

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG, so the message stays up for the long interval.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }

   Audio179061_TrackInfoErrorTask(Audio179061 audio)
   {
      this$0 = audio;
   }
}

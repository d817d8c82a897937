package com.mivorio.dev641155.app653382;

import android.widget.Toast;

// Removes the pending dialog and reports that no track info could be fetched.
final class Audio179061_TrackInfoErrorTask
   implements Runnable
{

   final Audio179061 owner;

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG, so the message stays up for the long interval.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }

   Audio179061_TrackInfoErrorTask(Audio179061 owner)
   {
      this.owner = owner;
   }
}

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
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   Audio179061_TrackInfoErrorTask(Audio179061 owner)
   {
      this.owner = owner;
   }
}

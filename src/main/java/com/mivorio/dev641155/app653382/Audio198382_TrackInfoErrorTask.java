/*
 * Closes dialog 3 on the owning Audio198382 and displays the unable_to_get_track_info string as a
 * long toast, with the owner as the Context.
 */
package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class Audio198382_TrackInfoErrorTask implements Runnable
{
  final Audio198382 owner;

  Audio198382_TrackInfoErrorTask(Audio198382 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Removes dialog 3, then shows a toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

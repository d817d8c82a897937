/*
 * Runs on demand to fill the owner's track info from the item alone, with the other fields set to
 * empty strings, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev641155.app653382;

// Shows the track info dialog with only the item's title and description.
final class Audio179061_ShowTrackInfoTask
   implements Runnable
{

   final Audio179061 owner;
   final AudioItem item;

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.prepareTrackInfoDialog();
      // These fields are set after prepareTrackInfoDialog() and before updateTrackInfo(), so the
      // update sees the new values.
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }

   Audio179061_ShowTrackInfoTask(Audio179061 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
}

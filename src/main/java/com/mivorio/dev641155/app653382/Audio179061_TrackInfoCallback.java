/*
 * Listener callback that rebuilds the owner's track info from the item plus whatever TrackInfo
 * arrives, then shows dialog 2. Dialog 3 is removed first, and the title and description always
 * come from the item, never from trackInfo.
 */
package com.mivorio.dev641155.app653382;

// Fills the track info dialog with the item and the received track details.
final class Audio179061_TrackInfoCallback implements TrackInfoListener
{

   final Audio179061 owner;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;

      // A null trackInfo leaves artist, album and year as empty strings rather than null.
      if(trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfo();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
   }

   Audio179061_TrackInfoCallback(Audio179061 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
}

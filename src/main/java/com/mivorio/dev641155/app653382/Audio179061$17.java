package com.mivorio.dev641155.app653382;

// Fills the track info dialog with the item and the received track details.
final class Audio179061$17 implements TrackInfoCallback
{

   final Audio179061 this$0;
   final AudioItem val$item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this$0.removeDialog(3);
      Audio179061.resetTrackInfo(this$0);
      this$0.trackInfoTitle = val$item.title;

      // With no details, the fields are set to empty strings rather than left null.
      if(trackInfo != null)
      {
         this$0.trackInfoArtist = trackInfo.artist;
         this$0.trackInfoAlbum = trackInfo.album;
         this$0.trackInfoYear = trackInfo.year;
      } else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      // The text is rebuilt from the fields before the dialog is refreshed and shown, so the
      // dialog gets the new values.
      Audio179061.refreshTrackInfoText(this$0);
      this$0.showingTrackInfo = true;
      Audio179061.refreshTrackInfoDialog(this$0);
      this$0.showDialog(2);
   }

   Audio179061$17(Audio179061 audio, AudioItem audioitem)
   {
      this$0 = audio;
      val$item = audioitem;
   }
}

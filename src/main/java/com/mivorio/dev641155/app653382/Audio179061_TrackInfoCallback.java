package com.mivorio.dev641155.app653382;

// Fills the track info dialog with the item and the received track details.
final class Audio179061_TrackInfoCallback implements TrackInfoListener
{

   final Audio179061 this$0;
   final AudioItem val$item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this$0.removeDialog(3);
      this$0.resetTrackInfo();
      this$0.trackTitle = val$item.title;

      // With no details, the fields are set to empty strings rather than left null.
      if(trackInfo != null)
      {
         this$0.trackArtist = trackInfo.artist;
         this$0.trackAlbum = trackInfo.album;
         this$0.trackYear = trackInfo.year;
      } else
      {
         this$0.trackArtist = "";
         this$0.trackAlbum = "";
         this$0.trackYear = "";
      }
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$item.description;
      // The text is rebuilt from the fields before the dialog is refreshed and shown, so the
      // dialog gets the new values.
      this$0.updateTrackInfo();
      this$0.showingTrackInfo = true;
      this$0.prepareTrackInfoDialog();
      this$0.showDialog(2);
   }

   Audio179061_TrackInfoCallback(Audio179061 audio, AudioItem audioitem)
   {
      this$0 = audio;
      val$item = audioitem;
   }
}

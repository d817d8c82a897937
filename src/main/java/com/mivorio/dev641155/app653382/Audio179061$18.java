package com.mivorio.dev641155.app653382;

// Shows the track info dialog with only the item's title and description.
final class Audio179061$18
   implements Runnable
{

   final Audio179061 this$0;
   final AudioItem val$item;

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Audio179061.resetTrackInfo(this$0);
      Audio179061.refreshTrackInfoDialog(this$0);
      this$0.trackInfoTitle = val$item.title;
      // Only the item is known here, so every field but title and description is set to an empty
      // string before the text is rebuilt.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      Audio179061.refreshTrackInfoText(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }

   Audio179061$18(Audio179061 audio, AudioItem audioitem)
   {
      this$0 = audio;
      val$item = audioitem;
   }
}

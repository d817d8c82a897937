package com.mivorio.dev641155.app653382;

// Shows the track info dialog with only the item's title and description.
final class Audio179061_ShowTrackInfoTask
   implements Runnable
{

   final Audio179061 this$0;
   final AudioItem val$item;

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.resetTrackInfo();
      this$0.prepareTrackInfoDialog();
      this$0.trackTitle = val$item.title;
      // Only the item is known here, so every field but title and description is set to an empty
      // string before the text is rebuilt.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$item.description;
      this$0.updateTrackInfo();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }

   Audio179061_ShowTrackInfoTask(Audio179061 audio, AudioItem audioitem)
   {
      this$0 = audio;
      val$item = audioitem;
   }
}

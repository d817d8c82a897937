package com.mivorio.dev641155.app653382;

// Receives fetched track details for the track info dialog.
final class Audio179061_TrackLoadCallback implements MetadataFetchTask.FetchListener
{

   final Audio179061 owner;
   final AudioItem item;

   @Override
   public final void onFetchError(String rawInfo, int errorCode)
   {
      // Both listed codes keep the raw response in lastBadHtml. Any other code is ignored, and
      // nothing is shown.
      switch(errorCode)
      {
      case -3: 
         owner.lastBadHtml = rawInfo;
         return;

      case -1: 
         owner.lastBadHtml = rawInfo;
         break;
      }
   }

   @Override
   public final void onTrackFetched(TrackMetadata expandedTrack)
   {
      owner.showTrackInfo(item, expandedTrack);
   }

   Audio179061_TrackLoadCallback(Audio179061 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
}

package com.mivorio.dev641155.app653382;

// Receives fetched track details for the track info dialog.
final class Audio179061_TrackLoadCallback implements MetadataFetchTask.FetchListener
{

   final Audio179061 owner;
   final AudioItem item;

   @Override
   public final void onFetchError(String streamUrl, int errorCode)
   {
      // Both listed codes keep the stream URL in lastBadStatusUrl. Any other code is ignored, and
      // nothing is shown.
      switch(errorCode)
      {
      case MetadataFetchTask.NETWORK_ERROR: 
         owner.lastBadStatusUrl = streamUrl;
         return;

      case MetadataFetchTask.NOT_A_STATUS_PAGE: 
         owner.lastBadStatusUrl = streamUrl;
         break;
      }
   }

   @Override
   public final void onTrackFetched(TrackMetadata metadata)
   {
      owner.showTrackInfo(item, metadata);
   }

   Audio179061_TrackLoadCallback(Audio179061 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
}

package com.mivorio.dev641155.app653382;

final class Audio198382_TrackLoadCallback implements MetadataFetchTask.FetchListener
{
    final Audio198382 owner;
    final AudioItem item;

    Audio198382_TrackLoadCallback(Audio198382 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackFetched(TrackMetadata metadata)
    {
      owner.showTrackInfo(item, metadata);
    }

    /**
     * Only the two codes below keep the stream URL on the owner. All other codes are ignored.
     */
    @Override
    public final void onFetchError(String streamUrl, int code)
    {
      switch (code)
      {
      default:
        break;
      case MetadataFetchTask.NOT_A_STATUS_PAGE:
      case MetadataFetchTask.NETWORK_ERROR:
        owner.lastBadStatusUrl = streamUrl;
      }
    }
  }

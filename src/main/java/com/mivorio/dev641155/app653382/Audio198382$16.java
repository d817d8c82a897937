package com.mivorio.dev641155.app653382;

final class Audio198382$16 implements MetadataFetchTask.FetchListener
{
    final Audio198382 owner;
    final AudioItem item;

    Audio198382$16(Audio198382 audio, AudioItem audioItem)
    {
      owner = audio;
      item = audioItem;
    }

    @Override
    public final void onTrackFetched(TrackMetadata track)
    {
      owner.showTrackInfo(item, track);
    }

    /**
     * Only codes -1 and -3 keep the HTML on the owner. All other codes are ignored.
     */
    @Override
    public final void onFetchError(String html, int code)
    {
      switch (code)
      {
      default:
        break;
      case -1:
      case -3:
        owner.lastBadHtml = html;
      }
    }
  }

/*
 * Receives track info for one AudioItem and copies it onto the owner, then replaces dialog 3 with
 * dialog 2. Title and description come from the item. Artist, album and year come from TrackInfo,
 * or are empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev641155.app653382;

final class Audio198382_TrackInfoCallback implements TrackInfoListener
{
    final Audio198382 owner;
    final AudioItem item;

    Audio198382_TrackInfoCallback(Audio198382 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      }
      else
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
  }

/*
 * Runs for an Audio198382 and swaps dialog 3 for dialog 2, filling the owner's track info fields
 * from one AudioItem. It resets and prepares the dialog first, then calls updateTrackInfo and sets
 * showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev641155.app653382;

final class Audio198382_ShowTrackInfoTask implements Runnable
{
  final Audio198382 owner;
  final AudioItem item;

  Audio198382_ShowTrackInfoTask(Audio198382 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows only the item's title and description, with every other track field blank.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

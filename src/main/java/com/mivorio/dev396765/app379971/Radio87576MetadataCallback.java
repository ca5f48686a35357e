/*
 * Receives a TrackMetadata result for one AudioItem and closes dialog 3. It rebuilds Radio87576's
 * track info from the item's title and description and the metadata's artist, album and year, then
 * shows dialog 2 and logs the MediaMetadata event.
 */
package com.mivorio.dev396765.app379971;

final class Radio87576MetadataCallback implements MetadataCallback
{
  final Radio87576 owner;
  final AudioItem item;

  Radio87576MetadataCallback(Radio87576 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // A null metadata yields empty strings for artist, album and year instead of leaving whatever
    // resetTrackInfo set.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // Unlike the error runnable, this path prepares the dialog after the views are updated.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}

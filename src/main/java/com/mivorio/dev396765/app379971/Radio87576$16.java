package com.mivorio.dev396765.app379971;

/**
 * Callback that fills the track info fields from fetched metadata and opens the info dialog.
 */
final class Radio87576$16 implements MetadataCallback
{
  final Radio87576 owner;
  final AudioItem item;

  Radio87576$16(Radio87576 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // The dialog with id 3 is closed before dialog 2 is shown in its place.
    this.owner.removeDialog(3);
    Radio87576.access$5200(this.owner);
    this.owner.infoTitle = this.item.title;
    if (metadata != null)
    {
      this.owner.infoArtist = metadata.artist;
      this.owner.infoAlbum = metadata.album;
      this.owner.infoYear = metadata.year;
    }
    else
    {
      // Missing metadata leaves empty strings rather than null, so no values from the last track
      // stay visible.
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Radio87576.access$5000(this.owner);
    this.owner.showTrackInfo = true;
    Radio87576.access$5400(this.owner);
    this.owner.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}

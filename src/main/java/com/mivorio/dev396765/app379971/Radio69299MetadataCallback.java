package com.mivorio.dev396765.app379971;

final class Radio69299MetadataCallback
  implements MetadataCallback
{
  final Radio69299 this$0;
  final AudioItem val$a;

  Radio69299MetadataCallback(Radio69299 paramRadio69299, AudioItem paramAudioItem)
  {
    this$0 = paramRadio69299;
    val$a = paramAudioItem;
  }

  /**
   * Fills the track info fields and shows dialog 2 after removing dialog 3. Without metadata,
   * artist, album and year become empty strings rather than staying stale.
   */
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$a.title;
    if (metadata != null)
    {
    	this$0.trackInfoArtist = metadata.artist;
    	this$0.trackInfoAlbum = metadata.album;
    	this$0.trackInfoYear = metadata.year;
    }
    else
    {
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);

    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}

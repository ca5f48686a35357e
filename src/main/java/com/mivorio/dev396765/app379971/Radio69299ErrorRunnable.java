package com.mivorio.dev396765.app379971;

final class Radio69299ErrorRunnable
  implements Runnable
{
  final Radio69299 this$0;
  final AudioItem val$a;

  Radio69299ErrorRunnable(Radio69299 paramRadio69299, AudioItem paramAudioItem)
  {
    this$0 = paramRadio69299;
    val$a = paramAudioItem;
  }

  /**
   * The fallback when the metadata cannot be read: the dialog shows only the title and
   * description, with the other fields blanked, and the analytics label records the error.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);

    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

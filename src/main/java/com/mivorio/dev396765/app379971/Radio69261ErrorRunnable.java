package com.mivorio.dev396765.app379971;

final class Radio69261ErrorRunnable
    implements Runnable
{
    final Radio69261 this$0;
    final AudioItem val$item;

    Radio69261ErrorRunnable(Radio69261 radio69261, AudioItem audioitem)
    {
        this.this$0 = radio69261;
        this.val$item = audioitem;
    }

    /**
     * Fallback path: only the item's own title and description are shown, and every metadata field
     * is blanked.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, which is the reverse of the
        // order in the metadata callback.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.mivorio.dev396765.app379971;

/**
 * Shows track info with only the item's title and description. The other fields are left empty.
 */
final class Radio81579ErrorRunnable
implements Runnable
{
    final Radio81579 this$0;
    final AudioItem val$item;

    Radio81579ErrorRunnable(Radio81579 radio81579, AudioItem audioitem)
    {
        this$0 = radio81579;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Unlike the metadata path, the dialog is prepared here before the fields are filled in.
        // updateTrackInfoViews still runs after they are set.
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

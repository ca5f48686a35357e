package com.mivorio.dev396765.app379971;

/**
 * Shows track info with only the item's title and description. The other fields are left empty.
 */
final class Radio81579ErrorRunnable
implements Runnable
{
    final Radio81579 radio;
    final AudioItem item;

    Radio81579ErrorRunnable(Radio81579 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Unlike the metadata path, the dialog is prepared here before the fields are filled in.
        // updateTrackInfoViews still runs after they are set.
        radio.prepareTrackInfoDialog();
        // Only title and description come from the item; artist, album, year and shoutcast are
        // blanked.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The error label lets this path be counted apart from the metadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

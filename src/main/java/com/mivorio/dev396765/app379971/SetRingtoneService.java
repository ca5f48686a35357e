/*
 * Handles each request intent in turn on IntentService's worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from the extras. copy then inserts a media-store
 * entry and fills it with the track's bytes, and only a filled entry becomes the default sound of
 * that type. Either way a local broadcast reports the result: RINGTONE_SET carries the type and
 * entry, and ERROR carries the exception's message.
 */
package com.mivorio.dev396765.app379971;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track to the device's ringtone, notification or alarm folder and sets it as that
 * sound; broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extra and action names share this prefix, except the error-message key below.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app379971.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app379971.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the track becomes the ringtone; the same value picks the folder and
        // the flags inside copy.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The default is switched only after copy returns; when copy fails it has already
            // deleted its entry, so no partly written file becomes a default.
            Uri uri = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track to the media store, in the public folder for the sound type and marked as that
     * type, and copies it there from the assets or its address.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification get their own public folders; any other type value, ringtone
        // included, lands in Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        // The display name is the last path segment of the address, e.g. music/song.mp3 gives
        // song.mp3.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For a ringtone, notification or alarm type exactly one flag is true; any other type
        // value sets none of the three.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert gives null when the media store refuses the row; the IOException turns that into
        // an ERROR broadcast.
        if (uri == null) throw new IOException("Unable to add " + item.uri + " to the media store");
        try {
            HttpURLConnection connection = null;
            InputStream in;
            // With a non-empty folder the asset is opened beneath it, e.g. folder tones and uri
            // bell.mp3 open tones/bell.mp3; a null or empty folder opens the uri from the asset
            // root.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                connection = HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
                if (connection == null) throw new IOException("Unable to open " + item.uri);
                in = connection.getInputStream();
            }
            // Both streams close whether the copy finishes or throws; data moves in 8 KB chunks
            // until read returns -1.
            try (InputStream source = in; OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) out.write(buffer, 0, read);
            } finally {
                // Asset reads leave connection null, so only a network copy disconnects here.
                if (connection != null) connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure after insert removes the new entry before rethrowing, so the caller sees
            // the same exception with nothing left in the media store.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }
}

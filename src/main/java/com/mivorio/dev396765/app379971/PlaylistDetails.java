/*
 * Copies every non-static field declared in this class in one pass, using reflection. It can copy
 * them onto another instance, write them into a JSONObject under the field's own name, or read
 * them back from one. Adding a String field to the list brings it into all three with no other
 * change. An IllegalAccessException is rethrown as IllegalStateException.
 */
package com.mivorio.dev396765.app379971;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The texts that describe a playlist, which a playlist and its builder both carry: the builder
 * hands them to the playlist it builds, and a playlist file keeps them.
 */
abstract class PlaylistDetails {
    public String key, name, title, subtitle, description, author, creator, artist, album, genre, category,
            copyright, website, link, location, artwork, image, imageUrl, imageName, folder, path, root, baseDir,
            fileName, extension, type, playlistType, mode, source, sourceId, sourceName, annotation, info, notes,
            files, descriptions, types, tracks, items, video, extras, options, appToken, username, headlineCode,
            headlineContext, saveTo, saveAs, hash, currentTrack, shuffle, repeat, position, maxPlaylistCount,
            defaultArtist, defaultAlbum, defaultImage, defaultGenre, servers, stations, shoutcastStationList,
            startCommand;

    /**
     * getDeclaredFields returns this class's own fields only, so fields declared by subclasses are
     * never copied or stored.
     */
    private static Field[] fields() {
        return PlaylistDetails.class.getDeclaredFields();
    }

    private static boolean isDetail(Field field) {
        return !Modifier.isStatic(field.getModifiers());
    }

    void copyDetailsTo(PlaylistDetails other) {
        try {
            for (Field field : fields()) {
                if (isDetail(field)) field.set(other, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void putDetails(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                // org.json's put removes the key when the value is null, so a null detail is left
                // out of the object and reads back as null.
                if (isDetail(field)) json.put(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void readDetails(JSONObject json) {
        try {
            for (Field field : fields()) {
                if (isDetail(field)) field.set(this, json.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Copies four tags out of a MediaMetadataRetriever when constructed, so the object stays valid
 * after the retriever is released.
 */
package com.mivorio.dev614087.app1011310;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. A tag the file does not have is null.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** Reads the tags of the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}

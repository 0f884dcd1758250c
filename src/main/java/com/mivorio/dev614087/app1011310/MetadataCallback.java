/*
 * Single-method callback delivering a track's read tags, or null on failure.
 */
package com.mivorio.dev614087.app1011310;

/**
 * Receives the tags an AssetMetadataTask or UrlMetadataTask read, on the main thread; null when
 * the track could not be read.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}

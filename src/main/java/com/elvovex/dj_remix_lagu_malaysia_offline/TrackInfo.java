package com.elvovex.dj_remix_lagu_malaysia_offline;

/**
 * The tags read from a track's cached file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}

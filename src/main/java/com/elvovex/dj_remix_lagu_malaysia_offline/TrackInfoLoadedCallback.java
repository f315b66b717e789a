/*
 * Copies the item's title and path and the loaded artist, album and genre into the player
 * activity's info fields. It then refreshes them and opens dialog 2, after removing dialog 3.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioplayerActivity parentPlayer;
	final AudioItem audioItem;
	
	
	TrackInfoLoadedCallback(final AudioplayerActivity parentPlayer,
							final AudioItem audioItem) {
		this.parentPlayer = parentPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		parentPlayer.removeDialog(3);

		parentPlayer.setPreviousFlag();

		parentPlayer.infoTitle = audioItem.title;

		// A null TrackInfo falls back to empty strings so that tags from an earlier track are not
		// shown.
		if (trackInfo != null) {
			parentPlayer.infoArtist = trackInfo.artist;
			parentPlayer.infoAlbum = trackInfo.album;
			parentPlayer.infoGenre = trackInfo.genre;
		}
		else {  // If the TrackInfo is not set.
			parentPlayer.infoArtist = "";
			parentPlayer.infoAlbum = "";
			parentPlayer.infoGenre = "";
		}

		parentPlayer.infoComment = "";

		parentPlayer.infoPath = audioItem.path;

		parentPlayer.refreshTrackInfo();
		parentPlayer.showingTrackInfo = true;
		
		parentPlayer.setNextFlag();
		parentPlayer.showDialog(2);
	}
}

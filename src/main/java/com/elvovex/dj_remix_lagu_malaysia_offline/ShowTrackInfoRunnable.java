/*
 * Fills the player activity's track-info fields from the item alone, with its title and path and
 * no tag data. It then refreshes them and opens dialog 2, after removing dialog 3.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

	// Shows the track info dialog with only the item's own details.
	final class ShowTrackInfoRunnable implements Runnable {
		final AudioplayerActivity parentPlayer;
		final AudioItem audioItem;
		
		ShowTrackInfoRunnable(final AudioplayerActivity parentPlayer, final AudioItem audioItem) {
			this.parentPlayer = parentPlayer;
			this.audioItem = audioItem;
		}
		
		
		@Override
		public final void run() {
			parentPlayer.removeDialog(3);

			// Update the Previous and Next flags.
			parentPlayer.setPreviousFlag();
			parentPlayer.setNextFlag();

			parentPlayer.infoTitle = audioItem.title;

			// Artist, album, genre and comment are blanked so that values left by an earlier track
			// are not shown.
			parentPlayer.infoArtist = "";
			parentPlayer.infoAlbum = "";
			parentPlayer.infoGenre = "";
			
			parentPlayer.infoComment = "";

			parentPlayer.infoPath = audioItem.path;

			// This runs after every field is assigned, so the refresh sees the new values.
			parentPlayer.refreshTrackInfo();
			parentPlayer.showingTrackInfo = true;

			parentPlayer.showDialog(2);
		}
	}

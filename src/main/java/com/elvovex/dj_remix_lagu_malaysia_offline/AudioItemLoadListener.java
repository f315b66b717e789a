/*
 * Forwards a track loader's callbacks to the player activity, pairing each finished load with the
 * item this listener was built for.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

final class AudioItemLoadListener implements TrackLoader.ItemLoadListener {
	final AudioplayerActivity parentPlayer;
	final AudioItem audioItem;
	
	
	AudioItemLoadListener(final AudioplayerActivity parentPlayer,
						  final AudioItem audioItem) {
		this.parentPlayer = parentPlayer;
		this.audioItem = audioItem; 
		
	}

	@Override
	public final void onLoaded(final TrackResult result) {
		parentPlayer.handleTrackLoadResult(this.audioItem, result);
	}

	@Override
	public final void onStatus(final String filePath, final int code) {
		// Only codes -3 and -1 record the path as failed; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			parentPlayer.failedTrackPath = filePath;
			break;
		}
	}
}

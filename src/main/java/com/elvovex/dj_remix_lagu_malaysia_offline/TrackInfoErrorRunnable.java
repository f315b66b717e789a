/*
 * Removes dialog 3 from the player activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.widget.Toast;

	// Reports that the track info could not be loaded.
	final class TrackInfoErrorRunnable implements Runnable {
		final AudioplayerActivity parentPlayer;
		
		TrackInfoErrorRunnable(final AudioplayerActivity parentPlayer) {
			this.parentPlayer = parentPlayer;
		}
		
		@Override
		public final void run() {
			parentPlayer.removeDialog(3);

			// The activity serves as the toast's Context.
			Toast.makeText(parentPlayer,
					       R.string.unable_to_get_track_info,
					       Toast.LENGTH_LONG).show();
		}
	}

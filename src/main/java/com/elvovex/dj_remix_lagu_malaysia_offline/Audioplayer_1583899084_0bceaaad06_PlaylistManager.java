/*
 * Runs playlist load, expand, save and cancel requests on the IntentService's background worker,
 * one at a time, and reports each outcome as a local broadcast. LOAD reads a saved playlist
 * through a PlaylistLoader and checks its age against a limit. If it passes, the playlist is
 * published as the shared current playlist. EXPAND rebuilds the current playlist with tracks from
 * four string-array resources and can then save it, while SAVE writes the current playlist to a
 * file. Each step records its status in a field and in private shared preferences, which the
 * static status checks read.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583899084_0bceaaad06_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * these constants rather than retyping the strings.
	 */
	private static final String KEY_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899084_0bceaaad06.PlaylistManager.";
	private static final String PREFS_NAME = "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899084_0bceaaad06.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.";
	private static final String KEY_STATUS = "STATUS";

	public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives each service instance. It is written by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while the worker
	 * thread creates and uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1583899084_0bceaaad06_PlaylistManager() {
		super("Audioplayer_1583899084_0bceaaad06_PlaylistManager");
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. setStatus stores only enum names, which
	 * valueOf can turn back into a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field is updated first and commit() then writes synchronously on the worker thread, so a
	 * poller reading preferences sees the new state before the following broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliSecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns. It can come from the flag,
					// from the loader's state, or from the builder field.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// This branch keeps whatever status loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers read EXTRA_STATUS to learn why nothing was
						// loaded.
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					// Missing resource IDs default to 0, and passing 0 to getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still counts here. savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before tracks are added, so a
							// CANCEL arriving in onStartCommand can reach it mid-build.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The rebuilt playlist keeps the old version, album ID, title and
								// description; only the tracks come from the resources.
								expander.version = playlist.version;
								expander.albumId = playlist.albumId;
								expander.title = playlist.title;
								expander.description = playlist.description;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during the build is reported with the old playlist's ID, because
					// newPlaylist may be incomplete.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told first. broadcastPlaylistExpanded then replaces
						// currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelled) {  // a cancel seen before expanding is reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist falls through to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer for the playlist, so it is left running
		// here. Only a read that is pending or running is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583899084_0bceaaad06_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the file is read however old it
		// is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open. For example, with the one-day default of
				// 86,400,000 ms and a file stamped two hours earlier, age is 7,200,000 and the
				// playlist is FRESH. A timestamp in the future gives a negative age and marks it
				// STALE.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist here. It becomes currentPlaylist
						// only when onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which lets onStartCommand and onDestroy see
			// the active save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		// A null playlist, a null or empty filename, or an IOException all end here. Each is
		// broadcast as ERROR_SAVING with the filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// For LOAD, this is the only place a freshly read playlist becomes the shared current
			// playlist.
			currentPlaylist = playlist;
			newIntent.putExtra(EXTRA_FILENAME, filename);
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(newIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(newIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * The broadcast carries the current status name, so callers set the status before calling. The
	 * filename and ID extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}
}

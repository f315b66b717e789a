package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// A service that loads, expands and saves a Playlist.
public class PlaylistManager extends IntentService {
		
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Each action is getPrefix() plus a suffix. getPrefix() is a method, so it can be called in
	 * these static initialisers whatever their order. Senders and receivers must build the same
	 * strings.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String BCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	/**
	 * This is set on the main thread in onStartCommand() and read on the worker thread in
	 * onHandleIntent().
	 */
	private volatile boolean cancelled;
	
	static final String EXTRA_FILENAME = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dj_remix_lagu_malaysia_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The task fields are volatile because onDestroy() and onStartCommand() cancel them from the
	 * main thread while the worker thread creates and uses them.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	
	/**
	 * onDestroy() reads this on the main thread to avoid cancelling a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The Playlist that's read from or written to a file.
	private static Playlist loadedPlaylist;
	
	
	public PlaylistManager() {
		// This names the IntentService worker thread.
		super("Audioplayer_1583899078_d515873a7f_PlaylistManager");
	}
	
	
	public static String getPrefix()
	{
		return "com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899078_d515873a7f.PlaylistManager.";
	}
	
	
	
	// The Intent to load a Playlist.
	// Extras:
	//    EXTRA_FILENAME
	//    EXTRA_MAX_AGE_MILLISECS (0 = no maximum age)
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
										 null,
										 context,
										 PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check. The one-day default in onHandleIntent() applies only when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/* Loads the Playlist from the file with the given name in the internal data directory.
	 * 
	 * @param playlistFilename The filename of the Playlist file.
	 * @param maxAgeMillisecs Maximum age of the file in milliseconds.  Older files are
	 * considered stale.  A value of 0 or less disables the check.
	 * @return the loaded Playlist, or null if it was not loaded. */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		// Set up the PlaylistLoader that does all the real work.
		loadTask = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;

		if (loadTask != null) {
			try {
				// Taken before open(). A saved time later than this gives a negative age, which
				// counts as stale.
				final long now = System.currentTimeMillis();
				loadTask.open(this, playlistFilename);
				
				// Only read the playlist if the task hasn't been cancelled or failed.
				if (!(loadTask.isCancelled() || loadTask.isFailed())) {
					// Get the difference between when the file was saved and now.
					final long saveAge = now - loadTask.timestamp;
					
					// Example: with a limit of 86,400,000 ms (one day), a file saved 90,000,000 ms
					// ago is STALE. The playlist stays null and the caller broadcasts NOT_LOADED.
					if (maxAgeMillisecs > 0
						&& (saveAge < 0 || saveAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loadTask.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					
						// AudioService is told about the playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loadTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				// This handler must come before the IOException handler, because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// The result is null when the file is stale, missing, unreadable, or the open was
		// cancelled or failed.
		return playlist;
	}
	

	/**
	 * This reads the status last saved by saveStatus(). It works without a running service, and
	 * both must use the same preferences name and key.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899078_d515873a7f.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				return PlaylistStatus.valueOf(prefs.getString("STATUS",
																		   PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return PlaylistStatus.UNKNOWN;
	}
	
	
	/**
	 * Broadcasts carry only the playlist id, so receivers in this process fetch the playlist
	 * itself here.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	// Specifies the Playlist that's read from or written to a file.
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Prepare the task that writes the Playlist.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// This must be set before any intent is handled, because every broadcast goes through it.
		// The broadcasts stay inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Don't cancel the save task as we need it to continue running in this case.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isPending() || loadTask.isRunning()) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	// Handles Intents delivered to startService()
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist and check that neither the service nor one of its tasks was cancelled.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load, so a playlist that did load is still
					// dropped if cancel arrived meanwhile.
					if (!cancelled && (loadTask == null || !loadTask.isCancelled())
						&& (expandTask == null || !expandTask.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Store the Playlist in the static variable for retrieval by the receiver.
								setLoadedPlaylist(loadedPlaylist);

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}						
						}
						else {  // If the playlist was not loaded, e.g. if there was an I/O error.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The receiver can tell STALE, NOT_FOUND and ERROR_LOADING apart from
							// this status.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {  // If cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This is the static playlist set by an earlier load or expand.
				final Playlist previousPlaylist = loadedPlaylist;
				if (previousPlaylist != null) {
					final String previousPlaylistID = previousPlaylist.id;
					
					// All four ids must be supplied. 0 is not a valid resource id, and
					// getStringArray() throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist() then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
													   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist updatedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, previousPlaylist.id);
					}
					else {
						if (previousPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the previous id and title, so the
								// expanded playlist keeps the same id.
								expandTask = new Playlist.PlaylistBuilder(previousPlaylist.id,
																		  previousPlaylist.title);
								if (expandTask != null) {
									// Get the String arrays from the resources.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

									// Add the tracks to the previous Playlist to create the updated one.
									expandTask.description = previousPlaylist.description;
									expandTask.category = previousPlaylist.category;
									expandTask.creator = previousPlaylist.creator;
									expandTask.imageName = previousPlaylist.imageName;
									updatedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypeNames).build();
								}
							}
						}
					}
					
					// Cancellation through expandTask is checked after build(), so a finished
					// result is dropped too.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, previousPlaylistID);
					}
					else {
						if (updatedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(updatedPlaylist);
							
							if (updatedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Store the updated Playlist in the static variable for retrieval by the receiver.
								setLoadedPlaylist(updatedPlaylist);
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs after the EXPANDED broadcast. It moves status on to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(updatedPlaylist, filename);
							}
						}
						else if (!cancelled) {  // Failed to expand the Playlist; a cancel is reported above.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, previousPlaylistID);
						}						
					}
				}
				else {  // Failed to get the previous Playlist so can't expand it.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever playlist the last load or expand stored.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	// Whether the PlaylistManager is expanding.
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading here, and as saving in isSaving().
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
	}
	
	
	private void setStatus(final PlaylistStatus status) {
		// Remember the status so that if the PlaylistManager is destroyed in the middle of saving
		// a Playlist then the save task can continue.
		this.status = status;
		// The status is persisted so readStatus() sees it from other components.
		this.saveStatus("STATUS", status);
	}
	
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.example.dj_remix_lagu_malaysia_offline.Audioplayer_1583899078_d515873a7f.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the value is on disk before the next step.
				editor.commit();
			}
		}
	}

	
	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel can reach work
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startID) {
		if (intent != null) {
			final String action = intent.getAction(); 
			
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the current Service task.
				cancelled = true;
				
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// Stop the service.
				stopSelf();
			}
		}
		
		// super queues the intent for onHandleIntent(). A cancel intent therefore also arrives
		// there and does nothing.
		return super.onStartCommand(intent, flags, startID);
	}
	
	
	// Send a broadcast to indicate that the Playlist was saved successfully.
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	
	private void broadcastError(final String filename, final String previousPlaylistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// This reports the status as it stands at the moment of the call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (previousPlaylistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, previousPlaylistID);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}

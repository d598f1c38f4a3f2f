/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a saved playlist and checks its age.
 * EXPAND rebuilds the last playlist with tracks from four string-array resources and can then save
 * it. SAVE writes the last playlist to a private file. The static last playlist carries the result
 * of one request into the next. Every status change is also written to shared preferences, so the
 * static query helpers can read it from any context in the app.
 */
package com.belviza.bagus.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503135_PlaylistManager  extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the serializer of the current load or save, so a CANCEL or onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.Serializer serializer;
    private volatile Playlist.Builder builder;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives this service instance and is shared by every instance in the process.
     */
    private static Playlist lastPlaylist;

    @Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the serializer is left alone, so destroying the service does not mark a
		// running write as cancelled.
		if (this.status != PlaylistStatus.SAVING && this.serializer != null && (this.serializer.state == Playlist.Serializer.State.PENDING || this.serializer.state == Playlist.Serializer.State.RUNNING)) {
			this.serializer.state = Playlist.Serializer.State.CANCELLED;
		}
		if (this.builder != null && (this.builder.state == Playlist.Builder.State.PENDING || this.builder.state == Playlist.Builder.State.RUNNING)) {
			this.builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent
			// passes 0 instead, which turns the age check off.
			if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60*60*24);
				// A null or empty filename fails before any read and sends an ERROR broadcast
				// without a filename extra.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (this.cancelled || (this.serializer != null && this.serializer.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast is sent, so a receiver that calls
							// getLastPlaylist sees the newly loaded playlist.
							setLastPlaylist(loadedPlaylist);
							loadedIntent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						// The status extra is whatever loadPlaylist set, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						notLoadedIntent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND can only work on a playlist left by an earlier load or expand in this
				// process.
				final Playlist lastPlaylist = getLastPlaylist();
				String playlistId;
				if (lastPlaylist == null) {
					playlistId = null;
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else {
					playlistId = lastPlaylist.id;
					final int filesResId = intent.getIntExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME");
					// An empty filename forces the save off; a null filename keeps the extra, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, lastPlaylist.id);
						expandedPlaylist = null;
					}
					else if (lastPlaylist == null) {
						expandedPlaylist = null;
					}
					else {
						final Resources resources = this.getResources();
						expandedPlaylist = null;
						if (resources != null) {
							this.builder = new Playlist.Builder(lastPlaylist.id, lastPlaylist.name);
							expandedPlaylist = null;
							if (this.builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies repeat mode, current index, shuffle mode and position
								// from the last playlist, so the rebuilt playlist keeps its
								// playback state.
								this.builder.repeatMode = lastPlaylist.repeatMode;
								this.builder.currentIndex = lastPlaylist.currentIndex;
								this.builder.shuffleMode = lastPlaylist.playlistMode;
								this.builder.currentPosition = lastPlaylist.currentPosition;
								expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during addTracks or build takes priority over any
					// playlist it returned.
					if (this.builder != null && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(expandedPlaylist);
						final boolean expanded = expandedPlaylist != null;
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							// Replaces the last playlist before broadcasting, so a following SAVE
							// writes the expanded version.
							setLastPlaylist(expandedPlaylist);
							expandedIntent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						if (expanded && saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!this.cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left; with none, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(getLastPlaylist(), intent.getStringExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME"));
			}
			else {
				"com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService queues intents for one worker thread, so CANCEL is handled here on the
		// main thread and can reach a request that is already running.
		if (intent != null && "com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.serializer != null) {
				this.serializer.state = Playlist.Serializer.State.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			// Marks every serializer and builder that is still current, then stops the service.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast name this service uses.
		return "com.belviza.bagus.lengkap.Audio503135.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status instead of instance state, so it works whether or not the service
	 * is running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component makes the intent start this service, and the maximum age of 0
		// skips the age check in loadPlaylist.
		final Intent intent = new Intent("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.LOAD", null, context, Audio503135_PlaylistManager.class);
		intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Audio503135_PlaylistManager() {
		// Names the worker thread. The UNKNOWN status is set only in memory and is not written to
		// preferences.
		super("Audio503135_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, null filename or empty filename skips the write and falls through to
		// ERROR_SAVING at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.serializer = new Playlist.Serializer(playlist);
			if (this.serializer == null) {
				return;
			}
			try {
				// Keeps a local reference, so a later load or save replacing the field does not
				// change which serializer this write updates.
				final Playlist.Serializer serializer = this.serializer;
				serializer.state = Playlist.Serializer.State.RUNNING;
				DataOutputStream dataOutputStream = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name.
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
					serializer.writeTo(dataOutputStream);
					serializer.state = Playlist.Serializer.State.COMPLETED;
				}
				catch (IOException ex) {
					serializer.state = Playlist.Serializer.State.FAILED;
					// Rethrown after the state is set, so the outer catch turns the failure into
					// ERROR_SAVING.
					throw ex;
				}
				finally {
					// Flushes the buffer before closing; an IOException from either also reaches
					// the outer catch.
					if (dataOutputStream != null) {
						try {
							dataOutputStream.flush();
						}
						finally {
							dataOutputStream.close();
						}
					}
				}
				// Reached only after the write and the close both succeed.
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus after this returns sees the new value.
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.belviza.bagus.lengkap.Audio503135.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		// The STATUS extra is taken from the field, so callers set the error status before calling
		// this.
		final Intent intent = new Intent();
		intent.setAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stored in the field before reading, so a CANCEL during the read can mark this
		// serializer.
		final Playlist.Serializer serializer = new Playlist.Serializer();
		this.serializer = serializer;
		if (this.serializer != null) {
			try {
				// Taken before the read, so time spent reading is not counted as age.
				final long currentTimeMillis = System.currentTimeMillis();
				this.serializer.readFrom(this, filename);
				// On these two exits no status is set, so the status stays LOADING.
				if (this.serializer.isCancelled() || this.serializer.state == Playlist.Serializer.State.FAILED) {
					return null;
				}
				// a positive maximum age rejects playlists saved too long ago or in the future
				final long ageMillis = currentTimeMillis - this.serializer.savedAtMillis;
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after the Playlist has been built from the serializer.
				final Playlist playlist = new Playlist(this.serializer, this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.notifyPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException ex) {
				// Caught before the general IOException, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Not synchronized; it is written on the worker thread and read from any caller.
	 */
	static void setLastPlaylist(final Playlist playlist) {
		Audio503135_PlaylistManager.lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return Audio503135_PlaylistManager.lastPlaylist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.belviza.bagus.lengkap.Audio503135.PlaylistManager", Context.MODE_PRIVATE);
		// setStatus stores enum names, so valueOf maps them back. A missing key or missing
		// preferences gives UNKNOWN.
		return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? unknown : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
	}
}

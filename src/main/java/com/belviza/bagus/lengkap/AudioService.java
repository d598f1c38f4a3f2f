/*
 * Play requests arrive as start intents; one naming a playlist the service does not hold is parked
 * in pendingPlaylistId and pendingTrack while a load intent is sent, and the playlist manager
 * later hands the playlist over through notifyPlaylistLoaded or notifyPlaylistExpanded. Every
 * track goes through open, which replaces the MediaPlayer and prepares it asynchronously;
 * onPrepared starts it, onCompletion advances or stops, and onError ends in stop plus an ERROR
 * broadcast. All state changes pass through setState, and the service stops itself whenever
 * playback stops. The static instance is how the handover code finds the running service.
 */
package com.belviza.bagus.lengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist it is handed with a MediaPlayer: bundled files from the
 * playlist's asset folder, remote files and streams from their URIs. Each change goes out as a
 * local broadcast, and the player's state is also kept in the playlist's playerState.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the time between open and onPrepared, when the player cannot yet be queried
     * or started.
     */
    enum State { Playing, Paused, Stopped, Preparing }

    private static final String ACTION = "com.belviza.bagus.lengkap.audio.action.";
    private static final String BROADCAST = "com.belviza.bagus.lengkap.broadcast.";
    private static final String EXTRA = "com.belviza.bagus.lengkap.extra.";

    /** The live service, read and written on the main thread only. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds. */
    int startPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next release; duration, position and seek are guarded
     * by it.
     */
    private boolean prepared;
    /** Whether PLAY of the paused current track resumes it; one PLAY consumes a false. */
    private boolean resumeEnabled = true;
    /**
     * Taken from PLAY intents, kept when the extra is absent, and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /** A PLAY waiting for its playlist to be loaded: that playlist's id and the track. */
    private String pendingPlaylistId;
    /**
     * -1 asks for the first track in play order once the playlist arrives.
     */
    private int pendingTrack = -1;

    /** Called on the playlist manager's worker thread once it has read a saved playlist. */
    static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the playlist manager's worker thread once it has built a playlist. */
    static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Posts to the main thread so instance and pendingPlaylistId are only touched there; the
        // id check drops playlists the service did not ask for, or ones superseded by a newer
        // request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared before playing, so a second handover of the same playlist, e.g. from
                    // both notify methods, is ignored.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if still this object, so an old instance's destroy cannot clear a newer
        // instance.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action; START_NOT_STICKY means the system does not
        // restart the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (getActionPlay().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load route is taken only when both the id and the load intent are present and no
            // playlist, or a different one, is held; otherwise the current playlist is played as
            // it is.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    // The playlist arrives later through handOver, which then plays pendingTrack.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent drops the request, leaving nothing pending and nothing
                    // new playing.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getActionPause().equals(action)) {
            // Pause is ignored unless playing, so it only reaches a player that has been prepared
            // and started.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionPrevious().equals(action)) {
            // changeTrack runs only when the cursor actually moved.
            if (playlist != null && playlist.movePrevious())
                changeTrack();
        } else if (getActionNext().equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL))
                changeTrack();
        }
        return START_NOT_STICKY;
    }

    String getActionPlay() { return ACTION + "PLAY"; }
    String getActionPause() { return ACTION + "PAUSE"; }
    String getActionStop() { return ACTION + "STOP"; }
    String getActionPrevious() { return ACTION + "PREVIOUS"; }
    String getActionNext() { return ACTION + "NEXT"; }

    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    Playlist getPlaylist() { return playlist; }
    void setResumeEnabled(boolean enabled) { resumeEnabled = enabled; }

    /**
     * Plays the track at index: the paused current track resumes while resume is enabled, any
     * other track starts from startPosition. Without a valid index the first track in play order
     * is played.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        boolean resume = resumeEnabled;
        resumeEnabled = true;
        // Resume needs all of: resume allowed, a prepared player, the Paused state, the index of
        // the current track, and the same item still at that position, so an edited playlist
        // restarts playback instead of resuming another track's player.
        if (resume && prepared && state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getCurrentTrack())) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            // Setting -1 first lets moveNext choose the first track in play order; if it cannot
            // move, nothing plays.
            playlist.setCurrentIndex(-1);
            if (!playlist.moveNext(Playlist.AdvanceReason.MANUAL))
                return;
        }
        open(playlist.getCurrentIndex());
    }

    /** While stopped only the cursor moves, announced with the state; otherwise the new track plays. */
    private void changeTrack() {
        // The unchanged Stopped state is broadcast again so listeners notice that the current
        // track changed.
        if (state == State.Stopped)
            setState(State.Stopped);
        else
            open(playlist.getCurrentIndex());
    }

    /** Makes the track at index current and prepares it; onPrepared starts it. */
    private void open(int index) {
        // Releases the previous player first, so at most one MediaPlayer exists and prepared stays
        // false until onPrepared.
        release();
        currentItem = playlist.getTrack(index);
        if (currentItem == null)
            return;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is announced before the now-playing text and TRACK_CHANGED, so receivers see
        // the state first.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                // Bundled files are opened as assetFolder/uri inside the app's assets; the player
                // does not need the descriptor open once setDataSource returns, so it is closed
                // right away.
                AssetFileDescriptor file = getAssets().openFd(playlist.assetFolder + "/" + currentItem.uri);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    file.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks before start so a saved position is picked up; startPosition is then cleared so it
        // applies to one track only.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /** ONE_TRACK plays the track again; otherwise the playlist moves on, or playback ends. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED))
            open(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops first, so the message is what the screen shows last. */
    private void fail() {
        stop();
        // currentItem survives stop, since release does not clear it, so the message still names
        // the failed track.
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText())));
    }

    private void stop() {
        release();
        // The guard keeps repeated stops from sending duplicate Stopped broadcasts.
        if (state != State.Stopped)
            setState(State.Stopped);
        // stopSelf ends the started service; it stays alive while clients remain bound.
        stopSelf();
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        // Mirrored into the playlist so the list adapter can mark the current row without asking
        // the service.
        if (playlist != null)
            playlist.playerState = state;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Every local broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void seekTo(int position) {
        // Ignored until prepared; POSITION_CHANGED is sent only for seeks that were actually made.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    boolean isPrepared() { return prepared; }

    /** The current track's title, or its URI when it has none; null without a track. */
    String getNowPlayingText() {
        if (currentItem == null)
            return null;
        // An empty title falls back to the URI, e.g. an untitled stream shows its address.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() { return currentItem; }
    State getState() { return state; }
    /**
     * -1 stands for unknown while no prepared player exists.
     */
    int getDuration() { return prepared ? player.getDuration() : -1; }
    int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }
    boolean isPlaying() { return state == State.Playing; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isPaused() { return state == State.Paused; }

    /** True while a remote track (not a bundled file) is played. */
    boolean isStreaming() { return state != State.Stopped && currentItem != null && !currentItem.isAsset(); }

    Playlist.PlaylistMode getPlaylistMode() {
        // Without a playlist, SEQUENTIAL and OFF are reported as defaults, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }
}

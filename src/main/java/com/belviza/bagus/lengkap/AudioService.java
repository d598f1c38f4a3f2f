package com.belviza.bagus.lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist's tracks. (Skeleton: the playback issue writes it.) */
public class AudioService extends Service {
    enum State { Playing, Paused, Stopped, Preparing }

    int startPosition;
    private Playlist playlist;

    static void notifyPlaylistLoaded(Playlist playlist) {
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    String getActionPlay() { return "com.belviza.bagus.lengkap.audio.action.PLAY"; }
    String getActionPause() { return "com.belviza.bagus.lengkap.audio.action.PAUSE"; }
    String getActionStop() { return "com.belviza.bagus.lengkap.audio.action.STOP"; }
    String getActionPrevious() { return "com.belviza.bagus.lengkap.audio.action.PREVIOUS"; }
    String getActionNext() { return "com.belviza.bagus.lengkap.audio.action.NEXT"; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    Playlist getPlaylist() { return playlist; }
    void setResumeEnabled(boolean enabled) { }
    void seekTo(int position) { }
    boolean isPrepared() { return false; }
    String getNowPlayingText() { return null; }
    AudioItem getCurrentItem() { return null; }
    State getState() { return State.Stopped; }
    int getDuration() { return -1; }
    int getCurrentPosition() { return -1; }
    boolean isPlaying() { return false; }
    boolean isStopped() { return true; }
    boolean isPaused() { return false; }
    boolean isStreaming() { return false; }
    Playlist.PlaylistMode getPlaylistMode() { return Playlist.PlaylistMode.SEQUENTIAL; }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
}

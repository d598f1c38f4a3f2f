/*
 * Drives an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, seek, download and ringtone requests to background services. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them again. Playlists come either straight from resource arrays
 * or from Audio503135_PlaylistManager, which answers with broadcasts and hands the result over
 * through its static getLastPlaylist. Shuffle and repeat modes live in a shared preferences file
 * and are copied onto both this screen's playlist and the service's, while a background
 * CacheSyncTask brings each track's cache status in line with the files on storage. Track info is
 * fetched by tasks behind a progress dialog and shown in a second managed dialog whose text is
 * kept across recreation through the saved state bundle.
 */
package com.belviza.bagus.lengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives track taps and context-menu requests from AudioListAdapter, which refreshList builds
 * with this activity as its listeners. It also receives button clicks from the music controls,
 * which onCreate wires to this same onClick.
 */
public class Audio503135 extends AndromoActivity implements
        AudioListAdapter.OnTrackClickListener, View.OnClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Position of this class in the activity_000_classes array. It is used with
     * ActivityTitles.getTitle to name the screen in share text, and it stays -1 when the class is
     * not listed.
     */
    int activityIndex = -1;
    /**
     * Static, so shouldShowAds makes its ad decision once and every instance of this activity
     * shares it for the life of the process.
     */
    private static AndromoActivity.CachedFlag adState = new AndromoActivity.CachedFlag();

    /**
     * Lower-cases the activity type, so the result is audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return this.getString(R.string.Audio503135_activity_title);
    }

    /**
     * Last colour given to applyToolbarColors other than -1. It is painted behind the
     * music_controls layout.
     */
    private int backgroundColor;
    /**
     * The context-menu request waiting for a permission answer (1 ringtone, 2 notification, 3
     * alarm) and its track index. A -1 in both means nothing is pending. checkWritePermission and
     * checkWriteSettingsPermission set them, and they are cleared once the answer has been handled
     * or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Text most recently passed to setTitleText. It is kept even when the title view is missing,
     * so it can be saved across recreation and compared with the no_track string.
     */
    private String statusText;
    /**
     * Background pass started each time the cache service connects. onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist this screen shows. It is replaced when the playlist manager reports a loaded or
     * expanded list. On connection it may also be swapped for the service's own instance when the
     * two match.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheListener cacheCallback;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyColors, which onCreate calls. The inactive colour is
     * then derived from the active one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is requested, and serviceBound when the connection
     * arrives. onStart checks both, so a start that follows a pending bind does not bind a second
     * time.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Only cacheConnection sets this. onStart binds the cache service whenever it is false.
     */
    private boolean cacheBound;
    protected LinearLayoutManager layoutManager;
    /**
     * These flags are private and never reassigned in this class. As a result the track context
     * menu offers share but no ringtone, notification or alarm entries, and the matching cases in
     * onContextItemSelected just return true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar. When false, it removes
     * the item.
     */
    private boolean shareAsAction = true;
    private boolean titleVisible = false;
    /**
     * Each run flips currentTimeView between visible and invisible using titleVisible, which makes
     * the elapsed time blink while paused. startTimeBlink posts it on the blinker's handler.
     * stopTitleBlink removes it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE
                                                           : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Created when the activity object is constructed, so posted runnables run on that thread's
     * looper. Dialog removals and the stream-info result are posted through it.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;

    /**
     * Track index to start once both the playlist and the service are ready, or -1 for none. It
     * comes from the AutoPlayTrack extra and is saved across recreation. Whichever of
     * onServiceConnected or refreshList reaches it first consumes it.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Set when a refresh spinner is wanted before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    private boolean retainingInstance;
    View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Content of the track info dialog (id 2). onPrepareDialog copies these into the view each
     * time the dialog shows. Most of them are saved in the instance state, so the dialog reappears
     * with the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum,
            trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription, trackInfoAlbumSummary, trackInfoError;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * parcelable so a recreated screen restarts the fetch. It becomes null once a result arrives
     * or the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Running tag or stream-info task. The progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose info came back empty. differsFromLastBad returns false for this
     * uri, so opening info on that stream again shows the empty result without running another
     * fetch.
     */
    volatile String lastBadHtml;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // Receivers are registered with this local manager, so they hear only broadcasts sent
        // through LocalBroadcastManager inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setTitle(R.string.Audio503135_activity_title);
        }

        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // new root keeps the id from its own layout instead of taking one from the stub.
        ViewStub viewStub =
                findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The null checks matter because updatePlayPauseButtons fills the same fields lazily. Each
        // button that is found routes its clicks to onClick, and missing buttons are skipped.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter content, so item
        // changes need no full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by comparing the full class name with package +
        // "." + entry. For example, the entry "Audio503135" matches
        // "com.belviza.bagus.lengkap.Audio503135". The index stays -1 when nothing
        // matches.
        if (this.activityIndex == -1)
        {
            final String[] classesArray =
                    getResources().getStringArray(R.array.activity_000_classes);
            final String thisActivityName = this.getClass().getName();
            final String packagePrefix = this.getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0, len = classesArray.length; i < len; ++i)
            {
                if (thisActivityName.equals(packagePrefix + classesArray[i]))
                {
                    foundIndex = i;
                    break;
                }
            }
            this.activityIndex = foundIndex;
        }

        boolean showDialog;
        if (savedInstanceState != null)
        {
            // Restoring after recreation. A saved pendingInfoItem means a fetch was in flight, and
            // it counts as a showing dialog for the load-age choice below.
            showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showDialog;

            this.lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null)
            {
                showDialog = true;
            }

            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the previous title text back at once. updateControls may replace it later, once
            // the service state is known.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Kept across recreation, so an autoplay request that had not yet run is still
            // honoured after a rotation.
            this.pendingAutoPlayTrack = savedInstanceState.getInt("PendingAutoPlayTrack", -1);
        }
        else
        {
            showDialog = false;
        }

        // The extra is read on the first creation only; a recreated screen keeps its own pending
        // track, so a turn does not restart a track that autoplay already started.
        Intent intent = this.getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // When the playlist manager is not busy, the list is either loaded from file (expandable
        // playlists) or built right here from the resource arrays. When it is busy, its later
        // broadcast delivers the list, so only the flags and the spinner are set up.
        if (!Audio503135_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Maximum age of the saved file. On a normal start it is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day. It is 0 when the track info dialog was showing or its
                // fetch was pending.
                this.startPlaylistLoad(!this.showingTrackInfo && !showDialog
                                       ? 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                // Built in place from four parallel resource arrays with the stored shuffle and
                // repeat modes, then shown at once through refreshList. No playlist manager round
                // trip happens in this branch.
                final Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio503135/playlist_942438_779295_503135";
                playlistExpander.source =
                        Playlist.PlaylistExpander.Source.RESOURCES;
                final Resources resources = this.getResources();
                playlistExpander.setTracks(
                        resources.getStringArray(R.array.Audio503135_track_files),
                        resources.getStringArray(R.array.Audio503135_track_titles),
                        resources.getStringArray(R.array.Audio503135_track_descriptions),
                        resources.getStringArray(R.array.Audio503135_track_types));
                playlistExpander.loadMode
                        = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.playlistMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.activityClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a first creation recomputes these. A recreated screen keeps the values it
                // saved.
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress gets its spinner back. The PLAYLIST_EXPANDED
            // broadcast stops it.
            if (Audio503135_PlaylistManager.isExpanding(this))
            {
                this.startRefreshing();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, topAdLayout);

        Display display = ((WindowManager)this
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.initialRotation = display.getRotation();
        }

        // -1 asks applyColors to take the control colour from the toolbar theme.
        this.applyColors(-1);
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. onCreate treats its presence as a request to show
        // the info progress again.
        if (this.pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putInt("PendingAutoPlayTrack", this.pendingAutoPlayTrack);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the key is left out, and a restore falls back to 0.
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            final View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reconsidered when returning from the background. An
        // EXPANDED status starts a fresh expansion, and a SAVED status starts a reload with the
        // one-day maximum age.
        if (this.playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio503135_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list scroll position and the player state in this activity's preferences, so
        // refreshList can scroll back to them.
        this.saveListState();

        this.retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. The bind is skipped while one is pending or already connected. The
        // PLAYER_TYPE extra carries 0 here.
        if ((!this.serviceBound) && (!this.serviceBinding))
        {
            this.serviceBinding = true;

            Intent intent = new Intent("com.belviza.bagus.lengkap.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.belviza.bagus.lengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound as well. Its connection switches the cache file and starts
        // CacheSyncTask.
        if (!this.cacheBound)
        {
            bindService(new Intent("com.belviza.bagus.lengkap.AudioCache.action.START", null, this,
                                   AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so each start registers them once.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.belviza.bagus.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.belviza.bagus.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belviza.bagus.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.belviza.bagus.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.belviza.bagus.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.belviza.bagus.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belviza.bagus.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever state is known now. The service connection redraws them
        // again when it arrives.
        this.updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Writes the playlist to its file on the way out, unless the manager is already saving or
        // expanding.
        if ((this.playlistExpandable) &&
            !Audio503135_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylistToFile();
        }

        // The sync task is cancelled along with the bindings, so no pass keeps running while the
        // screen is stopped.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both binding flags are reset, so the next onStart binds again. audioService keeps its
        // reference until onDestroy clears it.
        if (this.serviceBound)
        {
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound)
        {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so the next updateControls and setTitleText look the views up again. Clearing
        // seekBar also ends the progressUpdater loop, which stops once seekBar is null.
        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any track-info fetch, then drops the pending item and the service reference
        // before the superclass tears down.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected final void applyToolbarColors( int color, int controlsColor )
    {
        // -1 means no new background. The controls still get their colours refreshed from
        // controlsColor.
        if (color != -1)
        {
            this.backgroundColor = color;
            LinearLayout topLayout =
                    findViewById(R.id.music_controls);
            if (topLayout != null)
            {
                topLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyColors(controlsColor);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Computed on the first call only. The left operand compares two equal literals and is
        // false, so the stored value is whether AdConfig.get returns a config.
        if (!adState.initialized)
        {
            adState.value =
                    !"none".equals("none") ||
                    (AdConfig.get(this) != null);
            adState.initialized = true;
        }
        return adState.value;
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        LinearLayout bottomLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, bottomLayout);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return this.getResources().getStringArray(
                R.array.activity_000_classes
        );
    }

    @Override
    public final void onTrackClick( int index )
    {
        // A negative index is ignored.
        if (index < 0)
        {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getString(R.string.Audio503135_activity_title);
    }

    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu,
                           int index )
    {
        // Builds the long-press menu for one track. Each entry uses its group id as the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the track index as its item id,
        // which onContextItemSelected reads back. A missing playlist or an invalid index leaves
        // the menu empty.
        if ((this.playlist == null) || !this.playlist.isValidIndex(index))
        {
            return;
        }
        final AudioItem item = this.playlist.getTrack(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the track exists. Otherwise a generic header is
            // used.
            menu.add(6, index, 0,
                     R.string.audio_context_menu_track_info
            );
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneMenuEnabled)
        {
            // A ringtone entry needs telephony, and hasPhone counts a missing TelephonyManager as
            // a phone.
            if (this.hasPhone())
            {
                menu.add(1, index,
                         0, R.string.audio_context_menu_ringtone
                );
            }
        }

        if (this.notificationMenuEnabled)
        {
            menu.add(2,
                     index, 0,
                     R.string.audio_context_menu_notification_sound
            );
        }

        if (this.alarmMenuEnabled)
        {
            menu.add(3, index,
                     0, R.string.audio_context_menu_alarm_sound
            );
        }

        if (this.shareMenuEnabled)
        {
            menu.add(4, index,
                     0, R.string.audio_context_menu_share
            );
        }
    }

    @Override
    public void onClick( View view )
    {
        if (view == null)
        {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play)
        {
            // Hands this screen's playlist to the service first so play targets it, resets the
            // start position to 0, and asks for the playlist's current index, or 0 when there is
            // no playlist.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getActionPlay(), null, this,
                                           this.audioService.getClass());
                intent.putExtra("com.belviza.bagus.lengkap.extra.TRACK_INDEX",
                                (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belviza.bagus.lengkap.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getString(R.string.Audio503135_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getActionPause(), null, this,
                                             this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getActionStop(), null, this,
                                             this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, the service moves the track itself.
            // Otherwise only the local selection moves and the list is redrawn, without starting
            // playback. Without a playlist, a toast explains why nothing happened. Next works the
            // same way.
            if (this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getActionPrevious(), null, this,
                                             this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.movePrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getActionNext(), null, this,
                                             this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                                     this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                                     this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            switch (this.getRepeatMode())
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                       this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                       this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                                       this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem contextMenuItem )
    {
        // The item id is the track index set by onCreateTrackContextMenu, and the group id names
        // the action. A -1 id goes to the superclass. This class's menu builder adds groups 1 to 4
        // and 6. The higher groups are handled whenever a menu carries them.
        final int index = contextMenuItem.getItemId();
        if (index != -1)
        {
            switch (contextMenuItem.getGroupId())
            {
                case 1:
                    // Setting a ringtone, notification or alarm sound needs two grants. Write
                    // access to system settings comes first, through checkWriteSettingsPermission
                    // and onActivityResult. External storage write comes second, through
                    // checkWritePermission. Groups 2 and 3 follow the same path.
                    if (this.ringtoneMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.checkWritePermission(1, index);
                        }
                        else
                        {
                            this.checkWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.checkWritePermission(2, index);
                        }
                        else
                        {
                            this.checkWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.checkWritePermission(3, index);
                        }
                        else
                        {
                            this.checkWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareMenuEnabled)
                    {
                        // Shares a plain-text line built by getNowPlayingText. A missing playlist
                        // or track shows a toast and starts nothing.
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            final AudioItem item = this.playlist.getTrack(index);
                            if (item != null)
                            {
                                String text =
                                        getNowPlayingText(item);
                                if (text.length() == 0)
                                {
                                    text = this.getString(
                                            R.string.listening_to,
                                            ActivityTitles.getTitle(this, this.activityIndex)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    return true;

                case 11:
                    if (this.playlist != null)
                    {
                        final AudioItem item = this.playlist.getTrack(index);
                        // Only downloadable files qualify, and live streams are skipped. The file
                        // is queued for download with a play PendingIntent attached as its
                        // autoplay intent.
                        if ((item != null) && item.isDownloadable() &&
                            !item.type.isStream())
                        {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next.
                            // PendingIntents that differ only in their extras would otherwise
                            // match and reuse one another.
                            final int requestCode = RequestCodes.next();
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.belviza.bagus.lengkap.audio.action.PLAY",
                                                           null, this, AudioService.class
                                    );
                            playIntent.putExtra("com.belviza.bagus.lengkap.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.belviza.bagus.lengkap.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null)
                            {
                                playIntent.putExtra("com.belviza.bagus.lengkap.extra.PLAYLIST_ID",
                                                    this.playlist.id
                                );
                            }
                            playIntent.putExtra("com.belviza.bagus.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio503135_PlaylistManager.getActionPrefix()
                            );
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.belviza.bagus.lengkap.extra.TITLE",
                                                    title
                                );
                            }
                            // A nested PendingIntent rides along in the play intent, together with
                            // the playlist id and the manager's action prefix. It asks the
                            // playlist manager to load Audio503135_playlist.json.
                            Intent loadIntent =
                                    Audio503135_PlaylistManager.createLoadIntent(this,
                                                                              "Audio503135_playlist.json"
                                    );
                            playIntent.putExtra("com.belviza.bagus.lengkap.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(
                                                        this,
                                                        RequestCodes.next(),
                                                        loadIntent,
                                                        0
                                                )
                            );
                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            playIntent,
                                    0
                            );
                            // Goes straight to the bound cache service when one is available.
                            // Otherwise it starts AudioCacheService with a DOWNLOAD intent that
                            // carries the same uri, autoplay flag and intent.
                            if (autoPlayIntent != null)
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.enqueueDownload(
                                            item.uri,
                                            false, true, autoPlayIntent
                                    );
                                }
                                else
                                {
                                    Intent downloadIntent =
                                            new Intent("com.belviza.bagus.lengkap.AudioCache.action.DOWNLOAD", null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class
                                            );
                                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI",
                                                            item.uri
                                    );
                                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY",
                                                            true
                                    );
                                    downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY_INTENT",
                                                            autoPlayIntent
                                    );
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getString(
                                        R.string.Audio503135_activity_title
                                );
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    // Group 12 downloads without autoplay, under the same rule of a downloadable
                    // file that is not a stream.
                    if (this.playlist != null)
                    {
                        final AudioItem item = this.playlist.getTrack(index);
                        if ((item != null) && item.isDownloadable() &&
                            !item.type.isStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(item.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.belviza.bagus.lengkap.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI",
                                                        item.uri
                                );
                                downloadIntent.putExtra("com.belviza.bagus.lengkap.extra.AUTOPLAY",
                                                        false
                                );
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                {
                    // Cancelling needs the bound cache service for its cache map and its current
                    // file name. Without it, the action is dropped.
                    if ((this.playlist == null) ||
                        (this.cacheService == null))
                    {
                        return true;
                    }
                    final AudioItem item = this.playlist.getTrack(index);
                    if (item != null)
                    {
                        final String fromUrl = item.uri;
                        if ((cacheService.cacheMap != null) &&
                            (fromUrl != null) &&
                            (fromUrl.length() > 0))
                        {
                            final CacheItem.Status status =
                                    cacheService.cacheMap.getStatus(fromUrl);
                            // Only a QUEUED or DOWNLOADING entry is cancelled. The cancel is a
                            // CANCEL intent to FileDownloader carrying the uri, the current time
                            // and the cache file name.
                            if ((status == CacheItem.Status.QUEUED) ||
                                (status == CacheItem.Status.DOWNLOADING))
                            {
                                Intent intent = new Intent(
                                        "com.belviza.bagus.lengkap.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(),
                                        FileDownloader.class
                                );
                                intent.putExtra(
                                        "com.belviza.bagus.lengkap.extra.FROM_URI",
                                        fromUrl
                                );
                                intent.putExtra(
                                        "com.belviza.bagus.lengkap.extra.TIMESTAMP",
                                        System.currentTimeMillis()
                                );
                                intent.putExtra(
                                        "com.belviza.bagus.lengkap.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename
                                );
                                cacheService.startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track.
                    this.playTrack(index);
                    getEventName();
                    this.getString(
                            R.string.Audio503135_activity_title
                    );
                    return true;
                case 16:
                    // Acts only when the service is playing this playlist and the chosen row is
                    // its current track. Resume is disabled and startPosition reset before the
                    // pause. Group 17 does the same with stop.
                    if ((this.audioService != null) &&
                        (this.playlist != null) &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        Intent intent = new Intent(this.audioService.getActionPause(),
                                                   null, this, this.audioService.getClass() );
                        this.startService(intent);
                    }
                    return true;

                case 17:
                    if ((this.audioService != null) &&
                        (this.playlist != null) &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeEnabled(false);
                        Intent intent = new Intent(this.audioService.getActionStop(),
                                                   null, this, this.audioService.getClass() );
                        this.startService(intent);
                    }
                    return true;
                case 18:
                    // Clears the saved progress for a track. On the service's current track, it
                    // also seeks to 0. For any other track, only the cache's stored position is
                    // reset, which needs the cache service. The list is redrawn only when
                    // something was reset.
                    if ((this.audioService != null) &&
                        (this.playlist != null))
                    {
                        boolean reset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumeEnabled(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getTrackUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getTrackUri(index), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null)
                    {
                        final AudioItem item = this.playlist.getTrack(index);
                        if (item != null)
                        {
                            // Deletes the cached copy, either directly or by starting
                            // AudioCacheService with a DELETE intent.
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteCache(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.belviza.bagus.lengkap.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.belviza.bagus.lengkap.extra.FROM_URI",
                                                item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null)
                    {
                        final AudioItem item = this.playlist.getTrack(index);
                        if (item != null)
                        {
                            item.type.isStream();
                            // Remembers the track and shows the progress dialog (id 3).
                            // onPrepareDialog for that id starts the actual fetch.
                            this.pendingInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(contextMenuItem);
            }
        }
        return super.onContextItemSelected( contextMenuItem );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        MenuItem shareItem;

        // Share is pinned to the action bar with its own icon.
        if (this.shareAsAction)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else { menu.removeItem( R.id.share ); }

        // The refresh item stays only for expandable playlists. Holding it in refreshMenuItem lets
        // startRefreshing swap in the progress view, and a spinner requested earlier starts now
        // that the item exists.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshing();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result is delegated to the superclass's populateOptionsMenu.
        return super.populateOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Each time the menu opens, the submenu entries that match the stored shuffle and repeat
        // modes are checked.
        MenuItem mainMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (mainMenuItem != null)
        {
            SubMenu subMenu = mainMenuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item = subMenu.findItem(
                        (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        mainMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (mainMenuItem != null)
        {
            SubMenu subMenu = mainMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode =
                        this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem )
    {
        // Items this switch leaves unhandled go to the superclass. The shuffle items set the mode
        // but leave handled false, so they also reach the superclass. The repeat items count as
        // handled only when a playlist exists.
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getString(
                        R.string.Audio503135_activity_title
                );
                handled = true;
                break;
            case R.id.share:
            {
                // When the service is prepared, the text is its now-playing text plus the current
                // item's uri when shareable. Otherwise the text comes from the playlist's current
                // track. If it is still empty, a generic listening_to line with the screen title
                // is used.
                String nowPlaying = "";
                if ((this.audioService != null) &&
                    this.audioService.isPrepared())
                {
                    final String title = this.audioService.getNowPlayingText();
                    // A title equal to the no_track string is treated as no title.
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(this.getString(R.string.no_track)))
                    {
                        nowPlaying = this.getString(
                                R.string.listening_to, title
                        );
                    }
                    final AudioItem item =
                            this.audioService.getCurrentItem();
                    if ((item != null) && item.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.uri;
                    }
                }
                else if ((this.playlist != null) &&
                         (this.playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = getNowPlayingText(
                            this.playlist.getCurrentTrack()
                    );
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying =
                            this.getString(R.string.listening_to,
                                           ActivityTitles.getTitle(this,
                                                   this.activityIndex)
                            );
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                handled = true;
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getActionStop(),
                            null, this,
                            audioService.getClass()
                    );
                    this.startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Return from the system write-settings screen (request 50). If access is still missing,
        // the pending request is dropped. Otherwise it continues to the storage permission step
        // with the saved code and index.
        if (requestCode == 50)
        {
            if (!this.canWriteSettings())
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
            else
            {
                if ((this.pendingRequestCode != -1) &&
                    (this.pendingTrackIndex != -1))
                {
                    this.checkWritePermission(this.pendingRequestCode,
                                              this.pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[],
                                            int[] grantResults )
    {
        // Codes 1, 2 and 3 come from checkWritePermission and map to the ringtone, notification
        // and alarm types, the only values getRingtoneTypeName accepts. An interrupted request
        // arrives with an empty array and, like a denial, does nothing.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setTrackAs(this.pendingTrackIndex,
                                    RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setTrackAs(this.pendingTrackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setTrackAs(this.pendingTrackIndex,
                                    RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults
                );
                break;
        }
        // Cleared whatever the outcome, so a later answer cannot reuse a stale track index.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState( Bundle inState )
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Fills the info dialog from the trackInfo fields. The title falls back to
                // track_has_no_title. Artist, album, year, stream info and description each show
                // their heading, divider and text only when the text is non-empty, and all three
                // are hidden otherwise.
                if (this.showingTrackInfo && (this.trackInfoView != null))
                {
                    TextView textView =
                            this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = this.trackInfoTitle;
                        if ((text == null) || (text.length() == 0))
                        {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText( text );
                    }
                    final View headingView =
                            this.trackInfoView.findViewById(R.id.artist_heading);
                    final View lineView =
                            this.trackInfoView.findViewById(R.id.artist_line);
                    textView = this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeadingView =
                            this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView =
                            this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView =
                            this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeadingView =
                            this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView =
                            this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView =
                            this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeadingView =
                            this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView =
                            this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView =
                            this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) &&
                        (this.trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(
                                    this.trackInfoShoutcast
                            );
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeadingView =
                            this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView =
                            this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) &&
                        (this.trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll restore is posted so it runs after the new
                                // description text is laid out. Only the description branch
                                // restores the scroll position.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0,
                                                            trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The progress dialog starts the fetch for pendingInfoItem. Managed dialogs are
            // reshown after recreation and pendingInfoItem is saved, so this also restarts a fetch
            // interrupted by a rotation.
            case 3:
                if (this.pendingInfoItem != null)
                {
                    final AudioItem item = this.pendingInfoItem;
                    if (item.type.isStream())
                    {
                        // Streams use ShoutcastInfoTask unless this uri is the last one that
                        // returned nothing. In that case the empty result is shown at once.
                        final boolean changed = differsFromLastBad(item.uri);
                        if (changed)
                        {
                            this.pendingInfoItem = item;
                            final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
                            {
                                @Override
                                public void onShoutcastInfo( ShoutcastInfo info )
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            this.infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(
                                    item, ShoutcastInfo.empty()
                            );
                        }
                    }
                    else
                    {
                        this.pendingInfoItem = item;
                        // For files, the tag listener closes the progress dialog and opens the
                        // info dialog with the tags it read. A missing title falls back to the
                        // playlist item's title, and the description always comes from the
                        // playlist item.
                        final TrackTagsTask.Listener listener = new TrackTagsTask.Listener()
                        {
                            @Override
                            public void onTagsLoaded( String title, String artist,
                                                      String album, String year )
                            {
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = ((title != null) && (title.length() > 0))
                                                 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset tracks are read through a file descriptor from the playlist's
                        // asset folder. Other uris go to TrackTagsTask as strings.
                        if (item.isAsset())
                        {
                            final AssetTagsTask task = new AssetTagsTask(listener);
                            this.infoTask = task;
                            try
                            {
                                String assetPath = item.uri;
                                // A screen recreated while its list reloads has no playlist yet;
                                // every list of this screen is read from its own asset folder.
                                String folder = (this.playlist != null)
                                                ? this.playlist.assetFolder
                                                : "Audio503135/playlist_942438_779295_503135";
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetPath = folder + "/" +
                                            assetPath;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch is abandoned. The
                                // progress dialog is removed through the handler, because this
                                // code runs inside onPrepareDialog for that same dialog.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                if (this.handler != null)
                                {
                                    this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            final TrackTagsTask task = new TrackTagsTask(listener);
                            this.infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed through the handler
                    // rather than during its own preparation.
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields. Both OK and cancel clear
                // showingTrackInfo, so the dialog is no longer saved as showing.
                this.trackInfoView =
                        LayoutInflater.from( this ).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int id )
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Cancelling stops the running task and removes the dialog, so the next request
                // builds a fresh one. With no task running, cancel only dismisses it.
                final ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void applyColors( int color )
    {
        // -1 means use the toolbar theme's primary text colour. If the theme attribute is missing,
        // activeColor keeps its earlier value. Any other value is used directly.
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme
            );
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.obtainStyle(this, themeId)
                );
                this.activeColor = color;
            }
        }
        else { this.activeColor = color; }
        // The inactive colour starts equal to the active one. It becomes the theme's secondary
        // text colour when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme
        );
        if (themeId != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainStyle(this, themeId), this.activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        // Play, pause, previous, next, the title and both time labels use the active colour. The
        // shuffle and repeat indicators start inactive until updateModeIndicators sets them from
        // the stored modes.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    private String getNowPlayingText( AudioItem item )
    {
        // Builds "title (album, artist, year)" from only the parts present, with commas between
        // them, appends the uri when it is shareable, and wraps the result in listening_to. For
        // example, title T with no album, artist C and year Y gives "T (C, Y)". A missing title
        // uses the uri instead, with no extras.
        String result = "";

        if (item != null)
        {
            result = item.title;
            if ((result == null) || (result.length() == 0))
            {
                String fn = item.uri;
                if ((fn == null) || (fn.length() == 0))
                {
                    result = "";
                }
                else
                {
                    result = item.uri;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum =
                        (album != null) && (album.length() > 0);
                final boolean hasArtist =
                        (artist != null) && (artist.length() > 0);
                final boolean hasYear =
                        (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    result += " (";
                    if (hasAlbum)
                    {
                        result += album;
                        if (hasArtist)
                        {
                            result += ", " + artist;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        result += artist;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                }

                if (item.hasShareableUri())
                {
                    if (result.length() > 0)
                    {
                        result += ' ';
                    }
                    result += item.uri;
                }
            }
        }

        // Always formatted through listening_to, so even a null item gives that string with an
        // empty argument.
        return ( this.getString(R.string.listening_to, result) );
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder carries a reference to the running AudioService, read through
            // binder.service.get().
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            updateControls();
            // A paused track of this playlist gets its elapsed time blinking straight away.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }
            if ((playlist != null) &&
                (audioService != null))
            {
                // If the service already holds a non-empty playlist that matches ours, this screen
                // adopts the service's instance so both share one object, and the adapter is
                // pointed at it. A missing or empty service playlist is replaced by ours. A
                // non-empty service playlist that does not match is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                    (servicePlaylist.getTrackCount() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        AudioListAdapter adapterModel = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapterModel != null)
                        {
                            adapterModel.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // With a playlist present, a pending autoplay index plays now and is cleared, so
                // it cannot fire again from refreshList.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // Points the cache service at the shared audio_cache.dat file. When another file is
            // loaded, its map is registered under that name and saved before the switch. With no
            // current file the switch passes true; otherwise, or when no map exists, it passes
            // false.
            final String filename = "audio_cache.dat";
            if (filename.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    if (!filename.equals(cacheService.currentFilename))
                    {
                        if ((cacheService.currentFilename == null) ||
                            (cacheService.currentFilename.length() <= 0)
                                )
                        {
                            cacheService.setCurrentFile(filename,
                                    true
                            );
                        }
                        else
                        {
                            AudioCacheService.registerMap(cacheService.currentFilename,
                                                        cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(filename,
                                    false
                            );
                        }
                    }
                }
                else
                {
                    cacheService.setCurrentFile(filename,
                            false
                    );
                }
            }

            // Merge this activity's own cache file into the shared one.
            final String activityCacheFile = "Audio503135_cache.dat";
            // Skipped when that file is already loaded or is the current file. The loader is asked
            // to delete the file after merging.
            if ((activityCacheFile.length() > 0) &&
                !AudioCacheService.isCacheLoaded(cacheService, activityCacheFile) &&
                !activityCacheFile.equals(cacheService.currentFilename))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.belviza.bagus.lengkap.extra.FILENAME", activityCacheFile);
                intent.putExtra("com.belviza.bagus.lengkap.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new sync pass starts on each connection. The activity reference is set before
            // execute so doInBackground can read it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio503135.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // cacheService keeps its last reference. Only the bound flag and the callback are
            // cleared.
            cacheCallback = null;
        }
    };

    private void updateControls()
    {
        // Refreshes the whole control strip from the service. The controls are live only when the
        // service plays this playlist. Otherwise everything is reset to 0:00 and the no_track
        // title.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if ((this.audioService != null) &&
                this.isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    final int duration =
                            this.audioService.getDuration();
                    // The seek bar's range is the track duration as the service reports it, so
                    // progress values and positions share one scale.
                    this.seekBar.setMax(duration);
                    // The title is replaced with the service's text only when nothing meaningful
                    // is shown: no view, no text, or the no_track text.
                    if ((this.titleView == null) || (this.statusText == null) ||
                        this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int pos = this.audioService.getCurrentPosition();
                    // -1 means no position is known. It is shown as 0:00, and the same holds for
                    // the duration below.
                    if (pos != -1)
                    {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    if (duration != -1)
                    {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }
                    final boolean playing = this.audioService.isPlaying();
                    if (playing)
                    {
                        // Starts the once-a-second progress loop while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks only when the service plays this playlist, but the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar sb, int progress, boolean user )
                    {
                        if (user && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar sb )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar sb )
                    {
                    }
                });
                this.updatePlayPauseButtons(
                        this.audioService.isPlaying()
                );
            }
            else
            {
                this.seekBar.setEnabled( false );
                this.seekBar.setProgress( 0 );
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Update the list to refresh indicator
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        return;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service holds a playlist that isSamePlaylist matches with this screen's
        // playlist. The play controls depend on it, and AudioServiceReceiver drops every broadcast
        // when it is false.
        return ((this.audioService != null) && (this.playlist != null) &&
                this.playlist.isSamePlaylist( this.audioService.getPlaylist() ));
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs every 1000 ms while the service reports that it is playing. The loop ends once
            // playback stops, or once onStop clears seekBar.
            if ((Audio503135.this.audioService != null) &&
                (Audio503135.this.seekBar != null))
            {
                int pos =
                        Audio503135.this.audioService.getCurrentPosition();
                if (pos != -1)
                {
                    Audio503135.this.seekBar.setProgress(pos);
                    Audio503135.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    Audio503135.this.seekBar.setProgress(pos);
                    Audio503135.this.setCurrentTimeText("0:00");
                }
                if (Audio503135.this.audioService.isPlaying())
                {
                    Audio503135.this.seekBar.postDelayed(Audio503135.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private void playTrack( final int trackIndex )
    {
        // Selects the track, then plays it only if the adapter's playlist has an item at that
        // index and the service reference is set. Resetting titleView makes the next title update
        // look the view up again.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapterModel =
                (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item =
                (adapterModel != null)
                ? ((adapterModel.playlist != null) ? adapterModel.playlist.getTrack( trackIndex ) : null)
                : null;
        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeEnabled(false);
            final Intent intent =
                    new Intent(this.audioService.getActionPlay(), null, this,
                               this.audioService.getClass())
                            .putExtra( "com.belviza.bagus.lengkap.extra.TRACK_INDEX", trackIndex );
            this.startService(intent);
            this.titleView = null;
            // Binding with the play intent covers a service that is no longer bound. When it is
            // already bound, the controls are redrawn at once.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateControls();
            }
        }
    }

    private void updatePlayPauseButtons( boolean playing )
    {
        // The pause button replaces play only when playback is running and belongs to this
        // playlist.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText( String time )
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView =
                    this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText( String time )
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView =
                    this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(time);
        }
    }

    private void setTitleText( String title )
    {
        this.statusText = title;
        if (this.titleView == null)
        {
            this.titleView =
                    this.findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startTimeBlink()
    {
        // The running flag keeps the runnable from being posted twice.
        if (this.blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink()
    {
        // Also forces the time back to visible, since the blink may have left it hidden.
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast( String message )
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so a newer mode message replaces the text of the one shown
            // instead of queueing behind it.
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean differsFromLastBad( String url )
    {
        // False for null, so a stream without a uri is never fetched.
        return (url != null) && !url.equals(this.lastBadHtml);
    }

    private boolean cachedFileExists( String fileName )
    {
        // True only with a bound cache service, a non-empty name, and an existing file at the
        // service's path for that name.
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
               new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    private void refreshList()
    {
        if (this.recyclerView == null)
        {
            return;
        }
        // The adapter is created once with this activity as its listeners. Later calls only swap
        // its playlist.
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the row stored by saveListState in this activity's own preferences, or
        // to row 0 by default.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if ((this.playlist != null) && (this.audioService != null))
        {
            // An autoplay request plays only when the service is stopped, or paused on a different
            // playlist. It is cleared either way, so it runs at most once.
            if (this.pendingAutoPlayTrack >= 0)
            {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                {
                    this.playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            }
            else
            {
                // Without a pending request, track 0 is played only when autoPlayFirst is set.
                if (!this.autoPlayFirst)
                {
                    return;
                }
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist( Playlist playlist )
    {
        if ((this.audioService == null) || (playlist == null))
        {
            return;
        }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Compares this screen's playlist field with the service's, first by identity and then
            // field by field. A null field counts as different. The broadcast receivers assign the
            // new list to the field before calling, so this compares the new list with the
            // service's.
            Playlist.prepareComparison();
            Playlist current = this.playlist;
            boolean same = true;
            if (current != servicePlaylist)
            {
                if (current instanceof Playlist)
                {
                    Playlist other = current;
                    if (!ObjectUtils.areEqual(servicePlaylist.name, other.name) ||
                        !ObjectUtils.areEqual(servicePlaylist.id, other.id) ||
                        !ObjectUtils.areEqual(servicePlaylist.description, other.description) ||
                        !ObjectUtils.areEqual(servicePlaylist.assetFolder, other.assetFolder) ||
                        !ObjectUtils.areEqual(servicePlaylist.playlistMode, other.playlistMode) ||
                        !ObjectUtils.areEqual(servicePlaylist.shuffleSeed, other.shuffleSeed) ||
                        !ObjectUtils.areEqual(servicePlaylist.repeatMode, other.repeatMode) ||
                        !ObjectUtils.areEqual(servicePlaylist.version, other.version) ||
                        !ObjectUtils.areEqual(servicePlaylist.tracks, other.tracks) ||
                        !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, other.shuffleOrder))
                    {
                        same = false;
                    }
                }
                else
                {
                    same = false;
                }
            }
            if (!same)
            {
                // A different list that isSamePlaylist does not match is not handed to the service
                // at all.
                if (!servicePlaylist.isSamePlaylist(playlist))
                {
                    return;
                }
                // Keeps the service's index when its track is still the one playing. Otherwise the
                // new list is searched for the service's current item, first by equals and then by
                // uri ignoring case. For example, service index -1, current uri a.mp3 and new
                // track 2 with uri A.MP3 give index 2.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if ((trackIndex == -1) ||
                    !AudioItem.isSame(servicePlaylist.getTrack(trackIndex),
                                      this.audioService.getCurrentItem()))
                {
                    AudioItem item = this.audioService.getCurrentItem();
                    trackIndex = -1;
                    if (item != null)
                    {
                        if (playlist.tracks != null)
                        {
                            for (int i = 0, size = playlist.tracks.size(); i < size; ++i)
                            {
                                if (item.equals(playlist.tracks.get(i)))
                                {
                                    trackIndex = i;
                                    break;
                                }
                            }
                        }
                        if (trackIndex == -1)
                        {
                            String uri = item.uri;
                            if ((playlist.tracks != null) && (uri != null))
                            {
                                for (int i = 0, size = playlist.tracks.size(); i < size; ++i)
                                {
                                    if (uri.equalsIgnoreCase(playlist.tracks.get(i).uri))
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (playlist.isValidIndex(trackIndex))
                {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes the service's player state, then becomes the service's playlist,
            // starting from position 0.
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    private void startRefreshing()
    {
        boolean pending;
        // If the menu item does not exist yet, the spinner is deferred through
        // startProgressWhenReady.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void stopRefreshing()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to expand the list from the four resource arrays and save the
        // result to Audio503135_playlist.json. A skeleton playlist with the path and modes goes
        // through setLastPlaylist first. The expanded list comes back by broadcast and
        // getLastPlaylist.
        Intent intent = new Intent("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.EXPAND",
                                   null, this.getApplicationContext(),
                                   Audio503135_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio503135/playlist_942438_779295_503135";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playlistMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio503135_PlaylistManager.setLastPlaylist(
                playlistExpander.build()
        );
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio503135_track_files);
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio503135_track_titles);
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio503135_track_descriptions);
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio503135_track_types);
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME", "Audio503135_playlist.json");
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    private void savePlaylistToFile()
    {
        final Intent intent =
                new Intent("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.SAVE",
                           null, this,
                           Audio503135_PlaylistManager.class);
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.FILENAME",
                        "Audio503135_playlist.json");
        // The playlist reaches the manager through setLastPlaylist, not through the intent, so it
        // is set before the service starts.
        Audio503135_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startPlaylistLoad( long ageMillisecs )
    {
        final Intent intent =
                new Intent("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.action.LOAD",
                           null, this,
                           Audio503135_PlaylistManager.class);
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager" +
                        ".extra.FILENAME",
                        "Audio503135_playlist.json"
        );
        // The manager gets the age limit in milliseconds, such as the one-day value from onCreate.
        intent.putExtra("com.belviza.bagus.lengkap.PlaylistManager" +
                        ".extra.MAX_AGE_MILLISECS", ageMillisecs
        );
        this.startService(intent);
    }

    private void setPlaylistMode( Playlist.PlaylistMode mode, String message )
    {
        if (this.playlist != null)
        {
            // Updates this screen's playlist and reshuffles it when the mode is SHUFFLE.
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        final Playlist audioServicePlaylist =
                (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean shuffled = false;
                // The service copies our shuffle order when the sizes agree or it has no tracks,
                // so both lists play in the same order. Otherwise it shuffles itself. For example,
                // our order of 10 with 10 service tracks is copied, but with 12 service tracks the
                // service shuffles.
                if ((playlist != null) && (playlist != null) &&
                    (playlist.shuffleOrder != null) &&
                    (((audioServicePlaylist.tracks == null)) ||
                     (audioServicePlaylist.tracks.size() == 0) ||
                     (playlist.shuffleOrder.size() == audioServicePlaylist.tracks.size())))
                {
                    audioServicePlaylist.shuffleOrder =
                            new ArrayList<>(playlist.shuffleOrder);
                    shuffled = true;
                }
                if (!shuffled)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        // Stored in the shared mode preferences with commit, which writes synchronously, so
        // getShuffleMode sees the new value.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // The stored name defaults to SEQUENTIAL. A stored name that is not a PlaylistMode
            // constant makes valueOf throw. The playlist and service fallbacks apply only if no
            // preferences object is returned.
            mode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                                    Playlist.PlaylistMode.SEQUENTIAL.name())
            );
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.playlistMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getPlaylistMode();
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator( Playlist.PlaylistMode mode )
    {
        ImageButton button =
                this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // SEQUENTIAL, and any other value, shows the plain shuffle icon in the inactive
            // colour. SHUFFLE keeps the current icon and uses the active colour.
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    color = this.inactiveColor;
                    button.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // Same lookup as getShuffleMode, with OFF as the default name.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        // Applies the mode to the service and to this playlist, redraws the indicator, stores the
        // name, and shows the toast when a message is given.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode mode )
    {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            // OFF and ALL_TRACKS use the repeat icon, and ONE_TRACK uses the repeat-one icon. Both
            // repeating modes end with the active colour and OFF with the inactive one; the filter
            // applied last decides the tint.
            switch (mode)
            {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this,
                                                    R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    color = this.activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    color = this.inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    imageView.setColorFilter(this.inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private SharedPreferences getPrefs()
    {
        // Shared file for the shuffle and repeat modes. It is separate from the activity-private
        // preferences that saveListState uses for the list position.
        return this.getSharedPreferences(
                "com.belviza.bagus.lengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // First fully visible row. A -1, when no row is fully visible, is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = this.getPreferences(
                    Context.MODE_PRIVATE
            );
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        // Also stores this playlist's player state name and current track index.
                        final AudioService.State playerState = this.playlist.playerState;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack",
                                      this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Write-settings access is a runtime grant from Android 6.0 (M) on. Earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as
        // having none.
        return (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener )
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        // Both buttons share one listener, which tells them apart by its which argument.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void checkWritePermission( int requestCode, int trackIndex )
    {
        // The pending code and index are stored before any dialog, so the asynchronous answers can
        // finish the request.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a dialog explains it first. OK requests the
            // permission with the pending code. The negative button, cancel or back drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio503135.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The ringtone request code doubles as the permission request code, so
            // onRequestPermissionsResult can map it back to the sound type.
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Already granted: codes 1, 2 and 3 map straight to the ringtone, notification and alarm
        // types.
        switch (requestCode)
        {
            case 1:
                this.setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void checkWriteSettingsPermission( int requestCode, int trackIndex )
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Offers the system write-settings screen for this package. Its return arrives in
        // onActivityResult with request code 50.
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.belviza.bagus.lengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTrackAs( int trackIndex, int ringtoneType )
    {
        // Checks run in this order, each failure with its own toast: storage mounted, a playlist,
        // a valid index, not a live stream, and for a ringtone a device with telephony.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_no_external_storage,
                                          this.getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = this.playlist.isValidIndex(trackIndex)
                               ? this.playlist.getTrack(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isStream())
        {
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_live_stream,
                                          this.getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }
        // The item, its asset folder and the sound type go to SetRingtoneService, whose
        // RINGTONE_SET and ERROR broadcasts this activity registers for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belviza.bagus.lengkap.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belviza.bagus.lengkap.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.assetFolder);
        intent.putExtra("com.belviza.bagus.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private String getRingtoneTypeName( int ringtoneType )
    {
        int resId;
        // Only these three types are valid. Anything else throws, including from the toast calls
        // in setTrackAs.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    private void showTrackInfo( final AudioItem item, final ShoutcastInfo info )
    {
        // Called from ShoutcastInfoTask's listener. The fetch state is cleared at once, and the
        // dialog swap is posted to the handler.
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // A null or empty result stores this uri in lastBadHtml and shows only the
                    // title, so the next request for the same stream skips the fetch. The check
                    // compares by reference with ShoutcastInfo.empty().
                    if ((info == null) || (info == ShoutcastInfo.empty()))
                    {
                        lastBadHtml = item.uri;
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // The song title is appended after a blank line. The stream block lists
                        // status (online when streamStatus is not 0), current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        final String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += eol + eol +
                                              info.getSongTitle();
                        }
                        String shoutcast =
                                Audio503135.this.getString(info.streamStatus != 0
                                                                ? R.string.metadata_status_online
                                                                : R.string.metadata_status_offline
                                );
                        shoutcast += eol +
                                     Audio503135.this.getString(R.string.metadata_current_listeners,
                                                                info.currentListeners, info.uniqueListeners);
                        shoutcast += eol +
                                     Audio503135.this.getString(R.string.metadata_peak_listeners,
                                                                info.peakListeners);
                        shoutcast += eol +
                                     Audio503135.this.getString(R.string.metadata_max_listeners,
                                                                info.maxListeners);
                        shoutcast += eol +
                                     Audio503135.this.getString(R.string.metadata_bitrate,
                                                                info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Streams have no tag fields, so artist, album and year are blanked and the
                    // dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Brings each track's cache entry in line with storage and with the player, off the main
     * thread. It returns whether any entry changed, and onPostExecute then redraws the list. The
     * loops stop early when the task is cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Object>
    {
        /**
         * Set by cacheConnection before execute. Every access to the screen's state goes through
         * it.
         */
        Audio503135 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground( Void... unused )
        {
            boolean changed = false;

            if ((activity.playlist != null) &&
                (this.activity.cacheService != null))
            {
                // Read-only mounts count as mounted for the file checks.
                final String state =
                        Environment.getExternalStorageState();
                final boolean mounted =
                        (Environment.MEDIA_MOUNTED.equals(state) ||
                         Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                final boolean autoDownload =
                        NetworkChecker.canAutoDownload();
                AudioItem audioServiceItem = null;
                boolean isAudioServicePlaylist = false;
                // With the service reference set, each track is also compared with the service's
                // current item.
                if (this.activity.audioService != null)
                {
                    isAudioServicePlaylist = activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist()
                    );
                    // isAudioServicePlaylist stays false when the service plays another playlist,
                    // which keeps the playing-status updates below from running.
                    if (isAudioServicePlaylist)
                    {
                        audioServiceItem =
                                this.activity.audioService.getCurrentItem();
                    }
                    else { audioServiceItem = AudioItem.empty(); }
                    final int count =
                            this.activity.playlist.getTrackCount();
                    AudioItem item;
                    String uri;
                    String baseUri;
                    String baseFilename;
                    boolean isCurrentFile;
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        item = this.activity.playlist.getTrack(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            isCurrentFile = false;
                            // A track counts as the current file when its base name matches the
                            // service item's base name, ignoring case.
                            if ((audioServiceItem != null) &&
                                (item.uri != null) &&
                                (audioServiceItem.uri != null))
                            {
                                baseUri = AudioItem.baseName( item.uri );
                                baseFilename =
                                        AudioItem.baseName(audioServiceItem.uri);
                                isCurrentFile =
                                        baseUri.equalsIgnoreCase(baseFilename);
                            }
                            if (this.activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getCacheItem(uri);
                                // An offline entry whose file is gone, or whose storage is not
                                // mounted, loses its offline flag.
                                if (cacheItem.offline)
                                {
                                    boolean fileExists = mounted;
                                    if (fileExists)
                                    {
                                        fileExists =
                                                this.activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (!fileExists)
                                    {
                                        this.activity.cacheService.setOfflineFlag(
                                                uri,
                                                false
                                        );
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry becomes offline when its file exists and
                                    // drops back to NONE when it does not. Either way the list
                                    // needs redrawing.
                                    boolean fileExists = mounted;
                                    if (fileExists)
                                    {
                                        fileExists =
                                                this.activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (fileExists)
                                    {
                                        this.activity.cacheService.setOfflineFlag(uri,
                                                                            true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri,
                                                                       CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;

                                // A QUEUED entry starts downloading when NetworkChecker allows
                                // automatic downloads and the item is a downloadable file that is
                                // not a stream.
                                if (autoDownload && (status == CacheItem.Status.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                    {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING) ||
                                         (status == CacheItem.Status.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is reset to STOPPED.
                                    if (!isAudioServicePlaylist || !isCurrentFile)
                                    {
                                        this.activity.cacheService.setStatus(uri,
                                                                       CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (isAudioServicePlaylist && isCurrentFile)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    this.activity.cacheService.setStatus(uri,
                                                                   this.activity.audioService
                                                                           .isStreaming()
                                                                   ? CacheItem.Status
                                                                           .STREAMING
                                                                   : CacheItem.Status.PLAYING
                                    );
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setStatus(uri,
                                                                   CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the file checks run.
                    final int count =
                            this.activity.playlist.getTrackCount();
                    AudioItem item;
                    String uri;
                    for (int i = 0; (i < count) && !this.isCancelled(); ++i)
                    {
                        item = this.activity.playlist.getTrack(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.offline)
                                {
                                    boolean fileExists = mounted;
                                    if (fileExists)
                                    {
                                        fileExists =
                                                this.activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (!fileExists)
                                    {
                                        this.activity.cacheService.setOfflineFlag(
                                                uri,
                                                false
                                        );
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean fileExists = mounted;
                                    if (fileExists)
                                    {
                                        fileExists =
                                                this.activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (fileExists)
                                    {
                                        this.activity.cacheService.setOfflineFlag(uri,
                                                                            true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri,
                                                                       CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute( Object result )
        {
            // Redraws only when the task was not cancelled, something changed, and the list still
            // exists.
            boolean changed = ((Boolean)result).booleanValue();
            if (!this.isCancelled() && changed && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter =
                        this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ("com.belviza.bagus.lengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.belviza.bagus.lengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Playlists arrive through getLastPlaylist rather
     * than through intent extras.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it asks whether the service had no
                // playlist or had the one this screen showed so far.
                final boolean isAudioServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are applied over whatever modes the loaded list carries.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                        Audio503135_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // After a load, the list is written back to its file. The EXPANDED branch does
                    // not do this, because expandPlaylist's request already sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    // A service that had no playlist, or had the old one, receives the new
                    // instance.
                    if (isAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that produced nothing falls back to expanding the list from resources.
                expandPlaylist();
            }
            else if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except there is no save and no control refresh.
                // The refresh spinner stops even when no list came back.
                final boolean isAudioServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                        Audio503135_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            }
            else if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belviza.bagus.lengkap.Audio503135.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString =
                        intent.getStringExtra("com.belviza.bagus.lengkap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that PlaylistStatus lacks. Only
                    // ERROR_EXPANDING has a visible effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this playlist.
     * Broadcasts arriving while another playlist plays are dropped.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            final boolean isAudioServicePlaylist =
                    isPlayingCurrentPlaylist();
            if (!isAudioServicePlaylist)
            {
                return;
            }
            if ("com.belviza.bagus.lengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.belviza.bagus.lengkap.extra.STATE");
                intent.getIntExtra("com.belviza.bagus.lengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown.
                switch (AudioService.State.valueOf(state))
                {
                    case Playing:
                        // Playing redraws the controls, which also restarts the progress loop, and
                        // shows the pause button.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        // Stopped resets the progress and blanks the title, unless the title
                        // already shows no_track.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and the pause button before
                        // playback starts, with progress at 0.
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Update the list to refresh indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belviza.bagus.lengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.belviza.bagus.lengkap.extra.SEEK_POSITION",
                                                   0);
                    seekBar.setProgress(pos);
                    Audio503135.this.setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.belviza.bagus.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying =
                        intent.getStringExtra("com.belviza.bagus.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // blanks the title instead, unless no_track is showing, in which case the new text
                // is shown.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying =
                            getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.State.Stopped) &&
                         (statusText != null) &&
                         !statusText.equals(
                                 getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            }
            else if ("com.belviza.bagus.lengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belviza.bagus.lengkap.broadcast.ERROR".equals( action ))
            {
                // An error with a message replaces the title text. One without a message is
                // ignored.
                String errorMsg =
                        intent.getStringExtra( "com.belviza.bagus.lengkap.extra.ERROR_MESSAGE" );
                if (errorMsg != null) {
                    setTitleText(errorMsg);
                }
            }
        }
    }
}

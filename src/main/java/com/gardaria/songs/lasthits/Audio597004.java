package com.gardaria.songs.lasthits;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for its own control buttons and the click and context-menu
 * listener of its PlaylistAdapter, so row taps arrive in onTrackClick and long presses in
 * populateContextMenu and onContextItemSelected. Its fields are shared by lifecycle callbacks,
 * both service connections, three broadcast receivers and a background sync task.
 */
public class Audio597004
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean LOG_ON = true;

    /**
     * The playlist file is named in load, save and expand requests and in the load intent attached
     * to cache-driven playback, so all of them read or write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio597004_playlist.json";
    /**
     * Action and extra keys for AudioCacheService intents, used when the cache service is not
     * bound and a download or delete has to go through startService. AUTOPLAY_INTENT carries the
     * PendingIntent to fire once the file is ready.
     */
    private static final String AUDIOCACHE_ACTION_DOWNLOAD = "com.gardaria.songs.lasthits.AudioCache.action.DOWNLOAD";
    private static final String AUDIOCACHE_ACTION_DELETE = "com.gardaria.songs.lasthits.AudioCache.action.DELETE";
    private static final String AUDIOCACHE_EXTRA_FROM_URI = "com.gardaria.songs.lasthits.extra.FROM_URI";
    private static final String AUDIOCACHE_EXTRA_AUTOPLAY = "com.gardaria.songs.lasthits.extra.AUTOPLAY";
    private static final String AUDIOCACHE_EXTRA_AUTOPLAY_INTENT = "com.gardaria.songs.lasthits.extra.AUTOPLAY_INTENT";

    /**
     * Managed dialog ids for showDialog and removeDialog. Showing GETTING_TRACK_INFO is what
     * starts the metadata fetch, in onPrepareDialog, and TRACK_INFO_DIALOG then shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The groups from here on are added by populateContextMenu only when the cache service is
     * bound and the row has an item. Each entry's item id is the row position, and the group
     * selects the branch in onContextItemSelected.
     */
    private static final int MENU_GROUP_PLAY_VIA_AUDIOCACHE = 11;
    private static final int MENU_GROUP_AUDIOCACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_AUDIOCACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_AUDIOCACHE_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_AUDIOCACHE_DELETE = 19;

    /**
     * A single helper shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set from the default toolbar swatch in onToolbarSwatchReady and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle. It is saved across recreation and compared with
     * the no_track string to decide whether a title from the service may replace it, or whether it
     * should be blanked on stop.
     */
    private String statusText;

    /**
     * Null until playerConnection connects, and set back to null in onDestroy, so nearly every use
     * is guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and either onStop or
     * onServiceDisconnected. startCacheSync and populateContextMenu require it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate before anything registers with it; onStart registers the three
     * receivers on it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one task is kept here. startCacheSync cancels the previous one before starting
     * another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill the sections and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info texts and scroll offset survive recreation through the instance state bundle, so
     * the info dialog can be prepared again with the same contents.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is fetched when the GETTING_TRACK_INFO dialog is prepared. It is cleared
     * when the fetch ends, fails or is cancelled; one restored from the bundle marks a fetch that
     * was still running.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled, in
     * invalidateTrackInfoTask and in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * A stream uri for which no stream info is fetched; onPrepareDialog shows empty metadata for a
     * stream whose uri equals it. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether the refresh action exists and what onRestart and onStop do.
     */
    private boolean playlistExpandable;
    /**
     * Checked after autoPlayIndex: when true, track 0 starts once both the service and the
     * playlist are ready, and it is cleared after that attempt.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu has not been created yet or
     * has no refresh action. The refresh progress view is shown on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. After onServiceConnected finds the service holding the same
     * playlist, this field points at the service's own object, so changes made by either side show
     * in both.
     */
    private Playlist playlist;
    private AudioCacheCallback cacheConnectionState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed. Share
     * messages use it to look up the activity title when no track text is at hand.
     */
    int activityIndex = -1;
    /**
     * Carry the requested sound type (one of the SOUND_TYPE codes) and the row across the
     * confirmation dialog, the settings screen and the permission prompt. -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use and reused by showMessage, so successive shuffle and repeat
     * messages update the same toast instead of creating new ones.
     */
    private Toast toast = null;
    /**
     * Both are replaced by applyThemeColors. The primary colour tints play, pause, previous, next
     * and the time and title texts; the secondary colour tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested stops onStart or
     * playTrack from issuing a second bind while one is pending, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries. Each is checked when the menu is built and again when
     * its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action stays in the options menu, where it is shown as an
     * always-visible action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blinker run, so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted through it touch dialogs and views on the UI thread even when they are posted from
     * loader callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. It is consumed by
     * onServiceConnected or refreshPlaylistView, whichever first finds both the service and the
     * playlist ready.
     */
    private int autoPlayIndex = -1;

    // Permission request codes
    static final int SOUND_TYPE_RINGTONE = 1;
    static final int SOUND_TYPE_NOTIFICATION = 2;
    static final int SOUND_TYPE_ALARM = 3;

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is kept apart from
     * getPreferences(MODE_PRIVATE), which stores the list position and player state per activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.gardaria.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when the key is missing. The fallback
     * chain of playlist, then service, then OFF is reached only when getAudioPreferences returns
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name. For example, a stored "ONE_TRACK" gives ONE_TRACK, and nothing stored
        // gives "OFF" and so OFF.
        Playlist.RepeatMode result = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()))
                : null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getSavedRepeatMode, but under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default. The playlist, service and SEQUENTIAL fallbacks apply only when there is no
     * preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode result = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then updates the icon, persists the mode and optionally shows a toast. Turning
     * shuffle on reshuffles the local list first, so the service copy can take over the same
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageToDisplay)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // When the service is not bound or holds no list, only the local playlist, the icon and
        // the stored mode change.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The local order is copied when the service list is empty or has as many items as
                // the local order; otherwise the service shuffles on its own. For example, a local
                // order of 10 and a service list of 10 copy, while a service list of 12
                // reshuffles.
                boolean shuffledIndices = false;

                if (playlist != null &&
                    playlist.shuffleOrder != null)
                {
                    if (serviceList.items == null ||
                        serviceList.items.size() == 0 ||
                        playlist.shuffleOrder.size() ==
                           serviceList.items.size())
                    {
                        // A new ArrayList, so the two playlists follow the same order without
                        // sharing one mutable list.
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffledIndices = true;
                    }
                }

                if (!shuffledIndices)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    "PLAYLIST_MODE",
                    mode.name());
                // commit() writes synchronously on the UI thread. Its boolean result is not
                // checked, so a failed write leaves the mode changed in memory only.
                editor.commit();
            }
        }

        if (messageToDisplay != null && messageToDisplay.length() > 0)
        {
            showMessage(messageToDisplay);
        }
    }

    /**
     * The colour tells the state: primary when shuffle is on, secondary otherwise. SHUFFLE keeps
     * whatever drawable the button already shows, while the other cases reset it to the shuffle
     * icon. Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int iconColor;

            switch (mode)
            {
                case SHUFFLE:
                    iconColor = primaryColor;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the primary colour, ALL_TRACKS the plain repeat icon
     * in the primary colour, and OFF the plain repeat icon in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int iconColor;

            switch (mode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the setColorFilter call after the switch,
                    // so ALL_TRACKS ends up tinted with primaryColor.
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its setter rather than by writing its playlist's
     * field. The local playlist, icon, stored preference and optional toast follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageToDisplay)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    "REPEAT_MODE",
                    mode.name());
                editor.commit();
            }
        }

        if (messageToDisplay != null && messageToDisplay.length() > 0)
        {
            showMessage(messageToDisplay);
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, or 0 when
     * none is fully visible (for example an empty list), as listIndex; refreshPlaylistView scrolls
     * back to it. Player state and current track are written only when a playlist exists, and
     * nothing at all is written without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
            {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs the activity's. Playback
     * need not be running; it only has to be this list. Seek handling, receivers, play/pause
     * buttons and prev/next all gate on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted with the install. From API 23 on,
     * Settings.System.canWrite reports the special grant the user gives on the system settings
     * screen.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               android.provider.Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on a device
     * without a cellular radio, returns false, which hides the ringtone entry and refuses ringtone
     * requests.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
               tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with the progress layout. When the menu does not exist yet, the
     * request is remembered instead and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request even when there is no menu item yet, so a menu created later will
     * not start a stale animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * -1 means taking the primary colour from the toolbar theme; any other value is used as is.
     * The secondary colour is derived from the theme for that primary and equals the primary when
     * no toolbar theme resolves. With -1 and no theme, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1)
        {
            int toolbar_theme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);

            if (toolbar_theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemeColors(
                        this,
                        toolbar_theme));
            }
        }
        else
        {
            primaryColor = newColor;
        }

        secondaryColor = primaryColor;
        int toolbar_theme = ThemeUtils.resolveResourceId(
            this, R.attr.toolbar_theme);

        if (toolbar_theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemeColors(
                    this,
                    toolbar_theme),
                primaryColor);
        }

        // Each view is looked up by id on every call rather than taken from the cached fields, so
        // the tint applies even before those fields are set. Views missing from the layout are
        // skipped.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 for defaultPrimaryColor leaves the music controls background alone. customPrimaryColor
     * goes straight to applyThemeColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultPrimaryColor,
                                        int customPrimaryColor)
    {
        if (defaultPrimaryColor != -1)
        {
            toolbarColor = defaultPrimaryColor;

            LinearLayout musicControlsLayout =
                findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(customPrimaryColor);
    }

    /**
     * The player connection callback reads the service, refreshes the controls, blinks the time if
     * this list is paused, and reconciles the two playlists. Then any pending auto-play runs and
     * the icons are shown from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className,
                                        IBinder service)
        {
            // The binder carries a reference to the service; the null checks that follow allow for
            // get() returning null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it reflects whatever the service
            // already holds.
            updatePlaybackUi();

            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() ==
                    AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // There are three cases. An empty service takes this playlist; the same playlist makes
            // the activity adopt the service's object; a different playlist is left playing
            // untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicelist = audioService.getPlaylist();
                if (servicelist == null || servicelist.size() == 0)
                {
                    // Resets the resume position and turns auto-resume off on the service, so the
                    // handed-over list does not resume an old position.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicelist))
                {
                    // Adopting the service's instance means index and state changes made by the
                    // service show up in the list rows. The adapter is switched to the same
                    // object.
                    playlist = servicelist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicelist);
                }

                // The launch intent's track wins over pendingAutoPlay. Both are cleared after use,
                // so a later reconnect does not start playback again.
                if (autoPlayIndex >= 0)
                {
                    Audio597004.this.playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    Audio597004.this.playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons come from the saved preferences rather than from the service's playlist, which
            // may belong to another list.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Runs when the service process goes away unexpectedly; only the bound flag is cleared
        // here.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared audio_cache.dat map, merges a per-activity cache file
     * into it when one exists, and then starts a cache sync for the playlist.
     */
    private ServiceConnection cacheConnection = new
        ServiceConnection()
        {
            @Override
            public void onServiceConnected (ComponentName className,
                                            IBinder service)
            {
                audioCacheService =
                        (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheServiceBound = true;
                AudioCacheService cacheService = audioCacheService;

                String cacheFileName = "audio_cache.dat";
                if (cacheFileName.length() > 0)
                {
                    // With a map loaded under another non-empty name, that map is registered and
                    // saved before switching. With a map but no current name, the switch passes
                    // true. With no map, the switch passes false.
                    if (cacheService.cacheMap != null)
                    {
                        if (!cacheFileName.equals(
                            cacheService.currentFilename))
                        {
                            if (cacheService.currentFilename == null ||
                                cacheService.currentFilename.length() <= 0)
                            {
                                cacheService.setCurrentFile(
                                    cacheFileName,
                                    true);
                            }
                            else
                            {
                                // Done before the switch, so the previous file's map stays
                                // registered under its own name and is queued for saving.
                                AudioCacheService.registerMap(
                                    cacheService.currentFilename,
                                    cacheService.cacheMap);
                                cacheService.requestSave(
                                    cacheService.currentFilename);
                                cacheService.setCurrentFile(
                                    cacheFileName,
                                    false);
                            }
                        }
                    }
                    else
                    {
                        cacheService.setCurrentFile(
                            cacheFileName, false);
                    }
                }

                // The per-activity cache file is merged into the shared one and then deleted by
                // AudioCacheLoader. This happens only when the file is not recorded as missing and
                // is not already the current file.
                String prevCacheFileName = "Audio597004_cache.dat";
                if (prevCacheFileName.length() > 0 &&
                    !AudioCacheService.isNotFound(cacheService, prevCacheFileName) &&
                    !prevCacheFileName.equals(cacheService.currentFilename) )
                {
                    Intent loadIntent = new Intent(
                        cacheService,
                        AudioCacheLoader.class);
                    loadIntent.putExtra(
                        "com.gardaria.songs.lasthits.extra.FILENAME",
                        prevCacheFileName);
                    loadIntent.putExtra(
                        "com.gardaria.songs.lasthits.extra.MERGE_AND_DELETE",
                        true);
                    cacheService.startService(loadIntent);
                }
                // The cache service is bound now; startCacheSync still does nothing until the
                // playlist exists, and refreshPlaylistView calls it again later.
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Also drops cacheConnectionState so nothing keeps state tied to the lost
                // connection.
                cacheServiceBound = false;
                cacheConnectionState = null;
            }
        };

    /**
     * Walks the playlist on a background thread and brings each cache entry in line with the file
     * on external storage and with the player's state, returning whether anything changed. It
     * reads the activity's fields from that thread, and onPostExecute redraws the list on the UI
     * thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(); startCacheSync sets it. The task keeps the activity
         * reachable for the length of its run.
         */
        Audio597004 activity;

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
         * cancelled sync never redraws the list.
         */
        @Override
        protected void onCancelled()
        {
        }

        /**
         * Without a playlist or a bound cache service nothing is checked, and the task returns
         * false.
         */
        @Override
        protected Object doInBackground(Object[] paramsArg) {
            int i, trackCount;
            boolean anyChanged = false, isSameTrack;
            AudioItem track;

            if (activity.playlist != null &&
                activity.audioCacheService != null)
            {
                // A read-only mount counts as mounted, because the check only needs to see whether
                // a cached file exists.
                String storageState = Environment.getExternalStorageState();
                boolean storageMounted =
                    Environment.MEDIA_MOUNTED.equals(storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // New downloads for queued entries are started only when the network is currently
                // usable.
                boolean connectAllowed = NetworkState.isConnectAllowed();

                // With a bound player, the loop also updates playing, streaming, paused and
                // stopped statuses. Without one, the else branch only reconciles cached flags with
                // files.
                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying =
                        activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // The player's current item is compared only when the player holds this
                    // playlist; otherwise AudioItem.empty() stands in for the comparison.
                    AudioItem playerItem =
                        isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    anyChanged = false;
                    for (i = 0; i < trackCount; ++i)
                    {
                        // Checked per track, so cancel(true) from startCacheSync or onStop ends
                        // the loop early. Changes already written to the cache stay.
                        if (isCancelled())
                            break;

                        track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String trackUri = track.uri;
                        if (playerItem != null &&
                            track.uri != null &&
                            playerItem.uri != null)
                        {
                            // The uris are normalized and compared ignoring case. For example, two
                            // uris that differ only in the letter case of the file name count as
                            // the same track.
                            isSameTrack =
                                AudioItem.normalizeUri(track.uri)
                                    .equalsIgnoreCase(
                                        AudioItem.normalizeUri(playerItem.uri));
                        }
                        else
                        {
                            isSameTrack = false;
                        }

                        if (activity.audioCacheService.hasItem(
                            trackUri))
                        {
                            CacheItem item =
                                activity.audioCacheService.getItem(
                                    trackUri);
                            // An entry marked available whose file is gone is unmarked. A
                            // DOWNLOADED entry that is not yet available becomes cached when its
                            // file exists, and drops to NONE when it does not. Every such change
                            // sets anyChanged.
                            if (item.available)
                            {
                                boolean syncAvailable =
                                    storageMounted &&
                                    activity.isCachedFileAvailable(item.filename);
                                if (!syncAvailable)
                                {
                                    activity.audioCacheService.setItemCached(trackUri, false);
                                    anyChanged = true;
                                }
                            }
                            else if (item.status ==
                                CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                boolean syncAvailable =
                                    storageMounted &&
                                    activity.isCachedFileAvailable(item.filename);
                                if (syncAvailable)
                                {
                                    activity.audioCacheService.setItemCached(trackUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(
                                        trackUri,
                                        CacheItem.CacheItemStatus.NONE);
                                }

                                anyChanged = true;
                            }

                            // A QUEUED entry starts downloading when the network allows and the
                            // track is cacheable and not a stream. A PLAYING or STREAMING entry
                            // becomes STOPPED when the player is on another list or another track.
                            CacheItem.CacheItemStatus status = item.status;
                            if (connectAllowed &&
                                status == CacheItem.CacheItemStatus.QUEUED)
                            {
                                if (track.isCacheable() && !track.type.isStream())
                                {
                                    activity.audioCacheService.downloadItem(
                                        track.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                      status == CacheItem.CacheItemStatus.STREAMING) &&
                                      (!isPlaylistPlaying || !isSameTrack))
                            {
                                // For example, track A still marked PLAYING while the player has
                                // moved to track B of this list gives isSameTrack false, so A
                                // becomes STOPPED.
                                activity.audioCacheService.setItemStatus(
                                    trackUri,
                                    CacheItem.CacheItemStatus.STOPPED);
                                anyChanged = true;
                            }
                        }

                        // The player's current track gets its status from the live player state:
                        // STREAMING or PLAYING while it plays, PAUSED while it is paused. This
                        // happens whether or not the track already had a cache entry.
                        if (isPlaylistPlaying && isSameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(
                                        trackUri,
                                        CacheItem.CacheItemStatus.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(
                                        trackUri,
                                        CacheItem.CacheItemStatus.PLAYING);
                                }

                                anyChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(
                                    trackUri,
                                    CacheItem.CacheItemStatus.PAUSED);
                                anyChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the file-availability half of the
                    // reconciliation runs.
                    trackCount = activity.playlist.size();
                    anyChanged = false;
                    for (i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;
                        track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String trackUri = track.uri;
                        if (activity.audioCacheService.hasItem(
                            trackUri))
                        {
                            CacheItem item =
                                activity.audioCacheService.getItem(
                                    trackUri);
                            if (item.available)
                            {
                                boolean syncAvailable =
                                    storageMounted &&
                                    activity.isCachedFileAvailable(item.filename);
                                if (!syncAvailable)
                                {
                                    activity.audioCacheService.setItemCached(trackUri, false);
                                    anyChanged = true;
                                }
                            }
                            else if (item.status ==
                                CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                boolean syncAvailable =
                                    storageMounted &&
                                    activity.isCachedFileAvailable(item.filename);
                                if (syncAvailable)
                                {
                                    activity.audioCacheService.setItemCached(trackUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(
                                        trackUri,
                                        CacheItem.CacheItemStatus.NONE);
                                }

                                anyChanged = true;
                            }
                        }
                    }
                }
            }

            // The changed flag is boxed because the raw AsyncTask returns Object; onPostExecute
            // unboxes it.
            return new Boolean(anyChanged);
        }

        /**
         * Runs on the UI thread. The whole list is redrawn only when some status changed and the
         * task was not cancelled in the meantime.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean anyChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() &&
                anyChanged &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, which makes the position
     * flash while paused. startBlinking schedules it and stopProgressUpdates cancels it. Nothing
     * happens before currentTimeView has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text, then reposts itself after
     * 1000 ms for as long as the service reports playing. It stops by itself once playback ends or
     * the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService == null || seekBar == null)
            {
                return;
            }

            position = audioService.getPosition();
            // -1 means the service has no position; the seek bar clamps -1 to its minimum and the
            // text shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Needs a bound cache service and a non-empty file name, then checks for the file at the
     * service's path. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return audioCacheService != null &&
               filename != null &&
               filename.length() > 0 &&
               new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * The running flag stops a second schedule while one blink is already pending.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels the pending blink and leaves the time view visible; progressUpdater is not touched.
     * Nothing happens while currentTimeView is still null.
     */
    private void stopProgressUpdates()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the playlist to the player service; when the playlist content changed,
    // the track that is currently playing stays selected.
    private void mergePlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logDebug();
                Playlist current = playlist;
                // unchanged stays true when the activity's playlist field is the service's own
                // object or matches it field by field, from name through shuffleOrder. A null
                // field counts as changed.
                boolean unchanged = true;
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) ||
                            !ObjectUtils.equal(servicePlaylist.id, current.id) ||
                            !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName) ||
                            !ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                            !ObjectUtils.equal(servicePlaylist.source, current.source) ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                            !ObjectUtils.equal(servicePlaylist.contentMode, current.contentMode) ||
                            !ObjectUtils.equal(servicePlaylist.items, current.items) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            unchanged = false;
                        }
                    }
                    else
                    {
                        unchanged = false;
                    }
                }

                if (!unchanged)
                {
                    // A changed list that is not the same playlist as the service's returns here.
                    // The service keeps its playlist, and the new list's playerState is not set.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the playing item is searched for in the new list. For example,
                    // with service index 3 and the playing item now at position 5 of the reloaded
                    // list, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        index = -1;
                        if (playingItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    // A match by equals is tried first; only when none is found
                                    // does the case-insensitive uri comparison run.
                                    if (playingItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            String playingUri = playingItem.uri;
                            if (index == -1 &&
                                newPlaylist.items != null &&
                                playingUri != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (playingUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // isValidIndex filters out -1 from a failed search, so the new list keeps its
                    // own current index in that case.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the player state lets list rows show the right state. It applies whether
                // or not the content changed.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist. The resume position is reset so the
            // new list does not continue an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Looks the seek bar up on every call because onStop clears the field, and does nothing when
     * the layout has none. When the service holds this playlist, the controls are filled from it;
     * otherwise everything is reset to the no-track state and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; before that
                // the bar stays at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up, no text was set, or the no-track placeholder is showing. An error or
                    // title set by a broadcast is otherwise kept.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1
                        ? TimeFormatter.format(totalDuration)
                        : "0:00");

                    // Schedules the first progress tick; progressUpdater keeps rescheduling itself
                    // while the service plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags act: they seek
                // only while the service holds this playlist, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Shows pause while playing this list, play otherwise; updatePlayPauseButtons
                // repeats the playlist check itself.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The service is absent or holds another list, so the controls are disabled and
                // cleared, any blink stops, and rows are redrawn to drop playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressUpdates();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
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
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardaria.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.gardaria.songs.lasthits.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into UI changes. A loaded or expanded playlist replaces
     * the current one with the saved modes applied, is merged with the player and redrawn. A
     * missing saved file triggers an expansion from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it tells whether the service
                // holds no list or the previous copy of this one. It is false without a bound
                // service.
                boolean playerIsPlayingTargetPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                // The saved modes overwrite whatever modes the loaded file held, so the user's
                // last choice wins.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio597004_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergePlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the list back through the manager, which also makes it the manager's
                    // current playlist.
                    savePlaylist();

                    // Hands the new object to the service whenever the service held nothing or the
                    // previous copy, including when mergePlaylistWithService returned early.
                    if (playerIsPlayingTargetPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Refreshes the controls for the new list and restarts the blink if this list
                    // is paused.
                    updatePlaybackUi();

                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() ==
                            AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a saved file, the list is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows when that finishes.
                expandPlaylist();
            }
            else if ("com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as the loaded case, without saving here, because the expand
                // request asks the manager to save after expanding. There is also no controls
                // refresh or blink.
                boolean playerIsPlayingTargetPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio597004_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergePlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playerIsPlayingTargetPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stops the refresh animation even when the manager produced no playlist.
                stopRefreshAnimation();
            }
            else if ("com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.gardaria.songs.lasthits.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must hold a PlaylistStatus constant name, or valueOf
                    // throws. Only ERROR_EXPANDING has an effect: it stops the refresh animation
                    // started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, passing the largest acceptable age in
     * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast that follows.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
            "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.action.LOAD",
            null,
            this,
            Audio597004_PlaylistManager.class);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.action.SAVE",
            null,
            this,
            Audio597004_PlaylistManager.class);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static current playlist, so it must be set before startService.
        Audio597004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the fixed name, automatic source, saved modes and this class
     * name, makes it the manager's current playlist, and asks the manager to fill it from the four
     * resource arrays and save it. The refresh animation runs until the receiver sees
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.action.EXPAND",
            null,
            Audio597004.this.getApplicationContext(),
            Audio597004_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.name =
            "Audio597004/playlist_1037360_833090_597004";
        builder.source =
            Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName =
            getClass().getName();
        Playlist newPlaylist = builder.build();

        Audio597004_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio597004_track_files);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio597004_track_titles);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio597004_track_descriptions);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio597004_track_types);
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
        // branch does not call savePlaylist itself.
        intent.putExtra(
            "com.gardaria.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Runs CacheSyncTask once both the cache service and the playlist are there.
     */
    private void startCacheSync()
    {
        // Called both from the cache connection and from refreshPlaylistView; whichever comes
        // second finds both conditions true.
        if (cacheServiceBound && playlist != null)
        {
            // The previous task is cancelled so it cannot redraw the list; it stops at its next
            // per-track check.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Attaches or updates the adapter, starts a cache sync, scrolls back to the saved row, and
     * finally runs any pending auto-play once the service is bound. It returns early without a
     * RecyclerView.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        else if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; the activity is passed for all three constructor roles.
            // Later calls only swap its playlist.
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // listIndex comes from savePlaybackState; with none saved, the default 0 scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a bound service, pending auto-play waits for onServiceConnected.
        if (playlist == null || audioService == null)
        {
            return;
        }
        else if (autoPlayIndex >= 0)
        {
            // Java binds && tighter than ||, so auto-play runs when the player is stopped, or
            // paused on another list. For example, paused on this list or playing anything means
            // no auto-play, yet the index is still consumed.
            boolean playerIsPlayingTargetPlaylist =
                playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() &&
                !playerIsPlayingTargetPlaylist)
            {
                Audio597004.this.playTrack(autoPlayIndex);
            }

            // Cleared whether or not playback started, so recreating the view does not retry it.
            autoPlayIndex = -1;
        }
        else if (pendingAutoPlay)
        {
            boolean playerIsPlayingTargetPlaylist =
                playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() &&
                !playerIsPlayingTargetPlaylist)
            {
                Audio597004.this.playTrack(0);
            }
        }
        else
        {
            return;
        }

        // Reached only from the two auto-play branches.
        pendingAutoPlay = false;
    }

    /**
     * Builds the screen in order: controls and listeners, list and layout manager, activityIndex,
     * restored dialog and title state, the auto-play extra, then the playlist. When the manager is
     * not busy, an expandable list is requested from it and any other list is built from resources
     * at once; when it is busy, its pending broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        boolean justRedisplayed = false;

        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers on it.
        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio597004_activity_title);
        // The ViewStub is swapped for the music controls layout. NO_ID keeps the id declared by
        // the inflated layout's root instead of assigning one.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only wired to onClick.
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

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
        {
            String[] activityClasses = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityClasses.length; i++)
            {
                // Array entries are class names relative to the package: with package
                // "com.gardaria.songs.lasthits", the entry "Audio597004" matches this class. No match
                // leaves activityIndex at -1.
                if (className.equals(packagePrefix + activityClasses[i]))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // justRedisplayed is set when the info dialog was showing or a fetch was pending; it
            // makes the playlist load below accept any age.
            justRedisplayed = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                justRedisplayed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent asks for no track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh instance starts with no request for track 0.
        pendingAutoPlay = false;
        // When the manager is already loading, for example after a rotation, no second request is
        // sent; the pending broadcast brings the result.
        if (!Audio597004_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a normal start accepts a saved list up to a day old.
                // With the info dialog restored, 0 is passed as the maximum age.
                loadPlaylist(
                    !showingTrackInfo && !justRedisplayed
                        ? 86400000L
                        : 0L);
            }
            else
            {
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.name =
                    "Audio597004/playlist_1037360_833090_597004";
                builder.contentMode =
                    Playlist.PlaylistBuilder.ContentMode.RESOURCE_ARRAYS;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio597004_track_files),
                          res.getStringArray(R.array.Audio597004_track_titles),
                          res.getStringArray(R.array.Audio597004_track_descriptions),
                          res.getStringArray(R.array.Audio597004_track_types));
                builder.source =
                    Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName =
                    getClass().getName();
                // The service may not be bound yet; in that case auto-play is left for
                // onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start while the manager is busy derives the flags now; after recreation they
            // were restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Restarts the refresh animation for an expansion that is still running.
            if (Audio597004_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(
            this,
            findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme colours at startup; onToolbarSwatchReady may later apply others.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and cached by the activity until removeDialog.
     * onPrepareDialog runs on every showDialog, which is why the contents and the fetch live
     * there.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater
                    .from(Audio597004.this)
                        .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(Audio597004.this)
                    .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton)
                                    {
                                        // OK and cancel both clear the flag, so the saved state
                                        // records the dialog as closed and a later prepare skips
                                        // filling.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                                    .create();
                break;

            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the item.
                // removeDialog then drops the cached dialog, so the next fetch builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The dialog is filled only while it is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, trackInfoShoutcast, description)
                // shows its heading, divider line and text together when the value is non-empty.
                // Otherwise all three are GONE, so an empty section leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied through post, after the dialog has laid out
                        // its text; before layout the ScrollView has no content height to scroll
                        // into.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch for pendingInfoItem. Streams use
            // StreamInfoTask unless their uri equals lastBadHtml. Asset tracks read their file
            // through AssetInfoTask, and other uris use UrlInfoTask.
            case GETTING_TRACK_INFO:
                final AudioItem infoItem = pendingInfoItem;
                // Without an item, for example after cancellation, the dialog is removed in a
                // posted runnable, after the current showDialog call has returned.
                if (infoItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (infoItem.type.isStream())
                {
                    // A null uri also counts as bad here, so such a stream goes straight to empty
                    // metadata.
                    if (isNotLastBadHtml(infoItem.uri))
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                            new Audio597004_StreamInfoCallback(this, infoItem));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { infoItem.uri });
                    }
                    else
                    {
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Both non-stream loaders report through this callback, which hands the
                    // metadata to showTrackInfo.
                    TrackInfoLoader.TrackInfoCallback callback =
                        new TrackInfoLoader.TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfoLoaded(TrackMetadata metadata)
                            {
                                showTrackInfo(infoItem, metadata);
                            }
                        };
                    if (infoItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A
                            // null or empty folder opens "a.mp3" as is.
                            String filename = infoItem.uri;
                            // A recreated screen may not have its playlist yet, which counts
                            // as no folder.
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath))
                                filename = folderPath + "/" + filename;

                            // openFd throws IOException for a missing or compressed asset. The
                            // catch then clears the fetch state and shows the dialog with empty
                            // metadata, which gives just the title and description.
                            AssetFileDescriptor afd =
                                getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO);
                                        showTrackInfo(infoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Passed the item's uri; the result comes back through the same callback.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        infoTask = urlInfoTask;
                        urlInfoTask.execute(new String[] { infoItem.uri });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * False for a null uri, so a stream without a uri is never queried.
     */
    private boolean isNotLastBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * removeDialog also discards the cached instance, so the next showDialog creates it anew.
     */
    void dismissTrackInfoDialog()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    void invalidateTrackInfoTask()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
    }

    /**
     * The info dialog has no cover view and the items carry no cover uri, so there is no cover
     * to set.
     */
    void setTrackCoverUri()
    {
    }

    /**
     * Clears the fetch state at once, then does the dialog work in a posted runnable so it happens
     * on the UI thread. Artist, album and year are blanked, which hides those sections; the title
     * section gets the item title plus any metadata description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler == null)
        {
            return;
        }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(GETTING_TRACK_INFO);

                String descriptionCombo;
                // Metadata that is null or the empty() instance gets the plain-title layout and an
                // empty stats block.
                if (metaData != null && metaData != TrackMetadata.empty())
                {
                    String delimiter = System.getProperty("line.separator");
                    if (metaData.getDescription().length() > 0)
                    {
                        // For example, title "Song" and description "Live" give "Song", a blank
                        // line, then "Live", joined with the platform line separator.
                        descriptionCombo = item.title +
                            delimiter + delimiter +
                            metaData.getDescription();
                    }
                    else
                    {
                        descriptionCombo = item.title;
                    }
                    int status = metaData.status;
                    int currentListeners = metaData.currentListeners;
                    int maxListeners = metaData.maxListeners;
                    int peakListeners = metaData.peakListeners;
                    int allTimeListeners = metaData.allTimeListeners;
                    int bitrate = metaData.bitrate;
                    // Any non-zero status counts as online.
                    String statusDesc = getString(status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    String currentListenersDesc = getString(R.string.metadata_current_listeners, currentListeners, maxListeners);
                    String peakListenersDesc = getString(R.string.metadata_peak_listeners, peakListeners);
                    String allTimeListenersDesc = getString(R.string.metadata_max_listeners, allTimeListeners);
                    String bitRateDesc = getString(R.string.metadata_bitrate, bitrate);
                    // Five lines: status, current and maximum listeners, peak, all-time listeners
                    // and bitrate, each from its format string.
                    trackInfoShoutcast = statusDesc + delimiter +
                                         currentListenersDesc + delimiter +
                                         peakListenersDesc + delimiter +
                                         allTimeListenersDesc + delimiter +
                                         bitRateDesc;
                }
                else
                {
                    trackInfoShoutcast = "";
                    descriptionCombo = item.title;
                }

                trackInfoTitle = descriptionCombo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                // The item's own description goes to the description section, separate from the
                // metadata description shown under the title.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNotLastBadHtml(item.uri);
            }
        });
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; every
     * other case shows play. Both buttons are looked up lazily because onCreate may have run
     * before they were inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingThisPlaylist())
        {
            if (playButton == null)
            {
                playButton = findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily; currentTimeView stays null until the layout provides it.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the row in the local playlist, reads the item from the adapter's playlist, and
     * starts the player on that index. Without an item or a bound service, only the local
     * selection changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem clickItem = adapter != null
            ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null)
            : null;
        if (clickItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // Sent with startService so the player keeps running after this activity unbinds in
            // onStop.
            Intent i = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            i.putExtra(
                "com.gardaria.songs.lasthits.extra.TRACK_INDEX",
                index);

            startService(i);
            // Cleared so the next setTrackTitle looks the view up again, and updatePlaybackUi
            // treats the title as unset and takes it from the service.
            trackTitleView = null;

            // When not bound yet, the same intent is used to bind. onServiceConnected then
            // refreshes the controls, and serviceBindRequested keeps onStart from binding a second
            // time.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                Audio597004.this.bindService(
                    i,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                // Hands this playlist to the service and asks it to play the playlist's current
                // index, or 0 without a playlist, with player type 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent i = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    i.putExtra(
                        "com.gardaria.songs.lasthits.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    i.putExtra(
                        "com.gardaria.songs.lasthits.extra.PLAYER_TYPE",
                        0);
                    startService(i);
                    Audio597004.getEventName();
                    Audio597004.this.getActivityTitleForAnalytics();
                }
                break;

            // Pause and stop only send the action; the UI changes when the STATE_CHANGED broadcast
            // arrives.
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            // While the service holds this list, it moves the track. Otherwise only the local
            // selection moves and the rows are redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        Audio597004.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The advance mode marks the step as a manual one, as opposed to one made when
                    // a track finishes.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            Audio597004.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // The toggle reads the saved mode, not the playlist field, so it matches the icon,
            // which also comes from preferences.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Refuses with a toast, in order: unmounted storage, no playlist, an invalid row, a stream, or
     * a ringtone on a device without phone service. Only then does it start SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackNumber, int type)
    {
        // Only MEDIA_MOUNTED passes; a read-only mount is refused here.
        if (!Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()))
        {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        // An index outside the list leaves item null, which the next check turns into an error
        // toast.
        if (playlist != null)
        {
            item = playlist.isValidIndex(trackNumber)
                    ? playlist.getItem(trackNumber)
                        : null;
        }
        else
        {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null)
        {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        else if (item.type.isStream())
        {
            // A live stream has no file to copy, so it cannot become a system sound.
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone is refused without phone service; notification and alarm sounds are
        // still allowed.
        if (!hasPhoneService() &&
            type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // The service reports back through the RINGTONE_SET and ERROR broadcasts registered in
        // onStart.
        Intent setRingtoneIntent = new Intent(
            this,
            SetRingtoneService.class);
        setRingtoneIntent.putExtra(
            "com.gardaria.songs.lasthits.SetRingtoneService.AUDIO_ITEM",
            item);
        setRingtoneIntent.putExtra(
            "com.gardaria.songs.lasthits.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        setRingtoneIntent.putExtra(
            "com.gardaria.songs.lasthits.SetRingtoneService.RINGTONE_TYPE",
            type);
        startService(setRingtoneIntent);
    }

    /**
     * OK and Cancel share one listener and are told apart by its which argument. The cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request before asking, because the system settings screen returns through
     * onActivityResult without the row or type.
     */
    private void checkWriteSettingsThenSet(int requestCode, int trackNumber)
    {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackNumber;
        String statement = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            statement,
            new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,
                                int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page of this app.
                        intent.setData(
                            Uri.parse("package:com.gardaria.songs.lasthits"));
                        startActivityForResult(
                            intent,
                            REQUEST_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        // Declining clears the pending request, so a later settings result does
                        // nothing.
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * type must be a RingtoneManager TYPE constant, not a SOUND_TYPE code; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int titleId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleId);
    }

    /**
     * requestCode is one of the SOUND_TYPE codes. Without storage permission it shows a rationale
     * dialog or requests the permission directly under that same code, keeping the request
     * pending. With permission, it maps the code to the RingtoneManager type and sets the sound at
     * once.
     */
    private void checkPermissionThenSet(int requestCode, int trackNumber)
    {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackNumber;

        if (ContextCompat.checkSelfPermission(
            Audio597004.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                Audio597004.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String statement = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    statement,
                    new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the pending code as the request code, so
                                // onRequestPermissionsResult can map the answer back to a sound
                                // type.
                                ActivityCompat.requestPermissions(
                                    Audio597004.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(
                    Audio597004.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

            // The pending request stays set until onRequestPermissionsResult or the rationale
            // dialog clears it.
            return;
        }

        // For example, SOUND_TYPE_ALARM (3) becomes RingtoneManager.TYPE_ALARM. A code outside the
        // three does nothing.
        switch (requestCode)
        {
            case SOUND_TYPE_RINGTONE:
                setTrackAsSound(
                    trackNumber,
                    RingtoneManager.TYPE_RINGTONE);
                break;

            case SOUND_TYPE_NOTIFICATION:
                setTrackAsSound(
                    trackNumber,
                    RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SOUND_TYPE_ALARM:
                setTrackAsSound(
                    trackNumber,
                    RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A grant continues with the stored row. A denial, or an empty result from an interrupted
     * request, does nothing. The pending request is cleared in every case, including codes passed
     * on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case SOUND_TYPE_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(
                        pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(
                        pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SOUND_TYPE_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(
                        pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio597004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Unbinding already happened in onStop; here only the info loader is cancelled and the service
     * reference dropped.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * "Audio" lower-cased gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Empty and null messages are ignored. The toast is made once with empty text and then
     * retexted.
     */
    private void showMessage(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, appends the uri when
     * it is shareable, and wraps the result in the listening_to string. Without a title, the uri
     * alone is used.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "T" with artist "A" and year "Y" but no album gives "T (A,
                // Y)"; a title with none of the three stays "T".
                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title).append(" (");
                    if (hasAlbum)
                    {
                        builder.append(album);
                        if (hasArtist)
                        {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear)
                        {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasArtist)
                    {
                        builder.append(artist);
                        if (hasYear)
                        {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                description = title;
                // The uri is added only on the titled path, after a space, as in "T (A) " followed
                // by the uri.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else if (item.uri != null &&
                        item.uri.length() > 0)
            {
                // Untitled item: the raw uri is shown. Without a uri, the description stays empty.
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * The same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Turns player broadcasts into control updates: state changes, seek position, now-playing text
     * and errors. Everything is ignored unless the service holds this playlist, so playback of
     * another list does not disturb this screen.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Also returns while the service is unbound, because isPlayingThisPlaylist needs
            // audioService.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.gardaria.songs.lasthits.broadcast.STATE_CHANGED".equals(action))
            {
                String state =
                    intent.getStringExtra(
                        "com.gardaria.songs.lasthits.extra.STATE");
                intent.getIntExtra(
                    "com.gardaria.songs.lasthits.extra.PLAYER_TYPE",
                    0);

                // The STATE extra must hold a PlayerState constant name; Enum.valueOf throws on a
                // missing or unknown name.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // A full refresh restarts progress ticks and reads the title and duration, and
                    // stopping the blink leaves the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;

                    // Paused shows the play button and flashes the current time until playback
                    // resumes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // The seek bar is looked up if needed. The title is blanked unless it already
                    // shows the no-track text, matching the NOW_PLAYING_TEXT_CHANGED handling
                    // below.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and zeroes the position, so the
                    // controls look active before audio starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so play marks follow the player.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardaria.songs.lasthits.broadcast.POSITION_CHANGED".equals(action))
            {
                // Uses the seek bar only if it has already been found; a missing extra moves it to
                // 0.
                if (seekBar != null)
                {
                    int seekPosition =
                        intent.getIntExtra(
                            "com.gardaria.songs.lasthits.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.gardaria.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying =
                    intent.getStringExtra(
                        "com.gardaria.songs.lasthits.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the player is stopped and the title shows
                // something other than no_track, the title is blanked instead, as in the Stopped
                // state.
                if (nowPlaying == null ||
                    nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() ==
                        AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.gardaria.songs.lasthits.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.gardaria.songs.lasthits.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title; an error without a message leaves the title
                // unchanged.
                String errorMessage =
                    intent.getStringExtra(
                        "com.gardaria.songs.lasthits.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Keys here mirror those read in onCreate. The scroll offset is taken from the live dialog
     * only while it shows; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are resynced when the user comes back. An EXPANDED status rebuilds
        // from resources, a SAVED status reloads the file with a 24-hour maximum age, and any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.onRestart();

            PlaylistStatus playlistStatus =
                Audio597004_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player unless already bound or a bind is pending, binds the cache service, and
     * registers the three receivers. It then refreshes the controls, which show the no-track state
     * until the player connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType =
            PodcastPreferences.getPlayerType(this);

        // The START intent also carries player type 0. BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(
                "com.gardaria.songs.lasthits.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.gardaria.songs.lasthits.extra.PLAYER_TYPE",
                0);
            Audio597004.this.bindService(
                intent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            Audio597004.this.bindService(
                new Intent(this, AudioCacheService.class),
                cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so a start after a stop registers it again.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.gardaria.songs.lasthits.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gardaria.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardaria.songs.lasthits.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardaria.songs.lasthits.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardaria.songs.lasthits.broadcast.ERROR");
            // Broadcast intents without categories still match a filter with CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver,
                    intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.gardaria.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gardaria.songs.lasthits.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter(
                    "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    intentFilter);
            }
        }

        // Gives the controls a consistent state right away instead of keeping stale values from
        // before the stop.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the sync,
     * unbinds both services, unregisters the receivers, drops view references and stops the
     * refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Audio597004_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync is cancelled before unbinding, because it reads the cache and player services
        // through the activity.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing serviceBindRequested allows onStart to bind again after the screen returns.
        if (serviceBound)
        {
            Audio597004.this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            Audio597004.this.unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next lookups find the views again; updatePlaybackUi and setTrackTitle
        // look them up lazily.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * After the write-settings screen, a granted permission continues with the storage-permission
     * step for the pending row and type. Without the grant, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 &&
                    pendingTrackIndex != -1)
                {
                    checkPermissionThenSet(
                        pendingPermissionCode,
                        pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the content ad again once the delayed ad load finishes.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(
            this,
            findViewById(R.id.contentAdLayout));
    }

    /**
     * Share appears as an always-visible action when enabled. The refresh action exists only when
     * needRefreshAction is set, and an animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu items from the saved modes each time the menu opens, so they follow
     * changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null)
            {
                MenuItem shuffleSubmenuItem = shuffleSubmenu.findItem(
                    getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleSubmenuItem != null)
                {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null)
            {
                int defaultItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // ONE_TRACK selects repeat_mode_single and ALL_TRACKS selects repeat_mode_all; any
                // other mode keeps repeat_mode_off.
                defaultItemId = repeatMode == Playlist.RepeatMode.ONE_TRACK
                    ? R.id.repeat_mode_single
                    : repeatMode == Playlist.RepeatMode.ALL_TRACKS
                    ? R.id.repeat_mode_all
                    : defaultItemId;
                MenuItem repeatSubmenuItem = repeatSubmenu.findItem(defaultItemId);
                if (repeatSubmenuItem != null)
                {
                    repeatSubmenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle entries act but leave handled false, so their result
     * comes from the base class. Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Saves the scroll position first, so refreshPlaylistView scrolls back to the same row
            // after the expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Audio597004.getEventName();
                Audio597004.this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text plus a shareable uri when the service is
            // prepared, then the playlist's current item, then the activity title. The message is
            // sent as plain text with ACTION_SEND.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 &&
                        !trackInfo.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackInfo);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared service, the text comes from the playlist's selected row.
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message falls back to listening to the activity's title, looked up
                // through activityIndex.
                if (message.length() == 0)
                {
                    message = getString(
                        R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // Sends the stop action when bound, and counts as handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group names the action, which lets
     * onContextItemSelected recover both. Rows outside the playlist get no menu.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        if (playlist == null ||
            !playlist.isValidIndex(position))
        {
            return;
        }

        item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(
                R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(MENU_GROUP_SET_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(MENU_GROUP_SET_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
        }

        // Cache entries, each only where its handler in onContextItemSelected acts on this row.
        if (cacheServiceBound && item != null)
        {
            CacheItem cacheItem = audioCacheService.getItem(item.uri);
            // The cache state picks the entries. Queued or downloading offers cancel, an available
            // file offers play-from-cache and delete, and a cacheable non-stream track offers
            // play-via-cache and download.
            if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED ||
                cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING)
            {
                menu.add(MENU_GROUP_AUDIOCACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.available)
            {
                menu.add(MENU_GROUP_AUDIOCACHE_PLAY, position, 0, R.string.audio_context_menu_play_from_cache);
                menu.add(MENU_GROUP_AUDIOCACHE_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
            else if (item.isCacheable() && !item.type.isStream())
            {
                menu.add(MENU_GROUP_PLAY_VIA_AUDIOCACHE, position, 0, R.string.audio_context_menu_play_via_cache);
                menu.add(MENU_GROUP_AUDIOCACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }

            // Pause and stop appear only for the current row of this playlist while the player is
            // not stopped. Reset position appears for any row whenever the player is bound.
            if (audioService != null)
            {
                if (!audioService.isStopped() &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * The row comes from the item id; -1, which none of these entries use, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // actual fetch.
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        trackItem.type.isStream();
                        pendingInfoItem = trackItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Each sound type first needs write-settings access, through the settings screen when
            // missing, and then storage permission, handled in checkPermissionThenSet.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        checkPermissionThenSet(SOUND_TYPE_RINGTONE, position);
                    }
                    else
                    {
                        checkWriteSettingsThenSet(SOUND_TYPE_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        checkPermissionThenSet(SOUND_TYPE_NOTIFICATION, position);
                    }
                    else
                    {
                        checkWriteSettingsThenSet(SOUND_TYPE_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        checkPermissionThenSet(SOUND_TYPE_ALARM, position);
                    }
                    else
                    {
                        checkWriteSettingsThenSet(SOUND_TYPE_ALARM, position);
                    }
                }
                break;

            // Shares the chosen row's text, or shows a toast when there is no playlist or item.
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(
                                    R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a play intent for this row, with index, player type, playlist id, manager
            // prefix and title, and wraps it in a PendingIntent. The cache service fires it once
            // the download is ready.
            case MENU_GROUP_PLAY_VIA_AUDIOCACHE:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null ||
                    !audioItem.isCacheable() ||
                    audioItem.type.isStream())
                {
                    break;
                }

                // Separate request codes from IdGenerator stop the two PendingIntents from being
                // matched to earlier ones whose intents differ only in extras, which would reuse
                // stale extras.
                int notifyIntentRequestCode = IdGenerator.next();
                String title = audioItem.title;
                Intent playIntent = new Intent(
                    "com.gardaria.songs.lasthits.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
                playIntent.putExtra("com.gardaria.songs.lasthits.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.gardaria.songs.lasthits.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                {
                    playIntent.putExtra("com.gardaria.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra(
                    "com.gardaria.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio597004_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.gardaria.songs.lasthits.extra.TITLE", title);
                }
                // A load intent for PLAYLIST_FILENAME is attached as PLAYLIST_LOAD_INTENT, so
                // whoever receives the play intent can ask the playlist manager to load this list.
                Intent loadIntent = Audio597004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                playIntent.putExtra(
                    "com.gardaria.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent readyIntent = PendingIntent.getService(
                    this,
                    notifyIntentRequestCode,
                    playIntent,
                    0);
                if (readyIntent == null)
                {
                    Toast.makeText(
                        this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound service is called directly. Otherwise the same uri and ready intent
                // travel in a DOWNLOAD intent with auto-play set.
                if (audioCacheService != null)
                {
                    audioCacheService.download(
                        audioItem.uri,
                        false,
                        true,
                        readyIntent);
                }
                else
                {
                    Intent intent = new Intent(
                        AUDIOCACHE_ACTION_DOWNLOAD,
                        null,
                        Audio597004.this.getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra(
                        AUDIOCACHE_EXTRA_FROM_URI,
                        audioItem.uri);
                    intent.putExtra(
                        AUDIOCACHE_EXTRA_AUTOPLAY,
                        true);
                    intent.putExtra(
                        AUDIOCACHE_EXTRA_AUTOPLAY_INTENT,
                        readyIntent);
                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Queues the download without auto-play, directly when bound or through a DOWNLOAD
            // intent otherwise.
            case MENU_GROUP_AUDIOCACHE_DOWNLOAD:
            {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null ||
                    !audioItem.isCacheable() ||
                    audioItem.type.isStream())
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.downloadItem(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent(
                        AUDIOCACHE_ACTION_DOWNLOAD,
                        null,
                        Audio597004.this.getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra(
                        AUDIOCACHE_EXTRA_FROM_URI,
                        audioItem.uri);
                    intent.putExtra(
                        AUDIOCACHE_EXTRA_AUTOPLAY,
                        false);
                    startService(intent);
                }
                break;
            }

            // Cancelling needs the bound cache service, because the status and the current cache
            // file name come from it.
            case MENU_GROUP_AUDIOCACHE_CANCEL:
            {
                if (playlist == null ||
                    audioCacheService == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null)
                {
                    break;
                }

                AudioCacheService cacheService = audioCacheService;
                String uri = audioItem.uri;
                // Cancels only while the map still reports queued or downloading, since the
                // download may have finished after the menu was built. The CANCEL intent carries
                // the uri, the current time and the cache file name.
                if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                {
                    CacheItem.CacheItemStatus status = cacheService.cacheMap.getStatus(uri);
                    if (status == CacheItem.CacheItemStatus.QUEUED ||
                        status == CacheItem.CacheItemStatus.DOWNLOADING)
                    {
                        Intent cancelIntent = new Intent(
                            "com.gardaria.songs.lasthits.FileDownloader.action.CANCEL",
                            null,
                            cacheService.getApplicationContext(),
                            FileDownloader.class);
                        cancelIntent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, uri);
                        cancelIntent.putExtra(
                            "com.gardaria.songs.lasthits.extra.TIMESTAMP",
                            System.currentTimeMillis());
                        cancelIntent.putExtra(
                            "com.gardaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                            cacheService.currentFilename);
                        cacheService.startService(cancelIntent);
                    }
                }
                break;
            }

            // Both play entries start the row through playTrack, exactly as a row tap does.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_AUDIOCACHE_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The conditions are checked again because the player may have moved on since the menu
            // was built. Resume position and auto-resume are reset before pausing.
            case MENU_GROUP_PAUSE:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            // The current row of this playlist is rewound in the player and its stored progress
            // zeroed. Any other row has only its stored progress zeroed, which needs the cache
            // service. Rows are redrawn only if something changed.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes directly when bound; otherwise sends a DELETE intent with the uri.
            case MENU_GROUP_AUDIOCACHE_DELETE:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null)
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(audioItem.uri);
                }
                else
                {
                    Intent intent = new Intent(
                            AUDIOCACHE_ACTION_DELETE,
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            AUDIOCACHE_EXTRA_FROM_URI,
                            audioItem.uri);
                    startService(intent);
                }
                break;
            }

            // Unknown groups go to the base class; every handled group falls through to return
            // true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
}

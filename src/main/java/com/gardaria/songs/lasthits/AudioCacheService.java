/*
 * Keeps one in-memory AudioCacheMap for the current cache file and coordinates worker services
 * through local broadcasts. It starts AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater with intents, and applies their result broadcasts in four inner receivers that
 * onCreate registers and onDestroy unregisters. Requests arrive either as actions in
 * onStartCommand or as direct calls through the binder, and state changes go back out as
 * AudioCache broadcasts. A static registry holds AudioCacheMap objects by filename and is read
 * back through getCacheMap. changedAt against savedAt decides whether a save is due, and
 * activeDownloads with pendingDownloads keeps the service in the foreground until the last counted
 * download result arrives.
 */
package com.gardaria.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback {
    /**
     * Name of the cache file that cacheMap belongs to; empty means none. SAVE_CACHE and LOAD_CACHE
     * fall back to it when no FILENAME extra is given, and download tags each request with it so
     * results can be matched back.
     */
    String currentFilename = "";
    /**
     * A filename whose load waits for the running save. Each saver result (saved, cancelled or
     * error) loads it and then clears it, and load clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";

    LocalBroadcastManager broadcastManager;

    /**
     * savingFilename is the file whose save is in flight, empty when none. startSaving refuses a
     * second save of that same file, and the saver receiver acts only on results that carry this
     * name.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;

    /**
     * loadingFilename plays the same role for loads: load skips a file equal to it, and loader
     * results are applied or reported only when they match it or the current file.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests not yet resolved. Only download increments it; each counted
     * result decrements it, clamped at zero, and reaching zero saves pending changes and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * URIs that were sent to FileDownloader or reported as downloading. The set is created lazily
     * and reset to null once emptied, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * changedAt and savedAt are wall-clock milliseconds. Example: a status change at 1000 and a
     * confirmed save at 1500 give no unsaved changes; a later change at 1700 is greater than 1500,
     * so a save is due again.
     */
    private long changedAt;
    private long savedAt;

    /**
     * Concurrent map from cache filename to its AudioCacheMap, created on first registration.
     * Being static, it outlives any single service instance and is shared by every caller of
     * registerMap and getCacheMap.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * A null map removes the entry for that filename instead of storing it; a null or empty
     * filename leaves the registry untouched.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(filename, map);
                } else {
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the notfound_ flag for filename from the private AudioCacheService preferences, the
     * flag written by markNotFound. An empty filename or an absent flag gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Used when the download count reaches zero and in onDestroy, so the current map is written to
     * currentFilename only after something changed since the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The map is registered under filename before the saver starts, so getCacheMap(filename)
     * returns it from then on. A request for a different file replaces savingFilename, and after
     * that the receiver ignores the earlier save's result. ContextCompat.startForegroundService
     * uses startForegroundService on API 26 and later and startService below that.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saver.putExtra("com.gardaria.songs.lasthits.extra.FILENAME", filename);

            // Set before the start call, because the saver receiver compares each result's
            // filename with this field.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Returns null when the filename is null or empty, or when no map has ever been registered or
     * none exists for that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
            return sCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The flag is written with apply, which updates the preferences in memory at once and stores
     * them to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Forwards the outcome of deletes performed by AudioCacheMap: success becomes a DELETED
     * broadcast with filename and path, and failure becomes an ERROR broadcast whose message names
     * the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String filename, final String path, boolean success) {
            if (success) broadcastDeleted(filename, path);
            else broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an empty map with the delete listener attached. onCreate adds the status listener,
     * setCurrentFile and the merge branch of the loader receiver replace it, and onDestroy sets it
     * to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Every item status change stamps changedAt, making hasUnsavedChanges true, then broadcasts
     * STATUS_CHANGE with the enum's name and the file, and finally calls the optional listener.
     */
    private AudioCacheCallback.StatusListener itemListener = new AudioCacheCallback.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
            changedAt = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.gardaria.songs.lasthits.extra.STATUS", status.name());
            broadcast.putExtra("com.gardaria.songs.lasthits.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) listener.onStatusChanged(filename, status);
        }
    };

    private StatusListener listener;

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the last confirmed
     * save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return changedAt > savedAt;
    }

    /**
     * A single builder is created lazily on the audio_cache channel and reused. Progress updates
     * therefore modify the same notification, and setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URI, so the second add made by the DOWNLOADING result for a URI
     * download already added does not duplicate it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it is null or the shared EMPTY instance, so statusListener is
        // never assigned on that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }

        // Without this listener, status changes would neither stamp changedAt nor reach other
        // components as STATUS_CHANGE broadcasts.
        cacheMap.statusListener = itemListener;

        // Each receiver is created and registered only while its field is null, so one
        // registration exists per receiver until onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gardaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gardaria.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gardaria.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gardaria.songs.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardaria.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gardaria.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gardaria.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting savingFilename here lets startSaving accept any file on a fresh
                // service.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardaria.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gardaria.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gardaria.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.gardaria.songs.lasthits.AudioCache.action.START")) {
        }
        else if (action.equals("com.gardaria.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME extra while currentFilename is "songs" saves
            // the current map as "songs". If both are empty, startSaving rejects the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

            // With ONLY_IF_CHANGED true the save happens only when changedAt is later than
            // savedAt; by default every request reaches startSaving and its duplicate guard.
            boolean ifChanged = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                requestSave(filename);
            }
        }
        else if (action.equals("com.gardaria.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
            // Same fallback as SAVE_CACHE; load then ignores an empty name or a file that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            load(filename);
        }
        else if (action.equals("com.gardaria.songs.lasthits.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.gardaria.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras pass straight into download, where AUTOPLAY and AUTOPLAY_INTENT
            // travel with the FileDownloader request.
            String fromUri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.gardaria.songs.lasthits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
            // DELETE uses the same FROM_URI extra; deleteItem's boolean result is not reported
            // back to the sender.
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaving ignores a null map.
        saveIfChanged();

        // The map may stay registered in the static registry after this service is gone, so its
        // listeners are detached to stop it calling back into a destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders receive a ServiceBinder around this instance, through which callers use the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    /**
     * Generic failure with an empty FILE extra and no ERROR_MESSAGE; it is used for saver errors
     * and for loader and downloader failures that have no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(final String filename, final String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Cancellations carry the name in the FILENAME extra, whereas error broadcasts use FILE.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * DOWNLOADED and DELETED broadcasts carry the same pair: the source URI and the local file
     * path.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.gardaria.songs.lasthits.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A null URI or a null set gives false, since a null set means nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Always saves the current cacheMap, even under a filename other than currentFilename;
     * startSaving then registers that same map under the given name.
     */
    final void requestSave(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Unlike saving, the loader is started with startService. A repeat request for the file
     * already loading is dropped until a loader result clears loadingFilename.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.gardaria.songs.lasthits.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(loader);

            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }

    /**
     * Example: with the current map holding items and a map already registered for "B", calling
     * setCurrentFile("B", true) calls mergeFrom with the old map on B's map, adopts it, and sets
     * currentFilename to "B". With no map registered, an empty one is registered and loaded
     * instead.
     */
    final void setCurrentFile(final String filename, final boolean copyItems) {
        AudioCacheMap newMap = getCacheMap(filename);

        if (newMap == null) {
            // no map registered yet: start with an empty one and load it from storage
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = itemListener;
            registerMap(filename, cacheMap);

            // When this runs from the loader's LOADED branch, loadingFilename still equals
            // filename, so this load call is skipped rather than starting a second load.
            load(filename);
        }
        else {
            // The adopted map gets this service's listeners so its deletes and status changes are
            // broadcast and stamp changedAt.
            newMap.deleteListener = cacheMapListener;
            newMap.statusListener = itemListener;

            // The identity check keeps a map from merging itself when the registered map is
            // already the current one.
            if (copyItems && cacheMap != null && newMap != cacheMap) newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Results are applied only when their FILENAME matches savingFilename. Each of the three
     * outcomes clears savingFilename and then starts any load deferred in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.gardaria.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // savedAt is stamped when the confirmation arrives, so changes stamped
                        // before this moment no longer make hasUnsavedChanges true.
                        savedAt = System.currentTimeMillis();

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);

                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            load(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);

                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            load(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();

                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            load(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE. In the plain mode the loaded
     * file is adopted as the current one; in merge mode another file's registered map absorbs the
     * current items, becomes current, and its own file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded map into the current one, then drop its file
                        boolean found = false;

                        // Example: currentFilename "A" and a merge result for "B". B's registered
                        // map merges the current items, becomes cacheMap under "A", the file "B"
                        // is deleted, notfound_B is set, and the registry entry for "B" is
                        // removed. A result for the current file, or for a file with no registered
                        // map, changes nothing.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                found = true;
                                if (map != null) {
                                    map.deleteListener = cacheMapListener;
                                    map.statusListener = itemListener;

                                    if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    registerMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask whose
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(new String[] {path} );
                                }
                                // After this, isNotFound returns true for that filename.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && sCacheMaps != null) sCacheMaps.remove(filename);
                            }
                        }
                        // changedAt is stamped so the merged map counts as unsaved, and LOADED is
                        // broadcast with the absorbed file's name.
                        if (found) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                        // Stamping changedAt marks the adopted map as unsaved, so the next
                        // saveIfChanged writes it back.
                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                       loadingFilename = "";
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded as not found, with no broadcast;
                // otherwise it is reported as a generic error when it matches the loading file.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without a broadcast and without touching
                // loadingFilename.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies a downloader result when it is tagged with currentFilename or the URI is in the
     * current map; a cancel or error of another file's pending download still releases its count.
     * It uses cacheMap without a null check; onDestroy unregisters this receiver before clearing
     * that field.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            // The tag is currentFilename as it was when download sent the request. If the current
            // file has changed since then, a result still applies to the map only when that map
            // contains the URI.
            final boolean isCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.gardaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
                // The URI is added to pendingDownloads here as well, so its later DOWNLOADED,
                // CANCELLED or ERROR result is treated as pending and decrements the count.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.gardaria.songs.lasthits.extra.TO_PATH");

                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

                    addPendingDownload(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.gardaria.songs.lasthits.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ("com.gardaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.gardaria.songs.lasthits.extra.TO_PATH");

                        // The item is marked cached before its status becomes DOWNLOADED, so
                        // status listeners already see it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        // The autoplay intent is fired here only on this path; a CanceledException
                        // from a cancelled PendingIntent is swallowed.
                        boolean autoplay = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // pending is computed before the URI is removed, because isPending reads
                        // the same set.
                        boolean pending = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads active, the first result lowers the count to
                        // 1 and the notification stays. The second lowers it to 0, which saves any
                        // unsaved changes and calls stopForeground(true), removing the
                        // notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch also runs when the URI was found in the current map, and it
                    // needs a non-empty cache filename, URI and path before the updater is
                    // started.
                    if (!isCurrentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.gardaria.songs.lasthits.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.gardaria.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads from the
                            // updater's SAVED broadcast; AUTOPLAY is cleared when the block above
                            // has already sent the autoplay intent.
                            if (intent != null) updater.putExtras(intent.getExtras());
                            if (cacheMap.contains(fromUri)) updater.putExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY", false);
                            updater.putExtra("com.gardaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.gardaria.songs.lasthits.extra.KEY", fromUri);
                            updater.putExtra("com.gardaria.songs.lasthits.extra.PATH", toPath);
                            // On API 26 and later the updater is started as a foreground service,
                            // matching how startSaving starts the saver.
                            if (Build.VERSION.SDK_INT >= 26) startForegroundService(updater);
                            else startService(updater);
                        }
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.gardaria.songs.lasthits.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.gardaria.songs.lasthits.extra.TOTAL_BYTES", 0);

                    final String toPath = intent.getStringExtra("com.gardaria.songs.lasthits.extra.TO_PATH");
                    // The notification text is the last path segment. Example:
                    // "/music/cache/track.mp3" gives "track.mp3"; "music\track.mp3" with only
                    // backslashes gives "track.mp3"; a path with no separator is used whole.
                    String title = "";
                    if (toPath != null) {
                        title = toPath;
                        int endIndex = title.lastIndexOf('/');
                        if (endIndex < 0) endIndex = title.lastIndexOf('\\');
                        if (endIndex >= 0) title = title.substring(endIndex + 1);
                    }

                    // The long byte counts are narrowed to int for setProgress, with total as the
                    // maximum and progress as the current value.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posting under the same id that download passes to startForeground updates
                    // the foreground notification in place instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.gardaria.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
                // The status is set only when the URI belongs to the current map or cache, while
                // the count is released for the current cache or any pending URI.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                    // A non-empty ERROR_MESSAGE is forwarded with the URI as FILE; otherwise the
                    // generic error without a file is sent.
                    String errorMessage = intent.getStringExtra("com.gardaria.songs.lasthits.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.gardaria.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.gardaria.songs.lasthits.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else broadcastError();

                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED updates started for other cache files, where KEY is the
     * source URI and PATH is the local file. The count is released only for URIs still in
     * pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.gardaria.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.gardaria.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.gardaria.songs.lasthits.extra.PATH");

                    // AUTOPLAY arrives from the copied downloader extras; the downloader receiver
                    // sets it to false when it has already fired the intent.
                    boolean autoplay = intent.getBooleanExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A URI that the downloader receiver already released, because it was in the
                    // current map, is no longer pending here, so only DOWNLOADED is broadcast and
                    // the count is untouched.
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release the pending entry and the count;
                // nothing is broadcast for them.
                final String key = intent.getStringExtra("com.gardaria.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.gardaria.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.gardaria.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A plain request without overwrite or autoplay that returns download's result.
     */
    public final boolean downloadItem(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A URI already pending returns true without sending a second request. Otherwise
     * activeDownloads is incremented and foreground entered before the checks below; a request
     * that starts no download gives its count back here, a started one through the result
     * receivers.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;

        // The text is cleared so a new request does not show the title left over from an earlier
        // download's progress.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached item counts as present only if its file still exists. A cached entry whose
            // file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    // An already cached item is set to READY and announced as ALREADY_IN_CACHE
                    // with its path, and the count taken above is given back at once.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.gardaria.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.gardaria.songs.lasthits.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Without a network the request falls through to the end, which returns the count and
            // answers false.
            if (NetworkState.isAvailable()) {
                cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                File dir = new File(cacheMap.getDirectoryPath());
                // mkdirs is harmless when the directory already exists; its result is not checked.
                dir.mkdirs();

                // The generated name is stored first and TO_PATH is then read back through
                // getFilePath, so the downloader writes to exactly the path that the map reports
                // for this URI.
                final String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFilePath(fromUri, fileName);

                Intent download = new Intent(this, FileDownloader.class);

                download.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", fromUri);
                download.putExtra("com.gardaria.songs.lasthits.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                download.putExtra("com.gardaria.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                // The overwrite argument only bypasses the cache check above; the downloader
                // always receives OVERWRITE false. AUDIO_CACHE_FILENAME tags the request so its
                // results can be matched to a cache file.
                download.putExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY", autoplay);
                download.putExtra("com.gardaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.gardaria.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) download.putExtra("com.gardaria.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
                download.putExtra("com.gardaria.songs.lasthits.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                download.putStringArrayListExtra("com.gardaria.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(download);

                // The URI is marked pending only after the service start, so a repeat call for it
                // returns early at the top.
                addPendingDownload(fromUri);
                return true;
            }
        }

        // Reached for a null map, a null or empty URI, or no network; the count taken above is
        // released and false is returned.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Works only while a network is available and the URI is marked cached. It returns true in
     * that case even when the path is empty, and false otherwise. An existing file is deleted
     * asynchronously, while a missing file only resets the item at once.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The map is held here because onDestroy may clear cacheMap before the
                            // delete ends.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // On success the item stops being cached and goes back to
                                    // READY before DELETED is broadcast; on failure an ERROR
                                    // message naming the path is sent.
                                    if (success) {
                                        map.setCached(fromUri, false);
                                        map.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(new String[] {path} );
                        }
                        else {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * After onDestroy clears cacheMap, these accessors return defaults: false, an empty path,
     * CacheItem.empty() or false.
     */
    public final boolean isInCache(String filename) {
        if (cacheMap != null) return cacheMap.isCached(filename);
        return false;
    }

    public final String getFilePath(String filename) {
        if (cacheMap != null) return cacheMap.getFilePath(filename);
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        else {
            return false;
        }
    }

    /**
     * The setters do nothing while cacheMap is null; otherwise they change the map directly, and
     * status changes go through itemListener.
     */
    public final void setItemCached(String fromUri, boolean cached) {
        if (cacheMap != null) cacheMap.setCached(fromUri, cached);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setItemStatus(fromUri, status);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

}

/*
 * Tracks cached audio items by source URI and drives the services that download them, save the
 * cache to a file and load it back. Each helper service reports through broadcasts, which three
 * inner receivers turn into store updates and this service's own broadcasts. Status changes inside
 * the store are re-sent as STATUS_CHANGE broadcasts and passed to one optional listener.
 * pendingSaveName and pendingLoadName drop repeat requests and ignore replies for other files.
 * switchCache saves the current file first and loads the queued name once the save reports any
 * outcome. Work arrives through onStartCommand intents or through bound clients calling the public
 * methods.
 */
package com.mivorio.dev641155.app653382;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * The only external listener, replaced by setListener; when null, status changes still go out
     * as broadcasts.
     */
    private AudioCache.Listener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file whose contents are now in cacheStore. It stays empty until a matching
     * LOADED reply arrives; switchCache checks it to choose between save-then-load and a direct
     * load, and onDestroy saves under it.
     */
    private String loadedFileName = "";
    /**
     * File to load once the current save finishes, fails or is cancelled; empty means nothing is
     * waiting.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight, or empty. A second save of the same name is skipped until the
     * reply arrives, and saver replies for any other name are ignored.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, or empty; it gates repeat loads and filters loader replies in
     * the same way as pendingSaveName.
     */
    private String pendingLoadName;

    /**
     * A LOADED reply swaps in a new map and onDestroy sets this to null, so each delegating method
     * below checks for null first.
     */
    private AudioCache cacheStore = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Clients can bind to this Service.
     * <p/>
     * Use {@link ServiceBinder} to get access to service API.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind, so bound clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override // From Service
    public void onCreate() {
        // The store built by the field initializer is kept; it is rebuilt only when it is null or
        // is AudioCacheMap.EMPTY.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }

        // Each status change in the store is sent first as a STATUS_CHANGE broadcast and then to
        // the listener. The same wiring is repeated when a loaded map replaces this one, because
        // the new map has not been given this callback.
        cacheStore.setListener(new AudioCache.Listener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // The null checks keep each receiver from being registered twice on the same instance.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev641155.app653382.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev641155.app653382.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev641155.app653382.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev641155.app653382.FileDownloader.broadcast.ERROR");
            // The broadcasts this service handles carry CATEGORY_DEFAULT, and an intent matches a
            // filter only when the filter holds all of the intent's categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight, so no old name
                // can match a reply.
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // A newly registered loader receiver starts with no load in flight.
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later, receivers are registered as not exported, so only
     * broadcasts from this app reach them. Earlier versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override // From Service
    public void onDestroy() {
        // Each receiver is unregistered and its request state is cleared.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }

        // This must run before cacheStore is set to null, because saveCache does nothing without a
        // store. It also runs after pendingSaveName was cleared above, so the repeat check cannot
        // skip it. It does nothing when no file has been loaded.
        saveCache(loadedFileName);

        if (cacheStore != null) {
            // Detaches the callback so the store no longer calls back into this service.
            cacheStore.setListener(null);
        }
        cacheStore = null;
    }

    /**
     * Ignores null or empty names and a name that is already loading. Otherwise it records the
     * pending name and starts AudioCacheLoader, and the result arrives in
     * AudioCacheLoaderReceiver. For example, two loadCache calls with the same name before its
     * reply start only one loader.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheStore != null) {
                if (!fileName.equals(pendingLoadName)) {
                    // Start AudioCacheLoader; receiver will inform listeners
                    // when done:
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.FILENAME", fileName);
                    loading = true;
                    pendingLoadName = fileName;
                    startService(intent);

                    // The queued file's load has now started, so it no longer waits behind a save.
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals pendingLoadName. A late reply for an earlier
     * request, or any reply after the pending name is cleared, is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    // Update status
                    loadedFileName = fileName;
                    // The loaded map replaces the whole store, so items held only in memory before
                    // the load are gone.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra(
                            "com.mivorio.dev641155.app653382.extra.AUDIO_CACHE");
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    cacheStore.setListener(new AudioCache.Listener() {
                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    // Send broadcast
                    Intent broadcast = new Intent();
                    // LOADED is sent only after the store has been swapped, so a receiver that
                    // queries the service at once sees the new contents.
                    broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    // Clearing the pending name allows the same file to be loaded again later.
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Send broadcast
                String fileName = intent
                        .getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    // On cancellation the current store and loadedFileName stay as they were.
                    broadcastCancelled(fileName);

                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    // Send broadcast
                    broadcastError();

                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Sends the current map as a Parcelable extra together with the target name to
     * AudioCacheSaver. It skips null or empty names, a missing store and a save of the same name
     * already in flight, and the outcome arrives in AudioCacheSaverReceiver.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheStore != null) {
                if (!fileName.equals(pendingSaveName)) {
                    // Start AudioCacheSaver; receiver will inform listeners
                    // when done:
                    Intent intent = new Intent(AudioCacheService.this,
                            AudioCacheSaver.class);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.FILENAME", fileName);
                    saving = true;
                    pendingSaveName = fileName;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches to another cache file: the current cache is saved first and the
     * new one is loaded once saving has finished.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!fileName.equals(loadedFileName)) {
                    queuedFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    queuedFileName = "";
                }
            } else {
                loadCache(fileName);
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR all start the queued load, so a switch goes ahead even when the
     * save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
                // Replies for a name other than the pending save are ignored, and so is the queued
                // load they would trigger.
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Send broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    saving = false;
                    pendingSaveName = "";
                    // The pending save is cleared before the queued load starts. The queue is also
                    // cleared here for the case where loadCache skipped the name because a load of
                    // it was already in flight.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Send broadcast
                String fileName = intent
                        .getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Send broadcast
                    broadcastError();

                    saving = false;
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * our primary entry point - will handle all incoming intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing action is treated as empty, so it matches no branch and only the return value
        // applies.
        final String action = intent.getAction() != null ? intent.getAction() : "";
        if (action.equals("com.mivorio.dev641155.app653382.AudioCache.action.START")) {
            // Nothing to do beyond the service being started.
        } else if (action.equals("com.mivorio.dev641155.app653382.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name, and
                // LOAD_CACHE below does the same.
                fileName = "com.mivorio.dev641155.app653382_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev641155.app653382.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev641155.app653382_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev641155.app653382.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev641155.app653382.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false);
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing FROM_URI makes
            // download return false.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev641155.app653382.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI"));
        }

        // No need to restart automatically if killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true so that onRebind is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true when the item is served from the cache or a download was started. It returns
     * false when there is no store, the URI is null or empty, or the cache is not writable and no
     * cached file exists.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
            final boolean autoplay) {
        boolean status = false;
        if (cacheStore != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // With overwrite set, the cached copy is never reused and a new download always
                // starts.
                if (!overwrite && cacheStore.isCached(fromUri)) {
                    final String cachedPath = cacheStore.getPath(fromUri);
                    // An entry whose file no longer exists falls through and is downloaded again.
                    if (new File(cachedPath).exists()) {
                        cacheStore.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev641155.app653382.extra.TO_PATH", cachedPath);
                        intent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                        status = true;
                    }
                }
                // Download when not cached, overwriting, or the cached file is missing.
                if (!status && CacheSettings.isCacheWritable()) {
                    // The item is marked QUEUED before the downloader starts; the store callback
                    // broadcasts this change.
                    cacheStore.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // Creates the cache directory if it is missing, so the downloader has a place
                    // to write.
                    new File(cacheStore.getCachePath()).mkdirs();
                    // A new target path is computed and stored, and TO_PATH below reads it back
                    // from the store.
                    final String toPath = cacheStore.createPath(fromUri);
                    cacheStore.setPath(fromUri, toPath);
                    Intent intent = new Intent(AudioCacheService.this,
                            FileDownloader.class);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.TO_PATH", cacheStore.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", autoplay);
                    // The downloader always receives OVERWRITE as false; the overwrite argument
                    // decides only whether the cached copy above is reused.
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.OVERWRITE", false);
                    // Reject HTML responses (e.g. error pages).
                    ArrayList<String> badMimeTypes = new ArrayList<String>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev641155.app653382.extra.UNACCEPTABLE_MIME_TYPES",
                            badMimeTypes);
                    startService(intent);
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * A cancel is sent only when the item's status is DOWNLOADING, so a QUEUED item is not
     * cancelled here. The result comes back as a CANCELLED broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheStore != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.Status status = cacheStore.getStatus(fromUri);
                if (status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev641155.app653382.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the item is cached and the cache is writable, before the file is
     * actually removed. The outcome is sent later as a DELETED or ERROR broadcast. When the file
     * is already gone, the entry is reset at once and only the status change is reported.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean status = false;
        if (cacheStore != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CacheSettings.isCacheWritable() && cacheStore.isCached(fromUri)) {
                    status = true;
                    final String filePath = cacheStore.getPath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            final AudioCacheService service = this;
                            // The callback runs when the deleter reports its result, so the
                            // deletion outcome is known only here and not when deleteItem returns.
                            FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                @Override
                                public final void onFinished(boolean success) {
                                    if (success) {
                                        // Goes through the service's own setters, which skip the
                                        // update when onDestroy has already cleared cacheStore.
                                        service.setDownloaded(fromUri, false);
                                        service.setStatus(fromUri, CacheItem.Status.READY);

                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.DELETED");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", fromUri);
                                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.TO_PATH", filePath);
                                        service.sendBroadcast(broadcast);
                                    } else {
                                        // The error message is built from a string resource with
                                        // the file path filled in, while FILE carries the URI.
                                        String message = getString(R.string.unable_to_delete_file, filePath);
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.ERROR");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE", message);
                                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILE", fromUri);
                                        service.sendBroadcast(broadcast);
                                    }
                                }
                            });
                            deleter.execute(filePath);
                        } else { // file doesn't exist
                            // Update status
                            cacheStore.setDownloaded(fromUri, false);
                            cacheStore.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return status;
    }

    @Override
    public final boolean hasItem(final String fromUri) {
        boolean found = false;
        if (cacheStore != null) {
            found = cacheStore.hasItem(fromUri);
        }
        return found;
    }

    @Override
    public final boolean isCached(final String fromUri) {
        boolean cached = false;
        if (cacheStore != null) {
            cached = cacheStore.isCached(fromUri);
        }
        return cached;
    }

    @Override
    public final CacheItem.Status getStatus(final String fromUri) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheStore != null) {
            status = cacheStore.getStatus(fromUri);
        }
        return status;
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        return cacheStore != null ? cacheStore.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getPath(final String fromUri) {
        String path = "";
        if (cacheStore != null) {
            path = cacheStore.getPath(fromUri);
        }
        return path;
    }

    @Override
    public final String getFileName(final String fromUri) {
        String fileName = "";
        if (cacheStore != null) {
            fileName = cacheStore.getFileName(fromUri);
        }
        return fileName;
    }

    @Override
    public final String createPath(String fromUri) {
        String path = "";
        if (cacheStore != null) {
            path = cacheStore.createPath(fromUri);
        }
        return path;
    }

    @Override
    public final String getCachePath() {
        String cachePath = "";
        if (cacheStore != null) {
            cachePath = cacheStore.getCachePath();
        }
        return cachePath;
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if (cacheStore != null) {
            cacheStore.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(final String fromUri, final int progress,
            final CacheItem.Status status) {
        if (cacheStore != null) {
            cacheStore.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItem.Status status) {
        if (cacheStore != null) {
            cacheStore.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(final String fromUri, final String path) {
        if (cacheStore != null) {
            cacheStore.setPath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        if (cacheStore != null) {
            cacheStore.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Only one listener is kept, so setting a new one replaces the old one and passing null stops
     * direct callbacks.
     */
    @Override
    public final void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    /**
     * The status is sent as the enum constant's name, so receivers must convert the string back
     * with CacheItem.Status.valueOf.
     */
    final void broadcastStatus(final String fromUri, final CacheItem.Status status) {
        // Send broadcast containing status change
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILE", fromUri);
        this.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILENAME", fileName);
        this.sendBroadcast(broadcast);
    }

    /**
     * Sends no message and an empty FILE, so receivers learn only that some operation failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILE", "");
        this.sendBroadcast(broadcast);
    }

    /**
     * Acts only on URIs that the current store already holds. A reply for an entry dropped when a
     * loaded map replaced the store is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This branch is a separate if rather than part of the else-if chain below, but an
            // intent has only one action, so at most one branch runs.
            if ("com.mivorio.dev641155.app653382.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.TO_PATH");
                        // Update cache entry
                        cacheStore.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Send broadcast containing status change
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.mivorio.dev641155.app653382.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.TO_PATH");
                        // Update cache entry
                        cacheStore.setDownloaded(fromUri, true);
                        cacheStore.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // AUTOPLAY is passed through from the downloader's reply, so the value
                        // given to download() reaches the final DOWNLOADED broadcast.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY",
                                false);
                        // Send broadcast containing status change
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev641155.app653382.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        // Update cache entry; listeners learn of it
                        // through the status change broadcast
                        cacheStore.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev641155.app653382.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.hasItem(fromUri)) {
                        // Update cache entry
                        cacheStore.setStatus(fromUri, CacheItem.Status.ERROR);
                        // Send broadcast containing error message
                        String message  = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE");
                        // A missing or empty message falls back to broadcastError, which sends an
                        // empty FILE; otherwise ERROR_MESSAGE holds the message and FILE the uri.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev641155.app653382.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILE", fromUri);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

}

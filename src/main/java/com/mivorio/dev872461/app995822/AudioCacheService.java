/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of downloaded audio for one named
 * cache file, and hands the actual downloading, saving, loading and updating to other services
 * that it starts with intents and whose local broadcasts it listens to. Requests arrive as actions
 * in onStartCommand or as calls to its public methods, since onBind hands out a ServiceBinder
 * holding this instance. Results and status changes go back out through LocalBroadcastManager. The
 * static cacheMaps registry ties cache file names to maps, so a map outlives a switch to another
 * file and the destruction of the service. pendingDownloads and activeDownloads track the
 * downloads this service started: the service stays in the foreground while any is counted, and
 * saves unsaved changes when the count drops back to zero.
 */
package com.mivorio.dev872461.app995822;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.mivorio.dev872461.app995822.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks
{

	/**
	 * Key prefix for the "not found" flags in the filePrefs SharedPreferences, one boolean per
	 * cache file name; requestLoad skips any name flagged this way.
	 */
	private static final String filePrefNotFoundPrefix = "notfound_";
	private static final String filePrefs = "AudioCacheService";
	private static final int AudioCacheInitialSize = 1024;
	/**
	 * Name of the cache file the current cache belongs to, empty until the first changeCache;
	 * download replies are judged current or not by comparing their AUDIO_CACHE_FILENAME extra
	 * with it.
	 */
	private String currentFileName = "";
	/**
	 * When non-empty, this file is loaded as soon as the running save reports SAVED, CANCELLED or
	 * ERROR, and loadCache clears it once that file's load starts.
	 */
	private String queuedFileName = "";
	/**
	 * Uris of downloads started here whose final reply has not yet been handled; null rather than
	 * empty, because every removal sets it back to null once the set is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per started download by showDownloadNotification and lowered once per finished
	 * one; when it reaches zero it is clamped there, unsaved changes are saved and the foreground
	 * notification is removed.
	 */
	private int activeDownloads;
	/**
	 * File name of the save in progress, or "" when there is none; saveCache drops a second save
	 * of the same name, and saver replies for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * When the running save started; on SAVED it becomes lastSaveTime, not the time the reply
	 * arrives.
	 */
	private long savingStartTime;
	/**
	 * Stamped by statusListener and by applied loads; a change counts as unsaved while this is
	 * later than lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * File name of the plain load in progress, or "" when there is none; loadCache drops a repeat
	 * request for it, and loader replies are matched against it.
	 */
	private String loadingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When non-null, receives every status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener listener;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static, so maps registered by one service instance are still found by a later one.
     * ConcurrentHashMap accepts no null values, which is why putCacheMap removes the entry when it
     * is given a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Given to every map this service creates or adopts; reports the outcome of a removal as a
     * DELETED broadcast, or as an error broadcast carrying the path.
     */
    private AudioCacheMap.RemovalCallback removalCallback = new AudioCacheMap.RemovalCallback() {
        @Override
        public void onRemovalResult(String uri, String path, boolean success) {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheInitialSize, removalCallback);
	
	/**
	 * Attached to whichever map is the current cache. Stamping lastChangeTime first lets
	 * hasUnsavedChanges see the change, so saveIfChanged later writes it; the status travels in
	 * the broadcast as its enum name.
	 */
	private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheState status) {

            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev872461.app995822.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev872461.app995822.extra.FILE", file);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null)
                listener.onStatusChanged(file, status);
        }
    };

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification builder uses the "audio_cache" channel id, so the channel must exist on
        // Android O and later before the first download notification; it is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

		// Guards against a map that is missing or is the shared EMPTY_CACHE, so status changes
		// never land on that shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
            cache = new AudioCacheMap(AudioCacheInitialSize, removalCallback);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered once per instance; onDestroy unregisters it and sets the
		// field back to null.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app995822.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev872461.app995822.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev872461.app995822.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts as "" rather than null, so the equals checks in saveCache and in the
				// saver replies have a value to compare against.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM have empty branches, so for those actions the only effect is that the
		// service is running.
		String action = intent.getAction();
	    if (action.equals("com.mivorio.dev872461.app995822.AudioCache.action.START"))
	    {

	    }
	    else if (action.equals("com.mivorio.dev872461.app995822.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");

			// A missing or empty FILENAME falls back to the current cache file; if both are empty,
			// saveCache ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;

			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, nothing is saved unless a change is newer than the last
            // completed save.
            if (onlyIfChanged && !hasUnsavedChanges())
                return START_NOT_STICKY;

			requestSave(fileName);
		}
		else if (action.equals("com.mivorio.dev872461.app995822.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");

			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;

			loadCache(fileName);
		}
		else if (action.equals("com.mivorio.dev872461.app995822.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.mivorio.dev872461.app995822.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", false);
			// The PendingIntent travels with the download and is sent when the file arrives,
			// provided AUTOPLAY is also set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY_INTENT");

			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev872461.app995822.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FROM_URI");

			deleteCached(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Every download uses the same notification id, so startForeground replaces a single
	 * notification rather than adding one per download, while the counter records how many replies
	 * are still owed.
	 */
	private void showDownloadNotification(Notification notification) {
	    activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * Saves under currentFileName, so before any changeCache the empty name makes saveCache return
	 * without doing anything.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			saveCache(currentFileName, cache);
		}
	}

	private void requestSave(String fileName)
	{
		saveCache(fileName, cache);
	}

	/**
	 * Registers the map under the file name before starting the saver, so the map can be found by
	 * name through getCacheMap while the save runs. A second request for the same name while a
	 * save is running is dropped, and its changes stay unsaved until a later save. ContextCompat
	 * starts the saver as a foreground service on Android O and later, and as a plain service
	 * before that.
	 */
	private void saveCache(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName == null || fileName.length() == 0 || cacheMap == null || fileName.equals(savingFileName))
		{
			return;
		}

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(fileName, cacheMap);

		saveIntent.putExtra("com.mivorio.dev872461.app995822.extra.FILENAME", fileName);
		savingFileName = fileName;
		savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saveIntent);
	}

	final void loadCache(String fileName)
	{
		// A repeat request for the file already loading is ignored, so one LOADED reply answers
		// both.
		if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName))
			return;

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.mivorio.dev872461.app995822.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(loadIntent);

		// This load takes care of the queued file, so the queue must not start it a second time
		// after a save.
		if (fileName.equals(queuedFileName))
			queuedFileName = "";
	}

    /**
     * Static, so the registry can be filled and read without a service instance; an empty name is
     * ignored, and a null map unregisters the name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length() == 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null)
            return;

        if (map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName == null || fileName.length() == 0 || cacheMaps == null)
            return null;

        return cacheMaps.get(fileName);
    }

	/**
	 * Loads another cache file in merge mode: when the loader answers LOADED, that file's
	 * registered map absorbs the current items, becomes the current cache, and the file is deleted
	 * and flagged not found, so a later call with the same name does nothing here.
	 */
	public final void requestLoad(String fileName)
	{
		if (fileName.length() > 0
                && !isMarkedNotFound(this, fileName)
				&& !fileName.equals(currentFileName))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev872461.app995822.extra.FILENAME", fileName);
			loadIntent.putExtra("com.mivorio.dev872461.app995822.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}
	
	/**
	 * Registering first keeps the outgoing map reachable under its own name after switchCache
	 * replaces the cache field.
	 */
	private void saveCurrent()
	{
		putCacheMap(currentFileName, cache);
		requestSave(currentFileName);
	}

	/**
	 * If the file has a registered map it is reused, and merged with the current cache when
	 * keepItems is set. Otherwise the current cache when keepItems is set, else a fresh empty map,
	 * is registered and a load is started. currentFileName changes in both cases.
	 */
	private void switchCache(String fileName, boolean keepItems)
	{
		AudioCacheMap registeredMap = getCacheMap(fileName);

		if (registeredMap == null)
		{
			if (!keepItems || cache == null)
				cache = new AudioCacheMap(AudioCacheInitialSize, removalCallback);
			// The listener is attached whether the map is new or carried over, so later status
			// changes stamp lastChangeTime.
			cache.statusListener = statusListener;

			putCacheMap(fileName, cache);

			// When the LOADED reply arrives and the file is still current, switchCache(fileName,
			// true) runs again and merges the in-memory map into whatever map is registered under
			// the name by then, unless that is the same object.
			loadCache(fileName);
		}
		else
		{
            // onDestroy detaches both callbacks from its cache while the map stays in the static
            // registry, so a map picked up again from the registry has to be given them anew.
            registeredMap.removalCallback = removalCallback;
			registeredMap.statusListener = statusListener;
			if (keepItems && (cache != null) && (registeredMap != cache))
				registeredMap.merge(cache);
			cache = registeredMap;
		}
		currentFileName = fileName;
	}

    /**
     * Example: with currentFileName "a", changeCache("b") registers and saves the "a" map, then
     * adopts the registered "b" map, or else starts with an empty one and loads "b". Calling it
     * with "a" again does nothing.
     */
    public final void changeCache(String fileName)
    {
    	if (fileName.length() > 0)
    	{
            if (cache != null)
            {
                if (fileName.equals(currentFileName))
                    return;

				// No cache file yet: carry the items in memory over into the new cache
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					switchCache(fileName, true);
					return;
				}

				// Runs only when cache is non-null; if cache is null, the new file starts empty
				// without saving the old one.
				saveCurrent();
            }

        	switchCache(fileName, false);
        }
    }


    private boolean hasUnsavedChanges()
    {
        // Example: a change at 1000 ms during a save that started at 900 ms leaves lastSaveTime at
        // 900 once SAVED arrives, so this stays true. Before any change, both are 0 and it returns
        // false.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String uri)
    {
        // An ArraySet ignores a uri that is already in it, so the DOWNLOADING reply adding it
        // again does no harm.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();

        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

	/**
	 * A plain enqueue: no overwrite, no autoplay.
	 */
	public final boolean startDownload(String uri)
	{
		return enqueueDownload(uri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update only changes the text and the progress
        // bar of the same notification.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        return notificationBuilder;
    }

	public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A uri that is already downloading returns true without starting a second download or
		// raising the counter.
		if (isPending(uri))
			return true;

		if (cache == null || uri == null || uri.length() == 0)
			return false;

		// An entry whose file still exists on disk is reported as ALREADY_IN_CACHE and set to
		// READY; if the entry is there but the file is gone, the code falls through and downloads
		// it again.
		if (!overwrite && cache.isCached(uri))
		{
			String currentPath = cache.getItemPath(uri);
			if (new File(currentPath).exists())
			{
				cache.setStatus(uri, CacheState.READY);
				broadcastAlreadyCached(uri, currentPath);
				return true;
			}
		}

		if (!AudioCachePrefsHolder.isCacheEnabled())
			return false;

		// The item path becomes the temporary path before the intent is built, so TO_PATH below is
		// that temporary path.
		cache.setStatus(uri, CacheState.QUEUED);
		new File(cache.getDirectory()).mkdirs();
		String partialPath = cache.createTempPath(uri);
		cache.setItemPath(uri, partialPath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", uri);
		downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.TO_PATH", cache.getItemPath(uri));
		downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", autoplay);
		// The cache file name at enqueue time; replies carry this extra, and the receiver compares
		// it with currentFileName to decide whether the reply still belongs to the current cache.
		downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY_INTENT", autoplayIntent);

		// The downloader always receives false; the overwrite argument only decides whether the
		// already-cached check above is skipped.
		downloadIntent.putExtra("com.mivorio.dev872461.app995822.extra.OVERWRITE", false);

		// Handed to the downloader as a content type to reject, so a reply served as text/html is
		// not taken as audio.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.mivorio.dev872461.app995822.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		// Only a download that is started increments activeDownloads and enters the foreground;
		// its reply ends them.
        showDownloadNotification(getNotificationBuilder()
                .setContentText("")
                .build()
        );

		startService(downloadIntent);

		// Added after startService; the DOWNLOADED, CANCELLED and ERROR replies, or the updater's
		// replies, remove it again.
		addPending(uri);

		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. Nothing changes here: the downloader's
	 * CANCELLED reply sets the status and releases the counter.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache == null || uri == null || uri.length() == 0)
			return;

		CacheState status = cache.getStatus(uri);

		if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING)
			return;

		Intent cancelIntent = new Intent("com.mivorio.dev872461.app995822.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		cancelIntent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", uri);
		cancelIntent.putExtra("com.mivorio.dev872461.app995822.extra.TIMESTAMP", System.currentTimeMillis());
		cancelIntent.putExtra("com.mivorio.dev872461.app995822.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(cancelIntent);
	}

    public final boolean deleteCached(final String uri)
    {
		if (cache == null || uri == null || uri.length() == 0)
			return false;

		// With caching disabled, nothing is deleted and the call reports false.
		if (!AudioCachePrefsHolder.isCacheEnabled())
			return false;

		if (!cache.isCached(uri))
			return false;

		final String path = cache.getItemPath(uri);
        
        // An entry with no path counts as deleted and is left untouched.
        if (path == null || path.length() == 0)
            return true;

		if (new File(path).exists())
		{
			// The delete runs as a task, so the method returns true once the delete has started;
			// the flag, the READY status and the DELETED broadcast follow only if the delete
			// succeeds.
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleteResult(boolean success)
				{
					if (success)
                    {
                        cache.setFlag(uri, false);
                        cache.setStatus(uri, CacheState.READY);
                        broadcastDeleted(uri, path);
                    }
					else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
				}
			});
			deleteTask.execute(path);
		}
		else
		{
			// The file is already gone, so the entry is reset at once, with no DELETED broadcast.
			cache.setFlag(uri, false);
			cache.setStatus(uri, CacheState.READY);
		}
		
		return true;
	}

	/**
	 * cache is null after onDestroy, so this accessor and the ones after it return "",
	 * CacheItem.empty() or false, or do nothing, rather than throwing.
	 */
	public final String getCacheDirectory()
	{
		if (cache == null)
			return "";
			
		return cache.getDirectory();
	}

	public final CacheItem getCacheItem(String uri)
	{
		if (cache == null)
			return CacheItem.empty();
			
		return cache.getCacheItem(uri);
	}
	
	public final boolean isDownloaded(String uri)
	{
		if (cache == null)
			return false;
			
		return cache.isDownloaded(uri);
	}

	public final boolean isCached(String uri)
	{
		if (cache == null)
			return false;
			
		return cache.isCached(uri);
	}

	public final void setItemFlag(String uri, boolean flag)
	{
		if (cache == null)
			return;
			
		cache.setFlag(uri, flag);
	}

	public final void setItemSize(String uri, int size)
	{
		if (cache == null)
			return;
			
		cache.setSize(uri, size);
	}

	public final void setItemStatus(String uri, CacheState status)
	{
		if (cache == null)
			return;
			
		cache.setStatus(uri, status);
	}

	public final void setItemStatusAt(String uri, int index, CacheState status)
	{
		if (cache == null)
			return;
			
		cache.setStatusAt(uri, index, status);
	}

	public final String getItemPath(String uri)
	{
		if (cache == null)
			return "";
			
		return cache.getItemPath(uri);
	}

	public final String getItemTempPath(String uri)
	{
		if (cache == null)
			return "";
			
		return cache.getItemTempPath(uri);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so replies that arrive later, including the reply to
		// the save below, no longer reach this instance.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged runs, so the duplicate-save check cannot block this
			// final save.
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cache is still set, because saveCache registers the map and passes its
		// name to the saver.
		saveIfChanged();

		if (cache != null)
        {
            // The map stays in the static registry, so its callbacks are detached to keep it from
            // calling into a destroyed service.
            cache.statusListener = null;
            cache.removalCallback = null;
        }
        cache = null;

        super.onDestroy();
	}

    @Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);

	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
            String action = intent.getAction();

			String audioCacheFilename= intent.getStringExtra("com.mivorio.dev872461.app995822.extra.AUDIO_CACHE_FILENAME");
			// When the reply names the current file, the reply is current. Otherwise it is acted
			// on only if the current map's isDownloaded is true for the uri. Two empty names also
			// match, which covers a download queued before any changeCache.
			boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

	    	if ("com.mivorio.dev872461.app995822.FileDownloader.broadcast.DOWNLOADING".equals(action))
	    	{
	    		String fromUri = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FROM_URI");
	    		if (fromUri == null || fromUri.length() == 0)
	    			return;
	    			
	    		if (!current && !cache.isDownloaded(fromUri))
	    			return;
                
	    		String toPath = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.TO_PATH");
                cache.setStatus(fromUri, CacheState.DOWNLOADING);
                // Adding the uri again marks the download as owed a reply even when the request
                // came from elsewhere; addPending ignores it if it is already there.
                addPending(fromUri);

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev872461.app995822.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.mivorio.dev872461.app995822.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

				if (current || cache.isDownloaded(fromUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.TO_PATH");
					cache.setFlag(fromUri, true);
					cache.setStatus(fromUri, CacheState.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", false);

					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// We won't handle this case
							}
						}
					}

                    // Read before the uri is removed below; removing it first would make isPending
                    // false and leave the counter too high.
                    boolean counted = current || isPending(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);

					if (counted)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}

				// A reply for another cache file goes to the updater as well. Example: a download
				// queued under "a", with "b" current by the time it finishes and not known to the
				// "b" map, skips the block above and is counted down later by the updater's SAVED
				// reply.
				if (!current)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.TO_PATH");
					requestCacheUpdate(audioCacheFilename, fromUri, toPath, intent);
				}

				return;
			}
			if ("com.mivorio.dev872461.app995822.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
					return;

				if (!current && !cache.isDownloaded(fromUri))
					return;

				long progressBytes = intent.getLongExtra("com.mivorio.dev872461.app995822.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev872461.app995822.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.TO_PATH");
                if (toPath == null)
                    toPath = "";
                // Takes the text after the last '/' or, failing that, the last '\\':
                // "/cache/x/track.tmp" shows as "track.tmp", and a path without separators shows
                // whole.
                int lastSlash = toPath.lastIndexOf('/');
                if (lastSlash < 0)
                    lastSlash = toPath.lastIndexOf('\\');
                String fileName = toPath;
                if (lastSlash >= 0)
                    fileName = toPath.substring(lastSlash + 1);

				Notification notification = getNotificationBuilder()
						.setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();

                // Same id as startForeground, so this updates the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.mivorio.dev872461.app995822.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

				// A pending uri still ends below after the cache file was switched since it was
				// queued, but only a cache that lists it records the state.
				if (!current && !cache.isDownloaded(fromUri) && !isPending(fromUri))
					return;
                
				// The status is written only into a map that lists the uri; the pending check
				// above lets the counter be released even when the map does not.
				if (current || cache.isDownloaded(fromUri))
					cache.setStatus(fromUri, CacheState.CANCELLED);

                // Each download that ends here releases its count once; at zero, saveIfChanged and
                // stopForeground(true) remove the notification.
                if (current || isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
                        activeDownloads = 0;
					    saveIfChanged();
                        stopForeground(true);
                    }
				}
				
				return;
			}
			if ("com.mivorio.dev872461.app995822.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
					return;

				// As for CANCELLED above.
				if (!current && !cache.isDownloaded(fromUri) && !isPending(fromUri))
					return;
                
				if (current || cache.isDownloaded(fromUri))
					cache.setStatus(fromUri, CacheState.ERROR);
                
				// A non-empty message goes out in the FILE extra of the ERROR broadcast; otherwise
				// broadcastError sends that extra as "".
				String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev872461.app995822.extra.FILE", errorMessage);
					broadcastManager.sendBroadcast(broadcast);
				}
				else 
					broadcastError();

                if (current || isPending(fromUri))
                {
					if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
					}

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

				return;
			}
	    }
    }

	// Hands a download that belongs to another cache file over to the updater
	private void requestCacheUpdate(String cacheFileName, String key, String path, Intent source)
	{
		// Each of the three values is required; if any is missing, no update starts, and a pending
		// uri keeps its count.
		if (cacheFileName == null || cacheFileName.isEmpty())
			return;
		if (key == null || key.isEmpty())
			return;
		if (path == null || path.isEmpty())
			return;

		Intent updateIntent = new Intent("com.mivorio.dev872461.app995822.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		// Copies every reply extra, AUTOPLAY and AUTOPLAY_INTENT included, so the updater's SAVED
		// reply can still start playback; the three puts after it override the copied values.
		if (source != null)
			updateIntent.putExtras(source.getExtras());
		updateIntent.putExtra("com.mivorio.dev872461.app995822.extra.AUDIO_CACHE_FILENAME", cacheFileName);
		updateIntent.putExtra("com.mivorio.dev872461.app995822.extra.KEY", key);
		updateIntent.putExtra("com.mivorio.dev872461.app995822.extra.PATH", path);
		// Like the saver, the updater is started as a foreground service on Android O and later.
		ContextCompat.startForegroundService(this, updateIntent);
	}

	/**
	 * Sent when a file arrives, whether by a direct reply or through the updater, with the path
	 * given in the reply.
	 */
	final void broadcastDownloaded(String uri, String toPath)
	{
		Intent downloadedIntent = new Intent();

		downloadedIntent.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", uri);
		downloadedIntent.putExtra("com.mivorio.dev872461.app995822.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastAlreadyCached(String uri, String toPath)
	{
		Intent cachedIntent = new Intent();

		// Sent by enqueueDownload when nothing is downloaded because the cached file already
		// exists.
		cachedIntent.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.ALREADY_IN_CACHE");
		cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cachedIntent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", uri);
		cachedIntent.putExtra("com.mivorio.dev872461.app995822.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(cachedIntent);
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");
				// Replies for a save other than the one being tracked are ignored, so a late reply
				// cannot clear the current save state.
				if (fileName == null || !fileName.equals(savingFileName))
					return;

                // The time the save started, so a change made while it ran still counts in
                // hasUnsavedChanges, which compares this with lastChangeTime.
                lastSaveTime = savingStartTime;

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev872461.app995822.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(savedIntent);

				// Cleared so that a later save of the same file is no longer dropped as a
				// duplicate.
				savingFileName = "";

				// The queued load waits for the save, so the file is read only after the write has
				// finished.
				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
				return;
			}
			if ("com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;
					
				// lastSaveTime is left as it was, so the changes still count as unsaved and the
				// next saveIfChanged tries again.
				broadcastCancelled(fileName);

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
				return;
			}
			if ("com.mivorio.dev872461.app995822.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;

				// As with CANCELLED, the changes stay unsaved, so a later saveIfChanged retries
				// the save.
				broadcastError();

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					loadCache(queuedFileName);
					queuedFileName = "";
				}
				return;
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");
				if (fileName == null || fileName.length() == 0)
					return;

				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.MERGE_AND_DELETE", false);

				// A plain load is applied only if its file is still current. switchCache with
				// keepItems merges the in-memory items into the loaded map.
				if (!mergeAndDelete)
				{
					if (!fileName.equals(currentFileName))
						return;

                    switchCache(fileName, true);

                    if (fileName.equals(queuedFileName))
                        queuedFileName = "";

                    // The loaded map now holds the merged in-memory items, so the change stamp
                    // makes the next saveIfChanged write them back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
					return;
				}

				boolean merged = false;
                // Merge mode applies only to a file other than the current one, and only when a
                // map is registered under that name.
                if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                {
                    AudioCacheMap loadedMap = getCacheMap(fileName);

                    if (loadedMap != null)
                    {
                        if (loadedMap != null)
                        {
                            loadedMap.removalCallback = removalCallback;
                            loadedMap.statusListener = statusListener;
                            // The current items are merged into the loaded map, and that map then
                            // becomes the cache under the current file name, so the data from both
                            // files is saved under the current one.
                            if ((loadedMap != cache) && (cache != null))
                                loadedMap.merge(cache);
                            cache = loadedMap;
                            putCacheMap(currentFileName, cache);
                        }

                        // The merged file is looked up by name in the app's private files
                        // directory; the delete runs as a task and its result is ignored.
                        File cacheFile = getFileStreamPath(fileName);
                        final String path = cacheFile.getAbsolutePath();
                        if (cacheFile.exists())
                        {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onDeleteResult(boolean success)
                                {
                                    // Nothing to do if this works or not
                                }
                            });
                            deleteTask.execute(path);
                        }

                        // Flagged so that requestLoad never merges the same file twice, and its
                        // registry entry is dropped because its contents now live under
                        // currentFileName.
                        markNotFound(AudioCacheService.this, fileName);
                        merged = true;
                        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(fileName);
                        }
                    }
                }

				// No broadcast and no change stamp when nothing was merged, as when no map was
				// registered under the name.
				if (merged)
				{
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
				}

				return;
			}
			if ("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");
				// Only the tracked plain load is reported as cancelled; clearing loadingFileName
				// lets the same file be requested again.
				if (fileName == null || !fileName.equals(loadingFileName))
					return;
					
				broadcastCancelled(fileName);
				loadingFileName = "";
				return;
			}
			if ("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.MERGE_AND_DELETE", false);

                // In merge mode, a missing file is flagged so that requestLoad stops asking for
                // it, and nothing is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName))
					return;

				broadcastError();
				loadingFileName = "";
				return;
			}
			if ("com.mivorio.dev872461.app995822.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.MERGE_AND_DELETE", false);

                // A failed merge is ignored and the file is not flagged, so a later requestLoad
                // tries it again.
                if (mergeAndDelete)
                    return;

                if (fileName == null || !fileName.equals(loadingFileName))
					return;

				broadcastError();
				loadingFileName = "";
			}
		}
	}

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();

        loadedIntent.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev872461.app995822.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev872461.app995822.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

	final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev872461.app995822.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

	/**
	 * Used where no message is known; the FILE extra is sent as "".
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev872461.app995822.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}
	
    /**
     * The key goes in the FILE extra and the text in ERROR_MESSAGE, unlike the downloader ERROR
     * path, which puts its message in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev872461.app995822.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev872461.app995822.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.mivorio.dev872461.app995822.extra.FILE", key);
        broadcastManager.sendBroadcast(error);
    }

    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() == 0)
        	return;
        	
        SharedPreferences prefs = context.getSharedPreferences(filePrefs, Context.MODE_PRIVATE);
		if(prefs == null)
			return;

		SharedPreferences.Editor prefEditor = prefs.edit();
		if(prefEditor == null)
			return;

		prefEditor.putBoolean(filePrefNotFoundPrefix + fileName, true);
		
        // apply writes asynchronously, but later reads of the same SharedPreferences instance
        // already see the flag.
        prefEditor.apply();
    }

    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() == 0)
        	return false;
        	
        SharedPreferences prefs = context.getSharedPreferences(filePrefs, Context.MODE_PRIVATE);
		if(prefs == null)
			return false;
		
		// A name that was never flagged reads as false.
		return prefs.getBoolean(filePrefNotFoundPrefix + fileName, false);
    }

    static int getInitialCacheSize()
    {
        return AudioCacheInitialSize;
    }


	/**
	 * Finishes downloads that were handed over by requestCacheUpdate. A uri still pending is
	 * released here, so each download is counted down once: by the downloader reply when that
	 * reply counted it, or otherwise here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
		{
		    String action = intent.getAction();

		    if ("com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.SAVED".equals(action))
		    {
		    	String key = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.KEY");
		    	if (key == null || key.length() <= 0)
		    		return;

				String toPath = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", false);

                // The autoplay extras arrive here because requestCacheUpdate copied the
                // downloader's extras into the update intent.
                if (autoplay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // We won't handle this case
                        }
                    }
                }

                // Not pending means the DOWNLOADED reply already released the count; only the
                // broadcast is sent then.
                if (isPending(key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
				}
				else
                    broadcastDownloaded(key, toPath);

		    	return;
		    }
		    
		    if ("com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
		    {
		    	String key = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.KEY");
		    	if (key == null || key.length() <= 0)
		    		return;
                
				// A failed or cancelled update still ends the download, so the count is released
				// to avoid keeping the service in the foreground.
				if (isPending(key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
				}

		    	return;
		    }
		    if ("com.mivorio.dev872461.app995822.AudioCacheUpdater.broadcast.ERROR".equals(action))
		    {
		    	String key = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.KEY");
		    	if (key == null || key.length() <= 0)
		    		return;

                // Same release as for CANCELLED, without any broadcast.
                if (isPending(key))
                {
					if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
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

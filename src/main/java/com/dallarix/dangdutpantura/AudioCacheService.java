package com.dallarix.dangdutpantura;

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

/**
 * Foreground service that owns the current audio cache map, starts file downloads, and chains
 * saving and loading of cache files through helper services. Results come back as local broadcasts
 * and are republished under AudioCache.broadcast actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * URLs whose download this instance has started or seen start. It is null whenever empty, so
	 * every check must allow for null.
	 */
	private Set<String> pendingUrls;
	/**
	 * Counts foreground starts in startDownload. It is decremented when a tracked download
	 * finishes, is cancelled or fails, and is clamped at zero. Reaching zero triggers a save and
	 * leaves the foreground.
	 */
	private int activeDownloads;
	private long lastSaveTime;
	private long saveStartTime;
	private long lastActivityTime;

	private String savedFileName;
	private AudioCacheSaverReceiver saverReceiver;

	private String loaderFileName;
	private AudioCacheLoaderReceiver loaderReceiver;

	String currentFileName = "";
	private String pendingLoadFileName = "";
	/**
	 * Static, so maps survive service instances and the saver and loader services can find a map
	 * by file name. A ConcurrentHashMap is used because it may be read from other components.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // shared, keyed by cache file name

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationCompat.Builder notificationBuilder;

	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;

	/**
	 * Each call counts one more active download. startDownload calls it only for a download that it
	 * queues, so a request that returns early is not counted.
	 */
	private void startForegroundService (Notification placeHolder) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, placeHolder);
	}

	/**
	 * Built lazily and reused, so progress updates change the same notification instead of
	 * creating new ones.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("") // do not show new notification announcement
				.setOnlyAlertOnce(true) // do not disturb user with repeated sounds or vibration
				.setOngoing(true) // not dismissable by the user
				.setShowWhen(false) // avoid showing timestamp
				;
		}
		return notificationBuilder;
	}

	private void addPendingUrl (String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(fromUri);
	}

	/**
	 * Any status change after the start of the last confirmed save counts as unsaved. Both times
	 * come from System.currentTimeMillis.
	 */
	private boolean hasUnsavedChanges () {
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFileName. startSaving ignores an empty name and a save
	 * already in flight for the same name.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
		@Override
		public void onResult(String fromUri, String toPath, boolean result) {
			if (result) {
				broadcastDeleted(fromUri, toPath);
			} else { // could not delete file
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The field initializer creates a map before onCreate runs. onCreate replaces it only if it is
	 * null or the shared EMPTY instance.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener); // current cache map

	/**
	 * Every status change marks unsaved activity, then fans out both as a local broadcast and to
	 * the optional external listener.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheState newState) {
			lastActivityTime = System.currentTimeMillis();
			broadcastAudioCacheStatusChange(fileName, newState);
			if (statusListener != null) {
				statusListener.onStatusChanged(fileName, newState);
			}
		}
	};

	/**
	 * Entry capacity passed to every AudioCacheMap this service creates.
	 */
	private static final int cacheCapacity = 1024;

	////////////////////////////////////////////////////////////////////////////
	// AudioCacheApi implementation
	////////////////////////////////////////////////////////////////////////////

	////////////////////
	// Cache map
	////////////////////

	static int getCacheCapacity () {
		return cacheCapacity;
	}

	/**
	 * A null instance removes the entry. A null or empty file name is ignored, so no map is ever
	 * stored under an empty key.
	 */
	public static void putCacheMap (String fileName, AudioCacheMap cacheMapInstance) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMapInstance != null) {
					cacheMaps.put(fileName, cacheMapInstance);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for an unknown, null or empty name, and also before any map has been put.
	 */
	public static AudioCacheMap getCacheMap (String fileName) {
		AudioCacheMap cacheMap = null;
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			cacheMap = cacheMaps.get(fileName);
		}
		return cacheMap;
	}

	////////////////////
	// Interface methods
	////////////////////

	// external listener for status changes
	private StatusListener statusListener;

	@Override
	public void setProgress(String fromUrl, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUrl, percent);
		}
	}

	@Override
	public void setProgressStatus(String fromUrl, int percent, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setProgressStatus(fromUrl, percent, state);
		}
	}

	@Override
	public void setStatus(String fromUrl, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUrl, state);
		}
	}

	@Override
	public void setPinned(String fromUrl, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(fromUrl, pinned);
		}
	}

	////////////////////
	// Cache item methods
	////////////////////

	@Override
	public CacheItem getCacheItem(String fromUrl) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUrl);
		}
		// With no current map (for example after onDestroy), callers get CacheItem.empty() rather
		// than null.
		return CacheItem.empty();
	}

	@Override
	public boolean isStored(String fromUrl) {
		if (cacheMap != null) {
			return cacheMap.isStored(fromUrl);
		}
		return false;
	}

	@Override
	public boolean hasCacheFile(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	@Override
	public String getCacheFilePath (String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	@Override
	public String getCacheFileName(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFileName(fromUri);
		}
		return "";
	}

	////////////////////
	// Triggered interface operators
	////////////////////

	@Override
	public boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * overwrite only decides whether an existing cached file short-circuits the request. The
	 * downloader always receives OVERWRITE false. Returns true when already pending, already
	 * present, or queued; false when the URI is empty or the network is down.
	 */
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {
		// This check comes before the foreground start, so a repeated request for a URL in flight
		// does not raise activeDownloads.
		if (isPending(fromUri)) {
			return true; // already downloading this file, do not add to pending list (again)
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMap.isCached(fromUri)) { // if desired file is already present in file cache
				String toPath = cacheMap.getFilePath(fromUri);
				File fileToCheck = new File(toPath);
				// If the map says cached but the file is gone, fall through and download again.
				if (!fileToCheck.exists()) { // if there is problem with the file
					// drop down to download call without positive return value
				} else {
					// file present, call broadcast and then return positive
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY); // status change triggers
					broadcastAlreadyInCache(fromUri, toPath); // UI updates
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) { // start download in background
				Notification placeHolder = getNotificationBuilder().setContentText("").build();
				startForegroundService(placeHolder);
				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				String audioCacheDirectory = cacheMap.getDirectory();
				new File(audioCacheDirectory).mkdirs();
				String toPath = cacheMap.getTempPath(fromUri);
				// The temp path is stored before building the intent, so the TO_PATH extra read
				// back from the map is that temp path.
				cacheMap.setPath(fromUri, toPath); // write temp path to cache map (overwriting, if needed)
				Intent downloadIntent = new Intent(this, FileDownloader.class);  // explicit intent
				downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file active now. The receiver compares it with
				// currentFileName on completion to route results, since the active file may change
				// while downloading.
				downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.AUDIO_CACHE_FILENAME", currentFileName);
				long now = System.currentTimeMillis();
				downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.TIMESTAMP", now);
				// download parameters
				if (autoplayAction != null) {
					downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY_INTENT", autoplayAction);
				}
				downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.OVERWRITE", false);
				ArrayList<String> doNotAcceptTypes = new ArrayList<String>();
				doNotAcceptTypes.add("text/html"); // do not accept this mime type in response
				downloadIntent.putStringArrayListExtra(
					"com.dallarix.dangdutpantura.extra.UNACCEPTABLE_MIME_TYPES", doNotAcceptTypes
				);
				startService(downloadIntent);
				// Recorded only after the downloader has been started, so isPending stays false on
				// the paths that return earlier.
				addPendingUrl(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deleteCache(String fromUri) {
		// Deletion needs a non-empty URI, a cached entry and an available network. Otherwise
		// nothing changes and false is returned.
		if (cacheMap == null ||
			fromUri == null || fromUri.length() <= 0 ||
			!NetworkChecker.isAvailable() ||
			!cacheMap.isCached(fromUri)
		) {
			return false;
		}
		final String fileName = fromUri;
		final String toPath = cacheMap.getFilePath(fromUri);
		// An empty stored path skips all work but still returns true.
		if (toPath != null && toPath.length() > 0) {
			File cacheFile = new File(toPath);
			if (cacheFile.exists()) {
				// Deletion runs asynchronously. The item is unpinned and set to READY only after
				// the task reports success.
				FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleted(boolean result) {
						if (result) {
							// Delete result successful
							cacheMap.setPinned(fileName, false);
							cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
							broadcastDeleted(fileName, toPath);
						} else {
							// Delete result not successful
							broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, toPath));
						}
					}
				});
				fileDeleteTask.execute(toPath);
			} else {
				// take care of file statuses etc as if had just deleted
				cacheMap.setPinned(fileName, false);
				cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// private methods
	//////////////////////////////////////////////////////////////////////

	final static String FILENAME_NOTFOUND_TEMPLATE = "notfound_%s";
	final static String AUDIO_CACHE_SERVICE_PREFERENCES = "AudioCacheService";

	/**
	 * The name must not be null; only the empty string is handled. Returns true only after
	 * markNotFound stored the flag for this exact name.
	 */
	static boolean wasNotFoundMarked(Context context, String fileNameToCheck) {
		int fileNameToCheckLength = fileNameToCheck.length();
		if (fileNameToCheckLength > 0) {
			// check whether this file was marked as not found
			SharedPreferences preferences = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFERENCES, context.MODE_PRIVATE);
			if (preferences != null) {
				// Key format example: for "cache.dat" the key is "notfound_cache.dat".
				String filenameKey = String.format(FILENAME_NOTFOUND_TEMPLATE, fileNameToCheck);

				return preferences.getBoolean(filenameKey, false);
			}
		}
		return false;
	}

	/**
	 * Persists a flag per cache file name in private preferences. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileNameToMark) {
		if (fileNameToMark != null && fileNameToMark.length() > 0) {
			// mark that file was not found
			SharedPreferences notFoundPreferences = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFERENCES, context.MODE_PRIVATE);
			if (notFoundPreferences != null) {
				SharedPreferences.Editor notFoundPreferencesEditor = notFoundPreferences.edit();
				if (notFoundPreferencesEditor != null) {
					notFoundPreferencesEditor.putBoolean(String.format(FILENAME_NOTFOUND_TEMPLATE, fileNameToMark), true);
					notFoundPreferencesEditor.apply();
				}
			}
		}
	}

	/**
	 * Null-tolerant membership test. It is used both to de-duplicate downloads and to decide
	 * whether a finished download counts against activeDownloads.
	 */
	final boolean isPending(String fromUrl) {
		return pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl);
	}

	final void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * Only one save per file name may be outstanding. savedFileName is cleared by the saver
	 * receiver on SAVED, CANCELLED or ERROR, which re-enables saving that name.
	 */
	private void startSaving(String fileNameToSave, AudioCacheMap cacheMapToSave) {
		if (fileNameToSave == null || fileNameToSave.length() <= 0 || cacheMapToSave == null) {
			return;
		}
		if (fileNameToSave.equals(savedFileName)) {
			return; // saving this exact file already requested, just ignore this request
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// associate the given cache map with this filename
		putCacheMap(fileNameToSave, cacheMapToSave);
		// pass this filename to intent (this filename will be associated with the given cache map)
		saveIntent.putExtra("com.dallarix.dangdutpantura.extra.FILENAME", fileNameToSave);
		savedFileName = fileNameToSave;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Only one outstanding load per name. loaderFileName is cleared by the loader receiver when
	 * the load for the current file finishes, is cancelled or fails.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(loaderFileName)) {
			return; // loading this exact file already requested, just ignore this request
		}
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.dallarix.dangdutpantura.extra.FILENAME", filename);
		loaderFileName = filename;
		startService(loadIntent);
		// Starting the load consumes a matching pending load name, so the saver receiver will not
		// start it again.
		if (filename.equals(pendingLoadFileName)) { // it was pending load file name, and now it becomes current
			pendingLoadFileName = ""; // filename has been accepted as current
		}
	}

	/**
	 * An unknown name gets a fresh map and an asynchronous load. A known name reuses its stored
	 * map, rewires the listeners and, when setAsCurrent is true, merges the previous current map
	 * into it first. Either way the name becomes currentFileName.
	 */
	final void activateCache(String filename, boolean setAsCurrent) {

		AudioCacheMap knownCacheMap = getCacheMap(filename);
		if (knownCacheMap == null) {
			// this is a completely new cache
			cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
			// The listener is attached before loading, so status changes from the load mark
			// activity and are broadcast.
			cacheMap.statusListener = cacheStatusListener;
			putCacheMap(filename, cacheMap); // put cache map under its file name so it can be used
			// start loading asynchronously
			loadCache(filename);
		} else {
			knownCacheMap.deleteListener = deleteListener;
			knownCacheMap.statusListener = cacheStatusListener;
			if (setAsCurrent) {
				if (cacheMap != null && knownCacheMap != cacheMap) {
					// have previous cache map, and it is not the same object
					knownCacheMap.mergeFrom(cacheMap);
				}
			}
			cacheMap = knownCacheMap;
		}
		currentFileName = filename;
	}

    public String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

	////////////////////////////////////////////////////////////////////////////
	// onBind callbacks
	////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
		// Hands out a binder that exposes this instance directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	////////////////////////////////////////////////////////////////////////////
	// onCreate callbacks
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// provide own channel id for oreo
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the "audio_cache" id used by the notification builder, or
			// the notification is not shown on Oreo and later.
			NotificationChannel importanceChannel = new NotificationChannel(
				"audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW // less than default, but more than min, no sound, but appears in status bar
			);
			importanceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // not shown on lock screen
			importanceChannel.setShowBadge(false); // need not show anything on app icon
			importanceChannel.enableLights(false); // do not notify visually
			importanceChannel.enableVibration(false); // do not interrupt user by vibration
			notificationManager.createNotificationChannel(importanceChannel);
		}

		// Covers both a fresh instance and a map left as the shared EMPTY placeholder.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
		}
		cacheMap.statusListener = cacheStatusListener;

		// Each receiver is registered only once per instance. onDestroy unregisters it and sets it
		// to null.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dallarix.dangdutpantura.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dallarix.dangdutpantura.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dallarix.dangdutpantura.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dallarix.dangdutpantura.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dallarix.dangdutpantura.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dallarix.dangdutpantura.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dallarix.dangdutpantura.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dallarix.dangdutpantura.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts with no save in flight, so the first save request is never suppressed.
				savedFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loaderFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dallarix.dangdutpantura.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dallarix.dangdutpantura.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dallarix.dangdutpantura.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

	////////////////////////////////////////////////////////////////////////////
	// onDestroy callbacks
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savedFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are unregistered, so this instance does not see the saver's
		// result. The map is handed over through cacheMaps first.
		saveIfChanged();

		// Listeners are detached because the map stays reachable through the static cacheMaps
		// after this service is gone.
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

	////////////////////////////////////////////////////////////////////////////
	// onStartCommand callback
	////////////////////////////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Get intent action
		String action = intent.getAction();
		// The action is read without a null check, so each start intent must carry an action.
		if (action.equals("com.dallarix.dangdutpantura.AudioCache.action.START")) {
			// nothing special right now
		} else if (action.equals("com.dallarix.dangdutpantura.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
			// An empty or missing FILENAME extra falls back to the current cache file name.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean isOnlyIfChanged = intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when no status changed since the last confirmed save.
			if (isOnlyIfChanged && !hasUnsavedChanges()) {
				// saving not forced, has no unsaved changes, saving not needed
			} else {
				saveCache(fileName); // saves cache by filename and current cache map
			}
		} else if (action.equals("com.dallarix.dangdutpantura.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (action.equals("com.dallarix.dangdutpantura.AudioCache.action.SET_ITEM")) {
			// do not handle cache item setting
		} else if (action.equals("com.dallarix.dangdutpantura.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY", false);
			PendingIntent autoplayAction = intent.getParcelableExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayAction);
		} else if (action.equals("com.dallarix.dangdutpantura.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FROM_URI");
			deleteCache(fromUri);
		}

		// The service is not restarted with these commands if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true; // should call onRebind next time
	}

	//////////////////////////////////////////////////////////////////////
	// private broadcast methods
	//////////////////////////////////////////////////////////////////////

    // CALLED ONLY ON AUDIO CACHE ALREADY CONTAINS AUDIO FILE
    private void broadcastAlreadyInCache(String fromUri, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", fromUri);
        intent.putExtra("com.dallarix.dangdutpantura.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(intent);
    }

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", fromUri);
		intent.putExtra("com.dallarix.dangdutpantura.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for both direct downloads and downloads recorded by the updater service.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", fromUri);
		intent.putExtra("com.dallarix.dangdutpantura.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", fromUri);
		intent.putExtra("com.dallarix.dangdutpantura.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAudioCacheStatusChange(String fileName, CacheItem.CacheState newState) {
		Intent intent = new Intent();
		intent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dallarix.dangdutpantura.extra.STATUS", newState.name());
		intent.putExtra("com.dallarix.dangdutpantura.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	//////////////////////////////////////////////////////////////////////
	// public helper classes
	//////////////////////////////////////////////////////////////////////

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String parentAudioCacheFilename = intent.getStringExtra("com.dallarix.dangdutpantura.extra.AUDIO_CACHE_FILENAME");
			// A download tagged with another cache file name, or with none, is not the current
			// parent. When it completes, it is routed to the updater.
			boolean currentParent = parentAudioCacheFilename != null && parentAudioCacheFilename.equals(currentFileName);
			if ("com.dallarix.dangdutpantura.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentParent || cacheMap.isStored(fromUri)) { // started for the current cache file, or item is known to the current cache map
						String toPath = intent.getStringExtra("com.dallarix.dangdutpantura.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING); // status change triggers
						// Also tracks downloads started elsewhere that this map knows, counted here, so
						// their completion counts against activeDownloads.
						if (!isPending(fromUri)) {
							activeDownloads++;
						}
						addPendingUrl(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.dallarix.dangdutpantura.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentParent || cacheMap.isStored(fromUri)) { // started for the current cache file, or item is known to the current cache map
						String toPath = intent.getStringExtra("com.dallarix.dangdutpantura.extra.TO_PATH");
						// A completed download is pinned before its status changes, so listeners
						// see the pinned state together with DOWNLOADED.
						cacheMap.setPinned(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED); // status changes triggers onStatusChanged()
						boolean autoplay = intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException canceled) {
									// pending intent no longer valid, just do not play
								}
							}
						}
						// Must be evaluated before the URL is removed from pendingUrls, because
						// isPending depends on it.
						boolean downloadAffectsNotification = (currentParent || isPending(fromUri));
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (downloadAffectsNotification) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true); // try to remove service from foreground
							}
						}
					}
					// Runs even when the branch above has already handled a known URI. A download
					// whose tagged cache file is not current is also recorded in its own file by
					// the updater.
					if (!currentParent) {
						String toPath = intent.getStringExtra("com.dallarix.dangdutpantura.extra.TO_PATH");
						// download belongs to another audio cache file, let the updater record it there
						boolean updateable = parentAudioCacheFilename != null && parentAudioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0;
						if (updateable) {
							// define intent for updater task
							Intent updaterIntent = new Intent(
								"com.dallarix.dangdutpantura.AudioCacheUpdater.action.SET_DOWNLOADED" /* Action */,
								null /* Data */,
								AudioCacheService.this.getApplicationContext() /* context */,
								AudioCacheUpdater.class /* this component */
							);
							// explicit intent
							if (intent != null) {
								// Copies every downloader extra, including autoplay, then
								// overrides the updater's own keys.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.dallarix.dangdutpantura.extra.AUDIO_CACHE_FILENAME", parentAudioCacheFilename); // override
							updaterIntent.putExtra("com.dallarix.dangdutpantura.extra.KEY", fromUri); // override
							updaterIntent.putExtra("com.dallarix.dangdutpantura.extra.PATH", toPath); // override
							// request starting updater service
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.dallarix.dangdutpantura.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentParent || cacheMap.isStored(fromUri)) { // started for the current cache file, or item is known to the current cache map
						// Missing byte counts default to zero.
						long progress = intent.getLongExtra("com.dallarix.dangdutpantura.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.dallarix.dangdutpantura.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.dallarix.dangdutpantura.extra.TO_PATH");
						String contentText = "";
						if (toPath != null) {
							int slashPos = toPath.lastIndexOf('/');
							// Keeps only the file name for display: for "/data/cache/song.mp3.tmp"
							// the text is "song.mp3.tmp". A path with no separator is shown whole.
							slashPos = slashPos < 0 ? toPath.lastIndexOf('\\') : slashPos; // maybe windows path with backslashes?
							contentText = slashPos < 0 ? toPath : toPath.substring(slashPos + 1);
						}

						boolean indeterminate = false;
						Notification progressPlaceholder = getNotificationBuilder()
							.setContentText(contentText)
							.setProgress((int)total, (int)progress, indeterminate)
							.build();
						// Reuses the foreground notification id, so the running notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, progressPlaceholder);

					}
				}
			}
			if ("com.dallarix.dangdutpantura.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentParent || cacheMap.isStored(fromUri)) { // started for the current cache file, or item is known to the current cache map
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED); // status changes triggers onStatusChanged()
						boolean downloadAffectsNotification = (currentParent || isPending(fromUri));
						if (downloadAffectsNotification) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true); // try to remove service from foreground
							}
						}
					}
				}
			}
			if ("com.dallarix.dangdutpantura.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentParent || cacheMap.isStored(fromUri)) { // started for the current cache file, or item is known to the current cache map
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR); // status changes triggers onStatusChanged()
						String displayedErrorMessage = intent.getStringExtra("com.dallarix.dangdutpantura.extra.ERROR_MESSAGE");
						// With a message, the text is sent in the FILE extra of the ERROR
						// broadcast, not in ERROR_MESSAGE. Listeners must read FILE for it.
						boolean useToast = displayedErrorMessage != null && displayedErrorMessage.length() > 0;
						if (useToast) {
							// error with message, sent as the file extra
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.dallarix.dangdutpantura.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.dallarix.dangdutpantura.extra.FILE", displayedErrorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError(); // error without message
						}
						boolean downloadAffectsNotification = (currentParent || isPending(fromUri));
						if (downloadAffectsNotification) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true); // try to remove service from foreground
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Completes a save only when the file name matches the one requested. Every outcome then
	 * starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		// only react to this device broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// checking that action has correct address part is implied by registerReceiver
			if ("com.dallarix.dangdutpantura.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
				// Stale or foreign save results are ignored; only the outstanding request updates
				// lastSaveTime.
				if (filename != null && filename.equals(savedFileName)) {
					// request to serve this event
					// a change made while the save ran may have missed the file, so it stays unsaved
					lastSaveTime = saveStartTime;
					broadcastSaved(filename); // repackage
					savedFileName = ""; // do not serve this event any more
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						// there is pending file to load, continue chain
						loadCache(pendingLoadFileName);
						pendingLoadFileName = ""; // reset even if loader queue would not change
					}
				}
			}
			if ("com.dallarix.dangdutpantura.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
				if (fileName != null && fileName.equals(savedFileName)) {
					broadcastCancelled(fileName); // repackage
					savedFileName = ""; // do not serve this event any more
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						// there is pending file to load, continue chain
						loadCache(pendingLoadFileName);
						pendingLoadFileName = ""; // reset even if loader queue would not change
					}
				}
			}
			if ("com.dallarix.dangdutpantura.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
				if (filename != null && filename.equals(savedFileName)) {
					broadcastError(); // repackage
					savedFileName = ""; // do not serve this event any more
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						// there is pending file to load, continue chain
						loadCache(pendingLoadFileName);
						pendingLoadFileName = ""; // reset even if loader queue would not change
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. MERGE_AND_DELETE loads fold another file's map into the current one.
	 * Normal loads activate the map of the current file only.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		// only react to this device broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// checking that action has correct address part is implied by registerReceiver
			if ("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
				boolean handled = false;
				// This path always returns and never clears loaderFileName.
				if (intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.MERGE_AND_DELETE", false)) {
					// merge the loaded map into the current one, then free up the old file
					if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) { // has been loaded for another file than current one
						AudioCacheMap loadedCacheMap = getCacheMap(filename);
						if (loadedCacheMap != null) { // map has been created, and then loaded successfully
							loadedCacheMap.deleteListener = deleteListener;
							loadedCacheMap.statusListener = cacheStatusListener;
							// The current entries are merged into the loaded map, which then
							// replaces it as the current map.
							if (loadedCacheMap != cacheMap) {
								if (cacheMap != null) {
									loadedCacheMap.mergeFrom(cacheMap);
								}
							}
							// activate new (loaded) cacheMap for current file
							cacheMap = loadedCacheMap;
							// put into repository under the current file name (for saving and loading)
							putCacheMap(currentFileName, cacheMap);

							// Resolves the merged file name inside the app's private files
							// directory.
							File cacheFile = getFileStreamPath(filename);
							String toPath = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								// send file for deletion
								FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleted(boolean result) {
										// nothing to report
									}
								});
								fileDeleteTask.execute(toPath);
							}
							// The merged file is flagged so wasNotFoundMarked reports it from now
							// on.
							markNotFound(AudioCacheService.this, filename);
							// remove from temp cache maps for good
							if (filename != null && filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							handled = true;
						}
					}
					if (handled) {
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}
				// A load result for a name that is no longer current is ignored.
				if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
					// activate cache map to use for loaded file
					activateCache(filename, true);
					if (filename.equals(pendingLoadFileName)) { // it was pending load file name, and now it becomes current
						pendingLoadFileName = ""; // filename has been accepted as current
					}
					// broadcast about successful finish of operation
					lastActivityTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// reset current operation tracker
					loaderFileName = "";
				}
			}
			if ("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
				if (filename != null && filename.equals(loaderFileName)) {
					broadcastCancelled(filename); // repackage
					// reset current operation tracker
					loaderFileName = "";
				}
			}
			if ("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
				// For merge loads, a missing file is only flagged and nothing is broadcast.
				if (intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loaderFileName)) {
						broadcastError(); // repackage
						// reset current operation tracker
						loaderFileName = "";
					}
				}
			}
			if ("com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dallarix.dangdutpantura.extra.FILENAME");
				// Errors from merge loads are not reported.
				if (!intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loaderFileName)) {
					broadcastError(); // repackage
					// reset current operation tracker
					loaderFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results of the updater service, which records downloads belonging to other cache
	 * files.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		// only react to this device broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// checking that action has correct address part is implied by registerReceiver
			if ("com.dallarix.dangdutpantura.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String fromUrl = intent.getStringExtra("com.dallarix.dangdutpantura.extra.KEY");
				if (fromUrl == null || fromUrl.length() <= 0) {
					return;
				}
				String fullPath = intent.getStringExtra("com.dallarix.dangdutpantura.extra.PATH");

				// fire autoplay action before further processing
				if (intent.getBooleanExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY", false)) {
					PendingIntent pendingIntent = intent.getParcelableExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException canceled) {
							// pending intent no longer valid, just do not play
						}
					}
				}

				// Only tracked URLs affect activeDownloads and the foreground state. Others are
				// just rebroadcast.
				if (isPending(fromUrl)) { // previously pending, now saved
					// remove from pending, now ready
					if (pendingUrls != null) {
						pendingUrls.remove(fromUrl);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					broadcastDownloaded(fromUrl, fullPath);
					// decrement pending
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						// all finished, save cache if changed
						saveIfChanged();
						stopForeground(true); // try to remove service from foreground
					}
				} else {
					// not pending here, just broadcast
					broadcastDownloaded(fromUrl, fullPath);
				}
			}
			if ("com.dallarix.dangdutpantura.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dallarix.dangdutpantura.extra.KEY");
				// Untracked URLs are ignored, so activeDownloads is decremented only for downloads
				// this instance counted.
				if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) { // was pending, now cancelled
					activeDownloads--;
					if (pendingUrls != null) {
						pendingUrls.remove(fromUrl);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // try to remove service from foreground
					}
				}
			}
			if ("com.dallarix.dangdutpantura.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dallarix.dangdutpantura.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) { // was pending, now failed
					activeDownloads--;
					if (pendingUrls != null) {
						pendingUrls.remove(fromUrl);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // try to remove service from foreground
					}
				}
			}
		}
	}




}

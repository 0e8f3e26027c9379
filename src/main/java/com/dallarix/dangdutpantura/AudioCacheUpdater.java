package com.dallarix.dangdutpantura;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map held under
 * AUDIO_CACHE_FILENAME, else the one read from that file, else a new one, gets KEY as DOWNLOADED
 * and pinned at PATH, and is written back. Broadcasts SAVED or ERROR carrying the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started with startForegroundService, so it
 * runs in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String BROADCAST = "com.dallarix.dangdutpantura.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.dallarix.dangdutpantura.extra.";
	private static final int NOTIFICATION_ID = 0x0CAC4E02;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this, getString(R.string.audio_cache_saving)));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		try {
			// A map the service holds is changed in place, so the service sees the update too.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				try {
					// A missing file is not an error: the new empty map is written out below as a
					// new cache file.
					map.readFrom(this, fileName);
				} catch (FileNotFoundException missing) {
					// start a new cache file
				}
			}
			// Path and pin are set before the status, so a status listener sees DOWNLOADED only on
			// a complete entry. Pinning also keeps the entry from ever being trimmed.
			map.setPath(key, path);
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.writeTo(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			// ERROR
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is echoed back, so the receiver can match the result to its request.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

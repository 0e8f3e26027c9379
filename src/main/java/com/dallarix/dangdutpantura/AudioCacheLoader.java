package com.dallarix.dangdutpantura;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, puts it under that name with
 * AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND when the file is missing,
 * ERROR when it cannot be read. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.dallarix.dangdutpantura.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dallarix.dangdutpantura.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.dallarix.dangdutpantura.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		// no delete listener: the service sets its own listeners when it takes the map
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		// readFrom's FileNotFoundException is an IOException, so it must be caught before the
		// general IOException to be reported as FILE_NOT_FOUND.
		try {
			map.readFrom(this, fileName);
			// Reached only when the whole file was read, so a map that failed part way is never
			// handed to the service.
			AudioCacheService.putCacheMap(fileName, map);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

package com.dallarix.dangdutpantura;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService keeps under FILENAME to the app's private file of that
 * name and broadcasts SAVED or ERROR with FILENAME.
 * <p>
 * Started with ContextCompat.startForegroundService, so it must call startForeground soon after
 * start on Android O and later: it does so in onCreate with a minimal notification on the
 * "audio_cache" channel, and leaves the foreground in onDestroy, once its queue is empty.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.dallarix.dangdutpantura.extra.FILENAME";
	private static final String BROADCAST = "com.dallarix.dangdutpantura.AudioCacheSaver.broadcast.";
	private static final String CHANNEL_ID = "audio_cache";
	/**
	 * Differs from AudioCacheUpdater's id, so each service keeps its own foreground notification.
	 */
	private static final int NOTIFICATION_ID = 0x0CAC4E01;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled, so startForeground is called within the required
		// window after the start.
		startForeground(NOTIFICATION_ID, foregroundNotification(this, getString(R.string.audio_cache_saving)));
	}

	@Override
	public void onDestroy() {
		// Runs only once the queue is empty and the service is stopping, so the notification is
		// removed with it.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Nothing is written when the service holds no map under this name; the result is then
		// ERROR.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.writeTo(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				// ERROR
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * A quiet notification on the "audio_cache" channel (created here on Android O and later),
	 * for the cache helper services that run in the foreground.
	 */
	static Notification foregroundNotification(Context context, String title) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			// Called on every start; creating a channel that already exists does not reset the
			// user's settings for it.
			manager.createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle(title)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}
}

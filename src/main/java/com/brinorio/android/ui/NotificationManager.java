/*
 * Collects one pending message per item id and shows them all as a single app notification that
 * opens the main activity. Every change to the message map runs on the main looper through
 * mainThreadHandler, so the public methods can be called from any thread. Each change sets
 * newMessages and schedules a rebuild 200 ms later; updateNotifications then clears the flag, so a
 * burst of changes yields one rebuild. An empty map cancels the notification.
 */
package com.brinorio.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.brinorio.UUID;
import com.brinorio.android.Env;
import com.brinorio.android.MainActivity;
import com.brinorio.android.R;
import com.brinorio.data.Item;
import com.brinorio.data.NotificationConfiguration;
import com.brinorio.log.Logger;

import java.util.LinkedHashMap;

public class NotificationManager {

	private static final Logger log = Logger.get("NotificationManager");

	/**
	 * Created lazily by get and kept in a static field. It holds the application context rather
	 * than the caller's, so an activity passed in is not retained.
	 */
	private static NotificationManager instance;
	private android.app.NotificationManager manager;
	/**
	 * Insertion order fixes the order of the inbox lines. Putting an existing id again replaces
	 * its text without moving its position.
	 */
	private LinkedHashMap<UUID, String> messages = new LinkedHashMap<UUID, String>();
	private boolean newMessages = true;
	private Context context;

	private Handler mainThreadHandler;

	public static NotificationManager get(Context context) {
		if (instance == null) {
			instance = new NotificationManager(context);
		}
		return instance;
	}

	private NotificationManager(Context context) {
		this.context = context.getApplicationContext();
		manager = (android.app.NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		mainThreadHandler = new Handler(Looper.getMainLooper());
	}

	public void performNotification(final NotificationConfiguration config, final Item object) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The message is queued before the received time is updated and stored. An
					// exception in any step is logged and skips the steps after it.
					NotificationManager.get(context).addNotification(object.getId(), config.getMessage(object));
					config.updateReceivedAt(object);
					object.getDatabase().storeAndForward(Env.getSyncInterface(context));
				} catch (Exception e) {
					log.error(e);
				}
			}
		});
	}

	private static final String KEY = NotificationManager.class.getName() + ".LAUNCH";

	public static boolean triggeredByNotification(Intent launchIntent) {
		// A null intent, or one without the extra, counts as not launched from the notification.
		return launchIntent != null ? launchIntent.getBooleanExtra(KEY, false) : false;
	}

	private void updateNotifications() {
		if (messages.size() > 0) {

			Intent launchIntent = new Intent(context, MainActivity.class);
			launchIntent.putExtra(KEY, true);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.icon);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
			builder.setDefaults(android.app.Notification.DEFAULT_ALL);
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(context.getString(R.string.app_name));

			if (messages.size() == 1) {
				builder.setContentText(messages.values().iterator().next());
			} else {
				// With several messages, say 8, the text shows the count 8, the inbox lists the
				// first 5 in insertion order, and the summary reports the remaining 3.
				builder.setContentText(context.getString(R.string.notification_number_messages, messages.size()));
				builder.setNumber(messages.size());

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				int count = 0;
				for (String message : messages.values()) {
					inboxStyle.addLine(message);
					count++;
					if (count >= 5) {
						break;
					}
				}
				if (messages.size() > 5) {
					inboxStyle.setSummaryText(context.getString(R.string.notification_more, messages.size() - 5));
				}

				builder.setStyle(inboxStyle);
			}

			// The fixed tag and id 0 make each rebuild replace the same notification instead of
			// adding another.
			manager.notify(NotificationManager.class.getName(), 0, builder.build());
		} else {
			manager.cancel(NotificationManager.class.getName(), 0);
		}
		newMessages = false;
	}

	public void clearNotifications() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					messages.clear();
					newMessages = true;
					triggerUpdate();
				} catch (Exception e) {
					log.error(e);
				}
			}
		});
	}

	private void addNotification(UUID id, String message) {
		messages.put(id, message);
		newMessages = true;
		triggerUpdate();
	}

	private void triggerUpdate() {
		// Example: three adds within 200 ms post three delayed runs. The first rebuilds with all
		// three messages and clears newMessages, so the other two do nothing.
		mainThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (newMessages) {
					updateNotifications();
				}
			}
		}, 200);
	}

	public void cancelNotification(final UUID id) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					messages.remove(id);
					newMessages = true;
					triggerUpdate();
				} catch (Exception e) {
					log.error(e);
				}
			}
		});
	}

}

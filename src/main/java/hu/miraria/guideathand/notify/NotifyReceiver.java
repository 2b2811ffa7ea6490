/*
 * Handles a broadcast that carries poiId, title and message extras. It posts an auto-cancelling
 * notification with those texts. When the id matches an extra POI, it attaches a tap action that
 * opens POIViewActivity on that POI. The POI id is used both as the notification id and as the
 * PendingIntent request code.
 */
package hu.miraria.guideathand.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;

/**
 * Posts the reminder notification that PoiManager.scheduleReminder's alarm asks for; tapping it
 * opens the POI.
 */
public class NotifyReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives 0, which then also serves as the notification id.
		int poiId = intent.getIntExtra("poiId", 0);
		String title = intent.getStringExtra("title");

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created on every broadcast and named after the current title.
			// Creating an existing channel id again keeps the channel and only updates its name.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(title)
				.setContentText(intent.getStringExtra("message"))
				.setAutoCancel(true);

		PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		poiManager.loadExtraPois();
		// loadExtraPois runs first so the lookup has data. With no match the result is null, and
		// the notification gets no tap action.
		ExtraPOI poi = poiManager.getExtraPoiById(poiId);

		// POIViewActivity reads the POI itself from its poi extra, as POIViewActivity.openPoi passes it.
		if (poi != null) {
			Intent view = new Intent(context, POIViewActivity.class);
			view.putExtra("poi", poi);
			view.putExtra("from_poi_list", true);
			view.putExtra("without_navigation", true);
			view.putExtra("showExtraVoices", true);
			// Needed because the activity is started from a receiver context, not an activity.
			view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The poiId request code keeps one PendingIntent per POI, and FLAG_UPDATE_CURRENT
			// refreshes its extras when one already exists for that id.
			builder.setContentIntent(PendingIntent.getActivity(context, poiId, view,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}

		// A later reminder for the same POI replaces the earlier notification.
		manager.notify(poiId, builder.build());
	}
}

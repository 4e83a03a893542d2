/*
 * Posts the app's status-bar notifications: a foreground-service notification, an incoming-call
 * notification and a missed-call notification. Each kind has its own fixed ID, so each can be
 * shown and cancelled on its own. The call paths look up the caller, store the title, message,
 * photo and icon in shared fields through setNotificationContent, and then buildNotification reads
 * those fields, so the fields must be set before every build.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

public final class CallNotifier {
	private NotificationManager notificationManager;
	private Bitmap defaultPhoto;
	private Context context;

	/**
	 * Created on first use by getInstance, which keeps the Context from that first call.
	 */
	private static CallNotifier instance = null;

	/**
	 * Overwritten by each show or start call; buildNotification sees only the latest values.
	 */
	private String title;
	private Bitmap photo = null;
	private Spannable message;
	private int iconResId;

	private CallNotifier(Context context) {
		this.context = context;
		// Decoded once and used as the large icon whenever a contact has no photo.
		this.defaultPhoto = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.pic_phonebook_no_image);
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// flag 0 marks a call notification, any other value a missed call;
	// it is also passed on as the PendingIntent flags
	private Notification buildNotification(int flag) {
		
		Intent notificationIntent = new Intent(context, RootActivity.class);
		
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// The extra key tells RootActivity which kind of notification was tapped: "hi" for an
		// incoming call, "missed" for a missed call.
		if(flag == 0)
			notificationIntent.putExtra("hi", "im");
		else
			notificationIntent.putExtra("missed", "missed");
		
			
		final PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, notificationIntent, flag);
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context);

		// Both show methods replace a null photo with defaultPhoto, so calls from them always take
		// this large-icon branch. With title T and message M, the ticker reads "T : M".
		if (photo != null) {
			notificationBuilder.setContentIntent(contentIntent)
					.setLargeIcon(photo).setSmallIcon(iconResId)
					.setContentTitle(title).setContentText(message)
					.setTicker(title + " : " + message);

		} else {
			notificationBuilder.setContentIntent(contentIntent)
					.setSmallIcon(iconResId).setContentTitle(title)
					.setContentText(message).setTicker(title + " : " + message);
		}

		final Notification notification = notificationBuilder.build();
		// OR-ing keeps any defaults the builder already set and adds the device's default sound
		// and vibration.
		notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
		notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;

		// Auto-cancel removes the notification once it is tapped.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;

		return notification;
	}

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static CallNotifier getInstance(Context context) {
		if (instance == null)
			instance = new CallNotifier(context);
		return instance;
	}

	private void setNotificationContent(String title, String message,
			Bitmap photo) {
		
		this.iconResId = R.drawable.icon;

		this.title = title;
		this.photo = photo;

		this.message = PhoneTextFormatter.toSpannable(context, message);
	}

	/**
	 * Removes the incoming-call notification posted under ID 10002.
	 */
	public final void cancelCallNotification() {
		notificationManager.cancel(10002);
	}
	
	/**
	 * Moves the service to the foreground with notification ID 10001, which differs from both call
	 * IDs. The shared content fields are overwritten here as well.
	 */
	public final void startForegroundNotification(Service service) {
		final String appName = context.getString(R.string.app_name);
		final String serviceMessage = "connected";

		this.iconResId = R.drawable.icon;
		this.title = appName;
		this.photo = null;
		this.message = PhoneTextFormatter.toSpannable(context, serviceMessage);

		Intent notificationIntent = new Intent(context, RootActivity.class);
		
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent).setSmallIcon(iconResId).setContentTitle(title).setContentText(message);

		Notification notification = builder.build();
		// An ongoing notification stays up while the service runs and cannot be swiped away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		service.startForeground(10001, notification);
		
	}

	public final void showMissedCallNotification(String number) {

		String callerName = SubscriptionHelper.getContactName(context, number);
		Bitmap photo = SubscriptionHelper.getContactPhoto(context, number);

		// An unknown caller falls back to the raw number and to the default photo.
		if (callerName == null)
			callerName = number;

		if (photo == null)
			photo = defaultPhoto;

		String missedCallText = context.getString(R.string.missed_call);

		// The missed-call text becomes the title and the caller becomes the body, posted under ID
		// 10003.
		setNotificationContent(missedCallText, callerName, photo);

		notificationManager.notify(10003, buildNotification(1));
	}

	public final void showIncomingCallNotification(final String number, final String message) {

		String callerName = SubscriptionHelper.getContactName(context, number);
		Bitmap photo = SubscriptionHelper.getContactPhoto(context, number);

		if (callerName == null)
			callerName = number;

		if (photo == null)
			photo = defaultPhoto;

		// toString drops the spans, and setNotificationContent formats the text into a Spannable
		// again.
		String formattedMessage = PhoneTextFormatter.toSpannable(context, message).toString();

		setNotificationContent(callerName, formattedMessage, photo);

		// The caller is the title here, and flag 0 selects the incoming-call extra.
		notificationManager.notify(10002, buildNotification(0));

	}

	public final void cancelMissedCallNotification() {
		notificationManager.cancel(10003);
	}

}

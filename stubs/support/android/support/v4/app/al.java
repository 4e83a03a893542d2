/*
 * Stand-in for the support library's notification builder under the obfuscated
 * name that CallNotifier calls (no served package has that name). It hands every
 * call on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public final class al {

	private final Notification.Builder builder;

	public al(Context context) {
		builder = new Notification.Builder(context);
	}

	public final al a(PendingIntent contentIntent) {
		builder.setContentIntent(contentIntent);
		return this;
	}

	public final al a(Bitmap largeIcon) {
		builder.setLargeIcon(largeIcon);
		return this;
	}

	public final al a(int smallIcon) {
		builder.setSmallIcon(smallIcon);
		return this;
	}

	public final al a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	public final al b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	public final al c(CharSequence ticker) {
		builder.setTicker(ticker);
		return this;
	}

	public final Notification a() {
		return b();
	}

	@SuppressWarnings("deprecation")
	public final Notification b() {
		return builder.getNotification();
	}
}

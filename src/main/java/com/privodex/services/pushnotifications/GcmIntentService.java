/*
 * Turns incoming Google Cloud Messaging intents into a system notification that opens
 * DeepLinkingActivity. onHandleIntent runs on the IntentService worker thread and reads the
 * message type. For plain messages with a "type" extra it passes the alert text to
 * sendNotification. For Review, Confirmation and Rejection pushes it also passes the user hash,
 * rid and order hash. sendNotification packs these into the activity intent, picks icon, colour
 * and sound by API level and language, and posts under one fixed id. onHandleIntent ends by
 * releasing the wake lock that GcmBroadcastReceiver took.
 */
package com.privodex.services.pushnotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privodex.activities.DeepLinkingActivity;
import com.privodex.broadcastreceiver.GcmBroadcastReceiver;

import unnamed.R;

public class GcmIntentService extends IntentService {

	private static final String TAG = "GCM Service";

	/**
	 * Every notification is posted with this same id, so a new push replaces the one still on
	 * screen instead of stacking beside it.
	 */
	public static final int NOTIFICATION_ID = 1;

	/**
	 * Looked up again on each sendNotification call, before it is used.
	 */
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {


		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// El Google Cloud Messaging que se encarga de identificar el tipo de mensaje que llega
		String messageType = gcm.getMessageType(intent);

		// A message with no extras builds nothing, but the wake lock below is still released.
		if (!extras.isEmpty()) {
			// Send-error and deleted notices fall through with no action; only
			// MESSAGE_TYPE_MESSAGE leads to a notification.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Any failure while building the notification, such as a non-numeric rid, is
				// printed and dropped here, so the wake lock release after this block still runs.
				try {
					Log.i(TAG, "Received: " + extras.toString());
					String type = intent.getExtras().getString("type");
					// A message without a "type" extra shows nothing.
					if (type != null) {
						// Only these three types carry user, order id and order hash; every other
						// type passes empty strings, which sendNotification leaves out of the
						// intent.
						if (type.equals("Review") || type.equals("Confirmation") || type.equals("Rejection")) {
							sendNotification(intent.getExtras().getString("userHash"), intent.getExtras().getString("rid"), intent.getExtras().getString("alert"), intent.getExtras()
									.getString("orderHash"), type);
						} else {
							sendNotification("", "", intent.getExtras().getString("alert"), "", type);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Este método es el que se encarga de generar la notificación que hace que aparezca el mensaje
	 */
	private void sendNotification(String userHash, String rid, String alert, String orderHash, String type) {

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent resultIntent = new Intent(this, DeepLinkingActivity.class);
		// This flag is always set; the user hash, order id and order hash below are added only
		// when non-null and non-empty.
		resultIntent.putExtra("push_received", true);

		if (userHash != null && !userHash.equals("")) {
			resultIntent.putExtra("user_hash", userHash);
		}
		if (rid != null && !rid.equals("")) {
			// rid travels as a long; a value like "12a" throws NumberFormatException, caught in
			// onHandleIntent, and no notification is shown.
			resultIntent.putExtra("push_order_id", Long.parseLong(rid));
		}
		if (orderHash != null && !orderHash.equals("")) {
			resultIntent.putExtra("order_hash", orderHash);
		}
		resultIntent.putExtra("push_type", type);

		// FLAG_CANCEL_CURRENT with the fixed request code 0 cancels the PendingIntent of an
		// earlier notification, so only the latest extras reach DeepLinkingActivity. From API 31
		// a PendingIntent must say whether it is mutable: this one is not.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The language code only matters from API 21: "pt" gets its own small icon, and every
		// other language gets the default one.
		String lang = getResources().getConfiguration().locale.getLanguage();

		NotificationCompat.Builder builder;

		// From API 21 the notification also gets the primary colour and, for Confirmation pushes,
		// the bundled sound. Older versions use the app icon as the small icon, with no colour and
		// no custom sound.
		if (Build.VERSION.SDK_INT >= 21) {

			if (lang.equals("pt")) {

				builder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.mipmap.small_icon_pt)
						.setLargeIcon(drawableToBitmap(getResources().getDrawable(R.drawable.icon)))
						.setContentTitle(getResources().getString(R.string.appName))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
						.setColor(getResources().getColor(R.color.primaryColor))
						.setContentText(alert).setAutoCancel(true);
				// Only Confirmation pushes get the raw notification_sound; other types set no
				// sound here.
				if (type.equals("Confirmation")) {
					// The android.resource URI addresses the raw resource by package name and
					// numeric resource id.
					builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound));
				}
				builder.setContentIntent(resultPendingIntent);

			} else {

				builder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.mipmap.small_icon_default)
						.setLargeIcon(drawableToBitmap(getResources().getDrawable(R.drawable.icon)))
						.setContentTitle(getResources().getString(R.string.appName))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
						.setColor(getResources().getColor(R.color.primaryColor))
						.setContentText(alert).setAutoCancel(true);
				if (type.equals("Confirmation")) {
					builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound));
				}
				builder.setContentIntent(resultPendingIntent);
			}

		} else {

			builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setLargeIcon(drawableToBitmap(getResources().getDrawable(R.drawable.icon)))
					.setContentTitle(getResources().getString(R.string.appName))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
					.setContentText(alert).setAutoCancel(true);
			builder.setContentIntent(resultPendingIntent);

		}

		mNotificationManager.notify(NOTIFICATION_ID, builder.build());


	}

	/**
	 * Returns the drawable's own bitmap when it already wraps one; otherwise it draws the drawable
	 * into a new ARGB_8888 bitmap of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				// This is the drawable's bitmap itself, not a copy.
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Drawables with no intrinsic size report zero or -1 (a ColorDrawable, for instance), so
		// they get a 1x1 bitmap; createBitmap rejects non-positive sizes.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// The bounds must cover the whole canvas, or the drawable would paint within its old
		// bounds, which may be empty.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

}

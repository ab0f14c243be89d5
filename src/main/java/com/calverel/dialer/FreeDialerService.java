/*
 * Background service that keeps the CPU and Wi-Fi awake, listens for connectivity, data and
 * phone-state broadcasts through a Receiver, and shows an ongoing status notification. onCreate
 * registers the receiver and takes both locks. Each start request carries a dialer state code and
 * a call start time, which become the notification text and its chronometer. onDestroy removes the
 * receiver, cancels the notification and releases the locks. The static mRunning flag is set once
 * a start request has been handled and cleared again on destroy.
 */
package com.calverel.dialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.component.CkslibraryEnum;

public class FreeDialerService extends Service {
	
	/**
	 * Static, so other classes can read it without binding; onBind returns null, so binding gives
	 * them nothing.
	 */
	public static boolean mRunning = false;

	NotificationManager mNM;
	
	NotificationCompat.Builder mNotificationBuilder;
	
	Receiver m_receiver;
	
	PowerManager.WakeLock pwl;
	
	WifiManager.WifiLock wwl;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_receiver != null) {
			unregisterReceiver(m_receiver);
			m_receiver = null;
			mRunning = false;
			if (mNM != null) {
				// Uses the same id as the notify call in showNotification, so this removes that
				// notification.
				mNM.cancel(R.string.service_running);
			}
		}
		// onCreate creates and acquires both locks together, so testing both releases what it
		// acquired.
		if (pwl != null && wwl != null) {
			pwl.release();
	    	wwl.release();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mRunning = false;
		// Receiver.mContext is static and is only filled when empty; the lock managers and the
		// notification's PendingIntent are later taken from it.
		if (Receiver.mContext == null) {
			Receiver.mContext = this;
		}
		if (m_receiver == null) {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			intentfilter.addAction("android.intent.action.ANY_DATA_STATE");
			intentfilter.addAction("android.intent.action.PHONE_STATE");
			registerReceiver(m_receiver = new Receiver(), intentfilter);
			// The partial wake lock keeps the CPU running with the screen off, and the
			// high-performance Wi-Fi lock keeps the radio out of power saving; both are held until
			// onDestroy.
			if (pwl == null && wwl == null) {
				PowerManager pm = (PowerManager) Receiver.mContext.getSystemService(Context.POWER_SERVICE);
				WifiManager wm = (WifiManager) Receiver.mContext.getSystemService(Context.WIFI_SERVICE);
				pwl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sipdroid.Receiver");
				pwl.acquire();
				wwl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Sipdroid.Receiver");
		    	wwl.acquire();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null && intent.getExtras() != null) {
				// Missing extras read as 0, which findById maps to EAccessPoint, whose message is
				// empty, so no notification is posted.
				int state = intent.getExtras().getInt("state");
				long base = intent.getExtras().getLong("base");
				String notificationMessage = CkslibraryEnum.getStatusMessage(state);
				// An empty message leaves any current notification as it is.
				if (notificationMessage != null && notificationMessage.length() > 0) {
					showNotification(notificationMessage, base);
				}
			} else {
				// A sticky restart can deliver a null intent; this posts a blank notification with
				// no timer, since -1 fails the timeBase > 0 test.
				showNotification("", -1);
			}
		} catch (Exception e) {
		}
		// Any exception while building the notification is swallowed, so the service is still
		// marked running and sticky.
		mRunning = true;
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotification(String notificationMessage, long timeBase) {
		if (mNM == null) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		mNM.notify(R.string.service_running, getNotification(notificationMessage, timeBase));
	}
	
	private PendingIntent getNotificationIntent() {
		Intent intent = new Intent(Receiver.mContext, Main.class);
    	intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
    	return PendingIntent.getActivity(Receiver.mContext, 0, intent, 0);
	}
	
	private Notification getNotification(String msg, long timeBase) {
		// Define a custom view
		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.layout_notification);
		// timeBase goes straight to setChronometer, which counts up from a
		// SystemClock.elapsedRealtime base; zero or negative hides the timer, and INVISIBLE keeps
		// its layout space.
		if (timeBase > 0) {
			rv.setViewVisibility(R.id.callTime, View.VISIBLE);
			rv.setChronometer(R.id.callTime, timeBase, null, true);
		} else {
			rv.setViewVisibility(R.id.callTime, View.INVISIBLE);
		}
		rv.setTextViewText(R.id.dialerState, msg);
		// Build the notification
		if (mNotificationBuilder == null) {
			// The builder is made once and reused, so the icon and content intent set here stay
			// fixed for the service's lifetime; only the view and text change per call.
			mNotificationBuilder = new NotificationCompat.Builder(this)
							           .setSmallIcon(R.drawable.home)
							           .setContentIntent(getNotificationIntent());
		}
		mNotificationBuilder.setContent(rv);
		mNotificationBuilder.setContentText(msg);
		Notification notification = mNotificationBuilder.build();
		// Assignment replaces any flags the builder set and leaves FLAG_NO_CLEAR, so clearing all
		// notifications does not remove it.
		notification.flags = Notification.FLAG_NO_CLEAR;
		return notification;
	}
}

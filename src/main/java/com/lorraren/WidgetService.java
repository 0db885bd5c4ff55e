/*
 * Keeps app widgets mirrored onto connected wearables by repeatedly capturing each widget's
 * rendered bitmap and pushing it to the device whose widget list contains it. BoundConnection
 * objects put wearables into the shared devices map when they bind, and static entry points such
 * as refresh, update and delete reach the running service through the static instance. Each widget
 * ID gets an UpdateHandler that finds its device and grabs the bitmap on its looper thread, then
 * hands hashing and sending to a short-lived UpdateTask thread. The task skips unchanged images by
 * hashing a downscaled copy and reschedules itself through a handler delay or a wake-up alarm.
 * When a device has no widgets configured, a helper image is sent under the invalid widget ID.
 */
package com.lorraren;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.lorraren.common.NetworkInterface;
import com.lorraren.google.GlassClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

// Background service (to run updates as long as we have an active connection)

public class WidgetService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Passed to startForeground so the ongoing notification keeps one fixed ID.
	 */
	public static final int ONGOING_NOTIFICATION_ID = 789543509;
	private static final String TAG = "WidgetService";
	private static final BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;

	private static final int WHAT_UPDATE = 0;
	/**
	 * Static copy of the bg_updates preference, so the static startIfNeeded can read it. It stays
	 * false until onStartCommand or the preference listener sets it.
	 */
	private static boolean backgroundUpdates;

	/**
	 * One per widget ID. It is bound to the Looper of the thread that constructs it, and
	 * handleMessage runs there. Its fields are shared with the UpdateTask thread, and reads and
	 * writes of device are guarded by synchronizing on the handler.
	 */
	private class UpdateHandler extends Handler {
		private volatile WidgetHostView appWidgetView;
		private volatile Bitmap widgetImage = null;
		/**
		 * Hash of the last image sent. When the next hash matches it, the image is treated as
		 * stable and is not resent.
		 */
		private byte[] lastBitmapHash = null;
		private volatile UpdateTask updateTask = null;
		/**
		 * Defaults only; each UpdateTask run overwrites both intervals from the device.
		 */
		private long minUpdateInterval = 100;
		private long maxUpdateInterval = 500;
		private WidgetApp.WearableInterface device = null;
		/**
		 * Time of the last send. It becomes lastStableTime once the image stops changing.
		 */
		private long lastUpdate = 0;
		private long lastStableTime = 0;
		private byte[] lastStableHash = null;
		private int widgetID;
		private String logPrefix;
		/**
		 * Stays null if MD5 is unavailable, and the task then falls back to a size-based
		 * fingerprint.
		 */
		private MessageDigest md;

		public UpdateHandler(int id) {
			widgetID = id;
			logPrefix = "UpdateHandler " + id;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
		/**
		 * Called when the device disconnects, so the next pass must search for a device again and
		 * resend from scratch.
		 */
		public void resetDevice() {
			device = null;
			widgetImage = null;
			clearHistory();
		}
		/**
		 * Clearing the hashes and times makes the next pass send the image even if it has not
		 * changed.
		 */
		public void clearHistory() {
			lastBitmapHash = null;
			lastStableHash = null;
			lastStableTime = 0;
			lastUpdate = 0;
		}
		/**
		 * Picks the first device in the shared map that should show this widget. A real ID must
		 * appear in the device's widget list. The invalid ID, used for the helper image, matches a
		 * device with an empty list.
		 */
		private void findDevice() {
			synchronized (devices) {
				// find a device that can show this widget
				if (device == null) {
					Iterator<WidgetApp.WearableInterface> it;
					try {
						// The try lets the method return quietly, leaving device null, if the
						// iterator cannot be obtained.
						it = devices.values().iterator();
					} catch (Exception e) { return; }
					while (it.hasNext() && (null != settings)) {
						WidgetApp.WearableInterface thisDevice = it.next();
						int[] widgetIDs = SettingsActivity.getWidgetList(settings, thisDevice.getKey());
						if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
							for (int thisID : widgetIDs) {
								if (thisID == widgetID) {
									device = thisDevice;
									return;
								}
							}
						} else {
							if (0 == widgetIDs.length) {
								device = thisDevice;
								return;
							}
						}
					}
				}
				// else is device still active
				else if (!devices.containsValue(device)) {
					// The cached device has been unbound, so it is dropped together with its
					// history.
					resetDevice();
				}
			}
		}
		@Override
		public void handleMessage(Message msg) {
			if (DOLOG.value) Log.v(TAG, logPrefix + " handleMessage: thread " + Thread.currentThread().getId());
			// Collapses queued duplicate requests into this single pass.
			removeMessages(WHAT_UPDATE);
			findDevice();
			if (device == null) {
				if (DOLOG.value) Log.i(TAG, logPrefix + ": device not connected");
				return;
			}
			if (!device.shouldUpdate(widgetID)) {
				if (DOLOG.value) Log.i(TAG, logPrefix + ": stopping updates for ID " + widgetID);
				return;
			}
			// Only one UpdateTask runs per widget. The running task reschedules itself when it
			// finishes, so a request that arrives meanwhile can be dropped.
			if (updateTask != null) {
				if (DOLOG.value) Log.v(TAG, logPrefix + ": already running. Bailing out of this instance.");
				return;
			}
			if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
				// The helper bitmap is loaded later inside the task, under the handler lock.
				widgetImage = null;
			} else {
				if (host == null) {
					host = WidgetHostWrapper.getInstance(WidgetService.this);
				}
				appWidgetView = host.getView(WidgetService.this, widgetID);
				if (null != appWidgetView) {
				    // Capturing runs here on the handler thread. The existing bitmap is passed in,
				    // presumably so getBitmap can reuse it.
				    widgetImage = appWidgetView.getBitmap(widgetImage);
				}
				if (null == widgetImage) {
					if (DOLOG.value) Log.d(TAG, logPrefix + ": null image (aborting)");
					return;
				}
			}
			// do the heavy lifting in another thread
			updateTask = new UpdateTask();
			updateTask.start();
		}

		/**
		 * The widget ID serves as the request code, so each widget owns one alarm.
		 * FLAG_CANCEL_CURRENT replaces any earlier one, and cancelUpdates can rebuild the same
		 * intent to cancel it.
		 */
		private PendingIntent getDelayIntent() {
			if (DOLOG.value) Log.v(TAG, "getDelayIntent");
			Intent intent = new Intent(getApplicationContext(), UpdateReceiver.class);
			intent.putExtra("extra_id_list", widgetID);
			return PendingIntent.getBroadcast(getApplicationContext(), widgetID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		@SuppressLint("NewApi")
		private void delayUpdate(long delay) {
		    if (delay < 10000) {
		        sendEmptyMessageDelayed(WHAT_UPDATE, delay);
		        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		        wl.acquire(2000 + delay);
		        return;
		    }
			PendingIntent intent = getDelayIntent();
			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.KITKAT) {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, intent);
			} else {
			    // From KitKat on, set is inexact, so setExact keeps the requested time.
			    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, intent);
			}
			// without background updates, stop listening unless this appWidget is visible/active
			if (!backgroundUpdates && (appWidgetView != null) && appWidgetView.isOffscreen) {
				host.stopListening(WidgetService.this);
			}
		}
		/**
		 * Removes both kinds of pending wake-up: queued handler messages and the alarm.
		 */
		private void cancelUpdates() {
			removeMessages(WHAT_UPDATE);
			PendingIntent intent = getDelayIntent();
			AlarmManager alarmMgr = (AlarmManager) instance.getSystemService(ALARM_SERVICE);
			alarmMgr.cancel(intent);
		}

		/**
		 * Runs once per pass on its own thread. It sends the image, or skips it, and always ends
		 * by scheduling the next pass or returning early. The finally block clears updateTask on
		 * every exit path.
		 */
		final class UpdateTask extends Thread {
			@Override
			public void run() {
				if (DOLOG.value) Log.v(TAG, logPrefix + " Task.run");
				try {
					synchronized (UpdateHandler.this) {
						if (device == null) return;
						minUpdateInterval = device.getMinInterval();
						maxUpdateInterval = device.getMaxInterval();
					}
					final long now = System.currentTimeMillis();
					long updateInterval = maxUpdateInterval;
					// for long intervals, align refresh times on an interval boundary
					if (maxUpdateInterval > 15000) {
						// Example: with a max interval of 60000 and now at 125000, the wait is 3 ×
						// 60000 + 2000 − 125000 = 57000 ms. The next run then lands 2 seconds
						// after the 180000 boundary.
						long base = (lastStableTime > 0) ? lastStableTime : now;
						if (base / updateInterval != (base + updateInterval) / updateInterval)
							updateInterval = ((now + updateInterval) / updateInterval) * updateInterval + 2000 - now;
					}
					// The same bucket means the last stable image was already sent in this
					// interval. Example: with a max of 500, a lastStableTime of 1200 and now at
					// 1400, both values fall in bucket 2, so the task waits.
					if (now / maxUpdateInterval == lastStableTime / maxUpdateInterval) {
						if (DOLOG.value) Log.v(TAG, logPrefix + " Task: not yet due to update " + device + ", waiting " + updateInterval + "ms");
						delayUpdate(updateInterval);
						return;
					}

					if (widgetImage != null) {
						// Hashing a quarter-size copy cuts the work. For example, a 400×200 widget
						// is hashed at 100×50.
						Bitmap image = Bitmap.createScaledBitmap(widgetImage, widgetImage.getWidth()/4, widgetImage.getHeight()/4, true);
						byte[] newhash;
						if (md == null) {
							ByteArrayOutputStream bs=new ByteArrayOutputStream();
							image.compress(Bitmap.CompressFormat.PNG, 0, bs);
							// The fallback fingerprint is the byte length of the compressed PNG. A
							// change that keeps that length the same is not detected.
							newhash = String.valueOf(bs.size()).getBytes();
						} else {
							try {
								int bufSize = widgetImage.getRowBytes() / 4 * widgetImage.getHeight() / 4;
								ByteBuffer buf = ByteBuffer.allocate(bufSize);
								byte[] bytes = new byte[bufSize];
								image.copyPixelsToBuffer(buf);
								buf.rewind();
								buf.get(bytes, 0, bytes.length);
								// MD5 over the raw pixel bytes of the scaled copy.
								newhash = md.digest(bytes);
							} catch(Exception e) {
								if (DOLOG.value) Log.e(TAG, logPrefix + " Task: crashed hashing image, will retry in " + minUpdateInterval + "ms");
								// A failed hash retries soon, at the short interval, instead of
								// waiting the long one.
								delayUpdate(minUpdateInterval);
								return;
							}
						}
						if (Arrays.equals(newhash, lastBitmapHash)) {
							if (DOLOG.value) Log.d(TAG, logPrefix + " Task: image seems stable, waiting " + updateInterval + "ms");
							delayUpdate(updateInterval);
							// The image matches the last one sent. Its send time becomes the
							// stable time that the due check above compares against.
							lastStableTime = lastUpdate;
							if (Arrays.equals(newhash, lastStableHash)) {
								synchronized (UpdateHandler.this) {
									// The same hash on two stable checks in a row makes the device
									// receive update with a null image instead of the bitmap.
									if (device != null) device.update(null, widgetID);
								}
							}
							lastStableHash = newhash;
							return;
						}
						if (DOLOG.value) Log.d(TAG, logPrefix + " Task: image bytes changed. Updating, and will refresh in " + minUpdateInterval + "ms");
						// After a change, the next check comes at the short interval to catch
						// further changes quickly.
						updateInterval = minUpdateInterval;
						if(appWidgetView != null) {
							appWidgetView.showOffscreen();
						}
						lastBitmapHash = newhash;
					}
					// else widgetImage == null
					synchronized (UpdateHandler.this) {
						// The device may have been reset by a disconnect while this thread ran.
						if (device == null) return;
						// Recorded before sending, so lastStableTime later reflects when this
						// image went out.
						lastUpdate = now;
						if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
							BitmapDrawable helper;
							// The helper drawable is chosen by device type; Glass clients get
							// their own variant.
							if (device instanceof GlassClient) {
								helper = (BitmapDrawable) getResources().getDrawable(R.drawable.helper_widget_glass);
							} else {
								helper = (BitmapDrawable) getResources().getDrawable(R.drawable.helper_widget);
							}
							widgetImage = helper.getBitmap();
							// set mdpi density scale on the helper bitmap
							widgetImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						}
						try {
							device.update(widgetImage, widgetID);
						} catch (Exception e) {
							e.printStackTrace();
							// Clearing the hash makes the next pass treat the image as changed and
							// try sending again.
							lastBitmapHash = null;
						}
					}
					// Every completed send schedules the next check, using the short interval if
					// the image changed and the long or aligned one otherwise.
					delayUpdate(updateInterval);
				} finally {
					updateTask = null;
					if (DOLOG.value) Log.v(TAG, logPrefix + " Task completed");
				}
			}
		}
	}

	// Runtime state
	private static WidgetService instance = null;
	/**
	 * Bound wearables keyed by device key, filled and emptied by BoundConnection. Iteration and
	 * membership changes lock on the map itself.
	 */
	private static final Map<String, WidgetApp.WearableInterface> devices = new HashMap<String, WidgetApp.WearableInterface>();
	private WidgetHostWrapper host = null;

	/**
	 * Handlers keyed by widget ID; the invalid ID holds the helper-image handler.
	 */
	private SparseArray<UpdateHandler> updateHandlers = new SparseArray<UpdateHandler>();
	private SharedPreferences settings;

	// Binder
	private final WearableBinder binder = new WearableBinder();
	/**
	 * Lets a bound BoundConnection reach the service object directly.
	 */
	public class WearableBinder extends Binder {
		WidgetService getService() {
			return WidgetService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		if (DOLOG.value) Log.d(TAG, "onBind");
		return binder;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DOLOG.value) Log.d(TAG, "onStartCommand, intent = " + intent);

		// Preferences are loaded and watched here, so the static backgroundUpdates is current
		// before startIfNeeded reads it.
		settings = WidgetApp.getSharedPrefs(this);
		settings.registerOnSharedPreferenceChangeListener(this);
		backgroundUpdates = settings.getBoolean("bg_updates", getResources().getBoolean(R.bool.pref_bg_updates_default));
		
		// When called with the service itself, startIfNeeded does not start the service again.
		Object[] consumerStrings = WidgetService.startIfNeeded(this);

		if (consumerStrings.length > 0) {
			// Show an ongoing notification while running as a foreground service
			if (settings.getBoolean("notification", getResources().getBoolean(R.bool.pref_notification_default))) {
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MultiWidgetActivity.class), 0);
				Notification.Builder builder = new Notification.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.notification_body, TextUtils.join(", ", consumerStrings)))
					.setSmallIcon(R.drawable.ic_notif_small)
					.setContentIntent(contentIntent);
				// Minimum priority on Jelly Bean and later. Lollipop and later get the theme color
				// and public visibility; older versions get a large icon instead.
				if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
				if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.LOLLIPOP) builder.setColor(getResources().getColor(R.color.theme_primary))
					.setVisibility(Notification.VISIBILITY_PUBLIC);
				else builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notif_large));
				startForeground(ONGOING_NOTIFICATION_ID, builder.getNotification());
			}
			if (host == null) {
				host = WidgetHostWrapper.getInstance(this);
			}
			// The elements are the WearableClient objects collected by startIfNeeded.
			for (Object consumer : consumerStrings) {
				refresh(((WidgetApp.WearableClient)consumer).getKey());
			}
		} else {
			// No connected wearable was found - we're done.
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (DOLOG.value) Log.d(TAG, "onDestroy");
		// Stops the interface of every supported device type, not just the connected ones.
		for (int i = 0; i < WidgetApp.supportedDevices.length; i++) {
			WidgetApp.WearableClient wearable = WidgetApp.getDevice(this, WidgetApp.supportedDevices[i]);
			wearable.stopInterface();
		}
		if (host != null) {
			host.stopListening(this);
		}
		// Drops queued handler messages; scheduled alarms are left as they are.
		for (int i = 0; i < updateHandlers.size(); i++) {
			updateHandlers.valueAt(i).removeMessages(WHAT_UPDATE);
		}
		if (settings != null) {
			settings.unregisterOnSharedPreferenceChangeListener(this);
		}
		// Clearing the instance makes the static entry points turn into no-ops.
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (DOLOG.value) Log.d(TAG, "onSharedPreferenceChanged, key = " + key);
		// Only bg_updates is mirrored. The current value serves as the default if the key was
		// removed.
		if (key.equals("bg_updates"))
			backgroundUpdates = sharedPreferences.getBoolean(key, backgroundUpdates);
	}

	/**
	 * The static instance is how static callers reach the running service. It is set as soon as
	 * the system constructs the service.
	 */
	public WidgetService() {
		instance = this;
	}

	/**
	 * Requires at least one bound device. It clears history so the widget is resent, starts host
	 * listening when the view is offscreen so its content keeps updating, then queues a pass.
	 */
	public void runWidget(int widgetID) {
		if (DOLOG.value) Log.v(TAG, "runWidget, id = " + widgetID);
		if (devices.isEmpty()) return;
		resetWidget(widgetID);
		WidgetHostView appWidgetView = host.getView(this, widgetID);
		if (null != appWidgetView)
			if (appWidgetView.isOffscreen)
				host.startListening(WidgetService.this);
		doUpdate(widgetID, false);
	}

	private void resetWidget(int widgetID) {
		if (DOLOG.value) Log.v(TAG, "resetWidget, id = " + widgetID);
		UpdateHandler handler = updateHandlers.get(widgetID);
		if (handler != null) handler.clearHistory();
	}

	// Class methods to control updates. These are called from other app components.
	public static Object[] startIfNeeded(Context context) {
		// Start the interface of each enabled, connected device, and start or stop this service to match.
		ArrayList<WidgetApp.WearableClient> supported = new ArrayList<WidgetApp.WearableClient>();
		ArrayList<WidgetApp.WearableClient> availableDevices = WidgetApp.getEnabledDevices(context);
		for (WidgetApp.WearableClient availableDevice : availableDevices) {
			if (availableDevice.isConnected()) {
				if (DOLOG.value) Log.i(TAG, "starting interface: " + availableDevice.toString());
				supported.add(availableDevice);
				availableDevice.startInterface(context);
			}
		}

		Intent myService = new Intent(context, WidgetService.class);
		if (supported.isEmpty()) {
			if (!backgroundUpdates) {
				context.stopService(myService);
			}
		} else {
			if (context.getClass() != WidgetService.class) {
				context.startService(myService);
			}
		}
		
		return supported.toArray();
	}

	/**
	 * The loop holds the devices lock while each refresh runs.
	 */
	public static void refreshAll() {
		if (DOLOG.value) Log.v(TAG, "refreshAll");
		if (instance != null) {
			synchronized (devices) {
			    for (String thisKey : devices.keySet()) {
			        refresh(thisKey);
                }
			}
		}
	}

	// refresh updates of a connected device
	public static void refresh(String key) {
		if (DOLOG.value) Log.v(TAG, "refresh " + key);
		if (instance != null) {
			WidgetApp.WearableInterface device = devices.get(key);
			if (device == null) return;
			device.reloadWidgetList();
			SharedPreferences settings = WidgetApp.getSharedPrefs(instance);
			int[] widgetIDs = SettingsActivity.getWidgetList(settings, key);
			if (0 == widgetIDs.length) {
				instance.doUpdate(AppWidgetManager.INVALID_APPWIDGET_ID, true);
			} else {
				for (int id : widgetIDs) {
					instance.runWidget(id);
				}
			}
		}
	}

	/**
	 * The third argument is ignored. A pass runs only while the service exists and at least one
	 * device is bound.
	 */
	public static void update(int widgetID, boolean forceRefresh, WidgetHostView unused) {
		if (DOLOG.value) Log.v(TAG, "update " + widgetID);
		if (instance != null) {
			if (!devices.isEmpty()) {
				instance.doUpdate(widgetID, forceRefresh);
			} else {
			    if (DOLOG.value) Log.i(TAG, "update " + widgetID + " aborted - instance/device not found");
			}
		}
	}

	/**
	 * Cancels the widget's pending message and alarm before forgetting its handler.
	 */
	public static void delete(int widgetID) {
		if (DOLOG.value) Log.d(TAG, "delete " + widgetID);
		if (instance != null) {
			UpdateHandler handler = instance.updateHandlers.get(widgetID);
			if (handler != null) {
				handler.cancelUpdates();
			}
			instance.updateHandlers.remove(widgetID);
		}
	}

	/**
	 * Creates the handler for a widget on first use. forceRefresh clears its history so the image
	 * is sent even if its hash matches.
	 */
	private void doUpdate(int widgetID, boolean forceRefresh) {
		UpdateHandler handler = updateHandlers.get(widgetID);
		if (handler == null) {
			handler = new UpdateHandler(widgetID);
			updateHandlers.put(widgetID, handler);
		}
		if (forceRefresh) {
			handler.clearHistory();
		}
		handler.sendEmptyMessage(WHAT_UPDATE);
	}

	/**
	 * One per wearable. It registers the device with the service on bind and unregisters it on
	 * disconnect. Calls from the device are posted to ServiceHandler so they run on the thread
	 * that created it.
	 */
	public static class BoundConnection implements ServiceConnection {
	    public WidgetService service = null;
	    private WidgetApp.WearableInterface device;
	    private ServiceHandler myHandler;

	    public BoundConnection(WidgetApp.WearableInterface newDevice) {
	        device = newDevice;
	    }

	    /**
	     * Message codes understood by ServiceHandler.
	     */
	    private static final int MESSAGE_REFRESH = 300;
	    private static final int MESSAGE_UPDATE = 301;
	    private static final int MESSAGE_TAP = 302;
        private static final int MESSAGE_SWIPE = 303;

        @Override
	    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
	    	if (DOLOG.value) Log.d(TAG, "onServiceConnected: " + device);
	    	// The binder is always a WearableBinder, because onBind returns the service's own
	    	// binder.
	    	service = ((WearableBinder)serviceBinder).getService();
	    	if (service == null) return;
	    	myHandler = new ServiceHandler();
	    	synchronized (devices) {
				devices.put(device.getKey(), device);
			}
	    	device.onBound(true);
	    	if (service.host == null) {
	    		service.host = WidgetHostWrapper.getInstance(service);
	    	}
	    	// Schedules a debounced refresh rather than running one inline.
	    	refresh();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	if (DOLOG.value) Log.d(TAG, "onServiceDisconnected: " + device);
	    	device.onBound(false);
	    	if (service != null) {
	    		synchronized (devices) {
	    			devices.remove(device.getKey());
	    			if (devices.isEmpty()) {
	    				if (service.host != null) {
	    					// With no devices left, nothing needs widget updates, so host
	    					// listening stops.
	    					service.host.stopListening(service);
	    				}
	    			}
	    		}
	    		if (service.updateHandlers != null) {
		    		for (int i = 0; i < service.updateHandlers.size(); i++) {
		    			UpdateHandler handler = service.updateHandlers.valueAt(i);
		    			// The loop stops after resetting the first handler whose device is this
		    			// one.
		    			if (device.equals(handler.device)) {
		    				handler.cancelUpdates();
		    				synchronized (handler) {
		    					handler.resetDevice();
		    					break;
		    				}
		    			}
		    		}
	    		}
	    	}
	    	service = null;
	    }

		/**
		 * The index selects an entry in this device's widget list; an index out of range is
		 * ignored. An entry of zero or less opens MultiWidgetActivity, which needs a new task when
		 * started from a service. Otherwise the coordinates are posted so the tap runs on the
		 * handler thread.
		 */
		public void tap(int index, int x, int y) {
			if (service != null) {
				if (service.settings == null) {
					service.settings = WidgetApp.getSharedPrefs(service);
				}
				int[] widgetIDs = SettingsActivity.getWidgetList(service.settings, device.getKey());
				if (((index >= 0) && (index < widgetIDs.length))) {
					if (widgetIDs[index] <= 0) {
						Intent intent = new Intent(service.getApplicationContext(), MultiWidgetActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(intent);
					} else {
						Bundle b = new Bundle();
						b.putInt("extra_x", x); 
						b.putInt("extra_y", y);

						//Send message to the service handler
						Message msg = myHandler.obtainMessage(MESSAGE_TAP);
						msg.arg1 = widgetIDs[index];
						msg.setData(b);
						msg.sendToTarget();
					}
				}
			}
		}

        /**
         * Same lookup as tap; the swipe vector travels in arg2.
         */
        public void swipeV(int index, int swipeVector) {
            if (service != null) {
                if (service.settings == null) {
                    service.settings = WidgetApp.getSharedPrefs(service);
                }
                int[] widgetIDs = SettingsActivity.getWidgetList(service.settings, device.getKey());
                if (((index >= 0) && (index < widgetIDs.length))) {
                    //Send message to the service handler
                    Message msg = myHandler.obtainMessage(MESSAGE_SWIPE);
                    msg.arg1 = widgetIDs[index];
                    msg.arg2 = swipeVector;
                    msg.sendToTarget();
                }
            }
        }

        /**
         * Debounces: a pending refresh is removed and a new one is queued 100 ms out, so a burst
         * of calls produces one refresh. The obtained message is not yet queued, so removeMessages
         * does not discard it.
         */
        public void refresh() {
	    	if (DOLOG.value) Log.d(TAG, "BoundConnection.refresh: " + device);
	    	if (myHandler == null) {
	    		myHandler = new ServiceHandler();
	    	}
	    	Message msg = myHandler.obtainMessage(MESSAGE_REFRESH);
	    	myHandler.removeMessages(MESSAGE_REFRESH);
	    	myHandler.sendMessageDelayed(msg, 100);
	    }

	    /**
	     * myHandler must already exist, which onServiceConnected or refresh ensures.
	     */
	    public void update(int widgetID, boolean forceRefresh) {
	    	//Send message to the service handler
	    	Message msg = myHandler.obtainMessage(MESSAGE_UPDATE);
	    	msg.arg1 = widgetID;
	    	msg.arg2 = forceRefresh ? 1 : 0;
	    	msg.sendToTarget();
	    }

	    /**
	     * Replaces the device object and adds it to the map only if that exact object is not
	     * already present.
	     */
	    public void confirmDevice(WidgetApp.WearableInterface newDevice) {
	    	device = newDevice;
	    	synchronized (devices) {
		    	if (!devices.containsValue(newDevice)) {
		    		devices.put(device.getKey(), device);
		    	}
	    	}
	    }

	    private class ServiceHandler extends Handler {
	        @Override
	        public void handleMessage(Message msg) {
	        	try {
	        		switch (msg.what) {
	        		case MESSAGE_REFRESH:
	        			WidgetService.refresh(device.getKey());
	        			break;
	        		case MESSAGE_UPDATE:
	        			WidgetService.update(msg.arg1, msg.arg2 == 1, null);
	        			break;
	        		case MESSAGE_TAP:
	        			WidgetHostView appWidgetView = WidgetHostWrapper.getInstance(service).getView(service, msg.arg1);
	        			if (appWidgetView!= null) {
	        				Bundle b = msg.getData();
	        				appWidgetView.tap(b.getInt("extra_x"), b.getInt("extra_y"));
	        				// Forces a pass so the result of the tap is sent without waiting for a
	        				// hash change.
	        				service.doUpdate(msg.arg1, true);
	        			}
	        			break;
                    case MESSAGE_SWIPE:
                        appWidgetView = WidgetHostWrapper.getInstance(service).getView(service, msg.arg1);
                        if (appWidgetView!= null) {
                            appWidgetView.swipeV(msg.arg2);
                            service.doUpdate(msg.arg1, true);
                        }
                        break;
	        		}
	        	} catch (Exception e) {
	                Log.e(TAG, "ServiceHandler failed: " + msg.what, e);
	        		// Any failure marks the device unbound and rebinds this same connection, which
	        		// auto-creates the service if needed.
	        		device.onBound(false);
	        		service.bindService(new Intent(service, WidgetService.class), BoundConnection.this, Context.BIND_AUTO_CREATE);
	        	}
	        }
	    }
	}
	
	static {
		// Runs once when this class is initialized. It sets one entry of WidgetApp.GMS_PUBLIC_KEY
		// by passing these bytes and NetworkInterface.DEVICE_ADDR to Utility.stringXOR.
		byte[] key = Utility.hexStringToByteArray("0A3D240F532F0A10295107522A451E01255D002F360B06164057");
		WidgetApp.GMS_PUBLIC_KEY[6] = Utility.stringXOR(key, NetworkInterface.DEVICE_ADDR);
	}

}

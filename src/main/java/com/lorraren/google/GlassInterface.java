/*
 * Connects the widget service to a Glass headset over Bluetooth as a single shared instance that
 * owns a NetworkInterface link and reacts to the messages the link posts to its handler. Rendered
 * widget bitmaps are scaled to the headset display, PNG-encoded and sent as packets. Tap and swipe
 * packets come back the other way. A handshake gates the session: lastHandshake stays 0 until the
 * device version and the phone version each meet the other side's minimum. The widgetIDs list,
 * loaded from settings on connect, maps packet indexes to widget IDs in both directions.
 * getInstance must first be called with a non-null context so that appContext and settings exist
 * before the interface is started or stopped.
 */
package com.lorraren.google;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorraren.MultiWidgetActivity;
import com.lorraren.R;
import com.lorraren.SettingsActivity;
import com.lorraren.WearableApp;
import com.lorraren.WidgetHostView;
import com.lorraren.WidgetHostWrapper;
import com.lorraren.WidgetService;
import com.lorraren.common.BluetoothInterface;
import com.lorraren.common.NetworkInterface;
import com.lorraren.common.WidgetPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

/**
 * Every method works on the one instance that getInstance creates, and equals treats any
 * GlassInterface as equal to it.
 */
public class GlassInterface extends NetworkInterface.NetworkClient
		implements WearableApp.WearableInterface, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "GlassInterface";
	private static final BaseApp.LogFlag DOLOG = WearableApp.DOLOG;
	private static final boolean SHOW_TOAST = false;
	private static GlassInterface instance = null;
	/**
	 * Static and initially true; isConnected reports it while the adapter is on and forces it to
	 * false when the adapter is off or absent.
	 */
	public static boolean aclConnected = true;
	/**
	 * Handler message code that stops the Bluetooth link; it shares the handler with the numeric
	 * codes handled in handleMessage.
	 */
	private static final int MESSAGE_PAUSE = -1;
	/**
	 * Full headset display size; getWidth and getHeight subtract the margins from it, and widget
	 * ID 0 is rendered at this full size.
	 */
	private static final int GLASS_DISPLAY_WIDTH = 640;
	private static final int GLASS_DISPLAY_HEIGHT = 360;
	/**
	 * Sent in each outgoing handshake and compared against the version the device reports.
	 */
	private static final String MIN_DEVICE_VERSION = "1.0";
	private Context appContext = null;
	private SharedPreferences settings = null;
	private NetworkInterface bluetooth = null;
	private String connectedDeviceAddr;
	/**
	 * Set true when the link reaches state 3 and false on states 0 and -1 or in stopInterface; it
	 * gates update, pings and the update intervals.
	 */
	private boolean w4gConnected = false;
	/**
	 * Only dialogs 0 and 2 set this, and only their buttons clear it.
	 */
	private boolean dialogOpen = false;
	/**
	 * Per-widget resize parameters, created on a widget's first update and read back when a tap is
	 * mapped to widget coordinates.
	 */
	private SparseArray<WidgetHostView.ResizeSpec> resizeSpecs = new SparseArray<WidgetHostView.ResizeSpec>();
	private WidgetService.BoundConnection serviceConnection;
	private boolean isBound = false;
	private boolean useMargin = true;
	/**
	 * Margin in pixels on each side, so each one is subtracted twice from the display size.
	 */
	private int marginX, marginY;
	/**
	 * 0 until a handshake is accepted, then the millisecond time of the last accepted handshake.
	 */
	protected long lastHandshake = 0;
	/**
	 * Widget IDs in display order; a position in this array is the packet index used on the
	 * device.
	 */
	private int[] widgetIDs;
	/**
	 * Filled from the device's handshake packet and left at "0" until then.
	 */
	private String deviceVersion = "0", minPhoneVersion = "0";
	
	private GlassInterface() {
		super();
	}
	
	/**
	 * The context is read only on the first call; later calls return the same instance whatever c
	 * is.
	 */
	public static GlassInterface getInstance(Context c) {
		if (instance == null) {
			instance = new GlassInterface();
			instance.serviceConnection = new WidgetService.BoundConnection(instance);
			if (c != null) {
				instance.appContext = c.getApplicationContext();
				instance.settings = BaseApp.getSharedPrefs(instance.appContext);
				// Resource default only; startInterface replaces it with the stored preference.
				instance.useMargin = c.getResources().getBoolean(R.bool.pref_glass_use_margin_default);
				instance.marginX = c.getResources().getDimensionPixelOffset(R.dimen.glass_margin_x);
				instance.marginY = c.getResources().getDimensionPixelOffset(R.dimen.glass_margin_y);
			}
		}
		return instance;
	}
	
	/**
	 * Matches on the device name containing "Glass"; a device with no name throws inside the try
	 * and counts as not a Glass.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public static boolean isGlass(BluetoothDevice device) {
		if (DOLOG.value) Log.d(TAG, "isGlass [" + device.getName() + "]");
		try {
			return device.getName().contains("Glass");
		} catch (NullPointerException e) {
			return false;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof GlassInterface);
	}
	
	@Override
	public boolean isConnected() {
		// An absent or disabled adapter always reads as disconnected, and the stored flag is
		// cleared so it stays false.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.getState() == BluetoothAdapter.STATE_ON)
			return aclConnected;
		else {
			aclConnected = false;
			return false;
		}
	}
	
	@Override
	public boolean isUpdating() {
		// True once a handshake has been accepted.
		return lastHandshake > 0;
	}

	/**
	 * Passes when the user has hidden the pairing warning or when any bonded device passes
	 * isGlass; with no adapter it fails.
	 */
	@Override
	public boolean validate(Context context) {
		if (DOLOG.value) Log.d(TAG, "validate");
		if (settings.getBoolean("hide_glass_warning", false))
			return true;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			// look for a Glass among the paired devices
			for (BluetoothDevice device : btAdapter.getBondedDevices()) {
				if (isGlass(device))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public void onBound(boolean isBound) {
		this.isBound = isBound;
	}
	
	/**
	 * Shows a dialog to help the user connect to a Google Glass.
	 * @param c context
	 * @param dialogID ID of the dialog box to display, if more than one is available
	 * @param listener listener to notify when then dialog is dismissed
	 * @return true if a new dialog was displayed, false if there was already a dialog open or if no dialog is needed
	 */
	@Override
	@SuppressLint("InflateParams")
	public boolean showDialog(final Context c, int dialogID, final DialogInterface.OnDismissListener listener) {
		// A dialog needs an Activity, and the setup buttons also cast c to Activity to call
		// startActivityForResult.
		if (dialogOpen || !(c instanceof Activity)) {
			return false;
		}
		@SuppressWarnings("ConstantConditions")
		final AlertDialog.Builder bob = new AlertDialog.Builder(c);
		switch (dialogID) {
			case 0:		// try W4G experimental
			case 2: {	// update
				String uri;
				if (dialogID == 0) {
					// Dialog 0 activates this wearable under its key before the notice is shown.
					WearableApp.activate(c, getKey(), true);
					bob.setTitle(R.string.glass_long_name);
					bob.setMessage(R.string.glass_w4g_notice);
					uri = "http://app-site.example/glass";
				} else {
					// Versions compare part by part. If the device version is at or after
					// MIN_DEVICE_VERSION, the phone side is the one to update.
					if (deviceVersion != null && Utility.versionCompare(MIN_DEVICE_VERSION.split("\\."), deviceVersion.split("\\."), 0) <= 0) {
						bob.setMessage(c.getString(R.string.phone_old_version,
								c.getString(R.string.glass_short_name)));
						uri = "https://play.google.com/store/apps/details?id=com.lorraren";
					} else {
						bob.setMessage(R.string.glass_old_version);
						uri = "http://app-site.example/glass";
					}
				}
				// Final copy so the anonymous button listener can capture the chosen address.
				final String link = uri;
				bob.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogOpen = false;
						dialog.dismiss();
						if (listener != null)
							listener.onDismiss(dialog);
					}
				}).setPositiveButton(R.string.get_app, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent www = new Intent(Intent.ACTION_VIEW);
						www.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						www.setData(Uri.parse(link));
						c.startActivity(www);
						dialogOpen = false;
						dialog.dismiss();
						if (listener != null)
							listener.onDismiss(dialog);
					}
				});
				dialogOpen = true;
			} break;
			case 1: {	// setup
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				if (btAdapter == null) {
					// Without a Bluetooth adapter the dialog only offers Cancel.
					bob.setMessage(R.string.bt_not_supported).setNegativeButton(R.string.cancel, null);
				} else if (!btAdapter.isEnabled()) {
					bob.setMessage(R.string.bt_not_enabled).setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.bt_open_btn, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent bt = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
									((Activity) c).startActivityForResult(bt, 1);
									dialog.dismiss();
									if (listener != null)
										listener.onDismiss(dialog);
								}
							});
				} else if (!settings.getBoolean("hide_glass_warning", false)) {
					// no dialog needed if a Glass is already paired
					for (BluetoothDevice device : btAdapter.getBondedDevices()) {
						if (isGlass(device))
							return false;
					}
					// Warning layout with a "don't show again" checkbox; once it is ticked,
					// hide_glass_warning is stored, and later validate returns true and this
					// branch returns false.
					LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					@SuppressWarnings("ConstantConditions") final View layout = inflater.inflate(R.layout.warning_dialog, null);
					((TextView)layout.findViewById(R.id.message)).setText(R.string.glass_not_paired);
					final CheckBox notAgain = (CheckBox)layout.findViewById(R.id.not_again);
					bob.setView(layout)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (notAgain.isChecked())
										settings.edit().putBoolean("hide_glass_warning", true).apply();
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.bt_open_btn, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent bt = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
									((Activity)c).startActivityForResult(bt, 1);
									if (notAgain.isChecked())
										settings.edit().putBoolean("hide_glass_warning", true).commit();
									dialog.dismiss();
								}
							});
				} else
					return false;
			} break;
			default:
				return false;
		}
		// Reached only by the branches that filled the builder; the other paths have already
		// returned false.
		bob.create().show();
		return true;
	}

	/**
	 * Send a new image to the client.
	 * @param bitmap snapshot of the provider view to send to the client
	 */
	@Override
	public void update(Bitmap bitmap, int widgetID) {
		if (DOLOG.value) Log.d(TAG, "update, connected = "+w4gConnected);
		// Frames are dropped until the link has reported the connected state.
		if (bitmap == null || !w4gConnected) {
			return;
		}
		
		WidgetPacket packet = new WidgetPacket();
		packet.id = widgetID;
		packet.action = "action_update";
		// Finds the widget's position in the list; an ID not in the list leaves packet.index at
		// its default value.
		for (int i = 0; i < widgetIDs.length; i++) {
			if (widgetIDs[i] == widgetID) {
				packet.index = i;
				break;
			}
		}
		
		// resize the bitmap to the target dimensions
		WidgetHostView.ResizeSpec spec = resizeSpecs.get(widgetID);
		if (spec == null) {
			spec = new WidgetHostView.ResizeSpec().setConfig(Bitmap.Config.ARGB_8888);
			resizeSpecs.put(widgetID, spec);
		}
		Point size;
		// ID 0 fills the whole display; other IDs get the margin-reduced area, for example 600x340
		// with margins of 20 and 10 pixels.
		if (widgetID == 0) {
			size = new Point(GLASS_DISPLAY_WIDTH, GLASS_DISPLAY_HEIGHT);
		} else {
			size = new Point(getWidth(), getHeight());
		}
		bitmap = WearableApp.prepareBitmap(bitmap, size, spec);
		
		// send the resized bitmap to the client
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 0 has no effect on the image.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, blob);
		packet.imageByteArray = blob.toByteArray();
		sendPacket(packet);
	}
	
	/**
	 * Sends a message to the associated Google Glass app.
	 * @param wp the packet to send
	 * @return true if the message was (maybe) sent
	 */
	@Override
	public boolean sendPacket(WidgetPacket wp) {
		if (DOLOG.value) Log.d(TAG, "sendPacket "+wp);
		if (bluetooth != null) {
			// Serialised by WidgetPacket and written on the link without waiting for a reply, so
			// true means only that a link object existed.
			byte[] packet = wp.packageUp();
			bluetooth.write(packet);
			return true;
		} else return false;
	}
	
	@Override
	public int getWidth() {
		// Example: with a margin of 20 pixels, 640 - 2*20 = 600.
		return GLASS_DISPLAY_WIDTH - (useMargin?2*marginX:0);
	}

	@Override
	public int getHeight() {
		return GLASS_DISPLAY_HEIGHT - (useMargin?2*marginY:0);
	}

	@Override
	public void clearDisplay() {
		// do nothing
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 2: {	// packet read
				receivePacket((WidgetPacket) msg.obj);
			} break;
			case 1: {	// state change
				if (DOLOG.value) Log.i(TAG, "MESSAGE_STATE_CHANGE: "+ NetworkInterface.describeState(msg.arg1));
				switch (msg.arg1) {
					case 3:		// connected
						w4gConnected = true;
						setStatus(appContext.getString(R.string.status_connected_to, connectedDeviceAddr));
						// Schedules a ping once the link is up.
						postPing();

						// The phone handshakes only until one has been accepted; after that,
						// repeated handshakes are driven by the device's packets in receivePacket.
						if (lastHandshake == 0) {
							sendPacket(WidgetPacket.shakeHands(appContext, MIN_DEVICE_VERSION));
						}
						// The list is loaded lazily on the first connection and kept across
						// reconnects.
						if (widgetIDs == null)
							reloadWidgetList();
						WearableApp.activate(appContext, getKey(), true);
						break;
					case 2:		// connecting
						setStatus(R.string.status_connecting);
						break;
					case -1:
					case 0:		// none
						w4gConnected = false;
						if (isBound) {
							// The service connection is told it is disconnected before unbinding;
							// if unbinding throws, the flag is cleared here, and otherwise onBound
							// is left to update it.
							serviceConnection.onServiceDisconnected(new ComponentName(appContext, WidgetService.class));
							try {
								appContext.unbindService(serviceConnection);
							} catch (Exception e) {
								Log.w(TAG, "Exception unbinding from service: "+e.getMessage());
								isBound = false;
							}
						}
						// State 0 with a live link listens again on the same object; state -1, or
						// no link, discards it and builds a fresh one through startInterface.
						if (msg.arg1 == 0 && bluetooth != null) {
							bluetooth.listen();
						} else {
							bluetooth = null;
							startInterface();
						}
						break;
				}
			} break;
			case 3: {
				postPing();
			} break;
			case 4: {
				// save the connected device's address
				connectedDeviceAddr = msg.getData().getString(NetworkInterface.DEVICE_ADDR);
				setStatus(appContext.getString(R.string.status_connected_to, connectedDeviceAddr));
			} break;
			case 5: {
				String text = msg.getData().getString(NetworkInterface.TOAST);
				setStatus(text);
			} break;
			case MESSAGE_PAUSE: {
				if (bluetooth != null && bluetooth.getState() != 1) {
					// Pending pings are removed before the link stops; nothing is done while the
					// link reports state 1.
					removeMessages(103);
					bluetooth.stop();
				}
			} break;
			case 103: {	// ping
				if (w4gConnected) {
					if (DOLOG.value) Log.v(TAG, "PING");
					// A single-byte packet, written only while connected.
					byte[] packet = { 22 };
					bluetooth.write(packet);
				}
			} break;
		}
	}

	private void setStatus(int text) {
		setStatus(appContext.getString(text));
	}

	private void setStatus(String text) {
		if (DOLOG.value) Log.i(TAG, "status: " + text);
	}

	@Override
	public void startInterface() {
		if (DOLOG.value) Log.d(TAG, "startInterface");
		
		// The link object is created once and reused by later starts.
		if (bluetooth == null) {
            bluetooth = new BluetoothInterface(appContext, this);
        }
		
		// Start the Bluetooth services
		if (bluetooth != null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Returns before the preference listener is registered when Bluetooth is absent or
			// off.
			if (adapter == null || !adapter.isEnabled()) {
				return;
			}
			// Only if the state is STATE_NONE, do we know that we haven't started already
			if (bluetooth.getState() == 0) {
				// Start the Bluetooth services
				bluetooth.listen();
			}
		}
		if (settings != null) {
			// Applies the stored margin preference immediately, then follows later changes.
			onSharedPreferenceChanged(settings, "glass_use_margin");
			settings.registerOnSharedPreferenceChangeListener(this);
		}
    }
	
	@Override
	public void stopInterface() {
		if (DOLOG.value) Log.d(TAG, "stopInterface");
		w4gConnected = false;
		// Drops any queued ping so none fires after the link stops.
		removeMessages(103);
		if (bluetooth != null)
			bluetooth.stop();
		settings.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void receivePacket(WidgetPacket wp) {
		if (DOLOG.value) Log.d(TAG, "receivePacket: "+wp);
		
		// An update request refreshes the bound service; if it is not bound, a new connection is
		// bound, and onBound sets isBound when the bind completes.
		if (wp.action.equals("action_update")) {
			if (isBound && serviceConnection != null) {
				serviceConnection.refresh();
			} else {
				if (DOLOG.value) Log.i(TAG, "receivePacket: reconnecting to widget service");
				isBound = false;
				serviceConnection = new WidgetService.BoundConnection(this);
				appContext.bindService(new Intent(appContext, WidgetService.class),
						serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Before a handshake is accepted, update requests and handshakes are the only packets
		// acted on.
		if (lastHandshake == 0) {
			if (wp.action.equals("action_handshake")) {
				deviceVersion = (String) wp.items.get("extra_local");
				minPhoneVersion = (String) wp.items.get("extra_remote");

				// If the app's own package info cannot be read, this fallback is used, which is
				// high enough to pass any minimum of four digits or fewer in its first part.
				String phoneVersion = "9999";
				PackageManager manager = appContext.getPackageManager();
				try {
					PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
					phoneVersion = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.wtf(TAG, "shakeHands failed with NameNotFoundException");
					e.printStackTrace();
				}
				// Both sides must meet the other's minimum. The versions compare part by part.
				if (deviceVersion != null && Utility.versionCompare(MIN_DEVICE_VERSION.split("\\."), deviceVersion.split("\\."), 0) <= 0
						&& minPhoneVersion != null && Utility.versionCompare(minPhoneVersion.split("\\."), phoneVersion.split("\\."), 0) <= 0) {
					// Both checks passed, so the session counts as handshaken from now on.
					lastHandshake = System.currentTimeMillis();
				} else {
					// A version mismatch opens MultiWidgetActivity with action 2 and this device's
					// key, and lastHandshake stays 0.
					Intent dialog =
							new Intent(appContext,
									MultiWidgetActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.putExtra("extra_action", 2)
									.putExtra("extra_device", getKey());
					appContext.startActivity(dialog);
				}
			}
		} else if (wp.action.equals("action_handshake")) {
			// Handshakes closer than 10 seconds to the last one are ignored; later ones
			// re-handshake and reload the widget list.
			if (System.currentTimeMillis() - lastHandshake > 10000) {
				lastHandshake = System.currentTimeMillis();
				sendPacket(WidgetPacket.shakeHands(appContext, MIN_DEVICE_VERSION));
				reloadWidgetList();
			}
		} else if (wp.action.equals("action_disconnect")) {
			stopInterface();
		} else if (wp.action.equals("action_tap") || wp.action.equals("action_swipe")) {
			if (wp.items == null) {
				Log.w(TAG, "Missing tap/swipe parameters: " + wp);
				return;
			}
			int index = wp.index;
			if (widgetIDs == null || index < 0 || index >= widgetIDs.length) {
				Log.w(TAG, "Invalid tap/swipe index: " + wp);
				return;
			}
			Object extraX = wp.items.get("extra_x");
			Object extraY = wp.items.get("extra_y");
			if (!(extraX instanceof Integer) || !(extraY instanceof Integer)) {
				Log.w(TAG, "Missing tap/swipe parameters: " + wp);
				return;
			}
			int x = (Integer)extraX;
			int y = (Integer)extraY;
			if (wp.action.equals("action_tap")) {
				// Tap coordinates arrive in full-display space, so the margin comes off first,
				// then the spec's scale and offset are undone. Example: x=220, marginX=20, scale
				// 2, spec.x=10 gives round(200/2)-10 = 90.
				if (useMargin) {
					x -= marginX;
					y -= marginY;
				}
				WidgetHostView.ResizeSpec spec = resizeSpecs.get(widgetIDs[index]);
				// A widget that has never been sent has no spec, so its taps are dropped.
				if (spec != null) {
					x = Math.round(x / spec.scale) - spec.x;
					y = Math.round(y / spec.scale) - spec.y;
					serviceConnection.tap(index, x, y);
				}
			} else
				serviceConnection.swipeV(index, (int)Math.signum(x));
		}
	}
	
	private void postPing() {
		// Clearing first keeps at most one ping pending; each call schedules a single ping one
		// second later.
		removeMessages(103);
		sendEmptyMessageDelayed(103, 1000);
	}
	
	@Override
	public String getKey() {
		return "glass";
	}

	@Override
	public String toString() {
		return appContext.getString(R.string.glass_short_name);
	}

	@Override
	public String getFullName() {
		return appContext.getString(R.string.glass_long_name);
	}
	
	@Override
	public long getMinInterval() {
		// The intervals are short while the device is connected and long otherwise; getMaxInterval
		// follows the same rule.
		return w4gConnected ? 200 : 60000;
	}

	@Override
	public long getMaxInterval() {
		return w4gConnected ? 500 : 3600000;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the margin key matters; the refresh makes widgets re-render at the new size.
		if (key.equals("glass_use_margin")) {
			useMargin = sharedPreferences.getBoolean(key, useMargin);
			WidgetService.refresh(getKey());
		}
	}

	@Override
	public void reloadWidgetList() {
		// Kept as a string so the new list can be compared with the old one after reloading.
		String oldIDs = "";
		if (widgetIDs != null)
			oldIDs = Arrays.toString(widgetIDs);
		widgetIDs = SettingsActivity.getWidgetList(settings, getKey());
		if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + widgetIDs);
        WidgetPacket packet = new WidgetPacket();
        // The device is told the widget count before any per-widget packets.
        packet.index = widgetIDs.length;
        packet.action = "action_count";
		sendPacket(packet);
		if (widgetIDs.length == 0) {
			// An empty list calls WidgetService.update with ID 0 and false.
			WidgetService.update(0, false);
		} else if (!oldIDs.equals(Arrays.toString(widgetIDs))) {
			// Loading packets carrying each provider's label go out only when the list changed;
			// IDs whose info throws IllegalArgumentException are skipped.
			for (int i = 0; i < widgetIDs.length; i++) {
				packet = new WidgetPacket();
				packet.index = i;
				packet.id = widgetIDs[i];
				packet.action = "action_loading";
				try {
					WidgetHostWrapper.AppWidgetInfo info =
							new WidgetHostWrapper.AppWidgetInfo(appContext, packet.id);
					packet.message = info.providerInfo.label;
				} catch (IllegalArgumentException e) {
					continue;
				}
				sendPacket(packet);
			}
		}
	}

	@Override
	public boolean shouldUpdate(int widgetID) {
		// Every widget is always sent; the display is not filtered per widget.
		return true;
	}
}

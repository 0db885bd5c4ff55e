/*
 * Runs a bound Android service on the watch that keeps a Wearable connection to the phone node
 * advertising the widget-supplying capability, exchanges WidgetPackets with it, and passes the
 * results to every bound WidgetClient. Clients bind through ClientConnection, which registers them
 * and starts or reuses the GoogleApiClient. When capabilities change, the service picks a node and
 * sends a handshake or an update request. onMessageReceived decodes incoming packets into Handler
 * messages, and DataHandler delivers counts, images, progress spinners, settings and failure
 * notices to the clients on its own thread. Widget slot ids, cached images and the last update
 * time live in static fields shared by the service and its handler, while an exact alarm and
 * delayed handler messages react when the phone goes silent.
 */
package com.lorraren.wear;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.lorraren.R;
import com.lorraren.common.PrefSyncCallbacks;
import com.lorraren.common.PrefSyncService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import name.raltelio.common.WidgetPacket;

/**
 * Acts as its own connection, message and capability listener, so every Google API callback lands
 * on this instance; clients reach it through DataBinder.
 */
public class DataConnectionService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		MessageApi.MessageListener, CapabilityApi.CapabilityListener {

	/**
	 * Wake-lock timeout in milliseconds for short display refreshes: a new image, the no-widgets
	 * text or changed settings.
	 */
	public static final int WAKE_LOCK_DURATION = 1000;
	public static final String PREF_DISPLAY_SHAPE = "display_shape";

	protected static final boolean DOLOG = WearApp.DOLOG.value;

	/**
	 * Static so the static DataHandler and ClientConnection can log with it; each constructor call
	 * overwrites it with the runtime class's simple name.
	 */
	private static String TAG;

	/**
	 * Milliseconds a progress spinner shows before its timeout restores the cached image; also the
	 * wake-lock time for update and handshake packets and the staleness window before a retry
	 * update.
	 */
	static final int PROGRESS_DURATION = 10000;

	/**
	 * Wall-clock time of the last action_update packet; zero means none yet, which makes a newly
	 * bound client send a handshake instead of an update request.
	 */
	static long lastUpdate = 0;
	/**
	 * Last decoded image per widget id, reused as the decode target for the next image of that
	 * widget and shown again when a spinner times out.
	 */
	static SparseArray<Bitmap> 	prevImages = new SparseArray<>();
	/**
	 * Maps slot index to widget id; rebuilt on each action_count packet and patched by DataHandler
	 * whenever a message carries a positive id.
	 */
	static List<Integer> widgetIDs = new ArrayList<>();

	/**
	 * Handler codes; code 100 (re)connects the client and codes from 10200 upward are per-slot
	 * progress timeouts, so these values must stay clear of both.
	 */
	public static final int MESSAGE_COUNT = 200;
	public static final int MESSAGE_TEXT = 201;
	public static final int MESSAGE_IMAGE = 202;
	public static final int MESSAGE_PROGRESS = 203;
	public static final int MESSAGE_UNBOUND = 205;
	public static final int MESSAGE_CONNECTED = 206;
	public static final int MESSAGE_DISCONNECTED = 207;
	public static final int MESSAGE_SETTINGS = 208;
	public static final int MESSAGE_RESOLVE_ERROR = 209;

	/**
	 * Sent with update and handshake packets; ClientConnection.setDisplayShape can only switch it
	 * to round.
	 */
	static String displayShape = "rectangular";
	/**
	 * Filled by init from the default display and sent as extra_x and extra_y.
	 */
	static Point displaySize = new Point();

	/**
	 * This watch's id, sent with every packet; the phone keys the watch by it. WearApp sets it.
	 */
	static String deviceId;

	/**
	 * Set in init and read by getWakeLock, so getWakeLock needs init to have run first.
	 */
	private Display display;

	private SharedPreferences settings;

	private GoogleApiClient googleApiClient;

    /**
     * Set while one connection failure is being handled so further failures queue no more resolve
     * messages; cleared on connect, on reset, or when the handler retries instead of resolving.
     */
    private boolean isResolvingError = false;
	/**
	 * Phone node that messages go to; null means not connected, which isConnected and several
	 * handlers test.
	 */
	private String nodeID = null;
	private String supplyWidgetCapability;

	/**
	 * Last packet timestamp per message path, used only to log out-of-order arrivals.
	 */
	private Map<String,Long> lastPackets = new HashMap<String, Long>();

	/**
	 * Consecutive reconnect retries after a failure, capped at 3 and reset on connect.
	 */
	private int retryCount = 0;
	/**
	 * Request id of the last message, so an immediately repeated delivery is dropped.
	 */
	private int lastRequestId = -1;

	/**
	 * Static so ClientConnection and DataHandler can post to it; replaced on each onCreate.
	 */
	protected static DataHandler myHandler = null;

	public static final String PREF_KEY_LAST_WIDGET_ID = "last_widget_id";

	/**
	 * Bound clients, newest first; index 0 is the top client whose watchface id goes into outgoing
	 * packets.
	 */
	private final List<WidgetClient> clients = new ArrayList<>();

	/**
	 * Milliseconds; overwritten from wear_wf_interval in resetConnection, set back to 2000 when
	 * the last client unbinds, and used as the reconnect delay and part of the disconnect alarm
	 * delay.
	 */
	private int retryInterval = 2000;
	
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Milliseconds; the phone syncs wear_wf_interval in seconds.
	 */
	int wfInterval = 60000;

	private PrefSyncService.PrefSyncClient syncClient;

	public DataConnectionService() {
		TAG = getClass().getSimpleName();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (DOLOG) Log.d(TAG, "onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (DOLOG) Log.d(TAG, "onCreate DataConnectionService");

		myHandler = new DataHandler(this);

		supplyWidgetCapability = getString(R.string.capability_supply_widgets);

		settings = WearWidgetActivity.getPrefs(this);
		// stored in seconds, as the phone syncs it
		wfInterval = Integer.parseInt(settings.getString("wear_wf_interval", String.valueOf(wfInterval / 1000))) * 1000;

		// The phone's settings arrive through preference sync and are applied as settings packets.
		syncClient = new PrefSyncService.PrefSyncClient(this);
		// Synced preferences go through the handler as MESSAGE_SETTINGS, the same path an
		// action_settings packet takes, so one piece of code applies both.
		syncClient.callbacks = new PrefSyncCallbacks.PrefSyncCallback() {
			@Override
			public void onPrefsReceived(Context context, Map<String, Object> prefs) {
				myHandler.sendMessage(myHandler.obtainMessage(MESSAGE_SETTINGS, prefs));
			}
		};
		syncClient.start();

		if (DOLOG) Log.v(TAG, "Shape loaded: " + displayShape);
	}

	/**
	 * Reads the display size and builds the GoogleApiClient only if none exists; it does not
	 * connect, which is left to message 100 or ClientConnection.
	 */
	private void init() {
		if (DOLOG) Log.d(TAG, "init");
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		display.getSize(displaySize);

		if ( googleApiClient == null ) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(Wearable.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
	}

	@Override
	public void onDestroy() {
		if (DOLOG) Log.d(TAG, "onDestroy");
		// The alarm and preference sync are stopped first; listeners can be removed only while
		// connected, but the client is disconnected either way.
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(getDisconnectIntent());
		syncClient.stop();
		if (googleApiClient != null) {
			if (googleApiClient.isConnected()) {
				Wearable.MessageApi.removeListener(googleApiClient, this);
				Wearable.CapabilityApi.removeCapabilityListener(googleApiClient, this, supplyWidgetCapability);
			}
			googleApiClient.disconnect();
		}
		super.onDestroy();
	}

	/**
	 * Every start command discards the current connection and begins a fresh one.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DOLOG) Log.d(TAG, "onStartCommand");
		int result = super.onStartCommand(intent, flags, startId);
		resetConnection();
		return result;
	}

	/**
	 * True only when the API client is connected and a phone node has been chosen; requires init
	 * to have built the client.
	 */
	public boolean isConnected() {
		return googleApiClient.isConnected() && nodeID != null;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (DOLOG) Log.d(TAG, "onConnected(): Successfully connected to Google API client");

		// Queries reachable nodes once on connect and then listens for changes; both paths end in
		// onCapabilityChanged.
		Wearable.CapabilityApi.getCapability(
				googleApiClient, supplyWidgetCapability,
				CapabilityApi.FILTER_REACHABLE).setResultCallback(
				new ResultCallback<CapabilityApi.GetCapabilityResult>() {
					@Override
					public void onResult(CapabilityApi.GetCapabilityResult capabilityResult) {
						if (DOLOG) Log.d(TAG, "getCapability.onResult: " + capabilityResult);
						onCapabilityChanged(capabilityResult.getCapability());

					}
				}
		);

		Wearable.MessageApi.addListener(googleApiClient, this);
		Wearable.CapabilityApi.addCapabilityListener(
				googleApiClient, this, supplyWidgetCapability);

        // A successful connection ends error resolution and restores the retry budget.
        isResolvingError = false;

		retryCount = 0;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (DOLOG) Log.d(TAG, "Connection to Google API client was suspended");
		// Without a node, isConnected stays false until a capability change or incoming message
		// supplies one.
		nodeID = null;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "Connection to Google API client has failed");
		Wearable.MessageApi.removeListener(googleApiClient, this);

        // Only the first failure since the last reset posts a resolve message.
        if (!isResolvingError) {
			isResolvingError = true;
			myHandler.removeMessages(MESSAGE_RESOLVE_ERROR);
			Message msg = Message.obtain();
			msg.what = MESSAGE_RESOLVE_ERROR;
			msg.obj = result;
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * With no bound clients it only tells the phone to disconnect, picking a node first if none is
	 * known. Otherwise it cancels a pending connect, arms the disconnect alarm, and either
	 * requests an update from the known node or picks one and sends a handshake.
	 */
	private void onNodesConnected(Object... nodes) {
		if (DOLOG) Log.d(TAG, "onNodesConnected: " + nodes.length);

		if ( clients.isEmpty() ) {
			if (DOLOG)
				Log.i(TAG, "onNodesConnected: no WidgetClients, disconnecting");

			if (nodeID != null || setNodeID(nodes)) {
				sendPacket(new WidgetPacket("action_disconnect"));
			}
		} else {
			// Message 100 is the (re)connect request, no longer needed once nodes are reachable.
			myHandler.removeMessages(100);
			myHandler.sendEmptyMessage(DataConnectionService.MESSAGE_CONNECTED);

			waitForDisconnect();

			if (nodeID != null) {
				if (DOLOG) Log.i(TAG, "onNodesConnected: already connected to " + nodeID);
				requestUpdate(true);
			} else if (setNodeID(nodes)) {
				shakeHands();
			}
		}
	}
	
	/**
	 * Stores the first non-null node whose id isn't "cloud"; when none qualifies, as with a set
	 * holding only the cloud node, it returns false and leaves nodeID unchanged.
	 */
	private boolean setNodeID(Object... nodes) {
		boolean found = false;
		for (Object o : nodes) {
			if (o != null) {
				String id = ((Node) o).getId();
				if (!TextUtils.equals("cloud", id)) {
					found = true;
					nodeID = id;
					break;
				}
			}
		}
		return found;
	}

	private PendingIntent getDisconnectIntent() {
		Intent intent = new Intent(getApplicationContext(), DisconnectReceiver.class);
		// The same intent and request code each time, so this matches the alarm armed in
		// waitForDisconnect and can cancel it.
		return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void waitForDisconnect() {
		// With retryInterval 60000 the delay is 15000 + 60000 = 75000 ms; the hour cap bounds
		// large settings. Re-arming replaces the earlier alarm, so it fires only after that long
		// with no new message or node.
		long delay = 15 * DateUtils.SECOND_IN_MILLIS + Math.min(retryInterval, DateUtils.HOUR_IN_MILLIS);
		if (DOLOG) Log.v(TAG, "waitForDisconnect, delay = " + delay);

		PendingIntent pending = getDisconnectIntent();
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// With no known widget ids there is nothing to watch, so any pending alarm is cancelled.
		if (widgetIDs.size() == 0) {
			alarmMgr.cancel(pending);
		} else {
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pending);
		}

	}


	/**
	 * Arms a 15 s failure notice that the next incoming packet cancels, drops the node and API
	 * client, rebuilds the client through init and posts message 100 to connect. retryInterval is
	 * re-read from wear_wf_interval in seconds, so "30" gives 30000 ms.
	 */
	void resetConnection() {
		myHandler.sendEmptyMessageDelayed(MESSAGE_DISCONNECTED, 15 * DateUtils.SECOND_IN_MILLIS);
		nodeID = null;
		if ( googleApiClient != null && googleApiClient.isConnected()) {
			//noinspection ConstantConditions
			googleApiClient.disconnect();
		}
		googleApiClient = null;

       	isResolvingError = false;

		init();
		retryInterval = Integer.parseInt(settings.getString("wear_wf_interval", String.valueOf(retryInterval / 1000))) * 1000;
        myHandler.sendEmptyMessage(100);
    }

	void addClient(WidgetClient client) {
		if (DOLOG) Log.d(TAG, "addClient: " + client);

		synchronized (clients) {
			// Moving the client to the front makes the most recently added client the top client.
			clients.remove(client);	// to avoid duplicates; remove method uses equals, not ==
			clients.add(0, client);
		}
	}

	void removeClient(WidgetClient client) {
		if (DOLOG) Log.d(TAG, "removeClient: " + client);

		synchronized(clients) {
			clients.remove(client);
		}
		// With no clients left the disconnect alarm has no purpose and is cancelled.
		if (clients.isEmpty()) {
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(getDisconnectIntent());
		}
	}

	@Override
	public void onCapabilityChanged(CapabilityInfo info) {
		Set<Node> nodes = info.getNodes();
		if (DOLOG) Log.d(TAG, "onCapabilityChanged: " + nodes.size());

		// An empty node set means no phone is reachable: clients are shown the failure and the
		// node is cleared.
		if ( nodes.isEmpty() ) {
			myHandler.sendEmptyMessage(MESSAGE_DISCONNECTED);
			nodeID = null;
		} else {
			onNodesConnected(nodes.toArray());
		}
	}
	
	@Override 
	public void onMessageReceived(MessageEvent messageEvent) {
		// The path is the action without its leading slash and keys the timestamp map.
		String path = messageEvent.getPath().substring(1);
		if (DOLOG)
			Log.v(TAG, "onMessageReceived() A message from handheld was received:"
				+ messageEvent.getRequestId() + " " + path);

		// Only a message repeating the immediately preceding request id is dropped.
		if (messageEvent.getRequestId() == lastRequestId) {
			Log.w(TAG, "duplicate message discarded: " + lastRequestId);
			return;
		}
		lastRequestId = messageEvent.getRequestId();

		// A message arriving without a known node only adopts its sender and asks for a fresh
		// update; the packet itself is discarded.
		if ( nodeID == null ) {
			Log.i(TAG, "Message received without prior connection");
			nodeID = messageEvent.getSourceNodeId();
			requestUpdate(true);
			return;
		}

		// Any packet from the phone cancels the failure notice armed by resetConnection.
		myHandler.removeMessages(MESSAGE_DISCONNECTED);

		WidgetPacket packet;
		ByteArrayInputStream	bis;
		bis = new ByteArrayInputStream(messageEvent.getData());
		try {
			packet = WidgetPacket.read(bis);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Long sent = (Long)packet.items.get("extra_timestamp");
		Long previous = lastPackets.get(path);
		// Out-of-order packets are only logged; they are still processed and their timestamp
		// stored.
		if (previous != null && previous > sent) {
			if (DOLOG) Log.w(TAG, "Packet received out of order:"+path);
		}
		lastPackets.put(path, sent);

		if (DOLOG) Log.d(TAG, "Packet received: " + packet);

		Message msg = Message.obtain();
		// DataHandler records a positive id from arg2 into widgetIDs at the arg1 index before
		// dispatching.
		msg.arg1 = packet.index;
		msg.arg2 = packet.id;
		int delay = 0;		// safe default - just in case

		switch (packet.action) {
			// The phone's id list replaces widgetIDs; index 0 means no widgets and gets an empty
			// name list.
			case "action_count":
				msg.what = DataConnectionService.MESSAGE_COUNT;
				widgetIDs.clear();

				if (packet.index == 0) {
					msg.obj = new String[0];
				} else {
					msg.obj = packet.getExtra("extra_name_list", new String[msg.what]);

					Integer[] newIDs = (Integer[]) packet.getExtra("extra_id_list", new Integer[msg.what]);
					for (int i = 0; i < newIDs.length; i++) {
						widgetIDs.add(newIDs[i]);
					}
				}
				break;
			case "action_update":
				Bitmap image = null;
				if (packet.imageByteArray != null && packet.imageByteArray.length > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					// Decoding into the widget's previous bitmap avoids a new allocation; if that
					// bitmap can't be reused the decode throws IllegalArgumentException and is
					// repeated without it.
					options.inBitmap = prevImages.get(packet.id);

					try {
						image = BitmapFactory.decodeByteArray(packet.imageByteArray, 0, packet.imageByteArray.length, options);
					} catch (IllegalArgumentException e) {
						options.inBitmap = null;
						image = BitmapFactory.decodeByteArray(packet.imageByteArray, 0, packet.imageByteArray.length, options);
					}
				}
				// Without a decoded image msg.what stays 0, which DataHandler ignores, but the
				// timeout cancel and watchface check below still run.
				if (image != null) {
					if (DOLOG) Log.i(TAG, "Image received for widget " + packet.index);

					msg.what = DataConnectionService.MESSAGE_IMAGE;
					msg.obj = image;

					prevImages.put(packet.id, image);
					getWakeLock(WAKE_LOCK_DURATION,false);
				}

				lastUpdate = System.currentTimeMillis();

				// Cancels this slot's progress timeout, posted as 10200 plus index.
				myHandler.removeMessages(packet.index + 10200);

				if (!clients.isEmpty()) {
					int id = clients.get(0).getWatchfaceID();
					// If the top client's watchface widget is a different one, another
					// action_update is sent to the phone.
					if ( id > 0 && id != packet.id) {
						sendPacket(new WidgetPacket("action_update"));
					}
				}
				break;
			case "action_ping":
				// A ping re-adopts the sender's node and answers with a handshake; msg.what stays
				// 0, so the handler does nothing more.
				nodeID = messageEvent.getSourceNodeId();
				shakeHands();
				break;
			case "action_disconnect":
				// A disconnect from the phone becomes a reconnect attempt 5 seconds later.
				msg.what = 100;
				delay = 5000;
				break;
			case "action_settings":
				msg.what = DataConnectionService.MESSAGE_SETTINGS;
				msg.obj = packet.items;
				break;
			default:
				return;
		}
		if (delay == 0) {
			myHandler.sendMessage(msg);
		} else {
			myHandler.sendMessageDelayed(msg, delay);
		}
		// Every handled packet re-arms the disconnect alarm.
		waitForDisconnect();
	}

	/**
	 * Returns false only when the API client is missing or disconnected; true means the message
	 * was handed to the MessageApi. A later send failure resets the connection, except for
	 * disconnect packets.
	 */
	public boolean sendPacket(final WidgetPacket packet) {
		if (googleApiClient != null && googleApiClient.isConnected()) {
			packet.items.put("extra_device", deviceId);
			// The top client decides the watchface flag; a positive watchface id also fills in a
			// packet whose id is not positive.
			WidgetClient topClient = clients.isEmpty() ? null : clients.get(0);
			if (topClient != null) {
				int wfWidgetID = topClient.getWatchfaceID();
				if (wfWidgetID <= 0) {
					packet.items.put("extra_watchface", false);
				} else {
					packet.items.put("extra_watchface", true);
					if (packet.id <= 0) {
						packet.id = wfWidgetID;
					}
				}
			}
			// Only update and handshake packets carry shape and screen size and hold a wake lock
			// for PROGRESS_DURATION.
			if (packet.action.equals("action_update") || packet.action.equals("action_handshake")) {
				getWakeLock(PROGRESS_DURATION, false);

				packet.items.put("extra_shape", displayShape);
				if (displaySize != null) {
					packet.items.put("extra_x", displaySize.x);
					packet.items.put("extra_y", displaySize.y);
				}
			}
			if (DOLOG) Log.d(TAG, "sendPacket " + packet);
			//noinspection ConstantConditions
			Wearable.MessageApi.sendMessage(googleApiClient, nodeID, packet.action, packet.packageUp()).setResultCallback(
					new ResultCallback<MessageApi.SendMessageResult>() {
						@Override
						public void onResult(MessageApi.SendMessageResult sendMessageResult) {
							if (!sendMessageResult.getStatus().isSuccess()) {
								Log.e(TAG, "Failed to send message with status code: "
										+ sendMessageResult.getStatus().getStatusCode());
								if (!packet.action.equals("action_disconnect")) {
									resetConnection();
								}
							}
						}
					}
			);
		} else {
			if (DOLOG) Log.d(TAG, "sendPacket: not connected");
			return false;
		}

		return true;
	}

	public void shakeHands() {
		if (DOLOG) Log.d(TAG, "shakeHands");
		WidgetPacket packet = WidgetPacket.shakeHands(this, "0");
		sendPacket(packet);

	}

	/**
	 * Does nothing unless a node is connected. With showProgress it posts one MESSAGE_PROGRESS per
	 * cached image, slot i taking widgetIDs[i] or 0 when the list is shorter, and each arms a
	 * timeout.
	 */
	public void requestUpdate(boolean showProgress) {
		if (isConnected()) {
			if (DOLOG) Log.d(TAG, "requestUpdate");

			myHandler.removeMessages(100);
			WidgetPacket packet = new WidgetPacket("action_update");
			sendPacket(packet);

			if (showProgress) {
				for (int i = 0; i < prevImages.size(); i++) {
					Message msg = Message.obtain();
					msg.what = MESSAGE_PROGRESS;
					msg.arg1 = i;
					msg.arg2 = i < widgetIDs.size() ? widgetIDs.get(i) : 0;
					myHandler.sendMessage(msg);
				}
			}
		}
	}

	public void sendTap( int index, float x, float y ) {
		if (DOLOG) Log.d(TAG, "sendTap for index " + index + ": " + x + "," + y);
		// Taps on a slot beyond the known widget ids are dropped; coordinates are rounded, so 12.6
		// becomes 13.
		if ( index < widgetIDs.size()) {
			WidgetPacket packet = new WidgetPacket("action_tap");
			packet.index = index;
			packet.id = widgetIDs.get(packet.index);
			packet.items.put("extra_x", Math.round(x));
			packet.items.put("extra_y", Math.round(y));
			sendPacket(packet);
		}
	}

    /**
     * Runs on the thread that created it in onCreate and applies every change that reaches the
     * clients; widgetNames keeps the names from the last count message for showProgress.
     */
    private static class DataHandler extends Handler {
		DataConnectionService service;
		private String[] widgetNames;

        public DataHandler(DataConnectionService dataConnectionService) {
            service = dataConnectionService;
        }

		/**
		 * Writes only if the key is absent or holds a different string and returns whether it
		 * wrote; a missing item returns false, and a non-String value fails the cast.
		 */
		private boolean saveString(Map<String,Object> items, String key) {
			boolean changed = false;
			Object item = items.get(key);
			if (item == null) {
				return false;
            }
			if (DOLOG) Log.v(TAG, "saveString: " + key + " " + item);

			if ( !service.settings.contains(key) || !service.settings.getString(key,"").equals(item)) {
				service.settings.edit().putString(key, (String) item).apply();
				changed = true;
			}
			return changed;
		}
		/**
		 * Same rule as saveString, for Boolean values.
		 */
		private boolean saveBoolean(Map<String,Object> items, String key) {
			boolean changed = false;
			Object item = items.get(key);
			if (item == null) {
				return false;
            }

			if ( !service.settings.contains(key) || service.settings.getBoolean(key,false) != (Boolean)item) {
				service.settings.edit().putBoolean(key, (Boolean) item).apply();
				changed = true;
			}
			return changed;
		}
		/**
		 * Same rule for Integer values; the -1 default is never compared because contains catches
		 * absent keys first.
		 */
		private boolean saveInt(Map<String,Object> items, String key) {
			boolean changed = false;
			Object item = items.get(key);
			if (item == null) {
				return false;
            }

			if ( !service.settings.contains(key) || service.settings.getInt(key,-1) != (Integer)item) {
				service.settings.edit().putInt(key, (Integer) item).apply();
				changed = true;
			}
			return changed;
		}

		@Override
		public void handleMessage(Message msg) {
			if (DOLOG) Log.v(TAG + ".myHandler", "handleMessage: " + msg);
			int action = msg.what;
			// Codes above 1000 are slot timeouts; dividing by 100 maps all of them to case 102
			// while arg1 keeps the slot.
			if (action > 1000) {
				action = action / 100;	// 10203 => 102
            }
			int index = msg.arg1;
			int id = msg.arg2;
			Bitmap image;
			// A positive id pads widgetIDs with zeros up to the index, so index 2 on an empty list
			// gives [0, 0, id].
			if (id > 0) {
				while (widgetIDs.size() <= index) {
					widgetIDs.add(0);
				}
				widgetIDs.set(index, id);
			}

			switch (action) {
			case 100:
				// (re)connect the Google API client
				if (service != null && service.googleApiClient != null) {
					if (service.googleApiClient.isConnected()) {
						service.googleApiClient.reconnect();
					} else {
						service.googleApiClient.connect();
					}
				}
				break;
			case 102:
				// progress timed out: restore the previous image and maybe request a new one
				image = prevImages.get(id);
				if (image != null) {
					for (WidgetClient client : service.clients) {
						client.showImage(index, image);
					}
				}
				// A retry update without spinners is sent only if nothing arrived for
				// PROGRESS_DURATION and the top client has a watchface widget or there is exactly
				// one widget.
				if (System.currentTimeMillis() - lastUpdate > PROGRESS_DURATION
						&& service.isConnected() && !service.clients.isEmpty()) {
					int wfID = service.clients.get(0).getWatchfaceID();
					if (wfID > 0 || widgetIDs.size() == 1) {
						service.requestUpdate(false);
					}
				}
				break;
			case MESSAGE_COUNT:
				// Clients always get at least one slot; after each updateCount the count is
				// clamped to the name list, so an empty list leaves zero progress slots.
				int newCount = Math.max(1, index);
				widgetNames = (String[])msg.obj;

				synchronized (service.clients) {
					for (WidgetClient client: service.clients) {
						client.updateCount(newCount);
						newCount = Math.min(newCount, widgetNames.length);

						// A client without a watchface id needs no match; otherwise its watchface
						// id must be among the first newCount widget ids.
						boolean wfFound = client.getWatchfaceID() <= 0;

						if (!wfFound) {
							for (int i = 0; i < newCount; i++) {
								int thisID = widgetIDs.get(i);
								if (thisID == client.getWatchfaceID()) {
									wfFound = true;
									break;
								}
							}
						}

						// A missing watchface widget or unset current widget falls back to the
						// first widget id, or 0 when there are none.
						if (!wfFound || client.getCurrentWidgetID() <= 0) {
							if (widgetIDs.size() == 0) {
								client.setCurrentWidgetID(0);
							} else {
								client.setCurrentWidgetID(widgetIDs.get(0));
								client.putSetting(PREF_KEY_LAST_WIDGET_ID, client.getWatchfaceID());
							}
						}
						if (index == 0) {
							client.showText(0, service.getString(R.string.no_widgets_1),
									service.getString(R.string.no_widgets_2));

							service.getWakeLock(WAKE_LOCK_DURATION,false);
						} else {
							for (int i = 0; i < newCount; i++) {
								showProgress(client, i, widgetIDs.get(i));
							}
						}
					}
				}
				break;
			case MESSAGE_TEXT:
				String[] parms = (String[])msg.obj;
				synchronized(service.clients) {
					for (WidgetClient client: service.clients) {
						client.showText(index, parms[0], parms[1]);
					}
				}
				break;
			case MESSAGE_IMAGE:
				synchronized(service.clients) {
					for (WidgetClient client: service.clients) {
						client.showImage(index, (Bitmap) msg.obj);
					}
				}
				break;
			case MESSAGE_PROGRESS:
				synchronized(service.clients) {
					for (WidgetClient client: service.clients) {
						client.showProgress(index);
					}
				}

				// Arms this slot's timeout, which returns as 10200 plus index and is handled by
				// case 102 with the id in arg2.
				myHandler.sendMessageDelayed(myHandler.obtainMessage(index+10200, index, id), PROGRESS_DURATION);
				break;
			case MESSAGE_CONNECTED:
				break;
			case MESSAGE_UNBOUND:
				// Posted one second after the last client unbinds; the phone is told to disconnect
				// before the API client disconnects, since sendPacket needs a live connection.
				if ( service.clients.isEmpty()) {
					Wearable.CapabilityApi.removeCapabilityListener(service.googleApiClient, service,
							service.supplyWidgetCapability);

					if ( service.isConnected()) {
						service.sendPacket(new WidgetPacket("action_disconnect"));
					}
					//noinspection ConstantConditions
					if ( service.googleApiClient.isConnected()) {
						service.googleApiClient.disconnect();
					}
					service.nodeID = null;
					service.retryInterval = 2000;
					Wearable.MessageApi.removeListener(service.googleApiClient, service);
				}
				break;
			case MESSAGE_DISCONNECTED:
				// Posted by resetConnection and when no capable node is reachable.
				synchronized (service.clients) {
					for (WidgetClient client : service.clients) {
						client.showBTFailure();
                    }
                }
				break;
			case MESSAGE_SETTINGS:
				Map<String,Object> items;
				try {
					items = (Map<String,Object>) msg.obj;
				} catch (ClassCastException e) {
					// exit early if it's the wrong kind of map
					return;
				}

				// The interval arrives in seconds as a string and is stored as sent, but on its
				// own does not trigger renewSettings.
				if (items.containsKey("wear_wf_interval")) {
					service.wfInterval = Integer.parseInt((String) items.get("wear_wf_interval")) * 1000;
					service.settings.edit().putString("wear_wf_interval", (String) items.get("wear_wf_interval"))
							.apply();
				}

				boolean changed = false;
				changed |= saveBoolean(items, "wear_ambient");
				changed |= saveBoolean(items, "wear_wf_swipe_right");
				changed |= saveBoolean(items, "wear_wf_swipe_left");
				changed |= saveBoolean(items, "wear_wf_nudge");

				changed |= saveString(items, "wear_wf_peek_cards");

				changed |= saveString(items, "wear_wf_status_position");
				changed |= saveString(items, "wear_wf_hotword_position");
				changed |= saveString(items, "wear_wf_bt_disconnect");
				changed |= saveBoolean(items, "wear_wf_screen_off");
				changed |= saveBoolean(items, "wear_wf_tap");
				changed |= saveBoolean(items, "wear_wf_darken");
				changed |= saveBoolean(items, "ignore_cutouts");
				changed |= saveBoolean(items, "cutout_margin");

                changed |= saveInt(items, "background_color_value");

				// Clients reload settings only when at least one stored value actually changed.
				if (changed) {
					service.getWakeLock(WAKE_LOCK_DURATION, false);
					synchronized (service.clients) {
						for (WidgetClient client : service.clients) {
							client.renewSettings();
                        }
                    }
				}

				break;
			case MESSAGE_RESOLVE_ERROR:
				ConnectionResult result = ((ConnectionResult)msg.obj);
				// With a resolution and an Activity client, the first such client runs it and
				// isResolvingError stays set. Otherwise up to three reconnects run retryInterval
				// ms apart before clients get a failure text.
				if (result.hasResolution()) {
					try {
						synchronized (service.clients) {
							for (WidgetClient client : service.clients) {
								if (client instanceof Activity) {
									result.startResolutionForResult((Activity) client, MESSAGE_RESOLVE_ERROR);
									return;
								}
							}
						}
					} catch (IntentSender.SendIntentException e) {
						// There was an error with the resolution intent. Try again.
					}
				}
				service.isResolvingError = false;

				if (service.retryCount < 3) {
					removeMessages(100);
					sendEmptyMessageDelayed(100, service.retryInterval);
					service.retryCount++;
					break;
				}
				synchronized (service.clients) {
					for (WidgetClient client : service.clients) {
						client.showText(0, service.getString(R.string.google_api_failed),
								service.getString(R.string.update_aw_suggestion));
					}
				}
				break;
			default:
				break;
			}
		}

		/**
		 * A slot with a cached image gets a spinner and timeout; otherwise loading text, named
		 * when names exist. The count clamp keeps index below widgetNames.length.
		 */
		private void showProgress(WidgetClient client, int index, int id) {
			if (prevImages.get(id) != null) {	// show progress spinner if there is a prior image
				client.showProgress(index);
				myHandler.sendMessageDelayed(myHandler.obtainMessage(index+10200, index, id), PROGRESS_DURATION);
			} else if (widgetNames.length == 0) {
				client.showText(index, client.getContext().getString(R.string.loading_ellipses), null);
			} else {
				client.showText(index, widgetNames[index], client.getContext().getString(R.string.loading_ellipses));
			}
		}
    }

    public static class ClientConnection implements ServiceConnection {
		private WidgetClient client;
		public DataConnectionService service = null;

		public ClientConnection(WidgetClient newClient) {
			client = newClient;
		}

		@Override
		public void onServiceConnected(ComponentName serviceComponent, IBinder binder) {
			if (DOLOG) Log.d(TAG, "onServiceConnected: " + client.getClass().getName());

			client.setBound(true);
			
			// We've bound to DataConnectionService, cast the IBinder and get DataConnectionService instance
            service = ((DataBinder) binder).getService();
            
    		// A client binding within a second of the last unbind cancels the pending teardown.
    		myHandler.removeMessages(MESSAGE_UNBOUND);

			// The first client builds the API client and, if connected, re-adds the capability
			// listener removed on teardown; later clients only reload settings.
			if ( service.clients.isEmpty()) {
				service.init();

				if ( isConnected() ) {
					Wearable.CapabilityApi.addCapabilityListener(service.googleApiClient, service,
							service.supplyWidgetCapability);
				}
			} else {
				client.renewSettings();
			}
			
			service.addClient(client);

			// After an earlier update it requests a fresh one with spinners, otherwise a
			// handshake; without a connection it connects and onConnected drives the rest.
			if ( isConnected()) {
				if (lastUpdate > 0) {
					service.requestUpdate(true);
				} else {
					service.shakeHands();
				}
			} else {
				//noinspection ConstantConditions
				service.googleApiClient.connect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceComponent) {
			if (DOLOG) Log.d(TAG,"onServiceDisconnected: " + client.getClass().getSimpleName());

			client.setBound(false);
			service.removeClient(client);

			if (service.clients.isEmpty()) {
                // Teardown runs one second after the last client leaves.
                myHandler.sendEmptyMessageDelayed(DataConnectionService.MESSAGE_UNBOUND, 1000);
            }
		}

		public boolean isConnected() {
			return service != null && service.isConnected();
		}

		public void setDisplayShape(String newShape) {
			// Only a change from rectangular to round applies; the shape is then re-sent in a
			// handshake and saved through the client.
			if ( displayShape.equals(client.getContext().getString(R.string.shape_rect))
			  && newShape.equals(client.getContext().getString(R.string.shape_round)) ) {
				displayShape = newShape;
				if ( isConnected() ) {
					service.shakeHands();
				}
				client.putSetting(PREF_DISPLAY_SHAPE, newShape);
				if (DOLOG) Log.i(TAG, "setDisplayShape, saving "+newShape);
			}
		}

	}
    
	/**
	 * index is a slot position and ids are the phone's widget ids, with zero or less meaning none.
	 */
	public interface WidgetClient {
		void setBound(boolean bound);
		void updateCount(int count);
		void showText(int index, String top, String bottom);
		void showProgress(int index);
		void showImage(int index, Bitmap image);
		void showBTFailure();
		void renewSettings();
		void putSetting(String key, Object value);
		int getWatchfaceID();
		int getCurrentWidgetID();
		void setCurrentWidgetID(int id);
		Context getContext();
	}

    public class DataBinder extends Binder {
		/**
		 * The cast in onServiceConnected needs this object itself, so binding works only within
		 * the same process.
		 */
		DataConnectionService getService() {
            return DataConnectionService.this;
        }
    }
    private final DataBinder binder = new DataBinder();

	/**
	 * Screen off or dozing takes a partial CPU lock only when wakeUp is set, screen on a dim
	 * screen lock, other states none. Each call creates a new lock that releases itself after
	 * duration ms.
	 */
	private void getWakeLock(int duration, boolean wakeUp) {
		int level;

		switch (display.getState()) {
			case Display.STATE_OFF:
			case Display.STATE_DOZE:
				if ( wakeUp ) {
					level = PowerManager.PARTIAL_WAKE_LOCK;
				} else {
					return;
				}
				if (DOLOG) Log.v(TAG, "Creating new wakelock: CPU " + duration);
				break;
			case Display.STATE_ON:
				level = PowerManager.SCREEN_DIM_WAKE_LOCK;
				if (DOLOG) Log.v(TAG, "Creating new wakelock: dim " + duration);
				break;
			default:
				return;
		}
		PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerMgr.newWakeLock(level, TAG);
		wakeLock.acquire(duration);
	}

}

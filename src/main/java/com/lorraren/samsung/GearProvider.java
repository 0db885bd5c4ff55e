/*
 * Runs as a background service that links a watch, over accessory SDK sockets, to the app's widget
 * host. Text from the watch arrives on a socket and is dispatched in onDataAvailableonChannel. An
 * update request binds to or refreshes WidgetService, and taps and swipes are forwarded to it. The
 * host calls update and reloadWidgetList, and this class answers with JSON messages, including
 * widget images as Base64 JPEG, sent through sendData to the connection in connectedPeerID. State
 * shared across these paths is the static widgetIDs and widgetImages, the connections map and the
 * bind flags; pauseInterface resets widgetIDs to null to mark the link as paused.
 */
package com.lorraren.samsung;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.lorraren.R;
import com.lorraren.SettingsActivity;
import com.lorraren.WearableApp;
import com.lorraren.WidgetHostView;
import com.lorraren.WidgetHostWrapper;
import com.lorraren.WidgetService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import name.raltelio.common.BaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ===========================================================================
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GearProvider extends SAAgent implements WearableApp.WearableInterface
{
// ===========================================================================

	private static final int                   WW_CHANNEL_ID                    = 4546;
	private static final String                TAG                              = "GearProvider";
	/**
	 * validate checks for this package name to decide whether the watch manager app is installed.
	 */
	private static final String                GEAR_MGR_PACKAGE_NAME            = "com.samsung.android.app.watchmanager";
    public static final String                 ACTION_ADD_DEVICE                = "android.appcessory.device.ADD_DEVICE";
    private static final BaseApp.LogFlag DOLOG = WearableApp.DOLOG;

	public static final int                    REASON_OK                        = 0;
	public static final int                    REASON_BITMAP_ENCODING_FAILURE   = 1;
	public static final int                    REASON_IMAGE_ID_INVALID          = 2;
	public static final int                    REASON_EOF_IMAGE                 = 3;
	public static final int                    REASON_DATABASE_ERROR            = 4;

	public static final int                    INITIAL_IMAGE_INDEX              = -1;

	String[] mProjection = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT};

	/**
	 * Stays null until the first successful connection. Keys are the 0 to 255 ids set in
	 * onServiceConnectionResponse. Entries are removed in closeConnection and when a connection is
	 * lost.
	 */
	HashMap<Integer, ProviderConnection> connections = null;

	List<GearJson>	 						clients				= new ArrayList<GearJson>();

	/**
	 * The array position of a widget id is the index carried in every message and in taps from the
	 * watch. Null means the interface is paused, set by pauseInterface and refilled by
	 * reloadWidgetList. An empty array means the user has no widgets.
	 */
	public static int[]	widgetIDs = new int[0];
	/**
	 * Holds the last prepared bitmap for each widget id; update writes it and sendImage reads it.
	 */
	public static SparseArray<Bitmap> widgetImages = new SparseArray<Bitmap>();

    /**
     * The fixed target size reported through getWidth and getHeight and used when rendering each
     * widget frame in update.
     */
    private int gear2Width = 320, gear2Height = 320;

	/**
	 * Built in onCreate and built again for each rebind; refresh, tap and swipe requests all pass
	 * through it.
	 */
	private WidgetService.BoundConnection serviceConnection;
	/**
	 * Set only through onBound, and cleared in pauseInterface when unbinding throws.
	 */
	private boolean isBound = false;
	/**
	 * One spec per widget id, created lazily in update and read on taps to map watch coordinates
	 * back to widget coordinates.
	 */
	private SparseArray<WidgetHostView.ResizeSpec> resizeSpecs = new SparseArray<WidgetHostView.ResizeSpec>();

    /**
     * Replaced by the running service in onCreate, so objects created in getInstance are
     * superseded once the service starts.
     */
    private static GearProvider		instance = null;
    private SharedPreferences settings = null;
    /**
     * Id of the connection that last sent action_update. sendData looks up only this key, so with
     * the value -1 set by pauseInterface nothing is sent.
     */
    private int connectedPeerID = -1;
	private SA mAccessory;
	/**
	 * True while a bindService call has succeeded but onBound has not yet reported; further update
	 * requests are ignored until then.
	 */
	private boolean bindPending = false;

    // ===========================================================================
	@Override
    public IBinder onBind(Intent intent)
    {
        // Hands out the local binder, so a client in the same process can call getService and
        // reach this object directly.
        return mBinder;
    }
	// ===========================================================================
	
    // ===========================================================================
	public GearProvider()
    {
        // Registers ProviderConnection as the socket class the SDK creates for each accepted
        // connection.
        super(TAG, ProviderConnection.class);
    }
    
    // ===========================================================================
	public static GearProvider getInstance(Context context)
	{
		// On the first call a plain object is built with new and the service is started. When the
		// real service runs onCreate it overwrites instance, so calls after that return the
		// running service.
		if (instance == null)
		{
			instance = new GearProvider();
			Intent myService =  new Intent(context, GearProvider.class);
			// Compares exact classes, so a call made from inside the service does not start it
			// again.
			if (context.getClass() != GearProvider.class) // start if needed
			{
			    context.startService(myService);
			}
		}

		return instance;
	}

    // ===========================================================================
	@Override
	public void onCreate()
	{
		super.onCreate();

		if (DOLOG.value) Log.d(TAG, "onCreate");

		mAccessory = new SA();
        try
        {
            // If initialization throws and processUnsupportedException returns true, onCreate
            // returns before settings, serviceConnection and instance are assigned. A false
            // result, given only when an update is merely recommended, lets setup continue.
            mAccessory.initialize(this);
        }
        catch (SsdkUnsupportedException e)
        {
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e) == true)
            {
                return;
            }
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Cannot initialize SAccessory package.");
            e1.printStackTrace();
            /*
             * Your application can not use Samsung Accessory SDK. Your application should work smoothly
             * without using this SDK, or you may want to notify user and close your application gracefully
             * (release resources, stop Service threads, close client connections, etc.)
             */
            stopSelf();
            return;
        }

		// settings is read later in onServiceConnectionResponse and reloadWidgetList.
		settings = BaseApp.getSharedPrefs(this);
        serviceConnection = new WidgetService.BoundConnection(this);
        instance = this;
	}

	/**
	 * Starts with rtn true, so every error type, including ones not listed, returns true except
	 * LIBRARY_UPDATE_IS_RECOMMENDED. Only the vendor and device cases call stopSelf.
	 */
	private boolean processUnsupportedException(SsdkUnsupportedException e)
	{
	    e.printStackTrace();

        int errType = e.getType();
        boolean rtn = true;

        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
         || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED)
        {
            // device/vendor not supported
            Log.e(TAG, "This device does not support SAccessory.");
            stopSelf();
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED)
        {
            // library not installed
            Log.e(TAG, "You need to install SAccessory package to use this application.");

            // TODO what to do when Package not installed
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED)
        {
            // package update required
            Log.e(TAG, "You need to update SAccessory package to use this application.");

            // TODO what to do when Package is not updated to the required version
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED)
        {
            // package update recommended
            Log.e(TAG, "We recommend that you update your Samsung Accessory software before using this application.");
            rtn = false;

            // TODO This is an optional update. Device can use this application without updating SAccessory. Must think carefully when application uses features which introduced in the SAccessory update.
        }

        return rtn;
	}
	@Override
	public void onLowMemory()
	{
	    String s = "onLowMemory";

	    Log.w(TAG, s);

	    // Drops every peer connection and pauses the interface before passing the event to the
	    // superclass.
	    closeConnection();

	    super.onLowMemory();
	}
    
    // ===========================================================================
	@Override
	public void onDestroy()
	{
	    // Closes sockets and unbinds from WidgetService before the superclass tears down the
	    // agent.
	    closeConnection();
	    super.onDestroy();
		if (DOLOG.value) Log.d(TAG, "onDestroy");
	}

	public boolean closeConnection()
    {
        if (DOLOG.value) Log.d(TAG, "closeConnection");

        if (connections != null)
        {
            // Copies the keys first, because removing entries while iterating the live key set
            // would throw ConcurrentModificationException. pauseInterface runs even when
            // connections is null, and the method returns true in every case.
            List<Integer> listConnections = new ArrayList<Integer> (connections.keySet());
            for (Integer s : listConnections)
            {
                if (DOLOG.value) Log.d(TAG, "KEYS found are" + s);
                connections.get(s).close();
                connections.remove(s);
            }
        }
        pauseInterface();
        return true;
    }

	/**
	 * One socket per connected peer. mConnectionId is assigned after the SDK constructs it, in
	 * onServiceConnectionResponse, and is its key in connections.
	 */
	public class ProviderConnection extends SASocket
	{
		public static final String		TAG = "GearProviderProviderConnection";
		private int mConnectionId;
		public ProviderConnection()
		{
			super(ProviderConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String errorString, int error)
		{
	        Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
		}

		@Override
		public void onReceive(int channelId, byte[] data)
		{
		    if (DOLOG.value) Log.d(TAG, "onReceive ENTER channel = " + channelId);
			// Decodes with the platform default charset, matching the plain getBytes call used in
			// sendData.
			final String strToUpdateUI = new String(data);
			onDataAvailableonChannel(mConnectionId, channelId, strToUpdateUI);
		}

		@Override
		public void onServiceConnectionLost(int errorCode)
		{
			Log.e(TAG, "onServiceConectionLost  for peer = " + mConnectionId + " error code =" + errorCode);
			// Removes only this socket, then clears the send target and widget list and asks
			// WidgetService to start if needed.
			if  (connections != null) connections.remove(mConnectionId);
			pauseInterface();
			WidgetService.startIfNeeded(GearProvider.this);
		}
	}

	// ===========================================================================
	@SuppressLint("UseSparseArrays")
    @Override
	protected void onServiceConnectionResponse(SASocket uThisConnection, int result)
	{
		// On success, registers the socket and stores true under getKey() in preferences. It then
		// starts WidgetService and activates this wearable. The toast appears only when debug
		// logging is on.
		if (result == CONNECTION_SUCCESS)
		{
			if (uThisConnection != null)
			{
			    ProviderConnection myConnection = (ProviderConnection) uThisConnection;
			 	if (connections == null)
			 	{
			 		connections =  new HashMap<Integer, ProviderConnection>();
			 	}
				// The id is the low 8 bits of the current time, so it is always 0 to 255; at 1,000
				// ms it would be 1000 & 255 = 232. An id already in the map is skipped by stepping
				// to the next free value.
				myConnection.mConnectionId = (int) (System.currentTimeMillis() & 255);
				while (connections.containsKey(myConnection.mConnectionId)) myConnection.mConnectionId = (myConnection.mConnectionId + 1) & 255;

				if (DOLOG.value) Log.d(TAG, "onServiceConnection connectionID = " + myConnection.mConnectionId);
			 	connections.put(myConnection.mConnectionId, myConnection);

                settings.edit().putBoolean(getKey(), true).apply();
                WidgetService.startIfNeeded(this);
                WearableApp.activate(this, getKey(), true);
				if (DOLOG.value) Toast.makeText(getBaseContext(), "Connection Established", Toast.LENGTH_LONG).show();
			}
			else
			{
				Log.e(TAG, "SASocket object is null");
			}
		}
        else
		{
            Log.e(TAG, "onServiceConnectionResponse result error =" + result);
		}
	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result)
	{
	}

	@Override
	protected void onError(String error, int errorCode)
	{
		Log.e(TAG, "ERROR: " + errorCode + ": " + error);
	}

	@Override
	protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result)
	{
		if (DOLOG.value) Log.d(TAG, "Peer Updated with status : " + result);
	}

	// ===========================================================================
	private void onDataAvailableonChannel(int incomingPeerId, long channelId, String data)
	{
		if (DOLOG.value) Log.d(TAG, "onDataAvailableonChannel, MESSAGE = " + data);

		if (data.contains("action_update"))
		{
            // Set before the refresh or bind so that the replies that follow go to the connection
            // that asked.
            connectedPeerID = incomingPeerId;
            if (isBound && serviceConnection != null)
            {
                serviceConnection.refresh();
            }
            else
            {
                // isBound is set true later through onBound. Until then, further updates wait for
                // the pending bind.
                if (bindPending) return;
                if (DOLOG.value) Log.i(TAG, "receivePacket: reconnecting to widget service");
                isBound = false;
                serviceConnection = new WidgetService.BoundConnection(this);
                // bindPending takes bindService's return value. If binding fails it stays false,
                // and the next action_update tries again.
                bindPending = bindService(new Intent(this, WidgetService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
		}
		else if (data.contains("action_tap") || data.contains("action_swipe"))
		{
			// A tap or swipe carries a widget index and, in its data, an array whose first two
			// entries are x and y.
			GearJson uMessage = parseJSON(data);
			if (uMessage != null)
			{

				int index = uMessage.mIndex;

				JSONArray coords = (JSONArray) uMessage.mData;
				int x, y;

				try
				{
					x = coords.getInt(0); // leftRight
					y = coords.getInt(1); // upDown
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
					return;
				}

				if (uMessage.mAction.equals("action_tap"))
				{
	                // don't trigger actions when a widget isn't there anymore
	                if (widgetIDs == null || index < 0 || index >= widgetIDs.length) return;
	                // The spec exists only after update has rendered that widget at least once; a
	                // tap on a widget with no spec is dropped.
	                WidgetHostView.ResizeSpec resizeSpec = resizeSpecs.get(widgetIDs[index]);
	                if (resizeSpec != null)
	                {
	                    // Undoes the scale, then the offset. For example, with scale 0.5 and
	                    // offsets 10 and 4, a touch at 100,60 becomes round(200) - 10 = 190 and
	                    // round(120) - 4 = 116.
	                    x = Math.round(x / resizeSpec.scale) - resizeSpec.x;
	                    y = Math.round(y / resizeSpec.scale) - resizeSpec.y;

	                    serviceConnection.tap(index, x, y);
	                }
				}
				else
				{
					// no scaling for swipes yet...
					serviceConnection.swipeV(index, (int) Math.signum(x));
				}
			}
		}
		else if (data.contains("action_disconnect"))
		{
		    // Pauses the interface but leaves the socket in connections, so isConnected still
		    // reports true.
		    pauseInterface();
		}
		else
		{
		    Log.w(TAG, "onDataAvailableonChannel: Unknown jSon PDU received");
		}
	}

	/**
	 * Returns null when either the text is not a JSON object or fromJSON rejects it; callers skip
	 * the message in that case.
	 */
	private GearJson parseJSON(String rawJSON)
	{
	    Log.d(TAG, "parseJSON");

	    JSONObject obj;
        try
        {
            obj = new JSONObject(rawJSON);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "sendDownscaledImage() Cannot Convert to Json");
            return null;
        }

        GearJson uMessage = new GearJson();

        try
        {
            uMessage.fromJSON(obj);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "sendDownscaledImage() Cannot Convert from Json");
            e.printStackTrace();
            uMessage = null;
        }

        return uMessage;
	}

	/**
	 * Expects a valid index and a bitmap already stored for that widget id; update stores it just
	 * before calling this. The JPEG is compressed at quality 80. NO_WRAP keeps line breaks out of
	 * the Base64 text embedded in the JSON.
	 */
	private void sendImage(int index)
	{
	    if (DOLOG.value) Log.d(TAG, "sendImgRsp");

	    int widgetID = widgetIDs[index];

	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    widgetImages.get(widgetID).compress(Bitmap.CompressFormat.JPEG, 80, stream);
	    if (DOLOG.value) Log.v(TAG, "compressed JPEG stream size  = " + stream.size());

	    String imgData = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	    try
	    {
	        stream.close();
	    }
	    catch (IOException e1)
	    {
	        Log.e(TAG, "sendDownscaledImage() cannot  close stream");
	        e1.printStackTrace();
	    }
	    if (DOLOG.value) Log.v(TAG, " BASE 64 encoded size length = " + imgData.length());

	    GearJson msg = new GearJson(widgetID, index, "action_update", imgData, 0);

	    sendData(msg);
	}

	/**
	 * Returns false only when the socket send throws. It also returns true when nothing was sent,
	 * either because there are no connections or because connectedPeerID matches none of them.
	 */
	private boolean sendData(GearJson msg)
	{
	    if (DOLOG.value) Log.d(TAG, "sendData, MESSAGE = " + msg.mAction + " " + msg.mIndex);
	    String uJsonStringToSend = "";
	    try
	    {
	        uJsonStringToSend = msg.toJSON().toString();
	    }
	    catch (JSONException e1)
	    {
	        Log.e(TAG, "sendData() Cannot Convert json to string");
	        e1.printStackTrace();
	    }

	    if (connections != null)
	    {
        	// just send to newest connection
	        ProviderConnection uHandler = connections.get(connectedPeerID);
	        if (uHandler != null)
	        {
                try {
                    uHandler.send(WW_CHANNEL_ID, uJsonStringToSend.getBytes());
				} catch (IOException e) {
					Log.e(TAG, "I/O Error occured while send");
					e.printStackTrace();
					return false;
				}
	        }
	    }
        return true;
	}

	@Override
	public boolean isConnected()
	{
	    // Counts as connected while at least one socket remains in the map, even when the
	    // interface is paused.
	    return connections != null && !connections.isEmpty();
	}

	@Override
	public boolean isUpdating()
	{
		return isConnected();
	}

	@Override
	public boolean validate(Context context)
	{
	    if (DOLOG.value) Log.i(TAG, "validate");

		boolean rtn = false;
		try
		{
			PackageManager pm = context.getPackageManager();
			pm.getPackageInfo(GEAR_MGR_PACKAGE_NAME, 0);
			rtn = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return rtn;
	}

	@Override
	public boolean showDialog(final Context context, int dialogId, DialogInterface.OnDismissListener listener)
	{
	    // Only dialog id 1 is handled and returns true. Other ids, or a non-Activity context,
	    // return false without showing anything.
	    if (!(context instanceof Activity)) return false; // can't show rich dialogs
	    boolean rtn = false;
	    AlertDialog.Builder bob = new AlertDialog.Builder(context);
	    switch (dialogId)
	    {
	    case 1:
	        bob.setTitle(R.string.no_gear_mgr_title)
	        .setMessage(R.string.no_gear_mgr_message)
	        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int id)
	            {
	                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	                // Needs NEW_TASK because the context may not be an Activity's task. When no
	                // app can open the link, a toast appears instead of a crash.
	                marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                marketLaunch.setData(Uri.parse("http://apps.samsung.com/gear2"));

	                try
	                {
	                    context.startActivity(marketLaunch);
	                }
	                catch (Exception e)
	                {
	                    Toast.makeText(context, context.getString(R.string.no_market), Toast.LENGTH_LONG).show();
	                }
	                dialog.dismiss();
	            }
	        })
	        .setNeutralButton(R.string.close, null);
	        bob.create().show();
	        rtn = true;
	    }
	    return rtn;
	}

	@Override
	public int getWidth()
	{
		return gear2Width;
	}
	@Override
	public int getHeight()
	{
		return gear2Height;
	}

	@Override
	public long getMinInterval()
	{
		return 200L;
	}
	@Override
	public long getMaxInterval()
	{
		return 900L;
	}
	@Override
	public String getKey()
	{
		// Used as the preference key written on connection and as the key for reading this
		// wearable's widget list.
		return "gear";
	}

	@Override
	public String toString()
	{
		return getString(R.string.gear_short_name);
	}

	@Override
	public String getFullName()
	{
		return getString(R.string.gear_long_name);
	}

	@Override
	public void update(Bitmap originalBitmap, int mId)
	{
	    if (DOLOG.value)
        {
            Log.d(TAG, "onUpdate: " + mId);
        }

        // Linear search for the widget's position. With widgetIDs {12, 7} and mId 7, index ends at
        // 1. An id that is not in the list, or a null bitmap, ends the call without sending.
        if (widgetIDs == null) return; // interface is paused
        if (widgetIDs.length == 0) // ping if empty
        {
            GearJson msg = new GearJson(mId, 0, "action_message", getString(R.string.no_widgets), 0);
            sendData(msg);
        }

        int index = 0;
	    while (index < widgetIDs.length && mId != widgetIDs[index]) index++;
	    if (originalBitmap == null || index >= widgetIDs.length) return; // widget must have gone away

	    Bitmap destinationBitmap = Bitmap.createBitmap(gear2Width, gear2Height, Bitmap.Config.RGB_565);

	    // The spec object is kept per widget and handed to prepareBitmap on every frame. Taps
	    // later read its scale and offsets.
	    WidgetHostView.ResizeSpec resizeSpec = resizeSpecs.get(mId);
	    if (resizeSpec == null)
	    {
	        resizeSpec = new WidgetHostView.ResizeSpec().setConfig(Bitmap.Config.RGB_565);
	        resizeSpecs.put(mId, resizeSpec);
	    }

	    Canvas canvas = new Canvas(destinationBitmap);

	    Bitmap preparedBitmap = WearableApp.prepareBitmap(originalBitmap, new Point(gear2Width, gear2Height), resizeSpec);
        canvas.drawBitmap(preparedBitmap, 0, 0, null);

	    // Stored before sendImage, which reads it back by widget id.
	    widgetImages.put(mId, preparedBitmap);

	    sendImage(index);
	}

	@Override
	public void reloadWidgetList()
	{
	    // Compares the string forms of the old and new lists. A null old list compares as the
	    // empty string, so the first reload after a pause always counts as changed. For example,
	    // [3, 5] against [3, 5] sends no loading messages.
	    String oldList = "";
	    if (widgetIDs != null) oldList = Arrays.toString(widgetIDs);
	    widgetIDs = SettingsActivity.getWidgetList(settings, getKey());
	    if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + widgetIDs);

	    // The count is always sent, in both the index and data fields, before any message or
	    // per-widget labels.
	    GearJson msg = new GearJson(0, widgetIDs.length, "action_count", widgetIDs.length, 0);
	    sendData(msg);

	    if (widgetIDs.length == 0)
	    {
	        GearJson msg1 = new GearJson(0, 0, "action_message", getString(R.string.no_widgets), 0);
	        sendData(msg1);
	    }
	    else if (!oldList.equals(Arrays.toString(widgetIDs))) // if widget list changed
	    {
	        for (int i = 0; i < widgetIDs.length; i++)
	        {
	            // Each widget is wrapped separately, so one failed lookup skips only that widget's
	            // loading message.
	            try
	            {
	                WidgetHostWrapper.AppWidgetInfo info = new WidgetHostWrapper.AppWidgetInfo(this, widgetIDs[i]);
	                GearJson msg1 = new GearJson(widgetIDs[i], i, "action_loading", info.providerInfo.label, 0);
	                sendData(msg1);
	            }
	            catch (Exception e)
	            {
	                // make sure it doesn't crash the service
	                Log.e(TAG, e.getMessage() + " sending ACTION_LOADING for widget " + i);
	            }
	        }
	    }
	}

	@Override
	public void clearDisplay()
	{
	}

    // ===========================================================================
	private void pauseInterface()
	{
		if (DOLOG.value) Log.d(TAG, "pauseInterface");
		// After this, update returns at once and taps are ignored until reloadWidgetList fills
		// widgetIDs again.
		connectedPeerID = -1;
		widgetIDs = null;
        if (isBound)
		{
			// Called by hand because unbindService does not deliver onServiceDisconnected to the
			// connection.
			serviceConnection.onServiceDisconnected(new ComponentName(this, WidgetService.class));
			try
			{
				this.unbindService(serviceConnection); // NOT context
			}
			catch (Exception exception)
			{
				Log.w(TAG, "Exception unbinding from service: " + exception.getMessage());
				isBound = false;
			}
		}
	}
	
	@Override
	public void startInterface()
	{
	}
	@Override
	public void stopInterface()
	{
	}
	@Override
	public void onBound(boolean bound)
    {
	    if (DOLOG.value) Log.d(TAG, "onBound: " + bound);
        // Also clears bindPending, so the next action_update either refreshes through the bound
        // connection or starts a fresh bind.
        isBound = bound;
        bindPending = false;
    }

    @Override
    public boolean shouldUpdate(int widgetID)
    {
        // Every widget is rendered regardless of id.
        return true;
    }
    // ===========================================================================
    public class LocalBinder extends Binder
	{
		public GearProvider getService()
		{
			return GearProvider.this;
		}
	}
    private final IBinder mBinder = new LocalBinder();

	
} // end GearProvider
// ===========================================================================

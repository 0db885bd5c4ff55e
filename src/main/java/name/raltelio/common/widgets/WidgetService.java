/*
 * Keeps live app-widget images flowing to connected wearable clients and passes their taps and
 * swipes back to the widgets' host views. Each client binds through a BoundConnection, which
 * registers itself in the static connections map under its client key; that map, guarded by its
 * own monitor, decides whether the service stays in the foreground or stops. A refresh, or an
 * update for one widget ID, reaches doUpdate, which gets or creates one UpdateHandler per
 * connection and widget. The handler grabs the widget bitmap and runs an UpdateTask thread that
 * hashes a quarter-size copy, sends the image only when the hash changed, and schedules its next
 * check with a Handler message (under ten seconds) or an exact alarm. Static entry points act only
 * while the running service is held in instance.
 */
package name.raltelio.common.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;

/*
 * Sends widget bitmaps to connected wearables.
 * Accepts requests to refresh widgets for a given device.
 * Accepts swipes & taps & forwards to associated host views.
 */
public class WidgetService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "WidgetService";
    /**
     * Logging flag shared from BaseApp; every log call in this class checks its value first.
     */
    protected static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

    /**
     * Id passed to startForeground, so the ongoing notification is replaced in place on each call.
     */
    public static final int ONGOING_NOTIFICATION_ID = 789543509;

    /**
     * Interface with clients running in same process
     **/
    public class WearableBinder extends Binder {
        /**
         * Returns the live service; a cast to this binder works only for clients in the same
         * process, as BoundConnection.onServiceConnected does.
         */
        WidgetService getService() {
            return WidgetService.this;
        }
    }

    /**
     * Set by the constructor and cleared in onDestroy; the static refresh, update and delete
     * methods do nothing, or only ask WidgetRunner to start or stop the service, while it is null.
     */
    private static WidgetService instance = null;

    /**
     * Static so the static entry points can reach it; keyed by client key, one entry per bound
     * device, and its monitor guards the map and each connection's updateHandlers.
     */
    protected static final Map<String, BoundConnection> connections = new HashMap<String, BoundConnection>();

    protected SharedPreferences settings;
    protected WidgetHostWrapper host;

    /**
     * Interface with remote clients (wearables)
     **/
    @Override
    public IBinder onBind(Intent intent) {
        // Every binding receives the same binder instance; the field is declared below but is set
        // when the object is built, before any bind.
        if (DOLOG.value) Log.d(TAG, "onBind");
        return binder;
    }

    private final WearableBinder binder = new WearableBinder();

    @SuppressWarnings("unused")
    public WidgetService() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The null checks keep a second onCreate from registering the preference listener twice or
        // replacing the shared host wrapper.
        if (settings == null) {
            settings = BaseApp.getSharedPrefs(getApplicationContext());
            settings.registerOnSharedPreferenceChangeListener(this);
        }
        if (host == null) {
            host = WidgetHostWrapper.getInstance(this);
        }
        // A time or time zone change triggers refreshAll through timeChangeReceiver, so every
        // device gets fresh images.
        IntentFilter f = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        f.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(timeChangeReceiver, f);
    }

    /**
     * Collects the distinct client names under the lock, then works outside it: with at least one
     * connection the foreground notification is refreshed, with none the service stops itself.
     */
    protected void setAsPersistent(){
        Object[] deviceNames;
        synchronized (connections) {
            // A set removes duplicates, so two connections whose clients print the same name give
            // one entry in the notification.
            Set<String> names = new HashSet<String>(connections.size());
            for (BoundConnection c : connections.values()) {
                names.add(c.toString());
            }
            deviceNames = names.toArray();
        }

        if (deviceNames.length > 0) {
            setAsPersistent(deviceNames);
        } else {
            stopSelf();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setAsPersistent(Object[] deviceNames) {
        WidgetRunner runner = WidgetRunner.getInstance(this);
        NotificationCompat.Builder bob = runner.getNotification(this, deviceNames);
        if (bob != null) {
            Notification notif;
            // Before Jelly Bean the older getNotification call builds it; build is used from then
            // on.
            if (BaseApp.PLATFORM_VERSION<Build.VERSION_CODES.JELLY_BEAN) {
                notif = bob.getNotification();
            } else {
                notif = bob.build();
            }

            startForeground(ONGOING_NOTIFICATION_ID, notif);
        }
    }

    /**
     * Intent received
     **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Updates the foreground state first, then lets WidgetRunner decide which wearables should
        // run; each one returned gets a refresh by its key. With none, START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        if (DOLOG.value) Log.d(TAG, "onStartCommand, intent = " + intent);

        setAsPersistent();
        WidgetRunner runner =WidgetRunner.getInstance(this);
        if (DOLOG.value) Log.v(TAG,"runner = " + runner);

        Object[] wearables = runner.startOrStopService(this);
        int result = START_STICKY;
        if (wearables.length > 0) {
            for (Object dev : wearables) {
                // Passing the key to the static refresh matches every connection whose client key
                // starts with it.
                refresh(((WidgetCommon.WidgetClientType)dev).getKey());
            }
            result = START_STICKY;
        } else {
            result = START_NOT_STICKY;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        if (DOLOG.value) Log.d(TAG, "onDestroy");
        if (host != null) {
            // Stops host updates before disconnecting each client, which would otherwise try to
            // stop them again as the map empties.
            host.stopListening(this);
        }
        ComponentName serviceName = new ComponentName(this, WidgetService.class);
        // iterate over a copy: disconnecting removes the connection from the map
        for (BoundConnection c : new ArrayList<BoundConnection>(connections.values())) {
            c.onServiceDisconnected(serviceName);
        }
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
            settings = null;
        }

        try {
            // unregisterReceiver throws when the receiver is not registered, so failure is ignored
            // here.
            unregisterReceiver(timeChangeReceiver);
        } catch (Exception ignored) {
        }

        // Clearing instance turns later static refresh, update and delete calls into no-ops.
        instance = null;
        super.onDestroy();
    }

    /**
     * Only the bg_updates key is acted on; its value goes into the static
     * WidgetRunner.backgroundUpdates, which delayUpdate reads before tearing down offscreen
     * widgets.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (DOLOG.value) Log.d(TAG, "onSharedPreferenceChanged, key = " + key);

        if (key.equals("bg_updates")) {
            WidgetRunner.backgroundUpdates = sharedPreferences.getBoolean(key, WidgetRunner.backgroundUpdates);
        }
    }

    /**
     * Runs only when at least one device is connected and the ID is non-zero. It clears every
     * connection's history for the widget, starts host listening if the view is offscreen, then
     * calls the static update, which sends only to devices whose list has this ID.
     */
    public void runWidget(int widgetID, boolean refreshForce) {
        if (DOLOG.value) Log.v(TAG, "runWidget, id = " + widgetID);

        synchronized (connections) {
            if (!connections.isEmpty() && widgetID != 0) {
                resetWidget(widgetID);
                WidgetHostView view = host.getView(this, widgetID);
                if (view != null && view.isOffscreen) {
                    host.startListening(this);
                }
                update(widgetID, refreshForce);
            }
        }
    }

    /**
     * Called with the connections lock held by runWidget; clearing history makes the next
     * UpdateTask treat the image as new and skip the stable-window wait.
     */
    private void resetWidget(int id) {
        if (DOLOG.value) Log.v(TAG, "resetWidget, id = " + id);

        for (BoundConnection c : connections.values()) {
            UpdateHandler h = c.updateHandlers.get(id);
            if (h != null) {
                h.clearHistory();
            }
        }
    }

    /**
     * Refreshes every connected device; does nothing until the service exists.
     */
    public static void refreshAll() {
        if (DOLOG.value) Log.v(TAG, "refreshAll");

        if (instance != null) {
            synchronized (connections) {
                for (String thisKey : connections.keySet()) {
                    refresh(thisKey);
                }
            }
        }
    }

    /**
     * Prefix match on the client key: for example, key "glass" refreshes every connection whose
     * client key begins with "glass". Returns true when at least one connection matched, false for
     * a null key or no instance.
     */
    public static boolean refresh(String key) {
        if (DOLOG.value) Log.v(TAG, "refresh " + key);

        boolean deviceRunning = false;
        if (instance != null && key != null) {
            for (BoundConnection c : connections.values()) {
                if (c.device.getClientKey().startsWith(key)) {
                    c.refresh();
                    deviceRunning = true;
                }
            }
        }
        return deviceRunning;
    }

    /**
     * Sends the update to each connection whose device widget list, read from settings, contains
     * the ID. Without a running service it asks WidgetRunner, through the app context, to start or
     * stop the service instead.
     */
    public static void update(int id, boolean forceRefresh) {
        if (DOLOG.value) Log.v(TAG, "update " + id);

        if (instance != null) {
            synchronized (connections) {
                if (connections.isEmpty()) {
                    if (DOLOG.value) Log.i(TAG, "update " + id + " aborted - instance/device not found");
                } else {
                    for (BoundConnection c : connections.values()) { // service may be running multiple devices
                        Integer[] ids = WidgetCommon.getWidgetList(instance.settings, c.device.getDeviceKey());
                        for (int thisID : ids) {
                            if (thisID == id) {
                                instance.doUpdate(c, id, forceRefresh);
                            }
                        }
                    }
                }
            }
        } else {
            if (DOLOG.value) Log.v(TAG,"update aborting on null instance");
            if (WidgetApp.appContext != null) {
                WidgetRunner.getInstance(WidgetApp.appContext).startOrStopService(WidgetApp.appContext);
            }
        }
    }

    /**
     * Cancels pending handler messages and the delay alarm for the widget on every connection,
     * then drops its handler; a later doUpdate builds a fresh one with empty history.
     */
    public static void delete(int widgetID) {
        if (DOLOG.value) Log.d(TAG, "delete " + widgetID);

        if (instance != null) {
            synchronized (connections) {
                for (BoundConnection c : connections.values()) {
                    UpdateHandler h = c.updateHandlers.get(widgetID);
                    if (h != null) {
                        h.cancelUpdates();
                    }
                    c.updateHandlers.remove(widgetID);
                }
            }
        }
    }

    /**
     * Gets or creates the connection's handler for this widget under the map lock, then queues an
     * update message. A forced refresh clears the hash history, so the new image is sent even if
     * it matches the last one.
     */
    protected void doUpdate(BoundConnection connection, int widgetID, boolean refreshForce) {
        UpdateHandler h;
        synchronized (connections) {
            h = connection.updateHandlers.get(widgetID);
            if (h == null) {
                h = new UpdateHandler(connection.device, widgetID);
                connection.updateHandlers.put(widgetID, h);
            }
        }
        if (refreshForce) {
            h.clearHistory();
        }

        h.sendEmptyMessage(WHAT_UPDATE);
    }

    /**
     * Single message type for UpdateHandler; handleMessage removes any queued copies first, so a
     * burst of requests collapses into one check.
     */
    private static final int WHAT_UPDATE = 0;

    /**
     * Per connection and widget scheduler. Its Handler binds to the Looper of the thread that
     * constructs it, and its fields hold the change-detection state that UpdateTask reads and
     * writes.
     */
    class UpdateHandler extends Handler {
        /**
         * Hash of the last image seen; null forces the next image to count as changed.
         */
        private byte[] lastBitmapHash = null;
        /**
         * Non-null while a task thread runs; handleMessage bails out then, so at most one task
         * runs per handler.
         */
        private volatile UpdateTask updateTask = null;
        /**
         * Delay in ms after a changed image; replaced from the device on each task run.
         */
        private long minUpdateInterval = 100;
        /**
         * Delay in ms while the image is stable; it doubles each run up to 60000, and a change
         * sets it to 0.
         */
        private long maxUpdateInterval = 500;
        /**
         * Time of the last send; copied into lastStableTime when the image is found unchanged.
         */
        private long lastUpdate = 0;
        private long lastStableTime =0;
        private byte[] lastStableHash = null; // to know if hash itself changed (for occassional updates)
        private MessageDigest md;
        private final WidgetCommon.WidgetClient device;
        private final int widgetID;
        private String logPrefix;
        private volatile WidgetHostView appWidgetView;

        /**
         * If MD5 is unavailable, md stays null and UpdateTask falls back to a hash built from the
         * PNG size.
         */
        private UpdateHandler(WidgetCommon.WidgetClient device, int id) {
            this.device = device;
            this.widgetID = id;
            logPrefix = "UpdateHandler " + id;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reached from onServiceDisconnected, which holds this handler's monitor, the same one
         * UpdateTask locks.
         */
        private void resetDevice() {
            clearHistory();
        }

        private void clearHistory() {
            lastBitmapHash = null;
            lastStableHash = null;
            lastStableTime = 0;
            lastUpdate = 0;
        }

        /**
         * Stops if the device is no longer in the map, the device declines updates for this
         * widget, a task is still running, or the host view gives no bitmap. Widget 0 has no host
         * view and starts a task with a null image, which later sends a placeholder.
         */
        public void handleMessage(Message msg) {
            if (DOLOG.value) Log.v(TAG, logPrefix + " handleMessage: thread " + Thread.currentThread().getId());

            removeMessages(WHAT_UPDATE);
            synchronized (connections) {
                if (!connections.containsKey(device.getClientKey())) {
                    if (DOLOG.value) Log.i(TAG, logPrefix + ": device not connected");
                    return;
                }
            }
            if (!device.shouldUpdate(widgetID)) {
                if (DOLOG.value) Log.i(TAG, logPrefix + ": stopping updates for ID " + widgetID);
            } else {
                if (updateTask != null) {
                    if (DOLOG.value){
                        Log.v(TAG, logPrefix + ": already running. Bailing out of this instance.");
                    }
                    return;
                }
                Bitmap img;
                if (widgetID == 0) { // device-specific placeholder img, no host
                    img = null;
                } else {
                    if (host == null) {
                        host = WidgetHostWrapper.getInstance(WidgetService.this);
                    }
                    // Stored so UpdateTask can show the view offscreen and delayUpdate can check
                    // whether it is offscreen.
                    appWidgetView = host.getView(WidgetService.this, widgetID);
                    img = null;
                    if (appWidgetView != null) {
                        img = appWidgetView.getBitmap();
                    }
                    if (img == null) {
                        if (DOLOG.value) Log.d(TAG, logPrefix + ": null image (aborting)");
                        return;
                    }

                }
                updateTask = new UpdateTask(img);
                updateTask.start();
            }
        }

        /**
         * The widget ID serves as request code and extra, so each widget has its own alarm and
         * cancel finds the same PendingIntent.
         */
        private PendingIntent getDelayIntent() {
            if (DOLOG.value) Log.v(TAG, "getDelayIntent, widgetID = " + widgetID);

            Intent i = new Intent(getApplicationContext(), UpdateReceiver.class);
            i.putExtra("extra_id_list", widgetID);
            return PendingIntent.getBroadcast(getApplicationContext(), widgetID, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

         /**
          * Short delays use a queued message kept alive by a partial wake lock that ends 3 seconds
          * after the delay, for example 5000 ms of delay holds it for up to 8000 ms. Delays of 10
          * seconds or more use an exact wake-up alarm that broadcasts to UpdateReceiver; setExact
          * is used from KitKat on.
          */
         @SuppressLint("NewApi")
         private void delayUpdate(long delay) {
            if (DOLOG.value) Log.d(TAG, "delayUpdate: " + delay + "ms");

            if (delay < 10000) {
                removeMessages(WHAT_UPDATE);
                sendEmptyMessageDelayed(WHAT_UPDATE, delay);
                try {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wl.acquire(3000 + delay);
                } catch (Exception ignored) {

                }
            } else {
                PendingIntent pi = getDelayIntent();
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(pi);
                if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.KITKAT) {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
                }
                // Past one minute, with background updates off and the view offscreen, the
                // widget's handlers are removed by delete, and host listening stops once no
                // connection remains.
                if (delay > 60000 && !WidgetRunner.backgroundUpdates && appWidgetView != null && appWidgetView.isOffscreen) { // offscreen widget with rare updates: tear it down
                    delete(widgetID);
                    synchronized (connections) {
                        if (connections.size() == 0) {
                            host.stopListening(WidgetService.this);
                        }
                    }
                }
                System.gc();
            }
        }

        /**
         * Removes both scheduling paths: queued messages and the alarm set by delayUpdate.
         */
        private void cancelUpdates() {
            removeMessages(WHAT_UPDATE);
            PendingIntent pi = getDelayIntent();
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pi);
        }

        /**
         * Worker thread for one check-and-send pass; it always clears updateTask in its finally
         * block so the handler can start the next one.
         */
        final class UpdateTask extends Thread {
            private Bitmap widgetImage = null;

            public UpdateTask(Bitmap img) {
                widgetImage = img;
            }

            /**
             * Reads the device intervals, computes the next delay, and returns early if the stable
             * window has not passed. It then hashes the image: an unchanged hash reschedules at
             * the stable delay, and a changed one resets the interval to the minimum, sends the
             * image and reschedules.
             */
            public void run() {
                if (DOLOG.value) Log.v(TAG, UpdateHandler.this.logPrefix + " Task.run");

                try {
                    synchronized (UpdateHandler.this) {
                        if (device == null) {
                            return;
                        }
                        minUpdateInterval = device.getMinInterval();
                        // Example: starting at 500 with a device maximum of 2000, the runs give
                        // 2000, 4000, 8000 and so on, capped at 60000.
                        maxUpdateInterval = Math.min(60000, Math.max(maxUpdateInterval * 2, device.getMaxInterval()));
                    }
                    long now = System.currentTimeMillis();
                    long nextUpdateDelay = maxUpdateInterval;
                    // Delays over 5 seconds are moved to half the delay past a boundary that is a
                    // multiple of max(60000, delay) when one is crossed. Example: delay 8000 at 57
                    // s into a minute becomes a target 4 s past the next minute, a delay of 7000;
                    // delay 60000 at 57 s gives 33000.
                    if (nextUpdateDelay > 5000) {
                        long roundTo = Math.max(60000, nextUpdateDelay);  // always round up (no sooner) to the nearest minute
                        if (now/roundTo != (now+nextUpdateDelay)/roundTo) {
                            long nextRound = ((now + nextUpdateDelay) / roundTo * roundTo + nextUpdateDelay/2);
                            nextUpdateDelay = nextRound - now;
                        }
                    }
                    // Skips the pass while now sits in the same maxUpdateInterval-wide window as
                    // lastStableTime; after clearHistory lastStableTime is 0, so the pass goes
                    // ahead.
                    if (now / maxUpdateInterval == lastStableTime / maxUpdateInterval) {
                        if (DOLOG.value){
                            Log.v(TAG, UpdateHandler.this.logPrefix + " Task: not yet due to update " + device + ", waiting " + nextUpdateDelay + "ms");

                        }
                        delayUpdate(nextUpdateDelay);
                        return;
                    }

                    if (widgetImage == null) {
                        if (DOLOG.value) Log.i(TAG, UpdateHandler.this.logPrefix + " - null image in UpdateTask");
                    } else {
                        // Hashing a quarter-size copy makes the check cheaper; the full-size image
                        // is what gets sent.
                        Bitmap img = Bitmap.createScaledBitmap(widgetImage, widgetImage.getWidth() / 4, widgetImage.getHeight() / 4, true); // shrink it~
                        final byte[] hash;
                        if (md == null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            img.compress(Bitmap.CompressFormat.PNG, 0, stream);
                            hash = String.valueOf(stream.size()).getBytes();
                        } else {
                            try {
                                // For a 400x200 image with 4-byte pixels, rowBytes 1600 gives 400
                                // * 200 / 4 = 20000 bytes, matching the 100x50 scaled copy. If the
                                // buffer is too small, copyPixelsToBuffer throws and the retry
                                // after minUpdateInterval follows.
                                int size = widgetImage.getRowBytes() / 4 * widgetImage.getHeight() / 4;
                                ByteBuffer b = ByteBuffer.allocate(size);
                                byte[] bitmapImg = new byte[size];
                                img.copyPixelsToBuffer(b);
                                b.rewind();
                                b.get(bitmapImg, 0, bitmapImg.length);
                                hash = md.digest(bitmapImg);
                            } catch (Exception e) {
                                if (DOLOG.value){
                                    Log.e(TAG, UpdateHandler.this.logPrefix + " Task: crashed hashing image, will retry in " + minUpdateInterval + "ms");
                                }
                                delayUpdate(minUpdateInterval);
                                return;
                            }
                        }
                        img.recycle();
                        if (DOLOG.value) Log.v(TAG, UpdateHandler.this.logPrefix + " UpdateTask computed bitmap hash: " + Arrays.toString(hash));

                        // An unchanged image reschedules at the long delay and marks the time of
                        // the last send as stable. When the hash also matches the previous stable
                        // one, the device still gets an image-free update call.
                        if (Arrays.equals(hash, lastBitmapHash)) {
                            if (DOLOG.value){
                                Log.d(TAG, UpdateHandler.this.logPrefix + " Task: image seems stable, waiting " + nextUpdateDelay + "ms");
                            }
                            delayUpdate(nextUpdateDelay);
                            lastStableTime = lastUpdate;    // when it went stable (right after the last update)
                            if (Arrays.equals(hash, lastStableHash)) {
                                device.update(null, widgetID);    // still stable: send an update without an image
                            }
                            lastStableHash = hash;
                            return;
                        } else {
                            if (DOLOG.value){
                                Log.d(TAG, UpdateHandler.this.logPrefix + " Task: image bytes changed. Updating, and will refresh in " + minUpdateInterval + "ms");
                            }
                            nextUpdateDelay = minUpdateInterval;    // widget changed! check back again soon
                            // Zero makes the next run take the device maximum again, restarting
                            // the doubling.
                            maxUpdateInterval = 0;

                            if (appWidgetView != null) {
                                appWidgetView.showOffscreen();
                            }
                            lastBitmapHash = hash;
                        }
                    }
                    // Sent under the handler's monitor so onServiceDisconnected cannot reset this
                    // handler mid-send.
                    synchronized (UpdateHandler.this) {
                        if (device == null) {
                            return;
                        }
                        lastUpdate = now;

                        // The placeholder has no host view; the client key prefix "glass" selects
                        // its own drawable.
                        if (widgetID == 0) { // device-specific placeholder image
                            int img;
                            if (device.getClientKey().startsWith("glass")) {
                                img = R.drawable.helper_widget_glass;
                            } else {
                                img = R.drawable.helper_widget;
                            }
                            widgetImage = BitmapFactory.decodeResource(getResources(), img, null);
                            widgetImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                        }

                        try {
                            if (!device.update(widgetImage, widgetID)) {
                                // An empty array never equals a computed hash, since MD5 gives 16
                                // bytes and the fallback at least one digit, so the next pass
                                // sends again.
                                lastBitmapHash = new byte[0];
                                // update not accepted - force the next check to see the image as changed
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastBitmapHash = new byte[0];
                        }
                        if (widgetImage != null) {
                            // The image is recycled after each send, so every pass needs a new
                            // bitmap from handleMessage.
                            widgetImage.recycle();
                        }
                    }
                    delayUpdate(nextUpdateDelay);

                } finally {
                    updateTask = null;
                    if (DOLOG.value) Log.v(TAG, UpdateHandler.this.logPrefix + " Task completed");
                }
            }
        }
    }

    /**
     * Every connected device gets a full refresh after a clock or time zone change.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DOLOG.value) Log.d(TAG, "timeChangeReceiver: " + TimeZone.getDefault().getID());
            refreshAll();
        }
    };


    /**
     * ServiceConnection used by a wearable client to bind; it links the client to the service,
     * routes its taps, swipes and refreshes through ServiceHandler, and owns the widget update
     * handlers for that client.
     */
    public static class BoundConnection implements ServiceConnection {
        public WidgetService service = null;
        public WidgetCommon.WidgetClient device;

        /**
         * Keyed by widget ID; read and changed under the connections lock.
         */
        private SparseArray<UpdateHandler> updateHandlers = new SparseArray<UpdateHandler>();

        /**
         * Created in onServiceConnected, or lazily by update; refresh drops its request while this
         * is null.
         */
        private ServiceHandler myHandler;

        public BoundConnection(WidgetCommon.WidgetClient newDevice) {
            this.device = newDevice;
        }

        public void logConnection(boolean isWatchface) {
            String[] deviceInfo = device.getClientKey().split("_");
            // Only the part of the client key before the first underscore is passed on; service
            // must already be set by onServiceConnected.
            WidgetRunner.getInstance(service).onConnected(service, deviceInfo[0], isWatchface);
        }

        public String toString() {
            return device.toString();
        }

        /**
         * Registers this connection under the client key, then moves the service to the foreground
         * and queues a refresh. A NullPointerException at any step undoes the work through
         * onServiceDisconnected.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            if (WidgetService.DOLOG.value)
                Log.d(TAG, "onServiceConnected: " + device.getClientKey());
            WearableBinder wearableBinder = (WearableBinder) binder;
            service = wearableBinder.getService();
            try {
                myHandler = new ServiceHandler();
                synchronized (connections) {
                    connections.put(device.getClientKey(), this);
                }
                device.onBound(true);

                service.setAsPersistent();
                refresh();
            } catch (NullPointerException e) {
                onServiceDisconnected(className);
            }
        }

        /**
         * Copies the handlers under the map lock, then refreshes the notification or stops the
         * service, and cancels and resets each handler outside it, taking each handler's own
         * monitor for the reset.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (DOLOG.value) Log.d(TAG, "onServiceDisconnected: " + device);
            device.onBound(false);
            if (service != null) {
                final ArrayList<UpdateHandler> handlers = new ArrayList<UpdateHandler>();
                synchronized (connections) {
                    connections.remove(device.getClientKey());
                    if (connections.isEmpty() && service.host != null) {
                        service.host.stopListening(service); // may have already been done by service being stopped
                    }
                    for (int i = 0; i < updateHandlers.size(); i++) handlers.add(updateHandlers.valueAt(i));
                }
                service.setAsPersistent(); // refresh the ongoing notification, or stop if no connections remain
                for (UpdateHandler updateHandler : handlers) {
                    updateHandler.cancelUpdates();
                    synchronized (updateHandler) {
                        updateHandler.resetDevice();
                    }
                }
            }
            service = null;
        }

        public void tap(int index, int x, int y) {
            if (service != null) {
                if (service.settings == null) {
                    service.settings = BaseApp.getSharedPrefs(service);
                }
                Integer[] ids = WidgetCommon.getWidgetList(service.settings, device.getDeviceKey());
                // An empty list shows the placeholder, widget 0, in slot 0.
                if (ids.length == 0) ids = new Integer[]{0};
                // Slots holding a positive widget ID send the tap to that widget on
                // ServiceHandler; the placeholder slot opens the app's launch activity.
                if (index >= 0 && index < ids.length) {
                    if (ids[index] > 0) {
                        Bundle data = new Bundle();
                        data.putInt("extra_x", x);
                        data.putInt("extra_y", y);
                        Message msg = myHandler.obtainMessage(MESSAGE_TAP);
                        msg.arg1 = ids[index];
                        msg.setData(data);
                        msg.sendToTarget();
                    } else {
                        PackageManager manager = service.getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage(service.getPackageName());
                        service.startActivity(i);
                    }
                }
            }
        }

        /**
         * No placeholder substitution here: with an empty widget list every index is out of range
         * and the swipe is dropped.
         */
        public void swipeV(int index, int dir) {
            if (service != null) {
                if (service.settings == null) {
                    service.settings = BaseApp.getSharedPrefs(service);
                }
                Integer[] ids = WidgetCommon.getWidgetList(service.settings, device.getDeviceKey());
                if (index >= 0 && index < ids.length) {
                    Message msg = myHandler.obtainMessage(MESSAGE_SWIPE);
                    msg.arg1 = ids[index];
                    msg.arg2 = dir;
                    msg.sendToTarget();
                }
            }
        }

        /**
         * Replaces any queued refresh and posts one 100 ms later, so several calls in quick
         * succession trigger a single reload.
         */
        public synchronized void refresh() {
            if (WidgetService.DOLOG.value)
                Log.d(TAG, "BoundConnection.refresh: " + device);
            try {
                Message msg = myHandler.obtainMessage(MESSAGE_REFRESH);
                myHandler.removeMessages(MESSAGE_REFRESH);
                myHandler.sendMessageDelayed(msg, 100);
            } catch (NullPointerException ignored) {

            }
        }

        /**
         * arg2 carries the immediate flag as 1 or 0; ServiceHandler passes it to doUpdate as a
         * forced refresh.
         */
        public void update(int widgetID, boolean immediate) {
            if (myHandler == null) {
                myHandler = new ServiceHandler();
            }
            Message msg = myHandler.obtainMessage(MESSAGE_UPDATE);
            msg.arg1 = widgetID;
            msg.arg2 = immediate ? 1 : 0;
            msg.sendToTarget();
        }

        public void confirmDevice(WidgetCommon.WidgetClient newDevice) {
            // UpdateHandlers already created keep their own final device reference, so they still
            // use the old client.
            device = newDevice;
            synchronized (connections) {
                if (!connections.containsValue(newDevice)) {
                    connections.put(newDevice.getClientKey(), this);
                }
            }
        }

        /**
         * Message codes for ServiceHandler.
         */
        private static final int MESSAGE_REFRESH = 300;
        private static final int MESSAGE_UPDATE = 301;
        private static final int MESSAGE_TAP = 302;
        private static final int MESSAGE_SWIPE = 303;

        /**
         * Runs on the Looper of the thread that created it. A refresh reloads the device's widget
         * list and runs each widget, or the placeholder when the list is empty. A failure marks
         * the device unbound and rebinds with BIND_AUTO_CREATE.
         */
        private class ServiceHandler extends Handler {
            public void handleMessage(Message msg) {
                int widgetID = msg.arg1;
                try {
                    WidgetHostView view;
                    switch (msg.what) {
                        case MESSAGE_REFRESH:
                            Integer[] widgetList = device.reloadWidgetList();
                            if (widgetList.length == 0) { // just show placeholder~
                                WidgetService.instance.doUpdate(BoundConnection.this, 0, true);
                            }
                            for (int id : widgetList) {
                                instance.runWidget(id, true);
                            }
                            break;
                        case MESSAGE_UPDATE:
                            boolean immediate = msg.arg2 == 1;
                            // A forced update clears the hash history, so the image is sent even
                            // if unchanged.
                            service.doUpdate(BoundConnection.this, widgetID, immediate);
                            break;
                        case MESSAGE_TAP:
                            view = WidgetHostWrapper.getInstance(service).getView(service, widgetID);
                            if (view != null) {
                                view.tap(msg.getData().getInt("extra_x"), msg.getData().getInt("extra_y"));
                                // The forced update right after the tap or swipe sends the changed
                                // view without waiting for the next scheduled check.
                                service.doUpdate(BoundConnection.this, widgetID, true);
                            }
                            break;
                        case MESSAGE_SWIPE:
                            view = WidgetHostWrapper.getInstance(service).getView(service, widgetID);
                            if (view != null) {
                                view.swipeV(msg.arg2);
                                service.doUpdate(BoundConnection.this, widgetID, true);
                            }
                            break;
                    }
                } catch (Exception e) { // probably connection lost
                    Log.e(TAG, "ServiceHandler failed: " + msg.what, e);
                    device.onBound(false);
                    if (service != null) {
                        service.bindService(new Intent(service, WidgetService.class), BoundConnection.this, BIND_AUTO_CREATE);
                    }
                }
            }
        }

    }

}

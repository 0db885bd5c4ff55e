/*
 * Shows one watch-face widget page on a wearable and ties its updates to the display's power
 * state. onCreate registers the activity as a display listener and reads the default display's
 * state. Each display change stores the new state, and while started is true it reports power
 * changes to the data service: index 1 when the display is on, index 0 when it dozes. Page updates
 * from the base class are dropped unless their slot holds the watchface widget id. Every slot maps
 * to the same page_widget view.
 */
package com.lorraren.wear;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.lorraren.R;
import com.lorraren.common.WidgetPacket;

public class WatchFaceActivity extends WearWidgetActivity implements DisplayManager.DisplayListener {

    /**
     * Static, but every constructor call overwrites it with the runtime class's simple name.
     */
    private static String tag;

    public static boolean enabled = true;

    private DisplayManager displayManager;

    /**
     * True from onStart to onStop; the display handlers do nothing while it is false.
     */
    private boolean started = false;

    /**
     * Read from the default display in onCreate and updated on each display change.
     */
    private int displayState = Display.STATE_UNKNOWN;

    @SuppressLint("HandlerLeak")
    private Handler handler = new WatchFaceHandler(this);

    public WatchFaceActivity() {
        tag = getClass().getSimpleName();
    }

    private void handleDisplayOn() {
        // Drops any pending what-0 message before acting on the new state.
        handler.removeMessages(0);
        if (started) {
            // If the service is not bound, binding is the only step here and no packet is sent in
            // this call; a bound but disconnected service is reconnected instead.
            if (!serviceBound) bindDataService();
            else if (dataService != null) {
                if (dataService.isConnected()) {
                    //Report the display as interactive
                    WidgetPacket packet = new WidgetPacket();
                    packet.action = "action_power_change";
                    // Index 1 reports the display as interactive; handleDisplayDoze sends 0.
                    packet.index = 1;
                    packet.id = watchface;
                    dataService.connection.send(packet);
                }
                else dataService.reconnect();
            }
        }
    }

    private void handleDisplayDoze() {
        handler.removeMessages(0);
        if (started) {
            // Unlike handleDisplayOn, this checks neither serviceBound nor isConnected before
            // sending.
            if (dataService != null) {
                //Report the display as dozing
                WidgetPacket packet = new WidgetPacket();
                packet.action = "action_power_change";
                packet.index = 0;
                packet.id = watchface;
                dataService.connection.send(packet);
                dataService.pause();
            }
        }
    }

    /**
     * Left empty: STATE_OFF only updates displayState in onDisplayChanged.
     */
    private void handleDisplayOff() {
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.activity_watchface);

    }

    @Override
    public void setPageBitmap(int pageID, Bitmap bitmap) {
        if (widgetIds.get(pageID) == watchface) { //Only update currently displayed page
            while (pageID >= pages.size()) pages.add(findViewById(R.id.page_widget));
            super.setPageBitmap(pageID, bitmap);
            current = pageID;
            View underlay = findViewById(R.id.notif_underlay);
            try {
                // The underlay shows only while the connection is up; a NullPointerException from
                // a missing service or connection leaves its visibility unchanged.
                if (dataService.connection.connected) underlay.setVisibility(View.VISIBLE);
                else underlay.setVisibility(View.INVISIBLE);
            } catch(NullPointerException e) {
            }
        }
    }

    @Override
    public void setPageContent(int pageID, String title, String content) {
        if (widgetIds.get(pageID) == watchface) { //Only update currently displayed page
            while (pageID >= pages.size()) pages.add(findViewById(R.id.page_widget));
            super.setPageContent(pageID, title, content);
            current = pageID;
            View underlay = findViewById(R.id.notif_underlay);
            // Text content always hides the underlay, whatever the connection state.
            underlay.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPageBitmap(Bitmap bitmap) {

    }

    @Override
    protected int getDefaultPage() {
        return 0;
    }

    @Override
    public int getCurrentPage() {
        // Returns a widget id, not a slot index as getDefaultPage does.
        return watchface;
    }

    @Override
    protected void setCurrentPage(int page) {
        watchface = widgetIds.get(page);
    }

    @Override
    public void showBackupClock() {
        super.showBackupClock();
        if (DataConnectionService.backupClockEnabled) {
            try {
                // indexOfValue finds the position holding watchface and keyAt turns it back into
                // the slot key used to index pages; any failure is logged, not thrown.
                int pageID = widgetIds.indexOfValue(watchface);
                int key = widgetIds.keyAt(pageID); //Get slot
                View page = pages.get(key);
                View backupClock = page.findViewById(R.id.backup_clock);
                backupClock.setVisibility(View.VISIBLE);
            } catch(Exception e) {
                Log.w(tag,"showBTFailure: " + e.getMessage());
            }

        }

    }

    @Override
    protected void refreshPage(int page) {
        // Skipped in doze, off and unknown states.
        if (displayState == Display.STATE_ON) { //Only refresh while the display is fully on
            if (widgetIds.get(page) == watchface) { //Only update currently displayed page
                while (page >= pages.size()) pages.add(findViewById(R.id.page_widget));
                super.refreshPage(page);
                current = page;
            }
        }
    }

    @Override
    public void reloadPage() {
        // Redraws from the bitmap cached under the watchface widget id; nothing happens if no slot
        // holds that id or no bitmap is cached.
        int currentPage = widgetIds.indexOfValue(watchface);
        if (currentPage > -1) {
            int key = widgetIds.keyAt(currentPage);
            Bitmap bitmap = DataConnectionService.pageBitmaps.get(watchface);
            if (key > -1 && bitmap != null) {
                setPageBitmap(key, bitmap);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate runs; a value of 0 or less lets onStart pick the first
        // slot's widget id.
        watchface = 0;
        super.onCreate(savedInstanceState);
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Callbacks arrive on the main looper, so display handling runs on the UI thread.
        displayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        Display defaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // Stays STATE_UNKNOWN if there is no default display, which blocks refreshPage until a
        // display change arrives.
        if (defaultDisplay != null) displayState = defaultDisplay.getState();
        bindDataService();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first so no display callback reaches the handler after it is set to null.
        displayManager.unregisterDisplayListener(this);
        unbindDataService();
        handler.removeMessages(0);
        handler = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onDisplayAdded(int displayId) {

    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Any display id is handled, not only the default display.
        Display display = displayManager.getDisplay(displayId);
        if (display != null) {
            displayState = display.getState();
            switch (displayState) {
                case Display.STATE_ON: handleDisplayOn(); break;
                case Display.STATE_DOZE: handleDisplayDoze(); break;
                case Display.STATE_OFF: handleDisplayOff(); break;
            }
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only fills an unset watchface, taking the value stored at key 0.
        if (watchface <= 0 && widgetIds.size() > 0) watchface = widgetIds.get(0); //Initialize current slot
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }
}

package com.lorraren.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import com.lorraren.PhoneAppStart;

import name.raltelio.common.WidgetPacket;

/**
 * Starts the watch app under Robolectric the way a watch does: the watch manifest's Application
 * (WearApp), then the activity of its launcher intent (WearWidgetActivity), which binds
 * DataConnectionService. With no Play services here its connection fails and the screen says so.
 * Then the host (WearHost) connects: the phone's capability and the phone's packets (a widget
 * list and two images) are handed to the service, and a tap on the first page is sent. Prints
 * what the screen shows and the packets the watch sends, and saves the screens as
 * target/watch-start.png and target/watch-widgets.png. Not a test of the suite: run it with
 * {@code mvn -q test -Dtest=WatchAppStart}.
 */
@RunWith(WearTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-watch-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchAppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The system binds the activity to the service it names.
        DataConnectionService service = Robolectric.setupService(DataConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataConnectionService.class),
                service.onBind(new Intent(app, DataConnectionService.class)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WearWidgetActivity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(WearWidgetActivity.class), launch).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + ", watch id " + DataConnectionService.deviceId);
        // Play services answer from a thread of their own; the service retries three times.
        String failed = app.getString(com.lorraren.R.string.google_api_failed);
        for (int i = 0; i < 200 && !shows(activity.getWindow().getDecorView(), failed); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        show(activity, "watch-start");

        System.out.println("== the phone connects");
        WearHost.ApiClient host = WearHost.connect(service, "googleApiClient");
        service.onCapabilityChanged(WearHost.capability(app.getString(com.lorraren.R.string.capability_supply_widgets), "phone", "Phone"));
        WidgetPacket count = new WidgetPacket("action_count");
        count.index = 2;
        count.items.put("extra_id_list", new Integer[] {7, 9});
        count.items.put("extra_name_list", new String[] {"Clock", "Weather"});
        service.onMessageReceived(WearHost.message("phone", "/widget_data/action_count/2", count));
        shadowOf(Looper.getMainLooper()).idle();
        String[] labels = {"12:30", "Sunny 21°"};
        int[] colors = {0xff1565c0, 0xffef6c00};
        for (int i = 0; i < 2; i++) {
            WidgetPacket update = new WidgetPacket("action_update");
            update.index = i;
            update.id = i == 0 ? 7 : 9;
            update.imageByteArray = widgetImage(labels[i], colors[i]);
            service.onMessageReceived(WearHost.message("phone", "/widget_data/action_update/" + i, update));
        }
        shadowOf(Looper.getMainLooper()).idle();
        show(activity, "watch-widgets");

        View pager = activity.findViewById(com.lorraren.R.id.pager);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 120, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 120, 0));
        shadowOf(Looper.getMainLooper()).idle();
        for (WidgetPacket packet : host.packets())
            System.out.println("sent: " + packet.action + " index " + packet.index + " id " + packet.id + " " + packet.items);
    }

    /** A widget's picture as the phone sends it: a PNG the width of the screen. */
    private static byte[] widgetImage(String label, int color) {
        Bitmap image = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, 160, 115, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void show(WearWidgetActivity activity, String pictureName) throws Exception {
        PhoneAppStart.print(activity.getWindow().getDecorView(), pictureName);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}

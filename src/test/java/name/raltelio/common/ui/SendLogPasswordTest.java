/*
 * Tests the About screen, reached from MainActivity's menu, and the password prompt that comes
 * before the log is sent. setUp registers a home-screen activity and makes async tasks run inline,
 * so the About list and the send intent are ready as soon as the helpers return. openAbout follows
 * the real menu path and builds the AboutDialog from the intent it starts. sendLog finds the
 * send_log row in the fragment's list, clicks it, fills the dialog that opens and confirms. The
 * password test sends twice on one screen: first a wrong value, then the value from resources.
 */
package name.raltelio.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorraren.AboutDialog;
import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import name.raltelio.common.BaseApp;
import name.raltelio.common.LogProvider;

/** The main menu's About, and the password that guards sending the log. */
@RunWith(RobolectricTestRunner.class)
public class SendLogPasswordTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test in the same JVM, so it is reset first.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // the About screen names the home-screen app, which every phone has
        ComponentName home = new ComponentName("test.home", "test.home.Home");
        // The component exists only after it is registered with the package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With this filter the component resolves for ACTION_MAIN with the HOME and DEFAULT
        // categories, the query by which a home app is found.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        // Async tasks then run inline as they are executed, so work the About screen starts is
        // done before the test asserts.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Taps Send log in the About list and answers the password prompt. */
    private void sendLog(AboutDialog about, String password) {
        BaseAboutFragment fragment = (BaseAboutFragment) about.getSupportFragmentManager().findFragmentByTag("about_fragment");
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // A click is made at each position whose preference key is send_log; passing a null
            // view is enough for the list to call its item listener.
            if ("send_log".equals(((Preference) items.getItem(i)).getKey())) list.performItemClick(null, i, i);
        }
        // The click opens the password prompt, which is the newest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, such as the toast or the start of the send
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** About, from the main screen's menu. */
    private AboutDialog openAbout() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the welcome screen of a new user
        shadowOf(main).clickMenuItem(R.id.menu_about);
        // The menu item starts About with an intent; the test checks the intent's target and then
        // builds the activity from that same intent.
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutDialog.class.getName(), aboutIntent.getComponent().getClassName());
        return Robolectric.buildActivity(AboutDialog.class, aboutIntent).setup().get();
    }

    @Test
    public void aboutShowsPlayServicesAndNamesTheEnabledDevices() {
        // One enabled device, whose saved name must then show up in the email header.
        TestSupport.addDevice(app, "sony_sw2");
        BaseApp.getSharedPrefs(app).edit().putString("sony_sw2_name", "Sony SmartWatch 2").apply();
        BaseAboutFragment fragment = (BaseAboutFragment) openAbout().getSupportFragmentManager().findFragmentByTag("about_fragment");
        ListAdapter items = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        boolean playServicesRow = false;
        for (int i = 0; i < items.getCount(); i++) {
            // The flags are joined with |=, so one row anywhere in the list with the Play services
            // title is enough.
            playServicesRow |= app.getString(R.string.gms_version_title).equals(((Preference) items.getItem(i)).getTitle());
        }
        assertTrue(playServicesRow);
        // The match is exact, down to the two tabs and the trailing newline.
        assertTrue(fragment.emailHeader.toString().contains("Wearable(s):\t\tSony SmartWatch 2\n"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheSetValueSends() {
        AboutDialog about = openAbout();

        sendLog(about, "wrong");
        assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // A wrong password starts no activity at all.
        assertNull(shadowOf(about).getNextStartedActivity());

        sendLog(about, app.getString(R.string.sendlog_password));
        Intent send = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream's authority must resolve to the app's LogProvider, so the log is shared
        // through that content provider.
        assertEquals(LogProvider.class.getName(), app.getPackageManager().resolveContentProvider(log.getAuthority(), 0).name);
        // A correct entry is remembered in the shared prefs.
        assertTrue(BaseApp.getSharedPrefs(app).getBoolean("sendlog_password_entered", false));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        String separator = app.getString(R.string.compose_below_here);
        // Equal first and last indexes mean the separator occurs no more than once; both would be
        // -1 if it were absent.
        assertEquals(body.indexOf(separator), body.lastIndexOf(separator));
    }
}

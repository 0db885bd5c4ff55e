/*
 * Runs the main screen: a toolbar spinner that picks one of the runner's enabled devices, an
 * add-widget button, and a tab fragment that shows the chosen device's widgets. onResume rebuilds
 * the spinner from WearableWidgetRunner's enabled keys and the stored names. A selection goes
 * through setDevice, which may first show that device's activation dialog, then stores
 * "default_device" and hands the key to the fragment. onStart either replays an intent's
 * "extra_action" or validates the enabled devices, and opens the welcome screen when none are
 * enabled. Results from the device, settings and purchase screens come back through
 * onActivityResult, and the fragment's pending widget fields travel through the saved-instance
 * bundle.
 */
package com.lorraren;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.ui.CheatSheet;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.SlidingTabsWidgetFragment;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetRunner;
import name.raltelio.common.widgets.WidgetService;

import org.json.JSONObject;

/**
 * Acts as its own spinner listener and add-button click listener, so both kinds of event end up in
 * the methods below.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener
{

    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    /**
     * Static, yet assigned in the instance initializer below, so it is set from the runtime
     * class's simple name each time an instance is built.
     */
    private static String TAG;

    static
    {
        // Runs once when the class loads and fills index 4 of the key parts. onActivityResult
        // joins these parts to rebuild the purchase verification key, so this slot is always set
        // before any result is checked.
        WWApp.GMS_PUBLIC_KEY[4] = "YOUR_PUBLIC_KEY_PART_5";
    }

    {
        TAG = getClass().getSimpleName();
    }

    public SharedPreferences settings = null;
    private WearableWidgetRunner runner;
    private WearableTabsFragment tabFragment;
    private Resources resources;

    // Device picker
    private Spinner deviceSpinner;
    public ImageButton addBtn;
    /**
     * Starts true so the menu shows the devices action before onResume runs. onPrepareOptionsMenu
     * reads it to pick which items are shown or enabled.
     */
    boolean noDeviceSelected = true;
    /**
     * The key last applied by setDevice, or empty when none is applied. setDevice compares against
     * it to skip reselecting the same device, and refresh sends it to WidgetService.
     */
    private String defaultKey = "";
    /**
     * Holds one key per spinner position. The spinner has one more entry than this list: the
     * trailing "select devices" item.
     */
    private List<String> deviceKeys = new ArrayList<>();
    /**
     * Set only when the settings or device screen returns. Until then every onStart without an
     * action intent runs validateDevices again.
     */
    private boolean validated = false;
    /**
     * Keeps validateDevices from launching the welcome screen a second time. It is cleared when
     * request 4 returns.
     */
    private boolean deviceChooserShowing = false;
    /**
     * The algorithm name, built from character codes and a letter. It serves as the KeyFactory
     * algorithm and as the suffix of the Signature algorithm name.
     */
    private String rsa = new StringBuilder(Utility.fromASCII(82)).append('S').toString() + Utility.fromASCII(65);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_multi);
        resources = getResources();
        settings = BaseApp.getSharedPrefs(this);
        runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(this);

        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
        deviceSpinner.setOnItemSelectedListener(this);
        addBtn = (ImageButton) findViewById(R.id.add_widget);
        addBtn.setOnClickListener(this);
        addBtn.setContentDescription(resources.getString(R.string.add_widget));
        CheatSheet.setup(addBtn);

        FragmentManager fragMgr = getFragmentManager();
        // After a configuration change the framework reattaches the existing fragment, so it is
        // looked up first. A new one is added only when none exists; otherwise a second copy would
        // stack in R.id.content.
        tabFragment = (WearableTabsFragment) fragMgr.findFragmentById(R.id.content);
        if (tabFragment == null)
        {
            tabFragment = new WearableTabsFragment();
            fragMgr.beginTransaction().replace(R.id.content, tabFragment).commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onStart()
    {
        super.onStart();
        if (DOLOG.value) Log.d(TAG, "onStart");

        Intent intent = getIntent();
        // An intent with "extra_action" is handled instead of validation. onNewIntent clears it
        // with setIntent(null), so the null check here lets the next onStart validate.
        if ((intent != null) && intent.hasExtra("extra_action"))
            onNewIntent(intent);
        else if (!validated)
            validateDevices();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (DOLOG.value) Log.d(TAG, "onResume");
        ArrayList<String> deviceNames = new ArrayList<>();
        deviceKeys.clear();
        // Names and keys of the enabled devices are paired by index, in the runner's order: the
        // same devices setDevice chooses from.
        for (String deviceID : runner.getEnabledDeviceKeys())
        {
            deviceKeys.add(deviceID);
            deviceNames.add(settings.getString(String.format("%s_name", deviceID), deviceID));
        }

        String deviceKey = settings.getString("default_device", null);
        // The stored default is matched against keys first, then against display names, so a
        // stored value equal to a device's name still selects it.
        int defaultPosition = deviceKeys.indexOf(deviceKey);
        if (defaultPosition == -1)
            defaultPosition = deviceNames.indexOf(deviceKey);

        // With no enabled device, the spinner and add button are hidden and the app title is shown
        // instead.
        if (deviceKeys.isEmpty())
        {
            noDeviceSelected = true;
            deviceSpinner.setVisibility(View.GONE);
            if (!resources.getBoolean(R.bool.is_wide))
                setTitle(R.string.launcher_name);
            addBtn.setVisibility(View.GONE);
        }
        else
        {
            noDeviceSelected = false;

            // This trailing entry sits at position deviceKeys.size(), which onItemSelected treats
            // as "open device management". With two devices, positions 0 and 1 are devices and
            // position 2 is this entry.
            deviceNames.add(getString(R.string.select_devices) + '\u2026'); // Ellipsis
            ArrayAdapter<String> deviceAdapter = new ArrayAdapter<>(this, R.layout.device_spinner, deviceNames);
            deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deviceSpinner.setAdapter(deviceAdapter);
            deviceSpinner.setSelection(defaultPosition);
            deviceSpinner.setVisibility(View.VISIBLE);
            // On narrow layouts the title is cleared so the spinner stands in its place.
            if (!resources.getBoolean(R.bool.is_wide))
                setTitle(null);
            // Re-enables the button that onClick disabled, so each return to this screen allows
            // one more add.
            addBtn.setEnabled(true);
            addBtn.setVisibility(View.VISIBLE);
        }
        // Re-runs onPrepareOptionsMenu so the menu follows the new noDeviceSelected value.
        invalidateOptionsMenu();

        startService(new Intent(this, WidgetService.class));

        PackageInfo pkgInfo = null;
        try
        {
            pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int previousVersion = settings.getInt("message_version", 0);
            if (previousVersion != pkgInfo.versionCode)
            {
                // A stored value of 0 means no version was recorded yet, so a fresh install shows
                // no changelog. For example, stored 12 with versionCode 13 shows it once and then
                // saves 13.
                if (previousVersion > 0)
                    showChangelog(pkgInfo);

                settings.edit().putInt("message_version", pkgInfo.versionCode).apply();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (DOLOG.value) Log.d(TAG, "onPause");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (DOLOG.value) Log.d(TAG, "onNewIntent " + intent.getAction());

        // Only action 2 is handled: it shows the incompatibility dialog for the device key in
        // "extra_device". Other values fall through and are ignored.
        switch (intent.getIntExtra("extra_action", 0))
        {
            case 2:
                String deviceKey = intent.getStringExtra("extra_device");
                WidgetCommon.WidgetClientType device = runner.getInterface(this, deviceKey);
                if (device != null)
                    device.showDialog(this, WWApp.DIALOG_INCOMPATIBILITY, null);
                // Clears the intent so onStart does not replay this action on the next start.
                setIntent(null);
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.add_widget:
                // The button stays disabled until onResume enables it again, which blocks a second
                // add while one is under way.
                view.setEnabled(false);
                tabFragment.addWidget();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (DOLOG.value) Log.d(TAG, "onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_multi, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (DOLOG.value) Log.d(TAG, "onPrepareOptionsMenu");

        // With no device selected, the devices item is pinned to the action bar with its text.
        // Otherwise it moves to the overflow, and refresh and reset are enabled.
        menu.findItem(R.id.menu_devices).setShowAsActionFlags(noDeviceSelected ? (MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT) : MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.menu_refresh).setEnabled(!noDeviceSelected);
        menu.findItem(R.id.menu_reset).setEnabled(!noDeviceSelected);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return doMenuAction(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    // Called from options menu and device spinner
    public boolean doMenuAction(int menuItemId)
    {
        if (DOLOG.value) Log.d(TAG, "doMenuAction: " + menuItemId);

        boolean handled = true;
        Intent intent;

        switch (menuItemId)
        {
            // Home and the devices item both open device management under request code 4, which
            // onActivityResult uses to clear deviceChooserShowing and reselect a device.
            case android.R.id.home:
            case R.id.menu_devices:
                intent = new Intent(this, DeviceMgmtActivity.class);
                startActivityForResult(intent, 4);
                break;

            case R.id.menu_refresh:
                // Refresh does nothing until setDevice has applied a non-empty key.
                if (!TextUtils.isEmpty(defaultKey))
                    WidgetService.refresh(defaultKey);
                break;

            case R.id.menu_reset:
                resetConnection();
                break;

            // Request code 6 makes onActivityResult reapply the default device whatever the result
            // code.
            case R.id.menu_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 6);
                break;

            case R.id.menu_about:
                intent = new Intent(this, AboutDialog.class);
                startActivity(intent);
                break;

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (DOLOG.value) Log.d(TAG, "onItemSelected: " + position);

        // Positions below deviceKeys.size() are real devices. The one position past them is the
        // trailing add entry.
        if (position < deviceKeys.size())
            setDevice(deviceKeys.get(position));
        else // Add devices
        {
            doMenuAction(android.R.id.home);
            // The spinner is hidden while device management is open; onResume shows it again when
            // the screen returns.
            deviceSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (DOLOG.value) Log.d(TAG, "onActivityResult: " + resultCode);

        // The chooser flag is cleared on any return from request 4, whether the user confirmed or
        // cancelled.
        if (requestCode == 4)
            deviceChooserShowing = false;

        // Settings always triggers reselection; the device screen only does so when it returns
        // RESULT_OK.
        if ((requestCode == 6) ||
                ((requestCode == 4) && (resultCode == RESULT_OK)))
        {
            validated = true;
            // The device screen hands its choice back as "default_device"; the welcome screen and
            // settings leave it in the preference of that name.
            setDevice((data != null && data.hasExtra("default_device")) ? data.getStringExtra("default_device")
                    : settings.getString("default_device", null));
        }
        else if (requestCode == 3 && resultCode != RESULT_CANCELED)
        {
            // The name of the preference that holds the expected purchase payload, built at
            // runtime from a byte sequence and WidgetPacket.TOAST.
            String payloadPref = Utility.stringXOR(Utility.hexStringToByteArray("030605141100300912071C"), WidgetPacket.TOAST);
            String purchase = data.getStringExtra(getString(R.string.purchase_key));
            String signature = data.getStringExtra(getString(R.string.signature_key));
            try
            {
                KeyFactory keyFac = KeyFactory.getInstance(rsa);
                Signature sig = Signature.getInstance(getString(R.string.sha1with) + rsa);
                // The key parts are joined by the character with code 47 and Base64-decoded into
                // X.509 SubjectPublicKeyInfo bytes for the verifier.
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(Utility.join(WWApp.GMS_PUBLIC_KEY, (char) 47), Base64.DEFAULT));
                PublicKey key = keyFac.generatePublic(keySpec);
                sig.initVerify(key);
                sig.update(purchase.getBytes());
                // A failed check throws into the catch below, the same path a malformed key, a
                // missing extra or bad JSON takes, so every failure ends in the purchase-failure
                // dialog.
                if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
                    throw new Exception(getString(R.string.sig_failed));

                JSONObject jo = new JSONObject(purchase);
                // Unlimited widgets only when the stored payload matches the purchase payload
                SlidingTabsWidgetFragment.maxWidgets = 1f / Math.abs(settings.getString(payloadPref, "").compareTo(jo.getString(getString(R.string.payload_key))));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The failure dialog offers three choices: cancel, a restart through
                // resetConnection, or an email to the address in resources.
                new ThemedMaterialDialog.Builder(this)
                        .setMessage(R.string.purchase_fail)
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.restart, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                resetConnection();
                            }
                        })
                        .setPositiveButton(R.string.email, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent send = new Intent(Intent.ACTION_SEND);
                                send.addFlags(0x00080000);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.dev_email_address)});
                                send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.purchase_fail_subject));

                                try
                                {
                                    startActivity(send);
                                }
                                catch (ActivityNotFoundException e2)
                                {
                                    Toast.makeText(MainActivity.this, getString(R.string.action_na, "Email"), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .create().show();
            }
        }
    }

    private void resetConnection()
    {
        if (DOLOG.value) Log.i(TAG, "RESET CONNECTION");
        // Only interfaces that report themselves as connected are stopped before the restart.
        for (WidgetCommon.WidgetClientType wearable : runner.getEnabledDeviceTypes(this))
        {
            if (wearable.isConnected(this))
            {
                if (DOLOG.value) Log.i(TAG, "stopping interface: " + wearable.toString());
                wearable.stopInterface();
            }
        }

        Intent restart = new Intent(this, getClass());
        // FLAG_CANCEL_CURRENT replaces any pending relaunch of this activity, so repeated resets
        // schedule just one.
        PendingIntent main = PendingIntent.getActivity(this, 0, restart, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, main);

        // Posts this process id to KillHandler after 1 s. The relaunch alarm, set above for 2 s,
        // is already registered with AlarmManager by then.
        new WidgetCommon.KillHandler().sendEmptyMessageDelayed(android.os.Process.myPid(), 1000L);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event)
    {
        if (DOLOG.value) Log.v(TAG, "onKeyUp " + keyCode);

        // The fragment sees key releases first; the default handling runs only if it does not
        // consume them.
        return (tabFragment.onKey(getCurrentFocus(), keyCode, event) || super.onKeyUp(keyCode, event));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (DOLOG.value) Log.d(TAG, "onSaveInstanceState");

        // The fragment's in-progress widget fields are plain fields, so they are written here to
        // survive activity recreation.
        outState.putString("device_key", tabFragment.deviceKey);
        outState.putInt("widget_index", tabFragment.newWidgetIndex);
        outState.putParcelable("new_widget_info", tabFragment.newWidgetInfo);
        outState.putParcelable("old_widget_info", tabFragment.oldWidgetInfo);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onRestoreInstanceState");

        // Runs after onCreate has reattached or created tabFragment, so the fragment exists when
        // its fields are restored.
        tabFragment.deviceKey = savedInstanceState.getString("device_key");
        tabFragment.newWidgetIndex = savedInstanceState.getInt("widget_index");
        tabFragment.newWidgetInfo = (AppWidgetInfo) savedInstanceState.getParcelable("new_widget_info");
        tabFragment.oldWidgetInfo = (AppWidgetInfo) savedInstanceState.getParcelable("old_widget_info");
    }

    private void setDevice(final String newKey)
    {
        // Activate first run devices
        if (!TextUtils.isEmpty(newKey) && !WWApp.isActivated(newKey))
        {
            WWApp.activate(this, newKey, true);

            // Show the device's first-run dialog and continue once it is dismissed
            WidgetCommon.WidgetClientType wearable = runner.getInterface(this, newKey);
            assert wearable != null;
            if (wearable.showDialog(this, WWApp.DIALOG_ACTIVATION, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface theDialog)
                {
                    setDevice(newKey);
                }
            }))
            return;
        }

        String key = null;
        List<String> devices = runner.getEnabledDeviceKeys();
        if (!devices.isEmpty())
        {
            // A null key, or the key already applied, is a no-op, so reselecting the current
            // spinner entry does nothing. Because defaultKey starts empty, an empty newKey also
            // returns here.
            if ((newKey == null) || defaultKey.equals(newKey))
                return;

            int index;
            // Searches from the end for the requested key. If it is not found, index finishes at
            // -1.
            for (index = devices.size() - 1; index >= 0; index--)
            {
                key = devices.get(index);
                if (key.equals(newKey))
                {
                    key = newKey;
                    defaultKey = key;
                    break;
                }
            }

            if (index == -1)
            {
                // Fallback for an unknown key. With devices [a, b] and newKey "c", the first
                // device "a" is applied and saved as the default.
                key = devices.get(0);
                defaultKey = key;
            }
            settings.edit().putString("default_device", key).apply();
        }
        else
        {
            // With no enabled devices, the fragment receives null and the applied key is reset to
            // empty.
            defaultKey = "";
            key = null;
        }

        tabFragment.setDevice(key);
        invalidateOptionsMenu();
    }

    // Returns true if at least one enabled device validates
    private boolean validateDevices()
    {
        if (DOLOG.value) Log.d(TAG, "validateDevices");

        // Validate selected devices
        boolean result = false, noneSelected = true;
        // The type of the persisted default device, read directly.
        String defaultType = WidgetCommon.getDeviceType(settings.getString("default_device", ""));
        for (WidgetCommon.WidgetClientType wearable : runner.getEnabledDeviceTypes(this))
        {
            noneSelected = false;
            // Every enabled type is validated, and the result is true if any one passes. The
            // failure dialog appears only for the type of the stored default device; other failing
            // types produce no message.
            if (wearable.validate(this))
                result = true;
            else if (wearable.getKey().equals(defaultType))
                wearable.showDialog(this, WWApp.DIALOG_VALIDATION_FAILURE, null);
        }

        // Opens the welcome screen only when no device is enabled and it is not already showing.
        if (noneSelected && !deviceChooserShowing)
        {
            deviceChooserShowing = true;
            // Uses request code 4, so the welcome screen's return clears deviceChooserShowing and,
            // on RESULT_OK, selects the stored device.
            startActivityForResult(new Intent(this, WelcomeActivity.class), 4);
        }

        return result;
    }

    private void showChangelog(PackageInfo pkgInfo)
    {
    }
}

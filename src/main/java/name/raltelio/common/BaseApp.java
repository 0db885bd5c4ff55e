package name.raltelio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

/**
 *
 * BaseApp is an application base class.
 * Create your application class by extending BaseApp and add a <application> tag in your
 * manifest that refers to it.
 *
 */

public abstract class BaseApp extends Application {
    private static final String TAG = "BaseApp";
    private static final String prefKeyFirstRun = "first_run";
    private static final String prefKeyAppVersion = "previous_app_version";
    protected static int previousVersion = 0;

    public static Context appContext;

    /* Platform Version and Generation */
    public static final int PLATFORM_VERSION = Build.VERSION.SDK_INT;
    /**
     * A heuristic on the product name; it matches SDK and x86 emulator images.
     */
    public static final boolean IS_EMULATOR = Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.endsWith("sdk") || Build.PRODUCT.endsWith("x86");
    public static final boolean IS_NOOK = Build.MODEL.startsWith("NOOK") || Build.MODEL.startsWith("BNRV") || Build.MODEL.startsWith("BNTV");
    public static final boolean IS_NOOK_HD = IS_NOOK && PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean IS_KINDLE = Build.MANUFACTURER.equals("Amazon");
    public static final boolean IS_KINDLE_HD = IS_KINDLE && PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean IS_KINDLE_HDX = IS_KINDLE && PLATFORM_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean IS_BB = Build.PRODUCT.startsWith("BlackBerry");
    public static final boolean IS_GLASS = Build.PRODUCT.startsWith("glass");

    /**
     * 14*24*60*60 = 1,209,600 as an int, then *1000L gives 1,209,600,000 ms as a long.
     */
    public static final long COMMENT_MESSAGE_DELAY = 14 * 24 * 60 * 60 * 1000L;  //14 days
    public static long whenFirstRun;

    /* Private mode from Android N on, world-readable on older platforms */
    public static int sharedPrefsMode = PLATFORM_VERSION >= Build.VERSION_CODES.N ?
            Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;

    public static String getSharedPrefsName(Context context) {
        // For package "a.b" this gives "a.b_preferences".
        return context.getPackageName() + "_preferences";
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(getSharedPrefsName(context), sharedPrefsMode);
    }

    /* Logging control */
    public abstract boolean isDebugBuild();    //BaseApp can't know this, so you must return BuildConfig.DEBUG
    public static boolean DEBUG_BUILD = false;
    public static class LogFlag {
        /**
         * Copies DEBUG_BUILD when the flag object is created. DOLOG is built at class load while
         * DEBUG_BUILD is still false, so it starts false until onCreate assigns it.
         */
        public boolean value = DEBUG_BUILD;
    }
    /**
     * A mutable holder, so classes that alias it as a static final field still see the value set
     * in onCreate.
     */
    public static final LogFlag DOLOG = new LogFlag();

    @Override public void onCreate() {
        super.onCreate();
        appContext = this;
        // Must be set before the next block, where it is the default for "enable_logging".
        DEBUG_BUILD = isDebugBuild();

        synchronized (BaseApp.this) {
            SharedPreferences settings = getSharedPrefs(this);
            DOLOG.value = settings.getBoolean("enable_logging", DEBUG_BUILD);
            if (DOLOG.value) Log.d(TAG, "onCreate");

            /* Deal with upgrades or first-run */
            try {
                PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                previousVersion = settings.getInt(prefKeyAppVersion, 0);
                // A stored 0 means no previous version, so this is a first run. A same or lower
                // stored version calls neither hook, yet the current code is still written below.
                if (previousVersion == 0)            // first-time install -- no previous version stored
                    onFirstRun();
                else if (previousVersion < pkgInfo.versionCode)
                    onUpgrade(previousVersion, pkgInfo.versionCode);
                // The current version code is written on every launch, after the hooks have run.
                settings.edit().putInt(prefKeyAppVersion, pkgInfo.versionCode)
                    .apply();
            } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

            whenFirstRun = settings.getLong(prefKeyFirstRun, 0);
            // 0 means no timestamp yet. The first-run time is persisted only once.
            if (whenFirstRun == 0) {
                whenFirstRun = System.currentTimeMillis();
                settings.edit().putLong(prefKeyFirstRun, whenFirstRun).apply();
            }
        }
    }

    /**
     * Called when no previous app version code is stored, i.e. on the first run.
     */
    protected void onFirstRun() {}

    /**
     * This is called if the application version code has increased.
     * @param from Version code before upgrade.
     * @param to New version code.
     */
    protected void onUpgrade(int from, int to) {}

    /**
     * Changes only the in-memory value; the stored "first_run" time is left untouched.
     */
    public void resetCommentCounter() { whenFirstRun = System.currentTimeMillis(); }

    /**
     * @see android.app.Application#onTerminate()
     */
    @Override public void onTerminate() {
        // This method is for use in emulated process environments. It will never be called on a
        // production Android device, where processes are removed by simply killing them; no user
        // code (including this callback) is executed when doing so.
        super.onTerminate();
    }

    public static boolean isAppOnSD(Context context) {
        boolean onSd = false;
        String pkgName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);
            int flags = appInfo.flags;
            if ((flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                onSd = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore - app should always be found
        }
        // Also false when the package lookup fails.
        return onSd;
    }

    /** Warn user if app installed to removable storage.
     *
     * @return true if warning shown.
     */
    public static boolean showWidgetWarning(final Activity context, int wrapperStyle, final boolean neverSuppress,
            final DialogInterface.OnClickListener callback) {
        final String pkgName = context.getPackageName();
        SharedPreferences settings = BaseApp.getSharedPrefs(context);
        SharedPreferences.Editor editor = settings.edit();
        boolean result = false;
        if (!isAppOnSD(context)) {
            // Clearing the flag when not on SD means the warning shows again if the app is later
            // moved there.
            editor.putBoolean("sd_warning_shown", false);
        } else {
            Log.i(TAG, context.getString(R.string.app_name) + " installed to external storage");
            // Shown once per move to SD unless neverSuppress is true. Returns true only when the
            // dialog is shown.
            if (neverSuppress || !settings.getBoolean("sd_warning_shown", false)) {
                result = true;
                editor.putBoolean("sd_warning_shown", true);
                //Show warning dialog. Send user to Android settings screen for this app when they request it.
                Resources resources = context.getResources();
                String msg = resources.getString(R.string.sd_warning_text,
                        Utility.capitalize(resources.getString(R.string.app_name)), resources.getString(R.string.sd_disabled_features));
                // A style of 0 falls back to the default theme.
                if (wrapperStyle == 0) wrapperStyle = R.style.DefaultTheme;
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, wrapperStyle));
                builder
                        .setTitle(R.string.warning).setMessage(msg)
                        .setPositiveButton(R.string.sd_warning_settings, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + pkgName);
                                intent.setData(uri);
                                try {
                                    context.startActivity(intent);
                                }
                                catch (Exception e) {
                                    // Shown when no activity can open the app details screen. The
                                    // dialog is still dismissed and the callback still runs.
                                    Toast.makeText(context, R.string.no_settings, Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                                if (callback != null)
                                    callback.onClick(dialog, which);
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (callback != null)
                                    callback.onClick(dialog, which);
                            }
                        });
                // The alert icon is set only before Honeycomb.
                if (PLATFORM_VERSION < Build.VERSION_CODES.HONEYCOMB)
                    builder.setIcon(R.drawable.ic_dialog_alert);
                builder.show();
            }
        }
        // Applied on every path, including the not-on-SD reset.
        editor.apply();
        return result;
    }
}

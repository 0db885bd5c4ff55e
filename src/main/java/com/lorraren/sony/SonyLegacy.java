package com.lorraren.sony;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.lorraren.R;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;

import de.greenrobot.event.EventBus;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.widgets.WidgetCommon;

/**
 * Lazily created singleton registered under the key "sony". It registers SW1 and SW2 devices only
 * when their host packages are installed.
 */
public class SonyLegacy implements WidgetCommon.WidgetClientType {

   /**
    * Top level interface to Sony Liveware manager. If either legacy SW 1 or SW 2 is found, this client
    * will do the following:
    * <ul>
    * <li>Display a dialog on how to proceed if Liveware manager is not on the phone.</li>
    * <li>Un-register any devices not found on this phone.</li>
    * <li>Register SW 1 and SW 2 devices if found on this phone.</li>
    * </ul>
    */

   private static final String TAG = "SonyLegacy";
   private static final String SW1_PACKAGE_NAME = "com.sonyericsson.extras.smartwatch";
   private static final String SW2_PACKAGE_NAME = "com.sonymobile.smartconnect.smartwatch2";
   private static final String LIVEWARE_PACKAGE_NAME = "com.sonyericsson.extras.liveware";
   private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

   /**
    * Package-visible so that SmartWatch2Client reports the same connection state.
    */
   static boolean isConnected = false;

   private static SonyLegacy instance = null;
   /**
    * Synchronized so that concurrent first calls create only one instance.
    */
   public synchronized static SonyLegacy getInstance() {
      if (DOLOG.value) Log.d(TAG, "getInstance, previous = " + instance);
      if (instance == null) instance = new SonyLegacy();
      return instance;
   }

   @Override public boolean isConnected(Context context) {
      return isConnected;
   }

   @Override
   public String getKey() {
      return "sony";
   }

   @Override
   public String toString() {
      return BaseApp.appContext.getString(R.string.sony_legacy_short_name);
   }

   @Override public void findClients(Context context, boolean includeUninstalled) {
      // Nothing is registered or cleared while the Liveware manager package is missing.
      if (validate(context)) {
         // find any device registered and not available on this phone
         SharedPreferences settings = BaseApp.getSharedPrefs(context);
         try {
            context.getPackageManager().getPackageInfo(SW1_PACKAGE_NAME, 0);
            // Preferences are written and the DeviceEvent is posted when registerDevice returns
            // true, or when the watch registered the device first and left it without a name.
            if (WearableWidgetRunner.registerDevice(context, "sony_sw1") || !settings.contains(String.format("%s_name", "sony_sw1"))) {
               SharedPreferences.Editor editor = settings.edit();
               editor.putString(String.format("%s_name", "sony_sw1"), context.getString(R.string.sony_sw1_long_name));
               // A false "sony_sw1" flag, left when the package was missing, becomes
               // "sony_sw1_enabled" = false and is removed. The same rule applies to sony_sw2
               // below.
               if (!settings.getBoolean("sony_sw1", true)) editor.putBoolean(String.format("%s_enabled", "sony_sw1"), false).remove("sony_sw1");
               editor.apply();
               EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent("sony_sw1"));
            }
         } catch (PackageManager.NameNotFoundException e) {
            // Marks the watch app as absent, which feeds the disable rule above on a later pass.
            settings.edit().putBoolean("sony_sw1", false).apply();
         }
         try {
            context.getPackageManager().getPackageInfo(SW2_PACKAGE_NAME, 0);
            if (WearableWidgetRunner.registerDevice(context, "sony_sw2") || !settings.contains(String.format("%s_name", "sony_sw2"))) {
               SharedPreferences.Editor editor = settings.edit();
               editor.putString(String.format("%s_name", "sony_sw2"), context.getString(R.string.sony_sw2_long_name));
               if (!settings.getBoolean("sony_sw2", true)) editor.putBoolean(String.format("%s_enabled", "sony_sw2"), false).remove("sony_sw2");
               editor.apply();
               EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent("sony_sw2"));
            }
         } catch (PackageManager.NameNotFoundException e) {
            settings.edit().putBoolean("sony_sw2", false).apply();
         }
      }
   }

   @Override
   public void startInterface(Context context) {}

   @Override
   public void stopInterface() {}

   @Override
   public boolean showDialog(final Context context, final int dialog_id, DialogInterface.OnDismissListener dismissListener) {
      boolean shown = false;
      // Non-Activity contexts never show a dialog and always return false.
      if (context instanceof Activity) {
         AlertDialog.Builder builder = new ThemedMaterialDialog.Builder(context);
         // DIALOG_VALIDATION_FAILURE is not a compile-time constant, so it cannot be a case label.
         if (dialog_id == WWApp.DIALOG_VALIDATION_FAILURE) {
            builder.setTitle(R.string.no_liveware_title)
                  .setMessage(R.string.no_liveware_message)
                  .setPositiveButton(R.string.get_liveware_mgr, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        linkToPlay(context, LIVEWARE_PACKAGE_NAME);
                        dialog.dismiss();
                     }
                  });
         } else switch (dialog_id) {
            // The activation dialog is the SW1 size warning. Unknown ids return false without building
            // anything.
            case WWApp.DIALOG_ACTIVATION:
               builder.setMessage(R.string.sony_sw1_size_warning)
                     .setOnDismissListener(dismissListener)
                     .setPositiveButton(R.string.ok, null);
               break;
            default:
               return shown;
         }
         builder.setNegativeButton(R.string.cancel, null)
               .setOnDismissListener(dismissListener)
               .create().show();
         shown = true;
      }
      return shown;
   }

   @Override
   public int getIconResource(String inboundPartner) {
      return R.drawable.ic_watch_square_white_36dp;
   }

   @Override
   public void enableDevice(Context context, String inboundPartner) {
      // nothing to do here
   }

   @Override public boolean validate(Context context) {
      if (DOLOG.value) Log.d(TAG, "validate");
      boolean result = true;
      // check for needed package
      try {
         context.getPackageManager().getPackageInfo(LIVEWARE_PACKAGE_NAME, 0);
      } catch (PackageManager.NameNotFoundException e) {
         result = false;
      }
      return result;
   }

   private static void linkToPlay(Context context, String pkgname) {
      Intent linkToMarket = new Intent(Intent.ACTION_VIEW);
      // A new task is required when the context is not an Activity. The toast covers devices with
      // no market app.
      linkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      linkToMarket.setData(Uri.parse("market://details?id=" + pkgname));
      try {
         context.startActivity(linkToMarket);
      } catch (Exception e) {
         Toast.makeText(context, context.getString(R.string.no_market),
                        Toast.LENGTH_LONG).show();
      }
   }

}

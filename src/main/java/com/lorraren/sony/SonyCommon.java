/*
 * Helpers for Sony smartwatch support: validate checks whether the Liveware manager package is
 * installed, and showInterfaceDialog uses that check to decide which of two apps to offer from the
 * store. linkToPlay opens a market details URI for a package and shows a toast if it cannot be
 * started. isConnected is a package-visible flag that this file never reads.
 */
package com.lorraren.sony;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.lorraren.R;
import com.lorraren.WWApp;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;

public class SonyCommon {
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    private static final String TAG = "SonyCommon";

    public static final String LIVEWARE_PACKAGE_NAME = "com.sonyericsson.extras.liveware";
    public static final String SW1_PACKAGE_NAME = "com.sonyericsson.extras.smartwatch";
    public static final String SW2_PACKAGE_NAME = "com.sonymobile.smartconnect.smartwatch2";

    static boolean isConnected = false;

    /**
     * Returns true only when the package manager resolves the Liveware package;
     * NameNotFoundException means it is not installed, and the result stays false.
     */
    public static boolean validate(Context context)
    {
        boolean ret = false;
        if (DOLOG.value) Log.d(TAG, "validate");

        try
        {
            context.getPackageManager().getPackageInfo(LIVEWARE_PACKAGE_NAME, 0);
            ret = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return ret;
    }

    /** On a validation failure, offers to install the missing Liveware Manager or SmartWatch app. */
    public static boolean showInterfaceDialog(final Context context, int id, final String interfacePkgName, DialogInterface.OnDismissListener listener)
    {
        // The result is true only when id equals DIALOG_VALIDATION_FAILURE and a dialog was shown;
        // any other id builds nothing and returns false.
        boolean ret = false;
        AlertDialog.Builder builder = new ThemedMaterialDialog.Builder(context);
        if (id == WWApp.DIALOG_VALIDATION_FAILURE)
        {

            // Once Liveware is found, the failure is attributed to the watch app named by
            // interfacePkgName, and the store link points there instead.
            if (!SonyCommon.validate(context))	// Liveware Manager is not installed
            {
                builder.setTitle(R.string.no_liveware_title)
                        .setMessage(R.string.no_liveware_message)
                        .setPositiveButton(R.string.get_liveware_mgr,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        linkToPlay(context, LIVEWARE_PACKAGE_NAME);
                                        dialog.dismiss();
                                    }
                                });
            }
            else								// Smartwatch App is not installed
            {
                builder.setTitle(R.string.no_sw_app_title)
                        .setMessage(R.string.no_sw_app_message)
                        .setPositiveButton(R.string.get_sw_app,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        linkToPlay(context, interfacePkgName);
                                        dialog.dismiss();
                                    }
                                });
            }

            // Cancel only closes the dialog; the listener runs on every dismissal, including after
            // either positive button calls dismiss().
            builder.setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(listener)
                    .create().show();

            ret = true;
        }

        return ret;
    }

    private static void linkToPlay(final Context context, String strPackageName)
    {
        Intent linkProductIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed when the context passed in is not an activity, such as an application
        // context.
        linkProductIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        linkProductIntent.setData(Uri.parse("market://details?id=" + strPackageName));

        // If no activity can handle market: URIs, startActivity throws; every exception is caught
        // and reported with the no_market toast.
        try
        {
            context.startActivity(linkProductIntent);
        }
        catch(Exception e)
        {
            Toast.makeText(context, context.getString(R.string.no_market), Toast.LENGTH_LONG).show();
        }
    }
}

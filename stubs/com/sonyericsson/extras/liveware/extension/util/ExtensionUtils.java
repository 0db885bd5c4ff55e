/*
 * Stands in for ExtensionUtils of Sony's SmartExtension Utils library (served by no registry).
 * Written from this project's callers: the resource URI it hands to the host, plus the one path
 * by which the stand-in's extensions send their intents to the SmartConnect host app.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ExtensionUtils {
    /** Held by the host apps: only they receive what an extension sends. */
    private static final String HOSTAPP_PERMISSION = "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION";

    /** The URI under which the host app loads one of this app's resources. */
    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
    }

    /** Broadcasts intent to one host app, marked with this app's package and extension key. */
    public static void sendToHostApp(Context context, String hostAppPackageName, Intent intent) {
        intent.putExtra("aea_package_name", context.getPackageName());
        intent.putExtra("extension_key", ExtensionService.extensionKey);
        intent.setPackage(hostAppPackageName);
        context.sendBroadcast(intent, HOSTAPP_PERMISSION);
    }

    /** The host takes images as PNG bytes. */
    public static byte[] toPng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

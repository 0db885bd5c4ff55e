package com.lorraren.sony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lorraren.WWApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import name.raltelio.common.BaseApp;

/**
 * Serves the SmartWatch 2 gallery images as PNG: content://com.lorraren.sony.imageprovider/<widgetId>
 * is the image SmartWatch2Client last stored for that widget, or its loading placeholder. The
 * SmartWatch 2 host app reads these URIs from the "data_uri" of each list item.
 */
public class ImageProvider extends ContentProvider {
    private static final String TAG = "ImageProvider";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (DOLOG.value) Log.d(TAG, "openFile: " + uri);
        Bitmap image;
        try {
            image = SmartWatch2Client.widgetImages.get(Integer.parseInt(uri.getLastPathSegment()));
        } catch (NumberFormatException e) {
            image = null;
        }
        if (image == null) throw new FileNotFoundException(uri.toString());

        // Each read gets its own file, so a newer image cannot overwrite one being read. The open
        // descriptor keeps the data readable after the file is deleted.
        try {
            File file = File.createTempFile("sw2_", ".png", getContext().getCacheDir());
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

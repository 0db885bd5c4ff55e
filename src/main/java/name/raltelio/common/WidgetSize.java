/*
 * Works out a home-screen widget's size for the current orientation from the options
 * AppWidgetManager keeps per widget id. It falls back to defaultSize for each dimension those
 * options leave unset, or for both when the platform lacks getAppWidgetOptions.
 */
package name.raltelio.common;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WidgetSize {

  public static int defaultSize = 240;

  public static final String ACTION_MOTOBLUR_RESIZE = "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE";

  private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
  private static final String TAG = "WidgetSize";

  /**
   * Looked up by reflection once, at class load, so the class still loads where the method does
   * not exist; it stays null there and getSize returns the default square.
   */
  private static Method appWidgetManager_getOptions = null;

  static {
    try {
      appWidgetManager_getOptions = AppWidgetManager.class.getMethod("getAppWidgetOptions", int.class);
    }
    catch (NoSuchMethodException e) { }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static Point getSize(Context context, AppWidgetManager awm, int id) {
    if (DOLOG.value)
      Log.d(TAG, "getSize for id " + id);
    Configuration conf = context.getResources().getConfiguration();
    Point result = new Point(defaultSize, defaultSize);
    if (appWidgetManager_getOptions == null)
      Log.w(TAG, "no AWM options");
    else try {
      Bundle opts = (Bundle) appWidgetManager_getOptions.invoke(awm, id);
      // Landscape pairs max width with min height, portrait pairs min width with max height.
      if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        result.x = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        result.y = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
      }
      else {
        result.x = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        result.y = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
      }
      // getInt yields 0 for a missing key, so an empty Bundle gives 240 by 240 with the default
      // size.
      if (result.x <= 0)
        result.x = defaultSize;
      if (result.y <= 0)
        result.y = defaultSize;
      if (DOLOG.value)
        Log.v(TAG, "getSize returning " + result);
    }
    catch (InvocationTargetException ite) {
      Log.e(TAG, "unexpected " + ite);
    }
    catch (IllegalAccessException ie) {
      Log.e(TAG, "unexpected " + ie);
    }
    return result;
  }
}

/*
 * Carries one message between the two ends of a widget link as a Java-serialized object. A sender
 * fills action, the numeric fields, message or image bytes and the items map, then calls packageUp
 * for the bytes; the receiver rebuilds the packet with read. read accepts only class names that
 * isPacketClass allows, so every value put in items must be Serializable and come from java.lang,
 * java.util, primitive arrays or this package. shakeHands builds the handshake packet that carries
 * both sides' version strings.
 */
package name.raltelio.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class WidgetPacket implements Serializable {

  public String action; // start with ACTION_...

  public int index;
  public byte[] imageByteArray;
  public int id;
  public String message;

  public LinkedHashMap<String,Object> items = new LinkedHashMap<String,Object>();

  public static final String ACTION_MESSAGE = "action_message";
  public static final String ACTION_SETTINGS = "action_settings";
  public static final String ACTION_UPDATE = "action_update";
  public static final String ACTION_PING = "action_ping";
  public static final String ACTION_LOADING = "action_loading";
  public static final String ACTION_TAP = "action_tap";
  public static final String ACTION_SWIPE = "action_swipe";
  public static final String ACTION_POWER_CHANGE = "action_power_change";
  public static final String ACTION_HANDSHAKE = "action_handshake";
  public static final String ACTION_COUNT = "action_count";
  public static final String ACTION_DISCONNECT = "action_disconnect";
  public static String DEVICE_ADDR = "device_address";
  public static String TOAST = "toast";

  public static final String EXTRA_ACTION = "extra_action";
  public static final String EXTRA_TIMESTAMP = "extra_timestamp";
  public static final String EXTRA_DEVICE = "extra_device";
  public static final String EXTRA_TEXT = "extra_text";
  public static final String EXTRA_WATCHFACE = "extra_watchface";
  public static final String EXTRA_IMAGE = "extra_image";
  public static final String EXTRA_SHAPE = "extra_shape";
  public static final String DISPLAY_SHAPE_ROUND = "round";
  public static final String DISPLAY_SHAPE_RECTANGULAR = "rectangular";
  public static final String EXTRA_LOCAL = "extra_local";
  public static final String EXTRA_REMOTE = "extra_remote";
  public static final String EXTRA_X = "extra_x";
  public static final String EXTRA_Y = "extra_y";
  public static final String EXTRA_NAME_LIST = "extra_name_list";
  public static final String EXTRA_ID_LIST = "extra_id_list";

  private final static String TAG = "WidgetPacket";
  /**
   * Fixed so that packets written by one build still deserialize in another; changing it makes
   * read fail with InvalidClassException on packets from builds that keep the old value.
   */
  public static final long serialVersionUID = 8618371294588401060L;

  public WidgetPacket() { }

  public WidgetPacket(String initAction) { this(); action = initAction; }

  public String toString() {
    // Shows only one payload: message when non-empty, else the image length such as "512-byte
    // image", else the items map.
    String result = action + " " + id + "/" + index + ": ";
    if (!TextUtils.isEmpty(message))
      result += message;
    else if (imageByteArray != null)
      result += imageByteArray.length + "-byte image";
    else
      result += items;
    return result;
  }

  /**
   * Returns null instead of throwing when serialization fails, for example when an items value is
   * not Serializable, so callers must check for null before sending.
   */
  public byte[] packageUp() {
    if (BaseApp.DOLOG.value)
      Log.d(TAG, "packageUp " + this);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(this);
    }
    catch (IOException ioe) {
      Log.e(TAG, "packageUp failed with IOException");
      ioe.printStackTrace();
      return null;
    }
    return baos.toByteArray();
  }

  /**
   * A key that is present but mapped to null returns null, not defaultValue, because presence is
   * tested with containsKey.
   */
  public Object getExtra(String key, Object defaultValue) {
    return items.containsKey(key) ? items.get(key) : defaultValue;
  }

  /**
   * If the package lookup fails, the packet is still returned with an empty items map, so the
   * receiver must not assume EXTRA_LOCAL and EXTRA_REMOTE are present.
   */
  public static WidgetPacket shakeHands(Context context, String minRemoteVersion) {
    WidgetPacket message = new WidgetPacket(ACTION_HANDSHAKE);
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      message.items.put(EXTRA_LOCAL, pi.versionName);
      message.items.put(EXTRA_REMOTE, minRemoteVersion);
    }
    catch (PackageManager.NameNotFoundException e) {
      Log.wtf(TAG, "shakeHands failed with NameNotFoundException");
      e.printStackTrace();
    }
    return message;
  }

  /** Reads one packet from in, refusing any class that isPacketClass does not allow. */
  public static WidgetPacket read(InputStream in) throws IOException, ClassNotFoundException {
    // resolveClass runs for each class descriptor in the stream, WidgetPacket and its map and
    // value classes included, so a disallowed class stops the read before it is loaded; an allowed
    // top object that is not a WidgetPacket fails at the cast instead.
    return (WidgetPacket) new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
        if (!isPacketClass(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected class in packet");
        }
        return super.resolveClass(desc);
      }
    }.readObject();
  }

  /** Classes a received packet may contain: java.lang, java.util, this package and primitive arrays. */
  private static boolean isPacketClass(String name) {
    // Array dimensions are stripped first: "[[I" becomes "I", and since the name changed and one
    // letter is left, it is a primitive array; "[Ljava.util.ArrayList;" loses its L and semicolon
    // below and is checked as "java.util.ArrayList".
    String type = name;
    while (type.startsWith("[")) {
      type = type.substring(1);
    }
    if (!type.equals(name) && type.length() == 1) {
      return true;  // array of a primitive type
    }
    if (type.startsWith("L") && type.endsWith(";")) {
      type = type.substring(1, type.length() - 1);
    }
    String packetClass = WidgetPacket.class.getName();
    // The prefix keeps its trailing dot, so this package and its subpackages pass but a sibling
    // such as "name.raltelio.commonx" does not.
    String packetPackage = packetClass.substring(0, packetClass.lastIndexOf('.') + 1);
    return type.startsWith("java.lang.") || type.startsWith("java.util.")
        || type.startsWith(packetPackage);
  }
}

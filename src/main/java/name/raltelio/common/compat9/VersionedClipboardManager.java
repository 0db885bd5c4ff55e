/*
 * Gives callers one clipboard type for reading and setting text across platform versions.
 * getInstance picks a subclass by BaseApp.PLATFORM_VERSION: Honeycomb or later gets the
 * android.content ClipboardManager, and older versions get the android.text one. Both subclasses
 * fetch the same system service under their own type and pass text straight through.
 */
package name.raltelio.common.compat9;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import name.raltelio.common.BaseApp;

@SuppressWarnings("deprecation")
public abstract class VersionedClipboardManager {

	public abstract CharSequence getText();
	public abstract void setText(CharSequence text);
	
	/**
	 * Builds a new wrapper on every call, and nothing is cached between calls.
	 */
	public static VersionedClipboardManager getInstance(Context context) {
		VersionedClipboardManager result;
		if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB)	// Honeycomb (3.0) or later
			result = new HoneycombClipboardManager(context);
		else
			result = new CupcakeClipboardManager(context);
		return result;
	}

	/**
	 * Uses android.text.ClipboardManager, the only clipboard type before Honeycomb. The class-wide
	 * deprecation suppression covers its use.
	 */
	private static class CupcakeClipboardManager extends VersionedClipboardManager {
		private android.text.ClipboardManager myClipMgr;
		private CupcakeClipboardManager(Context context) {
			myClipMgr = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		@Override
		public CharSequence getText() {
			return myClipMgr.getText();
		}
		@Override
		public void setText(CharSequence text) {
			myClipMgr.setText(text);
		}
	}
	
	/**
	 * Marked for Honeycomb, since getInstance creates it only from that version on.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class HoneycombClipboardManager extends VersionedClipboardManager {
		private ClipboardManager myClipMgr;
		private HoneycombClipboardManager(Context context) {
			myClipMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		@Override
		public CharSequence getText() {
			return myClipMgr.getText();
		}
		@Override
		public void setText(CharSequence text) {
			myClipMgr.setText(text);
		}
	}
}

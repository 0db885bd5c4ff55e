/*
 * Relays system time, time-zone and minute-tick broadcasts to an optional listener. onStart
 * registers on the stored context and onStop unregisters, so the two calls must be paired.
 * Subclasses may override onTimeChanged instead of supplying a listener.
 */
package name.raltelio.common.spacetime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import name.raltelio.common.BaseApp;

public class TimeReceiver extends BroadcastReceiver {

	private static final String TAG = "TimeReceiver";
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

	/**
	 * Chooses the audio stream for alarm volume from device flags, defaulting to STREAM_ALARM.
	 */
	public static int ALARM_VOLUME_STREAM =
			BaseApp.IS_KINDLE ?
				(BaseApp.IS_KINDLE_HDX ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC) :
					(BaseApp.IS_NOOK && !BaseApp.IS_NOOK_HD) ? AudioManager.STREAM_RING :
					AudioManager.STREAM_ALARM;
	private Context appContext;

	private TimeListener myListener = null;	// optional

	public TimeReceiver(Context aContext, TimeListener aListener) {
		if (DOLOG.value) Log.d(TAG, "constructor");
		appContext = aContext;
		myListener = aListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DOLOG.value) Log.d(TAG, "onReceive " + intent.getAction());
		if (intent != null) {
			String action = intent.getAction();
			// Any other action is ignored.
			if (Intent.ACTION_TIME_CHANGED.equals(action) ||
					Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
					Intent.ACTION_TIME_TICK.equals(action)) {
				onTimeChanged(action);
				}
		}
	}

	protected void onTimeChanged(String action) {
		if (myListener != null) myListener.onTimeChanged(action);
	}

	public void onStart() {
		if (DOLOG.value) Log.d(TAG, "onStart");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		// ACTION_TIME_TICK is delivered only to receivers registered in code, which is why
		// registration happens here.
		appContext.registerReceiver(this, filter);
		}

	public void onStop() {
		if (DOLOG.value) Log.d(TAG, "onStop");
		appContext.unregisterReceiver(this);
	}

	public interface TimeListener {
		void onTimeChanged(String why);
	}
}

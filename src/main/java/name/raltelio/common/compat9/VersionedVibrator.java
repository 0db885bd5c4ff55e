/*
 * Reports whether the device has a vibrator. getInstance picks HoneycombVibrator from Honeycomb
 * on, which asks the system Vibrator. Before Honeycomb it picks CupcakeVibrator, which instead
 * rules out Nook and Kindle devices. Both keep the service in myVibrator, which the
 * CupcakeVibrator constructor sets.
 */
package name.raltelio.common.compat9;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import name.raltelio.common.BaseApp;

public abstract class VersionedVibrator {

	protected Vibrator myVibrator = null;

	public abstract boolean hasVibrator();

	public static VersionedVibrator getInstance(Context context) {
		if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB) {           // if HC or later
			return new HoneycombVibrator(context);
		} else {
			return new CupcakeVibrator(context);
		}
	}

	private static class CupcakeVibrator extends VersionedVibrator {
		private CupcakeVibrator(Context context) {
			myVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}

		@Override public boolean hasVibrator() {
			return !BaseApp.IS_NOOK  && !BaseApp.IS_KINDLE;		// No matter what it reports, assume these never have a physical vibrator
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class HoneycombVibrator extends CupcakeVibrator {
		public HoneycombVibrator(Context context) {
			super(context);
		}

		/**
		 * Replaces the device-name check entirely, so from Honeycomb on, Nook and Kindle devices
		 * are judged only by what the system reports.
		 */
		@Override public boolean hasVibrator() {
			return myVibrator.hasVibrator();
		}
	}
}

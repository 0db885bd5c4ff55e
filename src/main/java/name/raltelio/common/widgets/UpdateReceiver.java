/*
 * Broadcast receiver that reads a widget id from the "extra_id_list" int extra and asks
 * WidgetService to update that widget, skipping the call when the extra is missing and the -1
 * default comes back.
 */
package name.raltelio.common.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import name.raltelio.common.BaseApp;

public class UpdateReceiver extends BroadcastReceiver {

	private static String TAG;
	private static final BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;

	public UpdateReceiver() {
		TAG = getClass().getSimpleName();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("extra_id_list", -1);	
		if (DOLOG.value) Log.d(TAG, "onReceive " + id);
		if (id > -1) {
			WidgetService.update(id, false);
		}
	}

}

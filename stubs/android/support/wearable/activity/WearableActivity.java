/*
 * Stand-in for android.support.wearable.activity.WearableActivity of the Wearable Support Library,
 * which no registry serves: an Activity that may stay on screen in the watch's ambient mode. The
 * watch's system (the host) decides when ambient mode starts and ends and calls onEnterAmbient and
 * onExitAmbient; it is not here, so nothing calls them but the host's stand-in (a test).
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    /**
     * Asks the host to keep this activity on screen, in ambient mode, when the watch dims. With no
     * host here there is no one to ask.
     */
    public final void setAmbientEnabled() {
    }

    /** The host calls this when the watch goes into ambient mode, once ambient is enabled. */
    public void onEnterAmbient(Bundle ambientDetails) {
    }

    /** The host calls this when the watch leaves ambient mode. */
    public void onExitAmbient() {
    }
}

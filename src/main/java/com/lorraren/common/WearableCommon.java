package com.lorraren.common;

/**
 * Shared by the phone app and the watch app.
 */
public class WearableCommon {

    /**
     * The settings the watch app reads: the watch face settings (wear_wf_*) and the display
     * settings it applies to the images it shows.
     */
    public static class WearSyncFilter implements PrefSyncCallbacks.SyncFilter {
        @Override
        public boolean accept(String key) {
            return key.startsWith("wear_wf_")
                    || key.equals("ignore_cutouts")
                    || key.equals("cutout_margin")
                    || key.equals("background_color_value");
        }
    }
}

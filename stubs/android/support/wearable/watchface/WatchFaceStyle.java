/*
 * Stand-in for android.support.wearable.watchface.WatchFaceStyle of the Wearable Support Library,
 * which no registry serves: how the watch's system should lay its own indicators and cards over a
 * watch face. The system (the host) is not here; the style keeps what was set, and the engine
 * reads whether the face takes tap events.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.ComponentName;

public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int AMBIENT_PEEK_MODE_VISIBLE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;
    public static final int PEEK_OPACITY_MODE_OPAQUE = 0;
    public static final int PROTECT_STATUS_BAR = 0x1;
    public static final int PROTECT_HOTWORD_INDICATOR = 0x2;

    /**
     * The library's class gives these values out through public getters; this stub keeps them in
     * package-private fields with no getters, so code outside this package cannot read them back.
     */
    final ComponentName component;
    final boolean showSystemUiTime;
    final int peekOpacityMode;
    final int backgroundVisibility;
    final boolean acceptsTapEvents;
    final int viewProtectionMode;
    final int ambientPeekMode;
    final int cardPeekMode;
    final int statusBarGravity;
    final int hotwordIndicatorGravity;

    private WatchFaceStyle(Builder builder) {
        component = builder.component;
        showSystemUiTime = builder.showSystemUiTime;
        peekOpacityMode = builder.peekOpacityMode;
        backgroundVisibility = builder.backgroundVisibility;
        acceptsTapEvents = builder.acceptsTapEvents;
        viewProtectionMode = builder.viewProtectionMode;
        ambientPeekMode = builder.ambientPeekMode;
        cardPeekMode = builder.cardPeekMode;
        statusBarGravity = builder.statusBarGravity;
        hotwordIndicatorGravity = builder.hotwordIndicatorGravity;
    }

    public static class Builder {
        private final ComponentName component;
        private boolean showSystemUiTime = true;
        private int peekOpacityMode = PEEK_OPACITY_MODE_OPAQUE;
        private int backgroundVisibility = BACKGROUND_VISIBILITY_INTERRUPTIVE;
        private boolean acceptsTapEvents = false;
        private int viewProtectionMode = 0;
        private int ambientPeekMode = AMBIENT_PEEK_MODE_VISIBLE;
        private int cardPeekMode = PEEK_MODE_VARIABLE;
        private int statusBarGravity = 0;
        private int hotwordIndicatorGravity = 0;

        /** @param service the watch face service the style is for */
        public Builder(Service service) {
            component = new ComponentName(service, service.getClass());
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            this.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            this.peekOpacityMode = peekOpacityMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            this.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            this.acceptsTapEvents = acceptsTapEvents;
            return this;
        }

        public Builder setViewProtectionMode(int viewProtectionMode) {
            this.viewProtectionMode = viewProtectionMode;
            return this;
        }

        public Builder setAmbientPeekMode(int ambientPeekMode) {
            this.ambientPeekMode = ambientPeekMode;
            return this;
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            this.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            this.statusBarGravity = statusBarGravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int hotwordIndicatorGravity) {
            this.hotwordIndicatorGravity = hotwordIndicatorGravity;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}

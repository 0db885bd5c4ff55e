/*
 * Stands in for ControlTouchEvent of Sony's SmartExtension Utils library (served by no registry):
 * one touch the host reported on the watch screen.
 */
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {
    private final int action;
    private final int x;
    private final int y;

    /** action: 0 press, 1 long press, 2 release; x and y in screen pixels. */
    public ControlTouchEvent(int action, int x, int y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}

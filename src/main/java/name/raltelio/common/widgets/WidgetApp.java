package name.raltelio.common.widgets;

import name.raltelio.common.BaseApp;

/**
 * Application base class of a widget-mirroring app. Subclasses install their WidgetRunner and
 * WidgetHostWrapper classes and fill the pieces of GMS_PUBLIC_KEY.
 */
public abstract class WidgetApp extends BaseApp {
    public static final String[] GMS_PUBLIC_KEY = new String[9];
}

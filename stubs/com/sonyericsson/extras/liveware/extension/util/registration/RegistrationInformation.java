/*
 * Stands in for RegistrationInformation of Sony's SmartExtension Utils library (served by no
 * registry): what an extension tells the host when it registers. ExtensionService reads the API
 * versions, the low power support and the registration values from it. This stand-in registers
 * with every host whose API versions fit and asks no host for its widget or display size, so it
 * never calls the two size questions; they stay for the extension to answer.
 */
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {
    public abstract int getRequiredWidgetApiVersion();

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredControlApiVersion();

    public abstract int getRequiredSensorApiVersion();

    /** The values of the extension's row in the host's extensions table. */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    public abstract boolean isWidgetSizeSupported(int width, int height);

    public abstract boolean isDisplaySizeSupported(int width, int height);

    public abstract boolean supportsLowPowerMode();
}

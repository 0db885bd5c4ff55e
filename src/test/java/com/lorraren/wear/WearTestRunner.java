package com.lorraren.wear;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a test in the watch app: its own manifest (src/wear/AndroidManifest.xml, so WearApp is the
 * Application) with the shared resources. src/build/android.sh writes the properties it reads
 * beside Robolectric's test_config.properties.
 */
public class WearTestRunner extends RobolectricTestRunner {
    public WearTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("com/android/tools/wear_test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}

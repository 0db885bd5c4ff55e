package com.lorraren;

/**
 * Build constants, written by hand since the build is Maven's. Only the release build type stands
 * in the build.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}

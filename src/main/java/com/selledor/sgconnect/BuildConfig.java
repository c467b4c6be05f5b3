package com.selledor.sgconnect;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.selledor.sgconnect";
    public static final String BUILD_TYPE = "release";
}

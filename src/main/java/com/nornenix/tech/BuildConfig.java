package com.nornenix.tech;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.nornenix.tech";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "normal";
    public static final String VERSION_NAME = "2.0.2";
    public static final int VERSION_CODE = 8;
}

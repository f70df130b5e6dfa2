package com.fendario.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fendario.demo.fendario";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "fendario";
    public static final int VERSION_CODE = 3155;
    public static final String VERSION_NAME = "3.0.0.0";
    public static final String versionName = "3.0.0.0";
}

package com.drarirel.drarirel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drarirel.drarirel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "drarirel";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.75.29";
  public static final boolean IS_DEBUG = false;
}

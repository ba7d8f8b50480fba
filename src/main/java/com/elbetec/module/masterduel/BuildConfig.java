package com.elbetec.module.masterduel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elbetec.module.masterduel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 283;
  public static final String VERSION_NAME = "1.1.283";
}

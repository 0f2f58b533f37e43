package com.evvorix.eurosparen;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.eurosparen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_production";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "2.23.6";
}

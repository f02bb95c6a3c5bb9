package com.tordefen.mobile.cobradevelapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vodafonetelematics.fleet.mobile.fleetmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PRODConfig";
  public static final int VERSION_CODE = 20190117;
  public static final String VERSION_NAME = "3.0.8";
}

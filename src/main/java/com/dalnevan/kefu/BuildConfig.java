package com.dalnevan.kefu;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dalnevan.kefu";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.2.3";
}

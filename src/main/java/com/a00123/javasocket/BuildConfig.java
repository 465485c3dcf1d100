package com.a00123.javasocket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.a00123.javasocket";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 201907041;
  public static final String VERSION_NAME = "3.3.4";
}

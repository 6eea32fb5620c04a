package com.valratia.main;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valratia.main";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "juechenjsq";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.0.30";
  public static final String VARIANT = "7";
}

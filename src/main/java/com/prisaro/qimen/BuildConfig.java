package com.prisaro.qimen;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.prisaro.qimen";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.0.48";
}

package com.torderex.videoplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torderex.videoplayertrial";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "trial";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "4.0.0";
}

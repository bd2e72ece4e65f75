package com.syvovio.mmp.srtdroid;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.syvovio.mmp.srtdroid";
  public static final String BUILD_TYPE = "debug";
}

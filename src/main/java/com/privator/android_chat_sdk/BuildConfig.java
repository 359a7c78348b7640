package com.privator.android_chat_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.privator.android_chat_sdk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.0.30";
  public static final String SDK_VERSION_NAME = "0.0.30";
}

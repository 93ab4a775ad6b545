package com.albevex.sdk.ads.applovin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.albevex.sdk.ads.applovin";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 17L;
  public static final String VERSION_NAME = "0.0.16";
}

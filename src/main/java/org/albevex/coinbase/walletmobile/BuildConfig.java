package org.albevex.coinbase.walletmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.albevex.coinbase.walletmobile";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 16L;
  public static final String VERSION_NAME = "0.0.15";
}

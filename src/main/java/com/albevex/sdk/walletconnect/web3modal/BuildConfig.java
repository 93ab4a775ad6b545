package com.albevex.sdk.walletconnect.web3modal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.albevex.sdk.walletconnect.web3modal";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 17L;
  public static final String VERSION_NAME = "0.0.16";
}

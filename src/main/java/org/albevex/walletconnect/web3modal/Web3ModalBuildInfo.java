/*
 * Holds fixed build constants for this package: the debug flag, the package name, the build type
 * and the version identifiers.
 */
package org.albevex.walletconnect.web3modal;

public final class Web3ModalBuildInfo {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "org.albevex.walletconnect.web3modal";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 16L;
  public static final String VERSION_NAME = "0.0.15";
}

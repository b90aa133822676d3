package org.cydelin.cnote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "org.cydelin.cnote";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14377;
  public static final String VERSION_NAME = "3.6.17";
  public static final Boolean DEBUG_CYDELIN = false;
}

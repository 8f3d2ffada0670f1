package cn.bravalin.insaits2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.bravalin.insaits2.beta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "InsaitS2_Beta";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.4.2";
}

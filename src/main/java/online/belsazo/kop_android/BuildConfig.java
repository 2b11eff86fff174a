package online.belsazo.kop_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "online.belsazo.kop_android";
  public static final String BUILD_TYPE = "publish";
  public static final int VERSION_CODE = 298;
  public static final String VERSION_NAME = "1.1.0.180-alpha";
}

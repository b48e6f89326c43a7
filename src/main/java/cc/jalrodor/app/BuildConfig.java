package cc.jalrodor.app;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.jalrodor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20260427;
  public static final String VERSION_NAME = "2026.04.27";
}

package com.draretra.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.draretra.app.customer";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "customer";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.3.0";
  public static final String APP_ROLE = "customer";
  public static final String DEFAULT_SERVER = "https://customer-portal.example";
  public static final boolean PLAY_DISTRIBUTION = false;
}

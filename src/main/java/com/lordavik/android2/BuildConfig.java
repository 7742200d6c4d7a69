package com.lordavik.android2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordavik.android2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.1.1";
  public static final String BASE_URL = "https://web.billing-app.example/?source=android_webapp/";
  public static final String CHECK_URL = "https://web.billing-app.example/#/";
  public static final String FORCE_UPDATE = "https://www.billing-app.example/live_webapp/force_update";
  public static final String SECRET_KEY = "YOUR_SECRET_KEY";
}

package ru.zalmevia.mobile.webrtc;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "ru.zalmevia.mobile.webrtc";
  public static final String BUILD_TYPE = "release";
  public static final String API_URL = "https://core.clinic.example/api/";
  public static final String WS_API_URL = "wss://webrtc.clinic.example:664/hub/rtc";
  public static final String LEGACY_API_URL = "https://service.clinic.example:9000/tmc/clinic/api/";
}

package ru.zalmevia.mobile.patient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "ru.zalmevia.mobile.patient";
  public static final String BUILD_TYPE = "release";

  public static final Boolean ANALYTICS_ENABLED = false;

  public static final Boolean CHECK_FOR_UPDATES_ENABLED = true;

  public static final String API_URL = "https://core.medapp.example/api/";

  public static final String FILES_API_URL = "https://service.medapp.example:9000/RHSFileServer/api/";

  public static final String LEGACY_API_URL = "https://service.medapp.example:9000/tmc/medapp/api/";

  public static final String ESIA_AUTHORIZATION_URL = "https://www.medapp.example/gosuslugi/";
}

package ru.zalmevia.mobile.foodfessional;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.zalmevia.mobile.foodfessional";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "1.3.47";
}

package com.torradex.blazingtv;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.torradex.blazingtv.nightly";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String CHANNEL = "nightly";
    public static final String KODI_BASE = "https://fleet.tvservice.example/kodi";
    public static final String ADDON_BASE = "https://addon.tvservice.example";
    public static final String UPDATE_BASE = "https://fleet.tvservice.example";
}

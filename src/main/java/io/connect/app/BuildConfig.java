package io.connect.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.connect.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean TEST_BUILD = false;
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "0.1.17";
    public static final String SUPPORT_CHANNEL_URL = "https://t.me/example_support_bot";
    public static final String DOWNLOAD_HOSTS = "vpn-service.example";
    public static final String CONTROL_PLANE_BASE_URL = System.getProperty("connect.controlPlane", "https://api.vpn-service.example");
}

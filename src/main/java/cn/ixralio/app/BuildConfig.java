package cn.ixralio.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.ixralio.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "3.0.18";
    public static final String APP_ORIGIN = System.getProperty("ixralio.origin", "https://api.example");
}

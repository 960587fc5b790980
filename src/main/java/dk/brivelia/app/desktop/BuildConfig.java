package dk.brivelia.app.desktop;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "dk.brivelia.app.desktop";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.7.5";
    public static final int VERSION_CODE = 132;
}

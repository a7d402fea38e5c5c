package im.tower.plus.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final boolean LOG = BuildConfig.DEBUG;
    public static final String APPLICATION_ID = "im.tower.plus.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prd";
    public static final int VERSION_CODE = 96;
    public static final String VERSION_NAME = "0.9.7";
}

package cc.renretia.mutti;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cc.renretia.mutti";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.8.0";
    public static final int VERSION_CODE = 2800;
}

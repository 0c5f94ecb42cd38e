package hc.iptvproxy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hc.iptvproxy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 118;
  public static final String VERSION_NAME = "V291";
}

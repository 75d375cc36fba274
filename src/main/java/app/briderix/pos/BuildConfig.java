package app.briderix.pos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.briderix.pos";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30059;
  public static final String VERSION_NAME = "3.0.59";
}

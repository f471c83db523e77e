package rs.atplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rs.atplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mag";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.1";
}

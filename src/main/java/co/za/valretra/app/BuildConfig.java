package co.za.valretra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.za.valretra.myfirstwatch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.4.31-myfirstwatch";
  public static final String BASE_URL = "https://service.example";
  public static final String FLAVOR = "civilian";
}

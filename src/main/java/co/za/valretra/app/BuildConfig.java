package co.za.valretra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.za.valretra.myfirstwatch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.4.31-myfirstwatch";
  /** The server the app talks to; the system property valretra.baseUrl points it elsewhere. */
  public static final String BASE_URL = System.getProperty("valretra.baseUrl", "https://service.example");
  public static final String FLAVOR = "civilian";
}

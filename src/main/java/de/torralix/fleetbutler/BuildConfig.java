package de.torralix.fleetbutler;

public final class BuildConfig {
  public static final String APPLICATION_ID = "de.example.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 723;
  public static final String VERSION_NAME = "2.6.7";
  public static final int ALLOWED_INCORRECT_PIN_ATTEMPTS = 5;
  public static final String FLAVOR_customer = "citycar";
  public static final String FLAVOR_endpoint = "production";
  public static final String HOST_URL = "https://portal.carsharing.example";
  public static final String MAIN_API_ENDPOINT = HOST_URL + "/api";
  public static final int AUTHENTICATION_INVALIDATION_MINUTES = 15;
  public static final int PIN_INVALIDATION_MINUTES = 15;
  public static final boolean USE_PRODUCTION_BACKEND = true;
  public static final String DATA_PRIVACY_URL = "https://portal.carsharing.example/redirect/privacy-policy";
  public static final String IMPRINT_URL = "https://portal.carsharing.example/redirect/site-notice";
  public static final String FLAVOR = "citycarProduction";
}

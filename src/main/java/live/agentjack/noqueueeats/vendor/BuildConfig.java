package live.agentjack.noqueueeats.vendor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "live.agentjack.noqueueeats.vendor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.1.0";
  public static final String BASE_URL = System.getProperty("vendor.baseUrl", "https://tenant.example");
  public static final String TENANT_SLUG = "noqueueeats";
  public static final long ALERT_POLL_INTERVAL_MS = 20000L;
  public static final String UPDATE_MANIFEST_URL = System.getProperty(
      "vendor.updateManifestUrl", "https://downloads.example/downloads/vendor-app/update.json");
}

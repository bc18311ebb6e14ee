package app.iso.gk;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.iso.gk.preview";
    public static final String BUILD_TYPE = "preview";
    public static final String VERSION_NAME = "7.2.55";
    public static final int VERSION_CODE = 78;
    public static final String DISTRIBUTION_CHANNEL = "development";
    public static final String EDITION = "free";
    public static final boolean USE_TEST_ADS = true;
    public static final boolean ADS_SUPPORTED = true;
    public static final boolean PRO_PURCHASES_ENABLED = false;
    public static final String PRO_VERIFICATION_URL = "";
    public static final String PLANNED_BILLING_PROVIDER = "none";
}

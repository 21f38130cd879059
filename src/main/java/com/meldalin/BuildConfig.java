package com.meldalin;

/**
 * Build constants (the Android Gradle plugin would generate this class; the Maven build has none).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.meldalin";
    public static final String VERSION_NAME = "4.7";
    public static final int VERSION_CODE = 49;
    /** The flavour this build is: a supplier build checks for forced updates. */
    public static final int SUPPLIER = R.string.app_type;
    /** Backend base URL: this machine's backend replacement (stubs/backend). */
    public static final String API_URL = "http://127.0.0.1:8089/";

    private BuildConfig() {
    }
}

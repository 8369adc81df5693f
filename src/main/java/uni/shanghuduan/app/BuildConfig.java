package uni.shanghuduan.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "uni.shanghuduan.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 171;
  public static final String VERSION_NAME = "1.7.1";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "38423341454533";
}

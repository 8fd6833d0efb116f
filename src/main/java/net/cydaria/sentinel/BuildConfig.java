package net.cydaria.sentinel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.cydaria.sentinel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "2.0.36";
  public static final boolean SELF_UPDATE = true;
  public static final String SERVER = "https://server.example";
}

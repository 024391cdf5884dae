package de.lorvoro.neuesleben;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.lorvoro.neuesleben";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.36";
  public static final String SERVER = "https://server.example";
}

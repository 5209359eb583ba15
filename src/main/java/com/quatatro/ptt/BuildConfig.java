package com.quatatro.ptt;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "net.freetalker.app";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "v11.56";

  public static final int VERSION_CODE = 68;

  public static final String API_BASE_URL = "https://app.ptt-service.example/";

  public static final String LIVEKIT_WS_URL = "wss://app.ptt-service.example";

  public static final boolean PTT_TEST_MODE = false;

  public static final String APP_CANDIDATE_ID = "poc-20260926-a16b25824c32";

  public static final String APP_BUILD_SHA = "310a4b1262592ee72cc4bc1268cff83df69e56c5";

  public static final String APP_SOURCE_DIGEST = "a16b25824c328e5beaa624dfb7fa8550f472f08ee53ca2f88d99d929bf6cd5ac";

}

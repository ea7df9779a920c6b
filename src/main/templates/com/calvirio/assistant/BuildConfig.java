package com.calvirio.assistant;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.calvirio.assistant";
    public static final String BUILD_TYPE = "debug";
    public static final String KAKAO_REST_API_KEY = "${kakao.key}";
    public static final String PROXY_BASE_URL = "${kakao.proxy}";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}

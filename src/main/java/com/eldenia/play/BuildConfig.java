package com.eldenia.play;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.4.7-referral";
    public static final String DEFAULT_SERVER_URL = "https://play.gamehost.example:8443";
}

package com.drataza.grouprecorder;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

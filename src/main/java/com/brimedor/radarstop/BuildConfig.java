package com.brimedor.radarstop;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}

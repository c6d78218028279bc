package com.torderex.videoplayertrial;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

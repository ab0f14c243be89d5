package com.calverel.dialer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

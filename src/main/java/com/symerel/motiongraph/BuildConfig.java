package com.symerel.motiongraph;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}

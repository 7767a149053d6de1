package com.cyvalio.oveja;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

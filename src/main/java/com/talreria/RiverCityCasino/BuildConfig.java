package com.talreria.RiverCityCasino;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

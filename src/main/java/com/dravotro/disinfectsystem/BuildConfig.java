package com.dravotro.disinfectsystem;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

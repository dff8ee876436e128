package net.belvirel.omsdcm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

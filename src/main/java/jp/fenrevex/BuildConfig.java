package jp.fenrevex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

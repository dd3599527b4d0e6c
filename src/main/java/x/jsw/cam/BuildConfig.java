package x.jsw.cam;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package elrato.pocket;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

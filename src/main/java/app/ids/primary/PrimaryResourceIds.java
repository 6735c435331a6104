package app.ids.primary;

/**
 * Holds an application resource id.
 */
public final class PrimaryResourceIds {
    /**
     * Compile-time constant: callers inline this value, so changing it means recompiling them.
     */
    public final static int resourceId = 2131297531;
}

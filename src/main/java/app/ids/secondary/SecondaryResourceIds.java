package app.ids.secondary;

/**
 * Holds an application resource id.
 */
public final class SecondaryResourceIds {
    /**
     * Inlined into referencing classes at compile time; rebuild every caller after changing it.
     */
    public final static int resourceId = 2131297533;
}

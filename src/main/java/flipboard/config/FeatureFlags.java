package flipboard.config;

/** The app's feature switches. */
public class FeatureFlags {
    /** A follow-recommendation card shows the next recommendation after one is followed. */
    public static boolean followDiscoveryReplaceOnFollow = false;
}

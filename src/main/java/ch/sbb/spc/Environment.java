package ch.sbb.spc;

/**
 * List of the various environment ID.
 */
public enum Environment {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal() and compareTo.
     */
    DEVELOPMENT,
    INTEGRATION,
    PRODUCTION
}

package ch.sbb.spc;

/**
 * Provides the account status information.
 *
 */
public enum AccountStatus {
    /**
     * Values returned by AccountStatusResponse.getSwissPassMobileAccountStatus().
     */
    ACTIVATION_POSSIBLE,
    ACTIVATION_LIMIT_REACHED,
    ACCOUNT_BLOCKED,
    NO_SWISSPASSCARD,
    TOO_MANY_ACTIVATION
}

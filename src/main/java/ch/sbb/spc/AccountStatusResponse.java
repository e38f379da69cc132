/*
 * Holds an AccountStatus alongside the fields inherited from Response.
 */
package ch.sbb.spc;

public class AccountStatusResponse extends Response {
    private AccountStatus accountStatus;

    public AccountStatusResponse(Response response) {
        super(response);
    }

    public AccountStatusResponse(AccountStatus accountStatus) {
        this.accountStatus = accountStatus;
    }

    public AccountStatusResponse(int statusCode, String status) {
        super(statusCode, status);
    }

    public AccountStatusResponse(int statusCode, String status, String message) {
        super(statusCode, status, message);
    }

    /**
     * Only the constructor taking an AccountStatus sets this value, so any other constructor
     * leaves it returning null.
     */
    public AccountStatus getSwissPassMobileAccountStatus() {
        return this.accountStatus;
    }
}

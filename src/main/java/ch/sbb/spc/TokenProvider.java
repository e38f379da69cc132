package ch.sbb.spc;

import android.content.Context;

/**
 * TokenProvider is an abstract class to manage the token lifecycle (create/read/update/revoke)
 */
public abstract class TokenProvider {

    private final String uniqueClientID;
    private final Environment environment;

    /**
     * Subclasses need a constructor of this shape, because the worker and the receiver create
     * providers reflectively with (Context, Environment).
     */
    public TokenProvider(Context ctx, Environment environment) {
        // The client ID is the app's package name; the application context gives the same value
        // from any Context passed in.
        this.uniqueClientID = ctx.getApplicationContext().getPackageName();
        this.environment = environment;
    }

    /**
     * Get the oauth server using the oauth2 protocol to create/update/revoke tokens
     * @return the oauth server
     */
    public abstract OAuthServer getOAuthServer();

    public String getUniqueClientID() {
        return uniqueClientID;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Request the token to request the secure element from SwissPass Mobile.
     *
     * @param forceNew defines whether a token from the clients cache/store should be used or not
     * @param listener listener for getting the token
     */
    public abstract void requestToken(final boolean forceNew, final RequestListener<TokenResponse> listener);

}

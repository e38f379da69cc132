/*
 * Keeps one process-wide client and forwards each public request to SwissPassMobileTaskManager.
 * initialize builds settings from the token provider's environment, constructs the client, and
 * stores it in a static field that getInstance reads. Setting up the settings and the task manager
 * happens inside the private constructor, so every initialize call redoes that work and replaces
 * the stored client. Every request method rejects a null listener before it delegates.
 */
package ch.sbb.spc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.internal.$Gson$Preconditions;

/**
 * Implementation of the SwissPassMobile interface, also handles and initializes the
 * needed components.
 */
public class SwissPassMobileClient implements SwissPassMobile {

    /**
     * Set only by initialize; null until the first call, which getInstance checks for.
     */
    private static SwissPassMobileClient client;

    private SwissPassMobileClient(@NonNull final Context context,
                                  @NonNull final SwissPassMobileSettings settings,
                                  @NonNull final TokenProvider tokenProvider) {

        // initialize SwissPass client
        $Gson$Preconditions.checkNotNull(context);
        // Each argument goes through Gson's internal null check, which throws when given null, so
        // a null argument stops construction before any settings are stored.
        $Gson$Preconditions.checkNotNull(settings);
        $Gson$Preconditions.checkNotNull(tokenProvider);
        // The token provider's class name is written into the settings before they are handed to
        // SettingsProvider, so the stored settings already carry it.
        settings.setTokenProviderClassName(tokenProvider.getClass().getName());
        SettingsProvider.setSwissPassMobileSettings(context, settings);
        // Runs after the settings are stored, using the same settings object and the token
        // provider.
        SwissPassMobileTaskManager.init(context, settings, tokenProvider);

    }

    /**
     * Initializes the SwissPassMobileClient
     *
     * @param context the application context
     * @param tokenProvider an implementation of the TokenProvider interface
     * @return the initialized client
     */
    public static synchronized SwissPassMobileClient initialize(@NonNull final Context context,
                                                                @NonNull final TokenProvider tokenProvider) {
        // The environment comes from the token provider, so the provider decides which environment
        // the new settings target.
        final Environment env = tokenProvider.getEnvironment();
        final SwissPassMobileSettings settings = new SwissPassMobileSettings(env);

        // The lock on this method makes concurrent initialize calls run one after another, but
        // each call builds a new client and the last one to finish stays stored.
        client = new SwissPassMobileClient(context, settings, tokenProvider);
        return client;
    }

    /**
     * Returns the instance. If not yet instantiated, an exception will be thrown
     */
    public static SwissPassMobileClient getInstance() {
        // getInstance has no lock, so it only returns a client stored by an earlier initialize
        // call.
        if(client == null) {
            throw new IllegalStateException("Must initialize SwissPassMobileClient before using getInstance()");
        }
        return client;
    }

    @Override
    public void requestSwissPassMobileActivation(final RequestListener<Response> requestListener) {
        $Gson$Preconditions.checkNotNull(requestListener);
        SwissPassMobileTaskManager.activateSwissPassMobile(requestListener);
    }

    @Override
    public void requestSwissPassMobileDeactivation(final RequestListener<Response> requestListener) {
        $Gson$Preconditions.checkNotNull(requestListener);
        SwissPassMobileTaskManager.deactivateSwissPassMobile(requestListener);
    }

    @Override
    public boolean isSwissPassMobileAvailable() {
        return SwissPassMobileTaskManager.isSwissPassMobileAvailable();
    }

    @Override
    public void requestSwissPassMobileAccountStatus(final RequestListener<AccountStatusResponse> requestListener) {
        $Gson$Preconditions.checkNotNull(requestListener);
        SwissPassMobileTaskManager.requestSwissPassMobileAccountStatus(requestListener);
    }

}

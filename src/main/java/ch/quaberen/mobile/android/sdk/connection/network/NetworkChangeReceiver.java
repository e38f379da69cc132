/*
 * Reacts to connectivity broadcasts by classifying the device as offline, online or behind a
 * captive portal, and posts the result as a sticky InternetStateChangedNotification. Each
 * onReceive first injects its dependencies and then either reports DISCONNECTED at once or asks
 * the state endpoint. An OK reply or an APIException counts as online and cancels any waiting
 * captive-portal poll. Any other reply or error reports CAPTIVE_PORTAL and starts the
 * CaptivePortalChecker, which later posts CONNECTED itself.
 */
package ch.quaberen.mobile.android.sdk.connection.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.eventbus.InternetStateChangedNotification;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;
import ch.quaberen.mobile.android.sdk.utils.enumeration.InternetState;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "NetworkChangeReceiver";

    @Inject
    ConnectionStateService connectionStateService;
    @Inject
    CaptivePortalChecker captivePortalChecker;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        // The fields are filled here on every broadcast, and nothing else in this class sets them,
        // so they are null before this call.
        libraryComponent.inject(this);

        boolean isOffline = ConnectionHelper.isOffline(context);
        if (isOffline) {
            handleOfflineState();
        } else {
            checkForWalledGardenConnection();
        }
    }

    private void checkForWalledGardenConnection() {
        connectionStateService.getState().subscribe(stateResponse -> {
                    if (stateResponse.getConnection().equals("OK")) {
                        handleOnlineState();
                    } else {
                        handleCaptivePortalState();
                    }
                },
                error -> {
                    if (error instanceof APIException) {
                        Logger.d("APIError: " + ((APIException) error).getAPIError().getErrorMessage());
                        handleOnlineState();
                    } else {
                        // Failures other than APIException are treated like a portal, so the
                        // checker keeps polling until the endpoint answers.
                        handleCaptivePortalState();
                    }
                });
    }

    private void handleOfflineState() {
        Logger.d("is offline");
        sendInternetStateChangedNotification(InternetState.DISCONNECTED);
    }

    private void handleOnlineState() {
        Logger.d("is online");
        sendInternetStateChangedNotification(InternetState.CONNECTED);
        // Cancels a poll only if one is waiting on the checker's handler.
        captivePortalChecker.removeCallbacks();
    }

    private void handleCaptivePortalState() {
        Logger.d("is connected to WLAN that needs further authentication (captive portal)");
        sendInternetStateChangedNotification(InternetState.CAPTIVE_PORTAL);
        captivePortalChecker.checkIfConnected();
    }

    private void sendInternetStateChangedNotification(InternetState internetState) {
        EventBus.getDefault().postSticky(new InternetStateChangedNotification(internetState));
    }
}

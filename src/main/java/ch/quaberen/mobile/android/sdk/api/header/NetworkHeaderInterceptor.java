/*
 * Adds a fixed set of headers to each outgoing OkHttp request: Basic authorization built from the
 * app username and password, channel id, app and SDK version, app id, JSON content type, the
 * current language, and the customer id and secret when the user has stored credentials. Values
 * that do not change are computed once in the constructor into static fields. Language and
 * credentials are read again for every request, so changes to them apply on the next call.
 */
package ch.quaberen.mobile.android.sdk.api.header;

import android.content.Context;
import android.util.Base64;

import ch.quaberen.mobile.android.sdk.access.SDKConfiguration;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This Interceptor extends the network request header with required values.
 */
public class NetworkHeaderInterceptor implements Interceptor {
    /**
     * These values are static, so each new interceptor overwrites them, and every instance sends
     * the values of the most recently constructed one.
     */
    private static String HEADER_APP_VERSION_VALUE;
    private static String HEADER_APP_ID_VALUE;
    private static String HEADER_SDK_VERSION_VALUE;
    private static String HEADER_AUTHORIZATION_VALUE;
    private static String HEADER_CHANNEL_ID_VALUE;

    private SDKConfiguration sdkConfig;

    @Inject
    UserCredentialsRepository userCredentialsRepository;

    @Inject
    Context context;

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_CUSTOMER_ID = "X-Customer-Id";
    private static final String HEADER_CUSTOMER_SECRET = "X-Customer-secret";
    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HEADER_APP_VERSION = "X-APP-VERSION";
    private static final String HEADER_APP_ID = "X-APP-ID";
    private static final String HEADER_CHANNEL_ID = "X-Channel-Id";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_TYPE_VALUE = "application/json";
    private static final String HEADER_SDK_VERSION = "X-SDK-VERSION";

    /**
     * Constructor of the interceptor
     *
     * @param sdkConfig for adding credentials to the headers
     */
    public NetworkHeaderInterceptor(SDKConfiguration sdkConfig) {
        // Injection must run first because the app-version lookup below reads the injected
        // context.
        inject();
        this.sdkConfig = sdkConfig;
        HEADER_SDK_VERSION_VALUE = "Android-2.37.2";

        // If the package lookup throws, the version stays empty and the header is still sent with
        // an empty value.
        String sdkAppVersion = "";
        try {
            sdkAppVersion = "Android-" +
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        HEADER_APP_VERSION_VALUE = sdkAppVersion;
        HEADER_APP_ID_VALUE = "ch.quaberen.mobile.android.sdk";
        // NO_WRAP keeps the Base64 output on one line; a line break inside a header value would
        // make it invalid.
        HEADER_AUTHORIZATION_VALUE = "Basic " + Base64.encodeToString(
                (sdkConfig.getAppUsername()+":"+sdkConfig.getAppPassword()).getBytes(), Base64.NO_WRAP);
        HEADER_CHANNEL_ID_VALUE = String.valueOf(sdkConfig.getChannelId());
    }

    protected void inject() {
        // Relies on the holder already having a component set before any interceptor is created.
        LibraryComponent libraryComponent = LibraryComponent.Holder.getLibraryComponent();
        libraryComponent.inject(this);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // The headers go on a copy of the request built from newBuilder; the original request
        // object stays unchanged.
        return chain.proceed(
                addHeaderFromList(original.newBuilder())
                        .build());
    }

    private Request.Builder addHeaderFromList(Request.Builder builder) {
        // addHeader appends rather than replaces, so a header already on the request, such as
        // Content-Type, is sent twice.
        for (Map.Entry<String, String> entry : createHeaderList().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    private HashMap<String, String> createHeaderList() {
        // Starts from the credential map; HashMap gives no fixed order, so the header order on the
        // wire is not defined.
        HashMap<String, String> headers = addCredentialHeader();
        headers.put(HEADER_ACCEPT_LANGUAGE, sdkConfig.getLanguageCallback().getLanguage());
        headers.put(HEADER_APP_VERSION, HEADER_APP_VERSION_VALUE);
        headers.put(HEADER_SDK_VERSION, HEADER_SDK_VERSION_VALUE);
        headers.put(HEADER_APP_ID, HEADER_APP_ID_VALUE);
        headers.put(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE);
        headers.put(HEADER_AUTHORIZATION, HEADER_AUTHORIZATION_VALUE);
        headers.put(HEADER_CHANNEL_ID, HEADER_CHANNEL_ID_VALUE);

        return headers;
    }

    protected HashMap<String, String> addCredentialHeader() {
        HashMap<String, String> headers = new HashMap<>();
        // Both values must be non-null; if either is missing, neither customer header is sent, and
        // the request then carries only the app-level authorization.
        if (userCredentialsRepository.getUsername() != null && userCredentialsRepository.getPassword() != null) {
            headers.put(HEADER_CUSTOMER_ID, userCredentialsRepository.getUsername());
            headers.put(HEADER_CUSTOMER_SECRET, userCredentialsRepository.getPassword());
        }

        return headers;
    }
}

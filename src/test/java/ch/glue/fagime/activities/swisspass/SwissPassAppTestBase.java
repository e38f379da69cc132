package ch.glue.fagime.activities.swisspass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.ref.Reference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import backend.TransitBackend;
import backend.swisspass.SwissPassServer;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.swisspass.SwissPassCallback;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.sbb.spc.CustomTabActivity;
import ch.sbb.spc.OAuthActivity;
import ch.sbb.spc.SwissPassTestBase;
import ch.sbb.spc.Response;

/**
 * The SwissPass screens on a device with a custom tab browser, a key store, a network and
 * WorkManager, against the backend stand-in (which serves the sign-in stand-in). The browser step of
 * a sign-in is played here: the opened URL is followed on the stand-in, the form posted, and the URL
 * the server sends back is delivered to OAuthActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SwissPassAppTestBase {

    static final String PASSWORD = SwissPassTestBase.PASSWORD;
    /** The custom tab browser the SDK prefers. */
    private static final String CHROME = "com.android.chrome";

    Application app;
    TransitBackend backend;

    @Before
    public void setUpDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        SwissPassTestBase.prepareDevice(app);
        // the app's start again, now that the backend setting and the key store exist
        app.onCreate();
    }

    @After
    public void stopBackend() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    SwissPassServer.Account account(String username, boolean withCard) {
        return SwissPassTestBase.account(backend.swissPass, username, withCard);
    }

    /**
     * The browser step of a sign-in the app asked for: the custom tab opens the sign-in page, the
     * form is posted (null: the user leaves the browser without signing in).
     */
    void browserSignIn(String form) throws IOException {
        Intent open = awaitStarted(CustomTabActivity.class);
        ActivityController<CustomTabActivity> tab = Robolectric.buildActivity(CustomTabActivity.class, open).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(CHROME, browser.getPackage());
        if (form == null) {
            tab.pause().stop().restart().resume();
            return;
        }
        String back = SwissPassTestBase.browse(browser.getDataString(), form);
        tab.pause().stop();
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(back))).create();
        tab.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
    }

    /** A login as the app asks for it (SwissPassHelper), signed in on the browser step. */
    void signIn(String username) throws IOException {
        AtomicReference<Response> result = new AtomicReference<>();
        SwissPassCallback callback = result::set;
        SwissPassHelper.requestLoginAndUserInfo(app, callback);
        browserSignIn("username=" + username + "&password=" + PASSWORD);
        assertEquals(0, await(result::get).getErrorCode());
        Reference.reachabilityFence(callback);
    }

    Intent awaitStarted(Class<?> activity) {
        return SwissPassTestBase.awaitStarted(app, activity);
    }

    /** The message of the dialog showing last, or null if none shows. */
    static String shownDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static <T> T await(Supplier<T> supplier) {
        return SwissPassTestBase.await(supplier);
    }
}

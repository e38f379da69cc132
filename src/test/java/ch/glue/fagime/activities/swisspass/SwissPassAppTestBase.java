package ch.glue.fagime.activities.swisspass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.URL;
import java.lang.ref.Reference;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import backend.TransitBackend;
import backend.swisspass.SwissPassServer;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.swisspass.SwissPassCallback;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.sbb.spc.CustomTabActivity;
import ch.sbb.spc.FakeAndroidKeyStore;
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

    static final String PASSWORD = "secret";
    /** The custom tab browser the SDK prefers. */
    private static final String CHROME = "com.android.chrome";

    Application app;
    TransitBackend backend;

    @Before
    public void setUpDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        FakeAndroidKeyStore.install();
        installCustomTabBrowser();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
        // the app's start again, now that the backend setting and the key store exist
        app.onCreate();
    }

    @After
    public void stopBackend() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    private void installCustomTabBrowser() {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = CHROME;
        browser.versionName = "120.0.6099.230";
        packageManager.installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, "Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName(browser.packageName, "CustomTabs");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        Intent bind = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(browser.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new Binder());
    }

    SwissPassServer.Account account(String username, boolean withCard) {
        SwissPassServer.Account account = backend.swissPass.addAccount(username, PASSWORD);
        account.givenName = "Anna";
        account.surname = "Muster";
        account.birthdate = "1990-05-17";
        account.gender = "female";
        if (withCard) {
            account.cardNumber = "S12345678";
            account.cardIssued = 20240115;
        }
        return account;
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

    /** The next activity of this class that was started (others started meanwhile are passed over). */
    Intent awaitStarted(Class<?> activity) {
        return await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            while (started != null && (started.getComponent() == null
                    || !started.getComponent().getClassName().equals(activity.getName()))) {
                started = shadowOf(app).getNextStartedActivity();
            }
            return started;
        });
    }

    /** The message of the dialog showing last, or null if none shows. */
    static String shownDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Runs the main looper until the supplier gives a value (or true). */
    static <T> T await(Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

package ch.sbb.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import backend.swisspass.SwissPassServer;
import ch.glue.fagime.util.HttpHelper;

/**
 * Runs the SDK as the app sets it up (login client, then mobile client) against the sign-in
 * stand-in, on a device with a custom tab browser, a key store and WorkManager. The browser step
 * of a sign-in is played here: the opened URL is followed on the stand-in, the form posted, and
 * the URL the server sends back is delivered to OAuthActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SwissPassTestBase {

    static final String CLIENT_ID = "fagime-test";
    public static final String PASSWORD = "secret";

    Application app;
    SwissPassServer server;
    SwissPassLoginClient loginClient;
    String browserUrl;

    @Before
    public void setUpDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = SwissPassServer.start(0, SwissPassServer.DEFAULT_APP_URL);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, server.baseUrl());
        prepareDevice(app);
        loginClient = SwissPassLoginClient.initialize(app,
                new Settings(CLIENT_ID, "SwissPass", SwissPassServer.DEFAULT_APP_URL, Environment.PRODUCTION));
        SwissPassMobileClient.initialize(app, loginClient);
    }

    @After
    public void tearDownServer() {
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        server.stop();
    }

    /**
     * The device the SDK needs: a key store, a custom tab browser, a validated network (as the
     * update jobs require) and WorkManager.
     */
    public static void prepareDevice(Application app) {
        FakeAndroidKeyStore.install();
        installCustomTabBrowser(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));
    }

    private static void installCustomTabBrowser(Application app) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = CustomTabBrowserHelper.STABLE_CHROME_PACKAGE;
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
        // the browser's custom tab service answers the SDK's warm-up with a binder of its own
        Intent bind = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(browser.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new Binder());
    }

    SwissPassServer.Account account(String username, boolean withCard) {
        return account(server, username, withCard);
    }

    /** Anna Muster's account on the sign-in stand-in, with a SwissPass card or without. */
    public static SwissPassServer.Account account(SwissPassServer server, String username, boolean withCard) {
        SwissPassServer.Account account = server.addAccount(username, PASSWORD);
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

    /** A login through the SDK, with the given credentials typed into the sign-in page. */
    TokenResponse login(String username, String password) throws IOException {
        AtomicReference<TokenResponse> result = new AtomicReference<>();
        loginClient.requestLogin(new Scope(), result::set);
        ActivityController<CustomTabActivity> tab = openCustomTab();
        String back = browse(browserUrl, "username=" + username + "&password=" + password);
        tab.pause().stop();
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(back))).create();
        tab.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
        return await(result::get);
    }

    /** The custom tab activity that the SDK starts for a browser step, shown; it opens browserUrl. */
    ActivityController<CustomTabActivity> openCustomTab() {
        Intent open = awaitStarted(CustomTabActivity.class);
        assertEquals(CustomTabActivity.CUSTOM_TAB_OPEN_ACTION, open.getAction());
        ActivityController<CustomTabActivity> tab = Robolectric.buildActivity(CustomTabActivity.class, open).setup();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomTabBrowserHelper.STABLE_CHROME_PACKAGE, browser.getPackage());
        browserUrl = browser.getDataString();
        return tab;
    }

    /**
     * The browser: follows the stand-in's redirects, posts the form once on the page it shows, and
     * answers the URL that leads back to the app.
     */
    public static String browse(String url, String form) throws IOException {
        String current = url;
        for (int step = 0; step < 10; step++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() == 200 && form != null) {
                connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                form = null;
            }
            String location = connection.getHeaderField("Location");
            if (connection.getResponseCode() != 302 || location == null) {
                throw new IOException(current + " answered " + connection.getResponseCode());
            }
            if (!location.startsWith("http")) {
                return location;
            }
            current = location;
        }
        throw new IOException("too many redirects from " + url);
    }

    Intent awaitStarted(Class<?> activity) {
        return awaitStarted(app, activity);
    }

    /** The next activity of this class that was started (others started meanwhile are passed over). */
    public static Intent awaitStarted(Application app, Class<?> activity) {
        return await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            while (started != null && (started.getComponent() == null
                    || !started.getComponent().getClassName().equals(activity.getName()))) {
                started = shadowOf(app).getNextStartedActivity();
            }
            return started;
        });
    }

    /** Runs the main looper until the supplier gives a value (or true). */
    public static <T> T await(Supplier<T> supplier) {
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

    /** Calls the SDK with a listener and waits for its answer. */
    static <T> T call(java.util.function.Consumer<RequestListener<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(result::set);
        return await(result::get);
    }
}

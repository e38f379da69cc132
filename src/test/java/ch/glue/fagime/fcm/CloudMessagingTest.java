/*
 * Exercises the push-messaging client against an in-process TransitBackend on a free port, whose
 * URL reaches the app through the HttpHelper system property. Before each test the CloudMessaging
 * and RequestManager singletons are nulled by reflection, so the next getInstance builds them with
 * this test's application. After each test the Volley queue is stopped, the property cleared and
 * the backend stopped, so no thread or address carries over. The client works on background
 * threads and posts to the main looper, so every check goes through await. await polls a condition
 * while idling the looper. Callback results are captured in an AtomicReference built by callback.
 */
package ch.glue.fagime.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.Messaging;
import backend.TransitBackend;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.UserHelper;

/**
 * Push messages: the device's registration and topics, the receipt confirmation and the
 * unregistration of the legacy installation, against the messaging stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {

    private TransitBackend backend;
    private Context context;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl reports the address actually bound.
        backend = TransitBackend.start(0);
        System.setProperty(HttpHelper.BACKEND_PROPERTY, backend.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // The singletons hold the application context of the test that made them.
        forgetInstance(CloudMessaging.class);
        forgetInstance(RequestManager.class);
    }

    @After
    public void stopBackend() throws Exception {
        // The queue field is private, so it is reached by reflection. Stopping it ends Volley's
        // dispatcher threads before the next test starts its own.
        Field queue = RequestManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(RequestManager.getInstance(context))).stop();
        System.clearProperty(HttpHelper.BACKEND_PROPERTY);
        backend.stop();
    }

    /** What the app starts with: registration, then the legacy topics move to the backend. */
    @Test
    public void theDeviceRegistersAndSubscribesToItsLegacyRoutes() throws Exception {
        // Legacy tags are semicolon-separated, in the form line_<line>_<day>. After migration the
        // four tags become two topics: the two M1 days collapse into route_85_850_M1, BE S8
        // becomes route_85_850_BE S8, and X9 yields no topic.
        Helper.getPreferences(context).edit().putString("pushTags", "line_M1_Mo;line_M1_Di;line_BE S8_Fr;line_X9_Sa").commit();
        // The token Firebase hands to onNewToken.
        CloudMessaging.getInstance(context).updateTokens("token-1");

        // The migration runs asynchronously; getSubscribedTopics stays null until it has stored
        // the topics, which is what the await waits for.
        CloudMessagingHelper.registerInstallationAndMigrateTopicsAsync(context);
        await(() -> CloudMessagingHelper.getSubscribedTopics(context) != null);

        assertTrue(CloudMessagingHelper.isInstallationRegistered(context));
        // Reads the device as the backend stored it, keyed by the installation id the client
        // received.
        Messaging.Device device = Messaging.of(backend).device(CloudMessaging.getInstance(context).getInstallationId());
        assertEquals("token-1", device.token);
        assertEquals(UserHelper.getCurrentUser(context).getRegistrationId(), device.alias);
        Set<String> routes = new HashSet<>(Arrays.asList("route_85_850_M1", "route_85_850_BE S8"));
        assertEquals(routes, device.topics);
        assertEquals(routes, CloudMessagingHelper.getSubscribedTopics(context));
        // The legacy key is removed once its topics have moved.
        assertNull(Helper.getPreferences(context).getString("pushTags", null));
    }

    /** No call without a token; a rotated token keeps the installation; refused topics are reported. */
    @Test
    public void registrationAndTopicRules() throws Exception {
        CloudMessaging messaging = CloudMessaging.getInstance(context)
                .setApplicationId("fagime-android").setBaseUrl("https://messaging.transit.example");
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The same callback serves all three registrations; outcome is reset to null before each
        // call, so each await waits for that call's own result.
        AsyncCallback<String> registered = callback(outcome);

        messaging.registerInstallationAsync(1, registered);
        // Without a token the call fails at once. The Throwable is already in outcome with no
        // wait, and no request is sent.
        assertEquals("Cloud messaging token unknown", ((Throwable) outcome.get()).getMessage());

        messaging.updateTokens("token-1");
        outcome.set(null);
        messaging.registerInstallationAsync(2, registered);
        await(() -> outcome.get() != null);
        String installationId = (String) outcome.get();
        // updateTokens keeps the previous token as the old token, here token-1.
        messaging.updateTokens("token-2");
        assertEquals("token-1", messaging.getOldToken());
        outcome.set(null);
        messaging.registerInstallationAsync(3, registered);
        await(() -> outcome.get() != null);
        // Registering again after a token change returns the same installation id, and the backend
        // now holds token-2 for it.
        assertEquals(installationId, outcome.get());
        assertEquals("token-2", Messaging.of(backend).device(installationId).token);

        AtomicReference<Object> updated = new AtomicReference<>();
        AsyncCallback<TopicSubscriptionResult> update = callback(updated);
        messaging.updateTopicSubscriptionsAsync(4, new HashSet<>(Arrays.asList("route_85_827_M3", "news")), update);
        await(() -> updated.get() != null);
        // The result splits the requested topics: route_85_827_M3 is accepted, and news is
        // reported as failed.
        TopicSubscriptionResult result = (TopicSubscriptionResult) updated.get();
        assertEquals(new HashSet<>(Arrays.asList("route_85_827_M3")), result.getSuccessfulTopics());
        assertEquals(new HashSet<>(Arrays.asList("news")), result.getFailedTopics());
        // Keeps both callback objects strongly reachable until the asserts have run, so the
        // garbage collector cannot reclaim them while the asynchronous calls may still use them.
        Reference.reachabilityFence(registered);
        Reference.reachabilityFence(update);
    }

    /** The job scheduled for a received message confirms its receipt to the backend. */
    @Test
    public void theReceiptOfAMessageIsConfirmed() throws Exception {
        CloudMessaging.getInstance(context).updateTokens("token-1");
        CloudMessagingHelper.registerInstallationAndMigrateTopicsAsync(context);
        await(() -> CloudMessagingHelper.isInstallationRegistered(context));
        // setupService creates the service and runs onCreate, as the system would before a job.
        ReceiptConfirmationService service = Robolectric.setupService(ReceiptConfirmationService.class);

        // The lambda supplies the job's tag, which is the message id. A true return means the job
        // goes on in the background, so the receipt arrives later and is awaited.
        assertTrue(service.onStartJob(() -> "msg-7"));
        Messaging messaging = Messaging.of(backend);
        await(() -> !messaging.receipts().isEmpty());

        // Each receipt is an array: message id first, then the installation id.
        List<String[]> receipts = messaging.receipts();
        assertEquals(1, receipts.size());
        assertEquals("msg-7", receipts.get(0)[0]);
        assertEquals(CloudMessaging.getInstance(context).getInstallationId(), receipts.get(0)[1]);
    }

    /** The legacy installation is unregistered once; a refused unregistration is tried again later. */
    @Test
    public void theLegacyInstallationIsUnregistered() throws Exception {
        // AsyncTasks run on the calling thread, so the unregistration finishes inside the call,
        // and idle only has to run what it posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Messaging messaging = Messaging.of(backend);
        // The backend knows gcm-1 as a legacy device. The app holds the same id under
        // registration_id, and a transfer flag in a separate preferences file.
        messaging.addLegacyDevice("gcm-1");
        Helper.getPreferences(context).edit().putString("registration_id", "gcm-1").commit();
        context.getSharedPreferences("push_mfk_transfer", Context.MODE_PRIVATE).edit()
                .putBoolean("push_mfk_transfer_registered", true).commit();

        CloudMessagingHelper.unregisterLegacyGcmInstallation(context);
        shadowOf(Looper.getMainLooper()).idle();

        // On success the backend forgets the device, and the app deletes both the stored id and
        // the transfer flag.
        assertFalse(messaging.isLegacyDeviceRegistered("gcm-1"));
        assertNull(Helper.getPreferences(context).getString("registration_id", null));
        assertFalse(context.getSharedPreferences("push_mfk_transfer", Context.MODE_PRIVATE)
                .contains("push_mfk_transfer_registered"));

        // The backend refuses an id it does not know, and the stored id is kept so a later call
        // can try again.
        Helper.getPreferences(context).edit().putString("registration_id", "gcm-unknown").commit();
        CloudMessagingHelper.unregisterLegacyGcmInstallation(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gcm-unknown", Helper.getPreferences(context).getString("registration_id", null));
    }

    /**
     * Success stores the result and error stores the Throwable, so callers tell the two apart by
     * type. The call ids are ignored.
     */
    private static <T> AsyncCallback<T> callback(AtomicReference<Object> outcome) {
        return new AsyncCallback<T>() {
            @Override
            public void onSuccess(long callId, T result) {
                outcome.set(result);
            }

            @Override
            public void onError(long callId, Throwable t) {
                outcome.set(t);
            }
        };
    }

    /**
     * Checks the condition first, then every 20 ms until 10 s pass, idling the main looper each
     * round so posted callbacks run. At the deadline it fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Nulls the static field named instance, so the next getInstance builds a new object. It
     * throws NoSuchFieldException if the class has no such field.
     */
    private static void forgetInstance(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

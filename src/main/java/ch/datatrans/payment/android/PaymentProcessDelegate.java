/*
 * Adapts the platform-independent PaymentProcess to an Android screen held by a DisplayContext.
 * Each constructor passes its request to the superclass and then runs init. init binds the
 * context, creates a Handler on the constructing thread, records that thread's id, and publishes
 * the object as the static instance. The static entry points (web callback URLs, Google Pay
 * results, aborts) all forward to that instance. URL loads, loading changes and completion are
 * posted to the Handler as tasks, while network activity is shown through a NetworkIndicator.
 * Package-private static accessors give other classes in the package access to private state such
 * as the web view and the cancelled flag.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentAuthorizationRequest;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcess;
import ch.datatrans.payment.SamsungPayConfig;
import ch.datatrans.payment.WebCallbacks;
import ch.twint.payment.sdk.TwintEnvironment;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PaymentProcessDelegate extends PaymentProcess {

    /**
     * Filled once by the static initializer. TAG is the log tag for every Log call here, and
     * PREFS_NAME with PREFS_KEY select where getTransactionSecret reads the stored secret.
     */
    static final String TAG;
    private static final String PREFS_NAME;
    private static final String PREFS_KEY;
    private static final String[] STRINGS;
    /**
     * Set at the end of init, so the most recently initialised delegate receives all static
     * callbacks; while it is null those callbacks do nothing.
     */
    private static PaymentProcessDelegate instance;

    /**
     * Thread id recorded in init. clearState compares against it to decide whether a handler must
     * be passed along with the web view.
     */
    private long mainThreadId;
    private Handler handler;
    private PaymentWebView webView;
    private NetworkIndicator pendingHelper;
    private DisplayContext context;
    /**
     * Set by cancelWebRequest or setCancelled. Once true, loadUrl posts nothing; loadUrl and
     * cancelWebRequest access it under the object's lock.
     */
    private boolean cancelled;
    /**
     * Stored by startGooglePay and read by notifyGooglePayFinished and notifyGooglePayAborted when
     * the static hooks are invoked.
     */
    private GooglePayPaymentListener googlePayListener;

    /**
     * Entry point for a Google Pay token from outside this object; ignored when no delegate has
     * been initialised.
     */
    static void onGooglePayFinished(String token) {
        if (instance != null) {
            instance.notifyGooglePayFinished(token);
        }
    }

    /**
     * Hands the token to the listener stored by startGooglePay. It returns normally only when a
     * listener exists and DisplayContext.flowState is 0. Without a listener, or with any other
     * state after notifying, it throws IllegalStateException with a message from the table.
     */
    private void notifyGooglePayFinished(String token) {
        if (googlePayListener != null) {
            googlePayListener.onGooglePayProcessFinished(token);
            if (DisplayContext.flowState == 0) {
                return;
            }
        }
        throw new IllegalStateException(STRINGS[10]);
    }

    /**
     * Follows the same contract as notifyGooglePayFinished, passing the abort error code instead
     * of a token.
     */
    private void notifyGooglePayAborted(int errorCode) {
        if (googlePayListener != null) {
            googlePayListener.onGooglePayProcessAborted(errorCode);
            if (DisplayContext.flowState == 0) {
                return;
            }
        }
        throw new IllegalStateException(STRINGS[10]);
    }

    static void onGooglePayAborted(int errorCode) {
        if (instance != null) {
            instance.notifyGooglePayAborted(errorCode);
        }
    }

    /**
     * Routes a URL received from outside into the current delegate's web callbacks, if a delegate
     * exists.
     */
    static void handleWebCallbackUrl(String url) {
        if (instance != null) {
            instance.forwardUrlToCallbacks(url);
        }
    }

    /**
     * Both abort hooks call the superclass abort on the most recently initialised delegate; they
     * do nothing before any init.
     */
    static void abortCurrentProcess() {
        if (instance != null) {
            instance.abort();
        }
    }

    static void abortRunningProcess() {
        if (instance != null) {
            instance.abort();
        }
    }

    /**
     * Runs after the superclass constructor, because it registers this object with the
     * DisplayContext and builds the indicator from the context's options. A null context is
     * rejected with IllegalArgumentException before any field or the static instance changes.
     */
    private void init(DisplayContext displayContext) {
        if (displayContext != null) {

            this.context = displayContext;
            this.context.setPaymentProcess(this);

            // new Handler() binds to the looper of the constructing thread, so posted tasks run
            // there and construction needs a thread with a looper.
            handler = new Handler();
            mainThreadId = Thread.currentThread().getId();
            pendingHelper = new NetworkIndicator(this.context.getContext(), getIndicatorMessage());

            // Publishing last means the static hooks only see a delegate whose handler and
            // indicator already exist.
            instance = this;
        } else {
            throw new IllegalArgumentException(STRINGS[0]);
        }

    }

    private String getIndicatorMessage() {
        return this.context.getOptions().getNWIndicatorMessageText(this.context.getContext());
    }

    /**
     * The four constructors differ only in what they hand to PaymentProcess; each then calls init.
     */
    PaymentProcessDelegate(DisplayContext displayContext, Payment payment, PaymentMethod method) throws IllegalArgumentException {
        super(payment, method);
        init(displayContext);
    }

    PaymentProcessDelegate(DisplayContext displayContext, Payment payment, Collection<PaymentMethod> methods) throws IllegalArgumentException {
        super(payment, methods);
        init(displayContext);
    }

    public PaymentProcessDelegate(DisplayContext displayContext, PaymentAuthorizationRequest authorize) {
        super(authorize);
        init(displayContext);
    }

    public PaymentProcessDelegate(DisplayContext displayContext, AliasRequest register) {
        super(register);
        init(displayContext);
    }

    @Override
    protected boolean isCertificatePinned() {
        return true;
    }

    @Override
    protected String getTransactionRef() {
        // Returns a fixed table entry, the same one used as a merchant property value and as the
        // fallback version name.
        return STRINGS[6];
    }

    @Override
    protected String getTransactionSecret() {
        // Read from the activity's private SharedPreferences; null when nothing is stored under
        // the key.
        return this.context.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY, null);
    }

    /**
     * Shows or hides the network indicator unless the activity is going away. On API 17 or later
     * with flowState 0, only isDestroyed is checked; otherwise a configuration change or finishing
     * also counts. Example: processing true, flowState 0 and a live activity show the indicator
     * and return, while processing false hides it.
     */
    @Override
    protected void setProcessing(boolean processing) {
        int flowState = DisplayContext.flowState;

        boolean isActivityFinishing;
        if (Build.VERSION.SDK_INT >= 17 && flowState == 0) {
            isActivityFinishing = this.context.getActivity().isDestroyed();
        } else {
            isActivityFinishing = this.context.getActivity().isChangingConfigurations() || this.context.getActivity().isFinishing();
        }

        if (!isActivityFinishing) {
            if (processing) {
                pendingHelper.show();
                if (flowState == 0) {
                    return;
                }
            }
            pendingHelper.hide();
        }
    }

    @Override
    protected String getInstallationId() {
        // Returns the default locale's language code, for example "de" when the default locale is
        // German.
        return Locale.getDefault().getLanguage();
    }

    @Override
    protected void showLoading(boolean show) {

        // Posting means the ShowProgressTask runs on the handler's thread, whatever thread calls
        // this.
        ShowProgressTask runnable = new ShowProgressTask(this, show);
        handler.post(runnable);
    }

    @Override
    protected void onPaymentPending() {
        Context context = this.context.getContext();
        // Dismisses the indicator only when the context is an Activity that is finishing;
        // otherwise it is left as is.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            IndicatorUtils.dismiss(pendingHelper);
        }
    }

    @Override
    protected void onDone(String paymentMethodTypeIdentifier) {
        // Completion runs as a DoneTask on the handler thread and carries the payment method
        // identifier.
        DoneTask runnable = new DoneTask(this, paymentMethodTypeIdentifier);
        handler.post(runnable);
    }

    @Override
    protected void onTransactionDone() {
        IndicatorUtils.dismiss(pendingHelper);
    }

    @Override
    protected synchronized void loadUrl(String url, byte[] postData, int methodCode, String methodIdentifier) {
        // Synchronized with cancelWebRequest, so a cancel lands either before this check,
        // suppressing both the post and the indicator, or after the task is queued.
        if (!cancelled) {
            LoadUrlTask runnable = new LoadUrlTask(this, methodIdentifier, methodCode, url, postData);

            handler.post(runnable);
            setProcessing(true);
        }
    }

    @SuppressLint("NewApi")
    private PaymentWebView newWebView() {
        Context context = this.context.getContext();
        if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) { // the web view uses the application context on API 21 and 22
            context = context.getApplicationContext();
        }
        PaymentWebView pRequestWebView = new PaymentWebView(context);
        pRequestWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The value is passed to PaymentWebView, and its unit is defined by that class.
        pRequestWebView.setTimeout(40000);
        // The client receives this delegate, which links page events back to the process.
        pRequestWebView.setWebViewClient(new PaymentWebViewClient(this));
        pRequestWebView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = pRequestWebView.getSettings();

        // JavaScript is on for pages in the payment flow. Zoom works by gesture, with the
        // on-screen controls hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        return pRequestWebView;
    }

    @Override
    protected synchronized void cancelWebRequest() {
        // Setting the flag first makes later loadUrl calls post nothing. webView must already be
        // set through setWebView before this runs.
        cancelled = true;
        webView.stopLoading();
    }

    @Override
    protected void resetAndCancel() {
        super.resetAndCancel();
    }

    @Override
    protected void clearState() {
        // Off the thread recorded in init, the handler is passed along with the view; on that
        // thread null is passed.
        Handler requiredHandler = Thread.currentThread().getId() != mainThreadId ? handler : null;
        context.showWebView(webView, requiredHandler);
    }

    protected void fetchActivity() {
        this.context.getActivity();
    }

    @Override
    protected void handleFailure(Exception exception) {
        super.handleFailure(exception);
    }

    @Override
    protected void logWarning(String message, Throwable throwable) {
        // With no throwable and flowState 0, only the two-argument form is logged; a non-null
        // throwable is logged with its stack trace.
        if (throwable == null) {
            Log.w(TAG, message);
            if (DisplayContext.flowState == 0) {
                return;
            }
        }
        Log.w(TAG, message, throwable);
    }

    @Override
    protected void logDebug(String message) {
        Log.d(TAG, message);
    }

    @Override
    protected boolean isExternalWebAllowed() {
        // External web is allowed exactly when CustomTabsAvailabilityChecker reports availability
        // for this context.
        return CustomTabsAvailabilityChecker.isAvailable(this.context.getContext());
    }

    @Override
    protected void onProcessUrl(String url) {
        // The URL travels to ExternalProcessRelayActivity as an extra. FLAG_ACTIVITY_SINGLE_TOP
        // reuses an instance already at the top instead of stacking another.
        Intent intent = new Intent(context.getActivity(), ExternalProcessRelayActivity.class);
        intent.putExtra(STRINGS[15], url);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.getActivity().startActivity(intent);
    }

    @Override
    protected void onFailedUrl(String url) {
        // Both TWINT paths build a launcher with the merchant's TWINT environment. This one starts
        // from a URL that failed, startTwint starts from the merchant name.
        TwintEnvironment twintEnv = getMerchantInformation().getTWINTEnvironment();
        new TwintLauncher(this, twintEnv).startFromFailedUrl(context.getActivity(), url);
    }

    @Override
    protected void startTwint(String merchantName) {
        TwintEnvironment twintEnv = getMerchantInformation().getTWINTEnvironment();
        new TwintLauncher(this, twintEnv).start(context.getActivity(), merchantName);
    }

    private void forwardUrlToCallbacks(String url) {
        // Only URLs the registered callbacks accept are handed on, together with this process.
        if (webCallbacks != null && webCallbacks.canHandleUrl(url)) {
            webCallbacks.handleUrl(url, this);
        }
    }

    @Override
    protected Map<String, String> getMerchantProperties() {
        // Builds a fresh map of manufacturer, model, Android release, SDK level and target SDK,
        // plus two fixed table entries; all keys come from the table. When PaymentMethod.flowFlag
        // is set, it also advances DisplayContext.flowState by one, starting from the value read
        // on entry.
        int flowState = DisplayContext.flowState;
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put(STRINGS[7], STRINGS[9]);
            map.put(STRINGS[4], STRINGS[6]);
            map.put(STRINGS[2], Build.MANUFACTURER);
            map.put(STRINGS[5], Build.MODEL);
            map.put(STRINGS[8], Build.VERSION.RELEASE);
            map.put(STRINGS[1], Integer.toString(Build.VERSION.SDK_INT));
            map.put(STRINGS[3], getTargetSdkVersion());
            if (PaymentMethod.flowFlag) {
                DisplayContext.flowState = flowState + 1;
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    @Override
    protected String getUserAgentText() {
        // Joins two table texts with the Android release and the target SDK. For example, release
        // "13" and target 33 give first text + "13" + second text + "33".
        return STRINGS[14] + Build.VERSION.RELEASE + STRINGS[13] + getTargetSdkVersion();
    }

    private String getTargetSdkVersion() {
        String targetSdkVersion = "";

        try {
            Context context = this.context.getContext();
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // Decimal text of the app's targetSdkVersion, for example "33".
            targetSdkVersion = Integer.toString(appInfo.targetSdkVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // the empty value is returned
        }

        return targetSdkVersion;
    }

    /**
     * When the package cannot be found, it logs the error and falls back to the same fixed table
     * entry that getTransactionRef returns.
     */
    private String readVersionName() {
        String versionName;

        try {
            Context context = this.context.getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, STRINGS[12]);
            versionName = STRINGS[6];
        }

        return versionName;
    }

    private boolean containsUrlMarker(String url) {
        // A null URL yields false.
        return url != null && url.contains(STRINGS[11]);
    }

    private PaymentMethodType parsePaymentMethodType(String resultUrl) {
        // Compiles the table pattern on every call and treats group 1 of the first match as the
        // payment method identifier. It returns null when nothing matches, and the pattern needs
        // at least one group or group(1) throws.
        Pattern pattern = Pattern.compile(STRINGS[19]);
        Matcher matcher = pattern.matcher(resultUrl);
        if (matcher.find()) {
            return PaymentMethodType.getPaymentMethodTypeByIdentifier(matcher.group(1));
        }
        return null;
    }

    @Override
    protected void checkSamsungPayAvailability(SamsungPayAvailabilityListener callback) {
        SamsungPayConfig samsungPayConfig = getMerchantInformation().getSamsungPayConfig();
        // Uses the merchant's Samsung Pay config and the testing flag inherited from
        // PaymentProcess; the checker delivers the result to callback.
        SamsungPayAvailabilityChecker checker = new SamsungPayAvailabilityChecker(this.context.getContext(), samsungPayConfig, testingEnabled);
        checker.isSamsungPayAvailable(callback);
    }

    @Override
    protected void startSamsungPay(Payment payment, SamsungPayPaymentListener listener) {
        SamsungPayConfig samsungPayConfig = getMerchantInformation().getSamsungPayConfig();
        // The service id is chosen by the testing flag, and the config is read again for
        // startPayment.
        SamsungPayLauncher launcher = new SamsungPayLauncher(this.context.getContext(), samsungPayConfig.getServiceId(testingEnabled));
        launcher.startPayment(listener, payment, getMerchantInformation().getSamsungPayConfig());
    }

    @Override
    protected void checkGooglePayAvailability(GooglePayAvailabilityListener listener) {
        new GooglePayAvailabilityChecker(getMerchantInformation().getGooglePayConfig(), this.context.getActivity(), testingEnabled).isGooglePayAvailable(listener);
    }

    @Override
    protected void startGooglePay(Payment payment, GooglePayPaymentListener listener) {
        // The listener is stored before the relay activity starts so the static Google Pay hooks
        // can reach it. Config, payment and testing flag travel as intent extras.
        googlePayListener = listener;

        Intent intent = new Intent(context.getActivity(), ExternalProcessRelayActivity.class);
        intent.putExtra(STRINGS[18], getMerchantInformation().getGooglePayConfig());
        intent.putExtra(STRINGS[16], payment);
        intent.putExtra(STRINGS[17], testingEnabled);
        context.getActivity().startActivity(intent);
    }

    /**
     * From here on, static accessors give classes in the package access to private members and
     * superclass methods; each simply delegates.
     */
    static String getVersionName(PaymentProcessDelegate delegate) {
        return delegate.readVersionName();
    }

    static PaymentWebView createWebView(PaymentProcessDelegate delegate) {
        return delegate.newWebView();
    }

    /**
     * Returns its argument so a caller can assign the view and use it in one expression.
     */
    static PaymentWebView setWebView(PaymentProcessDelegate delegate, PaymentWebView webView) {
        delegate.webView = webView;
        return webView;
    }

    static PaymentWebView getWebView(PaymentProcessDelegate delegate) {
        return delegate.webView;
    }

    static void proceedProcess(PaymentProcessDelegate delegate) throws IllegalStateException {
        delegate.proceed();
    }

    static DisplayContext getDisplayContext(PaymentProcessDelegate delegate) {
        return delegate.context;
    }

    static void handleRequestFailure(PaymentProcessDelegate delegate, Exception e, Map parameters, String transactionId) throws IllegalArgumentException {
        delegate.onRequestFailed(e, parameters, transactionId);
    }

    static void reportRequestFailure(PaymentProcessDelegate delegate, Exception e, Map parameters, String transactionId) throws IllegalArgumentException {
        delegate.onRequestFailed(e, parameters, transactionId);
    }

    static Exception newException(PaymentProcessDelegate delegate, String message) {
        return delegate.createException(message);
    }

    static boolean setCancelled(PaymentProcessDelegate delegate, boolean cancelled) {
        delegate.cancelled = cancelled;
        // Returns the value just written.
        return cancelled;
    }

    static void completeType(PaymentProcessDelegate delegate, PaymentMethodType type) {
        delegate.completePaymentMethodType(type);
    }

    static void handleType(PaymentProcessDelegate delegate, PaymentMethodType type) {
        delegate.handlePaymentMethodType(type);
    }

    static boolean supportsType(PaymentProcessDelegate delegate, PaymentMethodType type) {
        return delegate.supportsPaymentMethodType(type);
    }

    static void processType(PaymentProcessDelegate delegate, PaymentMethodType type) {
        delegate.handlePaymentMethodType(type);
    }

    static PaymentMethodType parseType(PaymentProcessDelegate delegate, String url) {
        return delegate.parsePaymentMethodType(url);
    }

    static boolean containsMarker(PaymentProcessDelegate delegate, String url) {
        return delegate.containsUrlMarker(url);
    }

    static WebCallbacks getWebCallbacks(PaymentProcessDelegate delegate) {
        return delegate.webCallbacks;
    }

    static WebCallbacks webCallbacksOf(PaymentProcessDelegate delegate) {
        return delegate.webCallbacks;
    }

    static boolean isCancelled(PaymentProcessDelegate delegate) {
        return delegate.cancelled;
    }

    // decodes the string table
    static {
        String[] strings = new String[20];
        String tag = null;
        String prefsName = null;
        String prefsKey = null;

        // offset sets the order of the passes. Values 19, 20 and 21 fill TAG, PREFS_NAME and
        // PREFS_KEY. Then -1 to 17 fill STRINGS[0] to STRINGS[18] while index follows, and 18
        // fills STRINGS[19] and leaves the loop, giving 3 + 19 + 1 = 23 passes.
        int offset = 19;
        int index = 0;
        String d = "";

        decoding:
        while (true) {
            char[] dataArray = d.toCharArray();
            int dataLength = dataArray.length;

            // every entry is transformed at least once
            int i = 0;
            do {
                int key;
                // Each character is XORed with a key picked by its position modulo 5, so the keys
                // repeat every five characters. For example, position 7 gives 7 % 5 = 2 and key
                // 44.
                switch (i % 5) {
                    case 0:
                        key = 110;
                        break;
                    case 1:
                        key = 42;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 66;
                        break;
                }
                dataArray[i] = (char) (dataArray[i] ^ key);
                i++;
            } while (i < dataLength);

            // Interning makes equal decoded texts share one String instance.
            d = new String(dataArray).intern();
            switch (offset) {
                case 19:
                    tag = d;
                    offset = 20;
                    break;
                case 20:
                    prefsName = d;
                    offset = 21;
                    break;
                case 21:
                    prefsKey = d;
                    offset = -1;
                    break;
                case 18:
                    strings[index] = d;
                    break decoding;
                default:
                    strings[index] = d;
                    offset++;
                    index++;
                    break;
            }
            d = "";
        }
        TAG = tag;
        PREFS_NAME = prefsName;
        PREFS_KEY = prefsKey;
        STRINGS = strings;
    }
}

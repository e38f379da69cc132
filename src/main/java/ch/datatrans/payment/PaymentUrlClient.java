/*
 * Builds the URLs and parameter maps for the hosted payment pages, and posts request bodies to the
 * payment API through PinnedHttp. Every endpoint path, parameter key, fixed value and error
 * message is taken by position from a static table of masked strings that is decoded once when the
 * class loads. Each request starts from getBaseUrl(), which returns an override when one is set
 * and otherwise the current entry of one of two URL lists, chosen by testMode and advanced by
 * rotateBaseUrl(). The network methods share one failure mapping: a malformed URL becomes a
 * TechnicalException, an SSLException is rethrown unchanged, other I/O failures become a
 * NetworkException, and runtime failures become a TechnicalException that carries the message.
 * Several branches read the shared static PaymentMethodType.flowFlag, and createAliasRequest can
 * change that flag.
 */
package ch.datatrans.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import net.valdelia.PinnedHttp;
import net.valdelia.http.UrlBuilder;

/**
 * Makes HTTP calls to the payment API.
 * Creates URLs and requests for payments and redirects.
 */
final class PaymentUrlClient {
    /**
     * Charset name used for every request body's getBytes, for query-string encoding, and for each
     * PaymentRequest this class creates.
     */
    private static final String encoding;
    /**
     * URL list used when testMode is false; it has two entries, so rotation alternates between
     * them.
     */
    private static final String[] fallbackUrls;
    /**
     * URL list used when testMode is true; it has a single entry, so rotation in test mode always
     * lands on index 0.
     */
    private static final String[] baseUrls;
    /**
     * Certificate data handed to PinnedHttp.pinCertificates when configureSsl is called with
     * pinning enabled.
     */
    private static final String pinnedCertificate;
    /**
     * Table of 66 decoded entries that is read only by index, so inserting or reordering an entry
     * shifts the meaning of every later index used in this class.
     */
    private static final String[] strings;

    static {
        // decodeAll rewrites the literal array in place and returns that same array, so the field
        // holds the decoded values.
        strings = decodeAll(new String[] {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "" });
        encoding = decode("");
        pinnedCertificate = decode("");
        fallbackUrls = decodeAll(new String[] { "", "" });
        baseUrls = decodeAll(new String[] { "" });
    }

    /**
     * When non-null, this replaces the rotating base URL for every request until it is set back to
     * null.
     */
    private String baseUrlOverride;
    /**
     * Stored by reference, so configureSsl's put and any change the caller makes show up in every
     * later request built from it.
     */
    private Map<String, String> baseParams;
    private String merchantId;
    private boolean testMode;
    private boolean safeMode;
    /**
     * Position in whichever URL list the mode selects; it only grows in rotateBaseUrl and is
     * reduced there modulo the list length.
     */
    private int urlIndex;
    private String baseUrl;
    private WebCallbacks callbacks;
    private String userAgent;

    /**
     * @param baseParams parameters for every request
     * @param merchantId merchant identifier
     * @param testMode   true or false
     * @param safeMode   true or false
     * @param callbacks  The callback configuration objects holds the callback urls
     */
    PaymentUrlClient(final Map<String, String> baseParams, final String merchantId, final boolean testMode, final boolean safeMode, final WebCallbacks callbacks) {
        super();
        this.baseParams = baseParams;
        this.merchantId = merchantId;
        this.testMode = testMode;
        this.safeMode = safeMode;
        this.urlIndex = 0;

        // Starts at index 0 of baseUrls in test mode and of fallbackUrls otherwise; rotateBaseUrl
        // later keeps this field in step with urlIndex.
        this.baseUrl = (testMode ? baseUrls : fallbackUrls)[this.urlIndex];
        this.callbacks = callbacks;
    }

    // Strings are stored XOR-masked with a five-character key.
    private static String decode(final String value) {
        // Each character is XORed with a mask chosen by its position modulo 5, so index 7 uses the
        // mask for 7 % 5 = 2, which is 40. XOR undoes itself, so masking twice gives back the
        // input. An empty input gives an empty result.
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 58;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded values share one String instance.
        return new String(chars).intern();
    }

    /**
     * Decodes in place and returns the argument, not a copy.
     */
    private static String[] decodeAll(final String[] values) {
        for (int index = 0; index < values.length; index++) {
            values[index] = decode(values[index]);
        }
        return values;
    }

    /**
     * With pinning, a fixed entry is added to baseParams, so every later request that merges
     * baseParams carries it. The certificate is then pinned, and the method returns when flowFlag
     * is zero; otherwise it goes on to pinDefaults. Without pinning, only pinDefaults runs.
     */
    void configureSsl(final boolean pinning) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        if (pinning) {
            this.baseParams.put(PaymentUrlClient.strings[53], PaymentUrlClient.strings[4]);
            PinnedHttp.pinCertificates(PaymentUrlClient.pinnedCertificate);
            if (PaymentMethodType.flowFlag == 0) {
                return;
            }
        }
        PinnedHttp.pinDefaults();
    }

    /**
     * Sends a payment authorization request.
     *
     * @param payment           Payment information
     * @param paymentMethodType Payment method information
     * @param paymentOptions    Payment options
     * @return The status
     */
    PaymentResponse authorize(final Payment payment, final PaymentMethodType paymentMethodType, final PaymentOptions paymentOptions)
            throws BusinessException, TechnicalException, SSLException {
        try {
            // Builds the endpoint from the base URL current at this moment, encodes the body in
            // the class charset, posts it, and lets ApiMessages parse the streamed reply.
            final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[39]);
            final String body = ApiMessages.authorizationBody(this.baseParams, payment, paymentMethodType, paymentOptions);
            return ApiMessages.parsePaymentResponse(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[38], body.getBytes(PaymentUrlClient.encoding))));
        } catch (MalformedURLException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[36], ex);
        } catch (SSLException ex2) {
            throw ex2;
        } catch (IOException ex3) {
            throw new NetworkException(PaymentUrlClient.strings[36], ex3);
        } catch (RuntimeException ex4) {
            // Only the message of the runtime exception is kept; the new TechnicalException is
            // built without a cause.
            throw new TechnicalException(PaymentUrlClient.strings[37] + ex4.getMessage());
        }
    }

    /**
     * Sends a payment query request
     *
     * @param payment           Payment information
     * @param reference         reference number
     * @param paymentMethodType Payment method information
     * @return The status
     */
    StatusResponse queryPayment(final Payment payment, final String reference, final PaymentMethodType paymentMethodType) throws BusinessException, TechnicalException, SSLException {
        try {
            // Follows the same path as authorize, with the status endpoint, statusBody and
            // parseStatusResponse in place of the authorization ones.
            final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[50]);
            final String body = ApiMessages.statusBody(this.baseParams, reference, payment, paymentMethodType);
            return ApiMessages.parseStatusResponse(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[38], body.getBytes(PaymentUrlClient.encoding))));
        } catch (MalformedURLException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[52], ex);
        } catch (SSLException ex2) {
            throw ex2;
        } catch (IOException ex3) {
            throw new NetworkException(PaymentUrlClient.strings[52], ex3);
        } catch (RuntimeException ex4) {
            throw new TechnicalException(PaymentUrlClient.strings[51] + ex4.getMessage());
        }
    }

    /**
     * Sends an alias registration request.
     *
     * @param request              alias request
     * @param authorizationOptions request options
     * @return The status
     */
    PaymentResponse registerAlias(final AliasRequest request, final Map<String, String> authorizationOptions) throws BusinessException, TechnicalException, SSLException {
        try {
            // Posts with strings[34] as the second postData argument instead of the strings[38]
            // used by authorize and queryPayment.
            final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[33]);
            final String body = ApiMessages.aliasRegistrationBody(this.baseParams, request, authorizationOptions);
            return ApiMessages.parseAliasRegistrationResponse(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[34], body.getBytes(PaymentUrlClient.encoding))));
        } catch (MalformedURLException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[35], ex);
        } catch (SSLException ex2) {
            throw ex2;
        } catch (IOException ex3) {
            throw new NetworkException(PaymentUrlClient.strings[35], ex3);
        } catch (RuntimeException ex4) {
            throw new TechnicalException(PaymentUrlClient.strings[32] + ex4.getMessage());
        }
    }

    /**
     * Queries if an alias exists
     *
     * @param request alias request
     * @param value   request value
     * @return The status
     */
    AliasResponse queryAlias(final AliasRequest request, final String value) throws BusinessException, TechnicalException, SSLException {
        try {
            // Uses the same postData argument and error messages as registerAlias; only the
            // endpoint, body builder and parser differ.
            final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[64]);
            final String body = ApiMessages.aliasQueryBody(this.baseParams, request, value);
            return ApiMessages.parseAliasResponse(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[34], body.getBytes(PaymentUrlClient.encoding))));
        } catch (MalformedURLException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[35], ex);
        } catch (SSLException ex2) {
            throw ex2;
        } catch (IOException ex3) {
            throw new NetworkException(PaymentUrlClient.strings[35], ex3);
        } catch (RuntimeException ex4) {
            throw new TechnicalException(PaymentUrlClient.strings[32] + ex4.getMessage());
        }
    }

    /**
     * Sends data in the background.
     *
     * @param payment       Payment information
     * @param transactionId transaction id
     * @param fields        additional fields
     */
    void sendAsync(final Payment payment, final String transactionId, final Map<String, String> fields) {
        // The sender gets this client, so its work goes through the same base URL and parameters;
        // nothing is returned or caught here.
        final AsyncSender asyncSender = new AsyncSender(this, payment, transactionId, fields);

        asyncSender.start();
    }

    /**
     * Obtains transaction status information.
     *
     * @param uppTransactionId transaction identifier
     * @param additionalValue  additional request value
     * @param expectedXML      selects the endpoint variant
     * @return the transaction status information
     */
    TransactionResponse requestTransaction(final String uppTransactionId, final String additionalValue, final boolean expectedXML) throws BusinessException, TechnicalException, SSLException {
        try {
            // The flag only picks which suffix is appended, giving base URL + strings[46] +
            // strings[45] when true and + strings[44] when false.
            final String accept = expectedXML ? PaymentUrlClient.strings[45] : PaymentUrlClient.strings[44];
            final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[46] + accept);
            // Unlike the other bodies, this one also gets merchantId directly from this client.
            final String body = ApiMessages.transactionBody(this.baseParams, this.merchantId, uppTransactionId, additionalValue);
            return ApiMessages.parseTransactionResponse(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[38], body.getBytes(PaymentUrlClient.encoding))));
        } catch (MalformedURLException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[42], ex);
        } catch (SSLException ex2) {
            throw ex2;
        } catch (IOException ex3) {
            throw new NetworkException(PaymentUrlClient.strings[42], ex3);
        } catch (RuntimeException ex4) {
            throw new TechnicalException(PaymentUrlClient.strings[43] + ex4.getMessage());
        }
    }

    /**
     * Creates a payment request without a redirect URL.
     *
     * @param payment        Payment information
     * @param paymentOptions Payment options
     * @param methods        the payment method types accepted
     * @param merchantRefNo  reference number
     * @return a payment request
     */
    synchronized PaymentRequest createDefaultPaymentRequest(final Payment payment, final PaymentOptions paymentOptions, final Collection<PaymentMethod> methods, final String merchantRefNo) {
        // Passing null as the redirect makes getUrlPrefix(false) choose strings[41] and leaves the
        // redirect parameter out of the map.
        return this.createPaymentRequest(payment, paymentOptions, methods, merchantRefNo, null);
    }

    synchronized PaymentRequest createPaymentRequest(final Payment payment, final PaymentOptions paymentOptions, final Collection<PaymentMethod> methods, final String merchantRefNo, final String redirectUrl) {
        // Holding this client's lock for the whole build keeps rotateBaseUrl or setBaseUrlOverride
        // from changing the URL while the request is assembled.
        final String url = this.getBaseUrl() + this.getUrlPrefix(redirectUrl != null);
        final Map<String, List<String>> map = this.buildParams(payment, paymentOptions, methods, merchantRefNo, redirectUrl);

        return new PaymentRequest(url, map, PaymentUrlClient.encoding);
    }

    synchronized String buildPaymentUrl(final Payment payment, final PaymentOptions paymentOptions, final Collection<PaymentMethod> methods, final String merchantRefNo, final String redirectUrl) {
        final Map<String, List<String>> map = this.buildParams(payment, paymentOptions, methods, merchantRefNo, redirectUrl);
        String paymentParams;

        try {
            // The multi-valued map becomes one encoded query string; repeated keys, such as the
            // payment method list, appear once for each value.
            paymentParams = UrlBuilder.encodeQuery(map, PaymentUrlClient.encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[31], ex);
        }
        final String urlPrefix = this.getUrlPrefix(redirectUrl != null);
        // The result is the base URL, then the prefix chosen by whether a redirect was given, then
        // the encoded parameters.
        return this.getBaseUrl() + urlPrefix + paymentParams;
    }

    /**
     * Creates a payment URL without a redirect URL.
     *
     * @param payment        Payment information
     * @param paymentOptions Payment options
     * @param methods        the payment method types accepted
     * @param merchantRefNo  reference number
     * @return a payment url
     */
    synchronized String buildRedirectUrl(final Payment payment, final PaymentOptions paymentOptions, final Collection<PaymentMethod> methods, final String merchantRefNo) {
        // Same as buildPaymentUrl with no redirect URL, so the strings[41] prefix is used.
        return this.buildPaymentUrl(payment, paymentOptions, methods, merchantRefNo, null);
    }

    /**
     * Submits a form request.
     *
     * @param reference  request value
     * @param parameters request parameters
     * @return the raw response
     */
    RawResponse submitForm(final String reference, final Map<String, String> parameters) throws NetworkException,
            BusinessException, TechnicalException {
        try {
            // Both failing steps land in the single catch below: an unsupported charset from
            // getBytes, and an SSLException from sendRaw, which as an IOException is wrapped here
            // instead of rethrown as in the other methods.
            final byte[] body = ApiMessages.formBody(this.baseParams, this.merchantId, reference, parameters).getBytes(PaymentUrlClient.encoding);
            return this.sendRaw(body);
        } catch (IOException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[65], ex);
        }
    }

    /**
     * Sends a request.
     *
     * @param body byte array with a request
     * @return a request response
     */
    private RawResponse sendRaw(final byte[] body) throws BusinessException, TechnicalException, SSLException {
        try {
            // Shared by submitForm only; the body arrives already encoded, so no charset is
            // applied here.
            final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[48]);
            return ApiMessages.parseRawResponse(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[38], body)));
        } catch (MalformedURLException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[49], ex);
        } catch (SSLException ex3) {
            throw ex3;
        } catch (IOException ex2) {
            throw new NetworkException(PaymentUrlClient.strings[49], ex2);
        } catch (RuntimeException ex4) {
            throw new TechnicalException(PaymentUrlClient.strings[47] + ex4.getMessage());
        }
    }

    /**
     * Creates a card registration request.
     *
     * @return a registration request
     */
    synchronized PaymentRequest createAliasRequest(final Payment payment, final AliasPaymentMethodCreditCard alias, final String transactionId, final Map<String, String> map) throws TechnicalException {
        // Starts from a copy of the caller's map, so the map passed in is not changed. The fixed
        // entries overwrite any caller values with the same keys, baseParams then overwrite those,
        // and the safe-mode entry is applied last so it always wins.
        int flag = PaymentMethodType.flowFlag;
        final String url = this.getBaseUrl() + PaymentUrlClient.strings[59];
        final Map<String, String> newParams = new HashMap<String, String>(map);
        newParams.put(PaymentUrlClient.strings[61], transactionId);
        newParams.put(PaymentUrlClient.strings[10], this.merchantId);
        // The amount is sent as a plain decimal string of the int, so 1050 becomes "1050".
        newParams.put(PaymentUrlClient.strings[9], Integer.toString(payment.getAmount()));
        newParams.put(PaymentUrlClient.strings[16], payment.getCurrency());
        // ApiMessages formats the expiry month and year; the card alias itself is not added to
        // this map.
        newParams.put(PaymentUrlClient.strings[62], ApiMessages.formatExpiryMonth(alias.getExpiryDateMonth()));
        newParams.put(PaymentUrlClient.strings[60], ApiMessages.formatExpiryYear(alias.getExpiryDateYear()));
        newParams.put(PaymentUrlClient.strings[58], this.callbacks.getSuccessUrl());
        newParams.put(PaymentUrlClient.strings[12], this.callbacks.getCancelUrl());
        newParams.put(PaymentUrlClient.strings[11], this.testMode ? PaymentUrlClient.strings[4] : PaymentUrlClient.strings[3]);
        newParams.putAll(this.baseParams);
        if (this.safeMode) {
            newParams.put(PaymentUrlClient.strings[5], PaymentUrlClient.strings[4]);
        }
        final Map<String, List<String>> merchantParams = toListMap(newParams);
        final PaymentRequest request = new PaymentRequest(url, merchantParams, PaymentUrlClient.encoding);
        // When PaymentMethod.flowSwitch is set, the shared static PaymentMethodType.flowFlag is
        // raised by one after the request is built, and every method here that reads the flag then
        // takes its non-zero branch.
        if (PaymentMethod.flowSwitch) {
            flag++;
            PaymentMethodType.flowFlag = flag;
        }
        return request;
    }

    /**
     * Provides the parameter map of a payment request.
     *
     * @param payment        Payment information
     * @param paymentOptions Payment options
     * @param methods        the payment methods, may be null
     * @param merchantRefNo  reference number
     * @param redirectUrl    redirect url
     * @return a map with params.
     */
    private Map<String, List<String>> buildParams(final Payment payment, final PaymentOptions paymentOptions, final Collection<PaymentMethod> methods, final String merchantRefNo, final String redirectUrl) {
        // The flag is read once so that every branch in this build sees the same value.
        final int flag = PaymentMethodType.flowFlag;

        AliasPaymentMethod aliasPaymentMethod = null;
        // An alias is used only when exactly one method is given, it is an AliasPaymentMethod and
        // the flag is zero; with two methods, for example, no alias is sent.
        if (methods != null && methods.size() == 1) {
            final PaymentMethod singlePaymentMethod = methods.iterator().next();
            if (flag == 0 && singlePaymentMethod instanceof AliasPaymentMethod) {
                aliasPaymentMethod = (AliasPaymentMethod) singlePaymentMethod;
            }
        }

        // Begins with a copy of the merchant properties, so every fixed key put below replaces a
        // merchant property of the same name.
        final Map<String, String> newParams = new HashMap<String, String>(paymentOptions.getMerchantProperties());
        newParams.put(PaymentUrlClient.strings[10], this.merchantId);
        newParams.put(PaymentUrlClient.strings[9], Integer.toString(payment.getAmount()));
        newParams.put(PaymentUrlClient.strings[16], payment.getCurrency());
        newParams.put(PaymentUrlClient.strings[0], payment.getReferenceNumber());
        newParams.put(PaymentUrlClient.strings[27], merchantRefNo);
        newParams.put(PaymentUrlClient.strings[23], this.callbacks.getSuccessUrl());
        newParams.put(PaymentUrlClient.strings[1], this.callbacks.getErrorUrl());
        newParams.put(PaymentUrlClient.strings[12], this.callbacks.getCancelUrl());

        // Auto settlement sends strings[25] only while the flag is zero; manual settlement, or a
        // non-zero flag, sends strings[22] under the same key.
        if (paymentOptions.isAutoSettlement()) {
            newParams.put(PaymentUrlClient.strings[21], PaymentUrlClient.strings[25]);
            if (flag != 0) {
                newParams.put(PaymentUrlClient.strings[21], PaymentUrlClient.strings[22]);
            }
        } else {
            newParams.put(PaymentUrlClient.strings[21], PaymentUrlClient.strings[22]);
        }

        newParams.put(PaymentUrlClient.strings[11], this.testMode ? PaymentUrlClient.strings[4] : PaymentUrlClient.strings[3]);
        // Merged after the fixed entries, so baseParams can replace them; the entries added after
        // this line replace baseParams in turn.
        newParams.putAll(this.baseParams);
        if (payment.getUniqueReference() != null) {
            newParams.put(PaymentUrlClient.strings[19], payment.getUniqueReference());
        }

        if (this.safeMode) {
            newParams.put(PaymentUrlClient.strings[5], PaymentUrlClient.strings[4]);
        }

        if (redirectUrl != null) {
            newParams.put(PaymentUrlClient.strings[18], redirectUrl);
        }
        // This entry is always present and is never affected by options or baseParams.
        newParams.put(PaymentUrlClient.strings[26], PaymentUrlClient.strings[4]);

        if (paymentOptions.getEasypayTitle() != null) {
            newParams.put(PaymentUrlClient.strings[7], paymentOptions.getEasypayTitle());
        }

        if (paymentOptions.getEasypayDescription() != null) {
            newParams.put(PaymentUrlClient.strings[20], paymentOptions.getEasypayDescription());
        }

        if (paymentOptions.getEasypayPaymentInfo() != null) {
            newParams.put(PaymentUrlClient.strings[13], paymentOptions.getEasypayPaymentInfo());
        }

        // SwissBilling

        final Customer customer = paymentOptions.getCustomer();
        // The SwissBilling branch, like the Byjuno branch, calls the customer without a null
        // check, so options must carry a customer whenever either of these method types is
        // requested.
        if (this.containsMethodType(methods, PaymentMethodType.SWISSBILLING)) {
            customer.prepareFor(PaymentMethodType.SWISSBILLING);
            final SwissBillingPaymentInfo swissBillingPaymentInfo = paymentOptions.getSwissBillingPaymentInfo();
            if (swissBillingPaymentInfo != null) {
                swissBillingPaymentInfo.writeTo(newParams);
            }
        }

        // Byjuno

        if (this.containsMethodType(methods, PaymentMethodType.BYJUNO)) {
            customer.prepareFor(PaymentMethodType.BYJUNO);
            final ByjunoPaymentInfo byjunoPaymentInfo = paymentOptions.getByjunoPaymentInfo();
            if (byjunoPaymentInfo != null) {
                byjunoPaymentInfo.writeTo(newParams);
            }
        }

        // SwissPass

        if (this.containsMethodType(methods, PaymentMethodType.SWISSPASS)) {
            // SwissPass and PowerPay tolerate a missing customer and only skip preparing it.
            if (customer != null) {
                customer.prepareFor(PaymentMethodType.SWISSPASS);
            }
            final SwissPassPaymentInfo swissPassPaymentInfo = paymentOptions.getSwissPassPaymentInfo();
            if (swissPassPaymentInfo != null) {
                swissPassPaymentInfo.writeTo(newParams);
            }
        }

        // PowerPay

        if (this.containsMethodType(methods, PaymentMethodType.POWERPAY) && customer != null) {
            customer.prepareFor(PaymentMethodType.POWERPAY);
        }

        // Written after every prepareFor call, so the fields reflect all the requested method
        // types, and after baseParams, so customer fields replace baseParams entries with the same
        // keys.
        if (customer != null) {
            customer.writeTo(newParams);
        }

        // An alias takes precedence; the recurring entries are added only when no alias was
        // chosen.
        if (aliasPaymentMethod != null) {
            newParams.put(PaymentUrlClient.strings[15], aliasPaymentMethod.getAlias());
        } else if (paymentOptions.isRecurringPayment()) {
            newParams.put(PaymentUrlClient.strings[14], PaymentUrlClient.strings[4]);
            newParams.put(PaymentUrlClient.strings[2], PaymentUrlClient.strings[28]);
            final PaymentOptions defaultOptions = new PaymentOptions();
            // Compared with a freshly built PaymentOptions, so the shipping flag is sent only when
            // it differs from the default.
            if (paymentOptions.isDisplayShippingDetails() != defaultOptions.isDisplayShippingDetails()) {
                newParams.put(PaymentUrlClient.strings[6], paymentOptions.isDisplayShippingDetails() ? PaymentUrlClient.strings[4] : PaymentUrlClient.strings[3]);
            }
        }

        // This entry is always written last among the single values.
        newParams.put(PaymentUrlClient.strings[8], PaymentUrlClient.strings[24]);

        // Each single value becomes a one-element list before the method identifiers are appended
        // as repeated values.
        final Map<String, List<String>> params = this.toListMap(newParams);

        if (methods != null) {
            for (final PaymentMethod method : methods) {
                // The identifiers are added in the collection's order under one key; two methods
                // give a two-element list, while a non-zero flag stops after the first.
                this.addValue(params, PaymentUrlClient.strings[17], method.getType().getIdentifier());
                if (flag != 0) {
                    break;
                }
            }
        }

        return params;
    }

    /**
     * Each entry becomes a single-element list. The LinkedHashMap keeps the order in which the
     * source HashMap iterates, and a non-zero flag stops after the first entry.
     */
    private Map<String, List<String>> toListMap(final Map<String, String> map) {
        final int flag = PaymentMethodType.flowFlag;
        final Map<String, List<String>> newParams = new LinkedHashMap<String, List<String>>();
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            this.addValue(newParams, entry.getKey(), entry.getValue());
            if (flag != 0) {
                break;
            }
        }
        return newParams;
    }

    /**
     * Creates the list the first time a key is seen and appends afterwards, so repeated calls with
     * the same key give one key with several values.
     */
    private void addValue(final Map<String, List<String>> paymentParams, final String key, final String value) {
        List<String> values = paymentParams.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            paymentParams.put(key, values);
        }
        values.add(value);
    }

    @NonNull
    private String getUrlPrefix(final boolean customReturnUrl) {
        String urlPrefix;
        if (customReturnUrl) {
            urlPrefix = PaymentUrlClient.strings[40];
            if (PaymentMethodType.flowFlag != 0) {
                urlPrefix = PaymentUrlClient.strings[41];
            }
        } else {
            urlPrefix = PaymentUrlClient.strings[41];
        }
        return urlPrefix;
    }

    /**
     * A null collection gives false; with a non-zero flag only the first method is checked.
     */
    private boolean containsMethodType(@Nullable final Collection<PaymentMethod> methods, final PaymentMethodType type) {
        final int flag = PaymentMethodType.flowFlag;
        if (methods != null) {
            for (final PaymentMethod method : methods) {
                if (method.getType() == type) {
                    return true;
                }
                if (flag != 0) {
                    break;
                }
            }
        }
        return false;
    }

    ReturnUrlMatcher submitRequest(final ServiceRequest paymentRequest) throws BusinessException, TechnicalException, SSLException {
        final int flag = PaymentMethodType.flowFlag;
        try {
            // Payment authorizations post to strings[56]; direct authorizations post to
            // strings[39], the same path authorize uses. Both are parsed by
            // parseAuthorizationResult.
            if (paymentRequest instanceof PaymentAuthorizationRequest) {
                final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[56]);
                final String body = ApiMessages.paymentAuthorizationBody(this.baseParams, (PaymentAuthorizationRequest) paymentRequest);
                if (flag == 0) {
                    return ApiMessages.parseAuthorizationResult(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[38], body.getBytes(PaymentUrlClient.encoding))));
                }
            }
            if (paymentRequest instanceof DirectAuthorizationRequest) {
                final URL url = new URL(this.getBaseUrl() + PaymentUrlClient.strings[39]);
                final String body = ApiMessages.directAuthorizationBody(this.baseParams, (DirectAuthorizationRequest) paymentRequest);
                if (flag == 0) {
                    return ApiMessages.parseAuthorizationResult(PinnedHttp.readStream(PinnedHttp.postData(url, PaymentUrlClient.strings[38], body.getBytes(PaymentUrlClient.encoding))));
                }
            }
            // Reached for any other request type, or when the flag is non-zero; this
            // IllegalArgumentException is a RuntimeException, so the last catch turns it into a
            // TechnicalException.
            throw new IllegalArgumentException(PaymentUrlClient.strings[57] + paymentRequest);
        } catch (MalformedURLException ex) {
            throw new TechnicalException(PaymentUrlClient.strings[55], ex);
        } catch (SSLException ex2) {
            throw ex2;
        } catch (IOException ex3) {
            throw new NetworkException(PaymentUrlClient.strings[55], ex3);
        } catch (RuntimeException ex4) {
            // The stack trace is printed only on this path; the other request methods print
            // nothing.
            ex4.printStackTrace();
            throw new TechnicalException(PaymentUrlClient.strings[54] + ex4.getMessage());
        }
    }

    /**
     * Advances and wraps the index in the list for the current mode. With the two fallback entries
     * the index goes 0, 1, 0; in test mode the single entry keeps it at 0. In test mode a non-zero
     * flag also sends the index on to fallbackUrls.
     */
    synchronized void rotateBaseUrl() {
        ++this.urlIndex;
        if (this.testMode) {
            this.urlIndex %= PaymentUrlClient.baseUrls.length;
            this.baseUrl = PaymentUrlClient.baseUrls[this.urlIndex];
            if (PaymentMethodType.flowFlag == 0) {
                return;
            }
        }
        this.urlIndex %= PaymentUrlClient.fallbackUrls.length;
        this.baseUrl = PaymentUrlClient.fallbackUrls[this.urlIndex];
    }

    /**
     * Returns the override URL if one is set, otherwise the current base URL.
     */
    private synchronized String getBaseUrl() {
        // Synchronized like rotateBaseUrl and setBaseUrlOverride, so a read here sees their latest
        // writes.
        if (this.baseUrlOverride != null) {
            return this.baseUrlOverride;
        }
        return this.baseUrl;
    }

    void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Passing null returns requests to the rotating URL lists.
     */
    synchronized void setBaseUrlOverride(final String override) {
        this.baseUrlOverride = override;
    }

    /**
     * Lets other classes in the package read the effective base URL, including any override.
     */
    static String getBaseUrlOf(final PaymentUrlClient client) {
        return client.getBaseUrl();
    }

    /**
     * Returns the live map held by the client, not a copy, so changes to it affect later requests.
     */
    static Map getMerchantParams(final PaymentUrlClient client) {
        return client.baseParams;
    }

    static String extractFirstValue(final String text) {
        // Two-stage match: strings[29] finds a region of the text and its group 1 is searched with
        // strings[30], whose group 1 is returned. If either match fails the result is null. Both
        // patterns are compiled on each call, and text must not be null.
        final Pattern pattern = Pattern.compile(PaymentUrlClient.strings[29], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        final Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            final String group = matcher.group(1);
            final Pattern pattern2 = Pattern.compile(PaymentUrlClient.strings[30], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            final Matcher matcher2 = pattern2.matcher(group);
            if (matcher2.find()) {
                return matcher2.group(1);
            }
        }
        return null;
    }

    static Integer parseInteger(final String text) {
        // Uses the same second pattern as extractFirstValue, with strings[63] as the first
        // pattern.
        final Pattern pattern = Pattern.compile(PaymentUrlClient.strings[63], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        final Matcher matcher = pattern.matcher(text);
        String digits = null;
        if (matcher.find()) {
            final String group = matcher.group(1);
            final Pattern pattern2 = Pattern.compile(PaymentUrlClient.strings[30], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            final Matcher matcher2 = pattern2.matcher(group);
            if (matcher2.find()) {
                digits = matcher2.group(1);
            }
        }
        Integer code = null;
        if (digits != null) {
            try {
                // A value outside the int range, such as "99999999999", throws
                // NumberFormatException and leaves the result null, the same as when nothing
                // matched.
                code = Integer.valueOf(digits);
            } catch (NumberFormatException ex) {
                // not a number: the result stays null
            }
        }
        return code;
    }
}

/*
 * Builds form-encoded request bodies for the payment service and reads its form-encoded answers.
 * Each builder copies the base parameters into a new map, adds its own fields and passes the map
 * to encode. A later put overwrites an earlier one with the same key, so the order of puts in each
 * builder decides which value is sent. Answers are read by decode; every parser except
 * parseStatusResponse then goes through parse, which throws BusinessException when the answer
 * holds an error code.
 */
package ch.datatrans.payment;

import net.valdelia.http.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes the bodies of the requests to the payment service and reads its answers. Both are form-encoded
 * fields; an answer with an error code is a refusal.
 */
final class ApiMessages {

    static final String TRANSACTION_ID = "transactionId";
    static final String MERCHANT_ID = "merchantId";
    static final String REFERENCE = "reference";
    static final String AMOUNT = "amount";
    static final String CURRENCY = "currency";
    static final String PAYMENT_METHOD = "paymentMethod";
    static final String ALIAS = "alias";
    static final String CARD_NUMBER = "cardNumber";
    static final String EXPIRY_MONTH = "expiryMonth";
    static final String EXPIRY_YEAR = "expiryYear";
    static final String CVV = "cvv";
    static final String VALUE = "value";
    static final String REQUEST_TYPE = "requestType";
    static final String SESSION = "session";
    static final String PAYMENT_INFO = "paymentInfo";
    static final String REDIRECT = "redirect";
    static final String MERCHANT_NAME = "merchantName";
    static final String CARD_HOLDER = "cardHolder";
    static final String ERROR_CODE = "errorCode";
    static final String ERROR_MESSAGE = "errorMessage";
    /**
     * Charset for both encode and decode. An UnsupportedEncodingException is wrapped in the
     * unchecked TechnicalException, so callers need not declare it.
     */
    private static final String ENCODING = "UTF-8";

    private ApiMessages() {
    }

    static String authorizationBody(Map<String, String> baseParams, Payment payment, PaymentMethodType type,
            PaymentOptions options) {
        Map<String, String> fields = paymentFields(baseParams, payment);
        fields.put(PAYMENT_METHOD, type.getIdentifier());
        // Merchant properties are put last, so a property keyed "amount" or "paymentMethod"
        // replaces the value set above.
        fields.putAll(options.getMerchantProperties());
        return encode(fields);
    }

    static String statusBody(Map<String, String> baseParams, String reference, Payment payment, PaymentMethodType type) {
        Map<String, String> fields = paymentFields(baseParams, payment);
        // The given reference goes under "value", next to the payment's own "reference" field.
        fields.put(VALUE, reference);
        fields.put(PAYMENT_METHOD, type.getIdentifier());
        return encode(fields);
    }

    static String aliasRegistrationBody(Map<String, String> baseParams, AliasRequest request, Map<String, String> options) {
        Map<String, String> fields = new HashMap<String, String>(baseParams);
        // Options are put before the request's fields, so an option with the same key loses to
        // merchantId, currency and the card fields.
        fields.putAll(options);
        fields.put(MERCHANT_ID, request.getMerchantId());
        fields.put(CURRENCY, request.getCurrencyCode());
        PaymentMethodCreditCard card = request.getCreditCard();
        // Card fields are added only when the request holds a card entered in the app; otherwise
        // the body holds the base parameters, the options, merchantId and currency.
        if (card != null) {
            fields.put(PAYMENT_METHOD, card.getType().getIdentifier());
            fields.put(CARD_NUMBER, card.getCardNumber());
            // The expiry is sent as two digits: month 3 becomes "03" and year 2030 becomes "30".
            fields.put(EXPIRY_MONTH, formatExpiryMonth(card.getExpiryMonth()));
            fields.put(EXPIRY_YEAR, formatExpiryYear(card.getExpiryYear()));
            fields.put(CVV, card.getStringCVV());
            // A null card holder or CVV is dropped by encode, not sent as an empty value.
            fields.put(CARD_HOLDER, card.getCardHolder());
        }
        return encode(fields);
    }

    static String aliasQueryBody(Map<String, String> baseParams, AliasRequest request, String value) {
        Map<String, String> fields = new HashMap<String, String>(baseParams);
        fields.put(MERCHANT_ID, request.getMerchantId());
        fields.put(VALUE, value);
        return encode(fields);
    }

    static String transactionBody(Map<String, String> baseParams, String merchantId, String transactionId, String value) {
        Map<String, String> fields = new HashMap<String, String>(baseParams);
        fields.put(MERCHANT_ID, merchantId);
        fields.put(TRANSACTION_ID, transactionId);
        fields.put(VALUE, value);
        return encode(fields);
    }

    static String formBody(Map<String, String> baseParams, String merchantId, String reference, Map<String, String> parameters) {
        Map<String, String> fields = new HashMap<String, String>(baseParams);
        // The caller's parameters go in first, so merchantId and value always hold the arguments'
        // values.
        fields.putAll(parameters);
        fields.put(MERCHANT_ID, merchantId);
        fields.put(VALUE, reference);
        return encode(fields);
    }

    static String paymentAuthorizationBody(Map<String, String> baseParams, PaymentAuthorizationRequest request) {
        Map<String, String> fields = new HashMap<String, String>(baseParams);
        fields.putAll(request.getMerchantProperties());
        fields.put(TRANSACTION_ID, request.getTransactionId());
        fields.put(MERCHANT_ID, request.getMerchantId());
        // The order id is sent under the "reference" key.
        fields.put(REFERENCE, request.getOrderId());
        return encode(fields);
    }

    static String directAuthorizationBody(Map<String, String> baseParams, DirectAuthorizationRequest request) {
        Map<String, String> fields = paymentFields(baseParams, request.getPayment());
        fields.putAll(request.getMerchantProperties());
        fields.put(TRANSACTION_ID, request.getTransactionId());
        fields.put(PAYMENT_METHOD, request.getAliasMethod().getType().getIdentifier());
        fields.put(ALIAS, request.getAliasMethod().getAlias());
        // Optional fields that were never set are null and are dropped by encode, so only the
        // fields this flow set are sent.
        fields.put(CVV, request.getCvv());
        fields.put(SESSION, request.getPayPalSession());
        fields.put(PAYMENT_INFO, request.getEasypayPaymentInfo());
        fields.put(REQUEST_TYPE, request.getRequestType());
        return encode(fields);
    }

    static PaymentResponse parsePaymentResponse(String body) throws BusinessException {
        return new PaymentResponse(parse(body));
    }

    /**
     * Registration answers are read in the same way as payment answers.
     */
    static PaymentResponse parseAliasRegistrationResponse(String body) throws BusinessException {
        return new PaymentResponse(parse(body));
    }

    /**
     * Status answers skip parse, so an error code comes back as data in the StatusResponse instead
     * of as a BusinessException.
     */
    static StatusResponse parseStatusResponse(String body) {
        return new StatusResponse(decode(body));
    }

    static AliasResponse parseAliasResponse(String body) throws BusinessException {
        return new AliasResponse(parse(body));
    }

    static TransactionResponse parseTransactionResponse(String body) throws BusinessException {
        return new TransactionResponse(parse(body));
    }

    static RawResponse parseRawResponse(String body) throws BusinessException {
        return new RawResponse(parse(body));
    }

    static ReturnUrlMatcher parseAuthorizationResult(String body) throws BusinessException {
        return new ReturnUrlMatcher(parse(body));
    }

    /**
     * %02d pads to at least two digits: 7 gives "07" and 12 stays "12"; a value such as 123 keeps
     * all three digits.
     */
    static String formatExpiryMonth(int month) {
        return String.format(Locale.ROOT, "%02d", month);
    }

    /**
     * Keeps the last two digits: 2030 % 100 = 30 gives "30", 2005 gives "05", and an input already
     * given as 30 also gives "30".
     */
    static String formatExpiryYear(int year) {
        return String.format(Locale.ROOT, "%02d", year % 100);
    }

    private static Map<String, String> paymentFields(Map<String, String> baseParams, Payment payment) {
        Map<String, String> fields = new HashMap<String, String>(baseParams);
        fields.put(MERCHANT_ID, payment.getMerchantId());
        fields.put(REFERENCE, payment.getReferenceNumber());
        // The amount is sent as the decimal form of Payment's integer, e.g. 1250 becomes "1250".
        fields.put(AMOUNT, Integer.toString(payment.getAmount()));
        fields.put(CURRENCY, payment.getCurrencyCode());
        return fields;
    }

    private static String encode(Map<String, String> fields) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Null values are skipped, so an absent field is left out, not sent empty.
            if (field.getValue() != null) {
                // UrlBuilder takes a list of values per key; here each key gets exactly one value.
                List<String> values = new ArrayList<String>();
                values.add(field.getValue());
                params.put(field.getKey(), values);
            }
        }
        try {
            return UrlBuilder.encodeQuery(params, ENCODING);
        } catch (UnsupportedEncodingException ex) {
            throw new TechnicalException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads form-encoded fields.
     */
    static Map<String, String> decode(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        // A null body gives an empty map, and parse treats an empty map as an answer without an
        // error.
        if (body == null) {
            return fields;
        }
        try {
            // The body is trimmed first so that a trailing newline does not end up in the last
            // value; the pairs are split on '&'.
            for (String pair : body.trim().split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs with no '=' or with an empty name: "a=1&b&=2" keeps only a.
                // An empty value is kept: "c=" maps c to "".
                if (eq > 0) {
                    // Name and value are URL-decoded separately, so '+' becomes a space; a
                    // repeated name keeps its last value.
                    fields.put(URLDecoder.decode(pair.substring(0, eq), ENCODING),
                            URLDecoder.decode(pair.substring(eq + 1), ENCODING));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw new TechnicalException(ex.getMessage(), ex);
        }
        return fields;
    }

    /**
     * Reads an answer; an error code in it is the service's refusal.
     */
    private static Map<String, String> parse(String body) throws BusinessException {
        Map<String, String> fields = decode(body);
        String errorCode = fields.get(ERROR_CODE);
        // Only the presence of an error code counts. Its value must be a decimal integer, or
        // parseInt throws NumberFormatException.
        if (errorCode != null) {
            // The answer's payment method and transaction id, where present, are attached to the
            // exception.
            PaymentMethodType type = PaymentMethodType.fromIdentifier(fields.get(PAYMENT_METHOD));
            throw new BusinessException(fields.get(ERROR_MESSAGE), Integer.parseInt(errorCode), type,
                    fields.get(TRANSACTION_ID));
        }
        return fields;
    }
}

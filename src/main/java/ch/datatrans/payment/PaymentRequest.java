package ch.datatrans.payment;

import net.valdelia.http.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * A form to post to the payment pages in the web view: the address and the parameters.
 */
final class PaymentRequest {

    private final String url;
    private final Map<String, List<String>> parameters;
    private final String encoding;

    PaymentRequest(String url, Map<String, List<String>> parameters, String encoding) {
        this.url = url;
        this.parameters = parameters;
        this.encoding = encoding;
    }

    String getUrl() {
        return url;
    }

    /**
     * @return the parameters, form-encoded
     * @throws TechnicalException if the encoding is not supported
     */
    byte[] getPostData() {
        try {
            return UrlBuilder.encodeQuery(parameters, encoding).getBytes(encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new TechnicalException(ex.getMessage(), ex);
        }
    }
}

package net.valdelia.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Builds the query part of an address (or a form body) from named values.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * Encodes the parameters as name=value pairs joined by '&amp;', a name once per value, both encoded in
     * the given character encoding.
     *
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    public static String encodeQuery(Map<String, List<String>> params, String encoding) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            for (String value : param.getValue()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), encoding)).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value, encoding));
            }
        }
        return query.toString();
    }
}

/*
 * Sends HTTPS POST requests and reads response streams into strings. Trust can be narrowed by a
 * socket factory that pinCertificates or pinDefaults builds from PinnedTrustFactory trust managers
 * and stores in one static field. Every later postData call shares that field: until a pin method
 * runs, connections keep their default factory, and each pin call replaces the previous factory.
 * Each blocking step first checks the current thread's interrupt flag and aborts with
 * InterruptedIOException. readStream closes the stream that postData returns, both once it is
 * fully read and on error.
 */
package net.valdelia;

import ch.datatrans.payment.PaymentMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

public final class PinnedHttp {
    private static PinnedSocketFactory sslSocketFactory;
    // Obfuscated texts, decoded when the class is loaded
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    public static InputStream postData(URL endpoint, String authHeader, byte[] body) throws IOException {
        // The flag is read once up front, so a change during the request does not affect this
        // call's toggle below.
        int flag = ArgChecks.controlFlag;
        throwIfInterrupted();
        HttpsURLConnection conn = (HttpsURLConnection) endpoint.openConnection();
        if (sslSocketFactory != null) {
            conn.setSSLSocketFactory(sslSocketFactory);
        }
        throwIfInterrupted();
        conn.setRequestMethod(strings[1]);
        conn.setRequestProperty(strings[0], authHeader);
        // Connect and read each time out after 30000 ms, that is 30 seconds.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        throwIfInterrupted();
        // Output must be enabled before getOutputStream. The body is written and flushed before
        // getInputStream waits for the response.
        OutputStream out = conn.getOutputStream();
        throwIfInterrupted();
        out.write(body);
        out.flush();
        throwIfInterrupted();
        InputStream in = conn.getInputStream();
        // When the flag is non-zero, each successful call flips the shared PaymentMethod toggle,
        // so two calls return it to its starting value.
        if (flag != 0) {
            PaymentMethod.alternatePathToggle = !PaymentMethod.alternatePathToggle;
        }
        return in;
    }

    public static void pinCertificates(String pins) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        createSocketFactory(PinnedTrustFactory.createTrustManagers(pins));
    }

    private static void throwIfInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(strings[2]);
        }
    }


    public static String readStream(InputStream stream, String charset) throws IOException {
        int flag = ArgChecks.controlFlag;
        throwIfInterrupted();
        if (stream != null) {
            Writer writer = new StringWriter();

            // Text is copied in chunks of up to 1024 chars, with an interruption check between
            // chunks.
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(stream, charset));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    throwIfInterrupted();
                    writer.write(buffer, 0, n);
                    if (flag != 0) {
                        // Returns without closing the stream
                        return writer.toString();
                    }
                }
            } catch (Throwable e) {
                stream.close();
                throw e;
            }
            stream.close();
            return writer.toString();
        } else {
            // A null stream yields an empty string rather than an error.
            return "";
        }
    }

    public static void pinDefaults() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        createSocketFactory(PinnedTrustFactory.createDefaultTrustManagers());
    }

    private PinnedHttp() {
        // Prevent instantiation
    }

    private static void createSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        sslSocketFactory = new PinnedSocketFactory(trustManagers);
    }

    /**
     * Uses the charset name held in the stored text table.
     */
    public static String readStream(InputStream stream) throws IOException {
        return readStream(stream, strings[3]);
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}

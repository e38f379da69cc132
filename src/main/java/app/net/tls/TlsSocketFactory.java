/*
 * Produces TLS sockets that trust only the certificates read from CertificateSource and enable
 * only three protocol names held in STRINGS. The constructor builds an SSLContext from trust
 * managers that loadTrustManagers loads once and caches in a static field for later instances;
 * each createSocket overload gets a socket from the context's factory and passes it through
 * restrictProtocols. Setup failures are logged and swallowed rather than thrown.
 */
package app.net.tls;

import app.device.util.DeviceUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

final class TlsSocketFactory extends SSLSocketFactory {
    // Masked string constants, decoded once when the class is loaded
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")};
    private static final String TAG = TlsSocketFactory.class.getSimpleName();
    private SSLContext sslContext;
    private SSLSocketFactory delegate;
    private TrustManager[] trustManagers;
    /**
     * Static and shared by all instances; once set, later instances reuse it instead of reading
     * the certificates again.
     */
    protected static TrustManager[] cachedTrustManagers;

    /**
     * Any failure, such as an unknown protocol name, is only logged, leaving delegate null, so
     * every later cipher suite or createSocket call then throws NullPointerException.
     */
    private TlsSocketFactory() {
        try {
            this.sslContext = SSLContext.getInstance(STRINGS[1]);
            this.trustManagers = this.loadTrustManagers();
            // With null key managers and a null random source, the installed providers' defaults
            // are used for both.
            sslContext.init(null, trustManagers, null);
            this.delegate = sslContext.getSocketFactory();
        } catch (Exception e1) {
            DeviceUtils.logDebugWithError(TAG, STRINGS[0], e1);
        }
    }

    /**
     * Each call builds a fresh SSLContext, though trust managers come from the static cache after
     * the first load.
     */
    protected static TlsSocketFactory create() {
        return new TlsSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return TlsSocketFactory.this.restrictProtocols(delegate.
                createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return TlsSocketFactory.this.restrictProtocols(delegate.
                createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return TlsSocketFactory.this.restrictProtocols(delegate.
                createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        return TlsSocketFactory.this.restrictProtocols(delegate.
                createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException {
        return TlsSocketFactory.this.restrictProtocols(delegate.
                createSocket(s, host, port, autoClose));
    }

    /**
     * Keeps the supported protocols that match one of three names, in the socket's own order:
     * supported [A, B, C, D] with allowed {C, B, X} leaves [B, C]. If none match, no protocol
     * stays enabled; non-TLS sockets pass through unchanged.
     */
    private Socket restrictProtocols(Socket s) {
        if (s instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) s;
            ArrayList<String> enabledProtocolList = new ArrayList<String>(
                    Arrays.asList(sslSocket.getSupportedProtocols()));
            enabledProtocolList.retainAll(Arrays.asList(STRINGS[4],
                    STRINGS[3], STRINGS[2]));
            sslSocket.setEnabledProtocols(enabledProtocolList
                    .toArray(new String[enabledProtocolList.size()]));
        }
        return s;
    }

    private TrustManager[] loadTrustManagers() {
        // Read once, so a non-zero value stops the loop at the first certificate: either every
        // certificate is added or none.
        int mode = BaseTask.mode;
        if (TlsSocketFactory.cachedTrustManagers == null) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore
                        .getDefaultType());
                // Loading with a null stream creates an empty store, so it ends up holding only
                // the certificates added below.
                keyStore.load(null, null);
                CertificateFactory certFactory = CertificateFactory
                        .getInstance(STRINGS[5]);
                Collection<? extends Certificate> certificates = certFactory
                        .generateCertificates(CertificateSource.openStream());
                boolean interrupted = false;

                for (Certificate cert : certificates) {
                    if (mode != 0) {
                        interrupted = true;
                        break;
                    }
                    try {
                        if (cert instanceof X509Certificate) {
                            // The subject name is the alias, so two certificates with the same
                            // subject leave only the later one; non-X.509 certificates are
                            // skipped.
                            keyStore.setCertificateEntry(
                                    ((X509Certificate) cert).
                                    getSubjectDN().getName(), cert);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }

                // Trust managers are only built when every certificate was added
                if (!interrupted) {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory
                            .getInstance(TrustManagerFactory
                                            .getDefaultAlgorithm());
                    // Trust anchors come from this store alone, not from the platform's default
                    // store.
                    trustManagerFactory.init(keyStore);
                    this.trustManagers = trustManagerFactory.getTrustManagers();
                }
            } catch (Exception e1) {
                DeviceUtils.logDebugWithError(TAG, STRINGS[0], e1);
                // Unreadable certificates trust nothing, rather than the system's defaults
                this.trustManagers = new TrustManager[0];
            }
            // The result is cached even after a failure, so later instances do not retry; when the
            // loop stopped early, trustManagers is still null, so null is cached and the next load
            // tries again.
            TlsSocketFactory.cachedTrustManagers = this.trustManagers;
        }
        return TlsSocketFactory.cachedTrustManagers;
    }

    // Reverses the XOR masking of the embedded string constants
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 65;
                    break;
                default:
                    mask = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}

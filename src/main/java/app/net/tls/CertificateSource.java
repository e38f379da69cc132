package app.net.tls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The X.509 certificates that TlsSocketFactory trusts. The first commit ships no certificate data,
 * so the stream is empty and no certificate is trusted.
 */
final class CertificateSource {

    private static final byte[] CERTIFICATES = new byte[0];

    private CertificateSource() {
    }

    static InputStream openStream() {
        return new ByteArrayInputStream(CERTIFICATES);
    }
}

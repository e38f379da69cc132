package app.net.tls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The X.509 certificates that TlsSocketFactory trusts. No certificate data is included, so the
 * stream is empty and no certificate is trusted.
 */
final class CertificateSource {

    private static final byte[] CERTIFICATES = new byte[0];

    private CertificateSource() {
    }

    static InputStream openStream() {
        return new ByteArrayInputStream(CERTIFICATES);
    }
}

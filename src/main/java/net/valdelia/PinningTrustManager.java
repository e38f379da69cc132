/*
 * Trust manager that accepts a server chain only when two things hold. First, the delegate's
 * standard validation must pass. Second, at least one certificate in the chain must have a
 * public-key digest, from PinnedTrustFactory.getPublicKeyPin, equal in content to one of the
 * stored pins. Client checks go straight to the delegate.
 */
package net.valdelia;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

final class PinningTrustManager implements X509TrustManager {

    final X509TrustManager delegate;
    /**
     * Raw list whose elements are cast to byte[] when compared; an empty list makes every server
     * check fail.
     */
    final List pins;

    PinningTrustManager(X509TrustManager delegate, List pins) {
        this.delegate = delegate;
        this.pins = pins;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Perform default validation: certificates valid and signed-off by a common CA
        delegate.checkServerTrusted(chain, authType);
        // Extract public key pins to compare with trusted pins
        boolean isTrusted = false;
        // Any certificate in the chain may match, not only the first; the label lets the first
        // match end both loops.
        trustedPinSearch:
        for (X509Certificate cert : chain) {
            // A null digest, returned when hashing fails, never equals a byte array pin, so that
            // certificate cannot match.
            byte[] keyPin = PinnedTrustFactory.getPublicKeyPin(cert);
            for (Object trustedPin : pins) {
                if (Arrays.equals((byte[]) trustedPin, keyPin)) {
                    isTrusted = true;
                    break trustedPinSearch;
                }

            }
        }
        // Reached only after delegate validation has passed, so a rejection here comes from the
        // pins alone.
        if (!isTrusted) {
            throw new CertificateException(message);
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }


    // Obfuscated text, decoded when the class is loaded
    private static final String message = decode("");

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}

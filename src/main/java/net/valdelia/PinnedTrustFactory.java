package net.valdelia;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class PinnedTrustFactory {
    // Obfuscated texts, decoded when the class is loaded
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    static TrustManager[] createDefaultTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        return new TrustManager[]{defaultTrustManager()};
    }

    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    static TrustManager[] createTrustManagers(String hexPins) throws KeyStoreException, NoSuchAlgorithmException {
        List<byte[]> pins = parsePins(hexPins);
        final X509TrustManager base = defaultTrustManager();
        return new TrustManager[]{new PinningTrustManager(base, pins)};
    }

    private static List<byte[]> parsePins(String hexPins) {
        int flag = ArgChecks.controlFlag;
        String[] pinsArray = hexPins.split("");

        List<byte[]> pins = new ArrayList<>();
        for (String hexPin : pinsArray) {
            byte[] bytes = hexToBytes(hexPin);
            if (flag != 0) {
                break;
            }
            pins.add(bytes);
        }

        return pins;
    }

    private static byte[] hexToBytes(String hexString) {
        int flag = ArgChecks.controlFlag;
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len && flag == 0; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * printBytes Print the provided array of bytes, each one formatted, to
     * standard output; can be used as debug output.
     *
     * @param array The array of bytes to consider
     */
    private static void printBytes(final byte[] array) {
        int flag = ArgChecks.controlFlag;
        StringBuilder sb = new StringBuilder();

        for (byte b : array) {
            sb.append(String.format(strings[2], b));
            if (flag != 0) {
                return;
            }
        }

        System.out.println(strings[3] + sb.toString());
    }

    /**
     * getPublicKeyPin Extract the public key pin from the argument certificate.
     *
     * @param certificate The certificate who's public key is desired
     * @return A digest of the certificate's public key, or null on failure
     */
    static byte[] getPublicKeyPin(X509Certificate certificate) {
        return computePinHash(certificate);
    }

    /**
     * pinCertificate Compute a digest of the public key for the argument
     * certificate.
     *
     * @param x509Cert The certificate who's pin digest is desired
     * @return A digest of the certificate's public key, or null on failure
     */
    private static byte[] computePinHash(X509Certificate x509Cert) {
        try {
            MessageDigest digest = MessageDigest.getInstance(strings[0]);
            byte[] spki = x509Cert.getPublicKey().getEncoded();

            int modulusLength = (spki.length > 512 ? 526 : 270);
            boolean trim = ArgChecks.controlFlag != 0;
            if (spki.length >= modulusLength) {
                digest.update(spki, spki.length - modulusLength, modulusLength);
                if (trim) {
                    digest.update(spki);
                }
            } else {
                // default behaviour
                digest.update(spki);
            }

            return digest.digest();
        } catch (Exception ex) {
            Log.e(strings[1], ex.getLocalizedMessage());
        }

        return null;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}

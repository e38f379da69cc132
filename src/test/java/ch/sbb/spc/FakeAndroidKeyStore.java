/*
 * Registers two JCA providers under the names that device code asks for, so key generation, key
 * lookup and RSA encryption run on the JVM. Generator stores each new pair in the static KEYS map
 * under the alias from its KeyGenParameterSpec, Store answers KeyStore calls from that same map,
 * and Rsa forwards every cipher call to the JDK's RSA/ECB/PKCS1Padding cipher. KEYS is the one
 * piece of shared state. install empties it, and it must run before either provider is looked up.
 */
package ch.sbb.spc;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * The device's key store for tests: the "AndroidKeyStore" provider (RSA key pairs generated under an
 * alias, kept in memory) and the "AndroidOpenSSL" RSA cipher that EncryptionUtils asks for by
 * name, doing the work with the JDK's RSA. Robolectric has neither.
 */
public final class FakeAndroidKeyStore {

    /**
     * Maps each alias to its key pair and is shared by Generator and Store; as a ConcurrentHashMap
     * it rejects null aliases.
     */
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
    }

    /** Installs both providers afresh (their classes belong to this test's sandbox), with no keys. */
    public static void install() {
        KEYS.clear();
        // Security.addProvider returns -1 and ignores a provider whose name is already installed,
        // so earlier ones are removed first to let the new ones take effect.
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        // Provider's constructor is protected, hence the empty anonymous subclass.
        Provider keyStore = new Provider("AndroidKeyStore", "1.0", "test key store") {
        };
        // Each entry maps "Type.Algorithm" to a class name, which the JCA instantiates through a
        // public no-argument constructor; each of the three registered classes has one.
        keyStore.put("KeyStore.AndroidKeyStore", Store.class.getName());
        keyStore.put("KeyPairGenerator.RSA", Generator.class.getName());
        Security.addProvider(keyStore);
        Provider openSsl = new Provider("AndroidOpenSSL", "1.0", "test RSA cipher") {
        };
        // Only this exact transformation is registered, so
        // Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL") resolves and any other
        // transformation asked of this provider fails.
        openSsl.put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
        Security.addProvider(openSsl);
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        /**
         * The size is 2048 bits unless one of the initializers supplies another.
         */
        private int keySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            keySize = keysize;
        }

        /**
         * The spec's alias becomes the KEYS key. A size not above zero, as in a spec that sets
         * none, leaves the current size in place.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            }
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            if (((KeyGenParameterSpec) params).getKeySize() > 0) {
                keySize = ((KeyGenParameterSpec) params).getKeySize();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The JDK's generator is named through SunRsaSign so that the lookup never lands
                // on the AndroidKeyStore provider registered here for the same algorithm.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                // The alias must already be set by the KeyGenParameterSpec initializer: a null
                // alias makes this put throw, and that surfaces as IllegalStateException.
                // Generating again under the same alias replaces the old pair.
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Entries exist only as KEYS pairs: the private half serves as the key, and a one-element
     * chain wraps the public half.
     */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null, as KeyStore.getKey does
            // for a missing entry.
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The key is stored with the first chain certificate's public key, so the chain must
            // hold at least one certificate and the key must be a PrivateKey, or the call throws.
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The enumeration runs over the map's live key set, whose iterators do not throw on
            // concurrent changes.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Every entry is a key entry, so none counts as a certificate entry.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * There is nothing to write or read, since KEYS is the only storage; callers must still
         * call KeyStore.load(null) before use, and that call ends up in engineLoad.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * Carries only a public key, which is enough for getCertificate(alias).getPublicKey(); its
     * encoding is the key's own encoding.
     */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            // This is the type string that getType() reports.
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "certificate of " + key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Rsa extends CipherSpi {
        private final Cipher cipher;

        /**
         * Each Rsa wraps its own cipher, taken by name from SunJCE so that the lookup does not
         * come back to this class.
         */
        public Rsa() throws Exception {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        /**
         * Mode and padding are already fixed by the single registered transformation.
         */
        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        }

        @Override
        protected int engineGetBlockSize() {
            // A block size of 0 marks a cipher that is not a block cipher in the JCA sense; output
            // sizes come from the wrapped cipher.
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            // RSA in ECB mode uses no IV and no parameters.
            return null;
        }

        @Override
        protected java.security.AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            // The opmode, key and random source pass straight to the wrapped cipher, which checks
            // the key type.
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, java.security.AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            // The wrapped RSA cipher only buffers input on update and produces its output at
            // doFinal.
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            // Cipher.doFinal() with no arguments arrives here with a null input, which maps to the
            // wrapped cipher's no-argument doFinal.
            return input == null ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            // In the same way, doFinal(output, offset) arrives with a null input and maps to the
            // wrapped cipher's doFinal(output, offset).
            return input == null ? cipher.doFinal(output, outputOffset) : cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}

/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android keystore under a
 * caller-chosen alias. The constructor makes sure the key exists, using KeyGenParameterSpec from
 * API 23 or KeyPairGeneratorSpec before that. On API 23 and below it switches the default locale
 * to English around the key check and generation. encryptString encrypts with the certificate's
 * public key and Base64-encodes the result, and decryptString reverses this with the private key.
 * Every failure goes through handleException, which logs, deletes the alias entry and throws
 * SecurityException, so the next construction with that alias generates a new key and older
 * ciphertexts can no longer be decrypted.
 */
package ch.sbb.spc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class EncryptionUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionUtils.class);

	/**
	 * Used in both directions, but encryption names ENCRYPTION_PROVIDER while decryption uses the
	 * platform default provider.
	 */
	private static final String ENCRYPTION_ALGORITHM_RSA_ECB = "RSA/ECB/PKCS1Padding";
	private static final String KEYSTORE_NAME = "AndroidKeyStore";
	private static final String ENCRYPTION_PROVIDER = "AndroidOpenSSL";
	private static final String UTF8 = "UTF-8";
	/**
	 * Long factors are needed: 365 × 86,400,000 = 31,536,000,000 exceeds the int range; the
	 * 100-year span below is 3,153,600,000,000 ms.
	 */
	private static final long ONE_YEAR_IN_MILLIS = 365L * 24L * 60L * 60L * 1000L;

	/**
	 * Saved by setFakeEnglishLocale and restored by setDefaultLocale; the two must be called in
	 * that order.
	 */
	private Locale defaultLocale;
	/**
	 * Loaded lazily by getKeyStore and reused by all later calls on this instance.
	 */
	private KeyStore mKeyStore;

	/**
	 * Tries key setup twice; a second failure goes to handleException, which deletes the alias and
	 * throws SecurityException out of the constructor.
	 */
	EncryptionUtils(String alias, Context context) throws SecurityException {
		try {
			createKey(alias, context);
		} catch (SecurityException se) {
			try {
				createKey(alias, context);
			} catch (SecurityException s) {
				handleException(s, alias);
				LOGGER.error(
					"Key store initialize failed: message: " + se.getMessage() +
						", cause: " + se.getCause(), se);
			}
		}
	}

	private void createKey(String alias, Context context) throws SecurityException {
		// Below API 18 neither branch runs and no key is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			createKeyIfRequired(alias, context);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			createKeyIfRequiredPreMarshmallow(alias, context);
		}
	}

	// sets the given locale as default and on the resources' configuration (up to API 23)
	@TargetApi(Build.VERSION_CODES.M)
	private void setLocale(Locale locale, Context context) {
		// Changes the process-wide default locale and the shared resources configuration, so other
		// code reading either during key setup sees the replacement.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			Locale.setDefault(locale);
			final Resources resources = context.getResources();
			final Configuration configuration = resources.getConfiguration();
			configuration.locale = locale;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
	}

	// remembers the current locale and switches to English
	@TargetApi(Build.VERSION_CODES.M)
	private void setFakeEnglishLocale(Context context) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			defaultLocale = Locale.getDefault();
			setLocale(Locale.ENGLISH, context);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void setDefaultLocale(Context context) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			setLocale(defaultLocale, context);
		}
	}

	/**
	 * synchronized so concurrent first calls create and load one instance; load(null) opens the
	 * Android keystore without a stream or password.
	 */
	private synchronized KeyStore getKeyStore() throws SecurityException {
		if (mKeyStore == null) {
			try {
				mKeyStore = KeyStore.getInstance(KEYSTORE_NAME);
				mKeyStore.load(null);
			} catch (NoSuchAlgorithmException | KeyStoreException | CertificateException |
				IOException e) {
				throw new SecurityException(e);
			}
		}
		return mKeyStore;
	}

	String encryptString(String initialText, String alias) throws SecurityException {
		// handleException always throws, so null or empty input ends here with SecurityException,
		// and the entry is also deleted when the alias is non-null.
		if (initialText == null || initialText.isEmpty() || alias == null || alias.isEmpty()) {
			handleException(new IOException("encrypt failed, empty input"), alias);
		}

		String encryptedText = null;

		try {
			// The private key is looked up only to confirm the pair exists; encryption itself uses
			// the certificate's public key.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PrivateKey privateKey = (PrivateKey)
					getKeyStore().getKey(alias, null);

				if (privateKey == null) {
					handleException(new IOException("privateKey null"), alias);
				}
			} else {
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
					getKeyStore().getEntry(alias, null);

				if (privateKeyEntry == null) {
					handleException(new IOException("privateKeyEntry null"), alias);
				}
			}

			Certificate certificate = getKeyStore().getCertificate(alias);

			// The public key is rebuilt from its X.509 encoding with a KeyFactory of the same
			// algorithm before being given to the cipher.
			PublicKey publicKey = certificate.getPublicKey();
			//noinspection ResourceType
			publicKey = KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(
				new X509EncodedKeySpec(publicKey.getEncoded()));

			final Cipher encryptCipher =
				Cipher.getInstance(ENCRYPTION_ALGORITHM_RSA_ECB, ENCRYPTION_PROVIDER);
			encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			CipherOutputStream cipherOutputStream = new CipherOutputStream(
				outputStream, encryptCipher);
			// close() must run before the output is read, because the cipher produces its bytes
			// when the stream is finished.
			cipherOutputStream.write(initialText.getBytes(UTF8));
			try {
				cipherOutputStream.close();
			} catch (IOException e) {
				LOGGER.error(
					"Close cipherOutputStream failed: message: " + e.getMessage() + ", cause: " +
						e.getCause(), e);
			}

			byte[] vals = outputStream.toByteArray();
			// The IOException is caught below and handled like any other failure, so the key is
			// deleted.
			if (vals.length == 0) {
				throw new IOException("encrypt failed, empty output");
			}
			encryptedText = Base64.encodeToString(vals, Base64.NO_WRAP);
		} catch (Exception e) {
			handleException(e, alias);
		}

		// Reached only on success, so the result is never null here.
		return encryptedText;
	}

	String decryptString(final String cipherText, final String alias)
		throws SecurityException {
		// Null text or alias returns null without touching the keystore; empty text is not caught
		// by this check.
		if (cipherText == null || alias == null) {
			return null;
		}

		String decryptedText = null;

		try {
			PrivateKey privateKey;

			Cipher decryptCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_RSA_ECB);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				privateKey = (PrivateKey)
					getKeyStore().getKey(alias, null);

				if (privateKey == null) {
					handleException(new IOException("privateKeyEntry null"), alias);
				}

				decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
			} else {
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
					getKeyStore().getEntry(alias, null);

				if (privateKeyEntry == null) {
					handleException(new IOException("privateKeyEntry null"), alias);
				}

				decryptCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
			}

			BufferedInputStream buff = new BufferedInputStream(
				new ByteArrayInputStream(Base64.decode(cipherText, Base64.NO_WRAP)));
			CipherInputStream cipherInputStream = new CipherInputStream(buff, decryptCipher);

			ArrayList<Byte> values = new ArrayList<>();

			int nextByte;
			// The loop collects the plaintext byte by byte until read returns -1, then copies it
			// into an array, so the output length need not be known in advance.
			while ((nextByte = cipherInputStream.read()) != -1) {
				values.add((byte) nextByte);
			}

			byte[] bytes = new byte[values.size()];

			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = values.get(i);
			}

			decryptedText = new String(bytes, 0, bytes.length, UTF8);
			try {
				cipherInputStream.close();
			} catch (IOException closeException) {
				LOGGER.error(
					"Close cipherInputStream failed: message: " + closeException.getMessage() + ", cause: " +
						closeException.getCause(), closeException);
			}
		} catch (Exception e) {
			// Any failure, including corrupt Base64 or ciphertext from another key, deletes the
			// key through handleException, so later decryptions with this alias fail.
			handleException(e, alias);
		}

		return decryptedText;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean createKeyIfRequiredPreMarshmallow(
		String alias, Context context) {
		// The locale is switched before the keystore check, so the switch happens even when the
		// key already exists.
		setFakeEnglishLocale(context);
		try {
			// An alias that exists but yields no entry is treated as missing and regenerated.
			if (!getKeyStore().containsAlias(alias) || getKeyStore().getEntry(alias, null) == null) {
				LOGGER.info("create Keystore key");
				long now = System.currentTimeMillis();
				Date startDate = new Date(now);
				// valid for 100 years
				Date endDate = new Date(now + 100L * ONE_YEAR_IN_MILLIS);

				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
					.setAlias(alias)
					.setSubject(new X500Principal("CN=ExamplePass, O=ExampleCorp, C=Switzerland"))
					.setSerialNumber(
						BigInteger.ONE).setStartDate(startDate).setEndDate(endDate)
					.build();

				KeyPairGenerator generator =
					KeyPairGenerator.getInstance("RSA", KEYSTORE_NAME);
				generator.initialize(spec);
				generator.generateKeyPair();
			}
		} catch (Exception e) {
			// Restored here because handleException always throws, so the restore after the try
			// never runs on this path.
			setDefaultLocale(context);
			handleException(e, alias);
		}
		setDefaultLocale(context);
		// Always true; failures leave by exception instead.
		return true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean createKeyIfRequired(String alias, Context context) {
		setFakeEnglishLocale(context);
		try {
			if (!getKeyStore().containsAlias(alias)
				|| getKeyStore().getKey(alias, null) == null) {
				LOGGER.info("create Keystore key");
				long now = System.currentTimeMillis();
				Date startDate = new Date(now);
				// valid for 100 years
				Date endDate = new Date(now + 100L * ONE_YEAR_IN_MILLIS);

				KeyPairGenerator kpg = KeyPairGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_NAME);
				// The key allows encrypt and decrypt with PKCS#1 v1.5 padding only, matching
				// ENCRYPTION_ALGORITHM_RSA_ECB; the keystore rejects other paddings for this key.
				kpg.initialize(
					new KeyGenParameterSpec.Builder(
						alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
						.setCertificateSubject(
							new X500Principal("CN=ExamplePass, O=ExampleCorp, C=Switzerland"))
						.setCertificateNotBefore(startDate)
						.setCertificateNotAfter(endDate)
						.setCertificateSerialNumber(BigInteger.ONE).setEncryptionPaddings(
						KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.build());
				kpg.generateKeyPair();
			}
		} catch (SecurityException | NoSuchProviderException | ProviderException |
			NoSuchAlgorithmException | InvalidAlgorithmParameterException |
			KeyStoreException | IllegalStateException | UnrecoverableEntryException |
			UnsupportedOperationException | NullPointerException e) {
			// Restored before handleException for the same reason as in the older path:
			// handleException throws.
			setDefaultLocale(context);
			handleException(e, alias);
		}
		setDefaultLocale(context);
		return true;
	}

	/**
	 * Always ends by throwing SecurityException wrapping e, so code after any call to it never
	 * runs. Deleting the alias first makes the next createKey generate a new pair, and a
	 * KeyStoreException during deletion is only logged.
	 */
	private void handleException(Exception e, String alias) throws SecurityException {
		LOGGER.error("Keystore operation failed: message: " + e.getMessage() + ", cause: " +
			e.getCause(), e);
		if (alias != null) {
			try {
				if (getKeyStore().containsAlias(alias)) {
					LOGGER.info("KeyStore delete Alias '{}'.", alias);
					getKeyStore().deleteEntry(alias);
				}
			} catch (KeyStoreException ke) {
				LOGGER.info(
					"exception while deleting KeyStore: Alias '{}'.message: " + ke.getMessage() +
						", cause: " + ke.getCause(), alias);
			}
		}

		throw new SecurityException(e);
	}
}

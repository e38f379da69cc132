/*
 * Keeps the mobile pass state on the device, using the preferences and keystore helpers inherited
 * from Store; each preference key is "default_user" plus a constant. The virtual card id and
 * carrier id are each encrypted through the keystore alias. A security element is encrypted with a
 * fresh AES key whose string form is in turn encrypted through the keystore; its photo bytes go to
 * a private file and a reduced copy is kept as plain JSON metadata. Any SecurityException from the
 * keystore calls handleKeyStoreProblem, which reinitialises the keystore and erases the stored
 * pass data. Every data method is synchronized on the instance, so reads and writes of the same
 * keys do not interleave.
 */
package ch.sbb.spc;

import android.content.Context;

import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwissPassMobileStore extends Store {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileStore.class);

    private static final String STORE_POSTFIX = "swisspassmobile";

    private static final String VIRTUALCARD_ID = "virtualcard_id";
    private static final String CARRIER_ID = "carrier_id";

    private static final String SECURITY_ELEMENT_KEY = "security_element_key";
    private static final String SECURITY_ELEMENT = "security_element";

    private static final String SECURITY_ELEMENT_METADATA = "security_element_metadata";

    private static final String INFO_DIALOG_ACCEPTED = "info_dialog_accepted";
    private static final String AGB_ACCEPTED = "agb_accepted";

    private static final String IMAGE_FILE = "image_file.jpg";

    /**
     * The preferences name is the caller's prefix followed by STORE_POSTFIX.
     */
    SwissPassMobileStore(Context context, String prefix) throws IllegalArgumentException {
        super(context, prefix + STORE_POSTFIX);
    }

    /**
     * A null id is logged and ignored; if the keystore is unavailable nothing is written and no
     * exception reaches the caller.
     */
    synchronized void storeVirtualCardId(SwissPassMobileVirtualCardId virtualCardId) {
        LOGGER.info("Store virtualCardId");
        if (virtualCardId == null) {
            LOGGER.error("Unable to save virtualCardId: invalid input.");
            return;
        }

        try {
            if (isKeyStoreAvailable()) {
                final String encryptedVirtualCardId = encryptionUtils.encryptString(virtualCardId.getId(), keyStoreAlias);
                prefs.edit().putString("default_user" + VIRTUALCARD_ID, encryptedVirtualCardId).apply();
            } else {
                LOGGER.error("KeyStore not available, cannot store virtualcard");
            }
        } catch (SecurityException e) {
            LOGGER.error("Saving of virtualCardId failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            handleKeyStoreProblem();
        }
    }

    /**
     * Returns null only when nothing is stored; if the keystore is unavailable or decryption
     * throws, it returns a non-null object whose id was never set.
     */
    synchronized SwissPassMobileVirtualCardId loadVirtualCardId() {
        final SwissPassMobileVirtualCardId virtualCardId = new SwissPassMobileVirtualCardId();
        final String encryptedVirtualCardId = prefs.getString("default_user" + VIRTUALCARD_ID, null);

        if (StringUtils.isEmpty(encryptedVirtualCardId)) {
            return null;
        }

        try {
            if (isKeyStoreAvailable()) {
                virtualCardId.setId(encryptionUtils.decryptString(encryptedVirtualCardId, keyStoreAlias));
            } else {
                LOGGER.error("KeyStore not available, cannot load virtualcard");
            }
        } catch (SecurityException e) {
            LOGGER.error("Could not decrypt virtualCardId: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            // After this call the stored ids are removed, so a second load returns null.
            handleKeyStoreProblem();
        }
        return virtualCardId;
    }

    /**
     * Same flow as storeVirtualCardId, under the carrier id key.
     */
    synchronized void storeCarrierId(CarrierId carrierId) {
        LOGGER.info("Store carrierId");
        if (carrierId == null) {
            LOGGER.error("Unable to save carrierId: invalid input.");
            return;
        }

        try {
            if (isKeyStoreAvailable()) {
                final String encryptedCarrierId = encryptionUtils.encryptString(carrierId.getId(), keyStoreAlias);
                prefs.edit().putString("default_user" + CARRIER_ID, encryptedCarrierId).apply();
            } else {
                LOGGER.error("KeyStore not available, cannot save carrierid");
            }
        } catch (SecurityException e) {
            LOGGER.error("Saving of carrierId failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            handleKeyStoreProblem();
        }
    }

    /**
     * Same rules as loadVirtualCardId: null when nothing is stored, an object without an id when
     * decryption cannot run.
     */
    synchronized CarrierId loadCarrierId() {
        CarrierId carrierId = new CarrierId();
        final String encryptedCarrierId = prefs.getString("default_user" + CARRIER_ID, null);

        if (StringUtils.isEmpty(encryptedCarrierId)) {
            return null;
        }

        try {
            if (isKeyStoreAvailable()) {
                carrierId.setId(encryptionUtils.decryptString(encryptedCarrierId, keyStoreAlias));
            } else {
                LOGGER.error("KeyStore not available, cannot load carrierid");
            }
        } catch (SecurityException e) {
            LOGGER.error("Could not decrypt carrierId: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            handleKeyStoreProblem();
        }

        return carrierId;
    }

    private synchronized void storeImage(final String photoData) {
        if (!StringUtils.isEmpty(photoData)) {
            try {
                // Mode 0 is Context.MODE_PRIVATE, so the file is private to the app and any
                // earlier image is overwritten; an empty or null string leaves the existing file
                // untouched.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(IMAGE_FILE, 0));
                try {
                    outputStreamWriter.write(photoData);
                } finally {
                    outputStreamWriter.close();
                }
            } catch (IOException e) {
                LOGGER.error("Could not save image: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            }
        }
    }

    /**
     * Returns null when the file is missing or reading fails, and an empty string for an empty
     * file.
     */
    private synchronized String loadImage() {

        try {
            File file = new File(context.getFilesDir(), IMAGE_FILE);
            if (file.exists()) {
                char[] inputBuffer = new char[1024];
                StringBuilder stringBuilder = new StringBuilder();
                InputStreamReader inputStreamReader = new InputStreamReader(context.openFileInput(IMAGE_FILE));
                int charRead;

                try {
                    // read returns -1 at end of stream, which ends the loop; each pass appends
                    // only the charRead characters actually filled.
                    while ((charRead = inputStreamReader.read(inputBuffer)) > 0) {
                        stringBuilder.append(inputBuffer, 0, charRead);
                    }
                } finally {
                    inputStreamReader.close();
                }
                return stringBuilder.toString();
            }

        } catch (IOException e) {
            LOGGER.error("Could not open image: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        }
        return null;
    }

    /**
     * Removes only the two ids; the security element, its key, metadata, image and acceptance
     * flags stay.
     */
    public synchronized void inactivateSwissPassMobile() {
        LOGGER.info("Inactivate SwissPass data");
        prefs.edit().remove("default_user" + VIRTUALCARD_ID).remove("default_user" + CARRIER_ID).apply();
    }

    private synchronized void deleteImage() {
        File file = new File(context.getFilesDir(), IMAGE_FILE);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Removes the image and all five data keys, but the AGB and info-dialog flags are kept.
     */
    public synchronized void deleteSwissPassMobile() {
        LOGGER.info("Deleting SwissPass data");
        deleteImage();
        prefs.edit().remove("default_user" + VIRTUALCARD_ID)
                .remove("default_user" + CARRIER_ID)
                .remove("default_user" + SECURITY_ELEMENT_KEY)
                .remove("default_user" + SECURITY_ELEMENT)
                .remove("default_user" + SECURITY_ELEMENT_METADATA)
                .apply();
    }

    /**
     * Mutates the passed element: its photo bytes are written to the image file and then cleared,
     * so they never enter the encrypted JSON or the metadata.
     */
    synchronized void storeSecurityElement(SwissPassMobileSecurityElement securityElement) {
        LOGGER.info("Saving securityElement");
        if (securityElement == null) {
            LOGGER.error("Unable to save tokens: supplied tokens invalid.");
            return;
        }

        if (securityElement.getPhoto() != null) {
            if (securityElement.getPhoto().getPhotoData() != null) {
                storeImage(securityElement.getPhoto().getPhotoData());
            }
            // Delete binary data from item to store
            securityElement.getPhoto().setPhotoData(null);
        } else {
            // An element without a photo inherits the photo id from the saved metadata; getPhoto()
            // there is non-null because copyOnlyMetadata always sets a photo before the metadata
            // is written.
            SwissPassMobileSecurityElement storedMetadata = loadSecurityElementMetadata();
            final SwissPassMobileImage photo = new SwissPassMobileImage();
            if (storedMetadata != null) {
                photo.setPhotoId(storedMetadata.getPhoto().getPhotoId());
            }
            securityElement.setPhoto(photo);
        }
        try {
            if (isKeyStoreAvailable()) {
                final String securityElementJson = gson.toJson(securityElement);

                // A new random key is made for every save, so the ciphertext and its encrypted key
                // must always be replaced together.
                final AesCbcWithIntegrity.SecretKeys secretKeys = AesCbcWithIntegrity.generateKey();
                final AesCbcWithIntegrity.CipherTextIvMac cipherText = AesCbcWithIntegrity.encrypt(securityElementJson, secretKeys);
                // Only an element with customer data replaces the encrypted element and its key;
                // without it the earlier encrypted element is kept and only the metadata below
                // changes.
                if (securityElement.getCustomer() != null) {
                    prefs.edit().putString("default_user" + SECURITY_ELEMENT, cipherText.toString()).apply();

                    final String encryptedKeyString = encryptionUtils.encryptString(secretKeys.toString(), keyStoreAlias);
                    prefs.edit().putString("default_user" + SECURITY_ELEMENT_KEY, encryptedKeyString).apply();
                }
                // Metadata is written whether or not a customer is present, so it can be newer
                // than the encrypted element.
                SwissPassMobileSecurityElement securityElementMetadata = securityElement.copyOnlyMetadata();
                prefs.edit().putString("default_user" + SECURITY_ELEMENT_METADATA, gson.toJson(securityElementMetadata)).apply();
            } else {
                LOGGER.error("KeyStore is not available, cannot save securityelement");
            }

        } catch (SecurityException | GeneralSecurityException | UnsupportedEncodingException e) {
            LOGGER.error("Saving of securityElement failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            handleKeyStoreProblem();
        }
    }

    /**
     * Needs both the ciphertext and its encrypted key, otherwise it returns null. The key string
     * is decrypted through the keystore, rebuilt into SecretKeys, used to decrypt the JSON, and
     * the photo bytes are then reattached from the image file.
     */
    synchronized SwissPassMobileSecurityElement loadSecurityElement() {
        final String encryptedSecurityElement = prefs.getString("default_user" + SECURITY_ELEMENT, null);
        final String encryptedKeyString = prefs.getString("default_user" + SECURITY_ELEMENT_KEY, null);

        if (StringUtils.isEmpty(encryptedSecurityElement) || StringUtils.isEmpty(encryptedKeyString)) {
            LOGGER.info("Load securityElement empty input");
            return null;
        }

        try {
            if (isKeyStoreAvailable()) {
                try {
                    final String decryptedDynamicKey = encryptionUtils.decryptString(encryptedKeyString, keyStoreAlias);
                    AesCbcWithIntegrity.SecretKeys secretKeys = AesCbcWithIntegrity.keys(decryptedDynamicKey);
                    final AesCbcWithIntegrity.CipherTextIvMac civ = new AesCbcWithIntegrity.CipherTextIvMac(encryptedSecurityElement);
                    final String decryptedSecurityElement = AesCbcWithIntegrity.decryptString(civ, secretKeys);
                    final SwissPassMobileSecurityElement securityElement = gson.fromJson(decryptedSecurityElement, SwissPassMobileSecurityElement.class);
                    final SwissPassMobileImage photo = new SwissPassMobileImage();

                    photo.setPhotoData(loadImage());

                    if (securityElement.getPhoto() != null) {
                        photo.setPhotoId(securityElement.getPhoto().getPhotoId());
                    }
                    securityElement.setPhoto(photo);

                    return securityElement;
                } catch (UnsupportedEncodingException | GeneralSecurityException | IllegalArgumentException e) {
                    LOGGER.error("Could not decrypt token: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                }
            } else {
                LOGGER.error("KeyStore not available, load securityElement failed");
            }
        } catch (SecurityException e) {
            LOGGER.error("Could not load securityElement: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            handleKeyStoreProblem();
        }

        return null;
    }

    /**
     * Reads the plain metadata JSON without the keystore, so it works even when decryption does
     * not; it never carries photo bytes.
     */
    public synchronized SwissPassMobileSecurityElement loadSecurityElementMetadata() {
        final String jsonSecurityElement = prefs.getString("default_user" + SECURITY_ELEMENT_METADATA, null);

        if (jsonSecurityElement != null) {
            return gson.fromJson(jsonSecurityElement, SwissPassMobileSecurityElement.class);
        }

        return null;
    }

    /**
     * Both acceptance flags default to false and survive deleteSwissPassMobile.
     */
    public synchronized boolean isAGBAccepted() {
        return prefs.getBoolean("default_user" + AGB_ACCEPTED, false);
    }

    public synchronized void setAGBAccepted(boolean accepted) {
        prefs.edit().putBoolean("default_user" + AGB_ACCEPTED, accepted).apply();
    }

    public synchronized boolean isInfoDialogAccepted() {
        return prefs.getBoolean("default_user" + INFO_DIALOG_ACCEPTED, false);
    }

    public synchronized void setInfoDialogAccepted(boolean accepted) {
        prefs.edit().putBoolean("default_user" + INFO_DIALOG_ACCEPTED, accepted).apply();
    }

    /**
     * Not synchronized itself, but it is reached from synchronized methods and takes the same lock
     * again through deleteSwissPassMobile, which is allowed because Java monitors are reentrant.
     */
    public void handleKeyStoreProblem() {
        initKeystore();
        deleteSwissPassMobile();
    }

}

/*
 * Keeps the app's single ticketing user in a static cache backed by a private preferences entry.
 * The user is loaded lazily, and a fresh user is created and persisted when nothing readable is
 * stored. Payment method strings are encrypted and decrypted with a password-based key built from
 * the user's registration id and a salt kept on the user, falling back to the Android ID. On load,
 * the saved aliases are test-decrypted, and all of them are dropped if any one fails. The alias
 * add and remove helpers edit the cached user's saved list and write it back.
 */
package ch.glue.fagime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class UserHelper {

    private static final String TAG = UserHelper.class.getSimpleName();
    /**
     * Name of the private preferences file and the key under which the serialized user is stored.
     */
    private static final String KEY_USER_PREFS = "user_prefs";
    private static final String KEY_USER = "user";

    /**
     * In-memory user shared by every method here; null until first loaded or after
     * deleteCurrentUser.
     */
    private static User currentUser = null;

    /**
     * The cache is updated first, so the new user is in use even when serialization fails and only
     * the log records it; apply() writes asynchronously.
     */
    public static void setCurrentUser(Context context, User user) {
        currentUser = user;
        SharedPreferences settings = context.getSharedPreferences(KEY_USER_PREFS, Context.MODE_PRIVATE);
        try {
            settings.edit().putString(KEY_USER, ObjectSerializer.serialize(user)).apply();
        } catch (Exception e) {
            Logger.e(TAG, "Could not persist user in preferences file!", e);
        }
    }

    /**
     * Returns the cached user, else the stored one, else a new persisted user. If the stored
     * string deserializes to null, null is returned and no user is created.
     */
    public static User getCurrentUser(Context context) {
        if (currentUser != null) {
            return currentUser;
        }

        SharedPreferences settings = context.getSharedPreferences(KEY_USER_PREFS, Context.MODE_PRIVATE);
        String serializedUser = settings.getString(KEY_USER, null);

        if (serializedUser != null) {
            try {
                // The field is set before the alias check because decryptPaymentMethodString calls
                // back into this method and must hit the cache instead of reloading.
                currentUser = (User) ObjectSerializer.deserialize(serializedUser);
                if (currentUser != null && !currentUser.getSavedPaymentMethods().isEmpty()) {
                    // A purge changes only the in-memory user; it reaches storage on the next
                    // setCurrentUser call.
                    removeAllPaymentAliasesFromUserIfDecryptFails(context, currentUser);
                }
                return currentUser;
            } catch (Exception e) {
                Logger.e(TAG, "Could not read user from preferences file!", e);
            }
        }

        Logger.d(TAG, "Creating and returning new user");
        currentUser = new User();
        setCurrentUser(context, currentUser);
        return currentUser;
    }

    /**
     * commit() writes synchronously, so the entry is gone before the cache is cleared, and the
     * next getCurrentUser creates a new user.
     */
    public static void deleteCurrentUser(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY_USER_PREFS, Context.MODE_PRIVATE);
        settings.edit().remove(KEY_USER).commit();
        currentUser = null;
    }

    /**
     * Encrypts the clear text payment method string with a key derived from the user's
     * registration id and salted with the user's salt, and returns it Base64 encoded.
     */
    public static String encryptPaymentMethodString(Context context, String str) throws CryptoException {
        try {
            // get user object to generate registration id if not yet existing
            getCurrentUser(context);

            // The salt is saved on first use so that later decryption, which falls back to the
            // same Android ID, derives the same key.
            String salt = currentUser.getSalt();

            if (salt == null) {
                salt = Helper.getAndroidId(context);
                currentUser.setSalt(salt);
                setCurrentUser(context, currentUser);
            }

            // A null input is encrypted as empty text rather than rejected.
            byte[] clearTextBytes = new byte[0];
            if (str != null) {
                clearTextBytes = str.getBytes(StandardCharsets.UTF_8);
            }

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = factory.generateSecret(new PBEKeySpec(currentUser.getRegistrationId().toCharArray()));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Decryption uses the same algorithm, password and 20 iterations. Changing any of
            // them, or the registration id or salt, makes stored strings undecryptable, and the
            // next load then purges every saved alias.
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt.getBytes("UTF8"), 20));
            byte[] encryptedBytes = cipher.doFinal(clearTextBytes);

            // NO_WRAP keeps the result on one line; decryption decodes with DEFAULT, which accepts
            // it.
            return new String(Base64.encode(encryptedBytes, Base64.NO_WRAP), "UTF8");
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * #see {@link #encryptPaymentMethodString(Context, String)}
     * Can throw different exceptions when trying to decrypt mangled or malicious payment method string
     */
    public static String decryptPaymentMethodString(Context context, String encryptedString) throws CryptoException {
        try {
            // get user object to generate registration id if not yet existing
            getCurrentUser(context);

            // Unlike encryption, a missing salt is not saved here.
            String salt = currentUser.getSalt();

            if (salt == null) {
                salt = Helper.getAndroidId(context);
            }

            byte[] encryptedBytes = new byte[0];
            if (encryptedString != null) {
                encryptedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
            }

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = factory.generateSecret(new PBEKeySpec(currentUser.getRegistrationId().toCharArray()));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // A key or salt mismatch normally makes doFinal throw, and that exception is wrapped
            // in CryptoException; the alias check on load relies on this.
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt.getBytes(StandardCharsets.UTF_8), 20));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * @return null if no alias payment method could be deserialized from the string
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static String extractPaymentAliasStringFromDecryptedPmString(@NonNull String decryptedPmString) {
        // Maps the decrypted string to its alias text through the deserialization in the method
        // below; a null result stays null.
        AliasPaymentMethod aliasPaymentMethod = extractAliasPaymentMethodFromDecryptedPmString(decryptedPmString);
        return aliasPaymentMethod != null ? aliasPaymentMethod.getAlias() : null;
    }

    /**
     * @return null if no alias payment method could be deserialized from the string
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static AliasPaymentMethod extractAliasPaymentMethodFromDecryptedPmString(@NonNull String decryptedPmString) {
        return ObjectSerializer.deserializeAliasPaymentMethodWithWorkaround(decryptedPmString);
    }

    /**
     * @return null Can return null if decryption fails or workaround deserialization fails
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static AliasPaymentMethod extractAliasPaymentMethodFromEncryptedPmString(
            @NonNull Context context,
            @NonNull String encryptedPmString) {

        String decryptedPmString = null;
        try {
            // Any exception is swallowed, so callers see decryption and deserialization failures
            // alike as null.
            decryptedPmString = decryptPaymentMethodString(context, encryptedPmString);
        } catch (Exception e) {
            // ignore and return null below
        }

        return decryptedPmString != null ? extractAliasPaymentMethodFromDecryptedPmString(decryptedPmString) : null;
    }

    /**
     * Convenience method for adding a new payment alias to current user
     *
     * @param context The context
     * @param fagimePaymentAlias The new payment alias
     * @param setAsActive Set the new payment alias as the active payment alias
     */
    public static void addPaymentAlias(Context context, DataTransAliasPaymentInfo fagimePaymentAlias, boolean setAsActive) {
        currentUser = UserHelper.getCurrentUser(context);
        if (setAsActive) {
            currentUser.setActivePaymentAlias(fagimePaymentAlias);
        }
        // Removing first drops an entry equal to the alias, so re-adding an existing alias moves
        // it to the front instead of duplicating it. The list and the active alias are then
        // persisted together once.
        currentUser.getSavedPaymentMethods().remove(fagimePaymentAlias);
        currentUser.getSavedPaymentMethods().add(0, fagimePaymentAlias);
        UserHelper.setCurrentUser(context, currentUser);
    }

    /**
     * Convenience method for removing a payment alias from current user
     */
    public static void removePaymentAlias(Context context, DataTransAliasPaymentInfo fagimePaymentAlias) {
        currentUser = UserHelper.getCurrentUser(context);
        // Only the first entry equal to the given alias is removed before persisting.
        currentUser.getSavedPaymentMethods().remove(fagimePaymentAlias);
        UserHelper.setCurrentUser(context, currentUser);
    }

    /**
     * Clear any saved payment methods from the user if we can no longer decrypt one of them
     */
    private static void removeAllPaymentAliasesFromUserIfDecryptFails(
            @NonNull Context context, @NonNull User user) {

        ArrayList<DataTransAliasPaymentInfo> savedPaymentMethods = user.getSavedPaymentMethods();
        // The decrypted value is discarded, since the call only tests decryptability. The first
        // failure clears the whole list and ends the scan, so the cached size stays valid.
        for (int i = 0, n = savedPaymentMethods.size(); i < n; i++) {
            try {
                DataTransAliasPaymentInfo savedPaymentMethod = savedPaymentMethods.get(i);
                // don't try to decrypt dummy payment alias
                if (!PaymentMethodHelper.isDummyPaymentAlias(savedPaymentMethod)) {
                    decryptPaymentMethodString(context, savedPaymentMethod.getEncryptedPm());
                }
            } catch (CryptoException e) {
                Logger.e(TAG, "Error decrypting alias, removing all saved payment aliases", e);
                user.removeAllSavedPaymentMethods();
                return;
            }
        }
    }

    /**
     * Remove legacy twint payment aliases from user
     */
    public static void removeOldTwintPaymentAliasesFromUser(@NonNull Context context, @NonNull User user) {
        DataTransAliasPaymentInfo oldTwintAlias;
        do {
            // Each pass rescans from the start instead of removing while iterating.
            // removePaymentAlias edits and persists the cached current user, so the loop ends only
            // when user is that same object.
            oldTwintAlias = getOldTwintPaymentAlias(user);
            if (oldTwintAlias != null) {
                removePaymentAlias(context, oldTwintAlias);
            }
        } while (oldTwintAlias != null);
    }

    private static DataTransAliasPaymentInfo getOldTwintPaymentAlias(@NonNull User user) {
        ArrayList<DataTransAliasPaymentInfo> paymentMethodInfoList = user.getSavedPaymentMethods();
        for (int i = 0, size = paymentMethodInfoList.size(); i < size; i++) {
            DataTransAliasPaymentInfo paymentInfo = paymentMethodInfoList.get(i);
            // The constant comes first, so a null provider simply fails the match; the first hit
            // is returned.
            if ("twint".equals(paymentInfo.getPaymentOpt().getProvider()) ||
                    PaymentMethodHelper.isOldTwintPaymentAlias(paymentInfo)) {
                return paymentInfo;
            }
        }
        return null;
    }

    /**
     * Checked wrapper around whatever the cipher or Base64 calls throw, so callers handle one
     * type.
     */
    public static class CryptoException extends Exception {
        public CryptoException() {
        }

        public CryptoException(String detailMessage) {
            super(detailMessage);
        }

        public CryptoException(Throwable throwable) {
            super(throwable);
        }

        @SuppressWarnings("unused")
        public CryptoException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}

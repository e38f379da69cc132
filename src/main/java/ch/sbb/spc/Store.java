/*
 * Abstract base for stores kept in the private "sid_prefs" preferences file. It holds the Context,
 * the preferences, a shared Gson and an EncryptionUtils keyed by the alias. The constructor checks
 * its inputs, opens the preferences and tries to build EncryptionUtils. If that throws a
 * SecurityException, the store stays usable but the key store is marked unavailable.
 */
package ch.sbb.spc;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class Store {

    private static final Logger LOGGER = LoggerFactory.getLogger(Store.class);

    protected static final String PREFS_STORAGE = "sid_prefs";

    protected static final Gson gson = new Gson();
    protected final Context context;
    protected final SharedPreferences prefs;
    protected final String DEFAULT_USER = "default_user";
    protected String keyStoreAlias;

    protected EncryptionUtils encryptionUtils;
    private boolean keyStoreAvailable;

    Store(Context context, String keystoreAlias) throws IllegalArgumentException {
        // A null context or a null or empty alias throws before any field is set.
        if (context == null || StringUtils.isEmpty(keystoreAlias)) {
            LOGGER.error("Store IllegalArgumentException");
            throw new IllegalArgumentException("Parameters invalid for initializing Store");
        }
        this.context = context;
        this.keyStoreAlias = keystoreAlias;
        this.prefs = context.getSharedPreferences(PREFS_STORAGE, Context.MODE_PRIVATE);
        initKeystore();
    }

    /**
     * Public, so callers can retry after a failure; a later success sets the flag back to true.
     */
    public void initKeystore() {
        try {
            encryptionUtils = new EncryptionUtils(keyStoreAlias, context);
            setKeyStoreAvailable(true);
        } catch (SecurityException e) {
            setKeyStoreAvailable(false);
            LOGGER.error("Set Keystore unavailable" + "message: " + e.getMessage() + ", cause: " + e.getCause());
        }
    }

    /**
     * @return Informs if encryption / decryption of sensitive data is currently supported.
     * Check this before retrieving or putting the accessToken / refreshToken to the store.
     */
    public synchronized boolean isKeyStoreAvailable() {
        // Reads and writes of the flag are synchronized, so other threads see the value that
        // initKeystore set last.
        return keyStoreAvailable;
    }


    private synchronized void setKeyStoreAvailable(boolean keyStoreAvailable) {
        this.keyStoreAvailable = keyStoreAvailable;
    }

}

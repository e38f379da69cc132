package ch.sbb.spc;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TokenStore is responsible for storing default_usertoken_metadata, default_useraccess_token and default_userrefresh_token in the local preferences, which are secured.
 */
class TokenStore extends Store {

    protected final String TOKEN = "access_token";
    protected final String REFRESH_TOKEN = "refresh_token";
    protected static final String ACCESS_TOKEN_PREFIX = "token_prefix";
    protected static final String TOKEN_METADATA = "token_metadata";
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenStore.class);
    /**
     * In-memory fallbacks, used only while the KeyStore is unavailable; they live only as long as
     * this store instance.
     */
    protected String accessToken;
    protected AesCbcWithIntegrity.CipherTextIvMac refreshTokenCipherText;
    protected AesCbcWithIntegrity.SecretKeys refreshTokenKeys;

    TokenStore(Context ctx, String keyStoreAlias) throws IllegalArgumentException {
        super(ctx, keyStoreAlias);
    }

    /**
     * Load/Create the secured store containing the token
     *
     * @return new token created from the secured store
     */
    synchronized Token loadToken() {
        // Metadata and access token are both required, while a missing refresh token still yields
        // a Token with a null refresh token. Every failure returns an empty Token, never null.
        String tokenMetadataStr;
        String accessToken;
        String refreshToken;

        try {
            tokenMetadataStr = prefs.getString("default_usertoken_metadata", null);
            accessToken = getAccessToken();
            refreshToken = getRefreshToken();
            // Only whether each value is empty gets logged, never the token values.
            if (StringUtils.isEmpty(tokenMetadataStr) || StringUtils.isEmpty(accessToken)) {
                LOGGER.error("Loading of tokens failed. tokenJson: '{}', accessToken: '{}', refreshTokenCipherText: '{}'",
                    StringUtils.isEmpty(tokenMetadataStr) ? "empty" : "ok",
                    StringUtils.isEmpty(accessToken) ? "empty" : "ok",
                    StringUtils.isEmpty(refreshToken) ? "empty" : "ok");
                return new Token();
            }
        } catch (SecurityException e) {
            LOGGER.error("Loading of tokens failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
            // When a key cannot decrypt, the KeyStore is reset and all stored tokens are deleted.
            handleKeyStoreProblem();
            return new Token();
        }

        try {
            // A Gson result of null, e.g. from the JSON "null", and a syntax error both fall
            // through to an empty Token.
            Token token = gson.fromJson(tokenMetadataStr, Token.class);
            if (token != null) {
                token.setAccessToken(accessToken);
                token.setRefreshToken(refreshToken);
                return token;
            }
        } catch (JsonSyntaxException e) {
            LOGGER.error("Unable to load token: json conversion message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        }

        return new Token();
    }

    /**
     * Getter for the access token. This method will also do the decryption if the KeyStore is available
     *
     * @return accessToken decrypted, or the one kept in memory if the KeyStore is not available
     * @throws SecurityException if the key could not be used for decryption
     */
    private String getAccessToken() throws SecurityException {
        String accessToken;
        if (isKeyStoreAvailable()) {
            String encryptedAccessToken = prefs.getString("default_useraccess_token", null);
            accessToken = encryptionUtils.decryptString(encryptedAccessToken, keyStoreAlias);
        } else {
            LOGGER.error("KeyStore not available, returning access token from memory.");
            accessToken = this.accessToken;
        }
        return accessToken;
    }

    /**
     * Getter for the refresh token. This method will also do the decryption if the KeyStore is available
     *
     * @return refreshToken decrypted, or the one kept encrypted in memory if the KeyStore is not available (null if none or decryption fails)
     * @throws SecurityException if the key could not be used for decryption
     */
    private String getRefreshToken() throws SecurityException {
        String refreshToken = null;
        if (isKeyStoreAvailable()) {
            String encryptedRefreshToken = prefs.getString("default_userrefresh_token", null);
            refreshToken = encryptionUtils.decryptString(encryptedRefreshToken, keyStoreAlias);
        } else {
            // storeToken sets cipher text and keys together; if either is missing, no refresh
            // token is returned.
            if (refreshTokenCipherText != null && refreshTokenKeys != null) {
                try {
                    refreshToken = AesCbcWithIntegrity.decryptString(refreshTokenCipherText, refreshTokenKeys);
                } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                    LOGGER.error("Could not decrypt token: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
                }
            }
        }
        return refreshToken;
    }

    /**
     * Store valid tokens into the secured store
     *
     * @param token the token which shall be stored
     */
    synchronized void storeToken(Token token) {
        if (token == null) {
            LOGGER.error("Unable to save tokens: supplied tokens invalid.");
            return;
        }
        if (!isKeyStoreAvailable()) {
            LOGGER.warn("KeyStore not available. Only able to keep token temporarily.");
        }
        try {
            Token metadataToken = token.copyOnlyMetadata();
            String tokenMetaDataJson = gson.toJson(metadataToken);
            // Metadata is written in every path, also without a KeyStore. Each apply() commits
            // separately and asynchronously, so the three entries are not written as one unit.
            prefs.edit().putString("default_usertoken_metadata", tokenMetaDataJson).apply();

            if (isKeyStoreAvailable()) {
                // Empty tokens leave any earlier ciphertext in place rather than clearing it.
                if (!StringUtils.isEmpty(token.getAccessToken())) {
                    String encrypted = encryptionUtils.encryptString(token.getAccessToken(), keyStoreAlias);
                    prefs.edit().putString("default_useraccess_token", encrypted).apply();
                }
                if (!StringUtils.isEmpty(token.getRefreshToken())) {
                    String encrypted = encryptionUtils.encryptString(token.getRefreshToken(), keyStoreAlias);
                    prefs.edit().putString("default_userrefresh_token", encrypted).apply();
                }
            } else {
                if (isSafeToStoreInMemory()) {
                    // A fresh key on every store that carries a refresh token (otherwise the
                    // earlier one is kept), so the refresh token exists in memory only in
                    // encrypted form. On emulators or debuggable builds it is not kept at all, yet
                    // the access token below still is.
                    if (!StringUtils.isEmpty(token.getRefreshToken())) {
                        refreshTokenKeys = AesCbcWithIntegrity.generateKey();
                        refreshTokenCipherText = AesCbcWithIntegrity.encrypt(token.getRefreshToken(), refreshTokenKeys);
                    }
                } else {
                    LOGGER.warn("It is not safe to keep tokens in memory");
                }

                if (!StringUtils.isEmpty(token.getAccessToken())) {
                    accessToken = token.getAccessToken();
                }
            }
        } catch (SecurityException e) {
            // After any encryption failure the KeyStore is reset and stored tokens are wiped, so
            // the next load returns an empty Token.
            handleKeyStoreProblem();
            LOGGER.error("Saving of tokens failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        } catch (GeneralSecurityException e) {
            handleKeyStoreProblem();
            LOGGER.error("Failed to generate refreshTokenKeys:message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        } catch (UnsupportedEncodingException e) {
            handleKeyStoreProblem();
            LOGGER.error("Unable to encrypt token: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
        }
    }

    private boolean isSafeToStoreInMemory() {
        return !DeviceTools.isRunningInEmulator() && !DeviceTools.isDebuggable(context);
    }

    /**
     * Clears both the in-memory fallbacks and the three preference entries.
     */
    synchronized void deleteToken() {
        accessToken = null;
        refreshTokenCipherText = null;
        refreshTokenKeys = null;
        prefs.edit().remove("default_usertoken_metadata").remove("default_useraccess_token").remove("default_userrefresh_token").apply();
    }

    /**
     * Reinitializes the KeyStore and deletes all tokens; it runs whenever encryption or decryption
     * fails.
     */
    public void handleKeyStoreProblem() {
        initKeystore();
        deleteToken();
    }

    /**
     * Returns "" when no prefix is stored. Storing null removes the entry, so this default applies
     * again.
     */
    String getAccessTokenPrefix() {
        return prefs.getString(ACCESS_TOKEN_PREFIX, "");
    }

    void storeAccessTokenPrefix(String prefix) {
        if (prefix == null) {
            prefs.edit().remove(ACCESS_TOKEN_PREFIX).apply();
        } else {
            prefs.edit().putString(ACCESS_TOKEN_PREFIX, prefix).apply();
        }
    }

}

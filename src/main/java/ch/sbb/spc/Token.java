package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

/**
 * Token of the OAuth server as Gson reads it from the token and refresh responses. TokenStore keeps
 * the access and refresh token encrypted and the rest as plain metadata.
 */
class Token {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private Long expiresInSeconds;

    @SerializedName("scope")
    private String scope;

    /**
     * Set on the device when the token is received; null only for a token stored without it by
     * an older version.
     */
    @SerializedName("timestamp_millis")
    private Long timestampMillis;

    String getAccessToken() {
        return accessToken;
    }

    void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    Long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    String getScope() {
        return scope;
    }

    void setScope(String scope) {
        this.scope = scope;
    }

    Long getTimestampMillis() {
        return timestampMillis;
    }

    void setTimestampMillis(Long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    /**
     * Keeps expiry, scope and timestamp. Access and refresh token stay null, so the copy can be
     * stored unencrypted.
     */
    Token copyOnlyMetadata() {
        Token metadata = new Token();
        metadata.expiresInSeconds = this.expiresInSeconds;
        metadata.scope = this.scope;
        metadata.timestampMillis = this.timestampMillis;
        return metadata;
    }
}

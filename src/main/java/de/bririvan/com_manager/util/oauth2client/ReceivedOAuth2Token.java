/*
 * Gson fills these fields from the token endpoint's JSON reply by their serialized names, and the
 * class only offers read accessors, so every value comes from deserialization.
 */
package de.bririvan.com_manager.util.oauth2client;

import com.google.gson.annotations.SerializedName;

/**
 * JSON answer of the OAuth2 token endpoint: the tokens, or error and error_description.
 */
public class ReceivedOAuth2Token {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /** lifetime of the access token in seconds */
    @SerializedName("expires_in")
    private long expiresIn;

    @SerializedName("token_type")
    private String tokenType;

    /**
     * A reply carrying only error and error_description leaves the token fields null and expiresIn
     * at 0, because Gson keeps fields missing from the JSON at their Java defaults; a caller can
     * test this field first.
     */
    @SerializedName("error")
    private String error;

    @SerializedName("error_description")
    private String errorDescription;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}

/*
 * Mutable holder of one server's OAuth2 authorization data. Only serverId is fixed at
 * construction; the authorization code, state, tokens, expiry and token type are set through
 * setters as they become known.
 */
package de.bririvan.com_manager.util.oauth2client;

import java.time.Instant;

/**
 * Authorization state and tokens of one OAuth2 client (server), stored with Gson by
 * OAuthAuthorizationManager. The expiry is kept as epoch milliseconds, because Gson cannot
 * reflect into java.time.Instant.
 */
public class OAuthClientAuthorization {

    private final String serverId;

    private String authcode;
    private String state;
    private String accesstoken;
    private String refreshtoken;
    /**
     * A Long rather than a long, so a missing expiry stays null through storage and comes back as
     * null.
     */
    private Long expires;
    private String tokenType;

    public OAuthClientAuthorization(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getAuthcode() {
        return authcode;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getRefreshtoken() {
        return refreshtoken;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }

    /**
     * Converts the stored milliseconds back to an Instant.
     */
    public Instant getExpires() {
        return expires == null ? null : Instant.ofEpochMilli(expires);
    }

    public void setExpires(Instant expires) {
        // Anything finer than a millisecond is dropped: an Instant at 1.0000005 s is stored as
        // 1000 ms.
        this.expires = expires == null ? null : expires.toEpochMilli();
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}

/*
 * Runs the OAuth2 authorization code flow for a configured client and keeps the resulting tokens
 * in an authorization record managed by OAuthAuthorizationManager. requestAuthorization replaces
 * the client's record with one holding a random state and returns the URL the user must open.
 * awaitAccessToken then polls that record once a second until it carries an authorization code,
 * exchanges the code for tokens and stores them. getAccessToken later returns the stored record,
 * refreshing the tokens through the refresh URL once they have expired. Both token requests post
 * form-encoded parameters and parse a JSON body, treating any error field as failure.
 */
package de.bririvan.com_manager.util.oauth2client;

import de.bririvan.com_manager.util.crypt.HashUtil;
import de.bririvan.smartutils.format.json.JsonUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client for the OAuth2 authorization code flow: builds the authorization URL,
 * waits for the authorization code and requests access and refresh tokens.
 */
public class OAuth2ACClient {
    /**
     * Appended by redirectURI; the authorization request and the code exchange both call
     * redirectURI, so they send the same redirect URI.
     */
    private static final String REDIRECT_URI_SUFFIX = "account/authaccept";

    private static final Logger LOG = LogManager.getLogger(OAuth2ACClient.class);
    /**
     * Shared single instance; the four persistence helpers at the end of the class forward to it.
     */
    private static final OAuthAuthorizationManager AUTH_MANAGER = OAuthAuthorizationManager.getInstance();
        
    public static final String redirectURI(Properties cfg) {
        String url = cfg.getProperty(CloudConstants.PROPERTY_BASE_URL);
        if(StringUtils.isBlank(url)) {
            return null;
        }
        if(!url.endsWith("/")) {
            url += "/";
        }
        url += REDIRECT_URI_SUFFIX;
        return url;
    }
    
    public static String requestAuthorization(Properties cfg, OAuthClientConfig oacc) throws SQLException {
        // URL-safe Base64 without padding turns the 150 random bytes into exactly 200 characters
        // that can go into a query parameter unchanged.
        byte [] stateBA = new byte[150];
        HashUtil.secureRandom().nextBytes(stateBA);        
        String state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBA);
        
        // Delete any old authorization data
        deleteAuthByClient(oacc.getServerId());
        // New authorization data with the state, filled in with the code when the user has authorized
        OAuthClientAuthorization oaca = new OAuthClientAuthorization(oacc.getServerId());
        // The record with its state is stored before the URL is returned, so it already exists
        // when the user is redirected back.
        oaca.setState(state);
        createAuth(oaca);
        
        // The authorization URL must not already contain a query string, because "?" is appended
        // unconditionally.
        String url = oacc.getAuthorizationurl();
        url += "?";
        url+="response_type=code";
        url+="&client_id=" + URLEncoder.encode(oacc.getClientid(), StandardCharsets.UTF_8);
        url+="&scope=" + URLEncoder.encode(oacc.getScope(), StandardCharsets.UTF_8);
        // Redirection to web server after authoriation by user
        url+="&redirect_uri=" + URLEncoder.encode(redirectURI(cfg), StandardCharsets.UTF_8);
        // Info to identify this authorization request later -> store created token on server side
        url+="&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
        
        return url;
    }
    
    /**
     * Polls in one-second steps until maxWaitTimeSeconds whole seconds have passed; the condition
     * is checked after each pass, so even 0 performs one lookup. For example, with 0 the first
     * sleep makes the elapsed value 1000/1000 = 1, and the loop ends. An interrupt also ends the
     * wait and returns null.
     */
    public static OAuthClientAuthorization awaitAccessToken(Properties cfg, OAuthClientConfig oacc, int maxWaitTimeSeconds) throws SQLException {
        LOG.info("Awaiting access token for "+oacc.getUserName());
        long start = System.currentTimeMillis();
        try {
            do {
                OAuthClientAuthorization oaca = findAuthByClient(oacc.getServerId());
                // The negated isNotBlank keeps waiting while there is no record or its code is
                // null or blank.
                if(oaca == null || !StringUtils.isNotBlank(oaca.getAuthcode())) {
                    Thread.sleep(1000);
                } else {
                    LOG.info("Authorization code received. Requesting token");
                    ReceivedOAuth2Token token = requestAccessToken(cfg, oacc, oaca);
                    if(token == null) {
                        LOG.info("No valid token received");
                        return null;
                    } else {
                        LOG.info("Valid token received.");
                    }

                    oaca.setAccesstoken(token.getAccessToken());
                    oaca.setRefreshtoken(token.getRefreshToken());
                    // Stores the expiry 20 seconds early, so getAccessToken refreshes in time:
                    // expires_in 3600 gives now plus 3580 seconds.
                    oaca.setExpires(Instant.now().plus(token.getExpiresIn(), ChronoUnit.SECONDS).minus(20, ChronoUnit.SECONDS));  // expire 20 sec. early
                    oaca.setTokenType(token.getTokenType());
                    // Clearing the code and state marks the record as no longer pending, since an
                    // authorization code can be used only once.
                    oaca.setAuthcode(null);
                    oaca.setState(null);
                    
                    LOG.debug("Updating token info.");
                    updateAuth(oaca);
                    LOG.debug("Token updated.");
                    return oaca;
                }                
            } while((System.currentTimeMillis()-start)/1000 < maxWaitTimeSeconds);
        } catch (IOException | SQLException ex) {
            // Failures of the token request or the database update end the wait with null instead
            // of propagating.
            LOG.error("Error requesting token", ex);
            return null;
        } catch (InterruptedException ex) {
            // stop waiting
        }        
        LOG.error("No authoriation response received.");
        return null;
    }

    /**
     * Returns the stored record unchanged while its expiry lies in the future. A null or past
     * expiry triggers a refresh. The result is null when no record exists or the refresh fails.
     */
    public static OAuthClientAuthorization getAccessToken(OAuthClientConfig oacc) throws SQLException, IOException {
        LOG.info("Access token required for " + oacc.getUserName());
        OAuthClientAuthorization oaca = findAuthByClient(oacc.getServerId());
        if(oaca == null) {
            LOG.error("No valid authorization for this client found.");
            return null;
        }
        if(oaca.getExpires() == null || Instant.now().isAfter(oaca.getExpires())) {
            LOG.info("Token has expired. Requesting a refresh token");
            ReceivedOAuth2Token token = requestRefreshToken(oacc, oaca);
            if(token == null) {
                LOG.info("No valid token received");
                return null;
            } else {
                LOG.info("Valid token received.");
            }

            oaca.setAccesstoken(token.getAccessToken());
            // Keeps the previous refresh token when the response omits a new one, so later
            // refreshes still have one to send.
            if(StringUtils.isNotBlank(token.getRefreshToken())) {
                oaca.setRefreshtoken(token.getRefreshToken());
            }
            oaca.setExpires(Instant.now().plus(token.getExpiresIn(), ChronoUnit.SECONDS).minus(20, ChronoUnit.SECONDS));  // expire 20 sec. early
            oaca.setTokenType(token.getTokenType());
            oaca.setAuthcode(null);
            oaca.setState(null);

            LOG.debug("Updating token info.");
            updateAuth(oaca);
            LOG.debug("Token updated.");
            return oaca;
        }
        
        return oaca;
    }    
    
    private static ReceivedOAuth2Token requestRefreshToken(OAuthClientConfig oacc, OAuthClientAuthorization oaca) throws SQLException, IOException {
        final Map<String, String> params = new LinkedHashMap<>();     // LinkedHashMap -> concat in entry order
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", oaca.getRefreshtoken());
        
        final String postParams = urlEncoded(params);        
        // Client credentials go in an HTTP Basic header as Base64 of "clientid:secret", unlike the
        // code exchange, which sends them as body parameters.
        final String authorization = "Basic " + Base64.getEncoder().encodeToString((oacc.getClientid() + ':' + oacc.getClientsecret()).getBytes(StandardCharsets.UTF_8));
        
        final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();        
        final HttpRequest request = HttpRequest.newBuilder(URI.create(oacc.getRefreshurl()))
                .POST(HttpRequest.BodyPublishers.ofString(postParams))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .setHeader("Accept", "application/json")
                .setHeader("Authorization", authorization)
                .timeout(Duration.ofSeconds(30))
                .build();        
        
        try {
            LOG.debug("Refresh token request - URL: "+oacc.getRefreshurl());
            // Only parameter names are logged, so token values stay out of the log.
            LOG.trace("Refresh token request - Body parameters: "+params.keySet());
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            LOG.debug("Refresh token response - HTTP "+response.statusCode());
            LOG.trace("Refresh token response - Headers: "+response.headers().toString());
            LOG.trace("Refresh token reponse - Body length: "+(response.body() == null ? 0 : response.body().length()));
            
            // The HTTP status is not checked. A body counts as a token response only if, after
            // trimming and removing line breaks, it starts with "{". Empty or HTML bodies end up
            // as null.
            if(StringUtils.isNotBlank(response.body()) && response.body().trim().replaceAll("\r?\n", "").startsWith("{")) {
                ReceivedOAuth2Token token = JsonUtil.createGson().fromJson(response.body(), ReceivedOAuth2Token.class);
                // A JSON body that carries error or error_description is rejected even if it also
                // has a token.
                if(StringUtils.isNotBlank(token.getError()) || StringUtils.isNotBlank(token.getErrorDescription())) {
                    LOG.error("Error receiving token: "+token.getError()+" / "+token.getErrorDescription());
                    return null;
                } else {
                    return token;
                }
            } else {
                LOG.error("No token response received");
            }
        } catch (InterruptedException ex) {
            // Wrapped so callers only handle IOException; getAccessToken passes it on.
            throw new IOException("HTTP request interrupted.", ex);
        }
        
        return null;
    }
    
    /**
     * Sends the code together with client_id, client_secret and the same redirect_uri used in the
     * authorization URL. The token endpoint compares the redirect_uri with the one from the
     * authorization request. InterruptedException propagates to awaitAccessToken, which treats it
     * as the end of waiting.
     */
    private static ReceivedOAuth2Token requestAccessToken(Properties cfg, OAuthClientConfig oacc, OAuthClientAuthorization oaca) throws SQLException, IOException, InterruptedException {
        final Map<String, String> params = new LinkedHashMap<>();     // LinkedHashMap -> concat in entry order
        params.put("grant_type", "authorization_code");
        params.put("code", oaca.getAuthcode());
        params.put("client_id", oacc.getClientid());
        params.put("client_secret", oacc.getClientsecret());
        params.put("redirect_uri", redirectURI(cfg));
        
        final String postParams = urlEncoded(params);
        
        final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();        
        final HttpRequest request = HttpRequest.newBuilder(URI.create(oacc.getTokenurl()))
                .POST(HttpRequest.BodyPublishers.ofString(postParams))
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .setHeader("Accept", "application/json")
                .timeout(Duration.ofSeconds(30))
                .build();
                
        LOG.debug("Access token request - URL: "+oacc.getTokenurl());
        LOG.trace("Access token request - Body parameters: "+params.keySet());
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        LOG.debug("Access token response - HTTP "+response.statusCode());
        LOG.trace("Access token response - Headers: "+response.headers().toString());
        LOG.trace("Access token reponse - Body length: "+(response.body() == null ? 0 : response.body().length()));

        if(StringUtils.isNotBlank(response.body()) && response.body().trim().replaceAll("\r?\n", "").startsWith("{")) {
            ReceivedOAuth2Token token = JsonUtil.createGson().fromJson(response.body(), ReceivedOAuth2Token.class);
            if(StringUtils.isNotBlank(token.getError()) || StringUtils.isNotBlank(token.getErrorDescription())) {
                LOG.error("Error receiving token: "+token.getError()+" / "+token.getErrorDescription());
                return null;
            } else {
                return token;
            }
        } else {
            LOG.error("No token response received");
        }
        
        return null;
    }
    
    /**
     * Joins entries as key=value pairs separated by "&", in map order. Only values are encoded,
     * since the keys are fixed literals. For example, {grant_type=refresh_token, refresh_token=a
     * b} gives "grant_type=refresh_token&refresh_token=a+b". A null value, such as a missing
     * refresh token, makes URLEncoder.encode throw NullPointerException.
     */
    private static String urlEncoded(Map<String, String> params) {
        String postParams = "";        
        for(Map.Entry<String, String> entry : params.entrySet()) {
            postParams += entry.getKey();
            postParams += "=";
            postParams += URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8);
            postParams += "&";
        }
        
        // Drops the trailing "&" left by the loop. An empty map would make this substring(0, -1)
        // throw, but both callers always add entries.
        postParams = postParams.substring(0, postParams.length()-1);
        
        return postParams;
    }
    
    // =========================================================================
    
    public static OAuthClientAuthorization findAuthByClient(String serverId) {
        // The lookup is keyed by server id, so each client config maps to one record here, and the
        // create, update and delete calls work on that same key.
        return AUTH_MANAGER.findAuthByClient(serverId);
    }
    
    public static void deleteAuthByClient(String serverId) {
        AUTH_MANAGER.deleteAuthByClient(serverId);
    }
    
    public static void updateAuth(OAuthClientAuthorization auth) {
        AUTH_MANAGER.updateAuth(auth);
    }
    
    public static void createAuth(OAuthClientAuthorization auth) {
        AUTH_MANAGER.createAuth(auth);
    }
}

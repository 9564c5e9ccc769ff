/*
 * Sends requests to the HSC gateway over HTTP. Each public static entry point builds a short-lived
 * client from a ConfigWebSync. That client first trades an HMAC-signed JWT for an OAuth access
 * token, then sends one request with that bearer token. Configuration heartbeats return the reply
 * as a loose map, job requests return lists decoded by JobListDeserializer, and job results and
 * error notifications are posted back as JSON. Only the license heartbeat changes shared state: it
 * writes status, dates and error levels into the LicenseStatusHandler and
 * LicenseErrorStatusManager singletons and persists them through COMConfigManager. The account
 * number used in bodies and URL templates is read from the license ini on every call.
 */
package de.bririvan.hsc_gateway.bo.hscgateway_rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.hvs32.licence.HVS32LicenceHelper;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPContentException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPNotReachableException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestTokenContentException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestTokenHTTPException;
import de.bririvan.hsc_gateway.bo.license.LicenseErrorStatusManager;
import de.bririvan.hsc_gateway.bo.license.LicenseErrorStatusManager.ErrorLevel;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.hsc_gateway.util.HSCLogManager;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.ErrorMailNotification;
import de.bririvan.hsc_gateway.vo.license.AbstractJob;
import de.bririvan.hsc_gateway.vo.license.LicenseStatusCode;
import de.bririvan.hsc_gateway.vo.license.MailJob;
import de.bririvan.hsc_gateway.vo.license.StatementJob;
import de.bririvan.hscgateway.vo.dto.licenses.LicenseRequestDTO;
import de.bririvan.hscgateway.vo.dto.licenses.LicenseResponseDTO;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Logger;

/**
 * Client to contact the HSC-Gateway.
 */
public class HSCRestClient {

    /**
     * Untyped target for the configuration heartbeat reply; Gson fills it with nested maps, lists,
     * strings and booleans, and turns every JSON number into a Double.
     */
    private static final Type CONFIGURATION_TYPE_TOKEN = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * Exact type key for the custom deserializer, so only reads of this list type go through
     * JobListDeserializer.
     */
    private static final Type JOB_LIST_TYPE = new TypeToken<List<AbstractJob>>() {
    }.getType();

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(JOB_LIST_TYPE, new JobListDeserializer())
            .create();

    /**
     * Gives each request path (configuration, license, error mail, mail) its own logger, and every
     * method below logs to the one for its topic.
     */
    private static final HSCLogManager logManager = new HSCLogManager(HSCRestClient.class);

    /**
     * Fixed +01:00 offset for every timestamp this client sends; it does not follow daylight
     * saving.
     */
    private static final ZoneOffset DEFAULT_ZONE_OFFSET = ZoneOffset.ofHours(1);

    private final ConfigWebSync config;
    /**
     * Settings and key are per instance, and every entry point builds a fresh instance, so nothing
     * carries over between calls, not even the access token.
     */
    private final Key key;

    /**
     * Private, so instances exist only inside the static entry points; the HMAC-SHA256 signing key
     * is built once here from the client secret's bytes and reused by createJWT.
     */
    private HSCRestClient(ConfigWebSync config) {
        this.config = config;
        this.key = new SecretKeySpec(config.getClientSecret().getBytes(), "HMACSHA256");
    }

    /*
     * Configuration Heartbeat
     **********************************************************************
     */
    public static Map<String, Object> requestConfigurationHeartbeat(ConfigWebSync config) throws Exception {
        logManager.getConfigurationLogger().debug("requestConfigurationHeartbeat()");

        HSCRestClient rc = new HSCRestClient(config);

        // Each %s in the template receives the account number before the GET is sent.
        String url = formatUrl(config.getConfigurationHBUrl(), accountNo());
        // A blank configured URL returns "" without any network use; Gson turns "" into null, so
        // callers can receive a null map.
        String responseString = rc.requestGateway(logManager.getConfigurationLogger(), url, "GET");

        Map<String, Object> configuration = GSON.fromJson(responseString, CONFIGURATION_TYPE_TOKEN);
        return configuration;
    }

    /*
     * License HeartBeat
     **********************************************************************
     */
    public synchronized static void requestLicenseHeartbeat(ConfigWebSync config) throws Exception {
        // Synchronized on the class so concurrent heartbeats cannot interleave their updates of
        // the shared license and error state; the order below is validate, store status and dates,
        // save, then adjust error levels.
        logManager.getLicenseLogger().debug("requestLicenseHeartbeat()");

        HSCRestClient rc = new HSCRestClient(config);
        // The request holds the license ini contents plus this host's IP, the manager version and
        // the last known HVS communication time.
        LicenseRequestDTO lr = prepareLicenseHBRequest();
        String lhrJsonString = GSON.toJson(lr);
        // Uses the configured URL as is, without account-number formatting; a reply that Gson
        // cannot parse throws out of this method before any state changes.
        String responseString = rc.requestGateway(logManager.getLicenseLogger(), config.getLicenseHBUrl(), "PUT", lhrJsonString);
        LicenseResponseDTO response = GSON.fromJson(responseString, LicenseResponseDTO.class);

        // Validate the response
        LicenseStatusCode licenseStatusCode;
        LicenseErrorStatusManager.ErrorLevel el;
        String errMsg = "";
        try {
        	// Rejects a null reply (which includes the "" returned for a blank URL), a missing or
        	// UNKNOWN status, and a missing grace-period end.
        	validateLicenseResponse(response); // throws Exception
        	// OK
        	logManager.getLicenseLogger().info("valid license response");
        } catch (Exception e) {
            // On rejection the license is marked ERROR and saved, but its stored dates keep their
            // previous values.
            logManager.getLicenseLogger().error("invalid license response!", e);
            LicenseErrorStatusManager.getInstance().addError(ErrorLevel.LICENSE_ERROR, e.getLocalizedMessage());
            LicenseStatusHandler.getInstance().getLicense().setLicenseStatusCode(LicenseStatusCode.ERROR);
            COMConfigManager.saveLicenseStatusConfig();
            // do not store an invalid license response
            return;
        }
        
        // Set license status code
        licenseStatusCode = LicenseStatusCode.fromText(response.getStatus());
        el = null;
        // UNKNOWN never gets here because validation rejects it; VALID leaves el null, and each
        // other code picks an error level that is registered only after the save below.
        switch (licenseStatusCode) {
            case VALID:
                // do nothing
                break;
    		case PENDING:
    			errMsg = "license status code is PENDING";
    			logManager.getLicenseLogger().error(errMsg);
    			el = ErrorLevel.LICENSE_PENDING; 
    			break;
            case INVALID:
                errMsg = "license status code INVALID";
        		logManager.getLicenseLogger().error(errMsg);
                el = ErrorLevel.LICENSE_INVALID; 
                break; 
            case ERROR:
                errMsg = "license status code ERROR";
    			logManager.getLicenseLogger().error(errMsg);
    			el = ErrorLevel.LICENSE_ERROR; 
    			break;
            default: 
            	errMsg = "license status code '" + licenseStatusCode + "' unknown";
    			logManager.getLicenseLogger().error(errMsg);
    			el = ErrorLevel.LICENSE_ERROR; 
    			break;
        }
        // The code is stored even when it maps to an error, so the saved license holds what the
        // gateway reported.
        LicenseStatusHandler.getInstance().getLicense().setLicenseStatusCode(licenseStatusCode);
        
        // Set last WebSync request date
        Instant currentTime = Instant.now();
        LicenseStatusHandler.getInstance().getLicense().setLastWebSyncRequestDate(currentTime);

        // Set grace period expiration date
        try {
            // Each date below is parsed in its own try block, so one malformed field is logged and
            // skipped without blocking the others or the save; the interval is in seconds.
            int licenseHBInterval = config.getLicenseHBInterval();
            // ISO_DATE_TIME text must carry an offset or zone here, since Instant.from cannot
            // resolve a local date-time without one.
            Instant gracePeriodExp = Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(response.getGracePeriodEnd()));
            Instant nextHBInterval = Instant.now().plus(licenseHBInterval, ChronoUnit.SECONDS);
            // Example: with an interval of 3600 s and a grace end 10 minutes from now, the end
            // comes before the next heartbeat, so 3600 s are added and 70 minutes from now is
            // stored.
            if (gracePeriodExp.isBefore(nextHBInterval)) {
            	logManager.getLicenseLogger().warn("grace period '{}' before next heartbeat interval '{}'!", gracePeriodExp, nextHBInterval);
            	// extend the grace period by one heartbeat interval
            	gracePeriodExp = gracePeriodExp.plus(licenseHBInterval, ChronoUnit.SECONDS);
            }
            LicenseStatusHandler.getInstance().getLicense().setGracePeriodExpirationDate(gracePeriodExp);
        } catch (Exception e) {
            logManager.getLicenseLogger().error("failed to set grace period expiration date!", e);
        }
        
        // Set license expiration date
        try {
            // A missing expire date stores null and skips the expiration check.
            Instant licenseExp = response.getExpireDate()==null ? null : Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(response.getExpireDate()));
            LicenseStatusHandler.getInstance().getLicense().setLicenseExpirationDate(licenseExp);
            if (licenseExp!=null) {
                int daysBeforeError = config.getLicenseExpirationDaysBeforeError();
                // A value of zero or less turns the check off and leaves any earlier
                // LICENSE_EXPIRATION error in place.
                if (daysBeforeError>0) {
                    Instant deadline = currentTime.plus(daysBeforeError, ChronoUnit.DAYS);
                    // Example: with 30 days configured, a license expiring in 20 days is before
                    // the deadline and raises LICENSE_EXPIRATION, while one expiring in 40 days
                    // clears it.
                    if (licenseExp.isBefore(deadline)) {
                        String msg = "license expiration date '" + licenseExp + "' is before deadline '" + deadline + "'!";
                        logManager.getLicenseLogger().warn(msg);
                        LicenseErrorStatusManager.getInstance().addError(ErrorLevel.LICENSE_EXPIRATION, msg);
                    } else {
                        LicenseErrorStatusManager.getInstance().removeError(ErrorLevel.LICENSE_EXPIRATION);
                    }
                }
            }
        } catch (Exception e) {
            logManager.getLicenseLogger().error("failed to set license expiration date!", e);
        }
        
        // Set last HVSCommunication date
        try {
            // The gateway's time for the last HVS contact replaces the local value and is sent
            // back in the next heartbeat request.
            Instant lastHvsRequestDate = Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(response.getLastHVSCommunication()));
            LicenseStatusHandler.getInstance().getLicense().setLastHvsRequestDate(lastHvsRequestDate);
        } catch (Exception e) {
            logManager.getLicenseLogger().error("failed to set last HVS communication date!", e);
        }
        
        // Save license config
        logManager.getLicenseLogger().info("saving new license...");
        // Status and dates are persisted before the error levels change; if saving throws, el is
        // never registered.
        COMConfigManager.saveLicenseStatusConfig();
        logManager.getLicenseLogger().info("...new license saved.");
        
        // Add error if necessary
        if (el != null) {
            // Only the level for the current code is added, and levels left by earlier codes stay.
            // A VALID reply clears the three status levels but not LICENSE_EXPIRATION, which only
            // the expiration check handles.
            LicenseErrorStatusManager.getInstance().addError(el, errMsg);
        } else {
        	// no errors
            LicenseErrorStatusManager.getInstance().removeError(ErrorLevel.LICENSE_PENDING);
            LicenseErrorStatusManager.getInstance().removeError(ErrorLevel.LICENSE_INVALID);
            LicenseErrorStatusManager.getInstance().removeError(ErrorLevel.LICENSE_ERROR);
        }
    }

    /*
     * Error Mail Handler
     **********************************************************************
     */
    public static String notificationErrorMailHandler(ConfigWebSync config, boolean successful, String errorMsg, Set<String> reasons) {
        // Never throws: any failure, such as missing credentials or an unreachable gateway, is
        // logged and returned as "". A blank URL or an empty reply also returns "", so callers
        // cannot tell these cases apart.
        logManager.getErrorHandlerLogger().debug("notificationErrorMailHandler({}, {}, {})", successful, errorMsg, reasons);
        try {
            HSCRestClient rc = new HSCRestClient(config);
    
            String accountNo = accountNo();
    
            // The notification holds the account number, the current time at the fixed +01:00
            // offset, the success flag, the message and the set of reasons.
            ErrorMailNotification emn = new ErrorMailNotification(accountNo, formatIsoDateTimeAtDefaultOffset(Instant.now()), successful, errorMsg, reasons);
    
            String jsonBody = GSON.toJson(emn);
            return rc.requestGateway(logManager.getErrorHandlerLogger(), config.getNotificationSentUrl(), "PUT", jsonBody);
        } catch (Exception e) {
            logManager.getErrorHandlerLogger().error("failed to send error notification!", e);
            return "";
        }
    }

    /*
     * Mail Job Handler
     **********************************************************************
     */
    public static List<MailJob> requestMailJob(ConfigWebSync config) throws Exception {
        String url = formatUrl(config.getMailJobUrl(), accountNo());
        return requestJob(logManager.getMailLogger(), config, url);
    }

    public static void responseMailJob(ConfigWebSync config, MailJob job) throws Exception {
        logManager.getMailLogger().debug("responseMailJob(...)");

        // The mail job template is filled with "result" instead of the account number to build the
        // URL that job results are posted to.
        String url = String.format(config.getMailJobUrl(), "result");
        responseJob(logManager.getMailLogger(), config, url, job);
    }

    /*
     * Statement Handler
     **********************************************************************
     */
    public static List<StatementJob> requestStatementJob(Logger log, ConfigWebSync config, String urlTemplate) throws Exception {
        log.debug("requestStatementJob(...)");

        String accountNo = accountNo();
        log.debug("accountNo - {}", accountNo);

        String url = formatUrl(urlTemplate, accountNo);
        return requestJob(log, config, url);
    }

    public static void responseStatementJob(Logger log, ConfigWebSync config, StatementJob job, String urlTemplate) throws Exception {
        // Stamps the job with the account number, the local host IP and the current license ini as
        // a map before it is serialized; the template is used as given, with no format
        // substitution.
        job.setSystemId(accountNo());
        job.setHostIp(InetAddress.getLocalHost().getHostAddress());
        
        job.getResultData().setLizenzIni(HVS32LicenceHelper.getLizenzIniAsMap());
        
        responseJob(log, config, urlTemplate, job);
    }

    /**
     * Shared by both job kinds: POSTs a body holding only the system id and decodes the reply as a
     * job list. T comes only from the caller's return type; the deserializer picks each element's
     * class.
     */
    private static <T> List<T> requestJob(Logger log, ConfigWebSync config, String url) throws Exception {
        log.debug("requestJob({})", url);

        HSCRestClient rc = new HSCRestClient(config);

        String body = "{ \"systemId\": \"" + accountNo() + "\" }";

        String responseString = rc.requestGateway(log, url, "POST", body);
        // A blank reply, including the one for a blank URL, gives an immutable empty list rather
        // than null.
        if (responseString.isBlank()) {
            return List.of();
        } else {
            return GSON.fromJson(responseString, JOB_LIST_TYPE);
        }
    }

    private static void responseJob(Logger log, ConfigWebSync config, String url, AbstractJob job) throws Exception {
        log.debug("responseJob(...)");

        HSCRestClient rc = new HSCRestClient(config);

        String jobJSON = GSON.toJson(job);
        // The job's own fields make up the body; the gateway's reply is not used.
        rc.requestGateway(log, url, "POST", jobJSON);
    }

    /*
     * JWT-Token & request HSC-Gateway
     **********************************************************************
     */
    private static void validateLicenseResponse(LicenseResponseDTO response) throws Exception {
        // The checks run in this order and stop at the first failure; its message becomes the
        // caller's LICENSE_ERROR entry.
        if (response == null ) {
            throw new Exception("invalid license response from HSC-Gateway");
        }
        if (response.getStatus() == null ) {
            throw new Exception("invalid license status from HSC-Gateway");
        }
        // Status text that fromText maps to UNKNOWN is rejected here, so the caller's switch never
        // sees UNKNOWN.
        LicenseStatusCode status = LicenseStatusCode.fromText(response.getStatus());
        if (status == LicenseStatusCode.UNKNOWN ) {
            throw new Exception("license code from HSC-Gateway is UNKNOWN");
        }
        if (response.getGracePeriodEnd() == null ) {
            throw new Exception("invalid license grace period from HSC-Gateway");
        }
    }
    
    private static LicenseRequestDTO prepareLicenseHBRequest() throws Exception {
        // Any exception from reading the ini or resolving the local host aborts the heartbeat
        // before a request is sent.
        LicenseRequestDTO lr = HVS32LicenceHelper.readLizenzIni();
        
        lr.setIpaddress(InetAddress.getLocalHost().getHostAddress());
        lr.setCommanagerversion(COMConfigManager.getVersion());

        Instant lastHvsCom = LicenseStatusHandler.getInstance().getLicense().getLastHvsRequestDate();
        // Before any heartbeat has stored a date, the current time is sent instead.
        lr.setLastHVSCommunication(formatIsoDateTimeAtDefaultOffset(lastHvsCom != null ? lastHvsCom : Instant.now()));
        
        return lr;
    }

    /**
     * Builds the client assertion. Subject and issuer are the client id, the audience is the token
     * endpoint URL, and a random UUID id makes each token unique. It is valid for 5 * 60 * 1000 =
     * 300000 ms, five minutes from creation, and is signed with the constructor's HMAC key.
     */
    private String createJWT() {
        long now = System.currentTimeMillis();
        long expirationTime = now + 5 * 60 * 1000;
        Date nowDate = new Date(now);
        Date expDate = new Date(expirationTime);

        String clientId = config.getClientID();
        JwtBuilder jwtBuilder = Jwts.builder()
                .subject(clientId)
                .claim("iss", clientId)
                .claim("aud", config.getTokenJwtUrl())
                .claim("exp", expDate)
                .claim("iat", nowDate)
                .id(UUID.randomUUID().toString())
                .signWith(key);

        return jwtBuilder.compact();
    }

    private String requestTokenByJWT() throws Exception {
        URI uri = URI.create(config.getTokenJwtUrl());
        URL url = uri.toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);

        String jwt = createJWT();
        // Client-credentials grant with a JWT client assertion; the JWT needs no form encoding
        // because the compact form has only base64url characters and dots.
        String urlEncodedData = "grant_type=client_credentials"
                + "&client_assertion_type=urn%3Aietf%3Aparams%3Aoauth%3Aclient-assertion-type%3Ajwt-bearer" + "&client_assertion="
                + jwt;

        // A ConnectException while opening the output stream means the token endpoint could not be
        // reached; any other send failure becomes a token HTTP error.
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = urlEncodedData.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        } catch (ConnectException e) {
            throw new RequestHTTPNotReachableException(e);
        } catch (Exception e) {
            throw new RequestTokenHTTPException("Error in token request!", e);
        }
        // getResponseCode completes the exchange; only a 2xx reply is read as a token.
        int responseCode = connection.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            try {
                String responseBody = readAll(connection.getInputStream());
                if (responseBody == null || responseBody.isBlank()) {
                    throw new RequestTokenContentException("No access token found in response");
                }
                final String accessToken = extractToken(responseBody);
                if (accessToken == null || accessToken.isBlank()) {
                    throw new RequestTokenContentException("Invalid access token (null / or empty)");
                }
                return accessToken;
            } catch (RequestTokenContentException e) {
                // Rethrown unchanged so its specific message is not wrapped by the generic catch
                // below, which covers read errors and bodies that are not a JSON object.
                throw e;
            } catch (Exception e) {
                throw new RequestTokenContentException("Error reading token response", e);
            }
        } else {
            String msg = errorMessage(connection, responseCode, "HSC-Gateway returned HTTP error code: " + responseCode);
            // errorMessage adds the code prefix only when the server sent an error body. Example:
            // a 401 with body "invalid_client" gives "401 - invalid_client" and a content
            // exception; a 401 with no body gives the fallback text and a plain HTTP exception.
            if (msg.startsWith(responseCode + " - ")) {
                throw new RequestHTTPContentException(msg);
            } else {
                throw new RequestHTTPException(msg);
            }
        }
    }

    /**
     * Overload for requests without a body, such as the configuration GET.
     */
    private String requestGateway(Logger log, String urlString, String method) throws Exception {
        return requestGateway(log, urlString, method, null);
    }

    private String requestGateway(Logger log, String urlString, String method, String body) throws Exception {
        log.trace("requestGateway({} - {})", method, urlString);
        // A blank URL returns "" without checking credentials or contacting any server.
        if (urlString == null || urlString.isBlank()) {
            return "";
        }
        // Client credentials prüfen
        check4CC(config);
        
        // A new access token is fetched for every gateway call, so each call takes two HTTP round
        // trips. Credentials are checked first, so missing ones fail with a clear message before
        // any network use.
        String accessToken = requestTokenByJWT();
        log.debug("using accessToken - ***");
        
        URI uri = URI.create(urlString);
        URL url = uri.toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);

        // Only requests with a body turn on output and send JSON; GET requests send headers only.
        if (body != null) {
            log.info("OutboundMessage - {} - {} - {}", method, urlString, body);

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            } catch (ConnectException e) {
                throw new RequestHTTPNotReachableException(e);
            }
        } else {
            log.info("OutboundMessage - {} - {}", method, urlString);
        }

        // Any status outside 200-299 ends in RequestHTTPContentException holding the error body or
        // the fallback text.
        int responseCode = connection.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            try {
                String responseBody = readAll(connection.getInputStream());
                if (responseBody == null || responseBody.isBlank()) {
                    log.info("InboundMessage - [{}] - No message from HSC-Gateway", responseCode);
                    return "";
                }
                // A literal null body is returned as is but left out of the log.
                if (!responseBody.equalsIgnoreCase("null")) {
                    log.info("InboundMessage - [{}] - {}", responseCode, responseBody);
                }
                return responseBody;
            } catch (Exception e) {
                throw new RequestTokenContentException("HSC-Gateway returned error - [" + responseCode + "]", e);
            }
        } else {
            String errorMsg = errorMessage(connection, responseCode, "HSC-Gateway returned HTTP error code: " + responseCode);
            log.info("InboundMessage - [{}] - {}", responseCode, errorMsg);
            throw new RequestHTTPContentException(errorMsg);
        }
    }

    /**
     * Returns null when access_token is absent; a reply that is not a JSON object throws, and the
     * caller wraps that as a content error.
     */
    private String extractToken(String jsonResponse) {
        JsonObject jsonObject = JsonParser.parseString(jsonResponse).getAsJsonObject();
        final String tokenType = "access_token";
        if (jsonObject.has(tokenType)) {
            return jsonObject.get(tokenType).getAsString();
        }
        return null;
    }

    /*
     * Client credentials
     **********************************************************************
     */
    public static void check4CC(ConfigWebSync config) throws Exception {
        // Public so callers can check the settings without making a request.
        if(config == null) {
            throw new Exception("WebSync - configuration invalid! Please setup the system properly or contact NORDSTEIN support.");
        }

        String clientId = config.getClientID();
        String clientSecret = config.getClientSecret();

        // A value that is null, blank or equal to "xxx" in any letter case counts as not
        // configured.
        if ((clientId == null) || clientId.isBlank() || clientId.equalsIgnoreCase("xxx")) {
            throw new Exception("WebSync - client id is not configured!");
        }
        if ((clientSecret == null) || clientSecret.isBlank() || clientSecret.equalsIgnoreCase("xxx")) {
            throw new Exception("WebSync - client secret ist not configured!");
        }
    }

    /*
     * Helper
     **********************************************************************
     */

    private static String accountNo() throws Exception {
        // Read from the license ini on each call, with no caching.
        return HVS32LicenceHelper.getAccountNoFromLizenzIni();
    }

    private static String formatIsoDateTimeAtDefaultOffset(Instant instant) {
        return instant.atZone(DEFAULT_ZONE_OFFSET)
                .format(DateTimeFormatter.ISO_DATE_TIME);
    }

    private static String formatUrl(String urlTemplate, String accountNo) {
        // Fills each %s with the account number; a template without placeholders comes back
        // unchanged because surplus format arguments are ignored.
        return String.format(urlTemplate, accountNo);
    }

    private static String readAll(InputStream in) {
        if (in == null) {
            return null;
        }
        try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8)) {
            // The \A delimiter matches only the start of input, so next() returns the whole
            // stream. hasNext() runs with the default whitespace delimiter first, so an empty or
            // whitespace-only stream yields "". The scanner also closes the stream.
            return scanner.hasNext() ? scanner.useDelimiter("\\A").next() : "";
        }
    }

    /**
     * Reads getErrorStream, which may be null; any read failure falls back to the given text, so
     * the HTTP error is still reported.
     */
    private static String errorMessage(HttpURLConnection connection, int responseCode, String fallback) {
        try {
            String body = readAll(connection.getErrorStream());
            if (body == null || body.isBlank()) {
                return fallback;
            } else {
                return responseCode + " - " + body;
            }
        } catch (Exception e) {
            return fallback;
        }
    }
    
    @SuppressWarnings("unused")
    private static String getSystemIdentifier() throws Exception {
        InetAddress localHost = InetAddress.getLocalHost();
        NetworkInterface network = NetworkInterface.getByInetAddress(localHost);
        if (network != null) {
            byte[] mac = network.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                }
                return sb.toString();
            }
        }
        throw new Exception("No network interface found");
    }
}

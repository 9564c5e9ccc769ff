/*
 * Tests the authorization code flow against a local HTTP server that answers every request to
 * /token with a fixed JSON token body. The test requests authorization, plays the redirect
 * receiver by writing a code into the pending record found by client name, and saves that record.
 * It then calls awaitAccessToken and checks both the returned access token and the refresh token
 * in a fresh lookup.
 */
package de.bririvan.com_manager.util.oauth2client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import de.bririvan.com_manager.ServiceTestSupport;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The authorization code flow: the request leaves a record that the redirect receiver fills
 * with the code, and awaitAccessToken trades that code for the tokens.
 */
class OAuth2ACClientTest {

    @Test
    void authorizationRequestIsAwaitedAndTradedForTokens() throws Exception {
        ServiceTestSupport.resetWorkDir();
        new File("config").mkdirs();
        // Port 0 lets the operating system choose a free port, which the token URL later reads
        // back from getAddress.
        HttpServer tokenServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tokenServer.createContext("/token", ex -> {
            byte[] body = "{\"access_token\":\"at1\",\"refresh_token\":\"rt1\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, which is what the response
            // stream receives.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Closing the exchange ends the response so the client gets the complete body.
            ex.close();
        });
        tokenServer.start();
        try {
            OAuthClientConfig oacc = new OAuthClientConfig("o365");
            oacc.setUserName("user@example.com");
            oacc.setClientid("client1");
            oacc.setClientsecret("secret1");
            oacc.setScope("SMTP.Send");
            oacc.setAuthorizationurl("http://localhost/auth");
            oacc.setTokenurl("http://localhost:" + tokenServer.getAddress().getPort() + "/token");
            Properties cfg = new Properties();
            cfg.setProperty(CloudConstants.PROPERTY_BASE_URL, "http://localhost/");

            OAuth2ACClient.requestAuthorization(cfg, oacc);
            // the redirect receiver stores the code in the record of the request
            OAuthClientAuthorization pending = OAuth2ACClient.findAuthByClient("o365");
            assertNotNull(pending, "no authorization record for the request");
            pending.setAuthcode("code1");
            // The record is saved with its code before awaitAccessToken is called, so the code is
            // already there when the wait begins.
            OAuth2ACClient.updateAuth(pending);

            OAuthClientAuthorization oaca = OAuth2ACClient.awaitAccessToken(cfg, oacc, 5);
            assertEquals("at1", oaca.getAccesstoken());
            // The refresh token is read through a new lookup, so it must have been saved to the
            // stored record and not only set on the returned object.
            assertEquals("rt1", OAuth2ACClient.findAuthByClient("o365").getRefreshtoken());
        } finally {
            // Stopping with zero delay releases the port even when an assertion above has failed.
            tokenServer.stop(0);
        }
    }
}

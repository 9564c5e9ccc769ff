/*
 * Property keys read from a java.util.Properties configuration: one for the application's base URL
 * and a group for SMTP mail settings. OAuth2ACClient reads PROPERTY_BASE_URL when it builds the
 * redirect URI.
 */
package de.bririvan.com_manager.util.oauth2client;

public class CloudConstants {
    public static final String PROPERTY_BASE_URL = "base.url";
    public static final class EMailSMTP {
        public static final String BASE_SECRET = "mail.smtp.secret";
        public static final String HOST = "mail.smtp.host";
        public static final String PORT = "mail.smtp.port";
        public static final String TLS = "mail.smtp.tls";
        public static final String USER = "mail.smtp.user";
        public static final String SENDERMAIL = "mail.smtp.sendermail";

        public static final String PASSWORD = "mail.smtp.password";
        public static final String TOKEN = "mail.smtp.token";
    }
}

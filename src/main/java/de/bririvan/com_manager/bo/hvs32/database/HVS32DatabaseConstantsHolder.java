/*
 * Holds fixed strings for the Firebird database setup: the config file name, a JDBC URL pattern,
 * property keys and their default values.
 */
package de.bririvan.com_manager.bo.hvs32.database;

public class HVS32DatabaseConstantsHolder {
    // Constants
    public static final String CONFIG_FILE_DATABASE = "hvs32database";
    /**
     * String.format fills the three %s placeholders by position; lc_ctype=ISO8859_1 sets the
     * connection character set for the Firebird driver.
     */
    public static final String CONFIG_PATTERN_DATABASE_URL = "jdbc:firebirdsql:%s/%s:%s?lc_ctype=ISO8859_1";
    
    // Config keys
    public static final String CONFIG_PREFIX_DATABASE = "hvs32database.";
    /**
     * Every key shares the prefix, so this one resolves to "hvs32database.driver_class"; renaming
     * the prefix changes all keys at once.
     */
    public static final String CONFIG_KEY_DATABASE_DRIVER_CLASS = CONFIG_PREFIX_DATABASE + "driver_class";
    public static final String CONFIG_KEY_DATABASE_URL = CONFIG_PREFIX_DATABASE + "url";
    public static final String CONFIG_KEY_DATABASE_FILE = CONFIG_PREFIX_DATABASE + "file";
    public static final String CONFIG_KEY_DATABASE_HOST = CONFIG_PREFIX_DATABASE + "host";
    public static final String CONFIG_KEY_DATABASE_PORT = CONFIG_PREFIX_DATABASE + "port";
    public static final String CONFIG_KEY_DATABASE_USER = CONFIG_PREFIX_DATABASE + "user";
    public static final String CONFIG_KEY_DATABASE_PASSWORD = CONFIG_PREFIX_DATABASE + "password";
    public static final String CONFIG_KEY_DATABASE_PASSWORD_ENC = CONFIG_PREFIX_DATABASE + "password_enc";
    
    // Default values for config keys
    public static final String CONFIG_VALUE_DATABASE_DRIVER_CLASS = "org.firebirdsql.jdbc.FBDriver";
    /**
     * Default database file, used when the file key is absent.
     */
    public static final String CONFIG_VALUE_DATABASE_FILE = "C:/Acme/HVS32/database/HVS32.FDB";
    public static final String CONFIG_VALUE_DATABASE_HOST = "127.0.0.1";
    /**
     * 3050 is Firebird's standard server port.
     */
    public static final String CONFIG_VALUE_DATABASE_PORT = "3050";
    public static final String CONFIG_VALUE_DATABASE_USER = "SYSDBA";
    /**
     * Default for the password_enc key, kept as an opaque string.
     */
    public static final String CONFIG_VALUE_DATABASE_PASSWORD_ENC = "%$B0)7:)6E!>";
}

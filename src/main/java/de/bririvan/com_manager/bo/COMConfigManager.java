/*
 * Reads and writes the program's settings as Java properties files named after the config plus
 * ".properties", in a relative config folder or in its modules, proxies and servers subfolders.
 * The public getters and savers pick a folder and file name and hand off to one private reader and
 * one private writer. The web-sync and license-status files instead go through an encrypting pair
 * that uses AESCryptUtil with the key from CryptionKeyHolder. Writers copy the previous file to a
 * .bak before overwriting it, and the methods returning long give the file's last-modified time.
 * getMainConfig and the typed getters turn the loaded properties into value objects.
 */
package de.bririvan.com_manager.bo;

import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.hvs32.licence.HVS32LicenceHelper;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.hsc_gateway.util.crypt.AESCryptUtil;
import de.bririvan.hsc_gateway.util.crypt.CryptException;
import de.bririvan.hsc_gateway.util.crypt.CryptionKeyHolder;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.LicenseStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class COMConfigManager {

    /**
     * Relative path, so it resolves against the process's working directory; the three subfolders
     * below hang off it.
     */
    public static final File CONFIG_DIR = new File("config");
    public static final File MODULE_CONFIG_DIR = new File(CONFIG_DIR, "modules");
    public static final File PROXY_CONFIG_DIR = new File(CONFIG_DIR, "proxies");
    public static final File SERVER_CONFIG_DIR = new File(CONFIG_DIR, "servers");
    public static final String FILE_EXTENSION = ".properties";
    private static final String MAIN_CONFIG_NAME = "com_manager";
    private static final String WEBSYNC_CONFIG_NAME = "websync";
    private static final String LICENSE_STATUS_NAME = "ls";
    private static final String REST_SERVER_CONFIG_NAME = "restserver";

    /**
     * Private constructor: every method is static, so no instance is needed.
     */
    private COMConfigManager() {

    }

    /**
     * Loads the named file from the modules folder into cfg, adding to or overwriting keys already
     * present; for example configName "foo" reads config/modules/foo.properties. A missing file
     * raises FileNotFoundException.
     */
    public static long getModuleConfig(String configName, Properties cfg) throws FileNotFoundException, IOException {
        return getConfig(configName, MODULE_CONFIG_DIR, cfg);
    }
    
    public static long getProxyConfig(String configName, Properties cfg) throws FileNotFoundException, IOException {
        return getConfig(configName, PROXY_CONFIG_DIR, cfg);
    }

    public static long getServerConfig(String configName, Properties cfg) throws FileNotFoundException, IOException {
        return getConfig(configName, SERVER_CONFIG_DIR, cfg);
    }

    public static long getConfig(String configName, Properties cfg) throws FileNotFoundException, IOException {
        return getConfig(configName, CONFIG_DIR, cfg);
    }

    /**
     * Builds a ConfigMain from three files read in turn: com_manager, hvs32database and
     * restserver. A file that is missing or unreadable leaves its Properties empty instead of
     * failing, because FileNotFoundException is an IOException and is caught, so the matching load
     * method then receives no keys.
     */
    public static ConfigMain getMainConfig() throws FileNotFoundException, IOException {
        ConfigMain cfg = new ConfigMain();

        Properties mainProperties = new Properties();
        Properties dbProperties = new Properties();
        Properties restServerProperties = new Properties();
        try {
            getConfig(MAIN_CONFIG_NAME, CONFIG_DIR, mainProperties);
        } catch (IOException e) {
            //handle nonexisting configuration not as exception
        }
        cfg.loadFromProperties(mainProperties);

        try {
            getConfig("hvs32database", CONFIG_DIR, dbProperties);
        } catch (IOException e) {
            //handle nonexisting configuration not as exception
        }
        cfg.loadDbFromProperties(dbProperties);
        try {
            getRestServerConfig(restServerProperties);
        } catch (IOException e) {
            //handle nonexisting configuration not as exception
        }
        cfg.loadRestFromProperties(restServerProperties);

        return cfg;
    }

    public static long getMainConfig(Properties cfg) throws FileNotFoundException, IOException {
        return getConfig(MAIN_CONFIG_NAME, CONFIG_DIR, cfg);
    }

    public static long getRestServerConfig(Properties cfg) throws FileNotFoundException, IOException {
        return getConfig(REST_SERVER_CONFIG_NAME, CONFIG_DIR, cfg);
    }

    public static long getLicenseStatusConfig(Properties cfg) throws FileNotFoundException, IOException {
        return getAndUncryptConfig(LICENSE_STATUS_NAME, CONFIG_DIR, cfg);
    }

    /**
     * Decrypts config/ls.properties and fills a fresh LicenseStatus from it; unlike getMainConfig,
     * a missing or undecryptable file propagates as IOException.
     */
    public static LicenseStatus getLicenseStatusConfig() throws IOException {
        Properties p = new Properties();
        LicenseStatus ls = new LicenseStatus();
        getLicenseStatusConfig(p);
        LicenseStatus.loadLicenseStatusFromProperties(ls, p);
        return ls;
    }

    public static long getWebSyncConfig(Properties cfg) throws FileNotFoundException, IOException {
        return getAndUncryptConfig(WEBSYNC_CONFIG_NAME, CONFIG_DIR, cfg);
    }

    /**
     * The subscription flag is set after loadFromProperties, so the value from HVS32LicenceHelper
     * overrides anything the load assigned to it.
     */
    public static ConfigWebSync getWebSyncConfig() throws IOException {
        Properties p = new Properties();
        ConfigWebSync cfg = new ConfigWebSync();
        getWebSyncConfig(p);
        cfg.loadFromProperties(p);
        boolean isSub = HVS32LicenceHelper.isSubscriptionActive();
        cfg.setSubscription(isSub);
        return cfg;
    }

    /**
     * Shared reader: try-with-resources closes the reader even if load fails. Returns
     * File.lastModified, which is 0 when the time cannot be read.
     */
    private static long getConfig(String configName, File dir, Properties cfg) throws FileNotFoundException, IOException {
        File configFile = new File(dir, configName + FILE_EXTENSION);
        try (FileReader r = new FileReader(configFile)) {
            cfg.load(r);
        }
        return configFile.lastModified();
    }

    /**
     * Reads the whole file as characters, turns them back into bytes and decrypts them, and only
     * then parses the result as properties. A CryptException is rewrapped as IOException, so
     * callers handle a single exception type.
     */
    private static long getAndUncryptConfig(String configName, File dir, Properties cfg) throws FileNotFoundException, IOException {
        File configFile = new File(dir, configName + FILE_EXTENSION);
        char[] encryptedData;
        try (FileReader r = new FileReader(configFile)) {
            encryptedData = new char[(int) configFile.length()];
            r.read(encryptedData);
        }
        try {
            byte[] decryptedBytes = AESCryptUtil.decrypt(CryptionKeyHolder.ENCRYPTION_KEY, new String(encryptedData).getBytes());
            cfg.load(new ByteArrayInputStream(decryptedBytes));
        } catch (CryptException e) {
            throw new IOException("error while uncrypting properties!", e);
        }

        return configFile.lastModified();
    }

    /**
     * Creates the modules folder if needed, then saves; the proxy, server and main savers follow
     * the same pattern for their folders.
     */
    public static long saveModuleConfig(String configName, Properties cfg) throws IOException {
        MODULE_CONFIG_DIR.mkdirs();
        return saveConfig(configName, cfg, MODULE_CONFIG_DIR);
    }

    public static long saveProxyConfig(String configName, Properties cfg) throws IOException {
        PROXY_CONFIG_DIR.mkdirs();
        return saveConfig(configName, cfg, PROXY_CONFIG_DIR);
    }
    
    public static long saveServerConfig(String configName, Properties cfg) throws IOException {
        SERVER_CONFIG_DIR.mkdirs();
        return saveConfig(configName, cfg, SERVER_CONFIG_DIR);
    }

    public static long saveMainConfig(Properties cfg) throws IOException {
        CONFIG_DIR.mkdirs();
        return saveConfig(MAIN_CONFIG_NAME, cfg, CONFIG_DIR);
    }
    
    public static long saveLicenseStatusConfig(Properties cfg) throws IOException {
        return saveAndCryptConfig(LICENSE_STATUS_NAME, cfg, CONFIG_DIR);
    }

    /**
     * Persists the license currently held by the LicenseStatusHandler singleton.
     */
    public static void saveLicenseStatusConfig() throws IOException {
        saveLicenseStatusConfig(LicenseStatusHandler.getInstance().getLicense());
    }

    public static void saveLicenseStatusConfig(LicenseStatus ls) throws IOException {
        Properties p = new Properties();
        LicenseStatus.saveLicenseStatusToProperties(ls, p);
        saveLicenseStatusConfig(p);
    }

    public static long saveWebSyncConfig(Properties cfg) throws IOException {
        CONFIG_DIR.mkdirs();
        return saveAndCryptConfig(WEBSYNC_CONFIG_NAME, cfg, CONFIG_DIR);
    }

    public static void saveWebSyncConfig(ConfigWebSync config) throws IOException {
        Properties p = new Properties();
        config.saveToProperties(p);
        saveWebSyncConfig(p);
    }

    public static long saveConfig(String configName, Properties cfg) throws IOException {
        CONFIG_DIR.mkdirs();
        return saveConfig(configName, cfg, CONFIG_DIR);
    }

    /**
     * Serializes cfg to bytes in memory first, so the encrypted form can be written in one go. The
     * backup is taken before encryption. The FileWriter is opened only once encryption has
     * succeeded, so a CryptException leaves the existing file untouched.
     */
    private static long saveAndCryptConfig(String configName, Properties cfg, File dir) throws IOException {
        File configFile = new File(dir, configName + FILE_EXTENSION);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        cfg.store(byteStream, null);
        byte[] configData = byteStream.toByteArray();
        createConfigBackup(configFile);
        try {
            byte[] encryptedBytes = AESCryptUtil.encrypt(CryptionKeyHolder.ENCRYPTION_KEY, configData);
            String encryptedString = new String(encryptedBytes);
            try (FileWriter w = new FileWriter(configFile)) {
                w.write(encryptedString);
            }
        } catch (CryptException e) {
            throw new IOException("error while encrypting properties!", e);
        }
        return configFile.lastModified();
    }

    /**
     * Plain files are kept read-only between saves. The write flag is restored first so FileWriter
     * can open the file, and it is removed again after storing. The backup is copied before the
     * file is truncated.
     */
    private static long saveConfig(String configName, Properties cfg, File dir) throws IOException {
        File configFile = new File(dir, configName + FILE_EXTENSION);
        configFile.setWritable(true);
        createConfigBackup(configFile);
        try (FileWriter w = new FileWriter(configFile)) {
            cfg.store(w, null);
        }
        configFile.setReadOnly();
        return configFile.lastModified();
    }

    /**
     * Copies, for example, config/com_manager.properties to config/com_manager.properties.bak,
     * replacing an older backup. Any exception is ignored, so the first save, when no file exists
     * yet, still goes ahead.
     */
    private static void createConfigBackup(File configFile) {
        try {
            Files.copy(configFile.toPath(), new File(configFile + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
        }
    }

    /**
     * Reads project.version from version.properties on the classpath. A missing resource or any
     * exception gives "<NULL>". A missing key also yields "<NULL>" through the getProperty
     * default, which passes the checks below and is returned as the version.
     */
    public static String getVersion() {
        try (InputStream is = COMConfigManager.class.getClassLoader().getResourceAsStream("version.properties")) {
            if (is != null) {
                Properties p = new Properties();
                p.load(is);

                String version = p.getProperty("project.version", "<NULL>");
                // A blank value, or the literal placeholder left unreplaced, falls back to the
                // fixed default below.
                if (version != null && !version.isBlank() && !version.equals("${project.version}")) {
                    return version;
                } else {
                    return "1.4.4"; //Default Version, falls sie im Properties File nicht aufgelöst wurde
                }
            } else {
                return "<NULL>";
            }
        } catch (Exception e) {
            return "<NULL>";
        }
    }

}

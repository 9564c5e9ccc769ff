/*
 * Holds the jump host connection settings as a bean whose setters notify registered
 * PropertyChangeListeners. The settings can be copied from another instance, read from a
 * Properties object with the current values as defaults, and written back under the same keys. On
 * writing, the password is stored only in encrypted form through Crypter. createClone builds a
 * copy by running the instance-copy load on a fresh object.
 */
package de.bririvan.com_manager.bo;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.crypt.Crypter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

public class JumpHostConfig {

    public static final String CONFIG_KEY_JUMPHOST_ACTIVE = "jumphost.active";
    public static final String CONFIG_KEY_JUMPHOST_HOST = "jumphost.host";
    public static final String CONFIG_KEY_JUMPHOST_PORT = "jumphost.port";
    public static final String CONFIG_KEY_JUMPHOST_USER = "jumphost.user";
    public static final String CONFIG_KEY_JUMPHOST_PASSWORD = "jumphost.password";
    public static final String CONFIG_KEY_JUMPHOST_PASSWORD_ENC = "jumphost.password_enc";
    public static final String CONFIG_KEY_JUMPHOST_PRVKEY = "jumphost.prvkey";
    public static final String CONFIG_KEY_JUMPHOST_PASSPHRASE = "jumphost.passphrase";
    public static final String CONFIG_KEY_JUMPHOST_LOCALPORT = "jumphost.localPort";
    public static final String CONFIG_KEY_JUMPHOST_REMOTEPORT = "jumphost.remotePort";
    public static final String CONFIG_KEY_PREFER_OLD_CRYPTO_ALGORITHMS = "jumphost.preferOldCryptoAlgorithms";

    /**
     * One support object per instance; load and createClone never copy its listeners.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private boolean jumphost_active;
    private String jumphost_host;
    /**
     * These defaults hold until a load changes them: ports 22, local port 0, inactive, and strings
     * null.
     */
    private int jumphost_port = 22;
    private String jumphost_user;
    private String jumphost_password;
    private String jumphost_prvkey;
    private String jumphost_passphrase;
    private int jumphost_localport = 0;
    private int jumphost_remoteport = 22;
    private boolean preferOldCryptoAlgorithms;

    public boolean isJumphost_active() {
        return jumphost_active;
    }

    public void setJumphost_active(boolean jumphost_active) {
        // Every setter follows this pattern: keep the old value, assign, then fire with the field
        // name as property name. PropertyChangeSupport skips the event when old and new are equal
        // (for objects, equal and non-null), so re-setting the same port or flag notifies no one.
        PropertyChangeSupport changeSupport = this.changeSupport;
        boolean oldJumphost_active = this.jumphost_active;
        this.jumphost_active = jumphost_active;
        changeSupport.firePropertyChange("jumphost_active", oldJumphost_active, jumphost_active);
    }

    public String getJumphost_host() {
        return jumphost_host;
    }

    public void setJumphost_host(String jumphost_host) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        String oldJumphost_host = this.jumphost_host;
        this.jumphost_host = jumphost_host;
        changeSupport.firePropertyChange("jumphost_host", oldJumphost_host, jumphost_host);
    }

    public int getJumphost_port() {
        return jumphost_port;
    }

    public final void setJumphost_port(int jumphost_port) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        int oldJumphost_port = this.jumphost_port;
        this.jumphost_port = jumphost_port;
        changeSupport.firePropertyChange("jumphost_port", oldJumphost_port, jumphost_port);
    }

    public String getJumphost_user() {
        return jumphost_user;
    }

    public void setJumphost_user(String jumphost_user) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        String oldJumphost_user = this.jumphost_user;
        this.jumphost_user = jumphost_user;
        changeSupport.firePropertyChange("jumphost_user", oldJumphost_user, jumphost_user);
    }

    public String getJumphost_password() {
        return jumphost_password;
    }

    public void setJumphost_password(String jumphost_password) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        String oldJumphost_password = this.jumphost_password;
        this.jumphost_password = jumphost_password;
        changeSupport.firePropertyChange("jumphost_password", oldJumphost_password, jumphost_password);
    }

    public String getJumphost_prvkey() {
        return jumphost_prvkey;
    }

    public void setJumphost_prvkey(String jumphost_prvkey) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        String oldJumphost_prvkey = this.jumphost_prvkey;
        this.jumphost_prvkey = jumphost_prvkey;
        changeSupport.firePropertyChange("jumphost_prvkey", oldJumphost_prvkey, jumphost_prvkey);
    }

    public String getJumphost_passphrase() {
        return jumphost_passphrase;
    }

    public void setJumphost_passphrase(String jumphost_passphrase) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        String oldJumphost_passphrase = this.jumphost_passphrase;
        this.jumphost_passphrase = jumphost_passphrase;
        changeSupport.firePropertyChange("jumphost_passphrase", oldJumphost_passphrase, jumphost_passphrase);
    }

    public int getJumphost_localport() {
        return jumphost_localport;
    }

    public final void setJumphost_localport(int jumphost_localport) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        int oldJumphost_localport = this.jumphost_localport;
        this.jumphost_localport = jumphost_localport;
        changeSupport.firePropertyChange("jumphost_localport", oldJumphost_localport, jumphost_localport);
    }

    public int getJumphost_remoteport() {
        return jumphost_remoteport;
    }

    public final void setJumphost_remoteport(int jumphost_remoteport) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        int oldJumphost_remoteport = this.jumphost_remoteport;
        this.jumphost_remoteport = jumphost_remoteport;
        changeSupport.firePropertyChange("jumphost_remoteport", oldJumphost_remoteport, jumphost_remoteport);
    }

    public boolean isPreferOldCryptoAlgorithms() {
        return preferOldCryptoAlgorithms;
    }

    public void setPreferOldCryptoAlgorithms(boolean preferOldCryptoAlgorithms) {
        PropertyChangeSupport changeSupport = this.changeSupport;
        boolean oldPreferOldCryptoAlgorithms = this.preferOldCryptoAlgorithms;
        this.preferOldCryptoAlgorithms = preferOldCryptoAlgorithms;
        changeSupport.firePropertyChange("preferOldCryptoAlgorithms", oldPreferOldCryptoAlgorithms, preferOldCryptoAlgorithms);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Copies all ten settings from config through the setters, so listeners on this instance get
     * an event for each value that changes.
     */
    public void load(JumpHostConfig config) {
        final JumpHostConfig c = config;

        setJumphost_active(c.isJumphost_active());
        setJumphost_host(c.getJumphost_host());
        setJumphost_port(c.getJumphost_port());
        setJumphost_user(c.getJumphost_user());
        setJumphost_password(c.getJumphost_password());
        setJumphost_prvkey(c.getJumphost_prvkey());
        setJumphost_passphrase(c.getJumphost_passphrase());
        setJumphost_localport(c.getJumphost_localport());
        setJumphost_remoteport(c.getJumphost_remoteport());
        setPreferOldCryptoAlgorithms(c.isPreferOldCryptoAlgorithms());
    }

    /**
     * Each key falls back to the current field value, so absent keys leave that setting unchanged.
     * The password is the exception: it becomes null when neither password key exists. Booleans
     * are true only for "true" in any case, so "yes" or "1" set them false. Ports go through
     * Integer.parseInt, so jumphost.port=abc throws NumberFormatException after active and host
     * have already been set.
     */
    public void load(Properties config) {
        setJumphost_active(config.getProperty(CONFIG_KEY_JUMPHOST_ACTIVE, "" + jumphost_active).equalsIgnoreCase("true"));
        setJumphost_host(config.getProperty(CONFIG_KEY_JUMPHOST_HOST, jumphost_host));
        setJumphost_port(Integer.parseInt(config.getProperty(CONFIG_KEY_JUMPHOST_PORT, "" + jumphost_port)));
        setJumphost_user(config.getProperty(CONFIG_KEY_JUMPHOST_USER, jumphost_user));

        // Verschlüsseltes Passwort laden
        String jumphost_password_enc = config.getProperty(CONFIG_KEY_JUMPHOST_PASSWORD_ENC);
        if (jumphost_password_enc != null) {
            setJumphost_password(Crypter.decrypt(jumphost_password_enc));
        } else {
            // Unverschlüsseltes Passwort laden, falls kein verschlüsseltes vorhanden ist
            setJumphost_password(config.getProperty(CONFIG_KEY_JUMPHOST_PASSWORD));
        }

        setJumphost_prvkey(config.getProperty(CONFIG_KEY_JUMPHOST_PRVKEY, jumphost_prvkey));
        setJumphost_passphrase(config.getProperty(CONFIG_KEY_JUMPHOST_PASSPHRASE, jumphost_passphrase));
        setJumphost_localport(Integer.parseInt(config.getProperty(CONFIG_KEY_JUMPHOST_LOCALPORT, "" + jumphost_localport)));
        setJumphost_remoteport(Integer.parseInt(config.getProperty(CONFIG_KEY_JUMPHOST_REMOTEPORT, "" + jumphost_remoteport)));
        setPreferOldCryptoAlgorithms(config.getProperty(CONFIG_KEY_PREFER_OLD_CRYPTO_ALGORITHMS, "" + preferOldCryptoAlgorithms).equalsIgnoreCase("true"));
    }

    /**
     * Writes the settings under the same keys that load(Properties) reads. The password goes only
     * under jumphost.password_enc and never under the plain key, so a config first loaded with a
     * plain password is written back with the encrypted key, which a later load prefers.
     */
    public void save(Properties config) {
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_ACTIVE, "" + isJumphost_active());
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_HOST, getJumphost_host());
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_PORT, getJumphost_port());
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_USER, getJumphost_user());

        // Passwort verschlüsselt speichern
        String jumphost_pwd_enc = null;
        if (getJumphost_password() != null) {
            jumphost_pwd_enc = Crypter.encrypt(getJumphost_password());
        }
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_PASSWORD_ENC, jumphost_pwd_enc);

        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_PRVKEY, getJumphost_prvkey());
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_PASSPHRASE, getJumphost_passphrase());
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_LOCALPORT, getJumphost_localport());
        PropertyHelper.setProperty(config, CONFIG_KEY_JUMPHOST_REMOTEPORT, getJumphost_remoteport());
        PropertyHelper.setProperty(config, CONFIG_KEY_PREFER_OLD_CRYPTO_ALGORITHMS, isPreferOldCryptoAlgorithms());
    }

    /**
     * The clone is a new instance filled through load(this). Its own change support starts without
     * listeners, so the copying notifies no one, and listeners of this instance are not carried
     * over.
     */
    public JumpHostConfig createClone() {
        JumpHostConfig clone = new JumpHostConfig();
        clone.load(this);
        return clone;
    }

}

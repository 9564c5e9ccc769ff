/*
 * Holds the error mailer's settings for two delivery modes, plain SMTP and a client-credentials
 * Graph send, and moves them between a java.util.Properties store and bound listeners. Every
 * setter stores its value and reports the change through one shared PropertyChangeSupport, so
 * listeners see each update, whether made directly or by the bulk methods. loadFromProperties
 * fills the fields from keys with fallbacks and decrypts the stored client secret, while
 * saveToProperties writes them back and encrypts that secret again. setValues and createClone copy
 * one instance into another through the same setters.
 */
package de.bririvan.com_manager.util.errorhandler;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.crypt.Crypter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

public class MailerConfig {
    /**
     * One support object per instance carries the listeners added through
     * addPropertyChangeListener; createClone builds a fresh instance, so a copy starts with no
     * listeners.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    // Configuration keys
    public static final String CONFIG_KEY_MODE = "mode";
    public static final String CONFIG_KEY_MAIL_SENDMAIL = "mail.sendmail";
    public static final String CONFIG_KEY_MAIL_FROMADDRESS = "mail.fromaddress";
    public static final String CONFIG_KEY_MAIL_FROMNAME = "mail.fromname";
    public static final String CONFIG_KEY_MAIL_SMTPHOST = "mail.smtphost";
    public static final String CONFIG_KEY_MAIL_SMTPAUTH = "mail.smtpauth";
    public static final String CONFIG_KEY_MAIL_SMTPUSER = "mail.smtpuser";
    public static final String CONFIG_KEY_MAIL_SMTPPASSWORD = "mail.smtppassword";
    public static final String CONFIG_KEY_MAIL_SMTPPORT = "mail.smtpport";
    public static final String CONFIG_KEY_MAIL_SSL = "mail.ssl";
    public static final String CONFIG_KEY_MAIL_TLSENABLED = "mail.tlsenabled";
    public static final String CONFIG_KEY_MAIL_TLSREQUIRED = "mail.tlsrequired";
    public static final String CONFIG_KEY_O365CC_URL_GRAPH = "o365cc.url.graph";
    public static final String CONFIG_KEY_O365CC_SCOPE = "o365cc.scope";
    public static final String CONFIG_KEY_O365CC_CLIENT_ID = "o365cc.client_id";
    /**
     * The client secret is written only under this key and only in encrypted form; the plain value
     * exists just in the clientSecret field.
     */
    public static final String CONFIG_KEY_O365CC_CLIENT_SECRET_ENC = "o365cc.client_secret.enc";
    public static final String CONFIG_KEY_O365CC_TENANT_ID = "o365cc.tenant_id";
    public static final String CONFIG_KEY_MAIL_TOADDRESS = "mail.toaddress";
    public static final String CONFIG_KEY_MAIL_CCADDRESS = "mail.ccaddress";
    public static final String CONFIG_KEY_MAIL_BCCADDRESS = "mail.bccaddress";
    public static final String CONFIG_KEY_MAIL_REPLYADDRESS = "mail.replyaddress";
    public static final String CONFIG_KEY_MAIL_SUBJECT = "mail.subject";
    public static final String CONFIG_KEY_MAIL_ATTACH_FILES = "mail.attachfiles";
    public static final String CONFIG_KEY_MAIL_MAX_ATTACHMENT_SIZE = "mail.maxattachmentsize";
    // Default configuration values
    public static final boolean CONFIG_VALUE_MAIL_SENDMAIL = false;
    public static final boolean CONFIG_VALUE_MAIL_SMTPAUTH = false;
    public static final int CONFIG_VALUE_MAIL_SMTPPORT = 25;
    public static final boolean CONFIG_VALUE_MAIL_SSL = false;
    public static final boolean CONFIG_VALUE_MAIL_TLSENABLED = false;
    public static final boolean CONFIG_VALUE_MAIL_TLSREQUIRED = false;
    public static final String CONFIG_VALUE_MAIL_SUBJECT = "Fehler/Error - HVS32CommunicationManager";
    public static final boolean CONFIG_VALUE_MAIL_ATTACH_FILES = true;
    public static final int CONFIG_VALUE_MAIL_MAX_ATTACHMENT_SIZE = 5;

    /**
     * The two mode strings; setMode accepts any string, and only loadFromProperties falls back to
     * SMTP when the key is missing.
     */
    public static final String CONFIG_VALUE_MODE_SMTP = "SMTP";
    public static final String CONFIG_VALUE_MODE_O365 = "O365";
    /**
     * Fallback Graph endpoint and token scope for the O365 mode; only loadFromProperties applies
     * them, so a new instance holds null in graphUrl and scope.
     */
    public static final String CONFIG_VALUE_O365CC_URL_GRAPH = "https://graph.microsoft.com/v1.0/me/sendMail";
    public static final String CONFIG_VALUE_O365CC_SCOPE = "https://graph.microsoft.com/.default";

    /**
     * A new instance starts in SMTP mode, and all six O365 fields except mode stay null until set
     * or loaded.
     */
    private String mode = CONFIG_VALUE_MODE_SMTP;
    private String graphUrl;
    private String scope;
    private String clientId;
    private String tenantId;
    private String clientSecret;

    /**
     * Initialised from the fallbacks above, so a new instance matches what loadFromProperties
     * yields for absent keys, apart from attachFiles and maxAttachmentSizeInMB.
     */
    private boolean sendMail = CONFIG_VALUE_MAIL_SENDMAIL;
    private String mail_fromAddress;
    private String mail_fromName;
    private String mail_smtpHost;
    private boolean mail_smtpAuth = CONFIG_VALUE_MAIL_SMTPAUTH;
    private String mail_smtpUser;
    private String mail_smtpPassword;
    private int mail_smtpPort = CONFIG_VALUE_MAIL_SMTPPORT;
    private boolean mail_ssl = CONFIG_VALUE_MAIL_SSL;
    private boolean mail_tlsEnabled = CONFIG_VALUE_MAIL_TLSENABLED;
    private boolean mail_tlsRequired = CONFIG_VALUE_MAIL_TLSREQUIRED;
    private String toAddress;
    private String ccMailAddress;
    private String bccMailAddress;
    private String replyMailAddress;
    private String mailSubject = CONFIG_VALUE_MAIL_SUBJECT;
    /**
     * These two have no initializer and start as false and 0, while loadFromProperties fills in
     * true and 5 for absent keys, so a fresh instance and one loaded from empty Properties differ
     * here.
     */
    private boolean attachFiles;
    private int maxAttachmentSizeInMB;

    public String getMode() {
        return mode;
    }

    public boolean isSendMail() {
        return sendMail;
    }

    public String getMail_fromAddress() {
        return mail_fromAddress;
    }

    public String getMail_fromName() {
        return mail_fromName;
    }

    public boolean isMail_smtpAuth() {
        return mail_smtpAuth;
    }

    public String getMail_smtpUser() {
        return mail_smtpUser;
    }

    public String getMail_smtpPassword() {
        return mail_smtpPassword;
    }

    public int getMail_smtpPort() {
        return mail_smtpPort;
    }

    public boolean isMail_ssl() {
        return mail_ssl;
    }

    public boolean isMail_tlsEnabled() {
        return mail_tlsEnabled;
    }

    public boolean isMail_tlsRequired() {
        return mail_tlsRequired;
    }

    public String getMail_smtpHost() {
        return mail_smtpHost;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getCcMailAddress() {
        return ccMailAddress;
    }

    public String getBccMailAddress() {
        return bccMailAddress;
    }

    public String getReplyMailAddress() {
        return replyMailAddress;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public String getGraphUrl() {
        return graphUrl;
    }

    public String getScope() {
        return scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setMode(String mode) {
        // The old value is read before the assignment inside the call runs, so listeners get old
        // and new while the field already holds the new one; PropertyChangeSupport sends nothing
        // when both are equal and non-null, but two nulls still produce an event.
        changeSupport.firePropertyChange("mode", this.mode, this.mode = mode);
    }

    public void setSendMail(boolean sendMail) {
        // The boolean overload fires only when the value flips; setting false over false sends no
        // event.
        changeSupport.firePropertyChange("sendMail", this.sendMail, this.sendMail = sendMail);
    }

    public void setMail_fromAddress(String mail_fromAddress) {
        // Only the sender address is trimmed: a value with leading or trailing blanks is stored
        // and reported without them, and null passes through as null.
        changeSupport.firePropertyChange("mail_fromAddress", this.mail_fromAddress, this.mail_fromAddress = mail_fromAddress == null ? mail_fromAddress : mail_fromAddress.trim());
    }

    public void setMail_fromName(String mail_fromName) {
        changeSupport.firePropertyChange("mail_fromName", this.mail_fromName, this.mail_fromName = mail_fromName);
    }

    public void setMail_smtpHost(String mail_smtpHost) {
        changeSupport.firePropertyChange("mail_smtpHost", this.mail_smtpHost, this.mail_smtpHost = mail_smtpHost);
    }

    public void setMail_smtpAuth(boolean mail_smtpAuth) {
        changeSupport.firePropertyChange("mail_smtpAuth", this.mail_smtpAuth, this.mail_smtpAuth = mail_smtpAuth);
    }

    public void setMail_smtpUser(String mail_smtpUser) {
        changeSupport.firePropertyChange("mail_smtpUser", this.mail_smtpUser, this.mail_smtpUser = mail_smtpUser);
    }

    public void setMail_smtpPassword(String mail_smtpPassword) {
        // Stored and later written to properties exactly as given; only the client secret goes
        // through Crypter.
        changeSupport.firePropertyChange("mail_smtpPassword", this.mail_smtpPassword, this.mail_smtpPassword = mail_smtpPassword);
    }

    public void setMail_smtpPort(int mail_smtpPort) {
        // No range check; any int, including 0 or a negative number, is stored and saved.
        changeSupport.firePropertyChange("mail_smtpPort", this.mail_smtpPort, this.mail_smtpPort = mail_smtpPort);
    }

    public void setMail_ssl(boolean mail_ssl) {
        changeSupport.firePropertyChange("mail_ssl", this.mail_ssl, this.mail_ssl = mail_ssl);
    }

    public void setMail_tlsEnabled(boolean mail_tlsEnabled) {
        changeSupport.firePropertyChange("mail_tlsEnabled", this.mail_tlsEnabled, this.mail_tlsEnabled = mail_tlsEnabled);
    }

    public void setMail_tlsRequired(boolean mail_tlsRequired) {
        changeSupport.firePropertyChange("mail_tlsRequired", this.mail_tlsRequired, this.mail_tlsRequired = mail_tlsRequired);
    }


    public void setToAddress(String toAddress) {
        changeSupport.firePropertyChange("toAddress", this.toAddress, this.toAddress = toAddress);
    }

    public void setCcMailAddress(String ccMailAddress) {
        changeSupport.firePropertyChange("ccMailAddress", this.ccMailAddress, this.ccMailAddress = ccMailAddress);
    }

    public void setBccMailAddress(String bccMailAddress) {
        changeSupport.firePropertyChange("bccMailAddress", this.bccMailAddress, this.bccMailAddress = bccMailAddress);
    }

    public void setReplyMailAddress(String replyMailAddress) {
        changeSupport.firePropertyChange("replyMailAddress", this.replyMailAddress, this.replyMailAddress = replyMailAddress);
    }

    public void setMailSubject(String mailSubject) {
        changeSupport.firePropertyChange("mailSubject", this.mailSubject, this.mailSubject = mailSubject);
    }

    public boolean isAttachFiles() {
        return attachFiles;
    }

    public void setAttachFiles(boolean attachFiles) {
        changeSupport.firePropertyChange("attachFiles", this.attachFiles, this.attachFiles = attachFiles);
    }

    public int getMaxAttachmentSizeInMB() {
        return maxAttachmentSizeInMB;
    }

    public void setMaxAttachmentSizeInMB(int maxAttachmentSizeInMB) {
        // No lower bound either; 0 is what a new instance holds before any load.
        changeSupport.firePropertyChange("maxAttachmentSizeInMB", this.maxAttachmentSizeInMB, this.maxAttachmentSizeInMB = maxAttachmentSizeInMB);
    }

    /**
     * https://graph.microsoft.com/v1.0/me/sendMail
     *
     * @param graphUrl
     */
    public void setGraphUrl(String graphUrl) {
        // Not tied to the mode; the value is kept and saved even while SMTP is selected.
        changeSupport.firePropertyChange("graphUrl", this.graphUrl, this.graphUrl = graphUrl);
    }

    /**
     * https://graph.microsoft.com/.default
     *
     * @param scope
     */
    public void setScope(String scope) {
        changeSupport.firePropertyChange("scope", this.scope, this.scope = scope);
    }

    /**
     * Azure Ad -> Apps registrieren -> Anwendung (Client) ID
     * "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx"
     *
     * @param clientId
     */
    public void setClientId(String clientId) {
        changeSupport.firePropertyChange("clientId", this.clientId, this.clientId = clientId);
    }

    /**
     * Azure Ad -> Apps registrieren -> Verzeichnis (Mandanten) ID
     * xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
     *
     * @param tenantId
     */
    public void setTenantId(String tenantId) {
        // Stored as given, with no format check on the identifier.
        changeSupport.firePropertyChange("tenantId", this.tenantId, this.tenantId = tenantId);
    }

    public void setClientSecret(String clientSecret) {
        // Holds the plain secret, as produced by Crypter.decrypt in loadFromProperties;
        // saveToProperties encrypts it again before writing.
        changeSupport.firePropertyChange("clientSecret", this.clientSecret, this.clientSecret = clientSecret);
    }

    /**
     * Copies all 24 settings from src through the setters, so listeners on this instance get one
     * event per field that differs; src and its listeners are only read, and no listener is
     * copied.
     */
    public void setValues(MailerConfig src) {
        // The copy runs in this fixed order, so a listener that reads other fields while handling
        // an event sees later fields still holding their previous values.
        setMode(src.getMode());
        setSendMail(src.isSendMail());
        setMail_fromAddress(src.getMail_fromAddress());
        setMail_fromName(src.getMail_fromName());
        setMail_smtpHost(src.getMail_smtpHost());
        setMail_smtpAuth(src.isMail_smtpAuth());
        setMail_smtpUser(src.getMail_smtpUser());
        setMail_smtpPassword(src.getMail_smtpPassword());
        setMail_smtpPort(src.getMail_smtpPort());
        setMail_ssl(src.isMail_ssl());
        setMail_tlsEnabled(src.isMail_tlsEnabled());
        setMail_tlsRequired(src.isMail_tlsRequired());
        setToAddress(src.getToAddress());
        setCcMailAddress(src.getCcMailAddress());
        setBccMailAddress(src.getBccMailAddress());
        setReplyMailAddress(src.getReplyMailAddress());
        setMailSubject(src.getMailSubject());
        setAttachFiles(src.isAttachFiles());
        setMaxAttachmentSizeInMB(src.getMaxAttachmentSizeInMB());
        setClientId(src.getClientId());
        setClientSecret(src.getClientSecret());
        setGraphUrl(src.getGraphUrl());
        setScope(src.getScope());
        setTenantId(src.getTenantId());

    }

    /**
     * Keys without a fallback yield null when absent, so a missing sender, host or recipient
     * clears any value held before the load.
     */
    public void loadFromProperties(Properties p) {
        setMode(p.getProperty(CONFIG_KEY_MODE, CONFIG_VALUE_MODE_SMTP));
        // Boolean.parseBoolean gives true only for "true" in any letter case; text such as "yes"
        // or "1" becomes false.
        setSendMail(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_MAIL_SENDMAIL, String.valueOf(CONFIG_VALUE_MAIL_SENDMAIL))));
        setMail_fromAddress(p.getProperty(CONFIG_KEY_MAIL_FROMADDRESS));
        setMail_fromName(p.getProperty(CONFIG_KEY_MAIL_FROMNAME));
        setMail_smtpHost(p.getProperty(CONFIG_KEY_MAIL_SMTPHOST));
        setMail_smtpAuth(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_MAIL_SMTPAUTH, String.valueOf(CONFIG_VALUE_MAIL_SMTPAUTH))));
        setMail_smtpUser(p.getProperty(CONFIG_KEY_MAIL_SMTPUSER));
        setMail_smtpPassword(p.getProperty(CONFIG_KEY_MAIL_SMTPPASSWORD));
        // Integer.parseInt throws NumberFormatException for text like "25a" or an empty value; the
        // settings applied before this point are then already changed while the later ones keep
        // their old values.
        setMail_smtpPort(Integer.parseInt(p.getProperty(CONFIG_KEY_MAIL_SMTPPORT, String.valueOf(CONFIG_VALUE_MAIL_SMTPPORT))));
        setMail_ssl(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_MAIL_SSL, String.valueOf(CONFIG_VALUE_MAIL_SSL))));
        setMail_tlsEnabled(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_MAIL_TLSENABLED, String.valueOf(CONFIG_VALUE_MAIL_TLSENABLED))));
        setMail_tlsRequired(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_MAIL_TLSREQUIRED, String.valueOf(CONFIG_VALUE_MAIL_TLSREQUIRED))));
        setToAddress(p.getProperty(CONFIG_KEY_MAIL_TOADDRESS));
        setCcMailAddress(p.getProperty(CONFIG_KEY_MAIL_CCADDRESS));
        setBccMailAddress(p.getProperty(CONFIG_KEY_MAIL_BCCADDRESS));
        setReplyMailAddress(p.getProperty(CONFIG_KEY_MAIL_REPLYADDRESS));
        setMailSubject(p.getProperty(CONFIG_KEY_MAIL_SUBJECT, CONFIG_VALUE_MAIL_SUBJECT));
        setAttachFiles(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_MAIL_ATTACH_FILES, String.valueOf(CONFIG_VALUE_MAIL_ATTACH_FILES))));
        // Parsed the same way as the port, with the same exception and the same partly applied
        // state when the value is not a number.
        setMaxAttachmentSizeInMB(Integer.parseInt(p.getProperty(CONFIG_KEY_MAIL_MAX_ATTACHMENT_SIZE, String.valueOf(CONFIG_VALUE_MAIL_MAX_ATTACHMENT_SIZE))));
        setClientId(p.getProperty(CONFIG_KEY_O365CC_CLIENT_ID));
        // Unlike the other nullable fields, the current secret is kept rather than cleared when
        // this key is absent, because setClientSecret is skipped.
        String client_secret_enc = p.getProperty(CONFIG_KEY_O365CC_CLIENT_SECRET_ENC);
        if(client_secret_enc != null) {
            setClientSecret(Crypter.decrypt(client_secret_enc));
        }
        setTenantId(p.getProperty(CONFIG_KEY_O365CC_TENANT_ID));
        // With these fallbacks, scope and Graph URL are never null after a load, whatever mode was
        // read.
        setScope(p.getProperty(CONFIG_KEY_O365CC_SCOPE, CONFIG_VALUE_O365CC_SCOPE));
        setGraphUrl(p.getProperty(CONFIG_KEY_O365CC_URL_GRAPH, CONFIG_VALUE_O365CC_URL_GRAPH));

    }

    /**
     * Writes each field under the key loadFromProperties reads it from; booleans and ints go
     * through String.valueOf, so a port of 587 is stored as "587". How a null value is stored is
     * left to PropertyHelper.setProperty.
     */
    public void saveToProperties(Properties p) {
        PropertyHelper.setProperty(p, CONFIG_KEY_MODE, getMode());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SENDMAIL, String.valueOf(isSendMail()));
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_FROMADDRESS, getMail_fromAddress());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_FROMNAME, getMail_fromName());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SMTPHOST, getMail_smtpHost());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SMTPAUTH, String.valueOf(isMail_smtpAuth()));
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SMTPUSER, getMail_smtpUser());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SMTPPASSWORD, getMail_smtpPassword());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SMTPPORT, String.valueOf(getMail_smtpPort()));
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SSL, String.valueOf(isMail_ssl()));
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_TLSENABLED, String.valueOf(isMail_tlsEnabled()));
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_TLSREQUIRED, String.valueOf(isMail_tlsRequired()));
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_TOADDRESS, getToAddress());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_CCADDRESS, getCcMailAddress());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_BCCADDRESS, getBccMailAddress());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_REPLYADDRESS, getReplyMailAddress());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_SUBJECT, getMailSubject());
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_ATTACH_FILES, String.valueOf(isAttachFiles()));
        PropertyHelper.setProperty(p, CONFIG_KEY_MAIL_MAX_ATTACHMENT_SIZE, String.valueOf(getMaxAttachmentSizeInMB()));
        PropertyHelper.setProperty(p, CONFIG_KEY_O365CC_CLIENT_ID, getClientId());
        // pwd_enc stays null when no secret is set, and that null is still handed to
        // PropertyHelper under the encrypted key.
        String pwd_enc = null;
        if(getClientSecret() != null) {
            pwd_enc = Crypter.encrypt(getClientSecret());
        }
        PropertyHelper.setProperty(p, CONFIG_KEY_O365CC_CLIENT_SECRET_ENC, pwd_enc);
        PropertyHelper.setProperty(p, CONFIG_KEY_O365CC_SCOPE, getScope());
        PropertyHelper.setProperty(p, CONFIG_KEY_O365CC_TENANT_ID, getTenantId());
        PropertyHelper.setProperty(p, CONFIG_KEY_O365CC_URL_GRAPH, getGraphUrl());
    }

    /**
     * Registered listeners receive the events of every setter, including those called from
     * setValues and loadFromProperties.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Returns an instance with the same values and no listeners; all fields are Strings or
     * primitives, so a later setter call on either object leaves the other unchanged.
     */
    public MailerConfig createClone() {
        MailerConfig o = new MailerConfig();
        o.setValues(this);
        return o;
    }
}

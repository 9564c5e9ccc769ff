/*
 * Holds the settings of one SMTP server as bound properties: each setter assigns a field and
 * reports the old and new value through the inherited changeSupport. loadFromProperties fills the
 * fields from a java.util.Properties map, using the class defaults for missing keys and decrypting
 * the stored password. saveCustomProperties writes the fields back, with the password encrypted.
 * setValues copies all settings from another instance, and createClone builds on it.
 * generateDetailsText turns the current values into a localized multi-line summary.
 */
package de.bririvan.com_manager.bo.modules.smtp;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.util.Properties;

public final class SMTPServerConfig extends AbstractServerConfig {

	/**
	 * These keys are used both when reading in loadFromProperties and when writing in
	 * saveCustomProperties, so renaming one orphans values already saved under the old key.
	 */
	public static final String CONFIG_KEY_SMTP_FROMADDRESS = "smtp.fromaddress";
	public static final String CONFIG_KEY_SMTP_FROMNAME = "smtp.fromname";
	public static final String CONFIG_KEY_SMTP_SMTPHOST = "smtp.smtphost";
	public static final String CONFIG_KEY_SMTP_SMTPAUTH = "smtp.smtpauth";
	public static final String CONFIG_KEY_SMTP_SMTPOAUTH_AC = "smtp.smtpoauth_ac";
	public static final String CONFIG_KEY_SMTP_SMTPOAUTH_AC_ID = "smtp.smtpoauth_ac.id";
	public static final String CONFIG_KEY_SMTP_SMTPUSER = "smtp.smtpuser";
	/**
	 * The plain-text password key is only read, as a fallback; saving always writes the encrypted
	 * key instead.
	 */
	public static final String CONFIG_KEY_SMTP_SMTPPASSWORD = "smtp.smtppassword";
	public static final String CONFIG_KEY_SMTP_SMTPPASSWORD_ENC = "smtp.smtppassword_enc";
	public static final String CONFIG_KEY_SMTP_SMTPPORT = "smtp.smtpport";
	public static final String CONFIG_KEY_SMTP_SSL = "smtp.ssl";
	public static final String CONFIG_KEY_SMTP_TLSENABLED = "smtp.tlsenabled";
	public static final String CONFIG_KEY_SMTP_TLSREQUIRED = "smtp.tlsrequired";

	/**
	 * These defaults are applied by the constructor and also serve as fallback strings in
	 * loadFromProperties, so a missing key and a fresh object agree.
	 */
	public static final boolean CONFIG_VALUE_SMTP_SMTPAUTH = false;
	public static final boolean CONFIG_VALUE_SMTP_SMTPOAUTH_AC = false;
	public static final int CONFIG_VALUE_SMTP_SMTPPORT = 25;
	public static final boolean CONFIG_VALUE_SMTP_SSL = false;
	public static final boolean CONFIG_VALUE_SMTP_TLSENABLED = false;
	public static final boolean CONFIG_VALUE_SMTP_TLSREQUIRED = false;

	private String smtp_fromAddress;
	private String smtp_fromName;
	private String smtp_smtpHost;
	private boolean smtp_smtpAuth;
	private boolean smtp_smtpOAuth_AC;
	/**
	 * Boxed so that null can mean no id; null is produced when the property is missing or empty.
	 */
	private Long smtp_smtpOAuth_AC_id;
	private String smtp_smtpUser;
	private String smtp_smtpPassword;
	private int smtp_smtpPort;
	private boolean smtp_ssl;
	private boolean smtp_tlsEnabled;
	private boolean smtp_tlsRequired;

	/**
	 * Only the flags and port get defaults here; the string fields and the id stay null until set.
	 */
	public SMTPServerConfig(long modTime, String serverId) {
		super(modTime, serverId);

		setSmtp_smtpAuth(CONFIG_VALUE_SMTP_SMTPAUTH);
		setSmtp_smtpPort(CONFIG_VALUE_SMTP_SMTPPORT);
		setSmtp_ssl(CONFIG_VALUE_SMTP_SSL);
		setSmtp_tlsEnabled(CONFIG_VALUE_SMTP_TLSENABLED);
		setSmtp_tlsRequired(CONFIG_VALUE_SMTP_TLSREQUIRED);
	}

	public String getSmtp_fromAddress() {
		return smtp_fromAddress;
	}

	public String getSmtp_fromName() {
		return smtp_fromName;
	}

	public boolean isSmtp_smtpAuth() {
		return smtp_smtpAuth;
	}

	public boolean isSmtp_smtpOAuth_AC() {
		return smtp_smtpOAuth_AC;
	}

	public Long getSmtp_smtpOAuth_AC_id() {
		return smtp_smtpOAuth_AC_id;
	}

	public String getSmtp_smtpUser() {
		return smtp_smtpUser;
	}

	public String getSmtp_smtpPassword() {
		return smtp_smtpPassword;
	}

	public int getSmtp_smtpPort() {
		return smtp_smtpPort;
	}

	public boolean isSmtp_ssl() {
		return smtp_ssl;
	}

	public boolean isSmtp_tlsEnabled() {
		return smtp_tlsEnabled;
	}

	public boolean isSmtp_tlsRequired() {
		return smtp_tlsRequired;
	}

	public String getSmtp_smtpHost() {
		return smtp_smtpHost;
	}

	public void setSmtp_fromAddress(String smtp_fromAddress) {
		// Java evaluates arguments left to right, so the old value is read before the assignment
		// in the third argument stores the new one. The address is trimmed, so " a@b " is stored
		// as "a@b"; null passes through unchanged.
		changeSupport.firePropertyChange("smtp_fromAddress", this.smtp_fromAddress, this.smtp_fromAddress = smtp_fromAddress==null?smtp_fromAddress:smtp_fromAddress.trim());
	}

	public void setSmtp_fromName(String smtp_fromName) {
		// Unlike the address, the name is stored untrimmed.
		changeSupport.firePropertyChange("smtp_fromName", this.smtp_fromName, this.smtp_fromName = smtp_fromName);
	}

	public void setSmtp_smtpHost(String smtp_smtpHost) {
		changeSupport.firePropertyChange("smtp_smtpHost", this.smtp_smtpHost, this.smtp_smtpHost = smtp_smtpHost);
	}

	public void setSmtp_smtpAuth(boolean smtp_smtpAuth) {
		changeSupport.firePropertyChange("smtp_smtpAuth", this.smtp_smtpAuth, this.smtp_smtpAuth = smtp_smtpAuth);
	}

	public void setSmtp_smtpOAuth_AC(boolean smtp_smtpOAuth_AC) {
		changeSupport.firePropertyChange("smtp_smtpOAuth_AC", this.smtp_smtpOAuth_AC, this.smtp_smtpOAuth_AC = smtp_smtpOAuth_AC);
	}

	public void setSmtp_smtpOAuth_AC_id(Long smtp_smtpOAuth_AC_id) {
		changeSupport.firePropertyChange("smtp_smtpOAuth_AC_id", this.smtp_smtpOAuth_AC_id, this.smtp_smtpOAuth_AC_id = smtp_smtpOAuth_AC_id);
	}

	public void setSmtp_smtpUser(String smtp_smtpUser) {
		changeSupport.firePropertyChange("smtp_smtpUser", this.smtp_smtpUser, this.smtp_smtpUser = smtp_smtpUser);
	}

	public void setSmtp_smtpPassword(String smtp_smtpPassword) {
		changeSupport.firePropertyChange("smtp_smtpPassword", this.smtp_smtpPassword, this.smtp_smtpPassword = smtp_smtpPassword);
	}

	public void setSmtp_smtpPort(int smtp_smtpPort) {
		// The int values are autoboxed for the event; the same old-then-assign order as the other
		// setters applies.
		changeSupport.firePropertyChange("smtp_smtpPort", this.smtp_smtpPort, this.smtp_smtpPort = smtp_smtpPort);
	}

	public void setSmtp_ssl(boolean smtp_ssl) {
		changeSupport.firePropertyChange("smtp_ssl", this.smtp_ssl, this.smtp_ssl = smtp_ssl);
	}

	public void setSmtp_tlsEnabled(boolean smtp_tlsEnabled) {
		changeSupport.firePropertyChange("smtp_tlsEnabled", this.smtp_tlsEnabled, this.smtp_tlsEnabled = smtp_tlsEnabled);
	}

	public void setSmtp_tlsRequired(boolean smtp_tlsRequired) {
		changeSupport.firePropertyChange("smtp_tlsRequired", this.smtp_tlsRequired, this.smtp_tlsRequired = smtp_tlsRequired);
	}

	@Override
	public String generateDetailsText() {
		// The yes and no labels are looked up once and reused for every boolean line below.
		String valYes = getDetailFromBundle("value.yes");
		String valNo = getDetailFromBundle("value.no");

		// Null strings print as empty text after their label. The password and the OAuth fields
		// are left out of the summary.
		return getDetailFromBundle("fromAddress") + (smtp_fromAddress == null ? "" : smtp_fromAddress) + "\n"
		+ getDetailFromBundle("fromName") + (smtp_fromName == null ? "" : smtp_fromName) + "\n"
		+ getDetailFromBundle("host") + (smtp_smtpHost == null ? "" : smtp_smtpHost) + "\n"
		+ getDetailFromBundle("auth") + (smtp_smtpAuth ? valYes : valNo) + "\n"
		+ getDetailFromBundle("user") + (smtp_smtpUser == null ? "" : smtp_smtpUser) + "\n"
		+ getDetailFromBundle("port") + smtp_smtpPort + "\n"
		+ getDetailFromBundle("ssl") + (smtp_ssl ? valYes : valNo) + "\n"
		+ getDetailFromBundle("tlsEnabled") + (smtp_tlsEnabled ? valYes : valNo) + "\n"
		+ getDetailFromBundle("tlsRequired") + (smtp_tlsRequired ? valYes : valNo);
	}
	
	protected String getDetailFromBundle(String key) {
		// For example, the key "host" becomes "SMTPServerConfig.details.host.text".
		return BundleUtilComConfig.getString("SMTPServerConfig.details." + key + ".text");
	}

	@Override
	public void setValues(AbstractServerConfig source) {
		// A source of any other type, including null, is ignored without changing this object or
		// firing events.
		if (!(source instanceof SMTPServerConfig)) {
			return;
		}
		
		SMTPServerConfig src = (SMTPServerConfig) source;
		// The modification time is copied as well, not just the SMTP fields.
		setModTime(src.getModTime());
		setSmtp_fromAddress(src.getSmtp_fromAddress());
		setSmtp_fromName(src.getSmtp_fromName());
		setSmtp_smtpHost(src.getSmtp_smtpHost());
		setSmtp_smtpAuth(src.isSmtp_smtpAuth());
		setSmtp_smtpOAuth_AC(src.isSmtp_smtpOAuth_AC());
		setSmtp_smtpOAuth_AC_id(src.getSmtp_smtpOAuth_AC_id());
		setSmtp_smtpUser(src.getSmtp_smtpUser());
		setSmtp_smtpPassword(src.getSmtp_smtpPassword());
		setSmtp_smtpPort(src.getSmtp_smtpPort());
		setSmtp_ssl(src.isSmtp_ssl());
		setSmtp_tlsEnabled(src.isSmtp_tlsEnabled());
		setSmtp_tlsRequired(src.isSmtp_tlsRequired());
	}

	@Override
	public void loadFromProperties(Properties p) {
		setSmtp_fromAddress(p.getProperty(CONFIG_KEY_SMTP_FROMADDRESS));
		setSmtp_fromName(p.getProperty(CONFIG_KEY_SMTP_FROMNAME));
		setSmtp_smtpHost(p.getProperty(CONFIG_KEY_SMTP_SMTPHOST));
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other present
		// value, such as "yes", yields false instead of the default.
		setSmtp_smtpAuth(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_SMTP_SMTPAUTH, "" + CONFIG_VALUE_SMTP_SMTPAUTH)));
		setSmtp_smtpOAuth_AC(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_SMTP_SMTPOAUTH_AC, "" + CONFIG_VALUE_SMTP_SMTPOAUTH_AC)));
		String oauth_id = p.getProperty(CONFIG_KEY_SMTP_SMTPOAUTH_AC_ID);
		// A missing or empty value becomes null; non-numeric text makes Long.valueOf throw
		// NumberFormatException.
		setSmtp_smtpOAuth_AC_id(oauth_id == null || oauth_id.isEmpty() ? null : Long.valueOf(oauth_id));
		
		setSmtp_smtpUser(p.getProperty(CONFIG_KEY_SMTP_SMTPUSER));
		String password_enc = p.getProperty(CONFIG_KEY_SMTP_SMTPPASSWORD_ENC);
		// When both keys are present, the encrypted one wins and the plain-text one is ignored.
		if (password_enc != null) {
			setSmtp_smtpPassword(Crypter.decrypt(password_enc));
		} else {
			setSmtp_smtpPassword(p.getProperty(CONFIG_KEY_SMTP_SMTPPASSWORD));
		}
		// A missing key yields 25, but a present non-numeric value such as "abc" makes
		// Integer.parseInt throw NumberFormatException, leaving the later fields unchanged.
		setSmtp_smtpPort(Integer.parseInt(p.getProperty(CONFIG_KEY_SMTP_SMTPPORT, "" + CONFIG_VALUE_SMTP_SMTPPORT)));
		setSmtp_ssl(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_SMTP_SSL, "" + CONFIG_VALUE_SMTP_SSL)));
		setSmtp_tlsEnabled(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_SMTP_TLSENABLED, "" + CONFIG_VALUE_SMTP_TLSENABLED)));
		setSmtp_tlsRequired(Boolean.parseBoolean(p.getProperty(CONFIG_KEY_SMTP_TLSREQUIRED, "" + CONFIG_VALUE_SMTP_TLSREQUIRED)));
	}

	@Override
	public String getServerType() {
		// Fixed type label for this kind of server configuration.
		return "SMTP";
	}

	@Override
	protected void saveCustomProperties(Properties p) {
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_FROMADDRESS, getSmtp_fromAddress());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_FROMNAME, getSmtp_fromName());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SMTPHOST, getSmtp_smtpHost());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SMTPAUTH, "" + isSmtp_smtpAuth());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SMTPOAUTH_AC, "" + isSmtp_smtpOAuth_AC());
		// A null id is handed to PropertyHelper as null instead of the text "null", which
		// loadFromProperties could not parse.
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SMTPOAUTH_AC_ID, getSmtp_smtpOAuth_AC_id() == null ? null : "" + getSmtp_smtpOAuth_AC_id());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SMTPUSER, getSmtp_smtpUser());

		// Stays null when there is no password, so the encrypted key is given null. The plain-text
		// key from loadFromProperties is never written here.
		String pwd_enc = null;
		if (getSmtp_smtpPassword() != null) {
			pwd_enc = Crypter.encrypt(getSmtp_smtpPassword());
		}
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SMTPPASSWORD_ENC, pwd_enc);
		// The port and flags are written as text with string concatenation, so loadFromProperties
		// can parse them back, for example 25 as "25" and true as "true".
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SMTPPORT, "" + getSmtp_smtpPort());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_SSL, "" + isSmtp_ssl());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_TLSENABLED, "" + isSmtp_tlsEnabled());
		PropertyHelper.setProperty(p, CONFIG_KEY_SMTP_TLSREQUIRED, "" + isSmtp_tlsRequired());
	}
	
	@Override
	public AbstractServerConfig createClone() {
		// The current time given here is overwritten by setValues, which copies the source's
		// modification time, so the clone ends up with the same modTime as this object.
		SMTPServerConfig o = new SMTPServerConfig(System.currentTimeMillis(), getServerId());
		o.setValues(this);
		return o;
	}
}

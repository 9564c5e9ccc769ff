package de.bririvan.com_manager.bo.modules.sftp;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_manager.bo.JumpHostConfig;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * SFTP connection and transfer settings of a communication module. They are stored in Properties
 * under the sftp.* keys plus the jump host config's own keys, and every setter reports changes
 * through the inherited change support.
 */
public class SFTPModuleConfig extends AbstractModuleConfig {

	// sftp values
	/**
	 * Constant for no proxy
	 */
	public static final String CONFIG_VALUE_SFTP_NO_PROXY = "<NONE>";

	public static final String CONFIG_KEY_SFTP_HOST = "sftp.host";
	public static final String CONFIG_KEY_SFTP_PORT = "sftp.port";
	public static final String CONFIG_KEY_SFTP_USER = "sftp.user";
	/**
	 * This key is read only as a fallback. Saving writes the encrypted key instead.
	 */
	public static final String CONFIG_KEY_SFTP_PASSWORD = "sftp.password"; // unencrypted, only read
	public static final String CONFIG_KEY_SFTP_PRVKEY = "sftp.prvkey";
	public static final String CONFIG_KEY_SFTP_PASSPHRASE = "sftp.passphrase";
	public static final String CONFIG_KEY_SFTP_PASSWORD_ENC = "sftp.password_enc";
	public static final String CONFIG_KEY_SFTP_DIRECTORY = "sftp.directory";
	public static final String CONFIG_KEY_SFTP_TIMEOUT = "sftp.timeout";
	public static final String CONFIG_KEY_SFTP_PROXY_ID = "sftp.proxyID";
	public static final String CONFIG_KEY_SFTP_UPLOADEXTENSION = "sftp.uploadExtension";
	public static final String CONFIG_KEY_SFTP_CHANGEEXTENSION = "sftp.changeExtension";
	public static final String CONFIG_KEY_SFTP_MOVEDIR = "sftp.moveDir";
	public static final String CONFIG_KEY_SFTP_DOWNLOAD_DIR = "sftp.downloadDir";
	public static final String CONFIG_KEY_SFTP_EXTENDED_LOGGING = "sftp.extendedLogging";
	
	public static final String CONFIG_KEY_PREFER_OLD_CRYPTO_ALGORITHMS = "sftp.preferOldCryptoAlgorithms";
	public static final String CONFIG_KEY_SUPPORT_KEYBOARD_INTERACTIVE = "sftp.supportKeyboardInteractive";
	
	/**
	 * Default timeout
	 */
	public static final int CONFIG_VALUE_SFTP_TIMEOUT = 30000;

	
	/**
	 * Default SFTP port
	 */
	public static final int CONFIG_VALUE_SFTP_PORT = 22;

	private String sftp_host;
	private int sftp_port;
	private String sftp_user;
	
	/**
	 * The password to be used for login.
	 */
	private String sftp_password; 
	
	/**
	 * The private key to be used for login.
	 */
	private String sftp_prvkey;
	
	/**
	 * The passphrase for the private key file.
	 */
	private String sftp_passphrase;
	private String sftp_directory;
	private int timeout;
	
	/**
	 * This property holds the ID of the proxy to be used
	 * to establish a connection.
	 */
	private String proxyID;
	
	private String sftp_uploadExtension;
	private String sftp_changeExtension;
	private String sftp_moveDir;
	private String sftp_downloadDir;
	
	/**
	 * This property holds the config for a jumphost.
	 */
	private final JumpHostConfig jumphost_config;
	
	
	/**
	 * Extended logging
	 */
	private boolean sftp_extendedLogging = false;

	/**
	 * Whether to prefer "old" crypto algorithms (AES-CBC, SHA)
	 * over new ones (AES-CTR, GCM, SHA256)
	 */
	private boolean preferOldCryptoAlgorithms;
	
	
	/**
	 * Whether keyboard-interactive is supported for authentication.
	 */
	private boolean supportKeyboardInteractive = false;
	
	
	/**
	 * Constructor
	 * @param modTime Modification time
	 */
	public SFTPModuleConfig(long modTime) {
		super(modTime);
		
		// Created once and never replaced. Copying and loading fill this same instance through its
		// load method, so listeners holding a reference to it stay valid.
		this.jumphost_config = new JumpHostConfig();
		
		// These setters are final because they run during construction, so a subclass override
		// never sees a partly built object. Each call also fires a change event, from the default
		// field values to these defaults.
		this.setSftp_port(CONFIG_VALUE_SFTP_PORT);
		this.setTimeout(CONFIG_VALUE_SFTP_TIMEOUT);
		this.setProxyID(CONFIG_VALUE_SFTP_NO_PROXY);
	}

	public String getSftp_host() {
		return sftp_host;
	}

	public int getSftp_port() {
		return sftp_port;
	}

	public String getSftp_user() {
		return sftp_user;
	}

	/**
	 * Gets the password to be used for login.
	 * @return Returns the password.
	 */
	public String getSftp_password() {
		return sftp_password;
	}
	
	/**
	 * Gets the private key to be used for login.
	 * @return The private key to be used.
	 */
	public String getSftp_prvkey() {
		return sftp_prvkey;
	}

	/**
	 * Gets the passphrase for the private key.
	 * @return The passphrase
	 */
	public String getSftp_passphrase() {
		return sftp_passphrase;
	}
	
	public String getSftp_directory() {
		return sftp_directory;
	}

	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * Gets the ID of the proxy to be used to establish
	 * the connection.
	 * @return The id of the proxy
	 */
	public String getProxyID() {
		return this.proxyID;
	}

	/**
	 * Determines whether to send <code>SSH_MSG_USERAUTH_INFO_REQUEST</code>.
	 * (This is used for password and passphrase authentication via keyboard-interactive).
	 * @return Whether to send <code>SSH_MSG_USERAUTH_INFO_REQUEST</code>
	 */
	public boolean isSupportKeyboardInteractive() {
		return this.supportKeyboardInteractive;
	}
	
	
	

	
	public void setSftp_host(String sftp_host) {
		String oldValue = this.sftp_host;
		this.sftp_host = sftp_host;
		// Event names are the field names, not the sftp.* property keys. PropertyChangeSupport
		// sends no event when old and new values are equal and non-null.
		this.changeSupport.firePropertyChange("sftp_host", oldValue, sftp_host);
	}

	public final void setSftp_port(int sftp_port) {
		int oldValue = this.sftp_port;
		this.sftp_port = sftp_port;
		this.changeSupport.firePropertyChange("sftp_port", oldValue, sftp_port);
	}

	public void setSftp_user(String sftp_user) {
		String oldValue = this.sftp_user;
		this.sftp_user = sftp_user;
		this.changeSupport.firePropertyChange("sftp_user", oldValue, sftp_user);
	}
	
	public void setSftp_password(String newValue) {
		String oldValue = this.sftp_password;
		this.sftp_password = newValue;
		this.changeSupport.firePropertyChange("sftp_password", oldValue, newValue);
	}
	
	public void setSftp_prvkey(String newValue) {
		String oldValue = this.sftp_prvkey;
		this.sftp_prvkey = newValue;
		this.changeSupport.firePropertyChange("sftp_prvkey", oldValue, newValue);
	}
	
	public void setSftp_passphrase(String newValue) {
		String oldValue = this.sftp_passphrase;
		this.sftp_passphrase = newValue;
		this.changeSupport.firePropertyChange("sftp_passphrase", oldValue, newValue);
	}


	public void setSftp_directory(String sftp_directory) {
		String oldValue = this.sftp_directory;
		this.sftp_directory = sftp_directory;
		this.changeSupport.firePropertyChange("sftp_directory", oldValue, sftp_directory);
	}

	public final void setTimeout(int timeout) {
		int oldValue = this.timeout;
		this.timeout = timeout;
		this.changeSupport.firePropertyChange("timeout", oldValue, timeout);
	}
	
	/**
	 * Sets the ID of the proxy to be used to establish a connection.
	 * @param newValue The id of the proxy to be used
	 */
	public final void setProxyID(String newValue) {
		String oldValue = this.proxyID;
		this.proxyID = newValue;
		this.changeSupport.firePropertyChange("proxyID", oldValue, newValue);
	}

	public String getSftp_uploadExtension() {
		return sftp_uploadExtension;
	}

	public void setSftp_uploadExtension(String sftp_uploadExtension) {
		String oldValue = this.sftp_uploadExtension;
		this.sftp_uploadExtension = sftp_uploadExtension;
		this.changeSupport.firePropertyChange("sftp_uploadExtension", oldValue, sftp_uploadExtension);
	}

	public String getSftp_changeExtension() {
		return sftp_changeExtension;
	}

	public void setSftp_changeExtension(String sftp_changeExtension) {
		String oldValue = this.sftp_changeExtension;
		this.sftp_changeExtension = sftp_changeExtension;
		this.changeSupport.firePropertyChange("sftp_changeExtension", oldValue, sftp_changeExtension);
	}

	public String getSftp_moveDir() {
		return sftp_moveDir;
	}

	public void setSftp_moveDir(String sftp_moveDir) {
		String oldValue = this.sftp_moveDir;
		this.sftp_moveDir = sftp_moveDir;
		this.changeSupport.firePropertyChange("sftp_moveDir", oldValue, sftp_moveDir);
	}

	public String getSftp_downloadDir() {
		return sftp_downloadDir;
	}

	public void setSftp_downloadDir(String sftp_downloadDir) {
		String oldValue = this.sftp_downloadDir;
		this.sftp_downloadDir = sftp_downloadDir;
		this.changeSupport.firePropertyChange("sftp_downloadDir", oldValue, sftp_downloadDir);
	}

	public JumpHostConfig getJumphost_config() {
		return jumphost_config;
	}

	public boolean isSftp_extendedLogging() {
		return sftp_extendedLogging;
	}

	public void setSftp_extendedLogging(boolean sftp_extendedLogging) {
		boolean oldValue = this.sftp_extendedLogging;
		this.sftp_extendedLogging = sftp_extendedLogging;
		this.changeSupport.firePropertyChange("sftp_extendedLogging", oldValue, sftp_extendedLogging);
	}

	
	/**
	 * Determines whether to prefer "old" crypto algorithms (AES-CBC, SHA)
	 * over new ones (AES-CTR, GCM, SHA256)
	 * @return <code>true</code> if "old" algorithms are used / preferred
	 */
	public boolean isPreferOldCryptoAlgorithms() {
		return this.preferOldCryptoAlgorithms;
	}
	
	/**
	 * Sets whether to prefer "old" crypto algorithms (AES-CBC, SHA)
	 * over new ones (AES-CTR, GCM, SHA256)
	 * @param newValue <code>true</code> if "old" algorithms are used / preferred
	 */
	public final void setPreferOldCryptoAlgorithms(boolean newValue) {
		boolean oldValue = this.preferOldCryptoAlgorithms;
		this.preferOldCryptoAlgorithms = newValue;
		this.changeSupport.firePropertyChange("preferOldCryptoAlgorithms", oldValue, newValue);
	}

	/**
	 * Sets whether <code>SSH_MSG_USERAUTH_INFO_REQUEST</code> may be sent.
	 * (This is used for password and passphrase authentication via keyboard-interactive).
	 * @param newValue <code>true</code> if <code>SSH_MSG_USERAUTH_INFO_REQUEST</code> will be sent.
	 */
	public void setSupportKeyboardInteractive(boolean newValue) {
		boolean oldValue = this.supportKeyboardInteractive;
		this.supportKeyboardInteractive = newValue;
		this.changeSupport.firePropertyChange("supportKeyboardInteractive", oldValue, newValue);
	}
	
	
	
	@Override
	public String generateDetailsText() {
		// Download modules list only the download directory. All other modules list upload
		// extension, change extension and move directory instead. Null fields print as empty text.
		// Password, private key, passphrase and timeout are never shown.
		return 
		getDetailFromBundle("host") + 
		(sftp_host == null ? "" : sftp_host) + "\n" +
		getDetailFromBundle("port") + sftp_port + "\n" +
		getDetailFromBundle("user") + 
		(sftp_user == null ? "" : sftp_user) + "\n" +
		getDetailFromBundle("directory") +
		(sftp_directory == null ? "" : sftp_directory) + "\n" +
		getDetailFromBundle("proxy") + 
		(this.proxyID == null ? "" : proxyID) + "\n" +
		(isDownloadModule() ? "" :
		getDetailFromBundle("uploadExtension") +
		(this.sftp_uploadExtension == null ? "" : sftp_uploadExtension) + "\n") +
		(isDownloadModule() ? "" :
		getDetailFromBundle("changeExtension") +
		(this.sftp_changeExtension == null ? "" : sftp_changeExtension) + "\n") +
		(isDownloadModule() ? "" :
		getDetailFromBundle("moveDir") +
		(this.sftp_moveDir == null ? "" : sftp_moveDir)
		) +
		(isDownloadModule() ?
				getDetailFromBundle("downloadDir") + (this.sftp_downloadDir == null ? "" : sftp_downloadDir) : ""
		)
		;
	}
	
	
	/**
	 * Returns a part of the details text extracted from
	 * resource bundle.
	 * 
	 * @param key	key to be read from resource bundle
	 * @return	The text from the key in the bundle
	 */
	protected String getDetailFromBundle(String key) {
		// For example, the key "host" reads the bundle entry "SFTPModuleConfig.details.host.text".
		return BundleUtilComConfig.getString("SFTPModuleConfig.details." + key + ".text");
	}

	
	
	


	@Override
	protected void setCustomValues(AbstractModuleConfig source) {

		// A source of any other module type is silently ignored, leaving every SFTP value
		// unchanged.
		if(!(source instanceof SFTPModuleConfig)) {
			return;
		}
		SFTPModuleConfig src = (SFTPModuleConfig)source;
		
		this.setSftp_host(src.getSftp_host());
		this.setSftp_port(src.getSftp_port());
		this.setSftp_user(src.getSftp_user());
		this.setSftp_password(src.getSftp_password());
		this.setSftp_prvkey(src.getSftp_prvkey());
		this.setSftp_passphrase(src.getSftp_passphrase());
		this.setSftp_directory(src.getSftp_directory());
		this.setTimeout(src.getTimeout());
		this.setProxyID(src.getProxyID());
		this.setSftp_uploadExtension(src.getSftp_uploadExtension());
		this.setSftp_changeExtension(src.getSftp_changeExtension());
		this.setSftp_moveDir(src.getSftp_moveDir());
		this.setSftp_downloadDir(src.getSftp_downloadDir());
		this.setSftp_extendedLogging(src.isSftp_extendedLogging());
		this.setPreferOldCryptoAlgorithms(src.isPreferOldCryptoAlgorithms());
		this.setSupportKeyboardInteractive(src.isSupportKeyboardInteractive());
		// Copies into this object's own jump host config instead of sharing the source's instance.
		this.getJumphost_config().load(src.getJumphost_config());
	}





	@Override
	protected void loadCustomProperties(Properties properties) {

		this.setSftp_host(properties.getProperty(CONFIG_KEY_SFTP_HOST));
		// The default applies only when the key is absent. An empty or non-numeric value makes
		// parseInt throw NumberFormatException, and the load stops at this point.
		this.setSftp_port(Integer.parseInt(properties.getProperty(CONFIG_KEY_SFTP_PORT, "" + CONFIG_VALUE_SFTP_PORT)));
		this.setSftp_user(properties.getProperty(CONFIG_KEY_SFTP_USER));
		
		// Check for encrypted password first.
		String password_enc = properties.getProperty(CONFIG_KEY_SFTP_PASSWORD_ENC);
		// The encrypted key wins whenever it is present; the plain sftp.password key is read only
		// when no encrypted value exists, even if both keys are set.
		if(password_enc != null) {
			this.setSftp_password(Crypter.decrypt(password_enc));
		}else {
			this.setSftp_password(properties.getProperty(CONFIG_KEY_SFTP_PASSWORD));
		}
		

		this.setSftp_prvkey(properties.getProperty(CONFIG_KEY_SFTP_PRVKEY));
		this.setSftp_passphrase(properties.getProperty(CONFIG_KEY_SFTP_PASSPHRASE));
		this.setSftp_directory(properties.getProperty(CONFIG_KEY_SFTP_DIRECTORY));
		
		// Same parsing rule as the port: a missing key gives 30000, and a malformed value throws
		// NumberFormatException.
		this.setTimeout(Integer.parseInt(properties.getProperty(CONFIG_KEY_SFTP_TIMEOUT, "" + CONFIG_VALUE_SFTP_TIMEOUT)));
		this.setProxyID(properties.getProperty(CONFIG_KEY_SFTP_PROXY_ID, CONFIG_VALUE_SFTP_NO_PROXY));
		this.setSftp_uploadExtension(properties.getProperty(CONFIG_KEY_SFTP_UPLOADEXTENSION));
		this.setSftp_changeExtension(properties.getProperty(CONFIG_KEY_SFTP_CHANGEEXTENSION));
		this.setSftp_moveDir(properties.getProperty(CONFIG_KEY_SFTP_MOVEDIR));
		this.setSftp_downloadDir(properties.getProperty(CONFIG_KEY_SFTP_DOWNLOAD_DIR));
		// Concatenating with "" turns a missing key into "null", which is not "true". So an absent
		// or unrecognised value switches extended logging off instead of throwing.
		this.setSftp_extendedLogging((""+properties.getProperty(CONFIG_KEY_SFTP_EXTENDED_LOGGING)).equalsIgnoreCase("true"));
		// Unlike the field's Java default of false, a missing key here means true. Any stored
		// value other than "true" (any case) means false.
		this.setPreferOldCryptoAlgorithms((""+properties.getProperty(CONFIG_KEY_PREFER_OLD_CRYPTO_ALGORITHMS, "true")).equalsIgnoreCase("true"));
		this.setSupportKeyboardInteractive((""+properties.getProperty(CONFIG_KEY_SUPPORT_KEYBOARD_INTERACTIVE, "false")).equalsIgnoreCase("true"));
		this.getJumphost_config().load(properties);
	}
	


	@Override
	protected void saveCustomProperties(Properties properties) {

		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_HOST, getSftp_host());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_PORT, ""+getSftp_port());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_USER, getSftp_user());
		
		String pwd_enc = null;
		if(getSftp_password() != null) {
			pwd_enc = Crypter.encrypt(getSftp_password());
		}
		// The password is only ever saved in encrypted form under sftp.password_enc, and the plain
		// sftp.password key is never written. So after a save and reload, the value comes back
		// through the encrypted branch of loadCustomProperties.
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_PASSWORD_ENC, pwd_enc);
		

		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_PRVKEY, getSftp_prvkey());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_PASSPHRASE, getSftp_passphrase());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_DIRECTORY, getSftp_directory());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_TIMEOUT, "" + getTimeout());
		// Null and the "<NONE>" marker (any letter case) both remove the key rather than storing
		// it. On load, a missing key falls back to "<NONE>", so the two round-trip to the same
		// state.
		if(getProxyID() == null || getProxyID().equalsIgnoreCase(CONFIG_VALUE_SFTP_NO_PROXY)) {
			properties.remove(CONFIG_KEY_SFTP_PROXY_ID);
		}else {
			PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_PROXY_ID, getProxyID());
		}
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_UPLOADEXTENSION, getSftp_uploadExtension());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_CHANGEEXTENSION, getSftp_changeExtension());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_MOVEDIR, getSftp_moveDir());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_DOWNLOAD_DIR, getSftp_downloadDir());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SFTP_EXTENDED_LOGGING, isSftp_extendedLogging());
		PropertyHelper.setProperty(properties, CONFIG_KEY_PREFER_OLD_CRYPTO_ALGORITHMS, isPreferOldCryptoAlgorithms());
		PropertyHelper.setProperty(properties, CONFIG_KEY_SUPPORT_KEYBOARD_INTERACTIVE, isSupportKeyboardInteractive());
		this.getJumphost_config().save(properties);
	}

	
	@Override
	public String getModuleType() {
		return "SFTP";
	}

	@Override
	public AbstractModuleConfig createClone() {
		// The clone keeps this object's modification time.
		SFTPModuleConfig o = new SFTPModuleConfig(this.getModTime());
		o.setValues(this);
		return o;
	}

}

package de.bririvan.com_manager.bo.modules.ftp;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * Module config implementation for FTP.
 *
 */
public final class FTPModuleConfig extends AbstractModuleConfig {

	/** Constant for the configuration value for FTP when no proxy server is used for this module. */
	public static final String CONFIG_VALUE_FTP_NO_PROXY = "<NONE>";

	/** Constant for the configuration key for the FTP server host address for this module. */
	public static final String CONFIG_KEY_FTP_HOST = "ftp.host";

	/** Constant for the configuration key for the FTP server port number for this module. */
	public static final String CONFIG_KEY_FTP_PORT = "ftp.port";

	/** Constant for the configuration key for the FTP server user parameter for this module. */
	public static final String CONFIG_KEY_FTP_USER = "ftp.user";
	
	/** Constant for the configuration key for the FTP server account parameter for this module. */
	public static final String CONFIG_KEY_FTP_ACCOUNT = "ftp.account";

	/** Constant for the configuration key for the FTP server password for this module. */
	public static final String CONFIG_KEY_FTP_PASSWORD = "ftp.password";

	/** Constant for the configuration key for the FTP server encrypted password for this module. */
	public static final String CONFIG_KEY_FTP_PASSWORD_ENC = "ftp.password_enc";

	/** Constant for the configuration key for the FTP server transfer mode for this module. */
	public static final String CONFIG_KEY_FTP_TRANSFERMODE = "ftp.transfermode";

	/** Constant for the configuration key for the FTP server connection mode for this module. */
	public static final String CONFIG_KEY_FTP_CONNECTIONMODE = "ftp.connectionmode";

	/** Constant for the configuration key for the FTP server security mode for this module. */
	public static final String CONFIG_KEY_FTP_SECURITY = "ftp.security";

	/** Constant for the configuration key for the FTP server directory for this module. */
	public static final String CONFIG_KEY_FTP_DIRECTORY = "ftp.directory";

	/** Constant for the configuration key for the FTP server proxy id for this module. */
	public static final String CONFIG_KEY_FTP_PROXY_ID = "ftp.proxyID";

	/** Constant for the configuration key for the FTP server accept all cert config for this module. */
	public static final String CONFIG_KEY_ACCEPT_ALL_CERT = "ftp.acceptAllCert";

	/** Constant for the configuration key for the FTP server upload extension for this module. */
	public static final String CONFIG_KEY_FTP_UPLOADEXTENSION = "ftp.uploadExtension";
	
	/** Constant for the configuration key for the FTP server extension change for this module. */
	public static final String CONFIG_KEY_FTP_CHANGEEXTENSION = "ftp.changeExtension";
	
	/** Constant for the configuration key for the FTP server directory to move for this module. */
	public static final String CONFIG_KEY_FTP_MOVEDIR = "ftp.moveDir";

	/** Constant for the configuration key for the FTP server directory to download for this module. */
	public static final String CONFIG_KEY_FTP_DOWNLOAD_DIR = "ftp.downloadDir";

	/** Constant for the configuration key for the FTP server extended logging for this module. */
	public static final String CONFIG_KEY_FTP_EXTENDED_LOGGING = "ftp.extendedLogging";

	/**
	 * Unlike the other keys this one has no "ftp." prefix, so it is stored and read under exactly
	 * this name.
	 */
	public static final String CONFIG_KEY_USE_DEPRECATED_LIB = "useDeprecatedLib";

	/**
	 * These defaults are used by the constructor and again by loadCustomProperties when a key is
	 * absent, so a new config and one loaded from empty properties agree.
	 */
	public static final int CONFIG_VALUE_FTP_PORT = 21;
	public static final String CONFIG_VALUE_FTP_TRANSFERMODE = "BINARY";
	public static final String CONFIG_VALUE_FTP_CONNECTIONMODE = "PASSIVE";
	public static final String CONFIG_VALUE_FTP_SECURITY = "NONE";
	public static final boolean CONFIG_VALUE_ACCEPT_ALL_CERT = false;
	
	public static final boolean CONFIG_VALUE_USE_DEPRECATED_LIB = false;
	

	private String ftp_host; // ftp.host
	private int ftp_port; // ftp.port
	private String ftp_user; // ftp.user
	private String ftp_account; // ftp.account
	/**
	 * Always held as plain text; loading prefers ftp.password_enc and saving writes only
	 * ftp.password_enc.
	 */
	private String ftp_password; // ftp.password & ftp.password_enc
	private String ftp_transferMode; // ftp.transfermode
	private String ftp_connectionMode; // ftp.connectionmode
	private String ftp_security; // ftp.security
	private String ftp_directory; // ftp.directory
	private String proxyId; // ftp.proxyID
	private boolean acceptAllCert;
	private String ftp_uploadExtension;
	private String ftp_changeExtension;
	private String ftp_moveDir;
	private String ftp_downloadDir;
	private boolean ftp_extendedLogging = false;

	private boolean useDeprecatedLib = false;


	/**
	 * Custom constructor.
	 * 
	 * @param modTime
	 *            long the time this module was modified last.
	 */
	public FTPModuleConfig(long modTime) {
		// The superclass has to provide changeSupport at this point, because each of the default
		// settings below fires through it.
		super(modTime);

		// These setters fire property change events while the object is still being built; proxyId
		// starts as <NONE>, not null.
		this.setFtp_port(CONFIG_VALUE_FTP_PORT);
		this.setFtp_transferMode(CONFIG_VALUE_FTP_TRANSFERMODE);
		this.setFtp_connectionMode(CONFIG_VALUE_FTP_CONNECTIONMODE);
		this.setFtp_security(CONFIG_VALUE_FTP_SECURITY);
		this.setProxyId(CONFIG_VALUE_FTP_NO_PROXY);
		this.setAcceptAllCert(CONFIG_VALUE_ACCEPT_ALL_CERT);
	}

	/**
	 * @return the ftp_host
	 */
	public String getFtp_host() {
		return ftp_host;
	}

	/**
	 * @return the ftp_port
	 */
	public int getFtp_port() {
		return ftp_port;
	}

	/**
	 * @return the ftp_user
	 */
	public String getFtp_user() {
		return ftp_user;
	}

	/**
	 * @return the ftp_account
	 */
	public String getFtp_account() {
		return ftp_account;
	}

	/**
	 * @return the ftp_password
	 */
	public String getFtp_password() {
		return ftp_password;
	}

	/**
	 * @return the ftp_transferMode
	 */
	public String getFtp_transferMode() {
		return ftp_transferMode;
	}

	/**
	 * @return the ftp_connectionMode
	 */
	public String getFtp_connectionMode() {
		return ftp_connectionMode;
	}

	/**
	 * @return the ftp_security
	 */
	public String getFtp_security() {
		return ftp_security;
	}

	/**
	 * @return the ftp_directory
	 */
	public String getFtp_directory() {
		return ftp_directory;
	}

	/**
	 * @return the proxyId
	 */
	public String getProxyId() {
		return proxyId;
	}

	/**
	 * @return the acceptAllCert
	 */
	public boolean isAcceptAllCert() {
		return acceptAllCert;
	}

 	/**
	 * @param ftp_host
	 *            the ftp_host to set
	 */
	public void setFtp_host(String ftp_host) {
		// Every setter assigns the field before firing, so a listener that reads the getter sees
		// the new value; PropertyChangeSupport sends no event when old and new values are equal
		// and not null.
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_host;
		this.ftp_host = ftp_host;
		changeSupport.firePropertyChange("ftp_host", oldValue, ftp_host);
 	}

	/**
	 * @param ftp_port
	 *            the ftp_port to set
	 */
	public void setFtp_port(int ftp_port) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		int oldValue = this.ftp_port;
		this.ftp_port = ftp_port;
		changeSupport.firePropertyChange("ftp_port", oldValue, ftp_port);
 	}

	/**
	 * @param ftp_user
	 *            the ftp_user to set
	 */
	public void setFtp_user(String ftp_user) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_user;
		this.ftp_user = ftp_user;
		changeSupport.firePropertyChange("ftp_user", oldValue, ftp_user);
 	}

	/**
	 * @param ftp_account
	 *            the ftp_account to set
	 */
	public void setFtp_account(String ftp_account) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_account;
		this.ftp_account = ftp_account;
		changeSupport.firePropertyChange("ftp_account", oldValue, ftp_account);
 	}
	
	/**
	 * @param ftp_password
	 *            the ftp_password to set
	 */
	public void setFtp_password(String ftp_password) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_password;
		this.ftp_password = ftp_password;
		changeSupport.firePropertyChange("ftp_password", oldValue, ftp_password);
 	}

	/**
	 * @param ftp_transferMode
	 *            the ftp_transferMode to set
	 */
	public void setFtp_transferMode(String ftp_transferMode) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_transferMode;
		this.ftp_transferMode = ftp_transferMode;
		changeSupport.firePropertyChange("ftp_transferMode", oldValue, ftp_transferMode);
 	}

	/**
	 * @param ftp_connectionMode
	 *            the ftp_connectionMode to set
	 */
	public void setFtp_connectionMode(String ftp_connectionMode) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_connectionMode;
		this.ftp_connectionMode = ftp_connectionMode;
		changeSupport.firePropertyChange("ftp_connectionMode", oldValue, ftp_connectionMode);
 	}

	/**
	 * @param ftp_security
	 *            the ftp_security to set
	 */
	public void setFtp_security(String ftp_security) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_security;
		this.ftp_security = ftp_security;
		changeSupport.firePropertyChange("ftp_security", oldValue, ftp_security);
 	}

	/**
	 * @param ftp_directory
	 *            the ftp_directory to set
	 */
	public void setFtp_directory(String ftp_directory) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_directory;
		this.ftp_directory = ftp_directory;
		changeSupport.firePropertyChange("ftp_directory", oldValue, ftp_directory);
 	}

	/**
	 * @param proxyId
	 *            the proxyId to set
	 */
	public void setProxyId(String proxyId) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.proxyId;
		this.proxyId = proxyId;
		changeSupport.firePropertyChange("proxyId", oldValue, proxyId);
 	}

	/**
	 * @param acceptAllCert
	 *            the acceptAllCert to set
	 */
	public void setAcceptAllCert(boolean acceptAllCert) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		boolean oldValue = this.acceptAllCert;
		this.acceptAllCert = acceptAllCert;
		changeSupport.firePropertyChange("acceptAllCert", oldValue, acceptAllCert);
 	}

	
	/**
	 * @return the ftp_uploadExtension
	 */
	public String getFtp_uploadExtension() {
		return ftp_uploadExtension;
	}

	/**
	 * @param ftp_uploadExtension
	 *            the ftp_uploadExtension to set
	 */
	public void setFtp_uploadExtension(String ftp_uploadExtension) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_uploadExtension;
		this.ftp_uploadExtension = ftp_uploadExtension;
		changeSupport.firePropertyChange("ftp_uploadExtension", oldValue, ftp_uploadExtension);
 	}
	
	/**
	 * @return the ftp_changeExtension
	 */
	public String getFtp_changeExtension() {
		return ftp_changeExtension;
	}

	/**
	 * @param ftp_changeExtension
	 *            the ftp_changeExtension to set
	 */
	public void setFtp_changeExtension(String ftp_changeExtension) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_changeExtension;
		this.ftp_changeExtension = ftp_changeExtension;
		changeSupport.firePropertyChange("ftp_changeExtension", oldValue, ftp_changeExtension);
 	}

	/**
	 * @return the ftp_moveDir
	 */
	public String getFtp_moveDir() {
		return ftp_moveDir;
	}

	/**
	 * @param ftp_moveDir
	 *            the ftp_moveDir to set
	 */
	public void setFtp_moveDir(String ftp_moveDir) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_moveDir;
		this.ftp_moveDir = ftp_moveDir;
		changeSupport.firePropertyChange("ftp_moveDir", oldValue, ftp_moveDir);
 	}

	/**
	 * @return the ftp_downloadDir
	 */
	public String getFtp_downloadDir() {
		return ftp_downloadDir;
	}

	/**
	 * @param ftp_downloadDir
	 *            the ftp_downloadDir to set
	 */
	public void setFtp_downloadDir(String ftp_downloadDir) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		String oldValue = this.ftp_downloadDir;
		this.ftp_downloadDir = ftp_downloadDir;
		changeSupport.firePropertyChange("ftp_downloadDir", oldValue, ftp_downloadDir);
	}

	/**
	 * @return the ftp_extendedLogging
	 */
	public boolean isFtp_extendedLogging() {
		return ftp_extendedLogging;
	}

	/**
	 * @param ftp_extendedLogging
	 *            the ftp_extendedLogging to set
	 */
	public void setFtp_extendedLogging(boolean ftp_extendedLogging) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		boolean oldValue = this.ftp_extendedLogging;
		this.ftp_extendedLogging = ftp_extendedLogging;
		changeSupport.firePropertyChange("ftp_extendedLogging", oldValue, ftp_extendedLogging);
	}

	/**
	 * @return the useDeprecatedLib
	 */
	public boolean isUseDeprecatedLib() {
		return useDeprecatedLib;
	}

	/**
	 * @param useDeprecatedLib
	 *            the useDeprecatedLib to set
	 */
	public void setUseDeprecatedLib(boolean useDeprecatedLib) {
		PropertyChangeSupport changeSupport = this.changeSupport;
		boolean oldValue = this.useDeprecatedLib;
		this.useDeprecatedLib = useDeprecatedLib;
		changeSupport.firePropertyChange("useDeprecatedLib", oldValue, useDeprecatedLib);
	}

	/*
	 * JavaDoc from super class
	 * 
	 * @see de.bririvan.com_manager.bo.modules.AbstractModuleConfig#generateDetailsText()
	 */
	@Override
	public String generateDetailsText() {

		// Download modules show only the download directory at the end, and other modules show
		// upload extension, change extension and move directory instead. Null fields print as
		// empty text, the password is never listed, and the last line has no trailing newline.
		return getDetailFromBundle("host") + (ftp_host == null ? "" : ftp_host) + "\n" +
				getDetailFromBundle("port") + ftp_port + "\n" +
				getDetailFromBundle("user") + (ftp_user == null ? "" : ftp_user) + "\n" +
				getDetailFromBundle("account") + (ftp_account == null ? "" : ftp_account) + "\n" +
				getDetailFromBundle("directory") + (ftp_directory == null ? "" : ftp_directory) + "\n" +
				getDetailFromBundle("transferMode") + (ftp_transferMode == null ? "" : ftp_transferMode) + "\n" +
				getDetailFromBundle("connectionMode") + (ftp_connectionMode == null ? "" : ftp_connectionMode) + "\n" +
				getDetailFromBundle("security") + (ftp_security == null ? "" : ftp_security) + "\n" +
				getDetailFromBundle("acceptAllCert") + acceptAllCert + "\n" +
				getDetailFromBundle("proxy") + (proxyId == null ? "" : proxyId) + "\n" +
				(isDownloadModule() ? "" : getDetailFromBundle("uploadExtension") + (ftp_uploadExtension == null ? "" : ftp_uploadExtension) + "\n") +
				(isDownloadModule() ? "" : getDetailFromBundle("changeExtension") + (ftp_changeExtension == null ? "" : ftp_changeExtension) + "\n") +
				(isDownloadModule() ? "" : getDetailFromBundle("moveDir") + (ftp_moveDir == null ? "" : ftp_moveDir)) +
				(isDownloadModule() ? getDetailFromBundle("downloadDir") + (ftp_downloadDir == null ? "" : ftp_downloadDir) : "");
	}

	/**
	 * For example, "port" looks up FTPModuleConfig.details.port.text in the bundle.
	 */
	protected String getDetailFromBundle(String key) {
		return BundleUtilComConfig.getString("FTPModuleConfig.details." + key + ".text");
	}

	@Override
	protected void setCustomValues(AbstractModuleConfig source) {

		// A source of another type is ignored without error, and every FTP field keeps its current
		// value.
		if (!(source instanceof FTPModuleConfig))
			return;

		FTPModuleConfig src = (FTPModuleConfig) source;

		this.setFtp_host(src.getFtp_host());
		this.setFtp_port(src.getFtp_port());

		this.setFtp_user(src.getFtp_user());
		this.setFtp_account(src.getFtp_account());
		// The password is copied in plain form, so the copy can be saved and will encrypt it
		// again.
		this.setFtp_password(src.getFtp_password());

		this.setFtp_transferMode(src.getFtp_transferMode());
		this.setFtp_connectionMode(src.getFtp_connectionMode());
		this.setFtp_security(src.getFtp_security());

		this.setFtp_directory(src.getFtp_directory());
		this.setProxyId(src.getProxyId());
		this.setAcceptAllCert(src.isAcceptAllCert());

		this.setFtp_uploadExtension(src.getFtp_uploadExtension());
		this.setFtp_changeExtension(src.getFtp_changeExtension());
		this.setFtp_moveDir(src.getFtp_moveDir());
		this.setFtp_downloadDir(src.getFtp_downloadDir());
		this.setFtp_extendedLogging(src.isFtp_extendedLogging());
		this.setUseDeprecatedLib(src.isUseDeprecatedLib());
	}

	@Override
	protected void loadCustomProperties(Properties properties) {
		this.setFtp_host(properties.getProperty(CONFIG_KEY_FTP_HOST));
		// A missing key falls back to "21". A present but non-numeric value such as "abc" throws
		// NumberFormatException and ends the load partway, after host has already been set.
		this.setFtp_port(Integer.parseInt(properties.getProperty(CONFIG_KEY_FTP_PORT, "" + CONFIG_VALUE_FTP_PORT)));
		this.setFtp_user(properties.getProperty(CONFIG_KEY_FTP_USER));
		this.setFtp_account(properties.getProperty(CONFIG_KEY_FTP_ACCOUNT));
		
		// The encrypted key wins whenever it is present, even if ftp.password is also set; the
		// plain key is read only as a fallback.
		String pwd_enc = properties.getProperty(CONFIG_KEY_FTP_PASSWORD_ENC);
		if (pwd_enc != null) {
			this.setFtp_password(Crypter.decrypt(pwd_enc));
		} else {
			this.setFtp_password(properties.getProperty(CONFIG_KEY_FTP_PASSWORD));			
		}

		this.setFtp_transferMode(properties.getProperty(CONFIG_KEY_FTP_TRANSFERMODE,
				CONFIG_VALUE_FTP_TRANSFERMODE));
		this.setFtp_connectionMode(properties.getProperty(CONFIG_KEY_FTP_CONNECTIONMODE,
				CONFIG_VALUE_FTP_CONNECTIONMODE));
		this.setFtp_security(properties.getProperty(CONFIG_KEY_FTP_SECURITY, CONFIG_VALUE_FTP_SECURITY));

		this.setFtp_directory(properties.getProperty(CONFIG_KEY_FTP_DIRECTORY));
		// A missing key yields <NONE>, which matches saveCustomProperties removing the key for
		// <NONE> or null.
		this.setProxyId(properties.getProperty(CONFIG_KEY_FTP_PROXY_ID, CONFIG_VALUE_FTP_NO_PROXY));
		// Boolean.parseBoolean treats everything except "true" in any case as false, so an absent
		// key or a value like "yes" gives false.
		this.setAcceptAllCert(Boolean.parseBoolean(properties.getProperty(CONFIG_KEY_ACCEPT_ALL_CERT, "" + CONFIG_VALUE_ACCEPT_ALL_CERT)));

		this.setFtp_uploadExtension(properties.getProperty(CONFIG_KEY_FTP_UPLOADEXTENSION));
		this.setFtp_changeExtension(properties.getProperty(CONFIG_KEY_FTP_CHANGEEXTENSION));
		this.setFtp_moveDir(properties.getProperty(CONFIG_KEY_FTP_MOVEDIR));
		this.setFtp_downloadDir(properties.getProperty(CONFIG_KEY_FTP_DOWNLOAD_DIR));
		// Concatenating with "" turns a missing value into the text "null", so an absent key gives
		// false rather than a NullPointerException.
		this.setFtp_extendedLogging(("" + properties.getProperty(CONFIG_KEY_FTP_EXTENDED_LOGGING)).equalsIgnoreCase("true"));
		// The absent key defaults to "false"; only "true" in any case makes FTPModuleFactory build
		// the alternative module class.
		this.setUseDeprecatedLib(properties.getProperty(CONFIG_KEY_USE_DEPRECATED_LIB, ""+CONFIG_VALUE_USE_DEPRECATED_LIB).equalsIgnoreCase("true"));
	}

	@Override
	protected void saveCustomProperties(Properties properties) {
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_HOST, this.getFtp_host());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_PORT, this.getFtp_port());

		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_USER, this.getFtp_user());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_ACCOUNT, this.getFtp_account());
		// Only the encrypted form is written and ftp.password is not set here, so the next load
		// takes the password from ftp.password_enc. A null password is passed on as null.
		String pwd_enc = null;
		if (this.getFtp_password() != null) {
			pwd_enc = Crypter.encrypt(this.getFtp_password());			
		}
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_PASSWORD_ENC, pwd_enc);

		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_TRANSFERMODE, this.getFtp_transferMode());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_CONNECTIONMODE, this.getFtp_connectionMode());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_SECURITY, this.getFtp_security());

		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_DIRECTORY, this.getFtp_directory());
		PropertyHelper.setProperty(properties, CONFIG_KEY_ACCEPT_ALL_CERT, this.isAcceptAllCert());

		// <NONE> (compared ignoring case) and null both mean no proxy and remove the key instead
		// of writing it; loading then restores <NONE> as the default.
		if (this.getProxyId() != null && !this.getProxyId().equalsIgnoreCase(CONFIG_VALUE_FTP_NO_PROXY)) {
			PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_PROXY_ID, this.getProxyId());
		} else {
			properties.remove(CONFIG_KEY_FTP_PROXY_ID);
		}

		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_UPLOADEXTENSION, this.getFtp_uploadExtension());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_CHANGEEXTENSION, this.getFtp_changeExtension());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_MOVEDIR, this.getFtp_moveDir());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_DOWNLOAD_DIR, this.getFtp_downloadDir());
		PropertyHelper.setProperty(properties, CONFIG_KEY_FTP_EXTENDED_LOGGING, this.isFtp_extendedLogging());
		PropertyHelper.setProperty(properties, CONFIG_KEY_USE_DEPRECATED_LIB, this.isUseDeprecatedLib());
	}

	/*
	 * JavaDoc from super class
	 * 
	 * @see de.bririvan.com_manager.bo.modules.AbstractModuleConfig#getModuleType()
	 */
	@Override
	public String getModuleType() {
		return "FTP";
	}

	/**
	 * Create a copy of this FTPModuleConfig object
	 * 
	 * @return new FTPModuleConfig object
	 */
	@Override
	public AbstractModuleConfig createClone() {
		// The copy keeps this config's modification time and starts from constructor defaults
		// before setValues takes over the values of this object.
		FTPModuleConfig c = new FTPModuleConfig(this.getModTime());

		c.setValues(this);

		return c;
	}

}

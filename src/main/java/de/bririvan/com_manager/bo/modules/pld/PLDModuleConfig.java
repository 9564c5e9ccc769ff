package de.bririvan.com_manager.bo.modules.pld;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * Value object for PLD module configurations.
 */
public class PLDModuleConfig extends AbstractModuleConfig
{
	/**
	 * The defaults are set through the setters, so each one fires a change event. This needs the
	 * inherited changeSupport to exist once super(modTime) returns. The values match the
	 * CONFIG_VALUE_ constants that loadCustomProperties falls back to.
	 */
	public PLDModuleConfig(final long modTime)
	{
		super(modTime);
		
		// set default values:
		setPld_host("https://www.ha.ups.com");
		setPld_path("/hapld/tos/kdwhapltos");
		setPld_port(443);
		// Starts on the no-proxy marker. ProxyHelper returns Proxy.NO_PROXY for it, and
		// saveCustomProperties writes no proxy key for it.
		setProxyID(CONFIG_VALUE_PLD_NO_PROXY);
		setPld_reportPath("./PLD_REPORTS");
		setPld_user("<USER>");
		setPld_password("<PASSWORD>");
	}
	
	//*************************************************************************
	//**** custom parameters: *************************************************
	//*************************************************************************
	
	public static final String CONFIG_VALUE_PLD_NO_PROXY = "<NONE>";
	
	public static final String	CONFIG_KEY_PLD_HOST						= "pld.host";
	public static final String	CONFIG_KEY_PLD_PATH						= "pld.path";
	public static final String	CONFIG_KEY_PLD_PORT						= "pld.port";
	public static final String	CONFIG_KEY_PLD_USER						= "pld.user";
	public static final String	CONFIG_KEY_PLD_PASSWORD					= "pld.password";
	public static final String	CONFIG_KEY_PLD_PASSWORD_ENC				= "pld.password_enc";
	public static final String	CONFIG_KEY_PLD_REPORT_PATH				= "pld.report_path";
	public static final String	CONFIG_KEY_PLD_PROXY_ID					= "pld.proxyID";
	/**
	 * *Default* hostname or IP of remote host
	 */
	public static final String	CONFIG_VALUE_PLD_HOST					= "https://www.ha.ups.com";
	/**
	 * path on remote host
	 */
	public static final String	CONFIG_VALUE_PLD_PATH					= "/hapld/tos/kdwhapltos";
	/**
	 * path of report on local host
	 */
	public static final String	CONFIG_VALUE_PLD_REPORT_PATH			= "./PLD_REPORTS";
	/**
	 * username
	 */
	public static final String	CONFIG_VALUE_PLD_USER					= "<USER>";
	/**
	 * password
	 */
	public static final String	CONFIG_VALUE_PLD_PASSWORD				= "<PASSWORD>";
	/**
	 * port, default 443
	 */
	public static final int		CONFIG_VALUE_PLD_PORT					= 443;
	
	
	private String	pld_host;
	private String	pld_path;
	private int		pld_port;
	private String	pld_user;
	private String	pld_password;
	private String	proxyID;
	private String	pld_reportPath;
	
	/**
	 * Set PLD host.
	 * 
	 * @param pld_host
	 *            PLD host to set.
	 */
	public void setPld_host(final String pld_host)
	{
		final String oldPldHost = this.pld_host;
		this.pld_host = pld_host;
		changeSupport.firePropertyChange("pld_host", oldPldHost, pld_host);
	}
	
	/**
	 * Set PLD path on remote host.
	 * 
	 * @param pld_path
	 *            PLD path to set.
	 */
	public void setPld_path(final String pld_path)
	{
		final String oldPldPath = this.pld_path;
		this.pld_path = pld_path;
		changeSupport.firePropertyChange("pld_path", oldPldPath, pld_path);
	}
	
	/**
	 * Set PLD port.
	 * 
	 * @param pld_port
	 *            PLD port to set.
	 */
	public void setPld_port(final int pld_port)
	{
		final int oldPldPort = this.pld_port;
		this.pld_port = pld_port;
		changeSupport.firePropertyChange("pld_port", oldPldPort, pld_port);
	}
	
	/**
	 * Set PLD user.
	 * 
	 * @param pld_user
	 *            PLD user to set.
	 */
	public void setPld_user(final String pld_user)
	{
		final String oldPldUser = this.pld_user;
		this.pld_user = pld_user;
		changeSupport.firePropertyChange("pld_user", oldPldUser, pld_user);
	}
	
	/**
	 * Set PLD password.
	 * 
	 * @param pld_password
	 *            PLD password to set.
	 */
	public void setPld_password(final String pld_password)
	{
		final String oldPldPassword = this.pld_password;
		this.pld_password = pld_password;
		changeSupport.firePropertyChange("pld_password", oldPldPassword, pld_password);
	}
	
	/**
	 * Set Proxy ID.
	 * 
	 * @param proxyID
	 *            Proxy ID to set.
	 */
	public void setProxyID(final String proxyID)
	{
		final String oldProxyID = this.proxyID;
		this.proxyID = proxyID;
		changeSupport.firePropertyChange("proxyID", oldProxyID, proxyID);
	}
	
	/**
	 * Set PLD Report path.
	 * 
	 * @param pld_reportPath
	 *            PLD Report path to set.
	 */
	public void setPld_reportPath(final String pld_reportPath)
	{
		final String oldPldReportPath = this.pld_reportPath;
		this.pld_reportPath = pld_reportPath;
		changeSupport.firePropertyChange("pld_reportPath", oldPldReportPath, pld_reportPath);
	}
	
	/**
	 * Get PLD host.
	 * 
	 * @return Returns the PLD host.
	 */
	public String getPld_host()
	{
		return pld_host;
	}
	
	/**
	 * Get PLD path.
	 * 
	 * @return Returns the PLD path.
	 */
	public String getPld_path()
	{
		return pld_path;
	}
	
	/**
	 * Get PLD port.
	 * 
	 * @return Returns the PLD port.
	 */
	public int getPld_port()
	{
		return pld_port;
	}
	
	/**
	 * Get PLD user.
	 * 
	 * @return Returns the PLD user.
	 */
	public String getPld_user()
	{
		return pld_user;
	}
	
	/**
	 * Get PLD password.
	 * 
	 * @return Returns the PLD password.
	 */
	public String getPld_password()
	{
		return pld_password;
	}
	
	/**
	 * Get Proxy ID.
	 * 
	 * @return Returns the Proxy ID.
	 */
	public String getProxyID()
	{
		return proxyID;
	}
	
	/**
	 * Get PLD report path.
	 * 
	 * @return Returns the PLD report path.
	 */
	public String getPld_reportPath()
	{
		return pld_reportPath;
	}
	
	//*************************************************************************
	//**** default methods: ***************************************************
	//*************************************************************************
	
	@Override
	public String generateDetailsText()
	{
		return "URL: " + (pld_host == null ? "" : pld_host) + (pld_path == null ? "" : pld_path) + "\nport: " + pld_port + "\nuser: "
				+ (pld_user == null ? "" : pld_user) + "\nproxy: " + (proxyID == null ? "" : proxyID)+ "\nReport: " + (pld_reportPath == null ? "" : pld_reportPath);
	}
	
	@Override
	protected void setCustomValues(final AbstractModuleConfig source)
	{
		// Any other config type is ignored and leaves every value unchanged.
		if (!(source instanceof PLDModuleConfig))
			return;
		
		final PLDModuleConfig src = (PLDModuleConfig) source;
		
		setPld_host(src.getPld_host());
		setPld_path(src.getPld_path());
		setPld_port(src.getPld_port());
		setPld_user(src.getPld_user());
		// The plain password is copied as it is, not the encrypted form.
		setPld_password(src.getPld_password());
		setProxyID(src.getProxyID());
		setPld_reportPath(src.getPld_reportPath());
	}
	
	@Override
	protected void loadCustomProperties(final Properties p)
	{
		// A missing key falls back to its CONFIG_VALUE_ default. User and password have no
		// fallback, so a missing key gives null.
		setPld_host(p.getProperty(CONFIG_KEY_PLD_HOST, CONFIG_VALUE_PLD_HOST));
		setPld_path(p.getProperty(CONFIG_KEY_PLD_PATH, CONFIG_VALUE_PLD_PATH));
		// A port that is not a number makes Integer.parseInt throw. The load then stops, and host
		// and path stay already replaced.
		setPld_port(Integer.parseInt(p.getProperty(CONFIG_KEY_PLD_PORT, "" + CONFIG_VALUE_PLD_PORT)));
		setPld_user(p.getProperty(CONFIG_KEY_PLD_USER));
		// The encrypted key takes precedence. The plain pld.password key is read only when no
		// encrypted one exists.
		final String password_enc = p.getProperty(CONFIG_KEY_PLD_PASSWORD_ENC);
		if (password_enc != null)
			setPld_password(Crypter.decrypt(password_enc));
		else
			setPld_password(p.getProperty(CONFIG_KEY_PLD_PASSWORD));
		
		setProxyID(p.getProperty(CONFIG_KEY_PLD_PROXY_ID, CONFIG_VALUE_PLD_NO_PROXY));
		setPld_reportPath(p.getProperty(CONFIG_KEY_PLD_REPORT_PATH, CONFIG_VALUE_PLD_REPORT_PATH));
	}
	
	@Override
	protected void saveCustomProperties(final Properties p)
	{
		PropertyHelper.setProperty(p, CONFIG_KEY_PLD_HOST, getPld_host());
		PropertyHelper.setProperty(p, CONFIG_KEY_PLD_PATH, getPld_path());
		PropertyHelper.setProperty(p, CONFIG_KEY_PLD_PORT, "" + getPld_port());
		PropertyHelper.setProperty(p, CONFIG_KEY_PLD_USER, getPld_user());
		PropertyHelper.setProperty(p, CONFIG_KEY_PLD_REPORT_PATH, getPld_reportPath());
		// Only the encrypted password is written. A null password passes null on to
		// PropertyHelper.
		String pwd_enc = null;
		if (getPld_password() != null)
			pwd_enc = Crypter.encrypt(getPld_password());
		PropertyHelper.setProperty(p, CONFIG_KEY_PLD_PASSWORD_ENC, pwd_enc);
		// Null or the no-proxy marker (any case) removes the key. Loading a file without the key
		// then gives back CONFIG_VALUE_PLD_NO_PROXY.
		if(getProxyID() != null && !getProxyID().equalsIgnoreCase(CONFIG_VALUE_PLD_NO_PROXY))
			PropertyHelper.setProperty(p, CONFIG_KEY_PLD_PROXY_ID, getProxyID());
		else
			p.remove(CONFIG_KEY_PLD_PROXY_ID);
	}
	
	@Override
	public String getModuleType()
	{
		return "PLD";
	}
	
	@Override
	public AbstractModuleConfig createClone()
	{
		// The clone keeps this config's modTime.
		final PLDModuleConfig o = new PLDModuleConfig(getModTime());
		o.setValues(this);
		return o;
	}
}

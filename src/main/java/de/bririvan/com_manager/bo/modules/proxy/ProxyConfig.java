/*
 * Holds one proxy setting (type, host, port, user, password, style) plus a modification time, and
 * reports each change to registered PropertyChangeListeners. Values come in through constructor
 * defaults, loadFromProperties or setValues, and go out through saveToProperties, which writes the
 * password only under the encrypted key. A new modification time cascades: setModTime refreshes
 * the formatted time string, which in turn rebuilds the details text.
 */
package de.bririvan.com_manager.bo.modules.proxy;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.crypt.Crypter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

public final class ProxyConfig
{
	/**
	 * Shared by all setters; PropertyChangeSupport sends no event when old and new values are
	 * equal and non-null, so setting an unchanged value notifies no one.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	
	/*
	 * Property keys of a proxy configuration
	 */
	public static final String	CONFIG_KEY_PROXY_TYPE						= "proxy.type";
	public static final String	CONFIG_KEY_PROXY_HOST						= "proxy.host";
	public static final String	CONFIG_KEY_PROXY_PORT						= "proxy.port";
	public static final String	CONFIG_KEY_PROXY_USER						= "proxy.user";
	public static final String	CONFIG_KEY_PROXY_PASSWORD					= "proxy.password";
	public static final String	CONFIG_KEY_PROXY_PASSWORD_ENC				= "proxy.password_enc";
	public static final String	CONFIG_KEY_PROXY_STYLE						= "proxy.style";
	
	/*
	 * Default properties for connection to a proxy
	 */
	public static final String	CONFIG_VALUE_PROXY_TYPE						= "DIRECT";
	/**
	 * These defaults are used by the constructor and by loadFromProperties when a key is absent;
	 * host, user and password have no default and stay null.
	 */
	public static final int		CONFIG_VALUE_PROXY_PORT						= 21;
	public static final String	CONFIG_VALUE_PROXY_STYLE					= "SITE";
	
	private String	proxy_type;
	private String	proxy_host;
	private int		proxy_port;
	private String	proxy_user;
	private String	proxy_password;
	private String	proxy_style;
	
	/**
	 * modTime holds epoch millis, while modTimeString and details are derived from it and the
	 * other fields, and are refreshed by setModTime and setModTimeString.
	 */
	private long modTime;
	private String modTimeString;
	private String details;
	
	public ProxyConfig(final long modTime)
	{
		this.modTime = modTime;
		// Assigned directly rather than through setModTimeString, so no events fire and details
		// stays null until getDetails or a later setModTime computes it.
		this.modTimeString = convertModTimeToString(modTime);
		
		// set default values:
		setProxy_type(CONFIG_VALUE_PROXY_TYPE);
		setProxy_port(CONFIG_VALUE_PROXY_PORT);
		setProxy_style(CONFIG_VALUE_PROXY_STYLE);
	}
	
	public long getModTime()
	{
		return modTime;
	}
	
	public void setModTime(final long modTime)
	{
		final Long oldModTime = this.modTime;
		this.modTime = modTime;
		changeSupport.firePropertyChange("modTime", oldModTime, Long.valueOf(modTime));
		// Runs after the modTime event, so the string and then the details are refreshed with the
		// new time.
		this.setModTimeString(convertModTimeToString(modTime));
	}
	
	private String convertModTimeToString(final long modTime)
	{
		// Only times from zero up to now are formatted; a negative or future value such as -1
		// shows as "-".
		return (modTime >= 0 && modTime <= System.currentTimeMillis()) ? BundleUtil.getDateTimeStringShort(modTime) : "-";
	}
	
	public String getModTimeString()
	{
		return modTimeString;
	}
	
	public void setModTimeString(final String modTimeString)
	{
		final String oldModTimeString = this.modTimeString;
		this.modTimeString = modTimeString;
		changeSupport.firePropertyChange("modTimeString", oldModTimeString, modTimeString);
		// The details also contain the other fields, so they are rebuilt here, whereas field
		// setters such as setProxy_host do not refresh them.
		setDetails(generateDetailsHtmlText());
	}
	
	public String getDetails()
	{
		// Recomputed on every call and stored without firing an event, so the result always
		// matches the current fields.
		return details = generateDetailsHtmlText();
	}
	
	public void setDetails(final String details)
	{
		final String oldDetails = this.details;
		this.details = details;
		changeSupport.firePropertyChange("details", oldDetails, details);
	}
	
	private String generateDetailsHtmlText()
	{
		return BundleUtil.getWrappedMessage(generateDetailsText(), 170);
	}
	
	public String generateDetailsText()
	{
		// Each line is a localized label followed by its value, with null fields shown as empty
		// text; the port is always printed, e.g. the default 21.
		return getDetailFromBundle("type") + (proxy_type == null ? "" : proxy_type) + "\n" + getDetailFromBundle("host")
				+ (proxy_host == null ? "" : proxy_host) + "\n" + getDetailFromBundle("port") + proxy_port + "\n" + getDetailFromBundle("user")
				+ (proxy_user == null ? "" : proxy_user) + "\n" + getDetailFromBundle("style")
				+ (proxy_style == null ? "" : proxy_style);
	}

	protected String getDetailFromBundle(String key)
	{
		// Keys take the form ProxyConfig.details.<key>.text, so "host" becomes
		// ProxyConfig.details.host.text.
		return BundleUtilComConfig.getString("ProxyConfig.details." + key + ".text");
	}
	
	
	public String getProxy_type()
	{
		return proxy_type;
	}

	public String getProxy_host()
	{
		return proxy_host;
	}

	public int getProxy_port()
	{
		return proxy_port;
	}

	public String getProxy_user()
	{
		return proxy_user;
	}

	public String getProxy_password()
	{
		return proxy_password;
	}

	public String getProxy_style()
	{
		return proxy_style;
	}

	public void setProxy_type(String proxy_type)
	{
		final String oldProxyType = this.proxy_type;
		this.proxy_type = proxy_type;
		changeSupport.firePropertyChange("proxy_type", oldProxyType, proxy_type);
	}

	public void setProxy_host(String proxy_host)
	{
		final String oldProxyHost = this.proxy_host;
		this.proxy_host = proxy_host;
		changeSupport.firePropertyChange("proxy_host", oldProxyHost, proxy_host);
	}

	public void setProxy_port(int proxy_port)
	{
		final int oldProxyPort = this.proxy_port;
		this.proxy_port = proxy_port;
		changeSupport.firePropertyChange("proxy_port", oldProxyPort, proxy_port);
	}

	public void setProxy_user(String proxy_user)
	{
		final String oldProxyUser = this.proxy_user;
		this.proxy_user = proxy_user;
		changeSupport.firePropertyChange("proxy_user", oldProxyUser, proxy_user);
	}

	public void setProxy_password(String proxy_password)
	{
		final String oldProxyPassword = this.proxy_password;
		this.proxy_password = proxy_password;
		changeSupport.firePropertyChange("proxy_password", oldProxyPassword, proxy_password);
	}

	public void setProxy_style(String proxy_style)
	{
		final String oldProxyStyle = this.proxy_style;
		this.proxy_style = proxy_style;
		changeSupport.firePropertyChange("proxy_style", oldProxyStyle, proxy_style);
	}

	/**
	 * Creates a clone of this object. The clone has the same values but is another
	 * instance.
	 * 
	 * @return the created clone
	 */
	public ProxyConfig createClone()
	{
		// set current datetime because creation now
		final ProxyConfig o = new ProxyConfig(System.currentTimeMillis());
		// setValues also copies the source modTime, so the clone ends up with the source's time
		// rather than the creation time given to the constructor.
		o.setValues(this);
		return o;
	}
	
	/**
	 * Sets all values
	 * 
	 * @param src
	 *            source configuration
	 */
	public final void setValues(final ProxyConfig src)
	{
		
		setModTime(src.getModTime());
		
		setProxy_type(src.getProxy_type());
		setProxy_host(src.getProxy_host());
		setProxy_port(src.getProxy_port());
		setProxy_user(src.getProxy_user());
		setProxy_password(src.getProxy_password());
		setProxy_style(src.getProxy_style());
	}
	
	/**
	 * Loads all values from a given {@link Properties}-instance
	 * 
	 * @param p
	 */
	public final void loadFromProperties(final Properties p)
	{
		setProxy_type(p.getProperty(CONFIG_KEY_PROXY_TYPE, CONFIG_VALUE_PROXY_TYPE));
		setProxy_host(p.getProperty(CONFIG_KEY_PROXY_HOST));
		// A non-numeric port makes Integer.parseInt throw NumberFormatException, so user, password
		// and style are left as they were.
		setProxy_port(Integer.parseInt(p.getProperty(CONFIG_KEY_PROXY_PORT, "" + CONFIG_VALUE_PROXY_PORT)));
		setProxy_user(p.getProperty(CONFIG_KEY_PROXY_USER));
		final String password_enc = p.getProperty(CONFIG_KEY_PROXY_PASSWORD_ENC);
		// The encrypted key takes precedence; the plain password key is read only as a fallback,
		// and if both are missing the password becomes null.
		if (password_enc != null)
			setProxy_password(Crypter.decrypt(password_enc));
		else
			setProxy_password(p.getProperty(CONFIG_KEY_PROXY_PASSWORD));
		setProxy_style(p.getProperty(CONFIG_KEY_PROXY_STYLE, CONFIG_VALUE_PROXY_STYLE));
	}
	
	/**
	 * Saves all values to a {@link Properties}-instance
	 * 
	 * @param p
	 */
	public final void saveToProperties(final Properties p)
	{
		PropertyHelper.setProperty(p, CONFIG_KEY_PROXY_TYPE, getProxy_type());
		PropertyHelper.setProperty(p, CONFIG_KEY_PROXY_HOST, getProxy_host());
		PropertyHelper.setProperty(p, CONFIG_KEY_PROXY_PORT, getProxy_port());
		PropertyHelper.setProperty(p, CONFIG_KEY_PROXY_USER, getProxy_user());
		// Only the encrypted key is written; when the password is null, null is passed for it.
		String pwd_enc = null;
		if (getProxy_password() != null)
			pwd_enc = Crypter.encrypt(getProxy_password());
		PropertyHelper.setProperty(p, CONFIG_KEY_PROXY_PASSWORD_ENC, pwd_enc);
		PropertyHelper.setProperty(p, CONFIG_KEY_PROXY_STYLE, getProxy_style());
	}
	
	public void addPropertyChangeListener(final PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(final PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}
}

/*
 * Holds the settings of an HTTP communication module (target URL, mime type, credentials, proxy,
 * download directory and two flags) and moves them to and from a Properties set. Every setter
 * stores the value and then fires a property change with the old and new value through the
 * inherited changeSupport, so listeners see each load, copy or edit. loadCustomProperties reads
 * each key with a fallback and decrypts the password when an encrypted entry exists.
 * saveCustomProperties writes the values back, stores the password only in encrypted form and
 * drops the proxy key when no proxy is set. setCustomValues copies all nine fields from another
 * HTTP config, and createClone builds a copy with the same modification time.
 */
package de.bririvan.com_manager.bo.modules.http;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.util.Properties;

/**
 * The Class HTTPModuleConfig.
 */

public class HTTPModuleConfig extends AbstractModuleConfig
{
	/**
	 * Marker proxy ID meaning no proxy. It is the default in the constructor and in the loader,
	 * and saveCustomProperties removes the proxy key instead of writing it when the ID equals this
	 * text, ignoring case.
	 */
	public static final String CONFIG_VALUE_HTTP_NO_PROXY		= "<NONE>";
	
	/**
	 * Body encodings stored in properties by their enum name, so a stored name that no longer
	 * matches a constant makes MIMETYPE.valueOf throw on load.
	 */
	public enum MIMETYPE { MULTIPART_FORMDATA, FORM_URLENCODED };
	
	/** keys for properties. */
    public static final String  CONFIG_KEY_HTTP_URL       			= "http.url";
	/**
	 * Read as true only when the stored text is "true" in any case; any other text gives false.
	 */
	public static final String  CONFIG_KEY_HTTP_PARSABLE_URL 		= "http.parsableUrl";	
    public static final String  CONFIG_KEY_HTTP_MIMETYPE  			= "http.mimetype";
    public static final String  CONFIG_KEY_HTTP_USER      			= "http.user";
    public static final String  CONFIG_KEY_HTTP_PASSWORD  			= "http.password";
    /**
     * The password is saved only under this key, encrypted with Crypter, while the plain
     * http.password key is still read when no encrypted entry exists.
     */
    public static final String  CONFIG_KEY_HTTP_PASSWORD_ENC		= "http.password_enc";
    public static final String  CONFIG_KEY_HTTP_PROXY_ID  			= "http.proxyID";    
    public static final String  CONFIG_KEY_HTTP_DOWNLOAD_DIR 		= "http.downloadDir"; 	// config für ordner zu download links
    public static final String  CONFIG_KEY_HTTP_EXTENDED_LOGGING 	= "http.extendedLogging";
    public static final String  CONFIG_KEY_HTTP_SINGLE_CONNECTION 	= "http.singleConnection";
    
    /** default values. */
    public static final String  CONFIG_VALUE_HTTP_URL      				= "";
    public static final boolean CONFIG_VALUE_HTTP_PARSABLE_URL 			= false;
    public static final MIMETYPE CONFIG_VALUE_HTTP_MIMETYPE  			= MIMETYPE.MULTIPART_FORMDATA;
    public static final String  CONFIG_VALUE_HTTP_USER      			= "";
    public static final String  CONFIG_VALUE_HTTP_PASSWORD  			= "";    
    public static final boolean CONFIG_VALUE_HTTP_SINGLE_CONNECTION 	= true;
    
    /** the url for http posts. */
    private String http_url;

    /** flag for dynamic filenames in url. */
    private boolean parsableUrl;
    
    /** The mime type. */
    private MIMETYPE http_mimetype;
    
    /** The user. */
    private String   http_user;
    
    /** The password. */
    private String   http_password;
    
    /** The proxy. */
    private String   proxyID;
    
    /** ordner zu download links */
    private String   http_downloadDir;
    
    private boolean http_extendedLogging;
    
    /**
     * Starts as true in the constructor and also reads as true when its key is missing on load.
     */
    private boolean http_singleConnection;
    
    /**
     * Instantiates a new HTTP module config.
     */
    public HTTPModuleConfig(long modTime)
    {
    	// parsableUrl, http_downloadDir and http_extendedLogging are not set here, so they keep
    	// the Java defaults false, null and false, while the setters below already fire change
    	// events during construction.
    	super(modTime);
        setHttp_url(CONFIG_VALUE_HTTP_URL);
        setHttp_mimetype(CONFIG_VALUE_HTTP_MIMETYPE);
        setHttp_user(CONFIG_VALUE_HTTP_USER);
        setHttp_password(CONFIG_VALUE_HTTP_PASSWORD);
        setProxyID(CONFIG_VALUE_HTTP_NO_PROXY);
        setHttp_singleConnection(CONFIG_VALUE_HTTP_SINGLE_CONNECTION);
    }

    /**
     * Sets the url.
     *
     * @param http_url the new url
     */
    public final void setHttp_url(String http_url)
    {
        // The old value is captured before it is overwritten so the event carries both values;
        // every setter in this class follows the same three steps.
        String oldGet = this.http_url;
        this.http_url = http_url;
        this.changeSupport.firePropertyChange("http_url", oldGet, http_url);
    }
    
    /**
     * Sets the parsable url.
     *
     * @param parsableUrl the new url - static or dynamic
     */
    public void setParsableUrl( boolean parsableUrl )
    {
        boolean oldParsableUrl = this.parsableUrl;
        this.parsableUrl = parsableUrl;
        this.changeSupport.firePropertyChange( "parsableUrl", oldParsableUrl, parsableUrl );
    }
        
    /**
     * Sets the mime type.
     *
     * @param http_mimetype the new mime type
     */
    public final void setHttp_mimetype(MIMETYPE http_mimetype)
    {
        MIMETYPE oldGet = this.http_mimetype;
        this.http_mimetype = http_mimetype;
        this.changeSupport.firePropertyChange("http_mimetype", oldGet, http_mimetype);
    }
    
    /**
     * Sets the user.
     *
     * @param http_user the new user
     */
    public final void setHttp_user(String http_user)
    {
        String oldGet = this.http_user;
        this.http_user = http_user;
        this.changeSupport.firePropertyChange("http_user", oldGet, http_user);
    }
    
    /**
     * Sets the password.
     *
     * @param http_password the new password
     */
    public final void setHttp_password(String http_password)
    {
        String oldGet = this.http_password;
        this.http_password = http_password;
        this.changeSupport.firePropertyChange("http_password", oldGet, http_password);
    }
   
    /**
     * Sets the proxy.
     *
     * @param proxyID the new proxy
     */
    public final void setProxyID( String proxyID)
    {
        String oldGet = this.proxyID;
        this.proxyID = proxyID;
        this.changeSupport.firePropertyChange("proxyID", oldGet, proxyID);
    }

    /**
     * set download dir
     *
     * @param http_downloadDir the new download dir
     */
    public void setHttp_downloadDir(String http_downloadDir) {
        String oldGet = this.http_downloadDir;
        this.http_downloadDir = http_downloadDir;
        this.changeSupport.firePropertyChange("http_downloadDir", oldGet, http_downloadDir);        		
	}

    public void setHttp_singleConnection(boolean single) {
        boolean oldGet = this.http_singleConnection;
        this.http_singleConnection = single;
        this.changeSupport.firePropertyChange("http_singleConnection", oldGet, single);        		
    }

    public boolean isHttp_singleConnection()
    {
    	return http_singleConnection;
    }
    
	public String getHttp_url()
	{
		return http_url;
	}
	
	public boolean isParsableUrl()
	{
		return parsableUrl;
	}
	
	public MIMETYPE getHttp_mimetype()
	{
		return http_mimetype;
	}

	public String getHttp_user()
	{
		return http_user;
	}

	public String getHttp_password()
	{
		return http_password;
	}

	public String getProxyID()
	{
		return proxyID;
	}

	public String getHttp_downloadDir()
	{
		return http_downloadDir;
	}
    
    public boolean isHttp_extendedLogging()
    {
		return http_extendedLogging;
	}
	
	public void setHttp_extendedLogging(boolean http_extendedLogging)
	{
        boolean oldGet = this.http_extendedLogging;
        this.http_extendedLogging = http_extendedLogging;
        this.changeSupport.firePropertyChange("http_extendedLogging", oldGet, http_extendedLogging);        				
	}

	@Override
    public String generateDetailsText()
    {
    	// Builds one labelled line per setting, with labels taken from the resource bundle and
    	// null values shown as empty text. For a download module the mime type line is left out
    	// and a download directory line is appended last. Otherwise the text ends with the proxy
    	// line and has no trailing newline.
    	return getDetailFromBundle("url") + (http_url == null ? "" : http_url) + "\n" 
    			+ (isDownloadModule() ? "" : (getDetailFromBundle("mimetype")     + (http_mimetype == null ? "" : http_mimetype) + "\n")) 
           		+ getDetailFromBundle("user")     + (http_user == null ? "" : http_user)
    			+ "\n" + getDetailFromBundle("proxy") + (proxyID == null ? "" : proxyID)
    			+ (isDownloadModule() ? ("\n" + getDetailFromBundle("downloadDir") + (http_downloadDir == null ? "" : http_downloadDir)) : "");
    }    	
	
	protected String getDetailFromBundle(String key)
	{
    	// Builds the bundle key around the short key, for example "url" becomes
    	// HTTPModuleConfig.details.url.text.
    	return BundleUtilComConfig.getString("HTTPModuleConfig.details."+key+".text");
	}

	@Override
	protected void setCustomValues(AbstractModuleConfig src)
	{
		// A source of another config type is ignored without notice, and all HTTP fields stay
		// unchanged.
		if (src instanceof HTTPModuleConfig == false)
		{
			return;
		}
		HTTPModuleConfig httpsrc = (HTTPModuleConfig)src;
		this.setHttp_url(httpsrc.getHttp_url());
		this.setParsableUrl( httpsrc.isParsableUrl() );
		this.setHttp_mimetype(httpsrc.getHttp_mimetype());
        this.setHttp_user(httpsrc.getHttp_user());
        this.setHttp_password(httpsrc.getHttp_password());
        this.setProxyID(httpsrc.getProxyID());
        this.setHttp_downloadDir(httpsrc.getHttp_downloadDir());
        this.setHttp_extendedLogging( httpsrc.isHttp_extendedLogging() );
        this.setHttp_singleConnection( httpsrc.isHttp_singleConnection() );
	}
	
	
	@Override
	protected void loadCustomProperties(Properties properties)
	{
		this.setHttp_url(properties.getProperty(CONFIG_KEY_HTTP_URL, CONFIG_VALUE_HTTP_URL));
		// A missing key falls back to "false", and since only a case-insensitive "true" sets the
		// flag, values such as "yes" or "1" read as false.
		this.setParsableUrl(properties.getProperty(CONFIG_KEY_HTTP_PARSABLE_URL,""+CONFIG_VALUE_HTTP_PARSABLE_URL).equalsIgnoreCase("true"));
		String mimetype = properties.getProperty(CONFIG_KEY_HTTP_MIMETYPE, CONFIG_VALUE_HTTP_MIMETYPE.name());
		// Maps the misspelled stored name onto the default before valueOf, which would otherwise
		// throw IllegalArgumentException; any other unknown name still throws.
		if (mimetype.equals("MULTIPART_FOMRDATA"))
		{ // typo-fehler abgefangen
			mimetype = CONFIG_VALUE_HTTP_MIMETYPE.name();
		}
		this.setHttp_mimetype(MIMETYPE.valueOf(mimetype));
		// There is no fallback here, so a missing key sets the user to null and replaces the empty
		// string set by the constructor.
		this.setHttp_user(properties.getProperty(CONFIG_KEY_HTTP_USER));
        // The encrypted entry takes precedence over a plain one, and with neither present the
        // password becomes null.
        String pwd_enc = properties.getProperty(CONFIG_KEY_HTTP_PASSWORD_ENC);
        if (pwd_enc != null)
        {
            this.setHttp_password(Crypter.decrypt(pwd_enc));
        }
        else
        {
        	this.setHttp_password(properties.getProperty(CONFIG_KEY_HTTP_PASSWORD));
        }
        // When the key is missing, as it is after saving with no proxy, the no-proxy marker comes
        // back.
        this.setProxyID(properties.getProperty(CONFIG_KEY_HTTP_PROXY_ID, CONFIG_VALUE_HTTP_NO_PROXY));
        this.setHttp_downloadDir(properties.getProperty(CONFIG_KEY_HTTP_DOWNLOAD_DIR));
        // Concatenating with "" turns a missing value into the text "null", so the comparison
        // gives false instead of throwing NullPointerException.
        this.setHttp_extendedLogging((""+properties.getProperty(CONFIG_KEY_HTTP_EXTENDED_LOGGING)).equalsIgnoreCase("true"));
        // The fallback is "true", so only an explicit value other than "true" turns single
        // connection off.
        this.setHttp_singleConnection((""+properties.getProperty(CONFIG_KEY_HTTP_SINGLE_CONNECTION, ""+CONFIG_VALUE_HTTP_SINGLE_CONNECTION)).equalsIgnoreCase("true"));
	}

	@Override
	protected void saveCustomProperties(Properties properties)
	{
		PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_URL, this.getHttp_url());
		PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_PARSABLE_URL, this.isParsableUrl() );
		// Stores the enum name, which is the form MIMETYPE.valueOf expects on load.
		PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_MIMETYPE, this.getHttp_mimetype().name());
        PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_USER, this.getHttp_user());
        // A null password leaves pwd_enc null, and the plain password key is never written here.
        String pwd_enc = null;
        if (this.getHttp_password() != null)
        {
            pwd_enc = Crypter.encrypt(this.getHttp_password());
        }
        PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_PASSWORD_ENC, pwd_enc);
        if (this.getProxyID() != null && !this.getProxyID().equalsIgnoreCase( CONFIG_VALUE_HTTP_NO_PROXY ))
        {
        	PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_PROXY_ID, this.getProxyID());
        }
        else
        {
        	properties.remove(CONFIG_KEY_HTTP_PROXY_ID);
        }
        PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_DOWNLOAD_DIR, this.getHttp_downloadDir());
        PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_EXTENDED_LOGGING, this.isHttp_extendedLogging());
        PropertyHelper.setProperty(properties, CONFIG_KEY_HTTP_SINGLE_CONNECTION, this.isHttp_singleConnection());
	}
	
	@Override
    public String getModuleType()
    {
    	return "HTTP";
    }
	
	@Override
	public AbstractModuleConfig createClone()
	{
		// The clone keeps this instance's modification time and receives its field values through
		// setValues.
		HTTPModuleConfig clone = new HTTPModuleConfig(this.getModTime());
		clone.setValues(this);
		return clone;
	}
}

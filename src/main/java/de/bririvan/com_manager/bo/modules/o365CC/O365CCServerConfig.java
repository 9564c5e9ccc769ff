/*
 * Holds the settings of an O365 mail server entry (sender address and name, Graph send URL, token
 * scope, client ID, tenant ID and client secret) and moves them to and from a Properties set. Each
 * setter stores its value and fires a property change through the inherited changeSupport.
 * loadFromProperties fills the fields and decrypts the client secret, and saveCustomProperties
 * writes them back with the secret only in encrypted form. setValues copies all fields and the
 * modification time from another O365 server config, and createClone builds a copy under the same
 * server ID.
 */
package de.bririvan.com_manager.bo.modules.o365CC;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.util.Properties;

public final class O365CCServerConfig extends AbstractServerConfig
{
	
	/** keys for properties. */
    public static final String CONFIG_KEY_O365CC_FROMADDRESS     		= "o365cc.fromaddress";
    public static final String CONFIG_KEY_O365CC_FROMNAME        		= "o365cc.fromname";
    public static final String CONFIG_KEY_O365CC_URL_GRAPH       		= "o365cc.url.graph";
    public static final String CONFIG_KEY_O365CC_SCOPE       			= "o365cc.scope";
    public static final String CONFIG_KEY_O365CC_CLIENT_ID  			= "o365cc.client_id";
    /**
     * The client secret is stored only under this key, encrypted with Crypter; no plain-text key
     * exists for it.
     */
    public static final String CONFIG_KEY_O365CC_CLIENT_SECRET_ENC  	= "o365cc.client_secret.enc";
    public static final String CONFIG_KEY_O365CC_TENANT_ID  			= "o365cc.tenant_id";
    
    
    /** default values. */
    public static final String CONFIG_VALUE_O365CC_URL_GRAPH = "https://graph.microsoft.com/v1.0/me/sendMail";
    public static final String CONFIG_VALUE_O365CC_SCOPE     = "https://graph.microsoft.com/.default";

    /** from address. */
    private String fromAddress;

    /** from name. */
    private String fromName;
    
    private String graphUrl;
    private String scope;
    private String clientId;
    private String tenantId;
    /**
     * Held in decrypted form in memory and encrypted only while saveCustomProperties writes it.
     */
    private String clientSecret;

    
    public O365CCServerConfig(long modTime, String serverId)
    {
    	// Only the graph URL and the scope get defaults here; the other fields stay null until
    	// they are set or loaded.
    	super(modTime, serverId);
    	setGraphUrl(CONFIG_VALUE_O365CC_URL_GRAPH);
    	setScope(CONFIG_VALUE_O365CC_SCOPE);
    }


	public String getFromAddress()
	{
		return fromAddress;
	}


	public String getFromName()
	{
		return fromName;
	}


	public String getGraphUrl()
	{
		return graphUrl;
	}


	public String getScope()
	{
		return scope;
	}


	public String getClientId()
	{
		return clientId;
	}


	public String getTenantId()
	{
		return tenantId;
	}


	public String getClientSecret()
	{
		return clientSecret;
	}


	public void setFromAddress(String fromAddress)
	{
        String oldGet = this.fromAddress;
        this.fromAddress = fromAddress;
        this.changeSupport.firePropertyChange("fromAddress", oldGet, fromAddress);
	}


	public void setFromName(String fromName)
	{
        String oldGet = this.fromName;
        this.fromName = fromName;
        this.changeSupport.firePropertyChange("fromName", oldGet, fromName);		
	}


	public void setGraphUrl(String graphUrl)
	{
        String oldGet = this.graphUrl;
        this.graphUrl = graphUrl;
        this.changeSupport.firePropertyChange("graphUrl", oldGet, graphUrl);		
	}


	public void setScope(String scope)
	{
        String oldget = this.scope;
        this.scope = scope;
        this.changeSupport.firePropertyChange("scope", oldget, scope);
	}


	public void setClientId(String clientId)
	{
        String oldget = this.clientId;
        this.clientId = clientId;
        this.changeSupport.firePropertyChange("clientId", oldget, clientId);		
	}


	public void setTenantId(String tenantId)
	{
        String oldget = this.tenantId;
        this.tenantId = tenantId;
        this.changeSupport.firePropertyChange("tenantId", oldget, tenantId);		
	}


	public void setClientSecret(String clientSecret)
	{
        String oldget = this.clientSecret;
        this.clientSecret = clientSecret;
        this.changeSupport.firePropertyChange("clientSecret", oldget, clientSecret);		
	}


	@Override
	public String generateDetailsText()
	{
		// Fields are concatenated without null checks, so an unset value appears as the text
		// "null". The client secret, scope and graph URL are not part of this text.
		return "From: "+this.fromName
        		+"\nAddress: "+this.fromAddress
        		+"\nO365 TenantID: "+this.tenantId
        		+"\nO365 ClientID: "+this.clientId
        		+"\n";
	}


	@Override
	public void setValues(AbstractServerConfig src)
	{
		// A source of another server type is ignored, and this config stays unchanged.
		if( src instanceof O365CCServerConfig == false )
		{
			return;
		}
		final O365CCServerConfig srcCfg = (O365CCServerConfig) src;
		this.setFromName(srcCfg.getFromName());
		this.setFromAddress(srcCfg.getFromAddress());
		// The source's modification time is copied along with the settings.
		this.setModTime(srcCfg.getModTime());
		this.setClientId(srcCfg.getClientId());
		this.setClientSecret(srcCfg.getClientSecret());
		this.setGraphUrl(srcCfg.getGraphUrl());
		this.setScope(srcCfg.getScope());
		this.setTenantId(srcCfg.getTenantId());
	}


	@Override
	public void loadFromProperties(Properties properties)
	{
		this.setFromName(properties.getProperty(CONFIG_KEY_O365CC_FROMNAME));
		this.setFromAddress(properties.getProperty(CONFIG_KEY_O365CC_FROMADDRESS));
		this.setClientId(properties.getProperty(CONFIG_KEY_O365CC_CLIENT_ID));
		String client_secret_enc = properties.getProperty(CONFIG_KEY_O365CC_CLIENT_SECRET_ENC);
		// With no encrypted entry the current secret is kept rather than cleared. The other text
		// fields read without a fallback become null when their key is missing.
		if( client_secret_enc != null )
		{		
			this.setClientSecret(Crypter.decrypt(client_secret_enc));
		}
		this.setTenantId(properties.getProperty(CONFIG_KEY_O365CC_TENANT_ID));
		// Scope and graph URL fall back to their defaults when their keys are missing.
		this.setScope(properties.getProperty(CONFIG_KEY_O365CC_SCOPE, CONFIG_VALUE_O365CC_SCOPE));
		this.setGraphUrl(properties.getProperty(CONFIG_KEY_O365CC_URL_GRAPH, CONFIG_VALUE_O365CC_URL_GRAPH));

	}


	@Override
	public String getServerType()
	{
		return "O365";
	}

	@Override
	protected void saveCustomProperties(Properties properties)
	{
		PropertyHelper.setProperty(properties, CONFIG_KEY_O365CC_FROMNAME, this.getFromName());
        PropertyHelper.setProperty(properties, CONFIG_KEY_O365CC_FROMADDRESS, this.getFromAddress());
        PropertyHelper.setProperty(properties, CONFIG_KEY_O365CC_CLIENT_ID, this.getClientId());
        // A null secret leaves pwd_enc null, and that null is handed to PropertyHelper.
        String pwd_enc = null;
        if (this.getClientSecret() != null)
        {
            pwd_enc = Crypter.encrypt(this.getClientSecret());
        }
        PropertyHelper.setProperty(properties, CONFIG_KEY_O365CC_CLIENT_SECRET_ENC, pwd_enc);
        PropertyHelper.setProperty(properties, CONFIG_KEY_O365CC_SCOPE, this.getScope());
        PropertyHelper.setProperty(properties, CONFIG_KEY_O365CC_TENANT_ID, this.getTenantId());
        PropertyHelper.setProperty(properties, CONFIG_KEY_O365CC_URL_GRAPH, this.getGraphUrl());
		
	}


	@Override
	public AbstractServerConfig createClone()
	{
		// The current time given here is replaced by setValues, which copies this instance's
		// modification time, so the clone ends up with the original's time and server ID.
		O365CCServerConfig clone = new O365CCServerConfig(System.currentTimeMillis(), this.getServerId());
		clone.setValues(this);
		return clone;
	}


	
   
}

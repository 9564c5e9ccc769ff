/*
 * Holds the OAuth client settings for one server id and notifies registered
 * PropertyChangeListeners when a setter changes a value. loadFromProperties and
 * saveCustomProperties map the fields to property keys and keep the client secret in the
 * properties only in encrypted form, through Crypter. setValues and createClone copy every field
 * except the immutable server id, which OAuth2ACClient uses as the key for stored authorizations.
 */
package de.bririvan.com_manager.util.oauth2client;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.crypt.Crypter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;
import java.util.Properties;

public class OAuthClientConfig {
    /**
     * Created per instance, so each clone starts with no listeners.
     */
    protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public static final String CONFIG_KEY_OAUTH_USERNAME = "oauth.username";
    public static final String CONFIG_KEY_OAUTH_CLIENTID = "oauth.clientid";
    public static final String CONFIG_KEY_OAUTH_CLIENTSECRET_ENC = "oauth.clientsecret.enc";
    public static final String CONFIG_KEY_OAUTH_URL_AUTH = "oauth.url.auth";
    public static final String CONFIG_KEY_OAUTH_URL_TOKEN = "oauth.url.token";
    public static final String CONFIG_KEY_OAUTH_URL_REFRESH = "oauth.url.refresh";
    public static final String CONFIG_KEY_OAUTH_SCOPE = "oauth.url.scope";

    /**
     * Fallbacks that loadFromProperties applies when the matching key is absent; username, client
     * id and secret have no fallback.
     */
    public static final String CONFIG_VALUE_OAUTH_URL_AUTH = "https://i-dont-know-yet.com/auth";
    public static final String CONFIG_VALUE_OAUTH_URL_TOKEN = "https://i-dont-know-yet.com/token";
    public static final String CONFIG_VALUE_OAUTH_URL_REFRESH = "https://i-dont-know-yet.com/refresh";
    public static final String CONFIG_VALUE_OAUTH_SCOPE = "I|DONT|KNOW|YET";
    
    /**
     * Set only in the constructor. It is the key under which OAuthAuthorizationManager stores this
     * client's authorization, and setValues never copies it.
     */
    private final String serverId;
        
    private String userName;
    private String clientid;
    private String clientsecret;
    private String authorizationurl;
    private String tokenurl;
    private String refreshurl;
    private String scope;

    public OAuthClientConfig(String serverId) {
        this.serverId = serverId;
    }
    
    public String getServerId() {
        return serverId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        // Java evaluates arguments left to right, so the old value is read before the third
        // argument assigns the new one. PropertyChangeSupport fires no event when old and new are
        // equal and non-null.
        changeSupport.firePropertyChange("userName", this.userName, this.userName = userName);
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        changeSupport.firePropertyChange("clientid", this.clientid, this.clientid = clientid);
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public void setClientsecret(String clientsecret) {
        changeSupport.firePropertyChange("clientsecret", this.clientsecret, this.clientsecret = clientsecret);
    }

    public String getAuthorizationurl() {
        return authorizationurl;
    }

    public void setAuthorizationurl(String authorizationurl) {
        changeSupport.firePropertyChange("authorizationurl", this.authorizationurl, this.authorizationurl = authorizationurl);
    }
    public String getTokenurl() {
        return tokenurl;
    }

    public void setTokenurl(String tokenurl) {
        changeSupport.firePropertyChange("tokenurl", this.tokenurl, this.tokenurl = tokenurl);
    }
    
    public String getRefreshurl() {
        return refreshurl;
    }

    public void setRefreshurl(String refreshurl) {
        changeSupport.firePropertyChange("refreshurl", this.refreshurl, this.refreshurl = refreshurl);
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        changeSupport.firePropertyChange("scope", this.scope, this.scope = scope);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, the secret included. Because the setters change
        // these fields, an instance must not be changed while it sits in a hash-based collection.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(serverId);
        hash = 89 * hash + Objects.hashCode(userName);
        hash = 89 * hash + Objects.hashCode(clientid);
        hash = 89 * hash + Objects.hashCode(clientsecret);
        hash = 89 * hash + Objects.hashCode(authorizationurl);
        hash = 89 * hash + Objects.hashCode(tokenurl);
        hash = 89 * hash + Objects.hashCode(refreshurl);
        hash = 89 * hash + Objects.hashCode(scope);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OAuthClientConfig other = (OAuthClientConfig) obj;
        if (!Objects.equals(this.serverId, other.serverId)) {
            return false;
        }
        if (!Objects.equals(this.userName, other.userName)) {
            return false;
        }
        if (!Objects.equals(this.clientid, other.clientid)) {
            return false;
        }
        if (!Objects.equals(this.clientsecret, other.clientsecret)) {
            return false;
        }
        if (!Objects.equals(this.authorizationurl, other.authorizationurl)) {
            return false;
        }
        if (!Objects.equals(this.tokenurl, other.tokenurl)) {
            return false;
        }
        if (!Objects.equals(this.refreshurl, other.refreshurl)) {
            return false;
        }
        return Objects.equals(this.scope, other.scope);
    }
    /**
     * A null source is ignored. Each setter fires its own event, so listeners see up to seven
     * separate changes rather than one combined update.
     */
    public void setValues(OAuthClientConfig src) {
        if(src == null) {
            return;
        }
        
        setUserName(src.getUserName());
        setClientid(src.getClientid());
        setClientsecret(src.getClientsecret());
        setAuthorizationurl(src.getAuthorizationurl());
        setTokenurl(src.getTokenurl());
        setRefreshurl(src.getRefreshurl());
        setScope(src.getScope());
    }
    
    /**
     * Username and client id become null when their keys are absent, but an absent secret leaves
     * the current secret as it was. URLs and scope fall back to the constants above; the scope is
     * read from the key 'oauth.url.scope'.
     */
    public void loadFromProperties(Properties properties) {       
        setUserName(properties.getProperty(CONFIG_KEY_OAUTH_USERNAME));
        setClientid(properties.getProperty(CONFIG_KEY_OAUTH_CLIENTID));
        
        String secret_enc = properties.getProperty(CONFIG_KEY_OAUTH_CLIENTSECRET_ENC);
        if(secret_enc != null) {
            // Decrypts with Crypter, the counterpart of the encryption in saveCustomProperties.
            setClientsecret(Crypter.decrypt(secret_enc));
        }
        setAuthorizationurl(properties.getProperty(CONFIG_KEY_OAUTH_URL_AUTH, CONFIG_VALUE_OAUTH_URL_AUTH));
        setTokenurl(properties.getProperty(CONFIG_KEY_OAUTH_URL_TOKEN, CONFIG_VALUE_OAUTH_URL_TOKEN));
        setRefreshurl(properties.getProperty(CONFIG_KEY_OAUTH_URL_REFRESH, CONFIG_VALUE_OAUTH_URL_REFRESH));
        setScope(properties.getProperty(CONFIG_KEY_OAUTH_SCOPE, CONFIG_VALUE_OAUTH_SCOPE));
    }

    protected void saveCustomProperties(Properties properties) {
        PropertyHelper.setProperty(properties, CONFIG_KEY_OAUTH_USERNAME, getUserName());
        PropertyHelper.setProperty(properties, CONFIG_KEY_OAUTH_CLIENTID, getClientid());
        
        // A null secret is passed on as null rather than encrypted.
        String secret_enc = null;
        if(getClientsecret() != null) {
            secret_enc = Crypter.encrypt(getClientsecret());
        }
        PropertyHelper.setProperty(properties, CONFIG_KEY_OAUTH_CLIENTSECRET_ENC, secret_enc);
        
        PropertyHelper.setProperty(properties, CONFIG_KEY_OAUTH_URL_AUTH, getAuthorizationurl());
        PropertyHelper.setProperty(properties, CONFIG_KEY_OAUTH_URL_TOKEN, getTokenurl());
        PropertyHelper.setProperty(properties, CONFIG_KEY_OAUTH_URL_REFRESH, getRefreshurl());
        PropertyHelper.setProperty(properties, CONFIG_KEY_OAUTH_SCOPE, getScope());
    }
    
    /**
     * The clone gets the same server id and field values but its own change support, so listeners
     * on the original are not carried over and its setters fire into an empty listener list.
     */
    public OAuthClientConfig createClone() {
        OAuthClientConfig clone = new OAuthClientConfig(getServerId());
        clone.setValues(this);
        return clone;
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }    
}

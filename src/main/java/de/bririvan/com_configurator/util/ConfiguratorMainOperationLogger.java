package de.bririvan.com_configurator.util;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * using {@link Logger} <br/>
 * name: gui.configurator.main_operations
 * 
 * 
 */
public class ConfiguratorMainOperationLogger
{
	/**
	 * holder for the lazily created singleton instance
	 */
	private static class HOLDER
	{
		/**
		 * Created on the first access to HOLDER, which is the first getInstance call.
		 */
		private static final ConfiguratorMainOperationLogger INSTANCE = new ConfiguratorMainOperationLogger();
	}
	
	/**
	 * get the instance to this class -> singleton
	 * 
	 * @return instance to this class
	 */
	public static synchronized ConfiguratorMainOperationLogger getInstance()
	{
		return HOLDER.INSTANCE;
	}
	
	private static final Logger LOG = LogManager.getLogger("gui.configurator.main_operations");
	
	private final String hostName;
	private final String hostIp;
	private final String userName;
	
	/**
	 * privater constructor -> singleton
	 * 
	 * initializes host name, host ip and user name of the executing context
	 */
	private ConfiguratorMainOperationLogger()
	{
		// Host name, IP and user are resolved once, here; later host or network changes never show
		// up in log lines.
		String hostNameTmp;
		try
		{
			hostNameTmp = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			hostNameTmp = "<UNKNOWN>";
		}
		hostName = hostNameTmp;
		
		String hostIpTmp;
		try
		{
			hostIpTmp = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			hostIpTmp = "<UNKNOWN>";
		}
		hostIp = hostIpTmp;
		
		String userNameTmp;
		try
		{
			// A missing property yields null, which is logged as the text "null", not as
			// "<UNKNOWN>".
			userNameTmp = System.getProperty("user.name");
		}
		catch (Exception e)
		{
			userNameTmp = "<UNKNOWN>";
		}
		userName = userNameTmp;
	}
	
	private String getUserString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("HOST: '");
		sb.append(hostName);
		sb.append("' (IP: '");
		sb.append(hostIp);
		sb.append("')");
		sb.append(" / USER: '");
		sb.append(userName);
		sb.append("'");
		return sb.toString();
	}
	
	/**
	 * log START
	 */
	public void logStart()
	{
		LOG.info(getUserString() + " -> configurator started");
	}
	
	/**
	 * log END
	 */
	public void logEnd()
	{
		LOG.info(getUserString() + " -> configurator closed");
	}
	
	/**
	 * log SAVE
	 */
	public void logSave()
	{
		LOG.info(getUserString() + " -> configuration saved");
	}
	
	/**
	 * log "MUTEX WARNING"
	 */
	public void logMutexWarning()
	{
		// Showing the warning and ignoring it are logged at WARN, accepting it at INFO, so ignored
		// warnings stand out.
		LOG.warn(getUserString() + " -> show mutex warning!");
	}
	
	/**
	 * log "MUTEX ABORT"
	 */
	public void logMutexAbort()
	{
		LOG.info(getUserString() + " -> mutex warning accepted, closing configurator");
	}
	
	/**
	 * log "MUTEX IGNORE"
	 */
	public void logMutexIgnore()
	{
		LOG.warn(getUserString() + " -> mutex warning ignored! Configurator will still be executed!");
	}
	
	/**
	 * log "MODULE_ADD"
	 * 
	 * @param module Name of module
	 */
	public void logModuleAdd(String module)
	{
		// Names are appended as given, so null appears as 'null' inside the quotes.
		LOG.info(getUserString() + " -> module '" + module + "' added");
	}
	
	/**
	 * log "MODULE_REMOVE"
	 * 
	 * @param module Name of module
	 */
	public void logModuleRemove(String module)
	{
		// Removals and renames log at WARN, adds and edits at INFO; server and proxy methods
		// follow the same split.
		LOG.warn(getUserString() + " -> module '" + module + "' removed!");
	}
	
	/**
	 * log "MODULE_RENAME"
	 * 
	 * @param oldModule Old name of module
	 * @param newModule New name of module
	 */
	public void logModuleRename(String oldModule, String newModule)
	{
		LOG.warn(getUserString() + " -> module '" + oldModule + "' renamed to '" + newModule + "'!");
	}
	
	/**
	 * log "MODULE_EDIT"
	 * 
	 * @param module Name of module
	 */
	public void logModuleEdit(String module)
	{
		LOG.info(getUserString() + " -> module '" + module + "' edited");
	}
	
	/**
	 * log "SERVER_ADD"
	 * 
	 * @param server Name of server
	 */
	public void logServerAdd(String server)
	{
		LOG.info(getUserString() + " -> server '" + server + "' added");
	}
	
	/**
	 * log "SERVER_REMOVE"
	 * 
	 * @param server Name of server
	 */
	public void logServerRemove(String server)
	{
		LOG.warn(getUserString() + " -> server '" + server + "' removed!");
	}
	
	/**
	 * log "SERVER_RENAME"
	 * 
	 * @param oldServer Old name of server
	 * @param newServer New name of server
	 */
	public void logServerRename(String oldServer, String newServer)
	{
		LOG.warn(getUserString() + " -> server '" + oldServer + "' renamed to '" + newServer + "'!");
	}
	
	/**
	 * log "SERVER_EDIT"
	 * 
	 * @param server Name of server
	 */
	public void logServerEdit(String server)
	{
		LOG.info(getUserString() + " -> server '" + server + "' edited");
	}
	
	/**
	 * log "PROXY_ADD"
	 * 
	 * @param proxy Name of proxy
	 */
	public void logProxyAdd(String proxy)
	{
		LOG.info(getUserString() + " -> proxy '" + proxy + "' added");
	}
	
	/**
	 * log "PROXY_REMOVE"
	 * 
	 * @param proxy Name of proxy
	 */
	public void logProxyRemove(String proxy)
	{
		LOG.warn(getUserString() + " -> proxy '" + proxy + "' removed!");
	}
	
	/**
	 * log "PROXY_RENAME"
	 * 
	 * @param oldProxy Old name of proxy
	 * @param newProxy New name of proxy
	 */
	public void logProxyRename(String oldProxy, String newProxy)
	{
		LOG.warn(getUserString() + " -> proxy '" + oldProxy + "' renamed to '" + newProxy + "'!");
	}
	
	/**
	 * log "PROXY_EDIT"
	 * 
	 * @param proxy Name of proxy
	 */
	public void logProxyEdit(String proxy)
	{
		LOG.info(getUserString() + " -> proxy '" + proxy + "' edited");
	}
	
	/**
	 * log "ERROR HANDLER"
	 */
	public void logErrorHandlerEdit()
	{
		LOG.info(getUserString() + " -> ErrorHandler edited");
	}
	
	/**
	 * log "MAIN CONFIG"
	 */
	public void logMainConfigEdit()
	{
		LOG.info(getUserString() + " -> MainConfig edited");
	}
}

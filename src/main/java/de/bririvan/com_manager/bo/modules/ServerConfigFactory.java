/*
 * Builds a server configuration the same way: COMConfigManager fills a Properties object for the
 * server ID, the "serverType" key picks SMTP or O365 case-insensitively, and the chosen object is
 * built from the modification time and the ID, then loaded from those properties. A null or empty
 * ID, a missing type or an unknown type throws IllegalArgumentException.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCServerConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPServerConfig;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerConfigFactory
{
	public static final String SMTP_SERVER_TYPE = "SMTP";
	public static final String O365_SERVER_TYPE = "O365";

	/**
	 * Only these two values pass the switch; the module types FTP, SFTP, PLD and HTTP are not
	 * server types here.
	 */
	public static final String[] SERVER_TYPES = {SMTP_SERVER_TYPE,
												 O365_SERVER_TYPE};
	
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + ServerConfigFactory.class
		.getName());
	
	/**
	 * Returns a Server-Configuration.
	 *
	 * @param serverID Server-ID
	 *
	 * @return the loaded Server-Configuration
	 *
	 * @throws Exception if an error occurs
	 */
	public static AbstractServerConfig createServerConfig(String serverID) throws Exception
	{
		LOG.debug("createServerConfig(" + serverID + ")");
		if (serverID == null || serverID.isEmpty())
		{
			throw new IllegalArgumentException("server id is null or empty!");
		}
		
		Properties p = new Properties();
		long modTime = COMConfigManager.getServerConfig(serverID, p);
		String serverType = p.getProperty("serverType");
		
		LOG.debug("createServerConfig(" + serverID + ") - serverType=" + serverType);
		
		if (serverType == null || serverType.isEmpty())
		{
			throw new IllegalArgumentException("no server type for server id '" + serverID + "'!");
		}
		
		AbstractServerConfig cfg;
		// For example, "o365" is upper-cased to "O365" and selects O365CCServerConfig, while "FTP"
		// reaches default.
		switch (serverType.toUpperCase())
		{
			case SMTP_SERVER_TYPE:
				// Unlike module configs, server configs also receive their ID in the constructor.
				cfg = new SMTPServerConfig(modTime, serverID);
				break;
			
			case O365_SERVER_TYPE:
				cfg = new O365CCServerConfig(modTime, serverID);
				break;
			
			default:
				throw new IllegalArgumentException("server type '" + serverType + "' unknown!");
		}
		
		cfg.loadFromProperties(p);
		return cfg;
	}
}

/*
 * Builds a module configuration from stored properties: COMConfigManager fills a Properties object
 * for the given ID, the "moduleType" key is matched case-insensitively against the six type
 * constants, and the matching config class is created. That object receives the modification time
 * returned by COMConfigManager and is then loaded from the same properties. A null or empty ID, a
 * missing or empty type, or an unknown type each end in IllegalArgumentException before any config
 * object is returned.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCModuleConfig;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleConfigFactory
{
	public static final String SMTP_MODULE_TYPE = "SMTP";
	public static final String O365_MODULE_TYPE = "O365";
	public static final String FTP_MODULE_TYPE = "FTP";
	public static final String SFTP_MODULE_TYPE = "SFTP";
	public static final String PLD_MODULE_TYPE = "PLD";
	public static final String HTTP_MODULE_TYPE = "HTTP";

	/**
	 * Holds the same six values the switch below accepts, so it must be kept in step with the
	 * cases.
	 */
	public static final String[] MODULE_TYPES = {SFTP_MODULE_TYPE,
												 FTP_MODULE_TYPE,
												 SMTP_MODULE_TYPE,
												 PLD_MODULE_TYPE,
												 HTTP_MODULE_TYPE,
												 O365_MODULE_TYPE};

	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + ModuleConfigFactory.class
		.getName());

	/**
	 * Returns a Module-Configuration.
	 *
	 * @param moduleID Module-ID
	 *
	 * @return the loaded Module-Configuration
	 *
	 * @throws Throwable if an error occurs
	 */
	public static AbstractModuleConfig createModuleConfig(String moduleID) throws Throwable
	{
		LOG.debug("createModuleConfig(" + moduleID + ")");
		if (moduleID == null || moduleID.isEmpty())
		{
			throw new IllegalArgumentException("module id is null or empty!");
		}
		
		Properties p = new Properties();
		// The call fills p in place; its return value is the modification time handed to whichever
		// config constructor is chosen.
		long modTime = COMConfigManager.getModuleConfig(moduleID, p);
		String moduleType = p.getProperty("moduleType");
		
		LOG.debug("createModuleConfig(" + moduleID + ") - moduleType=" + moduleType);

		if (moduleType == null || moduleType.isEmpty())
		{
			throw new IllegalArgumentException("no module type for module id '" + moduleID + "'!");
		}
		
		AbstractModuleConfig cfg;
		// Upper-casing makes the match case-insensitive: "sftp" becomes "SFTP" and selects
		// SFTPModuleConfig, while "ftps" falls through to default.
		switch (moduleType.toUpperCase())
		{
			case SMTP_MODULE_TYPE:
				cfg = new SMTPModuleConfig(modTime);
			break;
			
			case O365_MODULE_TYPE:
				cfg = new O365CCModuleConfig(modTime);
			break;
		
			case FTP_MODULE_TYPE:
				cfg = new FTPModuleConfig(modTime);
			break;
		
			case SFTP_MODULE_TYPE:
				cfg = new SFTPModuleConfig(modTime);
			break;
		
			case PLD_MODULE_TYPE:
				cfg = new PLDModuleConfig(modTime);
			break;
			
			case HTTP_MODULE_TYPE:
				cfg = new HTTPModuleConfig(modTime);
			break;

			default:
				throw new IllegalArgumentException("module type '" + moduleType + "' unknown!");
		}
		
		// Loading runs only after the type is chosen, so each subclass reads the full property
		// set, including the "moduleType" key itself.
		cfg.loadFromProperties(p);
		return cfg;
	}
}

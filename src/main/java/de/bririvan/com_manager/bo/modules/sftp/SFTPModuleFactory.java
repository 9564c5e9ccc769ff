/*
 * Creates an SFTP communication module for a request handler from a module configuration, logging
 * the call first; the configuration is cast to SFTPModuleConfig before being handed to the new
 * module.
 */
package de.bririvan.com_manager.bo.modules.sftp;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleFactoryInterface;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SFTPModuleFactory implements CommunicationModuleFactoryInterface {
	
	/*
	 * Logger
	 */
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + SFTPModuleFactory.class.getName());

	@Override
	public AbstractCommunicationModule create(final RequestHandler requestHandler, final AbstractModuleConfig cfg) throws Exception {
	    // The null check keeps the log line from calling getModuleType on a null config.
	    LOG.debug("create(" + requestHandler + ", " + (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ")");
	    // Any other config type throws ClassCastException here, while null passes the cast
	    // unchanged.
	    return new SFTPModule(requestHandler, (SFTPModuleConfig)cfg);
	}

}

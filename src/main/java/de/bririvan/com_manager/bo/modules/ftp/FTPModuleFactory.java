/*
 * Builds the FTP communication module for a request: it logs the call, casts the given config to
 * FTPModuleConfig and picks one of two module classes from that config's useDeprecatedLib flag.
 */
package de.bririvan.com_manager.bo.modules.ftp;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleFactoryInterface;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTPModuleFactory implements CommunicationModuleFactoryInterface {

	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + FTPModuleFactory.class.getName());

	@Override
	public AbstractCommunicationModule create(RequestHandler requestHandler, AbstractModuleConfig cfg) throws Exception {
		LOG.debug("create(" + requestHandler + ", " + (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ")");

		// A config of another module type fails here with ClassCastException; a null config passes
		// the cast but fails on the flag read below.
		FTPModuleConfig ftpCfg = (FTPModuleConfig) cfg;

		// The flag defaults to false, so FTPModule is chosen unless the flag is set.
		return ftpCfg.isUseDeprecatedLib() ? new FTPModule_garbage(requestHandler, ftpCfg) : new FTPModule(requestHandler, ftpCfg);
	}
}

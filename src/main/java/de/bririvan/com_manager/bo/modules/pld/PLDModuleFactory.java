/*
 * Builds the PLD communication module for the framework by casting the generic config to
 * PLDModuleConfig and passing it with the request handler to a new PLDModule.
 */
package de.bririvan.com_manager.bo.modules.pld;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleFactoryInterface;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory for {@link AbstractCommunicationModule}. Creates an instance of a
 * communication module so that the framework can handle it.
 */
public class PLDModuleFactory implements CommunicationModuleFactoryInterface
{
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + PLDModuleFactory.class.getName());
	
	@Override
	public AbstractCommunicationModule create(final RequestHandler requestHandler, final AbstractModuleConfig cfg) throws Exception
	{
		// The null check keeps the log text from calling getModuleType on a missing config.
		LOG.debug("create(" + requestHandler + ", " + (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ")");
		// A config of another concrete type fails this cast with ClassCastException, while a null
		// config passes the cast unchanged.
		return new PLDModule(requestHandler, (PLDModuleConfig) cfg);
	}
}

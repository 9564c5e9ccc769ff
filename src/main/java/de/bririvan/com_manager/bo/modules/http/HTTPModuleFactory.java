/*
 * Builds an HTTP communication module for a request handler from a module configuration and logs
 * the call at debug level first.
 */
package de.bririvan.com_manager.bo.modules.http;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleFactoryInterface;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPModuleFactory implements CommunicationModuleFactoryInterface
{
    private final static Logger LOG = LogManager.getLogger( LoggerClassHolder.LOGGER_PREFIX + HTTPModuleFactory.class.getName() );

	@Override
	public AbstractCommunicationModule create(RequestHandler requestHandler, AbstractModuleConfig cfg) throws Exception
	{
		// Logs the module type or "null" before the cast. A config of another class makes the cast
		// throw ClassCastException, while a null config passes the cast and reaches the HTTPModule
		// constructor.
		LOG.debug( "create(" + requestHandler + ", " + (cfg == null ? "null" : ("moduleType="+cfg.getModuleType())) + ")" );
		HTTPModuleConfig httpCfg = (HTTPModuleConfig) cfg;
		return new HTTPModule(requestHandler, httpCfg);
	}

}

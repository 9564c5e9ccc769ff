/*
 * Creates O365 communication modules in two ways. One path takes a module config and resolves its
 * SMTP server ID to a server config, which must be an O365 one. The other path takes an O365
 * server config directly. Both paths log the call at debug level before they cast the given
 * config.
 */
package de.bririvan.com_manager.bo.modules.o365CC;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleFactoryInterface;
import de.bririvan.com_manager.bo.modules.CommunicationModuleSendMessageFactoryInterface;
import de.bririvan.com_manager.bo.modules.ServerConfigFactory;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A factory for creating O365CCModule objects.
 */
public class O365CCModuleFactory implements CommunicationModuleFactoryInterface, CommunicationModuleSendMessageFactoryInterface
{

    private static final Logger LOG = LogManager.getLogger( LoggerClassHolder.LOGGER_PREFIX + O365CCModuleFactory.class.getName() );
	
	@Override
	public AbstractCommunicationModule create(RequestHandler requestHandler, AbstractModuleConfig cfg) throws Exception
	{
		LOG.debug( "create(" + requestHandler + ", " + (cfg == null ? "null" : ("moduleType="+cfg.getModuleType())) + ")" );
		// A config of another class makes this cast throw ClassCastException, while a null config
		// passes the cast and fails on the next line with NullPointerException.
		O365CCModuleConfig moduleConfig = (O365CCModuleConfig) cfg;
		// zum Modul passende Server-Config finden
		String smtpServerID = moduleConfig.getSmtpServerID();
		// ServerConfigFactory turns the module's server ID into a server config object, and the
		// type of that object decides whether creation can go on.
		AbstractServerConfig cfgServer = ServerConfigFactory.createServerConfig( smtpServerID );
		// O365 Config erforderlich!
		if( cfgServer instanceof O365CCServerConfig == false )
		{
			throw new IllegalArgumentException( "server id is not pointing to O365 server!" );
		}
		// O365 Modul erstellen
		return new O365CCModule( requestHandler, moduleConfig, (O365CCServerConfig) cfgServer );
	}
    
    /* (non-Javadoc)
     * @see de.bririvan.com_manager.bo.modules.CommunicationModuleSendMessageFactoryInterface#create(de.bririvan.com_manager.vo.RequestHandler, de.bririvan.com_manager.bo.modules.AbstractServerConfig)
     */
    @Override
    public AbstractCommunicationModule create(RequestHandler requestHandler, AbstractServerConfig cfg) throws Exception
    {
        LOG.debug( "create(" + requestHandler + ", " + (cfg == null ? "null" : ("serverType="+cfg.getServerType())) + ")" );
        // This path needs no module config and builds the module from the server config alone; a
        // server config of another type makes the cast throw ClassCastException.
        O365CCServerConfig serverConfig = (O365CCServerConfig) cfg;
        return new O365CCModule( requestHandler, serverConfig );
    }
    
	
}

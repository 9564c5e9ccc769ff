/*
 * Builds SMTPModule instances in two ways. One takes a module config and resolves its smtpServerID
 * to a server config through ServerConfigFactory; the other takes an SMTP server config directly.
 * Both methods log the call at debug level before casting their argument.
 */
package de.bririvan.com_manager.bo.modules.smtp;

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

public class SMTPModuleFactory implements CommunicationModuleFactoryInterface, CommunicationModuleSendMessageFactoryInterface
{
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + SMTPModuleFactory.class.getName());

	@Override
	public AbstractCommunicationModule create(RequestHandler requestHandler, AbstractModuleConfig cfg) throws Exception
	{
		LOG.debug("create(" + requestHandler + ", " + (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ")");

		// The cast throws ClassCastException for a config of another module type.
		SMTPModuleConfig config = (SMTPModuleConfig) cfg;
		String smtpServerID = config.getSmtpServerID();
		AbstractServerConfig serverConfig = ServerConfigFactory.createServerConfig(smtpServerID);

		// ensure correct type
		if( ! (serverConfig instanceof SMTPServerConfig) )
		{
			// A null server config also fails the instanceof test and ends here, so no module is
			// built.
			throw new IllegalArgumentException("server id is not pointing to SMTP server!");
		}

		return new SMTPModule(requestHandler, config, (SMTPServerConfig) serverConfig);
	}

	@Override
	public AbstractCommunicationModule create(RequestHandler requestHandler, AbstractServerConfig cfg) throws Exception
	{
		LOG.debug("create(" + requestHandler + ", " + (cfg == null ? "null" : "serverType=" + cfg.getServerType()) + ")");

		SMTPServerConfig config = (SMTPServerConfig) cfg;
		// This path builds a module with no module config, so receivers and texts are not taken
		// from any stored SMTP settings here.
		return new SMTPModule(requestHandler, config);
	}
}

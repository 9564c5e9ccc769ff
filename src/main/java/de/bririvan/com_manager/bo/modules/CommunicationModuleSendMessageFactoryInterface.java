/*
 * Contract for factories that build a message-sending module from a server configuration.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.vo.RequestHandler;

public interface CommunicationModuleSendMessageFactoryInterface {
	
	AbstractCommunicationModule create(RequestHandler requestHandler, AbstractServerConfig cfg) throws Exception;
}

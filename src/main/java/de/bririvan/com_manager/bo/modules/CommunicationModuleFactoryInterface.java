/*
 * Declares the single factory method that builds a communication module from a request handler and
 * a module config, allowing any exception.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.vo.RequestHandler;

public interface CommunicationModuleFactoryInterface
{
	public AbstractCommunicationModule create(RequestHandler requestHandler, AbstractModuleConfig cfg) throws Exception;
}

/*
 * Builds a fixed set of Log4j loggers for one class. Each logger name is a channel prefix such as
 * "service." or "mailHB." followed by the class name, so Log4j configuration can route each area
 * by name prefix. All loggers are created once in the constructor, and the getters only return
 * them.
 */
package de.bririvan.hsc_gateway.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Utility bezüglich Logging
 *
 */
public class HSCLogManager {
	private final Logger serviceMainLogger;

	private final Logger configurationLogger;

	private final Logger licenseLogger;

	private final Logger statisticLogger;

	private final Logger sysInfoLogger;

	private final Logger mailLogger;

	private final Logger errorHandlerLogger;

	/**
	 * A null class is rejected up front with a clear message. For a class named com.x.Foo, the
	 * mail logger becomes "mailHB.com.x.Foo" and the SysInfo logger becomes "sysinfoHB.com.x.Foo".
	 */
	public <T> HSCLogManager(Class<T> clazz) {

		if (clazz == null) {
			throw new NullPointerException("Class reference must not be null");
		}

		serviceMainLogger = LogManager.getLogger("service." + clazz.getName());
		configurationLogger = LogManager.getLogger("configurationHB." + clazz.getName());
		licenseLogger = LogManager.getLogger("licenseHB." + clazz.getName());
		statisticLogger = LogManager.getLogger("statisticHB." + clazz.getName());
		sysInfoLogger = LogManager.getLogger("sysinfoHB." + clazz.getName());
		mailLogger = LogManager.getLogger("mailHB." + clazz.getName());
		errorHandlerLogger = LogManager.getLogger("errorHandler." + clazz.getName());
	}

	public Logger getServiceMainLogger() {
		return serviceMainLogger;
	}

	public Logger getConfigurationLogger() {
		return configurationLogger;
	}

	public Logger getLicenseLogger() {
		return licenseLogger;
	}

	public Logger getStatisticLogger() {
		return statisticLogger;
	}

	public Logger getSysInfoLogger() {
		return sysInfoLogger;
	}

	public Logger getMailLogger() {
		return mailLogger;
	}

	public Logger getErrorHandlerLogger() {
		return errorHandlerLogger;
	}
}

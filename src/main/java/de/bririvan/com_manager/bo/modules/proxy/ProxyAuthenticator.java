/*
 * Gives the JDK proxy credentials when a connection asks for authentication. The requesting host
 * and port are joined into a {host}:{port} key and looked up in the AuthenticationManager
 * singleton, where ProxyHelper.getProxy registers them. Requests that are neither from a proxy nor
 * over SOCKS get null.
 */
package de.bririvan.com_manager.bo.modules.proxy;

import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler for proxy authentication.
 */
public class ProxyAuthenticator extends Authenticator 
{	
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + ProxyAuthenticator.class.getName());
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		final RequestorType type = this.getRequestorType();
		final String protocol = this.getRequestingProtocol();
		
		final String host = this.getRequestingHost();
		final int port = this.getRequestingPort();
		
		final InetAddress adr = this.getRequestingSite();
		final URL url = this.getRequestingURL();
		final String scheme = this.getRequestingScheme();
		
		LOG.debug("getPasswordAuthentication()" + "\r\nhost: " + host + "\r\nport: " + port + "\r\nprotocol: " + protocol
				+ "\r\ntype: " + type + "\r\nsite: " + adr + "\r\nurl: " + url + "\r\nscheme: " + scheme);
		
		// Because && binds tighter than ||, this matches either a PROXY requestor type or any
		// protocol starting with SOCKS, whatever the requestor type.
		if(type != null && type == RequestorType.PROXY || (protocol != null && protocol.toUpperCase().startsWith("SOCKS")))
		{
			final String proxyID = host + ":" + port;
			return AuthenticationManager.getInstance().getAuthentication(proxyID);
		}
		
		return null;
	}
}

/*
 * Turns a stored proxy ID into a java.net.Proxy for outgoing connections. It loads the proxy's
 * properties through COMConfigManager, reads them into a ProxyConfig, checks type, host and port,
 * and registers any credentials with AuthenticationManager under {host}:{port} for
 * ProxyAuthenticator. Each failed check returns Proxy.NO_PROXY instead of throwing.
 */
package de.bririvan.com_manager.bo.modules.proxy;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyHelper 
{
	public static Proxy getProxy(String loggerPrefix, final String proxyId)
	{
		final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + loggerPrefix);
		LOG.trace("getProxy()");
		
		// An empty ID and the "<NONE>" marker, which PLDModuleConfig uses for no proxy, both mean
		// a direct connection.
		if(proxyId == null || proxyId.isEmpty())
			return Proxy.NO_PROXY;
		
		if(proxyId.equals("<NONE>") || proxyId.equals("<NONE>"))
			return Proxy.NO_PROXY;
		
		final Properties p = new Properties();
		
		long modTime;
		try
		{
			// The returned value becomes the config's modTime, and the Properties passed in are
			// what loadFromProperties reads next.
			modTime = COMConfigManager.getProxyConfig(proxyId, p);
		}
		catch (IOException ex)
		{
			LOG.error("getProxy() - could not load proxy! No proxy is used!", ex);
			return Proxy.NO_PROXY;
		}
		
		final ProxyConfig cfg = new ProxyConfig(modTime);
		cfg.loadFromProperties(p);
		
		final String proxyString = cfg.getProxy_type();
		// DIRECT, NONE or a missing type, in any letter case, selects a direct connection.
		if(proxyString == null || proxyString.equalsIgnoreCase(ProxyConfig.CONFIG_VALUE_PROXY_TYPE) || proxyString.equalsIgnoreCase("NONE"))
		{
			LOG.trace("getProxy() - using direct connection");
			return Proxy.NO_PROXY;
		}
		
		final String proxyHost = cfg.getProxy_host();
		final int proxyPort = cfg.getProxy_port();
		Proxy proxy;
		
		if(proxyHost == null || proxyHost.isEmpty())
		{
			LOG.error("getProxy() - proxy host is not defined! No proxy is used!");
			return Proxy.NO_PROXY;
		}
		// Accepts ports 1 to 65535; e.g. 0 or 70000 returns NO_PROXY.
		if((proxyPort <= 0) || (proxyPort > 65535))
		{
			LOG.error("getProxy() - invalid proxy port! No proxy is used!");
			return Proxy.NO_PROXY;
		}
		
		// HTTP_TUNNEL and FTP use the HTTP proxy type, and SOCKS4, SOCKS4A and SOCKS5 all map to
		// Proxy.Type.SOCKS.
		if (proxyString.equalsIgnoreCase("HTTP") || proxyString.equalsIgnoreCase("HTTP_TUNNEL")
				|| proxyString.equalsIgnoreCase("FTP"))
		{
			LOG.trace("getProxy() - using HTTP proxy");
			final InetSocketAddress proxyInet = new InetSocketAddress(proxyHost, proxyPort);
			proxy = new Proxy(Proxy.Type.HTTP, proxyInet);
		}
		else if(proxyString.equalsIgnoreCase("SOCKS4") || proxyString.equalsIgnoreCase("SOCKS4A") || proxyString.equalsIgnoreCase("SOCKS5"))
		{
			LOG.trace("getProxy() - using SOCKS4/A proxy");
			final InetSocketAddress proxyInet = new InetSocketAddress(proxyHost, proxyPort);
			proxy = new Proxy(Proxy.Type.SOCKS, proxyInet);
		}
		else 
		{
			LOG.error("getProxy() - proxy type is not defined! No proxy is used!");
			return Proxy.NO_PROXY;
		}
		
		// register credentials so that ProxyAuthenticator can answer for {host}:{port}
		final String proxyUsername = cfg.getProxy_user();
		final String proxyPassword = cfg.getProxy_password();
		// With an empty user nothing is registered, so any entry already held for the same
		// {host}:{port} stays in place.
		if(proxyUsername != null && !proxyUsername.isEmpty())
		{
			AuthenticationManager.getInstance().registerProxyAuthentication(proxyHost + ":" + proxyPort, proxyUsername, proxyPassword);
		}
		
		return proxy;
	}
}

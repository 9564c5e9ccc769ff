package de.bririvan.com_manager.bo.modules.proxy;

import java.net.PasswordAuthentication;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a Map of proxy ids and the corresponding PasswordAuthentication.
 * Handles Proxy Authentication for http proxy. The used proxy is determined as {host}:{port}.
 * 
 * Singleton! Instance is {@link #getInstance()}
 */
public class AuthenticationManager 
{
	/** initialisation on demand holder **/
	private static class HOLDER
	{
		/**
		 * The holder class is initialised on the first getInstance() call. JVM class
		 * initialisation then creates exactly one instance.
		 */
		private static final AuthenticationManager INSTANCE = new AuthenticationManager();
	}
	
	/**
	 * Gets the only instance of the singleton class AuthenticationManager
	 * 
	 * @return the only instance of the singleton class {@link AuthenticationManager}
	 */
	public static synchronized AuthenticationManager getInstance() 
	{
		return HOLDER.INSTANCE;
	}
	// ***************************************************************************************
	
	private final Map<String, LoginData> proxyAuthentications;
	
	private AuthenticationManager()
	{
		// The map is synchronized, and the public methods also lock on this instance. A lookup
		// therefore never overlaps a registration.
		this.proxyAuthentications = Collections.synchronizedMap(new HashMap<String, LoginData>());
	}
	
	private synchronized Map<String, LoginData> getProxyAuthentications()
	{
		return proxyAuthentications;
	}
	
	/**
	 * Adds or updates the authentication data for a specific proxy.
	 * 
	 * @param proxy - the ID of the proxy. This is determined as {host}:{port}
	 * @param username - the proxy username
	 * @param password - the proxy password
	 */
	public synchronized void registerProxyAuthentication(final String proxy, final String username, final String password)
	{
		// A new proxy is only stored with a non-empty username. An existing entry is always
		// replaced, even by an empty or null username.
		if(!this.getProxyAuthentications().containsKey(proxy))
		{
			if(username == null || username.isEmpty())
				return;
		}
		
		// Null is stored as "", so getAuthentication can call toCharArray without a null check.
		final LoginData ld = new LoginData(username == null ? "" : username, password == null ? "" : password);
		this.getProxyAuthentications().put(proxy, ld);
	}
	
	/**
	 * Returns the authentication data for a specific proxy.
	 * 
	 * @param proxy - the ID of the proxy. This is determined as {host}:{port}
	 * @return the proxy authentication or null if not found
	 */
	public synchronized PasswordAuthentication getAuthentication(final String proxy)
	{
		final LoginData ld = this.getProxyAuthentications().get(proxy);
		if(ld == null)
			return null;
			
		// Each call builds a new PasswordAuthentication with its own char array.
		return new PasswordAuthentication(ld.getUsername(), ld.getPassword().toCharArray());
	}
}

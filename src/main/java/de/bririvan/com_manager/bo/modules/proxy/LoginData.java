/*
 * Immutable pair of a proxy user name and password, set once in the constructor; nothing checks
 * them, so either may be null.
 */
package de.bririvan.com_manager.bo.modules.proxy;

/**
 * User name and password registered for one proxy.
 */
public class LoginData
{
	private final String username;
	private final String password;
	
	public LoginData(final String username, final String password)
	{
		this.username = username;
		this.password = password;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
}

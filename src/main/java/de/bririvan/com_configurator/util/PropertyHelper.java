package de.bririvan.com_configurator.util;

import java.util.Properties;

public class PropertyHelper
{
	/**
	 * set property with key and [value as String (auto-parser)] in given Properties object
	 * @param p
	 * @param key
	 * @param value
	 */
	public static void setProperty(Properties p, String key, boolean value)
	{
		// Stored as "true" or "false"; ints in decimal, e.g. -5 becomes "-5".
		setProperty(p, key, "" + value);
	}
	
	/**
	 * set property with key and [value as String (auto-parser)] in given Properties object
	 * @param p
	 * @param key
	 * @param value
	 */
	public static void setProperty(Properties p, String key, int value)
	{
		setProperty(p, key, "" + value);
	}
	
	/**
	 * set property with key and value in given Properties object
	 * @param p
	 * @param key
	 * @param value
	 */
	public static void setProperty(Properties p, String key, String value)
	{
		setProperty(p, key, value, true);
	}
	
	/**
	 * set property with key and value in given Properties object (p)<br/>
	 * @param p Properties object
	 * @param key key
	 * @param value value
	 * @param setEmptyIfNull set empty property (p) if the value is null, otherwise remove the key
	 */
	public static void setProperty(Properties p, String key, String value, boolean setEmptyIfNull)
	{
		// A null key is ignored silently, because Properties rejects null keys.
		if (key == null)
		{
			return;
		}
		// The default overload stores "" so the key stays present; passing false removes the key
		// instead.
		if (value == null)
		{
			if (setEmptyIfNull)
			{
				p.setProperty(key, "");
			}
			else
			{
				p.remove(key);
			}
		}
		else
		{
			p.setProperty(key, value);
		}
	}
}

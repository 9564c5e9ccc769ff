/* Stand-in for the maker's utility library (not available): copying of prefixed properties. */
package de.bririvan.smartutils.config;

import java.util.Properties;

public class ConfigManager
{
	private ConfigManager()
	{
	}

	/**
	 * Copies every property of src whose key starts with srcPrefix into dst, with srcPrefix
	 * replaced by dstPrefix. For example "hvs32database.user" with the prefixes "hvs32database."
	 * and "" becomes "user". Existing keys in dst are overwritten.
	 */
	public static void copyProperties(Properties src, String srcPrefix, Properties dst, String dstPrefix)
	{
		for (String key : src.stringPropertyNames()) {
			if (key.startsWith(srcPrefix)) {
				dst.setProperty(dstPrefix + key.substring(srcPrefix.length()), src.getProperty(key));
			}
		}
	}
}

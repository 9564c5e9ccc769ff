/*
 * Builds the HVS32 database connection settings as a Properties set. Fixed defaults for file,
 * host, port, user and encrypted password are stored first. Then System.ini under the given root
 * directory is parsed as Java properties. Its keys DbPath, ServerName, SystemLogin and
 * SystemLoginPw, matched case-insensitively, overwrite the file, host, user and password entries.
 * The port always keeps its default, since no System.ini key is mapped to it.
 */
package de.bririvan.com_manager.bo.hvs32.system_ini;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.crypt.Crypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Properties;

public class HVS32SystemIniHelper
{
	/**
	 * A null root throws IllegalArgumentException. System.ini is required: a missing or unreadable
	 * file makes the stream calls throw, and no defaults are returned.
	 */
	public static Properties readHvs32DbPropertiesFromSystemIni(String hvs32RootPathString) throws Exception
	{
		if (hvs32RootPathString == null)
		{
			throw new IllegalArgumentException("hvs32 rootpath is null!");
		}

		File hvs32RootPath = new File(hvs32RootPathString);
		Properties props = new Properties();
		// Defaults are stored before the file is read, so any key missing from System.ini keeps
		// its value here.
		PropertyHelper.setProperty(props, "hvs32database.file", "C:/Acme/HVS32/database/HVS32.FDB");
		PropertyHelper.setProperty(props, "hvs32database.host", "127.0.0.1");
		PropertyHelper.setProperty(props, "hvs32database.port", "3050");
		PropertyHelper.setProperty(props, "hvs32database.user", "SYSDBA");
		PropertyHelper.setProperty(props, "hvs32database.password_enc", "%$B0)7:)6E!>");

		File systemIniFile = new File(hvs32RootPath, "System.ini");
		// Load file
		FileInputStream fis = new FileInputStream(systemIniFile);
		byte[] data = new byte[(int) systemIniFile.length()];
		fis.read(data);
		fis.close();

		// Interpret the file as ISO-8859-1 directly.
		String str = new String(data, "ISO-8859-1");
		// Now escape the "\"-symbols for the java-properties.
		str = str.replace("\\", "\\\\");

		// Properties.load treats a backslash as an escape. Without the doubling above, a value
		// such as C:\Data\HVS32.FDB would lose its separators; doubled, it loads back unchanged.
		Properties hvs32SystemIni = new Properties();
		hvs32SystemIni.load(new StringReader(str));

		for (Object o : hvs32SystemIni.keySet())
		{
			String key = o.toString();
			String value = hvs32SystemIni.getProperty(key);

			if (key.equalsIgnoreCase("DbPath"))
			{
				PropertyHelper.setProperty(props, "hvs32database.file", value);
			} else if (key.equalsIgnoreCase("ServerName"))
			{
				PropertyHelper.setProperty(props, "hvs32database.host", value);
			} else if (key.equalsIgnoreCase("SystemLogin"))
			{
				PropertyHelper.setProperty(props, "hvs32database.user", value);
			} else if (key.equalsIgnoreCase("SystemLoginPw"))
			{
				// Decode the obfuscated ini password and store it encrypted
				String pwd = cryptString(value);

				PropertyHelper.setProperty(props, "hvs32database.password_enc", Crypter.encrypt(pwd));
			}
		}

		return props;
	}

	/**
	 * Drops every char 13, 10, 242 and 245 and XORs each remaining char with 255, which flips its
	 * low eight bits. For example, 'A' (65) becomes 190. A null argument throws
	 * NullPointerException at s.length().
	 */
	public static String cryptString(String s)
	{
		StringBuilder result = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == 13 || c == 242 || c == 10 || c == 245)
			{
				continue;
			}
			c = (char) (c ^ 255);
			result.append(c);
		}
		return result.toString();
	}
}

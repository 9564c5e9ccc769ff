/* Stand-in for the maker's utility library (not available): settings read at program start
 * from the config folder of the working directory. */
package de.bririvan.smartutils.config;

import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class PropertyLoader
{
	/** Written by the configurator's Save (Log4j2ConfigUtil). */
	private static final File LOG4J2_CONFIG_FILE = new File("config/log4j2.xml");

	/** Kept by the configurator's Save; key {@value #LANGUAGE_KEY}, e.g. "de", "en" or "de_DE". */
	private static final File LANGUAGE_FILE = new File("config/lang.properties");
	private static final String LANGUAGE_KEY = "language";

	private static final String LOG4J2_CONFIG_PROPERTY = "log4j2.configurationFile";

	private PropertyLoader()
	{
	}

	/**
	 * Points log4j2 at config/log4j2.xml when that file exists and no configuration file was
	 * given on the command line. Called in static initialisers before the first logger is
	 * created, so it must not log itself.
	 */
	public static void loadExternSettings()
	{
		if (System.getProperty(LOG4J2_CONFIG_PROPERTY) == null && System.getProperty("log4j.configurationFile") == null
				&& LOG4J2_CONFIG_FILE.isFile()) {
			System.setProperty(LOG4J2_CONFIG_PROPERTY, LOG4J2_CONFIG_FILE.getAbsolutePath());
		}
	}

	/**
	 * Sets the default Locale from the "language" entry of config/lang.properties. A missing
	 * file or a blank entry leaves the Locale unchanged.
	 */
	public static void loadLanguageSettings()
	{
		if (!LANGUAGE_FILE.isFile()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(LANGUAGE_FILE)) {
			p.load(in);
		} catch (IOException e) {
			LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + PropertyLoader.class.getSimpleName())
					.warn("loadLanguageSettings() - failed to read " + LANGUAGE_FILE + ": " + e.getMessage(), e);
			return;
		}
		String language = p.getProperty(LANGUAGE_KEY, "").trim();
		if (!language.isEmpty()) {
			Locale.setDefault(Locale.forLanguageTag(language.replace('_', '-')));
		}
	}
}

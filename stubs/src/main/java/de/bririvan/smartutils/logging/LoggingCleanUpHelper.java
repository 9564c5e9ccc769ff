/* Stand-in for the maker's utility library (not available): the settings for cleaning up old
 * log files, kept in the main configuration's properties. */
package de.bririvan.smartutils.logging;

import java.util.Properties;

public class LoggingCleanUpHelper
{
	private static final String KEY_PREFIX = "logging.cleanup.";
	private static final String KEY_ACTIVE = KEY_PREFIX + "active";
	private static final String KEY_LOG_DIR = KEY_PREFIX + "logdir";
	private static final String KEY_MAX_AGE_DAYS = KEY_PREFIX + "maxage.days";

	private boolean active = false;
	private String logDir = "logs";
	private int maxAgeDays = 30;

	/**
	 * Reads the settings; missing keys keep the defaults (off, folder "logs", 30 days).
	 *
	 * @throws NumberFormatException for a max age that is not a number
	 */
	public LoggingCleanUpHelper(Properties p)
	{
		active = Boolean.parseBoolean(p.getProperty(KEY_ACTIVE, "" + active));
		logDir = p.getProperty(KEY_LOG_DIR, logDir);
		maxAgeDays = Integer.parseInt(p.getProperty(KEY_MAX_AGE_DAYS, "" + maxAgeDays).trim());
	}

	private LoggingCleanUpHelper(LoggingCleanUpHelper source)
	{
		active = source.active;
		logDir = source.logDir;
		maxAgeDays = source.maxAgeDays;
	}

	public void save(Properties p)
	{
		p.setProperty(KEY_ACTIVE, "" + active);
		p.setProperty(KEY_LOG_DIR, logDir == null ? "" : logDir);
		p.setProperty(KEY_MAX_AGE_DAYS, "" + maxAgeDays);
	}

	public LoggingCleanUpHelper createClone()
	{
		return new LoggingCleanUpHelper(this);
	}

	/** Whether log files older than the max age are deleted. */
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/** The folder holding the log files. */
	public String getLogDir()
	{
		return logDir;
	}

	public void setLogDir(String logDir)
	{
		this.logDir = logDir;
	}

	/** Age in days after which a log file is deleted. */
	public int getMaxAgeDays()
	{
		return maxAgeDays;
	}

	public void setMaxAgeDays(int maxAgeDays)
	{
		this.maxAgeDays = maxAgeDays;
	}
}

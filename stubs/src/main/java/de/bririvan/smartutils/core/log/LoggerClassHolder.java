/* Stand-in for the maker's utility library (not available): the logger name prefix shared by all classes. */
package de.bririvan.smartutils.core.log;

/**
 * Holds the prefix that every class puts before its logger name. Programs set it once in their
 * static initialiser (the GUI sets "gui.") before the first logger is created.
 */
public class LoggerClassHolder
{
	public static String LOGGER_PREFIX = "";

	private LoggerClassHolder()
	{
	}
}

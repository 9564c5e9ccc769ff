/* Stand-in for the maker's utility library (not available): bundle texts, date/time formatting
 * and the error dialog. */
package de.bririvan.smartutils.bundle;

import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BundleUtil
{
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + BundleUtil.class.getSimpleName());

	private BundleUtil()
	{
	}

	/**
	 * @throws java.util.MissingResourceException for an unknown key (callers rely on it)
	 */
	public static String getBundleString(ResourceBundle bundle, String key)
	{
		return bundle.getString(key);
	}

	/**
	 * The bundle text with its {0}, {1}, ... placeholders filled by MessageFormat.
	 */
	public static String getBundleString(ResourceBundle bundle, String key, Object... args)
	{
		return MessageFormat.format(bundle.getString(key), args);
	}

	/**
	 * Date and time (medium style of the default locale).
	 */
	public static String getDateTimeString(long millis)
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(millis));
	}

	/**
	 * Date and time (short style of the default locale).
	 */
	public static String getDateTimeStringShort(long millis)
	{
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
	}

	/**
	 * A duration as "HH:mm:ss", with ".SSS" appended when withMillis is set; e.g. 600000 gives
	 * "00:10:00" and 1000 with millis "00:00:01.000".
	 */
	public static String getTimeString(long millis, boolean withMillis)
	{
		long seconds = millis / 1000;
		String s = String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		return withMillis ? s + String.format(".%03d", millis % 1000) : s;
	}

	/**
	 * The text as HTML (for labels and dialogs) with its lines broken at spaces so that none is
	 * longer than maxLineLength characters where possible; existing line breaks are kept.
	 */
	public static String getWrappedMessage(String text, int maxLineLength)
	{
		StringBuilder sb = new StringBuilder("<html>");
		if (text != null) {
			String[] lines = text.split("\r?\n", -1);
			for (int l = 0; l < lines.length; l++) {
				if (l > 0) {
					sb.append("<br>");
				}
				String[] words = lines[l].split(" ", -1);
				int lineLength = 0;
				for (int w = 0; w < words.length; w++) {
					if (w > 0) {
						if (lineLength > 0 && lineLength + 1 + words[w].length() > maxLineLength) {
							sb.append("<br>");
							lineLength = 0;
						} else {
							sb.append(' ');
							lineLength++;
						}
					}
					sb.append(escapeHtml(words[w]));
					lineLength += words[w].length();
				}
			}
		}
		return sb.append("</html>").toString();
	}

	public static void showExceptionDialog(Component parent, Throwable t)
	{
		showExceptionDialog(parent, null, t);
	}

	public static void showExceptionDialog(Component parent, String message)
	{
		showExceptionDialog(parent, message, null);
	}

	/**
	 * Logs the error and shows it in an error dialog: the message, then the exception's class and
	 * text. Headless, it is only logged. Safe to call from any thread.
	 */
	public static void showExceptionDialog(Component parent, String message, Throwable t)
	{
		LOG.error("showExceptionDialog(...) - " + message, t);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}

		StringBuilder text = new StringBuilder();
		if (message != null) {
			text.append(message);
		}
		if (t != null) {
			if (text.length() > 0) {
				text.append("\n\n");
			}
			text.append(t.getClass().getSimpleName());
			if (t.getLocalizedMessage() != null) {
				text.append(": ").append(t.getLocalizedMessage());
			}
		}
		final String html = getWrappedMessage(text.toString(), 120);
		Runnable show = () -> JOptionPane.showMessageDialog(parent, html, "Error", JOptionPane.ERROR_MESSAGE);

		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(show);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (java.lang.reflect.InvocationTargetException e) {
				LOG.error("showExceptionDialog(...) - failed to show dialog", e.getCause());
			}
		}
	}

	private static String escapeHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

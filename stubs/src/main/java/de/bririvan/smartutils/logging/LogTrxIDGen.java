/* Stand-in for the maker's utility library (not available): transaction ids for log lines. */
package de.bririvan.smartutils.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class LogTrxIDGen
{
	private static final AtomicLong COUNTER = new AtomicLong();

	private LogTrxIDGen()
	{
	}

	/**
	 * @return a unique id of the form prefix + time stamp + "-" + running number, e.g.
	 *         "COM20240131120000123-17"
	 */
	public static String createLogTrxID(String prefix)
	{
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		return (prefix == null ? "" : prefix) + time + "-" + COUNTER.incrementAndGet();
	}
}

/*
 * Adds two file numbers to TempFileHandler for upload requests.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holder for the dynamic values for upload.
 */
public class DynamicValuesUpload extends TempFileHandler {

	private final static Logger LOG = LogManager
			.getLogger(LoggerClassHolder.LOGGER_PREFIX + DynamicValuesUpload.class.getName());

	/**
	 * Both numbers start at -1 and stay there unless a caller sets them. The setters accept any
	 * int.
	 */
	private int ffDateiNr = -1;
	private int wawiDateiNr = -1;

	public int getFfDateiNr() {
		return ffDateiNr;
	}

	public int getWawiDateiNr() {
		return wawiDateiNr;
	}

	public void setFfDateiNr(int ffDateiNr) {
		this.ffDateiNr = ffDateiNr;
	}

	public void setWawiDateiNr(int wawiDateiNr) {
		this.wawiDateiNr = wawiDateiNr;
	}
}

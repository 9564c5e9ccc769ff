/*
 * Logs the ftp4j callbacks for one file transfer: start, byte counts and completion at info level,
 * abort or failure at error level. The logger name is the shared prefix plus this class's name,
 * and the upload code creates a new listener for each file.
 */
package de.bririvan.com_manager.bo.modules.ftp;

import de.bririvan.smartutils.core.log.LoggerClassHolder;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTPTransferListener implements FTPDataTransferListener {
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + FTPTransferListener.class.getName());

	public void started() {
		LOG.info("TRANSFER-STATUS: File transfer started...");
	}

	public void transferred(int length) {
		LOG.info("TRANSFER-STATUS: " + length + " Bytes transfered...");
	}

	public void completed() {
		LOG.info("TRANSFER-STATUS: File transfer completed...");
	}

	public void aborted() {
		LOG.error("TRANSFER-STATUS: File transfer aborted...");
	}

	public void failed() {
		LOG.error("TRANSFER-STATUS: File transfer failed...");
	}
}

/*
 * Holds a message's text, subject, receiver and retry settings for a send request, on top of
 * TempFileHandler. The retry fields default to 2 repeats and a 300-second (5-minute) delay. None
 * of the setters validate their values, so zero or negative numbers are stored unchanged.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicValuesSendMessage extends TempFileHandler {

	private final static Logger LOG = LogManager
			.getLogger(LoggerClassHolder.LOGGER_PREFIX + DynamicValuesSendMessage.class.getName());

	private String messageText;
	private String messageSubject;
	private String messageReceiver;

	private int maxRepeatCount = 2;
	private int repeatDelayInSec = 300;

	public int getMaxRepeatCount() {
		return this.maxRepeatCount;
	}

	public void setMaxRepeatCount(int maxRepeatCount) {
		this.maxRepeatCount = maxRepeatCount;
	}

	public int getRepeatDelayInSec() {
		return repeatDelayInSec;
	}

	public void setRepeatDelayInSec(int repeatDelayInSec) {
		this.repeatDelayInSec = repeatDelayInSec;
	}

	public String getMessageText() {
		return this.messageText;
	}

	public String getMessageSubject() {
		return this.messageSubject;
	}

	public String getMessageReceiver() {
		return this.messageReceiver;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setMessageSubject(String messageSubject) {
		this.messageSubject = messageSubject;
	}

	public void setMessageReceiver(String messageReceiver) {
		this.messageReceiver = messageReceiver;
	}
}

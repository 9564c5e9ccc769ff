/*
 * Holds the extra per-message values an SMTP send needs beyond the base class: an HTML body, CC
 * and BCC receivers and a reply-to receiver. Each is a plain string that is set and read through
 * an accessor pair, with no checks or conversion.
 */
package de.bririvan.com_manager.bo.modules.smtp;

import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;

public class DynamicValuesSendMessageSMTP extends DynamicValuesSendMessage
{
	/**
	 * Each of these fields stays null unless its setter is called, and nothing here fills in a
	 * default.
	 */
	private String	messageTextHTML;
	private String	messageReceiverCC;
	private String	messageReceiverBCC;
	private String	messageReplyReceiver;
	
	public void setMessageTextHTML(String messageTextHTML)
	{
		this.messageTextHTML = messageTextHTML;
	}

	public void setMessageReceiverCC(String messageReceiverCC)
	{
		this.messageReceiverCC = messageReceiverCC;
	}

	public void setMessageReceiverBCC(String messageReceiverBCC)
	{
		this.messageReceiverBCC = messageReceiverBCC;
	}

	public void setMessageReplyReceiver(String messageReplyReceiver)
	{
		this.messageReplyReceiver = messageReplyReceiver;
	}

	public String getMessageTextHTML()
	{
		return messageTextHTML;
	}

	public String getMessageReceiverCC()
	{
		return messageReceiverCC;
	}

	public String getMessageReceiverBCC()
	{
		return messageReceiverBCC;
	}

	public String getMessageReplyReceiver()
	{
		return messageReplyReceiver;
	}
}

/*
 * Extends the generic per-message dynamic values with four optional strings for O365 mail: an HTML
 * body, CC and BCC receivers and a reply-to receiver. It is a plain holder, so setters store
 * values without checks or change events, and each getter returns null until its setter is called.
 */
package de.bririvan.com_manager.bo.modules.o365CC;

import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;

/**
 * Dynamische Werte für O365-Nachrichten: HTML-Text, CC, BCC und Antwortempfänger.
 */

public class DynamicValuesSendMessageO365CC extends DynamicValuesSendMessage
{

	
	public DynamicValuesSendMessageO365CC() {
		super();
	};
	
	private String messageTextHTML;
	/**
	 * The receiver fields keep whatever text the caller passes; no splitting or address checking
	 * happens in this class.
	 */
	private String messageReceiverCC;
	private String messageReceiverBCC;
	private String messageReplyReceiver;
	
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

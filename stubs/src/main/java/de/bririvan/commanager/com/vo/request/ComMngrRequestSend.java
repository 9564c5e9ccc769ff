/* Stand-in for the REST API's shared request/response library (not available): JSON body of a send-message request, read with Gson. */
package de.bririvan.commanager.com.vo.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComMngrRequestSend {

	private String serverID;
	private Map<String, Object> parserVars = new HashMap<>();
	private List<String> files = new ArrayList<>();
	private String messageText;
	private String messageTextHTML;
	private String messageSubject;
	private String messageReceiver;
	private String messageReceiverCC;
	private String messageReceiverBCC;
	private String messageReplyReceiver;
	private int maxRepeatCount;
	private int repeatDelayInSec;

	public String getServerID() {
		return serverID;
	}

	public Map<String, Object> getParserVars() {
		return parserVars;
	}

	public List<String> getFiles() {
		return files;
	}

	public String getMessageText() {
		return messageText;
	}

	public String getMessageTextHTML() {
		return messageTextHTML;
	}

	public String getMessageSubject() {
		return messageSubject;
	}

	public String getMessageReceiver() {
		return messageReceiver;
	}

	public String getMessageReceiverCC() {
		return messageReceiverCC;
	}

	public String getMessageReceiverBCC() {
		return messageReceiverBCC;
	}

	public String getMessageReplyReceiver() {
		return messageReplyReceiver;
	}

	public int getMaxRepeatCount() {
		return maxRepeatCount;
	}

	public int getRepeatDelayInSec() {
		return repeatDelayInSec;
	}
}

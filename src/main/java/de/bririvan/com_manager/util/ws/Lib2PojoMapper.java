/*
 * Turns the incoming web-service requests for upload, send and download into the config-helper
 * objects the rest of the program works with. Each static method first rejects a null request,
 * then fills a fresh DynamicValues holder with the per-call data from the request. It then wraps
 * that holder in a ConfigHelper built from the module or server id, whose constructor derives the
 * RequestHandler from that id. The methods share no state and can be called in any order.
 */
package de.bririvan.com_manager.util.ws;

import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.ServerConfigFactory;
import de.bririvan.com_manager.bo.modules.o365CC.DynamicValuesSendMessageO365CC;
import de.bririvan.com_manager.bo.modules.smtp.DynamicValuesSendMessageSMTP;
import de.bririvan.com_manager.util.xml.ConfigHelperDownload;
import de.bririvan.com_manager.util.xml.ConfigHelperSendMessage;
import de.bririvan.com_manager.util.xml.ConfigHelperUpload;
import de.bririvan.commanager.com.vo.request.ComMngrRequestDownload;
import de.bririvan.commanager.com.vo.request.ComMngrRequestSend;
import de.bririvan.commanager.com.vo.request.ComMngrRequestUpload;

import java.nio.file.Paths;

public class Lib2PojoMapper {

	
	/**
	 * Copies parser variables, file names and both file numbers unchanged; the module id is handed
	 * to ConfigHelperUpload, which splits it on '|' to get the numeric id.
	 */
	public static ConfigHelperUpload createConfigHelperUpload(ComMngrRequestUpload src) throws Throwable {
		if(src == null)
			throw new IllegalArgumentException("input data is null");
		
			
		DynamicValuesUpload dvu = new DynamicValuesUpload();
		
		dvu.setParserVars(src.getParserVars());
		// The file names are appended to the list the new holder already owns rather than
		// replacing it, so the request's list is never attached directly.
		dvu.getFileNames().addAll(src.getFiles());
		dvu.setFfDateiNr(src.getFfDateiNr());
		dvu.setWawiDateiNr(src.getWawiDateiNr());
		
		ConfigHelperUpload chu = new ConfigHelperUpload(src.getModuleId());

		chu.setDvu(dvu);
		
		return chu;
	}
	
	
	
	/**
	 * Resolves the server configuration first, then picks the values subtype by server type, and
	 * only then checks the mandatory message fields; any failed check throws
	 * IllegalArgumentException and nothing is returned.
	 */
	public static ConfigHelperSendMessage createConfigHelperSend(ComMngrRequestSend src) throws Throwable {
		if(src == null)
			throw new IllegalArgumentException("input data is null");
		
		
		String serverID = src.getServerID();
		
		if(serverID == null || serverID.isEmpty())
			throw new IllegalArgumentException("serverID is null or empty!");
		
		// The server config is looked up before any message field is checked, so a request with an
		// unknown server and an empty subject fails on the config check first.
		AbstractServerConfig config = ServerConfigFactory.createServerConfig(serverID);
		
		if(config == null || config.getServerType() == null)
			throw new IllegalArgumentException("AbstractServerConfig is null!");
		
		DynamicValuesSendMessage values;
		
		// The type test ignores case, so "smtp" and "SMTP" both match; only the SMTP and O365
		// branches copy HTML body, CC, BCC and reply receiver, and any other type gets a plain
		// DynamicValuesSendMessage without those fields.
		if(config.getServerType().equalsIgnoreCase("SMTP")) {
			DynamicValuesSendMessageSMTP smtpValues = new DynamicValuesSendMessageSMTP();
			
			String messageTextHTML = src.getMessageTextHTML();
			String messageReceiverCC = src.getMessageReceiverCC(); 
			String messageReceiverBCC = src.getMessageReceiverBCC();
			String messageReplyReceiver = src.getMessageReplyReceiver();
			
			smtpValues.setMessageTextHTML(messageTextHTML);
			smtpValues.setMessageReceiverCC(messageReceiverCC);
			smtpValues.setMessageReceiverBCC(messageReceiverBCC);
			smtpValues.setMessageReplyReceiver(messageReplyReceiver);
			
			values = smtpValues;
		} else if(config.getServerType().equalsIgnoreCase("O365")) {
			// Despite its name, smtpValues here holds the O365CC subtype; the fields copied are
			// the same four as in the SMTP branch.
			DynamicValuesSendMessageO365CC smtpValues = new DynamicValuesSendMessageO365CC();
			
			String messageTextHTML = src.getMessageTextHTML();
			String messageReceiverCC = src.getMessageReceiverCC(); 
			String messageReceiverBCC = src.getMessageReceiverBCC();
			String messageReplyReceiver = src.getMessageReplyReceiver();
			
			smtpValues.setMessageTextHTML(messageTextHTML);
			smtpValues.setMessageReceiverCC(messageReceiverCC);
			smtpValues.setMessageReceiverBCC(messageReceiverBCC);
			smtpValues.setMessageReplyReceiver(messageReplyReceiver);
			
			values = smtpValues;
		} else {
			values = new DynamicValuesSendMessage();
		}
		
		// From here on the fields are common to every subtype, so they are set once on whichever
		// object the branches chose.
		values.setParserVars(src.getParserVars());
		values.getFileNames().addAll(src.getFiles());
		
		
		String messageText = src.getMessageText();
		if(messageText == null || messageText.isEmpty())
			throw new IllegalArgumentException("messageText is null or empty!");
		
		values.setMessageText(messageText);
		
		String messageSubject = src.getMessageSubject();
		if(messageSubject == null || messageSubject.isEmpty())
			throw new IllegalArgumentException("messageSubject is null or empty!");
		
		values.setMessageSubject(messageSubject);
		
		String messageReceiver = src.getMessageReceiver();
		if(messageReceiver == null || messageReceiver.isEmpty())
			throw new IllegalArgumentException("messageReceiver is null or empty!");
		
		values.setMessageReceiver(messageReceiver);
		
		// Repeat count and delay are copied without any range check, so zero or negative values
		// pass straight through to the values object.
		int maxRepeatCount = src.getMaxRepeatCount();		
		values.setMaxRepeatCount(maxRepeatCount);
		
		int repeatDelayInSec = src.getRepeatDelayInSec();
		values.setRepeatDelayInSec(repeatDelayInSec);
		
		// The same serverID used for the factory lookup becomes the complete id, so the helper's
		// numeric id is the part of serverID before the first '|'.
		ConfigHelperSendMessage chs = new ConfigHelperSendMessage(serverID);

		chs.setConfig(config);
		chs.setValues(values);
		
		return chs;
	}
	
	
	
	/**
	 * Unlike the upload mapper, this one requires a non-empty module id before building anything.
	 */
	public static ConfigHelperDownload createConfigHelperDownload(ComMngrRequestDownload src) throws Throwable {
		if(src == null)
			throw new IllegalArgumentException("input data is null");
		
			
		String moduleID = src.getModuleId();
		
		if(moduleID == null || moduleID.isEmpty())
			throw new IllegalArgumentException("moduleID is null or empty!");
		
		DynamicValuesDownload dvd = new DynamicValuesDownload();
		
		dvd.setDestinationDirString(src.getDestinationDir());
		dvd.setGetFileListWithoutDownload(src.isGetFileListWithoutDownload());
		dvd.setDeleteAction(src.getDeleteAction());
		dvd.setParserVars(src.getParserVars());
		
		// Both lists are appended to the holder's own lists, so an empty request list simply
		// leaves them as the new holder created them.
		dvd.getFileNames().addAll(src.getFileNames());
		dvd.getFileNameRegexes().addAll(src.getFileNameRegexes());
		
		// Runs only when a destination was given. "in/files" is not absolute, so isRelative is
		// true; "/data/in" gives false on Unix-style paths. Paths.get throws InvalidPathException
		// for a string the platform cannot parse as a path.
		if(dvd.getDestinationDirString() != null) {
			boolean isRelative = !Paths.get(dvd.getDestinationDirString()).isAbsolute();
			
			// The returned directory is not kept here; the call is made only with the relative
			// flag just computed.
			dvd.getDestinationDir(isRelative);
		}
		
		ConfigHelperDownload chd = new ConfigHelperDownload(moduleID);

		chd.setDvd(dvd);
		
		return chd;
	}
}

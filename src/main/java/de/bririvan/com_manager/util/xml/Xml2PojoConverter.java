/*
 * Parses request XML into a DOM and copies its child elements into the DynamicValues objects,
 * which the ConfigHelper wrappers then hand on. Each public create method calls parse once, reads
 * the identifying id first, then fills the values through the shared getters. Those getters all go
 * through getChild, so an element that appears twice under the same parent is refused. A missing
 * or blank optional element yields null, and the caller then leaves the default untouched.
 * Malformed numbers, booleans or enum names throw IllegalArgumentException naming the element, and
 * no state is kept between calls.
 */
package de.bririvan.com_manager.util.xml;

import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.ServerConfigFactory;
import de.bririvan.com_manager.bo.modules.o365CC.DynamicValuesSendMessageO365CC;
import de.bririvan.com_manager.bo.modules.smtp.DynamicValuesSendMessageSMTP;
import de.bririvan.commanager.com.vo.request.DELETE_ACTION;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML counterpart of Lib2PojoMapper: turns the xmlData of the XML endpoints into the config helpers.
 * The elements carry the names of the JSON request fields, directly below the root element
 * (e.g. &lt;Request&gt;, answered with &lt;Response&gt;). Lists are wrapped like the answer's
 * &lt;files&gt;&lt;fileName&gt;, parser variables as &lt;parserVars&gt;&lt;parserVar&gt;&lt;name&gt;/&lt;value&gt;.
 * Optional elements that are missing or blank keep the defaults of the DynamicValues classes.
 */
public class Xml2PojoConverter {

	/**
	 * Reads the module id, the parser variables, the file names and the two optional file numbers;
	 * a missing list element adds no file names.
	 */
	public static ConfigHelperUpload createDynamicValuesUpload(String xml) throws Throwable {
		Element root = parse(xml);

		String moduleID = getModuleId(root);

		DynamicValuesUpload dvu = new DynamicValuesUpload();

		dvu.setParserVars(getParserVars(root));
		// Upload wraps its names in <files>, unlike download, which uses <fileNames>; e.g.
		// <files><fileName> a.txt </fileName><fileName/></files> adds only "a.txt".
		dvu.getFileNames().addAll(getTextList(root, "files", "fileName"));

		// A blank element counts as missing, so <ffDateiNr> </ffDateiNr> keeps the default, while
		// <ffDateiNr>x</ffDateiNr> fails the whole request.
		Integer ffDateiNr = getInt(root, "ffDateiNr");
		if(ffDateiNr != null)
			dvu.setFfDateiNr(ffDateiNr);

		Integer wawiDateiNr = getInt(root, "wawiDateiNr");
		if(wawiDateiNr != null)
			dvu.setWawiDateiNr(wawiDateiNr);

		ConfigHelperUpload chu = new ConfigHelperUpload(moduleID);

		chu.setDvu(dvu);

		return chu;
	}



	/**
	 * The server id is resolved to its config before anything else, because the server type
	 * decides which values class is built; the mandatory message fields are checked only
	 * afterwards.
	 */
	public static ConfigHelperSendMessage createDynamicValuesSendMessage(String xml) throws Throwable {
		Element root = parse(xml);

		String serverID = getTrimmed(root, "serverID");

		if(serverID == null || serverID.isEmpty())
			throw new IllegalArgumentException("serverID is null or empty!");

		AbstractServerConfig config = ServerConfigFactory.createServerConfig(serverID);

		// A config without a server type is refused as well, since that type is compared below.
		if(config == null || config.getServerType() == null)
			throw new IllegalArgumentException("AbstractServerConfig is null!");

		DynamicValuesSendMessage values;

		// The type comparison ignores case. The SMTP and O365_SERVER_TYPE branches read the same
		// four optional fields; any other type gets the base values class, and those four elements
		// in the XML are then not read.
		if(config.getServerType().equalsIgnoreCase(ServerConfigFactory.SMTP_SERVER_TYPE)) {
			DynamicValuesSendMessageSMTP smtpValues = new DynamicValuesSendMessageSMTP();

			// getText keeps the raw, untrimmed text and returns null when the element is absent,
			// so a missing element passes null to the setter.
			smtpValues.setMessageTextHTML(getText(root, "messageTextHTML"));
			smtpValues.setMessageReceiverCC(getText(root, "messageReceiverCC"));
			smtpValues.setMessageReceiverBCC(getText(root, "messageReceiverBCC"));
			smtpValues.setMessageReplyReceiver(getText(root, "messageReplyReceiver"));

			values = smtpValues;
		} else if(config.getServerType().equalsIgnoreCase(ServerConfigFactory.O365_SERVER_TYPE)) {
			DynamicValuesSendMessageO365CC o365Values = new DynamicValuesSendMessageO365CC();

			o365Values.setMessageTextHTML(getText(root, "messageTextHTML"));
			o365Values.setMessageReceiverCC(getText(root, "messageReceiverCC"));
			o365Values.setMessageReceiverBCC(getText(root, "messageReceiverBCC"));
			o365Values.setMessageReplyReceiver(getText(root, "messageReplyReceiver"));

			values = o365Values;
		} else {
			values = new DynamicValuesSendMessage();
		}

		values.setParserVars(getParserVars(root));
		values.getFileNames().addAll(getTextList(root, "files", "fileName"));

		// Subject, text and receiver are required: a missing or whitespace-only element throws,
		// but a non-blank value is stored exactly as sent, with surrounding whitespace and line
		// breaks.
		String messageText = getText(root, "messageText");
		if(messageText == null || messageText.isBlank())
			throw new IllegalArgumentException("messageText is null or empty!");

		values.setMessageText(messageText);

		String messageSubject = getText(root, "messageSubject");
		if(messageSubject == null || messageSubject.isBlank())
			throw new IllegalArgumentException("messageSubject is null or empty!");

		values.setMessageSubject(messageSubject);

		String messageReceiver = getText(root, "messageReceiver");
		if(messageReceiver == null || messageReceiver.isBlank())
			throw new IllegalArgumentException("messageReceiver is null or empty!");

		values.setMessageReceiver(messageReceiver);

		// The retry settings are optional; any value Integer.valueOf accepts is passed on as
		// given, e.g. "-1" or "+3".
		Integer maxRepeatCount = getInt(root, "maxRepeatCount");
		if(maxRepeatCount != null)
			values.setMaxRepeatCount(maxRepeatCount);

		Integer repeatDelayInSec = getInt(root, "repeatDelayInSec");
		if(repeatDelayInSec != null)
			values.setRepeatDelayInSec(repeatDelayInSec);

		ConfigHelperSendMessage chs = new ConfigHelperSendMessage(serverID);

		chs.setConfig(config);
		chs.setValues(values);

		return chs;
	}



	public static ConfigHelperDownload createDynamicValuesDownload(String xml) throws Throwable {
		Element root = parse(xml);

		String moduleID = getModuleId(root);

		DynamicValuesDownload dvd = new DynamicValuesDownload();

		String destinationDir = getTrimmed(root, "destinationDir");
		// a blank destination leaves the string unset, so the module takes its configured download dir
		if(destinationDir != null && !destinationDir.isEmpty())
			dvd.setDestinationDirString(destinationDir);

		// Only a case-insensitive true or false is accepted; an empty element leaves the default
		// flag.
		Boolean getFileListWithoutDownload = getBoolean(root, "getFileListWithoutDownload");
		if(getFileListWithoutDownload != null)
			dvd.setGetFileListWithoutDownload(getFileListWithoutDownload);

		String deleteAction = getTrimmed(root, "deleteAction");
		if(deleteAction != null && !deleteAction.isEmpty()) {
			try {
				// Upper-casing with Locale.ROOT lets a lower-case name match its constant whatever
				// the JVM's default locale is; the failure of valueOf is rethrown with the
				// offending value in the message.
				dvd.setDeleteAction(DELETE_ACTION.valueOf(deleteAction.toUpperCase(Locale.ROOT)));
			} catch(IllegalArgumentException e) {
				throw new IllegalArgumentException("deleteAction '" + deleteAction + "' unknown!", e);
			}
		}

		dvd.setParserVars(getParserVars(root));

		// Download wraps its names in <fileNames> and its regexes in
		// <fileNameRegexes>/<fileNameRegex>; blank items are skipped in both.
		dvd.getFileNames().addAll(getTextList(root, "fileNames", "fileName"));
		dvd.getFileNameRegexes().addAll(getTextList(root, "fileNameRegexes", "fileNameRegex"));

		// the modules read a given destination with getDestinationDir(true): resolve (and create) that
		// one now, so a bad directory is refused with the request and the module gets the cached dir
		if(dvd.getDestinationDirString() != null)
			dvd.getDestinationDir(true);

		ConfigHelperDownload chd = new ConfigHelperDownload(moduleID);

		chd.setDvd(dvd);

		return chd;
	}



	/**
	 * Blank input is refused before the parser sees it; otherwise the root element is returned
	 * whatever its name, so <Request> and any other root are read alike.
	 */
	private static Element parse(String xml) throws Exception {
		if(xml == null || xml.isBlank())
			throw new IllegalArgumentException("input data is null or empty");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the request comes from the network: no DTD, so no external entities are resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		DocumentBuilder builder = factory.newDocumentBuilder();
		// parse errors are thrown to the caller instead of being printed to stderr
		builder.setErrorHandler(new DefaultHandler());

		return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * The spelling moduleId is consulted only when moduleID is absent: <moduleID> </moduleID>
	 * together with <moduleId>5</moduleId> trims to an empty id and throws without looking at the
	 * second element.
	 */
	private static String getModuleId(Element root) {
		// <moduleID> as echoed in the answer, <moduleId> as named in the JSON request
		String moduleID = getTrimmed(root, "moduleID");
		if(moduleID == null)
			moduleID = getTrimmed(root, "moduleId");

		if(moduleID == null || moduleID.isEmpty())
			throw new IllegalArgumentException("moduleID is null or empty!");

		return moduleID;
	}

	/**
	 * The direct child elements of parent with the given name.
	 */
	private static List<Element> getChildren(Element parent, String name) {
		List<Element> children = new ArrayList<>();

		// Only direct children are walked, so a same-named element nested deeper is never
		// returned; text, comment and other non-element nodes are skipped, and names are compared
		// exactly, case and prefix included.
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				children.add((Element)n);
		}

		return children;
	}

	/**
	 * Returns the single matching child or null; a repeated element is refused rather than
	 * silently taking the first, and every getter built on this inherits that rule.
	 */
	private static Element getChild(Element parent, String name) {
		List<Element> children = getChildren(parent, name);

		if(children.isEmpty())
			return null;

		if(children.size() > 1)
			throw new IllegalArgumentException("element '" + name + "' is given more than once!");

		return children.get(0);
	}

	/**
	 * @return the text of the element as sent, or null if the element is missing
	 */
	private static String getText(Element parent, String name) {
		Element e = getChild(parent, name);

		// getTextContent joins all descendant text, so an element with nested markup yields its
		// children's joined text and an empty element yields "".
		return e == null ? null : e.getTextContent();
	}

	private static String getTrimmed(Element parent, String name) {
		String text = getText(parent, name);

		return text == null ? null : text.trim();
	}

	/**
	 * Example: " 42 " trims to "42" and gives 42; an empty element gives null like a missing one;
	 * "4.2" or a value beyond the int range fails with the element name.
	 */
	private static Integer getInt(Element parent, String name) {
		String text = getTrimmed(parent, name);

		if(text == null || text.isEmpty())
			return null;

		try {
			return Integer.valueOf(text);
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("element '" + name + "' is no number: '" + text + "'", e);
		}
	}

	private static Boolean getBoolean(Element parent, String name) {
		String text = getTrimmed(parent, name);

		if(text == null || text.isEmpty())
			return null;

		if(text.equalsIgnoreCase("true"))
			return Boolean.TRUE;

		if(text.equalsIgnoreCase("false"))
			return Boolean.FALSE;

		// Anything else, e.g. "yes" or "1", is refused instead of being read as false.
		throw new IllegalArgumentException("element '" + name + "' is neither true nor false: '" + text + "'");
	}

	/**
	 * The trimmed, non-blank texts of the item elements inside the list element.
	 */
	private static List<String> getTextList(Element parent, String listName, String itemName) {
		// Always returns a new mutable list, empty when the list element is absent, so callers can
		// addAll it without a null check.
		List<String> list = new ArrayList<>();

		Element listElement = getChild(parent, listName);
		if(listElement == null)
			return list;

		for(Element item : getChildren(listElement, itemName)) {
			// Items holding only whitespace are dropped, and the kept texts are trimmed.
			String text = item.getTextContent().trim();
			if(!text.isEmpty())
				list.add(text);
		}

		return list;
	}

	/**
	 * &lt;parserVars&gt;&lt;parserVar&gt;&lt;name&gt;NAME&lt;/name&gt;&lt;value&gt;VALUE&lt;/value&gt;&lt;/parserVar&gt;&lt;/parserVars&gt;
	 */
	private static Map<String, Object> getParserVars(Element parent) {
		// Returns an empty map when <parserVars> is absent. Names are trimmed and mandatory, while
		// values stay untrimmed, and a parserVar without <value> maps to "". A repeated name
		// overwrites the earlier value through put, but two <name> elements inside one parserVar
		// throw via getChild.
		Map<String, Object> parserVars = new HashMap<>();

		Element listElement = getChild(parent, "parserVars");
		if(listElement == null)
			return parserVars;

		for(Element var : getChildren(listElement, "parserVar")) {
			String name = getTrimmed(var, "name");
			if(name == null || name.isEmpty())
				throw new IllegalArgumentException("parserVar without name!");

			String value = getText(var, "value");
			parserVars.put(name, value == null ? "" : value);
		}

		return parserVars;
	}
}

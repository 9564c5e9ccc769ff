/* Stand-in for the maker's utility library (not available): builds the log4j2 XML configuration
 * with one rolling log file per module/server logger. */
package de.bririvan.smartutils.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Log4j2ConfigUtil
{
	public enum LogLevel
	{
		ALL, TRACE, DEBUG, INFO, WARN, ERROR, OFF
	}

	/**
	 * One logger with its own rolling file logs/&lt;name&gt;.log.
	 */
	public static class LoggerConfig
	{
		private final String name;
		private final LogLevel level;
		private final int rolloverInterval;
		private final int maxFilesCount;
		private final int maxFileSize;

		/**
		 * @param rolloverInterval days between time based rollovers, 0 for none
		 * @param maxFilesCount rolled files kept
		 * @param maxFileSize size in MB that triggers a rollover, 0 for none
		 */
		public LoggerConfig(String name, LogLevel level, int rolloverInterval, int maxFilesCount, int maxFileSize)
		{
			this.name = name;
			this.level = level;
			this.rolloverInterval = rolloverInterval;
			this.maxFilesCount = maxFilesCount;
			this.maxFileSize = maxFileSize;
		}
	}

	private static final String LOG_DIR = "logs/";
	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %X{LOG_TRX_ID} %logger - %msg%n";

	private Log4j2ConfigUtil()
	{
	}

	/**
	 * Reads the template file, or the fallback when the template does not exist, and adds a
	 * RollingFile appender and a Logger referring to it for each entry of loggers (an appender or
	 * logger of the same name already in the template is replaced).
	 *
	 * @throws FileNotFoundException when there is neither a template file nor a fallback
	 */
	public static Document getConfiguration(File template, InputStream fallback, List<LoggerConfig> loggers)
			throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc;
		if (template != null && template.isFile()) {
			doc = builder.parse(template);
		} else if (fallback != null) {
			try (InputStream in = fallback) {
				doc = builder.parse(in);
			}
		} else {
			throw new FileNotFoundException("no log4j2 configuration template: " + template);
		}

		Element root = doc.getDocumentElement();
		Element appenders = getOrCreateChild(doc, root, "Appenders");
		Element loggersElement = getOrCreateChild(doc, root, "Loggers");

		for (LoggerConfig cfg : loggers) {
			removeNamedChildren(appenders, cfg.name);
			removeNamedChildren(loggersElement, cfg.name);

			Element rollingFile = doc.createElement("RollingFile");
			rollingFile.setAttribute("name", cfg.name);
			rollingFile.setAttribute("fileName", LOG_DIR + cfg.name + ".log");
			rollingFile.setAttribute("filePattern", LOG_DIR + cfg.name + "-%d{yyyy-MM-dd}-%i.log.gz");

			Element layout = doc.createElement("PatternLayout");
			layout.setAttribute("pattern", PATTERN);
			rollingFile.appendChild(layout);

			Element policies = doc.createElement("Policies");
			if (cfg.rolloverInterval > 0) {
				Element timePolicy = doc.createElement("TimeBasedTriggeringPolicy");
				timePolicy.setAttribute("interval", String.valueOf(cfg.rolloverInterval));
				policies.appendChild(timePolicy);
			}
			if (cfg.maxFileSize > 0) {
				Element sizePolicy = doc.createElement("SizeBasedTriggeringPolicy");
				sizePolicy.setAttribute("size", cfg.maxFileSize + " MB");
				policies.appendChild(sizePolicy);
			}
			rollingFile.appendChild(policies);

			Element strategy = doc.createElement("DefaultRolloverStrategy");
			strategy.setAttribute("max", String.valueOf(cfg.maxFilesCount));
			rollingFile.appendChild(strategy);
			appenders.appendChild(rollingFile);

			Element logger = doc.createElement("Logger");
			logger.setAttribute("name", cfg.name);
			logger.setAttribute("level", cfg.level.name());
			Element ref = doc.createElement("AppenderRef");
			ref.setAttribute("ref", cfg.name);
			logger.appendChild(ref);
			loggersElement.appendChild(logger);
		}
		return doc;
	}

	/**
	 * Writes the document as indented XML to file, creating its folder if needed.
	 */
	public static void writeConfiguration(File file, Document doc) throws TransformerException
	{
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		removeWhitespaceNodes(doc.getDocumentElement());
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}

	private static Element getOrCreateChild(Document doc, Element parent, String name)
	{
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && ((Element) n).getTagName().equalsIgnoreCase(name)) {
				return (Element) n;
			}
		}
		Element e = doc.createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static void removeNamedChildren(Element parent, String name)
	{
		NodeList children = parent.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node n = children.item(i);
			if (n instanceof Element && name.equals(((Element) n).getAttribute("name"))) {
				parent.removeChild(n);
			}
		}
	}

	/** The template's own indentation would otherwise mix with the transformer's. */
	private static void removeWhitespaceNodes(Node node)
	{
		NodeList children = node.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().isBlank()) {
				node.removeChild(n);
			} else if (n.getNodeType() == Node.ELEMENT_NODE) {
				removeWhitespaceNodes(n);
			}
		}
	}
}

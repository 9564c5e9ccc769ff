/*
 * Renders internal Response objects as XML strings. getResponseMessage builds a DOM tree: a
 * Response root holding the request handler element, response type, status code and optional error
 * texts and trace. It then adds sections that depend on the runtime subtype (files, modules,
 * servers, license data) and serializes the tree indented as UTF-8. getErrorResponse instead
 * concatenates a fixed error document as a string, so it does not need the DOM or transformer, and
 * escapes its dynamic text through escapeXml.
 */
package de.bririvan.com_manager.util.xml;

import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.util.map.MapUtil;
import de.bririvan.com_manager.vo.DownloadFileResponse;
import de.bririvan.com_manager.vo.ModuleListResponse;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.com_manager.vo.ServerListResponse;
import de.bririvan.hsc_gateway.vo.license.LicenseStatusResponse;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Pojo2XmlConverter {

	/**
	 * Always reports responseType 4 with fixed German and English texts; the handler element
	 * appears only when requestHandler is non-null, and throwable must be non-null because
	 * getErrorText dereferences it.
	 */
	public static String getErrorResponse(RequestHandler requestHandler, String errorCode, Throwable throwable) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n" + 
				"<Response>\r\n" + (requestHandler == null ? "" : 
				"\t<"+requestHandler.getTypeAsKey()+">" + escapeXml(requestHandler.getId()) + "</"+requestHandler.getTypeAsKey()+">\r\n") + 
				"\t<responseType>4</responseType>\r\n" + 
				"\t<statusCode>"+errorCode+"</statusCode>\r\n" + 
				"\t<errorTextDE>Unbekannter Fehler!</errorTextDE>\r\n" + 
				"\t<errorTextEN>unknown error!</errorTextEN>\r\n" + 
				"\t<errorDetail>" + escapeXml(getErrorText(throwable)) + "\r\n" + 
				"\t</errorDetail>\r\n" + 
				"</Response>";
	}
	
	// escapes markup characters for text that is concatenated into hand-built XML
	private static String escapeXml(String text) {
		// Null is returned as is, and Java string concatenation then writes it as the text "null".
		if(text == null)
			return null;
		
		// The ampersand must be replaced first: "<" becomes "&lt;", whereas replacing "&"
		// afterwards would turn that into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Produces the same CRLF trace format as the mapper's version but has no null check;
	 * getResponseMessage calls it only when an exception is present.
	 */
	private static String getErrorText(Throwable error) {
		Throwable t = error;
		String trace = t.toString() + "\r\n";
		for(StackTraceElement e : t.getStackTrace()) {
			trace += "\t at " + e.toString() + "\r\n";
		}

		while(t.getCause() != null) {
			t = t.getCause();
			trace += "Cause by: " + t.toString() + "\r\n";
			for(StackTraceElement e : t.getStackTrace()) {
				trace += "\t at " + e.toString() + "\r\n";
			}
		}
		
		return trace;
	}
	
	public static String getResponseMessage(Response response) throws Exception {
		if(response == null)
			throw new IllegalArgumentException("response is null!");
		
		StringWriter writer = new StringWriter();
		
		Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootElement = xmlDoc.createElement("Response");
		xmlDoc.appendChild(rootElement);
		
		if(response.getRequestHandler() != null) {
			// The element name is the handler's type key and its text is the id; setTextContent
			// and the serializer take care of escaping here, unlike the hand-built error response.
			Element requestHandlerElement = xmlDoc.createElement(response.getRequestHandler().getTypeAsKey());
			requestHandlerElement.setTextContent(response.getRequestHandler().getId());
			rootElement.appendChild(requestHandlerElement);
		}
		
		Element responseTypeElement = xmlDoc.createElement("responseType");
		responseTypeElement.setTextContent(response.getResponseType()+"");
		rootElement.appendChild(responseTypeElement);
		
		Element statusCodeElement = xmlDoc.createElement("statusCode");
		statusCodeElement.setTextContent(response.getStatusCode());
		rootElement.appendChild(statusCodeElement);
		
		if(response.getErrorTextDE() != null) {
			Element errorTextDEElement = xmlDoc.createElement("errorTextDE");
			errorTextDEElement.setTextContent(response.getErrorTextDE());
			rootElement.appendChild(errorTextDEElement);
		}
		
		if(response.getErrorTextEN() != null) {
			Element errorTextENElement = xmlDoc.createElement("errorTextEN");
			errorTextENElement.setTextContent(response.getErrorTextEN());
			rootElement.appendChild(errorTextENElement);
		}

		if(response.getException() != null) {
			Element errorDetailElement = xmlDoc.createElement("errorDetail");
			errorDetailElement.setTextContent(getErrorText(response.getException()));
			rootElement.appendChild(errorDetailElement);
		}
		
		// The files element is added even when the list is empty, giving an empty element;
		// moduleList and serverList are left out entirely when they are empty.
		if(response instanceof DownloadFileResponse) {
			Element filesElement = xmlDoc.createElement("files");
			
			DownloadFileResponse dr = (DownloadFileResponse)response;
			
			for(String fn : dr.getFiles()) {
				Element fileNameElement = xmlDoc.createElement("fileName");
				fileNameElement.setTextContent(fn);
				
				filesElement.appendChild(fileNameElement);
			}

			rootElement.appendChild(filesElement);
		}
		
		
		if(response instanceof ModuleListResponse) {
			ModuleListResponse mlr = (ModuleListResponse)response;
			
			// Modules are written in the iteration order of the map that MapUtil.sortByValue
			// returns.
			Map<String, AbstractModuleConfig> modules = MapUtil.sortByValue(mlr.getModules());
			
			if(!modules.isEmpty()) {
				Element moduleListElement = xmlDoc.createElement("moduleList");
				
				for(String key : modules.keySet()) {
					AbstractModuleConfig config = modules.get(key);

					if(config == null)
						continue;
						
					
					Element moduleElement = xmlDoc.createElement("module");
	
					Element modulIdElement = xmlDoc.createElement("id");
					// A positive module id is zero-padded to five digits, so 42 becomes "00042"
					// and 123456 stays "123456"; zero or negative ids fall back to the map key, as
					// does the display text below.
					if(config.getModuleId() > 0) {
						modulIdElement.setTextContent(String.format("%05d", config.getModuleId()));
					} else {
						modulIdElement.setTextContent(key);
					}
					moduleElement.appendChild(modulIdElement);
	
					
					Element ediModuleElement = xmlDoc.createElement("edi_module");
					ediModuleElement.setTextContent(config.isEdiModule()+"");
					moduleElement.appendChild(ediModuleElement);
					
					
					// fftype, agid and note are always written, left empty when the value is null
					// or empty, so every module element has the same set of children.
					Element fftypeElement = xmlDoc.createElement("fftype");
					if(config.getFfType() != null && !config.getFfType().isEmpty()) {
						fftypeElement.setTextContent(config.getFfType());
					}
					moduleElement.appendChild(fftypeElement);
					
					Element agidElement = xmlDoc.createElement("agid");
					if(config.getAgId() != null && !config.getAgId().isEmpty()) {
						agidElement.setTextContent(config.getAgId());
					}
					moduleElement.appendChild(agidElement);
					
					Element noteElement = xmlDoc.createElement("note");
					if(config.getNote() != null && !config.getNote().isEmpty()) {
						noteElement.setTextContent(config.getNote());
					}
					moduleElement.appendChild(noteElement);
					
					Element displayElement = xmlDoc.createElement("display");
					if(config.getModuleId() > 0) {
						displayElement.setTextContent(config.getDisplayName());
					} else {
						displayElement.setTextContent(key);
					}
					moduleElement.appendChild(displayElement);
					
					moduleListElement.appendChild(moduleElement);
				}
				
				rootElement.appendChild(moduleListElement);
			}
		}
		
		
		if(response instanceof ServerListResponse) {

			ServerListResponse slr = (ServerListResponse)response;
			
			List<String> servers = slr.getServerList();
			
			if(!servers.isEmpty()) {
				Element serverListElement = xmlDoc.createElement("serverList");
				
				for(String s : servers) {
					
					// Each server string serves as both id and display text.
					Element serverElement = xmlDoc.createElement("server");
	
					Element serverIdElement = xmlDoc.createElement("id");
					serverIdElement.setTextContent(s);
					serverElement.appendChild(serverIdElement);
					
					Element displayElement = xmlDoc.createElement("display");
					displayElement.setTextContent(s);
					serverElement.appendChild(displayElement);
					
					serverListElement.appendChild(serverElement);
				}
				
				rootElement.appendChild(serverListElement);
			}
			
		}
		
		
		if(response instanceof LicenseStatusResponse) {
			LicenseStatusResponse lsr = (LicenseStatusResponse)response;
			
			Element statusCode = xmlDoc.createElement("licenseStatusCode");
			// Appending "" turns every license value into text, so a null becomes the literal
			// "null" rather than an empty element.
			statusCode.setTextContent(lsr.getLicenseStatusCode()+"");
			rootElement.appendChild(statusCode);
			
			Element statusText = xmlDoc.createElement("licenseStatusText");
			statusText.setTextContent(lsr.getLicenseStatusText()+"");
			rootElement.appendChild(statusText);
			
			Element expDate = xmlDoc.createElement("licenseExpirationDate");
			expDate.setTextContent(lsr.getLicenseExpirationDateString()+"");
			rootElement.appendChild(expDate);

			Element timeStamp = xmlDoc.createElement("timestamp");
			timeStamp.setTextContent(lsr.getTimeStamp()+"");
			rootElement.appendChild(timeStamp);
			
			Element key = xmlDoc.createElement("key");
			key.setTextContent(lsr.getKey()+"");
			rootElement.appendChild(key);
			
			Element accountNo = xmlDoc.createElement("accountNo");
			accountNo.setTextContent(lsr.getAccountNo()+"");
			rootElement.appendChild(accountNo);
		}
		
		
		
		// Because the output goes to a StringWriter, the UTF-8 setting only affects the XML
		// declaration; the string itself holds characters, not encoded bytes.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(xmlDoc),
				new StreamResult(writer));
		
		return writer.toString();
	}
}

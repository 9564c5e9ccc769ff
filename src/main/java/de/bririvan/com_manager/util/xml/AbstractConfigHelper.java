/*
 * Base for the config helpers: keeps the RequestHandler built from the request type and the
 * complete id, together with the trimmed part of that id before the first '|'.
 */
package de.bririvan.com_manager.util.xml;

import de.bririvan.com_manager.vo.RequestHandler;

public abstract class AbstractConfigHelper {

	private final RequestHandler requestHandler;
	
	private final String nummericId;
	
	protected AbstractConfigHelper(RequestHandler.TYPE type, String completeModuleId) {
		// The regex escapes '|', which would otherwise mean alternation; "00042 | Name" gives
		// "00042", and an id without '|' is used whole.
		String[] moduleIdList = completeModuleId.split("\\|");
		nummericId = moduleIdList[0].trim();
		
		requestHandler = new RequestHandler(type, completeModuleId, nummericId);
	}

	public RequestHandler getRequestHandler() {
		return requestHandler;
	}

	public String getNummericId() {
		return nummericId;
	}

}

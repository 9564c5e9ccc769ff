/* Stand-in for the REST API's shared request/response library (not available): JSON body of an upload request, read with Gson. */
package de.bririvan.commanager.com.vo.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComMngrRequestUpload {

	private String moduleId;
	private Map<String, Object> parserVars = new HashMap<>();
	private List<String> files = new ArrayList<>();
	private int ffDateiNr;
	private int wawiDateiNr;

	public String getModuleId() {
		return moduleId;
	}

	public Map<String, Object> getParserVars() {
		return parserVars;
	}

	public List<String> getFiles() {
		return files;
	}

	public int getFfDateiNr() {
		return ffDateiNr;
	}

	public int getWawiDateiNr() {
		return wawiDateiNr;
	}
}

/* Stand-in for the REST API's shared request/response library (not available): JSON body of a download request, read with Gson. */
package de.bririvan.commanager.com.vo.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComMngrRequestDownload {

	private String moduleId;
	private String destinationDir;
	private boolean getFileListWithoutDownload;
	private DELETE_ACTION deleteAction = DELETE_ACTION.NONE;
	private Map<String, Object> parserVars = new HashMap<>();
	private List<String> fileNames = new ArrayList<>();
	private List<String> fileNameRegexes = new ArrayList<>();

	public String getModuleId() {
		return moduleId;
	}

	public String getDestinationDir() {
		return destinationDir;
	}

	public boolean isGetFileListWithoutDownload() {
		return getFileListWithoutDownload;
	}

	public DELETE_ACTION getDeleteAction() {
		return deleteAction;
	}

	public Map<String, Object> getParserVars() {
		return parserVars;
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public List<String> getFileNameRegexes() {
		return fileNameRegexes;
	}
}

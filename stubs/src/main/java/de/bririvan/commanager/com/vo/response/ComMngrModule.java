/* Stand-in for the REST API's shared request/response library (not available): one module entry of the JSON module list. */
package de.bririvan.commanager.com.vo.response;

public class ComMngrModule {

	private int moduleId;
	private String displayName;
	private boolean ediModule;
	private boolean downloadModule;
	private String ffType;
	private String agId;
	private String note;

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEdiModule(boolean ediModule) {
		this.ediModule = ediModule;
	}

	public void setDownloadModule(boolean downloadModule) {
		this.downloadModule = downloadModule;
	}

	public void setFfType(String ffType) {
		this.ffType = ffType;
	}

	public void setAgId(String agId) {
		this.agId = agId;
	}

	public void setNote(String note) {
		this.note = note;
	}
}

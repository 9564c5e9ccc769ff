/* Stand-in for the REST API's shared request/response library (not available): JSON answer of a download, with the downloaded file names. */
package de.bririvan.commanager.com.vo.response;

import java.util.ArrayList;
import java.util.List;

public class ComMngrResponseDownload extends ComMngrResponse {

	private List<String> files = new ArrayList<>();

	public ComMngrResponseDownload(ComMngrResponse src) {
		super(src);
	}

	public void addFile(String fileName) {
		files.add(fileName);
	}
}

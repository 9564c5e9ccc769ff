/*
 * Response that carries file names in insertion order; getFiles returns the list itself, so
 * changes made through it show in this response.
 */
package de.bririvan.com_manager.vo;

import java.util.ArrayList;
import java.util.List;

public class DownloadFileResponse extends Response {
	
	private final List<String> files = new ArrayList<String>();

	public DownloadFileResponse(RequestHandler requestHandler, List<String> files) {
		super(requestHandler);

		addFilesNames(files);
	}

	public void addFileName(String fileName) {
		if (fileName != null) {
			files.add(fileName);
		}
	}

	/**
	 * Only the list reference is null-checked; its elements, nulls included, are copied in order.
	 * Being final, this method cannot be overridden, so subclasses cannot change what the
	 * constructor runs.
	 */
	public final void addFilesNames(List<String> files) {
		if (files != null) {
			for (String fn: files) {
				this.files.add(fn);
			}
		}
	}

	public List<String> getFiles() {
		return files;
	}

}

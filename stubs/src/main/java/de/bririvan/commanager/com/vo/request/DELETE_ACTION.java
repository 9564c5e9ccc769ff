/* Stand-in for the REST API's shared request/response library (not available): what a download does with the files on the server. */
package de.bririvan.commanager.com.vo.request;

public enum DELETE_ACTION {
	/** leave the files on the server */
	NONE,
	/** delete each file on the server once it has been downloaded */
	AFTER_DOWNLOAD,
	/** delete the matching files on the server without downloading them */
	WITHOUT_DOWNLOAD
}

/* Stand-in for the ftp4j FTP client library (not available): receives the events of one data transfer of the FTPClient stand-in. */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	/** the transfer has begun */
	void started();

	/** a chunk of length bytes has been sent */
	void transferred(int length);

	/** the transfer ended and the server confirmed it */
	void completed();

	/** the server reported the transfer as aborted (reply 426) */
	void aborted();

	/** the transfer failed for any other reason */
	void failed();
}

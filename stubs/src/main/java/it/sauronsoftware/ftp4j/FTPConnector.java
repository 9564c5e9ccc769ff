/* Stand-in for the ftp4j FTP client library (not available): how the FTPClient stand-in reaches the server (through a proxy). */
package it.sauronsoftware.ftp4j;

import java.io.IOException;

import javax.net.SocketFactory;

/**
 * ftp4j's connector hands out sockets instead, from connectForCommunicationChannel and
 * connectForDataTransferChannel.
 */
public abstract class FTPConnector {

	/**
	 * Opens the control connection of the commons-net client to host:port through this connector;
	 * on return the server's greeting has been read.
	 */
	protected abstract void connect(org.apache.commons.net.ftp.FTPClient client, String host, int port) throws IOException;

	/**
	 * The factory whose sockets reach a host through this connector, for the data connections;
	 * null when data connections go directly to the address the server names.
	 */
	protected SocketFactory getSocketFactory() {
		return null;
	}
}

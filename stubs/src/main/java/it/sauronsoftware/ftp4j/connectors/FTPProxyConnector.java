/* Stand-in for the ftp4j FTP client library (not available): reaches the FTP server through an FTP proxy: login to the proxy (when a proxy user is given), then "SITE host" or "OPEN host"; the FTP user then logs in through the proxy. */
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPReply;

public class FTPProxyConnector extends FTPConnector {

	/** the proxy opens the server's connection on "SITE host" */
	public static final int STYLE_SITE_COMMAND = 0;
	/** the proxy opens the server's connection on "OPEN host" */
	public static final int STYLE_OPEN_COMMAND = 1;

	private final String proxyHost;
	private final int proxyPort;
	private final String proxyUser;
	private final String proxyPass;

	private int style = STYLE_SITE_COMMAND;

	public FTPProxyConnector(String proxyHost, int proxyPort) {
		this(proxyHost, proxyPort, null, null);
	}

	public FTPProxyConnector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	public void setStyle(int style) {
		if (style != STYLE_SITE_COMMAND && style != STYLE_OPEN_COMMAND)
			throw new IllegalArgumentException("unknown FTP proxy style " + style);
		this.style = style;
	}

	@Override
	protected void connect(org.apache.commons.net.ftp.FTPClient client, String host, int port) throws IOException {
		client.connect(proxyHost, proxyPort);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
			throw new IOException("FTP proxy " + proxyHost + ":" + proxyPort + " refused the connection: " + reply(client));

		if (proxyUser != null && !client.login(proxyUser, proxyPass == null ? "" : proxyPass))
			throw new IOException("login of user '" + proxyUser + "' to FTP proxy " + proxyHost + ":" + proxyPort + " failed: " + reply(client));

		String target = (port == 21) ? host : host + ":" + port;
		int reply = client.sendCommand(style == STYLE_OPEN_COMMAND ? "OPEN" : "SITE", target);
		if (!FTPReply.isPositiveCompletion(reply))
			throw new IOException("FTP proxy " + proxyHost + ":" + proxyPort + " could not open " + target + ": " + reply(client));
	}

	private static String reply(org.apache.commons.net.ftp.FTPClient client) {
		String s = client.getReplyString();
		return (s == null) ? "" : s.trim();
	}
}

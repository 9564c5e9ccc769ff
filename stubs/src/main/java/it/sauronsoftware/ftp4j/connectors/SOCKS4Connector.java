/* Stand-in for the ftp4j FTP client library (not available): reaches the FTP server through a SOCKS4 proxy, or SOCKS4a when the host cannot be resolved locally to an IPv4 address. */
package it.sauronsoftware.ftp4j.connectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class SOCKS4Connector extends TunnelConnector {

	private static final int VERSION = 4;
	private static final int CMD_CONNECT = 1;
	private static final int GRANTED = 90;

	private final String proxyUser;

	public SOCKS4Connector(String proxyHost, int proxyPort) {
		this(proxyHost, proxyPort, null);
	}

	public SOCKS4Connector(String proxyHost, int proxyPort, String proxyUser) {
		super(proxyHost, proxyPort);
		this.proxyUser = proxyUser;
	}

	@Override
	void handshake(InputStream in, OutputStream out, String host, int port) throws IOException {
		byte[] address = null;
		try {
			InetAddress a = InetAddress.getByName(host);
			if (a instanceof Inet4Address)
				address = a.getAddress();
		} catch (UnknownHostException e) {
			// the proxy resolves the name (SOCKS4a)
		}

		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(VERSION);
		request.write(CMD_CONNECT);
		request.write((port >> 8) & 0xff);
		request.write(port & 0xff);
		// SOCKS4a marks a name that follows the user id by the address 0.0.0.x, x != 0
		request.write(address != null ? address : new byte[] { 0, 0, 0, 1 });
		if (proxyUser != null)
			request.write(proxyUser.getBytes(StandardCharsets.UTF_8));
		request.write(0);
		if (address == null) {
			request.write(host.getBytes(StandardCharsets.UTF_8));
			request.write(0);
		}
		out.write(request.toByteArray());
		out.flush();

		byte[] reply = readFully(in, 8);
		int status = reply[1] & 0xff;
		if (status != GRANTED)
			throw new IOException("SOCKS4 proxy " + proxyHost + ":" + proxyPort + " refused the connection to " + host + ":" + port + " (code " + status + ")");
	}
}

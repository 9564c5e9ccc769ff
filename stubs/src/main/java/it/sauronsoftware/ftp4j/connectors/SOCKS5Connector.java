/* Stand-in for the ftp4j FTP client library (not available): reaches the FTP server through a SOCKS5 proxy, without or with user name/password authentication (RFC 1928, RFC 1929). */
package it.sauronsoftware.ftp4j.connectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SOCKS5Connector extends TunnelConnector {

	private static final int VERSION = 5;
	private static final int METHOD_NONE = 0;
	private static final int METHOD_USER_PASS = 2;
	private static final int CMD_CONNECT = 1;
	private static final int ATYP_IPV4 = 1;
	private static final int ATYP_DOMAIN = 3;
	private static final int ATYP_IPV6 = 4;

	private final String proxyUser;
	private final String proxyPass;

	public SOCKS5Connector(String proxyHost, int proxyPort) {
		this(proxyHost, proxyPort, null, null);
	}

	public SOCKS5Connector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		super(proxyHost, proxyPort);
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	@Override
	void handshake(InputStream in, OutputStream out, String host, int port) throws IOException {
		// greeting: offer user/password only when a user is given
		if (proxyUser != null)
			out.write(new byte[] { VERSION, 2, METHOD_NONE, METHOD_USER_PASS });
		else
			out.write(new byte[] { VERSION, 1, METHOD_NONE });
		out.flush();

		byte[] reply = readFully(in, 2);
		if (reply[0] != VERSION)
			throw new IOException(proxyHost + ":" + proxyPort + " is no SOCKS5 proxy");
		int method = reply[1] & 0xff;
		if (method == METHOD_USER_PASS && proxyUser != null) {
			ByteArrayOutputStream auth = new ByteArrayOutputStream();
			auth.write(1);
			writeShortString(auth, proxyUser);
			writeShortString(auth, proxyPass == null ? "" : proxyPass);
			out.write(auth.toByteArray());
			out.flush();
			if (readFully(in, 2)[1] != 0)
				throw new IOException("SOCKS5 proxy " + proxyHost + ":" + proxyPort + " rejected user '" + proxyUser + "'");
		} else if (method != METHOD_NONE) {
			throw new IOException("SOCKS5 proxy " + proxyHost + ":" + proxyPort + " accepts none of the offered authentication methods");
		}

		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(VERSION);
		request.write(CMD_CONNECT);
		request.write(0);
		if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			request.write(ATYP_IPV4);
			request.write(InetAddress.getByName(host).getAddress());
		} else if (host.indexOf(':') >= 0) {
			request.write(ATYP_IPV6);
			request.write(InetAddress.getByName(host).getAddress());
		} else {
			// a name is resolved by the proxy
			request.write(ATYP_DOMAIN);
			writeShortString(request, host);
		}
		request.write((port >> 8) & 0xff);
		request.write(port & 0xff);
		out.write(request.toByteArray());
		out.flush();

		reply = readFully(in, 4);
		int status = reply[1] & 0xff;
		if (status != 0)
			throw new IOException("SOCKS5 proxy " + proxyHost + ":" + proxyPort + " refused the connection to " + host + ":" + port + " (code " + status + ")");
		// skip the bound address and port
		int addressLength;
		switch (reply[3]) {
			case ATYP_IPV4 -> addressLength = 4;
			case ATYP_IPV6 -> addressLength = 16;
			case ATYP_DOMAIN -> addressLength = readFully(in, 1)[0] & 0xff;
			default -> throw new IOException("SOCKS5 proxy sent an unknown address type " + reply[3]);
		}
		readFully(in, addressLength + 2);
	}

	/** a length byte and the UTF-8 bytes of s */
	private static void writeShortString(ByteArrayOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		if (b.length > 255)
			throw new IOException("SOCKS5 field longer than 255 bytes");
		out.write(b.length);
		out.write(b);
	}
}

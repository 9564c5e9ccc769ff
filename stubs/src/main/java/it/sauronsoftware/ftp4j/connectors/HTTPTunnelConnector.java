/* Stand-in for the ftp4j FTP client library (not available): reaches the FTP server through an HTTP proxy's CONNECT tunnel, optionally with Basic proxy authentication. */
package it.sauronsoftware.ftp4j.connectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HTTPTunnelConnector extends TunnelConnector {

	private final String proxyUser;
	private final String proxyPass;

	public HTTPTunnelConnector(String proxyHost, int proxyPort) {
		this(proxyHost, proxyPort, null, null);
	}

	public HTTPTunnelConnector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		super(proxyHost, proxyPort);
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	@Override
	void handshake(InputStream in, OutputStream out, String host, int port) throws IOException {
		String target = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
		StringBuilder request = new StringBuilder();
		request.append("CONNECT ").append(target).append(" HTTP/1.1\r\n");
		request.append("Host: ").append(target).append("\r\n");
		if (proxyUser != null) {
			String credentials = proxyUser + ":" + (proxyPass == null ? "" : proxyPass);
			request.append("Proxy-Authorization: Basic ")
					.append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
		}
		request.append("\r\n");
		out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();

		String statusLine = readLine(in);
		// skip the response headers up to the empty line
		while (!readLine(in).isEmpty()) {
		}

		String[] parts = statusLine.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2"))
			throw new IOException("HTTP proxy " + proxyHost + ":" + proxyPort + " refused the tunnel to " + target + ": " + statusLine);
	}

	/** one line of the proxy's answer, read byte by byte so that nothing after it is consumed */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0)
				throw new IOException("HTTP proxy closed the connection during the handshake");
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}

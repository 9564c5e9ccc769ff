/* Stand-in for the ftp4j FTP client library (not available): common part of the connectors that reach a host through a tunnel opened by a proxy (HTTP CONNECT, SOCKS). */
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;

abstract class TunnelConnector extends FTPConnector {

	protected final String proxyHost;
	protected final int proxyPort;

	private final SocketFactory socketFactory = new TunnelSocketFactory();

	TunnelConnector(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Runs the proxy's handshake on a socket connected to the proxy, after which the socket
	 * carries a connection to host:port. Throws when the proxy refuses.
	 */
	abstract void handshake(InputStream in, OutputStream out, String host, int port) throws IOException;

	@Override
	protected void connect(org.apache.commons.net.ftp.FTPClient client, String host, int port) throws IOException {
		client.setSocketFactory(socketFactory);
		// The peer of every socket is the proxy, so the server's address cannot be checked against
		// it, and the passive address the server names is used as it is.
		client.setRemoteVerificationEnabled(false);
		client.setPassiveNatWorkaroundStrategy(null);
		client.connect(host, port);
	}

	@Override
	protected SocketFactory getSocketFactory() {
		return socketFactory;
	}

	/** exactly n bytes from the stream */
	static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length < n)
			throw new EOFException("proxy closed the connection during the handshake");
		return b;
	}

	/** a socket whose connect goes to the proxy and then runs the handshake to the endpoint */
	private final class TunnelSocket extends Socket {

		@Override
		public void connect(SocketAddress endpoint, int timeout) throws IOException {
			if (!(endpoint instanceof InetSocketAddress target))
				throw new IllegalArgumentException("unsupported address type: " + endpoint);

			super.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
			int soTimeout = getSoTimeout();
			try {
				if (timeout > 0)
					setSoTimeout(timeout);
				handshake(getInputStream(), getOutputStream(), target.getHostString(), target.getPort());
				setSoTimeout(soTimeout);
			} catch (IOException e) {
				close();
				throw e;
			}
		}
	}

	private final class TunnelSocketFactory extends SocketFactory {

		@Override
		public Socket createSocket() {
			return new TunnelSocket();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return createSocket(host, port, null, 0);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			Socket s = new TunnelSocket();
			if (localHost != null)
				s.bind(new InetSocketAddress(localHost, localPort));
			s.connect(new InetSocketAddress(host, port));
			return s;
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return createSocket(host, port, null, 0);
		}

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
			Socket s = new TunnelSocket();
			if (localHost != null)
				s.bind(new InetSocketAddress(localHost, localPort));
			s.connect(new InetSocketAddress(host, port));
			return s;
		}
	}
}

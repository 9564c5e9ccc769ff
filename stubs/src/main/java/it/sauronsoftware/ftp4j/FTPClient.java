/* Stand-in for the ftp4j FTP client library (not available): an FTP client with the ftp4j calling style, handing the protocol work on to commons-net (FTPClient, FTPSClient). Failures are thrown as IOException with the server's reply; calls that need a connection throw IllegalStateException without one. */
package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class FTPClient {

	/** plain FTP */
	public static final int SECURITY_FTP = 0;
	/** FTP over implicit TLS (default port 990) */
	public static final int SECURITY_FTPS = 1;
	/** FTP with explicit TLS (AUTH TLS on the plain port) */
	public static final int SECURITY_FTPES = 2;

	/** let the client choose: transfers in binary */
	public static final int TYPE_AUTO = 0;
	/** ASCII transfers */
	public static final int TYPE_TEXTUAL = 1;
	/** binary transfers */
	public static final int TYPE_BINARY = 2;

	private static final int DEFAULT_PORT = 21;
	private static final int DEFAULT_PORT_FTPS = 990;

	private int security = SECURITY_FTP;
	private SSLSocketFactory sslSocketFactory;
	private FTPConnector connector;
	private int type = TYPE_AUTO;
	private boolean passive = true;

	private org.apache.commons.net.ftp.FTPClient client;

	/** one of the SECURITY_ constants; used from the next connect on */
	public void setSecurity(int security) {
		if (security != SECURITY_FTP && security != SECURITY_FTPS && security != SECURITY_FTPES)
			throw new IllegalArgumentException("unknown security mode " + security);
		this.security = security;
	}

	/** the factory for the TLS sockets of FTPS/FTPES; without one the JVM's default TLS settings apply */
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	/** how the server is reached (through a proxy); null connects directly */
	public void setConnector(FTPConnector connector) {
		this.connector = connector;
	}

	/** one of the TYPE_ constants, used for each transfer */
	public void setType(int type) {
		if (type != TYPE_AUTO && type != TYPE_TEXTUAL && type != TYPE_BINARY)
			throw new IllegalArgumentException("unknown transfer type " + type);
		this.type = type;
	}

	/** passive (true, the default) or active data connections */
	public void setPassive(boolean passive) {
		this.passive = passive;
		if (client != null && client.isConnected())
			applyPassive();
	}

	/** connects to the default port of the security mode (990 for FTPS, else 21) */
	public void connect(String host) throws IOException {
		connect(host, (security == SECURITY_FTPS) ? DEFAULT_PORT_FTPS : DEFAULT_PORT);
	}

	/** connects and reads the greeting; for FTPS/FTPES the control connection is secured here */
	public void connect(String host, int port) throws IOException {
		// Unlike ftp4j, whose connect returns the server's welcome lines, this stub returns
		// nothing.
		if (client != null && client.isConnected())
			throw new IllegalStateException("client already connected");

		client = createClient();
		try {
			if (connector != null)
				connector.connect(client, host, port);
			else
				client.connect(host, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
				throw new IOException("connection to " + host + ":" + port + " refused: " + reply());
		} catch (IOException | RuntimeException e) {
			try {
				client.disconnect();
			} catch (IOException e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}
		applyPassive();
	}

	public void login(String user, String password) throws IOException {
		login(user, password, null);
	}

	/**
	 * Logs in, with ACCT when an account is given. With FTPS/FTPES the data connections are then
	 * protected too (PBSZ 0, PROT P).
	 */
	public void login(String user, String password, String account) throws IOException {
		org.apache.commons.net.ftp.FTPClient c = connected();
		String pass = (password == null) ? "" : password;
		boolean ok = (account == null) ? c.login(user, pass) : c.login(user, pass, account);
		// This and the other server commands here throw a plain IOException that carries the reply
		// text, where ftp4j throws FTPException with the reply code.
		if (!ok)
			throw new IOException("login of user '" + user + "' failed: " + reply());

		if (c instanceof SecureClient sc) {
			sc.execPBSZ(0);
			sc.execPROT("P");
			// PROT P lets commons-net open TLS data sockets of its own. Instead they are opened
			// plain (through the connector's tunnel, if any) and get their TLS layer from the TLS
			// socket factory, in passive and in active mode alike.
			sc.setSocketFactory((connector == null) ? null : connector.getSocketFactory());
			sc.setServerSocketFactory(null);
			sc.protectData = true;
		}
	}

	public void changeDirectory(String path) throws IOException {
		if (!connected().changeWorkingDirectory(path))
			throw new IOException("cannot change to directory '" + path + "': " + reply());
	}

	/** the server's working directory */
	public String currentDirectory() throws IOException {
		String dir = connected().printWorkingDirectory();
		if (dir == null)
			throw new IOException("cannot read the working directory: " + reply());
		return dir;
	}

	/** renames or, with a path in newName, moves a file on the server */
	public void rename(String oldName, String newName) throws IOException {
		if (!connected().rename(oldName, newName))
			throw new IOException("cannot rename '" + oldName + "' to '" + newName + "': " + reply());
	}

	public void deleteFile(String fileName) throws IOException {
		if (!connected().deleteFile(fileName))
			throw new IOException("cannot delete '" + fileName + "': " + reply());
	}

	/**
	 * Uploads the stream as fileName in the current directory.
	 *
	 * @param restartAt the server-side offset to resume at (REST), 0 for a new file
	 * @param streamOffset the number of bytes of the stream to skip before sending
	 * @param listener told of the transfer's start, each sent chunk and its end; may be null
	 */
	public void upload(String fileName, InputStream in, long restartAt, long streamOffset, FTPDataTransferListener listener) throws IOException {
		org.apache.commons.net.ftp.FTPClient c = connected();

		// TYPE_AUTO always sends binary here, unlike ftp4j, which picks ASCII or binary for each
		// file from its extension.
		int fileType = (type == TYPE_TEXTUAL) ? org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE : org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;
		if (!c.setFileType(fileType))
			throw new IOException("cannot set the transfer type: " + reply());
		if (streamOffset > 0)
			in.skipNBytes(streamOffset);
		c.setRestartOffset(restartAt);
		c.setCopyStreamListener((listener == null) ? null : new TransferListenerAdapter(listener));

		if (listener != null)
			listener.started();
		boolean ok;
		try {
			ok = c.storeFile(fileName, in);
		} catch (IOException | RuntimeException e) {
			if (listener != null)
				listener.failed();
			throw e;
		} finally {
			c.setCopyStreamListener(null);
		}

		if (!ok) {
			if (listener != null) {
				if (c.getReplyCode() == FTPReply.TRANSFER_ABORTED)
					listener.aborted();
				else
					listener.failed();
			}
			// ftp4j reports a broken transfer as FTPDataTransferException and an aborted one as
			// FTPAbortedException; this stub throws IOException for both.
			throw new IOException("upload of '" + fileName + "' failed: " + reply());
		}
		if (listener != null)
			listener.completed();
	}

	/**
	 * Closes the connection; with sendQuitCommand a QUIT is sent first, and its failure is thrown
	 * after the connection has been closed anyway.
	 */
	public void disconnect(boolean sendQuitCommand) throws IOException {
		org.apache.commons.net.ftp.FTPClient c = connected();
		try {
			if (sendQuitCommand && !c.logout())
				throw new IOException("QUIT failed: " + reply());
		} finally {
			c.disconnect();
		}
	}

	private org.apache.commons.net.ftp.FTPClient createClient() throws IOException {
		if (security == SECURITY_FTP)
			return new org.apache.commons.net.ftp.FTPClient();

		SSLContext context;
		try {
			context = (sslSocketFactory == null) ? SSLContext.getDefault() : new FactorySSLContext(sslSocketFactory, SSLContext.getDefault());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("no TLS support", e);
		}
		return new SecureClient(security == SECURITY_FTPS, context);
	}

	private org.apache.commons.net.ftp.FTPClient connected() {
		if (client == null || !client.isConnected())
			throw new IllegalStateException("client not connected");
		return client;
	}

	private void applyPassive() {
		if (passive)
			client.enterLocalPassiveMode();
		else
			client.enterLocalActiveMode();
	}

	private String reply() {
		String s = client.getReplyString();
		return (s == null) ? "" : s.trim();
	}

	/** FTPS client that puts the TLS layer on the plain data sockets once the data is protected */
	private static final class SecureClient extends FTPSClient {

		private final SSLContext context;
		private boolean protectData;

		SecureClient(boolean implicit, SSLContext context) {
			super(implicit, context);
			this.context = context;
		}

		@Override
		protected Socket _openDataConnection_(String command, String arg) throws IOException {
			Socket socket = super._openDataConnection_(command, arg);
			if (socket == null || !protectData || socket instanceof SSLSocket)
				return socket;

			// the control connection's host and port, so that the data connection can resume its
			// TLS session, as many servers require
			SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, _hostname_, getRemotePort(), true);
			ssl.setUseClientMode(true);
			ssl.startHandshake();
			return ssl;
		}
	}

	/** hands each chunk commons-net copies on to the ftp4j-style listener */
	private static final class TransferListenerAdapter implements CopyStreamListener {

		private final FTPDataTransferListener listener;

		TransferListenerAdapter(FTPDataTransferListener listener) {
			this.listener = listener;
		}

		@Override
		public void bytesTransferred(CopyStreamEvent event) {
			bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
		}

		@Override
		public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
			listener.transferred(bytesTransferred);
		}
	}

	/**
	 * A TLS context whose client sockets come from the given factory (the caller's TLS settings);
	 * what FTPS needs beyond client sockets comes from the fallback context.
	 */
	private static final class FactorySSLContext extends SSLContext {

		FactorySSLContext(SSLSocketFactory factory, SSLContext fallback) {
			super(new FactorySpi(factory, fallback), fallback.getProvider(), fallback.getProtocol());
		}
	}

	private static final class FactorySpi extends SSLContextSpi {

		private final SSLSocketFactory factory;
		private final SSLContext fallback;

		FactorySpi(SSLSocketFactory factory, SSLContext fallback) {
			this.factory = factory;
			this.fallback = fallback;
		}

		/** both the factory and the fallback context come ready-initialised */
		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return factory;
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return fallback.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return fallback.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return fallback.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return fallback.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return fallback.getClientSessionContext();
		}
	}
}

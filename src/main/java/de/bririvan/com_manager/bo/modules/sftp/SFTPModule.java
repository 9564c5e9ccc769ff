/*
 * Transfers files over SFTP for the communication framework. init builds the key-loaded JSch
 * instances and resolves the proxy once. Each upload or download then calls connect, which opens
 * the optional jump host session with its local port forward, then the target session, then an
 * sftp channel, in that order. The fields jumpHostSession, forwardedPort, session and channel hold
 * this per-request connection state and every request overwrites them. disconnect closes the
 * channel, then the target session, then the forward and the jump host session; each handler calls
 * it on every error path and in a finally block.
 */
package de.bririvan.com_manager.bo.modules.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.JumpHostConfig;
import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.DownloadFileResponse;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.commanager.com.vo.request.DELETE_ACTION;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * SFTP communication module, the SFTP twin of the FTP module. init prepares the SFTP library with
 * the private keys and the proxy; startJumpHostSession and startSession open the sessions (through
 * a local port forward on the jump host when one is active), and each request runs on one sftp
 * channel of the session and closes everything at its end.
 */
public class SFTPModule extends AbstractCommunicationModule {

	/**
	 * Algorithms put in front of the defaults when old crypto algorithms are preferred.
	 */
	private static final String OLD_KEX = "diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1";
	/**
	 * CBC ciphers put in front of both cipher directions; a name is kept only if JSch's global
	 * config knows it (see addAlgorithms).
	 */
	private static final String OLD_CIPHERS = "aes128-cbc,aes192-cbc,aes256-cbc,3des-cbc";
	/**
	 * MACs put in front of both MAC directions, filtered the same way.
	 */
	private static final String OLD_MACS = "hmac-sha1,hmac-sha1-96";

	/**
	 * Signature algorithms added after the defaults when old crypto algorithms are preferred.
	 */
	private static final String OLD_SIGNATURES = "ssh-rsa,ssh-dss";

	/**
	 * The same object handed to the superclass, kept with its SFTP type for the SFTP-specific
	 * getters.
	 */
	private final SFTPModuleConfig config;

	/**
	 * Holds the target host's private key; null until init, which startSession checks.
	 */
	private JSch jsch;
	/**
	 * Created only when the jump host is active at init time; it keeps the jump host's key apart
	 * from the target's, and startJumpHostSession throws while it is null.
	 */
	private JSch jumpHostJsch;
	/**
	 * Resolved once in init; null means a direct connection. With a jump host it applies to the
	 * jump host session only, because the target session then goes to the local forward.
	 */
	private Proxy proxy;

	private Session jumpHostSession;
	/**
	 * Local port returned by setPortForwardingL; 0 means no forward is open, which stopSessions
	 * relies on.
	 */
	private int forwardedPort;
	private Session session;
	private ChannelSftp channel;

	public SFTPModule(RequestHandler requestHandler, SFTPModuleConfig cfg) throws RemoteException {
		super(requestHandler, cfg);
		this.config = cfg;
	}

	@Override
	public void init(boolean sendErrorMail) throws Exception {
		log.trace("init(" + sendErrorMail + ")");

		// A fresh JSch on every call, so keys added by an earlier init are dropped.
		jsch = new JSch();
		// Without a key file the session can only use password or keyboard-interactive
		// authentication.
		addIdentity(jsch, config.getSftp_prvkey(), config.getSftp_passphrase());

		JumpHostConfig jh = config.getJumphost_config();
		if (jh.isJumphost_active()) {
			jumpHostJsch = new JSch();
			addIdentity(jumpHostJsch, jh.getJumphost_prvkey(), jh.getJumphost_passphrase());
		}

		// IOException or IllegalArgumentException from the proxy lookup propagates out of init.
		proxy = getProxy();
	}

	private void addIdentity(JSch j, String prvkey, String passphrase) throws JSchException {
		if (prvkey == null || prvkey.isBlank()) {
			return;
		}
		log.debug("init(...) - using private key file '" + prvkey + "'");
		// An empty passphrase is treated like a missing one and the key is loaded unencrypted.
		if (passphrase != null && !passphrase.isEmpty()) {
			j.addIdentity(prvkey, passphrase);
		} else {
			j.addIdentity(prvkey);
		}
	}

	/**
	 * Returns null for a direct connection: no proxy id, "&lt;NONE&gt;", a proxy type DIRECT or NONE,
	 * or an unknown type. A failed proxy config load rethrows the IOException, a missing host or a
	 * port outside 1..65535 throws IllegalArgumentException.
	 */
	private Proxy getProxy() throws IOException {
		log.trace("getProxy()");

		String proxyId = config.getProxyID();
		if (proxyId == null || proxyId.isEmpty() || proxyId.equalsIgnoreCase(SFTPModuleConfig.CONFIG_VALUE_SFTP_NO_PROXY)) {
			return null;
		}

		Properties p = new Properties();
		long modTime;
		try {
			// Fills p with the proxy's properties and returns a modification time, which the
			// ProxyConfig constructor takes.
			modTime = COMConfigManager.getProxyConfig(proxyId, p);
		} catch (IOException e) {
			log.error("getProxy() - could not load proxy!", e);
			throw e;
		}
		ProxyConfig cfg = new ProxyConfig(modTime);
		cfg.loadFromProperties(p);

		String proxyString = cfg.getProxy_type();
		// A missing type also means direct, so a proxy file without a type is ignored rather than
		// rejected.
		if (proxyString == null || proxyString.equalsIgnoreCase("DIRECT") || proxyString.equalsIgnoreCase("NONE")) {
			log.trace("getProxy() - using direct connection");
			return null;
		}

		String proxyHost = cfg.getProxy_host();
		int proxyPort = cfg.getProxy_port();
		String proxyUsername = cfg.getProxy_user();
		String proxyPassword = cfg.getProxy_password();

		if (proxyHost == null || proxyHost.isEmpty()) {
			log.error("getProxy() - proxy host is not defined!");
			throw new IllegalArgumentException("failed to use proxy, the proxy host is not defined!");
		}
		// Ports 0, negative values or values like 70000 are rejected before any proxy object is
		// built.
		if (proxyPort <= 0 || proxyPort > 65535) {
			log.error("getProxy() - Error while parsing proxy port: " + proxyPort);
			throw new IllegalArgumentException("failed to use proxy, the proxy port '" + proxyPort + "' is not valid!");
		}

		// The password is passed as it is, even null, whenever a user name is present.
		boolean withUser = proxyUsername != null && !proxyUsername.isEmpty();
		if (proxyString.equalsIgnoreCase("HTTP")) {
			log.trace("getProxy() - using HTTP proxy");
			ProxyHTTP jschProxy = new ProxyHTTP(proxyHost, proxyPort);
			if (withUser) {
				jschProxy.setUserPasswd(proxyUsername, proxyPassword);
			}
			return jschProxy;
		} else if (proxyString.equalsIgnoreCase("SOCKS4") || proxyString.equalsIgnoreCase("SOCKS4A")) {
			log.trace("getProxy() - using SOCKS4/A proxy");
			ProxySOCKS4 jschProxy = new ProxySOCKS4(proxyHost, proxyPort);
			if (withUser) {
				jschProxy.setUserPasswd(proxyUsername, proxyPassword);
			}
			return jschProxy;
		} else if (proxyString.equalsIgnoreCase("SOCKS5")) {
			log.trace("getProxy() - using SOCKS5 proxy");
			ProxySOCKS5 jschProxy = new ProxySOCKS5(proxyHost, proxyPort);
			if (withUser) {
				jschProxy.setUserPasswd(proxyUsername, proxyPassword);
			}
			return jschProxy;
		} else {
			log.warn("getProxy() - no valid proxy found for \"" + proxyString + "\"! No proxy is used!");
			return null;
		}
	}

	/**
	 * Builds a session with the login data, host key checking off, the keyboard-interactive and
	 * old crypto options, the given proxy and, with extended logging, the library's log output.
	 */
	private Session createSession(JSch j, String user, String host, int port, String password, String passphrase, boolean preferOldCrypto, Proxy sessionProxy) throws JSchException {
		// getSession only builds the session; connecting happens in the callers with the
		// configured timeout.
		Session s = j.getSession(user, host, port);
		// The password is set only when non-empty; otherwise password prompts go to LoginUserInfo,
		// if keyboard-interactive support installed it.
		if (password != null && !password.isEmpty()) {
			s.setPassword(password);
		}
		// With "no", JSch accepts unknown host keys without a known_hosts entry.
		s.setConfig("StrictHostKeyChecking", "no");

		if (config.isSupportKeyboardInteractive()) {
			s.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
			s.setUserInfo(new LoginUserInfo(password, passphrase));
		} else {
			s.setConfig("PreferredAuthentications", "publickey,password");
		}

		// Key exchange, ciphers and MACs are prepended so the old ones win negotiation; signature
		// algorithms are only appended, so newer ones stay preferred and the old ones are merely
		// allowed.
		if (preferOldCrypto) {
			addAlgorithms(s, "kex", OLD_KEX, true);
			addAlgorithms(s, "cipher.s2c", OLD_CIPHERS, true);
			addAlgorithms(s, "cipher.c2s", OLD_CIPHERS, true);
			addAlgorithms(s, "mac.s2c", OLD_MACS, true);
			addAlgorithms(s, "mac.c2s", OLD_MACS, true);
			addAlgorithms(s, "server_host_key", OLD_SIGNATURES, false);
			addAlgorithms(s, "PubkeyAcceptedAlgorithms", OLD_SIGNATURES, false);
		}

		if (sessionProxy != null) {
			s.setProxy(sessionProxy);
		}

		if (config.isSftp_extendedLogging()) {
			// Routes every JSch level to info, because isEnabled always answers true.
			s.setLogger(new com.jcraft.jsch.Logger() {
				@Override
				public boolean isEnabled(int level) {
					return true;
				}

				@Override
				public void log(int level, String message) {
					log.info(message);
				}
			});
		}
		return s;
	}

	/**
	 * Puts the given algorithms in front of (first) or behind the session's list for key. Only
	 * algorithms the SFTP library implements are added; duplicates are dropped.
	 */
	private static void addAlgorithms(Session s, String key, String algorithms, boolean first) {
		// LinkedHashSet keeps insertion order and drops duplicates. Example: current
		// "aes128-ctr,aes128-cbc" and algorithms "aes128-cbc,3des-cbc" give
		// "aes128-cbc,3des-cbc,aes128-ctr" with first set, or "aes128-ctr,aes128-cbc,3des-cbc"
		// without it.
		Set<String> result = new LinkedHashSet<>();
		List<String> known = new ArrayList<>();
		for (String a : algorithms.split(",")) {
			// A name JSch's global config has no entry for is silently dropped.
			if (JSch.getConfig(a) != null) {
				known.add(a);
			}
		}
		if (first) {
			result.addAll(known);
		}
		// A missing or empty current value leaves just the known old algorithms.
		String current = s.getConfig(key);
		if (current != null && !current.isEmpty()) {
			for (String a : current.split(",")) {
				result.add(a);
			}
		}
		if (!first) {
			result.addAll(known);
		}
		s.setConfig(key, String.join(",", result));
	}

	/**
	 * Connects the jump host session and forwards a local port to the SFTP host, if the jump host
	 * is active; otherwise does nothing. A connected jump host session is reused.
	 */
	public void startJumpHostSession() throws JSchException {
		JumpHostConfig jh = config.getJumphost_config();
		// Returns quietly when there is no jump host or its session is still connected, so connect
		// can call this before every request.
		if (!jh.isJumphost_active() || (jumpHostSession != null && jumpHostSession.isConnected())) {
			return;
		}
		if (jumpHostJsch == null) {
			throw new JSchException("jump host is not initialized!");
		}

		log.debug("startJumpHostSession() - connecting to jump host '" + jh.getJumphost_host() + "' and port '" + jh.getJumphost_port() + "' with user '" + jh.getJumphost_user() + "'");
		// The jump host session is the one that goes through the proxy.
		jumpHostSession = createSession(jumpHostJsch, jh.getJumphost_user(), jh.getJumphost_host(), jh.getJumphost_port(),
				jh.getJumphost_password(), jh.getJumphost_passphrase(), jh.isPreferOldCryptoAlgorithms(), proxy);
		jumpHostSession.connect(config.getTimeout());

		// JSch binds the local port on loopback and returns the port it used; the SFTP host name
		// is resolved from the jump host's side.
		forwardedPort = jumpHostSession.setPortForwardingL(jh.getJumphost_localport(), config.getSftp_host(), jh.getJumphost_remoteport());
		log.debug("startJumpHostSession() - local port '" + forwardedPort + "' forwarded to '" + config.getSftp_host() + ":" + jh.getJumphost_remoteport() + "'");
	}

	/**
	 * Connects the SFTP session: through the forwarded local port while a jump host session is
	 * connected, otherwise directly (or through the proxy) to host and port. A connected session is
	 * reused.
	 */
	public void startSession() throws JSchException {
		if (session != null && session.isConnected()) {
			return;
		}
		if (jsch == null) {
			throw new JSchException("module is not initialized!");
		}

		// Requires startJumpHostSession to have connected first; connect keeps that order.
		if (config.getJumphost_config().isJumphost_active()) {
			if (jumpHostSession == null || !jumpHostSession.isConnected()) {
				throw new JSchException("jump host session is not connected!");
			}
			log.debug("startSession() - connecting to host '" + config.getSftp_host() + "' through jump host, local port '" + forwardedPort + "', user '" + config.getSftp_user() + "'");
			// Goes to loopback on the forwarded port without a proxy, since the tunnel already
			// runs through the jump host session.
			session = createSession(jsch, config.getSftp_user(), "127.0.0.1", forwardedPort,
					config.getSftp_password(), config.getSftp_passphrase(), config.isPreferOldCryptoAlgorithms(), null);
		} else {
			log.debug("startSession() - connecting to host '" + config.getSftp_host() + "' and port '" + config.getSftp_port() + "' with user '" + config.getSftp_user() + "'");
			session = createSession(jsch, config.getSftp_user(), config.getSftp_host(), config.getSftp_port(),
					config.getSftp_password(), config.getSftp_passphrase(), config.isPreferOldCryptoAlgorithms(), proxy);
		}
		session.connect(config.getTimeout());
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Disconnects the SFTP session, then removes the port forward and disconnects the jump host
	 * session.
	 */
	public void stopSessions() throws JSchException {
		// The target session is closed first because its traffic runs through the forward on the
		// jump host session.
		if (session != null && session.isConnected()) {
			log.debug("stopSessions() - disconnecting from '" + config.getSftp_host() + "'...");
			session.disconnect();
		}
		if (jumpHostSession != null && jumpHostSession.isConnected()) {
			log.debug("stopSessions() - disconnecting from jump host '" + config.getJumphost_config().getJumphost_host() + "'...");
			try {
				// The finally resets forwardedPort and disconnects the jump host even if removing
				// the forward throws; that exception still propagates.
				if (forwardedPort > 0) {
					jumpHostSession.delPortForwardingL(forwardedPort);
				}
			} finally {
				forwardedPort = 0;
				jumpHostSession.disconnect();
			}
		}
	}

	/**
	 * Treats JSch exception messages starting with "Auth", such as "Auth fail", as login errors,
	 * which select the separate login error codes.
	 */
	private static boolean isLoginError(Exception e) {
		return e.getMessage() != null && e.getMessage().startsWith("Auth");
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links; a null dir means the working directory.
		// Example: dir /data/in and name "../x" give /data/x, which is outside. Path.startsWith
		// compares whole name elements, so /data/in2 is not inside /data/in, and the directory
		// itself is rejected.
		File base = (dir == null ? new File("") : dir).getCanonicalFile();
		File target = file.getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * Opens the sessions and an sftp channel and changes to the configured directory. Returns null
	 * on success, otherwise the error response (everything opened is closed again).
	 */
	private Response connect(final TempFileHandler v, boolean sendErrorMail) {
		try {
			// Each stage has its own error code and closes what was opened before returning; a
			// login failure on the jump host and on the target gets different codes.
			startJumpHostSession();
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, isLoginError(e) ? "COM52C00210" : "COM52C00110", e, sendErrorMail, v);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			disconnect();
			return r;
		}

		try {
			startSession();
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, isLoginError(e) ? "COM52C00200" : "COM52C00100", e, sendErrorMail, v);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			disconnect();
			return r;
		}

		try {
			// Opening and connecting the channel share one error code with a non-login session
			// failure.
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(config.getTimeout());
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM52C00100", e, sendErrorMail, v);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			disconnect();
			return r;
		}

		try {
			// change directory if necessary
			if (config.getSftp_directory() != null && !config.getSftp_directory().isEmpty()) {
				log.debug("connect(...) - changing directory to '"+config.getSftp_directory()+"'");
				// cd makes the configured directory the base for the relative names used by put,
				// rename, rm, ls and get.
				channel.cd(config.getSftp_directory());
			}
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM52C00300", e, sendErrorMail, v);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			disconnect(); // directory is not usable
			return r;
		}

		// null is the success signal that both handlers test for.
		return null;
	}

	private void disconnect() {
		log.debug("disconnect() - disconnecting from '"+config.getSftp_host()+"'...");

		try {
			// Each close step has its own try, so a failing channel close never skips stopping the
			// sessions; failures are only logged.
			if (channel != null && channel.isConnected()) {
				channel.exit();
			}
		} catch (Exception e) {
			log.warn("disconnect() - "+getRequestHandler()+", closing channel failed");
		}
		try {
			stopSessions();
		} catch (Exception e) {
			log.warn("disconnect() - "+getRequestHandler()+", disconnecting failed");
		}
	}

	@Override
	protected Response handleUploadRequest(final DynamicValuesUpload v, boolean sendErrorMail, boolean testMode, boolean deleteUploadedTestFiles) {
		log.info("handleUploadRequest("+(v == null ? "null" : "fileNames="+v.getFileNames())+", "+sendErrorMail+", "+testMode+", "+deleteUploadedTestFiles+")");
		// A null request is answered before any connection is opened.
		if (v == null) {
			Exception e = new RuntimeException("DynamicValuesUpload are null!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00100", e, sendErrorMail);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			return r;
		}

		// Upload passes v into error responses, download passes null.
		Response res = connect(v, sendErrorMail);
		if (res != null) {
			return res;
		}

		String uploadExtension = config.getSftp_uploadExtension();
		String renameExtension = config.getSftp_changeExtension();
		String moveDir = config.getSftp_moveDir();

		final boolean uploadWithExtension = uploadExtension != null && !uploadExtension.isEmpty();
		final boolean changeExtensionAfterUpload = renameExtension != null && !renameExtension.isEmpty();
		final boolean moveDirAfterUpload = moveDir != null && !moveDir.isEmpty();

		try {
			// Test mode without file names succeeds without uploading anything; the finally still
			// disconnects.
			if (testMode &&
					(v.getFileNames() == null || v.getFileNames().isEmpty())) {
				return new Response(getRequestHandler());
			}

			try {
				final List<TempFileHandler.TempFile> tempFiles = v.getTempFiles(testMode);
				for (TempFileHandler.TempFile tf : tempFiles) {
					log.debug("handleUploadRequest(...) - uploading file '"+tf+"'");

					String uploadFileName = tf.getName();
					try (InputStream is = new FileInputStream(tf.getFile())) {

						// Example: name "a.xml", upload extension ".tmp", change extension
						// ".done", move dir "out": put writes "a.xml.tmp", and the rename below
						// makes it "out/a.xml.done".
						if (uploadWithExtension) {
							uploadFileName += uploadExtension;
							log.debug("handleUploadRequest(...) - uploading file with additional extension '"+uploadExtension+"'");
						}
						// JSch's put overwrites an existing remote file by default.
						channel.put(is, uploadFileName);

						log.info("handleUploadRequest(...) - file '"+uploadFileName+"' with '"+tf.getFile().length()+"' bytes successfully uploaded to dir '"+(config.getSftp_directory() == null ? "" : config.getSftp_directory())+"'");

						String renameFileName = tf.getName();
						if (changeExtensionAfterUpload) {
							renameFileName += renameExtension;
						}

						try {
							// Move with rename, move keeping the upload name, or rename in place;
							// with neither option set the file keeps its upload name.
							if (moveDirAfterUpload && changeExtensionAfterUpload) {
								log.debug("handleUploadRequest(...) - moving file to '"+moveDir+"/"+renameFileName+"'");
								channel.rename(uploadFileName, moveDir+"/"+renameFileName);
							} else
							if (moveDirAfterUpload) {
								log.debug("handleUploadRequest(...) - moving file to '"+moveDir+"/"+uploadFileName+"'");
								channel.rename(uploadFileName, moveDir+"/"+uploadFileName);
							} else
							if (changeExtensionAfterUpload) {
								log.debug("handleUploadRequest(...) - renaming file to '"+renameFileName+"'");
								channel.rename(uploadFileName, renameFileName);
							}
						} catch (Exception e) {
							// A rename-only failure gets its own code; every case that involves
							// moving gets the other.
							String errorCode;
							if (changeExtensionAfterUpload && !moveDirAfterUpload) {
								errorCode = "COM52C00410";
							} else {
								errorCode = "COM52C00411";
							}

							Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, errorCode, e, sendErrorMail, v);
							log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
							// The finally disconnects again; that is harmless because disconnect
							// only closes what is still connected.
							disconnect();
							return r;
						}

						if (testMode && deleteUploadedTestFiles) {
							// The final name is removed: with the example above, "out/a.xml.done".
							String fileToRemove = changeExtensionAfterUpload ? renameFileName : uploadFileName;
							log.debug("handleUploadRequest(...) - deleting test file '"+fileToRemove+"'");

							channel.rm(moveDirAfterUpload ? moveDir+"/"+fileToRemove : fileToRemove);

							log.debug("handleUploadRequest(...) - test file '"+fileToRemove+"' successfully deleted");
						}
					}
				}
			} catch (Exception e) {
				// Any other failure, including reading the temp file or deleting a test file, ends
				// the loop; files already uploaded stay on the server.
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM52C00400", e, sendErrorMail, v);
				log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
				return r;
			}
		} finally {
			disconnect();
		}

		return new Response(getRequestHandler());
	}

	@Override
	protected Response handleDownloadRequest(final DynamicValuesDownload v, boolean sendErrorMail, boolean testMode) {
		log.info("handleDownloadRequest("
				+(v == null ? "null" : ("destinationDirString="+v.getDestinationDirString()+", getFileListWithoutDownload="+v.isGetFileListWithoutDownload()+", fileNames="+v.getFileNames()+", fileNameRegexes="+v.getFileNameRegexes()))
				+", "+sendErrorMail+", "+testMode+")");

		if (v == null) {
			Exception e = new RuntimeException("DynamicValuesDownload are null!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00200", e, sendErrorMail);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			return r;
		}

		Response res = connect(null, sendErrorMail);
		if (res != null) {
			return res;
		}
		final List<String> downloadedFiles = new ArrayList<>();
		final List<String> downloadedFilesRemoteNames = new ArrayList<>();

		try {
			File destinationDir = null;
			// An explicit destination is used as given; otherwise the configured download
			// directory is written into v before resolving it.
			if (v.getDestinationDirString() != null && !v.getDestinationDirString().isBlank()) {
				destinationDir = v.getDestinationDir(true);
			} else {
				v.setDestinationDirString(config.getSftp_downloadDir());
				destinationDir = v.getDestinationDir(false);
			}

			// Nothing is stored for list-only requests or when files are to be deleted without
			// download.
			final boolean storeFiles = !v.isGetFileListWithoutDownload() && (v.getDeleteAction() != DELETE_ACTION.WITHOUT_DOWNLOAD);
			final boolean searchFilesWithName = v.getFileNames() != null && !v.getFileNames().isEmpty();
			final boolean searchFilesWithRegex = v.getFileNameRegexes() != null && !v.getFileNameRegexes().isEmpty();
			final List<String> filesToDownload = new ArrayList<>();

			List<ChannelSftp.LsEntry> ls = null;
			// Lists the directory chosen by cd in connect.
			try {
				ls = channel.ls(".");
			} catch (SftpException e) {
				// A failed listing is tolerated only when exact names were requested; those names
				// are then used as given, unchecked, and missing ones are skipped later when get
				// reports no such file.
				if (!searchFilesWithName) {
					throw e;
				}
				// listing failed, so just try to get the files by their names
				log.info("handleDownloadRequest(...) - failed to list files, server replied: "+e.id+" "+e.getMessage());
				for (String f : v.getFileNames()) {
					filesToDownload.add(f);
				}
			}

			if (ls != null) {
				for (ChannelSftp.LsEntry entry : ls) {
					String fileName = entry.getFilename();
					// Directories and the dot entries are never downloaded.
					if (fileName.equals(".") || fileName.equals("..") || entry.getAttrs().isDir()) {
						continue;
					}

					boolean fileAdded = false;

					if (searchFilesWithName) {
						for (String f : v.getFileNames()) {
							// Names match case-insensitively, but the server's spelling is what
							// gets downloaded.
							if (fileName.equalsIgnoreCase(f)) {
								// The name is equal
								log.trace("handleDownloadRequest(...) - file name match '"+f+"' adding to download list: "+fileName+" /// "+entry.getLongname());
								filesToDownload.add(fileName);
								fileAdded = true;
								break;
							}
						}

						if (fileAdded) {
							continue;
						}
					}

					if (searchFilesWithRegex) {
						for (String r : v.getFileNameRegexes()) {
							// String.matches needs the whole name to match the regex, not just
							// part of it.
							if (fileName.matches(r)) {
								// The name matches the regex
								log.trace("handleDownloadRequest(...) - file name regex match '"+r+"' adding to download list: "+fileName+" /// "+entry.getLongname());
								filesToDownload.add(fileName);
								fileAdded = true;
								break;
							}
						}

						if (fileAdded) {
							continue;
						}
					}

					// Without names or regexes every plain file in the directory is taken.
					if (!searchFilesWithName && !searchFilesWithRegex) {
						log.trace("handleDownloadRequest(...) - file found, adding to download list: "+fileName+" /// "+entry.getLongname());
						filesToDownload.add(fileName);
					} else
					if (!fileAdded) {
						// skip file
						log.trace("handleDownloadRequest(...) - file '"+fileName+"' skipped, no match found with file names and/or regexes");
					}
				}
			}

			// In test mode or list-only requests the remote names themselves are reported; no
			// local file is written.
			if (testMode || !storeFiles) {
				downloadedFiles.addAll(filesToDownload);
				downloadedFilesRemoteNames.addAll(filesToDownload);
			} else {
				for (String fn : filesToDownload) {

					File file = new File(destinationDir, fn);
					// Rejects names that resolve outside the destination, such as "../x".
					if (!isInsideDir(destinationDir, file)) {
						log.warn("handleDownloadRequest(...) - skipping file '"+fn+"', target path is outside of the destination directory");
						continue;
					}
					log.debug("handleDownloadRequest(...) - start downloading file to: "+file);

					InputStream remoteStream;
					try {
						remoteStream = channel.get(fn);
					} catch (SftpException e) {
						// Only a missing file is skipped; any other SFTP error aborts the request
						// through the outer catch.
						if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
							throw e;
						}
						log.warn("handleDownloadRequest(...) - failed to download file '"+fn+"', file does not exist");
						continue;
					}

					// try-with-resources closes both the remote stream and the local file, even
					// when transfer throws.
					try (InputStream is = remoteStream;
							FileOutputStream fos = new FileOutputStream(file)) {
						log.debug("handleDownloadRequest(...) - begin download: file="+fn);
						long transferred = transfer(is, fos);
						log.info("handleDownloadRequest(...) - download finished: file='"+fn+"', size="+transferred);
						// The reported path is relative to the root from getHvs32RootPath; the
						// remote name is kept separately for deletion.
						downloadedFiles.add(FileAndPathHelper.relativize(v.getHvs32RootPath(), file).getPath());
						downloadedFilesRemoteNames.add(fn);
					}
				}
			}

			// AFTER_DOWNLOAD deletes only files really stored outside test mode; WITHOUT_DOWNLOAD
			// deletes every matched file, even in test mode.
			if ((v.getDeleteAction() == DELETE_ACTION.AFTER_DOWNLOAD && storeFiles && !testMode) ||
				(v.getDeleteAction() == DELETE_ACTION.WITHOUT_DOWNLOAD)) {
				log.info("handleDownloadRequest(...) - deleting files on server, delete action is set to: "+v.getDeleteAction());

				for (String f : downloadedFilesRemoteNames) {
					try {
						log.debug("handleDownloadRequest(...) - deleting file from server: '"+f+"'");
						channel.rm(f);
					} catch (SftpException e) {
						// A failed delete is not an error; it is only logged.
						log.debug("handleDownloadRequest(...) - failed to delete file from server: '"+f+"'", e);
						if (v.getDeleteAction() == DELETE_ACTION.WITHOUT_DOWNLOAD) {
							// With WITHOUT_DOWNLOAD nothing is stored, so downloadedFiles holds
							// the same remote names and remove(f) finds the entry.
							downloadedFiles.remove(f); // we remove the 'pseudo' download path from list
						}
					}
				}
			}

		} catch (Throwable t) {
			// Catches Throwable, so Errors also become a COM52C00500 response; v is not passed
			// here.
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM52C00500", t, sendErrorMail);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
			return r;
		} finally {
			disconnect();
		}

		return new DownloadFileResponse(getRequestHandler(), downloadedFiles);
	}

	@Override
	protected Response handleSendMessageRequest(DynamicValuesSendMessage v, boolean sendErrorMail, boolean testMode) {
		log.info("handleSendMessageRequest("+(v == null ? "null" : "fileNames="+v.getFileNames())+", "+sendErrorMail+", "+testMode+")");

		// Always rejected; status 3 instead of the 4 used for the other failures.
		Exception e = new UnsupportedOperationException("Not supported!");
		Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM52C99999", e, sendErrorMail);
		log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
		return r;
	}

	/**
	 * Answers the library's login questions from the config: the password for password and
	 * keyboard-interactive prompts, the passphrase for the private key. Host key questions are
	 * declined; host key checking is off.
	 */
	private class LoginUserInfo implements UserInfo, UIKeyboardInteractive {

		private final String password;
		private final String passphrase;

		LoginUserInfo(String password, String passphrase) {
			this.password = password;
			this.passphrase = passphrase;
		}

		@Override
		public String getPassphrase() {
			return passphrase;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassword(String message) {
			// Answering true makes JSch ask getPassword; without a password it gives up this
			// prompt.
			return password != null;
		}

		@Override
		public boolean promptPassphrase(String message) {
			// Same rule for the private key passphrase.
			return passphrase != null;
		}

		@Override
		public boolean promptYesNo(String message) {
			// Declines every yes/no question from JSch.
			return false;
		}

		@Override
		public void showMessage(String message) {
			log.info("showMessage(...) - "+message);
		}

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
			log.debug("promptKeyboardInteractive(...) - "+prompt.length+" prompt(s) from '"+destination+"'");
			// Without a password, null cancels keyboard-interactive and JSch moves on to the next
			// method.
			if (password == null) {
				return null; // cancels keyboard-interactive
			}
			// Every prompt gets the same password; two prompts are both answered with it.
			String[] answers = new String[prompt.length];
			for (int i = 0; i < prompt.length; i++) {
				answers[i] = password;
			}
			return answers;
		}
	}

}

/*
 * Uploads files to an FTP, FTPS or FTPES server for the communication module framework, and
 * answers download and send-message requests with an error response. init reads the transfer type,
 * passive mode and security setting from the FTP config. It may add a TLS socket factory and a
 * proxy connector built from a named proxy config, then stores the configured client in a field.
 * handleUploadRequest reuses that client: it connects, logs in, changes to the target directory,
 * uploads each temp file, renames or moves it, may delete test uploads, and disconnects. init must
 * run before any upload request, because the client is created only there.
 */
package de.bririvan.com_manager.bo.modules.ftp;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPConnector;
import it.sauronsoftware.ftp4j.connectors.FTPProxyConnector;
import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;
import it.sauronsoftware.ftp4j.connectors.SOCKS4Connector;
import it.sauronsoftware.ftp4j.connectors.SOCKS5Connector;

import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class FTPModule_garbage extends AbstractCommunicationModule {

	/**
	 * Kept with its concrete type so the FTP-specific getters can be reached; the same object is
	 * also handed to the superclass.
	 */
	private final FTPModuleConfig config;

	/**
	 * Created by init and reused by every upload request, each of which connects it and then
	 * disconnects it.
	 */
	private FTPClient client;

	public FTPModule_garbage(RequestHandler requestHandler, FTPModuleConfig cfg) throws RemoteException {
		super(requestHandler, cfg);
		config = cfg;
	}

	/**
	 * Builds an SSL context with default key and trust managers and returns its socket factory. It
	 * returns null when the context cannot be obtained or initialized, and the caller then leaves
	 * the client's own factory in place.
	 */
	private SSLSocketFactory getSSLSocketFactory() {
		log.trace("getSSLSocketFactory()");
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("SSL");
			// default trust managers verify the server certificate
			sslContext.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			log.error("getSSLSocketFactory() - failed to initialize ssl context", e);
		}
		if (sslContext != null) {
			return sslContext.getSocketFactory();
		}
		return null;
	}

	/**
	 * Turns the configured proxy id into an ftp4j connector. It returns null, meaning a direct
	 * connection, when no id is set, the id is "<NONE>", the proxy config cannot be read, the type
	 * is DIRECT or NONE, the host is empty, or the type is not recognised.
	 */
	private FTPConnector getFTPConnector() {
		log.trace("getFTPConnector()");
		String proxyId = config.getProxyId();
		if (proxyId == null || proxyId.isEmpty() || proxyId.equals("<NONE>"))
			return null;
		Properties p = new Properties();
		long modTime;
		try {
			// Fills p from the stored proxy config and returns its modification time, which seeds
			// the ProxyConfig.
			modTime = COMConfigManager.getProxyConfig(proxyId, p);
		} catch (IOException ex) {
			log.error("getFTPConnector() - could not load proxy! No proxy is used!", ex);
			return null;
		}
		ProxyConfig cfg = new ProxyConfig(modTime);
		cfg.loadFromProperties(p);

		String proxyString = cfg.getProxy_type();
		if (proxyString.equalsIgnoreCase("DIRECT") || proxyString.equalsIgnoreCase("NONE")) {
			log.trace("getFTPConnector() - using direct connection");
			return null;
		}

		String proxyHost = cfg.getProxy_host();
		int proxyPort = cfg.getProxy_port();
		String proxyUsername = cfg.getProxy_user();
		String proxyPassword = cfg.getProxy_password();

		if (cfg.getProxy_host() == null || cfg.getProxy_host().isEmpty()) {
			log.error("getFTPConnector() - proxy host is not defined! No proxy is used!");
			return null;
		}

		// An out-of-range port does not disable the proxy: a port of 0 or 70000, for example,
		// becomes 21 and the proxy is still used.
		if (proxyPort <= 0 || proxyPort > 65535) {
			proxyPort = 21;
			log.error("getFTPConnector() - Error while parsing proxy port! Using proxy port 21!");
		}

		// HTTP and HTTP_TUNNEL select the same tunnel connector; credentials are passed only when
		// a user name is set, which is also the rule for the other connector types.
		if (proxyString.equalsIgnoreCase("HTTP") || proxyString.equalsIgnoreCase("HTTP_TUNNEL")) {
			log.trace("getFTPConnector() - using HTTP tunnel connector");
			if (proxyUsername == null || proxyUsername.isEmpty())
				return new HTTPTunnelConnector(proxyHost, proxyPort);
			return new HTTPTunnelConnector(proxyHost, proxyPort, proxyUsername, proxyPassword);
		}

		if (proxyString.equalsIgnoreCase("FTP") || proxyString.equalsIgnoreCase("SITE") || proxyString.equalsIgnoreCase("OPEN")) {
			log.trace("getFTPConnector() - using FTP proxy connector");
			FTPProxyConnector c;
			if (proxyUsername == null || proxyUsername.isEmpty())
				c = new FTPProxyConnector(proxyHost, proxyPort);
			else
				c = new FTPProxyConnector(proxyHost, proxyPort, proxyUsername, proxyPassword);
			// Any style other than OPEN, including SITE or an unknown value, selects the SITE
			// command style.
			String proxyStyleString = cfg.getProxy_style();
			if (proxyStyleString.equalsIgnoreCase("OPEN")) {
				c.setStyle(FTPProxyConnector.STYLE_OPEN_COMMAND);
			} else {
				c.setStyle(FTPProxyConnector.STYLE_SITE_COMMAND);
			}
			return c;
		}

		if (proxyString.equalsIgnoreCase("SOCKS4") || proxyString.equalsIgnoreCase("SOCKS4A")) {
			log.trace("getFTPConnector() - using SOCKS4/A connector");
			if (proxyUsername == null || proxyUsername.isEmpty())
				return new SOCKS4Connector(proxyHost, proxyPort);
			// The SOCKS4 connector takes only a user name, so the configured password is not
			// passed on.
			return new SOCKS4Connector(proxyHost, proxyPort, proxyUsername);
		}

		if (proxyString.equalsIgnoreCase("SOCKS5")) {
			log.trace("getFTPConnector() - using SOCKS5 connector");
			if (proxyUsername == null || proxyUsername.isEmpty())
				return new SOCKS5Connector(proxyHost, proxyPort);
			return new SOCKS5Connector(proxyHost, proxyPort, proxyUsername, proxyPassword);
		}

		log.warn("getFTPConnector() - no valid connector found for \"" + proxyString + "\"! No proxy is used!");
		return null;
	}

	@Override
	public void init(boolean sendErrorMail) throws Exception {
		log.trace("init(" + sendErrorMail + ")");

		// Any transfer mode other than AUTO or TEXT falls back to binary. In the same way, active
		// mode is used unless the connection mode is PASSIVE, and plain FTP is used unless
		// security is FTPS or FTPES.
		int transferMode = FTPClient.TYPE_BINARY;
		if (config.getFtp_transferMode().equalsIgnoreCase("AUTO")) {
			transferMode = FTPClient.TYPE_AUTO;
		} else if (config.getFtp_transferMode().equalsIgnoreCase("TEXT")) {
			transferMode = FTPClient.TYPE_TEXTUAL;
		}

		boolean connectionModePassive = config.getFtp_connectionMode().equalsIgnoreCase("PASSIVE");

		int security = FTPClient.SECURITY_FTP;
		if (config.getFtp_security().equalsIgnoreCase("FTPS")) {
			security = FTPClient.SECURITY_FTPS;
		} else if (config.getFtp_security().equalsIgnoreCase("FTPES")) {
			security = FTPClient.SECURITY_FTPES;
		}

		client = new FTPClient();

		// True only for FTPS and FTPES. The socket factory, security and connector must all be set
		// before connect, which happens later in the upload request.
		if (security > FTPClient.SECURITY_FTP) {
			SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
			if (sslSocketFactory != null)
				client.setSSLSocketFactory(sslSocketFactory);
			client.setSecurity(security);
		}
		// A null connector leaves the client's default connector in place.
		FTPConnector connector = getFTPConnector();
		if (connector != null)
			client.setConnector(connector);
		client.setType(transferMode);
		client.setPassive(connectionModePassive);
	}

	@Override
	protected Response handleUploadRequest(DynamicValuesUpload v, boolean sendErrorMail, boolean testMode, boolean deleteUploadedTestFiles) {
		// Sets a JVM-wide system property on every upload call, so any other code in the same
		// process that reads it is affected too.
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

		log.info("handleUploadRequest(" + ((v == null) ? "null" : "fileNames=" + v.getFileNames()) + ", " + sendErrorMail + ", " + testMode + ", " + deleteUploadedTestFiles + ")");

		// A null request gets an error response before any network activity.
		if (v == null) {
			Exception e = new RuntimeException("DynamicValuesUpload are null!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00100",
					e, sendErrorMail);
			log.error(r.getErrorTextEN(), e);
			return r;
		}

		// ====================
		// *** CONNECT ***
		// ====================
		try {
			// A port outside 1..65535 is logged, and the host is then contacted on the client's
			// default port.
			if (config.getFtp_port() > 0 && config.getFtp_port() <= 65535) {
				log.debug("handleUploadRequest(...) - connection to host '" + config.getFtp_host() + "' and port '" + config.getFtp_port() + "'");
				client.connect(config.getFtp_host(), config.getFtp_port());
			} else {
				log.error("handleUploadRequest(...) - invalid ftp port! Connection to host '" + config.getFtp_host() + "' without specific port");
				client.connect(config.getFtp_host());
			}
		} catch (Exception e) {
			// Unlike the later failures, this path returns without calling disconnect.
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00100", e,
					sendErrorMail, v);
			log.error(r.getErrorTextEN(), e);
			return r;
		}

		// ====================
		// *** LOGIN ***
		// ====================
		try {
			// The account variant is used only when both user and account are set. With no user at
			// all, no login command is sent.
			if (config.getFtp_user() != null && config.getFtp_account() != null) {
				log.debug("handleUploadRequest(...) - login with user '" + config.getFtp_user() + "' and ftp account '" + config.getFtp_account() + "'");
				client.login(config.getFtp_user(), config.getFtp_password(), config.getFtp_account());
			} else if(config.getFtp_user() != null) {
				log.debug("handleUploadRequest(...) - login with user '" + config.getFtp_user() + "'");
				client.login(config.getFtp_user(), config.getFtp_password());
			}
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00200", e, sendErrorMail, v);
			log.error(r.getErrorTextEN(), e);
			disconnect();
			return r;
		}

		// =============================
		// *** ChANGE ROOT DIRECTORY ***
		// =============================
		try {
			log.debug("handleUploadRequest(...) - changing directory to '" + config.getFtp_directory() + "'");
			// A null or empty directory keeps the server's initial working directory, and later
			// uploads, renames and moves are relative to it.
			if (config.getFtp_directory() != null && !config.getFtp_directory().isEmpty())
				client.changeDirectory(config.getFtp_directory());
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00300", e, sendErrorMail, v);
			log.error(r.getErrorTextEN(), e);
			disconnect();
			return r;
		}

		String uploadExtension = config.getFtp_uploadExtension();
		String renameExtension = config.getFtp_changeExtension();
		String moveDir = config.getFtp_moveDir();
		// Example with file a.txt, upload extension .tmp, change extension .done and moveDir out:
		// the file is uploaded as a.txt.tmp and renamed to out/a.txt.done. With moveDir alone it
		// becomes out/a.txt.tmp, and with the change extension alone it becomes a.txt.done.
		boolean uploadWithExtension = uploadExtension != null && !uploadExtension.isEmpty();
		boolean changeExtensionAfterUpload = renameExtension != null && !renameExtension.isEmpty();
		boolean moveDirAfterUpload = moveDir != null && !moveDir.isEmpty();

		try {
			// In test mode with no file names, the loop is skipped entirely and a success response
			// is still returned.
			if (testMode && (v.getFileNames() == null || v.getFileNames().isEmpty())) {
				// ignore testmodus, when no files uploaded
			} else {
				List<TempFileHandler.TempFile> tempFiles = v.getTempFiles(testMode);
				for (TempFileHandler.TempFile tf : tempFiles) {
					// ====================
					// *** UPLOAD ***
					// ====================
					log.debug("handleUploadRequest(...) - uploading file '" + tf + "'");
					// Reset from the temp file name on each pass, so the upload extension is
					// appended once per file.
					String uploadFileName = tf.getName();
					log.debug("handleUploadRequest(...) - uploading file '" + tf + "'");
					try (FileInputStream fis = new FileInputStream(tf.getFile());) {
						if (uploadWithExtension) {
							uploadFileName += uploadExtension;
							log.debug("handleUploadRequest(...) - uploading file with additional extension '" + uploadExtension + "'");
						}
						// The zero positions send each file from its first byte, and a fresh
						// listener logs the progress of this transfer.
						client.upload(uploadFileName, fis, 0, 0, new FTPTransferListener());
						log.info("handleUploadRequest(...) - file '" + uploadFileName + "' with '" + tf.getFile().length() + "' bytes successfully uploaded to dir '"
								+ ((config.getFtp_directory() == null) ? "" : config.getFtp_directory()) + "'");
					}
					log.debug("handleUploadRequest(...) - file '" + tf + "' successfully uploaded");

					// Built from the original name, so the final name drops the upload extension
					// rather than adding the new extension to it.
					String renameFileName = tf.getName();
					if (changeExtensionAfterUpload) {
						renameFileName += renameExtension;
					}

					// ====================
					// *** RENAME FILE ***
					// ====================
					try {
						if (moveDirAfterUpload && changeExtensionAfterUpload) {
							log.debug("handleUploadRequest(...) - moving file to '" + (moveDir + "/" + renameFileName) + "'");
							client.rename(uploadFileName, moveDir + "/" + renameFileName);
						} else if (moveDirAfterUpload) {
							log.debug("handleUploadRequest(...) - moving file to '" + (moveDir + "/" + uploadFileName) + "'");
							client.rename(uploadFileName, moveDir + "/" + uploadFileName);
						} else if (changeExtensionAfterUpload) {
							log.debug("handleUploadRequest(...) - renaming file to '" + renameFileName + "'");
							client.rename(uploadFileName, renameFileName);
						}
					} catch (Exception e) {
						// COM51C00410 marks a failure of a plain rename; any failure that involves
						// the move directory gets COM51C00411.
						String errorCode = (changeExtensionAfterUpload && !moveDirAfterUpload) ? "COM51C00410"
								: "COM51C00411";
						Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, errorCode, e, sendErrorMail, v);
						log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
						disconnect();
						return r;
					}

					// ========================
					// *** DELETE TEST FILE ***
					// ========================
					if (testMode && deleteUploadedTestFiles) {
						// The delete targets the file's final name: the renamed name if the
						// extension was changed, otherwise the uploaded name, looked up inside
						// moveDir when the file was moved.
						String fileToRemove = changeExtensionAfterUpload ? renameFileName : uploadFileName;
						log.debug("handleUploadRequest(...) - deleting test file '" + fileToRemove + "'");
						// The directory is saved first so the session returns to the upload
						// directory before the next file is uploaded and renamed.
						String workDir = moveDirAfterUpload ? client.currentDirectory() : null;
						if (moveDirAfterUpload) {
							client.changeDirectory(moveDir); // File is moved, change directory to moved file
						}
						client.deleteFile(fileToRemove);
						if (moveDirAfterUpload) {
							client.changeDirectory(workDir);
						}
						log.debug("handleUploadRequest(...) - test file '" + fileToRemove + "' successfully deleted");
					}
				}
			}
		} catch (Exception e) {
			// Upload, delete and directory errors end up here; the finally block disconnects on
			// every exit from this try.
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00400", e, sendErrorMail,
					v);
			log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		} finally {
			disconnect();
		}
		// A response that carries only the request handler signals success.
		return new Response(getRequestHandler());
	}

	/**
	 * Tries a disconnect that sends QUIT first, then closes the connection without it. A failure
	 * of either attempt is only logged, so callers never receive an exception from here.
	 */
	private void disconnect() {
		log.debug("disconnect() - disconnecting from '" + config.getFtp_host() + "'...");
		try {
			client.disconnect(true);
		} catch (Exception e) {
			log.warn("disconnect() - disconnecting with sending quit command failed");
			try {
				client.disconnect(false);
			} catch (Exception e2) {
				log.warn("disconnect() - disconnecting without sending quit command also failed");
			}
		}
	}

	@Override
	protected Response handleDownloadRequest(DynamicValuesDownload v, boolean sendErrorMail, boolean testMode) {
		log.info("handleDownloadRequest(" + ((v == null) ? "null" : "destinationDirString=" + v.getDestinationDirString()) + ", " + sendErrorMail + ", " + testMode + ")");

		// This module has no download support, so every call yields a COM51C99999 error response.
		Exception e = new UnsupportedOperationException("Not supported yet!");
		Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM51C99999", e, sendErrorMail);
		log.error(r.getErrorTextEN(), e);
		return r;
	}

	@Override
	protected Response handleSendMessageRequest(DynamicValuesSendMessage v, boolean sendErrorMail, boolean testMode) {
		log.info("handleSendMessageRequest(" + ((v == null) ? "null" : "fileNames=" + v.getFileNames()) + ", " + sendErrorMail + ", " + testMode + ")");

		// Sending messages is likewise rejected with the same COM51C99999 error response on every
		// call.
		Exception e = new UnsupportedOperationException("Not supported!");
		Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM51C99999", e, sendErrorMail);
		log.error(r.getErrorTextEN(), e);
		return r;
	}
}

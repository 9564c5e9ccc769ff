/*
 * Dispatches upload, download, send-message and test requests to a communication module built from
 * the given configuration, and turns failures in building or initializing that module into error
 * Responses. Transfer requests carry an AbstractModuleConfig and go through createModule, which
 * has factories for FTP, SFTP, O365CC, SMTP, PLD and HTTP configs. Send-message requests carry an
 * AbstractServerConfig and go through createModule4sendMessage, which handles SMTP and O365CC
 * only. Each public handler runs in the same order: log, build the module, call init, then
 * delegate to the module's matching method. A fresh module is built per call, and the singleton
 * holds no per-request state.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleFactory;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleFactory;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCModuleConfig;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCModuleFactory;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCServerConfig;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleConfig;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleFactory;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleFactory;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleFactory;
import de.bririvan.com_manager.bo.modules.smtp.SMTPServerConfig;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationModuleManager {

	private final static Logger LOG = LogManager
			.getLogger(LoggerClassHolder.LOGGER_PREFIX + CommunicationModuleManager.class.getName());

	/**
	 * Initialization-on-demand holder: the JVM initializes this nested class once, on the first
	 * getInstance call, so exactly one manager is created even when the first calls are
	 * concurrent.
	 */
	private static final class CommunicationModuleManagerHolder {
		static final CommunicationModuleManager INSTANCE = new CommunicationModuleManager();
	}

	private CommunicationModuleManager() {
	}

	public static CommunicationModuleManager getInstance() {
		return CommunicationModuleManagerHolder.INSTANCE;
	}

	/**
	 * Builds a module for sending messages, with a new factory on each call. Only SMTPServerConfig
	 * and O365CCServerConfig are handled. Any other type, or a null cfg (instanceof is false for
	 * null), yields null, which callers report as "Couldn't create module!".
	 */
	private AbstractCommunicationModule createModule4sendMessage(RequestHandler requestHandler,
			AbstractServerConfig cfg) throws Exception {
		LOG.trace("createModule4sendMessage(" + requestHandler + ", " + (cfg == null ? "null"
				: "class=" + cfg.getClass() + " & serverType=" + cfg.getServerType()) + ")");

		AbstractCommunicationModule o = null;

		if (cfg instanceof SMTPServerConfig) {

			SMTPModuleFactory f = new SMTPModuleFactory();
			o = f.create(requestHandler, (SMTPServerConfig) cfg);
		} else if (cfg instanceof O365CCServerConfig) {

			O365CCModuleFactory f = new O365CCModuleFactory();
			o = f.create(requestHandler, (O365CCServerConfig) cfg);
		}

		return o;
	}

	/**
	 * Builds a transfer module from the concrete config type. The first matching instanceof branch
	 * wins, so a config class that extends another listed class is routed by whichever check comes
	 * first. Unknown types and a null cfg return null rather than throwing.
	 */
	private AbstractCommunicationModule createModule(RequestHandler requestHandler, AbstractModuleConfig cfg)
			throws Exception {

		LOG.trace("createModule(" + requestHandler + ", " + (cfg == null ? "null"
				: "class=" + cfg.getClass() + " & moduleType=" + cfg.getModuleType()) + ")");

		AbstractCommunicationModule o = null;

		if (cfg instanceof FTPModuleConfig) {
			FTPModuleFactory f = new FTPModuleFactory();
			o = f.create(requestHandler, (FTPModuleConfig) cfg);
		} else if (cfg instanceof SFTPModuleConfig) {
			SFTPModuleFactory f = new SFTPModuleFactory();
			o = f.create(requestHandler, (SFTPModuleConfig) cfg);
		} else if (cfg instanceof O365CCModuleConfig) {
			// cfg is passed with its declared type, so the create overload used here must accept
			// AbstractModuleConfig or a supertype.
			o = new O365CCModuleFactory().create(requestHandler, cfg);
		} else if (cfg instanceof SMTPModuleConfig) {
			SMTPModuleFactory f = new SMTPModuleFactory();
			o = f.create(requestHandler, (SMTPModuleConfig) cfg);
		} else if (cfg instanceof PLDModuleConfig) {
			PLDModuleFactory f = new PLDModuleFactory();
			o = f.create(requestHandler, (PLDModuleConfig) cfg);
		} else if (cfg instanceof HTTPModuleConfig) {
			HTTPModuleFactory f = new HTTPModuleFactory();
			o = f.create(requestHandler, (HTTPModuleConfig) cfg);
		}

		return o;
	}

	/**
	 * Handles an upload in four stages, each with its own error code: a null-value check
	 * (COM21C00100), module creation (COM50C01100), a null module (COM50C01150) and init
	 * (COM50C01200). Except for the first check, the failure responses also receive v. Only
	 * exceptions from creation and init are caught here; whatever o.handleUploadRequest returns or
	 * throws goes straight to the caller.
	 */
	public Response handleUploadRequest(RequestHandler requestHandler, AbstractModuleConfig cfg,
			DynamicValuesUpload v, boolean sendErrorMail) {

		LOG.debug("handleUploadRequest(" + requestHandler + ", "
				+ (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ", "
				+ (v == null ? "null" : "fineNames=String[" + v.getFileNames().size() + "]") + ", " + sendErrorMail
				+ ")");

		AbstractCommunicationModule o = null;

		// Checked before any module is built, so a missing upload payload never triggers factory
		// or init work.
		if (v == null) {
			Exception e = new RuntimeException("DynamicValuesUpload are null!");
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM21C00100", e, sendErrorMail);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		try {
			o = createModule(requestHandler, cfg);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C01100", e, sendErrorMail, v);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if (o != null) {
			try {
				// init has to run before the request is delegated, and a failed init ends the call
				// with an error response.
				o.init(sendErrorMail);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"COM50C01200", e, sendErrorMail, v);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}

			return o.handleUploadRequest(v, sendErrorMail);
		} else {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C01150", new RuntimeException("Couldn't create module!"), sendErrorMail, v);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN());
			return r;
		}
	}

	/**
	 * Same flow as the upload handler with codes COM50C02xxx. Here the error responses are built
	 * without v, and there is no separate check for a null v.
	 */
	public Response handleDownloadRequest(RequestHandler requestHandler, AbstractModuleConfig cfg,
			DynamicValuesDownload v, boolean sendErrorMail) {

		LOG.debug("handleDownloadRequest(" + requestHandler + ", "
				+ (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ", "
				+ (v == null ? "null" : "destinationDirString=" + v.getDestinationDirString()) + ", " + sendErrorMail
				+ ")");

		AbstractCommunicationModule o = null;

		try {
			o = createModule(requestHandler, cfg);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C02100", e, sendErrorMail);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if (o != null) {
			try {
				o.init(sendErrorMail);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"COM50C02200", e, sendErrorMail);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}

			return o.handleDownloadRequest(v, sendErrorMail);
		} else {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C02150", new RuntimeException("Couldn't create module!"), sendErrorMail);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN());
			return r;
		}
	}

	/**
	 * Send-message version of the flow. Modules come from createModule4sendMessage, so the config
	 * must be an SMTP or O365CC server config. A null v is rejected first with COM21C00300.
	 */
	public Response handleSendMessageRequest(RequestHandler requestHandler, AbstractServerConfig cfg,
			DynamicValuesSendMessage v, boolean sendErrorMail) {
		LOG.debug("handleSendMessageRequest(" + requestHandler + ", "
				+ (cfg == null ? "null" : "serverType=" + cfg.getServerType()) + ", "
				+ (v == null ? "null" : "messageSubject=" + v.getMessageSubject()) + ", " + sendErrorMail + ")");

		if (v == null) {
			Exception e = new RuntimeException("DynamicValuesSendMessage are null!");
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM21C00300", e, sendErrorMail);
			LOG.error(r.getStatusCode() + " - " + r.getErrorTextEN(), e);
			return r;
		}

		AbstractCommunicationModule o = null;

		try {
			o = createModule4sendMessage(requestHandler, cfg);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C03100", e, sendErrorMail, v);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if (o != null) {
			try {
				o.init(sendErrorMail);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"COM50C03200", e, sendErrorMail, v);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}

			return o.handleSendMessageRequest(v, sendErrorMail);
		} else {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C03150", new RuntimeException("Couldn't create module!"), sendErrorMail, v);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN());
			return r;
		}
	}

	/**
	 * Test upload path. Error mail is always off (false is passed throughout). The entry key is
	 * the delete flag and the value is the list of test files. For example, a null testFiles
	 * reaches testUpload as (null, false).
	 */
	public Response handleTestUploadRequest(RequestHandler requestHandler, AbstractModuleConfig cfg,
			Map.Entry<Boolean, List<String>> testFiles) {

		LOG.debug("handleTestUploadRequest(" + requestHandler + ", "
				+ (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ", "
				+ (testFiles == null ? "null"
						: "files[...], files.delete=" + testFiles.getKey())
				+ ")");

		AbstractCommunicationModule o = null;

		try {
			o = createModule(requestHandler, cfg);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C01100", e, false);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if (o != null) {
			try {
				o.init(false);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"COM50C01200", e, false);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}

			// Only IOException is mapped, to the generic UNKNOWN_ERRORCODE. Unchecked exceptions
			// from testUpload propagate to the caller.
			try {
				return o.testUpload((testFiles == null ? null : testFiles.getValue()),
						testFiles == null ? false : testFiles.getKey());
			} catch (IOException e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"UNKNOWN_ERRORCODE", e, false);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
		} else {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C01150", new RuntimeException("Couldn't create module!"), false);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN());
			return r;
		}
	}

	/**
	 * Test download path. It reuses the download error codes, disables error mail and maps an
	 * IOException from testDownload to UNKNOWN_ERRORCODE.
	 */
	public Response handleTestDownloadRequest(RequestHandler requestHandler, AbstractModuleConfig cfg) {

		LOG.debug("handleTestDownloadRequest(" + requestHandler + ", "
				+ (cfg == null ? "null" : "moduleType=" + cfg.getModuleType()) + ")");

		AbstractCommunicationModule o = null;

		try {
			o = createModule(requestHandler, cfg);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C02100", e, false);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if (o != null) {
			try {
				o.init(false);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"COM50C02200", e, false);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}

			try {
				return o.testDownload();
			} catch (IOException e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"UNKNOWN_ERRORCODE", e, false);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
		} else {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C02150", new RuntimeException("Couldn't create module!"), false);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN());
			return r;
		}
	}

	/**
	 * Test send path. It reuses the send-message error codes with error mail disabled and
	 * delegates to testSendMessage with the receiver address.
	 */
	public Response handleTestSendMessageRequest(RequestHandler requestHandler, AbstractServerConfig cfg,
			String receiverAddress) {
		LOG.debug("handleSendMessageRequest(" + requestHandler + ", "
				+ (cfg == null ? "null" : "serverType=" + cfg.getServerType()) + ", " + receiverAddress + ")");

		AbstractCommunicationModule o = null;

		try {
			o = createModule4sendMessage(requestHandler, cfg);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C03100", e, false);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if (o != null) {
			try {
				o.init(false);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
						"COM50C03200", e, false);
				LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}

			// cfg cannot be null at this point, because a null cfg makes createModule4sendMessage
			// return null and leads to the else branch.
			return o.testSendMessage(requestHandler, receiverAddress, cfg.getServerType());
		} else {
			Response r = ErrorHandler.createErrorResponse(requestHandler, 4,
					"COM50C03150", new RuntimeException("Couldn't create module!"), false);
			LOG.error(requestHandler + ", " + r.getStatusCode() + " | " + r.getErrorTextEN());
			return r;
		}
	}
}

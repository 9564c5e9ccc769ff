/*
 * Sends email over SMTP for the module framework: upload requests mail the recipients from the
 * module config with the uploaded files attached, send-message requests mail recipients taken from
 * the request values, and download requests are refused. Each send handler checks its inputs, gets
 * a fresh Jakarta Mail session from getSmtpSession, builds a MimeMessage in one of three shapes
 * (HTML alternative plus attachments, plain multipart plus attachments, or plain text), and hands
 * it to Transport.send. Failures come back as Response objects from ErrorHandler, not as thrown
 * exceptions. Problems in CC, BCC or reply-to only swap in a warning Response, and sending
 * continues.
 */
package de.bririvan.com_manager.bo.modules.smtp;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.util.oauth2client.OAuth2ACClient;
import de.bririvan.com_manager.util.oauth2client.OAuthClientAuthorization;
import de.bririvan.com_manager.util.oauth2client.OAuthClientConfig;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class SMTPModule extends AbstractCommunicationModule {

	/**
	 * SMTP host, port, TLS and auth switches and sender identity; both send handlers and the OAuth
	 * authenticator read it.
	 */
	private final SMTPServerConfig serverConfig;
	/**
	 * Recipients, subject and bodies for upload requests only; null when the two-argument
	 * constructor is used. handleUploadRequest may replace its empty text with a single space, and
	 * that change stays for later calls.
	 */
	private final SMTPModuleConfig moduleConfig;
	
	public SMTPModule(RequestHandler request, SMTPModuleConfig moduleConfig, SMTPServerConfig serverConfig) throws RemoteException {
		super(request, moduleConfig);
		this.serverConfig = serverConfig;
		this.moduleConfig = moduleConfig;
	}
	
	/**
	 * Leaves moduleConfig null, so this instance can serve send-message requests, while upload
	 * requests end with error COM53C00100.
	 */
	public SMTPModule(RequestHandler request, SMTPServerConfig smtpServerConfig) throws RemoteException {
		super(request, null);
		this.serverConfig = smtpServerConfig;
		this.moduleConfig = null;
	}

	@Override
	public void init(boolean sendErrorMail) throws Exception {
		log.trace("init(" + sendErrorMail + ")");
		
		if(serverConfig.getSmtp_smtpHost() == null || serverConfig.getSmtp_smtpHost().isEmpty()) {
			throw new IllegalArgumentException("smtp host is empty!");
		}
		
		if(serverConfig.getSmtp_smtpPort() <= 0 || serverConfig.getSmtp_smtpPort() > 65000) {
			throw new IllegalArgumentException("smtp port is invalid!");
		}
		
		if(serverConfig.getSmtp_fromAddress() == null || serverConfig.getSmtp_fromAddress().isEmpty()) {
			throw new IllegalArgumentException("sender mail address is empty!");
		}
	}
	
	/**
	 * Builds a new Session per call from the given config, so config changes take effect on the
	 * next message. Password auth takes precedence: if both the auth flag and the OAuth flag are
	 * true, the OAuth branch is never reached. With neither flag set, no authenticator is
	 * installed.
	 */
	private Session getSmtpSession(final SMTPServerConfig config) throws Exception {
		// The system properties are only defaults here: keys set below override them, and any
		// other mail.* system property is still visible through getProperty.
		final Properties properties = new Properties(System.getProperties());

		properties.setProperty("mail.smtp.host", config.getSmtp_smtpHost());
		properties.setProperty("mail.smtp.port", ""+config.getSmtp_smtpPort());
		// String concatenation turns each boolean into "true" or "false", the text form Jakarta
		// Mail expects in its properties.
		properties.setProperty("mail.smtp.starttls.enable", ""+config.isSmtp_tlsEnabled());
		properties.setProperty("mail.smtp.starttls.required", ""+config.isSmtp_tlsRequired());
		properties.setProperty("mail.smtp.ssl.enable", ""+config.isSmtp_ssl());

		final Authenticator authenticator;
		if(config.isSmtp_smtpAuth()) {

			properties.setProperty("mail.smtp.auth", "true");
			
			// Jakarta Mail calls this when the server asks for credentials during Transport.send,
			// so the user and password are read from config at that moment.
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(config.getSmtp_smtpUser(),
							config.getSmtp_smtpPassword());
				}
			};
			
		} else if(config.isSmtp_smtpOAuth_AC()) {
			properties.setProperty("mail.smtp.auth", "true");
			// Restricting the mechanisms to XOAUTH2 makes the provider send the returned access
			// token as an OAuth bearer credential instead of trying other login methods.
			properties.setProperty("mail.smtp.auth.mechanisms","XOAUTH2");
			properties.setProperty("mail.smtp.auth.xoauth2.disable", "false");
			properties.setProperty("mail.smtp.auth", "true");
			
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// The id is used only to label the error message below.
					final Long id = serverConfig.getSmtp_smtpOAuth_AC_id();
					
					try {
						// OAuth client settings are read from config/<serverId>.oauth
						final String serverId = serverConfig.getServerId();
						// Resolved against the process working directory and read again each time
						// credentials are requested, so editing the file affects the next
						// connection without a restart.
						final File f = new File("config", serverId+".oauth");
						if(!f.exists()) {
							throw new RuntimeException("No OAuth config found for server "+serverId);
						}
						final Properties p = new Properties();
						try (FileInputStream in = new FileInputStream(f)) {
							p.load(in);
						}
						final OAuthClientConfig oacc = new OAuthClientConfig(serverId);
						oacc.loadFromProperties(p);
						
						// A null result means no token could be obtained. Otherwise the token is
						// handed to the mail provider in the password slot, paired with the user
						// name from the OAuth file.
						final OAuthClientAuthorization oaca = OAuth2ACClient.getAccessToken(oacc);
						if(oaca != null) {
							
							return new PasswordAuthentication(oacc.getUserName(), oaca.getAccesstoken());
						} else {
							// This exception is thrown inside the try, so the catch below wraps it
							// again. The caller then sees the generic message, with this one as
							// its cause.
							throw new RuntimeException("Unable to get access token for oauth2 client "+id);
						}
						
					} catch (IOException | SQLException | RuntimeException e) {
						// Callers only get a RuntimeException out of getPasswordAuthentication, so
						// IO, SQL and token failures all surface from Transport.send as one
						// wrapped error.
						throw new RuntimeException("Unable to get access token for oauth2 client",e);
					}
				}
			};
			
		} else {
			authenticator = null;
		}

		// Session.getInstance returns a new session instead of the shared default one, so each
		// message's properties and authenticator stay separate.
		final Session session = Session.getInstance(properties, authenticator);
		
		return session;
	}
	
	/**
	 * Adds one file to the given multipart as its own body part. Callers pass the outer mixed
	 * multipart, so attachments sit beside the text and never inside the alternative part.
	 */
	private void attachFile(Multipart mp, TempFileHandler.TempFile tf) throws Exception {
		final MimeBodyPart mbp = new MimeBodyPart();
		// The fixed octet-stream type skips content-type detection from the file extension, so
		// every attachment is declared as raw binary whatever its contents.
		mbp.setDataHandler(new DataHandler(new FileDataSource(tf.getFile()) {
			@Override
			public String getContentType() {
				return "application/octet-stream";
			}
		}));
        // The recipient sees the temp file's logical name, not the on-disk temp file name.
        mbp.setFileName(tf.getName());
        mp.addBodyPart(mbp);
	}
	
	@Override
	protected Response handleUploadRequest(DynamicValuesUpload v, boolean sendErrorMail, boolean testMode, boolean deleteUploadedTestFiles) {
		log.info("handleUploadRequest(" + (v == null ? "null" : "fileNames="+v.getFileNames())
				+ ", " + sendErrorMail + ", " + testMode + ")");
		
		if(v == null) {
			Exception e = new RuntimeException("DynamicValuesUpload are null!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00100", e, sendErrorMail);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		if(moduleConfig == null) {
			Exception e = new IllegalArgumentException("module config is null!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00100", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if(moduleConfig.getMail_toAddress() == null || moduleConfig.getMail_toAddress().isEmpty()) {
			Exception e = new IllegalArgumentException("receiver address is empty!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00101", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if(moduleConfig.getMail_Subject() == null || moduleConfig.getMail_Subject().isEmpty()) {
			Exception e = new IllegalArgumentException("subject is empty!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00102", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		// A body that is null or empty is replaced by one space, so the plain part always has
		// text. This writes into the shared moduleConfig, not a local copy.
		if(moduleConfig.getMail_text() == null || moduleConfig.getMail_text().isEmpty()) {
			moduleConfig.setMail_text(" ");
		}

		final MimeMessage msg;
		try {
			// Building the session only sets properties, so host or credential errors show up
			// later at Transport.send, under COM53C00300.
			Session session = getSmtpSession(serverConfig);
			msg = new MimeMessage(session);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00105", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		try {
			// With a display name the From header carries name and address. Otherwise the raw
			// address string is parsed as-is.
			if(serverConfig.getSmtp_fromName() != null && !serverConfig.getSmtp_fromName().isEmpty()) {
				msg.setFrom(new InternetAddress(serverConfig.getSmtp_fromAddress(), serverConfig.getSmtp_fromName()));
			} else {
				msg.setFrom(serverConfig.getSmtp_fromAddress());
			}
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00130", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		try {
			// The String overload parses the value as a comma-separated list, so one config value
			// can name several TO recipients. Semicolons are not converted on this path.
			msg.setRecipients(Message.RecipientType.TO, moduleConfig.getMail_toAddress());
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00131", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		// Starts as the success Response. Each failing CC, BCC or reply-to step below replaces it
		// with a warning, so only the last warning survives, and a send failure overwrites any of
		// them.
		Response response = new Response(getRequestHandler());
		
		try {
			if(moduleConfig.getMail_ccMailAddress() != null && !moduleConfig.getMail_ccMailAddress().isEmpty()) {
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(moduleConfig.getMail_ccMailAddress()));
			}
		} catch (Exception e) {
			// Severity 2 here, against 4 for the aborting steps: the message is still sent without
			// the CC header, and the caller gets this warning Response.
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00132", e, sendErrorMail, v);
			log.warn(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}

		try {
			if(moduleConfig.getMail_bccMailAddress() != null && !moduleConfig.getMail_bccMailAddress().isEmpty()) {
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(moduleConfig.getMail_bccMailAddress()));
			}
		} catch (Exception e) {
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00133", e, sendErrorMail, v);
			log.warn(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}
		
		try {
			if(moduleConfig.getMail_replyMailAddress() != null && !moduleConfig.getMail_replyMailAddress().isEmpty()) {
				msg.setReplyTo(InternetAddress.parse(moduleConfig.getMail_replyMailAddress()));
			}
		} catch (Exception e) {
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00134", e, sendErrorMail, v);
			log.warn(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}
		
		try {
			msg.setSubject(moduleConfig.getMail_Subject());
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53W00135", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		// HTML present: the outer multipart has the default mixed subtype. Its first part wraps an
		// alternative multipart holding plain text then HTML, and attachments follow as further
		// mixed parts.
		if(moduleConfig.getMail_HTMLText() != null && !moduleConfig.getMail_HTMLText().isEmpty()) {
			
			log.debug("handleUploadRequest(...) - building html email");
			
			final MimeMultipart mp = new MimeMultipart();
			final MimeMultipart mpa = new MimeMultipart();
			
			try {
				// The subtype must be set before the multipart is wrapped into a body part, so
				// that part carries multipart/alternative.
				mpa.setSubType("alternative");
				
				final MimeBodyPart mbp = new MimeBodyPart();
				mbp.setContent(mpa);
				mp.addBodyPart(mbp);

				final MimeBodyPart mbp1 = new MimeBodyPart();
				// The plain part goes first because MIME alternative parts run from least to most
				// preferred, so clients that render HTML show the next part.
				mbp1.setText(moduleConfig.getMail_text(), "UTF-8", "plain");
				mpa.addBodyPart(mbp1);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00111", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				final MimeBodyPart mbp = new MimeBodyPart();
				mbp.setText(moduleConfig.getMail_HTMLText(), "UTF-8", "html");
				mpa.addBodyPart(mbp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00110", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				// Attachments are added only outside test mode and only when the request asks for
				// files. A test-mode HTML message is still sent, just without attachments.
				if(!testMode && v.sendFile()) {
					final List<TempFileHandler.TempFile> tempFiles = v.getTempFiles(testMode);
					for(final TempFileHandler.TempFile tf : tempFiles) {
						log.debug("handleUploadRequest(...) - attaching file '"+tf+"'");
						attachFile(mp, tf);
						log.info("handleUploadRequest(...) - file '"+tf+"' successfully attached");
					}
				}
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00120", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				msg.setContent(mp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00112", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
		} else if(v.sendFile()) {
			
			log.debug("handleUploadRequest(...) - building multipart email");
			
			final MimeMultipart mp = new MimeMultipart();
			try {
				final MimeBodyPart mbp = new MimeBodyPart();
				// The single-argument setText leaves the charset to Jakarta Mail, whereas the HTML
				// branch forces UTF-8 for both bodies.
				mbp.setText(moduleConfig.getMail_text());
				mp.addBodyPart(mbp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00111", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				// In test mode this branch still sends a multipart message with only the text
				// part, so a test run exercises the SMTP path without mailing file contents.
				if(!testMode) {
					final List<TempFileHandler.TempFile> tempFiles = v.getTempFiles(testMode);
					for(final TempFileHandler.TempFile tf : tempFiles) {
						log.debug("handleUploadRequest(...) - attaching file '"+tf.getFile()+"' with name '"+tf+"'");
						attachFile(mp, tf);
						log.info("handleUploadRequest(...) - file '"+tf+"' successfully attached");
					}
				}
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00120", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				// setContent replaces any earlier body, so the multipart must be fully built,
				// attachments included, before this call.
				msg.setContent(mp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00112", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
		} else {
			
			// Neither HTML nor files: the whole body is one text/plain part.
			log.debug("handleUploadRequest(...) - building simple email");
			
			try {
				msg.setText(moduleConfig.getMail_text());
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00111", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
		}

		try {
			log.debug("handleUploadRequest(...) - sending mail with host '"+serverConfig.getSmtp_smtpHost()+"'");
			// Connects using the session attached to msg, so the properties and authenticator from
			// getSmtpSession apply here, and OAuth token retrieval happens during this call.
			Transport.send(msg);
			log.info("handleUploadRequest(...) - mail to '"+moduleConfig.getMail_toAddress()+"' successfully sent");
		} catch (Exception e) {
			// A send failure replaces any earlier CC, BCC or reply-to warning, so the caller sees
			// only this severity-4 error.
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00300", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}

		return response;
	}

	@Override
	protected Response handleDownloadRequest(DynamicValuesDownload v, boolean sendErrorMail, boolean testMode) {
		
		log.info("handleDownloadRequest(" + (v == null ? "null" :  "destinationDirString="+v.getDestinationDirString())
					+ ", " + sendErrorMail + ", " + testMode + ")");
		
		Exception e = new UnsupportedOperationException("Not supported!");
		Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM53C99999", e, sendErrorMail);
		log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
		return r;
	}
	
	@Override
	protected Response handleSendMessageRequest(DynamicValuesSendMessage v, boolean sendErrorMail, boolean testMode) {
		log.info("handleSendMessageRequest(" + (v == null ? "null" :  "fileNames="+v.getFileNames()) + ", " + sendErrorMail + ", " + testMode + ")");
		
		if(v == null) {
			Exception e = new IllegalArgumentException("values null!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00200", e, sendErrorMail);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		// Recipients, subject and bodies exist only on the SMTP subclass, so any other value type
		// is rejected before the cast below.
		if(!(v instanceof DynamicValuesSendMessageSMTP)) {
			Exception e = new IllegalArgumentException("values not instanceof DynamicValuesSendMessageSMTP!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00201", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		final DynamicValuesSendMessageSMTP values = (DynamicValuesSendMessageSMTP)v;
		
		if(values.getMessageReceiver() == null || values.getMessageReceiver().isEmpty()) {
			Exception e = new IllegalArgumentException("receiver address is empty!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00202", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		if(values.getMessageSubject() == null || values.getMessageSubject().isEmpty()) {
			Exception e = new IllegalArgumentException("subject is empty!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00203", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		// Unlike the upload path, an empty body is an error here, so the HTML-only case cannot
		// reach the send step.
		if(values.getMessageText() == null || values.getMessageText().isEmpty()) {
			Exception e = new IllegalArgumentException("mail text is empty!");
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00204", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		final MimeMessage msg;
		try {
			Session session = getSmtpSession(serverConfig);
			msg = new MimeMessage(session);
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00205", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}

		try {
			if(serverConfig.getSmtp_fromName() != null && !serverConfig.getSmtp_fromName().isEmpty()) {
				msg.setFrom(new InternetAddress(serverConfig.getSmtp_fromAddress(), serverConfig.getSmtp_fromName()));
			} else {
				msg.setFrom(serverConfig.getSmtp_fromAddress());
			}
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00230", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		try {
			// Semicolons become commas before parsing, so two addresses joined by ';' yield two TO
			// recipients, the same as if they were comma-separated.
			msg.setRecipients(Message.RecipientType.TO, values.getMessageReceiver().replaceAll(";", ","));
		} catch (Exception e) {
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00231", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		// Same overwrite rule as in the upload handler: the last failing optional header decides
		// which warning is returned, unless sending fails.
		Response response = new Response(getRequestHandler());
		
		try {
			if(values.getMessageReceiverCC() != null && !values.getMessageReceiverCC().isEmpty()) {
				// The CC, BCC and reply-to values get the same ';' to ',' conversion as TO before
				// InternetAddress.parse splits them.
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(values.getMessageReceiverCC().replaceAll(";", ",")));
			}
		} catch (Exception e) {
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00232", e, sendErrorMail, v);
			log.warn(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}

		try {
			if(values.getMessageReceiverBCC() != null && !values.getMessageReceiverBCC().isEmpty()) {
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(values.getMessageReceiverBCC().replaceAll(";", ",")));
			}
		} catch (Exception e) {
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00233", e, sendErrorMail, v);
			log.warn(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}
		
		try {
			if(values.getMessageReplyReceiver() != null && !values.getMessageReplyReceiver().isEmpty()) {
				msg.setReplyTo(InternetAddress.parse(values.getMessageReplyReceiver().replaceAll(";", ",")));
			}
		} catch (Exception e) {
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00234", e, sendErrorMail, v);
			log.warn(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}
		
		try {
			msg.setSubject(values.getMessageSubject());
		} catch (Exception e) {
			// The code text has a W marker, but this path aborts with severity 4 like the other
			// mandatory steps.
			Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53W00235", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
			return r;
		}
		
		if(values.getMessageTextHTML() != null && !values.getMessageTextHTML().isEmpty()) {
			
			log.debug("handleSendMessageRequest(...) - building html email");
			
			final MimeMultipart mp = new MimeMultipart();
			final MimeMultipart mpa = new MimeMultipart();
			
			try {
				mpa.setSubType("alternative");
				
				final MimeBodyPart mbp = new MimeBodyPart();
				mbp.setContent(mpa);
				mp.addBodyPart(mbp);

				final MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.setText(values.getMessageText(), "UTF-8", "plain");
				mpa.addBodyPart(mbp1);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00211", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				final MimeBodyPart mbp = new MimeBodyPart();
				mbp.setText(values.getMessageTextHTML(), "UTF-8", "html");
				mpa.addBodyPart(mbp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00210", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				// Checks v.sendFile() on the base type, as the upload handler does, so attachments
				// follow the same test-mode rule there.
				if(!testMode && v.sendFile()) {
					final List<TempFileHandler.TempFile> tempFiles = v.getTempFiles(testMode);
					for(final TempFileHandler.TempFile tf : tempFiles) {
						log.debug("handleSendMessageRequest(...) - attaching file '"+tf.getFile()+"' with name '"+tf+"'");
						attachFile(mp, tf);
						log.info("handleSendMessageRequest(...) - file '"+tf+"' successfully attached");
					}
				}
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00220", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				msg.setContent(mp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00212", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
		} else if(v.sendFile()) {
			
			log.debug("handleSendMessageRequest(...) - building multipart email");
			
			final MimeMultipart mp = new MimeMultipart();
			try {
				final MimeBodyPart mbp = new MimeBodyPart();
				mbp.setText(values.getMessageText());
				mp.addBodyPart(mbp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00211", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				// Test mode keeps the multipart shape but skips the files, matching the upload
				// handler.
				if(!testMode) {
					final List<TempFileHandler.TempFile> tempFiles = v.getTempFiles(testMode);
					for(final TempFileHandler.TempFile tf : tempFiles) {
						log.debug("handleSendMessageRequest(...) - attaching file '"+tf.getFile()+"' with name '"+tf+"'");
						attachFile(mp, tf);
						log.info("handleSendMessageRequest(...) - file '"+tf+"' successfully attached");
					}
				}
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00220", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
			try {
				msg.setContent(mp);
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00212", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
			
		} else {
			
			log.debug("handleSendMessageRequest(...) - building simple email");
			
			try {
				msg.setText(values.getMessageText());
			} catch (Exception e) {
				Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00211", e, sendErrorMail, v);
				log.error(getRequestHandler()+ ", "+r.getStatusCode() + " | " + r.getErrorTextEN(), e);
				return r;
			}
		}

		try {
			log.debug("handleSendMessageRequest(...) - sending mail with host '"+serverConfig.getSmtp_smtpHost()+"'");
			// Only reached when every mandatory step succeeded. Credentials and TLS settings are
			// applied during this connection.
			Transport.send(msg);
			log.info("handleSendMessageRequest(...) - mail to '"+values.getMessageReceiver()+"' successfully sent");
		} catch (Exception e) {
			response = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00400", e, sendErrorMail, v);
			log.error(getRequestHandler()+ ", "+response.getStatusCode() + " | " + response.getErrorTextEN(), e);
		}

		// Either the success Response, the last optional-header warning, or the send error.
		return response;
	}

}

/*
 * Sends error and license notification mails, either over SMTP with Jakarta Mail or through
 * Microsoft Graph with an Azure client-secret credential, depending on a configured mode. Before
 * each send, sendMail and sendLicenseMail reload the configuration from
 * config/errorhandler.properties through init(), which checks the fields the chosen mode needs and
 * throws if one is missing. Both methods catch that and return false. sendMail builds a plain-text
 * body and an HTML body, each holding a German block, an English block and the exception's cause
 * chain, and then sendNotification dispatches to sendMailSMTP or sendMailO365. Both delivery paths
 * can attach temporary files up to a size limit. One shared instance comes from getInstance, while
 * the static sendTestMail builds its own instance from the given Properties.
 */
package de.bririvan.com_manager.util.errorhandler;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.sendmail.SendMailPostRequestBody;

import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.hsc_gateway.util.HSCLogManager;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class which is responsible for sending of mails.
 */
public class Mailer
{
	/** The Log4j Logger */
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + Mailer.class.getName());

	/**
	 * Pattern is hour:minute:second.millis followed by day.month.year. It is used for the
	 * Error-Date lines of both message bodies, and one static formatter serves every instance.
	 */
	private static final SimpleDateFormat TIMESTAMP_SDF = new SimpleDateFormat("HH:mm:ss.SSS dd.MM.yyyy");
	
	/**
	 * Supplies the error-handler logger used by sendLicenseMail, which logs through it instead of
	 * the Log4j LOG field.
	 */
	private final HSCLogManager logManager = new HSCLogManager(getClass());


	/**
	 * Returns the Mailer-instance.
	 * 
	 * @return the mailer-instance.
	 */
	public static Mailer getInstance()
	{		
		// HOLDER is initialized by the JVM on the first call here, so the singleton is created
		// lazily and only once.
		return HOLDER.INSTANCE;
	}


	/**
	 * Lets a caller check a configuration before using it. The constructor validates the
	 * Properties and throws on missing or invalid fields, and only then is the test mail sent
	 * through that throwaway instance.
	 */
	public static void sendTestMail(Properties mailConfiguration) throws Throwable
	{
		// The instance method does not call init() again, so the mail uses exactly the
		// configuration passed in here.
		new Mailer(mailConfiguration).sendTestMail();
	}


	/**
	 * Private constructor, the default way to create the
	 * Mailer (using singleton-pattern).
	 */
	private Mailer()
	{
		// A configuration error here must not prevent the singleton from being created. It is only
		// logged, and every later send reloads and revalidates anyway.
		try
		{
			init();
		}
		catch(Throwable e)
		{
			LOG.error("Mailer() - " + e.getMessage(), e);
		}
	}


	/**
	 * Private constructor, the test-way to create the
	 * Mailer.
	 */
	private Mailer(Properties mailConfiguration) throws Throwable
	{
		// Unlike the default constructor, validation errors propagate to the caller of the static
		// sendTestMail.
		init(mailConfiguration);
	}


	/**
	 * Field initializers run before the constructor body, so this object already exists when
	 * either constructor calls init, even though it is declared below them.
	 */
	private final MailerConfig mailConfig = new MailerConfig();

	
	/**
	 * Initialize the mail client. 
	 * 
	 * @throws Throwable
	 **/
	private void init() throws Throwable
	{
		// The file is read relative to the process working directory, from a subfolder named
		// config.
		LOG.debug("init() - loading configuration");
		Properties p = new Properties();
		// try-with-resources closes the stream even when load fails.
		try (FileInputStream in = new FileInputStream(new File("config", "errorhandler.properties")))
		{
			p.load(in);
		}
		catch(Exception e)
		{
			// Any failure, including a missing file, is only logged, so init(p) below still runs
			// with an empty Properties object.
			LOG.warn("init() - could not load \"errorhandler.properties\"!", e);
		}
		
		init(p);
	}
	
	
	/**
	 * Initialize the mail client with the given Properties-object. 
	 * 
	 * @param config
	 * @throws AddressException
	 * @throws UnsupportedEncodingException
	 **/
	private final void init(Properties config) throws AddressException, UnsupportedEncodingException
	{
		// Validation follows the load, so the checks below see the freshly loaded values. When
		// sending is switched off, nothing is checked.
		mailConfig.loadFromProperties(config);
		if(!mailConfig.isSendMail())
		{
			LOG.info("init(...) - mail delivery not active, error emails will not be sent");
			return;
		}
		
		String mode = mailConfig.getMode();
		// The mode is compared case-insensitively, so "smtp" and "SMTP" both select this branch. A
		// mode matching neither branch passes validation, and sendNotification rejects it later.
		if (mode.equalsIgnoreCase("SMTP"))
		{
			LOG.info("init(...) - error mail delivery is active via SMTP");
			
			if(mailConfig.getMail_smtpHost() == null || mailConfig.getMail_smtpHost().isEmpty())
				throw new IllegalArgumentException("smtp host is empty!");
			// Accepts ports from 1 to 65000 inclusive. A value of 0, a negative value or anything
			// above 65000 is rejected.
			if(mailConfig.getMail_smtpPort() <= 0 || mailConfig.getMail_smtpPort() > 65000)
				throw new IllegalArgumentException("smtp port is invalid!");
			if(mailConfig.getMail_fromAddress() == null || mailConfig.getMail_fromAddress().isEmpty())
				throw new IllegalArgumentException("sender mail address is empty!");
			if(mailConfig.getToAddress() == null || mailConfig.getToAddress().isEmpty())
				throw new IllegalArgumentException("receiver address is empty!");
			if(mailConfig.getMailSubject() == null || mailConfig.getMailSubject().isEmpty())
				throw new IllegalArgumentException("subject is empty!");
		}
		else if (mode.equalsIgnoreCase("O365"))
		{
			LOG.info("init(...) - error mail delivery is active via O365");
			
			// Office 365 mode needs the Azure app-registration values and the Graph scope, in
			// addition to sender, receiver and subject. SMTP host and port are not checked in this
			// branch.
			if(mailConfig.getClientId() == null || mailConfig.getClientId().isEmpty())
				throw new IllegalArgumentException("client id is empty!");
			if(mailConfig.getClientSecret() == null || mailConfig.getClientSecret().isEmpty())
				throw new IllegalArgumentException("client secret is empty!");
			if(mailConfig.getTenantId() == null || mailConfig.getTenantId().isEmpty())
				throw new IllegalArgumentException("tenant id is empty!");
			if(mailConfig.getGraphUrl() == null || mailConfig.getGraphUrl().isEmpty())
				throw new IllegalArgumentException("Graph URL is empty!");
			if(mailConfig.getScope() == null || mailConfig.getScope().isEmpty())
				throw new IllegalArgumentException("scope is empty!");
			if(mailConfig.getMail_fromAddress() == null || mailConfig.getMail_fromAddress().isEmpty())
				throw new IllegalArgumentException("sender mail address is empty!");
			if(mailConfig.getToAddress() == null || mailConfig.getToAddress().isEmpty())
				throw new IllegalArgumentException("receiver address is empty!");
			if(mailConfig.getMailSubject() == null || mailConfig.getMailSubject().isEmpty())
				throw new IllegalArgumentException("subject is empty!");
		}
	}


	/**
	 * Returns true if an error occuring Exception
	 * should be forwarded per mail.
	 *
	 * @return true if an error occuring Exception should
	 *   be forwarded per mail.
	 */
	public boolean isSendMail()
	{
		// Reflects the configuration from the most recent init call, which reloads on every
		// sendMail or sendLicenseMail.
		return mailConfig.isSendMail();
	}


	/**
	 * Sends an error-mail with the given text.<br>
	 *
	 * @param text a description of the error.
	 * @param prio high priority if true
	 */
	public boolean sendLicenseMail(String text, String subject, StringBuilder errorMsgBuilder, boolean prio)
	{
		logManager.getErrorHandlerLogger().debug("sendLicenseMail(" + subject + " - " + text + ")");
		
		try
		{
			// Reloads and revalidates the configuration, so edits to the properties file take
			// effect without a restart. An invalid configuration throws into the catch below.
			init();
			
			if(!mailConfig.isSendMail())
			{
				// The caller's builder, when given, collects the reason for a false result. Here
				// it gets the disabled notice, and in the catch block it gets the exception
				// message.
				if(errorMsgBuilder != null)
					errorMsgBuilder.append("error mail notification is not active!");
				return false;
			}
			
			// Builds a text-only MimeMessage with no attachments from the SMTP settings, whatever
			// the configured mode is, and marks it high priority when prio is true.
			MimeMessage email = createEmail(text, null, null, subject, prio);
			
			if(email == null)
				return false;
			
			try
			{
				// The rethrow lands in the outer catch, which records the message and returns
				// false.
				Transport.send(email);
			}
			catch(MessagingException e)
			{
				// catch if email delivery failed and throw again
				throw e;
			}
			logManager.getErrorHandlerLogger().info("sendLicenseMail(...) - mail was successfully sent");
			return true;
		}
		catch(Throwable t)
		{
			// Every failure, whether from configuration, message building or delivery, ends here,
			// so this method never throws.
			if(errorMsgBuilder != null)
				errorMsgBuilder.append(t.getLocalizedMessage());
			logManager.getErrorHandlerLogger().error("sendLicenseMail(...) - failed to send license error-mail", t);
			return false;
		}
	}
	
	
	/**
	 * Sends out a test mail containing an exception.
	 * 
	 * @throws Throwable
	 */
	public void sendTestMail() throws Throwable
	{
		LOG.debug("sendTestMail()");

		final String statusCode = "COM99C99999";
		final String errorTextDE = "TEST FEHLER!";
		final String errorTextEN = "TEST ERROR!";
		Exception error = new Exception("THIS IS JUST A TEST EXCEPTION!");
		
		// Uses the configuration loaded by the constructor. A disabled configuration makes this a
		// silent no-op.
		if(mailConfig.isSendMail())
		{
			// Text and HTML bodies are built from the same fixed test values. The empty files
			// string leaves out the affected-files section, and the unknown module id stands in
			// for the request handler.
			String mailTxt = createMsgText(RequestHandler.UNKNOWN_MODULE_ID, "COM99C99999", "TEST FEHLER!", "TEST ERROR!", "", error);
			String mailHtmlTxt = createHtmlMsgText(RequestHandler.UNKNOWN_MODULE_ID, "COM99C99999", "TEST FEHLER!", "TEST ERROR!", "", error);
			// The result and any exception pass straight to the caller, unlike sendMail, which
			// swallows them.
			sendNotification(mailTxt, mailHtmlTxt, null, RequestHandler.UNKNOWN_MODULE_ID);
		}
	}
	

	/**
	 * Sends an error-mail with the given exception and message text.<br>
	 *
	 * @param requestHandler the request handler which is affected.
	 * @param statusCode the HSC-Error-Code.
	 * @param errorTextDE the German description of the error.
	 * @param errorTextEN the English description of the error.
	 * @param error the Exception which is responsible for the error.
	 * @param tempFileHandler a list of all files which might have to be attached
	 *   to the E-Mail.
	 * 
	 * @return true if the E-Mail could successfully be sent, false otherwise
	 */
	public boolean sendMail(RequestHandler requestHandler, String statusCode, String errorTextDE, String errorTextEN, Throwable error, TempFileHandler tempFileHandler)
	{
		// The debug line shows only the attachment count, not the file names.
		LOG.debug("sendMail(" + requestHandler + ", " + statusCode + ", " + errorTextDE + ", " + errorTextEN + ", " + ((error==null)?"null":error.getMessage()) + ", " + ((tempFileHandler == null) ? "null" : "files[" + tempFileHandler.getFileNames().size() + "]") + ")");
		try
		{
			// Reloads the configuration on each call. An invalid configuration throws and is
			// turned into false by the catch below.
			init();
			//do noting if email was not supposed to be send
			if(!mailConfig.isSendMail())
				return false;
			
			// Arrays.toString gives a bracketed, comma-separated list; for example, names a.txt
			// and b.txt become "[a.txt, b.txt]". Without a handler the string is empty, and both
			// bodies then leave out the affected-files section.
			String filesString = (tempFileHandler == null)?"":Arrays.toString(tempFileHandler.getFileNames().toArray(new String[0]));
			String mailTxt = createMsgText(requestHandler, statusCode, errorTextDE, errorTextEN, filesString, error);
			String mailHtmlTxt = createHtmlMsgText(requestHandler, statusCode, errorTextDE, errorTextEN, filesString, error);
			// Returns false only when an SMTP message could not be built. Delivery errors throw
			// and are caught below.
			return sendNotification(mailTxt, mailHtmlTxt, tempFileHandler, requestHandler);
		}
		catch(Throwable t)
		{
			// Any failure, including an unknown mode, is logged with the handler and reported as
			// false instead of being thrown.
			LOG.error("sendMail(...) - " + requestHandler + ", failed to send error-mail", t);
			return false;
		}
	}


	/**
	 * German block, then a horizontal rule, then the English block. The stack trace's CRLF and tab
	 * characters are turned into <br> and &ensp; so its layout survives in HTML.
	 */
	private String createHtmlMsgText(RequestHandler requestHandler, String statusCode,	String errorTextDE, 
			String errorTextEN, String filesString, Throwable error) throws IOException
	{
		// Both language blocks repeat the handler id, code and date, each with its own call to new
		// Date. Semicolons in filesString become line breaks, and the regex replacements turn the
		// stack trace's CRLF into <br> and tabs into &ensp;.
		String msgText = "Sehr geehrte Damen und Herren,"
			+ "<br><br>"
			+ "es ist ein Fehler im Acme - HVS32 Communication Manager aufgetreten.<br>"
			+ "Dies ist eine automatisch erzeugte E-Mail, bitte antworten Sie nicht darauf.<br>"
			+ "<br>"
			+ "Eine Liste aller Fehlercodes und Fehlerbehebungen finden Sie unter<br>"
			+ "<a href=\"https://wiki.acme-labels.example/index.php?title=HVS32_Communication_Manager#Troubleshooting\">https://wiki.acme-labels.example/index.php?title=HVS32_Communication_Manager#Troubleshooting</a>"
			+ "<br>"
			+ "<br>"
			+ "Sollten Sie Hilfe von einem Mitarbeiter der Acme Labels GmbH ben&ouml;tigen, kontaktieren Sie uns bitte unter <b>+49 (0) 00 00 / 00 0 00 0</b> oder <b>support@acme-labels.example</b>"
			+ "<br>"
			+ "<br>"
			+ "<br>"
			+ ((requestHandler == null)?"":"<b>Handler-ID: " + requestHandler.getId() + "</b><br>")
			+ "<b>Error-Code: " + statusCode + "</b>"
			+ "<br>"
			+ "<b>Error-Text DE: " + errorTextDE + "</b>"
			+ "<br>"
			+ "<b>Error-Date: " + TIMESTAMP_SDF.format(new Date()) + "</b>"
			+ "<br>"
			+ ((filesString == null || filesString.isEmpty())?"":"<b>Betroffene Datei(en):</b><br>" + filesString.replace(";", "<br>") + "<br>")
			+ "<b>Exception:</b><br>" + getErrorText(error).replaceAll("\r\n", "<br>").replaceAll("\t", "&ensp;")
			+ "<br><br><hr><br>"
			+ "<br>"
			+ "Dear customer,"
			+ "<br><br>"
			+ "an error has occured at the Acme - HVS32 Communication Manager.<br>"
			+ "This is an automatic created mail, so please don't reply.<br>"
			+ "<br>"
			+ "You can find a list of all error-codes and troubleshooting at <a href=\"https://wiki.acme-labels.example/index.php?title=HVS32_Communication_Manager#Troubleshooting\">https://wiki.acme-labels.example/index.php?title=HVS32_Communication_Manager#Troubleshooting</a>"
			+ "<br>"
			+ "<br>"
			+ "If you need help from the support-team of the Acme Labels GmbH, please contact us via <b>+49 (0) 00 00 / 00 0 00 0</b> or <b>support@acme-labels.example</b>"
			+ "<br>"
			+ "<br>"
			+ "<br>"
			+ ((requestHandler == null)?"":"<b>Handler-ID: " + requestHandler.getId() + "</b><br>")
			+ "<b>Error-Code: " + statusCode + "</b>"
			+ "<br>"
			+ "<b>Error-Text EN: " + errorTextEN + "</b>"
			+ "<br>"
			+ "<b>Error-Date: " + TIMESTAMP_SDF.format(new Date()) + "</b>"
			+ "<br>"
			+ ((filesString == null || filesString.isEmpty())?"":"<b>Affected file(s):</b><br>" + filesString.replace(";", "<br>") + "<br>")
			+ "<b>Exception:</b><br>" + getErrorText(error).replaceAll("\r\n", "<br>").replaceAll("\t", "&ensp;");

		// The caller passes the same parameters to createMsgText, so the HTML and text parts carry
		// the same facts.
		return msgText;
	}


	/**
	 * Builds the plain-text counterpart of createHtmlMsgText, with CRLF line endings, a dashed
	 * line between the German and English blocks, and semicolons in filesString turned into line
	 * breaks.
	 */
	private String createMsgText(RequestHandler requestHandler, String statusCode, String errorTextDE,
			String errorTextEN, String filesString, Throwable error) throws IOException
	{
		String msgText = "Sehr geehrte Damen und Herren,"
			+ "\r\n\r\n"
			+ "es ist ein Fehler im Acme - HVS32 Communication Manager aufgetreten.\r\n"
			+ "Dies ist eine automatisch erzeugte E-Mail, bitte antworten Sie nicht darauf.\r\n"
			+ "\r\n"
			+ "Eine Liste aller Fehlercodes und Fehlerbehebungen finden Sie unter\r\n"
			+ "https://wiki.acme-labels.example/index.php?title=HVS32_Communication_Manager#Troubleshooting\r\n"
			+ "\r\n"
			+ "Sollten Sie Hilfe von einem Mitarbeiter der Acme Labels GmbH ben\u00f6tigen, kontaktieren Sie uns bitte unter +49 (0) 00 00 / 00 0 00 0 oder support@acme-labels.example"
			+ "\r\n"
			+ "\r\n"
			+ "\r\n"
			+ ((requestHandler == null)?"":"Handler-ID: " + requestHandler.getId() + "\r\n")
			+ "Error-Code: " + statusCode
			+ "\r\n"
			+ "Error-Text DE: " + errorTextDE
			+ "\r\n"
			+ "Error-Datum: " + TIMESTAMP_SDF.format(new Date())
			+ "\r\n"
			+ ((filesString == null || filesString.isEmpty())?"":"Betroffene Datei(en):\r\n" + filesString.replace(";", "\r\n") + "\r\n")
			+ "Exception:\r\n" + getErrorText(error)

			+ "\r\n\r\n-----------------------------------\r\n\r\n"

			+ "Dear customer,"
			+ "\r\n\r\n"
			+ "an error has occured at the Acme - HVS32 Communication Manager.\r\n"
			+ "This is an automatic created mail, so please don't reply.\r\n"
			+ "\r\n"
			+ "You can find a list of all error-codes and troubleshooting at https://wiki.acme-labels.example/index.php?title=HVS32_Communication_Manager#Troubleshooting\r\n"
			+ "\r\n"
			+ "If you need help from the support-team of the Acme Labels GmbH, please contact us via +49 (0) 00 00 / 00 0 00 0 or support@acme-labels.example"
			+ "\r\n"
			+ "\r\n"
			+ "\r\n"
			+ ((requestHandler == null)?"":"Handler-ID: " + requestHandler.getId() + "\r\n")
			+ "Error-Code: " + statusCode
			+ "\r\n"
			+ "Error-Text EN: " + errorTextEN
			+ "\r\n"
			+ "Error-Date: " + TIMESTAMP_SDF.format(new Date())
			+ "\r\n"
			+ ((filesString == null || filesString.isEmpty())?"":"Affected file(s):\r\n" + filesString.replace(";", "\r\n") + "\r\n")
			+ "Exception:\r\n" + getErrorText(error);

		// The text is used as the plain alternative, or as the only body when there is no HTML.
		return msgText;
	}


	/**
	 * Generate a string containing all error and cause messages
	 * with there stacktrace.
	 * 
	 * @param error
	 * @return
	 */
	private String getErrorText(Throwable error)
	{
		// A null error gives an empty string, so the bodies still end with an "Exception:" heading
		// followed by nothing.
		if (error == null)
			return "";

		Throwable t = error;
		// Starts with the throwable's toString, which is its class name plus message, and follows
		// it with one tab-indented "at" line per stack frame.
		String trace = t.toString() + "\r\n";
		for (StackTraceElement e : t.getStackTrace())
		     trace += "\t at " + e.toString() + "\r\n";

		// Walks the cause chain until getCause returns null. For an Exception caused by an
		// IOException, the text is the Exception line and its frames, then "Cause by:
		// java.io.IOException: ..." and its frames.
		while (t.getCause() != null)
		{
		      t = t.getCause();
		      trace += "Cause by: " + t.toString() + "\r\n";
		      for (StackTraceElement e : t.getStackTrace())
		    	  trace += "\t at " + e.toString() + "\r\n";
		}

		// Lines end in CRLF and frames start with a tab, which the HTML builder depends on when it
		// replaces those characters.
		return trace;
	}


	/**
	 * Sending a notification mail.
	 * @param mailTxt
	 * @param mailHtmlTxt
	 * @param tempFileHandler
	 * @param requestHandler
	 * @return 
	 * @throws Exception
	 */
	private boolean sendNotification(String mailTxt, String mailHtmlTxt, TempFileHandler tempFileHandler, RequestHandler requestHandler) throws Exception
	{
		// The mode is reread from the configuration that init just loaded. The comparisons match
		// those in init, so only the two validated modes get past this point.
		String mode = mailConfig.getMode();
		if (mode.equalsIgnoreCase("SMTP"))
			return sendMailSMTP(mailTxt, mailHtmlTxt, tempFileHandler, requestHandler);
			
		else if(mode.equalsIgnoreCase("O365"))
			return sendMailO365(mailTxt, mailHtmlTxt, tempFileHandler, requestHandler);

		else
			throw new Exception("no valid mode to send mails!");
	}
	
	
	/**
	 * Sending a mail via Microsoft-Office 365 Config
	 * @param mailTxt
	 * @param mailHtmlTxt
	 * @param tempFileHandler
	 * @param requestHandler
	 * @return
	 * @throws Exception
	 */
	private boolean sendMailO365(String mailTxt, String mailHtmlTxt, TempFileHandler tempFileHandler, RequestHandler requestHandler) throws Exception
	{
		LOG.info("sendMailO365(...)");
		
		// Several Graph scopes can be configured in one semicolon-separated value, for example
		// "a;b" becomes the two scopes a and b.
		String[] scopes = this.mailConfig.getScope().split(";");
 
		final String clientId =this.mailConfig.getClientId(); //Client ID (also called Application ID)        
		final String clientSecret = this.mailConfig.getClientSecret(); //Client Secret
		final String tenantId = this.mailConfig.getTenantId(); //Tenant ID
	
		// The credential uses the OAuth client-credentials flow, so the mail is sent with
		// application permissions, not as a signed-in user.
		final ClientSecretCredential credential = new ClientSecretCredentialBuilder().clientId(clientId).tenantId(tenantId).clientSecret(clientSecret).build();
        
		// The Graph client gets its tokens for the given scopes through this credential when a
		// request is made.
		GraphServiceClient graphClient = new GraphServiceClient(credential, scopes);
   
		SendMailPostRequestBody sendMailPostRequestBody = new SendMailPostRequestBody();
		Message msg = new Message();
		
		//from name and address
		Recipient fromRecipient = new Recipient();
		EmailAddress fromAddress = new EmailAddress();
		// The display name is set only when one is configured, so Graph otherwise uses the
		// mailbox's own name.
		fromAddress.setAddress(this.mailConfig.getMail_fromAddress());
		String fromName = this.mailConfig.getMail_fromName();
		if(fromName != null && !fromName.isEmpty())
			fromAddress.setName(fromName);
		fromRecipient.setEmailAddress(fromAddress);
		msg.setFrom(fromRecipient);
		
		//to address
		String toMailString = this.mailConfig.getToAddress().replaceAll(";", ",");
		if(toMailString != null && !toMailString.isBlank())
		{
			String [] toMailList = toMailString.split(",");
			ArrayList<Recipient> toRecipients = new ArrayList<Recipient>();
			
			for(String s : toMailList)
			{
				Recipient toRecipient = new Recipient();
				EmailAddress toAddress = new EmailAddress();
				toAddress.setAddress(s);
				toRecipient.setEmailAddress(toAddress);
				toRecipients.add(toRecipient);
			}
			msg.setToRecipients(toRecipients);
		}
		
		//cc address
		if(this.mailConfig.getCcMailAddress() != null && !this.mailConfig.getCcMailAddress().isEmpty())
		{
			// CC, BCC and reply-to follow the same normalize-and-split rule as the To list, and
			// each is set only when configured.
			String ccMailString = this.mailConfig.getCcMailAddress().replaceAll(";", ",");
			if(ccMailString != null && !ccMailString.isBlank())
			{
				String [] ccMailList = ccMailString.split(",");
				ArrayList<Recipient> ccRecipients = new ArrayList<Recipient>();
				
				for(String s : ccMailList)
				{
					Recipient ccRecipient = new Recipient();
					EmailAddress ccAddress = new EmailAddress();
					ccAddress.setAddress(s);
					ccRecipient.setEmailAddress(ccAddress);
					ccRecipients.add(ccRecipient);
				}
				msg.setCcRecipients(ccRecipients);
			}
		}
		
		//bcc address
		if(this.mailConfig.getBccMailAddress() != null && !this.mailConfig.getBccMailAddress().isEmpty())
		{
			String bccMailString = this.mailConfig.getBccMailAddress().replaceAll(";", ",");
			if(bccMailString != null && !bccMailString.isBlank())
			{
				String [] bccMailList = bccMailString.split(",");
				ArrayList<Recipient> bccRecipients = new ArrayList<Recipient>();
				
				for(String s : bccMailList)
				{
					Recipient bccRecipient = new Recipient();
					EmailAddress bccAddress = new EmailAddress();
					bccAddress.setAddress(s);
					bccRecipient.setEmailAddress(bccAddress);
					bccRecipients.add(bccRecipient);
				}
				msg.setBccRecipients(bccRecipients);
			}
		}
		
		//reply address
		if(this.mailConfig.getReplyMailAddress() != null && !this.mailConfig.getReplyMailAddress().isEmpty())
		{
			String replyMailString = this.mailConfig.getReplyMailAddress().replaceAll(";", ",");
			if(replyMailString != null && !replyMailString.isBlank())
			{
				String [] replyMailList = replyMailString.split(",");
				ArrayList<Recipient> replyRecipients = new ArrayList<Recipient>();
				
				for(String s : replyMailList)
				{
					Recipient replyRecipient = new Recipient();
					EmailAddress replyAddress = new EmailAddress();
					replyAddress.setAddress(s);
					replyRecipient.setEmailAddress(replyAddress);
					replyRecipients.add(replyRecipient);
				}
				msg.setReplyTo(replyRecipients);
			}
		}
		
		// Graph takes one body, so the HTML version wins whenever it is not blank and the plain
		// text is used only as a fallback.
		msg.setSubject(this.mailConfig.getMailSubject()); 
        ItemBody body = new ItemBody();

        if( mailHtmlTxt != null && !mailHtmlTxt.isBlank())
        {
	        body.setContentType(BodyType.Html);
	        body.setContent(mailHtmlTxt);
        }
        else
        {
        	body.setContentType(BodyType.Text);
	        // An empty or null text is replaced by a single space, so the message always has some
	        // body content.
	        body.setContent(mailTxt != null && !mailTxt.isEmpty() ? mailTxt : " ");
        }
        
        msg.setBody(body);
        
        //attachments
        if (tempFileHandler != null && mailConfig.isAttachFiles())
        {
        	// Every listed file that exists and fits the size limit is read completely into memory.
        	// An unreadable file throws IOException, which fails the whole send.
        	List<TempFileHandler.TempFile> tempFiles = tempFileHandler.getTempFiles(true);
        	// Files are skipped without logging here, unlike the SMTP path.
        	List<Attachment> attachments = new ArrayList<>();
        	for (TempFileHandler.TempFile tf : tempFiles)
        	{
        		// The size check uses whole megabytes after integer division. A file of 6,291,455
        		// bytes counts as 5 MB and passes a 5 MB limit, while 6,291,456 bytes counts as 6
        		// and is skipped.
        		if (!tf.getFile().exists() || tf.getFile().length() / 1024 / 1024 > mailConfig.getMaxAttachmentSizeInMB())
        			continue;
        		FileAttachment att = new FileAttachment();
        		// Graph needs this OData type to read the entry as a file attachment with inline
        		// bytes.
        		att.setOdataType("#microsoft.graph.fileAttachment");
        		att.setName(tf.getName());
        	    byte[] content = Files.readAllBytes(tf.getFile().toPath());
        	    att.setContentBytes(content);
        		attachments.add(att);
        	}
        	// When files are handled, this list is set even when every file was skipped, leaving
        	// it empty.
        	msg.setAttachments(attachments);
        }
        
        sendMailPostRequestBody.setMessage(msg);
        // The sent message is not kept in the sender's Sent Items folder.
        sendMailPostRequestBody.setSaveToSentItems(false);
         
        // The sender address also picks the mailbox the mail is sent from, so the app registration
        // must be allowed to send as that user. Errors from Graph propagate as exceptions.
        graphClient.users().byUserId(this.mailConfig.getMail_fromAddress()).sendMail().post(sendMailPostRequestBody);
		// Reaching this line means the post returned without throwing. A failure never yields
		// false, it throws instead.
		return true;
	}
	

	/**
	 * Sending a mail via a SMTP-Config
	 * @param mailTxt
	 * @param mailHtmlTxt
	 * @param tempFileHandler
	 * @param requestHandler
	 * @return
	 * @throws Exception
	 */
	private boolean sendMailSMTP(String mailTxt, String mailHtmlTxt, TempFileHandler tempFileHandler, RequestHandler requestHandler) throws Exception
	{
		LOG.info("sendMailSMTP(...)");
		
		// A null handler is passed on as-is, and createEmail then skips attachments.
		MimeMessage email = createEmailSMTP(mailTxt, mailHtmlTxt, tempFileHandler);

		if(email != null)
		{
			try
			{
				// Attachment file contents are read through their data sources only when the
				// message is written here, so a file deleted after it was attached shows up as a
				// failure of this call.
				Transport.send(email);
			}
			catch(MessagingException e)
			{
				//catching "attached files could not be found", and sending email without attached files
				if(e.getCause() != null &&
						e.getCause().getCause() != null &&
						e.getCause().getCause() instanceof FileNotFoundException)
				{
					LOG.warn("sendMailSMTP(...) - " + requestHandler + ", sending mail failed, attached files could not be found, trying to resend without attachements", e);
					// The retry rebuilds the whole message without a handler, so the recipient
					// still gets the error text. A second failure propagates to the caller.
					email = createEmailSMTP(mailTxt, mailHtmlTxt, null);
					Transport.send(email);
				}
				else
					throw e;
			}
			LOG.info("sendMailSMTP(...) - " + requestHandler + ", mail was successfully sent");
			return true;
		}
		else
			return false;
	}

	
	private MimeMessage createEmailSMTP(String txt, String html, TempFileHandler tempFileHandler) throws MessagingException, IOException
	{
		// A null subject falls back to a fixed bilingual default. init has already rejected empty
		// subjects when sending is active in either validated mode.
		String subject = (mailConfig.getMailSubject() == null) ? "Fehler/Error - HVS32CommunicationManager" : mailConfig.getMailSubject();
		// Error mails sent over SMTP are never marked high priority. Only sendLicenseMail can
		// request that.
		return createEmail(txt, html, tempFileHandler, subject, false);
	}


	/**
	 * Generate the Email for this error.
	 * @param txt the message text.
	 * @param html the html-message text (if the email should be sent as text and html).
	 * @param tempFileHandler a list of all attachments which should be attached
	 *   to the email.
	 * @param mailSubject the Email-Subject
	 * @param prio high priority if true
	 * 
	 * @return a complete MimeMessage which represents this error, can be used to send via jakarta.mail.Transport
	 */
	private MimeMessage createEmail(String txt, String html, TempFileHandler tempFileHandler, String mailSubject, boolean prio) throws MessagingException, IOException
	{
		LOG.debug("createEmail(...)");
		//set mail properties
		Properties properties = new Properties(System.getProperties());
		properties.setProperty("mail.smtp.host", this.mailConfig.getMail_smtpHost());
		// Numbers and booleans are set as strings, for example port 587 becomes "587" and true
		// becomes "true", because Properties stores text values.
		properties.setProperty("mail.smtp.port", "" + this.mailConfig.getMail_smtpPort());
		properties.setProperty("mail.smtp.starttls.enable", "" + this.mailConfig.isMail_tlsEnabled());
		properties.setProperty("mail.smtp.starttls.required", "" + this.mailConfig.isMail_tlsRequired());
		properties.setProperty("mail.smtp.ssl.enable", "" + this.mailConfig.isMail_ssl());

		//create Authenticator and Session
		Authenticator authenticator;
		if(this.mailConfig.isMail_smtpAuth())
		{
			// mail.smtp.auth is set only in this branch, so without auth enabled it is not set
			// here and can come only from the system properties.
			properties.setProperty("mail.smtp.auth", "" + this.mailConfig.isMail_smtpAuth());
			authenticator = new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					// The session calls this when the server asks for authentication, and it reads
					// user and password from the current configuration.
					return new PasswordAuthentication(mailConfig.getMail_smtpUser(), mailConfig.getMail_smtpPassword());
				}
			};
		}
		else
		{
			authenticator = null;
		}
		// A new session is built per message, so setting changes loaded by init apply to the very
		// next mail.
		Session session = Session.getInstance(properties, authenticator);
		
		//create message
		MimeMessage msg = new MimeMessage(session);
		
		//set prio hight if needed
		if(prio)
		{
			// Sets both the X-Priority and the Importance header so that clients that read either
			// one show high priority.
			msg.setHeader("X-Priority", "1");
			msg.setHeader("Importance", "High");
		}
		
		//set sendername
		if(this.mailConfig.getMail_fromName() != null && !this.mailConfig.getMail_fromName().isEmpty())
			msg.setFrom(new InternetAddress(this.mailConfig.getMail_fromAddress(), this.mailConfig.getMail_fromName()));
		else
			msg.setFrom(this.mailConfig.getMail_fromAddress());
		// The To list must be present because init rejects empty receivers. Semicolons are
		// converted to commas, since the address-list parser splits on commas.
		msg.setSubject(mailSubject);

		//add to receipient
		msg.setRecipients(jakarta.mail.Message.RecipientType.TO, this.mailConfig.getToAddress().replaceAll(";", ","));

		//add cc receipient(s)
		if(this.mailConfig.getCcMailAddress() != null && !this.mailConfig.getCcMailAddress().isEmpty())
			msg.setRecipients(jakarta.mail.Message.RecipientType.CC, InternetAddress.parse(this.mailConfig.getCcMailAddress().replaceAll(";", ",")));

		//add bcc receipient(s)
		if(this.mailConfig.getBccMailAddress() != null && !this.mailConfig.getBccMailAddress().isEmpty())
			msg.setRecipients(jakarta.mail.Message.RecipientType.BCC, InternetAddress.parse(this.mailConfig.getBccMailAddress().replaceAll(";", ",")));

		//add reply to
		if(this.mailConfig.getReplyMailAddress() != null && !this.mailConfig.getReplyMailAddress().isEmpty())
			msg.setReplyTo(InternetAddress.parse(this.mailConfig.getReplyMailAddress().replaceAll(";", ",")));

		//create mulitpart
		MimeMultipart mp = new MimeMultipart();
		// Attachments go in first. mp.getCount below tells whether any file was actually added,
		// which can be none even when a handler is given.
		if (tempFileHandler != null) attachTempFiles(mp, tempFileHandler);
		
		MimeMultipart mpMessage = mp;
		// This choice sets the MIME tree: text only with no handler gives a single text/plain
		// message, and text only with a handler gives a mixed multipart whose text part comes
		// after the attachments.
		if(html == null || html.isEmpty()) // no html mail -> only text
		{
			if(tempFileHandler != null)
			{ // if an attachment handler is present, add the text as a body part of the multipart
				MimeBodyPart mbp = new MimeBodyPart();
				mbp.setText(txt, "UTF-8", "plain");
				mp.addBodyPart(mbp);
				msg.setContent(mp);
			}
			else
				// no attachment and no html -> set the text directly on the message
				msg.setText(txt, "UTF-8", "plain");
		}
		else //html content and therefore html and plain text mail
		{
			// With attachments, the result is mixed containing alternative(plain, html) as its
			// first part, followed by the files. Without them, the top multipart becomes the
			// alternative itself.
			if(mp.getCount() > 0)
			{
				mpMessage = new MimeMultipart("alternative");
				MimeBodyPart mbp = new MimeBodyPart();
				mbp.setContent(mpMessage);
				mp.addBodyPart(mbp, 0);
			}
			else
				mpMessage.setSubType("alternative");
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setText(html, "UTF-8", "html");
			// HTML is inserted at index 0 first and plain text is then also inserted at index 0,
			// leaving plain before HTML. Mail clients prefer the last alternative they support, so
			// the HTML part is normally shown.
			mpMessage.addBodyPart(mbp, 0);
			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setText(txt, "UTF-8", "plain");
			mpMessage.addBodyPart(mbp1, 0);
			msg.setContent(mp);
		}
		
		// The message is ready for Transport.send. Its session carries the SMTP settings and the
		// authenticator.
		return msg;
	}
	

	/**
	 * Attaches all given files to the given multipart.
	 * 
	 * @param mp the multipart to which the files should be
	 *   attached
	 * @param tempFileHandler a list of all files which should
	 *   be attached.
	 */
	private void attachTempFiles(Multipart mp, TempFileHandler tempFileHandler) throws MessagingException
	{
		// The config flag is checked here as well, so a handler passed in while attaching is
		// disabled adds nothing.
		if (tempFileHandler != null && mailConfig.isAttachFiles())
		{
			for (TempFileHandler.TempFile tf : tempFileHandler.getTempFiles(true))
			{
				// Missing files are skipped without a log entry, and oversized ones are logged and
				// skipped.
				if (tf.getFile().exists())
				{
					// Integer division truncates to whole megabytes, so a file just under one
					// megabyte above the limit still passes.
					long fileSizeInMb = tf.getFile().length() / 1024 / 1024;
					if (fileSizeInMb > mailConfig.getMaxAttachmentSizeInMB())
					{
						LOG.error("failed to attach file '" + tf.getFile() + "' with " + fileSizeInMb + "MB, max. size of " + mailConfig.getMaxAttachmentSizeInMB() + "MB exeeded");
						continue;
					}

					try
					{
						LOG.trace("attachTempFile(...) - attaching file '" + tf.getFile() + "' with name '" + tf + "'");
	
						MimeBodyPart mbp = new MimeBodyPart();
						// The content type is forced to application/octet-stream, so every
						// attachment is sent as generic binary whatever its extension is. The data
						// source reads the file only when the message is written.
						mbp.setDataHandler(new DataHandler(new FileDataSource(tf.getFile())
						{
							@Override
							public String getContentType()
							{
								return "application/octet-stream";
							}
						}));
						// The attachment carries the handler's name for the file, which can differ
						// from the name of the file on disk.
						mbp.setFileName(tf.getName());
						mp.addBodyPart(mbp);
					}
					catch (Throwable t)
					{
						// One failing file is logged and skipped, so the rest are still attached
						// and the mail is still sent.
						LOG.error("failed to attach file '" + tf.getFile() + "'!", t);
					}
				}
			}
		}
	}


	/**
	 * Holder-Class to create the class as singleton
	 */
	private static final class HOLDER
	{
		/** Place were to store the class */
		static final Mailer INSTANCE =new Mailer();
	}
}

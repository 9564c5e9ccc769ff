/*
 * Base class for modules that carry out upload, download and send-message requests for a
 * RequestHandler. The constructor derives a per-handler logger name from the handler and the
 * module config. The public handle methods and the test helpers all delegate to three protected
 * abstract handlers: normal calls pass testMode false, and the test helpers pass true. Subclasses
 * implement init and the handlers, and can use transfer and getSizeString for stream copying with
 * progress logging.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_manager.bo.modules.o365CC.DynamicValuesSendMessageO365CC;
import de.bririvan.com_manager.bo.modules.smtp.DynamicValuesSendMessageSMTP;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCommunicationModule
{
	/**
	 * Exactly 1048576 bytes; getSizeString switches from bytes to MB at this size.
	 */
	protected final long oneMBSize = 1024 * 1024;

	protected Logger log;

	private final String name;
	private final RequestHandler requestHandler;

	protected AbstractCommunicationModule(RequestHandler requestHandler, AbstractModuleConfig cfg) throws RemoteException
	{
		// agId and ffType each become either "" or "." plus the value. Then every character other
		// than ASCII letters, digits, the umlauts Ä Ö Ü ä ö ü and dots is stripped. For example,
		// type FTP, numeric id 7, ffType "A B" and agId "12" give the prefix "FTP_7.AB.12.".
		String agID = (cfg == null || cfg.getAgId() == null || cfg.getAgId().isEmpty()) ? "" : "." + cfg.getAgId();
		agID = agID.replaceAll("[^0-9a-zA-Z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc.]+", "");

		String ffType = (cfg == null || cfg.getFfType() == null || cfg.getFfType().isEmpty()) ? "" : "." + cfg.getFfType();
		ffType = ffType.replaceAll("[^0-9a-zA-Z\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc.]+", "");

		// With a null handler the prefix is empty, so the logger name is just the concrete class
		// name.
		String loggerId = (requestHandler == null) ? "" : requestHandler.getType() + "_" + requestHandler.getNummericId() + ffType + agID + ".";

		log = LogManager.getLogger(loggerId + this.getClass().getName());

		// getName returns null when the module was built without a handler.
		this.name = (requestHandler == null) ? null : requestHandler.getId();
		this.requestHandler = requestHandler;
	}

	/**
	 * Initializes the communication module.
	 * 
	 * @throws Exception If initialization fails
	 */
	public abstract void init(boolean force) throws Exception;

	public String getName()
	{
		return name;
	}

	public RequestHandler getRequestHandler()
	{
		return requestHandler;
	}

	// Expose the protected methods
	public Response handleUploadRequest(DynamicValuesUpload dynValues, boolean sendErrorMail)
	{
		// Normal uploads never delete uploaded files; in this class only testUpload passes that
		// flag through.
		return handleUploadRequest(dynValues, sendErrorMail, false, false);
	}

	public Response handleDownloadRequest(DynamicValuesDownload dynValues, boolean sendErrorMail)
	{
		return handleDownloadRequest(dynValues, sendErrorMail, false);
	}

	public Response handleSendMessageRequest(DynamicValuesSendMessage dynValues, boolean sendErrorMail)
	{
		return handleSendMessageRequest(dynValues, sendErrorMail, false);
	}

	// Add the parameters
	protected abstract Response handleUploadRequest(DynamicValuesUpload dynValues, boolean sendErrorMail, boolean testMode, boolean deleteUploadedFiles);

	protected abstract Response handleDownloadRequest(DynamicValuesDownload dynValues, boolean sendErrorMail, boolean testMode);

	protected abstract Response handleSendMessageRequest(DynamicValuesSendMessage dynValues, boolean sendErrorMail, boolean testMode);
	
	/**
	 * Sizes below 1 MB are shown as exact bytes, larger ones with three decimals. For example,
	 * 1572864 gives "1.500 MB"; the decimal separator follows the default locale.
	 */
	protected String getSizeString(long size)
	{
		if (size < oneMBSize)
		{
			return size + " Byte(s)";
		} else
		{
			return String.format("%.3f MB", (size / (float) (oneMBSize)));
		}
	}

	/**
	 * Used to test the download.
	 */
	public Response testDownload(String destinationDir)
	{
		// Runs a download in test mode into the given directory, without error mails.
		DynamicValuesDownload dynValues = new DynamicValuesDownload(destinationDir);
		return handleDownloadRequest(dynValues, false, true);
	}

	/**
	 * serverType must be exactly "SMTP" or "O365", with case significant. Any other value returns
	 * error response COM50C03150 built with the given handler, and no request is made. A null
	 * serverType throws NullPointerException from the switch.
	 */
	public Response testSendMessage(RequestHandler requestHandler, String messageReceiver, String serverType)
	{
		DynamicValuesSendMessage dynValues;
		switch (serverType)
		{
			case "SMTP":
				dynValues = new DynamicValuesSendMessageSMTP();
				break;
			case "O365":
				dynValues = new DynamicValuesSendMessageO365CC();
				break;
			default:
				var response = ErrorHandler.createErrorResponse(requestHandler, 4, "COM50C03150",
						new Exception("ServerType unknown!"), false);
				return response;
		}

		// A test message is tried once and carries fixed subject and text.
		dynValues.setMaxRepeatCount(1);
		dynValues.setMessageSubject("ComManager test message");
		dynValues.setMessageText("This is a sample message of the Acme-ComManager.\r\n" + "Das ist eine Testnachricht vom Acme-ComManager.");
		dynValues.setMessageReceiver(messageReceiver);
		return handleSendMessageRequest(dynValues, false, true);
	}

	/**
	 * Used to test the upload.<br>
	 * 
	 * @param testFiles
	 * @param deleteUploadedFiles
	 * @throws IOException
	 */
	public Response testUpload(List<String> testFiles, boolean deleteUploadedFiles) throws IOException
	{
		// Copying into a fresh list lets a null testFiles run as an upload with no files.
		List<String> fileNames = new ArrayList<>();
		if (testFiles != null)
		{
			fileNames.addAll(testFiles);
		}

		DynamicValuesUpload dvu = new DynamicValuesUpload();
		for (String file : fileNames)
		{
			dvu.addFileName(file);
		}

		// Temp files are created for any non-null list, even an empty one, and are deleted only
		// after the handler has returned.
		if (testFiles != null)
		{
			dvu.createTempFiles();
		}

		Response response = handleUploadRequest(dvu, false, true, deleteUploadedFiles);

		if (testFiles != null)
		{
			dvu.deleteTempFiles();
		}

		return response;
	}

	/**
	 * Used to test the download.
	 * 
	 * @throws IOException
	 */
	public Response testDownload() throws IOException
	{
		// Runs a download in test mode with DynamicValuesDownload's no-argument setup.
		return handleDownloadRequest(new DynamicValuesDownload(), false, true);
	}

	/**
	 * Used to read data from the given InputStream and write it to the given
	 * OutputStream.<br>
	 * Logs the progress and writes debug output to the log.<br>
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @throws IOException
	 */
	protected long transfer(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		// 64 KiB chunks; the method closes neither stream and returns the total byte count.
		byte[] buffer = new byte[1024 * 64];

		int len;
		long transferred = 0;
		long lastLoggedCount = 0;

		log.debug("transfer(...) - begin transfer");

		while ((len = inputStream.read(buffer)) != -1)
		{
			outputStream.write(buffer, 0, len);

			transferred += len;

			// Debug progress is logged only when the total exceeds the last logged point by more
			// than 1 MiB. With full 64 KiB reads, the first message comes after 17 reads, at
			// 1114112 bytes, because 16 reads reach exactly 1048576, which is not greater.
			if (lastLoggedCount + (1024 * 1024) < transferred)
			{
				lastLoggedCount = transferred;
				if (log.isDebugEnabled())
				{
					log.debug("transfer(...) - " + getSizeString(transferred) + " transferred");
				}
			}
		}

		log.info("transfer(...) - transfer finished, " + getSizeString(transferred) + " transferred");

		return transferred;
	}

}

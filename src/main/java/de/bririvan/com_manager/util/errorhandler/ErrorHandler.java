/*
 * Builds an error Response with German and English texts looked up under the key errorCode +
 * ".text". Each text falls back to a fixed message and optionally gets extra text appended. When
 * requested, it sends an error mail on a background thread and then deletes temp files. The
 * shorter overloads pass null for the extra texts and the temp file handler, and all of them
 * delegate to the eight-argument version.
 */
package de.bririvan.com_manager.util.errorhandler;

import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorHandler {
	private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + ErrorHandler.class.getName());

    public static Response createErrorResponse(RequestHandler requestHandler, int responseType, String errorCode, Throwable t, boolean sendErrorMail) {
    	return createErrorResponse(requestHandler, responseType, errorCode, null, null, t, sendErrorMail, null);
    }

    public static Response createErrorResponse(RequestHandler requestHandler, int responseType, String errorCode, String additionalErrorTextDE, String additionalErrorTextEN, Throwable t, boolean sendErrorMail) {
    	return createErrorResponse(requestHandler, responseType, errorCode, additionalErrorTextDE, additionalErrorTextEN, t, sendErrorMail, null);
    }

    public static Response createErrorResponse(RequestHandler requestHandler, int responseType, String errorCode, Throwable t, boolean sendErrorMail, TempFileHandler tempFileHandler) {
    	return createErrorResponse(requestHandler, responseType, errorCode, null, null, t, sendErrorMail, tempFileHandler);
    }

    /**
     * Builds and returns the response at once; any mail is sent later on its own thread.
     */
    public static Response createErrorResponse(RequestHandler requestHandler, int responseType, String errorCode, String additionalErrorTextDE, String additionalErrorTextEN, Throwable t, boolean sendErrorMail, TempFileHandler tempFileHandler) {
    	LOG.debug("createErrorResponse(" + requestHandler + "," + responseType + ", " + errorCode + ", " + additionalErrorTextDE + ", " + additionalErrorTextEN + ", " + (t == null ? "null" : t.getMessage()) + ", " + sendErrorMail + ", " + (tempFileHandler == null ? "null" : "files[" + tempFileHandler.getTempFiles(true).size() + "]") +  ")");

		Response response = new Response(requestHandler);

		String tempErrorTextDE = null;
		// Any Throwable from the lookup is logged and leaves the text null, so the fallback below
		// is used instead.
		try {
			tempErrorTextDE = BundleUtilErrorCodes.getString(BundleUtilErrorCodes.BundleType.BUNDLE_DE, errorCode + ".text");
		} catch (Throwable e1) {
			LOG.error("createErrorResponse(...) - failed to read error code \"" + errorCode + "\" from bundle DE", e1);
		}
		// For example, bundle text "Datei fehlt" with extra text "a.txt" gives "Datei fehlt
		// a.txt". A missing or empty bundle text with no extra text gives "Unbekannter Fehler!".
		response.setErrorTextDE((tempErrorTextDE != null && !tempErrorTextDE.isEmpty() ? tempErrorTextDE : "Unbekannter Fehler!") + (additionalErrorTextDE != null && !additionalErrorTextDE.isEmpty() ? " " + additionalErrorTextDE : ""));

		String tempErrorTextEN = null;
		try {
			tempErrorTextEN = BundleUtilErrorCodes.getString(BundleUtilErrorCodes.BundleType.BUNDLE_EN, errorCode + ".text");
		} catch (Throwable e1) {
			LOG.error("createErrorResponse(...) - failed to read error code \"" + errorCode + "\" from bundle EN", e1);
		}
		response.setErrorTextEN((tempErrorTextEN != null && !tempErrorTextEN.isEmpty() ? tempErrorTextEN : "unknown error!") + (additionalErrorTextEN != null && !additionalErrorTextEN.isEmpty() ? " " + additionalErrorTextEN : ""));

		response.setResponseType(responseType);
		response.setStatusCode(errorCode);
		response.setException(t);

		// Mail is sent only when requested and responseType is at least 3. Temp files are deleted
		// only inside this branch, so in every other case the caller still owns them.
		if (sendErrorMail && responseType >= 3) {
			try {
				// The lambda reads the error texts back from the response, which are already set
				// above. Temp files are deleted only after sendMail returns, so the mailer can
				// still use them while it runs.
				new Thread(() -> {
					Mailer.getInstance().sendMail(requestHandler, errorCode, response.getErrorTextDE(), response.getErrorTextEN(), t, tempFileHandler);

					try {
						if(tempFileHandler != null) {
							tempFileHandler.deleteTempFiles();
						}
					} catch (Throwable e1) {
						// A failure to delete the temp files is logged and goes no further,
						// because the thread has no caller to report it to.
						LOG.error("createErrorResponse(...) - " + requestHandler + ", failed to delete temp files", e1);
					}
				}).start();
			} catch (Throwable e1) {
				// This catch covers only creating and starting the thread; anything that happens
				// while sending the mail runs on the new thread.
				LOG.error("createErrorResponse(...) - " + requestHandler + ", failed to send error-mail", e1);
			}
		}

		return response;
    }
}

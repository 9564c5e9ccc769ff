/*
 * Implements an HTTP communication module that uploads files by POST and downloads or lists files
 * by GET. Every transfer goes through getConnection, which may parse the configured URL with
 * per-request variables, defaults it to https and applies the proxy that init stored. It then sets
 * methods, headers and basic authentication through initConnection. Uploads write each file
 * through httpPost, either as a multipart part or as the raw body, and fail on any non-200 status.
 * Downloads call downloadFile once per configured name, or once with no name, and pick the stored
 * name from Content-Disposition or the URL path. Errors are turned into Response objects through
 * ErrorHandler rather than thrown to the caller.
 */
package de.bririvan.com_manager.bo.modules.http;

import de.heidler_strichcode.pegasus.evaluator.bo.PegasusEvaluator;
import de.heidler_strichcode.pegasus.evaluator.vo.EvaluatorOptions;
import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.bo.modules.proxy.ProxyHelper;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.DownloadFileResponse;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * One instance serves one configuration, and its proxy field is only filled by init, so init must
 * run before requests if a proxy is configured.
 */
public class HTTPModule extends AbstractCommunicationModule {
	
	/**
	 * The literal BOUNDARY is both the boundary parameter in the Content-Type header and the text
	 * of the separator lines, so these constants must stay consistent with each other.
	 */
	private static final String BOUNDARY_KEY = "BOUNDARY";
	private static final String BOUNDARY_SEPARATOR = "--"+BOUNDARY_KEY;
	private static final String BOUNDARY_TERMINATOR = BOUNDARY_SEPARATOR+"--";
	private static final String BOUNDARY_LINE_DELIMITER = "\r\n";
	
	private final PegasusEvaluator evaluator = PegasusEvaluator.getInstance();
	/**
	 * Undefined variables parse to empty text and variable names ignore case, so a URL template
	 * may use "fileName" or "FILENAME" alike.
	 */
	private final EvaluatorOptions evaluatorOptions = EvaluatorOptions.DEFAULT.undefAsEmpty(true).caseSensitiveVars(false);

	private final HTTPModuleConfig config;
	private Proxy proxy; // http authorization with proxy is not implemented
	
	public HTTPModule(RequestHandler requestHandler, HTTPModuleConfig cfg) throws RemoteException {
		super(requestHandler, cfg);
		config = cfg;
	}

	/**
	 * Builds a fresh, unconnected connection per call; nothing is sent until the caller writes a
	 * body or reads the status or headers.
	 */
	private HttpURLConnection getConnection(Map<String, Object> parserVars) throws Exception{
		log.debug("getConnection(...)");
		
		// parse url (supporting custom variables)
		String urlString = config.getHttp_url();
		if (config.isParsableUrl()) urlString = evaluator.parse(urlString, parserVars, evaluatorOptions);
		
		log.info("getConnection() - for url '"+urlString+"' and proxy '"+proxy+"'");
		
		// A template whose variables all resolve to empty text ends up here as an empty URL and is
		// rejected before any network access.
		if (urlString == null || urlString.trim().isEmpty()!=false) throw new IllegalArgumentException("url is empty or null!");

		// check if we have to add "https" (default)
		String newUrlString = (urlString.startsWith("http://") || urlString.startsWith("https://")) ? "" : "https://";
		newUrlString += urlString;

		URL url = new URL(newUrlString);
		// With no proxy, which is the case when init has not run, the connection uses the default
		// route.
		HttpURLConnection con = (HttpURLConnection) (proxy==null ? url.openConnection() : url.openConnection(proxy));
		
		initConnection(con);
		
		return con;
	}
	
	@Override
	public void init(boolean sendErrorMail) throws Exception {
		log.info("init(sendErrorMail: "+sendErrorMail+")");
		
		// Stores the proxy that later getConnection calls use; the lookup is keyed by this class
		// name and the configured proxy ID.
		proxy = ProxyHelper.getProxy(HTTPModule.class.getName(), config.getProxyID());
	}
	
	private void initConnection(HttpURLConnection connection) throws Exception{
		
		boolean downloadModule = config.isDownloadModule();
		
		// Connecting may take at most 5000 ms, while reading may take 5*60*1000 = 300000 ms, five
		// minutes, to allow large transfers.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5*60*1000);
		connection.setUseCaches(false);
		// Download modules use GET with no request body, and all other modules POST a body.
		connection.setDoOutput(!downloadModule); // enable output for posting data to the server
		connection.setRequestMethod(downloadModule ? "GET" : "POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");
		
		if (!downloadModule) {
			// The multipart Content-Type is only set when the configured mimetype matches the
			// config constant; httpPost checks the same condition to decide whether to write
			// boundary lines.
			if (config.getHttp_mimetype()==HTTPModuleConfig.CONFIG_VALUE_HTTP_MIMETYPE) {
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY_KEY);
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
		}
		
		String user = config.getHttp_user();
		if (user!=null && !user.trim().isEmpty()) {
			String userpass = config.getHttp_user()+":"+config.getHttp_password();
			// For user "u" and password "p" the header is "Basic " plus the Base64 of "u:p"; the
			// bytes come from the platform default charset.
			String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));
			connection.setRequestProperty ("Authorization", basicAuth);
		}
	}
	
	/**
	 * Sends one file as the request body and returns the response body as text on status 200; any
	 * other status becomes an IOException carrying the server's error body when there is one.
	 */
	private String httpPost(InputStream is, String fileName, HttpURLConnection connection) throws IOException{
		log.info("httpPost() - posting file: '"+fileName+"' as '"+config.getHttp_mimetype()+"' to '"+connection.getURL()+"'");
		
		final boolean writeBoundary = config.getHttp_mimetype()==HTTPModuleConfig.CONFIG_VALUE_HTTP_MIMETYPE;
		
		final long transferred;
		// Closing the output stream at the end of this block finishes the request body, which must
		// happen before getResponseCode is called.
		try (DataOutputStream daos = new DataOutputStream(connection.getOutputStream())) {
			if (writeBoundary) {
				// Multipart framing: a "--BOUNDARY" line, the Content-Disposition line naming the
				// file, then an empty line before the raw file bytes.
				daos.writeBytes(BOUNDARY_SEPARATOR+BOUNDARY_LINE_DELIMITER);
				daos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+fileName+"\""+BOUNDARY_LINE_DELIMITER);
				daos.writeBytes(BOUNDARY_LINE_DELIMITER);
			}

			// Copies the whole stream with the inherited transfer helper, whose result is logged
			// as the byte count.
			transferred = transfer(is, daos);
			
			if (writeBoundary) {
				daos.writeBytes(BOUNDARY_LINE_DELIMITER);
				// The closing "--BOUNDARY--" line follows a line break after the content, which
				// ends the single-part body.
				daos.writeBytes(BOUNDARY_TERMINATOR);
				daos.writeBytes(BOUNDARY_LINE_DELIMITER);
			}
		}
		log.info("httpPost() - file: "+fileName+", "+transferred+" bytes of content written");

		int status = connection.getResponseCode();
		
		if (status == HttpURLConnection.HTTP_OK) {
			return receiveString(connection);
		} else {
			final InputStream errorIs = connection.getErrorStream();
			String response = null;
			// the error stream is null when the server sent no error body
			if (errorIs != null) {
				try (Scanner scanner = new Scanner(errorIs)) {
					// The \Z delimiter makes next() return the whole remaining error body as one
					// token.
					scanner.useDelimiter("\\Z");
					if (scanner.hasNext()) response = scanner.next();
				}
			}
			throw new IOException("Server returned ERROR status: "+status+(response==null || response.isBlank() ? "" : " - "+response));
		}
	}
	
	private void closeConnection(HttpURLConnection connection){
		log.trace("closeConnection()");
		if (connection!=null) connection.disconnect();
	}
	
	/**
	 * Reads the full response body into a String using the platform default charset; the loop
	 * stops at end of stream, when read returns -1.
	 */
	private String receiveString(HttpURLConnection connection) throws IOException{
		log.trace("receiveString(...)");
		
		logResponseHeader(connection);
		
		try ( StringWriter writer = new StringWriter();
			  InputStreamReader reader = new InputStreamReader(connection.getInputStream());
				) {
			char[] buffer = new char[1024];
		    int n;
		    while ((n = reader.read(buffer)) > 0) {
		        writer.write(buffer, 0, n);
		    }
		    return writer.toString();
		}
	}
	
	private void logResponseHeader(HttpURLConnection connection) {
		// Reading the header fields makes the connection send the request if it has not been sent
		// yet, so this call can trigger the network exchange.
		if (config.isHttp_extendedLogging()) {
			final Map<String, List<String>> headerFields = connection.getHeaderFields();
			final StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
				if (sb.length()>0) sb.append("\r\n");
				sb.append(e.getKey()).append(": ").append(e.getValue());			
			}
			log.info("logResponseHeader() - received header: \r\n"+sb.toString());
		}		
	}

	@Override
	protected Response handleUploadRequest(DynamicValuesUpload v, boolean sendErrorMail, boolean testMode, boolean deleteUploadedTestFiles) {
		log.info("handleUploadRequest("+(v==null?"null":"fileNames="+v.getFileNames())+", "+sendErrorMail+", "+testMode+")");

		if (v==null) {
			final Exception e = new RuntimeException("DynamicValuesUpload are null!");
			final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00100", e, sendErrorMail);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			return r;
		}

		// In single-connection mode a connection is opened up front so URL or proxy problems stop
		// the request before any file is read.
		final boolean singleConnection = config.isHttp_singleConnection();
		HttpURLConnection connection = null;
		if (singleConnection) {
			try {
				connection = getConnection(v.getParserVars());
			} catch (Throwable t) {
				final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM55C02000", t, sendErrorMail, v);
				log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
				return r; // stop here; no files transmitted!
			}
		}
		
		try {
			// A test run without files sends the request with no body and only checks that the
			// status is 200.
			if (testMode && (v.getFileNames()==null || v.getFileNames().isEmpty())) {
				// Drydock test mode without files, just trying connection and get status=200
				if (!singleConnection) {
					// create connection
					try {
						connection = getConnection(v.getParserVars());
					} catch (Throwable t) {
						final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM55C02000", t, sendErrorMail, v);
						log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
						return r; // stop here; no files transmitted!
					}
				}
				
				logResponseHeader(connection);
				int status = connection.getResponseCode();
				
				if (status != HttpURLConnection.HTTP_OK) {
					throw new IOException("Server returned ERROR status: "+status);
				}
			} else {
				// temp file handling
				List<TempFileHandler.TempFile> tempFiles = v.getTempFiles(testMode);
	
				// Each file gets its own connection, except the first one in single-connection
				// mode, which reuses the connection opened before the loop; the check compares
				// object identity with the first list element.
				for (TempFileHandler.TempFile tf : tempFiles) {
					
					// an HttpURLConnection carries one request: each further file needs a new one (keep-alive reuses the socket)
					if (!singleConnection || tf != tempFiles.get(0)) {
						// create connection
						try {
							// update parser vars
							v.getParserVars().put("FILENAME", tf.getName());
							// The FILENAME variable is written into the caller's parser map before
							// parsing, so a URL template can contain the current file's name; the
							// first file in single-connection mode was parsed before this variable
							// was set.
							connection = getConnection(v.getParserVars());
						} catch (Throwable t) {
							final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM55C02000", t, sendErrorMail, v);
							log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
							return r;
						}
					}
					
					// upload file
					log.debug("handleUploadRequest(...) - uploading file '"+tf+"'");
					// The file stream is closed after each upload whether or not the post
					// succeeds.
					try (InputStream is = new FileInputStream(tf.getFile())) {
						
						log.info("handleUploadRequest() - requesting server...");
						final String responseString = httpPost(is, tf.getName(), connection);
						if (log.isTraceEnabled()) log.trace("handleUploadRequest() - received response:\r\n"+(responseString==null ? "<NULL>" : responseString));
						log.info("handleUploadRequest() - received response with "+(responseString==null ? "<NULL>" : ""+responseString.length())+" characters from server successfully");
						
						// In single-connection mode only the last connection is closed, by the
						// finally block below.
						if (!singleConnection) {
							closeConnection(connection);
						}
					}
				} // Files
			}
		} catch (Throwable t) {
			// Any upload, status or I/O failure aborts the remaining files, so files earlier in
			// the list may already have been sent.
			final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM55C04000", t, sendErrorMail, v);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
			closeConnection(connection);
			return r;
		} finally {
			closeConnection(connection);
		}
		
		return new Response(getRequestHandler());
	}
	
	
	/**
	 * Handles one GET request and returns null on success or an error Response when the connection
	 * cannot be built; other failures propagate to handleDownloadRequest, and the connection is
	 * always disconnected.
	 */
	private Response downloadFile(String fileName, boolean storeFiles, boolean searchFilesWithName, boolean searchFilesWithRegex, final DynamicValuesDownload v, File destinationDir, final List<String> downloadedFiles, boolean testMode, boolean sendErrorMail) throws Throwable {
		HttpURLConnection connection = null;
		try {
			try {
				// The parser variables are copied, so adding "fileName" does not change the
				// caller's map between iterations.
				Map<String,Object> parserVariables = new HashMap<>(v.getParserVars());
				if (fileName!=null) parserVariables.put("fileName", fileName);
				connection = getConnection(parserVariables);
			} catch (Throwable t) {
				final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM55C02000", t, sendErrorMail);
				log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
				return r; // stop here; no files transmitted!
			}
			
			logResponseHeader(connection); // <-- may update connection internally
			// A non-200 status aborts the whole download request through the exception.
			int status = connection.getResponseCode();
			
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned ERROR status: "+status);
			}
			
			// get file name by content-disposition or from the path
			if (fileName==null) {
				String disposition = connection.getHeaderField("Content-Disposition");
		        log.info("Content-Disposition: "+disposition);
		        if (disposition!=null) {
			        // For the header 'attachment; filename="dir/report.csv"' the quotes are
			        // removed and everything up to the last slash or backslash is cut off, which
			        // leaves "report.csv".
			        String[] dispositionContent =  disposition.split(";");
			        for (String string : dispositionContent) {
						String string2Check = string.trim();
						if (string2Check.startsWith("filename=")) {
							fileName = string2Check.substring("filename=".length()).replace("\"", "");
							fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
							break;
						}
					}
		        }
			}
			if (fileName==null) {
				// This fallback uses the last path segment, so "/files/a.txt" gives "a.txt" and a
				// path ending in "/" gives an empty name.
				String urlPath = connection.getURL().getPath();
				fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1,urlPath.length());
			}
	        
			// check file name
	        boolean fileAcceptable = false;

	        // When the caller passes a configured name, it is compared with itself here and always
	        // matches; the regex check only matters for the unnamed request.
	        if (searchFilesWithName) {
		        for (String f : v.getFileNames()) {
					if (fileName.equalsIgnoreCase(f)) {
						log.trace("handleDownloadRequest(...) - file name match '"+f+"' for: "+fileName);
						fileAcceptable = true;
						break;	
					}
				}
	        }
	        // The regexes must match the whole file name, as String.matches requires.
	        if (!fileAcceptable && searchFilesWithRegex) {
	        	for (String r : v.getFileNameRegexes()) {
					if (fileName.matches(r)) {
						log.trace("handleDownloadRequest(...) - file name regex match '"+r+"' for: "+fileName);
						fileAcceptable = true;
						break;	
					}
				}
	        }
	        
	        // Without names or regexes every response is accepted, which lets a request simply
	        // list whatever file the URL serves.
	        if (!searchFilesWithName && !searchFilesWithRegex) {
	        	// no file names or regex defined => all files are acceptable (probably getFileList only)
	        	log.trace("handleDownloadRequest(...) - file found, adding to download list: "+fileName);
	        	fileAcceptable = true;
	        } else if (!fileAcceptable) {
	        	log.trace("handleDownloadRequest(...) - file '"+fileName+"' skipped, no match found with file names and/or regexes");
			}

			// Test mode, list-only mode and rejected files never write to disk; only accepted
			// names are recorded, and in these cases as bare file names.
			if (testMode || !storeFiles || !fileAcceptable) {
				// do nothing on test or on index request mode
				if (fileAcceptable) downloadedFiles.add(fileName); // when the file is acceptable - list it in response object
			} else {
				// download file
				
				// get file
				final File file = new File(destinationDir, fileName);
				log.debug("handleDownloadRequest(...) - start downloading file to: "+file);

				// download with download status logging
				try (InputStream is = connection.getInputStream()) {
					try ( FileOutputStream fos = new FileOutputStream(file) ) {
						// The content length is only logged and is -1 when the server does not
						// send one; the copy runs until the stream ends regardless.
						final long fileSize = connection.getContentLengthLong();
						log.debug("handleDownloadRequest(...) - begin download: file="+fileName+", size="+fileSize);
						final long transferred = transfer(is, fos);
						log.info("handleDownloadRequest(...) - download finished: file='"+fileName+"', size="+transferred);
						// Stored files are recorded as paths relative to the root from
						// getHvs32RootPath, unlike the bare names recorded in list-only mode.
						downloadedFiles.add(FileAndPathHelper.relativize(v.getHvs32RootPath(), file).getPath());
					} // File
				}
			}
		} finally {
			closeConnection(connection);
		}
		
		// A null result tells the caller that this file needs no error Response.
		return null;
	}
	
	@Override
	protected Response handleDownloadRequest(DynamicValuesDownload v, boolean sendErrorMail, boolean testMode) {
		log.info("handleDownloadRequest("+(v==null?"null":"destinationDirString="+v.getDestinationDirString()+", getFileListWithoutDownload="+v.isGetFileListWithoutDownload()+", fileNames="+v.getFileNames()+", fileNameRegexes="+v.getFileNameRegexes())+", "+sendErrorMail+", "+testMode+")");

		if (v==null) {
			final Exception e = new RuntimeException("DynamicValuesDownload are null!");
			final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00200", e, sendErrorMail);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
			return r;
		}
		
		final List<String> downloadedFiles = new ArrayList<>();
		
		try {
			final File destinationDir;
			// A blank destination falls back to the configured download directory, which is
			// written back into the request values.
			if (v.getDestinationDirString()==null || v.getDestinationDirString().isBlank()) {
				// no destination given, so we take the downloadDir from config
				v.setDestinationDirString(config.getHttp_downloadDir());
				destinationDir = v.getDestinationDir(false);
			} else {
				destinationDir = v.getDestinationDir(true);
			}
			
			// List-only requests still contact the server for every name but store nothing.
			final boolean storeFiles = !v.isGetFileListWithoutDownload();
			final boolean searchFilesWithName = (v.getFileNames()!=null && !v.getFileNames().isEmpty());
			final boolean searchFilesWithRegex = (v.getFileNameRegexes()!=null && !v.getFileNameRegexes().isEmpty());
			
			Response r = null;
			
			if (searchFilesWithName) {
				// search named files one by one
				// because of one connection per file
				for (String fileName : v.getFileNames()) {
					// Names are processed in order and the first error Response stops the loop;
					// files already written stay on disk.
					r = downloadFile(fileName, storeFiles, searchFilesWithName, searchFilesWithRegex, v, destinationDir, downloadedFiles, testMode, sendErrorMail);
					if (r!=null) break;
				}
			} else {
				// search all files
				r = downloadFile(null, storeFiles, searchFilesWithName, searchFilesWithRegex, v, destinationDir, downloadedFiles, testMode, sendErrorMail);
			}
			
			if (r!=null) {
				// an error occurred while downloading
				return r;
	        }
	        
		} catch (Throwable t) {
			final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM55C05000", t, sendErrorMail);
			log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
			return r;
		}
		
		// On success the response lists every accepted file, possibly none, in download order.
		return new DownloadFileResponse(getRequestHandler(), downloadedFiles);
	}

	@Override
	protected Response handleSendMessageRequest(DynamicValuesSendMessage v, boolean sendErrorMail, boolean testMode) {
		log.info("handleSendMessageRequest("+(v==null?"null":"fileNames="+v.getFileNames())+", "+sendErrorMail+", "+testMode+")");

		final Exception e = new UnsupportedOperationException("Not supported!");
		final Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM55C99999", e, sendErrorMail);
		log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
		return r;
	}
	
}

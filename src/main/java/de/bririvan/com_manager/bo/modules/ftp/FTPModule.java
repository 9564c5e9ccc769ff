/*
 * Moves files between a local directory and a plain FTP server or an FTP server secured with
 * implicit or explicit TLS, as one communication module of the surrounding framework. init builds
 * the shared client field from the config. Every upload or download request then calls connect,
 * which steps the server through greeting check, login, protection setup, directory change and
 * transfer settings, and returns null on success or an error Response. The request handlers then
 * transfer, rename, move or delete files and end in disconnect through finally, so each request
 * opens a new control connection on the same client object. Sending messages always answers with
 * an error.
 */
package de.bririvan.com_manager.bo.modules.ftp;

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
import de.bririvan.commanager.com.vo.request.DELETE_ACTION;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Proxy;
import java.rmi.RemoteException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Holds one client per module instance; it stays null until init has run, so connect, disconnect
 * and the request handlers all depend on init having been called first.
 */
public class FTPModule extends AbstractCommunicationModule {

    /**
     * Kept as the concrete config type so the FTP-specific getters are reachable; the same object
     * is also handed to the superclass.
     */
    private final FTPModuleConfig config;
    /**
     * Replaced on every init call; it may be an FTPSClient, which connect detects with instanceof
     * to send the extra protection commands.
     */
    private FTPClient client;

    public FTPModule(RequestHandler requestHandler, FTPModuleConfig cfg) throws RemoteException {
        super(requestHandler, cfg);
        this.config = cfg;
    }

    private TrustManager getTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
    }
    
    /**
     * Chooses the client class from getFtp_security, compared case-insensitively: FTPS gives an
     * implicit-TLS FTPSClient, FTPES an explicit one, and any other value a plain FTPClient. A
     * null security value throws a NullPointerException here. sendErrorMail is only logged.
     */
    @Override
    public void init(boolean sendErrorMail) throws Exception {
        log.trace("init(" + sendErrorMail + ")");

        if (this.config.getFtp_security().equalsIgnoreCase("FTPS")) {
            client = new FTPSClient(true); // implicit SSL security
            if (this.config.isAcceptAllCert()) {
                ((FTPSClient) client).setTrustManager(getTrustManager());
            }
        } else
        if (this.config.getFtp_security().equalsIgnoreCase("FTPES")) {
            client = new FTPSClient(false); // explicit SSL security
            if (this.config.isAcceptAllCert()) {
                ((FTPSClient) client).setTrustManager(getTrustManager());
            }
        } else {
            client = new FTPClient();
        }

        // The proxy is looked up by this class's name and the configured proxy id and is set
        // before any connect, so it applies to the connection opened later.
        Proxy proxy = ProxyHelper.getProxy(FTPModule.class.getName(), config.getProxyId());
        client.setProxy(proxy);

        // Lenient reply parsing lets the client accept multi-line server replies that do not
        // follow the strict format.
        client.setStrictReplyParsing(false);

        if (this.config.isFtp_extendedLogging()) {
            // Each command and reply the listener prints is gathered in sb. Every flush logs the
            // gathered text, trimmed, as one info line and clears the buffer, so nothing builds up
            // between events. close only drops whatever is still buffered, without logging it.
            client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(
                    new Writer() {
                        final StringBuilder sb = new StringBuilder();

                        @Override
                        public void write(char[] cbuf, int off, int len) throws IOException {
                            sb.append(cbuf, off, len);
                        }

                        @Override
                        public void flush() throws IOException {
                            log.info(sb.toString().trim());
                            sb.setLength(0);
                        }

                        @Override
                        public void close() throws IOException {
                            sb.setLength(0);
                        }
                    }
            )));
        }
    }

    /**
     * Returns the live client, or null before init, so outside callers can inspect or drive the
     * same connection.
     */
    public FTPClient getClient() {
        return this.client;
    }

    /**
     * Resolves both paths canonically, which collapses '..' and symbolic links, and accepts only a
     * target strictly below the base; the base itself is rejected, and a null dir stands for the
     * working directory. Example: dir /data/in with name '../x' gives /data/x, which does not
     * start with /data/in, so false; 'sub/a.txt' gives /data/in/sub/a.txt, so true.
     * Path.startsWith compares whole name elements, so /data/inbox is not inside /data/in.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        File base = (dir == null ? new File("") : dir).getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * Runs session setup in a fixed order, each step in its own try, so a failure returns that
     * step's error Response instead of throwing; null means every step passed. Only login and
     * directory failures disconnect here. v is used only for the error responses and may be null.
     */
    public Response connect(final DynamicValuesUpload v, boolean sendErrorMail) {
        try {
            // connect
            if ( config.getFtp_port() > 0 &&
                 config.getFtp_port() <= 65535) {
                log.debug("connect(...) - connection to host '" + config.getFtp_host() + "' and port '" + config.getFtp_port() + "'");
                client.connect(config.getFtp_host(), config.getFtp_port());
            } else {
                log.error("connect(...) - invalid ftp port! Connection to host '" + config.getFtp_host() + "' without specific port");
                client.connect(config.getFtp_host());
            }
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00100", e, sendErrorMail, v);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            return r;
        }

        // A socket connect can succeed while the server's greeting still refuses the session, so
        // the greeting's reply code is checked separately.
        try {
            // after connecting we check the reply code
            int reply = client.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                throw new RuntimeException("server replied "+reply+". Failed to open connection!");
            }
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00100", e, sendErrorMail, v);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            return r;
        }

        try {
            // if a user was specified, log in
            if (config.getFtp_user() != null && config.getFtp_account() != null) {
                log.debug("connect(...) - login with user '"+this.config.getFtp_user()+"' and ftp account '"+this.config.getFtp_account()+"'");
                if (!client.login( this.config.getFtp_user(),
                        this.config.getFtp_password(),
                        this.config.getFtp_account())) {
                    throw new RuntimeException("login failed!");
                }
            } else if (this.config.getFtp_user() != null) {
                log.debug("connect(...) - login with user '"+this.config.getFtp_user()+"'");
                if (!client.login(this.config.getFtp_user(),
                        this.config.getFtp_password())) {
                    throw new RuntimeException("login failed!");
                }
            }
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00200", e, sendErrorMail, v);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            disconnect(); // user and password for server is incorrect
            return r;
        }

        // PBSZ 0 and then PROT P are sent only on an FTPSClient and only after login; PROT P asks
        // the server to protect the data channel as well as the control channel.
        try {
            // if FTPS security is set, then this command is necessary
            if (client instanceof FTPSClient) {
                ((FTPSClient)client).execPBSZ(0);
                int reply = client.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    throw new RuntimeException("server replied "+reply+". Failed to set PBSZ to '0'!");
                }
            }
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00200", e, sendErrorMail, v);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            return r;
        }

        try {
            // if implicit or explicit FTPS is set, then this command is necessary
            if (client instanceof FTPSClient) {
                ((FTPSClient)client).execPROT("P");
                int reply = client.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    throw new RuntimeException("server replied "+reply+". Failed to set PROT level to 'P'!");
                }
            }
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00200", e, sendErrorMail, v);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            return r;
        }

        try {
            // change directory if necessary
            if (config.getFtp_directory() != null && !config.getFtp_directory().isEmpty()) {
                log.debug("connect(...) - changing directory to '"+this.config.getFtp_directory()+"'");
                int reply = client.cwd(this.config.getFtp_directory());
                if(!FTPReply.isPositiveCompletion(reply)) {
                    throw new RuntimeException("server replied "+reply+". Failed to change directory!");
                }
            }
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00300", e, sendErrorMail, v);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            disconnect(); // directory is not usable
            return r;
        }

        try {
            // set transfer mode (ASCII or binary)
            if (this.config.getFtp_transferMode().equalsIgnoreCase("AUTO")) {
                client.setFileType(FTPClient.BINARY_FILE_TYPE);
            } else
            if (this.config.getFtp_transferMode().equalsIgnoreCase("TEXT")) {
                client.setFileType(FTPClient.ASCII_FILE_TYPE);
            } else {
                client.setFileType(FTPClient.BINARY_FILE_TYPE); // default = binary
            }

            // passive or active connection mode
            boolean connectionModePassive = this.config.getFtp_connectionMode().equalsIgnoreCase("PASSIVE");
            // Any value other than PASSIVE, compared case-insensitively, selects active mode,
            // where the server opens the data connection back to this host.
            if (connectionModePassive) {
                client.enterLocalPassiveMode();
            } else {
                client.enterLocalActiveMode();
            }
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00100", e, sendErrorMail, v);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            return r;
        }

        // null tells the request handlers that setup passed; any other value is returned to their
        // callers as is.
        return null;
    }

    /**
     * Connects, uploads every temp file from v, optionally renames or moves each one, and in test
     * mode may delete it again. The first failure returns its error Response and stops the
     * remaining files. A connect failure returns before the try, so the finally disconnect runs
     * only once connect has passed.
     */
    @Override
    protected Response handleUploadRequest(final DynamicValuesUpload v, boolean sendErrorMail, boolean testMode, boolean deleteUploadedTestFiles) {
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

        log.info("handleUploadRequest("+(v == null ? "null" : "fileNames="+v.getFileNames())+", "+sendErrorMail+", "+testMode+", "+deleteUploadedTestFiles+")");
        if (v == null) {
            Exception e = new RuntimeException("DynamicValuesUpload are null!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00100", e, sendErrorMail);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
            return r;
        }

        Response res = connect(v, sendErrorMail);
        if (res != null) {
            return res;
        }
        
        String uploadExtension = config.getFtp_uploadExtension();
        String renameExtension = config.getFtp_changeExtension();
        String moveDir = config.getFtp_moveDir();

        // Each option counts as set only when it is non-null and non-empty, so an empty string
        // turns it off.
        final boolean uploadWithExtension = uploadExtension != null && !uploadExtension.isEmpty();
        final boolean changeExtensionAfterUpload = renameExtension != null && !renameExtension.isEmpty();
        final boolean moveDirAfterUpload = moveDir != null && !moveDir.isEmpty();

        try {
            // In test mode with no file names there is nothing to check, so an empty success
            // Response is returned; the finally still disconnects.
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

                        // The upload extension is appended to the full name, e.g. 'a.csv' with
                        // '.tmp' is stored as 'a.csv.tmp'.
                        if (uploadWithExtension) {
                            uploadFileName += uploadExtension;
                            log.debug("handleUploadRequest(...) - uploading file with additional extension '"+uploadExtension+"'");
                        }
                        // A false result from storeFile becomes a failure only when the reply code
                        // is not a positive completion; otherwise the loop goes on as if the
                        // upload had worked.
                        if (!client.storeFile(uploadFileName, is)) {
                            int reply = client.getReplyCode();
                            if (!FTPReply.isPositiveCompletion(reply)) {
                                throw new RuntimeException("server replied "+reply+". Failed to upload file!");
                            }
                        }

                        log.info("handleUploadRequest(...) - file '"+uploadFileName+"' with '"+tf.getFile().length()+"' bytes successfully uploaded to dir '"+(this.config.getFtp_directory() == null ? "" : this.config.getFtp_directory())+"'");

                        // The rename target starts again from the local name, so the upload
                        // extension is dropped when a change extension is set: with '.tmp' and
                        // '.done', 'a.csv.tmp' becomes 'a.csv.done'.
                        String renameFileName = tf.getName();
                        if (changeExtensionAfterUpload) {
                            renameFileName += renameExtension;
                        }

                        boolean error = false;
                        try {
                            // Move plus change gives moveDir/a.csv.done; move alone keeps the
                            // uploaded name, giving moveDir/a.csv.tmp; change alone renames in
                            // place. moveDir is joined to the name with '/' exactly as configured.
                            if (moveDirAfterUpload && changeExtensionAfterUpload) {
                                log.debug("handleUploadRequest(...) - moving file to '"+moveDir+"/"+renameFileName+"'");
                                error = !client.rename(uploadFileName, moveDir+"/"+renameFileName);
                            } else
                            if (moveDirAfterUpload) {
                                log.debug("handleUploadRequest(...) - moving file to '"+moveDir+"/"+uploadFileName+"'");
                                error = !client.rename(uploadFileName, moveDir+"/"+uploadFileName);
                            } else
                            if (changeExtensionAfterUpload) {
                                log.debug("handleUploadRequest(...) - renaming file to '"+renameFileName+"'");
                                error = !client.rename(uploadFileName, renameFileName);
                            }
                            // When no rename case applies, error stays false and the reply code is
                            // still the one from storeFile, so this check passes.
                            int reply = client.getReplyCode();
                            if (!FTPReply.isPositiveCompletion(reply) || error) {
                                String errorMessage = changeExtensionAfterUpload && !moveDirAfterUpload ?
                                        "Failed to rename file!" : "Failed to move file!";
                                throw new RuntimeException("server replied "+reply+". "+errorMessage);
                            }
                        } catch (Exception e) {
                            // A failure from renaming alone gets one code, and any case involving
                            // moveDir gets the other, matching the message chosen above.
                            String errorCode;
                            if (changeExtensionAfterUpload && !moveDirAfterUpload) {
                                errorCode = "COM51C00410";
                            } else {
                                errorCode = "COM51C00411";
                            }

                            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, errorCode, e, sendErrorMail, v);
                            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
                            // The outer finally calls disconnect again; disconnect catches every
                            // exception, so the second call cannot throw.
                            disconnect();
                            return r;
                        }

                        if (testMode && deleteUploadedTestFiles) {
                            // The file is removed under its final name and place: the renamed name
                            // when a change extension is set, else the uploaded name, prefixed
                            // with moveDir when the file was moved.
                            String fileToRemove = changeExtensionAfterUpload ? renameFileName : uploadFileName;
                            log.debug("handleUploadRequest(...) - deleting test file '"+fileToRemove+"'");

                            client.deleteFile(moveDirAfterUpload ? moveDir+"/"+fileToRemove : fileToRemove);

                            log.debug("handleUploadRequest(...) - test file '"+fileToRemove+"' successfully deleted");
                        }
                    }
                }
            } catch (Exception e) {
                // Failures from reading the temp file, storing or deleting end up here under the
                // general upload code; rename failures have already returned with their own codes.
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00400", e, sendErrorMail, v);
                log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
                return r;
            }
        } finally {
            disconnect();
        }

        // Reached only when every file has gone through.
        return new Response(getRequestHandler());
    }

    /**
     * Closes the connection without sending QUIT and never throws, so it can be called from
     * finally blocks and after failed steps.
     */
    public void disconnect() {
        log.debug("disconnect() - disconnecting from '"+this.config.getFtp_host()+"'...");

        try {
            client.disconnect();
        } catch (Exception e) {
            log.warn("disconnect() - "+getRequestHandler()+", disconnecting failed");
        }
    }
    
    /**
     * Connects, lists the current server directory, selects files by name or regex, then downloads
     * them or only reports them, and may delete them on the server. connect gets null instead of
     * v, so connection errors carry no request values. Any Throwable after connect becomes one
     * error Response, and the finally always disconnects.
     */
    @Override
    protected Response handleDownloadRequest(final DynamicValuesDownload v, boolean sendErrorMail, boolean testMode) {
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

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
            // A destination given by the request takes priority; a null or blank one is replaced
            // in v by the configured download dir, so this call changes v.
            if (v.getDestinationDirString() != null && !v.getDestinationDirString().isBlank()) {
                destinationDir = v.getDestinationDir(true);
            } else {
                v.setDestinationDirString(this.config.getFtp_downloadDir());
                destinationDir = v.getDestinationDir(false);
            }

            // storeFiles is false when the request wants only the file list or deletion without
            // download; in both cases nothing is written locally.
            final boolean storeFiles = !v.isGetFileListWithoutDownload() && (v.getDeleteAction() != DELETE_ACTION.WITHOUT_DOWNLOAD);
            // A filter counts as active only when its list is non-null and non-empty.
            final boolean searchFilesWithName = v.getFileNames() != null && !v.getFileNames().isEmpty();
            final boolean searchFilesWithRegex = v.getFileNameRegexes() != null && !v.getFileNameRegexes().isEmpty();
            final List<String> filesToDownload = new ArrayList<>();

            // Lists the working directory left by connect; every entry except '.' and '..' is a
            // candidate.
            final FTPFile[] ls = client.listFiles();
            if (ls != null && ls.length >= 1) {
                for (FTPFile ftpf : ls) {
                    String fileName = ftpf.getName();
                    if (fileName.equals(".") || fileName.equals("..")) {
                        continue;
                    }

                    boolean fileAdded = false;

                    // Names must match in full and case-insensitively; a name match adds the entry
                    // and skips the regex check, so no entry is added twice.
                    if (searchFilesWithName) {
                        for (String f : v.getFileNames()) {
                            if (fileName.equalsIgnoreCase(f)) {
                                // The name is equal
                                log.trace("handleDownloadRequest(...) - file name match '"+f+"' adding to download list: "+fileName+" /// "+ftpf.getRawListing());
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
                            // String.matches has to cover the whole name: '.*\.csv' matches
                            // 'a.csv', but 'csv' does not.
                            if (fileName.matches(r)) {
                                // The name matches the regex
                                log.trace("handleDownloadRequest(...) - file name regex match '"+r+"' adding to download list: "+fileName+" /// "+ftpf.getRawListing());
                                filesToDownload.add(fileName);
                                fileAdded = true;
                                break;
                            }
                        }

                        if (fileAdded) {
                            continue;
                        }
                    }

                    // With no filters at all, every entry is taken; with filters, an entry that
                    // matched nothing is only logged.
                    if (!searchFilesWithName && !searchFilesWithRegex) {
                        log.trace("handleDownloadRequest(...) - file found, adding to download list: "+fileName+" /// "+ftpf.getRawListing());
                        filesToDownload.add(fileName);
                    } else
                    if (!fileAdded) {
                        // skip file
                        log.trace("handleDownloadRequest(...) - file '"+fileName+"' skipped, no match found with file names and/or regexes");
                    }
                }
            } else
            if (searchFilesWithName) {
                // When the listing is null or empty, the reply failed and names were requested,
                // those names are tried directly. An empty listing with a positive reply yields no
                // files, and a request with only regexes has no fallback.
                if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    // listing failed, so just try to get the files by their names
                    log.info("handleDownloadRequest(...) - failed to list files, server replied: "+client.getReplyCode());                    
                    for (String f : v.getFileNames()) {
                        filesToDownload.add(f);
                    }
                }
            }

            // In test mode or without storing, both lists get the remote names, so the response
            // then reports server names instead of local paths.
            if (testMode || !storeFiles) {
                downloadedFiles.addAll(filesToDownload);
                downloadedFilesRemoteNames.addAll(filesToDownload);
            } else {
                for (String fn : filesToDownload) {

                    File file = new File(destinationDir, fn);
                    // Remote names come from the server or the request and may contain path parts,
                    // so each target is checked to lie below destinationDir before anything is
                    // written.
                    if (!isInsideDir(destinationDir, file)) {
                        log.warn("handleDownloadRequest(...) - skipping file '"+fn+"', target path is outside of the destination directory");
                        continue;
                    }
                    log.debug("handleDownloadRequest(...) - start downloading file to: "+file);
    
                    // A null stream means the server refused the transfer; the file is skipped and
                    // nothing is recorded for it.
                    try (InputStream is = client.retrieveFileStream(fn)) {
                        if (is == null) {
                            log.warn("handleDownloadRequest(...) - failed to download file '"+fn+"', file does not exist");
                        } else {
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                log.debug("handleDownloadRequest(...) - begin download: file="+fn);
                                long transferred = transfer(is, fos);
                                log.info("handleDownloadRequest(...) - download finished: file='"+fn+"', size="+transferred);
                                // The local list holds the path relative to v.getHvs32RootPath(),
                                // and the remote list keeps the server name for the deletion step;
                                // both are appended together so their last entries stay paired.
                                downloadedFiles.add(FileAndPathHelper.relativize(v.getHvs32RootPath(), file).getPath());
                                downloadedFilesRemoteNames.add(fn);
                            }
                            // read the transfer's closing reply, else the next command gets it
                            is.close();
                            // completePendingCommand reads the final reply. If it is negative,
                            // both last entries are taken back and the local file is deleted, so
                            // the file counts as not downloaded.
                            if (!client.completePendingCommand()) {
                                log.warn("handleDownloadRequest(...) - failed to download file '"+fn+"', server replied: "+client.getReplyCode());
                                downloadedFiles.remove(downloadedFiles.size() - 1);
                                downloadedFilesRemoteNames.remove(downloadedFilesRemoteNames.size() - 1);
                                file.delete();
                            }
                        }
                    }
                }
            }

            // AFTER_DOWNLOAD deletes only after a real download outside test mode, while
            // WITHOUT_DOWNLOAD deletes every selected file, even in test mode. Only names in
            // downloadedFilesRemoteNames are deleted, so skipped or failed downloads stay on the
            // server.
            if ((v.getDeleteAction() == DELETE_ACTION.AFTER_DOWNLOAD && storeFiles && !testMode) ||
                (v.getDeleteAction() == DELETE_ACTION.WITHOUT_DOWNLOAD)) {
                log.info("handleDownloadRequest(...) - deleting files on server, delete action is set to: "+v.getDeleteAction());

                for (String f : downloadedFilesRemoteNames) {
                    try {
                        log.debug("handleDownloadRequest(...) - deleting file from server: '"+f+"'");
                        // A false result is turned into an IOException so it shares the handling
                        // below; a failed deletion is logged but does not fail the request.
                        if (!client.deleteFile(f)) {
                            throw new IOException("delete file '"+f+"' failed");
                        }
                    } catch (IOException e) {
                        log.debug("handleDownloadRequest(...) - failed to delete file from server: '"+f+"'", e);
                        if (v.getDeleteAction() == DELETE_ACTION.WITHOUT_DOWNLOAD) {
                            // With WITHOUT_DOWNLOAD both lists hold the same remote names, so
                            // removing f drops the file still on the server from the response;
                            // after a real download the local path stays listed.
                            downloadedFiles.remove(f); // we remove the 'pseudo' download path from list
                        }
                    }
                }
            }

        } catch (Throwable t) {
            // Catches Throwable, errors included, so any problem after connecting becomes one
            // error Response under the general download code, and files downloaded before it are
            // not reported.
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM51C00500", t, sendErrorMail);
            log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), t);
            return r;
        } finally {
            disconnect();
        }

        // On success returns the collected list, which may be empty.
        return new DownloadFileResponse(getRequestHandler(), downloadedFiles);
    }

    /**
     * Every call returns an error Response, whatever v holds, and never touches the connection.
     */
    @Override
    protected Response handleSendMessageRequest(DynamicValuesSendMessage v, boolean sendErrorMail, boolean testMode) {
        log.info("handleSendMessageRequest("+(v == null ? "null" : "fileNames="+v.getFileNames())+", "+sendErrorMail+", "+testMode+")");

        Exception e = new UnsupportedOperationException("Not supported!");
        Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM51C99999", e, sendErrorMail);
        log.error(getRequestHandler()+", "+r.getStatusCode()+" | "+r.getErrorTextEN(), e);
        return r;
    }

}

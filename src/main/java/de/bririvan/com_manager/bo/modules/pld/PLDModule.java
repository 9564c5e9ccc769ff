/*
 * Uploads one file over HTTPS as a two-part multipart/mixed POST: the first part carries fixed
 * protocol parameters plus the URL-encoded user and password, and the second carries the file
 * text, with all line ends turned into CRLF. init must run first, because it builds the URL and
 * opens the shared connection field, directly or through a proxy. handleUploadRequest then reads
 * the file, posts it through httpPost, disconnects, and splits the reply into line groups at each
 * boundary line. From those groups createResponseOfBoundaryList derives the returned Response, and
 * saveReport2File writes up to three report files. Download and send-message requests always get
 * an error response.
 */
package de.bririvan.com_manager.bo.modules.pld;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.bo.modules.proxy.ProxyHelper;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * COM-Manager "PLD-Module" to perform the upload of PLD - Files (UPS).
 */
public class PLDModule extends AbstractCommunicationModule {

    /**
     * Boundary token named in the Content-Type header and used to build the separator and
     * terminator lines of the request body.
     */
    private static final String BOUNDARY_KEY = "BOUNDARY";

    /**
     * Also what the response parser searches for: any reply line containing it closes the current
     * line group.
     */
    private static final String BOUNDARY_SEPARATOR = "--" + BOUNDARY_KEY;

    private static final String BOUNDARY_TERMINATOR = "--" + BOUNDARY_KEY + "--";

    /**
     * CRLF, used as the multipart line break, as the target of line-end normalisation and as the
     * line break in joined and wrapped report text.
     */
    private static final String BOUNDARY_LINE_DELIMITER = "\r\n";

    /**
     * Supplies host, path, user, password, proxy id and report directory.
     */
    private final PLDModuleConfig config;

    /**
     * Null until init succeeds, which handleUploadRequest checks; closeConnection disconnects it
     * but leaves the reference set.
     */
    private HttpsURLConnection connection;

    /**
     * Creates a new instance of PLDModule.
     *
     * @param requestHandler RequestHandler
     * @param config PLDModuleConfig
     * @throws java.rmi.RemoteException
     */
    public PLDModule(RequestHandler requestHandler, PLDModuleConfig config) throws RemoteException {
        super(requestHandler, config);
        this.config = config;
    }

    /**
     * Validates host and path, builds the HTTPS URL and configures a POST connection; nothing is
     * sent until httpPost writes the body.
     */
    @Override
    public void init(boolean sendErrorMail) throws Exception {
        log.info("init(sendErrorMail: " + sendErrorMail + ")");

        String host = config.getPld_host();
        String path = config.getPld_path();

        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("host is empty or null!");
        }
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path is empty or null!");
        }

        String httpsURLString = (host.startsWith("https://") ? "" : "https://")
                + host
                + ((path.startsWith("/") || host.endsWith("/")) ? "" : "/") + path;

        URL httpsUrl = new URL(httpsURLString);

        // A null proxy means a direct connection, otherwise the request goes through the
        // configured proxy.
        Proxy proxy = ProxyHelper.getProxy(PLDModule.class.getName(), config.getProxyID());
        if (proxy == null) {
            connection = (HttpsURLConnection) httpsUrl.openConnection();
        } else {
            connection = (HttpsURLConnection) httpsUrl.openConnection(proxy);
        }
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        // Connecting may take up to 5 seconds, while reading the reply may take up to 300 seconds,
        // since the server answers only after handling the whole file.
        connection.setReadTimeout(300000); // 5 Minuten warten
        // Required before getOutputStream can be used to write the request body.
        connection.setDoOutput(true);
    }

    /**
     * Builds the full multipart body, sets its headers, writes it and returns the reply text for
     * HTTP 200; any other status, and any I/O failure, surfaces as IOException, which
     * handleUploadRequest maps to COM54C04000.
     */
    private String httpPost(String data) throws IOException {
        // URLEncoder output is plain ASCII, so the character count used for the part-1
        // Content-length equals its byte count.
        String userEnc = URLEncoder.encode(config.getPld_user(), StandardCharsets.ISO_8859_1.toString());
        String passwordEnc = URLEncoder.encode(config.getPld_password(), StandardCharsets.ISO_8859_1.toString());

        String msg_part1 = "AppVersion=1.0&AcceptUPSLicenseAgreement=YES&ResponseType=application/x-ups-pld&VersionNumber=V4R1&UserId=" + userEnc + "&Password=" + passwordEnc;
        String msg_part1_h1 = "Content-type: application/x-www-form-urlencoded";
        String msg_part1_h2 = "Content-length: " + msg_part1.length();

        String msg_part2_h1 = "Content-type: application/x-ups-binary";
        // Measured after normalisation so it matches the text actually sent, e.g. data "A\nB"
        // becomes "A\r\nB" and gives length 4.
        String msg_part2_h2 = "Content-length: " + withCrLfLineEnds(data).length();

        // Part 1 is separator, two part headers, blank line, parameters, blank line; then part 2
        // opens with separator, its two headers and a blank line, so the file text follows
        // directly.
        String pld_msg_p1 = BOUNDARY_SEPARATOR + BOUNDARY_LINE_DELIMITER
                + msg_part1_h1 + BOUNDARY_LINE_DELIMITER + msg_part1_h2
                + BOUNDARY_LINE_DELIMITER + BOUNDARY_LINE_DELIMITER + msg_part1 + BOUNDARY_LINE_DELIMITER + BOUNDARY_LINE_DELIMITER
                + BOUNDARY_SEPARATOR + BOUNDARY_LINE_DELIMITER
                + msg_part2_h1 + BOUNDARY_LINE_DELIMITER + msg_part2_h2
                + BOUNDARY_LINE_DELIMITER + BOUNDARY_LINE_DELIMITER;

        // The file text is followed by a blank line and the closing terminator, which has no
        // trailing line break.
        String pld_msg_p2 = data
                + BOUNDARY_LINE_DELIMITER + BOUNDARY_LINE_DELIMITER + BOUNDARY_TERMINATOR;

        String pld_msg = pld_msg_p1 + pld_msg_p2;
        // Normalising the whole message is harmless for the constant parts, because their CRLFs
        // are first collapsed and then restored unchanged.
        String pld_msg_final = withCrLfLineEnds(pld_msg);

        // Content-Length is taken from the final string's character count after normalisation.
        connection.setRequestProperty("Content-Type", "multipart/mixed; boundary=" + BOUNDARY_KEY);
        connection.setRequestProperty(
                "Content-Length", "" + pld_msg_final.length());

        // Passwort nicht im Log ausgeben
        String passwordParam = "&Password=" + passwordEnc;
        // The masked form replaces exactly the encoded password parameter, so it must be built
        // from the same passwordEnc used in the body.
        String maskedPasswordParam = "&Password=****";
        // Trace output shows the whole body including the file, while the info line below logs
        // only the header part and the file size.
        log.trace("httpPost() - posting: " + BOUNDARY_LINE_DELIMITER + pld_msg_final.replace(passwordParam, maskedPasswordParam));
        log.info("httpPost() - posting: " + BOUNDARY_LINE_DELIMITER + pld_msg_p1.replace(passwordParam, maskedPasswordParam) + "<content of file -> " + data.length() + " bytes>");

        try (OutputStream outputStream = connection.getOutputStream()) {
            // getBytes without an argument encodes with the platform default charset.
            outputStream.write(pld_msg_final.getBytes());
        }

        // Reading the status completes the request; the reply body is read only for 200.
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            String response = receiveString();
            return response;
        } else {
            throw new IOException("Server returned ERROR status: " + status);
        }
    }

    /**
     * Collapses existing CRLF pairs to LF first, so they are not doubled, then expands every LF to
     * CRLF, e.g. "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc"; replaceAll treats the
     * patterns as regular expressions.
     */
    private static String withCrLfLineEnds(String s) {
        return s
                .replaceAll(BOUNDARY_LINE_DELIMITER, "\n")
                .replaceAll("\\r", "\r\n")
                .replaceAll("\\n", BOUNDARY_LINE_DELIMITER);
    }

    /**
     * Safe to call before init; it is called on every exit path of an upload that gets past the
     * connection check, except parse failures, which happen after the connection is already
     * closed.
     */
    private void closeConnection() {
        log.trace("closeConnection()");
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Copies the reply stream, decoded with the platform default charset, in chunks of up to 1024
     * chars until read signals the end.
     */
    private String receiveString() throws IOException {
        log.trace("receiveString()");
        try (StringWriter writer = new StringWriter();
                InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {

            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, n);
            }
            return writer.toString();
        }
    }

    /**
     * Zerlegt den String in eine oder mehrere Listen, in denen die Zeilen des
     * Response-Strings als Eintraege enthalten sind. Fuer den Fall, dass der
     * String mehrere Boundaries enthaelt, wird fuer jede Boundary eine eigene
     * Liste erzeugt und in einer aeusseren Liste abgelegt.
     * Diese aeussere Liste wird dann zurueckgegeben.
     *
     * @param responseString String
     * @return List
     */
    private List<List<String>> parseResponseString2BoundaryList(String responseString) {
        // Walks the bytes of the default-charset encoding, each cast to char, and ends a line only
        // at CR followed by LF. A lone CR is dropped and a lone LF stays in the line. Empty lines
        // are skipped, and separator lines are not stored. Text after the last CRLF, such as an
        // unterminated closing boundary, is never added. Example:
        // "--BOUNDARY\r\nA\r\n\r\nB\r\n--BOUNDARY\r\nC\r\n--BOUNDARY--" gives [[A, B], [C]].
        log.trace("parseResponseString2BoundaryList(...)");

        List<List<String>> boundaries = new ArrayList<>();

        // Null or empty input gives an empty list, which createResponseOfBoundaryList reports as
        // COM54C01000.
        if (responseString == null || responseString.isEmpty()) {
            return boundaries;
        }

        List<String> linesTemp = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        boolean lastByteCR = false;
        for (byte b : responseString.getBytes()) {
            if (b == 13) {
                lastByteCR = true;
                continue;
            } else if (lastByteCR && b == 10) {
                if (line.length() > 0) {
                    if (line.indexOf(BOUNDARY_SEPARATOR) >= 0) {
                        // Consecutive separators, or a leading one, produce no empty group.
                        if (!linesTemp.isEmpty()) {
                            // A copy is stored because linesTemp is cleared and reused for the
                            // next group.
                            List<String> o = new ArrayList<>();
                            o.addAll(linesTemp);
                            boundaries.add(o);
                            linesTemp.clear();
                        }
                    } else {
                        linesTemp.add(line.toString());
                    }
                }
                line = new StringBuilder();
                lastByteCR = false;
                continue;
            } else {
                line.append((char) b);
            }
            lastByteCR = false;
        }

        // The last group is stored only if it has lines, since no separator line follows it.
        if (!linesTemp.isEmpty()) {
            boundaries.add(linesTemp);
        }

        return boundaries;
    }

    /**
     * Durchsucht die Boundaries nach der Statuszeile und wertet den Returncode aus.
     *
     * @param boundaries List<List<String>>
     * @param sendErrorMail boolean
     * @param v
     * @return Response
     */
    private Response createResponseOfBoundaryList(List<List<String>> boundaries, boolean sendErrorMail, DynamicValuesUpload v) {

        // Finds the first line equal, ignoring case, to the psmpld content type, then takes the
        // next line in the same group that is longer than 9 characters and starts with
        // "UPSOnLine". The search ends with that group even when no status line follows the marker
        // there.
        String statusLine = null;

        boolean found = false;
        for (List<String> b : boundaries) {
            for (String s : b) {
                if (!found && s != null && s.equalsIgnoreCase("Content-type: application/x-ups-psmpld")) {
                    found = true;
                    continue;
                } else if (found && s.length() > 9 && (s.substring(0, 9)).equalsIgnoreCase("UPSOnLine")) {
                    statusLine = s;
                    break;
                }
            }
            if (found) {
                break;
            }
        }

        if (found && statusLine != null && !statusLine.isEmpty()) {
            /**
             * Statuszeile zerlegen
             */
            String[] fields = statusLine.split("%");
            if (fields.length < 4) {
                Exception e = new RuntimeException("error in response - no status code found!");
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C01000", e, sendErrorMail, v);
                log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
                return r;
            }
            String returnCode = fields[2];
            String statusCodeText = fields[3];
            String statusCode;
            // When field 3 has 4 characters or fewer, both statusCode and statusText hold the
            // whole field, e.g. "12" gives "12" and "12".
            if (statusCodeText.length() >= 4) {
                statusCode = statusCodeText.substring(0, 4);
            } else {
                statusCode = statusCodeText;
            }
            String statusText;
            if (statusCodeText.length() > 4) {
                statusText = statusCodeText.substring(4).trim();
            } else {
                statusText = statusCodeText;
            }

            /**
             * Returncode auswerten
             */
            Response response;
            // Reason 3005 is checked before the return code, so it wins even over "0000". It
            // yields the same 2 and W-key form as 6930 and never requests an error mail.
            if(statusCode != null && statusCode.equals("3005")){
                log.info("response code: '" + returnCode + "' - reason code: '3005' -> FILE ALREADY PROCESSED: " + statusCode + " - " + statusText);
                response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM54W03005", statusCode + " - " + statusText, statusCode + " - " + statusText, null, false, v);
            } else {
                // Only the return codes 6931, 6932 and any unknown code pass sendErrorMail on.
                // Their detail text is omitted when the reason code or its text is empty.
                switch (returnCode) {
                    case "0000":
                        /**
                         * Fehlerfrei uebertragen.
                         */
                        response = new Response(getRequestHandler());
                        log.info("response code: 0000 - successful");
                        break;
                    case "6930":
                        /**
                         * Als Warnung behandeln.
                         */
                        response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM54W06930", statusCode + " - " + statusText, statusCode + " - " + statusText, null, false, v);
                        log.warn(getRequestHandler() + ", response code: " + statusCode + " - " + statusText + " -> " + response.getErrorTextEN());
                        break;
                    case "6931":
                        /**
                         * Fehler in der PLD-Datei.
                         */
                        {
                            if (statusCode.isEmpty() || statusText.isEmpty()) {
                                Exception e = new Exception("6931 PLD Error - Failed upload due to errors in the PLD data.");
                                response = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C06931", e, sendErrorMail, v);
                                log.error("response code: 6931 - " + response.getStatusCode() + " | " + response.getErrorTextEN() + " - " + getRequestHandler(), e);
                            } else {
                                String addErrorText = statusCode + " - " + statusText;
                                Exception e = new Exception("6931 PLD Error - Failed upload due to errors in the PLD data. " + addErrorText);
                                response = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C06931", addErrorText, addErrorText, e, sendErrorMail, v);
                                log.error("response code: " + statusCode + " - " + statusText + " -> " + response.getErrorTextEN() + " - " + getRequestHandler());
                            }
                        }
                        break;
                    case "6932":
                        /**
                         * Fehler in den Uebertragungsparametern -> schwerer Fehler
                         */
                        {
                            if (statusCode.isEmpty() || statusText.isEmpty()) {
                                Exception e = new Exception("6932 PLD Severe Error - Failed upload due to errors in the input parameters.");
                                response = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C06932", e, sendErrorMail, v);
                                log.error("response code: 6932 - " + response.getStatusCode() + " | " + response.getErrorTextEN() + " - " + getRequestHandler(), e);
                            } else {
                                String addErrorText = statusCode + " - " + statusText;
                                Exception e = new Exception("6932 PLD Severe Error - Failed upload due to errors in the input parameters. " + addErrorText);
                                response = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C06932", addErrorText, addErrorText, e, sendErrorMail, v);
                                log.error("response code: " + statusCode + " - " + statusText + " -> " + response.getErrorTextEN() + " - " + getRequestHandler());
                            }
                        }
                        break;
                    default:
                        /**
                         * Unbekannter Fehler
                         */
                        {
                            if (statusCode.isEmpty() || statusText.isEmpty()) {
                                Exception e = new Exception("Unknown PLD Error - Failed upload due to unknown errors.");
                                response = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C06933", e, sendErrorMail, v);
                                log.error("response code: " + returnCode + " - " + response.getErrorTextEN() + " - " + getRequestHandler());
                            } else {
                                String addErrorText = statusCode + " - " + statusText;
                                Exception e = new Exception("Unknown PLD Error - Failed upload due to unknown errors. " + addErrorText);
                                response = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C06933", addErrorText, addErrorText, e, sendErrorMail, v);
                                log.error("response code: " + statusCode + " - " + statusText + " -> " + response.getErrorTextEN() + " - " + getRequestHandler());
                            }
                        }
                        break;
                }
            }

            return response;

        } else {
            // Reached when no psmpld marker or no status line was found, with the same key as a
            // status line that has too few fields.
            Exception e = new RuntimeException("error in response - no status code found!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C01000", e, sendErrorMail, v);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
    }

    private File createReportFileName(File path, int ffDateiNr, File ffDatei, String appendix) {
        StringBuilder sbFileName = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        if (ffDateiNr > 0) {
            sbFileName.append(ffDateiNr).append("_");
        }
        sbFileName.append(ffDatei.getName()).append("_");
        sbFileName.append(sdf.format(new Date()));
        sbFileName.append("_").append(appendix);
        sbFileName.append(".TXT");

        return new File(path, sbFileName.toString());
    }

    /**
     * Takes the first group containing a line equal, ignoring case, to the x-ups-pld content type
     * and reads a fixed-width report block from it. Parse errors such as a bad number or a
     * too-short block propagate as exceptions, which handleUploadRequest logs as a COM54W01200
     * warning without changing the upload result.
     */
    private void saveReport2File(File errorReportFile, File statusReportFile, File controlReportFile, List<List<String>> boundaries) {

        boolean found = false;
        List<String> boundary = new ArrayList<>();

        for (List<String> b : boundaries) {
            for (String s : b) {
                if (!found && s != null && s.equalsIgnoreCase("Content-type: application/x-ups-pld")) {
                    found = true;
                    boundary.addAll(b);
                    break;
                }
            }
            if (found) {
                break;
            }
        }

        // At least 3 lines are needed, because the first two are dropped and one must remain.
        if (!found || boundary.size() < 3) {
            log.warn("saveReport2File() - " + getRequestHandler() + ", error in response -> no report found!");
            return;
        }

        // Boundary-Typenzeilen entfernen
        boundary.remove(0);
        // Removes the first two lines of the group whatever they contain, not the marker line it
        // was found by.
        boundary.remove(0);

        // Reportstring zusammensetzen
        StringBuilder content = new StringBuilder();
        // The joining CRLFs become part of the content and count toward the report lengths read
        // below.
        for (String s : boundary) {
            if (content.length() > 0) {
                content.append(BOUNDARY_LINE_DELIMITER);
            }
            content.append(s);
        }

        // -> Etwas lang muss die Datei wohl schon sein
        if (content.length() < 12) {
            log.warn("saveReport2File() - " + getRequestHandler() + ", error in response -> no report found!");
            return;
        }

        // Anzahl der Reports ermitteln
        String numOfReportsString = content.substring(0, 4);
        // Labeltext ermitteln (brauchen wier aber nicht)
        content.substring(4, 12);
        // A non-numeric count throws NumberFormatException.
        int numOfReports = Integer.parseInt(numOfReportsString);

        // Jetzt folgt fuer jeden Report jeweils ein Typfeld von 1 Zeichen Laenge
        // und ein Laenge von 8 Zeichen Laenge....
        int currentIndex = 12;

        String statusReport = null, controlReport = null, errorReport = null;
        // Each report is a 1-character type, an 8-digit length and that many characters. For
        // example, "0001XXXXXXXX100000005hello" gives one report of type "1" whose status text is
        // "hello". Unknown types are read and then ignored, and a later report of the same type
        // replaces an earlier one.
        for (int i = 0; i < numOfReports; i++) {

            // Typ ermitteln
            String typeOfReport = content.substring(currentIndex++, currentIndex);

            // Laenge ermitteln
            String lengthOfReportString = content.substring(currentIndex, currentIndex += 8);
            int lengthOfReport = Integer.parseInt(lengthOfReportString);

            // Rueckgabetext des Reports auslesen
            String reportContent = content.substring(currentIndex, currentIndex += lengthOfReport);

            // Report je nach Typ zuordnen
            if (typeOfReport.equals("1")) {
                statusReport = reportContent;
            } else if (typeOfReport.equals("2")) {
                /**
                 * In Zeilen zu je 80 Zeichen umbrechen
                 */
                errorReport = format2MultiLines(reportContent, 80);
            } else if (typeOfReport.equals("3")) {
                /**
                 * In Zeilen zu je 80 Zeichen umbrechen
                 */
                controlReport = format2MultiLines(reportContent, 80);
            }
        }

        // Each report is written only when it was found and its target file is non-null. A failed
        // directory creation is ignored, and a file that cannot be opened is only logged.
        // PrintWriter uses the default charset, and println appends the system line separator.
        if (statusReport != null && statusReportFile != null) {
            try {
                if (statusReportFile.getParentFile() != null) {
                    statusReportFile.getParentFile().mkdirs();
                }
            } catch (Throwable t) {
                // nop
            }
            try (PrintWriter out = new PrintWriter(statusReportFile)) {
                out.println(statusReport);
            } catch (FileNotFoundException ex) {
                log.error(getRequestHandler() + ", error while writing status report to file '" + statusReportFile + "'");
            }
        }
        if (controlReport != null && controlReportFile != null) {
            try {
                if (controlReportFile.getParentFile() != null) {
                    controlReportFile.getParentFile().mkdirs();
                }
            } catch (Throwable t) {
                // nop
            }
            try (PrintWriter out = new PrintWriter(controlReportFile)) {
                out.println(controlReport);
            } catch (FileNotFoundException ex) {
                log.error(getRequestHandler() + ", error while writing control report to file '" + controlReportFile + "'");
            }
        }
        if (errorReport != null && errorReportFile != null) {
            try {
                if (errorReportFile.getParentFile() != null) {
                    errorReportFile.getParentFile().mkdirs();
                }
            } catch (Throwable t) {
                // nop
            }
            try (PrintWriter out = new PrintWriter(errorReportFile)) {
                out.println(errorReport);
            } catch (FileNotFoundException ex) {
                log.error(getRequestHandler() + ", error while writing error report to file '" + errorReportFile + "'");
            }
        }
    }

    /**
     * Cuts src into chunks of numOfBytes characters, each followed by CRLF. For example, 170
     * characters at 80 give lines of 80, 80 and 10, while exactly 160 give two lines, because the
     * second chunk reaches the end and ends the loop. An empty src gives "".
     */
    private String format2MultiLines(String src, int numOfBytes) {
        StringBuilder sb = new StringBuilder();
        int currentBytes = 0;
        while (currentBytes < src.length()) {
            if (currentBytes + numOfBytes >= src.length()) {
                sb.append(src.substring(currentBytes));
                sb.append(BOUNDARY_LINE_DELIMITER);
                break;
            } else {
                sb.append(src.substring(currentBytes, currentBytes += numOfBytes));
                sb.append(BOUNDARY_LINE_DELIMITER);
            }
        }
        return sb.toString();
    }

    /**
     * Checks the input and the connection, reads the file, posts it and closes the connection,
     * then parses the reply into a Response before saving the reports. Each failing stage returns
     * its own error key, and only a failure while saving reports leaves the parsed response in
     * place.
     */
    @Override
    protected Response handleUploadRequest(DynamicValuesUpload v, boolean sendErrorMail, boolean testMode, boolean deleteUploadedTestFiles) {
        log.info("handleUploadRequest(" + (v == null ? "null" : "fileNames=" + v.getFileNames()) + ", " + sendErrorMail + ", " + testMode + ")");

        // This early error goes out without v, unlike the later ones.
        if (v == null) {
            Exception e = new RuntimeException("DynamicValuesUpload are null!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00100", e, sendErrorMail);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // A null connection means init was not run or failed.
        if (connection == null) {
            Exception e = new RuntimeException("https connection is not ready!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C02000", e, sendErrorMail, v);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        StringBuilder data = new StringBuilder();
        File ediFile;
        // EDI-Datei einlesen
        try {
            // In test mode a fixed relative file is uploaded instead of the temp file.
            if (testMode) {
                ediFile = new File("./test/pld/TEST");
            } else {
                // Only the first temp file is uploaded; an empty list throws, which the catch
                // below reports as COM54C03000.
                TempFileHandler.TempFile tempFile = (TempFileHandler.TempFile) v.getTempFiles(testMode).get(0);
                ediFile = tempFile.getFile();
            }
            log.debug("handleUploadRequest() - reading EDI file '" + ediFile + "'...");
            byte[] content = Files.readAllBytes(ediFile.toPath());
            // The bytes are decoded as UTF-8 here but re-encoded with the default charset when
            // posted.
            data.append(new String(content, Charset.forName("UTF-8")));
        } catch (Throwable t) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C03000", t, sendErrorMail, v);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
            closeConnection();
            return r;
        }

        String responseString;

        try {
            log.info("handleUploadRequest() - requesting server...");
            responseString = httpPost(data.toString());
            log.trace("handleUploadRequest() - received response:\r\n" + (responseString == null ? "<NULL>" : responseString));
            log.info("handleUploadRequest() - received response with " + (responseString == null ? "<NULL>" : responseString.length()) + " characters from server successfully");
        } catch (Throwable t) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C04000", t, sendErrorMail, v);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
            closeConnection();
            return r;
        }
        // Disconnects once the reply is fully read, before parsing, so a parse failure below needs
        // no close.
        closeConnection();

        List<List<String>> boundaries;
        Response response;
        try {
            log.debug("handleUploadRequest() - parsing response...");
            boundaries = parseResponseString2BoundaryList(responseString);
            response = createResponseOfBoundaryList(boundaries, sendErrorMail, v);
        } catch (Throwable t) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C01100", t, sendErrorMail, v);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
            return r;
        }

        // Reports are saved even when the parsed response is an error, since the reply may still
        // carry a report block.
        try {
            // A null report path makes the File constructor throw NullPointerException, which
            // lands in the catch below.
            File reportPath = new File(config.getPld_reportPath());
            File errorReportFile = createReportFileName(reportPath, v.getFfDateiNr(), ediFile, "ERR");
            File controlReportFile = createReportFileName(reportPath, v.getFfDateiNr(), ediFile, "CTRL");
            File statusReportFile = createReportFileName(reportPath, v.getFfDateiNr(), ediFile, "STAT");
            log.debug("handleUploadRequest() - saving reports to '" + statusReportFile + "'...");
            saveReport2File(errorReportFile, statusReportFile, controlReportFile, boundaries);
        } catch (Throwable t) {
            // The warning response built here is only logged; the parsed response is still
            // returned.
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM54W01200", t, sendErrorMail, v);
            log.warn(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), t);
        }

        return response;

    }

    /**
     * Always returns COM54C99999 without contacting the server.
     */
    @Override
    protected Response handleDownloadRequest(DynamicValuesDownload v, boolean sendErrorMail, boolean testMode) {
        log.info("handleDownloadRequest(" + (v == null ? "null" : "destinationDirString=" + v.getDestinationDirString()) + ", " + sendErrorMail + ", " + testMode + ")");
        Exception e = new UnsupportedOperationException("Not supported!");
        Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C99999", e, sendErrorMail);
        log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
        return r;
    }

    /**
     * Always returns COM54C99999 without contacting the server.
     */
    @Override
    protected Response handleSendMessageRequest(DynamicValuesSendMessage v, boolean sendErrorMail, boolean testMode) {
        log.info("handleSendMessageRequest(" + (v == null ? "null" : "fileNames=" + v.getFileNames()) + ", " + sendErrorMail + ", " + testMode + ")");
        Exception e = new UnsupportedOperationException("Not supported!");
        Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM54C99999", e, sendErrorMail);
        log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
        return r;
    }
}

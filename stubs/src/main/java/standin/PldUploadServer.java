/* Stand-in for the UPS PLD upload server (package level detail files; not reachable here), as
 * PLDModule talks to it: an HTTPS POST of a multipart/mixed body whose first part is the
 * url-encoded form (UserId, Password, VersionNumber, AcceptUPSLicenseAgreement...) and whose second
 * part is the PLD file (application/x-ups-binary). It answers with the same boundary: an
 * application/x-ups-psmpld part holding the status line UPSOnLine%<version>%<return code>%<reason
 * code><text>, and an application/x-ups-pld part holding the reports. Its codes are its own,
 * computed from the upload: 0000 accepted; reason 3005 for a file it has already accepted; 6931 for
 * an empty file; 6932 for wrong credentials, a refused licence agreement or a missing part. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Start: {@code java -cp <class path> standin.PldUploadServer port=8443 user=<user> password=<password> dir=pld-standin}
 * (optional path=/hapld/tos/kdwhapltos). The module config points at it with
 * {@code pld.host=https://localhost:8443}. Accepted files are kept in {@code <dir>/received/}; the
 * certificate and trust store are made in {@code <dir>} (see {@link StandInTls}).
 */
public class PldUploadServer
{
	public static final String DEFAULT_PATH = "/hapld/tos/kdwhapltos";

	private final HttpsServer server;
	private final String user;
	private final String password;
	private final File receivedDir;

	public PldUploadServer(int port, String path, String user, String password, File dir) throws Exception
	{
		this.user = user;
		this.password = password;
		this.receivedDir = new File(dir, "received");
		receivedDir.mkdirs();
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext(dir)));
		server.createContext(path, this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		Properties p = new Properties();
		for (String a : args) {
			p.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		}
		File dir = new File(p.getProperty("dir", "pld-standin")).getAbsoluteFile();
		PldUploadServer s = new PldUploadServer(Integer.parseInt(p.getProperty("port", "8443")), p.getProperty("path", DEFAULT_PATH),
				p.getProperty("user"), p.getProperty("password"), dir);
		System.out.println("PLD stand-in on https://localhost:" + s.getPort() + p.getProperty("path", DEFAULT_PATH)
				+ ", trust store " + new File(dir, StandInTls.TRUST_STORE));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try (ex) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			int b = type == null ? -1 : type.indexOf("boundary=");
			if (b < 0 || !"POST".equals(ex.getRequestMethod()) || !type.toLowerCase().startsWith("multipart/mixed")) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			String boundary = type.substring(b + 9).replace("\"", "").trim();
			// ISO-8859-1 keeps every byte as one char, so the file part is stored unchanged
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> form = null;
			String data = null;
			for (String[] part : parts(body, boundary)) {
				if (part[0].contains("application/x-www-form-urlencoded")) {
					form = formFields(part[1].trim());
				} else if (part[0].contains("application/x-ups-binary")) {
					data = part[1];
				}
			}
			byte[] answer = answer(boundary, form, data);
			ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + boundary);
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer);
			}
		}
	}

	/** The status line and the reports computed from the form and the file. */
	private byte[] answer(String boundary, Map<String, String> form, String data) throws IOException
	{
		String version = form == null ? "" : form.getOrDefault("VersionNumber", "");
		String returnCode;
		String reason;
		String text;
		int records = 0;
		String hash = null;
		if (form == null || data == null) {
			returnCode = "6932"; reason = "0103"; text = "Request part missing";
		} else if (!"YES".equalsIgnoreCase(form.get("AcceptUPSLicenseAgreement"))) {
			returnCode = "6932"; reason = "0102"; text = "License agreement not accepted";
		} else if (user == null || !user.equals(form.get("UserId")) || password == null || !password.equals(form.get("Password"))) {
			returnCode = "6932"; reason = "0101"; text = "Invalid UserId or Password";
		} else if (data.isBlank()) {
			returnCode = "6931"; reason = "0201"; text = "PLD file is empty";
		} else {
			records = (int) data.lines().filter(l -> !l.isBlank()).count();
			hash = sha256(data);
			File f = new File(receivedDir, hash + ".pld");
			returnCode = "0000";
			if (f.exists()) {
				reason = "3005"; text = "File already processed";
			} else {
				Files.write(f.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
				reason = "0000"; text = "Upload accepted, " + records + " records";
			}
		}
		String status = "UPSOnLine%" + version + "%" + returnCode + "%" + reason + text;

		// reports: count, 8 characters label, then per report its type (1 status, 2 error,
		// 3 control), an 8-digit length and the text; all on one line
		String statusReport = "Return code " + returnCode + ", reason " + reason + ": " + text;
		String controlReport = "Records " + records + ", bytes " + (data == null ? 0 : data.length()) + (hash == null ? "" : ", SHA-256 " + hash);
		boolean error = returnCode.startsWith("69");
		String reports = String.format("%04d", error ? 3 : 2) + "STANDIN " + report("1", statusReport) + report("3", controlReport)
				+ (error ? report("2", "Error " + reason + ": " + text) : "");

		String crlf = "\r\n";
		String s = "--" + boundary + crlf + "Content-type: application/x-ups-psmpld" + crlf + "Content-length: " + status.length() + crlf + crlf
				+ status + crlf
				+ "--" + boundary + crlf + "Content-type: application/x-ups-pld" + crlf + "Content-length: " + reports.length() + crlf + crlf
				+ reports + crlf
				+ "--" + boundary + "--" + crlf;
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String report(String type, String text)
	{
		return type + String.format("%08d", text.length()) + text;
	}

	/** The parts between the boundary lines, each as {headers, content}. */
	private static List<String[]> parts(String body, String boundary)
	{
		List<String[]> parts = new ArrayList<>();
		String delim = "--" + boundary;
		int i = body.indexOf(delim);
		while (i >= 0 && !body.startsWith("--", i + delim.length())) {
			int start = body.indexOf("\r\n", i) + 2;
			int next = body.indexOf("\r\n" + delim, start);
			if (start < 2 || next < 0) {
				break;
			}
			String part = body.substring(start, next);
			int h = part.indexOf("\r\n\r\n");
			if (h >= 0) {
				parts.add(new String[] { part.substring(0, h).toLowerCase(), part.substring(h + 4) });
			}
			i = next + 2;
		}
		return parts;
	}

	private static Map<String, String> formFields(String s)
	{
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) {
				m.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return m;
	}

	private static String sha256(String data)
	{
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/* Stand-in for Microsoft's hosts as the O365 code (O365CCModule, Mailer) reaches them through the
 * Azure identity and Microsoft Graph libraries (not reachable here): the sign-in's client
 * credentials token request on login.microsoftonline.com and Graph's users/{id}/sendMail on
 * graph.microsoft.com, both over HTTPS on one address and port (443, as the libraries call them).
 * Each accepted message is kept as a file. The two host names must resolve to this stand-in's
 * address from outside the program (hosts file or a test resolver), and the program's JVM must
 * trust its certificate (see StandInTls). */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start (as root, for port 443): {@code java -cp <class path> standin.O365GraphServer address=127.0.0.1 port=443
 * dir=o365-standin tenant=<tenant id> client=<client id> secret=<client secret> mailboxes=<from address>[,...]}.
 * Messages go to {@code <dir>/mail/<mailbox>/<n>.json} as Graph received them.
 */
public class O365GraphServer
{
	public static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";

	private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
	private static final Pattern SEND_MAIL_PATH = Pattern.compile("/v1\\.0/users/([^/]+)/sendMail");
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+");
	private static final int TOKEN_LIFETIME_SEC = 3599;

	private final HttpsServer server;
	private final File mailDir;
	private final String tenantId;
	private final String clientId;
	private final String clientSecret;
	private final List<String> mailboxes;
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();

	public O365GraphServer(String address, int port, File dir, String tenantId, String clientId, String clientSecret, List<String> mailboxes)
			throws Exception
	{
		this.mailDir = new File(dir, "mail");
		this.tenantId = tenantId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.mailboxes = mailboxes;
		server = HttpsServer.create(new InetSocketAddress(address, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext(dir)));
		server.createContext("/", this::handle);
		server.start();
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
		File dir = new File(p.getProperty("dir", "o365-standin")).getAbsoluteFile();
		new O365GraphServer(p.getProperty("address", "127.0.0.1"), Integer.parseInt(p.getProperty("port", "443")), dir,
				p.getProperty("tenant"), p.getProperty("client"), p.getProperty("secret"), List.of(p.getProperty("mailboxes", "").split(",")));
		System.out.println("O365 stand-in on " + p.getProperty("address", "127.0.0.1") + ":" + p.getProperty("port", "443")
				+ ", trust store " + new File(dir, StandInTls.TRUST_STORE));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			Matcher token = TOKEN_PATH.matcher(path);
			Matcher send = SEND_MAIL_PATH.matcher(path);
			if ("POST".equals(ex.getRequestMethod()) && token.matches()) {
				token(ex, URLDecoder.decode(token.group(1), StandardCharsets.UTF_8));
			} else if ("POST".equals(ex.getRequestMethod()) && send.matches()) {
				sendMail(ex, URLDecoder.decode(send.group(1), StandardCharsets.UTF_8));
			} else {
				reply(ex, 404, graphError("ResourceNotFound", "No stand-in for " + ex.getRequestMethod() + " " + path));
			}
		}
	}

	/** The client credentials grant: issues a bearer token for the configured tenant and client. */
	private void token(HttpExchange ex, String tenant) throws IOException
	{
		// Only a client_secret in the form authenticates the client here; the Microsoft identity
		// platform also accepts a certificate-signed client_assertion, which this code answers
		// with invalid_client.
		Map<String, String> form = new HashMap<>();
		for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) {
				form.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
			}
		}
		// Only the exact tenant id is accepted, case included, while the Microsoft identity
		// platform also takes the tenant's verified domain name in this path.
		if (!tenant.equals(tenantId)) {
			reply(ex, 400, signInError("invalid_tenant", "Tenant '" + tenant + "' not found."));
		} else if (!"client_credentials".equals(form.get("grant_type"))) {
			reply(ex, 400, signInError("unsupported_grant_type", "Only client_credentials is offered."));
		} else if (!clientId.equals(form.get("client_id"))) {
			reply(ex, 400, signInError("unauthorized_client", "Application '" + form.get("client_id") + "' was not found in the tenant."));
		} else if (!clientSecret.equals(form.get("client_secret"))) {
			reply(ex, 401, signInError("invalid_client", "Invalid client secret provided."));
		} else if (!List.of(form.getOrDefault("scope", "").split(" ")).contains(GRAPH_SCOPE)) {
			// the sign-in library adds the OpenID scopes (openid profile offline_access) itself
			reply(ex, 400, signInError("invalid_scope", "The scope '" + form.get("scope") + "' is not valid."));
		} else {
			// The access token is a random UUID, opaque to any reader, whereas the Microsoft
			// identity platform issues Graph a signed JWT whose claims can be decoded.
			String accessToken = UUID.randomUUID().toString();
			tokens.put(accessToken, System.currentTimeMillis() + TOKEN_LIFETIME_SEC * 1000L);
			JsonObject o = new JsonObject();
			o.addProperty("token_type", "Bearer");
			o.addProperty("expires_in", TOKEN_LIFETIME_SEC);
			o.addProperty("ext_expires_in", TOKEN_LIFETIME_SEC);
			o.addProperty("access_token", accessToken);
			reply(ex, 200, o.toString());
		}
	}

	/** Keeps the message as a file in the mailbox's folder when token, mailbox and recipients hold. */
	private void sendMail(HttpExchange ex, String mailbox) throws IOException
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only the token's presence and its local expiry are checked; Graph also verifies the
		// JWT's signature, its audience and the application's Mail.Send permission.
		Long expires = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
		if (expires == null || expires < System.currentTimeMillis()) {
			reply(ex, 401, graphError("InvalidAuthenticationToken", "Access token is empty or invalid."));
			return;
		}
		// The mailbox must equal one configured string exactly, case included, while Graph also
		// accepts the user's object id and matches the principal name without regard to case.
		if (!mailboxes.contains(mailbox)) {
			reply(ex, 404, graphError("ErrorInvalidUser", "The requested user '" + mailbox + "' is invalid."));
			return;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Graph reads property names case-insensitively (the Java SDK sends "Message")
		JsonObject message = null;
		for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
			if (e.getKey().equalsIgnoreCase("message") && e.getValue().isJsonObject()) {
				message = e.getValue().getAsJsonObject();
			}
		}
		if (message == null || !message.has("toRecipients") || message.getAsJsonArray("toRecipients").isEmpty() || !validAddresses(message)) {
			reply(ex, 400, graphError("ErrorInvalidRecipients", "At least one recipient is not valid."));
			return;
		}
		synchronized (this) {
			// numbered on from the messages already kept, also after a restart
			File dir = new File(mailDir, mailbox);
			dir.mkdirs();
			Files.writeString(new File(dir, (dir.list().length + 1) + ".json").toPath(), body);
		}
		ex.sendResponseHeaders(202, -1);
	}

	/** Every address of the recipient lists is one plain address (name@domain). */
	private static boolean validAddresses(JsonObject message)
	{
		for (String list : new String[] { "toRecipients", "ccRecipients", "bccRecipients", "replyTo" }) {
			JsonArray a = message.has(list) && message.get(list).isJsonArray() ? message.getAsJsonArray(list) : new JsonArray();
			for (JsonElement r : a) {
				JsonElement address = r.getAsJsonObject().getAsJsonObject("emailAddress").get("address");
				if (address == null || !ADDRESS.matcher(address.getAsString()).matches()) {
					return false;
				}
			}
		}
		return true;
	}

	private static String signInError(String error, String description)
	{
		JsonObject o = new JsonObject();
		o.addProperty("error", error);
		o.addProperty("error_description", description);
		return o.toString();
	}

	private static String graphError(String code, String message)
	{
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		JsonObject o = new JsonObject();
		o.add("error", e);
		return new Gson().toJson(o);
	}

	private static void reply(HttpExchange ex, int status, String json) throws IOException
	{
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}

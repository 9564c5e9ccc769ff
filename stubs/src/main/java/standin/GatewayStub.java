/* Stand-in for the vendor's licence gateway (not available): a small HTTP server answering what
 * HSCRestClient asks, from the requests and the files in its data folder. A licence server
 * stand-in, it refuses every licence: each licence heartbeat is answered INVALID.
 *
 * Start: GatewayStub <address> <port> <data folder>   (or -Dgateway.address/-port/-data)
 *
 * Endpoints (the URLs in config/websync.properties point at them, e.g. http://127.0.0.1:8090/token):
 *   POST /token                 client-assertion JWT (HS256 with the client secret, iss = sub = client
 *                               id, aud = this token URL, not expired) -> {"access_token": ...}
 *   PUT  /license               licence heartbeat -> {"status":"INVALID", ...}
 *   GET  /configuration/<acct>  configuration heartbeat -> the content of configuration.json
 *   POST /<kind>/<acct>         job request (kind: statistic, sysinfo, mail) -> the jobs of
 *                               jobs/<kind>.json (a JSON array) not handed out before
 *   POST /<kind>/result         a job's result -> stored as received/<kind>-<jobId>.json
 *   PUT  /notification          error mail notification -> stored as received/notification-<n>.json
 * Every call but /token must carry "Authorization: Bearer <token>" with a token issued here.
 *
 * Data folder: clients.properties (client id = client secret), configuration.json, jobs/<kind>.json;
 * received/ is written (licence requests are kept there too, as license-<n>.json).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.spec.SecretKeySpec;

public class GatewayStub {

	private static final long TOKEN_LIFETIME_MS = 5 * 60 * 1000;
	private static final String ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path dataDir;
	/** issued access token -> expiry (epoch ms) */
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	/** "<kind>/<jobId>" of every job handed out */
	private final Set<String> handedOut = ConcurrentHashMap.newKeySet();
	private final AtomicInteger received = new AtomicInteger();

	public GatewayStub(String address, int port, Path dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : System.getProperty("gateway.address", "127.0.0.1");
		int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("gateway.port", "8090"));
		Path data = Path.of(args.length > 2 ? args[2] : System.getProperty("gateway.data", "gateway-data"));
		GatewayStub stub = new GatewayStub(address, port, data);
		stub.start();
		System.out.println("gateway stand-in listening on " + address + ":" + stub.getPort() + ", data folder " + data.toAbsolutePath());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

			if (path[0].equals("token") && method.equals("POST")) {
				token(ex, body);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Long expiry = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
			if (expiry == null || expiry < System.currentTimeMillis()) {
				send(ex, 401, error("invalid_token", "no valid access token"));
			} else if (path[0].equals("license") && method.equals("PUT")) {
				license(ex, body);
			} else if (path[0].equals("configuration") && method.equals("GET")) {
				Path cfg = dataDir.resolve("configuration.json");
				send(ex, 200, Files.exists(cfg) ? Files.readString(cfg) : "");
			} else if (path[0].equals("notification") && method.equals("PUT")) {
				store("notification-" + received.incrementAndGet(), JsonParser.parseString(body));
				send(ex, 200, "");
			} else if (path.length == 2 && method.equals("POST")) {
				if (path[1].equals("result")) {
					JsonObject result = JsonParser.parseString(body).getAsJsonObject();
					store(path[0] + "-" + result.get("jobId").getAsString().replaceAll("[^\\w.-]", "_"), result);
					send(ex, 200, "");
				} else {
					send(ex, 200, jobs(path[0]).toString());
				}
			} else {
				send(ex, 404, error("not_found", method + " " + ex.getRequestURI().getPath()));
			}
		} catch (RuntimeException e) {
			send(ex, 400, error("invalid_request", String.valueOf(e.getMessage())));
		} finally {
			ex.close();
		}
	}

	/** Checks the client assertion and issues an access token. */
	private void token(HttpExchange ex, String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		String jwt = form.get("client_assertion");
		if (!"client_credentials".equals(form.get("grant_type")) || !ASSERTION_TYPE.equals(form.get("client_assertion_type")) || jwt == null) {
			send(ex, 400, error("invalid_request", "client_credentials with a jwt-bearer client assertion expected"));
			return;
		}
		String audience = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
		try {
			String[] parts = jwt.split("\\.");
			JsonObject unverified = JsonParser.parseString(
					new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
			String clientId = unverified.get("iss").getAsString();
			String secret = clients().getProperty(clientId);
			if (secret == null) {
				throw new IllegalArgumentException("unknown client '" + clientId + "'");
			}
			Claims claims = Jwts.parser()
					.verifyWith(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"))
					.requireIssuer(clientId)
					.requireSubject(clientId)
					.requireAudience(audience)
					.build()
					.parseSignedClaims(jwt)
					.getPayload();
			if (claims.getExpiration() == null) {
				throw new IllegalArgumentException("assertion without expiry");
			}
		} catch (Exception e) {
			send(ex, 401, error("invalid_client", String.valueOf(e.getMessage())));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
		JsonObject answer = new JsonObject();
		answer.addProperty("access_token", token);
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("expires_in", TOKEN_LIFETIME_MS / 1000);
		send(ex, 200, answer.toString());
	}

	/** Keeps the licence request and refuses the licence, whatever was sent. */
	private void license(HttpExchange ex, String body) throws IOException {
		JsonObject request = JsonParser.parseString(body).getAsJsonObject();
		if (!request.has("customernumber") || !request.has("licensefile")) {
			send(ex, 400, error("invalid_request", "customernumber and licensefile expected"));
			return;
		}
		store("license-" + received.incrementAndGet(), request);
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "INVALID");
		// no grace period: the licence is refused as of now
		answer.addProperty("gracePeriodEnd", OffsetDateTime.now(ZoneOffset.UTC).toString());
		if (request.has("lastHVSCommunication")) {
			answer.add("lastHVSCommunication", request.get("lastHVSCommunication"));
		}
		send(ex, 200, answer.toString());
	}

	/** The jobs of jobs/&lt;kind&gt;.json that were not handed out before. */
	private JsonArray jobs(String kind) throws IOException {
		JsonArray out = new JsonArray();
		Path file = dataDir.resolve("jobs").resolve(kind + ".json");
		if (Files.exists(file)) {
			try (Reader r = Files.newBufferedReader(file)) {
				for (JsonElement job : JsonParser.parseReader(r).getAsJsonArray()) {
					if (handedOut.add(kind + "/" + job.getAsJsonObject().get("jobId").getAsString())) {
						out.add(job);
					}
				}
			}
		}
		return out;
	}

	private Properties clients() throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(dataDir.resolve("clients.properties"))) {
			p.load(in);
		}
		return p;
	}

	private void store(String name, JsonElement json) throws IOException {
		Path dir = Files.createDirectories(dataDir.resolve("received"));
		Path tmp = Files.writeString(dir.resolve(name + ".tmp"), new Gson().toJson(json));
		Files.move(tmp, dir.resolve(name + ".json"), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String error(String code, String description) {
		JsonObject o = new JsonObject();
		o.addProperty("error", code);
		o.addProperty("error_description", description);
		return o.toString();
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}
}

package de.bririvan.com_manager.bo.server.rest;

import static de.bririvan.com_manager.ServiceTestSupport.HVS_ROOT;
import static de.bririvan.com_manager.ServiceTestSupport.post;
import static de.bririvan.com_manager.ServiceTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPServerConfig;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The servers of the REST job tests, run in-process on this machine (Apache FtpServer, the JDK's
 * HttpServer, GreenMail), and the module/server configs written as the configurator writes them
 * (the config classes' saveToProperties, stored by COMConfigManager).
 */
public final class RestJobSupport {

    public static final String FTP_USER = "comuser";
    public static final String FTP_PASSWORD = "s3cret";

    private RestJobSupport() {
    }

    // ---- servers ----

    /** Apache FtpServer on 127.0.0.1, user FTP_USER with write rights in root; explicit TLS when tls. */
    public static FtpServer ftpServer(int port, File root, boolean tls) throws Exception {
        root.mkdirs();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        if (tls) {
            // the self-signed key GreenMail ships for its own TLS servers
            File ks = new File("ftp-test.p12").getAbsoluteFile();
            try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
                Files.write(ks.toPath(), in.readAllBytes());
            }
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(ks);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("changeit");
            lf.setSslConfiguration(ssl.createSslConfiguration());
            // Explicit TLS: the listener starts in plain text and the client upgrades the
            // connection with AUTH TLS.
            lf.setImplicitSsl(false);
        }
        FtpServerFactory sf = new FtpServerFactory();
        sf.addListener("default", lf.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        // Without WritePermission the user could only read, so uploads and deletes would be
        // refused.
        user.setAuthorities(List.of(new WritePermission()));
        sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // The user exists only once it has been saved into the manager the server was given;
        // without this step every login fails.
        sf.getUserManager().save(user);
        FtpServer server = sf.createServer();
        server.start();
        return server;
    }

    static GreenMail smtpServer(int port) {
        // Only SMTP is started; no other GreenMail protocol listens.
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        return mail;
    }

    /** The messages GreenMail delivered to the mailbox of address, waiting up to 10 s for count of them. */
    static List<MimeMessage> mailsTo(GreenMail mail, String address, int count) {
        // The recipient match ignores case; the wait is for at least count messages, so the
        // returned list can hold more than count.
        await(() -> mail.findReceivedMessages(u -> u.getEmail().equalsIgnoreCase(address), m -> true).count() >= count,
                count + " mail(s) to " + address);
        // The query runs again after the wait, so messages that arrived in between are included.
        return mail.findReceivedMessages(u -> u.getEmail().equalsIgnoreCase(address), m -> true).toList();
    }

    /** One request the test HTTP server received. */
    record HttpCall(String method, String path, String body) {
    }

    /**
     * JDK HttpServer: records every request; answers 500 while failures is above 0 (counting it
     * down; negative: always), else GET /files/&lt;name&gt; from files (404 if missing), GET /files/
     * with the first file as attachment (Content-Disposition), anything else with "OK".
     */
    static HttpServer httpServer(int port, List<HttpCall> calls, AtomicInteger failures, Map<String, String> files) throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            // The request is recorded before the status is chosen, so failing requests appear in
            // calls too.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            calls.add(new HttpCall(ex.getRequestMethod(), path, body));
            // substring(7) strips "/files/": "/files/label1.pdf" gives "label1.pdf", while
            // "/files/" gives "", which selects the first-file branch below.
            String name = path.startsWith("/files/") ? path.substring(7) : null;
            int status = 200;
            String answer = "OK";
            // The test is != 0, so a negative counter fails every call and keeps falling, while a
            // positive one counts down: with failures at 2 the first two calls get 500 and the
            // third is answered normally.
            if (failures.get() != 0) {
                failures.decrementAndGet();
                status = 500;
                answer = "failing on purpose";
            } else if (name != null && name.isEmpty() && !files.isEmpty()) {
                // Takes the first key in the map's iteration order, which for Map.of is not fixed,
                // so with several files any one of them can be served.
                name = files.keySet().iterator().next();
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name);
                answer = files.get(name);
            } else if (name != null) {
                answer = files.get(name);
                // A name that is not in the map gets 404 with a short text body.
                status = (answer == null) ? 404 : 200;
                answer = (answer == null) ? "no such file" : answer;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * A "server" that accepts connections on port and drops each at once, counting them; closed
     * (freeing the port) by the caller.
     */
    static ServerSocket droppingServer(int port, AtomicInteger connections) throws Exception {
        // SO_REUSEADDR is set before bind so the port can be bound again right after an earlier
        // socket on it was closed.
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                // try-with-resources closes each accepted socket at once, so the client sees the
                // connection succeed and then drop; after close() the accept error ends the loop
                // because isClosed() is then true.
                try (Socket s = ss.accept()) {
                    connections.incrementAndGet();
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    // ---- configs, as the configurator writes them ----

    static void saveModule(String id, AbstractModuleConfig cfg) throws Exception {
        // The id string becomes the module number, e.g. "00011" gives 11, and is set before
        // saveToProperties so the stored properties carry it.
        cfg.setModuleId(Integer.parseInt(id));
        Properties p = new Properties();
        cfg.saveToProperties(p);
        COMConfigManager.saveModuleConfig(id, p);
    }

    static FTPModuleConfig ftpModule(int port) {
        // The id given to the constructor is replaced by saveModule before the config is stored.
        FTPModuleConfig c = new FTPModuleConfig(0);
        c.setFtp_host("127.0.0.1");
        c.setFtp_port(port);
        c.setFtp_user(FTP_USER);
        c.setFtp_password(FTP_PASSWORD);
        return c;
    }

    static HTTPModuleConfig httpModule(String url, boolean download) {
        HTTPModuleConfig c = new HTTPModuleConfig(0);
        c.setHttp_url(url);
        // The parsable flag follows whether the URL holds a "${" placeholder.
        c.setParsableUrl(url.contains("${"));
        c.setDownloadModule(download);
        return c;
    }

    static void saveSmtpServer(String id, int port, String from) throws Exception {
        SMTPServerConfig c = new SMTPServerConfig(0, id);
        c.setSmtp_smtpHost("127.0.0.1");
        c.setSmtp_smtpPort(port);
        c.setSmtp_fromAddress(from);
        Properties p = new Properties();
        c.saveToProperties(p);
        COMConfigManager.saveServerConfig(id, p);
    }

    // ---- requests and answers ----

    /** A JSON request body from key/value pairs (values: String, Number, Boolean, List, Map). */
    static String json(Object... keyValues) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Keys sit at even indexes and values at odd ones, and the LinkedHashMap keeps the
            // pairs in call order in the JSON; an odd argument count throws
            // ArrayIndexOutOfBoundsException.
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new Gson().toJson(m);
    }

    /** An XML request &lt;Request&gt; with one child element per key/value pair (values may hold elements). */
    static String xml(String... keyValues) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request>");
        for (int i = 0; i < keyValues.length; i += 2) {
            // Values go in unescaped, which is what lets the output of items() nest as child
            // elements: xml("a", "1") gives the XML declaration followed by
            // <Request><a>1</a></Request>.
            sb.append('<').append(keyValues[i]).append('>').append(keyValues[i + 1]).append("</").append(keyValues[i]).append('>');
        }
        return sb.append("</Request>").toString();
    }

    /** &lt;item&gt;v&lt;/item&gt; for each value: the items of an XML list. */
    static String items(String item, String... values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append('<').append(item).append('>').append(v).append("</").append(item).append('>');
        }
        return sb.toString();
    }

    static String postJson(int port, String path, String body) throws Exception {
        return post(port, path, "application/json", body);
    }

    static String postXml(int port, String path, String body) throws Exception {
        return post(port, path, "text/plain", body);
    }

    /** The statusCode of a JSON or XML answer. */
    static String statusCode(String answer) {
        // \W+ skips the punctuation between key and value in both formats, so JSON "statusCode":
        // "0" and XML <statusCode>0</statusCode> both give "0"; \w+ stops at the first character
        // that is not a letter, digit or underscore.
        Matcher m = Pattern.compile("statusCode\\W+(\\w+)").matcher(answer);
        assertTrue(m.find(), answer);
        return m.group(1);
    }

    static void assertStatus(String expected, String answer) {
        assertEquals(expected, statusCode(answer), answer);
    }

    /** The file names of a download answer (JSON "files" or XML &lt;files&gt;&lt;fileName&gt;), in order. */
    static List<String> files(String answer) {
        List<String> names = new java.util.ArrayList<>();
        // A leading "{" after trimming chooses the JSON parse; anything else is scanned for
        // <fileName> elements.
        if (answer.trim().startsWith("{")) {
            new Gson().fromJson(answer, com.google.gson.JsonObject.class).getAsJsonArray("files").forEach(e -> names.add(e.getAsString()));
        } else {
            Matcher m = Pattern.compile("<fileName>([^<]*)</fileName>").matcher(answer);
            while (m.find()) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    static File hvsFile(String relPath, String content) {
        return write(HVS_ROOT.getName() + "/" + relPath, content);
    }

    static String read(File f) throws Exception {
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    /** Polls every 50 ms for up to 10 s. */
    static void await(BooleanSupplier condition, String what) {
        // The deadline is 10 s with a check every 50 ms; fail() reports a timeout as a test
        // failure, and an interrupt becomes an IllegalStateException.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static List<HttpCall> newCalls() {
        // A copy-on-write list, because the HttpServer adds calls on its own thread while the test
        // thread reads them.
        return new CopyOnWriteArrayList<>();
    }
}

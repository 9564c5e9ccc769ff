/*
 * Shared helpers for the service tests. They set up the working directory, write config and data
 * files in the layout the programs read, start the service and call its REST API. A test normally
 * calls resetWorkDir first, then mainConfig and any module or server files, and only then
 * startService, because the service reads its configuration when it starts. All paths are relative
 * to the working directory, which every helper shares.
 */
package de.bririvan.com_manager;

import de.bririvan.com_manager.bo.server.rest.RestServerFactory;
import de.bririvan.smartutils.crypt.Crypter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Test helpers: every test class runs in its own JVM with target/work as working directory (see the
 * pom), so the programs find config/ there, as they do in a user's working directory.
 */
public final class ServiceTestSupport {

    /** The HVS32 program's root in the working directory (hvs32.rootpath). */
    public static final File HVS_ROOT = new File("hvs32").getAbsoluteFile();

    private ServiceTestSupport() {
    }

    /** Empties the working directory: config/, the HVS32 root and everything else the runs left. */
    public static void resetWorkDir() {
        // Deletes every entry of the working directory, so a test class must reset before it
        // writes any configuration. The HVS32 root is created again empty, because uploads resolve
        // their files inside it.
        File[] entries = new File(".").getAbsoluteFile().listFiles();
        if (entries != null) {
            for (File f : entries) {
                delete(f.toPath());
            }
        }
        HVS_ROOT.mkdirs();
    }

    public static void delete(Path p) {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            // Deletes in reverse path order so that files and subfolders are removed before the
            // folders that hold them.
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a text file relative to the working directory, creating its folders. */
    public static File write(String relPath, String content) {
        File f = new File(relPath).getAbsoluteFile();
        f.getParentFile().mkdirs();
        // Makes an existing file writable before it is overwritten. On a file that does not exist
        // yet, this has no effect.
        f.setWritable(true);
        try {
            Files.writeString(f.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return f;
    }

    /** Writes a .properties file from key/value pairs. */
    public static File props(String relPath, String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Pairs are read two at a time, so the argument count must be even. Backslashes in
            // values are doubled so that Properties loading keeps them. For example, C:\x is
            // written as C:\\x.
            sb.append(keyValues[i]).append('=').append(keyValues[i + 1].replace("\\", "\\\\")).append('\n');
        }
        return write(relPath, sb.toString());
    }

    /**
     * Writes config/com_manager.properties as the configurator does (with the REST plugin) plus the
     * given pairs, and config/restserver.properties with the port.
     */
    public static void mainConfig(int restPort, String... keyValues) {
        // The six fixed entries come first, and the caller's pairs are copied after them.
        String[] all = new String[keyValues.length + 6];
        all[0] = "hvs32.rootpath";
        all[1] = HVS_ROOT.getPath();
        all[2] = "com.plugins";
        all[3] = "restserver";
        all[4] = "restserver.factory";
        all[5] = RestServerFactory.class.getName();
        System.arraycopy(keyValues, 0, all, 6, keyValues.length);
        props("config/com_manager.properties", all);
        props("config/restserver.properties", "rest.port", String.valueOf(restPort));
    }

    /** The HVS32 test database that .ci/test creates from stubs/hvs32/schema.sql (Firebird on 127.0.0.1:3050). */
    public static final String HVS32_DB_FILE = System.getenv().getOrDefault("HVS32_TEST_DB_FILE",
            "/var/lib/firebird/3.0/data/hvs32_test.fdb");

    /** SYSDBA's password: HVS32_TEST_DB_PASSWORD as .ci/test exports it, else the Debian package's file. */
    public static String hvs32DbPassword() {
        String pw = System.getenv("HVS32_TEST_DB_PASSWORD");
        if (pw != null && !pw.isEmpty()) {
            return pw;
        }
        try {
            // Takes the first ISC_PASSWORD= line and drops its 13-character prefix and any quotes.
            // For example, ISC_PASSWORD="s3" gives s3.
            return Files.readAllLines(Path.of("/etc/firebird/3.0/SYSDBA.password")).stream()
                    .filter(l -> l.startsWith("ISC_PASSWORD=")).map(l -> l.substring(13).replace("\"", ""))
                    .findFirst().orElseThrow();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes config/hvs32database.properties for the test database as the configurator does (the
     * password as hvs32database.password_enc); the pairs override single keys. Returns its settings.
     */
    public static Properties hvs32DatabaseConfig(String... keyValues) {
        Properties p = new Properties();
        p.setProperty("hvs32database.file", HVS32_DB_FILE);
        p.setProperty("hvs32database.host", "127.0.0.1");
        p.setProperty("hvs32database.port", "3050");
        p.setProperty("hvs32database.user", "SYSDBA");
        p.setProperty("hvs32database.password_enc", Crypter.encrypt(hvs32DbPassword()));
        // Caller pairs replace defaults with the same key, so only one value per key is written.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        String[] pairs = p.stringPropertyNames().stream().flatMap(k -> Stream.of(k, p.getProperty(k))).toArray(String[]::new);
        props("config/hvs32database.properties", pairs);
        return p;
    }

    public static int freePort() {
        // Binding port 0 lets the system pick a free port. The port is released when the socket
        // closes, before the caller uses it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the service as its main does, from the configuration in the working directory. */
    public static COMManagerService startService() throws Exception {
        // start runs on the calling thread, and the caller must stop the returned service.
        COMManagerService service = new COMManagerService();
        service.start();
        return service;
    }

    public static String get(int port, String path) throws Exception {
        return call(port, "GET", path, null, null);
    }

    public static String post(int port, String path, String contentType, String body) throws Exception {
        return call(port, "POST", path, contentType, body);
    }

    private static String call(int port, String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // A null body sends a GET. Otherwise the given method is used with the content type.
        if (body == null) {
            b.GET();
        } else {
            b.header("Content-Type", contentType).method(method, HttpRequest.BodyPublishers.ofString(body));
        }
        HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 is thrown as an IOException. Job failures therefore have to
        // come back as 200 responses whose body carries the status code.
        if (r.statusCode() != 200) {
            throw new IOException("HTTP " + r.statusCode() + ": " + r.body());
        }
        return r.body();
    }
}

/*
 * Runs the SFTP jobs of one shared service against a local SFTP server, a jump host and a CONNECT
 * proxy, all started once for the class. Each test writes its own module with module(), whose
 * defaults log in by password, and overrides keys for the login kind being tested. It prepares
 * remote folders with remote() and then checks the remote and local files after the REST call. The
 * forward and tunnel counters only grow, so tests compare against the value read before their own
 * call.
 */
package de.bririvan.com_manager;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.com_manager.SshTestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.bririvan.smartutils.crypt.Crypter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SFTP jobs of the service, from its own start over HTTP, against the MINA sshd servers of SshTestServers:
 * each login kind (password, key + passphrase, jump host, proxy, keyboard-interactive) on one endpoint.
 */
class SftpServiceTest {

    static final Path REMOTE = Path.of("sftp-root").toAbsolutePath();
    /**
     * Counts forwards made through the jump host. It is passed to jumpServer and read by the jump
     * host test.
     */
    static final AtomicInteger forwards = new AtomicInteger();
    static SshServer sftp;
    static SshServer jump;
    static ConnectProxy proxy;
    static COMManagerService service;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        sftp = sftpServer(REMOTE);
        jump = jumpServer(forwards);
        proxy = new ConnectProxy();
        port = freePort();
        mainConfig(port, "com.proxies", "p1");
        props("config/proxies/p1.properties", "proxy.type", "HTTP", "proxy.host", "127.0.0.1", "proxy.port", "" + proxy.port());
        write("hvs32/a.csv", "a;1");
        write("hvs32/out/b.csv", "b;2");
        service = startService();
    }

    @AfterAll
    static void stop() throws Exception {
        service.stop();
        sftp.stop();
        jump.stop();
        proxy.close();
    }

    /** Writes config/modules/id.properties as the configurator does, for the SFTP server and the given pairs. */
    static void module(String id, String... keyValues) {
        // Default pairs come first and the caller's pairs are added after them. The later entry
        // for a key is the one the tests expect to apply, such as an empty sftp.password_enc or
        // sftp.port 1.
        List<String> kv = new ArrayList<>(List.of("moduleType", "SFTP", "module.id", id, "sftp.host", "127.0.0.1",
                "sftp.port", "" + sftp.getPort(), "sftp.user", USER, "sftp.password_enc", Crypter.encrypt(PASSWORD),
                "sftp.timeout", "5000"));
        kv.addAll(List.of(keyValues));
        props("config/modules/" + id + ".properties", kv.toArray(new String[0]));
    }

    static Path remote(String dir, String... files) throws Exception {
        // Creates the folder under the SFTP root, and each named file gets the content "data of
        // <name>".
        Path d = Files.createDirectories(REMOTE.resolve(dir));
        for (String f : files) {
            Files.writeString(d.resolve(f), "data of " + f);
        }
        return d;
    }

    static JsonObject json(String path, String body) throws Exception {
        return JsonParser.parseString(post(port, path, "application/json", body)).getAsJsonObject();
    }

    static void assertOk(JsonObject r) {
        assertEquals(0, r.get("responseType").getAsInt(), r.toString());
    }

    @Test
    void uploadWithPasswordUploadExtensionChangeExtensionAndMoveDir() throws Exception {
        remote("up");
        remote("done");
        // Files are uploaded as name.part and renamed to name.ok, so the extension is appended,
        // not replaced. They are then moved to ../done, relative to "up", which leaves "up" empty.
        module("00001", "sftp.directory", "up", "sftp.uploadExtension", ".part", "sftp.changeExtension", ".ok",
                "sftp.moveDir", "../done");

        assertOk(json("/upload/", "{\"moduleId\":\"00001\",\"files\":[\"a.csv\",\"out/b.csv\"]}"));

        assertEquals("a;1", Files.readString(REMOTE.resolve("done/a.csv.ok")));
        assertEquals("b;2", Files.readString(REMOTE.resolve("done/b.csv.ok")));
        assertEquals(0, REMOTE.resolve("up").toFile().list().length);
    }

    @Test
    void uploadFileXmlWithPrivateKeyAndPassphrase() throws Exception {
        remote("key");
        // The password is emptied so that the login can only succeed with the key and its
        // passphrase.
        module("00002", "sftp.password_enc", "", "sftp.prvkey", "keys/id_rsa", "sftp.passphrase", PASSPHRASE,
                "sftp.directory", "key", "sftp.uploadExtension", ".part", "sftp.changeExtension", ".ok");

        String r = post(port, "/uploadFile/", "text/plain",
                "<Request><moduleID>00002</moduleID><files><fileName>a.csv</fileName></files></Request>");

        assertTrue(r.contains("<responseType>0</responseType>"), r);
        assertEquals(List.of("a.csv.ok"), List.of(REMOTE.resolve("key").toFile().list()));
    }

    @Test
    void uploadQueuedThroughTheJumpHost() throws Exception {
        remote("jump");
        // the SFTP host is reached only through the jump host's forward to its remote port
        module("00003", "sftp.port", "1", "sftp.directory", "jump", "jumphost.active", "true",
                "jumphost.host", "127.0.0.1", "jumphost.port", "" + jump.getPort(), "jumphost.user", USER,
                "jumphost.password_enc", Crypter.encrypt(PASSWORD), "jumphost.remotePort", "" + sftp.getPort());
        int before = forwards.get();

        assertOk(json("/uploadQ/", "{\"moduleId\":\"00003\",\"files\":[\"out/b.csv\"]}"));

        Path uploaded = REMOTE.resolve("jump/b.csv");
        // The queued upload finishes after the response. The loop waits up to 200 × 100 ms, about
        // 20 s, for a non-empty file, since the file may exist before its data is written.
        for (int i = 0; i < 200 && !(Files.exists(uploaded) && Files.size(uploaded) > 0); i++) {
            Thread.sleep(100);
        }
        assertEquals("b;2", Files.readString(uploaded));
        assertTrue(forwards.get() > before);
    }

    @Test
    void downloadByNameAndRegexThroughTheProxyThenFileListOnly() throws Exception {
        remote("dl", "x1.csv", "x2.csv", "y.txt", "z.dat");
        module("00004", "sftp.directory", "dl", "sftp.proxyID", "p1", "module.download_usage", "true");
        int before = proxy.tunnels.get();

        // "Y.TXT" is expected to select y.txt, so names match regardless of case. In the regex,
        // the Java literal "x1\\\\.csv" becomes x1\.csv after JSON parsing.
        JsonObject r = json("/download/", "{\"moduleId\":\"00004\",\"destinationDir\":\"inbox\",\"fileNames\":[\"Y.TXT\"],"
                + "\"fileNameRegexes\":[\"x1\\\\.csv\"],\"deleteAction\":\"AFTER_DOWNLOAD\"}");

        assertOk(r);
        assertEquals(List.of("inbox/x1.csv", "inbox/y.txt"), sorted(r));
        assertEquals("data of y.txt", Files.readString(HVS_ROOT.toPath().resolve("inbox/y.txt")));
        // AFTER_DOWNLOAD removed only the two downloaded files.
        assertEquals(List.of("x2.csv", "z.dat"), sortedNames(REMOTE.resolve("dl")));
        assertEquals(before + 1, proxy.tunnels.get());

        // With getFileListWithoutDownload, only the names are returned. Nothing is written to
        // "list" and nothing is deleted, even though deleteAction is AFTER_DOWNLOAD. The list
        // folder must still exist, because list() below would otherwise return null.
        r = json("/download/", "{\"moduleId\":\"00004\",\"destinationDir\":\"list\",\"getFileListWithoutDownload\":true,"
                + "\"fileNameRegexes\":[\".*\\\\.csv\"],\"deleteAction\":\"AFTER_DOWNLOAD\"}");

        assertEquals(List.of("x2.csv"), sorted(r));
        assertEquals(0, HVS_ROOT.toPath().resolve("list").toFile().list().length);
        assertEquals(List.of("x2.csv", "z.dat"), sortedNames(REMOTE.resolve("dl")));
    }

    @Test
    void downloadFileXmlWithKeyboardInteractiveDeletesWithoutDownload() throws Exception {
        remote("kb", "r1.xml", "r2.xml", "keep.txt");
        module("00005", "sftp.user", KBI_USER, "sftp.supportKeyboardInteractive", "true", "sftp.directory", "kb",
                "module.download_usage", "true");

        // WITHOUT_DOWNLOAD deletes the matching files on the server without copying them. The
        // response still names them, keep.txt remains, and kbin stays empty.
        String r = post(port, "/downloadFile/", "text/plain", "<Request><moduleID>00005</moduleID><destinationDir>kbin"
                + "</destinationDir><fileNameRegexes><fileNameRegex>r\\d\\.xml</fileNameRegex></fileNameRegexes>"
                + "<deleteAction>WITHOUT_DOWNLOAD</deleteAction></Request>");

        assertTrue(r.contains("<responseType>0</responseType>") && r.contains("r1.xml") && r.contains("r2.xml"), r);
        assertEquals(List.of("keep.txt"), sortedNames(REMOTE.resolve("kb")));
        assertEquals(0, HVS_ROOT.toPath().resolve("kbin").toFile().list().length);
    }

    @Test
    void errorsWrongPasswordMissingRemoteFolderMissingKeyFile() throws Exception {
        remote("err", "f.txt");
        module("00006", "sftp.password_enc", Crypter.encrypt("wrong"), "sftp.directory", "err");
        module("00007", "sftp.directory", "missing");
        module("00008", "sftp.prvkey", "keys/missing_rsa", "sftp.passphrase", PASSPHRASE, "sftp.directory", "err");

        assertEquals("COM52C00200", json("/upload/", "{\"moduleId\":\"00006\",\"files\":[\"a.csv\"]}").get("statusCode").getAsString());
        assertEquals("COM52C00300", json("/download/", "{\"moduleId\":\"00007\",\"destinationDir\":\"e\"}").get("statusCode").getAsString());
        assertEquals("COM50C01200", json("/upload/", "{\"moduleId\":\"00008\",\"files\":[\"a.csv\"]}").get("statusCode").getAsString());
        // None of the three failures changed the remote folder.
        assertEquals(List.of("f.txt"), sortedNames(REMOTE.resolve("err")));
    }

    static List<String> sorted(JsonObject r) {
        List<String> files = new ArrayList<>();
        // Backslashes are turned into slashes so that paths compare the same on every platform.
        // Sorting with null uses natural string order.
        r.getAsJsonArray("files").forEach(e -> files.add(e.getAsString().replace('\\', '/')));
        files.sort(null);
        return files;
    }

    static List<String> sortedNames(Path dir) {
        List<String> names = new ArrayList<>(List.of(dir.toFile().list()));
        names.sort(null);
        return names;
    }
}

/*
 * Starts one service against real local servers: plain FTP and TLS FTP, both serving the same
 * ftpRoot folder, an HttpServer that records each request in calls, and GreenMail for SMTP. Each
 * test saves its module config under an id from com.modules and then posts to one of the upload
 * endpoints. The HTTP server fails as many requests as failures holds, which is how the retry
 * tests set up their failures. Before each test, reset() empties calls, sets failures to 0 and
 * rewrites the two source files, so every test starts from the same data.
 */
package de.bririvan.com_manager.bo.server.rest;

import static de.bririvan.com_manager.ServiceTestSupport.freePort;
import static de.bririvan.com_manager.ServiceTestSupport.mainConfig;
import static de.bririvan.com_manager.ServiceTestSupport.resetWorkDir;
import static de.bririvan.com_manager.ServiceTestSupport.startService;
import static de.bririvan.com_manager.bo.server.rest.RestJobSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;

import de.bririvan.com_manager.COMManagerService;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /upload/, /uploadFile/, /uploadQ/, /queueUploadFile/ from the service's start against real servers. */
class RestUploadTest {

    static int port;
    static int ftpPort;
    static int ftpsPort;
    static int httpPort;
    static int smtpPort;
    static File ftpRoot;
    static FtpServer ftp;
    static FtpServer ftps;
    static HttpServer http;
    static GreenMail smtp;
    static COMManagerService service;
    /**
     * Filled by the HTTP server's handler thread and read by the tests; cleared before every test.
     */
    static final List<HttpCall> calls = newCalls();
    /**
     * How many of the next HTTP requests the server is to fail; tests set it to force retries.
     */
    static final AtomicInteger failures = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        port = freePort();
        mainConfig(port, "com.modules", "00001;00002;00003;00004;00005", "com.servers", "mail1");
        // An absolute path so that both FTP servers and the file checks in the tests see the same
        // folder.
        ftpRoot = new File("ftp-root").getAbsoluteFile();
        ftp = ftpServer(ftpPort = freePort(), ftpRoot, false);
        // The last argument true starts the TLS variant on a second port with the same root.
        ftps = ftpServer(ftpsPort = freePort(), ftpRoot, true);
        // Map.of() passes no extra settings to the HTTP server.
        http = httpServer(httpPort = freePort(), calls, failures, Map.of());
        smtp = smtpServer(smtpPort = freePort());
        saveSmtpServer("mail1", smtpPort, "commanager@sender.test");
        service = startService();
    }

    @AfterAll
    static void stop() {
        service.stop();
        ftp.stop();
        ftps.stop();
        http.stop(0);
        smtp.stop();
    }

    @BeforeEach
    void reset() {
        calls.clear();
        failures.set(0);
        // Rewritten before each test so that uploads in earlier tests cannot change what later
        // tests send.
        hvsFile("out/order1.csv", "order;1");
        hvsFile("out/order2.csv", "order;2");
    }

    @Test
    void ftpUploadPutsEachFileAndMovesItWithTheNewExtension() throws Exception {
        FTPModuleConfig c = ftpModule(ftpPort);
        // A file is written under the .part name, then moved into done with .ok appended, so
        // order1.csv ends up as done/order1.csv.ok and no .part file is left behind.
        c.setFtp_uploadExtension(".part");
        c.setFtp_changeExtension(".ok");
        c.setFtp_moveDir("done");
        saveModule("00001", c);
        // The move target folder must already exist on the FTP server.
        new File(ftpRoot, "done").mkdirs();

        // The moduleId carries the " | carrier" display suffix and must still resolve to module
        // 00001.
        String answer = postJson(port, "/upload/", json("moduleId", "00001 | carrier", "files", List.of("out/order1.csv", "out/order2.csv")));

        assertStatus("0", answer);
        assertEquals("order;1", read(new File(ftpRoot, "done/order1.csv.ok")));
        assertEquals("order;2", read(new File(ftpRoot, "done/order2.csv.ok")));
        assertFalse(new File(ftpRoot, "order1.csv.part").exists());
    }

    @Test
    void ftpUploadWithExplicitTlsOverTheXmlEndpoint() throws Exception {
        FTPModuleConfig c = ftpModule(ftpsPort);
        // Explicit TLS; acceptAllCert lets the client accept the test server's certificate.
        c.setFtp_security("FTPES");
        c.setAcceptAllCert(true);
        c.setFtp_directory("tls");
        saveModule("00002", c);
        new File(ftpRoot, "tls").mkdirs();

        // The XML endpoint spells the field moduleID and lists files as fileName items.
        String answer = postXml(port, "/uploadFile/", xml("moduleID", "00002", "files", items("fileName", "out/order1.csv")));

        assertTrue(answer.contains("<moduleID>00002</moduleID>"), answer);
        assertStatus("0", answer);
        assertEquals("order;1", read(new File(ftpRoot, "tls/order1.csv")));
    }

    @Test
    void ftpUploadWithTheDeprecatedLibrary() throws Exception {
        FTPModuleConfig c = ftpModule(ftpPort);
        // The same upload runs through the other FTP library; there is no upload extension, only
        // the .ok rename.
        c.setUseDeprecatedLib(true);
        c.setFtp_directory("old");
        c.setFtp_changeExtension(".ok");
        saveModule("00003", c);
        new File(ftpRoot, "old").mkdirs();

        String answer = postXml(port, "/uploadFile/", xml("moduleID", "00003", "files", items("fileName", "out/order1.csv", "out/order2.csv")));

        assertStatus("0", answer);
        assertEquals("order;1", read(new File(ftpRoot, "old/order1.csv.ok")));
        assertEquals("order;2", read(new File(ftpRoot, "old/order2.csv.ok")));
    }

    @Test
    void httpUploadPostsEachFileAsMultipart() throws Exception {
        saveModule("00004", httpModule("http://127.0.0.1:" + httpPort + "/upload", false));

        String answer = postJson(port, "/upload/", json("moduleId", "00004", "files", List.of("out/order1.csv", "out/order2.csv")));

        assertStatus("0", answer);
        assertEquals(2, calls.size(), calls.toString());
        for (int i = 0; i < 2; i++) {
            assertEquals("POST", calls.get(i).method());
            // Each request must hold exactly one file: its filename, a blank line, its content and
            // then the closing boundary, with file i + 1 in request i.
            assertTrue(calls.get(i).body().contains("filename=\"order" + (i + 1) + ".csv\"\r\n\r\norder;" + (i + 1) + "\r\n--BOUNDARY--"),
                    calls.get(i).body());
        }
    }

    @Test
    void smtpUploadMailsTheFilesAsAttachments() throws Exception {
        SMTPModuleConfig c = new SMTPModuleConfig(0);
        c.setSmtpServerID("mail1");
        c.setMail_toAddress("orders@carrier.test");
        c.setMail_Subject("Orders");
        c.setMail_text("see attachments");
        saveModule("00005", c);
        // A second order1.csv in another folder, to check that attachments with the same name stay
        // apart.
        hvsFile("arc/order1.csv", "order;old");

        String answer = postJson(port, "/upload/", json("moduleId", "00005", "files", List.of("out/order1.csv", "arc/order1.csv", "out/order2.csv")));

        assertStatus("0", answer);
        MimeMessage m = mailsTo(smtp, "orders@carrier.test", 1).get(0);
        assertEquals("Orders", m.getSubject());
        MimeMultipart mp = (MimeMultipart) m.getContent();
        // Four parts: the mail text first, then the three files in request order.
        assertEquals(4, mp.getCount());
        assertEquals("order1.csv", mp.getBodyPart(1).getFileName());
        assertEquals("order1.csv", mp.getBodyPart(2).getFileName());
        assertEquals("order2.csv", mp.getBodyPart(3).getFileName());
        // a file of the same name from another folder keeps its own content
        assertEquals("order;1", new String(mp.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("order;old", new String(mp.getBodyPart(2).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void failedUploadIsRepeatedRepeatCountTimes() throws Exception {
        HTTPModuleConfig c = httpModule("http://127.0.0.1:" + httpPort + "/upload", false);
        // Two repeats against two forced failures: fail, fail, then success makes 3 calls, and the
        // answer is still "0".
        c.setMaxRepeatCount(2);
        c.setRepeatDelayInSec(0);
        saveModule("00004", c);
        failures.set(2);

        String answer = postJson(port, "/upload/", json("moduleId", "00004", "files", List.of("out/order1.csv")));

        assertStatus("0", answer);
        assertEquals(3, calls.size());
    }

    @Test
    void missingFileOrModuleGivesItsErrorCode() throws Exception {
        saveModule("00004", httpModule("http://127.0.0.1:" + httpPort + "/upload", false));

        // A missing file and a path leading out of the folder are expected to give the same code.
        assertStatus("COM21C00130", postJson(port, "/upload/", json("moduleId", "00004", "files", List.of("out/missing.csv"))));
        assertStatus("COM21C00130", postXml(port, "/uploadFile/", xml("moduleID", "00004", "files", items("fileName", "../outside.csv"))));
        // An empty moduleId in JSON and a blank one in XML are expected to give different codes.
        assertStatus("COM21C00110", postJson(port, "/upload/", json("moduleId", "", "files", List.of("out/order1.csv"))));
        assertStatus("COM21C00100", postXml(port, "/uploadFile/", xml("moduleID", " ", "files", items("fileName", "out/order1.csv"))));
        // Broken JSON and broken XML share one code.
        assertStatus("COM21C00100", postJson(port, "/upload/", "{\"moduleId\": \"00004\", files: ["));
        assertStatus("COM21C00100", postXml(port, "/uploadFile/", "<Request><moduleID>00004</Request>"));
        // None of these requests may reach the HTTP server.
        assertTrue(calls.isEmpty());
    }

    @Test
    void queuedUploadIsCarriedOutLaterWithTheQueueRetries() throws Exception {
        HTTPModuleConfig c = httpModule("http://127.0.0.1:" + httpPort + "/upload", false);
        // The queue has its own repeat settings, separate from maxRepeatCount, which the direct
        // upload uses.
        c.setMaxRepeatCountQ(2);
        c.setRepeatDelayInSecQ(1);
        saveModule("00004", c);
        failures.set(1);

        assertStatus("0", postJson(port, "/uploadQ/", json("moduleId", "00004", "files", List.of("out/order1.csv"))));

        // One forced failure and then success means the queued job ends after exactly 2 calls.
        await(() -> calls.size() == 2, "second attempt of the queued upload");
        assertTrue(calls.get(1).body().contains("order;1"));
        // The temp folder may never have been created, so a missing folder also counts as clean.
        await(() -> !new File("temp").exists() || new File("temp").list().length == 0, "temp files deleted");
    }

    @Test
    void queuedUploadOverTheXmlEndpoint() throws Exception {
        saveModule("00001", ftpModule(ftpPort));

        assertStatus("0", postXml(port, "/queueUploadFile/", xml("moduleID", "00001", "files", items("fileName", "out/order2.csv"))));

        File uploaded = new File(ftpRoot, "order2.csv");
        await(uploaded::exists, "queued FTP upload");
        // 7 is the length of "order;2"; the file can exist before it is fully written, so the size
        // is awaited as well.
        await(() -> uploaded.length() == 7, "queued FTP upload complete");
    }
}

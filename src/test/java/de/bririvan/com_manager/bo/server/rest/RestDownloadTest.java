/*
 * Runs one service for the whole class with two download modules: 00011 on an in-process FTP
 * server reading the outbox folder under ftp-root, and 00012 on a JDK HttpServer whose URL
 * template inserts ${fileName}. Before each test the outbox gets a.txt, b.txt and c.log again and
 * both target folders are deleted, so no test sees another's downloads or deletions. The tests
 * post to the JSON endpoint /download/ and the XML endpoint /downloadFile/, then check the status,
 * the listed file names, the written content and what is left on the server.
 */
package de.bririvan.com_manager.bo.server.rest;

import static de.bririvan.com_manager.ServiceTestSupport.HVS_ROOT;
import static de.bririvan.com_manager.ServiceTestSupport.delete;
import static de.bririvan.com_manager.ServiceTestSupport.freePort;
import static de.bririvan.com_manager.ServiceTestSupport.mainConfig;
import static de.bririvan.com_manager.ServiceTestSupport.resetWorkDir;
import static de.bririvan.com_manager.ServiceTestSupport.startService;
import static de.bririvan.com_manager.ServiceTestSupport.write;
import static de.bririvan.com_manager.bo.server.rest.RestJobSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.bririvan.com_manager.COMManagerService;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /download/ and /downloadFile/ from the service's start against an FTP and an HTTP server. */
class RestDownloadTest {

    static int port;
    static File ftpDir;
    static File absDir;
    static FtpServer ftp;
    static HttpServer http;
    static COMManagerService service;
    /**
     * calls is never cleared, so the exact request list checked in httpDownloadByNamesAndByRegex
     * holds only while that is the only test that reaches module 00012.
     */
    static final List<HttpCall> calls = newCalls();

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        port = freePort();
        mainConfig(port, "com.modules", "00011;00012");
        File ftpRoot = new File("ftp-root").getAbsoluteFile();
        ftpDir = new File(ftpRoot, "outbox");
        int ftpPort = freePort();
        // The FTP user's home is ftp-root, so the directory "outbox" set on the module is relative
        // to it.
        ftp = ftpServer(ftpPort, ftpRoot, false);
        FTPModuleConfig c = ftpModule(ftpPort);
        c.setFtp_directory("outbox");
        c.setDownloadModule(true);
        saveModule("00011", c);
        int httpPort = freePort();
        // A failure counter of 0 means every request is answered normally.
        http = httpServer(httpPort, calls, new AtomicInteger(), Map.of("label1.pdf", "pdf-1", "label2.pdf", "pdf-2"));
        // httpModule marks the URL as parsable because it contains "${".
        saveModule("00012", httpModule("http://127.0.0.1:" + httpPort + "/files/${fileName}", true));
        service = startService();
    }

    @AfterAll
    static void stop() {
        service.stop();
        ftp.stop();
        http.stop(0);
    }

    @BeforeEach
    void serverFiles() throws Exception {
        delete(ftpDir.toPath());
        delete(HVS_ROOT.toPath().resolve("in"));
        absDir = new File("abs-in").getAbsoluteFile();
        delete(absDir.toPath());
        for (String name : List.of("a.txt", "b.txt", "c.log")) {
            write(ftpDir.getParentFile().getName() + "/outbox/" + name, "content of " + name);
        }
    }

    private static List<String> sorted(List<String> l) {
        return l.stream().sorted().toList();
    }

    @Test
    void ftpDownloadByNamesIntoARelativeDir() throws Exception {
        String answer = postJson(port, "/download/", json("moduleId", "00011", "destinationDir", "in", "fileNames", List.of("a.txt", "b.txt")));

        assertStatus("0", answer);
        // The relative destination "in" resolves under HVS_ROOT, and the answer lists the paths
        // relative to it.
        assertEquals(List.of("in/a.txt", "in/b.txt"), sorted(files(answer)));
        assertEquals("content of a.txt", read(new File(HVS_ROOT, "in/a.txt")));
        assertEquals("content of b.txt", read(new File(HVS_ROOT, "in/b.txt")));
        assertTrue(new File(ftpDir, "a.txt").exists(), "DELETE_ACTION NONE keeps the files");
    }

    @Test
    void ftpDownloadByRegexIntoAnAbsoluteDirDeletingAfterDownload() throws Exception {
        String answer = postXml(port, "/downloadFile/", xml("moduleID", "00011", "destinationDir", absDir.getPath(),
                "deleteAction", "AFTER_DOWNLOAD", "fileNameRegexes", items("fileNameRegex", ".*\\.txt")));

        assertStatus("0", answer);
        // The regex matches a.txt and b.txt but not c.log; with an absolute destination the answer
        // lists absolute paths, and AFTER_DOWNLOAD leaves only c.log on the server.
        assertEquals(List.of(new File(absDir, "a.txt").getPath(), new File(absDir, "b.txt").getPath()), sorted(files(answer)));
        assertEquals("content of b.txt", read(new File(absDir, "b.txt")));
        assertEquals(List.of("c.log"), List.of(ftpDir.list()));
    }

    @Test
    void ftpAbsoluteDirOverTheJsonEndpoint() throws Exception {
        String answer = postJson(port, "/download/", json("moduleId", "00011", "destinationDir", absDir.getPath(), "fileNames", List.of("c.log")));

        assertStatus("0", answer);
        assertEquals("content of c.log", read(new File(absDir, "c.log")));
    }

    @Test
    void ftpFileListOnlyAndDeleteWithoutDownload() throws Exception {
        // A list-only request returns all three names, and the asserts further down show that it
        // deleted nothing in spite of AFTER_DOWNLOAD.
        String list = postJson(port, "/download/", json("moduleId", "00011", "destinationDir", "in", "getFileListWithoutDownload", true,
                "deleteAction", "AFTER_DOWNLOAD"));
        assertEquals(List.of("a.txt", "b.txt", "c.log"), sorted(files(list)));

        // WITHOUT_DOWNLOAD removes c.log from the server without writing it locally, so "in" stays
        // empty.
        String deleted = postXml(port, "/downloadFile/", xml("moduleID", "00011", "destinationDir", "in", "deleteAction", "WITHOUT_DOWNLOAD",
                "fileNames", items("fileName", "c.log")));
        assertEquals(List.of("c.log"), files(deleted));

        assertEquals(List.of("a.txt", "b.txt"), sorted(List.of(ftpDir.list())));
        assertEquals(0, new File(HVS_ROOT, "in").list().length);
    }

    @Test
    void httpDownloadByNamesAndByRegex() throws Exception {
        String byName = postJson(port, "/download/", json("moduleId", "00012", "destinationDir", absDir.getPath(),
                "fileNames", List.of("label1.pdf", "label2.pdf")));
        assertStatus("0", byName);
        assertEquals("pdf-2", read(new File(absDir, "label2.pdf")));
        // Both names were fetched, in the order of the request.
        assertEquals(List.of("/files/label1.pdf", "/files/label2.pdf"), calls.stream().map(HttpCall::path).toList());

        // without names the server names the file (Content-Disposition)
        String byRegex = postXml(port, "/downloadFile/", xml("moduleID", "00012", "destinationDir", "in",
                "fileNameRegexes", items("fileNameRegex", "label\\d\\.pdf")));
        // The handler picks the first key of a Map.of, whose order is not fixed, so the test
        // checks only the name pattern and the content prefix.
        assertEquals(1, files(byRegex).size(), byRegex);
        String name = files(byRegex).get(0);
        assertTrue(name.matches("in/label\\d\\.pdf"), byRegex);
        assertTrue(read(new File(HVS_ROOT, name)).startsWith("pdf-"));
    }
}

/*
 * Runs PLD upload jobs through the service against a local HTTPS PLD server, with one service for
 * the whole class. Three modules differ only in password or port: a good one, a wrong password,
 * and a port with nothing listening. Each test writes a file under hvs32/pld and posts an upload
 * naming it relative to the HVS32 root. It then checks the response code, what the server received
 * and the report files written to REPORTS.
 */
package de.bririvan.com_manager;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.com_manager.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.smartutils.crypt.Crypter;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PldUploadServer;

/** The upload jobs through a PLD module, from the service's start, against the PLD stand-in over HTTPS. */
class PldJobsTest {

    /**
     * The report folder lies outside the HVS32 root and is passed to each module as an absolute
     * pld.report_path.
     */
    static final File REPORTS = new File("reports").getAbsoluteFile();
    static PldUploadServer pld;
    static COMManagerService service;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        pld = pld();
        port = freePort();
        mainConfig(port, "com.modules", "00021;00022;00023", "com.servers", "");
        module("00021", PLD_PASSWORD, pld.getPort());
        module("00022", "wrong", pld.getPort());
        // A free port that is never bound, so uploads through module 00023 fail to connect.
        module("00023", PLD_PASSWORD, freePort());
        service = startService();
    }

    @AfterAll
    static void stop() {
        service.stop();
        pld.stop();
    }

    static void module(String id, String password, int pldPort) {
        props("config/modules/" + id + ".properties", "moduleType", "PLD", "module.id", id,
                "pld.host", "https://localhost:" + pldPort, "pld.user", PLD_USER,
                "pld.password_enc", Crypter.encrypt(password), "pld.report_path", REPORTS.getPath());
    }

    /**
     * Writes the file and uploads it through the JSON route. The path in the request is relative
     * to the HVS32 root, so "a.pld" is sent as "pld/a.pld".
     */
    static String upload(String moduleId, String file, String content) throws Exception {
        write("hvs32/pld/" + file, content);
        return post(port, "/upload/", "application/json", "{\"moduleId\":\"" + moduleId + "\",\"files\":[\"pld/" + file + "\"]}");
    }

    /** The report of the kind (STAT, CTRL, ERR) that PLDModule wrote for the file name. */
    static String report(String file, String kind) throws Exception {
        File[] f = REPORTS.listFiles((d, n) -> n.startsWith(file + "_") && n.endsWith("_" + kind + ".TXT"));
        assertEquals(1, f.length, file + " " + kind);
        return Files.readString(f[0].toPath());
    }

    @Test
    void uploadSendsTheFileAndWritesTheReports() throws Exception {
        String r = upload("00021", "a.pld", "REC1 a\nREC2 a\n");
        assertTrue(r.contains("\"statusCode\": \"0\""), r);
        // Lines arrive with CRLF endings and an extra blank line at the end. pldReceived collects
        // uploads from every test, so contains is used rather than equality.
        assertTrue(pldReceived().contains("REC1 a\r\nREC2 a\r\n\r\n"), pldReceived().toString());
        assertTrue(report("a.pld", "STAT").contains("Return code 0000, reason 0000: Upload accepted, 2 records"));
        // The 18 bytes match the form sent: "REC1 a\r\n" (8), "REC2 a\r\n" (8) and the final
        // "\r\n" (2).
        assertTrue(report("a.pld", "CTRL").startsWith("Records 2, bytes 18, SHA-256 "));
    }

    @Test
    void uploadFileTakesTheXmlRequest() throws Exception {
        write("hvs32/pld/b.pld", "REC1 b\n");
        String r = post(port, "/uploadFile/", "text/plain",
                "<Request><moduleID>00021</moduleID><files><fileName>pld/b.pld</fileName></files></Request>");
        assertTrue(r.contains("<statusCode>0</statusCode>"), r);
        assertTrue(pldReceived().contains("REC1 b\r\n\r\n"));
    }

    @Test
    void uploadQHandsTheFileToTheQueue() throws Exception {
        write("hvs32/pld/c.pld", "REC1 c\n");
        String r = post(port, "/uploadQ/", "application/json", "{\"moduleId\":\"00021\",\"files\":[\"pld/c.pld\"]}");
        assertTrue(r.contains("\"statusCode\": \"0\""), r);
        // The queued route answers before the upload happens, so the received data is polled for.
        until(() -> pldReceived().contains("REC1 c\r\n\r\n"), "the queued upload");
    }

    @Test
    void refusalsAndErrorsAreMappedToTheirCodes() throws Exception {
        String again = "REC1 d\n";
        assertTrue(upload("00021", "d.pld", again).contains("\"statusCode\": \"0\""));
        // The same content under another name counts as already processed. It is reported with
        // responseType 2 rather than as a failure.
        String r = upload("00021", "d2.pld", again);
        assertTrue(r.contains("\"statusCode\": \"COM54W03005\"") && r.contains("\"responseType\": 2"), r);
        assertTrue(r.contains("3005 - File already processed"), r);

        r = upload("00022", "e.pld", "REC1 e\n");
        assertTrue(r.contains("\"statusCode\": \"COM54C06932\"") && r.contains("0101 - Invalid UserId or Password"), r);
        // A refused upload writes an ERR report instead of STAT and CTRL.
        assertTrue(report("e.pld", "ERR").contains("Error 0101: Invalid UserId or Password"));

        r = upload("00021", "empty.pld", "");
        assertTrue(r.contains("\"statusCode\": \"COM54C06931\"") && r.contains("0201 - PLD file is empty"), r);

        r = upload("00023", "f.pld", "REC1 f\n");
        assertTrue(r.contains("\"statusCode\": \"COM54C04000\""), r);
    }
}

/*
 * End-to-end test that starts the service with one FTP module pointing at an in-process FTP server
 * and posts a queued upload carrying ffDateiNr 1002 and wawiDateiNr 502. It then waits until the
 * service has stamped SENDDATETIME on the matching rows of FFDATEI and WAWIRUECKDATEI. The helpers
 * open their own JDBC connection to the Firebird database on each call, so the rows are read
 * independently of the service.
 */
package de.bririvan.com_manager.bo.processing_queue.jobs;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.com_manager.COMManagerService;
import de.bririvan.com_manager.bo.server.rest.RestJobSupport;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;

/** A queued upload with ffDateiNr / wawiDateiNr stamps SENDDATETIME in the HVS32 database once it is sent. */
class UploadJobSendTimeTest {

    @Test
    void queuedUploadStampsTheSendTimeOfItsHvs32Rows() throws Exception {
        resetWorkDir();
        // Clearing SENDDATETIME on every row first means stamps left from an earlier run cannot
        // satisfy the wait, and the null check on row 1001 holds.
        setSendTimes(null);
        File ftpHome = new File("ftp-home").getAbsoluteFile();
        ftpHome.mkdirs();
        int ftpPort = freePort();
        FtpServer ftp = RestJobSupport.ftpServer(ftpPort, ftpHome, false);
        int port = freePort();
        mainConfig(port, "com.modules", "00009", "com.servers", "");
        props("config/modules/00009.properties", "moduleType", "FTP", "module.id", "9", "ftp.host", "127.0.0.1",
                "ftp.port", String.valueOf(ftpPort), "ftp.user", RestJobSupport.FTP_USER, "ftp.password", RestJobSupport.FTP_PASSWORD, "ftp.directory", "/",
                "repeatCountQ", "2", "repeatDelayQ", "1");
        hvs32DatabaseConfig();
        // The request refers to this file relative to the HVS root, as "out/dpd_1002.txt".
        write("hvs32/out/dpd_1002.txt", "parcel data 1002");

        COMManagerService service = startService();
        try {
            String answer = post(port, "/uploadQ/", "application/json",
                    "{\"moduleId\":\"00009\",\"files\":[\"out/dpd_1002.txt\"],\"ffDateiNr\":1002,\"wawiDateiNr\":502}");
            // A successful answer only confirms that the upload was queued; the send happens later
            // on the queue, which is why the test polls.
            assertTrue(answer.contains("\"responseType\": 0"), answer);

            // Polls every 200 ms for up to 20 s until both stamps appear; a timeout leaves the
            // loop without failing, and the asserts below show which part is missing.
            long end = System.currentTimeMillis() + 20_000;
            while ((sendTime("FFDATEI", "FFDATEINR", 1002) == null || sendTime("WAWIRUECKDATEI", "RUECKDATEINR", 502) == null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("parcel data 1002", Files.readString(new File(ftpHome, "dpd_1002.txt").toPath()));
            assertNotNull(sendTime("FFDATEI", "FFDATEINR", 1002));
            assertNotNull(sendTime("WAWIRUECKDATEI", "RUECKDATEINR", 502));
            // Row 1001 is not in the request and must stay unstamped: only the named rows get a
            // send time.
            assertNull(sendTime("FFDATEI", "FFDATEINR", 1001));
        } finally {
            service.stop();
            ftp.stop();
        }
    }

    private static Connection db() throws Exception {
        // Firebird JDBC URL in the form host/port:file, on port 3050.
        return DriverManager.getConnection("jdbc:firebirdsql:127.0.0.1/3050:" + HVS32_DB_FILE, "SYSDBA", hvs32DbPassword());
    }

    private static void setSendTimes(Object value) throws Exception {
        try (Connection c = db()) {
            for (String sql : List.of("UPDATE FFDATEI SET SENDDATETIME=?", "UPDATE WAWIRUECKDATEI SET SENDDATETIME=?")) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    // Passing null clears the column; the same value goes to both tables.
                    ps.setObject(1, value);
                    ps.executeUpdate();
                }
            }
        }
    }

    private static Object sendTime(String table, String keyColumn, int key) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "SELECT SENDDATETIME FROM " + table + " WHERE " + keyColumn + "=?")) {
            ps.setInt(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Asserts that the row exists, so a missing key fails here instead of reading as a
                // null, unsent time.
                assertTrue(rs.next());
                return rs.getObject(1);
            }
        }
    }
}

/*
 * Tests against a running Firebird HVS32 database, with the connection config and HVS root from
 * ServiceTestSupport. setUp clears the work dir and writes a license file whose carrier entries
 * decide which carriers getHVS32Data returns: GLS and DPD are ON and UPS is OFF. The tests cover
 * the connection check, reading the database settings from System.ini, the sorted client and
 * carrier lists, and the status codes on a bad password or a missing database file, including how
 * the shared HVS32DatabaseManager instance reports a failed connect.
 */
package de.bririvan.com_manager.bo.hvs32;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.com_manager.bo.hvs32.database.HVS32DatabaseConnectionException;
import de.bririvan.com_manager.bo.hvs32.database.HVS32DatabaseManager;
import de.bririvan.com_manager.bo.hvs32.system_ini.HVS32SystemIniHelper;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.com_manager.vo.hvs.HVSAuftraggeber;
import de.bririvan.com_manager.vo.hvs.HVSFrachtfuehrer;
import de.bririvan.smartutils.crypt.Crypter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The HVS32 Firebird database (.ci/test creates it from stubs/hvs32/schema.sql). */
class HVS32DatabaseTest {

    /**
     * The same RequestHandler goes to every call.
     */
    private final RequestHandler rh = RequestHandler.UNKNOWN_MODULE_ID;

    @BeforeEach
    void setUp() {
        resetWorkDir();
        // UPS is OFF here, so it must be missing from the carrier list checked below.
        write("hvs32/Lizenz.ini", "[Lizenz]\nAccount=4711\nGLS=ON~2031-12-31\nDPD=ON~2031-12-31\nUPS=OFF~2020-01-01\nSPED=ON\n");
    }

    @Test
    void testConnectionAcceptsTheConfiguredDatabase() throws Throwable {
        // Passes when no exception is thrown.
        HVS32DatabaseManager.testConnection(hvs32DatabaseConfig());
    }

    @Test
    void systemIniOfTheHvs32RootGivesTheDatabaseSettings() throws Throwable {
        StringBuilder obfuscated = new StringBuilder();
        // Each character of the password is XORed with 255, the form the helper must undo when it
        // reads SystemLoginPw; XOR with 255 is its own inverse.
        hvs32DbPassword().chars().forEach(c -> obfuscated.append((char) (c ^ 255)));
        // ISO-8859-1 turns each XORed character (0 to 255 for a Latin-1 password) into exactly one
        // byte, and the lines end in CRLF.
        Files.write(new File(HVS_ROOT, "System.ini").toPath(), ("[System]\r\nDbPath=" + HVS32_DB_FILE + "\r\nServerName=127.0.0.1\r\n"
                + "SystemLogin=SYSDBA\r\nSystemLoginPw=" + obfuscated + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

        Properties p = HVS32SystemIniHelper.readHvs32DbPropertiesFromSystemIni(HVS_ROOT.getPath());

        assertEquals(HVS32_DB_FILE, p.getProperty("hvs32database.file"));
        // The helper hands the password back encrypted with Crypter, and decrypting it must give
        // the original.
        assertEquals(hvs32DbPassword(), Crypter.decrypt(p.getProperty("hvs32database.password_enc")));
        // Shows that the returned properties are enough to connect.
        HVS32DatabaseManager.testConnection(p);
    }

    @Test
    void carrierAndClientListsHoldTheLicensedCarriersAndAllClientsSorted() {
        List<HVSAuftraggeber> clients = new ArrayList<>();
        List<HVSFrachtfuehrer> carriers = new ArrayList<>();

        Response r = HVS32DataHelper.getHVS32Data(rh, HVS_ROOT, hvs32DatabaseConfig(), clients, carriers);

        assertEquals(0, r.getResponseType(), r.getErrorTextEN());
        // Only the licensed carriers are listed, sorted by type: DPD before GLS, and UPS left out.
        assertEquals("[DPD, GLS]", carriers.stream().map(HVSFrachtfuehrer::getFfTyp).toList().toString());
        assertEquals("DPD Classic", carriers.get(0).getAnzeigeName());
        // Clients are ordered by number; the second one (number 150) has the ID "3", so the order
        // does not follow the IDs.
        assertEquals("[100, 150, 200]", clients.stream().map(HVSAuftraggeber::getAgNr).toList().toString());
        assertEquals("Online shop", clients.get(1).getAgKurzName());
        assertEquals("3", clients.get(1).getAuftraggeberID());
    }

    @Test
    void wrongPasswordOrMissingFileGivesTheCodesErrorOnce() throws Exception {
        Properties wrongPassword = hvs32DatabaseConfig("hvs32database.password_enc", Crypter.encrypt("not-the-password"));
        Throwable t = assertThrows(Throwable.class, () -> HVS32DatabaseManager.testConnection(wrongPassword));
        // testConnection wraps the failure, and the cause must be the connection exception.
        assertInstanceOf(HVS32DatabaseConnectionException.class, t.getCause());

        Properties missingFile = hvs32DatabaseConfig("hvs32database.file", HVS32_DB_FILE.replace(".fdb", "_missing.fdb"));
        assertThrows(Throwable.class, () -> HVS32DatabaseManager.testConnection(missingFile));

        // Both bad configs must give the same status code and leave the carrier list empty, so
        // nothing is filled on failure.
        for (Properties p : List.of(hvs32DatabaseConfig("hvs32database.password_enc", Crypter.encrypt("x")), missingFile)) {
            List<HVSFrachtfuehrer> carriers = new ArrayList<>();
            Response r = HVS32DataHelper.getHVS32Data(rh, HVS_ROOT, p, new ArrayList<>(), carriers);
            assertEquals("COM31E00350", r.getStatusCode(), r.getErrorTextEN());
            assertTrue(carriers.isEmpty());
        }

        // the service's instance (config/hvs32database.properties) reports the failed connect once,
        // later calls fail on their own reconnect
        hvs32DatabaseConfig("hvs32database.password_enc", Crypter.encrypt("x"));
        List<Map<String, String>> rows = new ArrayList<>();
        // The same call is made twice on purpose: the two expected codes differ, and rows stays
        // empty either way.
        assertEquals("COM31E00100", HVS32DatabaseManager.getInstance().getFfDatei(rh, 1001, rows).getStatusCode());
        assertEquals("COM31E00300", HVS32DatabaseManager.getInstance().getFfDatei(rh, 1001, rows).getStatusCode());
        assertTrue(rows.isEmpty());
    }
}

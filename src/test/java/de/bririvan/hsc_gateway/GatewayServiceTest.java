/*
 * Each test starts from a fresh work directory with the licence ini, the HVS32 database config and
 * a gateway stub, and writes the main config. The test itself writes websync.properties with the
 * gateway's port and only then starts the service, which reads them at start; tearDown stops both
 * the service and the gateway. Jobs are served to the service as JSON files from the gateway, and
 * the answers it posts back are read with received and isReceived.
 */
package de.bririvan.hsc_gateway;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.hsc_gateway.GatewayTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import de.bririvan.com_manager.COMManagerService;
import de.bririvan.com_manager.bo.COMConfigManager;
import standin.GatewayStub;
import de.bririvan.hsc_gateway.vo.license.LicenseStatusCode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The gateway jobs from the service's start, with config/websync.properties pointing at the stand-in. */
class GatewayServiceTest {

    /**
     * Formats the start and end of the statistics time slot as hours and minutes.
     */
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private GatewayStub gateway;
    private COMManagerService service;
    /**
     * JUnit builds a new instance for each test, so each test gets its own free port.
     */
    private final int port = freePort();

    @BeforeEach
    void setUp() throws Exception {
        resetWorkDir();
        lizenzIni();
        hvs32DatabaseConfig();
        gateway = startGateway();
        mainConfig(port);
    }

    @AfterEach
    void tearDown() {
        service.stop();
        gateway.stop();
    }

    @Test
    void statisticAndSysinfoJobsRunOnTheHvs32DatabaseAndAreAnsweredBack() throws Exception {
        gatewayFile("jobs/statistic.json", """
                [{"jobId":"st-1","force":true,"sqlStatement":"SELECT FRACHTFUEHRERTYP, COUNT(*) FROM FFDATEI GROUP BY FRACHTFUEHRERTYP ORDER BY FRACHTFUEHRERTYP"},
                 {"jobId":"st-2","sqlStatement":"SELECT COUNT(*) AS CLIENTS FROM AUFTRAGGEBER"},
                 {"jobId":"st-3","force":true,"sqlStatement":"SELECT COUNT(*) AS FILES, COUNT(SENDDATETIME) AS SENT FROM FFDATEI"}]""");
        gatewayFile("jobs/sysinfo.json", """
                [{"jobId":"si-1","sqlStatement":"SELECT AGKURZNAME FROM AUFTRAGGEBER WHERE AUFTRAGGEBERNR = '150'"}]""");
        // a time slot that does not hold the current time: only the forced statistic job runs
        LocalTime now = LocalTime.now();
        // The slot runs from two to three hours ahead; at 10:15 it is "12:15-13:15", and at 22:30
        // it is "00:30-01:30", so the current time is never inside it.
        String slot = now.plusHours(2).format(HH_MM) + "-" + now.plusHours(3).format(HH_MM);
        webSync(gateway.getPort(), "request.statistics.interval", "1", "request.statistics.process.interval", "1",
                "request.sysinfo.interval", "1", "request.sysinfo.process.interval", "1", "statistics.timeslot", slot);

        service = startService();

        // st-1 is forced, so it runs even outside the slot, and its answer carries the system id
        // and the grouped counts.
        JsonObject st1 = received("statistic-st-1");
        assertEquals("DONE", st1.get("status").getAsString());
        assertEquals(ACCOUNT, st1.get("systemId").getAsString());
        JsonObject dpd = st1.getAsJsonObject("resultData").getAsJsonArray("sqlResult").get(0).getAsJsonObject();
        assertEquals("DPD", dpd.get("FRACHTFUEHRERTYP").getAsString());
        assertEquals(2, dpd.get("COUNT").getAsInt());
        // The answer also carries the licence ini entries, keyed here by carrier type.
        assertEquals("ON~2031-12-31", st1.getAsJsonObject("resultData").getAsJsonObject("lizenzIni").get("DPD").getAsString());

        // Column aliases in the SELECT become the JSON keys of each result row.
        JsonObject aliased = received("statistic-st-3").getAsJsonObject("resultData").getAsJsonArray("sqlResult").get(0).getAsJsonObject();
        assertEquals(3, aliased.get("FILES").getAsInt());
        assertTrue(aliased.has("SENT"), aliased.toString());

        JsonObject si1 = received("sysinfo-si-1");
        assertEquals("DONE", si1.get("status").getAsString());
        assertEquals("[{\"AGKURZNAME\":\"Online shop\"}]", si1.getAsJsonObject("resultData").get("sqlResult").toString());
        // st-2 has no force flag, so its answer must not arrive while the current time is outside
        // the slot.
        assertFalse(isReceived("statistic-st-2") || isReceived("sysinfo-st-2"), "a statistic job outside its time slot must wait");
    }

    @Test
    void licenseChangedRunsTheLicenceHeartbeatAndGetLicenseStatusReportsTheRefusal() throws Exception {
        webSync(gateway.getPort());
        service = startService();

        // Before licenseChanged, the stored status reports code 3.
        String before = get(port, "/getLicenseStatus/");
        assertTrue(before.contains("<licenseStatusCode>3</licenseStatusCode>"), before);
        assertTrue(before.contains("<accountNo>" + ACCOUNT + "</accountNo>"), before);

        // licenseChanged runs the licence heartbeat against the gateway, which refuses it, so the
        // answer turns to code 1, INVALID.
        String after = get(port, "/licenseChanged/");
        assertTrue(after.contains("<licenseStatusCode>1</licenseStatusCode>"), after);
        assertTrue(after.contains("<licenseStatusText>INVALID</licenseStatusText>"), after);
        assertTrue(after.matches("(?s).*<licenseExpirationDate>\\d\\d\\.\\d\\d\\.\\d{4} [\\d:]{8}</licenseExpirationDate>.*"), after);
        // The key is checked only as at least 40 characters from the Base64 alphabet.
        assertTrue(after.matches("(?s).*<key>[A-Za-z0-9+/=]{40,}</key>.*"), after);
        // The refusal is also stored in the licence status config, not only returned in the
        // answer.
        assertEquals(LicenseStatusCode.INVALID, COMConfigManager.getLicenseStatusConfig().getLicenseStatusCode());

        JsonObject request = received("license-1");
        assertEquals(ACCOUNT, request.get("customernumber").getAsString());
        // Upper-case hex MD5 of the licence ini text, which must match what the heartbeat request
        // sent.
        String md5 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(LIZENZ_INI.getBytes(StandardCharsets.UTF_8)));
        assertEquals(md5, request.getAsJsonObject("licensefile").get("md5").getAsString());

        assertTrue(get(port, "/getLicenseStatus/").contains("<licenseStatusText>INVALID</licenseStatusText>"));
    }
}

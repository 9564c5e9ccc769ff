/*
 * Runs each scheduled gateway task once against a local GatewayStub and GreenMail server, then
 * checks the saved configuration and licence status, the mails sent and the JSON the gateway
 * stored. Every test starts from a reset working directory with a new gateway, mail server and
 * websync configuration. tearDown clears every error level and stops the executors, so no error or
 * scheduled handler carries over into the next test. Several tests chain two runs: a heartbeat
 * that fetches jobs or the licence status, then a process or error-handler run that acts on what
 * the heartbeat stored.
 */
package de.bririvan.hsc_gateway.bo.license.tasks;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.hsc_gateway.GatewayTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import de.bririvan.com_manager.bo.COMConfigManager;
import standin.GatewayStub;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPContentException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPNotReachableException;
import de.bririvan.hsc_gateway.bo.license.ExecutorSingleton;
import de.bririvan.hsc_gateway.bo.license.LicenseErrorStatusManager;
import de.bririvan.hsc_gateway.bo.license.LicenseErrorStatusManager.ErrorLevel;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.ConfigHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.LicenseHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.MailHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.SysInfoHeartbeatRun;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.LicenseStatus;
import de.bririvan.hsc_gateway.vo.license.LicenseStatusCode;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scheduled gateway tasks, each run once as its schedule runs it but behind the subscription
 * gate of ExecutorAbstractRun.run (Lizenz.ini has no Subscription=ON): executeRun from this package.
 */
class GatewayTasksTest {

    /**
     * JUnit creates a new test instance for each test method by default, so these fields only ever
     * hold the current test's servers and configuration.
     */
    private GatewayStub gateway;
    private GreenMail mail;
    private ConfigWebSync cfg;

    @BeforeEach
    void setUp() throws Exception {
        // Goes first so that no file a previous test wrote (configuration, licence status, gateway
        // data) is read by this one.
        resetWorkDir();
        lizenzIni();
        hvs32DatabaseConfig();
        gateway = startGateway();
        mail = startMailServer();
        // Needs the port of the gateway started just above, which is why startGateway comes first.
        cfg = webSync(gateway.getPort());
        // A precondition for the whole class: the configuration has no subscription, so the tasks
        // are only reached through executeRun.
        assertFalse(cfg.isSubscription());
    }

    @AfterEach
    void tearDown() throws Exception {
        // The error manager is obtained through getInstance and keeps its errors past a test.
        // Removing every level keeps one test's LICENSE_INVALID or TARGET_NOT_REACHABLE out of the
        // next test's error mail.
        for (ErrorLevel level : ErrorLevel.values()) {
            LicenseErrorStatusManager.getInstance().removeError(level);
        }
        // Stopped before the servers, so an error handler scheduled during the test does not run
        // against a mail server or gateway that is already gone.
        ExecutorSingleton.getInstance().stopExecutors();
        mail.stop();
        gateway.stop();
    }

    /**
     * executeRun is the step that runs behind the subscription gate, so calling it directly runs
     * the task with the given configuration whatever the gate would decide.
     */
    private static void run(ExecutorAbstractRun task, ConfigWebSync cfg) throws Exception {
        task.executeRun(cfg);
    }

    private MimeMessage onlyMail() {
        // waitForIncomingEmail is true once at least one mail has arrived within 10 seconds. The
        // next check then fails if a second mail, such as a repeated error mail, also arrived.
        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        assertEquals(1, mail.getReceivedMessages().length);
        return mail.getReceivedMessages()[0];
    }

    @Test
    void configurationHeartbeatAppliesAndSavesTheGatewaysValuesAndReschedules() throws Exception {
        // The intervals arrive as JSON strings; the assertions below expect them saved as the
        // numbers 600, 7200 and 900.
        gatewayFile("configuration.json", """
                {"configurationHBInterval":"600","licenseHBInterval":"7200","statisticTimeSlots":"06:00-18:00",
                 "errorHandlerProcessInterval":"900","clientID":"%s"}""".formatted(CLIENT_ID));

        run(new ConfigHeartbeatRun(), cfg);

        ConfigWebSync saved = COMConfigManager.getWebSyncConfig();
        assertEquals(600, saved.getConfigurationHBInterval());
        assertEquals(7200, saved.getLicenseHBInterval());
        assertEquals("06:00-18:00", saved.getStatisticTimeSlots());
        assertEquals(900, saved.getErrorHandlerProcessInterval());
        // The secret is not part of the gateway's answer and must survive the save unchanged.
        assertEquals(CLIENT_SECRET, saved.getClientSecret());
        // After the new intervals are applied, the error handler is expected to be scheduled.
        assertTrue(ExecutorSingleton.getInstance().isErrorHandlerRunning());
    }

    @Test
    void licenceHeartbeatStoresTheRefusalAndHandsItToTheErrorManager() throws Exception {
        // No licence answer is put into the gateway's data; the test expects the gateway's refusal
        // to be stored as INVALID.
        run(new LicenseHeartbeatRun(), cfg);

        LicenseStatus ls = COMConfigManager.getLicenseStatusConfig();
        assertEquals(LicenseStatusCode.INVALID, ls.getLicenseStatusCode());
        // abs() accepts a grace period end on either side of now, as long as it is within a
        // minute.
        assertTrue(Duration.between(ls.getGracePeriodExpirationDate(), Instant.now()).abs().toMinutes() < 1);
        // LICENSE_INVALID was added: the error manager schedules the error handler
        assertTrue(ExecutorSingleton.getInstance().isErrorHandlerRunning());
    }

    @Test
    void errorHandlerMailsTheActiveErrorsAndNotifiesTheGateway() throws Exception {
        // Creates the LICENSE_INVALID error that the error handler then mails and reports to the
        // gateway.
        run(new LicenseHeartbeatRun(), cfg);

        run(new ErrorHandlerRun(), cfg);

        MimeMessage m = onlyMail();
        assertEquals("HVS32 LICENSE ERROR!", m.getSubject());
        String body = GreenMailUtil.getBody(m);
        // The body is passed as the failure message, so a mismatch shows the whole mail text.
        assertTrue(body.contains("LICENSE_INVALID:") && body.contains("The licence is not active."), body);
        assertTrue(body.contains("License Status: INVALID"), body);
        JsonObject n = received("notification-");
        assertEquals(ACCOUNT, n.get("accountNo").getAsString());
        assertTrue(n.get("successful").getAsBoolean());
        // The reasons are compared as JSON text, so there must be exactly one entry and it must be
        // LICENSE_INVALID.
        assertEquals("[\"LICENSE_INVALID\"]", n.get("reasons").toString());
    }

    @Test
    void mailHeartbeatAndProcessSendTheGatewaysMailAndAnswerIt() throws Exception {
        gatewayFile("jobs/mail.json", """
                [{"jobId":"m-1","subject":"Licence renewal","message":"Please renew the licence of account 4711."}]""");

        // The heartbeat must come first: it fetches the job from jobs/mail.json, and the process
        // run then sends it and answers the gateway.
        run(new MailHeartbeatRun(), cfg);
        run(new MailProcessRun(), cfg);

        MimeMessage m = onlyMail();
        assertEquals("Licence renewal", m.getSubject());
        // The job names no recipient, and the mail goes to mail.toaddress from
        // errorhandler.properties.
        assertEquals("admin@example.com", m.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(m).contains("Please renew the licence of account 4711."));
        // The gateway stores the answer under a name built from the job id, so the prefix mail-m-1
        // finds it.
        assertEquals("DONE", received("mail-m-1").get("status").getAsString());
    }

    @Test
    void refusedTokenAndUnreachableGatewayAreReported() throws Exception {
        // a client secret the gateway does not know: the token request is refused
        ConfigWebSync bad = cfg.createClone();
        bad.setClientSecret("a-secret-the-gateway-never-saw!!");
        Exception e = assertThrows(RequestHTTPContentException.class, () -> HSCRestClient.requestConfigurationHeartbeat(bad));
        // The exception message starts with the HTTP status 401 of the refused token request.
        assertTrue(e.getMessage().startsWith("401 - "), e.getMessage());
        assertThrows(RequestHTTPContentException.class, () -> run(new LicenseHeartbeatRun(), bad));
        // A refused token leaves no licence status file, unlike the gateway's refusal in the
        // licence heartbeat test, which is stored as INVALID.
        assertFalse(new File("config/ls.properties").exists());

        // nothing listens: TARGET_NOT_REACHABLE after the configured tries, then in the error mail
        ConfigWebSync down = webSync(freePort(), "error.targetNotReachable.tries", "2");
        LicenseHeartbeatRun heartbeat = new LicenseHeartbeatRun();
        // The same heartbeat instance is used for both tries. After the first failure the error
        // handler is not yet scheduled; the second failure reaches the 2 tries and adds
        // TARGET_NOT_REACHABLE, which schedules it.
        assertThrows(RequestHTTPNotReachableException.class, () -> run(heartbeat, down));
        assertFalse(ExecutorSingleton.getInstance().isErrorHandlerRunning());
        assertThrows(RequestHTTPNotReachableException.class, () -> run(heartbeat, down));
        assertTrue(ExecutorSingleton.getInstance().isErrorHandlerRunning());
        // The error mail still reaches GreenMail, because the mail settings come from
        // errorhandler.properties and not from the unreachable gateway's configuration.
        run(new ErrorHandlerRun(), down);
        String body = GreenMailUtil.getBody(onlyMail());
        assertTrue(body.contains("TARGET_NOT_REACHABLE:") && body.contains("The gateway cannot be reached."), body);
    }

    @Test
    void sqlErrorIsAnsweredAsAFailedJob() throws Exception {
        // The column does not exist, so the statement is expected to fail and the job to be
        // answered as failed.
        gatewayFile("jobs/sysinfo.json", """
                [{"jobId":"si-bad","sqlStatement":"SELECT NO_SUCH_COLUMN FROM FFDATEI"}]""");

        run(new SysInfoHeartbeatRun(), cfg);
        run(new SysinfoProcessRun(), cfg);

        JsonObject r = received("sysinfo-si-bad");
        // The failure shows up three times in the answer: as the status, as the error flag with
        // its message, and as an ERROR entry in the first sqlResult row.
        assertEquals("ERROR", r.get("status").getAsString());
        assertTrue(r.get("error").getAsBoolean());
        assertTrue(r.get("errorMsg").getAsString().contains("NO_SUCH_COLUMN"), r.toString());
        assertTrue(r.getAsJsonObject("resultData").getAsJsonArray("sqlResult").get(0).getAsJsonObject()
                .get("ERROR").getAsString().contains("NO_SUCH_COLUMN"));
    }
}

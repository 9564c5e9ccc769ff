package de.bririvan.com_configurator.gui;

import static de.bririvan.com_configurator.gui.GuiTestSupport.*;
import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.com_manager.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCServerConfig;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleConfig;
import de.bririvan.com_manager.util.errorhandler.MailerConfig;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.O365GraphServer;
import standin.PldUploadServer;

/**
 * The configurator's Test buttons of the PLD module, the O365 server and the error handler in O365
 * mode, in the dialogs the configurator opens, against the PLD and O365 stand-ins (Xvfb display).
 */
class PldO365TestButtonsTest {

    static PldUploadServer pld;
    static O365GraphServer graph;

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        pld = pld();
        graph = o365();
        // The file the PLD Test uploads; it is written with a single LF.
        write("test/pld/TEST", "PLD TEST RECORD\n");
    }

    @AfterAll
    static void stop() {
        pld.stop();
        graph.stop();
    }

    @AfterEach
    void close() {
        // Disposes whatever a failed test left open, so the next test's dialog lookup does not
        // find a stale window.
        disposeAll();
    }

    /** Opens the configurator's dialog later on the event thread and returns its panel. */
    static <P> P open(Runnable showDialog, Class<P> panel) {
        // The dialog is shown with later because showDialog blocks until it closes; the panel is
        // then searched on the event thread.
        later(showDialog);
        JDialog dlg = dialog(null);
        return edt(() -> find(dlg, panel, x -> true));
    }

    static CompletableFuture<Void> test(Object panel) {
        // The click's future is awaited only after the boxes it opens are answered, since the
        // handler waits on those boxes.
        return click(field(panel, "testButton"));
    }

    static String text(String key) {
        return BundleUtilComConfig.getString(key);
    }

    @Test
    void pldModuleTestUploadsTheTestFile() throws Exception {
        PLDModuleConfig cfg = new PLDModuleConfig(0);
        cfg.setPld_host("https://localhost:" + pld.getPort());
        cfg.setPld_user(PLD_USER);
        cfg.setPld_password(PLD_PASSWORD);
        cfg.setPld_reportPath(new File("pld-reports").getAbsolutePath());
        CompletableFuture<Void> test = test(open(() -> ModuleConfigDialog.showDialog(null, null, "00021", cfg), ModuleConfigPanelPLD.class));
        // Two boxes appear in this order: a warning, then the success box whose text must contain
        // the success message.
        answer(text("ModuleConfigPanelPLD.warning_no_testserver.title"), null, 0);
        assertTrue(answer(text("ModuleConfigPanelPLD.success.title"), null, 0).contains(text("ModuleConfigPanelPLD.success.msg")));
        await(test);
        assertTrue(pldReceived().contains("PLD TEST RECORD\r\n\r\n"));
        // Two TEST_ files must appear in the report folder.
        assertEquals(2, new File("pld-reports").list((d, n) -> n.startsWith("TEST_")).length);
    }

    @Test
    void o365ServerTestSendsTheTestMailAndShowsARefusal() throws Exception {
        O365CCServerConfig cfg = new O365CCServerConfig(0, "o365");
        cfg.setFromAddress(SENDER);
        cfg.setClientId(CLIENT);
        cfg.setClientSecret(SECRET);
        cfg.setTenantId(TENANT);
        ServerConfigPanelO365 pnl = open(() -> ServerConfigDialog.showDialog(null, "o365", cfg), ServerConfigPanelO365.class);
        CompletableFuture<Void> test = test(pnl);
        answer(text("ServerConfigPanelSMTP.input.title"), "tester@example.org", 0);
        answer(text("ServerConfigPanelSMTP.success.title"), null, 0);
        await(test);
        JsonObject m = mails(SENDER).stream().filter(x -> x.toString().contains("tester@example.org")).findFirst().orElseThrow();
        assertEquals("ComManager test message", m.get("subject").getAsString());

        set(pnl, "clientSecretPasswordField", "wrong");
        test = test(pnl);
        answer(text("ServerConfigPanelSMTP.input.title"), "tester@example.org", 0);
        String error = answer("Error", null, 0);
        await(test);
        assertTrue(error.contains("COM53C00400 - ") && error.contains("MsalServiceException: Invalid client"), error);
    }

    @Test
    void errorHandlerTestSendsTheTestMailInO365Mode() throws Exception {
        MailerConfig cfg = new MailerConfig();
        cfg.setMode("O365");
        cfg.setSendMail(true);
        cfg.setMail_fromAddress(SENDER);
        cfg.setToAddress("ops@example.org");
        cfg.setMailSubject("Error handler test");
        cfg.setClientId(CLIENT);
        cfg.setClientSecret(SECRET);
        cfg.setTenantId(TENANT);
        // Graph URL and scope come from MailerConfig's own constants.
        cfg.setGraphUrl(MailerConfig.CONFIG_VALUE_O365CC_URL_GRAPH);
        cfg.setScope(MailerConfig.CONFIG_VALUE_O365CC_SCOPE);
        CompletableFuture<Void> test = test(open(() -> ErrorHandlerConfigDialog.showDialog(null, cfg), ErrorHandlerConfigPanel.class));
        // Unlike the server panel's Test, no recipient prompt comes here, only the success box;
        // the mail goes to the configured address.
        answer(text("ServerConfigPanelSMTP.success.title"), null, 0);
        await(test);
        JsonObject m = mails(SENDER).stream().filter(x -> x.get("subject").getAsString().equals("Error handler test")).findFirst().orElseThrow();
        // The mail body must carry error code COM99C99999.
        assertTrue(m.getAsJsonObject("body").get("content").getAsString().contains("Error-Code: COM99C99999"));
    }
}

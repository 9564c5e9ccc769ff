/*
 * Drives the licence dialog through its buttons from the test thread, against a stub gateway
 * started fresh for each test. showDialog runs on the event thread through invokeLater, and its
 * Boolean result is carried in a CompletableFuture. The test polls Window.getWindows for the
 * dialog and for each message box it opens, and closes those boxes by setting their option pane's
 * value. It ends by waiting for Apply to become enabled, pressing it and reading the future. The
 * executors and the gateway are stopped in finally, so a failed assertion leaves neither running.
 */
package de.bririvan.com_configurator.gui;

import static de.bririvan.hsc_gateway.GatewayTestSupport.*;
import static de.bririvan.com_manager.ServiceTestSupport.resetWorkDir;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.com_manager.bo.COMConfigManager;
import standin.GatewayStub;
import de.bririvan.hsc_gateway.bo.license.ExecutorSingleton;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The configurator's licence dialog (under Xvfb) against the gateway stand-in: this
 * test clicks its buttons and answers the message boxes they open.
 */
class LicenseConfigDialogTest {

    @Test
    void testShowLicenseEditConfigurationAndApply() throws Exception {
        resetWorkDir();
        lizenzIni();
        GatewayStub gateway = startGateway();
        gatewayFile("configuration.json", "{\"statisticTimeSlots\":\"07:00-19:00\"}");
        ConfigWebSync edited = webSync(gateway.getPort()).createClone();
        CompletableFuture<Boolean> confirmed = new CompletableFuture<>();
        try {
            // invokeLater rather than invokeAndWait, because showDialog blocks until the modal
            // dialog closes and would otherwise hold up the test thread; apply reads the result
            // from the future.
            SwingUtilities.invokeLater(() -> confirmed.complete(LicenseConfigDialog.showDialog(null, edited)));
            JDialog dlg = dialog(d -> d instanceof LicenseConfigDialog);
            // Apply must start disabled; apply polls later until it becomes enabled.
            assertFalse(button(dlg, "Apply").isEnabled());

            click(button(dlg, "Test..."));
            JOptionPane status = optionPane("License Status");
            assertTrue(status.getMessage().toString().contains("License Status: INVALID"), status.getMessage().toString());
            answer(status, JOptionPane.OK_OPTION);
            // Once the status box is answered, the shared web sync config must still carry the
            // time slots from the gateway's configuration.json written above.
            assertEquals("07:00-19:00", COMConfigManager.getWebSyncConfig().getStatisticTimeSlots());

            click(button(dlg, "Show License..."));
            JOptionPane shown = optionPane("License Status");
            assertTrue(shown.getMessage().toString().contains("License Status: INVALID"));
            answer(shown, JOptionPane.OK_OPTION);

            click(button(dlg, "Edit Configuration..."));
            JOptionPane form = optionPane("Configuration");
            JLabel label = find(form, JLabel.class, l -> l.getText().startsWith("Statistics time slots:"));
            Container row = label.getParent();
            // The text field is taken as the component right after its label in the same parent,
            // so this relies on the form's layout order: a component inserted between label and
            // field breaks the cast or the value.
            JTextField slots = (JTextField) row.getComponent(Arrays.asList(row.getComponents()).indexOf(label) + 1);
            assertEquals("07:00-19:00", slots.getText());
            // Set on the event thread because the field belongs to a showing dialog.
            SwingUtilities.invokeAndWait(() -> slots.setText("08:00-16:00"));
            answer(form, JOptionPane.OK_OPTION);

            apply(dlg, confirmed);
            assertEquals("08:00-16:00", edited.getStatisticTimeSlots());
            assertEquals(CLIENT_ID, edited.getClientID());
        } finally {
            ExecutorSingleton.getInstance().stopExecutors();
            gateway.stop();
        }
    }

    @Test
    void testOnAFirstSetupUsesTheTypedCredentials() throws Exception {
        resetWorkDir();
        lizenzIni();
        GatewayStub gateway = startGateway();
        gatewayFile("configuration.json", "{}");
        // The extra key/value pairs give empty client id and secret values, so the credentials can
        // only come from what the test types into the dialog.
        ConfigWebSync edited = webSync(gateway.getPort(), "request.client_id", "", "request.client_secret", "").createClone();
        CompletableFuture<Boolean> confirmed = new CompletableFuture<>();
        try {
            SwingUtilities.invokeLater(() -> confirmed.complete(LicenseConfigDialog.showDialog(null, edited)));
            JDialog dlg = dialog(d -> d instanceof LicenseConfigDialog);
            SwingUtilities.invokeAndWait(() -> {
                GuiTestSupport.<JTextField>field(dlg, "clientidtxt").setText(CLIENT_ID);
                GuiTestSupport.<JTextField>field(dlg, "clientsecrettxt").setText(CLIENT_SECRET);
            });

            click(button(dlg, "Test..."));
            JOptionPane status = optionPane("License Status");
            assertTrue(status.getMessage().toString().contains("License Status: INVALID"), status.getMessage().toString());
            answer(status, JOptionPane.OK_OPTION);
            apply(dlg, confirmed);
            // The secret typed into clientsecrettxt must reach the edited clone once Apply
            // confirms.
            assertEquals(CLIENT_SECRET, edited.getClientSecret());
        } finally {
            ExecutorSingleton.getInstance().stopExecutors();
            gateway.stop();
        }
    }

    /** Waits for Apply to be enabled, presses it and checks that the dialog returns confirmed. */
    private static void apply(JDialog dlg, CompletableFuture<Boolean> confirmed) throws Exception {
        // Polls every 50 ms for up to 10 s. If Apply stays disabled, the click is still sent but
        // does nothing, and confirmed.get fails with a timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!button(dlg, "Apply").isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        click(button(dlg, "Apply"));
        assertTrue(confirmed.get(10, TimeUnit.SECONDS));
    }

    private static void click(AbstractButton b) {
        // invokeLater so that a click opening a modal box does not block the caller.
        SwingUtilities.invokeLater(b::doClick);
    }

    private static void answer(JOptionPane pane, int value) throws Exception {
        // invokeAndWait so the answer has reached the pane before the caller looks for the next
        // dialog.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    private static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The option pane of the showing dialog with that title. */
    private static JOptionPane optionPane(String title) throws Exception {
        // With the always-true predicate, the first JOptionPane in depth-first order is returned.
        return find(dialog(d -> title.equals(d.getTitle())), JOptionPane.class, p -> true);
    }

    private static JDialog dialog(Predicate<JDialog> p) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs count: a disposed dialog can still be listed by getWindows
                // and is skipped.
                if (w instanceof JDialog d && d.isShowing() && p.test(d)) {
                    return d;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such dialog showing");
    }

    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        T found = findOrNull(c, type, p);
        assertNotNull(found, "no such " + type.getSimpleName());
        return found;
    }

    private static <T extends Component> T findOrNull(Container c, Class<T> type, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            // Depth-first, pre-order search. A matching child is returned before any of its
            // descendants are searched, and the first match in component order wins.
            T found = type.isInstance(child) && p.test(type.cast(child)) ? type.cast(child)
                    : child instanceof Container sub ? findOrNull(sub, type, p) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

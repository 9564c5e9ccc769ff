/*
 * Shows a modal dialog where the web-sync client ID and secret are edited, tested against the
 * remote service and then accepted or cancelled. Callers use showDialog, which builds the dialog,
 * blocks until Apply, Cancel or a window close, and returns whether Apply was pressed. Beans
 * Binding ties the credential fields and the Test and Apply buttons to the caller's ConfigWebSync
 * and to the testSuccessful flag, so typed credentials land in that object and Apply is enabled
 * only after a test passes. The test runs a configuration heartbeat and then a license heartbeat,
 * and two further buttons open a license status message and a scrollable editor for the other
 * web-sync settings.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.ConfigHeartbeatRun;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.LicenseStatus;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

/**
 * Holds the caller's ConfigWebSync and exposes it and testSuccessful as bean properties, because
 * the EL paths in initBinding read them through getConfigWebSync and isTestSuccessful on this
 * dialog.
 */
public class LicenseConfigDialog extends javax.swing.JDialog {

    /** Logger. */
    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + LicenseConfigDialog.class.getSimpleName());

    /**
     * The object the dialog edits is the caller's instance, not a copy, so the bindings, the test
     * heartbeats and showConfiguration all change it directly.
     */
    private final ConfigWebSync configWebSync;
    /**
     * Set to true only by the Apply handler. Closing the window with its frame button skips both
     * handlers, so the flag stays false and showDialog reports the dialog as not confirmed.
     */
    private boolean confirmed = false;
    /**
     * Starts false, so the Apply button bound to it is disabled until testbtnActionPerformed calls
     * setTestSuccessful(true). Nothing in this class sets it back to false.
     */
    private boolean testSuccessful = false;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton applybtn;
    private javax.swing.JButton cancelbtn;
    private javax.swing.JLabel clientidlbl;
    private javax.swing.JTextField clientidtxt;
    private javax.swing.JLabel clientsecretlbl;
    /**
     * A password field, so its text is masked on screen. Its content is bound to
     * configWebSync.clientSecret.
     */
    private javax.swing.JPasswordField clientsecrettxt;
    private javax.swing.JButton editConfigbtn;
    private javax.swing.JButton showLicensebtn;
    /**
     * Its enabled state follows configWebSync.tokenTestable through the binding, so a test can
     * only be started while that property is true.
     */
    private javax.swing.JButton testbtn;
    // End of variables declaration//GEN-END:variables

    public static boolean showDialog(final Frame parent, final ConfigWebSync configWebSync) {
        // Passing modal as true makes setVisible block on this call until the dialog is hidden by
        // Apply or Cancel or closed through the window frame.
        final LicenseConfigDialog dlg = new LicenseConfigDialog(parent, true, configWebSync);
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
        // Reached only after the modal wait ends. If the window was closed through its frame,
        // confirmed still holds false here.
        final boolean confirmed = dlg.isConfirmed();
        // Releases the window resources. On the frame-button path DISPOSE_ON_CLOSE has already
        // disposed the dialog, and a second dispose has no further effect.
        dlg.dispose();
        return confirmed;
    }

    /**
     * Creates new form LicenseConfigDialog
     */
    public LicenseConfigDialog(final Frame parent, final boolean modal, final ConfigWebSync configWebSync) {
        // The modal flag decides whether setVisible(true) blocks; showDialog always passes true.
        super(parent, modal);
        // The components must exist before initBinding runs, because the bindings attach to
        // clientidtxt, clientsecrettxt, testbtn and applybtn.
        initComponents();

        // Assigned before initBinding so that the configWebSync paths resolve to a real object
        // when the group binds.
        this.configWebSync = configWebSync;
        initBinding();
    }

    /**
     * Ties four source properties on this dialog to widget properties in one group. With
     * READ_WRITE, each widget first takes the source value when bind runs, and edits in the text
     * fields flow back into configWebSync. That is why the Test button sends what the user typed
     * without any explicit copy step.
     */
    private void initBinding() {
        BindingGroup bindingGroup = new BindingGroup();
        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
                                                     ELProperty.create("${configWebSync.clientID}"), clientidtxt, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
                                             ELProperty.create("${configWebSync.clientSecret}"), clientsecrettxt, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        // The Test button's enabled state mirrors configWebSync.tokenTestable.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
                                             ELProperty.create("${configWebSync.tokenTestable}"), testbtn, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        // Apply stays disabled until testSuccessful becomes true. setTestSuccessful fires the
        // property change this binding listens for.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
                                             ELProperty.create("${testSuccessful}"), applybtn, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        // Nothing is synchronised until this call. The group is only a local variable, so this
        // class keeps no handle to unbind it later.
        bindingGroup.bind();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public ConfigWebSync getConfigWebSync() {
        return configWebSync;
    }

    public boolean isTestSuccessful() {
        return testSuccessful;
    }

    /**
     * Fires a testSuccessful change so the Apply binding re-reads the flag. The boolean overload
     * of firePropertyChange sends nothing when the old and new values are equal, so a second true
     * after a passed test sends no event.
     */
    public void setTestSuccessful(boolean testSuccessful) {
        final boolean oldTestSuccessful = this.testSuccessful;
        this.testSuccessful = testSuccessful;
        firePropertyChange("testSuccessful", oldTestSuccessful, testSuccessful);
    }

    /**
     * Shows the license status held by COMConfigManager, not the one from LicenseStatusHandler.
     * Every exception is turned into an error message, and this includes the NullPointerException
     * that toDisplayString raises if the status is null. This method therefore never throws to its
     * caller.
     */
    private void showLicenseStatus() {
        try {
            final LicenseStatus ls = COMConfigManager.getLicenseStatusConfig();
            JOptionPane.showMessageDialog(this, ls.toDisplayString(), "License Status", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error retrieving license status:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens an OK/Cancel editor for the web-sync settings other than the client credentials. It
     * fills one row per setting from a clone. Only on OK does it write every widget value into the
     * clone and copy the clone into configWebSync with setValues. Cancel or closing discards the
     * clone. An exception before setValues, such as a missing tooltip key, shows an error, and
     * nothing is copied.
     */
    private void showConfiguration() {
        try {
            // Cloning lets the form be filled and edited without touching the source object until
            // OK is chosen. The values shown come from COMConfigManager.getWebSyncConfig(), not
            // directly from configWebSync.
            final ConfigWebSync working = COMConfigManager.getWebSyncConfig().createClone();

            JPanel form = new JPanel(new GridBagLayout());
            // One constraints object is reused for every add. GridBagLayout copies the constraints
            // when a component is added, so later changes to gbc do not move earlier rows.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.insets = new Insets(4, 6, 4, 6);

            // Loaded once for all rows. Every tooltip key below must exist in this bundle; if one
            // is missing, getString throws MissingResourceException and the whole editor is
            // replaced by the error message.
            final ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
            // Builds a label from literal text plus a tooltip looked up in the bundle, so only the
            // tooltip comes from the resource file.
            final BiFunction<String, String, JLabel> newLabel = (final String text, final String toolTipKey) -> {
                JLabel lbl = new JLabel(text);
                lbl.setToolTipText(bundle.getString(toolTipKey));
                return lbl;
            };
            // Places the label in column 0 at its natural size and the widget in column 1, which
            // takes all extra width, then moves to the next row. For example, the first call fills
            // row 0 and leaves gridy at 1. The 32nd and last call leaves gridy at 32, the row the
            // filler uses.
            final BiConsumer<JLabel, JComponent> addRow = (final JLabel lbl, final JComponent comp) -> {
                gbc.gridx = 0;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.NONE;
                form.add(lbl, gbc);

                gbc.gridx = 1;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                form.add(comp, gbc);
                gbc.gridy++;
            };
            // Keeps each field at least 200 pixels wide even when GridBagLayout falls back to
            // minimum sizes. The height stays the preferred height measured at creation.
            final Supplier<JTextField> newTextField = () -> {
                JTextField tf = new JTextField();
                tf.setMinimumSize(new Dimension(200, tf.getPreferredSize().height));
                return tf;
            };

            // Token JWT URL
            JTextField tokenJwtUrlTxt = newTextField.get();
            // setText accepts null and shows an empty field. Because getText then returns an empty
            // string, a null URL comes back as an empty string after OK.
            tokenJwtUrlTxt.setText(working.getTokenJwtUrl());
            addRow.accept(newLabel.apply("Token JWT URL: \uD83D\uDEC8", "LicenseConfigDialog.tokenJwtUrl.toolTip.text"), tokenJwtUrlTxt);

            // Configuration HB URL
            JTextField configHbUrlTxt = newTextField.get();
            configHbUrlTxt.setText(working.getConfigurationHBUrl());
            addRow.accept(newLabel.apply("Configuration HB URL: \uD83D\uDEC8", "LicenseConfigDialog.configurationHBUrl.toolTip.text"), configHbUrlTxt);

            // Configuration HB Interval
            JSpinner configHbIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getConfigurationHBInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Configuration HB interval (s): \uD83D\uDEC8", "LicenseConfigDialog.configurationHBInterval.toolTip.text"), configHbIntervalSpn);

            // License HB URL
            JTextField licenseHbUrlTxt = newTextField.get();
            licenseHbUrlTxt.setText(working.getLicenseHBUrl());
            addRow.accept(newLabel.apply("License HB URL: \uD83D\uDEC8", "LicenseConfigDialog.licenseHBUrl.toolTip.text"), licenseHbUrlTxt);

            // License HB Interval
            JSpinner licenseHbIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getLicenseHBInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("License HB interval (s): \uD83D\uDEC8", "LicenseConfigDialog.licenseHBInterval.toolTip.text"), licenseHbIntervalSpn);

            // Statistic Request URL
            JTextField statReqUrlTxt = newTextField.get();
            statReqUrlTxt.setText(working.getStatisticRequestUrl());
            addRow.accept(newLabel.apply("Statistics request URL: \uD83D\uDEC8", "LicenseConfigDialog.statisticRequestUrl.toolTip.text"), statReqUrlTxt);

            // Statistic Response URL
            JTextField statRespUrlTxt = newTextField.get();
            statRespUrlTxt.setText(working.getStatisticResponseUrl());
            addRow.accept(newLabel.apply("Statistics response URL: \uD83D\uDEC8", "LicenseConfigDialog.statisticResponseUrl.toolTip.text"), statRespUrlTxt);

            // Statistic Interval
            JSpinner statIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getStatisticInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Statistics interval (s): \uD83D\uDEC8", "LicenseConfigDialog.statisticInterval.toolTip.text"), statIntervalSpn);

            // Statistic Process Interval
            JSpinner statProcessIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getStatisticProcessInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Statistics process interval (s): \uD83D\uDEC8", "LicenseConfigDialog.statisticProcessInterval.toolTip.text"), statProcessIntervalSpn);

            // Statistic Time Slots
            JTextField statTimeSlotsTxt = newTextField.get();
            // The time slots are edited as one free-text string and written back unchanged. No
            // format is checked here.
            statTimeSlotsTxt.setText(working.getStatisticTimeSlots());
            addRow.accept(newLabel.apply("Statistics time slots: \uD83D\uDEC8", "LicenseConfigDialog.statisticTimeSlots.toolTip.text"), statTimeSlotsTxt);

            // SysInfo Request URL
            JTextField sysInfoReqUrlTxt = newTextField.get();
            sysInfoReqUrlTxt.setText(working.getSysInfoRequestUrl());
            addRow.accept(newLabel.apply("SysInfo request URL: \uD83D\uDEC8", "LicenseConfigDialog.sysInfoRequestUrl.toolTip.text"), sysInfoReqUrlTxt);

            // SysInfo Response URL
            JTextField sysInfoRespUrlTxt = newTextField.get();
            sysInfoRespUrlTxt.setText(working.getSysInfoResponseUrl());
            addRow.accept(newLabel.apply("SysInfo response URL: \uD83D\uDEC8", "LicenseConfigDialog.sysInfoResponseUrl.toolTip.text"), sysInfoRespUrlTxt);

            // SysInfo Interval
            JSpinner sysInfoIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getSysInfoInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("SysInfo interval (s): \uD83D\uDEC8", "LicenseConfigDialog.sysInfoInterval.toolTip.text"), sysInfoIntervalSpn);

            // SysInfo Process Interval
            JSpinner sysInfoProcessIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getSysInfoProcessInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("SysInfo process interval (s): \uD83D\uDEC8", "LicenseConfigDialog.sysInfoProcessInterval.toolTip.text"), sysInfoProcessIntervalSpn);

            // Mail Job URL
            JTextField mailJobUrlTxt = newTextField.get();
            mailJobUrlTxt.setText(working.getMailJobUrl());
            addRow.accept(newLabel.apply("Mail job URL: \uD83D\uDEC8", "LicenseConfigDialog.mailJobUrl.toolTip.text"), mailJobUrlTxt);

            // Mail Job Interval
            JSpinner mailJobIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getMailJobInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Mail job interval (s): \uD83D\uDEC8", "LicenseConfigDialog.mailJobInterval.toolTip.text"), mailJobIntervalSpn);

            // Mail Job Process Interval
            JSpinner mailJobProcessIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getMailJobProcessInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Mail job process interval (s): \uD83D\uDEC8", "LicenseConfigDialog.mailJobProcessInterval.toolTip.text"), mailJobProcessIntervalSpn);

            // Notification Sent URL
            JTextField notificationSentUrlTxt = newTextField.get();
            notificationSentUrlTxt.setText(working.getNotificationSentUrl());
            addRow.accept(newLabel.apply("Notification sent URL: \uD83D\uDEC8", "LicenseConfigDialog.notificationSentUrl.toolTip.text"), notificationSentUrlTxt);

            // Error Minimum Interval
            JSpinner errorMinIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getErrorMinimumInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Error minimum interval (s): \uD83D\uDEC8", "LicenseConfigDialog.errorMinimumInterval.toolTip.text"), errorMinIntervalSpn);

            // Error Process Interval
            JSpinner errorProcessIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getErrorHandlerProcessInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Error process interval (s): \uD83D\uDEC8", "LicenseConfigDialog.errorProcessInterval.toolTip.text"), errorProcessIntervalSpn);

            // Target Not Reachable Message
            JTextField targetNotReachableMsgTxt = newTextField.get();
            targetNotReachableMsgTxt.setText(working.getTargetNotReachableMsg());
            addRow.accept(newLabel.apply("Target not reachable msg: \uD83D\uDEC8", "LicenseConfigDialog.targetNotReachableMsg.toolTip.text"), targetNotReachableMsgTxt);

            // Target Not Reachable Interval
            JSpinner targetNotReachableIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getTargetNotReachableInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("Target not reachable interval (s): \uD83D\uDEC8", "LicenseConfigDialog.targetNotReachableInterval.toolTip.text"), targetNotReachableIntervalSpn);

            // Target Not Reachable Tries Before Error
            JSpinner targetNotReachableTriesSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getTargetNotReachableTriesBeforeError()), 0, Integer.MAX_VALUE, 1));
            // This value is a count of tries rather than seconds, but it uses the same
            // non-negative integer spinner as the intervals.
            addRow.accept(newLabel.apply("Target not reachable tries: \uD83D\uDEC8", "LicenseConfigDialog.targetNotReachableTries.toolTip.text"), targetNotReachableTriesSpn);

            // License Pending Message
            JTextField licensePendingMsgTxt = newTextField.get();
            licensePendingMsgTxt.setText(working.getLicensePendingMsg());
            addRow.accept(newLabel.apply("License pending msg: \uD83D\uDEC8", "LicenseConfigDialog.licensePendingMsg.toolTip.text"), licensePendingMsgTxt);

            // License Pending Interval
            JSpinner licensePendingIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getLicensePendingInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("License pending interval (s): \uD83D\uDEC8", "LicenseConfigDialog.licensePendingInterval.toolTip.text"), licensePendingIntervalSpn);

            // License Inactive Message
            JTextField licenseInactiveMsgTxt = newTextField.get();
            licenseInactiveMsgTxt.setText(working.getLicenseInactiveMsg());
            addRow.accept(newLabel.apply("License inactive msg: \uD83D\uDEC8", "LicenseConfigDialog.licenseInactiveMsg.toolTip.text"), licenseInactiveMsgTxt);

            // License Inactive Interval
            JSpinner licenseInactiveIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getLicenseInactiveInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("License inactive interval (s): \uD83D\uDEC8", "LicenseConfigDialog.licenseInactiveInterval.toolTip.text"), licenseInactiveIntervalSpn);

            // License Error Message
            JTextField licenseErrorMsgTxt = newTextField.get();
            licenseErrorMsgTxt.setText(working.getLicenseErrorMsg());
            addRow.accept(newLabel.apply("License error msg: \uD83D\uDEC8", "LicenseConfigDialog.licenseErrorMsg.toolTip.text"), licenseErrorMsgTxt);

            // License Error Interval
            JSpinner licenseErrorIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getLicenseErrorInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("License error interval (s): \uD83D\uDEC8", "LicenseConfigDialog.licenseErrorInterval.toolTip.text"), licenseErrorIntervalSpn);

            // License Expiration Message
            JTextField licenseExpirationMsgTxt = newTextField.get();
            licenseExpirationMsgTxt.setText(working.getLicenseExpirationMsg());
            addRow.accept(newLabel.apply("License expiration msg: \uD83D\uDEC8", "LicenseConfigDialog.licenseExpirationMsg.toolTip.text"), licenseExpirationMsgTxt);

            // License Expiration Interval
            JSpinner licenseExpirationIntervalSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getLicenseExpirationInterval()), 0, Integer.MAX_VALUE, 1));
            addRow.accept(newLabel.apply("License expiration interval (s): \uD83D\uDEC8", "LicenseConfigDialog.licenseExpirationInterval.toolTip.text"), licenseExpirationIntervalSpn);

            // License Expiration Days Before Error
            JSpinner licenseExpirationDaysBeforeErrorSpn = new JSpinner(new SpinnerNumberModel(Math.max(0, working.getLicenseExpirationDaysBeforeError()), 0, Integer.MAX_VALUE, 1));
            // Counted in days, as the label says, and clamped to zero or more like the other
            // spinners.
            addRow.accept(newLabel.apply("Days before exp. error: \uD83D\uDEC8", "LicenseConfigDialog.licenseExpirationDaysBeforeError.toolTip.text"), licenseExpirationDaysBeforeErrorSpn);

            // Filler to push content to top
            gbc.gridx = 0;
            // weighty 1 hands all spare vertical space to this empty label in the row after the
            // last setting. The rows then stay packed at the top when the viewport is taller than
            // the form.
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.VERTICAL;
            form.add(new JLabel(""), gbc);

            JScrollPane scrollPane = new JScrollPane(form);
            // Fixes the preferred size of the dialog content to 900 by 600 pixels. When the form
            // is larger, the scroll pane shows scroll bars.
            scrollPane.setPreferredSize(new java.awt.Dimension(900, 600));

            // Blocks until OK, Cancel or a close. Closing returns CLOSED_OPTION, which the check
            // below treats like Cancel.
            int result = JOptionPane.showConfirmDialog(this, scrollPane, "Configuration", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }

            // Write back values
            working.setTokenJwtUrl(tokenJwtUrlTxt.getText());
            working.setConfigurationHBUrl(configHbUrlTxt.getText());
            // Casting to Number and calling intValue reads the spinner's value as an int whatever
            // Number subclass the model returns.
            working.setConfigurationHBInterval(((Number) configHbIntervalSpn.getValue()).intValue());
            working.setLicenseHBUrl(licenseHbUrlTxt.getText());
            working.setLicenseHBInterval(((Number) licenseHbIntervalSpn.getValue()).intValue());
            working.setStatisticRequestUrl(statReqUrlTxt.getText());
            working.setStatisticResponseUrl(statRespUrlTxt.getText());
            working.setStatisticInterval(((Number) statIntervalSpn.getValue()).intValue());
            working.setStatisticProcessInterval(((Number) statProcessIntervalSpn.getValue()).intValue());
            working.setStatisticTimeSlots(statTimeSlotsTxt.getText());
            working.setSysInfoRequestUrl(sysInfoReqUrlTxt.getText());
            working.setSysInfoResponseUrl(sysInfoRespUrlTxt.getText());
            working.setSysInfoInterval(((Number) sysInfoIntervalSpn.getValue()).intValue());
            working.setSysInfoProcessInterval(((Number) sysInfoProcessIntervalSpn.getValue()).intValue());
            working.setMailJobUrl(mailJobUrlTxt.getText());
            working.setMailJobInterval(((Number) mailJobIntervalSpn.getValue()).intValue());
            working.setMailJobProcessInterval(((Number) mailJobProcessIntervalSpn.getValue()).intValue());
            working.setNotificationSentUrl(notificationSentUrlTxt.getText());
            working.setErrorMinimumInterval(((Number) errorMinIntervalSpn.getValue()).intValue());
            working.setErrorHandlerProcessInterval(((Number) errorProcessIntervalSpn.getValue()).intValue());
            working.setTargetNotReachableMsg(targetNotReachableMsgTxt.getText());
            working.setTargetNotReachableInterval(((Number) targetNotReachableIntervalSpn.getValue()).intValue());
            working.setTargetNotReachableTriesBeforeError(((Number) targetNotReachableTriesSpn.getValue()).intValue());
            working.setLicensePendingMsg(licensePendingMsgTxt.getText());
            working.setLicensePendingInterval(((Number) licensePendingIntervalSpn.getValue()).intValue());
            working.setLicenseInactiveMsg(licenseInactiveMsgTxt.getText());
            working.setLicenseInactiveInterval(((Number) licenseInactiveIntervalSpn.getValue()).intValue());
            working.setLicenseErrorMsg(licenseErrorMsgTxt.getText());
            working.setLicenseErrorInterval(((Number) licenseErrorIntervalSpn.getValue()).intValue());
            working.setLicenseExpirationMsg(licenseExpirationMsgTxt.getText());
            working.setLicenseExpirationInterval(((Number) licenseExpirationIntervalSpn.getValue()).intValue());
            working.setLicenseExpirationDaysBeforeError(((Number) licenseExpirationDaysBeforeErrorSpn.getValue()).intValue());

            // Copy values back to the live configuration
            configWebSync.setValues(working);
        } catch (Exception e) {
            // Covers failures from reading the stored configuration, from the bundle lookups and
            // from the setters alike.
            JOptionPane.showMessageDialog(this, "Error retrieving configuration:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds the fixed form: labels and fields for the credentials, a row of three action
        // buttons, and Apply and Cancel at the bottom. Each button delegates to its matching
        // ActionPerformed handler.
        clientidlbl = new javax.swing.JLabel();
        clientidtxt = new javax.swing.JTextField();
        clientsecretlbl = new javax.swing.JLabel();
        clientsecrettxt = new javax.swing.JPasswordField();
        testbtn = new javax.swing.JButton();
        showLicensebtn = new javax.swing.JButton();
        applybtn = new javax.swing.JButton();
        cancelbtn = new javax.swing.JButton();
        editConfigbtn = new javax.swing.JButton();

        // Closing through the frame disposes the dialog without running the Cancel handler, so
        // confirmed stays false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        clientidlbl.setText("ClientId:");

        clientsecretlbl.setText("Clientsecret:");

        // Placeholder text from the form designer. initBinding, which runs after this method,
        // replaces it with the configured secret when the group binds.
        clientsecrettxt.setText("jPasswordField1");

        testbtn.setText("Test...");
        testbtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testbtnActionPerformed(evt);
            }
        });

        showLicensebtn.setText("Show License...");
        showLicensebtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showLicensebtnActionPerformed(evt);
            }
        });

        applybtn.setText("Apply");
        applybtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                applybtnActionPerformed(evt);
            }
        });

        cancelbtn.setText("Cancel");
        cancelbtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelbtnActionPerformed(evt);
            }
        });

        editConfigbtn.setText("Edit Configuration...");
        editConfigbtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editConfigbtnActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontal layout: the credential labels form one column and the fields the next. Below
        // them, Test and Apply share a column and are stretched to the same width. Show License
        // and Edit Configuration sit beside Test, and Cancel is pushed right beside Apply.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(clientidlbl)
                            .addComponent(clientsecretlbl))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(clientidtxt)
                            .addComponent(clientsecrettxt)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(testbtn, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(applybtn, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 238, Short.MAX_VALUE)
                                .addComponent(cancelbtn))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(showLicensebtn)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(editConfigbtn)
                                .addGap(0, 0, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        // Vertical layout: the two credential rows come first, then an 18-pixel gap and the row of
        // Test, Show License and Edit Configuration. A gap that prefers 66 pixels and can grow
        // follows, keeping Apply and Cancel at the bottom edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(clientidtxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(clientidlbl))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(clientsecretlbl)
                    .addComponent(clientsecrettxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(testbtn)
                    .addComponent(showLicensebtn)
                    .addComponent(editConfigbtn))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 66, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(applybtn)
                    .addComponent(cancelbtn))
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred size; showDialog centres it on the parent
        // afterwards.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the two heartbeats in order inside the button handler on the event dispatch thread, so
     * the window does not respond until both calls return. Each stage logs on failure, shows its
     * own error dialog and returns, which leaves testSuccessful at its earlier value. Only when
     * both stages pass is the flag set to true, enabling Apply.
     */
    @SuppressWarnings("unchecked")
    private void testbtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_testbtnActionPerformed
        LOG.info("Testing license...");
        try {
            LOG.info("Configuration heartbeat...");
            // Sends the current configWebSync, which already holds the client ID and secret typed
            // into the bound fields.
            final Map<String, Object> responseMap = HSCRestClient.requestConfigurationHeartbeat(configWebSync);
            // Passes the response map to ConfigHeartbeatRun together with the same configWebSync.
            // Whatever it changes there is in effect for the license heartbeat below.
            ConfigHeartbeatRun.changeConfiguration(responseMap, configWebSync, LOG);
            LOG.info("...configuration heartbeat successful");
        } catch (Exception e) {
            LOG.error("Error for configuration heartbeat", e);
            JOptionPane.showMessageDialog(this, "Error:\n" + e.getMessage(), "Error configuration heartbeat", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        try {
            LOG.info("License heartbeat...");
            // Sent with the same configWebSync as the configuration heartbeat.
            HSCRestClient.requestLicenseHeartbeat(configWebSync);
            LOG.info("...license heartbeat successful");
            // This status is only logged; the dialog shown next reads its status from
            // COMConfigManager instead.
            final LicenseStatus ls = LicenseStatusHandler.getInstance().getLicense();
            LOG.info("License: {}", ls);
            // showLicenseStatus catches its own exceptions. A failure there shows an error dialog
            // but does not stop the test from counting as successful.
            showLicenseStatus();
        } catch (Exception e) {
            LOG.error("Error for license heartbeat", e);
            JOptionPane.showMessageDialog(this, "Error:\n" + e.getMessage(), "Error license heartbeat", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        LOG.info("...test successful");
        // Fires the property change that enables Apply through the binding.
        setTestSuccessful(true);
    }//GEN-LAST:event_testbtnActionPerformed

    private void applybtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_applybtnActionPerformed
        // setVisible(false) ends the modal wait in showDialog, which then reads this flag.
        confirmed = true;
        setVisible(false);
    }//GEN-LAST:event_applybtnActionPerformed

    private void cancelbtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelbtnActionPerformed
        // Hiding the dialog returns control to showDialog with false. Edits already pushed into
        // configWebSync by the bindings are not reverted here.
        confirmed = false;
        setVisible(false);
    }//GEN-LAST:event_cancelbtnActionPerformed

    private void showLicensebtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showLicensebtnActionPerformed
        // Shows the same status dialog the test shows after a passed license heartbeat, but can be
        // opened without testing first.
        showLicenseStatus();
    }//GEN-LAST:event_showLicensebtnActionPerformed

    private void editConfigbtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editConfigbtnActionPerformed
        // Edits reach configWebSync only if the editor is confirmed with OK. testSuccessful is not
        // touched, so Apply keeps its current enabled state after the settings change.
        showConfiguration();
    }//GEN-LAST:event_editConfigbtnActionPerformed
}

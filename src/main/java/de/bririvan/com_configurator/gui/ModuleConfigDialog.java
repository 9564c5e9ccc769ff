/*
 * Edits one module configuration in a modal dialog made of two parts: a fixed header with four
 * spinners for the retry settings shared by all modules, and a module-specific panel chosen by the
 * runtime type of the config. showDialog picks that panel and wires it to the dialog, the main
 * config and the module config. It then shows the dialog and, on confirmation, copies the four
 * retry values into the panel's config before calling setValues on the caller's config. The
 * spinners are bound read-write to the dialog's own abstractConfig property through Beans Binding.
 * The OK handler requires panel validation and, for the PLD panel, an extra confirmation before it
 * stamps the modification time and confirms.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

public class ModuleConfigDialog extends JDialog {

    /**
     * Static method to show and run a dialog.
     *
     * @param parent parent window
     * @param mainConfig
     * @param moduleId
     * @param config AbstractModuleConfig object
     * @return returns true if the dialog was confirmed with "ok" or false if the
     * dialog was closed in normal way
     */
    public static boolean showDialog(Frame parent, ConfigMain mainConfig, String moduleId, AbstractModuleConfig config) {
        // Only these five config types are supported; for any other type, including null, no
        // dialog is shown and false is returned, so the caller's config is left untouched.
        ModuleConfigPanelAbstract pnl;
        if (config instanceof FTPModuleConfig) {
            pnl = new ModuleConfigPanelFTP();
        } else if (config instanceof SFTPModuleConfig) {
            pnl = new ModuleConfigPanelSFTP();
        } else if (config instanceof SMTPModuleConfig) {
            pnl = new ModuleConfigPanelSMTP();
        } else if (config instanceof PLDModuleConfig) {
            pnl = new ModuleConfigPanelPLD();
        } else if (config instanceof HTTPModuleConfig) {
            pnl = new ModuleConfigPanelHTTP();
        } else {
            return false;
        }

        // The dialog receives the caller's config itself, so its spinner bindings read from and
        // write to that object.
        ModuleConfigDialog dlg = new ModuleConfigDialog(parent, moduleId, config);

        // The panel gets its owner dialog (used as parent of its message boxes), the main config
        // and its module config before it is added, because the OK handler calls validateConfig on
        // it.
        pnl.setParentDialog(dlg);
        pnl.setMainConfig(mainConfig);
        pnl.setAbstractModuleConfig(config);

        dlg.setConfigPanel(pnl);

        // Modal, so this blocks until OK or Cancel hides the dialog or the window is closed;
        // closing through the frame leaves confirmed false.
        dlg.setVisible(true);

        boolean confirmed = dlg.isConfirmed();

        if (confirmed) {
            // The spinners write into the dialog's abstractConfig, while setValues below copies
            // from the panel's config, so the four retry values are carried across first; e.g. a
            // retry count of 3 entered in the spinner reaches the panel config and then config.
            pnl.getAbstractModuleConfig().setMaxRepeatCount(dlg.getAbstractConfig().getMaxRepeatCount());
            pnl.getAbstractModuleConfig().setRepeatDelayInSec(dlg.getAbstractConfig().getRepeatDelayInSec());

            pnl.getAbstractModuleConfig().setMaxRepeatCountQ(dlg.getAbstractConfig().getMaxRepeatCountQ());
            pnl.getAbstractModuleConfig().setRepeatDelayInSecQ(dlg.getAbstractConfig().getRepeatDelayInSecQ());

            config.setValues(pnl.getAbstractModuleConfig());
        }

        // Needed even with DISPOSE_ON_CLOSE, because hiding through the buttons does not dispose
        // the window.
        dlg.dispose();

        return confirmed;
    }
    /**
     * Starts false and becomes true only through setConfirmed(true) in the OK handler.
     */
    private boolean confirmed = false;
    /**
     * Module-specific panel; null until setConfigPanel runs, and both the OK handler and
     * checkForPLDHost depend on it.
     */
    private ModuleConfigPanelAbstract pnl;
    /**
     * The bindings reach this object through getAbstractConfig; it is final because the bindings
     * are created once against it in the constructor.
     */
    private final AbstractModuleConfig abstractConfig;

    /**
     * Creates new form ModuleConfigDialog
     *
     * @param parent
     * @param moduleId text shown as the dialog headline
     * @param abstractConfig
     */
    public ModuleConfigDialog(Frame parent, String moduleId, AbstractModuleConfig abstractConfig) {
        // Modal, which showDialog relies on to wait for the user.
        super(parent, true);
        this.abstractConfig = abstractConfig;

        initComponents();

        // Must follow initComponents, which creates the spinners the bindings target; binding
        // loads the config values into the spinners right away.
        initBinding();

        // Replaces the placeholder text that initComponents puts into the headline.
        moduleLabel.setText(moduleId);

        // Centers on the screen for now; setConfigPanel re-centers over the parent once the final
        // size is known.
        super.setLocationRelativeTo(null);
    }

    /**
     * Adds the module panel to the scrollable center area and repacks so the dialog fits it; must
     * be called before the dialog is shown, since the OK handler dereferences pnl.
     */
    public void setConfigPanel(ModuleConfigPanelAbstract pnl) {
        this.pnl = pnl;

        centerPanel.add(this.pnl);

        pack();
        setLocationRelativeTo(getParent());
    }

    public AbstractModuleConfig getAbstractConfig() {
        return abstractConfig;
    }

    private void initBinding() {
        // Each READ_WRITE binding copies the config value into its spinner on bind and writes user
        // changes back to the config; the spinner models limit what the user can enter, e.g. 0 to
        // 10 for the retry count.
        BindingGroup bindingGroup = new BindingGroup();
        Binding binding;
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${abstractConfig.maxRepeatCount}"), maxRepeatCountSpinner, BeanProperty.create("value"));
        bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${abstractConfig.repeatDelayInSec}"), repeatDelaySpinner, BeanProperty.create("value"));
        bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${abstractConfig.maxRepeatCountQ}"), maxRepeatCountQSpinner, BeanProperty.create("value"));
        bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${abstractConfig.repeatDelayInSecQ}"), repeatDelayQSpinner, BeanProperty.create("value"));
        bindingGroup.addBinding(binding);

        bindingGroup.bind();
    }

    /**
     * Returns true, meaning OK must be aborted, only for the PLD panel with a non-null config
     * whose host equals a fixed test-server value and when the user then answers anything other
     * than OK, including closing the question; every other case returns false so saving continues.
     */
    private boolean checkForPLDHost() {
        if ((pnl == null) || !(pnl instanceof ModuleConfigPanelPLD)) {
            // we can stop if the current panel is not a PLD panel
            return false;
        }

        ModuleConfigPanelPLD tmpPnl = (ModuleConfigPanelPLD) pnl;
        PLDModuleConfig tmpCfg = tmpPnl.getConfig();
        if (tmpCfg == null) {
            return false;
        }

        String hostPLD = tmpCfg.getPld_host();
        if ((hostPLD != null) && hostPLD.equals("https://www.pld-certify.ups.com")) {
            int result = JOptionPane.showConfirmDialog(
                    this,
                    BundleUtilComConfig.getString("ModuleConfigPanelPLD.question_testserver"),
                    "PLD Testserver",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Example: the user clicks Cancel, result is CANCEL_OPTION, so true is returned and
            // the dialog stays open.
            return (result != JOptionPane.OK_OPTION);
        }
        return false;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        moduleLabel = new JLabel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        center2Panel = new JPanel();
        repeatPanel = new JPanel();
        maxRepeatCountLabel = new JLabel();
        maxRepeatCountSpinner = new JSpinner();
        repeatDelayLabel = new JLabel();
        repeatDelaySpinner = new JSpinner();
        maxRepeatCountQLabel = new JLabel();
        maxRepeatCountQSpinner = new JSpinner();
        repeatDelayQSpinner = new JSpinner();
        repeatDelayQLabel = new JLabel();
        jScrollPaneCenter = new JScrollPane();
        centerPanel = new JPanel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
        setTitle(bundle.getString("ModuleConfigDialog.title"));

        // Bold, centered headline whose placeholder text the constructor replaces with the module
        // id.
        moduleLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        moduleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        moduleLabel.setText("...");
        moduleLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        getContentPane().add(moduleLabel, BorderLayout.PAGE_START);

        okButton.setText(bundle.getString("ModuleConfigDialog.okButton.text"));
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText(bundle.getString("ModuleConfigDialog.cancelButton.text"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        // Both buttons are fixed at 120 pixels wide, separated by a gap that prefers 232 pixels
        // and can stretch with the dialog width.
        buttonPanelLayout.setHorizontalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 232, Short.MAX_VALUE)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));
        buttonPanelLayout.setVerticalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(okButton)
                .addComponent(cancelButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        center2Panel.setLayout(new BorderLayout());

        maxRepeatCountLabel.setText(bundle.getString("ModuleConfigDialog.maxRepeatCountLabel.text"));

        // Count ranges from 0 to 10 in steps of 1, starting at 0; the bound config value replaces
        // this start value once initBinding runs.
        maxRepeatCountSpinner.setModel(new SpinnerNumberModel(0, 0, 10, 1));

        repeatDelayLabel.setText(bundle.getString("ModuleConfigDialog.repeatDelayLabel.text"));

        // Delay ranges from 1 to 60 in steps of 1, starting at 1.
        repeatDelaySpinner.setModel(new SpinnerNumberModel(1, 1, 60, 1));

        maxRepeatCountQLabel.setText(bundle.getString("ModuleConfigDialog.maxRepeatCountQLabel.text"));

        maxRepeatCountQSpinner.setModel(new SpinnerNumberModel(0, 0, 10, 1));

        // The Q delay starts at 10 and moves in steps of 10 within 1 to 600, so from 10 the arrows
        // give 20, 30 and so on up to 600.
        repeatDelayQSpinner.setModel(new SpinnerNumberModel(10, 1, 600, 10));

        repeatDelayQLabel.setText(bundle.getString("ModuleConfigDialog.repeatDelayQLabel.text"));

        GroupLayout repeatPanelLayout = new GroupLayout(repeatPanel);
        repeatPanel.setLayout(repeatPanelLayout);
        // Two rows: count and delay on the first, their Q variants on the second; the labels share
        // one column and the two delay spinners share another.
        repeatPanelLayout.setHorizontalGroup(
                repeatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(repeatPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(repeatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(maxRepeatCountLabel)
                .addComponent(maxRepeatCountQLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(repeatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(repeatPanelLayout.createSequentialGroup()
                .addComponent(maxRepeatCountQSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(repeatDelayQLabel))
                .addGroup(repeatPanelLayout.createSequentialGroup()
                .addComponent(maxRepeatCountSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(repeatDelayLabel)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(repeatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(repeatDelaySpinner)
                .addComponent(repeatDelayQSpinner))
                .addContainerGap()));
        repeatPanelLayout.setVerticalGroup(
                repeatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(repeatPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(repeatPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(maxRepeatCountLabel)
                .addComponent(maxRepeatCountSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(repeatDelayLabel)
                .addComponent(repeatDelaySpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(repeatPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(maxRepeatCountQLabel)
                .addComponent(maxRepeatCountQSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(repeatDelayQSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(repeatDelayQLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        center2Panel.add(repeatPanel, BorderLayout.NORTH);

        // Without a border the scroll pane blends into the dialog; the module panel placed in
        // centerPanel scrolls when it is larger than the space left below the retry settings.
        jScrollPaneCenter.setBorder(null);

        centerPanel.setLayout(new BorderLayout());
        jScrollPaneCenter.setViewportView(centerPanel);

        center2Panel.add(jScrollPaneCenter, BorderLayout.CENTER);

        getContentPane().add(center2Panel, BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Failed validation keeps the dialog open with confirmed unchanged.
        if (!pnl.validateConfig()) {
            return;
        }
        
        // Declining the test-server question also keeps the dialog open.
        if (checkForPLDHost()) {
            return;
        }

        // The modification time is stamped on the panel's config, which showDialog later passes to
        // setValues, and only after both checks pass.
        pnl.getAbstractModuleConfig().setModTime(System.currentTimeMillis());
        // The property change fires before hiding releases the blocked setVisible call in
        // showDialog.
        setConfirmed(true);
        setVisible(false);
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        setConfirmed(false);
        setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    
    /**
     * Returns TRUE if dialog is closed with confirm. Otherwise returns FALSE
     *
     * @return TRUE, only if the dialog is closed by click on the "ok" button.
     * FALSE, if the dialog is closed in normal way.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    
    /**
     * Fires a "confirmed" property change with old and new values; Swing delivers no event when
     * they are equal, e.g. false to false on Cancel.
     */
    public void setConfirmed(boolean confirmed) {
        boolean oldValue = this.confirmed;
        this.confirmed = confirmed;

        firePropertyChange("confirmed", oldValue, this.confirmed);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JPanel center2Panel;
    private JPanel centerPanel;
    private JScrollPane jScrollPaneCenter;
    private JLabel maxRepeatCountLabel;
    private JLabel maxRepeatCountQLabel;
    private JSpinner maxRepeatCountQSpinner;
    private JSpinner maxRepeatCountSpinner;
    private JLabel moduleLabel;
    private JButton okButton;
    private JLabel repeatDelayLabel;
    private JLabel repeatDelayQLabel;
    private JSpinner repeatDelayQSpinner;
    private JSpinner repeatDelaySpinner;
    private JPanel repeatPanel;
    // End of variables declaration//GEN-END:variables
}

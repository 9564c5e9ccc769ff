/*
 * Shows a modal dialog that hosts a MainConfigPanel for a ConfigMain object and reports whether
 * the user confirmed it. showDialog builds the dialog, then blocks on setVisible(true) until one
 * of the buttons hides the window. It then reads the confirmed flag and disposes the dialog. The
 * OK handler hides the window only after the panel's validateConfig accepts the input and a
 * warning message has been shown. Cancel and closing the window both leave confirmed false, and
 * the edited values are read through getConfig, which delegates to the panel.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.vo.ConfigMain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MainConfigDialog extends JDialog {

    private final MainConfigPanel pnl;

    /**
     * Static method to show and run a dialog for the ConfigMain type.
     *
     * @param parent parent window
     * @param config ConfigMain object
     * @return returns true if the dialog was confirmed with "ok" or false if the
     * dialog was closed without confirm.
     */
    public static boolean showDialog(Frame parent, ConfigMain config) {
        MainConfigDialog dlg = new MainConfigDialog(parent, config);

        dlg.setLocationRelativeTo(parent);
        // Because the dialog is modal, this call blocks until the OK or Cancel handler hides it or
        // the window is closed.
        dlg.setVisible(true);

        // The flag is read before dispose; closing through the window decoration never touches it,
        // so it keeps its initial false.
        boolean confirmed = dlg.isConfirmed();

        dlg.dispose();

        return confirmed;
    }
    /**
     * Set to true only by the OK handler after validation succeeds; the false default makes every
     * other way of closing count as not confirmed.
     */
    private boolean confirmed = false;

    /**
     * Creates new form MainConfigDialog
     */
    public MainConfigDialog(Frame parent, ConfigMain config) {
        // true makes the dialog modal, which showDialog relies on to block until the user answers.
        super(parent, true);

        // The panel is created before initComponents but can only be added after it, because
        // centerPanel does not exist until initComponents runs.
        this.pnl = new MainConfigPanel(this, config);

        initComponents();

        centerPanel.add(pnl);

        // Packing again after the panel is added sizes the dialog to the panel's preferred size;
        // the pack inside initComponents saw an empty center.
        pack();
        super.setLocationRelativeTo(parent);
    }

    private void initComponents() {
        // GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        centerPanel = new JPanel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        jSeparator1 = new JSeparator();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
        setTitle(bundle.getString("MainConfigDialog.title"));

        centerPanel.setLayout(new BorderLayout());
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        okButton.setText(bundle.getString("MainConfigDialog.okButton.text"));
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText(bundle.getString("MainConfigDialog.cancelButton.text"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        // The 515-pixel stretchable gap pushes OK to the left edge and Cancel to the right, and
        // the linkSize call below gives both buttons the width of the wider one.
        buttonPanelLayout.setHorizontalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jSeparator1)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(okButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 515, Short.MAX_VALUE)
                .addComponent(cancelButton)
                .addContainerGap()));
        buttonPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{cancelButton, okButton});

        buttonPanelLayout.setVerticalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(okButton)
                .addComponent(cancelButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }// </editor-fold>
    // GEN-END:initComponents

    private void okButtonActionPerformed(ActionEvent evt) {
        // Invalid input keeps the dialog open with confirmed unchanged; informing the user is left
        // to the panel.
        if (!pnl.validateConfig()) {
            return;
        }

        // The message box is modal, so the dialog is hidden only after the user dismisses the
        // warning.
        JOptionPane.showMessageDialog(this, ConfigMainFrame.getI18n("ConfigMainFrame.warn.serviceRestart.msg"), ConfigMainFrame.getI18n("ConfigMainFrame.warn.serviceRestart.title"), JOptionPane.WARNING_MESSAGE);
        confirmed = true;
        setVisible(false);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        confirmed = false;
        setVisible(false);
    }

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
     * Delegates to the panel; whether this is the object passed to the constructor depends on
     * MainConfigPanel.
     */
    public ConfigMain getConfig() {
        return pnl.getConfig();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JPanel centerPanel;
    private JSeparator jSeparator1;
    private JButton okButton;
    // End of variables declaration//GEN-END:variables
}

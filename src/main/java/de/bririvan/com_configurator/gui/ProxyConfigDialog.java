/*
 * Shows one proxy's settings in a modal dialog holding a ProxyConfigPanel, with OK and Cancel
 * buttons. showDialog builds the panel and dialog, loads the caller's config into the panel, and
 * blocks in setVisible(true) until the dialog is hidden. OK closes the dialog only when the panel
 * validates, stamping the panel config's modification time and setting confirmed. Cancel just
 * clears confirmed. Only on confirmation are the panel's values copied back into the caller's
 * config, after which the dialog is disposed and the confirmed flag returned.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class ProxyConfigDialog extends JDialog {

    /**
     * Returns true only when OK was accepted, and only then is the passed config changed.
     */
    public static boolean showDialog(Frame parent, String proxyId, ProxyConfig config) {

	ProxyConfigPanel pnl = new ProxyConfigPanel();

	ProxyConfigDialog dlg = new ProxyConfigDialog(parent, proxyId);
	pnl.setParentDialog(dlg);
	pnl.setConfig(config);

	dlg.setConfigPanel(pnl);
	// Blocks because the dialog is modal. It returns once OK or Cancel hides the dialog or the
	// window is closed, and closing the window leaves confirmed false.
	dlg.setVisible(true);
	boolean confirmed = dlg.isConfirmed();
	if (confirmed) {
	    config.setValues(pnl.getConfig());
	}
	// Disposed only after confirmed and the panel values have been read.
	dlg.dispose();
	return confirmed;
    }

    /**
     * Stays false unless OK passes validation, so closing the window counts as a cancel.
     */
    private boolean confirmed = false;
    private ProxyConfigPanel pnl;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JPanel centerPanel;
    private JScrollPane jScrollPaneCenter;
    private JButton okButton;
    private JLabel proxyLabel;

    /**
     * Creates new form ProxyConfigDialog
     */
    public ProxyConfigDialog(Frame parent, String proxyId) {
	// Passing true makes the dialog modal, which showDialog relies on to block.
	super(parent, true);
	initComponents();
	proxyLabel.setText(proxyId);
	// Centers on the screen for now. setConfigPanel re-centers on the parent after packing to the
	// panel's size.
	super.setLocationRelativeTo(null);
    }

    /**
     * Must be called before showing, because the OK handler works on the stored panel. Packing
     * here sizes the dialog to fit the added panel.
     */
    public void setConfigPanel(ProxyConfigPanel pnl) {
	this.pnl = pnl;
	centerPanel.add(this.pnl);
	this.pack();
	setLocationRelativeTo(getParent());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

	proxyLabel = new JLabel();
	jScrollPaneCenter = new JScrollPane();
	centerPanel = new JPanel();
	buttonPanel = new JPanel();
	okButton = new JButton();
	cancelButton = new JButton();

	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
	setTitle(bundle.getString("ProxyConfigDialog.title")); // NOI18N

	// Style 1 is Font.BOLD.
	proxyLabel.setFont(new Font("Dialog", 1, 16)); // NOI18N
	proxyLabel.setHorizontalAlignment(SwingConstants.CENTER);
	// Placeholder text, replaced by the constructor with the proxy id.
	proxyLabel.setText("...");
	proxyLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
	getContentPane().add(proxyLabel, BorderLayout.PAGE_START);

	jScrollPaneCenter.setBorder(null);

	centerPanel.setLayout(new BorderLayout());
	jScrollPaneCenter.setViewportView(centerPanel);

	getContentPane().add(jScrollPaneCenter, BorderLayout.CENTER);

	okButton.setText(bundle.getString("ProxyConfigDialog.okButton.text")); // NOI18N
	okButton.addActionListener(new java.awt.event.ActionListener() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		okButtonActionPerformed(evt);
	    }
	});

	cancelButton.setText(bundle.getString("ProxyConfigDialog.cancelButton.text")); // NOI18N
	cancelButton.addActionListener(new java.awt.event.ActionListener() {
	    @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		cancelButtonActionPerformed(evt);
	    }
	});

	javax.swing.GroupLayout buttonPanelLayout = new javax.swing.GroupLayout(buttonPanel);
	buttonPanel.setLayout(buttonPanelLayout);
	// Both buttons are 120 pixels wide. The gap between them is at least 148 pixels and stretches,
	// keeping OK at the left edge and Cancel at the right.
	buttonPanelLayout.setHorizontalGroup(
		buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(buttonPanelLayout.createSequentialGroup()
		.addContainerGap()
		.addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 148, Short.MAX_VALUE)
		.addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
		.addContainerGap())
		);
	buttonPanelLayout.setVerticalGroup(
		buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(buttonPanelLayout.createSequentialGroup()
		.addContainerGap()
		.addGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
		.addComponent(okButton)
		.addComponent(cancelButton))
		.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

	getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

	pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
	// When validation fails, the dialog stays open and confirmed is left unchanged.
	if (!pnl.validateConfig()) {
	    return;
	}
	// The time is stamped on the panel's config, which showDialog then copies back into the
	// caller's config.
	pnl.getConfig().setModTime(System.currentTimeMillis());
	setConfirmed(true);
	setVisible(false);
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
	setConfirmed(false);
	setVisible(false);
    }

    public boolean isConfirmed() {
	return confirmed;
    }

    /**
     * firePropertyChange sends an event only when the value actually changes, so setting false
     * twice notifies listeners once at most.
     */
    public void setConfirmed(boolean confirmed) {
	boolean oldConfirmed = this.confirmed;
	this.confirmed = confirmed;
	firePropertyChange("confirmed", oldConfirmed, confirmed);
    }
}

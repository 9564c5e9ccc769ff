/*
 * Modal dialog that embeds a JumpHostConfigPanel built from a JumpHostConfig, with accept and
 * cancel buttons. Accept hides the dialog only when the panel validates, and sets saved so the
 * caller can check isSaved before reading getConfig. Neither button disposes the dialog; it is
 * only hidden.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_manager.bo.JumpHostConfig;

import java.awt.Dialog;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class JumpHostConfigDialog extends JDialog {

	private final JumpHostConfigPanel pnl;
	private boolean saved;

	private JButton acceptButton;
	private JButton cancelButton;
	private JPanel jPanelCenter;
	
	public JumpHostConfigDialog(Dialog parent, JumpHostConfig config) {
		super(parent, true);
		// The panel is created here but added only after initComponents has built jPanelCenter.
		pnl = new JumpHostConfigPanel(config);
		
		initComponents();
		
		jPanelCenter.add(pnl);
		// Packed again because the panel was added after the pack inside initComponents.
		pack();
		super.setLocationRelativeTo(parent);
	}
	
	/**
	 * Returns whatever the panel reports, whether or not the user saved.
	 */
	public JumpHostConfig getConfig() {
		return pnl.getConfig();
	}
	
	public boolean isSaved() {
		return saved;
	}

	private void initComponents() {

		jPanelCenter = new javax.swing.JPanel();
		acceptButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jPanelCenter.setLayout(new java.awt.BorderLayout());

		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); //$NON-NLS-1$
		acceptButton.setText(bundle.getString("JumpHostConfigDialog.okButton.text")); //$NON-NLS-1$
		acceptButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				acceptButtonActionPerformed(evt);
			}
		});

		cancelButton.setText(bundle.getString("JumpHostConfigDialog.cancelButton.text")); //$NON-NLS-1$
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap(169, Short.MAX_VALUE)
								.addComponent(acceptButton)
								.addGap(18, 18, 18)
								.addComponent(cancelButton).addContainerGap())
				.addComponent(jPanelCenter,
						javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addComponent(jPanelCenter,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										158, Short.MAX_VALUE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(acceptButton)
												.addComponent(cancelButton))
								.addContainerGap()));

		pack();
	}

	private void acceptButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// If validation fails, the dialog stays open and saved stays false.
		if (! pnl.validateConfig()) {
			return;
		}
		
		saved = true;
		setVisible(false);
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// saved stays false, so the caller sees the edit as cancelled.
		setVisible(false);
	}

}

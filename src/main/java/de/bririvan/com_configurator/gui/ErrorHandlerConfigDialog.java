/*
 * Modal dialog that edits a MailerConfig through an ErrorHandlerConfigPanel. showDialog builds
 * both, links the panel to the dialog and blocks while the dialog is visible, then copies the
 * panel's values back into the given config only when OK was pressed. OK first runs the panel's
 * validateConfig and leaves the dialog open if that returns false. OK and Cancel both just hide
 * the dialog and record the outcome in the confirmed flag, which showDialog reads before disposing
 * it.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_manager.util.errorhandler.MailerConfig;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A {@link JDialog} used to edit {@link MailerConfig} objects.
 */
public class ErrorHandlerConfigDialog extends JDialog {

	/**
	 * Shows a dialog used to set the config Values and returns whether
	 * the changes were confirmed; if confirmed, the changes are already applied
	 * to the Object
	 *
	 * @return if changes were confirmed
	 */
	public static boolean showDialog(Frame parent, MailerConfig config) {
		ErrorHandlerConfigPanel pnl = new ErrorHandlerConfigPanel();
		ErrorHandlerConfigDialog dlg = new ErrorHandlerConfigDialog(parent);
		pnl.setConfig(config);
		pnl.setParentDialog(dlg);
		dlg.setConfigPanel(pnl);
		// The dialog is modal, so this call returns only after OK, Cancel or the window close
		// hides or disposes it.
		dlg.setVisible(true);
		boolean confirmed = dlg.isConfirmed();
		if (confirmed) {
			// The caller's object is updated through setValues only on confirm; on cancel it is
			// left untouched.
			config.setValues(pnl.getConfig());
		}
		// Disposal happens here because the buttons only hide the dialog, which keeps it readable
		// for isConfirmed.
		dlg.dispose();
		return confirmed;
	}
	
	
	/**
	 * If this {@link JDialog} was confirmed.
	 */
	private boolean confirmed = false;

	private ErrorHandlerConfigPanel pnl;

	private JPanel buttonPanel;
	private JButton cancelButton;
	private JPanel centerPanel;
	private JButton okButton;
	private JLabel titleLabel;


	/**
	 * Creates new {@link ErrorHandlerConfigDialog} form.
	 */
	public ErrorHandlerConfigDialog(Frame parent) {
		super(parent, true);
		initComponents();
		// Replaces the placeholder text set in initComponents with the localized title.
		titleLabel.setText(ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle")
						.getString("ErrorHandlerConfigDialog.titleLabel.text"));
		// Centers on the screen for now; setConfigPanel centers again over the parent after
		// packing.
		super.setLocationRelativeTo(null);
	}

	public void setConfigPanel(ErrorHandlerConfigPanel pnl) {
		this.pnl = pnl;
		centerPanel.add(this.pnl);
		// Packing after the panel is added sizes the dialog around it.
		pack();
		setLocationRelativeTo(getParent());
	}


	/**
	 * Creates the components and the layout of this dialog.
	 */
	//GEN-BEGIN:initComponents
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		titleLabel = new javax.swing.JLabel();
		centerPanel = new javax.swing.JPanel();
		buttonPanel = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// Closing by the window frame disposes the dialog without touching confirmed, so it counts
		// as not confirmed.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
		setTitle(bundle.getString("ErrorHandlerConfigDialog.title")); // NOI18N

		titleLabel.setFont(new java.awt.Font("Dialog", 1, 16)); // NOI18N
		titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		titleLabel.setText("..."); // NOI18N
		titleLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 6, 0, 6));
		getContentPane().add(titleLabel, java.awt.BorderLayout.PAGE_START);

		centerPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

		okButton.setText(bundle.getString("ModuleConfigDialog.okButton.text")); // NOI18N
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText(bundle.getString("ModuleConfigDialog.cancelButton.text")); // NOI18N
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout buttonPanelLayout = new javax.swing.GroupLayout(buttonPanel);
		buttonPanel.setLayout(buttonPanelLayout);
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

		getContentPane().add(buttonPanel, java.awt.BorderLayout.PAGE_END);

		pack();
	}// </editor-fold>
	//GEN-END:initComponents

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Invalid values that the user declines to keep leave the dialog open for further editing.
		if (!pnl.validateConfig()) {
			return;
		}
		setConfirmed(true);
		setVisible(false);
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		setConfirmed(false);
		setVisible(false);
	}

	/**
	 * @return true if the edited config was confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * @param confirmed is the edited config confirmed
	 */
	public void setConfirmed(boolean confirmed) {
		boolean oldValue = this.confirmed;
		this.confirmed = confirmed;
		// Listeners are notified only when the value actually changes, since firePropertyChange
		// skips equal old and new values.
		firePropertyChange("confirmed", oldValue, confirmed);
	}

}

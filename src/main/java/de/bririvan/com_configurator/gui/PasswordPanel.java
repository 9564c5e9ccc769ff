/*
 * Panel with a label above a password field, shown as the message of an option pane. gainedFocus
 * moves the caret into the field, and getPassword reads the input afterwards.
 */
package de.bririvan.com_configurator.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Message plus password field, meant as the message of an OK/Cancel JOptionPane. The caller reads
 * the entered password with getPassword after the option pane has closed.
 */
@SuppressWarnings("serial")
public class PasswordPanel extends JPanel {

	private final JPasswordField passwordField;

	public PasswordPanel(String message) {
		super(new BorderLayout(0, 6));
		// 20 columns sets the field's preferred width.
		passwordField = new JPasswordField(20);
		add(new JLabel(message), BorderLayout.NORTH);
		add(passwordField, BorderLayout.CENTER);
	}

	/**
	 * Puts the focus into the password field. Called when the option pane's dialog gains the focus;
	 * the request is queued so it runs after the option pane has focused its initial button.
	 */
	public void gainedFocus() {
		SwingUtilities.invokeLater(() -> passwordField.requestFocusInWindow());
	}

	/**
	 * @return the entered password, never null
	 */
	public char[] getPassword() {
		// Each call returns the current content as a char array, which the caller can overwrite
		// once it is used.
		return passwordField.getPassword();
	}
}

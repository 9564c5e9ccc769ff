/*
 * Base for configuration panels that sit inside a dialog. The creator hands over the dialog, which
 * also caps the panel at 800 by 600. Subclasses supply trimming and field checks, which
 * validateConfig runs in that order; when the check fails it falls back to a yes/no prompt, so the
 * user may keep the values anyway. Helper methods trim strings, detect changed values and warn
 * about trimmed fields.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.util.BundleUtilComConfig;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base class for configuration panels shown inside a dialog.
 */
public abstract class ConfigPanelAbstract extends JPanel {

	/**
	 * Dialog that this panel is inserted in (this reference is set by creator!).
	 */
	protected JDialog parentDialog;

	/**
	 * Sets the dialog that this panel is inserted in and limits the maximum
	 * size of this panel.
	 *
	 * @param dlg dialog that this panel is inserted in
	 */
	public void setParentDialog(JDialog dlg) {
		parentDialog = dlg;
		// The cap only takes effect through getPreferredSize below, which clamps each dimension on
		// its own; a panel wanting 1000 by 400 reports 800 by 400.
		this.setMaximumSize(new Dimension(800, 600));
	}

	/**
	 * Preferred size, limited to the maximum size.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		Dimension mDim = super.getMaximumSize();
		return new Dimension(
				(dim.width > mDim.width ? mDim.width : dim.width),
				(dim.height > mDim.height ? mDim.height : dim.height));
	}

	/**
	 * Validates the Fields values and asks for confirmation when field values
	 * are not valid.
	 */
	public final boolean validateConfig() {
		// Trimming comes first so validateFields sees the values that will be kept. The confirm
		// dialog only appears when validation fails, because the || short-circuits.
		trimmFields();
		return (validateFields() || (JOptionPane.showConfirmDialog(
				this,
				ConfigMainFrame
				.getI18n("ConfigMainFrame.warn.configNotValid.msg"),
				ConfigMainFrame
				.getI18n("ConfigMainFrame.warn.configNotValid.title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION));
	}

	/**
	 * Validates field values corresponding to type.
	 *
	 * @return is configuration values valid
	 */
	public abstract boolean validateFields();

	/**
	 * Trims String field values of this module config.
	 */
	public abstract void trimmFields();

	/**
	 * Trimmes a String.
	 *
	 * @param val to trim
	 * @return input String trimmed on success; null if input String is null
	 */
	public String trimValue(String val) {
		return val == null ? null : val.trim();
	}

	/**
	 * Compares two values with equals.
	 *
	 * @param oldVal old value of field
	 * @param newVal new value of field
	 * @return true if values are not equal (two null values count as equal)
	 */
	public boolean valueChanged(String oldVal, String newVal) {
		// Examples: null and null gives false, null and "" gives true, "a" and "a " gives true.
		return oldVal == null ? newVal != null : !oldVal.equals(newVal);
	}

	/**
	 * Shows warning about changed field values.
	 *
	 * @param trimmedFields fields that have change their value
	 */
	public void showFieldTrimmedWarning(List<String> trimmedFields) {
		// A null or empty list shows nothing; otherwise the field names are joined with comma and
		// space into the message.
		if (trimmedFields != null && !trimmedFields.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					BundleUtilComConfig.getString(
							"ConfigPanelAbstract.FieldsTrimmedDialog.Message.text",
							String.join(", ", trimmedFields)),
					BundleUtilComConfig.getString(
							"ConfigPanelAbstract.FieldsTrimmedDialog.Title.text"),
					JOptionPane.WARNING_MESSAGE
			);
		}
	}
}

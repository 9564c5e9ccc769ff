/* Stand-in for the maker's utility library (not available): the panel editing the log file
 * clean-up settings. */
package de.bririvan.smartutils.logging;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Every change in a field is written straight into the helper it edits.
 */
public class LoggingCleanUpPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public LoggingCleanUpPanel(final LoggingCleanUpHelper helper)
	{
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		final JCheckBox activeCheckBox = new JCheckBox("delete old log files", helper.isActive());
		activeCheckBox.addActionListener(e -> helper.setActive(activeCheckBox.isSelected()));

		final JTextField logDirField = new JTextField(helper.getLogDir(), 25);
		logDirField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				helper.setLogDir(logDirField.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				helper.setLogDir(logDirField.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				helper.setLogDir(logDirField.getText());
			}
		});

		final JSpinner maxAgeSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, helper.getMaxAgeDays()), 1, 3650, 1));
		maxAgeSpinner.addChangeListener(e -> helper.setMaxAgeDays((Integer) maxAgeSpinner.getValue()));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		add(activeCheckBox, gbc);

		gbc.gridwidth = 1;
		gbc.gridy = 1;
		add(new JLabel("log folder:"), gbc);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(logDirField, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		add(new JLabel("max. age (days):"), gbc);
		gbc.gridx = 1;
		add(maxAgeSpinner, gbc);
	}
}

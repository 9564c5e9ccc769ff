/*
 * Asks the user for the naming data of a module in a modal dialog and writes it into the module
 * config only on confirmation. The static createModuleName builds the dialog and shows it; the
 * constructor lays out the widgets and then preselects values from the config. Once the modal call
 * returns, createModuleName reads the private confirmed flag. OK checks that an EDI module has a
 * carrier type before setting that flag, and applyTo then copies the widget state into the config.
 * The EDI check box enables the carrier type and client choices through updateEnabledState.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.vo.hvs.HVSAuftraggeber;
import de.bririvan.com_manager.vo.hvs.HVSFrachtfuehrer;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal dialog that names a module: its id, whether it is an EDI module for a carrier type (ffType)
 * and a client (agId) from the HVS lists, its direction where the module type can download, and a
 * free note. The values are written to the config only when the dialog is confirmed.
 */
@SuppressWarnings("serial")
public class ModuleNameChooserDialog extends JDialog {

	/**
	 * Shows the dialog and, on OK, sets module id, EDI flag, direction, ffType, agId and note on
	 * cfg.
	 *
	 * @param parent         component the dialog is centered on
	 * @param ffList         licensed carrier types to choose from
	 * @param agList         clients to choose from
	 * @param moduleId       id the module gets
	 * @param cfg            config to name; its current values are preselected
	 * @param noteSuggestion note offered when cfg has no note yet
	 * @return true if confirmed with OK, false if cancelled or closed
	 */
	public static boolean createModuleName(Component parent, List<HVSFrachtfuehrer> ffList, List<HVSAuftraggeber> agList,
			int moduleId, AbstractModuleConfig cfg, String noteSuggestion) {
		ModuleNameChooserDialog dlg = new ModuleNameChooserDialog(parent, ffList, agList, moduleId, cfg, noteSuggestion);
		// Blocks until the dialog is hidden, because it is application modal. OK, Cancel and
		// closing the window all end the wait.
		dlg.setVisible(true);
		boolean confirmed = dlg.confirmed;
		if (confirmed) {
			// Values are taken from the widgets before dispose. On cancel, cfg is left untouched.
			dlg.applyTo(cfg, moduleId);
		}
		dlg.dispose();
		return confirmed;
	}

	/**
	 * Set only by OK after its check passes; Cancel and closing the window leave it false.
	 */
	private boolean confirmed = false;

	private final JTextField moduleIdTextField = new JTextField();
	private final JCheckBox ediCheckBox = new JCheckBox();
	private final JRadioButton uploadRadioButton = new JRadioButton();
	private final JRadioButton downloadRadioButton = new JRadioButton();
	private final JLabel ffTypeLabel = new JLabel();
	private final JComboBox<HVSFrachtfuehrer> ffTypeComboBox = new JComboBox<>();
	private final JLabel agLabel = new JLabel();
	private final JComboBox<HVSAuftraggeber> agComboBox = new JComboBox<>();
	private final JTextField noteTextField = new JTextField();

	private ModuleNameChooserDialog(Component parent, List<HVSFrachtfuehrer> ffList, List<HVSAuftraggeber> agList,
			int moduleId, AbstractModuleConfig cfg, String noteSuggestion) {
		// The owner is the parent itself when it is a window, otherwise its window ancestor, or
		// none when parent is null.
		super(parent instanceof Window ? (Window) parent : (parent == null ? null : SwingUtilities.getWindowAncestor(parent)),
				BundleUtilComConfig.getString("ModuleNameChooserDialog.title"), ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Values are filled in after the widgets exist. pack runs last, so the sizes account for
		// the combo box entries and the note text.
		initComponents();
		initValues(ffList, agList, moduleId, cfg, noteSuggestion);

		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		JLabel moduleIdLabel = new JLabel(BundleUtilComConfig.getString("ModuleNameChooserDialog.moduleIdLabel.text"));
		JLabel directionLabel = new JLabel(BundleUtilComConfig.getString("ModuleNameChooserDialog.directionLabel.text"));
		JLabel noteLabel = new JLabel(BundleUtilComConfig.getString("ModuleNameChooserDialog.noteLabel.text"));
		ediCheckBox.setText(BundleUtilComConfig.getString("ModuleNameChooserDialog.ediCheckBox.text"));
		uploadRadioButton.setText(BundleUtilComConfig.getString("ModuleNameChooserDialog.uploadRadioButton.text"));
		downloadRadioButton.setText(BundleUtilComConfig.getString("ModuleNameChooserDialog.downloadRadioButton.text"));
		ffTypeLabel.setText(BundleUtilComConfig.getString("ModuleNameChooserDialog.ffTypeLabel.text"));
		agLabel.setText(BundleUtilComConfig.getString("ModuleNameChooserDialog.agLabel.text"));

		// The id is shown, not edited; applyTo takes it from its argument, not from this field.
		moduleIdTextField.setEditable(false);
		ButtonGroup directionGroup = new ButtonGroup();
		directionGroup.add(uploadRadioButton);
		directionGroup.add(downloadRadioButton);

		// The null item stands for "no selection".
		DefaultListCellRenderer noneRenderer = new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Only null is replaced by the bundle's "none" text. Other items render through
				// the default renderer, which shows their toString.
				return super.getListCellRendererComponent(list,
						value == null ? BundleUtilComConfig.getString("ModuleNameChooserDialog.none.text") : value,
						index, isSelected, cellHasFocus);
			}
		};
		// One renderer instance is shared, since it holds no per-box state.
		ffTypeComboBox.setRenderer(noneRenderer);
		agComboBox.setRenderer(noneRenderer);

		ediCheckBox.addActionListener(evt -> updateEnabledState());

		JButton okButton = new JButton(BundleUtilComConfig.getString("ModuleNameChooserDialog.okButton.text"));
		JButton cancelButton = new JButton(BundleUtilComConfig.getString("ModuleNameChooserDialog.cancelButton.text"));
		okButton.addActionListener(evt -> okButtonActionPerformed());
		// Cancel only hides the dialog, which ends the modal wait with confirmed still false.
		cancelButton.addActionListener(evt -> setVisible(false));
		// Enter in the dialog triggers OK, including its EDI check.
		getRootPane().setDefaultButton(okButton);

		JPanel centerPanel = new JPanel();
		centerPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
		GroupLayout layout = new GroupLayout(centerPanel);
		centerPanel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(moduleIdLabel)
						.addComponent(directionLabel)
						.addComponent(ffTypeLabel)
						.addComponent(agLabel)
						.addComponent(noteLabel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(moduleIdTextField, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
						.addComponent(ediCheckBox)
						.addGroup(layout.createSequentialGroup()
								.addComponent(uploadRadioButton)
								.addComponent(downloadRadioButton))
						.addComponent(ffTypeComboBox, 250, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(agComboBox, 250, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(noteTextField, 250, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(moduleIdLabel)
						.addComponent(moduleIdTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(directionLabel)
						.addComponent(uploadRadioButton)
						.addComponent(downloadRadioButton))
				.addComponent(ediCheckBox)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(ffTypeLabel)
						.addComponent(ffTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(agLabel)
						.addComponent(agComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(noteLabel)
						.addComponent(noteTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);
		getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);
	}

	/**
	 * Fills the combo boxes and preselects the config's current values. A current ffType or agId
	 * that is missing from the lists is kept as an extra entry, so confirming does not drop it.
	 */
	private void initValues(List<HVSFrachtfuehrer> ffList, List<HVSAuftraggeber> agList, int moduleId,
			AbstractModuleConfig cfg, String noteSuggestion) {
		// Zero-padded to five digits, so 42 is shown as "00042".
		moduleIdTextField.setText(String.format("%05d", Integer.valueOf(moduleId)));

		DefaultComboBoxModel<HVSFrachtfuehrer> ffModel = new DefaultComboBoxModel<>();
		// The leading null entry is the "none" choice and stays selected when nothing matches.
		ffModel.addElement(null);
		HVSFrachtfuehrer ffSelected = null;
		for (HVSFrachtfuehrer ff : ffList) {
			ffModel.addElement(ff);
			// The first carrier type matching case-insensitively wins: config "abc" selects an
			// entry with "ABC". A null config value matches nothing.
			if (ffSelected == null && ff.getFfTyp() != null && ff.getFfTyp().equalsIgnoreCase(cfg.getFfType())) {
				ffSelected = ff;
			}
		}
		if (ffSelected == null && cfg.getFfType() != null && !cfg.getFfType().isEmpty()) {
			// A placeholder named "?" keeps an unlisted carrier type selectable; it goes at the
			// end of the list.
			ffSelected = new HVSFrachtfuehrer("?", cfg.getFfType(), null);
			ffModel.addElement(ffSelected);
		}
		ffModel.setSelectedItem(ffSelected);
		ffTypeComboBox.setModel(ffModel);

		DefaultComboBoxModel<HVSAuftraggeber> agModel = new DefaultComboBoxModel<>();
		agModel.addElement(null);
		HVSAuftraggeber agSelected = null;
		for (HVSAuftraggeber ag : agList) {
			agModel.addElement(ag);
			// Client ids, unlike carrier types, must match exactly, case included.
			if (agSelected == null && ag.getAuftraggeberID() != null && ag.getAuftraggeberID().equals(cfg.getAgId())) {
				agSelected = ag;
			}
		}
		if (agSelected == null && cfg.getAgId() != null && !cfg.getAgId().isEmpty()) {
			// Same placeholder rule as for the carrier type.
			agSelected = new HVSAuftraggeber("?", cfg.getAgId(), "?");
			agModel.addElement(agSelected);
		}
		agModel.setSelectedItem(agSelected);
		agComboBox.setModel(agModel);

		ediCheckBox.setSelected(cfg.isEdiModule());
		// Only FTP, SFTP and HTTP modules can download; every other type stays an upload module.
		boolean downloadCapable = cfg instanceof FTPModuleConfig || cfg instanceof SFTPModuleConfig
				|| cfg instanceof HTTPModuleConfig;
		// For other module types both buttons are disabled with upload selected, so applyTo stores
		// false for download.
		downloadRadioButton.setEnabled(downloadCapable);
		uploadRadioButton.setEnabled(downloadCapable);
		if (downloadCapable && cfg.isDownloadModule()) {
			downloadRadioButton.setSelected(true);
		} else {
			uploadRadioButton.setSelected(true);
		}

		// An existing note (rename, copy) is kept; a new module gets the suggestion.
		noteTextField.setText(cfg.getNote() != null && !cfg.getNote().isEmpty() ? cfg.getNote() : noteSuggestion);

		// Applies the EDI state loaded from cfg, since setSelected fires no action event for the
		// listener.
		updateEnabledState();
	}

	/**
	 * Carrier type and client apply to EDI modules only.
	 */
	private void updateEnabledState() {
		boolean edi = ediCheckBox.isSelected();
		ffTypeLabel.setEnabled(edi);
		ffTypeComboBox.setEnabled(edi);
		agLabel.setEnabled(edi);
		agComboBox.setEnabled(edi);
	}

	private void okButtonActionPerformed() {
		// An EDI module serves one carrier type, so one must be chosen; the client is optional.
		if (ediCheckBox.isSelected() && ffTypeComboBox.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this,
					BundleUtilComConfig.getString("ModuleNameChooserDialog.error.noFfType.msg"),
					BundleUtilComConfig.getString("ModuleNameChooserDialog.error.noFfType.title"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The flag is set before hiding, because hiding returns control to createModuleName, which
		// reads it.
		confirmed = true;
		setVisible(false);
	}

	private void applyTo(AbstractModuleConfig cfg, int moduleId) {
		boolean edi = ediCheckBox.isSelected();
		// Either cast yields null when the "none" entry is selected.
		HVSFrachtfuehrer ff = (HVSFrachtfuehrer) ffTypeComboBox.getSelectedItem();
		HVSAuftraggeber ag = (HVSAuftraggeber) agComboBox.getSelectedItem();
		// The note is trimmed, and a blank note is stored as null, so a later opening offers the
		// suggestion again.
		String note = noteTextField.getText() == null ? "" : noteTextField.getText().trim();

		cfg.setModuleId(moduleId);
		cfg.setEdiModule(edi);
		cfg.setDownloadModule(downloadRadioButton.isSelected());
		// Carrier type and client are cleared for a non-EDI module, even if a combo box still
		// shows a selection.
		cfg.setFfType(edi && ff != null ? ff.getFfTyp() : null);
		cfg.setAgId(edi && ag != null ? ag.getAuftraggeberID() : null);
		cfg.setNote(note.isEmpty() ? null : note);
	}
}

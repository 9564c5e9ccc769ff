/*
 * Edits the jump host settings of one module in a form of check boxes, text fields and port
 * spinners bound both ways to a cloned JumpHostConfig. The constructor builds the widgets, hooks
 * the listeners, bolds some labels, colours the host and user fields and binds last. From then on,
 * widget edits land in config and config changes that fire events flow back. The active flag
 * drives the rest: a read-only binding enables or disables every other widget, and a property
 * listener recolours host and user. trimmFields and validateFields work on the same config object
 * that getConfig hands out.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_manager.bo.JumpHostConfig;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

/**
 * Editor panel for the jump host settings of an SFTP module. It edits a clone of the config given
 * to the constructor; JumpHostConfigDialog reads the edited values back with getConfig.
 */
@SuppressWarnings("serial")
public class JumpHostConfigPanel extends ConfigPanelAbstract {

	/**
	 * The single binding target of this panel, never replaced.
	 */
	private final JumpHostConfig config;

	/**
	 * Widgets are created in initComponents, and each input is bound to one config property in
	 * initBinding. The labels only show bundle texts and follow the enabled state.
	 */
	private JCheckBox activeCheckBox;
	private JLabel hostLabel;
	private JTextField hostTextField;
	private JLabel portLabel;
	private JSpinner portSpinner;
	private JLabel userLabel;
	private JTextField userTextField;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JLabel prvKeyFileLabel;
	private JTextField prvKeyFileTextField;
	private JButton browsePrvKeyFileButton;
	private JLabel passphraseLabel;
	private JPasswordField passphrasePasswordField;
	private JLabel localPortLabel;
	private JSpinner localPortSpinner;
	private JLabel remotePortLabel;
	private JSpinner remotePortSpinner;
	private JCheckBox preferOldCryptoCheckBox;

	/**
	 * Order matters: the widgets must exist before listeners and fonts are attached, and the
	 * bindings go last so their first copy of config into the fields recolours them.
	 */
	public JumpHostConfigPanel(JumpHostConfig config) {
		super();
		// All later edits go to the object returned by createClone, never to the argument, and
		// getConfig returns that same object.
		this.config = config.createClone();
		initComponents();
		initListeners();
		initLabels();
		updateTextFieldColor();
		initBinding();
	}

	/**
	 * Returns the bound instance itself, so it holds whatever the widgets, trimmFields and the
	 * browse button have written so far.
	 */
	public JumpHostConfig getConfig() {
		return config;
	}

	/**
	 * Host and user are mandatory while the jump host is active; otherwise they are greyed out.
	 */
	private void updateTextFieldColor() {
		updateTextFieldColor(hostTextField);
		updateTextFieldColor(userTextField);
	}

	/**
	 * The active flag is checked first, so an inactive jump host greys the field whatever it
	 * holds. The text is read from the widget, not from config: active with host "" gives
	 * MANDATORY_COLOR, and active with host "gw" gives NON_MANDATORY_COLOR.
	 */
	private void updateTextFieldColor(JTextField tf) {
		if (!config.isJumphost_active()) {
			tf.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
		} else if (tf.getText() == null || tf.getText().isEmpty()) {
			tf.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		} else {
			tf.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		}
	}

	private void initLabels() {
		// All four bold fonts derive from the host label's font, so they share its family and
		// size. OR-ing in BOLD keeps any style the font already has, such as italic.
		Font f = hostLabel.getFont();
		hostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		portLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		userLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		remotePortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	}

	private void initListeners() {
		// One listener serves both fields and recolours both on any change, because every insert
		// or removal can flip a field between empty and filled.
		DocumentListener dl = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateTextFieldColor();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateTextFieldColor();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateTextFieldColor();
			}
		};
		// Listening on the documents makes the colour follow each keystroke in the widget itself.
		hostTextField.getDocument().addDocumentListener(dl);
		userTextField.getDocument().addDocumentListener(dl);
		// The checkbox writes config through its binding before the colours are read again.
		config.addPropertyChangeListener(evt -> {
			// Only the active flag affects the colours; changes to other properties are ignored
			// here.
			if ("jumphost_active".equals(evt.getPropertyName())) {
				updateTextFieldColor();
			}
		});
	}

	private void initBinding() {
		BindingGroup bindingGroup = new BindingGroup();

		// The source is this panel with an EL path through config. READ_WRITE copies in both
		// directions: widget edits go into config, and config changes that fire a property change
		// event show up in the widgets.
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_active}"), activeCheckBox, BeanProperty.create("selected")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_host}"), hostTextField, BeanProperty.create("text")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_port}"), portSpinner, BeanProperty.create("value")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_user}"), userTextField, BeanProperty.create("text")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_password}"), passwordField, BeanProperty.create("text")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_prvkey}"), prvKeyFileTextField, BeanProperty.create("text")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_passphrase}"), passphrasePasswordField, BeanProperty.create("text")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_localport}"), localPortSpinner, BeanProperty.create("value")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.jumphost_remoteport}"), remotePortSpinner, BeanProperty.create("value")));
		bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.preferOldCryptoAlgorithms}"), preferOldCryptoCheckBox, BeanProperty.create("selected")));

		// Every field except the active checkbox is enabled only while the jump host is active.
		for (JComponent c : new JComponent[] { hostLabel, hostTextField, portLabel, portSpinner,
				userLabel, userTextField, passwordLabel, passwordField, prvKeyFileLabel, prvKeyFileTextField,
				browsePrvKeyFileButton, passphraseLabel, passphrasePasswordField, localPortLabel, localPortSpinner,
				remotePortLabel, remotePortSpinner, preferOldCryptoCheckBox }) {
			// READ makes the enabled state flow one way, from config to widget. For example,
			// clearing the active box writes false through its binding, which disables all
			// eighteen listed components and, through the listener from initListeners, greys host
			// and user.
			bindingGroup.addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this,
					ELProperty.create("${config.jumphost_active}"), c, BeanProperty.create("enabled")));
		}

		// Nothing is synchronised until bind. It then copies every config value into its widget,
		// and the text changes this causes run the document listeners, which recolour host and
		// user.
		bindingGroup.bind();
	}

	private void initComponents() {
		activeCheckBox = new JCheckBox();
		hostLabel = new JLabel();
		hostTextField = new JTextField();
		portLabel = new JLabel();
		portSpinner = new JSpinner();
		userLabel = new JLabel();
		userTextField = new JTextField();
		passwordLabel = new JLabel();
		passwordField = new JPasswordField();
		prvKeyFileLabel = new JLabel();
		prvKeyFileTextField = new JTextField();
		browsePrvKeyFileButton = new JButton();
		passphraseLabel = new JLabel();
		passphrasePasswordField = new JPasswordField();
		localPortLabel = new JLabel();
		localPortSpinner = new JSpinner();
		remotePortLabel = new JLabel();
		remotePortSpinner = new JSpinner();
		preferOldCryptoCheckBox = new JCheckBox();

		// Every visible text is looked up by key through BundleUtilComConfig.
		activeCheckBox.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.activeCheckBox.text"));
		hostLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.hostLabel.text"));
		portLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.portLabel.text"));
		userLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.userLabel.text"));
		passwordLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.passwordLabel.text"));
		prvKeyFileLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.prvKeyFileLabel.text"));
		passphraseLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.passphraseLabel.text"));
		localPortLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.localPortLabel.text"));
		remotePortLabel.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.remotePortLabel.text"));
		preferOldCryptoCheckBox.setText(BundleUtilComConfig.getString("JumpHostConfigPanel.preferOldCryptoCheckBox.text"));

		// Same bounds as validateFields. A local port of 0 lets the forward pick a free port.
		portSpinner.setModel(new SpinnerNumberModel(22, 1, 65535, 1));
		// The pattern "#####" has no grouping, so a port shows as 8080, not 8,080.
		portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#####"));
		localPortSpinner.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		localPortSpinner.setEditor(new JSpinner.NumberEditor(localPortSpinner, "#####"));
		remotePortSpinner.setModel(new SpinnerNumberModel(22, 1, 65535, 1));
		remotePortSpinner.setEditor(new JSpinner.NumberEditor(remotePortSpinner, "#####"));

		browsePrvKeyFileButton.setText("..."); // NOI18N
		browsePrvKeyFileButton.addActionListener(evt -> browsePrvKeyFileButtonActionPerformed());

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		// labels and fields are parallel arrays: index i pairs a label with its field in one row,
		// so a new row must be added to both at the same index.
		JLabel[] labels = { hostLabel, portLabel, userLabel, passwordLabel, prvKeyFileLabel, passphraseLabel,
				localPortLabel, remotePortLabel };
		JComponent[] fields = { hostTextField, portSpinner, userTextField, passwordField,
				prvKeyFileTextField, passphrasePasswordField, localPortSpinner, remotePortSpinner };

		GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
		rows.addComponent(activeCheckBox);
		// Each pass adds the label to the left column, the field to the right column, and both to
		// one baseline-aligned row of the vertical sequence, between the two check boxes.
		for (int i = 0; i < labels.length; i++) {
			labelColumn.addComponent(labels[i]);
			GroupLayout.ParallelGroup row = layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labels[i]);
			// The key file row puts the browse button after the text field in the field column.
			// The field is at least 200, preferably 250 pixels wide and may grow.
			if (fields[i] == prvKeyFileTextField) {
				fieldColumn.addGroup(layout.createSequentialGroup()
						.addComponent(prvKeyFileTextField, 200, 250, Short.MAX_VALUE)
						.addComponent(browsePrvKeyFileButton));
				row.addComponent(prvKeyFileTextField).addComponent(browsePrvKeyFileButton);
			} else if (fields[i] instanceof JSpinner) {
				fieldColumn.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE);
				row.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
			} else {
				fieldColumn.addComponent(fields[i], 200, 250, Short.MAX_VALUE);
				row.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
			}
			rows.addGroup(row);
		}
		rows.addComponent(preferOldCryptoCheckBox);

		// The check boxes sit at the left edge above and below the two columns, which are placed
		// side by side.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(activeCheckBox)
				.addGroup(layout.createSequentialGroup().addGroup(labelColumn).addGroup(fieldColumn))
				.addComponent(preferOldCryptoCheckBox));
		layout.setVerticalGroup(rows);
	}

	private void browsePrvKeyFileButtonActionPerformed() {
		// Starts at the current key path; a null path opens the chooser's default directory.
		JFileChooser fc = new JFileChooser(config.getJumphost_prvkey());
		fc.setDialogTitle(BundleUtilComConfig.getString("JumpHostConfigPanel.SelectPrvKeyFileDialog.Title.text"));
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Only files can be chosen. On cancel, config keeps its previous key path.
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Stored relative, as the SFTP module panel stores its key file.
			config.setJumphost_prvkey(FileAndPathHelper.relativize(fc.getSelectedFile()).getPath());
		}
	}

	@Override
	public void trimmFields() {
		// Collects the names of changed fields for one warning after all five have been processed.
		// Ports are numbers and are not trimmed.
		List<String> trimmedFields = new ArrayList<>();

		// Each block reads the old value, writes trimValue's result back through the setter, and
		// names the field only if valueChanged reports a difference.
		String oldVal = config.getJumphost_host();
		config.setJumphost_host(trimValue(oldVal));
		if (valueChanged(oldVal, config.getJumphost_host())) {
			trimmedFields.add("host");
		}
		oldVal = config.getJumphost_user();
		config.setJumphost_user(trimValue(oldVal));
		if (valueChanged(oldVal, config.getJumphost_user())) {
			trimmedFields.add("user");
		}
		oldVal = config.getJumphost_password();
		config.setJumphost_password(trimValue(oldVal));
		if (valueChanged(oldVal, config.getJumphost_password())) {
			trimmedFields.add("password");
		}
		oldVal = config.getJumphost_prvkey();
		config.setJumphost_prvkey(trimValue(oldVal));
		if (valueChanged(oldVal, config.getJumphost_prvkey())) {
			trimmedFields.add("private-key-file");
		}
		oldVal = config.getJumphost_passphrase();
		config.setJumphost_passphrase(trimValue(oldVal));
		if (valueChanged(oldVal, config.getJumphost_passphrase())) {
			trimmedFields.add("passphrase");
		}
		// Called even with an empty list; showFieldTrimmedWarning decides what that shows.
		showFieldTrimmedWarning(trimmedFields);
	}

	/**
	 * An inactive jump host is always valid. An active one needs host, user, a password or a
	 * private key file, ports from 1 to 65535 and a local port from 0 (any free port) to 65535.
	 */
	@Override
	public boolean validateFields() {
		if (!config.isJumphost_active()) {
			return true;
		}
		// Using &= runs every check instead of stopping at the first failure; the result is false
		// if any one fails.
		boolean valid = true;
		valid &= config.getJumphost_host() != null && !config.getJumphost_host().isEmpty();
		valid &= config.getJumphost_user() != null && !config.getJumphost_user().isEmpty();
		// Either credential is enough, and the passphrase is not checked. For example, password
		// null with key "id_rsa" passes.
		valid &= (config.getJumphost_password() != null && !config.getJumphost_password().isEmpty())
				|| (config.getJumphost_prvkey() != null && !config.getJumphost_prvkey().isEmpty());
		valid &= config.getJumphost_port() > 0 && config.getJumphost_port() <= 65535;
		valid &= config.getJumphost_remoteport() > 0 && config.getJumphost_remoteport() <= 65535;
		// 0 is allowed for the local port only, matching its spinner's lower bound.
		valid &= config.getJumphost_localport() >= 0 && config.getJumphost_localport() <= 65535;
		return valid;
	}
}

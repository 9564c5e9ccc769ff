/*
 * Builds a Swing panel that edits the settings of an SMTP mail module: server choice, to, cc, bcc
 * and reply addresses, subject, and plain and HTML body. The constructor fills the server choice
 * list from the configured servers, builds the widgets, adds listeners and bold labels, and binds
 * each widget read-write to a property of the single config object the panel holds. Edits in the
 * fields therefore flow into that object. The server, to address and subject are shaded by a
 * shared document listener while empty, and validateFields checks the same three values on the
 * config. setAbstractModuleConfig copies incoming values into the existing config instead of
 * replacing it, so the bindings, which reach config through this panel, keep pointing at the same
 * object.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.vo.ConfigServer;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;

public class ModuleConfigPanelSMTP extends ModuleConfigPanelAbstract {

    /**
     * The one config object the panel edits. Because it is final, outside settings must be copied
     * into it, and every EL binding built in initBinding always resolves to this same instance.
     */
    private final SMTPModuleConfig config = new SMTPModuleConfig(System.currentTimeMillis());
    /**
     * Holds server ids only. It is observable so that the combo box binding in initBinding can
     * follow later additions and removals.
     */
    private final List<String> smtpServerList = ObservableCollections.observableList(new ArrayList<String>());
    private JLabel bccAddressLabel;
    private JTextField bccAddressTextField;
    private JLabel ccAddressLabel;
    private JTextField ccAddressTextField;
    private JPanel jPanel1;
    private JLabel mailHtmlTextLabel;
    private JScrollPane mailHtmlTextScrollPane;
    private JTextArea mailHtmlTextTextArea;
    private JLabel mailTextLabel;
    private JScrollPane mailTextScrollPane;
    private JTextArea mailTextTextArea;
    private JLabel replyAddressLabel;
    private JTextField replyAddressTextField;
    private JComboBox<String> smtpServerComboBox;
    private JLabel smtpServerLabel;
    private JLabel subjectLabel;
    private JTextField subjectTextField;
    private JLabel toAddressLabel;
    private JTextField toAddressTextField;

    public ModuleConfigPanelSMTP() {
	// Order matters here. Widgets must exist before listeners and label fonts are set up. The
	// binding runs last so that its combo model, built from smtpServerList, replaces the
	// placeholder items that initComponents sets.
	initSmtpServerList();
	initComponents();

	customInitComponents();
	initBinding();
    }

    /**
     * Keeps the ids of servers whose type matches SMTP or O365 ignoring case, so a server typed
     * "smtp" or "o365" is listed and one typed "IMAP" is skipped.
     */
    private void initSmtpServerList() {
	for (ConfigServer s : ConfigModuleManager.getInstance().getServerList()) {
	    String serverType = s.getConfig().getServerType();
	    if (serverType.equalsIgnoreCase("SMTP") || serverType.equalsIgnoreCase("O365")) {
		smtpServerList.add(s.getServerId());
	    }
	}
    }

    private void customInitComponents() {
	initListeners();
	initLabels();
	updateTextFieldColor();
    }

    /**
     * Runs once at startup and again on every document change. Each of the three required widgets
     * gets MANDATORY_COLOR while empty and NON_MANDATORY_COLOR otherwise. The combo check goes
     * through toString, so an empty-string item counts as empty.
     */
    private void updateTextFieldColor() {
	//Mandatory Color
	if (smtpServerComboBox.getSelectedItem() == null || smtpServerComboBox.getSelectedItem().toString().isEmpty()) {
	    smtpServerComboBox.setBackground(ConfigMainFrame.MANDATORY_COLOR);
	} else {
	    smtpServerComboBox.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
	}
	if (toAddressTextField.getText() == null || toAddressTextField.getText().isEmpty()) {
	    toAddressTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
	} else {
	    toAddressTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
	}
	if (subjectTextField.getText() == null || subjectTextField.getText().isEmpty()) {
	    subjectTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
	} else {
	    subjectTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
	}
    }

    private void initLabels() {
	Font f = smtpServerLabel.getFont();
	// ORing in Font.BOLD keeps any existing style bits: an italic font (2) becomes bold italic
	// (3). All four labels derive from the server label's font.
	smtpServerLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	toAddressLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	subjectLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	mailTextLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
    }

    /**
     * One listener is shared by three documents, so a change in any one of them recolors all three
     * widgets.
     */
    private void initListeners() {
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
	((JTextField) smtpServerComboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(dl);
	toAddressTextField.getDocument().addDocumentListener(dl);
	subjectTextField.getDocument().addDocumentListener(dl);
    }

    private void initBinding() {
	BindingGroup bindingGroup = new BindingGroup();

	// Makes the combo's items follow smtpServerList.
	JComboBoxBinding jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, smtpServerList, smtpServerComboBox);
	bindingGroup.addBinding(jComboBoxBinding);
	// The EL path is resolved against this panel through getConfig(), so the selected item is
	// written to and read from config's smtpServerID in both directions.
	Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtpServerID}"), smtpServerComboBox, BeanProperty.create("selectedItem"));
	bindingGroup.addBinding(binding);
	binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_toAddress}"), toAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_ccMailAddress}"), ccAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_bccMailAddress}"), bccAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_replyMailAddress}"), replyAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_Subject}"), subjectTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_text}"), mailTextTextArea, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_HTMLText}"), mailHtmlTextTextArea, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);

	// Nothing is synchronised until this call. On bind, each auto binding first copies the config
	// values into its widget.
	bindingGroup.bind();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

	smtpServerLabel = new JLabel();
	smtpServerComboBox = new JComboBox();
	toAddressLabel = new JLabel();
	toAddressTextField = new JTextField();
	jPanel1 = new JPanel();
	ccAddressLabel = new JLabel();
	bccAddressLabel = new JLabel();
	ccAddressTextField = new JTextField();
	bccAddressTextField = new JTextField();
	replyAddressLabel = new JLabel();
	replyAddressTextField = new JTextField();
	subjectLabel = new JLabel();
	subjectTextField = new JTextField();
	mailTextLabel = new JLabel();
	mailTextScrollPane = new JScrollPane();
	mailTextTextArea = new JTextArea();
	mailHtmlTextLabel = new JLabel();
	mailHtmlTextScrollPane = new JScrollPane();
	mailHtmlTextTextArea = new JTextArea();

	ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
	smtpServerLabel.setText(bundle.getString("ModuleConfigPanelSMTP.smtpServerLabel.text")); // NOI18N

	// These placeholder items only show until initBinding installs the model bound to
	// smtpServerList.
	smtpServerComboBox.setModel(new DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

	toAddressLabel.setText(bundle.getString("ModuleConfigPanelSMTP.toAddressLabel.text")); // NOI18N

	// A two-column grid holds the cc and bcc labels in row 0 and their fields in row 1. Both
	// columns have weightx 1.0, so they split spare width equally. Insets of 3 on each inner side
	// give a 6 pixel gap between the columns.
	jPanel1.setLayout(new GridBagLayout());

	ccAddressLabel.setText(bundle.getString("ModuleConfigPanelSMTP.ccAddressLabel.text")); // NOI18N
	// gridx and gridy are left at RELATIVE for the two labels, so each is placed in the next cell
	// of row 0.
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(0, 0, 3, 3);
	jPanel1.add(ccAddressLabel, gridBagConstraints);

	bccAddressLabel.setText(bundle.getString("ModuleConfigPanelSMTP.bccAddressLabel.text")); // NOI18N
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(0, 3, 3, 0);
	jPanel1.add(bccAddressLabel, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(0, 0, 0, 3);
	jPanel1.add(ccAddressTextField, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(0, 3, 0, 0);
	jPanel1.add(bccAddressTextField, gridBagConstraints);

	replyAddressLabel.setText(bundle.getString("ModuleConfigPanelSMTP.replyAddressLabel.text")); // NOI18N

	subjectLabel.setText(bundle.getString("ModuleConfigPanelSMTP.subjectLabel.text")); // NOI18N

	mailTextLabel.setText(bundle.getString("ModuleConfigPanelSMTP.mailTextLabel.text")); // NOI18N

	mailTextTextArea.setColumns(20);
	mailTextTextArea.setRows(5);
	mailTextScrollPane.setViewportView(mailTextTextArea);

	mailHtmlTextLabel.setText(bundle.getString("ModuleConfigPanelSMTP.mailHtmlTextLabel.text")); // NOI18N

	mailHtmlTextTextArea.setColumns(20);
	mailHtmlTextTextArea.setRows(5);
	mailHtmlTextScrollPane.setViewportView(mailHtmlTextTextArea);

	// Horizontally, the server label and combo sit in one column and the reply label and field in
	// another beside it. All other rows span the full width.
	javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
	this.setLayout(layout);
	layout.setHorizontalGroup(
		layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
		.addContainerGap()
		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addComponent(mailTextScrollPane)
		.addComponent(mailHtmlTextScrollPane)
		.addComponent(toAddressTextField)
		.addComponent(subjectTextField)
		.addComponent(jPanel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		.addGroup(layout.createSequentialGroup()
		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addComponent(toAddressLabel)
		.addComponent(mailTextLabel)
		.addComponent(mailHtmlTextLabel)
		.addComponent(subjectLabel))
		.addGap(0, 0, Short.MAX_VALUE))
		.addGroup(layout.createSequentialGroup()
		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addComponent(smtpServerLabel)
		.addComponent(smtpServerComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
		.addComponent(replyAddressLabel)
		.addGap(0, 0, Short.MAX_VALUE))
		.addComponent(replyAddressTextField))))
		.addContainerGap())
		);
	// Vertically, the server and reply pairs stack at the top, followed by to, the cc and bcc
	// panel, subject, plain body and HTML body, with 12 pixel gaps between groups.
	layout.setVerticalGroup(
		layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
		.addGroup(layout.createSequentialGroup()
		.addContainerGap()
		.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
		.addGroup(layout.createSequentialGroup()
		.addComponent(smtpServerLabel)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		.addComponent(smtpServerComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
		.addGroup(layout.createSequentialGroup()
		.addComponent(replyAddressLabel)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		.addComponent(replyAddressTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
		.addGap(12, 12, 12)
		.addComponent(toAddressLabel)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		.addComponent(toAddressTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
		.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
		.addGap(12, 12, 12)
		.addComponent(subjectLabel)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		.addComponent(subjectTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
		.addGap(12, 12, 12)
		.addComponent(mailTextLabel)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		.addComponent(mailTextScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
		.addGap(12, 12, 12)
		.addComponent(mailHtmlTextLabel)
		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
		.addComponent(mailHtmlTextScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
		.addContainerGap())
		);
    }

    /**
     * Must stay a public getter: the "config" in every EL expression of initBinding is read
     * through it.
     */
    public SMTPModuleConfig getConfig() {
	return config;
    }

    @Override
    public AbstractModuleConfig getAbstractModuleConfig() {
	// Returns the live edited object, the same one getConfig returns.
	return config;
    }

    @Override
    public void setAbstractModuleConfig(AbstractModuleConfig config) {
	// Null or any other config type is ignored without error, and the panel keeps its current
	// values.
	if (config == null || !(config instanceof SMTPModuleConfig)) {
	    return;
	}
	// Copies into the existing instance so that the bindings, which resolve config through this
	// panel, still reach it.
	this.config.setValues(config);
    }

    public List<String> getSmtpServerList() {
	// Returns the live observable list, so changes made by a caller show up in the combo box
	// through the binding.
	return smtpServerList;
    }

    @Override
    public void trimmFields() {
    }

    /**
     * Reads the config, not the widgets, so it sees whatever the bindings have written back. With
     * server "s1", to "a" and subject "", the result is false. The &= chain evaluates all three
     * checks.
     */
    @Override
    public boolean validateFields() {
	boolean valid = true;
	valid &= config.getSmtpServerID() != null && !config.getSmtpServerID().isEmpty();
	valid &= config.getMail_toAddress() != null && !config.getMail_toAddress().isEmpty();
	valid &= config.getMail_Subject() != null && !config.getMail_Subject().isEmpty();
	return valid;
    }
}

/*
 * Edits one MailerConfig, the error-notification mail settings, in a Swing panel with an SMTP card
 * and an O365 card on the left and sender, recipient and subject fields on the right. The
 * constructor first builds the widgets, then adds listeners and label styling, then binds every
 * widget to a property of the shared config, so all edits land in that one object. Document
 * listeners and checkbox handlers call updateTextFieldColor, which paints each field by whether it
 * is required, empty or switched off. Two copy buttons fill the config from a configured server. A
 * test button sends a test mail from a snapshot of the config, and validateFields checks the
 * required values for the current mode.
 */
package de.bririvan.com_configurator.gui;

import static javax.swing.GroupLayout.DEFAULT_SIZE;
import static javax.swing.GroupLayout.PREFERRED_SIZE;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigServer;
import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCServerConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPServerConfig;
import de.bririvan.com_manager.util.errorhandler.Mailer;
import de.bririvan.com_manager.util.errorhandler.MailerConfig;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

/**
 * This class configure error handler of the module manager, its configuration
 * as well its notification system.
 */
public class ErrorHandlerConfigPanel extends ConfigPanelAbstract {
    
    /** Configuration for the module manager's error handler. */
    private final MailerConfig config = new MailerConfig();

    /** Is password visible? */
    private boolean pwdVisible = false;
    
    /** Is client secret visible? */
    private boolean clientSecretVisible = false;
    
    /** Creates new form ErrorHandlerConfigPanel */
    public ErrorHandlerConfigPanel() {
        // Creates and lays out every widget; it must run first, because every later step
        // dereferences these component fields and would throw NullPointerException on a field that
        // is still null.
        initComponents();
        // Runs before binding, so the document listeners are already registered when initBinding
        // pushes the config values into the text fields; that first fill recolors the fields.
        customInitComponents();
        // Bound last, once all components exist; binding earlier would hand null targets to the
        // binding library.
        initBinding();
        
    }

    /** 
     * Intialisation of listener, labels and text fields according the validation.
     */
    private void customInitComponents() {
        // Listeners are registered before the first color pass, so later text changes keep the
        // colors current.
        initListeners();
        // Bolds the labels of the required fields once; the user label is styled separately by the
        // auth checkbox handler.
        initLabels();
        // Gives the fields their first colors from the config's default state, before any values
        // are bound.
        updateTextFieldColor();
    }

    /** 
     * This method changes the background colour of a text field to visualize
     * insufficient data according the  validation.
     */
    private void updateTextFieldColor() {
        // The switches (sendMail, mode, auth) come from config, but emptiness is read from each
        // widget's text; the bindings keep the two in step. With sendMail off, every watched field
        // is grayed out whatever its content.
        if (config.isSendMail()) {
            // Mode is compared case-insensitively, so "smtp" and "SMTP" both take this branch and
            // every other value takes the O365 branch. getMode() is dereferenced directly, so a
            // null mode throws NullPointerException here.
            if (config.getMode().equalsIgnoreCase("SMTP")) {
                // Only emptiness is tested, not trimmed content: a host of " " counts as filled
                // and gets the non-mandatory color.
                if (smtpHostTextField.getText() != null && !smtpHostTextField.getText().isEmpty()) {
                    smtpHostTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
                } else {
                    smtpHostTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
                }
                // The user name is required only when SMTP authentication is on. Otherwise the
                // field shows the deactivated color even if it holds text; the password field is
                // never colored.
                if (config.isMail_smtpAuth()) {
                    if (smtpUserTextField.getText() != null && !smtpUserTextField.getText().isEmpty()) {
                        smtpUserTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
                    } else {
                        smtpUserTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
                    }
                } else {
                    // Matches the binding that disables the user field when auth is off, so a
                    // disabled field is also painted gray.
                    smtpUserTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
                }
            } else {
                // O365 branch: graph URL, client id, client secret, tenant and scope are all
                // required. The SMTP fields keep whatever color they had last.
                if (clientIdTextField.getText() != null && !clientIdTextField.getText().isEmpty()) {
                    clientIdTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
                } else {
                    clientIdTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
                }
                // A password field exposes its content as a char array, so emptiness is the array
                // length rather than String.isEmpty; an empty secret gives length 0 and the
                // mandatory color.
                if (clientSecretPasswordField.getPassword() != null && clientSecretPasswordField.getPassword().length > 0) {
                    clientSecretPasswordField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
                } else {
                    clientSecretPasswordField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
                }
                if (tenantTextField.getText() != null && !tenantTextField.getText().isEmpty()) {
                    tenantTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
                } else {
                    tenantTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
                }
                if (graphUrlTextField.getText() != null && !graphUrlTextField.getText().isEmpty()) {
                    graphUrlTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
                } else {
                    graphUrlTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
                }
                if (scopeTextField.getText() != null && !scopeTextField.getText().isEmpty()) {
                    scopeTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
                } else {
                    scopeTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
                }
            }
            // Sender address, recipient and subject are required in both modes. Sender name, cc,
            // bcc and reply address are optional and never recolored.
            if (smtpFromAddressTextField.getText() != null && !smtpFromAddressTextField.getText().isEmpty()) {
                smtpFromAddressTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
            } else {
                smtpFromAddressTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
            }
            if (toAddressTextField.getText() != null && !toAddressTextField.getText().isEmpty()) {
                toAddressTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
            } else {
                toAddressTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
            }
            if (subjectTextField.getText() != null && !subjectTextField.getText().isEmpty()) {
                subjectTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
            } else {
                subjectTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
            }
        } else {
            // All ten fields watched by the document listener get the deactivated color, including
            // the O365 fields on the hidden card.
            smtpHostTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            smtpFromAddressTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            toAddressTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            subjectTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            smtpUserTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            clientIdTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            clientSecretPasswordField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            tenantTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            scopeTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
            graphUrlTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
        }
    }

    /** 
     * Label initialisation. Marks all labels which require text-fields with
         * mandatory data. 
     */
    private void initLabels() {
        // One font is derived from the host label and applied to every label, so all these labels
        // take the host label's style plus bold. OR-ing BOLD into getStyle() keeps italic, e.g.
        // ITALIC (2) | BOLD (1) = 3.
        Font f = smtpHostLabel.getFont();
        smtpHostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        smtpPortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        smtpFromAddressLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        toAddressLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        subjectLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

        // The O365 labels are bolded unconditionally, even while SMTP mode is active, because only
        // one card is visible at a time.
        clientIdLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        clientSecretPwdLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        tenantLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        graphUrlLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        scopeLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
    }

    /** 
     * Each modified text field validate the whole data set and frequent 
     * indicates which field requires data.
     */
    private void initListeners() {
        // A single shared listener recomputes every field's color on any insert, removal or
        // attribute change, not only the edited field's, because whether one field is required
        // depends on the checkboxes and the mode.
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

        // Only the ten fields checked by updateTextFieldColor are registered. The SMTP password,
        // sender name, cc, bcc and reply fields are absent, so editing them never triggers a
        // recolor.
        smtpHostTextField.getDocument().addDocumentListener(dl);
        smtpFromAddressTextField.getDocument().addDocumentListener(dl);
        toAddressTextField.getDocument().addDocumentListener(dl);
        subjectTextField.getDocument().addDocumentListener(dl);
        smtpUserTextField.getDocument().addDocumentListener(dl);
        // The O365 fields are registered as well, so typing on the hidden-mode card also refreshes
        // the colors.
        clientIdTextField.getDocument().addDocumentListener(dl);
        // JPasswordField is a JTextComponent, so its document fires the same events as a plain
        // text field even though its text is masked.
        clientSecretPasswordField.getDocument().addDocumentListener(dl);
        tenantTextField.getDocument().addDocumentListener(dl);
        graphUrlTextField.getDocument().addDocumentListener(dl);
        scopeTextField.getDocument().addDocumentListener(dl);
    }

        
    /**
     * Bind gui (s. {@link #initComponents()} to data model.
     */private void initBinding() {
	// Each binding below reads from this panel through an EL path starting at "config"; since
	// config is final, every path resolves to the same MailerConfig instance for the panel's whole
	// life.
	BindingGroup bindingGroup=new BindingGroup();
	// Value bindings are READ_WRITE, so a toggled checkbox writes straight back into the config
	// property named in the EL path.
	Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_tlsRequired}"), smtpTlsRequiredCheckBox, BeanProperty.create("selected"));
	bindingGroup.addBinding(binding);
	// Most widgets are paired with a second binding whose source is the sendMail flag and whose
	// target is "enabled", so unchecking send mail disables the whole SMTP block at once.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpTlsRequiredCheckBox, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_tlsEnabled}"), smtpTlsEnabledCheckBox, BeanProperty.create("selected"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpTlsEnabledCheckBox, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding= Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_ssl}"), smtpSslCheckBox, BeanProperty.create("selected"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpSslCheckBox, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpPort}"), smtpPortSpinner, BeanProperty.create("value"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpPortSpinner, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpPortLabel , BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// The password field is bound through its "text" property, so the config holds the password as
	// a String.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpPassword}"), smtpPwdPasswordField , BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	// The enabled state combines two flags. With sendMail true but auth false, the password field,
	// its label and the reveal button are all disabled; all three need both flags true.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpAuth && config.sendMail}"), smtpPwdPasswordField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpAuth && config.sendMail}"), smtpPwdLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpAuth && config.sendMail}"), showPasswordButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpUser}"), smtpUserTextField , BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpAuth && config.sendMail}"), smtpUserTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpAuth && config.sendMail}"), smtpUserLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpAuth}"), smtpAuthCheckBox, BeanProperty.create("selected"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpAuthCheckBox, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_smtpHost}"), smtpHostTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpHostTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpHostLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// The send-mail checkbox gets only a "selected" binding and no "enabled" binding, so it stays
	// usable and can switch the rest of the panel back on.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), sendErrorMailCheckBox, BeanProperty.create("selected"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.attachFiles}"), attachFilesCheckBox, BeanProperty.create("selected"));
	bindingGroup.addBinding(binding);
	// The attachment size spinner's value goes into maxAttachmentSizeInMB; the spinner model
	// limits it to 1..99.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.maxAttachmentSizeInMB}"), maxAttachmentSizeSpinner, BeanProperty.create("value"));
	bindingGroup.addBinding(binding);
	// The source here is the attach checkbox, not the config. The spinner and its label follow
	// that checkbox only, even when sendMail is off, and the attach checkbox itself has no enabled
	// binding.
	binding= Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, attachFilesCheckBox, ELProperty.create("${selected}"), maxAttachmentSizeSpinner, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, attachFilesCheckBox, ELProperty.create("${selected}"), maxAttachmentSizeLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_fromName}"), smtpFromNameTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpFromNameTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpFromNameLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mail_fromAddress}"), smtpFromAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpFromAddressTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), smtpFromAddressLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), toAddressLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.toAddress}"), toAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), toAddressTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), ccAddressLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.ccMailAddress}"), ccAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), ccAddressTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), bccAddressLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.bccMailAddress}"), bccAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), bccAddressTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), replyAddressLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.replyMailAddress}"), replyAddressTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), replyAddressTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), subjectLabel, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mailSubject}"), subjectTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding =Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), subjectTextField, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// The test button is usable only while sending mail is on, which keeps the test flow from
	// starting with notifications disabled.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.sendMail}"), testButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// The O365 fields get value bindings only and no "enabled" binding, so they remain editable
	// while sendMail is off even though updateTextFieldColor paints them deactivated.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.graphUrl}"), graphUrlTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.scope}"), scopeTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.clientId}"), clientIdTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.tenantId}"), tenantTextField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	// The client secret is bound through the password field's "text" property, the same way as the
	// SMTP password.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.clientSecret}"), clientSecretPasswordField, BeanProperty.create("text"));
	bindingGroup.addBinding(binding);
	// The mode is bound to the combo's selected item, so loading a config with mode "O365" selects
	// that entry. The combo's action listener then switches the left card.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.mode}"), jComboBoxMode, BeanProperty.create("selectedItem"));
	bindingGroup.addBinding(binding);
	// bind() performs the initial sync from config to widgets; before this call no widget reflects
	// the config.
	bindingGroup.bind();
    }
    
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		// Builds the whole form: mode bar in the north, SMTP/O365 cards in the west, a vertical
		// separator in the center and the sender/recipient block in the east.
		jPanelTop = new JPanel();
		jLabel1 = new JLabel();
		jComboBoxMode = new JComboBox<>();
		sendErrorMailCheckBox = new JCheckBox();
		jSeparator2 = new JSeparator();
		leftPanel = new JPanel();
		jPanelSmtp = new JPanel();
		smtpTlsRequiredCheckBox = new JCheckBox();
		smtpTlsEnabledCheckBox = new JCheckBox();
		smtpSslCheckBox = new JCheckBox();
		smtpPortSpinner = new JSpinner();
		smtpPortLabel = new JLabel();
		smtpPwdPasswordField = new JPasswordField();
		smtpPwdLabel = new JLabel();
		showPasswordButton = new JButton();
		smtpUserTextField = new JTextField();
		smtpUserLabel = new JLabel();
		smtpAuthCheckBox = new JCheckBox();
		smtpHostTextField = new JTextField();
		smtpHostLabel = new JLabel();
		copyFromButton = new JButton();
		attachFilesCheckBox = new JCheckBox();
		maxAttachmentSizeSpinner = new JSpinner();
		maxAttachmentSizeLabel = new JLabel();
		jPanelO365 = new JPanel();
		clientSecretPasswordField = new JPasswordField();
		clientSecretPwdLabel = new JLabel();
		showClientSecretButton = new JButton();
		clientIdTextField = new JTextField();
		clientIdLabel = new JLabel();
		graphUrlTextField = new JTextField();
		graphUrlLabel = new JLabel();
		o365CopyFromButton = new JButton();
		tenantLabel = new JLabel();
		tenantTextField = new JTextField();
		scopeLabel = new JLabel();
		scopeTextField = new JTextField();
		centerPanel = new JPanel();
		jSeparator1 = new JSeparator();
		rightPanel = new JPanel();
		smtpFromNameTextField = new JTextField();
		smtpFromNameLabel = new JLabel();
		smtpFromAddressTextField = new JTextField();
		smtpFromAddressLabel = new JLabel();
		toAddressLabel = new JLabel();
		toAddressTextField = new JTextField();
		ccAddressLabel = new JLabel();
		ccAddressTextField = new JTextField();
		bccAddressLabel = new JLabel();
		bccAddressTextField = new JTextField();
		replyAddressLabel = new JLabel();
		replyAddressTextField = new JTextField();
		subjectLabel = new JLabel();
		subjectTextField = new JTextField();
		testButton = new JButton();

		// BorderLayout holds the four regions; the east and west panels keep their preferred
		// widths and the separator panel in the center takes the remaining space.
		setLayout(new BorderLayout());

		jLabel1.setText("Mode:");

		// These two strings are the only choices; the rest of the panel compares the selected mode
		// to "SMTP" case-insensitively and treats anything else as O365.
		jComboBoxMode.setModel(new DefaultComboBoxModel<>(new String[] {
				"SMTP", "O365" }));
		// Each selection change lands in jComboBoxModeActionPerformed, which flips the visible
		// card.
		jComboBoxMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				jComboBoxModeActionPerformed(evt);
			}
		});

		// Most texts come from this bundle; ResourceBundle.getBundle and getString throw
		// MissingResourceException if the bundle or a key is absent, which would abort
		// construction.
		ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
		sendErrorMailCheckBox.setText(bundle.getString("ErrorHandlerConfigPanel.sendErrorMailCheckBox.text")); // NOI18N
		sendErrorMailCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				sendErrorMailCheckBoxActionPerformed(evt);
			}
		});

		// The top bar puts the send checkbox, the mode label and the combo on one baseline, with a
		// stretchable trailing gap of at least 460 pixels and the horizontal separator below.
		GroupLayout jPanelTopLayout = new GroupLayout(jPanelTop);
		jPanelTop.setLayout(jPanelTopLayout);
		jPanelTopLayout
				.setHorizontalGroup(jPanelTopLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanelTopLayout.createSequentialGroup()
										.addContainerGap()
										.addComponent(sendErrorMailCheckBox)
										.addGap(18, 18, 18)
										.addComponent(jLabel1)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(jComboBoxMode,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addContainerGap(460, Short.MAX_VALUE))
						.addComponent(jSeparator2));
		jPanelTopLayout
				.setVerticalGroup(jPanelTopLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanelTopLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanelTopLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																sendErrorMailCheckBox)
														.addComponent(jLabel1)
														.addComponent(
																jComboBoxMode,
																PREFERRED_SIZE,
																DEFAULT_SIZE,
																PREFERRED_SIZE))
										.addPreferredGap(
												ComponentPlacement.RELATED,
												DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(jSeparator2,
												PREFERRED_SIZE,
												10, PREFERRED_SIZE)));

		// The top bar sits in the north region of the panel.
		add(jPanelTop, BorderLayout.NORTH);

		// CardLayout shows the first card added, so the SMTP card is visible until a mode change
		// switches it.
		leftPanel.setLayout(new CardLayout());

		smtpTlsRequiredCheckBox
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpTlsRequiredCheckBox.text")); // NOI18N

		smtpTlsEnabledCheckBox
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpTlsEnabledCheckBox.text")); // NOI18N

		smtpSslCheckBox
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpSslCheckBox.text")); // NOI18N

		// The port spinner starts at 25 and allows 1 to 65535 in steps of 1.
		smtpPortSpinner.setModel(new SpinnerNumberModel(25, 1, 65535, 1));
		// The "#####" pattern has no grouping character, so port 8080 shows as "8080" rather than
		// "8,080".
		smtpPortSpinner.setEditor(new JSpinner.NumberEditor(smtpPortSpinner,
				"#####"));

		smtpPortLabel
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpPortLabel.text")); // NOI18N

		smtpPwdLabel
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpPwdLabel.text")); // NOI18N

		// The icon is loaded from the classpath; getResource returns null if the image is missing,
		// and ImageIcon then fails during construction.
		showPasswordButton
				.setIcon(new ImageIcon(getClass().getResource(
						"/de/bririvan/com_configurator/res/visibility_on.png")));
		showPasswordButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showPasswordButtonActionPerformed(evt);
			}
		});

		smtpUserLabel
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpUserLabel.text")); // NOI18N

		smtpAuthCheckBox
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpAuthCheckBox.text")); // NOI18N
		smtpAuthCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				smtpAuthCheckBoxActionPerformed(evt);
			}
		});

		smtpHostLabel
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpHostLabel.text")); // NOI18N

		copyFromButton
				.setText(bundle.getString("ErrorHandlerConfigPanel.copyFromButtonLabel.text")); // NOI18N
		copyFromButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				copyFromButtonActionPerformed(evt);
			}
		});

		attachFilesCheckBox
				.setText(bundle.getString("ErrorHandlerConfigPanel.attachFilesCheckBox.text")); // NOI18N

		// The attachment size spinner allows 1 to 99 in steps of 1, starting at 1.
		maxAttachmentSizeSpinner.setModel(new SpinnerNumberModel(1, 1, 99, 1));

		maxAttachmentSizeLabel
				.setText(bundle.getString("ErrorHandlerConfigPanel.maxAttachmentSizeLabel.text")); // NOI18N

		GroupLayout jPanelSmtpLayout = new GroupLayout(jPanelSmtp);
		jPanelSmtp.setLayout(jPanelSmtpLayout);
		jPanelSmtpLayout
				.setHorizontalGroup(jPanelSmtpLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanelSmtpLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanelSmtpLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanelSmtpLayout
																		.createSequentialGroup()
																		.addGroup(
																				jPanelSmtpLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								smtpHostLabel)
																						.addComponent(
																								smtpAuthCheckBox)
																						.addComponent(
																								smtpHostTextField,
																								PREFERRED_SIZE,
																								317,
																								PREFERRED_SIZE))
																		.addContainerGap(
																				DEFAULT_SIZE,
																				Short.MAX_VALUE))
														.addGroup(
																jPanelSmtpLayout
																		.createSequentialGroup()
																		.addGap(21,
																				21,
																				21)
																		.addGroup(
																				jPanelSmtpLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								smtpUserTextField,
																								PREFERRED_SIZE,
																								296,
																								PREFERRED_SIZE)
																						.addComponent(
																								smtpUserLabel)
																						.addComponent(
																								smtpPwdLabel)
																						.addGroup(
																								jPanelSmtpLayout
																										.createSequentialGroup()
																										.addComponent(
																												smtpPwdPasswordField,
																												PREFERRED_SIZE,
																												296,
																												PREFERRED_SIZE)
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addComponent(
																												showPasswordButton)))
																		.addContainerGap(
																				DEFAULT_SIZE,
																				Short.MAX_VALUE))
														.addGroup(
																jPanelSmtpLayout
																		.createSequentialGroup()
																		.addGroup(
																				jPanelSmtpLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								smtpPortLabel)
																						.addComponent(
																								smtpPortSpinner,
																								PREFERRED_SIZE,
																								DEFAULT_SIZE,
																								PREFERRED_SIZE)
																						.addComponent(
																								smtpSslCheckBox)
																						.addGroup(
																								jPanelSmtpLayout
																										.createSequentialGroup()
																										.addComponent(
																												smtpTlsEnabledCheckBox)
																										.addGap(18,
																												18,
																												18)
																										.addComponent(
																												smtpTlsRequiredCheckBox))
																						.addGroup(
																								jPanelSmtpLayout
																										.createSequentialGroup()
																										.addComponent(
																												attachFilesCheckBox)
																										.addPreferredGap(
																												ComponentPlacement.UNRELATED)
																										.addComponent(
																												maxAttachmentSizeSpinner,
																												PREFERRED_SIZE,
																												DEFAULT_SIZE,
																												PREFERRED_SIZE)
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addComponent(
																												maxAttachmentSizeLabel))
																						.addComponent(
																								copyFromButton))
																		.addGap(
																				0,
																				0,
																				Short.MAX_VALUE)))));
		jPanelSmtpLayout
				.setVerticalGroup(jPanelSmtpLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanelSmtpLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(smtpHostLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(smtpHostTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												jPanelSmtpLayout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addGroup(
																jPanelSmtpLayout
																		.createSequentialGroup()
																		.addComponent(
																				smtpAuthCheckBox)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				smtpUserLabel)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				smtpUserTextField,
																				PREFERRED_SIZE,
																				DEFAULT_SIZE,
																				PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				smtpPwdLabel)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				smtpPwdPasswordField,
																				PREFERRED_SIZE,
																				DEFAULT_SIZE,
																				PREFERRED_SIZE))
														.addComponent(
																showPasswordButton,
																PREFERRED_SIZE,
																22,
																PREFERRED_SIZE))
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addComponent(smtpPortLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(smtpPortSpinner,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addComponent(smtpSslCheckBox)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												jPanelSmtpLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																smtpTlsEnabledCheckBox)
														.addComponent(
																smtpTlsRequiredCheckBox))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												jPanelSmtpLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																attachFilesCheckBox)
														.addComponent(
																maxAttachmentSizeSpinner,
																PREFERRED_SIZE,
																DEFAULT_SIZE,
																PREFERRED_SIZE)
														.addComponent(
																maxAttachmentSizeLabel))
										.addPreferredGap(
												ComponentPlacement.RELATED,
												79, Short.MAX_VALUE)
										.addComponent(copyFromButton)
										.addContainerGap()));

		// The card name given here is the key the mode handler passes to CardLayout.show to bring
		// this card forward.
		leftPanel.add(jPanelSmtp, "smtp");

		clientSecretPwdLabel.setText("Client-Secret");

		showClientSecretButton
				.setIcon(new ImageIcon(getClass().getResource(
						"/de/bririvan/com_configurator/res/visibility_on.png")));
		showClientSecretButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showClientSecretButtonActionPerformed(evt);
			}
		});

		clientIdLabel.setText("Client-ID");

		graphUrlLabel.setText("Graph URL");

		o365CopyFromButton
				.setText(bundle.getString("ErrorHandlerConfigPanel.copyFromButtonLabel.text")); // NOI18N
		o365CopyFromButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				o365CopyFromButtonActionPerformed(evt);
			}
		});

		tenantLabel.setText("Tenant-ID");

		scopeLabel.setText("Scope");

		GroupLayout jPanelO365Layout = new GroupLayout(jPanelO365);
		jPanelO365.setLayout(jPanelO365Layout);
		jPanelO365Layout
				.setHorizontalGroup(jPanelO365Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanelO365Layout.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanelO365Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanelO365Layout
																		.createSequentialGroup()
																		.addComponent(
																				scopeLabel)
																		.addGap(299,
																				299,
																				299))
														.addGroup(
																jPanelO365Layout
																		.createSequentialGroup()
																		.addGroup(
																				jPanelO365Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addGroup(
																								jPanelO365Layout
																										.createSequentialGroup()
																										.addGroup(
																												jPanelO365Layout
																														.createParallelGroup(
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																graphUrlLabel)
																														.addComponent(
																																clientIdLabel)
																														.addComponent(
																																clientSecretPwdLabel)
																														.addComponent(
																																tenantLabel))
																										.addGap(0,
																												0,
																												Short.MAX_VALUE))
																						.addGroup(
																								GroupLayout.Alignment.TRAILING,
																								jPanelO365Layout
																										.createSequentialGroup()
																										.addGroup(
																												jPanelO365Layout
																														.createParallelGroup(
																																GroupLayout.Alignment.TRAILING)
																														.addComponent(
																																scopeTextField,
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																tenantTextField,
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																graphUrlTextField,
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																clientIdTextField,
																																GroupLayout.Alignment.LEADING)
																														.addComponent(
																																clientSecretPasswordField))
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addComponent(
																												showClientSecretButton)))
																		.addContainerGap())
														.addGroup(
																jPanelO365Layout
																		.createSequentialGroup()
																		.addComponent(
																				o365CopyFromButton)
																		.addGap(0,
																				135,
																				Short.MAX_VALUE)))));
		jPanelO365Layout
				.setVerticalGroup(jPanelO365Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanelO365Layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(graphUrlLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(graphUrlTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addGap(18, 18, 18)
										.addComponent(clientIdLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(clientIdTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addGap(18, 18, 18)
										.addComponent(clientSecretPwdLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												jPanelO365Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																clientSecretPasswordField,
																PREFERRED_SIZE,
																DEFAULT_SIZE,
																PREFERRED_SIZE)
														.addComponent(
																showClientSecretButton,
																PREFERRED_SIZE,
																22,
																PREFERRED_SIZE))
										.addGap(18, 18, 18)
										.addComponent(tenantLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(tenantTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addGap(18, 18, 18)
										.addComponent(scopeLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(scopeTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addPreferredGap(
												ComponentPlacement.RELATED,
												DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(o365CopyFromButton)
										.addContainerGap()));

		// Second card in the left panel, holding the O365 credentials and the graph settings.
		leftPanel.add(jPanelO365, "oo365");

		add(leftPanel, BorderLayout.WEST);

		// The vertical separator is the only content of the center panel and stretches with it.
		jSeparator1.setOrientation(SwingConstants.VERTICAL);

		GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
		centerPanel.setLayout(centerPanelLayout);
		centerPanelLayout.setHorizontalGroup(centerPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jSeparator1, DEFAULT_SIZE, 10, Short.MAX_VALUE));
		centerPanelLayout.setVerticalGroup(centerPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jSeparator1, DEFAULT_SIZE, 444, Short.MAX_VALUE));

		// Center region, between the credential cards and the address panel.
		add(centerPanel, BorderLayout.CENTER);

		smtpFromNameLabel
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpFromNameLabel.text")); // NOI18N

		smtpFromAddressLabel
				.setText(bundle.getString("ServerConfigPanelSMTP.smtpFromAddressLabel.text")); // NOI18N

		toAddressLabel
				.setText(bundle.getString("SMTPModuleConfig.details.toAddress.text")); // NOI18N

		ccAddressLabel
				.setText(bundle.getString("ModuleConfigPanelSMTP.ccAddressLabel.text")); // NOI18N

		bccAddressLabel
				.setText(bundle.getString("ModuleConfigPanelSMTP.bccAddressLabel.text")); // NOI18N

		replyAddressLabel
				.setText(bundle.getString("ModuleConfigPanelSMTP.replyAddressLabel.text")); // NOI18N

		subjectLabel
				.setText(bundle.getString("ModuleConfigPanelSMTP.subjectLabel.text")); // NOI18N

		testButton
				.setText(bundle.getString("ServerConfigPanelSMTP.testButton.text")); // NOI18N
		testButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				testButtonActionPerformed(evt);
			}
		});

		GroupLayout rightPanelLayout = new GroupLayout(rightPanel);
		rightPanel.setLayout(rightPanelLayout);
		rightPanelLayout
				.setHorizontalGroup(rightPanelLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								rightPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												rightPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																toAddressTextField)
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																rightPanelLayout
																		.createSequentialGroup()
																		.addGap(0,
																				0,
																				Short.MAX_VALUE)
																		.addComponent(
																				testButton,
																				PREFERRED_SIZE,
																				100,
																				PREFERRED_SIZE))
														.addComponent(
																ccAddressTextField)
														.addComponent(
																bccAddressTextField)
														.addComponent(
																replyAddressTextField)
														.addComponent(
																subjectTextField)
														.addGroup(
																rightPanelLayout
																		.createSequentialGroup()
																		.addGroup(
																				rightPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								toAddressLabel)
																						.addComponent(
																								ccAddressLabel)
																						.addComponent(
																								bccAddressLabel)
																						.addComponent(
																								replyAddressLabel)
																						.addComponent(
																								subjectLabel))
																		.addGap(0,
																				0,
																				Short.MAX_VALUE))
														.addComponent(
																smtpFromNameTextField)
														.addComponent(
																smtpFromAddressTextField)
														.addGroup(
																rightPanelLayout
																		.createSequentialGroup()
																		.addGroup(
																				rightPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								smtpFromNameLabel)
																						.addComponent(
																								smtpFromAddressLabel))
																		.addGap(255,
																				255,
																				255)))
										.addContainerGap()));
		rightPanelLayout
				.setVerticalGroup(rightPanelLayout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(
								rightPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(smtpFromNameLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(
												smtpFromNameTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE).addGap(12, 12, 12)
										.addComponent(smtpFromAddressLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(
												smtpFromAddressTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE).addGap(12, 12, 12)
										.addComponent(toAddressLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(toAddressTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE).addGap(12, 12, 12)
										.addComponent(ccAddressLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(ccAddressTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE).addGap(12, 12, 12)
										.addComponent(bccAddressLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(bccAddressTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE).addGap(12, 12, 12)
										.addComponent(replyAddressLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(
												replyAddressTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE).addGap(12, 12, 12)
										.addComponent(subjectLabel)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(subjectTextField,
												PREFERRED_SIZE,
												DEFAULT_SIZE,
												PREFERRED_SIZE)
										.addPreferredGap(
												ComponentPlacement.RELATED,
												DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(testButton)
										.addContainerGap()));

		// The sender, recipient, subject and test button block sits in the east region for both
		// modes.
		add(rightPanel, BorderLayout.EAST);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Reveal and hide toggle on pwdVisible. Only revealing needs admin rights; hiding is always
	 * allowed.
	 */
	private void showPasswordButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_showPasswordButtonActionPerformed
		// When pwdVisible is false the click is a reveal request, so admin rights are checked
		// first.
		if (!pwdVisible) {
			// check for admin rights
			AdminManager.getInstance().requestAdminRights(this);
			// requestAdminRights is called first and the rights are then queried; if they are
			// still missing, the method returns and the password stays masked.
			if (!AdminManager.getInstance().isAdminRights()) {
				return;
			}

			// An echo char of 0 makes JPasswordField show the plain text, and the client property
			// allows cut and copy while the text is visible.
			smtpPwdPasswordField.setEchoChar((char) 0);
			// JPasswordField blocks cut and copy by default; this flag lifts that block only while
			// the text is revealed.
			smtpPwdPasswordField.putClientProperty("JPasswordField.cutCopyAllowed",
					true);
			pwdVisible = true;
			showPasswordButton.setIcon(new ImageIcon(getClass().getResource(
					"/de/bririvan/com_configurator/res/visibility_off.png")));

		} else {
			// Hiding restores a bullet echo char and blocks cut and copy again, then swaps the
			// icon back to the "show" image.
			smtpPwdPasswordField.setEchoChar('\u2022');
			smtpPwdPasswordField.putClientProperty("JPasswordField.cutCopyAllowed",
					false);
			pwdVisible = false;
			showPasswordButton.setIcon(new ImageIcon(getClass().getResource(
					"/de/bririvan/com_configurator/res/visibility_on.png")));
		}
	}// GEN-LAST:event_showPasswordButtonActionPerformed

	/**
	 * Runs a config check, then sends a test mail inside a progress bar. Errors raised inside the
	 * task are shown over the progress bar; the outer catch covers failures before or while
	 * starting it.
	 */
	private void testButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_testButtonActionPerformed
		try {
         // If validateConfig reports false, no progress bar opens and no mail is attempted.
         if (!validateConfig()){
            return;
         }
         
			// parentDialog owns the progress bar, so the dialogs shown inside the task can use the
			// bar as their parent.
			final ProgressBar progressBar = ProgressBar.createInstance(parentDialog);
			// The lambda does the send, reports success in an information dialog, and catches any
			// Throwable itself, so a failed send shows an exception dialog instead of escaping the
			// task.
			progressBar.showBar(() -> {
				try {
					Properties mailProperties = new Properties();
					// The current config is written into a fresh Properties object, so the test
					// uses exactly what is on screen, including unsaved edits.
					config.saveToProperties(mailProperties);
					// Mailer builds and sends the test mail from those properties alone; this
					// panel passes nothing else.
					Mailer.sendTestMail(mailProperties);
					JOptionPane
							.showMessageDialog(
									progressBar,
									BundleUtilComConfig
									.getString("ServerConfigPanelSMTP.success.msg"), //$NON-NLS-1$
									BundleUtilComConfig
									.getString("ServerConfigPanelSMTP.success.title"), //$NON-NLS-1$
									JOptionPane.INFORMATION_MESSAGE);
				} catch (Throwable t1) {
					// The same failure text is used inside the task and in the outer catch, with
					// the caught Throwable attached for detail.
					BundleUtil
							.showExceptionDialog(
									progressBar,
									BundleUtilComConfig
											.getString("ErrorHandlerConfigPanel.failedToSendMail.msg"), t1); //$NON-NLS-1$
					return;
				}
			});

		} catch (Throwable t) {
			// Reached only for failures outside the task, such as creating the progress bar or a
			// throwing validateConfig.
			final String errorText = BundleUtilComConfig
					.getString("ErrorHandlerConfigPanel.failedToSendMail.msg"); //$NON-NLS-1$
			BundleUtil.showExceptionDialog(this, errorText, t);
		}

	}// GEN-LAST:event_testButtonActionPerformed

	/**
	 * The binding has already carried the checkbox state into config.sendMail; this handler only
	 * refreshes the field colors for the new state.
	 */
	private void sendErrorMailCheckBoxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_sendErrorMailCheckBoxActionPerformed
		updateTextFieldColor();
	}// GEN-LAST:event_sendErrorMailCheckBoxActionPerformed

	/**
	 * Recolors the fields for the new auth state and makes the user label bold only while auth is
	 * on, matching the rule that the user name is required only with auth.
	 */
	private void smtpAuthCheckBoxActionPerformed(ActionEvent evt) {// GEN-FIRST:event_smtpAuthCheckBoxActionPerformed
		updateTextFieldColor();
		// The font is read from the user label itself, so toggling changes only the bold bit and
		// keeps the label's other style bits.
		Font f = smtpUserLabel.getFont();
		if (config.isMail_smtpAuth()) {
			smtpUserLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		} else {
			// Clearing with & ~BOLD removes only bold, e.g. BOLD|ITALIC (3) & ~1 gives ITALIC (2).
			smtpUserLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
		}
	}// GEN-LAST:event_smtpAuthCheckBoxActionPerformed

	/**
	 * Lets the user copy connection and sender settings from a configured SMTP server. Steps:
	 * gather eligible ids, warn if none, let the user pick one, confirm the overwrite, then copy
	 * into config, from where the bindings update the fields.
	 */
	private void copyFromButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_copyFromButtonActionPerformed
		List<ConfigServer> configServerList = ConfigModuleManager.getInstance()
				.getServerList();
		List<String> serverIDs = new ArrayList<String>();
		// Only entries with a non-empty id and an SMTPServerConfig are offered; null entries,
		// id-less entries and other server types are skipped.
		for (ConfigServer c : configServerList) {
			if (c != null && c.getServerId() != null && !c.getServerId().isEmpty()
					&& c.getConfig() != null
					&& c.getConfig() instanceof SMTPServerConfig) {
				serverIDs.add(c.getServerId());
			}
		}

		// With no eligible server, the user gets a warning and nothing changes; this also keeps
		// serverIDs.get(0) below from failing on an empty list.
		if (serverIDs.isEmpty()) {
			JOptionPane
					.showMessageDialog(
							this,
							ConfigMainFrame
									.getI18n("ErrorHandlerConfigPanel.ouput.noServersConfigured.msg"),
							ConfigMainFrame
									.getI18n("ErrorHandlerConfigPanel.ouput.noServersConfigured.title"),
							JOptionPane.WARNING_MESSAGE);
				return;
		}
		
		// The first id is preselected. showInputDialog returns null when the user cancels, which
		// the next check turns into a no-op.
		String serverID = (String) JOptionPane.showInputDialog(this,
				ConfigMainFrame.getI18n("ErrorHandlerConfigPanel.input.serverid.msg"),
				ConfigMainFrame
						.getI18n("ErrorHandlerConfigPanel.input.serverid.title"),
				JOptionPane.QUESTION_MESSAGE, null, serverIDs.toArray(),
				serverIDs.get(0));

		// A cancelled or empty choice leaves the config untouched.
		if (serverID == null || serverID.isEmpty()) {
			return;
		}

		// Any answer other than YES, including closing the dialog, aborts before anything is
		// overwritten.
		if (JOptionPane.showConfirmDialog(this,
				ConfigMainFrame.getI18n("ErrorHandlerConfigPanel.warn.overwrite.msg"),
				ConfigMainFrame
						.getI18n("ErrorHandlerConfigPanel.warn.overwrite.title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}

		// The list is searched again because the dialog returns only the chosen id string.
		SMTPServerConfig smtpConfig = null;
		// Ids match case-insensitively and the loop does not stop at a hit, so if "Mail1" and
		// "mail1" both hold SMTP configs, the later one wins.
		for (ConfigServer c : configServerList) {
			if (c != null && c.getServerId() != null
					&& c.getServerId().equalsIgnoreCase(serverID)) {
				AbstractServerConfig asc = c.getConfig();
				if (asc != null && asc instanceof SMTPServerConfig) {
					smtpConfig = (SMTPServerConfig) c.getConfig();
				}
			}
		}

		// Null when no SMTP entry matches the id, for example if the server list changed while the
		// dialogs were open; then nothing is copied.
		if (smtpConfig == null) {
			return;
		}

		// Copies authentication, host, password, port, user, SSL/TLS flags and sender into config,
		// and the bindings carry them to the widgets. Recipients, subject, attachments and mode
		// are left as they were.
		config.setMail_smtpAuth(smtpConfig.isSmtp_smtpAuth());
		config.setMail_smtpHost(smtpConfig.getSmtp_smtpHost());
		config.setMail_smtpPassword(smtpConfig.getSmtp_smtpPassword());
		config.setMail_smtpPort(smtpConfig.getSmtp_smtpPort());
		config.setMail_smtpUser(smtpConfig.getSmtp_smtpUser());
		config.setMail_ssl(smtpConfig.isSmtp_ssl());
		config.setMail_tlsEnabled(smtpConfig.isSmtp_tlsEnabled());
		config.setMail_tlsRequired(smtpConfig.isSmtp_tlsRequired());
		config.setMail_fromAddress(smtpConfig.getSmtp_fromAddress());
		config.setMail_fromName(smtpConfig.getSmtp_fromName());
	}// GEN-LAST:event_copyFromButtonActionPerformed

    /**
     * Same toggle as for the SMTP password, but for the client secret and driven by
     * clientSecretVisible: revealing needs admin rights, hiding does not.
     */
    private void showClientSecretButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showClientSecretButtonActionPerformed
        if (!clientSecretVisible) {
			// check for admin rights
			AdminManager.getInstance().requestAdminRights(this);
			if (!AdminManager.getInstance().isAdminRights()) {
				return;
			}

			// Echo char 0 shows the secret in clear text; the client property allows cut and copy
			// only while it is shown.
			clientSecretPasswordField.setEchoChar((char) 0);
			clientSecretPasswordField.putClientProperty("JPasswordField.cutCopyAllowed",
					true);
			clientSecretVisible = true;
			showClientSecretButton.setIcon(new ImageIcon(getClass().getResource(
					"/de/bririvan/com_configurator/res/visibility_off.png")));

		} else {
			clientSecretPasswordField.setEchoChar('\u2022');
			clientSecretPasswordField.putClientProperty("JPasswordField.cutCopyAllowed",
					false);
			clientSecretVisible = false;
			showClientSecretButton.setIcon(new ImageIcon(getClass().getResource(
					"/de/bririvan/com_configurator/res/visibility_on.png")));
		}
    }//GEN-LAST:event_showClientSecretButtonActionPerformed

    /**
     * Same flow as the SMTP copy button, but it offers only servers holding an O365CCServerConfig
     * and copies the graph and credential settings.
     */
    private void o365CopyFromButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_o365CopyFromButtonActionPerformed
        List<ConfigServer> configServerList = ConfigModuleManager.getInstance()
				.getServerList();
		List<String> serverIDs = new ArrayList<String>();
		// Servers with a null or empty id or another config type are not offered.
		for (ConfigServer c : configServerList) {
			if (c != null && c.getServerId() != null && !c.getServerId().isEmpty()
					&& c.getConfig() != null
					&& c.getConfig() instanceof O365CCServerConfig) {
				serverIDs.add(c.getServerId());
			}
		}

		if (serverIDs.isEmpty()) {
			JOptionPane
					.showMessageDialog(
							this,
							ConfigMainFrame
									.getI18n("ErrorHandlerConfigPanel.ouput.noServersConfigured.msg"),
							ConfigMainFrame
									.getI18n("ErrorHandlerConfigPanel.ouput.noServersConfigured.title"),
							JOptionPane.WARNING_MESSAGE);
				return;
		}
		
		String serverID = (String) JOptionPane.showInputDialog(this,
				ConfigMainFrame.getI18n("ErrorHandlerConfigPanel.input.serverid.msg"),
				ConfigMainFrame
						.getI18n("ErrorHandlerConfigPanel.input.serverid.title"),
				JOptionPane.QUESTION_MESSAGE, null, serverIDs.toArray(),
				serverIDs.get(0));

		if (serverID == null || serverID.isEmpty()) {
			return;
		}

		if (JOptionPane.showConfirmDialog(this,
				ConfigMainFrame.getI18n("ErrorHandlerConfigPanel.warn.overwrite.msg"),
				ConfigMainFrame
						.getI18n("ErrorHandlerConfigPanel.warn.overwrite.title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}

		// Found by a second, case-insensitive search; the last matching O365 entry wins and a null
		// result aborts without changes.
		O365CCServerConfig o365Config = null;
		for (ConfigServer c : configServerList) {
			if (c != null && c.getServerId() != null
					&& c.getServerId().equalsIgnoreCase(serverID)) {
				AbstractServerConfig asc = c.getConfig();
				if (asc != null && asc instanceof O365CCServerConfig) {
					o365Config = (O365CCServerConfig) c.getConfig();
				}
			}
		}

		if (o365Config == null) {
			return;
		}

		// Graph URL, client id, client secret, tenant id and scope are copied along with sender
		// values; recipients, subject and mode stay unchanged.
		config.setGraphUrl(o365Config.getGraphUrl());
		config.setClientId(o365Config.getClientId());
		config.setClientSecret(o365Config.getClientSecret());
		config.setTenantId(o365Config.getTenantId());
		config.setScope(o365Config.getScope());
		config.setMail_fromAddress(o365Config.getFromAddress());
		config.setMail_fromName(o365Config.getFromAddress());
    }//GEN-LAST:event_o365CopyFromButtonActionPerformed

    /**
     * Switches the left card to match the chosen mode. A null selection or anything other than
     * "SMTP" (case-insensitive) selects the O365 side.
     */
    private void jComboBoxModeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxModeActionPerformed
        // toString on the selected item allows the case-insensitive compare, and the null check
        // guards an empty selection.
        if (jComboBoxMode.getSelectedItem() != null && jComboBoxMode.getSelectedItem().toString().equalsIgnoreCase("SMTP")){
            ((CardLayout) leftPanel.getLayout()).show(leftPanel, "smtp");
            // Besides asking CardLayout for the card, both panels' visibility is set directly, so
            // exactly one of the two cards is visible after each switch.
            jPanelSmtp.setVisible(true);
            jPanelO365.setVisible(false);
        } else {
            ((CardLayout) leftPanel.getLayout()).show(leftPanel, "o365");            
            jPanelSmtp.setVisible(false);
            jPanelO365.setVisible(true);
        }
    }//GEN-LAST:event_jComboBoxModeActionPerformed

    /**
     * Return mail configuration.
     * 
     * @return Mailer configuration.
     */
    public MailerConfig getConfig() {
    	// Returns the live instance the bindings edit, not a copy, so later edits in the panel
    	// appear in the returned object.
    	return config;
    }
    
    /**
     * Set a new mailer configuration.
     * 
     * @param config Mailer configuration.
     */
    public void setConfig(MailerConfig config) {
    	// A null argument is ignored and the current values stay as they are.
    	if (config== null)
    		return;
    	
    	// Values are copied into the existing config instead of replacing the field. The bindings
    	// keep pointing at this same object, and the field is final in any case.
    	this.config.setValues(config);
    	// Recolors explicitly after the copy so the required markers match the newly loaded values
    	// and mode.
    	updateTextFieldColor();
    }
    
    /**
     * Trims the SMTP host, user and password in place and reports which of them changed, through
     * one call with the collected names.
     */
    @Override
    public void trimmFields() {
        // Collects short names of the fields whose value changed when trimmed; the list may be
        // empty.
        List<String> trimmedFields = new ArrayList<>();
        // Each field goes through the same three steps: keep the old value, store the trimmed one,
        // compare the two to decide whether to record the field name.
        String oldVal = config.getMail_smtpHost();
        config.setMail_smtpHost(trimValue(oldVal));
		if (valueChanged(oldVal, config.getMail_smtpHost())) {
			trimmedFields.add("host");
		}
		oldVal = config.getMail_smtpUser();
        config.setMail_smtpUser(trimValue(oldVal));
		if (valueChanged(oldVal, config.getMail_smtpUser())) {
			trimmedFields.add("user");
		}
		oldVal = config.getMail_smtpPassword();
        config.setMail_smtpPassword(trimValue(oldVal));
		if (valueChanged(oldVal, config.getMail_smtpPassword())) {
			trimmedFields.add("password");
		}
        // Called once with the whole list, so all trimmed fields are reported together.
        showFieldTrimmedWarning(trimmedFields);
    }

    /**
     * Returns true only if every required value for the current mode is present. Each check is
     * AND-ed into valid with &=, so one failure makes the result false while the remaining checks
     * still run.
     */
    @Override
    public boolean validateFields() {
        boolean valid = true;

		// The mode is dereferenced directly, so a null mode throws NullPointerException; any
		// non-SMTP mode is validated against the O365 fields.
		if (config.getMode().equalsIgnoreCase("SMTP")) {
			valid &= config.getMail_smtpHost() != null && !config.getMail_smtpHost().isEmpty();
			// The port must be above 0 and below 65535, so ports 1 to 65534 pass here.
			valid &= config.getMail_smtpPort() > 0 && config.getMail_smtpPort() < 65535;
			// The user name is checked only with auth on, matching the coloring rule; the password
			// is never checked.
			if (config.isMail_smtpAuth()) {
				valid &= config.getMail_smtpUser() != null && !config.getMail_smtpUser().isEmpty();
			}
		} else {
			// In O365 mode all five of graph URL, client id, secret, tenant and scope must be
			// non-null and non-empty.
			valid &= config.getGraphUrl() != null && !config.getGraphUrl().isEmpty();
			valid &= config.getClientId() != null && !config.getClientId().isEmpty();
			valid &= config.getClientSecret() != null && !config.getClientSecret().isEmpty();
			valid &= config.getTenantId() != null && !config.getTenantId().isEmpty();
			valid &= config.getScope() != null && !config.getScope().isEmpty();
		}
		// Required in both modes: sender address, recipient and subject. Checks are on emptiness
		// only, so " " passes; cc, bcc, reply address and sender name are optional.
		valid &= config.getMail_fromAddress() != null && !config.getMail_fromAddress().isEmpty();
		valid &= config.getToAddress() != null && !config.getToAddress().isEmpty();
		valid &= config.getMailSubject() != null && !config.getMailSubject().isEmpty();

		// Example: SMTP mode, host "mail", port 25, auth off, sender, recipient and subject filled
		// gives true; clearing the subject makes it false.
		return valid;
        
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox attachFilesCheckBox;
    private JLabel bccAddressLabel;
    private JTextField bccAddressTextField;
    private JLabel ccAddressLabel;
    private JTextField ccAddressTextField;
    private JPanel centerPanel;
    private JLabel clientIdLabel;
    private JTextField clientIdTextField;
    /**
     * Holds the O365 client secret; its echo char is toggled by
     * showClientSecretButtonActionPerformed.
     */
    private JPasswordField clientSecretPasswordField;
    private JLabel clientSecretPwdLabel;
    private JButton copyFromButton;
    private JLabel graphUrlLabel;
    private JTextField graphUrlTextField;
    /**
     * Mode selector holding "SMTP" or "O365"; its selected item is bound to config.mode.
     */
    private JComboBox<String> jComboBoxMode;
    private JLabel jLabel1;
    private JPanel jPanelO365;
    /**
     * SMTP card in the left panel's CardLayout; its visibility is also set directly by the mode
     * handler.
     */
    private JPanel jPanelSmtp;
    private JPanel jPanelTop;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    /**
     * Hosts the SMTP and O365 cards in a CardLayout in the west region.
     */
    private JPanel leftPanel;
    private JLabel maxAttachmentSizeLabel;
    private JSpinner maxAttachmentSizeSpinner;
    private JButton o365CopyFromButton;
    private JLabel replyAddressLabel;
    private JTextField replyAddressTextField;
    private JPanel rightPanel;
    private JLabel scopeLabel;
    private JTextField scopeTextField;
    /**
     * Master switch bound to config.sendMail; most other widgets' enabled states follow it through
     * the bindings.
     */
    private JCheckBox sendErrorMailCheckBox;
    private JButton showClientSecretButton;
    private JButton showPasswordButton;
    private JCheckBox smtpAuthCheckBox;
    private JLabel smtpFromAddressLabel;
    private JTextField smtpFromAddressTextField;
    private JLabel smtpFromNameLabel;
    private JTextField smtpFromNameTextField;
    private JLabel smtpHostLabel;
    private JTextField smtpHostTextField;
    private JLabel smtpPortLabel;
    private JSpinner smtpPortSpinner;
    private JLabel smtpPwdLabel;
    /**
     * Holds the SMTP password; it is bound to the config's password text but is neither colored
     * nor watched by the document listener.
     */
    private JPasswordField smtpPwdPasswordField;
    private JCheckBox smtpSslCheckBox;
    private JCheckBox smtpTlsEnabledCheckBox;
    private JCheckBox smtpTlsRequiredCheckBox;
    private JLabel smtpUserLabel;
    private JTextField smtpUserTextField;
    private JLabel subjectLabel;
    private JTextField subjectTextField;
    private JLabel tenantLabel;
    private JTextField tenantTextField;
    private JButton testButton;
    private JLabel toAddressLabel;
    private JTextField toAddressTextField;
    // End of variables declaration//GEN-END:variables


}

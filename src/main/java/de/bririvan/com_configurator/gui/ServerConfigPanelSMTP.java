/*
 * Lets the user edit one SMTP server configuration and send a test mail with it. The constructor
 * creates the config object, builds the widgets, adds listeners and then binds each widget
 * read-write to a config property. Bound widgets write their values into that single config
 * object, so trimming, validation and the test send all read the config rather than the widgets.
 * Document listeners and the auth checkbox recolor the mandatory fields as the user types. The
 * order in the constructor matters: listeners and bindings need the widgets, and binding last lets
 * the listeners recolor fields as bound values arrive.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.smtp.SMTPServerConfig;
import de.bririvan.com_manager.util.errorhandler.BundleUtilErrorCodes;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

public class ServerConfigPanelSMTP extends ServerConfigPanelAbstract {

    /**
     * Created once and never replaced. setAbstractServerConfig copies values into it, so the
     * binding paths "${config...}" keep resolving to this same object for the panel's lifetime.
     */
    private final SMTPServerConfig config;
    /**
     * True while the password field shows plain text. Only showPasswordButtonActionPerformed flips
     * it, together with the echo char and the button icon.
     */
    private boolean pwdVisible = false;
    /**
     * Last recipient typed into the test-mail dialog, offered as the dialog's initial value next
     * time. It is null before the first test, so the dialog then starts empty.
     */
    private String lastMailAddress;
    private javax.swing.JButton showPasswordButton;
    private javax.swing.JCheckBox smtpAuthCheckBox;
    private javax.swing.JLabel smtpFromAddressLabel;
    private javax.swing.JTextField smtpFromAddressTextField;
    private javax.swing.JLabel smtpFromNameLabel;
    private javax.swing.JTextField smtpFromNameTextField;
    private javax.swing.JLabel smtpHostLabel;
    private javax.swing.JTextField smtpHostTextField;
    private javax.swing.JLabel smtpPortLabel;
    private javax.swing.JSpinner smtpPortSpinner;
    private javax.swing.JLabel smtpPwdLabel;
    private javax.swing.JPasswordField smtpPwdPasswordField;
    private javax.swing.JCheckBox smtpSslCheckBox;
    private javax.swing.JCheckBox smtpTlsEnabledCheckBox;
    private javax.swing.JCheckBox smtpTlsRequiredCheckBox;
    private javax.swing.JLabel smtpUserLabel;
    private javax.swing.JTextField smtpUserTextField;
    private javax.swing.JButton testButton;

    /**
     * updateTextFieldColor first runs while the fields are still empty, so all mandatory fields
     * start in the mandatory color. bindingGroup.bind() then fills them from the config, and the
     * document listeners recolor the fields whose text arrives.
     */
    public ServerConfigPanelSMTP(String serverId) {
        super();
        config = new SMTPServerConfig(System.currentTimeMillis(), serverId);
        initComponents();
        customInitComponents();
        initBinding();
    }

    private void customInitComponents() {
        initListeners();
        initLabels();
        updateTextFieldColor();
    }

    /**
     * Non-empty from-address and host fields get NON_MANDATORY_COLOR, and empty ones get
     * MANDATORY_COLOR. The user field follows the same rule only while the config's auth flag is
     * set; otherwise it is painted DEACTIVATED_COLOR whatever it contains.
     */
    private void updateTextFieldColor() {
        if (smtpFromAddressTextField.getText() == null || smtpFromAddressTextField.getText().isEmpty()) {
            smtpFromAddressTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        } else {
            smtpFromAddressTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        }
        if (smtpHostTextField.getText() == null || smtpHostTextField.getText().isEmpty()) {
            smtpHostTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        } else {
            smtpHostTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        }
        // The auth state is read from the config, not from the checkbox, because the checkbox
        // writes that flag through its binding.
        if (config.isSmtp_smtpAuth()) {
            if (smtpUserTextField.getText() == null || smtpUserTextField.getText().isEmpty()) {
                smtpUserTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
            } else {
                smtpUserTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
            }
        } else {
            smtpUserTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
        }
    }

    /**
     * Bold marks the always-mandatory inputs: from address, host and port. All three fonts are
     * derived from the from-address label's font. The user label's boldness is toggled separately
     * in smtpAuthCheckBoxActionPerformed.
     */
    private void initLabels() {
        Font f = smtpFromAddressLabel.getFont();
        smtpFromAddressLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        smtpHostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        smtpPortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
    }

    /**
     * One listener is shared by the three documents whose emptiness affects coloring. Any insert,
     * removal or attribute change in any of them recomputes all colors, because
     * updateTextFieldColor always checks every field.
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
        smtpFromAddressTextField.getDocument().addDocumentListener(dl);
        smtpHostTextField.getDocument().addDocumentListener(dl);
        smtpUserTextField.getDocument().addDocumentListener(dl);
    }

    /**
     * Each binding has this panel as source and an EL path through getConfig, so edits in a widget
     * are written into config and config values are shown in the widget. The single auth flag
     * drives the enabled state of the user label, user field, password label, password field and
     * show-password button, so unchecking auth greys all five at once.
     */
    private void initBinding() {
        BindingGroup bindingGroup = new BindingGroup();
        Binding binding;

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_fromAddress}"), smtpFromAddressTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_fromName}"), smtpFromNameTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpHost}"), smtpHostTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpAuth}"), smtpAuthCheckBox, BeanProperty.create("selected"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpAuth}"), smtpUserLabel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpUser}"), smtpUserTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpAuth}"), smtpUserTextField, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpAuth}"), smtpPwdLabel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpPassword}"), smtpPwdPasswordField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpAuth}"), smtpPwdPasswordField, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        // The spinner model limits the value to 1..65535, the same range validateFields accepts
        // for the port.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpPort}"), smtpPortSpinner, BeanProperty.create("value"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_ssl}"), smtpSslCheckBox, BeanProperty.create("selected"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_tlsEnabled}"), smtpTlsEnabledCheckBox, BeanProperty.create("selected"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_tlsRequired}"), smtpTlsRequiredCheckBox, BeanProperty.create("selected"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.smtp_smtpAuth}"), showPasswordButton, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);

        // Nothing is synchronized until bind() runs. Only after this call do the widgets show the
        // config's values and start writing edits back.
        bindingGroup.bind();
    }

    /**
     * Creates the widgets, takes their texts from the ConfigBundle resource bundle, wires the
     * action listeners and arranges everything with GroupLayout.
     */
    private void initComponents() {

        smtpFromAddressLabel = new javax.swing.JLabel();
        smtpFromAddressTextField = new javax.swing.JTextField();
        smtpFromNameLabel = new javax.swing.JLabel();
        smtpFromNameTextField = new javax.swing.JTextField();
        smtpHostLabel = new javax.swing.JLabel();
        smtpHostTextField = new javax.swing.JTextField();
        smtpAuthCheckBox = new javax.swing.JCheckBox();
        smtpUserLabel = new javax.swing.JLabel();
        smtpUserTextField = new javax.swing.JTextField();
        smtpPwdLabel = new javax.swing.JLabel();
        smtpPwdPasswordField = new javax.swing.JPasswordField();
        smtpPortLabel = new javax.swing.JLabel();
        smtpPortSpinner = new javax.swing.JSpinner();
        smtpSslCheckBox = new javax.swing.JCheckBox();
        smtpTlsEnabledCheckBox = new javax.swing.JCheckBox();
        smtpTlsRequiredCheckBox = new javax.swing.JCheckBox();
        showPasswordButton = new javax.swing.JButton();
        testButton = new javax.swing.JButton();

        // ResourceBundle.getBundle and getString throw MissingResourceException if the bundle or a
        // key is absent, so every key used below must exist in ConfigBundle.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
        smtpFromAddressLabel.setText(bundle.getString("ServerConfigPanelSMTP.smtpFromAddressLabel.text")); // NOI18N

        smtpFromNameLabel.setText(bundle.getString("ServerConfigPanelSMTP.smtpFromNameLabel.text")); // NOI18N

        smtpHostLabel.setText(bundle.getString("ServerConfigPanelSMTP.smtpHostLabel.text")); // NOI18N

        smtpAuthCheckBox.setText(bundle.getString("ServerConfigPanelSMTP.smtpAuthCheckBox.text")); // NOI18N
        smtpAuthCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                smtpAuthCheckBoxActionPerformed(evt);
            }
        });

        smtpUserLabel.setText(bundle.getString("ServerConfigPanelSMTP.smtpUserLabel.text")); // NOI18N

        smtpPwdLabel.setText(bundle.getString("ServerConfigPanelSMTP.smtpPwdLabel.text")); // NOI18N

        smtpPortLabel.setText(bundle.getString("ServerConfigPanelSMTP.smtpPortLabel.text")); // NOI18N

        // The spinner starts at 25 with bounds 1 to 65535 and step 1. The "#####" pattern shows
        // the number without grouping, so 587 appears as 587 and 65535 as 65535, not 65,535. The
        // starting 25 shows only until initBinding pushes the config's port.
        smtpPortSpinner.setModel(new javax.swing.SpinnerNumberModel(25, 1, 65535, 1));
        smtpPortSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(smtpPortSpinner, "#####"));

        smtpSslCheckBox.setText(bundle.getString("ServerConfigPanelSMTP.smtpSslCheckBox.text")); // NOI18N

        smtpTlsEnabledCheckBox.setText(bundle.getString("ServerConfigPanelSMTP.smtpTlsEnabledCheckBox.text")); // NOI18N

        smtpTlsRequiredCheckBox.setText(bundle.getString("ServerConfigPanelSMTP.smtpTlsRequiredCheckBox.text")); // NOI18N

        // The button starts with the visibility_on icon, which matches pwdVisible being false at
        // start.
        showPasswordButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png"))); // NOI18N
        showPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showPasswordButtonActionPerformed(evt);
            }
        });

        testButton.setText(bundle.getString("ServerConfigPanelSMTP.testButton.text")); // NOI18N
        testButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, labels and fields share the left edge. The user and password rows are
        // indented 19 pixels under the auth checkbox, and the two TLS checkboxes sit beside the
        // 100-pixel-wide test button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(smtpFromAddressTextField)
                    .addComponent(smtpFromNameTextField)
                    .addComponent(smtpHostTextField)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(19, 19, 19)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(smtpUserTextField)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(smtpPwdPasswordField)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(showPasswordButton))))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(smtpFromAddressLabel)
                            .addComponent(smtpFromNameLabel)
                            .addComponent(smtpHostLabel)
                            .addComponent(smtpAuthCheckBox)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(19, 19, 19)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(smtpUserLabel)
                                    .addComponent(smtpPwdLabel)))
                            .addComponent(smtpPortLabel)
                            .addComponent(smtpPortSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(smtpSslCheckBox)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(smtpTlsEnabledCheckBox)
                                .addGap(18, 18, 18)
                                .addComponent(smtpTlsRequiredCheckBox)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(testButton, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, each label sits directly above its field, with 12-pixel gaps between groups.
        // The password field and show-password button share a row, and the TLS checkboxes and test
        // button align on their baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(smtpFromAddressLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(smtpFromAddressTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(smtpFromNameLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(smtpFromNameTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(smtpHostLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(smtpHostTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(smtpAuthCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(smtpUserLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(smtpUserTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(smtpPwdLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(smtpPwdPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(showPasswordButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(12, 12, 12)
                .addComponent(smtpPortLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(smtpPortSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(smtpSslCheckBox)
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(smtpTlsEnabledCheckBox)
                    .addComponent(smtpTlsRequiredCheckBox)
                    .addComponent(testButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Hiding the password always works. Revealing it first requests admin rights and stays hidden
     * if they are not granted afterwards. Each branch sets the echo char, the clipboard client
     * property, the flag and the icon together, so the icon always offers the opposite of the
     * current state.
     */
    private void showPasswordButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (pwdVisible) {
            smtpPwdPasswordField.setEchoChar('\u2022');
            // This client property controls whether Swing's text transfer handling allows cut and
            // copy on the password field. It is disallowed while the password is masked and
            // allowed only while it is visible.
            smtpPwdPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false);
            pwdVisible = false;
            showPasswordButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
        } else {
            // requestAdminRights may prompt the user. Its outcome is read back through
            // isAdminRights, and without rights the method returns before anything changes.
            AdminManager.getInstance().requestAdminRights(this);
            if (!AdminManager.getInstance().isAdminRights()) {
                return;
            }
            // An echo char of 0 makes JPasswordField show its real characters.
            smtpPwdPasswordField.setEchoChar((char) 0);
            smtpPwdPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true);
            pwdVisible = true;
            showPasswordButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
        }
    }

    /**
     * Nothing is sent unless validateConfig passes. The work then runs inside a progress bar owned
     * by parentDialog, and every dialog opened inside uses the progress bar as parent so it
     * appears above it. The test uses the panel's current config, including unsaved edits that the
     * bindings have already written into it.
     */
    private void testButtonActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            if (!validateConfig()) {
                return;
            }
            ProgressBar progressBar = ProgressBar.createInstance(parentDialog);
            progressBar.showBar(() -> {
                String input = (String) JOptionPane.showInputDialog(progressBar, BundleUtilComConfig.getString("ServerConfigPanelSMTP.input.msg"), BundleUtilComConfig.getString("ServerConfigPanelSMTP.input.title"), JOptionPane.QUESTION_MESSAGE, null, null, lastMailAddress);
                // Cancelling the input dialog returns null and an empty entry returns "". Both
                // skip the send and keep the previous lastMailAddress.
                if (input != null && !input.isEmpty()) {
                    lastMailAddress = input;
                    // UNKNOWN_SERVER_ID is passed together with the config object itself, so the
                    // send uses this panel's values rather than a stored server entry.
                    Response r = CommunicationModuleManager.getInstance().handleTestSendMessageRequest(RequestHandler.UNKNOWN_SERVER_ID, config, lastMailAddress);
                    // A response type of 0 is treated as success. Every other type goes to the
                    // error dialog.
                    if (r.getResponseType() == 0) {
                        JOptionPane.showMessageDialog(progressBar,
                                BundleUtilComConfig.getString("ServerConfigPanelSMTP.success.msg"),
                                BundleUtilComConfig.getString("ServerConfigPanelSMTP.success.title"),
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        // The English error text from the response is the fallback. A localized
                        // text is looked up under the key made of the status code plus ".text",
                        // for example status code 17 gives "17.text", and any lookup failure is
                        // ignored so the English text stays.
                        String errorText = r.getErrorTextEN();
                        try {
                            errorText = BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), r.getStatusCode() + ".text");
                        } catch (Exception e) {
                        }
                        BundleUtil.showExceptionDialog(progressBar, r.getStatusCode() + " - " + errorText, r.getException());
                    }
                }
            });
        } catch (Throwable t) {
            // Any Throwable that reaches this catch is shown with the generic UNKNOWN_ERRORCODE
            // text and the throwable attached.
            BundleUtil.showExceptionDialog(this, BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), "UNKNOWN_ERRORCODE.text"), t);
        }
    }

    /**
     * Recolors the fields, so the user field becomes mandatory-colored or deactivated, and bolds
     * the user label only while auth is on. Removing bold masks out just the BOLD bit, so a
     * BOLD|ITALIC style of 3 becomes ITALIC, 3 & ~1 = 2, and other style bits survive.
     */
    private void smtpAuthCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        updateTextFieldColor();
        Font f = smtpUserLabel.getFont();
        if (config.isSmtp_smtpAuth()) {
            smtpUserLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        } else {
            smtpUserLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
        }
    }

    /**
     * Must stay public: the EL paths "${config....}" in initBinding resolve the config property
     * through this getter.
     */
    public SMTPServerConfig getConfig() {
        return config;
    }

    @Override
    public AbstractServerConfig getAbstractServerConfig() {
        return (AbstractServerConfig) config;
    }

    /**
     * Null or non-SMTP configs are ignored without error. Otherwise the values are copied into the
     * existing config, which keeps the final field and the binding paths attached to one object.
     */
    @Override
    public void setAbstractServerConfig(AbstractServerConfig config) {
        if (config == null || config instanceof SMTPServerConfig == false) {
            return;
        }
        this.config.setValues(config);
    }

    /**
     * Trims only host, user and password in the config; from address and from name are left as
     * they are. Each field whose value changed is added by name, so a host of " smtp " becomes
     * "smtp" and the list is ["host"]. The collected names go to showFieldTrimmedWarning.
     */
    @Override
    public void trimmFields() {
        List<String> trimmedFields = new ArrayList<>();
        String oldVal = config.getSmtp_smtpHost();
        config.setSmtp_smtpHost(trimValue(oldVal));
        if (valueChanged(oldVal, config.getSmtp_smtpHost())) {
            trimmedFields.add("host");
        }
        oldVal = config.getSmtp_smtpUser();
        config.setSmtp_smtpUser(trimValue(oldVal));
        if (valueChanged(oldVal, config.getSmtp_smtpUser())) {
            trimmedFields.add("user");
        }
        oldVal = config.getSmtp_smtpPassword();
        config.setSmtp_smtpPassword(trimValue(oldVal));
        if (valueChanged(oldVal, config.getSmtp_smtpPassword())) {
            trimmedFields.add("password");
        }
        showFieldTrimmedWarning(trimmedFields);
    }

    /**
     * Checks the config, not the widgets. Every check is combined with &=, so each one is still
     * evaluated after a failure, and any single failure makes the result false.
     */
    @Override
    public boolean validateFields() {
        boolean valid = true;
        // From address and host need only be non-null and non-empty; a whitespace-only value
        // passes this check.
        valid &= config.getSmtp_fromAddress() != null && !config.getSmtp_fromAddress().isEmpty();
        valid &= config.getSmtp_smtpHost() != null && !config.getSmtp_smtpHost().isEmpty();
        // The valid port range is 1 to 65535, the same bounds the spinner model enforces.
        valid &= config.getSmtp_smtpPort() > 0 && config.getSmtp_smtpPort() <= 65535;
        if (config.isSmtp_smtpAuth()) {
            //if auth is activated, then smtp user is mandatory
            valid &= config.getSmtp_smtpUser() != null && !config.getSmtp_smtpUser().isEmpty();
        }
        // The password and from name are never checked, so an empty password is valid even when
        // auth is on.
        return valid;
    }

}

/*
 * Edits a PLDModuleConfig through a Swing form with host, path, port, user, password, report path
 * and proxy fields. The constructor fills the proxy name list, builds the widgets, adds
 * recolouring listeners and bold labels, then binds each widget two-way to a property of the
 * config. Empty mandatory fields get a warning background that is recomputed on every text change.
 * The test button clones the config, may write a temporary proxy properties file, and sends a test
 * upload under a progress bar. It then reports success or a localized error. trimmFields and
 * validateFields work on the config values rather than on the widgets.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleConfig;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.com_manager.util.errorhandler.BundleUtilErrorCodes;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * Relies on inherited members that are used here but not declared: parentDialog, validateConfig,
 * trimValue, valueChanged and showFieldTrimmedWarning.
 */
public class ModuleConfigPanelPLD extends ModuleConfigPanelAbstract {

    /**
     * The server URL for the official UPS-Testserver
     */
    public static final String UPS_TESTSERVER = "www.pld-certify.ups.com";

    //the config
    private final PLDModuleConfig config = new PLDModuleConfig(System.currentTimeMillis());

    //the list of all proxy-servers
    private final List<String> proxyList = ObservableCollections.observableList(new ArrayList<>());
    /**
     * True while the password field shows plain text. It starts false to match the visibility_on
     * icon, and only showPasswordButtonActionPerformed changes it.
     */
    private boolean pwdVisible = false;

    private JButton browsePldReportPathButton;
    /**
     * Editable combo box, so the host can be typed as well as picked; its editor's document drives
     * the host background colour.
     */
    private JComboBox<String> pldHostComboBox;
    private JLabel pldHostLabel;
    private JPasswordField pldPasswordField;
    private JLabel pldPasswordLabel;
    private JLabel pldPathLabel;
    private JTextField pldPathTextField;
    private JLabel pldPortLabel;
    private JSpinner pldPortSpinner;
    /**
     * Its items come from proxyList through the binding, and its selection is stored as the
     * config's proxyID.
     */
    private JComboBox<String> pldProxyComboBox;
    private JLabel pldProxyLabel;
    private JLabel pldReportPathLabel;
    private JTextField pldReportPathTextField;
    private JLabel pldUserLabel;
    private JTextField pldUserTextField;
    private JButton showPasswordButton;
    private JButton testButton;

    /**
     * Creates new form ModuleConfigPanelPLD
     */
    public ModuleConfigPanelPLD() {
        // The order matters: proxyList must be filled before initBinding hands it to the combo-box
        // binding, and initComponents must run before the next two calls because they dereference
        // the widgets it creates.
        initProxyList();
        initComponents();
        customInitComponents();
        initBinding();
    }

    /**
     * Fill the combobox
     */
    private void initProxyList() {
        // Create a temp. default entry
        proxyList.add("<NONE>");

        // After the "<NONE>" entry, each proxy id is appended in the manager's order, so the list
        // always has one more entry than the manager holds.
        for (ConfigProxy p : ConfigModuleManager.getInstance().getProxyList()) {
            proxyList.add(p.getProxyId());
        }
    }

    /**
     * First call to init all the custom behaviours
     */
    private void customInitComponents() {
        // The listeners are installed before initBinding, so the values the binding writes into
        // the fields also trigger recolouring; updateTextFieldColor here sets the colours for the
        // still-empty fields.
        initListeners();
        initLabels();
        updateTextFieldColor();
    }

    /**
     * Updates the TextField-background-color
     */
    private void updateTextFieldColor() {
        // Each mandatory field is checked the same way: null or empty gets MANDATORY_COLOR, and
        // any content gets NON_MANDATORY_COLOR. For the host, the selected item's toString is
        // tested rather than the editor text.
        if (pldHostComboBox.getSelectedItem() != null && !pldHostComboBox.getSelectedItem().toString().isEmpty()) {
            pldHostComboBox.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        } else {
            pldHostComboBox.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        }
        if (pldPathTextField.getText() != null && !pldPathTextField.getText().isEmpty()) {
            pldPathTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        } else {
            pldPathTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        }
        if (pldUserTextField.getText() != null && !pldUserTextField.getText().isEmpty()) {
            pldUserTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        } else {
            pldUserTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        }
        if (pldReportPathTextField.getText() != null && !pldReportPathTextField.getText().isEmpty()) {
            pldReportPathTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        } else {
            pldReportPathTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        }
        // getPassword returns the field's characters as an array; only its length is tested, so a
        // password of only spaces counts as filled.
        if (pldPasswordField.getPassword() != null && pldPasswordField.getPassword().length > 0) {
            pldPasswordField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        } else {
            pldPasswordField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        }
    }

    /**
     * Sets the labels to bold
     */
    private void initLabels() {
        // One bold font is derived from the host label's font and reused. ORing Font.BOLD keeps
        // any existing italic style. The proxy label is not listed, which leaves the optional
        // proxy in the normal style while the six required fields are bold.
        Font f = pldHostLabel.getFont();
        pldHostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        pldPathLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        pldPortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        pldUserLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        pldPasswordLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
        pldReportPathLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
    }

    /**
     * Define the listeners for the textfields to "update" the background
     */
    private void initListeners() {
        // A single listener is shared by all five documents. Any insert, remove or attribute
        // change recolours all five fields, not only the edited one.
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

        ((JTextField) pldHostComboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(dl);
        // The password and report-path documents are included, so typing, pasting or a binding
        // update in any of them recolours the form.
        pldPathTextField.getDocument().addDocumentListener(dl);
        pldUserTextField.getDocument().addDocumentListener(dl);
        pldPasswordField.getDocument().addDocumentListener(dl);
        pldReportPathTextField.getDocument().addDocumentListener(dl);
    }

    /**
     * Binds the form components to the config properties and the proxy list
     */
    private void initBinding() {
        // The bindings read "${config.x}" on this panel through getConfig. Because config is
        // final, the path always resolves to the same object for the panel's lifetime.
        BindingGroup bindingGroup = new BindingGroup();

        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.pld_path}"), pldPathTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        // The spinner's Integer value maps to pld_port, so the spinner range limits what the user
        // can type into the config.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.pld_port}"), pldPortSpinner, BeanProperty.create("value"));
        bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.pld_user}"), pldUserTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        // The password is bound through the field's text property, so the plain password value
        // flows both ways like the other text fields.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.pld_password}"), pldPasswordField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        // The list binding replaces the placeholder items set in initComponents with proxyList.
        // Because proxyList is observable, later additions or removals show up in the combo box.
        JComboBoxBinding jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, proxyList, pldProxyComboBox);
        bindingGroup.addBinding(jComboBoxBinding);

        // The selected proxy name is stored verbatim in proxyID, including the "<NONE>" entry,
        // which the test button later maps to an empty id.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxyID}"), pldProxyComboBox, BeanProperty.create("selectedItem"));
        bindingGroup.addBinding(binding);

        // When the browse button calls setPld_reportPath, this binding carries the chosen path
        // back into the text field.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.pld_reportPath}"), pldReportPathTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        // The host combo's selectedItem maps to pld_host; a value typed into the editable combo
        // becomes the selected item and so reaches the config.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.pld_host}"), pldHostComboBox, BeanProperty.create("selectedItem"));
        bindingGroup.addBinding(binding);

        // Binding the group activates all bindings; READ_WRITE auto bindings first copy each
        // config value into its widget, which overwrites the defaults set in initComponents.
        bindingGroup.bind();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget is created here before any property or layout call, because later code in
        // this method and the init methods dereference them.
        pldHostLabel = new JLabel();
        pldPathLabel = new JLabel();
        pldPathTextField = new JTextField();
        pldPortLabel = new JLabel();
        pldPortSpinner = new JSpinner();
        pldUserLabel = new JLabel();
        pldUserTextField = new JTextField();
        pldPasswordLabel = new JLabel();
        pldPasswordField = new JPasswordField();
        pldProxyLabel = new JLabel();
        pldProxyComboBox = new JComboBox<>();
        showPasswordButton = new JButton();
        testButton = new JButton();
        pldReportPathLabel = new JLabel();
        pldReportPathTextField = new JTextField();
        browsePldReportPathButton = new JButton();
        pldHostComboBox = new JComboBox<>();

        // Label texts come from the ConfigBundle resource; a missing key makes getString throw
        // MissingResourceException and the constructor fails.
        ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
        pldHostLabel.setText(bundle.getString("ModuleConfigPanelPLD.pldHostLabel.text"));

        pldPathLabel.setText(bundle.getString("ModuleConfigPanelPLD.pldPathLabel.text"));

        pldPortLabel.setText(bundle.getString("ModuleConfigPanelPLD.pldPortLabel.text"));

        // The spinner starts at 22 and allows 1 to 65535 in steps of 1. The "#####" pattern shows
        // up to five digits with no grouping separator, so 8443 displays as 8443 and not 8,443.
        pldPortSpinner.setModel(new SpinnerNumberModel(22, 1, 65535, 1));
        pldPortSpinner.setEditor(new JSpinner.NumberEditor(pldPortSpinner, "#####"));

        pldUserLabel.setText(bundle.getString("ModuleConfigPanelPLD.pldUserLabel.text"));

        pldPasswordLabel.setText(bundle.getString("ModuleConfigPanelPLD.pldPasswordLabel.text"));

        // The proxy label and, below, the test button reuse the SFTP panel's bundle keys instead
        // of PLD-specific ones.
        pldProxyLabel.setText(bundle.getString("ModuleConfigPanelSFTP.sftpProxyLabel.text"));

        // Placeholder items only; initBinding replaces this content with proxyList.
        pldProxyComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        // The icon is loaded from the classpath; the same visibility_on image is set again
        // whenever the password is hidden.
        showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
        showPasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showPasswordButtonActionPerformed(evt);
            }
        });

        testButton.setText(bundle.getString("ModuleConfigPanelSFTP.testButton.text"));
        testButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        pldReportPathLabel.setText(bundle.getString("ModuleConfigPanelPLD.pldReportPathLabel.text"));

        browsePldReportPathButton.setText("...");
        browsePldReportPathButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                browsePldReportPathButtonActionPerformed(evt);
            }
        });

        // Editable, so any host can be entered; the single preset entry is only a suggestion and
        // is replaced by the bound config value.
        pldHostComboBox.setEditable(true);
        pldHostComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"https://www.ha.ups.com"}));

        // In the horizontal layout, text fields and the host combo stretch to the panel width,
        // while the port spinner and proxy combo keep their preferred widths.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The port spinner's row ends in a flexible gap of 209 to 239 pixels, so it does not
        // stretch. The password and report-path fields share their row with a button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(pldPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(209, 239, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(pldReportPathTextField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(browsePldReportPathButton))
                            .addComponent(pldUserTextField)
                            .addComponent(pldPathTextField)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(pldProxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(testButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                            .addComponent(pldHostComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(pldPasswordField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(showPasswordButton))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(pldHostLabel)
                                    .addComponent(pldProxyLabel)
                                    .addComponent(pldPathLabel)
                                    .addComponent(pldUserLabel)
                                    .addComponent(pldPasswordLabel)
                                    .addComponent(pldReportPathLabel)
                                    .addComponent(pldPortLabel))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())))
        );
        // In the vertical layout, each label sits directly above its field, and groups are
        // separated by fixed 12-pixel gaps. The password row aligns the field with its
        // 22-pixel-high button.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pldHostLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pldHostComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(pldPathLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pldPathTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(pldPortLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pldPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(pldUserLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pldUserTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(pldPasswordLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pldPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(showPasswordButton, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addGap(12, 12, 12)
                .addComponent(pldReportPathLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pldReportPathTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(browsePldReportPathButton))
                .addGap(12, 12, 12)
                .addComponent(pldProxyLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pldProxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(testButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Toggles the visibility of the password
     *
     * @param evt {@link ActionEvent}
     */
    private void showPasswordButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showPasswordButtonActionPerformed
        // Only revealing needs admin rights. requestAdminRights may prompt the user, and if rights
        // are still not granted afterwards, the method returns with the mask and pwdVisible
        // unchanged.
        if (!pwdVisible) {
            AdminManager.getInstance().requestAdminRights(this);

            if (!AdminManager.getInstance().isAdminRights()) {
                return;
            }

            // An echo char of 0 shows the characters in plain text. The client property turns on
            // cut and copy while the password is visible.
            pldPasswordField.setEchoChar((char) 0);
            pldPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true);
            pwdVisible = true;
            showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
        } else {
            // Hiding needs no admin check: the bullet mask comes back, cut and copy are switched
            // off again, and the icon changes back.
            pldPasswordField.setEchoChar('•');
            pldPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false);
            pwdVisible = false;
            showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
        }
    }//GEN-LAST:event_showPasswordButtonActionPerformed

    /**
     * Send a "TEST-PACKAGE" to the server
     *
     * @param evt {@link ActionEvent}
     */
    private void testButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testButtonActionPerformed

        // Anything thrown here that reaches this try is shown as a generic unknown-error dialog on
        // the panel.
        try {
            //Check if the config is valid
            if (!validateConfig()) {
                // An invalid config stops the test before any progress bar or network request.
                return;
            }

            //Create a progressbar
            ProgressBar progressBar = ProgressBar.createInstance(parentDialog);
            // The whole test runs inside the progress bar's runnable, and its dialogs use the
            // progress bar as parent.
            progressBar.showBar(() -> {

                //Ask for confirmation before sending requests to a server other than the UPS test server
                if (!config.getPld_host().equalsIgnoreCase(UPS_TESTSERVER) && !config.getPld_host().equalsIgnoreCase("https://" + UPS_TESTSERVER)) {
                    int result = JOptionPane.showConfirmDialog(progressBar, BundleUtilComConfig.getString("ModuleConfigPanelPLD.warning_no_testserver.msg"),
                            BundleUtilComConfig.getString("ModuleConfigPanelPLD.warning_no_testserver.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (result != JOptionPane.YES_OPTION) {
                        return;
                    }
                }

                //Clone the "original" config
                PLDModuleConfig configClone = (PLDModuleConfig) config.createClone();

                //only create temp proxy config when we use a chosen proxy
                boolean foundProxy = false;

                //if we have chosen proxy we should use...
                if (config.getProxyID() != null && !config.getProxyID().equalsIgnoreCase("<NONE>")) {
                    // A fresh ProxyConfig is filled only when a stored proxy's id matches proxyID,
                    // ignoring case. If nothing matches, foundProxy stays false, no file is
                    // written, and the clone keeps the original proxy id.
                    ProxyConfig proxyConfig = new ProxyConfig(System.currentTimeMillis());

                    //look for the corresponding ProxyConfig in our list of proxies
                    for (ConfigProxy cp : ConfigModuleManager.getInstance().getProxyList()) {
                        // The first matching id wins, and the loop stops there.
                        if (cp.getProxyId().equalsIgnoreCase(config.getProxyID())) {
                            proxyConfig.setValues(cp.getConfig());
                            foundProxy = true;
                            break;
                        }
                    }

                    // Found a corresponding config - continue...
                    if (foundProxy) {
                        // The matched proxy is serialized into Properties so it can be stored
                        // under the fixed temporary name and referenced by the clone's proxy id.
                        Properties p = new Properties();
                        proxyConfig.saveToProperties(p);

                        // Save the "new" configFile as a TEMPORARY file
                        try {
                            // The returned modification time is stored on proxyConfig; the name
                            // passed here plus ".properties" is the file removed after the test.
                            long modTime = COMConfigManager.saveProxyConfig("TEMP_PROXY_TEMP_X", p);
                            proxyConfig.setModTime(modTime);
                        } catch (Exception e) {
                        }

                        //Set the proxy-name of the temp-file
                        configClone.setProxyID("TEMP_PROXY_TEMP_X");
                    }
                } else if (config.getProxyID() != null && config.getProxyID().equalsIgnoreCase("<NONE>")) {
                    //"<None>" selected - no proxy should be used        
                    configClone.setProxyID("");
                }

                //Send a test upload with the cloned config
                Response r = CommunicationModuleManager.getInstance().handleTestUploadRequest(RequestHandler.UNKNOWN_MODULE_ID, configClone, null);

                //TEST was successfull
                if (r.getResponseType() == 0) {
                    // A response type of 0 counts as success; every other value takes the error
                    // branch.
                    JOptionPane.showMessageDialog(progressBar, BundleUtilComConfig.getString("ModuleConfigPanelPLD.success.msg"), BundleUtilComConfig.getString("ModuleConfigPanelPLD.success.title"), JOptionPane.INFORMATION_MESSAGE);
                } //TEST FAILED
                else {
                    // The English error text is the fallback. The localized text is looked up
                    // under the status code plus ".text", so status 123 uses key "123.text", and
                    // any lookup failure keeps the English text.
                    String errorText = r.getErrorTextEN();
                    try {
                        errorText = BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), r.getStatusCode() + ".text");
                    } catch (Exception e) {
                        //No localized text available - keep the English error text
                    }
                    // The dialog shows "code - text" and attaches the exception carried in the
                    // response.
                    BundleUtil.showExceptionDialog(progressBar, r.getStatusCode() + " - " + errorText, r.getException());
                }

                //Delete the "TEMP ProxyConfig"
                if (foundProxy) {
                    // The temporary file is removed after the test, whether it passed or failed,
                    // but only when it was written for a found proxy.
                    File f = new File(COMConfigManager.PROXY_CONFIG_DIR, "TEMP_PROXY_TEMP_X.properties");
                    f.delete();
                }
            });
        } catch (Throwable t) {
            // Uses the bundle's UNKNOWN_ERRORCODE text, since a throwable caught here carries no
            // status code.
            BundleUtil.showExceptionDialog(this, BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), "UNKNOWN_ERRORCODE.text"), t);
        }

    }//GEN-LAST:event_testButtonActionPerformed

    /**
     * Choose a "save path" for the generated PLD reports
     *
     * @param evt {@link ActionEvent}
     */
    private void browsePldReportPathButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browsePldReportPathButtonActionPerformed

        // Open a FileDialog
        JFileChooser fc = new JFileChooser(config.getPld_reportPath());
        // The chooser opens at the current report path; when that is null, JFileChooser starts in
        // the user's default directory.
        fc.setDialogTitle("PLD report save path");
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        // Only folders can be picked, because the value is a save location, not a file.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Store the selected path in the config, relativize the path, if possible
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The path is written to the config, and the READ_WRITE binding then updates the text
            // field. FileAndPathHelper.relativize turns the chosen folder into a relative path
            // where it can.
            config.setPld_reportPath(FileAndPathHelper.relativize(fc.getSelectedFile()).getPath());
        }
    }//GEN-LAST:event_browsePldReportPathButtonActionPerformed

    /**
     * Needed by the bindings, whose "${config.x}" expressions read the config through this getter.
     */
    public PLDModuleConfig getConfig() {
        return config;
    }

    /**
     * Returns the live, bound instance, so callers that change it also change what the form shows.
     */
    @Override
    public AbstractModuleConfig getAbstractModuleConfig() {
        return this.config;
    }

    @Override
    public void setAbstractModuleConfig(AbstractModuleConfig config) {
        // Values are copied into the existing instance instead of replacing it, so the bindings
        // stay attached to the same object. A null or non-PLD config is ignored.
        if (config != null && config instanceof PLDModuleConfig) {
            this.config.setValues(config);
        }
    }

    /**
     * Returns the live observable list; changing it changes the proxy combo box items.
     */
    public List<String> getProxyList() {
        return proxyList;
    }

    @Override
    public void trimmFields() {
        // Each of the five text values is trimmed through trimValue and written back. The field's
        // label is collected only when the value changed, so a host of " a " becomes "a" and adds
        // "host". The port and proxy are not touched, and the collected names go to
        // showFieldTrimmedWarning.
        List<String> trimmedFields = new ArrayList<>();

        String oldVal = config.getPld_host();
        config.setPld_host(super.trimValue(oldVal));
        if (valueChanged(oldVal, config.getPld_host())) {
            trimmedFields.add("host");
        }

        oldVal = config.getPld_path();
        config.setPld_path(super.trimValue(oldVal));
        if (valueChanged(oldVal, config.getPld_path())) {
            trimmedFields.add("path");
        }

        oldVal = config.getPld_user();
        config.setPld_user(super.trimValue(oldVal));
        if (valueChanged(oldVal, config.getPld_user())) {
            trimmedFields.add("user");
        }

        oldVal = config.getPld_password();
        config.setPld_password(super.trimValue(oldVal));
        if (valueChanged(oldVal, config.getPld_password())) {
            trimmedFields.add("password");
        }

        oldVal = config.getPld_reportPath();
        config.setPld_reportPath(super.trimValue(oldVal));
        if (valueChanged(oldVal, config.getPld_reportPath())) {
            trimmedFields.add("report-path");
        }

        showFieldTrimmedWarning(trimmedFields);
    }

    @Override
    public boolean validateFields() {
        // Every check is folded in with &=, so all of them run and one failure makes the result
        // false. The proxy is optional and not checked; the port must be positive and below 65535.
        boolean valid = true;

        //check if all mandatory fields contains a value
        valid &= config.getPld_host() != null && !config.getPld_host().isEmpty();
        valid &= config.getPld_path() != null && !config.getPld_path().isEmpty();
        valid &= config.getPld_user() != null && !config.getPld_user().isEmpty();
        valid &= config.getPld_password() != null && !config.getPld_password().isEmpty();
        valid &= config.getPld_reportPath() != null && !config.getPld_reportPath().isEmpty();
        valid &= config.getPld_port() > 0 && config.getPld_port() < 65535;

        return valid;
    }
}

/*
 * Edits one proxy configuration object through a Swing form with a type combo, host, port, user,
 * password and a style combo that is only enabled for FTP. The constructor fills the option lists,
 * builds the generated widgets, adds a listener on the host text, and then binds each input widget
 * to a property of the config with Beans Binding. Edits in the form flow into the config, and the
 * proxy type decides which widgets are enabled. The config field is the shared state that the
 * bindings, the colour and font handlers, trimming and validation all read. Showing the password
 * in plain text requires a rights check through the admin manager.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * This Configuration Fragment is responsible for setting the proxy informations.
 * It will forwards the set information to a proxy configuration object.
 */
public class ProxyConfigPanel extends ConfigPanelAbstract {

    /**
     * This is the only config object the panel works on. It is final, so setConfig passes new
     * values to this same object instead of replacing it, and the bindings from initBinding keep
     * reading this one reference. It is constructed with the current time in milliseconds.
     */
    private final de.bririvan.com_manager.bo.modules.proxy.ProxyConfig config =
            new de.bririvan.com_manager.bo.modules.proxy.ProxyConfig(System.currentTimeMillis());
    /**
     * This list backs the type combo, and its order from initLists is the order the options appear
     * in. The binding expressions compare against these exact spellings.
     */
    private final List<String> proxyTypeList = new ArrayList<>();
    private final List<String> proxyStyleList = new ArrayList<>();
    /**
     * This flag is true while the password field shows plain text. Only
     * showPasswordButtonActionPerformed changes it, and it becomes true only after admin rights
     * are granted.
     */
    private boolean pwdVisible = false;

    /**
     * Creates new proxy configuration panel
     */
    public ProxyConfigPanel() {
        super();
        // The order of these calls matters. The lists must be filled before initBinding builds the
        // combo bindings from them. initComponents must run before anything touches the widgets,
        // because those fields are null until then. The listener is attached before the bindings,
        // so the binding's first write of the host text already triggers a colour update.
        initLists();
        initComponents();
        customInitComponents();
        initBinding();
        // The type label is made bold once here. The weight of the host, port and style labels is
        // set per type in proxyTypeComboBoxActionPerformed.
        Font f = proxyTypeLabel.getFont();
        proxyTypeLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
    }

    /**
     * Initialize the custom components necessary for the proper component manipulation. All custom changes such as
     * event listeners will be configured here.
     */
    private void customInitComponents() {
        initListeners();
        // This sets an initial colour before the bindings have written any text. Later updates
        // come from the document listener.
        updateTextFieldColor();
    }

    /**
     * The host background is chosen in priority order. A type of DIRECT, compared
     * case-insensitively, greys the field out whatever its text. Otherwise empty text marks it as
     * mandatory, and anything else gets the normal colour. For example, with type HTTP and host ""
     * the field gets MANDATORY_COLOR, and typing one character fires insertUpdate and switches it
     * to NON_MANDATORY_COLOR.
     */
    private void updateTextFieldColor() {
        if (config.getProxy_type().equalsIgnoreCase("DIRECT")) {
            proxyHostTextField.setBackground(ConfigMainFrame.DEACTIVATED_COLOR);
        } else if (proxyHostTextField.getText() == null || proxyHostTextField.getText().isEmpty()) {
            proxyHostTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
        } else {
            proxyHostTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
        }
    }

    /**
     * Initialize all of the necessary listeners for this component.
     */
    private void initListeners() {
        // All three callbacks do the same thing. Any insertion, removal or attribute change in the
        // host document recolours the field, including text the binding writes into it.
        DocumentListener dl = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                ProxyConfigPanel.this.updateTextFieldColor();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                ProxyConfigPanel.this.updateTextFieldColor();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                ProxyConfigPanel.this.updateTextFieldColor();
            }
        };
        // Only the host field is watched, so the colours of the other fields never change here.
        proxyHostTextField.getDocument().addDocumentListener(dl);
    }

    /**
     * This is a helper function that is used to initialize the helping list of possible proxy information.
     */
    private void initLists() {
        // These strings must match the literals in the initBinding expressions, in
        // proxyTypeComboBoxActionPerformed and in validateFields, such as "DIRECT" and "FTP".
        // Renaming one here alone would change enabling and validation without any error.
        proxyTypeList.add("DIRECT");
        proxyTypeList.add("FTP");
        proxyTypeList.add("HTTP");
        proxyTypeList.add("HTTP_TUNNEL");
        proxyTypeList.add("SOCKS4");
        proxyTypeList.add("SOCKS4A");
        proxyTypeList.add("SOCKS5");
        // The style options only take effect while the type is FTP, because the style combo is
        // enabled only then.
        proxyStyleList.add("OPEN");
        proxyStyleList.add("SITE");
    }

    /**
     * Method necessary to bind the gui fields of this component to the model data.
     */
    private void initBinding() {
        BindingGroup bindingGroup = new BindingGroup();
        // This replaces the placeholder "Item 1" to "Item 4" model set in initComponents with the
        // entries of proxyTypeList.
        JComboBoxBinding jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, proxyTypeList, proxyTypeComboBox);
        bindingGroup.addBinding(jComboBoxBinding);
        // This is a two-way link between config.proxy_type and the selected item. Choosing an
        // option writes its string into the config. The "${config...}" path is resolved on this
        // panel through getConfig.
        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_type}"), proxyTypeComboBox, BeanProperty.create("selectedItem"));
        bindingGroup.addBinding(binding);
        // The same enable condition is repeated for the host, port, user and password widgets.
        // They are enabled unless the type is null, "DIRECT" or "NONE". "NONE" is not in
        // proxyTypeList but is still treated as no proxy. With READ, the config drives the widget
        // and never the reverse.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyHostLabel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_host}"), proxyHostTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyHostTextField, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyPortLabel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        // The spinner value is bound two-way to proxy_port. The spinner model limits user input to
        // 1..65535.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_port}"), proxyPortSpinner, BeanProperty.create("value"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyPortSpinner, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyUserLabel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_user}"), proxyUserTextField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyUserTextField, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyPasswordLabel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_password}"), proxyPasswordField, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), proxyPasswordField, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        // The style label and combo are enabled only when the type is exactly "FTP". This matches
        // the extra style check in validateFields.
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type == \"FTP\"}"), proxyStyleLabel, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        // This does the same replacement of placeholder items for the style combo, using
        // proxyStyleList.
        jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, proxyStyleList, proxyStyleComboBox);
        bindingGroup.addBinding(jComboBoxBinding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_style}"), proxyStyleComboBox, BeanProperty.create("selectedItem"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.proxy_type == \"FTP\"}"), proxyStyleComboBox, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxy_type != null && config.proxy_type != \"DIRECT\" && config.proxy_type != \"NONE\"}"), showPasswordButton, BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        // Nothing synchronises until bind() is called. The group is a local variable and is not
        // stored, so nothing here can unbind it later.
        bindingGroup.bind();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        proxyPanel = new javax.swing.JPanel();
        proxyTypeLabel = new javax.swing.JLabel();
        proxyTypeComboBox = new javax.swing.JComboBox<String>();
        proxyHostLabel = new javax.swing.JLabel();
        proxyHostTextField = new javax.swing.JTextField();
        proxyPortLabel = new javax.swing.JLabel();
        proxyPortSpinner = new javax.swing.JSpinner();
        proxyUserLabel = new javax.swing.JLabel();
        proxyUserTextField = new javax.swing.JTextField();
        proxyPasswordLabel = new javax.swing.JLabel();
        proxyPasswordField = new javax.swing.JPasswordField();
        proxyStyleLabel = new javax.swing.JLabel();
        proxyStyleComboBox = new javax.swing.JComboBox<String>();
        showPasswordButton = new javax.swing.JButton();

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
        proxyTypeLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpProxyType.text")); // NOI18N

        // These placeholder items are overwritten when initBinding attaches the JComboBoxBinding.
        proxyTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        proxyTypeComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyTypeComboBoxActionPerformed(evt);
            }
        });

        proxyHostLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpProxyHost.text")); // NOI18N

        proxyPortLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpProxyPort.text")); // NOI18N

        // The spinner starts at 21 with minimum 1, maximum 65535 and step 1. Once bound, its value
        // comes from the config's port.
        proxyPortSpinner.setModel(new javax.swing.SpinnerNumberModel(21, 1, 65535, 1));
        // The pattern "#####" shows up to five digits without grouping separators, so 8080 is
        // displayed as 8080, not 8,080.
        proxyPortSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(proxyPortSpinner, "#####"));

        proxyUserLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpProxyUser.text")); // NOI18N

        proxyPasswordLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpProxyPassword.text")); // NOI18N

        proxyStyleLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpProxyStyle.text")); // NOI18N

        proxyStyleComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        // This is the starting icon for the masked state. showPasswordButtonActionPerformed swaps
        // between visibility_on and visibility_off.
        showPasswordButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png"))); // NOI18N
        showPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showPasswordButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout proxyPanelLayout = new javax.swing.GroupLayout(proxyPanel);
        proxyPanel.setLayout(proxyPanelLayout);
        proxyPanelLayout.setHorizontalGroup(
            proxyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(proxyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(proxyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(proxyHostTextField)
                    .addComponent(proxyUserTextField)
                    .addComponent(proxyTypeLabel)
                    .addComponent(proxyTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(proxyHostLabel)
                    .addComponent(proxyPortLabel)
                    .addComponent(proxyPortSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(proxyUserLabel)
                    .addComponent(proxyPasswordLabel)
                    .addComponent(proxyStyleLabel)
                    .addComponent(proxyStyleComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(proxyPanelLayout.createSequentialGroup()
                        .addComponent(proxyPasswordField, javax.swing.GroupLayout.DEFAULT_SIZE, 204, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(showPasswordButton)))
                .addContainerGap())
        );
        // Fields stack from top to bottom in this order: type, host, port, user, password with the
        // button beside it, then style. A 12-pixel gap separates each label and field pair from
        // the next.
        proxyPanelLayout.setVerticalGroup(
            proxyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(proxyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(proxyTypeLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(proxyTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(proxyHostLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(proxyHostTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(proxyPortLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(proxyPortSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(proxyUserLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(proxyUserTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(proxyPasswordLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(proxyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(showPasswordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(proxyPasswordField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(12, 12, 12)
                .addComponent(proxyStyleLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(proxyStyleComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6))
        );

        // The panel itself only wraps proxyPanel and stretches it to fill the available space.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 244, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(proxyPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 336, Short.MAX_VALUE)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(proxyPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The show password button has been pressed. This method handles the procedure of requesting the admin rights and
     * revealing the password if the admin rights were granted, or hiding it again.
     *
     * @param evt The fired event.
     */
    private void showPasswordButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showPasswordButtonActionPerformed
        // Revealing the password requires admin rights, but hiding it again does not.
        if (!pwdVisible) {
            // The panel is passed to requestAdminRights, and the result is then read back through
            // isAdminRights rather than assumed.
            AdminManager.getInstance().requestAdminRights(this);

            //only react if the password should be showed.
            if (!AdminManager.getInstance().isAdminRights()) {
                // If rights are refused, the flag, echo char and icon stay unchanged, so the next
                // click asks again.
                return;
            }
            // An echo char of zero makes JPasswordField display the actual characters.
            proxyPasswordField.setEchoChar((char) 0);
            // The cut and copy property is switched together with visibility, so copying is
            // enabled only while the text is shown.
            proxyPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true); //for copy
            pwdVisible = true;
            showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
        } else {
            // Setting the bullet character masks the text again.
            proxyPasswordField.setEchoChar('\u2022');
            proxyPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false); //for copy
            pwdVisible = false;
            showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
        }
    }//GEN-LAST:event_showPasswordButtonActionPerformed

    /**
     * The combo box that selects the type of the proxy has been used. This action
     * method updates the host field color and marks the labels of the mandatory
     * components (Host, Port, Style) in bold.
     *
     * @param evt The fired event.
     */
    private void proxyTypeComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_proxyTypeComboBoxActionPerformed

        // The host colour is refreshed first, then the label weights.
        updateTextFieldColor();
        // All three labels derive their font from the host label's current font, so they share its
        // family and size. Clearing with & ~BOLD and setting with | BOLD leave other style bits
        // such as italic alone. For example, with a PLAIN (0) style, FTP gives 0|1 = BOLD for all
        // three labels. HTTP gives BOLD for host and port but 0&~1 = PLAIN for style.
        Font f = proxyHostLabel.getFont();
        // The type is read from config, not from the combo, so this depends on the selection
        // already having been written into config.proxy_type.
        switch (config.getProxy_type()) {
            case "DIRECT":
                proxyHostLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
                proxyStyleLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
                proxyPortLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
                break;
            case "FTP":
                proxyHostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                proxyStyleLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                proxyPortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                break;
            // Every other type, such as HTTP or SOCKS5, marks host and port as required but not
            // style.
            default:
                proxyHostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                proxyStyleLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
                proxyPortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                break;
        }
    }//GEN-LAST:event_proxyTypeComboBoxActionPerformed

    /**
     *
     * @return The proxy configuration to be configured for this object.
     */
    public de.bririvan.com_manager.bo.modules.proxy.ProxyConfig getConfig() {
        // This is also the bean property that the "${config.…}" paths in initBinding resolve
        // through. Its name and public visibility are therefore tied to those bindings.
        return config;
    }

    public void setConfig(de.bririvan.com_manager.bo.modules.proxy.ProxyConfig pc) {
        // This copies pc into the existing final config through setValues instead of replacing the
        // reference.
        config.setValues(pc);
    }

    /**
     *
     * @return The list of the possible proxy types.
     */
    public List<String> getProxyTypeList() {
        // This returns the same list the type combo binding was built from, not a copy.
        return proxyTypeList;
    }

    /**
     *
     * @return The list of the possible proxy styles.
     */
    public List<String> getProxyStyleList() {
        // This returns the same list the style combo binding was built from.
        return proxyStyleList;
    }

    /* overridden froom ConfigPanelAbstract */
    @Override
    public void trimmFields() {
        // This collects the names of the fields whose value changed when trimmed, to pass to
        // showFieldTrimmedWarning.
        List<String> trimmedFields = new ArrayList<>();
        // Each text value is read, trimmed with trimValue, written back, and compared with the
        // original through valueChanged. For example, host " myproxy " becomes "myproxy" and
        // "host" is added to the list, while an unchanged user or password adds nothing. The port
        // is numeric and is not trimmed.
        String oldVal = config.getProxy_host();
        config.setProxy_host(trimValue(oldVal));
        if (valueChanged(oldVal, config.getProxy_host())) {
            trimmedFields.add("host");
        }
        oldVal = config.getProxy_user();
        config.setProxy_user(trimValue(oldVal));
        if (valueChanged(oldVal, config.getProxy_user())) {
            trimmedFields.add("user");
        }
        oldVal = config.getProxy_password();
        config.setProxy_password(trimValue(oldVal));
        if (valueChanged(oldVal, config.getProxy_password())) {
            trimmedFields.add("password");
        }
        // This is called even when nothing changed, in which case it gets an empty list.
        showFieldTrimmedWarning(trimmedFields);
    }

    /* overridden froom ConfigPanelAbstract */
    @Override
    public boolean validateFields() {
        // The result starts as true and each check is ANDed into it, so a single failure keeps it
        // false.
        boolean valid = true;

        switch (config.getProxy_type()) {
            // DIRECT skips every check, so validation returns true whatever host, port and style
            // hold.
            case "DIRECT":
                //for this kind of tunnelling, there is no need to check the host and ports.
                break;
            // With no break, FTP first requires a non-empty style and then falls through to the
            // host and port checks of default. For example, FTP with style "SITE", host "" and
            // port 21 gives true for style and false for host, so the result is false.
            case "FTP":
                valid &= (config.getProxy_style() != null && (!config.getProxy_style().isEmpty()));
            default:
                valid &= (config.getProxy_host() != null && (!config.getProxy_host().isEmpty()));
                // The port must lie in 1..65535, the same range the spinner model enforces.
                valid &= (config.getProxy_port() > 0 && config.getProxy_port() <= 65535);
                break;
        }
        return valid;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel proxyHostLabel;
    /**
     * This is the one field whose document listener drives updateTextFieldColor.
     */
    private javax.swing.JTextField proxyHostTextField;
    private javax.swing.JPanel proxyPanel;
    /**
     * Its echo char and cut and copy property are switched by showPasswordButtonActionPerformed.
     */
    private javax.swing.JPasswordField proxyPasswordField;
    private javax.swing.JLabel proxyPasswordLabel;
    private javax.swing.JLabel proxyPortLabel;
    private javax.swing.JSpinner proxyPortSpinner;
    /**
     * Its items come from proxyStyleList through the binding, not from the model set in
     * initComponents.
     */
    private javax.swing.JComboBox<String> proxyStyleComboBox;
    private javax.swing.JLabel proxyStyleLabel;
    /**
     * Its items come from proxyTypeList, and its selection is bound two-way to config.proxy_type.
     */
    private javax.swing.JComboBox<String> proxyTypeComboBox;
    private javax.swing.JLabel proxyTypeLabel;
    private javax.swing.JLabel proxyUserLabel;
    private javax.swing.JTextField proxyUserTextField;
    private javax.swing.JButton showPasswordButton;
    // End of variables declaration//GEN-END:variables
}

/*
 * Swing panel that edits one SFTP module configuration: host, port, credentials, private key,
 * remote directory, timeout, proxy, jump host, and either upload- or download-specific fields.
 * Every editable component is bound through Beans Binding to a property of the single
 * SFTPModuleConfig held in the final config field, so loading a configuration copies values into
 * that object instead of replacing it. The constructor fills the proxy ID list, builds the
 * components, attaches listeners and only then binds, because bind() writes config values into
 * components that must already exist and already be listened to. The connection test and the
 * remote directory browser both work on a clone whose proxy is redirected to a temporary proxy
 * file, which deleteTempProxyConfig removes afterwards.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.util.errorhandler.BundleUtilErrorCodes;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.OverlayLayout;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * This panel shows the SFTP module specific settings.
 *
 */
@SuppressWarnings("serial")
public class ModuleConfigPanelSFTP extends ModuleConfigPanelAbstract {

	/**
	 * The one configuration object that every binding reads and writes. Because the field is
	 * final, the bindings created once in initBinding stay attached to it for the panel's
	 * lifetime, and setAbstractModuleConfig copies values into it instead of reassigning it. It is
	 * built with the current time in milliseconds as its constructor argument.
	 */
	private final SFTPModuleConfig config = new SFTPModuleConfig(System.currentTimeMillis());
	/**
	 * Items offered by the proxy combo box. The list is observable, so the JComboBoxBinding
	 * created in initBinding reflects later additions or removals made through getProxyList()
	 * without rebuilding the combo model.
	 */
	private final List<String> proxyList = ObservableCollections.observableList(new ArrayList<>());
	
	/**
	 * Creates a <code>ModuleConfigPanelSFTP</code>.
	 */
	public ModuleConfigPanelSFTP() {
        // Runs first so the list already holds "<NONE>" and the proxy IDs when initBinding
        // attaches it to the combo box.
        initProxyList();
		// Creates every component field. The remaining steps dereference these fields, so this
		// call must come before customInitComponents and initBinding or they would fail on null
		// components.
		initComponents();
		// Listeners are registered before binding on purpose: when bind() later writes the loaded
		// host, user and password into the fields, the resulting document events recolor them.
		customInitComponents();
		// Last step: bind() copies the current config values into the already created components
		// and starts two-way synchronisation.
		initBinding();
	}
	
	/**
	 * Builds the internal proxy list.
	 */
	private void initProxyList() {
		// This marker is the value getConfigClone compares against, case-insensitively, to mean
		// that no proxy is used; it turns into an empty proxy ID in the clone while the panel's
		// own config keeps the literal marker.
		proxyList.add("<NONE>");
		// Each proxy ID is appended in the order ConfigModuleManager returns them; no duplicate
		// check is made, so duplicate IDs would show twice in the combo box.
		for(ConfigProxy p : ConfigModuleManager.getInstance().getProxyList()) {
			proxyList.add(p.getProxyId());
		}
	}
	
	/**
	 * Initializes GUI components which needs additional settings like listeners,
	 */
	private void customInitComponents() {
		// Order: listeners, then bold labels, then one explicit recoloring for the state right
		// after construction.
		initListeners();
		initLabels();
		
		// Needed once at startup because no document event has fired yet; afterwards the shared
		// DocumentListener keeps the colors current.
		updateTextFieldColor();
	}
	
	/**
	 * Updates the background color of text fields because the background color of mandatory and non-mandatory fields are
	 * different.
	 */
	private void updateTextFieldColor() {
		// Same rule for each of the three required fields: text with at least one character gets
		// NON_MANDATORY_COLOR, empty or null text gets MANDATORY_COLOR, so the mandatory color
		// marks a required value that is still missing. Example: host "srv1" is shown with the
		// non-mandatory color, an empty host with the mandatory one. A single space counts as
		// filled here.
		if(sftpHostTextField.getText() != null && !sftpHostTextField.getText().isEmpty()) {
			sftpHostTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		}else {
			sftpHostTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
		
		if(sftpUserTextField.getText() != null && !sftpUserTextField.getText().isEmpty()) {
			sftpUserTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		}else {
			sftpUserTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
		
		// The password is judged by the length of the char array from getPassword rather than by
		// getText; an empty field gives length 0 and therefore the mandatory color.
		if(sftpPasswordField.getPassword() != null && sftpPasswordField.getPassword().length > 0) {
			sftpPasswordField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		}else {
			sftpPasswordField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
	}
	
	/**
	 * Initializes essential labels by highlighting them.
	 */
	private void initLabels() {
		// All four labels derive their font from the host label's font, and OR-ing BOLD into the
		// existing style keeps any italic flag while adding bold. The port label is emphasised
		// too, matching the port check in validateFields.
		Font f = sftpHostLabel.getFont();
		sftpHostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		sftpPortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		sftpUserLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		sftpPasswordLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	}
	
	/**
	 * Initializes the required listeners.
	 */
	private void initListeners() {
	    // One listener instance serves all three documents. Every insert, removal or attribute
	    // change in any of them recolors all three fields, not only the one being edited, which
	    // keeps the method stateless.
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
	    
	    // The listener sits on the current Document objects; if a field were later given a new
	    // document through setDocument, that field would no longer trigger recoloring.
	    sftpHostTextField.getDocument().addDocumentListener(dl);
	    sftpUserTextField.getDocument().addDocumentListener(dl);
	    sftpPasswordField.getDocument().addDocumentListener(dl);
	}
	
	/**
	 * Initializes the internal data binding for the GUI component.
	 */
	private void initBinding() {
		// All bindings go into one group so that the single bind() at the end activates them
		// together.
		BindingGroup bindingGroup = new BindingGroup();

		// Binds the SFTP host.
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.sftp_host}"), sftpHostTextField, BeanProperty.create("text"));
		// The EL path "config.sftp_host" resolves against this panel through the public
		// getConfig() getter, so that getter must stay public for every binding below to work.
		// READ_WRITE pushes typed text into the config; changes made through config setters reach
		// the field when the config fires property change events.
		bindingGroup.addBinding(autoBinding);

		// Binds the SFTP port.
		AutoBinding<ModuleConfigPanelSFTP, Integer, JSpinner, Integer> autoBinding1 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_port}"), sftpPortSpinner, BeanProperty.create("value"));
		// The spinner model set in initComponents limits values to 1..65535 in steps of 1, so the
		// port written from the UI into the config never leaves that range.
		bindingGroup.addBinding(autoBinding1);

		// Binds the SFTP username.
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding2 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_user}"), sftpUserTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding2);

		// Binds the SFTP password.
		AutoBinding<ModuleConfigPanelSFTP, String, JPasswordField, String> autoBinding3 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_password}"), sftpPasswordField, BeanProperty.create("text"));
		// The password field is bound through its text property, so the config receives and
		// supplies the password as a String.
		bindingGroup.addBinding(autoBinding3);

		// Binds the SFTP directory.
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding4 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_directory}"), stfpDirectoryTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding4);

		// Binds the SFTP timeout.
		AutoBinding<ModuleConfigPanelSFTP, Integer, JSpinner, Integer> autoBinding9 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.timeout}"), timeoutSpinner, BeanProperty.create("value"));
		// The bound timeout comes from a spinner limited to 0..99999 with a step of 1000; the test
		// and browse actions override it to 5000 on their clones only.
		bindingGroup.addBinding(autoBinding9);

		// Binds the proxy list.
		JComboBoxBinding cbProxyBinding = SwingBindings.createJComboBoxBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, proxyList, sftpProxyComboBox);
		// Binding the observable list replaces the combo box model set in initComponents, so the
		// combo shows "<NONE>" followed by the proxy IDs.
		bindingGroup.addBinding(cbProxyBinding);

		// Binds the selected proxy ID.
		AutoBinding<ModuleConfigPanelSFTP, String, JComboBox, String> autoBinding5 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.proxyID}"), sftpProxyComboBox, BeanProperty.create("selectedItem"));
		// The selected combo item is stored as config.proxyID unchanged, so the config holds
		// either the literal "<NONE>" or a proxy ID string; getConfigClone is where "<NONE>" is
		// turned into an empty ID.
		bindingGroup.addBinding(autoBinding5);

		// Binds the private key file.
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding6 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_prvkey}"), pvtKeyFileTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding6);

		// Binds the passphrase.
		AutoBinding<ModuleConfigPanelSFTP, String, JPasswordField, String> autoBinding7 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_passphrase}"), passphrasePasswordField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding7);

		// Binds the upload extension.
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding10 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_uploadExtension}"), uploadExtensionTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding10);

		// Binds the change extension
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding11 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_changeExtension}"), changeExtensionTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding11);

		// Binds the move directory.
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding12 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_moveDir}"), moveDirTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding12);

		// Binds the jump host activation.
		AutoBinding<ModuleConfigPanelSFTP, Boolean, JCheckBox, Boolean> autoBinding13 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.jumphost_config.jumphost_active}"), jumpHostCheckBox, BeanProperty.create("selected"));
		// The nested path writes the checkbox state into the jump host object held by the config;
		// jumpHostButtonActionPerformed later loads new values into that same object, which keeps
		// this path valid.
		bindingGroup.addBinding(autoBinding13);

		// Binds the jump host config button activation.
		AutoBinding<ModuleConfigPanelSFTP, Boolean, JButton, Boolean> autoBinding14 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ, this,
                ELProperty.create("${config.jumphost_config.jumphost_active}"), jumpHostButton, BeanProperty.create("enabled"));
		// READ only: the button's enabled state follows the jump host flag and never writes back,
		// so the jump host dialog can only be opened while the checkbox is ticked.
		bindingGroup.addBinding(autoBinding14);

		/* Binds the extended logging. */
		AutoBinding<ModuleConfigPanelSFTP, Boolean, JCheckBox, Boolean> autoBinding15 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_extendedLogging}"), extendedLoggingCheckBox, BeanProperty.create("selected"));
		bindingGroup.addBinding(autoBinding15);

		/* Binds the prefer old crypto algorithms. */
		AutoBinding<ModuleConfigPanelSFTP, Boolean, JCheckBox, Boolean> autoBinding16 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.preferOldCryptoAlgorithms}"), preferOldAlgorithmsCheckBox, BeanProperty.create("selected"));
		bindingGroup.addBinding(autoBinding16);
		
		/* Binds the download directory. */
		AutoBinding<ModuleConfigPanelSFTP, String, JTextField, String> autoBinding17 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.sftp_downloadDir}"), downloadDirTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(autoBinding17);
		
		/* Binds the support keyboard-interactive. */
		AutoBinding<ModuleConfigPanelSFTP, Boolean, JCheckBox, Boolean> autoBinding18 = Bindings.createAutoBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, this,
                ELProperty.create("${config.supportKeyboardInteractive}"), supportKeyboardInteractiveCheckBox, BeanProperty.create("selected"));
		bindingGroup.addBinding(autoBinding18);
		
		// Activates every binding above at once; from here on component edits and config changes
		// are synchronised.
		bindingGroup.bind();
	}
	
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        sftpHostLabel = new JLabel();
        sftpHostTextField = new JTextField();
        sftpPortLabel = new JLabel();
        sftpPortSpinner = new JSpinner();
        centerPanel = new JPanel();
        generalPanel = new JPanel();
        leftInnerPanel = new JPanel();
        sftpUserLabel = new JLabel();
        sftpUserTextField = new JTextField();
        pvtKeyBoxPanel = new JPanel();
        pvtKeyFileTextField = new JTextField();
        pvtKeyFileLabel = new JLabel();
        stfpDirectoryLabel = new JLabel();
        stfpDirectoryTextField = new JTextField();
        browsePvtKeyFileButton = new JButton();
        browseSftpDirButton = new JButton();
        rightInnerPanel = new JPanel();
        passwordBoxPanel = new JPanel();
        sftpPasswordField = new JPasswordField();
        sftpPasswordLabel = new JLabel();
        showPasswordButton = new JButton();
        passphraseBoxPanel = new JPanel();
        passphrasePasswordField = new JPasswordField();
        passphraseLabel = new JLabel();
        showPassphraseButton = new JButton();
        timeoutLabel = new JLabel();
        timeoutSpinner = new JSpinner();
        moduleTypeSpecificPanel = new JPanel();
        uploadModulePanel = new JPanel();
        uploadModuleLeftPanel = new JPanel();
        moveDirLabel = new JLabel();
        moveDirTextField = new JTextField();
        uploadExtensionLabel = new JLabel();
        uploadExtensionTextField = new JTextField();
        uploadModuleRightPanel = new JPanel();
        changeExtensionLabel = new JLabel();
        changeExtensionTextField = new JTextField();
        downloadModulePanel = new JPanel();
        downloadModuleLeftPanel = new JPanel();
        downloadDirLabel = new JLabel();
        downloadDirTextField = new JTextField();
        browseDownloadDirButton = new JButton();
        downloadModuleRightPanel = new JPanel();
        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        jumpHostCheckBox = new JCheckBox();
        jumpHostButton = new JButton();
        jPanel4 = new JPanel();
        sftpProxyLabel = new JLabel();
        sftpProxyComboBox = new JComboBox<>();
        testButton = new JButton();
        jPanel2 = new JPanel();
        preferOldAlgorithmsCheckBox = new JCheckBox();
        extendedLoggingCheckBox = new JCheckBox();
        supportKeyboardInteractiveCheckBox = new JCheckBox();

        // One resource bundle supplies the localized label and button texts for this panel; a
        // missing key would make getString throw and abort construction.
        ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
        sftpHostLabel.setText(bundle.getString("ModuleConfigPanelSFTP.sftpHostLabel.text")); // NOI18N

        sftpPortLabel.setText(bundle.getString("ModuleConfigPanelSFTP.sftpPortLabel.text")); // NOI18N

        // Port spinner starts at 22 and accepts 1..65535 in steps of 1.
        sftpPortSpinner.setModel(new SpinnerNumberModel(22, 1, 65535, 1));
        // The "#####" pattern shows the port without grouping separators, for example 8022 rather
        // than 8,022, and fits the five digits of 65535.
        sftpPortSpinner.setEditor(new JSpinner.NumberEditor(sftpPortSpinner, "#####"));

        // Zero rows means as many rows as needed, two columns, 6 pixels horizontal gap; the left
        // and right inner panels added below split the width evenly.
        generalPanel.setLayout(new GridLayout(0, 2, 6, 0));

        sftpUserLabel.setText(bundle.getString("ModuleConfigPanelSFTP.sftpUserLabel.text")); // NOI18N

        // This label text is a literal rather than a bundle entry, so it does not change with the
        // locale.
        pvtKeyFileLabel.setText("Private-Key-File (OPEN-SSH Format)");

        GroupLayout pvtKeyBoxPanelLayout = new GroupLayout(pvtKeyBoxPanel);
        pvtKeyBoxPanel.setLayout(pvtKeyBoxPanelLayout);
        pvtKeyBoxPanelLayout.setHorizontalGroup(
            pvtKeyBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pvtKeyBoxPanelLayout.createSequentialGroup()
                .addComponent(pvtKeyFileLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(pvtKeyFileTextField)
        );
        pvtKeyBoxPanelLayout.setVerticalGroup(
            pvtKeyBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pvtKeyBoxPanelLayout.createSequentialGroup()
                .addComponent(pvtKeyFileLabel)
                .addGap(3, 3, 3)
                .addComponent(pvtKeyFileTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        stfpDirectoryLabel.setText(bundle.getString("ModuleConfigPanelSFTP.sftpDirectoryLabel.text")); // NOI18N

        // The "..." buttons open choosers; their handlers are the browse methods further down.
        browsePvtKeyFileButton.setText("..."); // NOI18N
        browsePvtKeyFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browsePvtKeyFileButtonActionPerformed(evt);
            }
        });

        browseSftpDirButton.setText("..."); // NOI18N
        browseSftpDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseSftpDirButtonActionPerformed(evt);
            }
        });

        // Left column: user name, private key box with its browse button, then remote directory
        // with its browse button aligned to the right edge.
        GroupLayout leftInnerPanelLayout = new GroupLayout(leftInnerPanel);
        leftInnerPanel.setLayout(leftInnerPanelLayout);
        leftInnerPanelLayout.setHorizontalGroup(
            leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(leftInnerPanelLayout.createSequentialGroup()
                .addGroup(leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sftpUserTextField)
                    .addGroup(leftInnerPanelLayout.createSequentialGroup()
                        .addGroup(leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(sftpUserLabel)
                            .addComponent(stfpDirectoryLabel))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, leftInnerPanelLayout.createSequentialGroup()
                        .addGroup(leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(stfpDirectoryTextField)
                            .addComponent(pvtKeyBoxPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(6, 6, 6)
                        .addGroup(leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(browsePvtKeyFileButton, GroupLayout.Alignment.TRAILING)
                            .addComponent(browseSftpDirButton, GroupLayout.Alignment.TRAILING))))
                .addGap(0, 0, 0))
        );
        leftInnerPanelLayout.setVerticalGroup(
            leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(leftInnerPanelLayout.createSequentialGroup()
                .addComponent(sftpUserLabel)
                .addGap(3, 3, 3)
                .addGroup(leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(leftInnerPanelLayout.createSequentialGroup()
                        .addComponent(sftpUserTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(12, 12, 12)
                        .addComponent(pvtKeyBoxPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(browsePvtKeyFileButton))
                .addGap(12, 12, 12)
                .addComponent(stfpDirectoryLabel)
                .addGap(3, 3, 3)
                .addGroup(leftInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(browseSftpDirButton)
                    .addComponent(stfpDirectoryTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        // First cell of the two-column generalPanel.
        generalPanel.add(leftInnerPanel);

        sftpPasswordLabel.setText(bundle.getString("ModuleConfigPanelSFTP.sftpPasswordLabel.text")); // NOI18N

        GroupLayout passwordBoxPanelLayout = new GroupLayout(passwordBoxPanel);
        passwordBoxPanel.setLayout(passwordBoxPanelLayout);
        passwordBoxPanelLayout.setHorizontalGroup(
            passwordBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(passwordBoxPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(passwordBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(passwordBoxPanelLayout.createSequentialGroup()
                        .addComponent(sftpPasswordLabel)
                        .addContainerGap(221, Short.MAX_VALUE))
                    .addComponent(sftpPasswordField)))
        );
        passwordBoxPanelLayout.setVerticalGroup(
            passwordBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, passwordBoxPanelLayout.createSequentialGroup()
                .addComponent(sftpPasswordLabel)
                .addGap(3, 3, 3)
                .addComponent(sftpPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Initial icon matches the masked state; showPasswordButtonActionPerformed switches
        // between this resource and visibility_off.png.
        showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png"))); // NOI18N
        showPasswordButton.setIconTextGap(0);
        showPasswordButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showPasswordButtonActionPerformed(evt);
            }
        });

        // Passphrase label text is a literal, not taken from the bundle.
        passphraseLabel.setText("Passphrase");

        GroupLayout passphraseBoxPanelLayout = new GroupLayout(passphraseBoxPanel);
        passphraseBoxPanel.setLayout(passphraseBoxPanelLayout);
        passphraseBoxPanelLayout.setHorizontalGroup(
            passphraseBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(passphraseBoxPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(passphraseBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(passphrasePasswordField)
                    .addGroup(passphraseBoxPanelLayout.createSequentialGroup()
                        .addComponent(passphraseLabel)
                        .addContainerGap()))
            )
        );
        passphraseBoxPanelLayout.setVerticalGroup(
            passphraseBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, passphraseBoxPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(passphraseLabel)
                .addGap(3, 3, 3)
                .addComponent(passphrasePasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );

        showPassphraseButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png"))); // NOI18N
        showPassphraseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showPassphraseButtonActionPerformed(evt);
            }
        });

        timeoutLabel.setText(bundle.getString("ModuleConfigPanelSFTP.timeoutLabel.text")); // NOI18N

        // Timeout spinner runs 0..99999 and each arrow click moves by 1000, so stepping up from 0
        // gives 1000, 2000 and so on; typed values between steps are still accepted.
        timeoutSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(99999), Integer.valueOf(1000)));
        // Same grouping-free five-digit format as the port, which covers the maximum of 99999.
        timeoutSpinner.setEditor(new JSpinner.NumberEditor(timeoutSpinner, "#####"));

        GroupLayout rightInnerPanelLayout = new GroupLayout(rightInnerPanel);
        rightInnerPanel.setLayout(rightInnerPanelLayout);
        rightInnerPanelLayout.setHorizontalGroup(
            rightInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(rightInnerPanelLayout.createSequentialGroup()
                .addGroup(rightInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(passphraseBoxPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(passwordBoxPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(rightInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(showPasswordButton, GroupLayout.Alignment.TRAILING)
                    .addComponent(showPassphraseButton, GroupLayout.Alignment.TRAILING)))
            .addGroup(rightInnerPanelLayout.createSequentialGroup()
                .addGroup(rightInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(timeoutLabel)
                    .addComponent(timeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        rightInnerPanelLayout.setVerticalGroup(
            rightInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(rightInnerPanelLayout.createSequentialGroup()
                .addGroup(rightInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(passwordBoxPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(showPasswordButton))
                .addGap(12, 12, 12)
                .addGroup(rightInnerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(passphraseBoxPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(showPassphraseButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(timeoutLabel)
                .addGap(3, 3, 3)
                .addComponent(timeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Second cell of generalPanel, next to leftInnerPanel.
        generalPanel.add(rightInnerPanel);

        // OverlayLayout stacks its children on top of each other; setAbstractModuleConfig later
        // leaves only the upload or the download panel in it, depending on the module type.
        moduleTypeSpecificPanel.setLayout(new OverlayLayout(moduleTypeSpecificPanel));

        // Upload fields in two equal columns: move directory and upload extension on the left,
        // change extension on the right.
        uploadModulePanel.setLayout(new GridLayout(0, 2, 6, 0));

        moveDirLabel.setText(bundle.getString("ModuleConfigPanelSFTP.moveDir.text")); // NOI18N

        uploadExtensionLabel.setText(bundle.getString("ModuleConfigPanelSFTP.uploadExtension.text")); // NOI18N

        GroupLayout uploadModuleLeftPanelLayout = new GroupLayout(uploadModuleLeftPanel);
        uploadModuleLeftPanel.setLayout(uploadModuleLeftPanelLayout);
        uploadModuleLeftPanelLayout.setHorizontalGroup(
            uploadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(moveDirTextField)
            .addComponent(uploadExtensionTextField)
            .addGroup(uploadModuleLeftPanelLayout.createSequentialGroup()
                .addComponent(uploadExtensionLabel)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(uploadModuleLeftPanelLayout.createSequentialGroup()
                .addComponent(moveDirLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        uploadModuleLeftPanelLayout.setVerticalGroup(
            uploadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(uploadModuleLeftPanelLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(moveDirLabel)
                .addGap(3, 3, 3)
                .addComponent(moveDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(uploadExtensionLabel)
                .addGap(3, 3, 3)
                .addComponent(uploadExtensionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        uploadModulePanel.add(uploadModuleLeftPanel);

        changeExtensionLabel.setText(bundle.getString("ModuleConfigPanelSFTP.changeExtension.text")); // NOI18N

        GroupLayout uploadModuleRightPanelLayout = new GroupLayout(uploadModuleRightPanel);
        uploadModuleRightPanel.setLayout(uploadModuleRightPanelLayout);
        uploadModuleRightPanelLayout.setHorizontalGroup(
            uploadModuleRightPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(uploadModuleRightPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(uploadModuleRightPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(changeExtensionTextField)
                    .addGroup(uploadModuleRightPanelLayout.createSequentialGroup()
                        .addComponent(changeExtensionLabel)
                        .addGap(0, 184, Short.MAX_VALUE))))
        );
        uploadModuleRightPanelLayout.setVerticalGroup(
            uploadModuleRightPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(uploadModuleRightPanelLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(changeExtensionLabel)
                .addGap(3, 3, 3)
                .addComponent(changeExtensionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(59, Short.MAX_VALUE))
        );

        uploadModulePanel.add(uploadModuleRightPanel);

        // Both type-specific panels are added here, so until setAbstractModuleConfig runs they
        // overlap in the same area.
        moduleTypeSpecificPanel.add(uploadModulePanel);

        // Download fields use the same two-column grid, with the directory chooser on the left.
        downloadModulePanel.setLayout(new GridLayout(0, 2, 6, 0));

        downloadDirLabel.setText(bundle.getString("ModuleConfigPanelSFTP.downloadDir.text")); // NOI18N

        browseDownloadDirButton.setText("..."); // NOI18N
        browseDownloadDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseDownloadDirButtonActionPerformed(evt);
            }
        });

        GroupLayout downloadModuleLeftPanelLayout = new GroupLayout(downloadModuleLeftPanel);
        downloadModuleLeftPanel.setLayout(downloadModuleLeftPanelLayout);
        downloadModuleLeftPanelLayout.setHorizontalGroup(
            downloadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(downloadModuleLeftPanelLayout.createSequentialGroup()
                .addGroup(downloadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(downloadDirLabel)
                    .addComponent(downloadDirTextField))
                .addGap(6, 6, 6)
                .addComponent(browseDownloadDirButton)
                .addGap(0, 0, 0))
        );
        downloadModuleLeftPanelLayout.setVerticalGroup(
            downloadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(downloadModuleLeftPanelLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addGroup(downloadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(browseDownloadDirButton)
                    .addGroup(downloadModuleLeftPanelLayout.createSequentialGroup()
                        .addComponent(downloadDirLabel)
                        .addGap(3, 3, 3)
                        .addComponent(downloadDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(6, 6, 6))
        );

        downloadModulePanel.add(downloadModuleLeftPanel);

        GroupLayout downloadModuleRightPanelLayout = new GroupLayout(downloadModuleRightPanel);
        downloadModuleRightPanel.setLayout(downloadModuleRightPanelLayout);
        // The right download column holds no components; its empty gap keeps the GridLayout cell
        // occupied so the download directory row takes only the left half.
        downloadModuleRightPanelLayout.setHorizontalGroup(
            downloadModuleRightPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 327, Short.MAX_VALUE)
        );
        downloadModuleRightPanelLayout.setVerticalGroup(
            downloadModuleRightPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 112, Short.MAX_VALUE)
        );

        downloadModulePanel.add(downloadModuleRightPanel);

        // Second overlaid child; see setAbstractModuleConfig for which one remains visible.
        moduleTypeSpecificPanel.add(downloadModulePanel);

        GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
            centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(generalPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(moduleTypeSpecificPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(0, 0, 0))
        );
        centerPanelLayout.setVerticalGroup(
            centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addComponent(generalPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(moduleTypeSpecificPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Two-column row holding the jump host box on the left and the proxy box on the right.
        jPanel1.setLayout(new GridLayout(0, 2, 6, 0));

        jumpHostCheckBox.setText(bundle.getString("ModuleConfigPanelSFTP.jumpHostCheckBox.text")); // NOI18N

        jumpHostButton.setText(bundle.getString("ModuleConfigPanelSFTP.jumpHostButton.text")); // NOI18N
        jumpHostButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jumpHostButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jumpHostCheckBox)
                    .addComponent(jumpHostButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jumpHostCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jumpHostButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.add(jPanel3);

        sftpProxyLabel.setText(bundle.getString("ModuleConfigPanelSFTP.sftpProxyLabel.text")); // NOI18N

        // These four items are only the initial model; cbProxyBinding in initBinding installs the
        // proxy list as the combo's content.
        sftpProxyComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sftpProxyLabel)
                    .addComponent(sftpProxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(sftpProxyLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sftpProxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.add(jPanel4);

        testButton.setText(bundle.getString("ModuleConfigPanelSFTP.testButton.text")); // NOI18N
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        // One row of three equal cells for the three option checkboxes.
        jPanel2.setLayout(new GridLayout(1, 3, 6, 0));

        preferOldAlgorithmsCheckBox.setText(bundle.getString("ModuleConfigPanelSFTP.preferOldAlgorithmsCheckBox.text")); // NOI18N
        jPanel2.add(preferOldAlgorithmsCheckBox);

        extendedLoggingCheckBox.setText(bundle.getString("ModuleConfigPanelSFTP.extendedLoggingCheckBox.text")); // NOI18N
        jPanel2.add(extendedLoggingCheckBox);

        supportKeyboardInteractiveCheckBox.setText(bundle.getString("ModuleConfigPanelSFTP.supportKeyboardInteractiveCheckBox.text")); // NOI18N
        jPanel2.add(supportKeyboardInteractiveCheckBox);

        // The panel's own layout: host and port on top, then the general and type-specific area,
        // the jump host/proxy row, the checkbox row, and the test button pushed to the bottom
        // right by a stretching gap with a fixed preferred width of 100.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(sftpHostLabel)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(sftpHostTextField))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(sftpPortLabel)
                            .addComponent(sftpPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(centerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(testButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(sftpHostLabel)
                        .addGap(3, 3, 3)
                        .addComponent(sftpHostTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(sftpPortLabel)
                        .addGap(3, 3, 3)
                        .addComponent(sftpPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(12, 12, 12)
                .addComponent(centerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(testButton)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Toggles between showing the password in clear text and masking it. Revealing requires admin
	 * rights; masking again does not.
	 */
	private void showPasswordButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showPasswordButtonActionPerformed
    	
		if(!pwdVisible) {
			// Asks for admin rights and then checks the outcome separately; if they were not
			// granted the method returns with the field still masked and pwdVisible unchanged.
			AdminManager.getInstance().requestAdminRights(this);
	    	if(!AdminManager.getInstance().isAdminRights())
	    		return;
	    	// An echo character of 0 makes JPasswordField display the typed characters.
	    	sftpPasswordField.setEchoChar((char)0);
	    	// Cut and copy are allowed only while the value is revealed and are switched off again
	    	// when it is masked.
	    	sftpPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true);
	    	pwdVisible = true;
        	// The icon shows the action available next, so visibility_off is displayed while the
        	// password is readable.
        	showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
		}else {
			// Restores masking with the bullet echo character.
			sftpPasswordField.setEchoChar('\u2022');
			sftpPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false);
			pwdVisible = false;
        	showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
		}
	}//GEN-LAST:event_showPasswordButtonActionPerformed

	/**
	 * Visibility state of the two toggle buttons; both start false, matching the masked fields and
	 * the visibility_on icons set in initComponents.
	 */
	private boolean pwdVisible = false;
	private boolean passphraseVisible = false;
	/**
	 * Connection test for the current settings, run inside a progress bar; it never tests the live
	 * config, only a clone built by getConfigClone.
	 */
	private void testButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testButtonActionPerformed
		try {
			// validateConfig is inherited; a failed validation returns before any temporary proxy
			// file is written.
			if(!validateConfig())
				return;
			
			// The progress bar is owned by the inherited parentDialog, and result dialogs below
			// use the bar itself as their owner.
			ProgressBar progressBar = ProgressBar.createInstance(parentDialog);
			progressBar.showBar(() -> {
				/* Create a clone of the current configuration and set values which are specifically for test mode.
				 * This is required because the test connection isn't allowed to make any changes in existing 
				 * proxy configurations. But it is required to handle the selected proxy. Therefore use a tmp proxy which
				 * is identical with the selected proxy and change that one.
				 */
				SFTPModuleConfig configClone = getConfigClone();
				
				/* Set the test connection timeout. */
				configClone.setTimeout(5000);
				
				/* Do the test. */
				Response r;
				// Download modules are tested with a download request; all others go through the
				// upload path, which first lets the user choose test files.
				if(configClone.isDownloadModule()) {
					r = CommunicationModuleManager.getInstance().handleTestDownloadRequest(
							RequestHandler.UNKNOWN_MODULE_ID, configClone);	
				}else {
					// Shift requests admin rights; holding Alt as well keeps the test files.
					boolean requestAdminRights = (evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
					// Worked cases: Shift alone gives requestAdminRights true and deleteTestFiles
					// true; Shift with Alt gives true and false; without Shift both are false
					// whatever Alt does.
					boolean deleteTestFiles = requestAdminRights && (evt.getModifiers() & ActionEvent.ALT_MASK) == 0;
					// The entry returned by the test file dialog is passed unchanged to the upload
					// test request.
					Map.Entry<Boolean, List<String>> testFiles = showChooseTestFileDialog(requestAdminRights, deleteTestFiles);
					r = CommunicationModuleManager.getInstance().handleTestUploadRequest(
						RequestHandler.UNKNOWN_MODULE_ID, configClone, testFiles);
				}
				
				/* Analyze the test connection result. */
				if (r.getResponseType() == 0) {
					// A response type of 0 is treated as success; any other type falls into the
					// error branch.
					JOptionPane.showMessageDialog(progressBar, 
							BundleUtilComConfig.getString("ModuleConfigPanelSFTP.success.msg"), 
							BundleUtilComConfig.getString("ModuleConfigPanelSFTP.success.title"), JOptionPane.INFORMATION_MESSAGE);
				} else {
					/*
					 * Get the correct error text from the error code
					 * together with current locale.
					 */
					String errorText = r.getErrorTextEN();
					// For a status code N the localized text is looked up under the key "N.text";
					// if the lookup throws, errorText keeps the English text from the response.
					try {
						errorText = BundleUtilErrorCodes.getString(
								BundleUtilErrorCodes.getCurrentBundleType(),
								r.getStatusCode() + ".text");
					} catch (Exception ex) {
						/*
						 * If language specific error text for error
						 * code is not found, the English error text will
						 * be shown.
						 */
					}

					// Error message has the form "statusCode - text" and is shown together with
					// the exception carried by the response.
					BundleUtil.showExceptionDialog(progressBar,
							r.getStatusCode() + " - " + errorText,
							r.getException());
				}
			});
		}catch(Throwable t) {
			// Any Throwable escaping the block, for example from validateConfig or from creating
			// the progress bar, is reported with the generic UNKNOWN_ERRORCODE text.
			BundleUtil.showExceptionDialog(this,
					BundleUtilErrorCodes.getString(
							BundleUtilErrorCodes.getCurrentBundleType(),
							"UNKNOWN_ERRORCODE.text"), t);
		}finally {
			// Runs on every exit, including the early return after failed validation; when no
			// temporary proxy file was written, the delete simply finds nothing.
			deleteTempProxyConfig();
		}
	}//GEN-LAST:event_testButtonActionPerformed

    /**
     * Same toggle as for the password but for the passphrase field, with its own passphraseVisible
     * flag and icon.
     */
    private void showPassphraseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showPassphraseButtonActionPerformed
        if(!passphraseVisible) {
			// Same admin gate as for the password; without rights the passphrase stays masked and
			// the flag stays false.
			AdminManager.getInstance().requestAdminRights(this);
	    	if(!AdminManager.getInstance().isAdminRights())
	    		return;
	    	passphrasePasswordField.setEchoChar((char)0);
	    	passphrasePasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true);
	    	passphraseVisible = true;
        	showPassphraseButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
		}else {
			passphrasePasswordField.setEchoChar('\u2022');
			passphrasePasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false);
			passphraseVisible = false;
        	showPassphraseButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
		}
    }//GEN-LAST:event_showPassphraseButtonActionPerformed

    /**
     * Lets the user pick a local private key file and stores its path in the config.
     */
    private void browsePvtKeyFileButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browsePvtKeyFileButtonActionPerformed
        // Starts in the currently configured key path; JFileChooser treats a null path as the
        // user's default directory.
        JFileChooser fc = new JFileChooser(config.getSftp_prvkey());
        fc.setDialogTitle("Private-Key-File (OPEN-SSH Format)");
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only the custom filter is offered. It accepts directories, so navigation works, and any
        // regular file, so no file type is actually excluded.
        fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
                return f.isDirectory() || f.isFile();
            }

            public String getDescription() {
                return "Private-Key-File (OPEN-SSH Format)";
            }
        });
		
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The path from FileAndPathHelper.relativize is written to the config rather than to
			// the text field; the field shows it through the READ_WRITE binding.
			config.setSftp_prvkey(FileAndPathHelper.relativize(fc.getSelectedFile()).getPath());
		}
    }//GEN-LAST:event_browsePvtKeyFileButtonActionPerformed

    /**
     * Edits a clone of the jump host settings, so cancelling the dialog leaves the config
     * untouched. The result is read after setVisible returns, and only a saved dialog is loaded
     * back, into the existing jump host object so that the nested bindings keep pointing at it.
     */
    private void jumpHostButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jumpHostButtonActionPerformed
        JumpHostConfigDialog dlg = new JumpHostConfigDialog(parentDialog, config.getJumphost_config().createClone());
        dlg.setVisible(true);
        if(dlg.isSaved())
        	config.getJumphost_config().load(dlg.getConfig());
    }//GEN-LAST:event_jumpHostButtonActionPerformed

    /**
     * Lets the user pick a local download directory, starting from the configured one or, if there
     * is none, from the main configuration's root path.
     */
    private void browseDownloadDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseDownloadDirButtonActionPerformed
        String dir = config.getSftp_downloadDir();
        // A null, empty or whitespace-only download directory (isBlank) falls back to
        // getHvs32Rootpath() from the inherited main configuration.
        dir = (dir==null || dir.isBlank() ? getMainConfig().getHvs32Rootpath() : dir);
        
        JFileChooser fc = new JFileChooser(dir);
        
        fc.setDialogTitle(BundleUtilComConfig.getString("ModuleConfigPanelSFTP.SlectDownloadDirDialog.Title.text"));
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        // Only directories can be chosen, and the approve button gets a localized text.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setApproveButtonText(BundleUtilComConfig.getString("ModuleConfigPanelSFTP.SlectDownloadDirDialog.ApproveButton.text"));
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Stored relativized in the config; the text field updates through its binding.
			config.setSftp_downloadDir(FileAndPathHelper.relativize(fc.getSelectedFile()).getPath());
		}
    }//GEN-LAST:event_browseDownloadDirButtonActionPerformed

    /**
     * Opens a remote directory browser that connects with the current settings and writes the
     * chosen directory into the config.
     */
    private void browseSftpDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseSftpDirButtonActionPerformed
        // Connecting needs a valid host, user, password and port, so browsing is refused, without
        // a message here, when validateConfig fails.
        if(!validateConfig())
			return;
		
        // The clone may point to a temporary proxy file written by getConfigClone; that file is
        // removed at the end of this method.
        SFTPModuleConfig configClone = getConfigClone();
		
		/* Set the connection timeout. */
		configClone.setTimeout(5000);
		
		/* Let the user pick a remote directory. */
		String nDir = SftpBrowseDirectoryDialog.showDlg(parentDialog, configClone);
    	// A null result means no directory was chosen, and the configured directory stays as it
    	// was.
    	if(nDir!=null)
    		config.setSftp_directory(nDir);
    	
    	// Removes the temporary proxy file once the browse dialog has returned.
    	deleteTempProxyConfig();
    }//GEN-LAST:event_browseSftpDirButtonActionPerformed

	/**
	 * @return returns the internal configuration object.
	 */
	public SFTPModuleConfig getConfig() {
		// Returns the live object, not a copy. It also serves as the bean getter through which
		// every "${config...}" binding path is resolved.
		return config;
	}
	
	/**
	 * @return returns a clone of the internal configuration. If the configuration contains a <i>Proxy</i> then
	 * a temporary proxy configuration will be created. This allows to test the connection without making any changes
	 * to the current active proxy configuration.
	 */
	public SFTPModuleConfig getConfigClone() {
		// Clone first, then redirect its proxy. Cases: null proxy ID returns the clone unchanged;
		// "<NONE>" gives the clone an empty ID; a known ID sends the clone to the temporary proxy;
		// an unknown ID leaves the clone with the original ID.
		SFTPModuleConfig configClone = (SFTPModuleConfig)config.createClone();
		boolean foundProxy = false;
		
		if(config.getProxyID() != null && !config.getProxyID().equalsIgnoreCase("<NONE>")){
			// Fresh proxy config, stamped with the current time, that is filled from the matching
			// proxy and written out under the temporary ID.
			ProxyConfig proxyConfig = new ProxyConfig(System.currentTimeMillis());
			for(ConfigProxy cp : ConfigModuleManager.getInstance().getProxyList()) {
				// IDs are matched case-insensitively and the first match wins, so "Corp" and
				// "corp" would both resolve to the first of them.
				if(cp.getProxyId().equalsIgnoreCase(config.getProxyID())) {
					proxyConfig.setValues(cp.getConfig());
					foundProxy = true;
					break;
				}
			}
			
			if(foundProxy) {
				Properties p = new Properties();
				// The proxy is serialized into Properties and saved under the temporary ID through
				// COMConfigManager. A save failure is swallowed, and the clone still points to the
				// temporary ID.
				proxyConfig.saveToProperties(p);
				try {
					long modTime = COMConfigManager.saveProxyConfig(
							"TEMP_PROXY_TEMP_X", p);
					// The modification time from the save is recorded only on this local
					// proxyConfig.
					proxyConfig.setModTime(modTime);
				}catch(Exception e) {}
				// Example: with proxy "corp" selected and found, the clone's proxy ID becomes
				// "TEMP_PROXY_TEMP_X" while the panel's config still holds "corp".
				configClone.setProxyID("TEMP_PROXY_TEMP_X");
			}
			return configClone;
		}else if(config.getProxyID() != null && config.getProxyID().equalsIgnoreCase("<NONE>")) {
			// Only the clone gets the empty ID; the panel's config keeps "<NONE>" so the combo
			// selection stays intact.
			configClone.setProxyID("");
		}
		
		return configClone;
	}
	
	/**
	 * Deletes the temporary proxy configuration file.
	 */
	public void deleteTempProxyConfig() {
		try {
			// The file removed is the temporary ID from getConfigClone plus ".properties" inside
			// PROXY_CONFIG_DIR. File.delete returns false for a missing file, and any Throwable is
			// swallowed, so calling this when nothing was written has no effect.
			new File(COMConfigManager.PROXY_CONFIG_DIR, "TEMP_PROXY_TEMP_X.properties").delete();
		}catch(Throwable t) {}
	}
	
	@Override
	public AbstractModuleConfig getAbstractModuleConfig() {
		// Same live object as getConfig().
		return config;
	}
	
	@Override
	public void setAbstractModuleConfig(AbstractModuleConfig config) {
		// A null value or any module config other than SFTPModuleConfig is ignored, and the panel
		// keeps its previous values.
		if(config == null || !(config instanceof SFTPModuleConfig))
			return;
		
		// Copies into the existing object instead of replacing it, so all bindings keep working
		// and receive the new values.
		this.config.setValues(config);
		
		/* Shows only the module specific configuration based on the module function type 'UPLOAD' or 'DOWNLOAD'. */
		moduleTypeSpecificPanel.removeAll();
		// Example: for a download module, only downloadModulePanel stays in the overlay panel and
		// the upload fields disappear; otherwise only uploadModulePanel remains.
		if(config.isDownloadModule())
			moduleTypeSpecificPanel.add(downloadModulePanel);
		else
			moduleTypeSpecificPanel.add(uploadModulePanel);

	}
	
	/**
	 * @return returns the internal proxy list.
	 */
	public List<String> getProxyList(){
		// Returns the live observable list, so changes made by the caller appear in the combo box
		// through its binding.
		return proxyList;
	}
	
	@Override
	public void trimmFields() {
		// Names of the fields whose value changed by trimming, collected for one combined warning
		// at the end.
		List<String> trimmedFields = new ArrayList<>();
		
		// Each field follows the same pattern: keep the old value, store trimValue(old), and
		// record the field name if valueChanged reports a difference; both helpers are inherited.
		String oldVal = config.getSftp_host();
		config.setSftp_host(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_host()))
			trimmedFields.add("host");
		
		oldVal = config.getSftp_user();
		config.setSftp_user(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_user()))
			trimmedFields.add("user");
		
		// The password and passphrase are trimmed like any other text, so leading or trailing
		// spaces in them are removed and reported.
		oldVal = config.getSftp_password();
		config.setSftp_password(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_password()))
			trimmedFields.add("password");
		
		oldVal = config.getSftp_prvkey();
		config.setSftp_prvkey(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_prvkey()))
			trimmedFields.add("private-key-file");
		
		oldVal = config.getSftp_passphrase();
		config.setSftp_passphrase(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_passphrase()))
			trimmedFields.add("passphrase");
		
		oldVal = config.getSftp_directory();
		config.setSftp_directory(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_directory()))
			trimmedFields.add("directory");
		
		oldVal = config.getSftp_moveDir();
		config.setSftp_moveDir(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_moveDir()))
			trimmedFields.add("move-directory");
		
		oldVal = config.getSftp_changeExtension();
		config.setSftp_changeExtension(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_changeExtension()))
			trimmedFields.add("change-extension");
		
		oldVal = config.getSftp_uploadExtension();
		config.setSftp_uploadExtension(trimValue(oldVal));
		if(valueChanged(oldVal, config.getSftp_uploadExtension()))
			trimmedFields.add("upload-extension");
		
		// Called even when nothing changed, with an empty list. Port, timeout, proxy ID, download
		// directory and the checkbox flags are never trimmed.
		showFieldTrimmedWarning(trimmedFields);
	}

	@Override
	public boolean validateFields() {
		/* Values found not valid (returns false) if:
		 *  - host is null or empty
		 *  - user is null or empty
		 *  - password is null or empty
		 *  - port is not >0 and <65535
		 */

		boolean valid = true;
		// Using &= evaluates every check instead of stopping at the first failure. Example: host
		// "srv1", empty user, password "x", port 22 ends as false because of the user check alone.
		valid &= config.getSftp_host() != null && !config.getSftp_host().isEmpty();
		valid &= config.getSftp_user() != null && !config.getSftp_user().isEmpty();
		valid &= config.getSftp_password() != null && !config.getSftp_password().isEmpty();
		// Port must be at least 1 and at most 65534; 0 fails this check.
		valid &= config.getSftp_port() > 0 && config.getSftp_port() < 65535;
		
		return valid;
	}

    //<editor-fold defaultstate="collapsed" desc="Variables">//GEN-BEGIN:variables
    private JButton browseDownloadDirButton;
    private JButton browsePvtKeyFileButton;
    private JButton browseSftpDirButton;
    private JPanel centerPanel;
    private JLabel changeExtensionLabel;
    private JTextField changeExtensionTextField;
    private JLabel downloadDirLabel;
    private JTextField downloadDirTextField;
    private JPanel downloadModuleLeftPanel;
    private JPanel downloadModulePanel;
    private JPanel downloadModuleRightPanel;
    private JCheckBox extendedLoggingCheckBox;
    private JPanel generalPanel;
    /**
     * Holds the jump host box and the proxy box side by side.
     */
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JButton jumpHostButton;
    private JCheckBox jumpHostCheckBox;
    private JPanel leftInnerPanel;
    /**
     * Overlay container whose single visible child, upload or download panel, is chosen in
     * setAbstractModuleConfig.
     */
    private JPanel moduleTypeSpecificPanel;
    private JLabel moveDirLabel;
    private JTextField moveDirTextField;
    private JPanel passphraseBoxPanel;
    private JLabel passphraseLabel;
    private JPasswordField passphrasePasswordField;
    private JPanel passwordBoxPanel;
    private JCheckBox preferOldAlgorithmsCheckBox;
    private JPanel pvtKeyBoxPanel;
    private JLabel pvtKeyFileLabel;
    private JTextField pvtKeyFileTextField;
    private JPanel rightInnerPanel;
    private JLabel sftpHostLabel;
    private JTextField sftpHostTextField;
    private JPasswordField sftpPasswordField;
    private JLabel sftpPasswordLabel;
    private JLabel sftpPortLabel;
    private JSpinner sftpPortSpinner;
    /**
     * Item list comes from proxyList and the selection from config.proxyID, both through
     * initBinding.
     */
    private JComboBox<String> sftpProxyComboBox;
    private JLabel sftpProxyLabel;
    private JLabel sftpUserLabel;
    private JTextField sftpUserTextField;
    private JButton showPassphraseButton;
    private JButton showPasswordButton;
    private JLabel stfpDirectoryLabel;
    private JTextField stfpDirectoryTextField;
    private JCheckBox supportKeyboardInteractiveCheckBox;
    private JButton testButton;
    private JLabel timeoutLabel;
    private JSpinner timeoutSpinner;
    private JLabel uploadExtensionLabel;
    private JTextField uploadExtensionTextField;
    private JPanel uploadModuleLeftPanel;
    private JPanel uploadModulePanel;
    private JPanel uploadModuleRightPanel;
    //</editor-fold>//GEN-END:variables

}

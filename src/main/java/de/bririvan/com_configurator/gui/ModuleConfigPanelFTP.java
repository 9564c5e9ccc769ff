/*
 * Edits one FTP communication module. Every form control is kept in step with a single
 * FTPModuleConfig held by the panel, through read-write Beans Binding paths such as
 * ${config.ftp_host}. The constructor fills the choice lists, builds the components, adds colour
 * listeners and bold labels, and binds last, because the bindings need both the lists and the
 * components. setAbstractModuleConfig copies incoming values into that same config object and
 * shows either the upload or the download subpanel. The test and remote-browse actions use a copy
 * from getConfigClone, which may write a temporary proxy file that deleteTempProxyConfig removes
 * afterwards.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.com_manager.util.errorhandler.BundleUtilErrorCodes;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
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

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * The handlers below use the inherited members validateConfig, parentDialog, getMainConfig,
 * showChooseTestFileDialog, trimValue, valueChanged and showFieldTrimmedWarning.
 * getAbstractModuleConfig, setAbstractModuleConfig, trimmFields and validateFields override the
 * base contract.
 */
public class ModuleConfigPanelFTP extends ModuleConfigPanelAbstract {

	/**
	 * The one config object that all bindings point at, created with the current time in
	 * milliseconds. Because it is final, it is never replaced. Incoming values are copied into it,
	 * so the bindings created once in initBinding stay attached to the object this panel reads,
	 * trims and validates.
	 */
	private final FTPModuleConfig config = new FTPModuleConfig(System.currentTimeMillis());
	/**
	 * Holds the choice values for the transfer-mode combo box. initLists fills it before
	 * initBinding turns it into combo items, and the selected string is written straight into the
	 * matching config property.
	 */
	private final List<String> transferModeList = new ArrayList<>();
	private final List<String> connectionModeList = new ArrayList<>();
	private final List<String> securityList = new ArrayList<>();
	/**
	 * Wrapped as an observable list so the combo-box binding on proxyComboBox follows later
	 * additions or removals. It starts with the "<NONE>" entry, followed by the known proxy ids.
	 */
	private final List<String> proxyList = ObservableCollections.observableList(new ArrayList<>());

	/**
	 * True while the password is shown in clear text. Only the show-password handler flips it, and
	 * its value decides whether the next click reveals or masks.
	 */
	private boolean pwdVisible = false;

	private JCheckBox acceptAllCertCheckBox;
	private JPanel accountBoxPanel;
	private JPanel bottomPanel;
	private JButton browseDownloadDirButton;
	private JButton browseFtpDirButton;
	private JPanel centerPanel;
	private JPanel changeExtensionBoxPanel;
	private JLabel changeExtensionLabel;
	private JTextField changeExtensionTextField;
	private JPanel directoryBoxPanel;
	private JLabel downloadDirLabel;
	private JTextField downloadDirTextField;
	private JPanel downloadModuleLeftPanel;
	private JPanel downloadModulePanel;
	private JPanel downloadModuleRightPanel;
	private JCheckBox extendedLoggingCheckBox;
	private JLabel ftpAccountLabel;
	private JTextField ftpAccountTextField;
	private JComboBox<String> ftpConnectionmodeComboBox;
	private JLabel ftpConnectionmodeLabel;
	private JLabel ftpDirectoryLabel;
	private JTextField ftpDirectoryTextField;
	private JLabel ftpHostLabel;
	private JTextField ftpHostTextField;
	private JPasswordField ftpPasswordField;
	private JLabel ftpPasswordLabel;
	private JLabel ftpPortLabel;
	private JSpinner ftpPortSpinner;
	private JComboBox<String> ftpSecurityComboBox;
	private JLabel ftpSecurityLabel;
	private JComboBox<String> ftpTransfermodeComboBox;
	private JLabel ftpTransfermodeLabel;
	private JLabel ftpUserLabel;
	private JTextField ftpUserTextField;
	private JPanel innerPanel;
	private JPanel moduleTypeSpecificPanel;
	private JPanel moveDirBoxPanel;
	private JLabel moveDirLabel;
	private JTextField moveDirTextField;
	private JPanel passwordBoxPanel;
	private JComboBox<String> proxyComboBox;
	private JLabel proxyLabel;
	private JPanel proxyPanel;
	private JButton showPasswordButton;
	private JButton testButton;
	private JPanel transferSettingsPanel;
	private JPanel uploadExtensionBoxPanel;
	private JLabel uploadExtensionLabel;
	private JTextField uploadExtensionTextField;
	private JPanel uploadModulePanel;

	private JPanel userBoxPanel;

	/**
	 * The call order matters. The lists must be filled before initBinding copies them into the
	 * combo boxes. initComponents must run before customInitComponents and initBinding, which
	 * attach listeners and bindings to the components it creates.
	 */
	public ModuleConfigPanelFTP() {
		super();
		initLists();
		initProxyList();
		initComponents();
		customInitComponents();
		initBinding();
	}

	/**
	 * The "<NONE>" sentinel comes first and stands for no proxy; getConfigClone compares against
	 * it case-insensitively and maps it to an empty proxy id. The remaining entries are the proxy
	 * ids from ConfigModuleManager, in the order that list returns them, read once at
	 * construction.
	 */
	private void initProxyList() {
		proxyList.add("<NONE>");
		for (ConfigProxy p : ConfigModuleManager.getInstance().getProxyList()) {
			proxyList.add(p.getProxyId());
		}
	}

	/**
	 * The selectedItem bindings store these strings verbatim in the config. Any change here
	 * therefore changes the values written into ftp_transferMode, ftp_connectionMode and
	 * ftp_security.
	 */
	private void initLists() {
		transferModeList.add("BINARY");
		transferModeList.add("AUTO");
		transferModeList.add("TEXT");

		connectionModeList.add("PASSIVE");
		connectionModeList.add("ACTIVE");

		securityList.add("NONE");
		securityList.add("FTPS");
		securityList.add("FTPES");
	}

	/**
	 * Runs after initComponents because the listeners and fonts target components created there.
	 * The initial updateTextFieldColor call colours the mandatory fields before the user types
	 * anything.
	 */
	private void customInitComponents() {
		initListeners();
		initLabels();

		updateTextFieldColor();
	}

	/**
	 * Each of the three mandatory inputs gets MANDATORY_COLOR when empty and NON_MANDATORY_COLOR
	 * when filled. For example, typing one character into an empty host field switches it to the
	 * non-mandatory colour, and deleting it switches it back. These are the same three fields that
	 * validateFields requires to be non-empty.
	 */
	private void updateTextFieldColor() {
		if (ftpHostTextField.getText() != null && (!ftpHostTextField.getText().isEmpty())) {
			ftpHostTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			ftpHostTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}

		if (ftpUserTextField.getText() != null && (!ftpUserTextField.getText().isEmpty())) {
			ftpUserTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			ftpUserTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}

		// getPassword returns a char array, so emptiness is tested through its length instead of
		// through a string.
		if (ftpPasswordField.getPassword() != null && (ftpPasswordField.getPassword().length > 0)) {
			ftpPasswordField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			ftpPasswordField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
	}

	/**
	 * Every label gets the host label's original font with bold added, so all seven end up with
	 * the same face and size. The account, directory and upload/download labels keep their normal
	 * weight.
	 */
	private void initLabels() {
		Font f = ftpHostLabel.getFont();
		ftpHostLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

		ftpPortLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

		ftpUserLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

		ftpPasswordLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

		ftpTransfermodeLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

		ftpConnectionmodeLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

		ftpSecurityLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	}

	/**
	 * A single listener serves all three documents. Any insert, removal or attribute change
	 * re-evaluates all three fields, so there is no per-field state to keep consistent.
	 */
	private void initListeners() {
		DocumentListener dl = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { updateTextFieldColor(); }

			@Override
			public void removeUpdate(DocumentEvent e) { updateTextFieldColor(); }

			@Override
			public void changedUpdate(DocumentEvent e) { updateTextFieldColor(); }
		};

		ftpHostTextField.getDocument().addDocumentListener(dl);
		ftpUserTextField.getDocument().addDocumentListener(dl);
		// The password document is included so its colour also follows typing in the masked field.
		ftpPasswordField.getDocument().addDocumentListener(dl);
	}

	/** 
	 * @return A copy of the local config object with resolved proxy config.
	 */
	private FTPModuleConfig getConfigClone() {
		// Works on a clone so the proxy id rewrite below never reaches the bound config and never
		// shows up in the proxy combo box.
		FTPModuleConfig configClone = (FTPModuleConfig) config.createClone();

		// Set the actual proxy config into the clone
		boolean foundProxy = false;
		// There are three cases. A real proxy id is looked up and, when found, written to a
		// temporary proxy file that the clone then refers to. "<NONE>" becomes an empty proxy id.
		// A null id leaves the clone exactly as copied.
		if (config.getProxyId() != null && (!config.getProxyId().equalsIgnoreCase("<NONE>"))) {
			// A fresh ProxyConfig receives the matching proxy's values. Matching ignores case and
			// stops at the first hit, so with both "Proxy1" and "proxy1" present, whichever comes
			// first in the list is used.
			ProxyConfig proxyConfig = new ProxyConfig(System.currentTimeMillis());
			for (ConfigProxy cp : ConfigModuleManager.getInstance().getProxyList()) {
				if (cp.getProxyId().equalsIgnoreCase(config.getProxyId())) {
					proxyConfig.setValues(cp.getConfig());
					foundProxy = true;
					break;
				}
			}

			// When no proxy has that id, the clone keeps the original proxy id and is returned
			// unchanged by the return just below.
			if (foundProxy) {
				Properties p = new Properties();
				proxyConfig.saveToProperties(p);

				// Save temp proxy config
				try {
					// Every call writes under the same fixed id, so a later call overwrites the
					// previous temporary file. A failed save is swallowed, and the clone still
					// gets the temporary id below.
					long modTime = COMConfigManager.saveProxyConfig("TEMP_PROXY_TEMP_X", p);
					proxyConfig.setModTime(modTime);
				} catch (Exception e) {
					// ignore
				}

				// The clone now points at the temporary entry instead of the user-chosen id. Both
				// callers pass this clone on and then call deleteTempProxyConfig.
				configClone.setProxyId("TEMP_PROXY_TEMP_X");
			}
			return configClone;
		} else if (config.getProxyId() != null && (config.getProxyId().equalsIgnoreCase("<NONE>"))) {
			// An empty string, not null, is the clone's form of "no proxy selected".
			configClone.setProxyId("");
		}
		return configClone;
	}

	/**
	 * Deletes the temp. proxy config file (if it exists)
	 */
	private void deleteTempProxyConfig() {
		try {
			// The file name is the fixed temporary id plus ".properties" inside PROXY_CONFIG_DIR,
			// matching the id used by getConfigClone. File.delete returns false when the file is
			// absent, and that result and any Throwable are ignored, so the method can be called
			// whether or not a temporary file was written.
			new File(COMConfigManager.PROXY_CONFIG_DIR, "TEMP_PROXY_TEMP_X.properties").delete();
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Binds the FTPModuleConfig with the form itself.
	 */
	private void initBinding() {
		// Each pair below binds an EL path on this panel, resolved through getConfig, to one
		// property of a control with READ_WRITE, so edits flow both ways. Nothing is active until
		// bindingGroup.bind() at the end.
		org.jdesktop.beansbinding.BindingGroup bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanHostProperty = ELProperty.create("${config.ftp_host}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldHostProperty = BeanProperty.create("text");
		org.jdesktop.beansbinding.Binding binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
																				ftpModuleConfigPA_BeanHostProperty, ftpHostTextField, ftpModuleConfigPA_TextFieldHostProperty);
		bindingGroup.addBinding(binding);

		// The port is bound as an Integer to the spinner's value. The spinner model limits it to
		// 1..65535, the same range that validateFields checks.
		ELProperty<ModuleConfigPanelFTP, Integer> ftpModuleConfigPA_BeanPortProperty = ELProperty.create("${config.ftp_port}");
		BeanProperty<JSpinner, Integer> ftpModuleConfigPA_SpinnerPortProperty = BeanProperty.create("value");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanPortProperty, ftpPortSpinner, ftpModuleConfigPA_SpinnerPortProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanUsernameProperty = ELProperty.create("${config.ftp_user}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldUsernameProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanUsernameProperty, ftpUserTextField, ftpModuleConfigPA_TextFieldUsernameProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanAccountProperty = ELProperty.create("${config.ftp_account}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldAccountProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanAccountProperty, ftpAccountTextField, ftpModuleConfigPA_TextFieldAccountProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanPasswordProperty = ELProperty.create("${config.ftp_password}");
		// The password field's "text" property carries the password as a plain String into
		// config.ftp_password, so the config holds it as text, not as a char array.
		BeanProperty<JPasswordField, String> ftpModuleConfigPA_PasswordFieldPasswordProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanPasswordProperty, ftpPasswordField, ftpModuleConfigPA_PasswordFieldPasswordProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanFolderProperty = ELProperty.create("${config.ftp_directory}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldFolderProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanFolderProperty, ftpDirectoryTextField, ftpModuleConfigPA_TextFieldFolderProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanUploadExtensionProperty = ELProperty.create("${config.ftp_uploadExtension}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldUploadExtensionProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanUploadExtensionProperty, uploadExtensionTextField, ftpModuleConfigPA_TextFieldUploadExtensionProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanChangeExtensionProperty = ELProperty.create("${config.ftp_changeExtension}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldChangeExtensionProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanChangeExtensionProperty, changeExtensionTextField, ftpModuleConfigPA_TextFieldChangeExtensionProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanMoveDirProperty = ELProperty.create("${config.ftp_moveDir}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldMoveDirProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanMoveDirProperty, moveDirTextField, ftpModuleConfigPA_TextFieldMoveDirProperty);
		bindingGroup.addBinding(binding);

		// Each combo box has two bindings. This one replaces the placeholder "Item 1".."Item 4"
		// model from initComponents with the entries of the list; the next ties the selected item
		// to a config string. The element binding is always added before the selection binding.
		JComboBoxBinding jComboBoxBinding_transfermodeCB = SwingBindings.createJComboBoxBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE,
																								transferModeList, ftpTransfermodeComboBox);
		bindingGroup.addBinding(jComboBoxBinding_transfermodeCB);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanTransfermodeCbProperty = ELProperty.create("${config.ftp_transferMode}");
		BeanProperty<JComboBox<String>, Object> ftpModuleConfigPA_TransfermodeSelectedObjectProperty = BeanProperty.create("selectedItem");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanTransfermodeCbProperty, ftpTransfermodeComboBox, ftpModuleConfigPA_TransfermodeSelectedObjectProperty);
		bindingGroup.addBinding(binding);

		// The same local variable is reused for the security, connection-mode and proxy element
		// bindings.
		jComboBoxBinding_transfermodeCB = SwingBindings.createJComboBoxBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE,
																				securityList, ftpSecurityComboBox);
		bindingGroup.addBinding(jComboBoxBinding_transfermodeCB);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanSecurityCbProperty = ELProperty.create("${config.ftp_security}");
		BeanProperty<JComboBox<String>, Object> ftpModuleConfigPA_SecuritySelectedObjectProperty = BeanProperty.create("selectedItem");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanSecurityCbProperty, ftpSecurityComboBox, ftpModuleConfigPA_SecuritySelectedObjectProperty);
		bindingGroup.addBinding(binding);

		jComboBoxBinding_transfermodeCB = SwingBindings.createJComboBoxBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE,
																				connectionModeList, ftpConnectionmodeComboBox);
		bindingGroup.addBinding(jComboBoxBinding_transfermodeCB);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanConnectionModeCbProperty = ELProperty.create("${config.ftp_connectionMode}");
		BeanProperty<JComboBox<String>, Object> ftpModuleConfigPA_ConnectionModeSelectedObjectProperty = BeanProperty.create("selectedItem");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanConnectionModeCbProperty, ftpConnectionmodeComboBox,  ftpModuleConfigPA_ConnectionModeSelectedObjectProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, Boolean> ftpModuleConfigPA_BeanAcceptAllCertProperty = ELProperty.create("${config.acceptAllCert}");
		BeanProperty<JCheckBox, Boolean> ftpModuleConfigPA_AcceptAllCertSelectedProperty = BeanProperty.create("selected");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanAcceptAllCertProperty, acceptAllCertCheckBox, ftpModuleConfigPA_AcceptAllCertSelectedProperty);
		bindingGroup.addBinding(binding);

		// proxyList is observable, so later changes to it are reflected in proxyComboBox. The
		// selected proxy id, "<NONE>" included, is written to config.proxyId unchanged.
		jComboBoxBinding_transfermodeCB = SwingBindings.createJComboBoxBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE,
																				proxyList, proxyComboBox);
		bindingGroup.addBinding(jComboBoxBinding_transfermodeCB);

		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanProxyIdProperty = ELProperty.create("${config.proxyId}");
		BeanProperty<JComboBox<String>, Object> ftpModuleConfigPA_ProxySelectedObjectProperty = BeanProperty.create("selectedItem");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanProxyIdProperty, proxyComboBox, ftpModuleConfigPA_ProxySelectedObjectProperty);
		bindingGroup.addBinding(binding);

		ELProperty<ModuleConfigPanelFTP, Boolean> ftpModuleConfigPA_BeanExtendedLoggingProperty = ELProperty.create("${config.ftp_extendedLogging}");
		BeanProperty<JCheckBox, Boolean> ftpModuleConfigPA_ExtendedLoggingSelectedProperty = BeanProperty.create("selected");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanExtendedLoggingProperty, extendedLoggingCheckBox, ftpModuleConfigPA_ExtendedLoggingSelectedProperty);
		bindingGroup.addBinding(binding);

		// A path that browseDownloadDirButtonActionPerformed stores in the config lands in this
		// same property, which the download text field edits.
		ELProperty<ModuleConfigPanelFTP, String> ftpModuleConfigPA_BeanDownloadDirFolderProperty = ELProperty.create("${config.ftp_downloadDir}");
		BeanProperty<JTextField, String> ftpModuleConfigPA_TextFieldDownloadDirFolderProperty = BeanProperty.create("text");
		binding = Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this,
												ftpModuleConfigPA_BeanDownloadDirFolderProperty, downloadDirTextField, ftpModuleConfigPA_TextFieldDownloadDirFolderProperty);
		bindingGroup.addBinding(binding);

		// Activates every binding in the group. With READ_WRITE auto bindings, the controls are
		// first filled from the config's current values, so the form starts out showing the config
		// rather than the other way round.
		bindingGroup.bind();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the FormEditor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		// Builds the widget tree: a center panel with host and port, a two-column grid for user,
		// password, account and directory, an overlay for the module-specific fields, and a bottom
		// panel with transfer settings, proxy, extended logging and the test button.
		centerPanel = new JPanel();
		ftpHostLabel = new JLabel();
		ftpHostTextField = new JTextField();
		ftpPortLabel = new JLabel();
		ftpPortSpinner = new JSpinner();
		innerPanel = new JPanel();
		userBoxPanel = new JPanel();
		ftpUserLabel = new JLabel();
		ftpUserTextField = new JTextField();
		passwordBoxPanel = new JPanel();
		ftpPasswordLabel = new JLabel();
		ftpPasswordField = new JPasswordField();
		showPasswordButton = new JButton();
		accountBoxPanel = new JPanel();
		ftpAccountLabel = new JLabel();
		ftpAccountTextField = new JTextField();
		directoryBoxPanel = new JPanel();
		ftpDirectoryLabel = new JLabel();
		ftpDirectoryTextField = new JTextField();
		browseFtpDirButton = new JButton ();
		moduleTypeSpecificPanel = new JPanel();
		uploadModulePanel = new JPanel();
		moveDirBoxPanel = new JPanel();
		moveDirLabel = new JLabel();
		moveDirTextField = new JTextField();
		changeExtensionBoxPanel = new JPanel();
		changeExtensionLabel = new JLabel();
		changeExtensionTextField = new JTextField();
		uploadExtensionBoxPanel = new JPanel();
		uploadExtensionTextField = new JTextField();
		uploadExtensionLabel = new JLabel();
		downloadModulePanel = new JPanel();
		downloadModuleLeftPanel = new JPanel();
		downloadDirLabel = new JLabel();
		downloadDirTextField = new JTextField();
		browseDownloadDirButton = new JButton();
		downloadModuleRightPanel = new JPanel();
		bottomPanel = new JPanel();
		transferSettingsPanel = new JPanel();
		ftpTransfermodeLabel = new JLabel();
		ftpTransfermodeComboBox = new JComboBox<>();
		ftpSecurityLabel = new JLabel();
		ftpSecurityComboBox = new JComboBox<>();
		ftpConnectionmodeLabel = new JLabel();
		ftpConnectionmodeComboBox = new JComboBox<>();
		acceptAllCertCheckBox = new JCheckBox();
		proxyPanel = new JPanel();
		proxyLabel = new JLabel();
		proxyComboBox = new JComboBox<>();
		testButton = new JButton();
		extendedLoggingCheckBox = new JCheckBox();

		// All visible label texts come from the ConfigBundle resource bundle. A missing key makes
		// getString throw MissingResourceException while the panel is being built.
		ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
		ftpHostLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpHost.text")); // NOI18N

		ftpPortLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpPort.text")); // NOI18N

		// The spinner starts at 21 with a range of 1 to 65535 in steps of 1, so it does not accept
		// a port outside that range.
		ftpPortSpinner.setModel(new SpinnerNumberModel(21, 1, 65535, 1));
		// The "#####" pattern has no grouping separator, so port 65535 is displayed as 65535,
		// without a thousands separator.
		ftpPortSpinner.setEditor(new JSpinner.NumberEditor(ftpPortSpinner, "#####"));

		// Zero rows and two columns: the four boxes added below fill two rows, with user and
		// password in the first and account and directory in the second.
		innerPanel.setLayout(new GridLayout(0, 2));

		ftpUserLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpUser.text")); // NOI18N

		GroupLayout userBoxPanelLayout = new GroupLayout(userBoxPanel);
		userBoxPanel.setLayout(userBoxPanelLayout);
		userBoxPanelLayout.setHorizontalGroup(
			userBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(userBoxPanelLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(userBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(userBoxPanelLayout.createSequentialGroup()
						.addComponent(ftpUserLabel)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(ftpUserTextField))
				.addGap(3, 3, 3))
		);
		userBoxPanelLayout.setVerticalGroup(
			userBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(userBoxPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(ftpUserLabel)
				.addGap(3, 3, 3)
				.addComponent(ftpUserTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(6, 6, 6))
		);

		innerPanel.add(userBoxPanel);

		ftpPasswordLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpPassword.text")); // NOI18N

		// The icon shows the reveal state; the show-password handler swaps it between
		// visibility_on and visibility_off.
		showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png"))); // NOI18N
		showPasswordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showPasswordButtonActionPerformed(evt);
			}
		});

		GroupLayout passwordBoxPanelLayout = new GroupLayout(passwordBoxPanel);
		passwordBoxPanel.setLayout(passwordBoxPanelLayout);
		passwordBoxPanelLayout.setHorizontalGroup(
			passwordBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(passwordBoxPanelLayout.createSequentialGroup()
				.addGap(3, 3, 3)
				.addGroup(passwordBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(passwordBoxPanelLayout.createSequentialGroup()
						.addComponent(ftpPasswordLabel)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(ftpPasswordField))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(showPasswordButton))
		);
		passwordBoxPanelLayout.setVerticalGroup(
			passwordBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(passwordBoxPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addGroup(passwordBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(showPasswordButton)
					.addGroup(passwordBoxPanelLayout.createSequentialGroup()
						.addComponent(ftpPasswordLabel)
						.addGap(3, 3, 3)
						.addComponent(ftpPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addGap(6, 6, 6))
		);

		innerPanel.add(passwordBoxPanel);

		ftpAccountLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpAccount.text")); // NOI18N

		GroupLayout accountBoxPanelLayout = new GroupLayout(accountBoxPanel);
		accountBoxPanel.setLayout(accountBoxPanelLayout);
		accountBoxPanelLayout.setHorizontalGroup(
			accountBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(accountBoxPanelLayout.createSequentialGroup()
				.addComponent(ftpAccountLabel)
				.addGap(0, 0, Short.MAX_VALUE))
			.addGroup(accountBoxPanelLayout.createSequentialGroup()
				.addComponent(ftpAccountTextField)
				.addGap(3, 3, 3))
		);
		accountBoxPanelLayout.setVerticalGroup(
			accountBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(accountBoxPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(ftpAccountLabel)
				.addGap(3, 3, 3)
				.addComponent(ftpAccountTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(3, 3, 3))
		);

		innerPanel.add(accountBoxPanel);

		ftpDirectoryLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpDirectory.text")); // NOI18N

		browseFtpDirButton.setText("..."); // NOI18N
		browseFtpDirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				browseFtpDirButtonActionPerformed(evt);
			}
		});

		GroupLayout directoryBoxPanelLayout = new GroupLayout(directoryBoxPanel);
		directoryBoxPanel.setLayout(directoryBoxPanelLayout);
		directoryBoxPanelLayout.setHorizontalGroup(
			directoryBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(directoryBoxPanelLayout.createSequentialGroup()
				.addGap(3, 3, 3)
				.addGroup(directoryBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(directoryBoxPanelLayout.createSequentialGroup()
						.addComponent(ftpDirectoryLabel)
						.addContainerGap())
					.addGroup(directoryBoxPanelLayout.createSequentialGroup()
						.addComponent(ftpDirectoryTextField, GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(browseFtpDirButton))))
		);
		directoryBoxPanelLayout.setVerticalGroup(
			directoryBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(directoryBoxPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(ftpDirectoryLabel)
				.addGap(3, 3, 3)
				.addGroup(directoryBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(ftpDirectoryTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(browseFtpDirButton))
				.addGap(6, 6, 6))
		);

		innerPanel.add(directoryBoxPanel);

		// OverlayLayout stacks its children in the same space. Both the upload and download panels
		// are added here, and setAbstractModuleConfig later removes both and re-adds only the one
		// matching the module type.
		moduleTypeSpecificPanel.setLayout(new OverlayLayout(moduleTypeSpecificPanel));

		// The upload grid puts move directory, change extension and upload extension into two
		// columns, so the third box starts a second row.
		uploadModulePanel.setLayout(new GridLayout(0, 2));

		moveDirLabel.setText(bundle.getString("ModuleConfigPanelFTP.moveDir.text")); // NOI18N

		GroupLayout moveDirBoxPanelLayout = new GroupLayout(moveDirBoxPanel);
		moveDirBoxPanel.setLayout(moveDirBoxPanelLayout);
		moveDirBoxPanelLayout.setHorizontalGroup(
			moveDirBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(moveDirBoxPanelLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(moveDirBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(moveDirTextField)
					.addGroup(moveDirBoxPanelLayout.createSequentialGroup()
						.addComponent(moveDirLabel)
						.addGap(0, 110, Short.MAX_VALUE)))
				.addGap(3, 3, 3))
		);
		moveDirBoxPanelLayout.setVerticalGroup(
			moveDirBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(moveDirBoxPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(moveDirLabel, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
				.addGap(3, 3, 3)
				.addComponent(moveDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(6, 6, 6))
		);

		uploadModulePanel.add(moveDirBoxPanel);

		changeExtensionLabel.setText(bundle.getString("ModuleConfigPanelFTP.changeExtension.text")); // NOI18N

		GroupLayout changeExtensionBoxPanelLayout = new GroupLayout(changeExtensionBoxPanel);
		changeExtensionBoxPanel.setLayout(changeExtensionBoxPanelLayout);
		changeExtensionBoxPanelLayout.setHorizontalGroup(
			changeExtensionBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(changeExtensionBoxPanelLayout.createSequentialGroup()
				.addGap(3, 3, 3)
				.addGroup(changeExtensionBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(changeExtensionBoxPanelLayout.createSequentialGroup()
						.addComponent(changeExtensionLabel)
						.addGap(0, 47, Short.MAX_VALUE))
					.addComponent(changeExtensionTextField))
				.addGap(0, 0, 0))
		);
		changeExtensionBoxPanelLayout.setVerticalGroup(
			changeExtensionBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(changeExtensionBoxPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(changeExtensionLabel)
				.addGap(3, 3, 3)
				.addComponent(changeExtensionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(6, 6, 6))
		);

		uploadModulePanel.add(changeExtensionBoxPanel);

		uploadExtensionLabel.setText(bundle.getString("ModuleConfigPanelFTP.uploadExtension.text")); // NOI18N

		GroupLayout uploadExtensionBoxPanelLayout = new GroupLayout(uploadExtensionBoxPanel);
		uploadExtensionBoxPanel.setLayout(uploadExtensionBoxPanelLayout);
		uploadExtensionBoxPanelLayout.setHorizontalGroup(
			uploadExtensionBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(uploadExtensionBoxPanelLayout.createSequentialGroup()
				.addGap(0, 0, 0)
				.addGroup(uploadExtensionBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(uploadExtensionLabel)
					.addComponent(uploadExtensionTextField))
				.addGap(3, 3, 3))
		);
		uploadExtensionBoxPanelLayout.setVerticalGroup(
			uploadExtensionBoxPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(uploadExtensionBoxPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(uploadExtensionLabel)
				.addGap(3, 3, 3)
				.addComponent(uploadExtensionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(6, 6, 6))
		);

		uploadModulePanel.add(uploadExtensionBoxPanel);

		moduleTypeSpecificPanel.add(uploadModulePanel);

		// The download grid holds the directory chooser on the left. On the right is an empty
		// panel with preferred size 193 by 106 that only reserves the second column.
		downloadModulePanel.setLayout(new GridLayout(0, 2));

		downloadDirLabel.setText(bundle.getString("ModuleConfigPanelFTP.downloadDir.text")); // NOI18N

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
				.addComponent(downloadDirLabel)
				.addGap(0, 0, Short.MAX_VALUE))
			.addGroup(downloadModuleLeftPanelLayout.createSequentialGroup()
				.addComponent(downloadDirTextField)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(browseDownloadDirButton)
				.addGap(3, 3, 3))
		);
		downloadModuleLeftPanelLayout.setVerticalGroup(
			downloadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(downloadModuleLeftPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(downloadDirLabel)
				.addGap(3, 3, 3)
				.addGroup(downloadModuleLeftPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(downloadDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(browseDownloadDirButton))
				.addGap(6, 6, 6))
		);

		downloadModulePanel.add(downloadModuleLeftPanel);

		GroupLayout downloadModuleRightPanelLayout = new GroupLayout(downloadModuleRightPanel);
		downloadModuleRightPanel.setLayout(downloadModuleRightPanelLayout);
		downloadModuleRightPanelLayout.setHorizontalGroup(
			downloadModuleRightPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0, 193, Short.MAX_VALUE)
		);
		downloadModuleRightPanelLayout.setVerticalGroup(
			downloadModuleRightPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0, 106, Short.MAX_VALUE)
		);

		downloadModulePanel.add(downloadModuleRightPanel);

		moduleTypeSpecificPanel.add(downloadModulePanel);

		GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
		centerPanel.setLayout(centerPanelLayout);
		centerPanelLayout.setHorizontalGroup(
			centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(centerPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(innerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(centerPanelLayout.createSequentialGroup()
						.addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(centerPanelLayout.createSequentialGroup()
								.addComponent(ftpHostLabel)
								.addGap(0, 0, Short.MAX_VALUE))
							.addComponent(ftpHostTextField))
						.addGap(6, 6, 6)
						.addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(ftpPortLabel)
							.addComponent(ftpPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addComponent(moduleTypeSpecificPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		centerPanelLayout.setVerticalGroup(
			centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, centerPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addGroup(centerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(centerPanelLayout.createSequentialGroup()
						.addComponent(ftpHostLabel)
						.addGap(3, 3, 3)
						.addComponent(ftpHostTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(centerPanelLayout.createSequentialGroup()
						.addComponent(ftpPortLabel)
						.addGap(3, 3, 3)
						.addComponent(ftpPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addGap(6, 6, 6)
				.addComponent(innerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0)
				.addComponent(moduleTypeSpecificPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		// The labels rely on relative placement, while the combo boxes are pinned to row 1,
		// columns 0 to 2. The certificate checkbox sits in column 3 and spans both rows.
		transferSettingsPanel.setLayout(new GridBagLayout());

		ftpTransfermodeLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpTransfermode.text")); // NOI18N
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 6, 0);
		transferSettingsPanel.add(ftpTransfermodeLabel, gridBagConstraints);

		// These are placeholder items from the form editor; initBinding replaces them with the
		// entries of transferModeList, and the security, connection and proxy combo boxes get the
		// same treatment.
		ftpTransfermodeComboBox.setModel(new DefaultComboBoxModel<> (new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 0, 3);
		transferSettingsPanel.add(ftpTransfermodeComboBox, gridBagConstraints);

		ftpSecurityLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpSecurity.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 3, 6, 3);
		transferSettingsPanel.add(ftpSecurityLabel, gridBagConstraints);

		ftpSecurityComboBox.setModel(new DefaultComboBoxModel<> (new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 3, 0, 3);
		transferSettingsPanel.add(ftpSecurityComboBox, gridBagConstraints);

		ftpConnectionmodeLabel.setText(bundle.getString("ModuleConfigPanelFTP.ftpConnectionmode.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 3, 6, 3);
		transferSettingsPanel.add(ftpConnectionmodeLabel, gridBagConstraints);

		ftpConnectionmodeComboBox.setModel(new DefaultComboBoxModel<> (new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 3, 0, 3);
		transferSettingsPanel.add(ftpConnectionmodeComboBox, gridBagConstraints);

		acceptAllCertCheckBox.setText(bundle.getString("ModuleConfigPanelFTP.acceptAllCert.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 3, 0, 0);
		transferSettingsPanel.add(acceptAllCertCheckBox, gridBagConstraints);

		proxyLabel.setText(bundle.getString("ModuleConfigPanelFTP.proxyLabel.text")); // NOI18N

		proxyComboBox.setModel(new DefaultComboBoxModel<> (new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		GroupLayout proxyPanelLayout = new GroupLayout(proxyPanel);
		proxyPanel.setLayout(proxyPanelLayout);
		proxyPanelLayout.setHorizontalGroup(
			proxyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(proxyPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(proxyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(proxyLabel)
					.addComponent(proxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		proxyPanelLayout.setVerticalGroup(
			proxyPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(proxyPanelLayout.createSequentialGroup()
				.addGap(12, 12, 12)
				.addComponent(proxyLabel)
				.addGap(3, 3, 3)
				.addComponent(proxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);

		testButton.setText(bundle.getString("ModuleConfigPanelFTP.testButton.text")); // NOI18N
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				testButtonActionPerformed(evt);
			}
		});

		extendedLoggingCheckBox.setText(bundle.getString("ModuleConfigPanelFTP.extendedLoggingCheckBox.text")); // NOI18N

		GroupLayout bottomPanelLayout = new GroupLayout(bottomPanel);
		bottomPanel.setLayout(bottomPanelLayout);
		bottomPanelLayout.setHorizontalGroup(
			bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(bottomPanelLayout.createSequentialGroup()
				.addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(bottomPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(transferSettingsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGroup(bottomPanelLayout.createSequentialGroup()
						.addComponent(proxyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(extendedLoggingCheckBox)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(testButton, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);
		bottomPanelLayout.setVerticalGroup(
			bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(bottomPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(transferSettingsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(proxyPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGroup(GroupLayout.Alignment.TRAILING, bottomPanelLayout.createSequentialGroup()
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(testButton)
							.addComponent(extendedLoggingCheckBox))))
				.addGap(6, 6, 6))
		);

		// The panel itself stacks centerPanel above bottomPanel, with both stretching to the full
		// width.
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(centerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(bottomPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(centerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0)
				.addComponent(bottomPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, 0))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Revealing requires admin rights. requestAdminRights is asked first, and if isAdminRights
	 * still reports none, the method returns with the password masked and pwdVisible unchanged.
	 * Masking again needs no check.
	 */
	private void showPasswordButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showPasswordButtonActionPerformed
		if (!pwdVisible) {
			AdminManager.getInstance().requestAdminRights(this);
			if (!AdminManager.getInstance().isAdminRights()) {
				return;
			}

			// An echo character of zero shows the typed characters. The client property also lets
			// cut and copy work on the field while it is revealed.
			ftpPasswordField.setEchoChar((char) 0);
			ftpPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true);

			pwdVisible = true;
			showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
		} else {
			// Puts the masking echo character back and blocks cut and copy again.
			ftpPasswordField.setEchoChar((char) 8226);
			ftpPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false);

			pwdVisible = false;
			showPasswordButton.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
		}
	}//GEN-LAST:event_showPasswordButtonActionPerformed

	/**
	 * Validation runs first, and a failed check returns before any connection work. The finally
	 * block still calls deleteTempProxyConfig, which ignores a missing file.
	 */
	private void testButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testButtonActionPerformed
		try {
			if (!validateConfig()) {
				return;
			}

			ProgressBar progressBar = ProgressBar.createInstance(parentDialog);
			progressBar.showBar(() -> {
				Response r;
				// The clone is made inside the task, so any temporary proxy file is written only
				// after validation has passed.
				FTPModuleConfig configClone = getConfigClone();
				// Download modules run only the download test. Upload modules first ask which test
				// files to send.
				if (configClone.isDownloadModule()) {
					r = CommunicationModuleManager.getInstance().handleTestDownloadRequest(RequestHandler.UNKNOWN_MODULE_ID, configClone);
				} else {
					// The modifier keys held during the click choose the upload test variant.
					// Shift alone makes requestAdminRights and deleteTestFiles both true. Shift
					// with Alt makes requestAdminRights true and deleteTestFiles false. Without
					// Shift, both are false whatever else is held.
					boolean requestAdminRights = ((evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
					/*
					 * Delete test-files only if shift-key is active AND alt-key is not pressed
					 */
					boolean deleteTestFiles = requestAdminRights && ((evt.getModifiers() & ActionEvent.ALT_MASK) == 0);

					// The entry chosen in the dialog is passed unchanged to
					// handleTestUploadRequest together with the clone.
					Map.Entry<Boolean, List<String>> testFiles = showChooseTestFileDialog(requestAdminRights, deleteTestFiles);
					r = CommunicationModuleManager.getInstance().handleTestUploadRequest(RequestHandler.UNKNOWN_MODULE_ID, configClone, testFiles);
				}

				// Process response
				if (r.getResponseType() == 0) {
					// Success
					JOptionPane.showMessageDialog(progressBar, BundleUtilComConfig.getString("ModuleConfigPanelFTP.success.msg"),
							BundleUtilComConfig.getString("ModuleConfigPanelFTP.success.title"), JOptionPane.INFORMATION_MESSAGE);
				} else {
					// Failure - show error message
					String errorText = r.getErrorTextEN();					
					// A response type of 0 counts as success and shows an information message.
					// Otherwise the English error text is the fallback, replaced by the localized
					// text under a key built from the status code; for example, status 17 looks up
					// "17.text". If that lookup throws, the English text stays.
					try {
						errorText = BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), r.getStatusCode() + ".text");
					} catch (Exception e) {
						// ignore error messages and show errorTextEn
					}
					// Shows "code - text" together with the exception carried by the response,
					// parented to the progress bar so the dialog appears over it.
					BundleUtil.showExceptionDialog(progressBar, r.getStatusCode() + " - " + errorText,
							r.getException());
				}
			});
		} catch (Throwable t) {
			// Any Throwable from validation, the progress bar or the test is reported with the
			// generic UNKNOWN_ERRORCODE text and the throwable itself, parented to this panel.
			BundleUtil.showExceptionDialog(this,
					BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(),
							"UNKNOWN_ERRORCODE.text"),
					t);
		} finally {
			deleteTempProxyConfig();
		}
	}//GEN-LAST:event_testButtonActionPerformed

	private void browseDownloadDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseDownloadDirActionPerformed
		// The fallback applies when the stored value is null or isBlank is true, so a value of
		// only spaces also falls back to the main config's root path.
		String dir = config.getFtp_downloadDir();
		dir = ((dir == null || dir.isBlank()) ? getMainConfig().getHvs32Rootpath() : dir); // If no download directory is set, use the default dir
		JFileChooser fc = new JFileChooser(dir);
		fc.setDialogTitle(BundleUtilComConfig.getString("ModuleConfigPanelFTP.SlectDownloadDirDialog.Title.text"));
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		// Only directories can be chosen, and the all-files filter is removed so nothing else is
		// offered.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setApproveButtonText(BundleUtilComConfig.getString("ModuleConfigPanelFTP.SlectDownloadDirDialog.ApproveButton.text"));

		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The chosen directory is relativized through FileAndPathHelper and written to the
			// config, not to the text field. Cancelling leaves the previous value in place.
			config.setFtp_downloadDir(FileAndPathHelper.relativize(fc.getSelectedFile()).getPath());
		}
	}//GEN-LAST:event_browseDownloadDirActionPerformed

	private void browseFtpDirButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseFtpDirButtonActionPerformed
		// validateConfig gates browsing as it gates the test, since the dialog is handed the
		// current connection settings.
		if (!validateConfig()) {
			return;
		}

		// Show directory browse dialog and set ftpDirectory field to selection
		FTPModuleConfig configClone = getConfigClone();
		// The dialog gets the clone with the resolved temporary proxy. A null result means nothing
		// was chosen, and the remote directory stays as it was.
		String nDir = FtpBrowseDirectoryDialog.showDlg(parentDialog, configClone);
		if (nDir != null) {
			config.setFtp_directory(nDir);
		}
		// Delete temp proxy file (if exists)
		deleteTempProxyConfig();
	}//GEN-LAST:event_browseFtpDirButtonActionPerformed

	/**
	 * Do NOT use this method, it's only for binding
	 */
	public FTPModuleConfig getConfig() {
		// Returns the live object, not a copy. The EL paths in initBinding resolve ${config...}
		// through this getter, so renaming or removing it breaks every binding.
		return config;
	}

	@Override
	public AbstractModuleConfig getAbstractModuleConfig() {
		// The live bound object is returned, so later edits in the form keep changing what the
		// caller holds.
		return config;
	}

	@Override
	public void setAbstractModuleConfig(AbstractModuleConfig config) {
		// Null and non-FTP configs are ignored silently, leaving the panel's values and its
		// visible subpanel unchanged.
		if (config == null || (!(config instanceof FTPModuleConfig))) {
			return;
		}

		// Values are copied into the existing object so the bindings made in initBinding keep
		// working on it.
		this.config.setValues(config);

		// Reset/Clear Panel
		moduleTypeSpecificPanel.removeAll();

		// Add Panel corresponding to Module Type (Upload/Download)
		if (config.isDownloadModule()) {
			// After this, only one subpanel remains in the overlay. Download modules show the
			// download directory chooser; every other module shows the move-directory and
			// extension fields.
			moduleTypeSpecificPanel.add(downloadModulePanel);
		} else {
			moduleTypeSpecificPanel.add(uploadModulePanel);
		}
	}

	public List<String> getTransferModeList() {
		return transferModeList;
	}

	public List<String> getConnectionModeList() {
		return connectionModeList;
	}

	public List<String> getSecurityList() {
		return securityList;
	}

	/**
	 * The observable list itself is returned, so entries added or removed through it show up in
	 * proxyComboBox.
	 */
	public List<String> getProxyList() {
		return proxyList;
	}

	/**
	 * Each of eight text settings is replaced by trimValue of itself. When valueChanged reports a
	 * difference, a readable name such as "host" or "move-directory" is collected, and all names
	 * go to showFieldTrimmedWarning in one call. The port, combo values, checkboxes, proxy and
	 * download directory are left untouched.
	 */
	@Override
	public void trimmFields() {
		List<String> trimmedFields = new ArrayList<>();
		String oldVal = config.getFtp_host();
		config.setFtp_host(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_host())) {
			trimmedFields.add("host");
		}

		oldVal = config.getFtp_user();
		config.setFtp_user(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_user())) {
			trimmedFields.add("user");
		}

		// The password is part of the set, so trimValue can change the stored credential itself,
		// not just its display.
		oldVal = config.getFtp_password();
		config.setFtp_password(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_password())) {
			trimmedFields.add("password");
		}

		oldVal = config.getFtp_account();
		config.setFtp_account(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_account())) {
			trimmedFields.add("account");
		}

		oldVal = config.getFtp_directory();
		config.setFtp_directory(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_directory())) {
			trimmedFields.add("directory");
		}

		oldVal = config.getFtp_moveDir();
		config.setFtp_moveDir(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_moveDir())) {
			trimmedFields.add("move-directory");
		}

		oldVal = config.getFtp_changeExtension();
		config.setFtp_changeExtension(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_changeExtension())) {
			trimmedFields.add("change-extension");
		}

		oldVal = config.getFtp_uploadExtension();
		config.setFtp_uploadExtension(trimValue(oldVal));
		if (valueChanged(oldVal, config.getFtp_uploadExtension())) {
			trimmedFields.add("upload-extension");
		}

		showFieldTrimmedWarning(trimmedFields);
	}

	/**
	 * The &= chain evaluates every check, with no short-circuit between them. Host, user and
	 * password must be non-null and non-empty, and the port must lie in 1..65535, so a port of 0
	 * or a host of "" gives false. Account, directory and extensions are optional here, and a
	 * value made only of spaces counts as non-empty.
	 */
	@Override
	public boolean validateFields() {
		boolean valid = true;

		valid &= ((config.getFtp_host() != null) && (!config.getFtp_host().isEmpty()));
		valid &= ((config.getFtp_user() != null) && (!config.getFtp_user().isEmpty()));
		valid &= ((config.getFtp_password() != null) && (!config.getFtp_password().isEmpty()));
		valid &= ((config.getFtp_port() > 0) && (config.getFtp_port() <= 65535));

		return valid;
	}
}

/*
 * Edits the settings of an HTTP communication module: the URL, which can be a script, the user and
 * password, a MIME type for upload modules, a download directory for download modules, a proxy,
 * extended logging and a single-connection flag. The constructor builds the form, attaches
 * listeners that mark empty mandatory fields, and then binds each widget through Beans Binding to
 * the panel's own config object with ${config.*} expressions, so edits land directly in that
 * object. setAbstractModuleConfig copies incoming values into that same object and shows the
 * matching module-specific subpanel. trimmFields and validateFields work on the same object. The
 * test button runs a clone of it through the communication manager behind a progress bar,
 * registering any chosen proxy under a temporary id for the duration of the test.
 */
package de.bririvan.com_configurator.gui;

import de.heidler_strichcode.pegasus.api.util.PegasusIcon;
import de.heidler_strichcode.pegasus.evaluator.gui.EvaluatorEditorPanel;
import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.com_manager.util.errorhandler.BundleUtilErrorCodes;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.OverlayLayout;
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
 * Configuration panel for an HTTP module; all widget state is held in the single config field and
 * reached through the bindings set up in initBinding.
 */
public class ModuleConfigPanelHTTP extends ModuleConfigPanelAbstract {

	/**
	 * The one config instance the bindings read and write; it is final and never replaced, so
	 * incoming configs are copied into it rather than swapped in, which keeps every ${config.*}
	 * binding pointing at a live object.
	 */
	private final HTTPModuleConfig config = new HTTPModuleConfig(System.currentTimeMillis());

	/**
	 * All MIME type enum values in declaration order; initBinding uses them as the items of the
	 * MIME type combo box, and the getter exposes the same list.
	 */
	private final List<HTTPModuleConfig.MIMETYPE> mimeTypeList = Arrays.asList(HTTPModuleConfig.MIMETYPE.values());

	/**
	 * Proxy ids offered in the proxy combo box, with "<NONE>" as the first entry; it is observable
	 * so the combo box binding follows changes made to the list.
	 */
	private final List<String> proxyList = ObservableCollections.observableList(new ArrayList<String>());

	/**
	 * True while the password is shown in plain text; only showPasswordButtonActionPerformed flips
	 * it, and the button icon is switched to match.
	 */
	private boolean pwdVisible = false;

	private JButton browseDownloadDirButton;
	private JPanel credentialsPanel;
	private JLabel downloadDirLabel;
	private JTextField downloadDirTextField;
	private JPanel downloadModuleLeftPanel;
	private JPanel downloadModulePanel;
	private JPanel downloadModuleRightPanel;
	private JButton editUrlScriptButton;
	private JCheckBox extendedLoggingCheckBox;
	private JComboBox<String> httpMimeTypeComboBox;
	private JLabel httpMimeTypeLabel;
	private JPasswordField httpPasswordField;
	private JLabel httpPasswordLabel;
	private JComboBox<String> httpProxyComboBox;
	private JLabel httpProxyLabel;
	private JLabel httpUrlLabel;
	private JTextField httpUrlTextField;
	private JLabel httpUserLabel;
	private JTextField httpUserTextField;
	private JPanel moduleTypeSpecificPanel;
	private JCheckBox parsableUrlCheckBox;
	private JPanel passwordBoxPanel;
	private JButton showPasswordButton;
	private JCheckBox singleConnectionCheckBox;
	private JButton testButton;
	private JPanel topPanel;
	private JPanel uploadModuleLeftPanel;
	private JPanel uploadModuleLeftRightPanel;
	private JPanel uploadModulePanel;
	private JPanel userBoxPanel;

	/**
	 * Creates new form ModuleConfigPanelHTTP
	 */
	public ModuleConfigPanelHTTP() {
		// Order matters: the proxy list must be filled before binding, initComponents must create
		// the widgets that the later steps use, and the listeners from customInitComponents must
		// exist before initBinding writes the config values into the fields, so that this first
		// write also sets the field colors.
		initProxyList();

		initComponents();

		customInitComponents();

		initBinding();
	}

	public List<HTTPModuleConfig.MIMETYPE> getMimeTypeList() {
		return this.mimeTypeList;
	}

	/**
	 * Builds the proxy choices once, at construction time, from the proxies ConfigModuleManager
	 * knows about; with proxies "a" and "b" the list becomes ["<NONE>", "a", "b"].
	 */
	private void initProxyList() {
		this.proxyList.add("<NONE>");

		for (ConfigProxy p : ConfigModuleManager.getInstance().getProxyList()) {
			this.proxyList.add(p.getProxyId());
		}
	}

	private void customInitComponents() {
		initListeners();

		initLabels();

		updateTextFieldColor();
	}

	/**
	 * Gives each of URL, user and password the mandatory color while it is empty and the
	 * non-mandatory color otherwise, so these three are the same fields validateFields requires.
	 * The password is checked through the length of its char array rather than through text.
	 */
	private void updateTextFieldColor() {
		if (this.httpUrlTextField.getText() == null || this.httpUrlTextField.getText().isEmpty()) {
			this.httpUrlTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		} else {
			this.httpUrlTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		}
		if (this.httpUserTextField.getText() == null || this.httpUserTextField.getText().isEmpty()) {
			this.httpUserTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		} else {
			this.httpUserTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		}
		if (this.httpPasswordField.getPassword() == null || this.httpPasswordField.getPassword().length <= 0) {
			this.httpPasswordField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		} else {
			this.httpPasswordField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		}
	}

	/**
	 * Each bold font is derived from the URL label's font, and OR keeps its existing style bits,
	 * so a plain font becomes bold and an italic one becomes bold italic; all four labels end up
	 * with the same base font.
	 */
	private void initLabels() {
		Font f = this.httpUrlLabel.getFont();
		this.httpUrlLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		this.httpMimeTypeLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		this.httpUserLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		this.httpPasswordLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	}

	/**
	 * A single listener instance is shared by all three documents, and any insert, remove or
	 * attribute change in any of them recolors all three fields at once.
	 */
	private void initListeners() {
		DocumentListener dl = new DocumentListener() {

			@Override
			public void insertUpdate(final DocumentEvent e) {
				updateTextFieldColor();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				updateTextFieldColor();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				updateTextFieldColor();
			}
		};

		this.httpUrlTextField.getDocument().addDocumentListener(dl);
		this.httpUserTextField.getDocument().addDocumentListener(dl);
		this.httpPasswordField.getDocument().addDocumentListener(dl);
	}

	/**
	 * Every binding uses this panel as its source and an EL path through getConfig, so widget
	 * edits write into the config object and config changes flow back to the widgets. The
	 * READ-only bindings drive the enabled state only.
	 */
	private void initBinding() {
		BindingGroup bindingGroup = new BindingGroup();

		Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.http_url}"), this.httpUrlTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.parsableUrl}"), this.parsableUrlCheckBox, BeanProperty.create("selected"));
		bindingGroup.addBinding(binding);

		// The URL script editor button is enabled only while the parsable URL flag is set; this is
		// a one-way binding, so clicking the button never changes the flag.
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.parsableUrl}"),
				this.editUrlScriptButton, BeanProperty.create("enabled"));
		bindingGroup.addBinding(binding);

		// Supplies the combo box items from mimeTypeList; the next binding then ties the selected
		// item to the config's MIME type.
		JComboBoxBinding jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE,
				this.mimeTypeList, this.httpMimeTypeComboBox);
		bindingGroup.addBinding(jComboBoxBinding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.http_mimetype}"), this.httpMimeTypeComboBox,
				BeanProperty.create("selectedItem"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.http_user}"), this.httpUserTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		// The password field is bound through its text property, so the config receives and
		// supplies the password as a String.
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.http_password}"), this.httpPasswordField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		// The proxy combo box takes its items from proxyList, which replaces the placeholder items
		// set in initComponents. Its selected item is bound to proxyID, so "<NONE>" can end up
		// stored as the proxy id; the test handler maps that entry to an empty id.
		jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, this.proxyList,
				this.httpProxyComboBox);
		bindingGroup.addBinding(jComboBoxBinding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${config.proxyID}"),
				this.httpProxyComboBox, BeanProperty.create("selectedItem"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.http_extendedLogging}"), this.extendedLoggingCheckBox,
				BeanProperty.create("selected"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.http_downloadDir}"), this.downloadDirTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
				ELProperty.create("${config.http_singleConnection}"), this.singleConnectionCheckBox,
				BeanProperty.create("selected"));
		bindingGroup.addBinding(binding);
		// Single connection can be toggled only while the URL is marked parsable, which is the
		// same condition that enables the script editor button.
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${config.parsableUrl}"),
				this.singleConnectionCheckBox, BeanProperty.create("enabled"));
		bindingGroup.addBinding(binding);

		// Activates all bindings together; the READ and READ_WRITE bindings then push the current
		// config values into the widgets.
		bindingGroup.bind();
	}

	/**
	 * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
	 * content of this method is always regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		// Creates every widget before any layout code runs, because the layout groups below refer
		// to all of them.
		this.topPanel = new JPanel();
		this.httpUrlLabel = new JLabel();
		this.httpUrlTextField = new JTextField();
		this.parsableUrlCheckBox = new JCheckBox();
		this.singleConnectionCheckBox = new JCheckBox();
		this.editUrlScriptButton = new JButton();
		this.credentialsPanel = new JPanel();
		this.userBoxPanel = new JPanel();
		this.httpUserLabel = new JLabel();
		this.httpUserTextField = new JTextField();
		this.passwordBoxPanel = new JPanel();
		this.httpPasswordLabel = new JLabel();
		this.httpPasswordField = new JPasswordField();
		this.showPasswordButton = new JButton();
		this.moduleTypeSpecificPanel = new JPanel();
		this.uploadModulePanel = new JPanel();
		this.uploadModuleLeftPanel = new JPanel();
		this.httpMimeTypeLabel = new JLabel();
		this.httpMimeTypeComboBox = new JComboBox<>();
		this.uploadModuleLeftRightPanel = new JPanel();
		this.downloadModulePanel = new JPanel();
		this.downloadModuleLeftPanel = new JPanel();
		this.downloadDirLabel = new JLabel();
		this.downloadDirTextField = new JTextField();
		this.browseDownloadDirButton = new JButton();
		this.downloadModuleRightPanel = new JPanel();
		this.httpProxyLabel = new JLabel();
		this.httpProxyComboBox = new JComboBox<>();
		this.extendedLoggingCheckBox = new JCheckBox();
		this.testButton = new JButton();

		// Labels and tooltips come from the ConfigBundle resource bundle by key, so changing a
		// displayed text means changing the bundle entry, not this code.
		ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
		this.httpUrlLabel.setText(bundle.getString("ModuleConfigPanelHTTP.httpUrlLabel.text")); // NOI18N

		this.parsableUrlCheckBox.setText(bundle.getString("ModuleConfigPanelHTTP.parsableUrlCheckBox.text")); // NOI18N

		this.singleConnectionCheckBox.setText(bundle.getString("ModuleConfigPanelHTTP.singleConnectionCheckBox.text")); // NOI18N
		this.singleConnectionCheckBox.setToolTipText(
				bundle.getString("ModuleConfigPanelHTTP.singleConnectionCheckBox.toolTip.text")); // NOI18N

		this.editUrlScriptButton.setText("..."); // NOI18N
		this.editUrlScriptButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				editUrlScriptButtonActionPerformed(evt);
			}
		});

		// Top row: the URL label sits above the URL field, with the parsable checkbox and the
		// "..." script button beside the field, and the single-connection checkbox below those
		// two.
		GroupLayout topPanelLayout = new GroupLayout(this.topPanel);
		this.topPanel.setLayout(topPanelLayout);
		topPanelLayout.setHorizontalGroup(topPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(topPanelLayout.createSequentialGroup().addComponent(this.httpUrlLabel)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(GroupLayout.Alignment.TRAILING,
						topPanelLayout.createSequentialGroup().addComponent(this.httpUrlTextField)
								.addPreferredGap(ComponentPlacement.RELATED).addGroup(topPanelLayout
										.createParallelGroup(Alignment.LEADING)
										.addComponent(this.singleConnectionCheckBox)
										.addGroup(topPanelLayout.createSequentialGroup()
												.addComponent(this.parsableUrlCheckBox).addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(this.editUrlScriptButton)))));
		topPanelLayout.setVerticalGroup(topPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING,
				topPanelLayout.createSequentialGroup().addComponent(this.httpUrlLabel).addGap(3, 3, 3)
						.addGroup(
								topPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.httpUrlTextField,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(this.editUrlScriptButton).addComponent(this.parsableUrlCheckBox))
						.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(this.singleConnectionCheckBox).addContainerGap()));

		// One row with two columns and a 6-pixel horizontal gap, holding the user box on the left
		// and the password box on the right.
		this.credentialsPanel.setLayout(new GridLayout(1, 2, 6, 0));

		this.httpUserLabel.setText(bundle.getString("ModuleConfigPanelHTTP.httpUserLabel.text")); // NOI18N

		GroupLayout userBoxPanelLayout = new GroupLayout(this.userBoxPanel);
		this.userBoxPanel.setLayout(userBoxPanelLayout);
		userBoxPanelLayout.setHorizontalGroup(
				userBoxPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(this.httpUserTextField,
						GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE)
						.addGroup(userBoxPanelLayout.createSequentialGroup().addComponent(this.httpUserLabel).addGap(0, 0, Short.MAX_VALUE)));
		userBoxPanelLayout.setVerticalGroup(userBoxPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(
				userBoxPanelLayout.createSequentialGroup().addComponent(this.httpUserLabel).addGap(3, 3, 3)
						.addComponent(this.httpUserTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		this.credentialsPanel.add(this.userBoxPanel);

		this.httpPasswordLabel.setText(bundle.getString("ModuleConfigPanelHTTP.httpPasswordLabel.text")); // NOI18N

		// The initial icon is the "visibility on" image, which matches pwdVisible starting out
		// false; the toggle handler swaps the icon each time it changes visibility.
		this.showPasswordButton
				.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png"))); // NOI18N
		this.showPasswordButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				showPasswordButtonActionPerformed(evt);
			}
		});

		GroupLayout passwordBoxPanelLayout = new GroupLayout(this.passwordBoxPanel);
		this.passwordBoxPanel.setLayout(passwordBoxPanelLayout);
		passwordBoxPanelLayout.setHorizontalGroup(
				passwordBoxPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(passwordBoxPanelLayout
						.createSequentialGroup().addComponent(this.httpPasswordField, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(this.showPasswordButton))
						.addGroup(passwordBoxPanelLayout.createSequentialGroup().addComponent(this.httpPasswordLabel).addGap(0, 0, Short.MAX_VALUE)));
		passwordBoxPanelLayout
				.setVerticalGroup(passwordBoxPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(passwordBoxPanelLayout.createSequentialGroup().addComponent(this.httpPasswordLabel).addGap(3, 3, 3)
								.addGroup(passwordBoxPanelLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(this.httpPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(this.showPasswordButton, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))));

		this.credentialsPanel.add(this.passwordBoxPanel);

		// OverlayLayout stacks the upload and download subpanels in the same space. Both are added
		// here, and setAbstractModuleConfig later clears this panel and adds back only the one
		// that fits the module type.
		this.moduleTypeSpecificPanel.setLayout(new OverlayLayout(this.moduleTypeSpecificPanel));

		// Zero rows and two columns: the MIME type panel fills the left cell and an empty panel
		// fills the right cell, so the combo box takes half the width.
		this.uploadModulePanel.setLayout(new GridLayout(0, 2));

		this.httpMimeTypeLabel.setText(bundle.getString("ModuleConfigPanelHTTP.httpMimeTypeLabel.text")); // NOI18N

		GroupLayout uploadModuleLeftPanelLayout = new GroupLayout(this.uploadModuleLeftPanel);
		this.uploadModuleLeftPanel.setLayout(uploadModuleLeftPanelLayout);
		uploadModuleLeftPanelLayout
				.setHorizontalGroup(uploadModuleLeftPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(uploadModuleLeftPanelLayout.createSequentialGroup().addGap(0, 0, 0)
								.addGroup(uploadModuleLeftPanelLayout.createParallelGroup(Alignment.LEADING)
										.addGroup(uploadModuleLeftPanelLayout.createSequentialGroup()
												.addComponent(this.httpMimeTypeLabel).addContainerGap(154, Short.MAX_VALUE))
										.addComponent(this.httpMimeTypeComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))));
		uploadModuleLeftPanelLayout
				.setVerticalGroup(uploadModuleLeftPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(uploadModuleLeftPanelLayout.createSequentialGroup().addGap(0, 0, 0)
								.addGroup(uploadModuleLeftPanelLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(this.httpMimeTypeComboBox, GroupLayout.Alignment.TRAILING,
												GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addGroup(GroupLayout.Alignment.TRAILING, uploadModuleLeftPanelLayout.createSequentialGroup()
												.addComponent(this.httpMimeTypeLabel).addGap(25, 25, 25)))
								.addGap(0, 0, 0)));

		this.uploadModulePanel.add(this.uploadModuleLeftPanel);

		// Empty spacer panel, 211 by 41 preferred, that only fills the right grid cell.
		GroupLayout uploadModuleLeftRightPanelLayout = new GroupLayout(this.uploadModuleLeftRightPanel);
		this.uploadModuleLeftRightPanel.setLayout(uploadModuleLeftRightPanelLayout);
		uploadModuleLeftRightPanelLayout
				.setHorizontalGroup(uploadModuleLeftRightPanelLayout.createParallelGroup(Alignment.LEADING).addGap(0, 211, Short.MAX_VALUE));
		uploadModuleLeftRightPanelLayout
				.setVerticalGroup(uploadModuleLeftRightPanelLayout.createParallelGroup(Alignment.LEADING).addGap(0, 41, Short.MAX_VALUE));

		this.uploadModulePanel.add(this.uploadModuleLeftRightPanel);

		this.moduleTypeSpecificPanel.add(this.uploadModulePanel);

		// One row with any number of columns and a 6-pixel gap: the directory chooser on the left
		// and an empty spacer on the right.
		this.downloadModulePanel.setLayout(new GridLayout(1, 0, 6, 0));

		this.downloadDirLabel.setText(bundle.getString("ModuleConfigPanelHTTP.downloadDir.text")); // NOI18N

		this.browseDownloadDirButton.setText("..."); // NOI18N
		this.browseDownloadDirButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				browseDownloadDirButtonActionPerformed(evt);
			}
		});

		GroupLayout downloadModuleLeftPanelLayout = new GroupLayout(this.downloadModuleLeftPanel);
		this.downloadModuleLeftPanel.setLayout(downloadModuleLeftPanelLayout);
		downloadModuleLeftPanelLayout
				.setHorizontalGroup(downloadModuleLeftPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(downloadModuleLeftPanelLayout.createSequentialGroup().addGroup(downloadModuleLeftPanelLayout
								.createParallelGroup(Alignment.LEADING).addComponent(this.downloadDirLabel).addComponent(this.downloadDirTextField))
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(this.browseDownloadDirButton).addGap(0, 0, 0)));
		downloadModuleLeftPanelLayout.setVerticalGroup(downloadModuleLeftPanelLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(downloadModuleLeftPanelLayout.createSequentialGroup().addGap(0, 0, 0)
						.addGroup(downloadModuleLeftPanelLayout.createParallelGroup(Alignment.TRAILING).addComponent(this.browseDownloadDirButton)
								.addGroup(downloadModuleLeftPanelLayout.createSequentialGroup().addComponent(this.downloadDirLabel).addGap(3, 3, 3)
										.addComponent(this.downloadDirTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))));

		this.downloadModulePanel.add(this.downloadModuleLeftPanel);

		// Empty spacer panel, 208 by 41 preferred, that keeps the download directory controls to
		// the left half.
		GroupLayout downloadModuleRightPanelLayout = new GroupLayout(this.downloadModuleRightPanel);
		this.downloadModuleRightPanel.setLayout(downloadModuleRightPanelLayout);
		downloadModuleRightPanelLayout
				.setHorizontalGroup(downloadModuleRightPanelLayout.createParallelGroup(Alignment.LEADING).addGap(0, 208, Short.MAX_VALUE));
		downloadModuleRightPanelLayout
				.setVerticalGroup(downloadModuleRightPanelLayout.createParallelGroup(Alignment.LEADING).addGap(0, 41, Short.MAX_VALUE));

		this.downloadModulePanel.add(this.downloadModuleRightPanel);

		this.moduleTypeSpecificPanel.add(this.downloadModulePanel);

		this.httpProxyLabel.setText(bundle.getString("ModuleConfigPanelHTTP.httpProxyLabel.text")); // NOI18N

		// Placeholder items only; the proxy list binding in initBinding supplies the real items.
		this.httpProxyComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" })); // NOI18N

		this.extendedLoggingCheckBox.setText(bundle.getString("ModuleConfigPanelHTTP.extendedLoggingCheckBox.text")); // NOI18N

		this.testButton.setText(bundle.getString("ModuleConfigPanelSFTP.testButton.text")); // NOI18N
		this.testButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				testButtonActionPerformed(evt);
			}
		});

		// Vertical order of the whole panel: top URL panel, credentials panel (44 high),
		// module-specific panel (41 high), proxy label, then one row with the proxy combo box, the
		// extended logging checkbox and the right-aligned test button.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(this.topPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
								.addGroup(GroupLayout.Alignment.LEADING,
										layout.createSequentialGroup()
												.addComponent(this.httpProxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addGap(18, 18, 18).addComponent(this.extendedLoggingCheckBox)
												.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(this.testButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
								.addComponent(this.credentialsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addGroup(GroupLayout.Alignment.LEADING,
										layout.createSequentialGroup().addComponent(this.httpProxyLabel).addGap(0, 0, Short.MAX_VALUE))
								.addComponent(this.moduleTypeSpecificPanel, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.topPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(6, 6, 6).addComponent(this.credentialsPanel, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE).addGap(6, 6, 6)
						.addComponent(this.moduleTypeSpecificPanel, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE).addGap(6, 6, 6)
						.addComponent(this.httpProxyLabel).addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(this.httpProxyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(this.testButton).addComponent(this.extendedLoggingCheckBox))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Showing the password first asks AdminManager for admin rights and does nothing if they are
	 * not granted afterwards. Hiding it needs no rights. An echo char of 0 shows plain text, and
	 * the cutCopyAllowed client property is switched on and off together with visibility.
	 */
	private void showPasswordButtonActionPerformed(final ActionEvent evt) { // GEN-FIRST:event_showPasswordButtonActionPerformed
		if (!this.pwdVisible) {
			AdminManager.getInstance().requestAdminRights(this);

			if (!AdminManager.getInstance().isAdminRights()) {
				return;
			}

			this.httpPasswordField.setEchoChar((char) 0);
			this.httpPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true);
			this.pwdVisible = true;

			this.showPasswordButton
					.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
		} else {
			// Hiding restores the bullet echo character U+2022 and turns off clipboard copying
			// again.
			this.httpPasswordField.setEchoChar('\u2022');
			this.httpPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false);
			this.pwdVisible = false;

			this.showPasswordButton
					.setIcon(new ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
		}
	}// GEN-LAST:event_showPasswordButtonActionPerformed

	/**
	 * Tests the current settings without touching the edited config. It returns early if
	 * validateConfig fails; otherwise it runs the test inside a progress bar and reports success
	 * or the mapped error text in a dialog.
	 */
	private void testButtonActionPerformed(final ActionEvent evt) { // GEN-FIRST:event_testButtonActionPerformed
		try {
			// check fields
			if (!validateConfig()) {
				return;
			}

			ProgressBar progressBar = ProgressBar.createInstance(this.parentDialog);
			progressBar.showBar(() -> {
				Response r = null;

				// The test works on a clone so that swapping the proxy id below never changes the
				// config bound to the form.
				HTTPModuleConfig configClone = (HTTPModuleConfig) this.config.createClone();

				boolean foundProxy = false;
				// A named proxy is looked up case-insensitively among the configured proxies, and
				// its values are copied into a fresh ProxyConfig. When a match is found, that
				// ProxyConfig is saved under the temporary id "TEMP_PROXY_TEMP_X" and the clone is
				// pointed at it. If no match is found, the clone keeps the original id.
				if (this.config.getProxyID() != null && !this.config.getProxyID().equalsIgnoreCase("<NONE>")) {
					ProxyConfig proxyConfig = new ProxyConfig(System.currentTimeMillis());
					for (ConfigProxy cp : ConfigModuleManager.getInstance().getProxyList()) {
						if (cp.getProxyId().equalsIgnoreCase(this.config.getProxyID())) {
							proxyConfig.setValues(cp.getConfig());
							foundProxy = true;
							break;
						}
					}
					if (foundProxy) {
						Properties p = new Properties();
						proxyConfig.saveToProperties(p);
						// Any failure while saving the temporary proxy is dropped, and the clone
						// is still switched to the temporary id below.
						try {
							long modTime = COMConfigManager.saveProxyConfig("TEMP_PROXY_TEMP_X", p);
							proxyConfig.setModTime(modTime);
						} catch (Exception e) {
						}
						configClone.setProxyID("TEMP_PROXY_TEMP_X");
					}
				} else if (this.config.getProxyID() != null && this.config.getProxyID().equalsIgnoreCase("<NONE>")) {
					configClone.setProxyID("");
				}

				if (configClone.isDownloadModule()) {
					r = CommunicationModuleManager.getInstance().handleTestDownloadRequest(RequestHandler.UNKNOWN_MODULE_ID,
							configClone);
				} else {
					// For an upload test, a shift-click sets the flag that
					// showChooseTestFileDialog receives to request admin rights; the entry it
					// returns is passed unchanged to the upload test.
					boolean requestAdminRights = ((evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
					Map.Entry<Boolean, List<String>> testFiles = showChooseTestFileDialog(requestAdminRights, true);

					r = CommunicationModuleManager.getInstance().handleTestUploadRequest(RequestHandler.UNKNOWN_MODULE_ID,
							configClone, testFiles);
				}
				// A response type of 0 counts as success; any other type is reported as an error.
				if (r.getResponseType() == 0) {
					JOptionPane.showMessageDialog(progressBar,
							BundleUtilComConfig.getString("ModuleConfigPanelHTTP.success.msg"),
							BundleUtilComConfig.getString("ModuleConfigPanelHTTP.success.title"),
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					// The English error text from the response is the fallback. The localized text
					// is looked up by the status code plus ".text", so a status code of 404 uses
					// key "404.text", and a failed lookup keeps the fallback.
					String errorText = r.getErrorTextEN();
					try {
						errorText = BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(),
								r.getStatusCode() + ".text");
					} catch (Exception ex) {
					}

					BundleUtil.showExceptionDialog(progressBar, r.getStatusCode() + " - " + errorText, r.getException());
				}

				// The temporary proxy file is deleted only when a proxy was matched, since only
				// then was it written.
				if (foundProxy) {
					File f = new File(COMConfigManager.PROXY_CONFIG_DIR, "TEMP_PROXY_TEMP_X.properties");
					f.delete();
				}
			});
		} catch (Throwable t) {
			// Any throwable that reaches this handler is shown with the generic unknown-error text
			// from the error-code bundle.
			BundleUtil.showExceptionDialog(this, BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), "UNKNOWN_ERRORCODE.text"), t);
		}
	}// GEN-LAST:event_testButtonActionPerformed

	/**
	 * The chooser opens in the configured download directory, or in the main config's root path
	 * when that setting is null or blank. Only directories can be chosen, and the all-files filter
	 * is removed.
	 */
	private void browseDownloadDirButtonActionPerformed(final ActionEvent evt) { // GEN-FIRST:event_browseDownloadDirButtonActionPerformed
		String dir = this.config.getHttp_downloadDir();
		dir = (dir == null || dir.isBlank()) ? getMainConfig().getHvs32Rootpath() : dir;
		JFileChooser fc = new JFileChooser(dir);
		fc.setDialogTitle(
				BundleUtilComConfig.getString("ModuleConfigPanelHTTP.SlectDownloadDirDialog.Title.text"));
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setApproveButtonText(BundleUtilComConfig
				.getString("ModuleConfigPanelHTTP.SlectDownloadDirDialog.ApproveButton.text"));

		int option = fc.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			// The stored value is the path of the file returned by FileAndPathHelper.relativize,
			// and it is written only when the user approves; cancelling leaves the setting
			// unchanged.
			this.config.setHttp_downloadDir(FileAndPathHelper.relativize(fc.getSelectedFile()).getPath());
		}
	}// GEN-LAST:event_browseDownloadDirButtonActionPerformed

	/**
	 * Opens an editor on the URL script. Download modules get a sample field "fileName" with the
	 * value "file1.xml"; upload modules get no fields. The TreeMap keeps the field names sorted.
	 */
	private void editUrlScriptButtonActionPerformed(final ActionEvent evt) { // GEN-FIRST:event_editUrlScriptButtonActionPerformed
		Map<String, Object> availableFields = new TreeMap<String, Object>();
		if (this.config.isDownloadModule()) {
			availableFields.put("fileName", "file1.xml");
		}

		// The wait cursor covers only the construction of the editor and is reset before the modal
		// dialog opens.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		EvaluatorEditorPanel eve = new EvaluatorEditorPanel(this.config.getHttp_url(), availableFields);
		// Undefined fields are treated as empty and field names are matched without regard to case
		// while the script is edited.
		eve.setUndefAsEmpty(true);
		eve.setCaseSensitive(false);
		PegasusIcon.getInstance().setShow(false);
		setCursor(Cursor.getDefaultCursor());

		int res = JOptionPane.showConfirmDialog(this, eve,
				BundleUtilComConfig.getString("ModuleConfigPanelHTTP.editUrlScriptDialog.Title.text"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// Only OK writes the edited script back to the URL setting; cancel or closing the dialog
		// keeps the old URL.
		if (res == JOptionPane.OK_OPTION) {
			this.config.setHttp_url(eve.getScript());
		}
	}// GEN-LAST:event_editUrlScriptButtonActionPerformed

	/**
	 * The ${config.*} bindings resolve "config" through this getter, so it must keep returning the
	 * same bound instance.
	 */
	public HTTPModuleConfig getConfig() {
		return this.config;
	}

	@Override
	public AbstractModuleConfig getAbstractModuleConfig() {
		return this.config;
	}

	/**
	 * A null or non-HTTP config is ignored; the instanceof test alone already rejects null.
	 * Otherwise its values are copied into the existing config, which lets the bindings update the
	 * widgets, and the module-specific area is rebuilt for the module type.
	 */
	@Override
	public void setAbstractModuleConfig(final AbstractModuleConfig config) {
		if (config == null || !(config instanceof HTTPModuleConfig)) {
			return;
		}

		this.config.setValues(config);

		this.moduleTypeSpecificPanel.removeAll();
		// Download modules show the download directory panel; otherwise the MIME type panel is
		// added directly instead of the two-column upload panel.
		if (config.isDownloadModule()) {
			this.moduleTypeSpecificPanel.add(this.downloadModulePanel);
		} else {
			this.moduleTypeSpecificPanel.add(this.uploadModuleLeftPanel);
		}
	}

	/**
	 * Exposes the observable list behind the proxy combo box, so entries added to it also appear
	 * in the combo box.
	 */
	public List<String> getProxyList() {
		return this.proxyList;
	}

	/**
	 * Trims URL, user and password through trimValue and records the name of each field whose
	 * value changed. For example, a user of " abc " becomes "abc" and adds "user" to the list,
	 * which is then passed to showFieldTrimmedWarning.
	 */
	@Override
	public void trimmFields() {
		// trim field contents
		List<String> trimmedFields = new ArrayList<>();
		String oldVal = this.config.getHttp_url();
		this.config.setHttp_url(trimValue(oldVal));
		if (valueChanged(oldVal, this.config.getHttp_url())) {
			trimmedFields.add("url");
		}
		oldVal = this.config.getHttp_user();
		this.config.setHttp_user(trimValue(oldVal));
		if (valueChanged(oldVal, this.config.getHttp_user())) {
			trimmedFields.add("user");
		}
		oldVal = this.config.getHttp_password();
		this.config.setHttp_password(trimValue(oldVal));
		if (valueChanged(oldVal, this.config.getHttp_password())) {
			trimmedFields.add("password");
		}

		showFieldTrimmedWarning(trimmedFields);
	}

	@Override
	public boolean validateFields() {
		boolean valid = true;

		// The &= keeps all three checks on separate lines and evaluates each one; the result is
		// true only when URL, user and password are all non-null and non-empty, so a single space
		// still counts as filled here.
		valid &= this.config.getHttp_url() != null && !this.config.getHttp_url().isEmpty();
		valid &= this.config.getHttp_user() != null && !this.config.getHttp_user().isEmpty();
		valid &= this.config.getHttp_password() != null && !this.config.getHttp_password().isEmpty();

		return valid;
	}
}

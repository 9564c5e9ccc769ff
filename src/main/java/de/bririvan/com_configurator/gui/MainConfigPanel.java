/*
 * A Swing panel for editing one shared ConfigMain: the HVS32 root path, the database file, host,
 * port, user and password, the REST port, and the logging options. The constructor builds the
 * widgets, adds recoloring listeners and then binds each widget two-way to a config property.
 * Edits made in the widgets flow straight into config. The buttons write their results into config
 * too. The SFTP and log clean-up editors work on clones and copy back only when the user confirms.
 * Callers use trimmFields and validateFields to tidy and check the shared config, and getConfig to
 * reach it.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.hvs32.database.HVS32DatabaseManager;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.crypt.Crypter;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;
import de.bririvan.smartutils.io.file.FileAndPathHelper;
import de.bririvan.smartutils.logging.LoggingCleanUpHelper;
import de.bririvan.smartutils.logging.LoggingCleanUpPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

/**
 * A panel holding one config object that every widget binding, button handler, trim step and
 * validation reads or writes; it extends ConfigPanelAbstract, whose validateConfig, trimValue,
 * valueChanged and showFieldTrimmedWarning are called here.
 */
public class MainConfigPanel extends ConfigPanelAbstract{

	/**
	 * Owner window for the modal SFTP and log clean-up dialogs opened from this panel; it is not
	 * used as the parent of the file choosers or message boxes, which use this panel.
	 */
	private final Dialog parenDlg;
	/**
	 * The object edited in place; it is final, so the bindings created in initBinding stay
	 * attached to this same instance for the panel's lifetime.
	 */
	private final ConfigMain config;
	
    /**
     * The call order matters: the widgets must exist before listeners, fonts and bindings touch
     * them, and the listeners are added before binding.
     */
    public MainConfigPanel(Dialog parenDlg, ConfigMain config) {
    	this.parenDlg = parenDlg;
    	this.config = config;
        initComponents();
        // Installs the document listeners while the fields are still empty, so every mandatory
        // field starts in the mandatory color.
        customInitComponents();
        // Binding runs last: bind() pushes the config values into the text fields, which fires the
        // listeners added above and recolors each filled field.
        initBinding();
    }

	/**
	 * Setup that runs after initComponents: it attaches the recoloring listener, bolds the labels
	 * of the required settings and sets the starting field colors.
	 */
	private void customInitComponents() {
    	
    	initListeners();
    	initLabels();    	
    	// Needed once by hand because no document event has fired yet; at this point all five
    	// fields are empty and get MANDATORY_COLOR.
    	updateTextFieldColor();
    }

    /**
     * Recolors five input fields: a field with at least one character gets NON_MANDATORY_COLOR,
     * and an empty or null field gets MANDATORY_COLOR. A field holding only spaces, e.g. " ",
     * counts as filled here. The port spinners are not checked, since a spinner always holds a
     * number.
     */
    private void updateTextFieldColor() {

    	if (rootpathTextField.getText() != null && !rootpathTextField.getText().isEmpty()) {
    		rootpathTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
    	} else {
    		rootpathTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
    	}
    	if (dbFileTextField.getText() != null && !dbFileTextField.getText().isEmpty()) {
    		dbFileTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
    	} else {
    		dbFileTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
    	}
    	if (dbHostTextField.getText() != null && !dbHostTextField.getText().isEmpty()) {
    		dbHostTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
    	} else {
    		dbHostTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
    	}
    	if (dbUserTextField.getText() != null && !dbUserTextField.getText().isEmpty()) {
    		dbUserTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
    	} else {
    		dbUserTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
    	}
    	// The password field is tested through getPassword, which gives a char array, so a length
    	// of zero means the field is empty.
    	if (dbPasswordField.getPassword() != null && dbPasswordField.getPassword().length > 0) {
    		dbPasswordField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
    	} else {
    		dbPasswordField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
    	}
	}

    /**
     * Derives one bold font from rootpathLabel's font and applies it to seven labels: the root
     * path, the database settings and the REST port. The logging labels keep their plain font.
     */
    private void initLabels() {
    	 Font f = rootpathLabel.getFont();
    	 // OR-ing BOLD into the current style keeps any style bit that is already set, e.g. an
    	 // italic label becomes bold italic instead of plain bold.
    	 rootpathLabel.setFont( f.deriveFont(f.getStyle() | Font.BOLD));
    	 dbFileLabel.setFont( f.deriveFont(f.getStyle() | Font.BOLD));
    	 dbHostLabel.setFont( f.deriveFont(f.getStyle() | Font.BOLD));
    	 dbPortLabel.setFont( f.deriveFont(f.getStyle() | Font.BOLD));
    	 dbUserLabel.setFont( f.deriveFont(f.getStyle() | Font.BOLD));
    	 dbPasswordLabel.setFont( f.deriveFont(f.getStyle() | Font.BOLD));
    	 // restUrlPort is the label of the REST port spinner, not a number field.
    	 restUrlPort.setFont( f.deriveFont(f.getStyle() | Font.BOLD));
	}

	/**
	 * Hooks one shared listener onto the documents of the same five fields that
	 * updateTextFieldColor checks, so the colors follow each keystroke and each binding update.
	 */
	private void initListeners() {
		
		// Each callback recolors all five fields and not only the one that changed; that is cheap
		// for five fields and keeps the rule in one method.
		DocumentListener dl = new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateTextFieldColor();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateTextFieldColor();
			}
			
			// changedUpdate covers attribute changes; it is handled the same way so that no
			// document event leaves a stale color.
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateTextFieldColor();
			}
		};
		
		rootpathTextField.getDocument().addDocumentListener(dl);
    	dbFileTextField.getDocument().addDocumentListener(dl);
    	dbHostTextField.getDocument().addDocumentListener(dl);
    	dbUserTextField.getDocument().addDocumentListener(dl);
    	dbPasswordField.getDocument().addDocumentListener(dl);
	}

	/**
	 * Binds eleven widget properties to config properties through EL paths rooted at this panel;
	 * "${config.x}" is resolved through the public getConfig. Each binding is READ_WRITE, so
	 * widget edits are written into config. Text fields bind "text", spinners bind "value" and the
	 * combo box binds "selectedItem". A new setting needs a new widget plus a binding added here
	 * before bind().
	 */
	private void initBinding() {
    	
        // create binding group
        BindingGroup bindingGroup = new BindingGroup();
        // add bindings to group
            
        Binding binding = Bindings.createAutoBinding(
        		UpdateStrategy.READ_WRITE, 
        		this, 
        		ELProperty.create("${config.hvs32Rootpath}"), 
        		rootpathTextField, 
        		BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        
        binding = Bindings.createAutoBinding(
        		UpdateStrategy.READ_WRITE, 
        		this, 
        		ELProperty.create("${config.hvs32databaseFile}"), 
        		dbFileTextField, 
        		BeanProperty.create("text"));
    	
        bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(
        		UpdateStrategy.READ_WRITE, 
        		this, 
        		ELProperty.create("${config.hvs32databaseHost}"), 
        		dbHostTextField, 
        		BeanProperty.create("text"));
    	
    	bindingGroup.addBinding(binding);        

    	// Spinner values are Numbers, so this binding carries the port as a number between the
    	// widget and config.hvs32databasePort.
    	binding = Bindings.createAutoBinding(
        		UpdateStrategy.READ_WRITE, 
        		this, 
        		ELProperty.create("${config.hvs32databasePort}"), 
        		dbPortSpinner, 
        		BeanProperty.create("value"));
    	
    	 bindingGroup.addBinding(binding);        

    	 binding = Bindings.createAutoBinding(
         		UpdateStrategy.READ_WRITE, 
         		this, 
         		ELProperty.create("${config.hvs32databaseUser}"), 
         		dbUserTextField, 
         		BeanProperty.create("text"));
     	
         bindingGroup.addBinding(binding);        

         // The password field is bound through its "text" property, so config.hvs32databasePwd
         // holds the plain string the user typed.
         binding = Bindings.createAutoBinding(
         		UpdateStrategy.READ_WRITE, 
         		this, 
         		ELProperty.create("${config.hvs32databasePwd}"), 
         		dbPasswordField, 
         		BeanProperty.create("text"));
     	 
         bindingGroup.addBinding(binding);        

         binding = Bindings.createAutoBinding(
         		UpdateStrategy.READ_WRITE, 
         		this, 
         		ELProperty.create("${config.restPort}"), 
         		restUrlPortSpinner, 
         		BeanProperty.create("value"));
     	 bindingGroup.addBinding(binding);        

     	// The selected item is one of the seven level strings set in initComponents, and that
     	// string is what this binding writes into config.logLevel.
     	binding = Bindings.createAutoBinding(
         		UpdateStrategy.READ_WRITE, 
         		this, 
         		ELProperty.create("${config.logLevel}"), 
         		logLevelComboBox, 
         		BeanProperty.create("selectedItem"));
     	 bindingGroup.addBinding(binding); 
     	 
     	binding = Bindings.createAutoBinding(
         		UpdateStrategy.READ_WRITE, 
         		this, 
         		ELProperty.create("${config.logRolloverInterval}"), 
         		logTimeIntervalSpinner, 
         		BeanProperty.create("value"));
     	 bindingGroup.addBinding(binding); 
     	 
     	binding = Bindings.createAutoBinding(
         		UpdateStrategy.READ_WRITE, 
         		this, 
         		ELProperty.create("${config.logMaxFileSize}"), 
         		logMaxFileSizeSpinner, 
         		BeanProperty.create("value"));
     	 bindingGroup.addBinding(binding); 
     	 
     	binding = Bindings.createAutoBinding(
         		UpdateStrategy.READ_WRITE, 
         		this, 
         		ELProperty.create("${config.logMaxFilesCount}"), 
         		logMaxFilesSpinner, 
         		BeanProperty.create("value"));
     	 bindingGroup.addBinding(binding); 
        
        // Activates every binding in the group at once; the initial sync into the widgets happens
        // here and fires the document listeners.
        bindingGroup.bind();
    }
	
	/**
	 * Also the root of every EL path in initBinding; renaming or removing this getter breaks all
	 * eleven bindings.
	 */
	public ConfigMain getConfig() {
		return config;
	}

	/**
	 * Passes five string settings through trimValue and writes each result back into config. The
	 * port, REST port and logging values are left alone. Each field whose value valueChanged
	 * reports as different is recorded under a fixed name, e.g. "database-host". All names are
	 * then handed to showFieldTrimmedWarning in one call. Because the widgets are bound
	 * READ_WRITE, the setters here act on the same config the text fields edit.
	 */
	public void trimmFields() {
		
		// The names are collected in a fixed order: rootpath, database-file, database-user,
		// database-password, database-host. That order is independent of the on-screen layout.
		List<String> trimmedFields = new ArrayList<>();
		String oldVal = config.getHvs32Rootpath();
		config.setHvs32Rootpath(trimValue(oldVal));
		if (valueChanged(oldVal, config.getHvs32Rootpath())) {
			trimmedFields.add("rootpath");
		}
		
		oldVal = config.getHvs32databaseFile();
		config.setHvs32databaseFile(trimValue(oldVal));
		if (valueChanged(oldVal, config.getHvs32databaseFile())) {
			trimmedFields.add("database-file");
		}
		
		oldVal = config.getHvs32databaseUser();		
		config.setHvs32databaseUser(trimValue(oldVal));
		if (valueChanged(oldVal, config.getHvs32databaseUser())) {
			trimmedFields.add("database-user");
		}
		
		oldVal = config.getHvs32databasePwd();
		config.setHvs32databasePwd(trimValue(oldVal));
		if (valueChanged(oldVal, config.getHvs32databasePwd())) {
			trimmedFields.add("database-password");
		}
		
		oldVal = config.getHvs32databaseHost();
		config.setHvs32databaseHost(trimValue(oldVal));
		if (valueChanged(oldVal, config.getHvs32databaseHost())) {
			trimmedFields.add("database-host");
		}
		
		// Called even when no field changed, so the list may be empty here.
		showFieldTrimmedWarning(trimmedFields);
	}

	/**
	 * Returns true only when all five text settings are non-null and non-empty and both ports lie
	 * strictly between 0 and 65535. For example, a REST port of 9009 passes and 0 fails. The check
	 * reads config, not the widgets, so it sees whatever the bindings last wrote.
	 */
	public boolean validateFields() {
		
		boolean valid = true;
		// With &=, every check is evaluated even after one fails; the null test inside each line
		// still guards its own isEmpty call.
		valid &= config.getHvs32Rootpath() != null && !config.getHvs32Rootpath().isEmpty();		
		valid &= config.getHvs32databaseFile() != null && !config.getHvs32databaseFile().isEmpty();
		valid &= config.getHvs32databaseHost() != null && !config.getHvs32databaseHost().isEmpty();
		valid &= config.getHvs32databasePwd() != null && !config.getHvs32databasePwd().isEmpty();
		valid &= config.getHvs32databaseUser() != null && !config.getHvs32databaseUser().isEmpty();
		
		// The bounds are exclusive: 1 to 65534 pass, while 0 and 65535 make valid false.
		valid &= config.getRestPort() > 0 && config.getRestPort() < 65535;
		valid &= config.getHvs32databasePort() > 0 && config.getHvs32databasePort() < 65535;
		
		return valid;
	}
	
    /**
     * Creates every widget and places it on centerPanel in a four-column GridBagLayout of sixteen
     * rows. Columns 0 to 1 hold the left-hand settings and columns 2 to 3 the right-hand ones. The
     * rows run as: paths, then user and password, then host and port, a separator, the REST port,
     * a separator, logging, a separator and the two action buttons. Labels are loaded from
     * ConfigBundle. Each button forwards to one of the handlers defined later in the class.
     */
    private void initComponents() {

        centerPanel = new javax.swing.JPanel();
        rootpathLabel = new javax.swing.JLabel();
        rootpathTextField = new javax.swing.JTextField();
        rootpathBrowseButton = new javax.swing.JButton();
        dbFileLabel = new javax.swing.JLabel();
        dbFileTextField = new javax.swing.JTextField();
        dbFileBrowseButton = new javax.swing.JButton();
        dbHostLabel = new javax.swing.JLabel();
        dbHostTextField = new javax.swing.JTextField();
        dbPortLabel = new javax.swing.JLabel();
        dbPortSpinner = new javax.swing.JSpinner();
        dbUserLabel = new javax.swing.JLabel();
        dbUserTextField = new javax.swing.JTextField();
        dbPasswordLabel = new javax.swing.JLabel();
        dbPasswordField = new javax.swing.JPasswordField();
        jButtonTestDbConnection = new javax.swing.JButton();
        restUrlPort = new javax.swing.JLabel();
        restUrlPortSpinner = new javax.swing.JSpinner();
        changePasswordButton = new javax.swing.JButton();
        setDefaultPortButton = new javax.swing.JButton();
        logLevelLabel = new javax.swing.JLabel();
        logLevelComboBox = new javax.swing.JComboBox<>();
        logMaxFileSizeLabel = new javax.swing.JLabel();
        logMaxFileSizeSpinner = new javax.swing.JSpinner();
        logTimeIntervalLabel = new javax.swing.JLabel();
        logTimeIntervalSpinner = new javax.swing.JSpinner();
        logMaxFilesLabel = new javax.swing.JLabel();
        logMaxFilesSpinner = new javax.swing.JSpinner();
        jButtonSftpClient = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        jSeparator3 = new javax.swing.JSeparator();
        jSeparator4 = new javax.swing.JSeparator();
        jButtonLoggingCleanUp = new javax.swing.JButton();

        // Only centerPanel uses GridBag; the panel itself gets a GroupLayout at the end of this
        // method, with centerPanel as its only child.
        centerPanel.setLayout(new java.awt.GridBagLayout());

        // All label and button texts except the "..." buttons and the log clean-up button come
        // from this bundle; a missing key makes getString throw during construction.
        ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
        rootpathLabel.setText(bundle.getString("MainConfigPanel.rootpathLabel.text")); // NOI18N
        // weightx 1.0 on the label and field cells of columns 0 and 2 splits extra width between
        // the two halves, while the browse buttons in columns 1 and 3 keep their preferred width.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(6, 6, 0, 3);
        centerPanel.add(rootpathLabel, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(3, 6, 0, 3);
        centerPanel.add(rootpathTextField, gridBagConstraints2);

        // Opens a directory chooser whose choice goes into config and reaches the text field
        // through the binding.
        rootpathBrowseButton.setText("...");
        rootpathBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rootpathBrowseButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints6.insets = new java.awt.Insets(3, 3, 0, 6);
        centerPanel.add(rootpathBrowseButton, gridBagConstraints6);

        dbFileLabel.setText(bundle.getString("MainConfigPanel.dbFileLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        // The database-file label spans columns 2 to 3, over the field and its browse button, in
        // the same way the root path label covers column 0.
        gridBagConstraints7.gridx = 2;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.gridwidth = 2;
        gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.insets = new java.awt.Insets(6, 6, 0, 6);
        centerPanel.add(dbFileLabel, gridBagConstraints7);

        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 2;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints8.weightx = 1.0;
        gridBagConstraints8.insets = new java.awt.Insets(3, 6, 0, 3);
        centerPanel.add(dbFileTextField, gridBagConstraints8);

        dbFileBrowseButton.setText("...");
        dbFileBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dbFileBrowseButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 3;
        gridBagConstraints9.gridy = 1;
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints9.insets = new java.awt.Insets(3, 3, 0, 6);
        centerPanel.add(dbFileBrowseButton, gridBagConstraints9);

        dbHostLabel.setText(bundle.getString("MainConfigPanel.dbHostLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        // Host and port sit in rows 4 to 5, below the user and password in rows 2 to 3, even
        // though initComponents creates the host widgets first; the gridy values, not the creation
        // order, decide the layout.
        gridBagConstraints10.gridy = 4;
        gridBagConstraints10.gridwidth = 2;
        gridBagConstraints10.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints10.weightx = 1.0;
        gridBagConstraints10.insets = new java.awt.Insets(12, 6, 0, 3);
        centerPanel.add(dbHostLabel, gridBagConstraints10);

        dbHostTextField.setColumns(25);
        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 5;
        gridBagConstraints11.gridwidth = 2;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.insets = new java.awt.Insets(3, 6, 0, 6);
        centerPanel.add(dbHostTextField, gridBagConstraints11);

        dbPortLabel.setText(bundle.getString("MainConfigPanel.dbPortLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridx = 2;
        gridBagConstraints12.gridy = 4;
        gridBagConstraints12.gridwidth = 2;
        gridBagConstraints12.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints12.weightx = 1.0;
        gridBagConstraints12.insets = new java.awt.Insets(12, 6, 0, 6);
        centerPanel.add(dbPortLabel, gridBagConstraints12);

        // The database port spinner starts at 3050 and accepts 1 to 65535 in steps of 1; the
        // binding replaces the start value with config.hvs32databasePort.
        dbPortSpinner.setModel(new javax.swing.SpinnerNumberModel(3050, 1, 65535, 1));
        // The "#####" pattern has no grouping separator, so 3050 is shown as "3050" and not
        // "3,050".
        dbPortSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(dbPortSpinner, "#####"));
        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridx = 2;
        gridBagConstraints13.gridy = 5;
        gridBagConstraints13.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints13.insets = new java.awt.Insets(3, 6, 0, 0);
        centerPanel.add(dbPortSpinner, gridBagConstraints13);

        dbUserLabel.setText(bundle.getString("MainConfigPanel.dbUserLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        // Rows 2 to 3 hold the user label and field; the left label uses weightx 1.0 so column 0
        // keeps its share of the width.
        gridBagConstraints14.gridy = 2;
        gridBagConstraints14.gridwidth = 2;
        gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints14.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints14.weightx = 1.0;
        gridBagConstraints14.insets = new java.awt.Insets(12, 6, 0, 6);
        centerPanel.add(dbUserLabel, gridBagConstraints14);

        dbUserTextField.setColumns(25);
        java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 3;
        gridBagConstraints15.gridwidth = 2;
        gridBagConstraints15.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints15.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints15.weightx = 1.0;
        gridBagConstraints15.insets = new java.awt.Insets(3, 6, 0, 6);
        centerPanel.add(dbUserTextField, gridBagConstraints15);

        dbPasswordLabel.setText(bundle.getString("MainConfigPanel.dbPasswordLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridx = 2;
        gridBagConstraints16.gridy = 2;
        gridBagConstraints16.gridwidth = 2;
        gridBagConstraints16.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints16.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints16.weightx = 1.0;
        gridBagConstraints16.insets = new java.awt.Insets(12, 6, 0, 6);
        centerPanel.add(dbPasswordLabel, gridBagConstraints16);

        dbPasswordField.setColumns(25);
        java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
        gridBagConstraints17.gridx = 2;
        gridBagConstraints17.gridy = 3;
        gridBagConstraints17.gridwidth = 2;
        gridBagConstraints17.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.insets = new java.awt.Insets(3, 6, 0, 6);
        centerPanel.add(dbPasswordField, gridBagConstraints17);

        jButtonTestDbConnection.setText(bundle.getString("MainConfigPanel.jButtonTestDbConnection.text")); // NOI18N
        jButtonTestDbConnection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonTestDbConnectionActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
        gridBagConstraints18.gridx = 2;
        gridBagConstraints18.gridy = 5;
        gridBagConstraints18.gridwidth = 2;
        // The test button shares cell (2,5) with the port spinner; the spinner is anchored at the
        // left and the button at the first-line end, so both show in one row.
        gridBagConstraints18.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints18.insets = new java.awt.Insets(3, 3, 0, 6);
        centerPanel.add(jButtonTestDbConnection, gridBagConstraints18);

        restUrlPort.setText(bundle.getString("MainConfigPanel.restPortLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 7;
        gridBagConstraints20.gridwidth = 2;
        gridBagConstraints20.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints20.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints20.weightx = 1.0;
        gridBagConstraints20.insets = new java.awt.Insets(0, 6, 0, 0);
        centerPanel.add(restUrlPort, gridBagConstraints20);

        // The REST port starts at 1 in the range 1 to 65535, uses the same ungrouped format and is
        // overwritten by config.restPort once binding runs.
        restUrlPortSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, 65535, 1));
        restUrlPortSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(restUrlPortSpinner, "#####"));
        java.awt.GridBagConstraints gridBagConstraints21 = new java.awt.GridBagConstraints();
        gridBagConstraints21.gridx = 0;
        gridBagConstraints21.gridy = 8;
        gridBagConstraints21.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints21.insets = new java.awt.Insets(3, 6, 0, 0);
        centerPanel.add(restUrlPortSpinner, gridBagConstraints21);

        changePasswordButton.setText(bundle.getString("MainConfigPanel.changePasswordButton.text")); // NOI18N
        changePasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changePasswordButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
        gridBagConstraints19.gridx = 0;
        gridBagConstraints19.gridy = 15;
        gridBagConstraints19.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints19.insets = new java.awt.Insets(0, 6, 6, 0);
        centerPanel.add(changePasswordButton, gridBagConstraints19);

        setDefaultPortButton.setText(bundle.getString("MainConfigPanel.setDefaultUrlButton.text")); // NOI18N
        setDefaultPortButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setDefaultPortButtonActionPerformed(evt);
            }
        });
        // The default port button spans columns 0 to 1 in row 8 and is anchored east, so it sits
        // at the right of the row while the REST port spinner stays at the west edge of column 0.
        java.awt.GridBagConstraints gridBagConstraints95 = new java.awt.GridBagConstraints();
        gridBagConstraints95.gridx = 0;
        gridBagConstraints95.gridy = 8;
        gridBagConstraints95.gridwidth = 2;
        gridBagConstraints95.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints95.insets = new java.awt.Insets(3, 0, 0, 6);
        centerPanel.add(setDefaultPortButton, gridBagConstraints95);

        logLevelLabel.setText(bundle.getString("MainConfigPanel.logLevelLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints96 = new java.awt.GridBagConstraints();
        gridBagConstraints96.gridx = 0;
        gridBagConstraints96.gridy = 10;
        gridBagConstraints96.gridwidth = 2;
        gridBagConstraints96.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints96.weightx = 1.0;
        gridBagConstraints96.insets = new java.awt.Insets(0, 6, 0, 6);
        centerPanel.add(logLevelLabel, gridBagConstraints96);

        // Seven fixed level names, from ALL to OFF; the combo box is not editable, so only these
        // strings can be picked.
        logLevelComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {"ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "OFF"}));
        java.awt.GridBagConstraints gridBagConstraints97 = new java.awt.GridBagConstraints();
        gridBagConstraints97.gridx = 0;
        gridBagConstraints97.gridy = 11;
        gridBagConstraints97.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints97.insets = new java.awt.Insets(3, 6, 0, 6);
        centerPanel.add(logLevelComboBox, gridBagConstraints97);

        logMaxFileSizeLabel.setText(bundle.getString("MainConfigPanel.logMaxFileSizeLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints98 = new java.awt.GridBagConstraints();
        gridBagConstraints98.gridx = 2;
        gridBagConstraints98.gridy = 10;
        gridBagConstraints98.gridwidth = 2;
        gridBagConstraints98.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints98.weightx = 1.0;
        gridBagConstraints98.insets = new java.awt.Insets(0, 6, 0, 6);
        centerPanel.add(logMaxFileSizeLabel, gridBagConstraints98);

        // Max file size spinner: start 100, range 1 to 200, step 1.
        logMaxFileSizeSpinner.setModel(new javax.swing.SpinnerNumberModel(100, 1, 200, 1));
        java.awt.GridBagConstraints gridBagConstraints99 = new java.awt.GridBagConstraints();
        gridBagConstraints99.gridx = 2;
        gridBagConstraints99.gridy = 11;
        gridBagConstraints99.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints99.insets = new java.awt.Insets(3, 6, 0, 6);
        centerPanel.add(logMaxFileSizeSpinner, gridBagConstraints99);

        logTimeIntervalLabel.setText(bundle.getString("MainConfigPanel.logTimeIntervalLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints100 = new java.awt.GridBagConstraints();
        gridBagConstraints100.gridx = 0;
        gridBagConstraints100.gridy = 12;
        gridBagConstraints100.gridwidth = 2;
        gridBagConstraints100.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints100.weightx = 1.0;
        gridBagConstraints100.insets = new java.awt.Insets(6, 6, 0, 6);
        centerPanel.add(logTimeIntervalLabel, gridBagConstraints100);

        // Rollover interval spinner: start 1, range 0 to 100. It is the only logging spinner whose
        // range includes 0.
        logTimeIntervalSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 0, 100, 1));
        java.awt.GridBagConstraints gridBagConstraints101 = new java.awt.GridBagConstraints();
        gridBagConstraints101.gridx = 0;
        gridBagConstraints101.gridy = 13;
        gridBagConstraints101.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints101.insets = new java.awt.Insets(3, 5, 0, 5);
        centerPanel.add(logTimeIntervalSpinner, gridBagConstraints101);

        logMaxFilesLabel.setText(bundle.getString("MainConfigPanel.logMaxFilesLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints102 = new java.awt.GridBagConstraints();
        gridBagConstraints102.gridx = 2;
        gridBagConstraints102.gridy = 12;
        gridBagConstraints102.gridwidth = 2;
        gridBagConstraints102.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints102.weightx = 1.0;
        gridBagConstraints102.insets = new java.awt.Insets(6, 6, 0, 6);
        centerPanel.add(logMaxFilesLabel, gridBagConstraints102);

        // Max file count spinner: start 100, range 1 to 999.
        logMaxFilesSpinner.setModel(new javax.swing.SpinnerNumberModel(100, 1, 999, 1));
        java.awt.GridBagConstraints gridBagConstraints103 = new java.awt.GridBagConstraints();
        gridBagConstraints103.gridx = 2;
        gridBagConstraints103.gridy = 13;
        gridBagConstraints103.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints103.insets = new java.awt.Insets(3, 5, 0, 5);
        centerPanel.add(logMaxFilesSpinner, gridBagConstraints103);

        jButtonSftpClient.setText(bundle.getString("MainConfigPanel.jButtonSftpClient.text")); // NOI18N
        jButtonSftpClient.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSftpClientActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints53 = new java.awt.GridBagConstraints();
        gridBagConstraints53.gridx = 2;
        gridBagConstraints53.gridy = 15;
        gridBagConstraints53.gridwidth = 2;
        gridBagConstraints53.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints53.insets = new java.awt.Insets(0, 0, 6, 6);
        centerPanel.add(jButtonSftpClient, gridBagConstraints53);

        // The gridBagConstraints2 variable is reused for the three full-width separators in rows
        // 6, 9 and 14; each one gets a fresh constraints object, so the row-1 text field placed
        // earlier is unaffected.
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 6;
        gridBagConstraints2.gridwidth = 4;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(9, 0, 6, 0);
        centerPanel.add(jSeparator2, gridBagConstraints2);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 9;
        gridBagConstraints2.gridwidth = 4;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(9, 0, 6, 0);
        centerPanel.add(jSeparator3, gridBagConstraints2);

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 14;
        gridBagConstraints2.gridwidth = 4;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(9, 0, 6, 0);
        centerPanel.add(jSeparator4, gridBagConstraints2);

        jButtonLoggingCleanUp.setText("logging clean up");
        jButtonLoggingCleanUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonLoggingCleanUpActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints61 = new java.awt.GridBagConstraints();
        gridBagConstraints61.gridx = 2;
        // The clean-up button shares cell (2,13) with the max file count spinner and is anchored
        // east, while the spinner is anchored northwest.
        gridBagConstraints61.gridy = 13;
        gridBagConstraints61.gridwidth = 2;
        gridBagConstraints61.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints61.insets = new java.awt.Insets(3, 0, 0, 6);
        centerPanel.add(jButtonLoggingCleanUp, gridBagConstraints61);

        // The horizontal and vertical groups are both a zero gap followed by centerPanel with
        // maximum size Short.MAX_VALUE, so centerPanel fills the whole panel in both directions.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(centerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(centerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Starts the chooser at the current root path. Only directories can be picked, and the
     * accept-all filter is switched off. On approval, the chosen directory is passed through
     * FileAndPathHelper.relativize and its path is stored in config. Cancelling leaves config
     * unchanged.
     */
    private void rootpathBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        
    	// With a null root path, JFileChooser opens in the user's default directory.
    	JFileChooser fc = new JFileChooser(config.getHvs32Rootpath());
    	
    	fc.setDialogTitle(BundleUtilComConfig.getString("MainConfigPanel.ChooseHVS32RootPath.title"));
    	fc.setDialogType(JFileChooser.OPEN_DIALOG);
    	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    	fc.setAcceptAllFileFilterUsed(false);
    	
    	if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {	    	
    		// The root path is stored as whatever relativize returns. The database file below is
    		// stored as an absolute path instead.
    		config.setHvs32Rootpath(FileAndPathHelper.relativize(fc.getSelectedFile()).getPath());	
		} 	
    }

    /**
     * Opens a file chooser for the database file, starting in a folder picked from the current
     * settings. Only directories and files named HVS32.FDB are listed. On approval, the absolute
     * path goes into config. Cancelling keeps the old value.
     */
    private void dbFileBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	
    	File currentDir;
    	// How the start folder is picked, e.g. with no database file and root path "C:/hvs", the
    	// chooser opens at "C:/hvs/database"; with neither value set, it opens at ".", the working
    	// directory.
    	if (config.getHvs32databaseFile() == null) {
    		
    		if (config.getHvs32Rootpath() != null)	{
    			currentDir = new File(config.getHvs32Rootpath(), "database");
    		} else {
    			currentDir = new File(".");
    		}
    		
    	} else {    		
    		
    		File hvs32DbFile = new File(config.getHvs32databaseFile());
    		// An existing database file opens the chooser in its own folder. For a bare relative
    		// name, getParentFile returns null, and JFileChooser then falls back to the default
    		// directory.
    		if (hvs32DbFile.exists()) {
    			currentDir = hvs32DbFile.getParentFile();
    		} else if (config.getHvs32Rootpath() != null)	{
    			currentDir = new File(config.getHvs32Rootpath(), "database");
    		} else {
    			currentDir = new File(".");
    		}    		
    	}
    	
    	// The accept-all filter is switched off below, so the custom filter is the only one
    	// offered.
    	JFileChooser fc = new JFileChooser(currentDir);    	
    	fc.setDialogTitle(BundleUtilComConfig.getString("MainConfigPanel.ChooseHVS32Database.title"));
    	fc.setDialogType(JFileChooser.OPEN_DIALOG);
    	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	fc.setAcceptAllFileFilterUsed(false);
    	
    	final String databaseFileDescription = BundleUtilComConfig.getString("MainConfigPanel.ChooseHVS32Database.DatabaseFileDescription.text");    	
    	// The filter description is read from the bundle once, before the anonymous filter is
    	// created, and then captured by it.
    	fc.setFileFilter(new FileFilter() {
			
			@Override
			public String getDescription() {
				return databaseFileDescription;
			}
			
			@Override
			public boolean accept(File f) {
				// Directories pass so the user can navigate. Files pass only by an exact name
				// match that ignores case, e.g. "hvs32.fdb" is listed and "backup.fdb" is not.
				return 
						f.isDirectory()
					 || f.isFile() && f.getName().equalsIgnoreCase("HVS32.FDB");
			}
		});
    	
    	if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
    		// getAbsolutePath turns any chosen file into a full path before it reaches config.
    		config.setHvs32databaseFile(fc.getSelectedFile().getAbsolutePath());
		} 	
    }

	/**
	 * Tests the database settings currently held in config. It does nothing when validateConfig
	 * returns false. Otherwise it runs the connection test inside a ProgressBar task and reports
	 * success or failure in a dialog on that progress bar. There are two catch blocks: the inner
	 * one handles failures inside the task, and the outer one handles failures raised before or
	 * while starting it.
	 */
	private void jButtonTestDbConnectionActionPerformed(java.awt.event.ActionEvent evt) {

    	try {
			// validateConfig belongs to the superclass; a false result ends the handler without a
			// connection attempt or a message from this method.
			if (!validateConfig()) {
				return;
			}

	   		ProgressBar progressBar = ProgressBar.createInstance(this);
	   		// Every step of the test runs in the lambda passed to showBar. Its dialogs use
	   		// progressBar as parent, not this panel.
	   		progressBar.showBar(()->{
	   		    
	   		    try {
	   		        Properties dbProperties = new Properties();
	   		        // Each test copies the database settings into a fresh Properties object, so
	   		        // unsaved widget edits already in config through the bindings are included.
	   		        getConfig().saveDbToProperties(dbProperties);
	   		        HVS32DatabaseManager.testConnection(dbProperties);
	   		        
	   		        JOptionPane.showMessageDialog(progressBar,
	   		                BundleUtilComConfig.getString("MainConfigPanel.testDbConnectionSeccessfull.msg"),
	   		                "Information",
	   		                JOptionPane.INFORMATION_MESSAGE);
	   		        
	   		    } catch (Throwable t) {
	   		        BundleUtil.showExceptionDialog(progressBar,
	                        BundleUtilComConfig.getString("MainConfigPanel.errorTestDbConenction.msg"),
	                        t);
	   		    }
	   		});
    		
		} catch (Throwable t) {
			// Shows the same error text as the inner catch, but parented to this panel.
			BundleUtil.showExceptionDialog(this,
					BundleUtilComConfig.getString("MainConfigPanel.errorTestDbConenction.msg"),
					t);
		}		
	}
	
	/**
	 * Lets a user with admin rights set a new password. The entry is shown in a JOptionPane dialog
	 * holding a PasswordPanel. On OK, the text is encrypted with Crypter and written as property
	 * "alip" into the file "alip.cry", relative to the working directory. A write failure shows an
	 * error box and skips the success box.
	 */
	private void changePasswordButtonActionPerformed(java.awt.event.ActionEvent evt) {
		
		// requestAdminRights runs first; the handler then checks isAdminRights and stops with no
		// dialog if it is false.
		AdminManager.getInstance().requestAdminRights(this);
		if (!AdminManager.getInstance().isAdminRights()) {
			return;
		}
		
		final PasswordPanel pPnl = new PasswordPanel(
				BundleUtilComConfig.getString("MainConfigPanel.enterNewPassword.msg"));
		final JOptionPane op = new JOptionPane(pPnl);

		op.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		op.setMessageType(JOptionPane.QUESTION_MESSAGE);

		final JDialog dlg = op.createDialog(
				BundleUtilComConfig.getString("MainConfigPanel.enterNewPassword.title"));
		dlg.setLocationRelativeTo(this);

		// Each time the dialog window gains focus, the panel is told through gainedFocus.
		dlg.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				pPnl.gainedFocus();
			}
		});
		dlg.setVisible(true);
		// The dialog blocks until closed. Only a value equal to Integer 0, which is
		// JOptionPane.OK_OPTION, continues; Cancel (2) or a null value from closing the window
		// returns without writing anything.
		if (!(op.getValue() != null && op.getValue().equals(0))) {
			return;
		}

		String pwd = new String(pPnl.getPassword());
		
		// The password is encrypted by Crypter before anything is written; the plain text exists
		// only in pwd and the panel.
		String pwd_enc = Crypter.encrypt(pwd);
		
		Properties p = new Properties();
		p.setProperty("alip", pwd_enc);
		// try-with-resources closes the stream on success and on failure; store writes the one
		// "alip" entry under an empty comment, so any earlier content of the file is replaced.
		try (FileOutputStream out = new FileOutputStream(new File("alip.cry"))) {
			p.store(out, "");
		}
		catch(Exception ex) {
			String errorText = BundleUtilComConfig.getString("MainConfigPanel.errorNewPassword.msg");
			JOptionPane.showMessageDialog(this, 
					errorText,
					"Error", 
					JOptionPane.ERROR_MESSAGE);
			// Returning here keeps the success message from showing after a failed write.
			return;
		}

		String successText = BundleUtilComConfig.getString("MainConfigPanel.successNewPassword.msg");
		JOptionPane.showMessageDialog(this, 
				successText,
				"Information", 
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Writes 9009 into config.restPort; the spinner is not touched here, so any change shown in it
	 * comes through the restPort binding.
	 */
	private void setDefaultPortButtonActionPerformed(java.awt.event.ActionEvent evt) {    	
		config.setRestPort(9009);
	}

	/**
	 * Opens the SFTP client settings only after requestAdminRights(this, true) and a passing
	 * isMasterAdminRights check; plain admin rights are not enough.
	 */
	private void jButtonSftpClientActionPerformed(java.awt.event.ActionEvent evt) {                                                  

		AdminManager.getInstance().requestAdminRights(this, true); // master password is mandatory   	
		if (!AdminManager.getInstance().isMasterAdminRights()) {
			return;
		}
		
		// The dialog edits a clone, so cancelling leaves config untouched. setValues copies the
		// clone's values back only when showDialog returns true.
		ConfigMain clone = config.createClone();
		boolean saveSettings = SftpClientDialog.showDialog(parenDlg, clone);
		if (saveSettings) {
			config.setValues(clone);	
		}
	}

	private void jButtonLoggingCleanUpActionPerformed(java.awt.event.ActionEvent evt) {                                                      
        // The clean-up settings are likewise edited on a clone; only the save button stores that
        // clone into config.
        final LoggingCleanUpHelper helper = config.getCleanUpCfg().createClone();
        final LoggingCleanUpPanel loggingPanel = new LoggingCleanUpPanel(helper);
        // The dialog is modal and owned by parenDlg; setVisible(true) at the end blocks until it
        // is closed.
        final JDialog d = new JDialog(parenDlg, "Logging Clean-Up Task", true);
        JButton saveButton = new JButton(BundleUtilComConfig.getString("ModuleConfigDialog.okButton.text"));
        saveButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores the edited clone itself, not a copy, as the new clean-up configuration,
                // then closes the dialog.
                config.setCleanUpCfg(helper);
                d.dispose();
            }
        });
        
        JButton cancelButton = new JButton(BundleUtilComConfig.getString("ModuleConfigDialog.cancelButton.text"));
        cancelButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel disposes the dialog without touching config. Closing the window also
                // stores nothing, because only the save button calls setCleanUpCfg.
                d.dispose();
            }
        });
        
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        
        d.getContentPane().setLayout(new BorderLayout());
        d.getContentPane().add(loggingPanel, BorderLayout.CENTER);
        d.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        d.pack();
        d.setLocationRelativeTo(this);
        // The call returns only after the modal dialog closes; by then config holds either the old
        // or the saved clean-up settings.
        d.setVisible(true);
	}                                                     

    // Variables declaration - do not modify
    private javax.swing.JPanel centerPanel;
    private javax.swing.JButton changePasswordButton;
    private javax.swing.JButton dbFileBrowseButton;
    private javax.swing.JLabel dbFileLabel;
    private javax.swing.JTextField dbFileTextField;
    private javax.swing.JLabel dbHostLabel;
    private javax.swing.JTextField dbHostTextField;
    /**
     * Password input bound to config.hvs32databasePwd; it is one of the five fields recolored by
     * updateTextFieldColor.
     */
    private javax.swing.JPasswordField dbPasswordField;
    private javax.swing.JLabel dbPasswordLabel;
    private javax.swing.JLabel dbPortLabel;
    private javax.swing.JSpinner dbPortSpinner;
    private javax.swing.JLabel dbUserLabel;
    private javax.swing.JTextField dbUserTextField;
    private javax.swing.JButton jButtonLoggingCleanUp;
    private javax.swing.JButton jButtonSftpClient;
    private javax.swing.JButton jButtonTestDbConnection;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JComboBox<String> logLevelComboBox;
    private javax.swing.JLabel logLevelLabel;
    private javax.swing.JLabel logMaxFileSizeLabel;
    private javax.swing.JSpinner logMaxFileSizeSpinner;
    private javax.swing.JLabel logMaxFilesLabel;
    private javax.swing.JSpinner logMaxFilesSpinner;
    private javax.swing.JLabel logTimeIntervalLabel;
    private javax.swing.JSpinner logTimeIntervalSpinner;
    /**
     * Label of the REST port spinner; initLabels makes it bold like the other required-setting
     * labels.
     */
    private javax.swing.JLabel restUrlPort;
    private javax.swing.JSpinner restUrlPortSpinner;
    private javax.swing.JButton rootpathBrowseButton;
    private javax.swing.JLabel rootpathLabel;
    private javax.swing.JTextField rootpathTextField;
    private javax.swing.JButton setDefaultPortButton;
    // End of variables declaration
}

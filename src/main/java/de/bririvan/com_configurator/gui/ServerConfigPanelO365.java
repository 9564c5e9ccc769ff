/*
 * Swing form for the settings of an O365CC mail server, kept in a private O365CCServerConfig that
 * the form edits in place. The constructor builds the widgets and marks the six mandatory fields
 * with bold labels and a background colour that follows their contents. It then binds every field
 * in both directions to a property of that config. The owning dialog loads values through
 * setAbstractServerConfig and reads the result through getAbstractServerConfig. trimmFields and
 * validateFields work on the config rather than the widgets, so they see whatever the bindings
 * last wrote. The test button runs the same validation, asks for a recipient and sends a test
 * message with the current values.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCServerConfig;
import de.bririvan.com_manager.util.errorhandler.BundleUtilErrorCodes;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

public class ServerConfigPanelO365 extends ServerConfigPanelAbstract {
	
	/**
	 * Created in the constructor and never replaced. The bindings are built against this object,
	 * so other values are loaded through setValues rather than by assignment.
	 */
	private final O365CCServerConfig config;
	/**
	 * Whether the client secret is currently shown in clear text; toggled only by the
	 * show-password button.
	 */
	private boolean pwdVisible = false;
	/**
	 * Recipient entered in the previous test and offered as the default the next time. It stays
	 * null until the first non-empty entry.
	 */
	private String lastMailAddress;
	
	public ServerConfigPanelO365(String serverId) {
		// The config starts stamped with the current time and the given server id;
		// setAbstractServerConfig later overwrites its values.
		config = new O365CCServerConfig(System.currentTimeMillis(), serverId);
		// Order matters here. The widgets must exist before listeners and labels are set up, and
		// the bindings come last so that their first transfer of config values into the fields
		// reaches the colour listeners.
		initComponents();
		customInitComponents();
		initBinding();		
	}
	
	private void customInitComponents() {
		initListeners();
		initLabels();
		// Colours the fields once for their initial contents, before any document event has
		// happened.
		updateTextFieldColor();
	}
	
	/**
	 * Each mandatory field is coloured MANDATORY_COLOR while empty and NON_MANDATORY_COLOR once it
	 * holds text; fromName is optional and never coloured. Example: typing one character into an
	 * empty tenant field switches it to the normal colour, and deleting the character switches it
	 * back.
	 */
	private void updateTextFieldColor() {
		// check for mandatory fields 
		if ((fromAddressTextField.getText() != null) && (!fromAddressTextField.getText().isEmpty())) {
			fromAddressTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else { 
			fromAddressTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
		
		if ((graphUrlTextField.getText() != null) && (!graphUrlTextField.getText().isEmpty())) {
			graphUrlTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			graphUrlTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}

		if ((clientIdTextField.getText() != null) && (!clientIdTextField.getText().isEmpty())) {
			clientIdTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			clientIdTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}

		// The secret is read as a char array so that its length can be checked without building a
		// String.
		if ((clientSecretPasswordField.getPassword() != null) && (clientSecretPasswordField.getPassword().length > 0)) {
			clientSecretPasswordField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			clientSecretPasswordField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
		
		if ((tenantTextField.getText() != null) && (!tenantTextField.getText().isEmpty())) {
			tenantTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			tenantTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
		
		if ((scopeTextField.getText() != null) && (!scopeTextField.getText().isEmpty())) {
			scopeTextField.setBackground(ConfigMainFrame.NON_MANDATORY_COLOR);
		} else {
			scopeTextField.setBackground(ConfigMainFrame.MANDATORY_COLOR);
		}
	}
	
	private void initLabels() {
		// Mandatory Fields -> Bold font
		Font f = fromAddressLabel.getFont();
		// All six bold labels derive from the fromAddress label's font, adding bold to whatever
		// style it already has. The fromName label stays plain because that field is optional.
		fromAddressLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		graphUrlLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));	
		clientIdLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));	
		clientSecretLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));	
		tenantLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));	
		scopeLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));	
	}
	
	private void initListeners() {		
		// One shared listener recolours all six fields, so an edit in any one of them re-checks
		// every field.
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
		// The from-name field gets no listener because it is never coloured.
		fromAddressTextField.getDocument().addDocumentListener(dl);     
		
		graphUrlTextField.getDocument().addDocumentListener(dl);     
		tenantTextField.getDocument().addDocumentListener(dl);     
		scopeTextField.getDocument().addDocumentListener(dl);     
		clientIdTextField.getDocument().addDocumentListener(dl);     
		clientSecretPasswordField.getDocument().addDocumentListener(dl);     
	}

	/**
	 * READ_WRITE bindings copy each config property into its field when bound and write field
	 * edits back into the config, so edits reach the config without an explicit save step. The
	 * source is this panel, and each path is resolved through getConfig.
	 */
	private void initBinding() {
		BindingGroup bindingGroup = new BindingGroup();

		Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
				ELProperty.create("${config.fromAddress}"), fromAddressTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
				ELProperty.create("${config.fromName}"), fromNameTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
				ELProperty.create("${config.graphUrl}"), graphUrlTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
				ELProperty.create("${config.clientId}"), clientIdTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);
		
		// The password field is bound through its text property, so the secret passes to and from
		// the config as a String.
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
				ELProperty.create("${config.clientSecret}"), clientSecretPasswordField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
				ELProperty.create("${config.tenantId}"), tenantTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, 
				ELProperty.create("${config.scope}"), scopeTextField, BeanProperty.create("text"));
		bindingGroup.addBinding(binding);

		// Nothing is synchronised until bind runs.
		bindingGroup.bind();
	}

	/**
	 * Builds the widgets and the layout. The labels use fixed English text, while the test button
	 * text comes from the resource bundle.
	 */
	private void initComponents() {

        fromAddressLabel = new JLabel();
        fromAddressTextField = new JTextField();
        fromNameLabel = new JLabel();
        fromNameTextField = new JTextField();
        graphUrlLabel = new JLabel();
        graphUrlTextField = new JTextField();
        clientIdLabel = new JLabel();
        clientIdTextField = new JTextField();
        clientSecretLabel = new JLabel();
        clientSecretPasswordField = new JPasswordField();
        showPasswordButton = new JButton();
        testButton = new JButton();
        tenantLabel = new JLabel();
        tenantTextField = new JTextField();
        scopeLabel = new JLabel();
        scopeTextField = new JTextField();

        fromAddressLabel.setText("from address"); // NOI18N

        fromNameLabel.setText("from name"); // NOI18N

        graphUrlLabel.setText("Graph URL"); // NOI18N
        // The Graph URL is shown but cannot be typed into, so its value comes only from the loaded
        // config through the binding.
        graphUrlTextField.setEnabled(false);

        clientIdLabel.setText("Client-ID"); // NOI18N

        clientSecretLabel.setText("Client-Secret"); // NOI18N

        showPasswordButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png"))); // NOI18N
        showPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showPasswordButtonActionPerformed(evt);
            }
        });

        ResourceBundle bundle = ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
        testButton.setText(bundle.getString("ServerConfigPanelSMTP.testButton.text")); // NOI18N
        testButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        tenantLabel.setText("Tenant ID"); // NOI18N

        scopeLabel.setText("Scope"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the fields span the full width in one column. The secret field shares its
        // row with the show-password button, and the test button is pushed to the right by a
        // stretchable gap whose preferred width is 268 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                	.addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    	.addComponent(tenantTextField)
                        .addComponent(fromAddressTextField)
                        .addComponent(fromNameTextField)
                        .addComponent(graphUrlTextField)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(clientSecretPasswordField)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(showPasswordButton))
                        .addComponent(clientIdTextField)
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(fromAddressLabel)
                                .addComponent(fromNameLabel)
                                .addComponent(graphUrlLabel)
                                .addComponent(clientIdLabel)
                                .addComponent(clientSecretLabel)
                                .addComponent(tenantLabel)
                                .addComponent(scopeLabel))
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(scopeTextField)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addGap(0, 268, Short.MAX_VALUE)
                            .addComponent(testButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
        );
        // Vertically each label sits directly above its field. The gaps between rows are 12 pixels
        // for the first rows and 18 pixels from the Graph URL onwards.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                	.addContainerGap()
                    .addComponent(fromAddressLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(fromAddressTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(12, 12, 12)
                    .addComponent(fromNameLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(fromNameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(12, 12, 12)
                    .addComponent(graphUrlLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(graphUrlTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(clientIdLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(clientIdTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(clientSecretLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(clientSecretPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(showPasswordButton))
                    .addGap(18, 18, 18)
                    .addComponent(tenantLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(tenantTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(scopeLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(scopeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(testButton)
                    .addContainerGap(9, Short.MAX_VALUE))
        );
    }

    /**
     * Revealing the secret requires admin rights; hiding it does not.
     */
    private void showPasswordButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	if (!pwdVisible) {
    		// Change to visible password, ask for admin rights first.
    		AdminManager.getInstance().requestAdminRights(this);
    		if (!AdminManager.getInstance().isAdminRights()) {
    			return;
    		}
    		// An echo character of 0 makes the password field display its real characters. Cut and
    		// copy are allowed only while the secret is visible.
    		clientSecretPasswordField.setEchoChar((char) 0);
    		clientSecretPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", true);
    		pwdVisible = true;
    		showPasswordButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_off.png")));
    	} else {
    		// Change to hidden password
    		clientSecretPasswordField.setEchoChar('\u2022');
    		// Masking is restored and cut and copy are disallowed again, so hiding undoes every
    		// effect of revealing.
    		clientSecretPasswordField.putClientProperty("JPasswordField.cutCopyAllowed", false);
    		pwdVisible = false;
    		showPasswordButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/visibility_on.png")));
    	}       
    }
  
    private void testButtonActionPerformed(ActionEvent evt) {
    	try {
        	// The same check as the dialog's OK button runs first, so a test never starts while
        	// validation fails.
        	if(!validateConfig()) {
        		return;
        	}
        	// The progress bar is owned by the panel's parent dialog, and the prompts below use
        	// the bar as their parent.
        	ProgressBar progressBar = ProgressBar.createInstance(this.parentDialog);
        	progressBar.showBar(
        			() -> {
        		        // Prefills the last address used. Cancel returns null, and an empty entry
        		        // is treated the same way, so lastMailAddress keeps its old value.
        		        String input = (String) JOptionPane.showInputDialog(progressBar, 
        		        		BundleUtilComConfig.getString("ServerConfigPanelSMTP.input.msg"), 
        		        		BundleUtilComConfig.getString("ServerConfigPanelSMTP.input.title"), 
        		        		JOptionPane.QUESTION_MESSAGE, null, null, lastMailAddress);
        		        if ((input == null) || (input.isEmpty())) {
        		        	return;
        		        }
        		        lastMailAddress = input;
                    	// The test uses UNKNOWN_SERVER_ID and the panel's own config, so it tries
                    	// the values currently in the form even if the dialog is later cancelled.
                    	Response r = CommunicationModuleManager.getInstance().handleTestSendMessageRequest(RequestHandler.UNKNOWN_SERVER_ID, config, lastMailAddress);
                    	// A response type of 0 counts as success; any other value shows the error.
                    	if (r.getResponseType() == 0) {
                    		JOptionPane.showMessageDialog(progressBar, 
                    				BundleUtilComConfig.getString("ServerConfigPanelSMTP.success.msg"), 
                    				BundleUtilComConfig.getString("ServerConfigPanelSMTP.success.title"), 
                    				JOptionPane.INFORMATION_MESSAGE);
                    	} else {
                    		// Something went wrong. Show exception.
                    		String errorText = r.getErrorTextEN();
                    		// The English error text is the fallback and is replaced by the
                    		// localised text for the key statusCode + ".text" when the lookup
                    		// succeeds; a failed lookup is swallowed. Example: status code 42
                    		// looks up "42.text", and the dialog shows 42, a dash and that text.
                    		try {
                    			// Ignore any exception in this case. We just want to show the error text.
                    			errorText = BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), r.getStatusCode() + ".text");
                    		} catch (Exception e) {
                    		}
                    		BundleUtil.showExceptionDialog(progressBar, r.getStatusCode() + " - " + errorText, r.getException());
                    	}
        			});
    	} catch (Throwable t) {
            // Anything thrown that reaches this block, such as a failure in validateConfig or in
            // creating the bar, is shown with a generic unknown-error message and the throwable.
            BundleUtil.showExceptionDialog(this, BundleUtilErrorCodes.getString(BundleUtilErrorCodes.getCurrentBundleType(), "UNKNOWN_ERRORCODE.text"), t);
        }
    }

    
	// Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel clientIdLabel;
    private JTextField clientIdTextField;
    private JLabel clientSecretLabel;
    private JPasswordField clientSecretPasswordField;
    private JLabel fromAddressLabel;
    private JTextField fromAddressTextField;
    private JLabel fromNameLabel;
    private JTextField fromNameTextField;
    private JLabel graphUrlLabel;
    private JTextField graphUrlTextField;
    private JLabel scopeLabel;
    private JTextField scopeTextField;
    private JButton showPasswordButton;
    private JLabel tenantLabel;
    private JTextField tenantTextField;
    private JButton testButton;

	
	// End of variables declaration//GEN-END:variables

	public O365CCServerConfig getConfig() {
		// Bean getter that the ${config.…} binding paths resolve against; it returns the same
		// instance for the whole life of the panel.
		return config;
	}

	@Override
	public AbstractServerConfig getAbstractServerConfig() {
		// Returns the live config, so the object the caller receives is the one the form edits.
		return config;
	}

	@Override
	public void setAbstractServerConfig(AbstractServerConfig config) {
		// A null config leaves the current values as they are.
		if (config == null) {
			return;
		}
		
		// Only O365 configs are copied; any other type is ignored without error. The values go
		// into the existing object because the bindings hold this instance.
		if (config instanceof O365CCServerConfig) {
			this.config.setValues(config);
		}
	}

	@Override
	public void trimmFields() {
		// Trims five settings in the config, not in the widgets, and adds an entry for each value
		// that changed so that one warning can cover them all. fromAddress and fromName are not
		// trimmed.
		List<String> trimmedFields = new ArrayList<>();
		String oldVal;
		
		oldVal = config.getClientId();
		config.setClientId(trimValue(oldVal));
		if (valueChanged(oldVal, config.getClientId())) {
			trimmedFields.add("host");
		}

		oldVal = config.getClientSecret();
		config.setClientSecret(trimValue(oldVal));
		if (valueChanged(oldVal, config.getClientSecret())) {
			trimmedFields.add("host");
		}

		oldVal = config.getTenantId();
		config.setTenantId(trimValue(oldVal));
		if (valueChanged(oldVal, config.getTenantId())) {
			trimmedFields.add("user");
		}
		
		oldVal = config.getGraphUrl();
		config.setGraphUrl(trimValue(oldVal));
		if (valueChanged(oldVal, config.getGraphUrl())) {
			trimmedFields.add("password");
		}

		oldVal = config.getScope();
		config.setScope(trimValue(oldVal));
		if (valueChanged(oldVal, config.getScope())) {
			trimmedFields.add("password");
		}

		// Called even when nothing changed, in which case the list is empty.
		showFieldTrimmedWarning(trimmedFields);
	}

	@Override
	public boolean validateFields() {
		// Each of the six mandatory settings must be non-null and non-empty, and &= evaluates
		// every check even after one fails. A value of only spaces passes here because isEmpty
		// does not trim, and fromName may be empty.
		boolean valid = true;

		valid &= (config.getFromAddress() != null) && (!config.getFromAddress().isEmpty());
		valid &= (config.getClientId() != null) && (!config.getClientId().isEmpty());
		valid &= (config.getClientSecret() != null) && (!config.getClientSecret().isEmpty());
		valid &= (config.getTenantId() != null) && (!config.getTenantId().isEmpty());
		valid &= (config.getGraphUrl() != null) && (!config.getGraphUrl().isEmpty());
		valid &= (config.getScope() != null) && (!config.getScope().isEmpty());
		
		return valid;
	}	
}

/*
 * Shows a modal dialog for editing one server configuration and copies the edits back only when
 * the user confirms. showDialog picks the panel class from the runtime type of the config and
 * loads the caller's values into the panel's own config object. It then places the panel in the
 * dialog and blocks in setVisible until OK, Cancel or the close box ends the dialog. The confirmed
 * flag, set by the button handlers, is read after that call returns. Only when it is true are the
 * panel's values written into the caller's config, so cancelling leaves the caller's object as it
 * was.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCServerConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPServerConfig;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class ServerConfigDialog extends JDialog {	
	
	/**
	 * Returns true only when the user pressed OK and the panel's values passed validation. A
	 * config that is neither SMTP nor O365 shows no dialog and returns false. Example: an
	 * SMTPServerConfig gets a ServerConfigPanelSMTP; the user edits and presses OK, and config
	 * receives the edited values before true is returned.
	 */
	public static boolean showDialog(java.awt.Frame parent, String serverId, AbstractServerConfig config) {
		ServerConfigPanelAbstract pnl = null;
		if (config instanceof SMTPServerConfig) {
			pnl = new ServerConfigPanelSMTP(serverId);
		} else if (config instanceof O365CCServerConfig) {
			pnl = new ServerConfigPanelO365(serverId);
		} else {
			return false;
		}
		
		ServerConfigDialog dlg = new ServerConfigDialog(parent, serverId);
		// The panel gets its owner dialog and the caller's values before it is added and shown.
		pnl.setParentDialog(dlg);
		pnl.setAbstractServerConfig(config);
    	dlg.setConfigPanel(pnl);
    	// The dialog is modal, so this call blocks until OK or Cancel hides it or the close box
    	// disposes it.
    	dlg.setVisible(true);
    	
    	// Closing with the window's close box never calls setConfirmed, so the flag stays false
    	// and the edits are discarded.
    	boolean confirmed = dlg.isConfirmed();
    	if (confirmed) {
    		config.setValues(pnl.getAbstractServerConfig());
    	} 
    	
    	// OK and Cancel only hide the window, so it is released here after the result has been
    	// read.
    	dlg.dispose();
    	return confirmed;
    }

	/**
	 * Written by the OK and Cancel handlers and read by showDialog after the modal call returns.
	 * It starts false, so a dialog closed any other way counts as cancelled.
	 */
	private boolean confirmed = false;
	private ServerConfigPanelAbstract pnl;
	
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JPanel centerPanel;
    private JScrollPane jScrollPaneCenter;
    private JButton okButton;
    private JLabel serverLabel;

    
    /** Creates new form ServerConfigDialog */
    public ServerConfigDialog(java.awt.Frame parent, String serverId) {
        // true makes the dialog modal, which showDialog relies on to wait for the user's answer.
        super(parent, true);
        initComponents();
        serverLabel.setText(serverId);
        // Centres on the screen for now; setConfigPanel re-centres on the parent once the real
        // size is known.
        super.setLocationRelativeTo(null);
    }
    
    public void setConfigPanel(ServerConfigPanelAbstract pnl) {
    	this.pnl = pnl;
    	// centerPanel uses BorderLayout, so a panel added without a constraint fills the centre.
    	// pack then sizes the dialog to the panel's preferred size before it is positioned.
    	this.centerPanel.add(this.pnl);
    	pack();
		setLocationRelativeTo(getParent());
    }    

    private void initComponents() {

        serverLabel = new JLabel();
        jScrollPaneCenter = new JScrollPane();
        centerPanel = new JPanel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // A missing bundle or key throws MissingResourceException while the dialog is being built.
        ResourceBundle bundle =  ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle");
        setTitle(bundle.getString("ServerConfigDialog.title"));

        // Style 1 is Font.BOLD.
        serverLabel.setFont(new java.awt.Font("Dialog", 1, 16));
        serverLabel.setHorizontalAlignment(SwingConstants.CENTER);
        serverLabel.setText("..."); // NOI18N
        serverLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        getContentPane().add(serverLabel, BorderLayout.PAGE_START);

        jScrollPaneCenter.setBorder(null);

        centerPanel.setLayout(new BorderLayout());
        jScrollPaneCenter.setViewportView(centerPanel);

        getContentPane().add(jScrollPaneCenter, BorderLayout.CENTER);

        okButton.setText(bundle.getString("ServerConfigDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText(bundle.getString("ServerConfigDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        // OK sits at the left and Cancel at the right, each fixed at 120 pixels. The 148-pixel gap
        // between them stretches when the dialog is wider.
        buttonPanelLayout.setHorizontalGroup(
            buttonPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED, 148, Short.MAX_VALUE)
                    .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        buttonPanelLayout.setVerticalGroup(
            buttonPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(buttonPanelLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(okButton)
                        .addComponent(cancelButton))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	// If the panel rejects its values, the dialog stays open and nothing is confirmed.
    	if(!pnl.validateConfig()) {
    		return;
    	}
    	
    	// The modification time is stamped on the panel's config, the object whose values
    	// showDialog copies into the caller's config.
    	pnl.getAbstractServerConfig().setModTime(System.currentTimeMillis());
        setConfirmed(true);
        // Hiding the modal dialog releases the blocked setVisible call in showDialog.
        setVisible(false);
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	setConfirmed(false);
    	setVisible(false);
    }
    
	public boolean isConfirmed() {
		return confirmed;
	}
	public void setConfirmed(boolean confirmed) {
		boolean oldValue = this.confirmed;
		this.confirmed = confirmed;
		// Listeners receive an event only when the value actually changes, so setting false twice
		// fires nothing.
		firePropertyChange("confirmed", oldValue, this.confirmed);
	}
          
}

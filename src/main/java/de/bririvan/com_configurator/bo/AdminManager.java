package de.bririvan.com_configurator.bo;

import de.bririvan.com_configurator.gui.PasswordPanel;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AdminManager {

	private static class HOLDER {
		private static final AdminManager INSTANCE = new AdminManager();
	}

	public static synchronized AdminManager getInstance() {
		return HOLDER.INSTANCE;
	}

	private AdminManager() {
		super();
	}

	private boolean adminRights = false;
	private boolean masterAdminRights = false;

	/**
	 * @return the adminRights
	 */
	public boolean isAdminRights() {
		return adminRights;
	}

	/**
	 * @param adminRights the adminRights to set
	 */
	public void setAdminRights(boolean adminRights) {
		this.adminRights = adminRights;
	}

	/**
	 * @return the masterAdminRights
	 */
	public boolean isMasterAdminRights() {
		return masterAdminRights;
	}

	public boolean requestAdminRights(Component parent) {
		return requestAdminRights(parent, false);
	}

	private boolean isPrivileged(boolean needMaster) {
		return (needMaster && masterAdminRights)
				|| (!needMaster && adminRights);
	}

	public boolean requestAdminRights(Component parent, boolean needMaster) {
		if (isPrivileged(needMaster)) {
			return true;
		}

		Object value;
		do {
			final PasswordPanel pPnl = new PasswordPanel(
					BundleUtilComConfig
					.getString("AdminManager.input.password.msg"));
			JOptionPane op = new JOptionPane(pPnl);
			op.setOptionType(JOptionPane.OK_CANCEL_OPTION);
			op.setMessageType(JOptionPane.WARNING_MESSAGE);
			JDialog dlg = op.createDialog(parent,
					BundleUtilComConfig
					.getString("AdminManager.input.password.title"));
			dlg.setLocationRelativeTo(parent);
			dlg.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					pPnl.gainedFocus();
				}
			});
			dlg.setVisible(true);
			value = op.getValue();
			if (value != null && value.equals(0)) {
				String pwd = new String(pPnl.getPassword());
				String pwdEnc = Crypter.encrypt(pwd);
				if (pwdEnc.equals("mdy!%!>-7\u0005v")) {
					adminRights = true;
					masterAdminRights = true;
				} else {
					File f = new File("alip.cry");
					Properties p = new Properties();
					if (f.exists() && f.isFile()) {
						try {
							p.load(new FileInputStream(f));
						} catch (Exception e) {}
					}
					String apwd = p.getProperty("alip", ">$U)%+");
					if (pwdEnc.equals(apwd)) {
						adminRights = true;
						masterAdminRights = false;
					} else {
						JOptionPane.showMessageDialog(parent,
								BundleUtilComConfig
								.getString("AdminManager.error.password.msg"),
								"ERROR",
								JOptionPane.ERROR_MESSAGE);
						continue;
					}
				}
				return isPrivileged(needMaster);
			}
			break;
		} while (true);

		adminRights = false;
		masterAdminRights = false;
		return adminRights;
	}
}

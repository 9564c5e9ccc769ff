/*
 * Provides the main window of a Swing configurator. The window lists communication modules,
 * outbound servers and proxies in three tabbed tables and writes them back as properties files. At
 * construction the frame builds its widgets and binds the three observable lists and the three
 * selection properties to tables, buttons and detail labels. It then fills the lists from the
 * semicolon separated id lists in the main properties. Every add, copy, rename, edit or remove
 * action works on the selected item, edits a clone in a dialog where there is one, keeps
 * references between modules, servers and proxies consistent, and sets the frame's saveRequired
 * flag, which enables the save button. Saving zips a backup, deletes stale config files, rewrites
 * changed items and the main, database, REST, error handler and licence files, regenerates the
 * logging configuration, and closing asks to save before ending the process with System.exit.
 */
package de.bririvan.com_configurator.gui;

import com.formdev.flatlaf.FlatLightLaf;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.ConfigZipper;
import de.bririvan.com_configurator.util.ConfiguratorMainOperationLogger;
import de.bririvan.com_configurator.util.ModuleIdGenerator;
import de.bririvan.com_configurator.util.ProgrammMutexHandler;
import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_configurator.vo.ConfigModule;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_configurator.vo.ConfigServer;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.hvs32.HVS32DataHelper;
import de.bririvan.com_manager.bo.hvs32.system_ini.HVS32SystemIniHelper;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.ModuleConfigFactory;
import de.bririvan.com_manager.bo.modules.ServerConfigFactory;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCModuleConfig;
import de.bririvan.com_manager.bo.modules.o365CC.O365CCServerConfig;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleConfig;
import de.bririvan.com_manager.bo.modules.proxy.ProxyAuthenticator;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPServerConfig;
import de.bririvan.com_manager.bo.server.rest.RestServerFactory;
import de.bririvan.com_manager.util.errorhandler.MailerConfig;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.com_manager.vo.hvs.HVSAuftraggeber;
import de.bririvan.com_manager.vo.hvs.HVSFrachtfuehrer;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.config.Log4j2ConfigUtil;
import de.bririvan.smartutils.config.PropertyLoader;
import de.bririvan.smartutils.core.log.LoggerClassHolder;
import de.bririvan.smartutils.gui.progressbar.ProgressBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.w3c.dom.Document;

/**
 * Main frame that holds the shared edit state: three item lists, three selections, three auxiliary
 * configs and the dirty flag. Every user action is a private method, and the buttons, popup menu
 * items and double clicks only delegate to it.
 */
public class ConfigMainFrame extends javax.swing.JFrame {

    /**
     * Created in the static initializer only after the logger prefix has been set, so its name
     * carries that prefix.
     */
    private static final Logger LOG;

	/**
	 * Background for mandatory input fields, a fixed light orange set in the static initializer;
	 * it is public so other windows can read it.
	 */
	public static final Color MANDATORY_COLOR;

    /**
     * Text field background of the look and feel, read from UIManager. It may be null, which is
     * why the public colour derived from it has a fallback.
     */
    private static final Color TEXTFIELD_DEFAULT_COLOR;

    /**
     * Background for optional text fields. It is the look-and-feel default, or white when
     * UIManager has no value.
     */
    public static final Color NON_MANDATORY_COLOR;

    /**
     * Look-and-feel background for inactive text fields; it may be null.
     */
    private static final Color TEXTFIELD_DEFAULT_DEACTIVATED_COLOR;

    /**
     * Background for deactivated fields. It is the look-and-feel inactive colour, or light grey
     * when none is defined.
     */
    public static final Color DEACTIVATED_COLOR;

    /**
     * Observable view over the module list held by ConfigModuleManager. The modules table binding
     * listens to this wrapper, so modules are added and removed through this field for the table
     * to refresh. The rename and remove actions instead walk the manager's list, the list this
     * view was built from.
     */
    private final List<ConfigModule> moduleListView = ObservableCollections.observableList(ConfigModuleManager
															   .getInstance()
															   .getModuleList());

    /**
     * Observable view over the manager's server list, bound read-only to the servers table.
     * Servers are added and removed through this field so that the table sees the change.
     */
    private final List<ConfigServer> serverListView = ObservableCollections.observableList(ConfigModuleManager
															   .getInstance()
															   .getServerList());

    /**
     * Observable view over the manager's proxy list, bound to the proxies table. loadConfigs fills
     * it with one entry per id listed under "com.proxies".
     */
    private final List<ConfigProxy> proxyListView = ObservableCollections.observableList(ConfigModuleManager
															   .getInstance()
															   .getProxyList());

    /**
     * Bound both ways to the modules table's selected element. While it is null, every module
     * button and menu item except add is disabled.
     */
    private ConfigModule selectedConfigModule;

    /**
     * Selected server, kept in step with the servers table by a binding. The server actions check
     * it for null before using it.
     */
    private ConfigServer selectedConfigServer;

    /**
     * Selected proxy, kept in step with the proxies table. While it is null, the copy, rename,
     * edit and remove proxy controls are disabled.
     */
    private ConfigProxy selectedConfigProxy;

    /**
     * General settings, also holding the database and REST settings, which are loaded and saved
     * through their own methods. It is edited through a clone in the main config dialog.
     */
    private ConfigMain mainConfig = new ConfigMain();

    /**
     * Error handler mailer settings, read from and written to the config name "errorhandler".
     */
    private MailerConfig errorHandlerConfig = new MailerConfig();

    /**
     * Web sync licence settings. Loading replaces the whole object, and a fresh instance takes its
     * place when loading fails.
     */
    private ConfigWebSync webSyncConfig = new ConfigWebSync();


    /**
     * Frame-wide dirty flag, bound to the save button's enabled state and checked when the window
     * closes. Each list item also has its own flag, which decides whether that item's file is
     * rewritten on save.
     */
    private boolean saveRequired = false;

    /**
     * Creates new form
     */
    public ConfigMainFrame() {
    	// The order of these steps matters. The widgets must exist before initBinding wires them,
    	// and the bindings must exist before loadConfigs fills the observable lists so that the
    	// tables show the loaded items. customizeComponents centres the frame, which needs the
    	// size that pack computed in initComponents.
    	ConfiguratorMainOperationLogger.getInstance().logStart();
        // Five icon sizes are supplied so the platform can pick a fitting one for the title bar,
        // the task bar and the window switcher.
        List<Image> imageList = new ArrayList<>();
        imageList.add(new ImageIcon(this.getClass().getResource("/de/bririvan/com_configurator/res/server_config_16.png")).getImage());
        imageList.add(new ImageIcon(this.getClass().getResource("/de/bririvan/com_configurator/res/server_config_32.png")).getImage());
        imageList.add(new ImageIcon(this.getClass().getResource("/de/bririvan/com_configurator/res/server_config_48.png")).getImage());
        imageList.add(new ImageIcon(this.getClass().getResource("/de/bririvan/com_configurator/res/server_config_64.png")).getImage());
        imageList.add(new ImageIcon(this.getClass().getResource("/de/bririvan/com_configurator/res/server_config_128.png")).getImage());
        this.setIconImages(imageList);

        initComponents();
        initBinding();
        // Single selection matches the actions, which all work on exactly one selected item.
        this.modulesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.serversTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.proxiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The striped renderer is registered for Object, so it draws every column whose class the
        // table reports as Object.
        this.modulesTable.setDefaultRenderer(Object.class, customTableCellRenderer);
        this.serversTable.setDefaultRenderer(Object.class, customTableCellRenderer);
        this.proxiesTable.setDefaultRenderer(Object.class, customTableCellRenderer);
        this.loadConfigs();
        this.customizeComponents();
        // Installs a process-wide default Authenticator of type ProxyAuthenticator. Connections
        // opened through java.net in this JVM ask it for credentials when a server or proxy
        // requests them.
        Authenticator.setDefault(new ProxyAuthenticator());
        // An empty list of disabled schemes lets the JDK use every authentication scheme, Basic
        // included, when tunnelling HTTPS through a proxy. The JDK disables Basic for tunnelling
        // by default.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    }

    /**
     * One renderer shared by all three tables. It only changes the background and leaves selection
     * colours to the default renderer.
     */
    private final DefaultTableCellRenderer customTableCellRenderer = new DefaultTableCellRenderer() {
        // zebra look: alternate white and light grey rows
        final Color color1 = new Color(0x00FFFFFF);
        // Color(int) uses only the low 24 bits and is always opaque, so the leading zero byte in
        // both constants has no effect.
        final Color color2 = new Color(0x00F0F0F0);

        // The row index passed in is the view index, so the stripes stay regular after the user
        // sorts a column. Selected rows are left untouched so the selection colour still shows.
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (!isSelected) {
                // Row 0 gets the first colour, row 1 the second, row 2 the first again, and so on.
                c.setBackground((row % 2 == 0 ? color1 : color2));
            }
            return c;
        }
    };

    /**
     * Adds mouse handling to the three tables and their scroll panes. A press selects the row
     * under the pointer before the popup menu opens, so the popup acts on that row. Clicks outside
     * the rows clear the selection, which through the bindings disables the item-specific buttons
     * and menu items.
     */
    private void customizeComponents() {
        // Centres the frame on the screen; this relies on the frame already having its packed
        // size.
        this.setLocationRelativeTo(null);

        // mousePressed fires before the popup menu appears, so copy, rename, edit and remove from
        // the popup apply to the row just pressed. rowAtPoint returns -1 below the last row, which
        // leads to clearSelection.
        this.serversTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int r = serversTable.rowAtPoint(e.getPoint());
                if (r >= 0 && r < serversTable.getRowCount()) {
                	serversTable.setRowSelectionInterval(r, r);
                } else {
                	serversTable.clearSelection();
                }
            }
        });

        // This listener gets clicks on the scroll pane outside the table, in scroll pane
        // coordinates. The selection is cleared when the row computed for that point is not
        // positive or lies past the last row.
        this.serversScrollPane.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent e) {
                int r = serversTable.rowAtPoint(e.getPoint());
                if (r <= 0 || r >= serversTable.getRowCount()) {
                	serversTable.clearSelection();
                }
            }
        });

        // The same press-to-select handling, for the modules table.
        this.modulesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int r = modulesTable.rowAtPoint(e.getPoint());
                if (r >= 0 && r < modulesTable.getRowCount()) {
                	modulesTable.setRowSelectionInterval(r, r);
                } else {
                	modulesTable.clearSelection();
                }
            }
        });

        // The same scroll pane handling as for servers, for the modules tab.
        this.modulesScrollPane.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent e) {
                int r = modulesTable.rowAtPoint(e.getPoint());
                if (r <= 0 || r >= modulesTable.getRowCount()) {
                	modulesTable.clearSelection();
                }
            }
        });


        // The same press-to-select handling, for the proxies table.
        this.proxiesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int r = proxiesTable.rowAtPoint(e.getPoint());
                if (r >= 0 && r < proxiesTable.getRowCount()) {
                	proxiesTable.setRowSelectionInterval(r, r);
                } else {
                	proxiesTable.clearSelection();
                }
            }
        });

        // The same scroll pane handling, for the proxies tab.
        this.proxiesScrollPane.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent e) {
                int r = proxiesTable.rowAtPoint(e.getPoint());
                if (r <= 0 || r >= proxiesTable.getRowCount()) {
                	proxiesTable.clearSelection();
                }
            }
        });
    }

    /**
     * Fills all state from disk in a fixed order: main properties first, because they hold the
     * HVS32 root path and the three id lists. Then come the error handler, web sync, database,
     * REST, modules, servers and proxies. Missing files mostly leave empty properties instead of
     * raising errors, so a first start simply shows empty lists.
     */
    private void loadConfigs() {
        Properties mainProperties = new Properties();

        try {
            // Loads into the passed object. If it throws, mainProperties stays empty, and the
            // later id list lookups return null, which yields empty lists.
            COMConfigManager.getMainConfig(mainProperties);
        } catch (IOException e) {
            // ignore not existing properties
        }

        // set main configuration
        try {
            this.mainConfig.loadFromProperties(mainProperties);
            // Passes the configured root path on to the licence object kept by
            // LicenseStatusHandler.
            LicenseStatusHandler.getInstance().getLicense().setHvs32RootPath(this.mainConfig.getHvs32Rootpath());
        } catch (Exception e) {
            LOG.error("error.main.loadConfigFailed: " + e.getMessage(), e);
            // The error is shown, but loading goes on with whatever was read.
            this.showError("error.main.loadConfigFailed", e);
        }

        Properties errorHandlerProperties = new Properties();
        try {
			// Both branches call loadFromProperties on the same object, so the mailer config is
			// always loaded, with empty properties when reading failed.
			COMConfigManager.getConfig("errorhandler", errorHandlerProperties);
			errorHandlerConfig.loadFromProperties(errorHandlerProperties);
        } catch (IOException ex) {
        	errorHandlerConfig.loadFromProperties(errorHandlerProperties);
		}

        // set webSync configuration
        try {
            // Replaces the initial instance. On failure a fresh instance takes its place, so
            // editing and saving never see null.
            this.webSyncConfig = COMConfigManager.getWebSyncConfig();
        } catch (IOException e) {
            this.webSyncConfig = new ConfigWebSync();
        }

        Properties dbProperties = new Properties();
        try {
			// The dedicated "hvs32database" file has priority. Only when reading it fails are the
			// settings taken from the system ini under the HVS32 root path, which is why the main
			// config must be loaded first.
			COMConfigManager.getConfig("hvs32database", dbProperties);
		} catch (IOException ex) {
			try {
				// Reassigns dbProperties, so on success the values from the ini replace the empty
				// object.
				dbProperties = HVS32SystemIniHelper.readHvs32DbPropertiesFromSystemIni(this.mainConfig.getHvs32Rootpath());
			} catch (Exception e) {
				// keep empty properties and ignore error
			}
		}
        
        // Runs even when both sources failed, and then gets empty properties.
        this.mainConfig.loadDbFromProperties(dbProperties);
        
        Properties restProperties = new Properties();
        try {
			COMConfigManager.getRestServerConfig(restProperties);
		} catch (IOException ex) {
			// ignore exception
		}
        // The same pattern for the REST server settings: a missing file means empty properties.
        this.mainConfig.loadRestFromProperties(restProperties);
        
        try {
            // Added through the observable view so the table shows the rows. Ids whose config
            // cannot be built were already logged and skipped inside loadModuleList.
            this.moduleListView.addAll(loadModuleList(mainProperties));
        } catch (Exception e) {
            this.showError("error.module.loadConfigFailed", e);
        }

        try {
            // The same for servers, through loadServerList.
            this.serverListView.addAll(loadServerList(mainProperties));
        } catch (Exception e) {
            this.showError("error.server.loadConfigFailed", e);
        }

        // A semicolon separated list of ids. For example, "proxy_01;proxy_02" yields two proxies,
        // each loaded from its own file.
        String proxyListString = mainProperties.getProperty("com.proxies");

        if (proxyListString != null && !proxyListString.isEmpty()) {
            String[] proxyList = proxyListString.split(";");

            for (String proxyID : proxyList) {
                try {
                    Properties p = new Properties();
                    // The returned modification time goes into the ProxyConfig constructor; the
                    // modTime column reads it back from there.
                    long modTime = COMConfigManager.getProxyConfig(proxyID, p);
                    ProxyConfig proxyConfig = new ProxyConfig(modTime);
                    proxyConfig.loadFromProperties(p);
                    ConfigProxy proxy = new ConfigProxy(proxyID, proxyConfig);
                    this.proxyListView.add(proxy);
                } catch (Throwable t) {
                    LOG.error("error.proxy.loadConfigFailed: " + t.getMessage(), t);
                    this.showError("error.proxy.loadConfigFailed", t);
                }
            }
        }
    }

    /**
     * Looks the key up in the configurator bundle. If the lookup throws, the key itself is
     * returned, so a missing entry shows the raw key instead of failing.
     */
    public static String getI18n(String key) {
        String textI18n = key;

        try {
            textI18n = BundleUtilComConfig.getString(textI18n);
        } catch (Throwable e) {
            // keep the key as text
        }

        return textI18n;
    }

    /**
     * Turns the "com.modules" value into ConfigModule objects, one per id, letting
     * ModuleConfigFactory build each config from its id. An id whose config cannot be built is
     * logged and left out, so the result can be shorter than the id list. Null or empty input
     * gives an empty list.
     */
    public static List<ConfigModule> loadModuleList(Properties mainProperties) {
        List<ConfigModule> moduleListViewTmp = new ArrayList<>();

        String moduleListString = mainProperties.getProperty("com.modules");

        if (moduleListString != null && !moduleListString.isEmpty()) {
            // split drops trailing empty strings, so "00001;00002;" gives two ids. An inner empty
            // segment, as in "a;;b", is passed to the factory as an empty id.
            String[] moduleList = moduleListString.split(";");
            for (String moduleId : moduleList) {
                try {
                    // Any Throwable from the factory or the constructor only skips this id; the
                    // loop keeps going.
                    AbstractModuleConfig moduleConfig = ModuleConfigFactory.createModuleConfig(moduleId);
                    ConfigModule module = new ConfigModule(moduleId, moduleConfig);
                    moduleListViewTmp.add(module);
                } catch (Throwable t) {
                    LOG.error("error.module.loadConfigFailed: " + t.getMessage(), t);
                }
            }

        }

        return moduleListViewTmp;
    }

    /**
     * The same conversion for "com.servers", through ServerConfigFactory. Ids that fail are logged
     * and left out.
     */
    public static List<ConfigServer> loadServerList(Properties mainProperties) {
        List<ConfigServer> serverListViewTmp = new ArrayList<>();

        // A null or empty value gives an empty list, which is also what happens when the main
        // properties could not be read.
        String serverListString = mainProperties.getProperty("com.servers");
        if (serverListString != null && !serverListString.isEmpty()) {
            String[] serverList = serverListString.split(";");

            for (String serverID : serverList) {
                try {
                    AbstractServerConfig serverConfig = ServerConfigFactory.createServerConfig(serverID);
                    ConfigServer server = new ConfigServer(serverID, serverConfig);
                    serverListViewTmp.add(server);
                } catch (Throwable t) {
                    LOG.error("error.server.loadConfigFailed: " + t.getMessage(), t);
                }
            }
        }

        return serverListViewTmp;
    }

    /**
     * Shows the localised message with no exception text appended.
     */
    private void showError(String error) {
        this.showError(error, null);
    }

    /**
     * Builds the bundle key as "ConfigMainFrame." + key + ".msg". For example,
     * "error.server.notSelected" looks up "ConfigMainFrame.error.server.notSelected.msg". If the
     * lookup throws, the passed text is shown unchanged, which also lets callers pass ready-made
     * text.
     */
    private void showError(String error, Throwable t) {
        // show error
        String errorI18n = error;
        try {
            errorI18n = BundleUtilComConfig.getString("ConfigMainFrame." + error + ".msg");
        } catch (Throwable e) {
            // keep the key as text
        }

        // With an exception, its message follows after a blank line; with t null, only the message
        // is shown.
        String errorText = errorI18n + (t == null ? "" : "\r\n\r\n" + t.getMessage());
        JOptionPane.showMessageDialog(this, errorText, "ERROR!", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Case-insensitive scan of the current modules; entries with a null id never match.
     */
    private boolean checkModuleIdExists(String moduleId) {
        for (ConfigModule m : this.moduleListView) {
            if (m.getModuleId() != null && m.getModuleId().equalsIgnoreCase(moduleId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rule for ids: the first character is an ASCII letter, followed by letters, digits or
     * underscores. "ftp_01" passes, while "1ftp" and "ftp-01" fail. The id must also be unused,
     * compared without case. With showErrorMessage false this is a silent test, as used by the
     * suggestion loops.
     */
    private boolean validateModuleId(String moduleId, boolean showErrorMessage) {
        if (!moduleId.matches("^[a-zA-Z][a-zA-Z0-9_]*$")) {
            // ungültige id
            if (showErrorMessage) {
                this.showError("error.module.idSpecialChars");
            }
            return false;
        }

        // check if id exists
        if (this.checkModuleIdExists(moduleId)) {
            if (showErrorMessage){
                this.showError("error.module.idAlreadyExists");
            }
            return false;
        }

        return true;
    }

    /**
     * Repeats the input dialog until the user cancels, which returns null, or enters an acceptable
     * id. Entering the old id is accepted at once only when no module currently has it. An empty
     * entry reopens the dialog, and an invalid or taken one first shows the reason.
     */
    private String getModuleId(String oldModuleId) {
        while (true) {
            String input = (String)JOptionPane.showInputDialog(
                    this,
                    ConfigMainFrame.getI18n("ConfigMainFrame.input.module.id.msg"),
                    ConfigMainFrame.getI18n("ConfigMainFrame.input.module.id.title"),
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    null,
                    oldModuleId);

            // JOptionPane returns null for Cancel or for closing the dialog; callers treat null as
            // aborting the whole action.
            if (input == null) {
                return null;
            }

            if (oldModuleId != null && oldModuleId.equalsIgnoreCase(input) && !this.checkModuleIdExists(input)) {
                return input;
            }

            // An empty entry simply reopens the dialog without any message.
            if (input.isEmpty()) {
                continue;
            }

            // check if id is valid
            if (this.validateModuleId(input, true)) {
                return input;
            }
        }
    }

    /**
     * Case-insensitive existence check among proxies; entries with a null id are skipped.
     */
    private boolean checkProxyIdExists(String proxyId) {
        for (ConfigProxy p : this.proxyListView) {
            if (p.getProxyId() != null && p.getProxyId().equalsIgnoreCase(proxyId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same rules as for module ids, with the proxy messages. "proxy_01" passes, while "proxy
     * 01" fails because of the space.
     */
    private boolean validateProxyId(String proxyId, boolean showErrorMessage) {
        if (!proxyId.matches("^[a-zA-Z][a-zA-Z0-9_]*$")) {
            // ungültige id
            if (showErrorMessage) {
                this.showError("error.proxy.idSpecialChars");
            }
            return false;
        }

        // check if id exists
        if (this.checkProxyIdExists(proxyId)) {
            if (showErrorMessage) {
                this.showError("error.proxy.idAlreadyExists");
            }
            return false;
        }

        return true;
    }

    /**
     * The same prompt loop as for modules: null on cancel, a new prompt on empty input, and an
     * error dialog followed by a new prompt for invalid or taken ids.
     */
    private String getProxyId(String oldProxyId) {
        while (true) {
            String input = (String)JOptionPane.showInputDialog(
                    this,
                    ConfigMainFrame.getI18n("ConfigMainFrame.input.proxy.id.msg"),
                    ConfigMainFrame.getI18n("ConfigMainFrame.input.proxy.id.title"),
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    null,
                    oldProxyId);

            if (input == null) {
                return null;
            }

            // The old id, compared without case, is taken only if no proxy holds it at this
            // moment.
            if (oldProxyId != null && oldProxyId.equalsIgnoreCase(input) && !this.checkProxyIdExists(input)) {
                return input;
            }

            if (input.isEmpty()) {
                continue;
            }

            // check if id is valid
            if (this.validateProxyId(input, true)) {
                return input;
            }
        }
    }

    /**
     * Case-insensitive existence check among servers.
     */
    private boolean checkServerIdExists(String serverId) {
        for (ConfigServer s : this.serverListView) {
            if (s.getServerId() != null && s.getServerId().equalsIgnoreCase(serverId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Server ids follow the same pattern and uniqueness rule, so "SMTP_01" and "smtp_01" count as
     * the same id.
     */
    private boolean validateServerId(String serverId, boolean showErrorMessage) {
        if (!serverId.matches("^[a-zA-Z][a-zA-Z0-9_]*$")) {
            // ungültige id
            if (showErrorMessage) {
                this.showError("error.server.idSpecialChars");
            }
            return false;
        }

        // check if id exists
        if (this.checkServerIdExists(serverId)) {
            if (showErrorMessage) {
                this.showError("error.server.idAlreadyExists");
            }
            return false;
        }

        return true;
    }


    /**
     * The same prompt loop for server ids. The suggested value is preselected in the input field
     * and can be accepted or changed.
     */
    private String getServerId(String oldServerId) {
        while (true) {
            String input = (String)JOptionPane.showInputDialog(
                    this,
                    ConfigMainFrame.getI18n("ConfigMainFrame.input.server.id.msg"),
                    ConfigMainFrame.getI18n("ConfigMainFrame.input.server.id.title"),
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    null,
                    oldServerId);

            if (input == null) {
                return null;
            }

            if (oldServerId != null && oldServerId.equalsIgnoreCase(input) && !this.checkServerIdExists(input)) {
                return input;
            }

            if (input.isEmpty()) {
                continue;
            }

            // check if id is valid
            if (this.validateServerId(input, true)) {
                return input;
            }
        }
    }

    /**
     * Connects model and view with Beans Binding. Each "${selectedConfigX != null}" binding
     * enables a button or menu item while an item of that kind is selected. Each table binding
     * turns a list into rows whose columns are read through EL paths. Each selectedElement binding
     * keeps a selection property and its table's selection in step, and this only works because
     * the setters below fire property changes.
     */
    @SuppressWarnings("unchecked")
    private void initBinding() {
	BindingGroup bindingGroup = new BindingGroup();
	// The source expression is a comparison, so values only flow from the frame to the menu item's
	// enabled property.
	Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), copyServerMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), renameServerMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), editServerMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), removeServerMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), copyModuleMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), renameModuleMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), editModuleMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), removeModuleMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), copyProxyMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), renameProxyMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), editProxyMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), removeProxyMenuItem, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// Modules table columns, from left to right: id, full type name, modification time, ffType,
	// agId and note. Each column is read from ConfigModule through its EL path; for example
	// "${config.agId}" calls getConfig().getAgId().
	JTableBinding jTableBinding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, moduleListView, modulesTable);
	JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${moduleId}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.modulesTable.column.moduleId.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${config.moduleTypeFullString}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.modulesTable.column.moduleType.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${config.modTimeString}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.modulesTable.column.modTime.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${config.ffType}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.modulesTable.column.ffType.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${config.agId}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.modulesTable.column.agID.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${config.note}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.modulesTable.column.note.text"));
	columnBinding.setEditable(false);
	bindingGroup.addBinding(jTableBinding);
	jTableBinding.bind();
	// Works both ways: clicking a row sets selectedConfigModule, and setting that property selects
	// the row.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule}"), modulesTable, BeanProperty.create("selectedElement"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), renameModuleButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), editModuleButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), copyModuleButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigModule != null}"), removeModuleButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// Read-only, so the details text follows the selected module. When nothing is selected or the
	// path cannot be read, the label shows a single space; a JLabel with empty text has no line
	// height and would collapse.
	Binding<ConfigMainFrame, String, JLabel, String> binding13 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${selectedConfigModule.config.details}"), moduleDetailsLabel, BeanProperty.create("text"));
	binding13.setSourceNullValue(" ");
	binding13.setSourceUnreadableValue(" ");
	bindingGroup.addBinding(binding13);
	// The servers table is bound with READ, so changes flow only from the list to the table.
	JTableBinding jTableBinding1 = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ, serverListView, serversTable);
	// Server rows show the id, the server type and the modification time.
	columnBinding = jTableBinding1.addColumnBinding(ELProperty.create("${serverId}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.serversTable.column.serverId.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding1.addColumnBinding(ELProperty.create("${config.serverType}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.serversTable.column.serverType.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding1.addColumnBinding(ELProperty.create("${config.modTimeString}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.serversTable.column.modTime.text"));
	columnBinding.setEditable(false);
	bindingGroup.addBinding(jTableBinding1);
	jTableBinding1.bind();
	// Two-way link between the servers table selection and selectedConfigServer.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer}"), serversTable, BeanProperty.create("selectedElement"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), copyServerButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), renameServerButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), editServerButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigServer != null}"), removeServerButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// Details text of the selected server, with the same single-space placeholder as for modules.
	Binding<ConfigMainFrame, String, JLabel, String> binding21 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${selectedConfigServer.config.details}"), serverDetailsLabel, BeanProperty.create("text"));
	binding21.setSourceNullValue(" ");
	binding21.setSourceUnreadableValue(" ");
	bindingGroup.addBinding(binding21);
	// Proxy rows show the id, the proxy type, the host and the modification time.
	JTableBinding jTableBinding2 = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ_WRITE, proxyListView, proxiesTable);
	columnBinding = jTableBinding2.addColumnBinding(ELProperty.create("${proxyId}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.proxyTable.column.proxyId.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding2.addColumnBinding(ELProperty.create("${config.proxy_type}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.proxyTable.column.proxyType.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding2.addColumnBinding(ELProperty.create("${config.proxy_host}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.proxyTable.column.proxyHost.text"));
	columnBinding.setEditable(false);
	columnBinding = jTableBinding2.addColumnBinding(ELProperty.create("${config.modTimeString}"));
	columnBinding.setColumnName(BundleUtilComConfig.getString("ConfigMainFrame.proxyTable.column.modTime.text"));
	bindingGroup.addBinding(jTableBinding2);
	jTableBinding2.bind();
	// Two-way link between the proxies table selection and selectedConfigProxy.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy}"), proxiesTable, BeanProperty.create("selectedElement"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), copyProxyButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), renameProxyButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), editProxyButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${selectedConfigProxy != null}"), removeProxyButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// Details text of the selected proxy, with the same single-space placeholder.
	Binding<ConfigMainFrame, String, JLabel, String> binding31 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this, ELProperty.create("${selectedConfigProxy.config.details}"), proxyDetialsLabel, BeanProperty.create("text"));
	binding31.setSourceNullValue(" ");
	binding31.setSourceUnreadableValue(" ");
	bindingGroup.addBinding(binding31);
	// Keeps the save button enabled exactly while saveRequired is true; setSaveRequired fires the
	// change this binding reacts to.
	binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this, ELProperty.create("${saveRequired}"), saveButton, BeanProperty.create("enabled"));
	bindingGroup.addBinding(binding);
	// Binds the remaining bindings of the group; the three table bindings were already bound right
	// after their columns were defined.
	bindingGroup.bind();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        serverPopupMenu = new javax.swing.JPopupMenu();
        addServerMenuItem = new javax.swing.JMenuItem();
        copyServerMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        renameServerMenuItem = new javax.swing.JMenuItem();
        editServerMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        removeServerMenuItem = new javax.swing.JMenuItem();
        modulePopupMenu = new javax.swing.JPopupMenu();
        addModuleMenuItem = new javax.swing.JMenuItem();
        copyModuleMenuItem = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        renameModuleMenuItem = new javax.swing.JMenuItem();
        editModuleMenuItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        removeModuleMenuItem = new javax.swing.JMenuItem();
        proxyPopupMenu = new javax.swing.JPopupMenu();
        addProxyMenuItem = new javax.swing.JMenuItem();
        copyProxyMenuItem = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        renameProxyMenuItem = new javax.swing.JMenuItem();
        editProxyMenuItem = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JPopupMenu.Separator();
        removeProxyMenuItem = new javax.swing.JMenuItem();
        topPanel = new javax.swing.JPanel();
        textLabel = new javax.swing.JLabel();
        linkLabel = new javax.swing.JLabel();
        topSeparator = new javax.swing.JSeparator();
        copyrightLabel = new de.bririvan.smartutils.gui.CopyrightLabel(getClass());
        centerTabbedPane = new javax.swing.JTabbedPane();
        modulePanel = new javax.swing.JPanel();
        tabModulesDescriptionLabel = new javax.swing.JLabel();
        moduleTablePanel = new javax.swing.JPanel();
        modulesScrollPane = new javax.swing.JScrollPane();
        modulesTable = new javax.swing.JTable();
        buttonModulePanel = new javax.swing.JPanel();
        addModuleButton = new javax.swing.JButton();
        renameModuleButton = new javax.swing.JButton();
        editModuleButton = new javax.swing.JButton();
        copyModuleButton = new javax.swing.JButton();
        removeModuleButton = new javax.swing.JButton();
        moduleDetailsScrollPane = new javax.swing.JScrollPane();
        moduleDetailsLabel = new javax.swing.JLabel();
        serverPanel = new javax.swing.JPanel();
        tabServersDescriptionLabel = new javax.swing.JLabel();
        serverTablePanel = new javax.swing.JPanel();
        serversScrollPane = new javax.swing.JScrollPane();
        serversTable = new javax.swing.JTable();
        buttonServerPanel = new javax.swing.JPanel();
        addServerButton = new javax.swing.JButton();
        copyServerButton = new javax.swing.JButton();
        renameServerButton = new javax.swing.JButton();
        editServerButton = new javax.swing.JButton();
        removeServerButton = new javax.swing.JButton();
        serverDetailsScrollPane = new javax.swing.JScrollPane();
        serverDetailsLabel = new javax.swing.JLabel();
        proxyPanel = new javax.swing.JPanel();
        tabProxyDescriptionLabel = new javax.swing.JLabel();
        proxyTablePanel = new javax.swing.JPanel();
        proxiesScrollPane = new javax.swing.JScrollPane();
        proxiesTable = new javax.swing.JTable();
        buttonProxyPanel = new javax.swing.JPanel();
        addProxyButton = new javax.swing.JButton();
        copyProxyButton = new javax.swing.JButton();
        renameProxyButton = new javax.swing.JButton();
        editProxyButton = new javax.swing.JButton();
        removeProxyButton = new javax.swing.JButton();
        proxyDetailsScrollPane = new javax.swing.JScrollPane();
        proxyDetialsLabel = new javax.swing.JLabel();
        bottomPanel = new javax.swing.JPanel();
        saveButton = new javax.swing.JButton();
        bottomSeparator = new javax.swing.JSeparator();
        editMainconfigButton = new javax.swing.JButton();
        editErrorHandlerButton = new javax.swing.JButton();
        editLicenseConfigButton = new javax.swing.JButton();

        // All labels come from this bundle. A missing key makes getString throw
        // MissingResourceException, which aborts building the frame.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
        addServerMenuItem.setText(bundle.getString("ConfigMainFrame.addServerButton.text")); // NOI18N
        // Popup menu entries call the same handlers as the buttons; for example, add server here
        // and on the button both end in addServer.
        addServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addServerMenuItemActionPerformed(evt);
            }
        });
        serverPopupMenu.add(addServerMenuItem);

        copyServerMenuItem.setText(bundle.getString("ConfigMainFrame.copyServerButton.text")); // NOI18N
        copyServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyServerMenuItemActionPerformed(evt);
            }
        });
        serverPopupMenu.add(copyServerMenuItem);
        serverPopupMenu.add(jSeparator1);

        renameServerMenuItem.setText(bundle.getString("ConfigMainFrame.renameServerButton.text")); // NOI18N
        renameServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                renameServerMenuItemActionPerformed(evt);
            }
        });
        serverPopupMenu.add(renameServerMenuItem);

        editServerMenuItem.setText(bundle.getString("ConfigMainFrame.editServerButton.text")); // NOI18N
        editServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editServerMenuItemActionPerformed(evt);
            }
        });
        serverPopupMenu.add(editServerMenuItem);
        serverPopupMenu.add(jSeparator2);

        removeServerMenuItem.setText(bundle.getString("ConfigMainFrame.removeServerButton.text")); // NOI18N
        removeServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeServerMenuItemActionPerformed(evt);
            }
        });
        serverPopupMenu.add(removeServerMenuItem);

        addModuleMenuItem.setText(bundle.getString("ConfigMainFrame.addModuleButton.text")); // NOI18N
        addModuleMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addModuleMenuItemActionPerformed(evt);
            }
        });
        modulePopupMenu.add(addModuleMenuItem);

        copyModuleMenuItem.setText(bundle.getString("ConfigMainFrame.copyModuleButton.text")); // NOI18N
        copyModuleMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyModuleMenuItemActionPerformed(evt);
            }
        });
        modulePopupMenu.add(copyModuleMenuItem);
        modulePopupMenu.add(jSeparator3);

        renameModuleMenuItem.setText(bundle.getString("ConfigMainFrame.renameModuleButton.text")); // NOI18N
        renameModuleMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                renameModuleMenuItemActionPerformed(evt);
            }
        });
        modulePopupMenu.add(renameModuleMenuItem);

        editModuleMenuItem.setText(bundle.getString("ConfigMainFrame.editModuleButton.text")); // NOI18N
        editModuleMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editModuleMenuItemActionPerformed(evt);
            }
        });
        modulePopupMenu.add(editModuleMenuItem);
        modulePopupMenu.add(jSeparator4);

        removeModuleMenuItem.setText(bundle.getString("ConfigMainFrame.removeModuleButton.text")); // NOI18N
        removeModuleMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeModuleMenuItemActionPerformed(evt);
            }
        });
        modulePopupMenu.add(removeModuleMenuItem);

        addProxyMenuItem.setText(bundle.getString("ConfigMainFrame.addProxyButton.text")); // NOI18N
        // The proxy menu items reuse the proxy button handlers directly through method references.
        addProxyMenuItem.addActionListener(this::addProxyButtonActionPerformed);
        proxyPopupMenu.add(addProxyMenuItem);

        copyProxyMenuItem.setText(bundle.getString("ConfigMainFrame.copyProxyButton.text")); // NOI18N
        copyProxyMenuItem.addActionListener(this::copyProxyButtonActionPerformed);
        proxyPopupMenu.add(copyProxyMenuItem);
        proxyPopupMenu.add(jSeparator5);

        renameProxyMenuItem.setText(bundle.getString("ConfigMainFrame.renameProxyButton.text")); // NOI18N
        renameProxyMenuItem.addActionListener(this::renameProxyButtonActionPerformed);
        proxyPopupMenu.add(renameProxyMenuItem);

        editProxyMenuItem.setText(bundle.getString("ConfigMainFrame.editProxyButton.text")); // NOI18N
        editProxyMenuItem.addActionListener(this::editProxyButtonActionPerformed);
        proxyPopupMenu.add(editProxyMenuItem);
        proxyPopupMenu.add(jSeparator6);

        removeProxyMenuItem.setText(bundle.getString("ConfigMainFrame.removeProxyButton.text")); // NOI18N
        removeProxyMenuItem.addActionListener(this::removeProxyButtonActionPerformed);
        proxyPopupMenu.add(removeProxyMenuItem);

        // Swing does not close the window on its own; formWindowClosing decides whether to save,
        // stay open or exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(bundle.getString("ConfigMainFrame.title")); // NOI18N
        // The frame has a fixed size, given by the layout below and pack.
        setResizable(false);
        // windowOpened starts the single-instance lock check, and windowClosing starts the save
        // prompt.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        topPanel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));

        textLabel.setText(bundle.getString("ConfigMainFrame.textLabel.text")); // NOI18N

        // Clicking this label opens a documentation page in the browser.
        linkLabel.setText(bundle.getString("ConfigMainFrame.textLabel.link")); // NOI18N
        linkLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        linkLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                linkLabelMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout topPanelLayout = new javax.swing.GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(topSeparator)
            .addGroup(topPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(textLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(linkLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 293, Short.MAX_VALUE)
                .addComponent(copyrightLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(topPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(linkLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(textLabel)
                    .addComponent(copyrightLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(topSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);

        modulePanel.setLayout(new java.awt.BorderLayout());

        tabModulesDescriptionLabel.setText(bundle.getString("ConfigMainFrame.tabModulesDescriptionLabel.text")); // NOI18N
        tabModulesDescriptionLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 0, 6));
        // Each tab starts with a short description line above its table.
        modulePanel.add(tabModulesDescriptionLabel, java.awt.BorderLayout.PAGE_START);

        // The popup menu is set on both the scroll pane and the table, so a right click on the
        // empty area below the rows also opens it.
        modulesScrollPane.setComponentPopupMenu(modulePopupMenu);

        // The row sorter sorts only the view. The bound list keeps its order, and that order is
        // the one saving writes into the id lists.
        modulesTable.setAutoCreateRowSorter(true);
        modulesTable.setComponentPopupMenu(modulePopupMenu);
        // A double click here opens the edit dialog for the selected module.
        modulesTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                modulesTableMouseClicked(evt);
            }
        });
        modulesScrollPane.setViewportView(modulesTable);
        if (modulesTable.getColumnModel().getColumnCount() > 0) {
            modulesTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("ConfigMainFrame.modulesTable.column.moduleId.text")); // NOI18N
            modulesTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("ConfigMainFrame.modulesTable.column.moduleType.text")); // NOI18N
            modulesTable.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("ConfigMainFrame.modulesTable.column.modTime.text")); // NOI18N
            modulesTable.getColumnModel().getColumn(3).setHeaderValue(bundle.getString("ConfigMainFrame.modulesTable.column.ffType.text")); // NOI18N
            modulesTable.getColumnModel().getColumn(4).setHeaderValue(bundle.getString("ConfigMainFrame.modulesTable.column.agID.text")); // NOI18N
            modulesTable.getColumnModel().getColumn(5).setHeaderValue(bundle.getString("ConfigMainFrame.modulesTable.column.note.text")); // NOI18N
        }

        // The table panel takes the free space of the tab; 496 by 364 are the scroll pane's
        // preferred width and height.
        javax.swing.GroupLayout moduleTablePanelLayout = new javax.swing.GroupLayout(moduleTablePanel);
        moduleTablePanel.setLayout(moduleTablePanelLayout);
        moduleTablePanelLayout.setHorizontalGroup(
            moduleTablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(moduleTablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(modulesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 496, Short.MAX_VALUE)
                .addContainerGap())
        );
        moduleTablePanelLayout.setVerticalGroup(
            moduleTablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, moduleTablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(modulesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Table in the centre, button column at the east edge of the tab.
        modulePanel.add(moduleTablePanel, java.awt.BorderLayout.CENTER);

        addModuleButton.setText(bundle.getString("ConfigMainFrame.addModuleButton.text")); // NOI18N
        addModuleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addModuleButtonActionPerformed(evt);
            }
        });

        renameModuleButton.setText(bundle.getString("ConfigMainFrame.renameModuleButton.text")); // NOI18N
        renameModuleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                renameModuleButtonActionPerformed(evt);
            }
        });

        editModuleButton.setText(bundle.getString("ConfigMainFrame.editModuleButton.text")); // NOI18N
        editModuleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editModuleButtonActionPerformed(evt);
            }
        });

        copyModuleButton.setText(bundle.getString("ConfigMainFrame.copyModuleButton.text")); // NOI18N
        copyModuleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyModuleButtonActionPerformed(evt);
            }
        });

        removeModuleButton.setText(bundle.getString("ConfigMainFrame.removeModuleButton.text")); // NOI18N
        removeModuleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeModuleButtonActionPerformed(evt);
            }
        });

        // The details pane never scrolls horizontally, so long details wrap only where the label's
        // HTML or line breaks allow.
        moduleDetailsScrollPane.setBorder(null);
        moduleDetailsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        moduleDetailsLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        moduleDetailsLabel.setMinimumSize(new java.awt.Dimension(230, 16));
        moduleDetailsLabel.setName(""); // NOI18N
        moduleDetailsScrollPane.setViewportView(moduleDetailsLabel);

        // Button column: all five buttons share one width, at least 230 through the rename button,
        // and the details pane fills the height below them.
        javax.swing.GroupLayout buttonModulePanelLayout = new javax.swing.GroupLayout(buttonModulePanel);
        buttonModulePanel.setLayout(buttonModulePanelLayout);
        buttonModulePanelLayout.setHorizontalGroup(
            buttonModulePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(buttonModulePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(buttonModulePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(buttonModulePanelLayout.createSequentialGroup()
                        .addGroup(buttonModulePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(addModuleButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(copyModuleButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(renameModuleButton, javax.swing.GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
                            .addComponent(editModuleButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(removeModuleButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(moduleDetailsScrollPane))
                .addContainerGap())
        );
        buttonModulePanelLayout.setVerticalGroup(
            buttonModulePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(buttonModulePanelLayout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(addModuleButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(copyModuleButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(renameModuleButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editModuleButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeModuleButton)
                .addGap(12, 12, 12)
                .addComponent(moduleDetailsScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                .addContainerGap())
        );

        modulePanel.add(buttonModulePanel, java.awt.BorderLayout.EAST);

        // The modules tab comes first, so it is the one shown at start.
        centerTabbedPane.addTab(bundle.getString("ConfigMainFrame.modulesLabel.text"), modulePanel); // NOI18N

        serverPanel.setLayout(new java.awt.BorderLayout());

        tabServersDescriptionLabel.setText(bundle.getString("ConfigMainFrame.tabServersDescriptionLabel.text")); // NOI18N
        tabServersDescriptionLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 0, 6));
        serverPanel.add(tabServersDescriptionLabel, java.awt.BorderLayout.PAGE_START);

        // The same popup menu arrangement, for servers.
        serversScrollPane.setComponentPopupMenu(serverPopupMenu);

        serversTable.setAutoCreateRowSorter(true);
        serversTable.setComponentPopupMenu(serverPopupMenu);
        // A double click edits the selected server.
        serversTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                serversTableMouseClicked(evt);
            }
        });
        serversScrollPane.setViewportView(serversTable);
        if (serversTable.getColumnModel().getColumnCount() > 0) {
            serversTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("ConfigMainFrame.serversTable.column.serverId.text")); // NOI18N
            serversTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("ConfigMainFrame.serversTable.column.serverType.text")); // NOI18N
            serversTable.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("ConfigMainFrame.serversTable.column.modTime.text")); // NOI18N
        }

        javax.swing.GroupLayout serverTablePanelLayout = new javax.swing.GroupLayout(serverTablePanel);
        serverTablePanel.setLayout(serverTablePanelLayout);
        serverTablePanelLayout.setHorizontalGroup(
            serverTablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(serverTablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(serversScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 496, Short.MAX_VALUE)
                .addContainerGap())
        );
        serverTablePanelLayout.setVerticalGroup(
            serverTablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, serverTablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(serversScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                .addContainerGap())
        );

        serverPanel.add(serverTablePanel, java.awt.BorderLayout.CENTER);

        addServerButton.setText(bundle.getString("ConfigMainFrame.addServerButton.text")); // NOI18N
        addServerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addServerButtonActionPerformed(evt);
            }
        });

        copyServerButton.setText(bundle.getString("ConfigMainFrame.copyServerButton.text")); // NOI18N
        copyServerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyServerButtonActionPerformed(evt);
            }
        });

        renameServerButton.setText(bundle.getString("ConfigMainFrame.renameServerButton.text")); // NOI18N
        renameServerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                renameServerButtonActionPerformed(evt);
            }
        });

        editServerButton.setText(bundle.getString("ConfigMainFrame.editServerButton.text")); // NOI18N
        editServerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editServerButtonActionPerformed(evt);
            }
        });

        removeServerButton.setText(bundle.getString("ConfigMainFrame.removeServerButton.text")); // NOI18N
        removeServerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeServerButtonActionPerformed(evt);
            }
        });

        serverDetailsScrollPane.setBorder(null);
        serverDetailsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        serverDetailsLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        serverDetailsLabel.setMinimumSize(new java.awt.Dimension(230, 16));
        serverDetailsScrollPane.setViewportView(serverDetailsLabel);

        // Server button column with add, copy, rename, edit and remove from top to bottom,
        // followed by the details pane.
        javax.swing.GroupLayout buttonServerPanelLayout = new javax.swing.GroupLayout(buttonServerPanel);
        buttonServerPanel.setLayout(buttonServerPanelLayout);
        buttonServerPanelLayout.setHorizontalGroup(
            buttonServerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, buttonServerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(buttonServerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(serverDetailsScrollPane)
                    .addComponent(addServerButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(renameServerButton, javax.swing.GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
                    .addComponent(editServerButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(removeServerButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(copyServerButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        buttonServerPanelLayout.setVerticalGroup(
            buttonServerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(buttonServerPanelLayout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(addServerButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(copyServerButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(renameServerButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editServerButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeServerButton)
                .addGap(12, 12, 12)
                .addComponent(serverDetailsScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                .addContainerGap())
        );

        serverPanel.add(buttonServerPanel, java.awt.BorderLayout.EAST);

        // Second tab: servers.
        centerTabbedPane.addTab(bundle.getString("ConfigMainFrame.serversLabel.text"), serverPanel); // NOI18N

        proxyPanel.setLayout(new java.awt.BorderLayout());

        tabProxyDescriptionLabel.setText(bundle.getString("ConfigMainFrame.tabProxyDescriptionLabel.text")); // NOI18N
        tabProxyDescriptionLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 0, 6));
        proxyPanel.add(tabProxyDescriptionLabel, java.awt.BorderLayout.PAGE_START);

        // The same popup menu arrangement, for proxies.
        proxiesScrollPane.setComponentPopupMenu(proxyPopupMenu);

        proxiesTable.setAutoCreateRowSorter(true);
        proxiesTable.setComponentPopupMenu(proxyPopupMenu);
        // A double click edits the selected proxy.
        proxiesTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                proxiesTableMouseClicked(evt);
            }
        });
        proxiesScrollPane.setViewportView(proxiesTable);
        if (proxiesTable.getColumnModel().getColumnCount() > 0) {
            proxiesTable.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("ConfigMainFrame.proxyTable.column.proxyId.text")); // NOI18N
            proxiesTable.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("ConfigMainFrame.proxyTable.column.proxyType.text")); // NOI18N
            proxiesTable.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("ConfigMainFrame.proxyTable.column.proxyHost.text")); // NOI18N
            proxiesTable.getColumnModel().getColumn(3).setHeaderValue(bundle.getString("ConfigMainFrame.proxyTable.column.modTime.text")); // NOI18N
        }

        javax.swing.GroupLayout proxyTablePanelLayout = new javax.swing.GroupLayout(proxyTablePanel);
        proxyTablePanel.setLayout(proxyTablePanelLayout);
        proxyTablePanelLayout.setHorizontalGroup(
            proxyTablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(proxyTablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(proxiesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 496, Short.MAX_VALUE)
                .addContainerGap())
        );
        proxyTablePanelLayout.setVerticalGroup(
            proxyTablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(proxyTablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(proxiesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                .addContainerGap())
        );

        proxyPanel.add(proxyTablePanel, java.awt.BorderLayout.CENTER);

        addProxyButton.setText(bundle.getString("ConfigMainFrame.addProxyButton.text")); // NOI18N
        addProxyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addProxyButtonActionPerformed(evt);
            }
        });

        copyProxyButton.setText(bundle.getString("ConfigMainFrame.copyProxyButton.text")); // NOI18N
        copyProxyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyProxyButtonActionPerformed(evt);
            }
        });

        renameProxyButton.setText(bundle.getString("ConfigMainFrame.renameProxyButton.text")); // NOI18N
        renameProxyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                renameProxyButtonActionPerformed(evt);
            }
        });

        editProxyButton.setText(bundle.getString("ConfigMainFrame.editProxyButton.text")); // NOI18N
        editProxyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editProxyButtonActionPerformed(evt);
            }
        });

        removeProxyButton.setText(bundle.getString("ConfigMainFrame.removeProxyButton.text")); // NOI18N
        removeProxyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeProxyButtonActionPerformed(evt);
            }
        });

        proxyDetailsScrollPane.setBorder(null);
        proxyDetailsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        proxyDetialsLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        proxyDetialsLabel.setMinimumSize(new java.awt.Dimension(230, 16));
        proxyDetialsLabel.setName(""); // NOI18N
        proxyDetailsScrollPane.setViewportView(proxyDetialsLabel);

        // Proxy button column, arranged like the server column.
        javax.swing.GroupLayout buttonProxyPanelLayout = new javax.swing.GroupLayout(buttonProxyPanel);
        buttonProxyPanel.setLayout(buttonProxyPanelLayout);
        buttonProxyPanelLayout.setHorizontalGroup(
            buttonProxyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, buttonProxyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(buttonProxyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(proxyDetailsScrollPane)
                    .addComponent(addProxyButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(renameProxyButton, javax.swing.GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
                    .addComponent(editProxyButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(removeProxyButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(copyProxyButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        buttonProxyPanelLayout.setVerticalGroup(
            buttonProxyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(buttonProxyPanelLayout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(addProxyButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(copyProxyButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(renameProxyButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editProxyButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeProxyButton)
                .addGap(12, 12, 12)
                .addComponent(proxyDetailsScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                .addContainerGap())
        );

        proxyPanel.add(buttonProxyPanel, java.awt.BorderLayout.EAST);

        // Third tab: proxies.
        centerTabbedPane.addTab(bundle.getString("ConfigMainFrame.proxyPanel.text"), proxyPanel); // NOI18N

        getContentPane().add(centerTabbedPane, java.awt.BorderLayout.CENTER);

        // The save button is enabled only through the saveRequired binding.
        saveButton.setText(bundle.getString("ConfigMainFrame.saveButton.text")); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        editMainconfigButton.setText(bundle.getString("ConfigMainFrame.editMainConfigButton.text")); // NOI18N
        editMainconfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editMainconfigButtonActionPerformed(evt);
            }
        });

        editErrorHandlerButton.setText(bundle.getString("ConfigMainFrame.editErrorHandlerConfigButton.text")); // NOI18N
        editErrorHandlerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editErrorHandlerButtonActionPerformed(evt);
            }
        });

        editLicenseConfigButton.setText("edit license config...");
        editLicenseConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editLicenseConfigButtonActionPerformed(evt);
            }
        });

        // Bottom bar: save on the left, then a stretchable gap, then the licence, error handler
        // and main config buttons on the right.
        javax.swing.GroupLayout bottomPanelLayout = new javax.swing.GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        bottomPanelLayout.setHorizontalGroup(
            bottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 140, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 134, Short.MAX_VALUE)
                .addComponent(editLicenseConfigButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editErrorHandlerButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editMainconfigButton, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addComponent(bottomSeparator)
        );
        bottomPanelLayout.setVerticalGroup(
            bottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, bottomPanelLayout.createSequentialGroup()
                .addComponent(bottomSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 4, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(bottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(saveButton)
                    .addComponent(editMainconfigButton)
                    .addComponent(editErrorHandlerButton)
                    .addComponent(editLicenseConfigButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

        // pack sizes the frame from the preferred sizes, and customizeComponents later centres it
        // at that size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Edits a clone, so cancelling the dialog leaves the stored server config untouched. Only on
	 * confirmation does the clone replace the config and the frame become dirty.
	 */
	private void editServer() {
        if (this.selectedConfigServer == null) {
            this.showError("error.server.notSelected");
            return;
        }
		String serverId = this.selectedConfigServer.getServerId();
        AbstractServerConfig configClone = this.selectedConfigServer.getConfig().createClone();
		// Returns true only when the user confirmed; anything else ends the edit with no change.
		boolean confirmed = ServerConfigDialog.showDialog(this, serverId, configClone);
        if (!confirmed) {
			return;
        }
        this.selectedConfigServer.setConfig(configClone);
		ConfiguratorMainOperationLogger.getInstance().logServerEdit(serverId);
		this.setSaveRequired(true);
    }

	/**
	 * The same clone-and-replace pattern for modules. The module dialog also receives the main
	 * config and the clone's display name, which is also used for the log entry.
	 */
	private void editModule() {
        if (this.selectedConfigModule == null) {
            this.showError("error.module.notSelected");
            return;
        }
		
        AbstractModuleConfig configClone = this.selectedConfigModule.getConfig().createClone();
		boolean confirmed = ModuleConfigDialog.showDialog(this, this.mainConfig, configClone.getDisplayName(), configClone);
        if (!confirmed) {
			return;
        }
        this.selectedConfigModule.setConfig(configClone);
		ConfiguratorMainOperationLogger.getInstance().logModuleEdit(configClone.getDisplayName());
		this.setSaveRequired(true);
    }

	/**
	 * The same clone-and-replace pattern for proxies.
	 */
	private void editProxy() {
        if (this.selectedConfigProxy == null) {
            this.showError("error.proxy.notSelected");
            return;
        }
		String proxyId = this.selectedConfigProxy.getProxyId();
        ProxyConfig configClone = this.selectedConfigProxy.getConfig().createClone();
		boolean confirmed = ProxyConfigDialog.showDialog(this, proxyId, configClone);
        if (!confirmed) {
			return;
        }
        this.selectedConfigProxy.setConfig(configClone);
		ConfiguratorMainOperationLogger.getInstance().logProxyEdit(proxyId);
		this.setSaveRequired(true);
    }

	/**
	 * Creates a server in four steps: choose a type from ServerConfigFactory.SERVER_TYPES, find a
	 * free suggested id, let the user confirm or change it, then fill the new config in the server
	 * dialog. Nothing is added if any of these steps is cancelled.
	 */
	private void addServer() {
		String serverType = (String) JOptionPane.showInputDialog(	this,
																	ConfigMainFrame.getI18n("ConfigMainFrame.input.server.type.msg"),
																	ConfigMainFrame.getI18n("ConfigMainFrame.input.server.type.title"),
																	JOptionPane.QUESTION_MESSAGE,
																	null,
																	ServerConfigFactory.SERVER_TYPES,
																	ServerConfigFactory.SERVER_TYPES[0]);

		// Null means the chooser was cancelled.
		if (serverType == null || serverType.isEmpty()) {
            return;
        }

		// The suggestion is the lower-case type plus a two-digit counter. For "SMTP" the loop
		// tries "smtp_01", then "smtp_02" and so on, until validateServerId reports a free id.
		// After 99 the format simply grows to three digits.
		String temp = serverType.toLowerCase() + "_";
		int i = 1;
		String possibleServerId;

		do {
			possibleServerId = temp + String.format("%02d", Integer.valueOf(i));
			i++;
		} while (!this.validateServerId(possibleServerId, false));

		// null here means the user cancelled the id prompt.
		String serverId = this.getServerId(possibleServerId);
		if (serverId == null) {
            return;
        }

		// create Server
		AbstractServerConfig config;
		// Only SMTP and O365 have a config class here; any other type from the chooser ends in the
		// unknown-type error. The choice is upper-cased before matching.
		switch (serverType.toUpperCase()) {
		
		/**
		 * Add additional server types here
		 */
		case "SMTP":
			// The current time becomes the initial modification time of the new config.
			config = new SMTPServerConfig(System.currentTimeMillis(), serverId);
			break;
		case "O365":
			config = new O365CCServerConfig(System.currentTimeMillis(), serverId);
			break;
		default:
			// The exception is created only to carry a message into the dialog; nothing is thrown.
			this.showError("error.server.typeUnknown", new IllegalArgumentException("server type '" + serverType + "' unknown!"));
            return;
        }
		
		// The dialog fills the new config in place; on cancel the config is dropped and nothing is
		// added.
		boolean confirmed = ServerConfigDialog.showDialog(this, serverId, config);
        if (!confirmed) {
			return;
        }
        
        ConfigServer configServer = new ConfigServer(serverId, config);
        // The item flag makes saveConfigs write the new file and keeps the item off the deletion
        // whitelist.
        configServer.setSaveRequired(true);
		this.serverListView.add(configServer);

		ConfiguratorMainOperationLogger.getInstance().logServerAdd(serverId);
		this.setSaveRequired(true);
    }

	/**
	 * Creates a module: choose a type, build its config, reserve a numeric id, let the user pick
	 * the name details, fill the config in the module dialog, and add it. The reserved id is
	 * committed only when the module is really added, and both cancel paths roll it back.
	 */
	private void addModule() {
		String moduleType = (String) JOptionPane.showInputDialog(	this,
																	ConfigMainFrame.getI18n("ConfigMainFrame.input.module.type.msg"),
																	ConfigMainFrame.getI18n("ConfigMainFrame.input.module.type.title"),
																	JOptionPane.QUESTION_MESSAGE,
																	null,
																	ModuleConfigFactory.MODULE_TYPES,
																	ModuleConfigFactory.MODULE_TYPES[0]);

		if (moduleType == null || moduleType.isEmpty()) {
            return;
        }
        
		// Create Module
		AbstractModuleConfig config;

		// Supported types are FTP, SFTP, SMTP, PLD, HTTP and O365, each starting with the current
		// time as its modification time.
		switch (moduleType.toUpperCase()) {
		/**
		 * Add additional module types here
		 */
		case "FTP":
			config = new FTPModuleConfig(System.currentTimeMillis());
			break;
		case "SFTP":
			config = new SFTPModuleConfig(System.currentTimeMillis());
			break;
		case "SMTP":
			config = new SMTPModuleConfig(System.currentTimeMillis());
			break;
		case "PLD":
			config = new PLDModuleConfig(System.currentTimeMillis());
			break;
		case "HTTP":
			config = new HTTPModuleConfig(System.currentTimeMillis());
			break;
		case "O365":
			config = new O365CCModuleConfig(System.currentTimeMillis());
			break;
		default:
			this.showError("error.module.typeUnknown", new IllegalArgumentException("module type '" + moduleType + "' unknown!"));
            return;
        }

		try {
			// getNextId reserves an id. The cancel paths below call rollback, and the success path
			// calls commit.
			int moduleID = ModuleIdGenerator.getNextId();

			// The chosen type string is passed as the note suggestion for the name chooser.
			if (!createModuleName(moduleID, config, moduleType)) {
				ModuleIdGenerator.rollback();
				return;
			}

			// Module ids are five digits, padded with zeros, so id 42 becomes "00042".
			String moduleIdString = String.format("%05d", Integer.valueOf(moduleID));
			// The display name set by the name chooser is passed to the dialog.
			boolean confirmed = ModuleConfigDialog.showDialog(this, this.mainConfig, config.getDisplayName(), config);
	        if (!confirmed) {
				ModuleIdGenerator.rollback();
				return;
			}
	
			// Commit comes only after confirmation; the cancel path just above rolls back instead.
			ModuleIdGenerator.commit();
	        ConfigModule configModule = new ConfigModule(moduleIdString, config);
	        configModule.setSaveRequired(true);
			this.moduleListView.add(configModule);
	
			ConfiguratorMainOperationLogger.getInstance().logModuleAdd(configModule.getConfig().getDisplayName());
			this.setSaveRequired(true);
		} catch (Exception e) {
			LOG.error("error.module.generateIdFailed: " + e.getMessage(), e);
			this.showError("error.module.generateIdFailed", e);
		}
    }

	/**
	 * Adds a proxy. It suggests the first free "proxy_NN" id, for example "proxy_01", or
	 * "proxy_03" when 01 and 02 exist, asks for confirmation, then opens the proxy dialog on a
	 * fresh ProxyConfig.
	 */
	private void addProxy() {
		String temp = "proxy_";
		int i = 1;
		String possibleProxyId;
		do {
			possibleProxyId = temp + String.format("%02d", Integer.valueOf(i));
			i++;
		} while (!this.validateProxyId(possibleProxyId, false));

		String proxyId = this.getProxyId(possibleProxyId);
		if (proxyId == null) {
            return;
        }
		
        // The current time is the initial modification time.
        ProxyConfig config = new ProxyConfig(System.currentTimeMillis());
		boolean confirmed = ProxyConfigDialog.showDialog(this, proxyId, config);
        if (!confirmed) {
			return;
        }
        ConfigProxy configProxy = new ConfigProxy(proxyId, config);
        // Marked so that the new proxy file is written on save.
        configProxy.setSaveRequired(true);
		this.proxyListView.add(configProxy);

		ConfiguratorMainOperationLogger.getInstance().logProxyAdd(proxyId);
		this.setSaveRequired(true);
    }

	/**
	 * Renames the selected server after a warning. It then changes the server id in every SMTP or
	 * O365 module that pointed to the old id, so those references follow the rename.
	 */
	private void renameServer() {
        // check if server is selected
        if (this.selectedConfigServer == null) {
            showError("error.server.notSelected");
            return;
        }

		// Anything other than Yes, including closing the dialog, aborts before any change.
		if (JOptionPane.showConfirmDialog(	this,
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.server.rename.msg"),
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.server.rename.title"),
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // get old id
        String oldServerId = this.selectedConfigServer.getServerId();

        // The current id is preselected in the prompt.
        String newServerId = this.getServerId(oldServerId);
        if (newServerId == null) {
            // cancel selected
            return;
        }

        // check if new id is same as old => rename canceled
        if (oldServerId != null && newServerId.equalsIgnoreCase(oldServerId)) {
            return;
        }

        // set new id
        this.selectedConfigServer.setServerId(newServerId);

        // refresh id for modules with old server id
        for (ConfigModule m : ConfigModuleManager.getInstance().getModuleList()) {
            String moduleType = m.getConfig().getModuleType();
            if (moduleType.equalsIgnoreCase("SMTP") || moduleType.equalsIgnoreCase("O365")) {
                // O365 modules are cast to SMTPModuleConfig as well, so their config class has to
                // be compatible with it.
                SMTPModuleConfig smtpConfig = (SMTPModuleConfig) m.getConfig();
                String serverID = smtpConfig.getSmtpServerID();
                if (serverID != null && serverID.equalsIgnoreCase(oldServerId)) {
                    smtpConfig.setSmtpServerID(newServerId);
                    // Marking the module makes the next save rewrite its file with the new server
                    // id.
                    m.setSaveRequired(true);
                }
            }
        }

        ConfiguratorMainOperationLogger.getInstance().logServerRename(oldServerId, newServerId);
        this.setSaveRequired(true);
    }

	/**
	 * Reads the HVSAuftraggeber and HVSFrachtfuehrer lists from the HVS32 data at the configured
	 * root path, using the current database settings. It hands them to ModuleNameChooserDialog
	 * together with the numeric id, the config and a note suggestion. It returns false for a null
	 * config or a failed data read, and otherwise whatever the chooser returns.
	 */
	private boolean createModuleName(int moduleId, AbstractModuleConfig config, String noteSuggestion) {
		if (config == null) {
			return false;
		}

		List<HVSAuftraggeber> agList = new ArrayList<>();
		List<HVSFrachtfuehrer> ffList = new ArrayList<>();

		Properties dbCfg = new Properties();
		// The database settings are written into a Properties object because the data helper takes
		// them in that form.
		this.mainConfig.saveDbToProperties(dbCfg);
		File f = new File(mainConfig.getHvs32Rootpath());
		Response r = HVS32DataHelper.getHVS32Data(RequestHandler.UNKNOWN_MODULE_ID, f, dbCfg, agList, ffList);
		// Any response type other than 0 counts as failure. The response's error text goes to
		// showError as a key, and is shown unchanged when no bundle entry matches.
		if (r.getResponseType() != 0) {
			this.showError(r.getErrorTextDE(), r.getException());
			return false;
		}

		return ModuleNameChooserDialog.createModuleName(this, ffList, agList, moduleId, config, noteSuggestion);
	}

	/**
	 * Renames a module by running the name chooser again on its config. A module without a numeric
	 * id (0 or less) first reserves one and commits or rolls it back like addModule; a module that
	 * has one keeps it.
	 */
	private void renameModule() {
        // check if module is selected
        if (this.selectedConfigModule == null) {
            showError("error.module.notSelected");
            return;
        }

		// The warning must be answered with Yes before anything happens.
		if (JOptionPane.showConfirmDialog(	this,
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.module.rename.msg"),
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.module.rename.title"),
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
		}

		boolean hasModuleIdNo = this.selectedConfigModule.getConfig().getModuleId() > 0;
		String oldId = this.selectedConfigModule.getModuleId();

		try {
			int moduleID;
			// Only modules without a number take one from the generator, so renaming a numbered
			// module never consumes an id.
			if (!hasModuleIdNo) {
				moduleID = ModuleIdGenerator.getNextId();
			} else {
				moduleID = this.selectedConfigModule.getConfig().getModuleId();
			}

			if (!createModuleName(moduleID, this.selectedConfigModule.getConfig(), selectedConfigModule.getConfig().getModuleType())) {
				// Rolls back only a reservation made by this call.
				if (!hasModuleIdNo) {
					ModuleIdGenerator.rollback();
				}
				return;
			}
	
			if (!hasModuleIdNo) {
				ModuleIdGenerator.commit();
			}
			
			// The string id is always re-derived from the numeric one; for example, 7 becomes
			// "00007".
			this.selectedConfigModule.setModuleId(String.format("%05d", Integer.valueOf(moduleID)));
			ConfiguratorMainOperationLogger.getInstance().logModuleRename(oldId, this.selectedConfigModule.getConfig().getDisplayName());
			this.setSaveRequired(true);
		} catch (Exception e) {
			LOG.error("error.module.generateIdFailed: " + e.getMessage(), e);
			this.showError("error.module.generateIdFailed", e);
		}
    }

	/**
	 * Renames the selected proxy, then moves every FTP, SFTP, PLD or HTTP module that used the old
	 * proxy id to the new one. Unlike the server rename, there is no warning dialog first.
	 */
	private void renameProxy() {
        // check if proxy is selected
        if (this.selectedConfigProxy == null) {
            showError("error.proxy.notSelected");
            return;
        }
        // get old id
        String oldProxyId = this.selectedConfigProxy.getProxyId();

        String newProxyId = this.getProxyId(oldProxyId);
        if (newProxyId == null) {
            // cancel selected
            return;
        }

        // check if new id is same as old => rename canceled
        if (oldProxyId != null && newProxyId.equalsIgnoreCase(oldProxyId)) {
            return;
        }

        // set new id
        this.selectedConfigProxy.setProxyId(newProxyId);

        // refresh id for modules with old proxy id
        for (ConfigModule m : ConfigModuleManager.getInstance().getModuleList()) {
            String moduleType = m.getConfig().getModuleType();
            // Each module type has its own config class and getter spelling: getProxyId for FTP,
            // getProxyID for the others. The casts rely on the type string matching the config
            // class.
            if (moduleType.equalsIgnoreCase("FTP")) {
                FTPModuleConfig ftpConfig = (FTPModuleConfig) m.getConfig();
                String proxyID = ftpConfig.getProxyId();
                if (proxyID != null && proxyID.equalsIgnoreCase(oldProxyId)) {
                    ftpConfig.setProxyId(newProxyId);
                    m.setSaveRequired(true);
                }
            } else if (moduleType.equalsIgnoreCase("SFTP")) {
				SFTPModuleConfig sftpConfig = (SFTPModuleConfig) m.getConfig();
				String proxyID = sftpConfig.getProxyID();
				if (proxyID != null && proxyID.equalsIgnoreCase(oldProxyId)) {
					sftpConfig.setProxyID(newProxyId);
					m.setSaveRequired(true);
				}
            } else if (moduleType.equalsIgnoreCase("PLD")) {
            	PLDModuleConfig pldConfig = (PLDModuleConfig) m.getConfig();
				String proxyID = pldConfig.getProxyID();
				if (proxyID != null && proxyID.equalsIgnoreCase(oldProxyId)) {
					pldConfig.setProxyID(newProxyId);
					m.setSaveRequired(true);
				}
			} else if (moduleType.equalsIgnoreCase("HTTP")) {
				HTTPModuleConfig pldConfig = (HTTPModuleConfig) m.getConfig();
				String proxyID = pldConfig.getProxyID();
				if (proxyID != null && proxyID.equalsIgnoreCase(oldProxyId)) {
					pldConfig.setProxyID(newProxyId);
					m.setSaveRequired(true);
				}
            }
        }

        ConfiguratorMainOperationLogger.getInstance().logProxyRename(oldProxyId, newProxyId);
        this.setSaveRequired(true);
    }

	/**
	 * Removes the selected server after confirmation. SMTP and O365 modules that pointed to it get
	 * a null server id and are marked for saving. The server's own file is deleted at the next
	 * save because removed items are not on the whitelist.
	 */
	private void removeServer() {
        // check if server is selected
        if (this.selectedConfigServer == null) {
            this.showError("error.server.notSelected");
            return;
        }

        // get old id
        String oldServerId = this.selectedConfigServer.getServerId();

		if (JOptionPane.showConfirmDialog(	this,
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.server.delete.msg"),
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.server.delete.title"),
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // remove id from modules with old server id
        for (ConfigModule m : ConfigModuleManager.getInstance().getModuleList()) {
            String moduleType = m.getConfig().getModuleType();
            // The same case-insensitive match on type and server id as in renameServer.
            if (moduleType.equalsIgnoreCase("SMTP") || moduleType.equalsIgnoreCase("O365")) {
                SMTPModuleConfig smtpConfig = (SMTPModuleConfig) m.getConfig();
                String serverID = smtpConfig.getSmtpServerID();
                if (serverID != null && serverID.equalsIgnoreCase(oldServerId)) {
                    // set server id to null
                    smtpConfig.setSmtpServerID(null);
                    m.setSaveRequired(true);
                }
            }
        }

        // Removing through the observable view also removes the row from the table.
        this.serverListView.remove(this.selectedConfigServer);

        ConfiguratorMainOperationLogger.getInstance().logServerRemove(oldServerId);
        this.setSaveRequired(true);
    }

	/**
	 * Removes the selected module after confirmation. No other items are adjusted, and its file
	 * disappears at the next save because it is no longer whitelisted.
	 */
	private void removeModule() {
        // check if module is selected
        if (this.selectedConfigModule == null) {
            showError("error.module.notSelected");
            return;
        }

		if (JOptionPane.showConfirmDialog(	this,
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.module.delete.msg"),
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.module.delete.title"),
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

		// The id is read before removal so it can still be logged.
		String oldID = this.selectedConfigModule.getModuleId();

		this.moduleListView.remove(this.selectedConfigModule);

		ConfiguratorMainOperationLogger.getInstance().logModuleRemove(oldID);
		this.setSaveRequired(true);
    }

	/**
	 * Removes the selected proxy after confirmation and writes the marker "<NONE>" into every FTP,
	 * SFTP, PLD or HTTP module that used it. A removed server leaves null instead, so the two
	 * cases differ.
	 */
	private void removeProxy() {
        // check if proxy is selected
        if (this.selectedConfigProxy == null) {
            showError("error.proxy.notSelected");
            return;
        }
        // get old id
        String oldProxyId = this.selectedConfigProxy.getProxyId();

		if (JOptionPane.showConfirmDialog(	this,
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.proxy.delete.msg"),
											ConfigMainFrame.getI18n("ConfigMainFrame.warn.proxy.delete.title"),
											JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // Here the list entry is removed before the modules are adjusted; the old id was already
        // read, so the order has no effect on matching.
        this.proxyListView.remove(this.selectedConfigProxy);

        // set <NONE> for modules with old proxy id
        for (ConfigModule m : ConfigModuleManager.getInstance().getModuleList()) {
            String moduleType = m.getConfig().getModuleType();
            if (moduleType.equalsIgnoreCase("FTP")) {
                FTPModuleConfig ftpConfig = (FTPModuleConfig) m.getConfig();
                String proxyID = ftpConfig.getProxyId();
                if (proxyID != null && proxyID.equalsIgnoreCase(oldProxyId)) {
                    ftpConfig.setProxyId("<NONE>");
                    m.setSaveRequired(true);
                }
            } else if (moduleType.equalsIgnoreCase("SFTP")) {
				SFTPModuleConfig sftpConfig = (SFTPModuleConfig) m.getConfig();
				String proxyID = sftpConfig.getProxyID();
				if (proxyID != null && proxyID.equalsIgnoreCase(oldProxyId)) {
					sftpConfig.setProxyID("<NONE>");
					m.setSaveRequired(true);
				}
			} else if (moduleType.equalsIgnoreCase("PLD")) {
				PLDModuleConfig pldConfig = (PLDModuleConfig) m.getConfig();
				if (pldConfig.getProxyID() != null && pldConfig.getProxyID().equalsIgnoreCase(oldProxyId)) {
					pldConfig.setProxyID("<NONE>");
					m.setSaveRequired(true);
				}
			} else if (moduleType.equalsIgnoreCase("HTTP")) {
				HTTPModuleConfig httpConfig = (HTTPModuleConfig) m.getConfig();
				if (httpConfig.getProxyID() != null && httpConfig.getProxyID().equalsIgnoreCase(oldProxyId)) {
					httpConfig.setProxyID("<NONE>");
					m.setSaveRequired(true);
				}
			}
        }

        ConfiguratorMainOperationLogger.getInstance().logProxyRemove(oldProxyId);
        this.setSaveRequired(true);
    }

	/**
	 * Copies the selected server under a new id. It suggests "<id>_COPY01", then "_COPY02" and so
	 * on until an id is free, for example "smtp_01_COPY01", and adds the cloned config once the
	 * user accepts an id.
	 */
	private void copyServer() {
        if (this.selectedConfigServer == null) {
            this.showError("error.server.notSelected");
            return;
        }
        // get old id
        String serverId = this.selectedConfigServer.getServerId();
        // A null id cannot be used to build the copy suffix, so it is reported instead.
        if (serverId == null) {
            this.showError("error.server.idIsNull");
            return;
        }
        String possibleServerId;
        int i = 1;
        do {
            possibleServerId = serverId + "_COPY" + String.format("%02d", Integer.valueOf(i));
            i++;
        } while (!this.validateServerId(possibleServerId, false));

        String newServerId = this.getServerId(possibleServerId);
        if (newServerId == null) {
            // cancel selected
            return;
        }

        // check if new id is same as old
        if (newServerId.equalsIgnoreCase(serverId)) {
            return;
        }

        // The copy gets the object returned by createClone, not the original config instance.
        AbstractServerConfig config = this.selectedConfigServer.getConfig().createClone();
        ConfigServer configServer = new ConfigServer(newServerId, config);
        // Marked so the copy's file is written on save.
        configServer.setSaveRequired(true);
        this.serverListView.add(configServer);

        ConfiguratorMainOperationLogger.getInstance().logServerAdd(newServerId);
        this.setSaveRequired(true);
    }

	/**
	 * Copies the selected module. It clones the config, reserves a new numeric id and runs the
	 * name chooser with the note suggestion "<type> COPY", for example "FTP COPY". The copy is
	 * added without opening the edit dialog.
	 */
	private void copyModule() {
        if (this.selectedConfigModule == null) {
            this.showError("error.module.notSelected");
            return;
        }
		AbstractModuleConfig config = this.selectedConfigModule.getConfig().createClone();

		try {
			int moduleID = ModuleIdGenerator.getNextId();
			// Cancelling the name chooser rolls the reservation back, and nothing is added.
			if (!createModuleName(moduleID, config, config.getModuleType() + " COPY")) {
				ModuleIdGenerator.rollback();
				return;
			}

			String moduleIdString = String.format("%05d", Integer.valueOf(moduleID));
	        ConfigModule configModule = new ConfigModule(moduleIdString, config);
	        configModule.setSaveRequired(true);
	        // The id is committed before the module enters the list.
	        ModuleIdGenerator.commit();
	        this.moduleListView.add(configModule);

			ConfiguratorMainOperationLogger.getInstance().logModuleAdd(configModule.getConfig().getDisplayName());
			this.setSaveRequired(true);
		} catch (Exception e) {
			LOG.error("error.module.generateIdFailed: " + e.getMessage(), e);
			this.showError("error.module.generateIdFailed", e);
		}
    }

	/**
	 * Copies the selected proxy under the first free "<id>_COPYNN" id, for example
	 * "proxy_01_COPY01", with a cloned config marked for saving.
	 */
	private void copyProxy() {
        // check if proxy is selected
        if (this.selectedConfigProxy == null) {
            this.showError("error.proxy.notSelected");
            return;
        }
        // get old id
        String proxyId = this.selectedConfigProxy.getProxyId();
        if (proxyId == null) {
            this.showError("error.proxy.idIsNull");
            return;
        }
        String possibleProxyId;
        int i = 1;
        do {
            possibleProxyId = proxyId + "_COPY" + String.format("%02d", Integer.valueOf(i));
            i++;
        } while (!this.validateProxyId(possibleProxyId, false));

        String newProxyId = this.getProxyId(possibleProxyId);
        if (newProxyId == null) {
            // cancel selected
            return;
        }

        // check if new id is same as old
        if (newProxyId.equalsIgnoreCase(proxyId)) {
            return;
        }

        ProxyConfig config = this.selectedConfigProxy.getConfig().createClone();
        ConfigProxy configProxy = new ConfigProxy(newProxyId, config);
        configProxy.setSaveRequired(true);
        this.proxyListView.add(configProxy);

        ConfiguratorMainOperationLogger.getInstance().logProxyAdd(newProxyId);
        this.setSaveRequired(true);
    }

	/**
	 * Writes a backup of the config into "config_backup" under the working directory. The file is
	 * named "config_BAK_" plus a yyyyMMdd_HHmmss timestamp, and mkdirs creates the folder the
	 * first time. Any failure propagates, so saveConfigs can stop before anything is deleted.
	 */
	private void zipConfig() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateString = sdf.format(new Date());
        File zipArchive = new File("config_backup", "config_BAK_" + dateString + ".zip");
        zipArchive.getParentFile().mkdirs();
        ConfigZipper.zipConfig(zipArchive);
    }

	/**
	 * Recursively deletes every file below the directory except templates, "log4j2.xml",
	 * "lang.properties", ".bak" files and whitelisted files. Subdirectories are only emptied, not
	 * removed. listFiles returns null for a missing or non-directory path, which ends that branch.
	 */
	private void deleteConfigFiles(File directory, List<File> whiteList) {
		File[] subEntry = directory.listFiles();
		if (subEntry == null) {
			return; // no config folder yet
		}
		
		for (File f : subEntry) {
			if (f.isFile()) {
				String fileName = f.getName();
				// whiteList.contains uses File.equals, which compares path names rather than the
				// files on disk, so whitelist entries match only when built in the same path form
				// as the listed files. The ".template" and ".bak" suffix checks are
				// case-sensitive, while the two fixed names are compared without case. The result
				// of delete is not checked.
				if (!fileName.endsWith(".template") && !fileName.equalsIgnoreCase("log4j2.xml") && !fileName.equalsIgnoreCase("lang.properties") && !fileName.endsWith(".bak") && !whiteList.contains(f) ) {
					f.delete();
				}
			} else {
				// Recurses with the same whitelist, so whitelisted files in subfolders such as the
				// module, server and proxy directories are kept as well.
				deleteConfigFiles(f, whiteList);
			}
		}
    }

	/**
	 * Lists the files that clearing must keep: the web sync and licence properties, plus the
	 * existing file of every module, server and proxy whose own flag says it is unchanged. Files
	 * of changed items are left off because they are rewritten right afterwards. Files of removed
	 * or renamed items are left off because no current item carries their name.
	 */
	private List<File> createFileWhitelist() {
		List<File> whiteList = new ArrayList<>();
		
		// Both fixed paths are relative to the working directory.
		File websyncProp = new File("config/websync.properties");
		whiteList.add(websyncProp);
		
		File licenseProp = new File("config/ls.properties");
		whiteList.add(licenseProp);
		

		for (ConfigModule cm : this.moduleListView) {
			if (!cm.isSaveRequired()) {
				// The file name is the item id plus ".properties" in the module directory; the
				// server and proxy loops below use their own directories.
				File f = new File(COMConfigManager.MODULE_CONFIG_DIR, cm.getModuleId() + ".properties");
				if (f.exists()) {
					whiteList.add(f);
				}
			}
		}

		for (ConfigServer cs : this.serverListView) {
			if (!cs.isSaveRequired()) {
				File f = new File(COMConfigManager.SERVER_CONFIG_DIR, cs.getServerId() + ".properties");
				if (f.exists()) {
					whiteList.add(f);
				}
			}
		}

		for (ConfigProxy cp : this.proxyListView) {
			if (!cp.isSaveRequired()) {
				File f = new File(COMConfigManager.PROXY_CONFIG_DIR, cp.getProxyId() + ".properties");
				if (f.exists()) {
					whiteList.add(f);
				}
			}
		}

		return whiteList;
    }

    /**
     * Deletes every config file not protected by name or by the whitelist, so it must only run
     * after the backup succeeded.
     */
    private void clearConfig() {
    	List<File> whiteList = this.createFileWhitelist();
		this.deleteConfigFiles(COMConfigManager.CONFIG_DIR, whiteList);
    }

    /**
     * Saves everything in a fixed order: the backup zip, clearing of stale files, the changed
     * module, server and proxy files, the main properties with the id lists, then the database,
     * REST, error handler and licence files, and finally the logging configuration. It returns
     * false and leaves the frame dirty when any item or config file failed to write. A failed
     * backup stops the whole save before anything is deleted.
     */
    private boolean saveConfigs() {
        // zip config
        try {
            this.zipConfig();
        } catch (Exception ex) {
            LOG.error("error.ZippingConfigsFailed: " + ex.getMessage(), ex);
            this.showError("error.ZippingConfigsFailed", ex);
            // Returning here keeps every current file, because clearing has not run yet.
            return false;
        }

        // clear config folder
        this.clearConfig();

        // prepare lists
        StringBuilder moduleListString = new StringBuilder();
        // Each builder collects ids in list order, separated by ";", for example "00001;00002".
        StringBuilder proxyListString = new StringBuilder();
        StringBuilder serverListString = new StringBuilder();

        boolean status = true;

        // write module configs
        for (ConfigModule cm : this.moduleListView) {
            // Every module id goes into the list, but only modules flagged as changed are written;
            // unchanged ones keep their file through the whitelist.
            String id = cm.getModuleId();
			if (moduleListString.length() > 0) {
				moduleListString.append(";");
			}
            moduleListString.append(id);
            if (cm.isSaveRequired()) {
                Properties p = new Properties();
                AbstractModuleConfig amc = cm.getConfig();
                amc.saveToProperties(p);
                try {
                    // The save returns the file's new modification time, which goes back into the
                    // config for the table column. The item flag is cleared only on success.
                    long modTime = COMConfigManager.saveModuleConfig(id, p);
                    amc.setModTime(modTime);
                    cm.setSaveRequired(false);
                } catch (IOException ex) {
                    LOG.error("error.SavingConfigForModule: " + ex.getMessage(), ex);
                    // The message is already formatted with the module id here; showError's lookup
                    // then finds no key for it and shows it unchanged.
                    this.showError(BundleUtilComConfig.getString("ConfigMainFrame.error.SavingConfigForModule.msg", id), ex);
                    // A failure is remembered, but the loop continues, so the other items are
                    // still written.
                    status = false;
                }
            }
        }

        // write server configs
        for (ConfigServer cs : this.serverListView) {
            // Servers follow the same pattern as modules: every id is listed, and only flagged
            // servers are written.
            String id = cs.getServerId();
			if (serverListString.length() > 0) {
				serverListString.append(";");
			}
            serverListString.append(id);
            if (cs.isSaveRequired()) {
                Properties p = new Properties();
                AbstractServerConfig asc = cs.getConfig();
                asc.saveToProperties(p);
                try {
                    long modTime = COMConfigManager.saveServerConfig(id, p);
                    asc.setModTime(modTime);
                    cs.setSaveRequired(false);
                } catch (IOException ex) {
                    LOG.error("error.SavingConfigForServer: " + ex.getMessage(), ex);
                    this.showError(BundleUtilComConfig.getString("ConfigMainFrame.error.SavingConfigForServer.msg", id), ex);
                    status = false;
                }
            }
        }

        // write proxy configs
        for (ConfigProxy cp : this.proxyListView) {
            // Proxies follow the same pattern again.
            String id = cp.getProxyId();
			if (proxyListString.length() > 0) {
				proxyListString.append(";");
			}
            proxyListString.append(id);
            if (cp.isSaveRequired()) {
                Properties p = new Properties();
                ProxyConfig pc = cp.getConfig();
                pc.saveToProperties(p);
                try {
                    long modTime = COMConfigManager.saveProxyConfig(id, p);
                    pc.setModTime(modTime);
                    cp.setSaveRequired(false);
                } catch (IOException ex) {
                    LOG.error("error.SavingConfigForProxy: " + ex.getMessage(), ex);
                    this.showError(BundleUtilComConfig.getString("ConfigMainFrame.error.SavingConfigForProxy.msg", id), ex);
                    status = false;
                }
            }
        }

        // write main config
        Properties mainProps = new Properties();
        this.mainConfig.saveToProperties(mainProps);

        // The three id lists are taken from the lists on screen; loadConfigs reads them back from
        // these same keys at the next start.
        PropertyHelper.setProperty(mainProps, "com.servers", serverListString.toString());
        PropertyHelper.setProperty(mainProps, "com.modules", moduleListString.toString());
        PropertyHelper.setProperty(mainProps, "com.proxies", proxyListString.toString());
        // The REST server is always registered as a plugin, with its factory given by class name.
        PropertyHelper.setProperty(mainProps, "com.plugins", "restserver");
        PropertyHelper.setProperty(mainProps, "restserver.factory", RestServerFactory.class.getName());
        
        try {
            COMConfigManager.saveMainConfig(mainProps);
        } catch (IOException ex) {
            LOG.error("error.SavingMainConfig: " + ex.getMessage(), ex);
            this.showError("error.SavingMainConfig", ex);
            status = false;
        }
        
        // write HVS32 db config
        Properties dbProps = new Properties();
        // The database settings go to their own "hvs32database" file, the name loadConfigs tries
        // first.
        this.mainConfig.saveDbToProperties(dbProps);      
        
        try {
			COMConfigManager.saveConfig("hvs32database", dbProps);
		} catch (IOException ex) {
			LOG.error("error.SavingDatabaseConfig: " + ex.getMessage(), ex);
			this.showError("error.SavingDatabaseConfig", ex);
			status = false;
		}
         
        Properties restProps = new Properties();
        this.mainConfig.saveRestToProperties(restProps);      
        try {
			// The REST settings are written under the name "restserver".
			COMConfigManager.saveConfig("restserver", restProps);
		} catch (IOException ex) {
			LOG.error("error.SavingRestConfig: " + ex.getMessage(), ex);
			this.showError("error.SavingRestConfig", ex);
			status = false;
		}
        
        // write error handler config
        Properties errorHandlerProps = new Properties();
        this.errorHandlerConfig.saveToProperties(errorHandlerProps);
        try {
			// Uses the same name, "errorhandler", as loadConfigs.
			COMConfigManager.saveConfig("errorhandler", errorHandlerProps);
		} catch (IOException ex) {
			LOG.error("error.SavingMainConfig: " + ex.getMessage(), ex);
			this.showError("error.SavingMainConfig", ex);
			status = false;
		}

        // write webSync license config
        Properties licenseProps = new Properties();
        this.webSyncConfig.saveToProperties(licenseProps);
        try {
            COMConfigManager.saveWebSyncConfig(licenseProps);
        } catch (IOException ex) {
            LOG.error("error.SavingLicenseConfig: " + ex.getMessage(), ex);
            this.showError("error.SavingLicenseConfig", ex);
            status = false;
        }

		try {
			// valueOf throws when the stored level name is not a LogLevel constant. That exception
			// is reported by the catch below, which does not change status.
			Log4j2ConfigUtil.LogLevel logLevel = Log4j2ConfigUtil.LogLevel.valueOf(this.mainConfig.getLogLevel());
			int logRolloverInterval = this.mainConfig.getLogRolloverInterval();
			int logMaxFileSize = this.mainConfig.getLogMaxFileSize();
			int logMaxFilesCount = this.mainConfig.getLogMaxFilesCount();
			
			// Collects one logger entry per module and per server, all with the same level,
			// rollover interval, file count and file size from the main config.
			List<Log4j2ConfigUtil.LoggerConfig> pluginLoggers = new ArrayList<>();

			for (ConfigModule cm : this.moduleListView) {
				// agId becomes a logger-name suffix: a dot is prepended, and every run of
				// characters other than digits, ASCII letters, the listed accented letters or a
				// dot is removed. For example, "AB 12/x" becomes ".AB12x", and a null or empty
				// agId gives "". The ffType suffix on the next line is built the same way.
				String agID = (cm == null || cm.getConfig() == null || cm.getConfig().getAgId() == null || cm.getConfig().getAgId().isEmpty()) ? "" : ("." + cm.getConfig().getAgId()).replaceAll("[^0-9a-zA-Z\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC.]+","");
				String ffType = (cm == null || cm.getConfig() == null || cm.getConfig().getFfType() == null || cm.getConfig().getFfType().isEmpty()) ? "" : ("." + cm.getConfig().getFfType()).replaceAll("[^0-9a-zA-Z\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC.]+","");
				// The logger name is the MODULE type, an underscore, the module id, then the
				// ffType and agId suffixes, for example "_00042" followed by those two parts.
				pluginLoggers.add(new Log4j2ConfigUtil.LoggerConfig(RequestHandler.TYPE.MODULE + "_" + cm.getModuleId() + ffType + agID, logLevel, logRolloverInterval, logMaxFilesCount, logMaxFileSize));
			}

			for (ConfigServer cs : this.serverListView) {
				// One logger per server, named from the SERVER type, "_" and the server id.
				pluginLoggers.add(new Log4j2ConfigUtil.LoggerConfig(RequestHandler.TYPE.SERVER + "_" + cs.getServerId(), logLevel, logRolloverInterval, logMaxFilesCount, logMaxFileSize));
			}

			// Builds the document from the "log4j2.xml.template" file in the working directory,
			// the "/log4j2.xml" classpath resource and the collected loggers. It is then written
			// to "config/log4j2.xml", a name that deleteConfigFiles always keeps.
			Document l4j2Config = Log4j2ConfigUtil.getConfiguration(new File("log4j2.xml.template"), ConfigMainFrame.class.getResourceAsStream("/log4j2.xml"), pluginLoggers);
			Log4j2ConfigUtil.writeConfiguration(new File("config/log4j2.xml"), l4j2Config);
		} catch (Exception e) {
			LOG.error("error.SavingLoggerConfig: " + e.getMessage(), e);
			this.showError("error.SavingLoggerConfig", e);
		}

        ConfiguratorMainOperationLogger.getInstance().logSave();
        // The frame stays dirty exactly when status is false, so the save button stays available
        // after a partial failure.
        this.setSaveRequired(!status);

        return status;
    }

    /**
     * The handlers from here on only delegate to the action methods, so each action behaves the
     * same whichever control starts it.
     */
    private void editServerButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editServerButtonActionPerformed
        this.editServer();
    }// GEN-LAST:event_editServerButtonActionPerformed

    private void editModuleButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editModuleButtonActionPerformed
        this.editModule();
    }// GEN-LAST:event_editModuleButtonActionPerformed

    private void addServerButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addServerButtonActionPerformed
        this.addServer();
    }// GEN-LAST:event_addServerButtonActionPerformed

    private void addModuleButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addModuleButtonActionPerformed
        this.addModule();
    }// GEN-LAST:event_addModuleButtonActionPerformed

    private void renameServerButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_renameServerButtonActionPerformed
        this.renameServer();
    }// GEN-LAST:event_renameServerButtonActionPerformed

    private void renameModuleButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_renameModuleButtonActionPerformed
        this.renameModule();
    }// GEN-LAST:event_renameModuleButtonActionPerformed

    /**
     * The result is ignored here; every failure has already been shown in a dialog.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_saveButtonActionPerformed
        // save all configs
        this.saveConfigs();
    }// GEN-LAST:event_saveButtonActionPerformed

    private void removeServerButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_removeServerButtonActionPerformed
        this.removeServer();
    }// GEN-LAST:event_removeServerButtonActionPerformed

    private void removeModuleButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_removeModuleButtonActionPerformed
        this.removeModule();
    }// GEN-LAST:event_removeModuleButtonActionPerformed

    private void serversTableMouseClicked(MouseEvent evt) {// GEN-FIRST:event_serversTableMouseClicked
        // Only a double click edits; single clicks are handled through the selection binding.
        if (evt.getClickCount() == 2) {
			this.editServer();
        }
    }// GEN-LAST:event_serversTableMouseClicked

    private void modulesTableMouseClicked(MouseEvent evt) {// GEN-FIRST:event_modulesTableMouseClicked
        // A double click on a module row opens its edit dialog; with no selection, editModule
        // reports an error instead.
        if (evt.getClickCount() == 2) {
			this.editModule();
        }
    }// GEN-LAST:event_modulesTableMouseClicked

    private void copyServerButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_copyServerButtonActionPerformed
        this.copyServer();
    }// GEN-LAST:event_copyServerButtonActionPerformed

    private void copyModuleButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_copyModuleButtonActionPerformed
        this.copyModule();
    }// GEN-LAST:event_copyModuleButtonActionPerformed

    private void addServerMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addServerMenuItemActionPerformed
        this.addServer();
    }// GEN-LAST:event_addServerMenuItemActionPerformed

    private void copyServerMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_copyServerMenuItemActionPerformed
        this.copyServer();
    }// GEN-LAST:event_copyServerMenuItemActionPerformed

    private void renameServerMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_renameServerMenuItemActionPerformed
        this.renameServer();
    }// GEN-LAST:event_renameServerMenuItemActionPerformed

    private void editServerMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editServerMenuItemActionPerformed
        this.editServer();
    }// GEN-LAST:event_editServerMenuItemActionPerformed

    private void removeServerMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_removeServerMenuItemActionPerformed
        this.removeServer();
    }// GEN-LAST:event_removeServerMenuItemActionPerformed

    private void addModuleMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addModuleMenuItemActionPerformed
        this.addModule();
    }// GEN-LAST:event_addModuleMenuItemActionPerformed

    private void copyModuleMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_copyModuleMenuItemActionPerformed
        this.copyModule();
    }// GEN-LAST:event_copyModuleMenuItemActionPerformed

    private void renameModuleMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_renameModuleMenuItemActionPerformed
        this.renameModule();
    }// GEN-LAST:event_renameModuleMenuItemActionPerformed

    private void editModuleMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editModuleMenuItemActionPerformed
        this.editModule();
    }// GEN-LAST:event_editModuleMenuItemActionPerformed

    private void removeModuleMenuItemActionPerformed(ActionEvent evt) {// GEN-FIRST:event_removeModuleMenuItemActionPerformed
        this.removeModule();
    }// GEN-LAST:event_removeModuleMenuItemActionPerformed

    // menu-proxy-content
    private void addProxyButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_addProxyButtonActionPerformed
        this.addProxy();
    }// GEN-LAST:event_addProxyButtonActionPerformed

    private void copyProxyButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_copyProxyButtonActionPerformed
        this.copyProxy();
    }// GEN-LAST:event_copyProxyButtonActionPerformed

    private void renameProxyButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_renameProxyButtonActionPerformed
        this.renameProxy();
    }// GEN-LAST:event_renameProxyButtonActionPerformed

    private void editProxyButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editProxyButtonActionPerformed
        this.editProxy();
    }// GEN-LAST:event_editProxyButtonActionPerformed

    private void removeProxyButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_removeProxyButtonActionPerformed
        this.removeProxy();
    }// GEN-LAST:event_removeProxyButtonActionPerformed

    private void proxiesTableMouseClicked(MouseEvent evt) {// GEN-FIRST:event_proxiesTableMouseClicked
        // A double click on a proxy row opens its edit dialog.
        if (evt.getClickCount() == 2) {
			this.editProxy();
        }
    }// GEN-LAST:event_proxiesTableMouseClicked

    /**
     * Asks for admin rights first, then checks the stored state, so the dialog opens only when
     * rights are held, whether granted earlier or just now.
     */
    private void editMainconfigButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editMainconfigButtonActionPerformed
    	AdminManager.getInstance().requestAdminRights(this);
    	if (!AdminManager.getInstance().isAdminRights()) {
    		return;
    	}
        // The main config is edited through a clone and copied back with setValues on confirm. The
        // frame thus keeps the same ConfigMain object it passes to the module dialogs.
        ConfigMain clone = this.mainConfig.createClone();
        boolean confirmed = MainConfigDialog.showDialog(this, clone);
        if (confirmed) {
            this.mainConfig.setValues(clone);
            ConfiguratorMainOperationLogger.getInstance().logMainConfigEdit();
            this.setSaveRequired(true);
        }
    }// GEN-LAST:event_editMainconfigButtonActionPerformed

    private void linkLabelMouseClicked(MouseEvent evt) {// GEN-FIRST:event_linkLabelMouseClicked
        // Opens the page only where the Desktop API is available; browsing errors are ignored.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("https://docs.example/w/index.php?title=HVS32_Communication_Manager"));
            } catch (IOException | URISyntaxException ex) {
                // ignore, the link is optional
            }
        }
    }// GEN-LAST:event_linkLabelMouseClicked

    /**
     * The same admin check and clone pattern, for the error handler settings.
     */
    private void editErrorHandlerButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editErrorHandlerButtonActionPerformed
    	AdminManager.getInstance().requestAdminRights(this);
    	if (!AdminManager.getInstance().isAdminRights()) {
    		return;
    	}
        MailerConfig clone = this.errorHandlerConfig.createClone();

        boolean confirmed = ErrorHandlerConfigDialog.showDialog(this, clone);
        if (confirmed) {
            this.errorHandlerConfig.setValues(clone);
            ConfiguratorMainOperationLogger.getInstance().logErrorHandlerEdit();
            this.setSaveRequired(true);
        }
    }// GEN-LAST:event_editErrorHandlerButtonActionPerformed

    /**
     * Called for the window's close button, because the default close operation does nothing. When
     * the frame is dirty, Yes saves and keeps the window open if saving fails, No exits without
     * saving, and Cancel or closing the dialog keeps the window open. Leaving ends the whole
     * process.
     */
    private void formWindowClosing(WindowEvent evt) {// GEN-FIRST:event_formWindowClosing
        if (this.isSaveRequired()) {
            int result = JOptionPane.showConfirmDialog(	this,
														ConfigMainFrame.getI18n("ConfigMainFrame.warn.saveRequired.msg"),
														ConfigMainFrame.getI18n("ConfigMainFrame.warn.saveRequired.title"),
														JOptionPane.YES_NO_CANCEL_OPTION,
														JOptionPane.WARNING_MESSAGE);

            if (result == JOptionPane.YES_OPTION) {
                if (!this.saveConfigs()) {
					 return;
				}
            } else if (result == JOptionPane.NO_OPTION) {
				 // close without saving
			} else {
				 // cancelled or dialog closed
				return;
			}
        }

        ConfiguratorMainOperationLogger.getInstance().logEnd();
        // System.exit ends the JVM at once, so nothing after it runs.
        System.exit(0);
    }// GEN-LAST:event_formWindowClosing

    /**
     * Once the window is shown, tries to take the single-instance lock while a progress bar is
     * visible. If locking fails, the user may still continue, but only after confirming the
     * warning and being granted admin rights. Otherwise the frame is disposed and the process
     * exits.
     */
    private void formWindowOpened(WindowEvent evt) {// GEN-FIRST:event_formWindowOpened
    	ProgressBar progressBar = ProgressBar.createInstance(this);
	    
		try {
			progressBar.showBar(() -> {
				try {
					ProgrammMutexHandler.lock();
				} catch (IOException e) {
					ConfiguratorMainOperationLogger.getInstance().logMutexWarning();
					
					// The exception text comes first, followed by the localised warning.
					String errorText = (e == null ? "" : e.getMessage() + "\r\n\r\n") + ConfigMainFrame.getI18n("ConfigMainFrame.error.mutexFailed.msg");
			        
					// Because of short-circuit evaluation, admin rights are requested only when
					// the user answered Yes.
					if (JOptionPane.showConfirmDialog(	progressBar,
														errorText,
														ConfigMainFrame.getI18n("ConfigMainFrame.error.mutexFailed.title"),
														JOptionPane.YES_NO_OPTION,
														JOptionPane.ERROR_MESSAGE) != JOptionPane.YES_OPTION || !AdminManager.getInstance().requestAdminRights(progressBar)) {
						ConfiguratorMainOperationLogger.getInstance().logMutexAbort();
						this.setVisible(false);
						this.dispose();
						
						ConfiguratorMainOperationLogger.getInstance().logEnd();
				        System.exit(0);
					}
					
					// Reached only when the user chose to continue despite the failed lock and
					// admin rights were granted.
					ConfiguratorMainOperationLogger.getInstance().logMutexIgnore();
				}
			});
		} catch (Throwable t) {
			// Errors that reach this point are shown in an exception dialog, and the frame stays
			// open.
			BundleUtil.showExceptionDialog(this, t);
		}
    }// GEN-LAST:event_formWindowOpened

    /**
     * The same admin check and clone pattern, for the licence settings; the change is logged with
     * the main-config-edit entry.
     */
    private void editLicenseConfigButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_editLicenseConfigButtonActionPerformed
    	AdminManager.getInstance().requestAdminRights(this);
    	if (!AdminManager.getInstance().isAdminRights()) {
    		return;
    	}
        ConfigWebSync clone = this.webSyncConfig.createClone();

        boolean confirmed = LicenseConfigDialog.showDialog(this, clone);
        if (confirmed) {
            this.webSyncConfig.setValues(clone);
            ConfiguratorMainOperationLogger.getInstance().logMainConfigEdit();
            this.setSaveRequired(true);
        }
    }// GEN-LAST:event_editLicenseConfigButtonActionPerformed

    // GEN-BEGIN:variables
    // Variables declaration - do not modify
    private javax.swing.JMenuItem addModuleMenuItem;

    private javax.swing.JButton addModuleButton;

    private javax.swing.JMenuItem addProxyMenuItem;

    private javax.swing.JButton addProxyButton;

    private javax.swing.JMenuItem addServerMenuItem;

    private javax.swing.JButton addServerButton;

    private javax.swing.JPanel bottomPanel;

    private javax.swing.JSeparator bottomSeparator;

    private javax.swing.JPanel buttonModulePanel;

    private javax.swing.JPanel buttonProxyPanel;

    private javax.swing.JPanel buttonServerPanel;

    private javax.swing.JTabbedPane centerTabbedPane;

    private javax.swing.JMenuItem copyModuleMenuItem;

    private javax.swing.JButton copyModuleButton;

    private javax.swing.JMenuItem copyProxyMenuItem;

    private javax.swing.JButton copyProxyButton;

    private javax.swing.JMenuItem copyServerMenuItem;

    private javax.swing.JButton copyServerButton;

    private de.bririvan.smartutils.gui.CopyrightLabel copyrightLabel;

    private javax.swing.JButton editErrorHandlerButton;

    private javax.swing.JButton editLicenseConfigButton;

    private javax.swing.JButton editMainconfigButton;

    private javax.swing.JMenuItem editModuleMenuItem;

    private javax.swing.JButton editModuleButton;

    private javax.swing.JMenuItem editProxyMenuItem;

    private javax.swing.JButton editProxyButton;

    private javax.swing.JMenuItem editServerMenuItem;

    private javax.swing.JButton editServerButton;

    private javax.swing.JPopupMenu.Separator jSeparator1;

    private javax.swing.JPopupMenu.Separator jSeparator2;

    private javax.swing.JPopupMenu.Separator jSeparator3;

    private javax.swing.JPopupMenu.Separator jSeparator4;

    private javax.swing.JPopupMenu.Separator jSeparator5;

    private javax.swing.JPopupMenu.Separator jSeparator6;

    private javax.swing.JLabel linkLabel;

    private javax.swing.JLabel moduleDetailsLabel;

    private javax.swing.JScrollPane moduleDetailsScrollPane;

    private javax.swing.JPanel modulePanel;

    private javax.swing.JPopupMenu modulePopupMenu;

    private javax.swing.JPanel moduleTablePanel;

    private javax.swing.JScrollPane modulesScrollPane;

    private javax.swing.JTable modulesTable;

    private javax.swing.JScrollPane proxiesScrollPane;

    private javax.swing.JTable proxiesTable;

    private javax.swing.JScrollPane proxyDetailsScrollPane;

    private javax.swing.JLabel proxyDetialsLabel;

    private javax.swing.JPanel proxyPanel;

    private javax.swing.JPopupMenu proxyPopupMenu;

    private javax.swing.JPanel proxyTablePanel;

    private javax.swing.JMenuItem removeModuleMenuItem;

    private javax.swing.JButton removeModuleButton;

    private javax.swing.JMenuItem removeProxyMenuItem;

    private javax.swing.JButton removeProxyButton;

    private javax.swing.JMenuItem removeServerMenuItem;

    private javax.swing.JButton removeServerButton;

    private javax.swing.JMenuItem renameModuleMenuItem;

    private javax.swing.JButton renameModuleButton;

    private javax.swing.JMenuItem renameProxyMenuItem;

    private javax.swing.JButton renameProxyButton;

    private javax.swing.JMenuItem renameServerMenuItem;

    private javax.swing.JButton renameServerButton;

    private javax.swing.JButton saveButton;

    private javax.swing.JLabel serverDetailsLabel;

    private javax.swing.JScrollPane serverDetailsScrollPane;

    private javax.swing.JPanel serverPanel;

    private javax.swing.JPopupMenu serverPopupMenu;

    private javax.swing.JPanel serverTablePanel;

    private javax.swing.JScrollPane serversScrollPane;

    private javax.swing.JTable serversTable;

    private javax.swing.JLabel tabModulesDescriptionLabel;

    private javax.swing.JLabel tabProxyDescriptionLabel;

    private javax.swing.JLabel tabServersDescriptionLabel;

    private javax.swing.JLabel textLabel;

    private javax.swing.JPanel topPanel;

    private javax.swing.JSeparator topSeparator;
    // End of variables declaration//GEN-END:variables

    //
    // Static Initialization
    //

    static {
        // Must be set before LOG is created below, because the logger name is built from this
        // prefix.
        LoggerClassHolder.LOGGER_PREFIX = "gui.";
        PropertyLoader.loadExternSettings();

        String additionalLibs = "lib";
        // Appends the "lib" folder to the library path property, using ";" as the separator.
        System.setProperty("java.library.path", System.getProperty("java.library.path") + ";" + additionalLibs);
        // The resulting logger name is the prefix plus the simple class name,
        // "gui.ConfigMainFrame".
        LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX
				+ ConfigMainFrame.class.getSimpleName());
        // Mandatory fields use a fixed colour that does not depend on the look and feel.
        MANDATORY_COLOR = new Color(0xFFCC99);
        // This static block runs when the class is loaded, before main installs FlatLaf, so these
        // colours come from the look and feel active at that moment.
        TEXTFIELD_DEFAULT_COLOR = UIManager.getColor("TextField.background");
        // Falls back to white when UIManager has no such entry.
        NON_MANDATORY_COLOR = TEXTFIELD_DEFAULT_COLOR == null ? Color.WHITE : TEXTFIELD_DEFAULT_COLOR;
        TEXTFIELD_DEFAULT_DEACTIVATED_COLOR = UIManager.getColor("TextField.inactiveBackground");
        // Falls back to light grey when UIManager has no inactive background.
        DEACTIVATED_COLOR = TEXTFIELD_DEFAULT_DEACTIVATED_COLOR == null ? Color.LIGHT_GRAY : TEXTFIELD_DEFAULT_DEACTIVATED_COLOR;
    }

    //
    // Main method
    //

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        // read language from property
        try {
            // Starts the application. The language settings are loaded first so bundle texts
            // appear in the chosen language, then the light FlatLaf look and feel is installed,
            // and then the frame is built on the event dispatch thread.
            PropertyLoader.loadLanguageSettings();
        } catch (Exception e1) {
			// ignore any exception
        }

        // set look and feel
        try {
            // FlatLightLaf.setup already installs the look and feel; the next line installs
            // another instance.
            FlatLightLaf.setup();
            UIManager.setLookAndFeel( new FlatLightLaf() );
            // Keeps the menu bar out of the FlatLaf title pane.
            UIManager.put( "TitlePane.menuBarEmbedded", false );
        } catch (javax.swing.UnsupportedLookAndFeelException e1) {
            // On failure the previous look and feel stays, and a plain message is shown.
            JOptionPane.showMessageDialog(null, "failed to set look&feel. " + e1.getLocalizedMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Create and display the form
         */
        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The constructor loads all configs, so the argument handling below works on the
                // loaded state.
                ConfigMainFrame frame = new ConfigMainFrame();

                if (args.length > 0) {
                    String arg0 = args[0];

					// "AdminRightsGranted", in any case, sets the admin flag before the frame is
					// shown.
					if (arg0 != null && arg0.equalsIgnoreCase("AdminRightsGranted")) {
                    	AdminManager.getInstance().setAdminRights(true);
					}

					// "recreateConfig" runs saveConfigs once on the loaded state, then disposes
					// the frame and exits without ever showing it.
					if (arg0 != null && arg0.equalsIgnoreCase("recreateConfig")) {
						frame.saveConfigs();
						frame.dispose();
						System.exit(0);
					}
				}

                // Showing the frame fires windowOpened, which starts the lock check.
                frame.setVisible(true);
            }
        });
    }

    /**
     * @return the moduleListView
     */
    public List<ConfigModule> getModuleListView() {
        // Returns the live observable list; changes made through it reach the modules table.
        return this.moduleListView;
    }

    /**
     * @return the serverListView
     */
    public List<ConfigServer> getServerListView() {
        // Returns the live observable server list.
        return this.serverListView;
    }

    /**
     * @return the proxyListView
     */
    public List<ConfigProxy> getProxyListView() {
        // Returns the live observable proxy list.
        return this.proxyListView;
    }

    /**
     * @return the selectedConfigModule
     */
    public ConfigModule getSelectedConfigModule() {
        // Read by the EL expressions of the module bindings.
        return this.selectedConfigModule;
    }

    /**
     * @param selectedConfigModule the selectedConfigModule to set
     */
    public void setSelectedConfigModule(ConfigModule selectedConfigModule) {
        // Fires a property change so the bindings update the table selection, the enabled states
        // and the details label. firePropertyChange sends nothing when the old and new values are
        // the same non-null object.
        ConfigModule previousConfigModule = this.selectedConfigModule;
        this.selectedConfigModule = selectedConfigModule;
        this.firePropertyChange("selectedConfigModule", previousConfigModule, selectedConfigModule);
    }

    /**
     * @return the selectedConfigServer
     */
    public ConfigServer getSelectedConfigServer() {
        // Read by the EL expressions of the server bindings.
        return this.selectedConfigServer;
    }

    /**
     * @param selectedConfigServer the selectedConfigServer to set
     */
    public void setSelectedConfigServer(ConfigServer selectedConfigServer) {
        // The same notification, for the server selection.
        ConfigServer previousConfigServer = this.selectedConfigServer;
        this.selectedConfigServer = selectedConfigServer;
        this.firePropertyChange("selectedConfigServer", previousConfigServer, selectedConfigServer);
    }

    /**
     * @return the selectedConfigProxy
     */
    public ConfigProxy getSelectedConfigProxy() {
        // Read by the EL expressions of the proxy bindings.
        return this.selectedConfigProxy;
    }

    /**
     * @param selectedConfigProxy the selectedConfigProxy to set
     */
    public void setSelectedConfigProxy(ConfigProxy selectedConfigProxy) {
        // The same notification, for the proxy selection.
        ConfigProxy previousConfigProxy = this.selectedConfigProxy;
        this.selectedConfigProxy = selectedConfigProxy;
        this.firePropertyChange("selectedConfigProxy", previousConfigProxy, selectedConfigProxy);
    }

    /**
     * @return the saveRequired
     */
    public boolean isSaveRequired() {
        // Checked by formWindowClosing to decide whether to prompt.
        return this.saveRequired;
    }

    /**
     * @param saveRequired the saveRequired to set
     */
    public void setSaveRequired(boolean saveRequired) {
        // The boolean form of Component.firePropertyChange fires only when the value actually
        // changes; the save button binding listens for this event.
        boolean previousSaveRequired = this.saveRequired;
        this.saveRequired = saveRequired;
        this.firePropertyChange("saveRequired", previousSaveRequired, saveRequired);
    }

}

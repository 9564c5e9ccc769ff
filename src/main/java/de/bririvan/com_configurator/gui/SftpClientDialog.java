/*
 * A modal Swing dialog that works as a two-pane file browser. The left list shows a local
 * directory and the right list shows a directory on an SFTP server reached through JSch,
 * optionally through a proxy from the configured proxy list. Connection fields and the proxy
 * choice are bound to the passed ConfigMain through Beans Binding, and showDialog reports whether
 * the user chose to save on close. Every remote action starts the shared session if needed, opens
 * its own SFTP channel, works in it and exits it again; the session lasts until the dialog closes.
 * File work runs inside the progress bar's showBar, and list refreshes are queued on the event
 * thread. Selections in the observable localList and remoteList drive the uploadPossible and
 * downloadPossible flags, which enable the transfer buttons and menu items.
 */
package de.bririvan.com_configurator.gui;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.config.PropertyLoader;
import de.bririvan.smartutils.core.log.LoggerClassHolder;
import de.bririvan.smartutils.gui.progressbar.ProgressBarCircle;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.observablecollections.ObservableCollections;

public class SftpClientDialog extends javax.swing.JDialog  {

    /**
     * Assigned in the static block below, after LOGGER_PREFIX and the external settings are set,
     * so both are in place before the logger is fetched.
     */
    private final static Logger LOG;

    static {
        // The static block runs once when the class loads; LOGGER_PREFIX is a static field, so
        // this value stays set for every later reader of LoggerClassHolder.
        LoggerClassHolder.LOGGER_PREFIX = "gui.";
        PropertyLoader.loadExternSettings();
        LOG = LogManager.getLogger(SftpClientDialog.class.getSimpleName());
    }

    /**
     * The dialog is modal, so setVisible(true) blocks until the dialog is disposed. The result is
     * true only when the user answered yes to the save prompt in checkSettingsChanged.
     */
    public static boolean showDialog(Dialog parent, ConfigMain config) {
        final SftpClientDialog dlg = new SftpClientDialog(parent, config);
        dlg.setVisible(true);
        return dlg.isSaveSettings();
    }

    /**
     * The order matters here. The components must exist before the proxy items are added, and both
     * must exist before initBinding ties them to this bean and to config. The local directory last
     * stored in the preferences is added as a combo item before setLocalDir runs, so the
     * READ_WRITE binding on localDirPath finds a matching item to select. The preferences node
     * must be read here because the final field is assigned only once.
     */
    public SftpClientDialog(Dialog parent, ConfigMain config) {
        super(parent, true);
        this.config = config;
        initComponents();
        // The proxy combo box gets its items before the binding selects the configured proxy id,
        // because a non-editable JComboBox ignores a selected item that is not in its model.
        initProxyList();
        initBinding();
        super.setLocationRelativeTo(parent);
        addLocalRoots();
        this.preferences = Preferences.userNodeForPackage(SftpClientDialog.class);
        // Restores the directory that checkSettingsChanged stored under "localDir" when the dialog
        // last closed.
        final File localDirTemp = new File(preferences.get("localDir", "")).getAbsoluteFile();
        jComboBoxLocalDir.addItem("" + localDirTemp);
        setLocalDir(localDirTemp);
        // Enter in the editable combo box re-reads localDirPath, which the READ_WRITE binding
        // keeps equal to the selected item, and lists that directory. invokeLater lets the combo
        // box take the typed text first.
        jComboBoxLocalDir.getEditor().addActionListener(e -> SwingUtilities.invokeLater(() -> setLocalDir(new File(getLocalDirPath()))));
        // One FileSystemView is shared by both renderers for the system icons.
        final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
        jListLocal.setCellRenderer(new LocalListCellRenderer(fileSystemView));
        jListRemote.setCellRenderer(new RemoteListCellRenderer(fileSystemView));
        // Events with getValueIsAdjusting() set are skipped, so the upload flag is computed once
        // per finished selection change rather than on every drag step.
        jListLocal.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateUploadPossibleState();
        });
        // The same applies to the download flag, which depends only on the remote selection and
        // the local path.
        jListRemote.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateDownloadPossibleState();
        });
        // Clearing the flag after construction means that writes made by the bindings while the
        // dialog was being set up do not trigger the save prompt at close. Only later edits can
        // set it.
        config.setSaveRequired(false);
    }

    /**
     * Rebuilds the proxy choices on every call. "<NONE>" always comes first, and getProxy treats
     * that text as the choice to use no proxy. After it come the ids of the module manager's proxy
     * list, in list order.
     */
    private void initProxyList() {
        jComboBoxProxy.removeAllItems();
        jComboBoxProxy.addItem("<NONE>");
        for (final ConfigProxy p : ConfigModuleManager.getInstance().getProxyList()) {
            jComboBoxProxy.addItem(p.getProxyId());
        }
    }
    
    /**
     * Observable lists, so the JListBindings in initBinding mirror every clear and add into the
     * JLists. The list order is therefore also the JList order, and the index-based helpers such
     * as getSelectedLocalFiles depend on that.
     */
    private final List<LocalListElement> localList = ObservableCollections.observableList(new ArrayList<>());
    private final List<RemoteListElement> remoteList = ObservableCollections.observableList(new ArrayList<>());
    /**
     * setLocalDir keeps localDir and localDirPath in step. localDirPath is also bound READ_WRITE
     * to the combo box's selected item.
     */
    private File localDir = new File("");
    private String localDirPath = "";
    /**
     * Set by listRemoteFiles only after a listing succeeds. The READ_WRITE binding to
     * jTextFieldRemoteDir also writes typed text into it, which jTextFieldRemoteDirKeyPressed then
     * uses.
     */
    private String remoteDirPath = "";
    /**
     * Created on first use by getProgressBar and reused for every later operation.
     */
    private ProgressBarCircle progressBar;
    /**
     * Null until the first connect. startSession replaces it whenever it is not connected.
     * stopSession disconnects it but keeps the reference, so after a failed or closed connection
     * it is non-null but disconnected.
     */
    private Session sftpSession;
    /**
     * Both flags are bound READ only to the enabled state of the transfer buttons. FileListMenu
     * reads them directly when it decides whether to offer a transfer item.
     */
    private boolean downloadPossible = false;
    private boolean uploadPossible = false;
    /**
     * Set only when the user answers yes in checkSettingsChanged, and returned by showDialog.
     */
    private boolean saveSettings = false;
    private final Preferences preferences;
    /**
     * Menu labels are resolved once per dialog instance from the bundle.
     */
    private final String menuItemTextCreateDir = BundleUtilComConfig.getString("SftpClientDialog.Menu.CreateDirItem.text");
    private final String menuItemTextDelete = BundleUtilComConfig.getString("SftpClientDialog.Menu.DeleteItem.text");
    private final String menuItemTextDownload = BundleUtilComConfig.getString("SftpClientDialog.Menu.DownloadItem.text");
    private final String menuItemTextRefresh = BundleUtilComConfig.getString("SftpClientDialog.Menu.RefreshItem.text");
    private final String menuItemTextRename = BundleUtilComConfig.getString("SftpClientDialog.Menu.RenameItem.text");
    private final String menuItemTextUpload = BundleUtilComConfig.getString("SftpClientDialog.Menu.UploadItem.text");
    /**
     * The icons are static, so each image resource is loaded once when the class loads and shared
     * by every dialog instance.
     */
    private final static ImageIcon ICON_CREATE_FOLDER = new ImageIcon(SftpClientDialog.class.getResource("/de/bririvan/com_configurator/res/create_folder.png"));
    private final static ImageIcon ICON_UPLOAD = new ImageIcon(SftpClientDialog.class.getResource("/de/bririvan/com_configurator/res/upload.png"));
    private final static ImageIcon ICON_DOWNLOAD = new ImageIcon(SftpClientDialog.class.getResource("/de/bririvan/com_configurator/res/download.png"));
    private final static ImageIcon ICON_EDIT = new ImageIcon(SftpClientDialog.class.getResource("/de/bririvan/com_configurator/res/edit.png"));
    private final static ImageIcon ICON_DELETE = new ImageIcon(SftpClientDialog.class.getResource("/de/bririvan/com_configurator/res/delete.png"));
    private final static ImageIcon ICON_REFRESH = new ImageIcon(SftpClientDialog.class.getResource("/de/bririvan/com_configurator/res/refresh.png"));
    private final ConfigMain config;
    
    public ConfigMain getConfig() {
        return config;
    }
    
    public File getLocalDir() {
        return localDir;
    }
    
    /**
     * Falls back to the plain string form of localDir when resolving the absolute path throws, so
     * the path setter always gets a value.
     */
    private String getLocalDirAbsolutPath() {
        try {
            return localDir.getAbsolutePath();
        } catch (Exception e) {
            return "" + localDir;
        }
    }
    
    /**
     * Publishes the new directory, then mirrors its absolute path into localDirPath (and through
     * the binding into the combo box), and only then re-lists. The listing therefore always
     * matches the path shown above it.
     */
    public final void setLocalDir(File localDir) {
        final File oldLocalDir = this.localDir;
        this.localDir = localDir;
        firePropertyChange("localDir", oldLocalDir, localDir);
        setLocalDirPath(getLocalDirAbsolutPath());
        listLocalFiles();
    }
    
    public String getLocalDirPath() {
        return localDirPath;
    }
    
    public void setLocalDirPath(String localDirPath) {
        final String oldLocalDirPath = this.localDirPath;
        this.localDirPath = localDirPath;
        firePropertyChange("localDirPath", oldLocalDirPath, localDirPath);
    }
    
    public String getRemoteDirPath() {
        return remoteDirPath;
    }
    
    public void setRemoteDirPath(String remoteDirPath) {
        final String oldRemoteDirPath = this.remoteDirPath;
        this.remoteDirPath = remoteDirPath;
        firePropertyChange("remoteDirPath", oldRemoteDirPath, remoteDirPath);
    }
    
    public List<LocalListElement> getLocalList() {
        return localList;
    }
    
    public List<RemoteListElement> getRemoteList() {
        return remoteList;
    }
    
    public boolean isSaveSettings() {
        return saveSettings;
    }

    public boolean isDownloadPossible() {
        return downloadPossible;
    }
    
    public void setDownloadPossible(boolean downloadPossible) {
        final boolean oldDownloadPossible = this.downloadPossible;
        this.downloadPossible = downloadPossible;
        firePropertyChange("downloadPossible", oldDownloadPossible, downloadPossible);
    }
    
    /**
     * Adds every file-system root returned by File.listRoots to the combo box as a quick target. A
     * null or empty result adds nothing.
     */
    private void addLocalRoots() {
        final File[] roots = File.listRoots();
        if (roots == null || roots.length <= 0) {
            return;
        }
        for (File r : roots) {
            jComboBoxLocalDir.addItem("" + r);
        }
    }
    
    /**
     * Download is allowed only when a local path is set, at least one remote entry is selected,
     * and every selected entry is a file. The ".." element has no LsEntry and counts as a
     * directory, so selecting ".." together with a file gives false, and selecting nothing also
     * gives false.
     */
    private void updateDownloadPossibleState() {
        boolean b = localDirPath != null && !localDirPath.isEmpty();
        if (b) {
            final int[] indeces = jListRemote.getSelectedIndices();
            if (indeces != null && indeces.length > 0) {
                for (int i : indeces) {
                    if (!remoteList.get(i).isFile()) {
                        b = false;
                        break;
                    }
                    b = true;
                }
            } else {
                b = false;
            }
        }
        setDownloadPossible(b);
    }

    public boolean isUploadPossible() {
        return uploadPossible;
    }
    
    public void setUploadPossible(boolean uploadPossible) {
        final boolean oldUploadPossible = this.uploadPossible;
        this.uploadPossible = uploadPossible;
        firePropertyChange("uploadPossible", oldUploadPossible, uploadPossible);
    }
    
    /**
     * Upload is allowed only when a session object exists, a remote directory has been listed, and
     * every selected local entry is an existing regular file. The ".." entry points to a
     * directory, so including it in the selection disables upload.
     */
    private void updateUploadPossibleState() {
        boolean b = sftpSession != null && remoteDirPath != null && !remoteDirPath.isEmpty();
        if (b) {
            final int[] indeces = jListLocal.getSelectedIndices();
            if (indeces != null && indeces.length > 0) {
                for (int i : indeces) {
                    if (!localList.get(i).getFile().isFile() || !localList.get(i).getFile().exists()) {
                        b = false;
                        break;
                    }
                    b = true;
                }
            } else {
                b = false;
            }
        }
        setUploadPossible(b);
    }
    
    /**
     * Creates the progress bar on first use with this dialog as owner and the given style, then
     * returns the same instance on every call.
     */
    private ProgressBarCircle getProgressBar() {
        if (progressBar == null) {
            progressBar = ProgressBarCircle.createInstance(this, false, true, ProgressBarCircle.STYLE_04_M.setVerticalTextAlignCentered(false));
        }
        return progressBar;
    }
    
    /**
     * Queues the listing on the event thread with a wait cursor. showBar tasks call this method so
     * that the observable list, and with it the JList, change on that thread. Errors are only
     * logged, not shown.
     */
    private void updateLocalFileList() {
        SwingUtilities.invokeLater(() -> {
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                listLocalFiles();
            } catch (Throwable t) {
                LOG.error("updateLocalFileList(...) - failed to update list for path '" + getLocalDirPath() + "': " + t.getMessage(), t);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        });
    }
    
    /**
     * Clears the list first, adds one element per child of localDir, and sorts with
     * LocalListElement.compareTo. listFiles returns null when localDir is not a readable
     * directory, so then only ".." remains.
     */
    private void listLocalFiles() {
        LOG.debug("listLocalFiles()");
        localList.clear();
        final File[] files = localDir.listFiles();
        if (files != null) {
            for (File f : files) {
                localList.add(new LocalListElement(f.getName(), f));
            }
        }
        Collections.sort(localList);
        // The ".." element is inserted after sorting so that it always stays at index 0. At a
        // root, getParentFile() is null, so ".." points back to localDir itself and
        // double-clicking it stays put.
        localList.add(0, new LocalListElement("..", localDir.getParentFile() == null ? localDir : localDir.getParentFile()));
    }

    public Session getSftpSession() {
        return sftpSession;
    }
    
    /**
     * Lists with an empty path, which makes openSftpChannel skip the cd, so the pane shows the
     * directory the server starts the channel in. On any failure the session is disconnected
     * before the error dialog appears, and the next attempt builds a new session.
     */
    private void openConnection() {
        LOG.debug("openConnection()");
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            listRemoteFiles("");
        } catch (Throwable t) {
            LOG.error("openConnection() - failed to open connection: " + t.getMessage(), t);
            try {
                stopSession();
            } catch (Throwable th) {
                LOG.error("openConnection() - failed to stop session: " + th.getMessage(), th);
            }
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.OpenConnectionFailed.text"), t);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Resolves the configured proxy id into a JSch proxy. It returns null for no id, "<NONE>", a
     * proxy type of DIRECT or NONE, or an unknown type, which only logs a warning. It throws
     * IllegalArgumentException when the host is empty or the port lies outside 1..65535, and
     * rethrows IOException when the proxy config cannot be loaded.
     */
    private com.jcraft.jsch.Proxy getProxy() throws IOException {
        LOG.trace("getProxy()");
        final String proxyId = config.getSftpClientProxyId();
        if (proxyId == null || proxyId.isEmpty() || proxyId.equals("<NONE>")) {
            return null;
        }
        final Properties p = new Properties();
        long modTime;
        try {
            modTime = COMConfigManager.getProxyConfig(proxyId, p);
        } catch (IOException e) {
            LOG.error("getProxy() - could not load proxy!", e);
            throw e;
        }
        final ProxyConfig cfg = new ProxyConfig(modTime);
        cfg.loadFromProperties(p);
        final String proxyString = cfg.getProxy_type();
        // Type names are compared case-insensitively, so "socks4a", "SOCKS4" and "Socks4A" all
        // select ProxySOCKS4 below.
        if (proxyString.equalsIgnoreCase("DIRECT") || proxyString.equalsIgnoreCase("NONE")) {
            LOG.trace("getProxy() - using direct connection");
            return null;
        } else {
            final String proxyHost = cfg.getProxy_host();
            int proxyPort = cfg.getProxy_port();
            final String proxyUsername = cfg.getProxy_user();
            final String proxyPassword = cfg.getProxy_password();
            if (cfg.getProxy_host() == null || cfg.getProxy_host().isEmpty()) {
                LOG.error("getProxy() - proxy host is not defined!");
                throw new IllegalArgumentException("failed to use proxy, the proxy host is not defined!");
            } else if (proxyPort <= 0 || proxyPort > 65535) {
                LOG.error("getProxy() - Error while parsing proxy port: " + proxyPort);
                throw new IllegalArgumentException("failed to use proxy, the proxy port '" + proxyPort + "' is not valid!");
            }
            
            if (proxyString.equalsIgnoreCase("HTTP")) {
                LOG.trace("getProxy() - using HTTP proxy");
                final ProxyHTTP proxy = new ProxyHTTP(proxyHost, proxyPort);
                // Credentials are attached only when a user name is set; the password is passed
                // along as it is, even when it is empty.
                if (proxyUsername != null && !proxyUsername.isEmpty()) {
                    proxy.setUserPasswd(proxyUsername, proxyPassword);
                }
                return proxy;
            } else if (proxyString.equalsIgnoreCase("SOCKS4") || proxyString.equalsIgnoreCase("SOCKS4A")) {
                LOG.trace("getProxy() - using SOCKS4/A proxy");
                final ProxySOCKS4 proxy = new ProxySOCKS4(proxyHost, proxyPort);
                if (proxyUsername != null && !proxyUsername.isEmpty()) {
                    proxy.setUserPasswd(proxyUsername, proxyPassword);
                }
                return proxy;
            } else if (proxyString.equalsIgnoreCase("SOCKS5")) {
                LOG.trace("getProxy() - using SOCKS5 proxy");
                final ProxySOCKS5 proxy = new ProxySOCKS5(proxyHost, proxyPort);
                if (proxyUsername != null && !proxyUsername.isEmpty()) {
                    proxy.setUserPasswd(proxyUsername, proxyPassword);
                }
                return proxy;
            } else {
                LOG.warn("getProxy() - no valid proxy found for \"" + proxyString + "\"! No proxy is used!");
                return null;
            }
        }
    }
    
    /**
     * Builds a session only when none exists or the old one is disconnected, so repeated calls
     * reuse a live session. Host keys are checked against known_hosts under the user's home .ssh
     * folder. With StrictHostKeyChecking set to "ask", JSch asks the UserInfo below whether to
     * accept an unknown host key. Connect waits at most 30000 ms. The upload flag is recomputed at
     * the end because it depends on the session.
     */
    private void startSession() throws JSchException, IOException {
        if (sftpSession == null || !sftpSession.isConnected()) {
            LOG.debug("startSession()");
            final JSch jsch = new JSch();
            jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());
            // User, host and port are read straight from the fields, not from config. The
            // spinner's model holds Integer values, which makes this cast hold.
            sftpSession = jsch.getSession(jTextFieldUser.getText(), jTextFieldServer.getText(), (Integer) jSpinnerPort.getValue());
            sftpSession.setPassword(new String(jPasswordFieldPassword.getPassword()));
            sftpSession.setConfig("StrictHostKeyChecking", "ask");
            sftpSession.setUserInfo(createHostKeyUserInfo());
            // getProxy runs before connect, so a proxy config error aborts the attempt before any
            // network traffic. The session object already exists at that point, though, and stays
            // unconnected.
            final var proxy = getProxy();
            if (proxy != null) {
                sftpSession.setProxy(proxy);
            }
            sftpSession.connect(30000);
            updateUploadPossibleState();
        }
    }
    
    /**
     * The password is handed over with setPassword, so the password and passphrase prompts refuse
     * and return null. Only yes/no questions, such as accepting a host key, and plain messages
     * reach the user. promptYesNo is true only for YES, so closing the box counts as no and the
     * connect fails.
     */
    private UserInfo createHostKeyUserInfo() {
        final Component parent = this;
        return new UserInfo() {
            @Override
            public String getPassphrase() {
                return null;
            }
            @Override
            public String getPassword() {
                return null;
            }
            @Override
            public boolean promptPassword(String message) {
                return false;
            }
            @Override
            public boolean promptPassphrase(String message) {
                return false;
            }
            @Override
            public boolean promptYesNo(String message) {
                return JOptionPane.showConfirmDialog(parent, message, getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
            }
            @Override
            public void showMessage(String message) {
                JOptionPane.showMessageDialog(parent, message, getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        };
    }
    
    /**
     * Starts or reuses the session, then opens a new SFTP channel with a 30000 ms connect timeout
     * and changes into path unless path is null or empty. If the cd throws SftpException, the
     * channel is closed before the exception is rethrown. On success the caller owns the channel
     * and must exit it.
     */
    private ChannelSftp openSftpChannel(String path) throws SftpException, JSchException, IOException {
        LOG.debug("openSftpChannel(" + path + ")");
        startSession();

        final Channel channel = sftpSession.openChannel("sftp");
        final ChannelSftp sftpChannel = (ChannelSftp) channel;
        try {
            sftpChannel.connect(30000);
            if (path != null && !path.isEmpty()) {
                LOG.debug("openSftpChannel(...) - cd: " + path);
                sftpChannel.cd(path);
            }
        } catch (SftpException e) {
            closeSftpChannel(sftpChannel);
            throw e;
        }
        return sftpChannel;
    }
    
    /**
     * Accepts null and already-closed channels. Exit errors are only logged, so a finally block
     * that calls this cannot hide the exception that is already in flight.
     */
    private void closeSftpChannel(ChannelSftp sftpChannel) {
        try {
            if (sftpChannel != null && sftpChannel.isConnected()) {
                sftpChannel.exit();
            }
        } catch (Throwable t) {
            LOG.error("closeSftpChannel(...) - failed to exit channel: " + t.getMessage(), t);
        }
    }
    
    /**
     * Disconnects only a connected session and keeps the reference, which startSession later
     * replaces.
     */
    private void stopSession() {
        if (sftpSession != null && sftpSession.isConnected()) {
            sftpSession.disconnect();
        }
    }
    
    /**
     * Refreshes the remote pane asynchronously on the event thread. Unlike setRemoteDir, a failure
     * here is only logged and leaves the session alone.
     */
    private void updateRemoteFileList(String path) {
        SwingUtilities.invokeLater(() -> {
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                listRemoteFiles(path);
            } catch (Throwable t) {
                LOG.error("updateRemoteFileList(...) - failed to update list for path '" + path + "': " + t.getMessage(), t);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        });
    }
    
    /**
     * Synchronous navigation, used by the Enter key and by double-clicking a directory. A failed
     * listing disconnects the session and shows an error dialog, so the user has to connect again.
     */
    private void setRemoteDir(String path) {
        LOG.debug("setRemoteDir(" + path + ")");
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            listRemoteFiles(path);
        } catch (Throwable t) {
            LOG.error("setRemoteDir(...) - failed to open connection: " + t.getMessage(), t);
            try {
                stopSession();
            } catch (Throwable th) {
                LOG.error("setRemoteDir(...) - failed to stop session: " + th.getMessage(), th);
            }
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.ListRemoteFilesFailed.text"), t);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Clears remoteList before connecting, so after a failure the pane stays empty. pwd() yields
     * the absolute working directory after the cd, and both the listing and every element's dir
     * use that value. Entries are added in server order, skipping "." and "..", and a synthetic
     * ".." with a null LsEntry is put at the top. For example, path "/home/u/docs" gives currDir
     * "/home/u/docs", and double-clicking ".." later navigates to "/home/u/docs/..".
     */
    private void listRemoteFiles(String path) throws Exception {
        LOG.debug("listRemoteFiles(" + path + ")");
        remoteList.clear();
        ChannelSftp sftpChannel = null;
        try {
            sftpChannel = openSftpChannel(path);
            final String currDir = sftpChannel.pwd();
            LOG.debug("listRemoteFiles(...) - working directory is set to: " + currDir);
            // The raw Enumeration yields Objects, so each element is type-checked before the cast
            // below.
            final Enumeration ls = sftpChannel.ls(currDir).elements();
            while (ls.hasMoreElements()) {
                final Object o = ls.nextElement();
                if (!(o instanceof ChannelSftp.LsEntry)) {
                    continue;
                }
                final ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                if (e.getFilename().equals(".") || e.getFilename().equals("..")) {
                    continue;
                }
                LOG.trace("listRemoteFiles(...) - adding to list: " + e.getFilename() + " /// " + e.getLongname());
                remoteList.add(new RemoteListElement(e.getFilename(), currDir, e));
            }
            remoteList.add(0, new RemoteListElement("..", currDir, null));
            // Updated only after a successful listing, so the path field and remoteDirPath always
            // name a directory that has been listed.
            setRemoteDirPath(currDir);
        } catch (Exception e) {
            throw e;
        } finally {
            closeSftpChannel(sftpChannel);
        }
    }
    
    /**
     * Any error while disconnecting is logged and swallowed, so closing the dialog goes on.
     */
    private void closeConnection() {
        LOG.debug("closeConnection()");
        try {
            stopSession();
        } catch (Throwable th) {
            LOG.error("closeConnection() - failed to stop session: " + th.getMessage(), th);
        }
    }
    
    /**
     * Maps JList indices onto localList, relying on both having the same order. A null or empty
     * index array gives an empty list, and a selected ".." contributes the directory it points to.
     */
    private List<File> getSelectedLocalFiles(int[] indeces) {
        final List<File> srcFiles = new ArrayList<>();
        if (indeces == null || indeces.length <= 0) {
            return srcFiles;
        }
        for (int i : indeces) {
            final LocalListElement le = localList.get(i);
            srcFiles.add(le.getFile());
        }
        return srcFiles;
    }
    
    /**
     * The remote target is read before showBar starts, so the upload goes to the directory listed
     * at the time of the click. Failures inside the task and failures of showBar itself both end
     * in the same error dialog. The remote list is refreshed to dstPath only after success.
     */
    private void uploadFiles(int[] indeces) {
        final String dstPath = getRemoteDirPath();
        final List<File> srcFiles = getSelectedLocalFiles(indeces);
        if (srcFiles.isEmpty()) {
            return;
        }
        try {
            getProgressBar().showBar(() -> {
                try {
                    upload(srcFiles, dstPath);
                    updateRemoteFileList(dstPath);
                } catch (Throwable t) {
                    LOG.error("uploadFiles() - failed to upload files: " + t.getMessage(), t);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.UploadFilesFailed.text"), t);
                }
            });
        } catch (Throwable t) {
            LOG.error("uploadFiles() - failed to upload files: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.UploadFilesFailed.text"), t);
        }
    }
    
    /**
     * Single-file variant used by double-click. It handles errors the same way but uses its own
     * messages.
     */
    private void uploadFile(File srcFile, String dstPath) {
        try {
            getProgressBar().showBar(() -> {
                try {
                    upload(Arrays.asList(srcFile), dstPath);
                    updateRemoteFileList(dstPath);
                } catch (Throwable t) {
                    LOG.error("uploadFile(...) - failed to upload file: " + t.getMessage(), t);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.UploadFileFailed.text"), t);
                }
            });
        } catch (Throwable t) {
            LOG.error("uploadFile(...) - failed to upload file: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.UploadFileFailed.text"), t);
        }
    }
    
    /**
     * The remote directory is listed once before the loop, so a name uploaded earlier in the same
     * call is not seen as existing by a later file. An existing name asks for overwrite, and "no"
     * skips only that file. Each put writes to the file's bare name relative to the channel's
     * current directory. The monitor gets the local length, because JSch's size for a stream
     * upload may be unknown.
     */
    private void upload(List<File> srcFiles, String dstPath) throws Exception {
        final ChannelSftp sftpChannel = openSftpChannel(dstPath);
        try {
            final String currDir = sftpChannel.pwd();
            LOG.debug("upload(...) - working directory is set to: " + currDir);
            final List<?> lsEntries = sftpChannel.ls(currDir);
            for (File srcFile : srcFiles) {
                // a fresh enumeration per file, fileExists(...) consumes it
                if (fileExists(Collections.enumeration(lsEntries), srcFile.getName()) && JOptionPane.showConfirmDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Title.text"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    LOG.debug("upload(...) - skip file already exits: " + srcFile.getName());
                    continue;
                }
                try (InputStream fis = new FileInputStream(srcFile)) {
                    sftpChannel.put(fis, srcFile.getName(), new TransferProgressMonitor(getProgressBar(), srcFile.length()));
                }
            }
        } catch (SftpException e) {
            throw e;
        } finally {
            closeSftpChannel(sftpChannel);
        }
    }
    
    /**
     * Linear scan that consumes the given enumeration; it returns true on the first LsEntry whose
     * file name matches exactly, case included.
     */
    private boolean fileExists(Enumeration ls, String fileName) {
        while (ls.hasMoreElements()) {
            Object o = ls.nextElement();
            if (o instanceof ChannelSftp.LsEntry && ((ChannelSftp.LsEntry) o).getFilename().equals(fileName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * One confirmation covers the whole selection. Null or already missing files are skipped. A
     * File.delete that returns false, for example on a non-empty directory, adds the name to a
     * list reported in one dialog at the end. The list is refreshed whether or not anything
     * failed.
     */
    private void deleteLocalFiles(int[] indeces) {
        final List<File> srcFiles = getSelectedLocalFiles(indeces);
        if (srcFiles.isEmpty()) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.DeleteFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.DeleteFile.Title.text"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            getProgressBar().showBar(() -> {
                final List<String> failedToDeleteFiles = new ArrayList<>();
                for (File f : srcFiles) {
                    if (f == null || !f.exists()) {
                        continue;
                    }
                    if (!f.delete()) {
                        failedToDeleteFiles.add(f.getName());
                    }
                }
                if (!failedToDeleteFiles.isEmpty()) {
                    final String filesString = Arrays.toString(failedToDeleteFiles.toArray(new String[0]));
                    LOG.error("deleteLocalFiles() - failed to delete local files: " + filesString);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DeleteLocalFilesFailedList.text", filesString));
                }
                updateLocalFileList();
            });
        } catch (Throwable t) {
            LOG.error("deleteLocalFiles() - failed to delete local files: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DeleteLocalFilesFailed.text"), t);
        }
    }
    
    /**
     * The input box is prefilled with the first selected name, and every selected entry is renamed
     * to the same new name inside its own parent directory. The context menu offers rename only
     * when exactly one entry is selected.
     */
    private void renameLocalFiles(int[] indeces) {
        final List<File> srcFiles = getSelectedLocalFiles(indeces);
        if (srcFiles.isEmpty()) {
            return;
        }
        final String currName = srcFiles.get(0).getName();
        final Object newNameObj = JOptionPane.showInputDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.RenameFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.RenameFile.Title.text"), JOptionPane.PLAIN_MESSAGE, null, null, currName);
        // The instanceof test also rejects null, so a cancelled box and a blank name both end the
        // action here.
        if (newNameObj == null || !(newNameObj instanceof String) || ((String) newNameObj).isBlank()) {
            return;
        }
        final String newName = (String) newNameObj;
        try {
            getProgressBar().showBar(() -> {
                final List<String> failedToRenameFiles = new ArrayList<>();
                for (File f : srcFiles) {
                    // A file without a parent part gets the new name as a path relative to the
                    // working directory.
                    final File newFile = (f.getParentFile() == null ? new File(newName) : new File(f.getParentFile(), newName));
                    boolean rename = true;
                    if (newFile.exists()) {
                        // Confirming deletes the existing target first. When that delete fails,
                        // for example on a non-empty directory, the rename is skipped and the
                        // target name is reported.
                        if (JOptionPane.showConfirmDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Title.text"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            if (!newFile.delete()) {
                                failedToRenameFiles.add(newFile.getName());
                                rename = false;
                            }
                        } else {
                            rename = false;
                        }
                    }
                    if (rename && !f.renameTo(newFile)) {
                        failedToRenameFiles.add(newFile.getName());
                    }
                }
                if (!failedToRenameFiles.isEmpty()) {
                    final String filesString = Arrays.toString(failedToRenameFiles.toArray(new String[0]));
                    LOG.error("renameLocalFiles() - failed to rename local files: " + filesString);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.RenameLocalFilesFailedList.text", filesString));
                }
                updateLocalFileList();
            });
        } catch (Throwable t) {
            LOG.error("renameLocalFiles() - failed to rename local files: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.RenameLocalFilesFailed.text"), t);
        }
    }
    
    /**
     * mkdir creates exactly one level inside the current local directory. It returns false when
     * the name already exists or cannot be created, and that is reported with the name. The list
     * is refreshed in both cases.
     */
    private void createLocalDir() {
        final String dirName = JOptionPane.showInputDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.CreateDir.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.CreateDir.Title.text"), JOptionPane.PLAIN_MESSAGE);
        if (dirName == null || dirName.isBlank()) {
            return;
        }
        final File dstPath = getLocalDir();
        try {
            getProgressBar().showBar(() -> {
                if (!new File(dstPath, dirName).mkdir()) {
                    LOG.error("createLocalDir() - failed to create local dir: " + dirName);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.CreateLocalDirFailed.text", dirName));
                }
                updateLocalFileList();
            });
        } catch (Throwable t) {
            LOG.error("createLocalDir() - failed to create local dir '" + dirName + "': " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.CreateLocalDirFailed.text", dirName), t);
        }
    }
    
    /**
     * Same index mapping as getSelectedLocalFiles, against remoteList.
     */
    private List<RemoteListElement> getSelectedRemoteFiles(int[] indeces) {
        final List<RemoteListElement> srcLes = new ArrayList<>();
        if (indeces == null || indeces.length <= 0) {
            return srcLes;
        }
        for (int i : indeces) {
            final RemoteListElement le = remoteList.get(i);
            srcLes.add(le);
        }
        return srcLes;
    }
    
    /**
     * The local target directory is read before showBar starts, so a later change in the local
     * pane does not redirect this download.
     */
    private void downloadFiles(int[] indeces) {
        final List<RemoteListElement> srcLes = getSelectedRemoteFiles(indeces);
        if (srcLes.isEmpty()) {
            return;
        }
        final File dstPath = getLocalDir();
        try {
            getProgressBar().showBar(() -> {
                try {
                    download(srcLes, dstPath);
                    updateLocalFileList();
                } catch (Throwable t) {
                    LOG.error("downloadFiles() - failed to download files: " + t.getMessage(), t);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DownloadFilesFailed.text"), t);
                }
            });
        } catch (Throwable t) {
            LOG.error("downloadFiles() - failed to download files: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DownloadFilesFailed.text"), t);
        }
    }
    
    private void downloadFile(RemoteListElement srcLe, File dstPath) {
        try {
            getProgressBar().showBar(() -> {
                try {
                    download(Arrays.asList(srcLe), dstPath);
                    updateLocalFileList();
                } catch (Throwable t) {
                    LOG.error("downloadFile(...) - failed to download file: " + t.getMessage(), t);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DownloadFileFailed.text"), t);
                }
            });
        } catch (Throwable t) {
            LOG.error("downloadFile(...) - failed to download file: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DownloadFileFailed.text"), t);
        }
    }
    
    /**
     * The channel opens without a cd. Before each element the channel changes into that element's
     * dir unless it already did so for the previous element. All elements from one listing share
     * the same dir, so in practice a single cd happens. The local file keeps only the last name
     * part of the title, and an existing local file asks for overwrite, where "no" skips it. The
     * monitor gets no file size, so the size JSch reports in init becomes the maximum.
     */
    private void download(List<RemoteListElement> srcLes, File dstPath) throws Exception {
        String path = "";
        final ChannelSftp sftpChannel = openSftpChannel(path);
        try {
            for (RemoteListElement srcLe : srcLes) {
                if (srcLe.getDir() != null && !srcLe.getDir().isEmpty() && !path.equals(srcLe.getDir())) {
                    LOG.debug("download(...) - cd: " + srcLe.getDir());
                    sftpChannel.cd(srcLe.getDir());
                    path = srcLe.getDir();
                }
                final String currDir = sftpChannel.pwd();
                LOG.debug("download(...) - working directory set to: " + currDir);
                // The local name is the last name part of the remote title, placed in dstPath.
                final File nFile = new File(dstPath, new File(srcLe.getTitle()).getName());
                if (nFile.exists() && JOptionPane.showConfirmDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Title.text"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    LOG.debug("download(...) - skip file already exits: " + nFile);
                    continue;
                }
                // FileOutputStream creates or truncates the local file before any data arrives.
                // Overwriting was confirmed above when the file already existed.
                try (OutputStream fos = new FileOutputStream(nFile)) {
                    sftpChannel.get(srcLe.getTitle(), fos, new TransferProgressMonitor(getProgressBar()));
                }
            }
        } catch (SftpException e) {
            throw e;
        } finally {
            try {
                if (sftpChannel.isConnected()) {
                    sftpChannel.exit();
                }
            } catch (Throwable t) {
                LOG.error("download(...) - failed to exit channel: " + t.getMessage(), t);
            }
        }
    }
    
    /**
     * Asks once for the whole selection. The server work runs inside showBar, and the remote list
     * is then refreshed to the current remote path.
     */
    private void deleteRemoteFiles(int[] indeces) {
        final List<RemoteListElement> srcLes = getSelectedRemoteFiles(indeces);
        if (srcLes.isEmpty()) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.DeleteFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.DeleteFile.Title.text"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            getProgressBar().showBar(() -> {
                try {
                    deleteRemoteFiles(srcLes);
                    updateRemoteFileList(getRemoteDirPath());
                } catch (Throwable t) {
                    LOG.error("deleteRemoteFiles() - failed to delete remote files: " + t.getMessage(), t);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DeleteRemoteFilesFailed.text"), t);
                }
            });
        } catch (Throwable t) {
            LOG.error("deleteRemoteFiles() - failed to delete remote files: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.DeleteRemoteFilesFailed.text"), t);
        }
    }
    
    /**
     * Uses the same cd-once pattern as download. Directories, including the synthetic ".."
     * element, are removed with rmdir, and other entries with rm. The first SftpException ends the
     * loop, so entries before it stay deleted and later ones are not touched.
     */
    private void deleteRemoteFiles(List<RemoteListElement> srcLes) throws Exception {
        String path = "";
        final ChannelSftp sftpChannel = openSftpChannel(path);
        try {
            for (RemoteListElement srcLe : srcLes) {
                if (srcLe.getDir() != null && !srcLe.getDir().isEmpty() && !path.equals(srcLe.getDir())) {
                    LOG.debug("deleteRemoteFiles(...) - cd: " + srcLe.getDir());
                    sftpChannel.cd(srcLe.getDir());
                    path = srcLe.getDir();
                }
                final String currDir = sftpChannel.pwd();
                LOG.debug("deleteRemoteFiles(...) - working directory set to: " + currDir);
                if (srcLe.isDir()) {
                    sftpChannel.rmdir(srcLe.getTitle());
                } else {
                    sftpChannel.rm(srcLe.getTitle());
                }
            }
        } catch (SftpException e) {
            throw e;
        } finally {
            try {
                if (sftpChannel.isConnected()) {
                    sftpChannel.exit();
                }
            } catch (Throwable t) {
                LOG.error("deleteRemoteFiles(...) - failed to exit channel: " + t.getMessage(), t);
            }
        }
    }
    
    /**
     * Lists currDir on every call and returns the first entry whose name equals fileName, or null
     * when none does.
     */
    private ChannelSftp.LsEntry remoteFileExists(ChannelSftp sftpChannel, String currDir, String fileName) throws SftpException {
        final Enumeration ls = sftpChannel.ls(currDir).elements();
        while (ls.hasMoreElements()) {
            Object o = ls.nextElement();
            if (o instanceof ChannelSftp.LsEntry) {
                final ChannelSftp.LsEntry e = ((ChannelSftp.LsEntry) o);
                if (e.getFilename().equals(fileName)) {
                    return e;
                }
            }
        }
        return null;
    }
    
    /**
     * Works like renameLocalFiles, but on the server. For each element the target name is looked
     * up with a fresh listing. If it exists and the user confirms, it is removed with rmdir or rm
     * according to its attributes before rename runs. The remote list is refreshed after the inner
     * try, so it is reloaded even when the rename failed.
     */
    private void renameRemoteFiles(int[] indeces) {
        final List<RemoteListElement> srcLes = getSelectedRemoteFiles(indeces);
        if (srcLes.isEmpty()) {
            return;
        }
        final String currName = srcLes.get(0).getTitle();
        final Object newNameObj = JOptionPane.showInputDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.RenameFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.RenameFile.Title.text"), JOptionPane.PLAIN_MESSAGE, null, null, currName);
        if (newNameObj == null || !(newNameObj instanceof String) || ((String) newNameObj).isBlank()) {
            return;
        }
        final String newName = (String) newNameObj;
        try {
            getProgressBar().showBar(() -> {
                try {
                    String path = "";
                    final ChannelSftp sftpChannel = openSftpChannel(path);
                    try {
                        for (RemoteListElement srcLe : srcLes) {
                            if (srcLe.getDir() != null && !srcLe.getDir().isEmpty() && !path.equals(srcLe.getDir())) {
                                LOG.debug("renameRemoteFiles(...) - cd: " + srcLe.getDir());
                                sftpChannel.cd(srcLe.getDir());
                                path = srcLe.getDir();
                            }
                            final String currDir = sftpChannel.pwd();
                            LOG.debug("renameRemoteFiles(...) - working directory set to: " + currDir);
                            boolean rename = true;
                            final ChannelSftp.LsEntry currFile = remoteFileExists(sftpChannel, currDir, newName);
                            if (currFile != null) {
                                if (JOptionPane.showConfirmDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.OverwriteFile.Title.text"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                    if (currFile.getAttrs().isDir()) {
                                        sftpChannel.rmdir(currFile.getFilename());
                                    } else {
                                        sftpChannel.rm(currFile.getFilename());
                                    }
                                } else {
                                    rename = false;
                                }
                            }
                            if (rename) {
                                sftpChannel.rename(srcLe.getTitle(), newName);
                            }
                        }
                    } catch (SftpException e) {
                        throw e;
                    } finally {
                        try {
                            if (sftpChannel.isConnected()) {
                                sftpChannel.exit();
                            }
                        } catch (Throwable t) {
                            LOG.error("renameRemoteFiles(...) - failed to exit channel: " + t.getMessage(), t);
                        }
                    }
                } catch (Throwable t) {
                    LOG.error("renameRemoteFiles() - failed rename remote files: " + t.getMessage(), t);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.RenameRemoteFilesFailed.text"), t);
                }
                updateRemoteFileList(getRemoteDirPath());
            });
        } catch (Throwable t) {
            LOG.error("renameRemoteFiles() - failed to rename remote files: " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.RenameRemoteFilesFailed.text"), t);
        }
    }
    
    /**
     * Creates one directory level named dirName inside the remote directory captured at the click.
     * The refresh runs only when mkdir succeeded; otherwise the error dialog names the directory.
     */
    private void createRemoteDir() {
        final String dirName = JOptionPane.showInputDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.CreateDir.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.CreateDir.Title.text"), JOptionPane.PLAIN_MESSAGE);
        if (dirName == null || dirName.isBlank()) {
            return;
        }
        final String dstPath = getRemoteDirPath();
        try {
            getProgressBar().showBar(() -> {
                try {
                    final ChannelSftp sftpChannel = openSftpChannel(dstPath);
                    try {
                        final String currDir = sftpChannel.pwd();
                        LOG.debug("createRemoteDir() - working directory set to: " + currDir);
                        sftpChannel.mkdir(dirName);
                    } catch (SftpException e) {
                        throw e;
                    } finally {
                        try {
                            if (sftpChannel.isConnected()) {
                                sftpChannel.exit();
                            }
                        } catch (Throwable t) {
                            LOG.error("createRemoteDir() - failed to exit channel: " + t.getMessage(), t);
                        }
                    }
                    updateRemoteFileList(dstPath);
                } catch (Throwable t) {
                    LOG.error("createRemoteDir() - failed to create remote dir: " + dirName, t);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.CreateRemoteDirFailed.text", dirName), t);
                }
            });
        } catch (Throwable t) {
            LOG.error("createRemoteDir() - failed to create remote dir '" + dirName + "': " + t.getMessage(), t);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Error.CreateRemoteDirFailed.text", dirName), t);
        }
    }
    
    /**
     * The READ_WRITE bindings copy values both ways: bean to widget when bound, widget to bean on
     * edits. The flags use READ only, so the buttons follow them and never write back. The
     * config.* bindings write field edits straight into the passed ConfigMain. bind() performs the
     * first sync from this bean and config into the widgets.
     */
    private void initBinding() {
        org.jdesktop.beansbinding.BindingGroup bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${localDirPath}"), jComboBoxLocalDir, org.jdesktop.beansbinding.BeanProperty.create("selectedItem"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${uploadPossible}"), jButtonUpload, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        org.jdesktop.swingbinding.JListBinding _jListBinding = org.jdesktop.swingbinding.SwingBindings.createJListBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, localList, jListLocal);
        bindingGroup.addBinding(_jListBinding);
        _jListBinding = org.jdesktop.swingbinding.SwingBindings.createJListBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, remoteList, jListRemote);
        bindingGroup.addBinding(_jListBinding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${remoteDirPath}"), jTextFieldRemoteDir, org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, this, org.jdesktop.beansbinding.ELProperty.create("${downloadPossible}"), jButtonDownload, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${config.sftpClientHost}"), jTextFieldServer, org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${config.sftpClientPort}"), jSpinnerPort, org.jdesktop.beansbinding.BeanProperty.create("value"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${config.sftpClientUser}"), jTextFieldUser, org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${config.sftpClientPassword}"), jPasswordFieldPassword, org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${config.sftpClientProxyId}"), jComboBoxProxy, org.jdesktop.beansbinding.BeanProperty.create("selectedItem"));
        bindingGroup.addBinding(binding);
        
        bindingGroup.bind();
    }
    
    /**
     * locationToIndex returns the nearest cell even for a click below the last item. The bounds
     * check turns such clicks into -1, which callers treat as a click on no item.
     */
    private int listItemClicked(JList list, MouseEvent evt) {
        final int index = list.locationToIndex(evt.getPoint());
        return (index >= 0 && index <= list.getModel().getSize() && list.getCellBounds(index, index).contains(evt.getPoint()) ? index : -1);
    }
    
    /**
     * Stores the current local path in the preferences every time, whether or not the dialog then
     * closes. It asks only when config reports a required save. YES sets saveSettings and NO
     * discards, and both return false so the caller disposes. CANCEL, or closing the box, which
     * gives CLOSED_OPTION, returns true so the dialog stays open.
     */
    private boolean checkSettingsChanged() {
        preferences.put("localDir", getLocalDirPath());
        int res = JOptionPane.YES_OPTION;
        if (config.isSaveRequired()) {
            if ((res = JOptionPane.showConfirmDialog(this, BundleUtilComConfig.getString("SftpClientDialog.Dialog.ConfigChanged.Message.text"), BundleUtilComConfig.getString("SftpClientDialog.Dialog.ConfigChanged.Title.text"), JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.YES_OPTION) {
                this.saveSettings = true;
            }
        }
        return (res != JOptionPane.NO_OPTION && res != JOptionPane.YES_OPTION);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelTop = new javax.swing.JPanel();
        jLabelServer = new javax.swing.JLabel();
        jTextFieldUser = new javax.swing.JTextField();
        jLabelPassword = new javax.swing.JLabel();
        jSpinnerPort = new javax.swing.JSpinner();
        jLabelPort = new javax.swing.JLabel();
        jLabelUser = new javax.swing.JLabel();
        jTextFieldServer = new javax.swing.JTextField();
        jButtonConnect = new javax.swing.JButton();
        jPasswordFieldPassword = new javax.swing.JPasswordField();
        jSeparator1 = new javax.swing.JSeparator();
        jComboBoxProxy = new javax.swing.JComboBox<>();
        jLabelProxy = new javax.swing.JLabel();
        jPanelCenter = new javax.swing.JPanel();
        jPanelLocal = new javax.swing.JPanel();
        jPanelLocalTop = new javax.swing.JPanel();
        jButtonHomeButton = new javax.swing.JButton();
        jComboBoxLocalDir = new javax.swing.JComboBox<>();
        jButtonUpload = new javax.swing.JButton();
        jScrollPaneLocal = new javax.swing.JScrollPane();
        jListLocal = new javax.swing.JList<>();
        jPanelRemote = new javax.swing.JPanel();
        jPanelRemoteTop = new javax.swing.JPanel();
        jTextFieldRemoteDir = new javax.swing.JTextField();
        jButtonDownload = new javax.swing.JButton();
        jScrollPaneRemote = new javax.swing.JScrollPane();
        jListRemote = new javax.swing.JList<>();
        jPanelBottom = new javax.swing.JPanel();
        jButtonClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
        jLabelServer.setText(bundle.getString("SftpClientDialog.jLabelServer.text")); // NOI18N

        jLabelPassword.setText(bundle.getString("SftpClientDialog.jLabelPassword.text")); // NOI18N

        // The port starts at 22 with no lower limit, an upper limit of 65535 and a step of 1. The
        // "#####" pattern shows the number without grouping separators, and the model holds
        // Integer values, which startSession casts.
        jSpinnerPort.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(22), null, Integer.valueOf(65535), Integer.valueOf(1)));
        jSpinnerPort.setEditor(new javax.swing.JSpinner.NumberEditor(jSpinnerPort, "#####"));

        jLabelPort.setText(bundle.getString("SftpClientDialog.jLabelPort.text")); // NOI18N

        jLabelUser.setText(bundle.getString("SftpClientDialog.jLabelUser.text")); // NOI18N

        jButtonConnect.setText(bundle.getString("SftpClientDialog.jButtonConnect.text")); // NOI18N
        jButtonConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonConnectActionPerformed(evt);
            }
        });

        // Placeholder model only; initProxyList replaces these items in the constructor.
        jComboBoxProxy.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "<NONE>" }));

        jLabelProxy.setText(bundle.getString("SftpClientDialog.jLabelProxy.text")); // NOI18N

        javax.swing.GroupLayout jPanelTopLayout = new javax.swing.GroupLayout(jPanelTop);
        jPanelTop.setLayout(jPanelTopLayout);
        jPanelTopLayout.setHorizontalGroup(
            jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSeparator1)
            .addGroup(jPanelTopLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTextFieldServer, javax.swing.GroupLayout.PREFERRED_SIZE, 165, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelServer))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSpinnerPort, javax.swing.GroupLayout.PREFERRED_SIZE, 64, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelPort))
                .addGap(18, 18, 18)
                .addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTextFieldUser, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelUser))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPasswordFieldPassword, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelPassword))
                .addGap(18, 18, 18)
                .addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelTopLayout.createSequentialGroup()
                        .addComponent(jLabelProxy)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanelTopLayout.createSequentialGroup()
                        .addComponent(jComboBoxProxy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonConnect)))
                .addContainerGap())
        );
        jPanelTopLayout.setVerticalGroup(
            jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTopLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelServer)
                    .addComponent(jLabelPort)
                    .addComponent(jLabelUser)
                    .addComponent(jLabelPassword)
                    .addComponent(jLabelProxy))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldServer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jSpinnerPort, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextFieldUser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPasswordFieldPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxProxy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonConnect))
                .addGap(6, 6, 6)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(3, 3, 3))
        );

        // GridLayout(1, 2) gives the local and remote panes equal width in a single row.
        jPanelCenter.setLayout(new java.awt.GridLayout(1, 2));

        jPanelLocal.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 6, 0, 3));
        jPanelLocal.setLayout(new java.awt.BorderLayout());

        jButtonHomeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/home.png"))); // NOI18N
        jButtonHomeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonHomeButtonActionPerformed(evt);
            }
        });

        // Editable, so the user can type a path; the editor's action listener added in the
        // constructor lists the typed directory on Enter.
        jComboBoxLocalDir.setEditable(true);

        // The ">" button sends the local selection to the remote directory; its enabled state is
        // bound to uploadPossible.
        jButtonUpload.setText(">");
        jButtonUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUploadActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelLocalTopLayout = new javax.swing.GroupLayout(jPanelLocalTop);
        jPanelLocalTop.setLayout(jPanelLocalTopLayout);
        jPanelLocalTopLayout.setHorizontalGroup(
            jPanelLocalTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLocalTopLayout.createSequentialGroup()
                .addComponent(jButtonHomeButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxLocalDir, 0, 292, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonUpload)
                .addGap(0, 0, 0))
        );
        jPanelLocalTopLayout.setVerticalGroup(
            jPanelLocalTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelLocalTopLayout.createSequentialGroup()
                .addGroup(jPanelLocalTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonUpload, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxLocalDir, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonHomeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        jPanelLocal.add(jPanelLocalTop, java.awt.BorderLayout.NORTH);

        jListLocal.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListLocalMouseClicked(evt);
            }
        });
        jListLocal.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jListLocalKeyPressed(evt);
            }
        });
        jScrollPaneLocal.setViewportView(jListLocal);

        jPanelLocal.add(jScrollPaneLocal, java.awt.BorderLayout.CENTER);

        jPanelCenter.add(jPanelLocal);

        jPanelRemote.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 0, 6));
        jPanelRemote.setLayout(new java.awt.BorderLayout());

        jTextFieldRemoteDir.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextFieldRemoteDirKeyPressed(evt);
            }
        });

        // The "<" button fetches the remote selection into the local directory; its enabled state
        // is bound to downloadPossible.
        jButtonDownload.setText("<");
        jButtonDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDownloadActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelRemoteTopLayout = new javax.swing.GroupLayout(jPanelRemoteTop);
        jPanelRemoteTop.setLayout(jPanelRemoteTopLayout);
        jPanelRemoteTopLayout.setHorizontalGroup(
            jPanelRemoteTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRemoteTopLayout.createSequentialGroup()
                .addComponent(jButtonDownload)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextFieldRemoteDir, javax.swing.GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE))
        );
        jPanelRemoteTopLayout.setVerticalGroup(
            jPanelRemoteTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRemoteTopLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelRemoteTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonDownload, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextFieldRemoteDir, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        jPanelRemote.add(jPanelRemoteTop, java.awt.BorderLayout.NORTH);

        jListRemote.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListRemoteMouseClicked(evt);
            }
        });
        jListRemote.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jListRemoteKeyPressed(evt);
            }
        });
        jScrollPaneRemote.setViewportView(jListRemote);

        jPanelRemote.add(jScrollPaneRemote, java.awt.BorderLayout.CENTER);

        jPanelCenter.add(jPanelRemote);

        jButtonClose.setText(bundle.getString("SftpClientDialog.jButtonClose.text")); // NOI18N
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelBottomLayout = new javax.swing.GroupLayout(jPanelBottom);
        jPanelBottom.setLayout(jPanelBottomLayout);
        jPanelBottomLayout.setHorizontalGroup(
            jPanelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelBottomLayout.createSequentialGroup()
                .addContainerGap(637, Short.MAX_VALUE)
                .addComponent(jButtonClose)
                .addContainerGap())
        );
        jPanelBottomLayout.setVerticalGroup(
            jPanelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelBottomLayout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addComponent(jButtonClose)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanelTop, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanelBottom, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanelCenter, javax.swing.GroupLayout.DEFAULT_SIZE, 715, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanelTop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(3, 3, 3)
                .addComponent(jPanelCenter, javax.swing.GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelBottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * openConnection handles its own failures. The upload flag is recomputed afterwards because a
     * local selection made before connecting becomes uploadable now.
     */
    private void jButtonConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonConnectActionPerformed
        openConnection();
        updateUploadPossibleState();
    }//GEN-LAST:event_jButtonConnectActionPerformed

    /**
     * On a double-click the first click has already selected the item, so the selected index is
     * used. A file is uploaded to the current remote path when a session exists; otherwise the
     * entry becomes the new local directory. A right-click on empty space clears the selection, so
     * the menu offers only create-dir and refresh. A right-click on an item selects just that item
     * unless several are already selected, then shows the menu.
     */
    private void jListLocalMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jListLocalMouseClicked
        final int index = listItemClicked(jListLocal, evt);
        if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1) {
            final LocalListElement clickedElement = localList.get(jListLocal.getSelectedIndex());
            if (clickedElement == null || clickedElement.getFile() == null) {
                jListLocal.clearSelection();
            } else if (sftpSession != null && clickedElement.getFile().isFile()) {
                uploadFile(clickedElement.getFile(), getRemoteDirPath());
            } else {
                setLocalDir(clickedElement.getFile());
            }
        } else if (evt.getButton() == MouseEvent.BUTTON3) {
            if (index < 0) {
                jListLocal.clearSelection();
            } else if (jListLocal.getSelectedIndices() == null || jListLocal.getSelectedIndices().length > 1) {
                // keep the multi selection
            } else {
                jListLocal.setSelectedIndex(index);
            }
            // The local menu wires the transfer action to upload, and rename, delete and
            // create-dir to the local file system.
            new FileListMenu(jListLocal, true) {
                @Override
                void createDirAction() {
                    createLocalDir();
                }

                @Override
                void transferAction(int[] indices) {
                    uploadFiles(indices);
                }

                @Override
                void renameAction(int[] indices) {
                    renameLocalFiles(indices);
                }

                @Override
                void deleteAction(int[] indices) {
                    deleteLocalFiles(indices);
                }

                @Override
                void refreshAction() {
                    updateLocalFileList();
                }
            }.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }//GEN-LAST:event_jListLocalMouseClicked
    
    /**
     * The READ_WRITE text binding has already copied the typed text into remoteDirPath, so Enter
     * lists exactly what the field shows.
     */
    private void jTextFieldRemoteDirKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldRemoteDirKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            setRemoteDir(getRemoteDirPath());
        }
    }//GEN-LAST:event_jTextFieldRemoteDirKeyPressed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // The connection is closed before the save prompt, so a cancelled close leaves the dialog
        // open without a connected session until Connect is pressed again.
        closeConnection();
        if (!checkSettingsChanged()) {
            dispose();
        }
    }//GEN-LAST:event_formWindowClosing

    /**
     * The Close button follows the same path as the window's close box.
     */
    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
        closeConnection();
        if (!checkSettingsChanged()) {
            dispose();
        }
    }//GEN-LAST:event_jButtonCloseActionPerformed
    
    /**
     * A double-click on a file downloads it into the current local directory. On a directory,
     * including "..", it navigates by joining the element's dir and title. A right-click shows the
     * remote menu only after a session object exists.
     */
    private void jListRemoteMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jListRemoteMouseClicked
        final int index = listItemClicked(jListRemote, evt);
        if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1) {
            final RemoteListElement clickedElement = remoteList.get(jListRemote.getSelectedIndex());
            if (clickedElement == null) {
                jListRemote.clearSelection();
            } else if (clickedElement.isFile()) {
                downloadFile(clickedElement, getLocalDir());
            } else {
                String dir = clickedElement.getDir();
                // Adds a separator only when dir lacks a trailing slash. For example, dir
                // "/home/u" with title "docs" gives "/home/u/docs", and dir "/" with title "etc"
                // gives "/etc".
                dir = (dir.endsWith("/") || dir.equals("/") ? dir : dir + "/");
                setRemoteDir(dir + clickedElement.getTitle());
            }
        } else if (sftpSession == null) {
            // no context menu without a session
        } else if (evt.getButton() == MouseEvent.BUTTON3) {
            if (index < 0) {
                jListRemote.clearSelection();
            } else if (jListRemote.getSelectedIndices() == null || jListRemote.getSelectedIndices().length > 1) {
                // keep the multi selection
            } else {
                jListRemote.setSelectedIndex(index);
            }
            // The remote menu wires the transfer action to download, and rename, delete and
            // create-dir to the server through fresh channels.
            new FileListMenu(jListRemote, false) {
                @Override
                void createDirAction() {
                    createRemoteDir();
                }

                @Override
                void transferAction(int[] indices) {
                    downloadFiles(indices);
                }

                @Override
                void renameAction(int[] indices) {
                    renameRemoteFiles(indices);
                }

                @Override
                void deleteAction(int[] indices) {
                    deleteRemoteFiles(indices);
                }

                @Override
                void refreshAction() {
                    updateRemoteFileList(getRemoteDirPath());
                }
            }.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }//GEN-LAST:event_jListRemoteMouseClicked

    private void jButtonUploadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonUploadActionPerformed
        uploadFiles(jListLocal.getSelectedIndices());
    }//GEN-LAST:event_jButtonUploadActionPerformed

    private void jButtonDownloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDownloadActionPerformed
        downloadFiles(jListRemote.getSelectedIndices());
    }//GEN-LAST:event_jButtonDownloadActionPerformed

    /**
     * F5 in the local list re-reads the current local directory asynchronously.
     */
    private void jListLocalKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jListLocalKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_F5) {
            updateLocalFileList();
        }
    }//GEN-LAST:event_jListLocalKeyPressed

    /**
     * F5 in the remote list refreshes only over a connected session; otherwise the key is ignored
     * and no reconnect is attempted.
     */
    private void jListRemoteKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jListRemoteKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_F5) {
            if (sftpSession == null || !sftpSession.isConnected()) {
                return;
            }
            updateRemoteFileList(getRemoteDirPath());
        }
    }//GEN-LAST:event_jListRemoteKeyPressed

    /**
     * Resets the local pane to the absolute form of an empty path. Any exception from setLocalDir
     * is logged and shown to the user.
     */
    private void jButtonHomeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonHomeButtonActionPerformed
        try {
            setLocalDir(new File("").getAbsoluteFile());
        } catch (Exception e) {
            LOG.error("jButtonHomeButtonActionPerformed(...) - failed to reset local dir: " + e.getMessage(), e);
            BundleUtil.showExceptionDialog(this, e);
        }
    }//GEN-LAST:event_jButtonHomeButtonActionPerformed
    
    /**
     * One row of the local list. title is what the row displays, which is ".." for the parent
     * entry, and file is what every action works on. compareTo puts directories before files and
     * orders each group by name with String.compareTo, which is case-sensitive: "Zeta" sorts
     * before "alpha". An element with a null file sorts before one with a file.
     */
    public class LocalListElement implements Comparable<LocalListElement> {
        private final String title;
        private final File file;
        public LocalListElement(String title, File file) {
            this.title = title;
            this.file = file;
        }
        public String getTitle() {
            return title;
        }
        public File getFile() {
            return file;
        }
        @Override
        public int compareTo(LocalListElement e) {
            return compare(file, e.getFile());
        }
        /**
         * isFile() is false for missing paths, so a name that vanished between listing and sorting
         * falls into the directory group.
         */
        private int compare(File f1, File f2) {
            if (f2 == null) {
                return 1;
            } else if (f1 == null) {
                return -1;
            } else if (f1.isFile() && f2.isFile()) {
                return f1.getName().compareTo(f2.getName()); // sort ascending by name
            } else if (!f1.isFile() && !f2.isFile()) {
                return f1.getName().compareTo(f2.getName()); // sort ascending by name
            } else if (f2.isFile()) {
                return -1; // sort dirs first
            } else {
                return 1; // sort files after dirs
            }
        }
        @Override
        public String toString() {
            return title;
        }
    }
    
    /**
     * One row of the remote list. dir is the absolute working directory reported by pwd() when the
     * row was listed, and every later action changes into it before using title. A null lsEntry
     * marks the synthetic ".." row, which isDir reports as a directory. compareTo orders
     * directories first and then by file name, case-sensitively, with null entries first.
     */
    public class RemoteListElement implements Comparable<RemoteListElement> {
        private final String title;
        private final String dir;
        private final ChannelSftp.LsEntry lsEntry;
        public RemoteListElement(String title, String dir, ChannelSftp.LsEntry lsEntry) {
            this.title = title;
            this.dir = dir;
            this.lsEntry = lsEntry;
        }
        public String getTitle() {
            return title;
        }
        public String getDir() {
            return dir;
        }
        public boolean isDir() {
            return lsEntry == null || lsEntry.getAttrs().isDir();
        }
        public boolean isFile() {
            return !isDir();
        }
        public ChannelSftp.LsEntry getLsEntry() {
            return lsEntry;
        }
        @Override
        public int compareTo(RemoteListElement e) {
            return compare(lsEntry, e.lsEntry);
        }
        private int compare(ChannelSftp.LsEntry le1, ChannelSftp.LsEntry le2) {
            if (le2 == null) {
                return 1;
            } else if (le1 == null) {
                return -1;
            } else if (le1.getAttrs().isDir() && le2.getAttrs().isDir()) {
                return le1.getFilename().compareTo(le2.getFilename()); // sort ascending by name
            } else if (!le1.getAttrs().isDir() && !le2.getAttrs().isDir()) {
                return le1.getFilename().compareTo(le2.getFilename()); // sort ascending by name
            } else if (!le2.getAttrs().isDir()) {
                return -1; // sort dirs first
            } else {
                return 1; // sort files after dirs
            }
        }
        @Override
        public String toString() {
            return title;
        }
    }
    
    /**
     * One JLabel is reused to paint every cell, so each call must set text, icon, colours, font
     * and border again, or values from the previous cell would remain.
     */
    class LocalListCellRenderer extends JLabel implements ListCellRenderer<Object> {
        private final FileSystemView fileSystemView;
        public LocalListCellRenderer(FileSystemView fileSystemView) {
            this.fileSystemView = fileSystemView;
        }
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof LocalListElement) {
                final LocalListElement le = (LocalListElement) value;
                setText(le.getTitle());
                setIcon(fileSystemView.getSystemIcon(le.getFile()));
            } else {
                setText("");
            }
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            setBorder(new EmptyBorder(2, 2, 2, 2));
            return this;
        }
    }
    
    /**
     * Remote entries have no local file, so each paint creates a temp file, or for directories a
     * same-named folder in the temp directory, just to ask FileSystemView for its icon.
     * createTempFile puts its random part between the prefix and the title suffix, so the name
     * still ends with the title's extension. If creation fails, the icon comes from a File named
     * after the title.
     */
    class RemoteListCellRenderer extends JLabel implements ListCellRenderer<Object> {
        private final FileSystemView fileSystemView;
        
        public RemoteListCellRenderer(FileSystemView fileSystemView) {
            this.fileSystemView = fileSystemView;
        }
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof RemoteListElement) {
                final RemoteListElement le = (RemoteListElement) value;
                setText(le.getTitle());
                try {
                    // local temp files provide the system icons for the remote entries
                    final File tempFile = File.createTempFile("com_manager_", le.title);
                    // Marked for deletion on JVM exit; the temp file is not removed when painting
                    // ends.
                    tempFile.deleteOnExit();
                    if (le.isDir()) {
                        final File tempDir = new File(tempFile.getParentFile(), le.getTitle());
                        tempDir.mkdir();
                        tempDir.deleteOnExit();
                        setIcon(fileSystemView.getSystemIcon(tempDir));
                    } else {
                        setIcon(fileSystemView.getSystemIcon(tempFile));
                    }
                } catch (Exception e) {
                    setIcon(fileSystemView.getSystemIcon(new File(le.getTitle())));
                }
            } else {
                setText("");
            }
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            setBorder(new EmptyBorder(2, 2, 2, 2));
            return this;
        }
    }
    
    /**
     * Popup whose items depend on the selection at construction time. With nothing selected it
     * offers create-dir. With several entries it offers transfer, only when the matching flag
     * allows it, and delete. With exactly one entry it also offers rename. A separator and refresh
     * always close the menu. Item actions read the list's selected indices when they are clicked,
     * not when the menu was built.
     */
    abstract class FileListMenu extends JPopupMenu {
        FileListMenu(JList list, boolean local) {
            init(list, local);
        }
        private void init(JList list, boolean local) {
            if (list.isSelectionEmpty()) {
                final JMenuItem createDirItem = new JMenuItem(menuItemTextCreateDir);
                createDirItem.setIcon(ICON_CREATE_FOLDER);
                createDirItem.addActionListener(e -> {
                    createDirAction();
                });
                add(createDirItem);
            } else if (list.getSelectedIndices() == null || list.getSelectedIndices().length != 1) {
                // local selects uploadPossible and the upload label and icon; the remote menu uses
                // downloadPossible and the download ones instead.
                if (local ? uploadPossible : downloadPossible) {
                    final JMenuItem uploadItem = new JMenuItem(local ? menuItemTextUpload : menuItemTextDownload);
                    uploadItem.setIcon(local ? ICON_UPLOAD : ICON_DOWNLOAD);
                    uploadItem.addActionListener(e -> {
                        transferAction(list.getSelectedIndices());
                    });
                    add(uploadItem);
                }
                final JMenuItem deleteItem = new JMenuItem(menuItemTextDelete);
                deleteItem.setIcon(ICON_DELETE);
                deleteItem.addActionListener(e -> {
                    deleteAction(list.getSelectedIndices());
                });
                add(deleteItem);
            } else {
                if (local ? uploadPossible : downloadPossible) {
                    final JMenuItem uploadItem = new JMenuItem(local ? menuItemTextUpload : menuItemTextDownload);
                    uploadItem.setIcon(local ? ICON_UPLOAD : ICON_DOWNLOAD);
                    uploadItem.addActionListener(e -> {
                        transferAction(list.getSelectedIndices());
                    });
                    add(uploadItem);
                }
                final JMenuItem renameItem = new JMenuItem(menuItemTextRename);
                renameItem.setIcon(ICON_EDIT);
                renameItem.addActionListener(e -> {
                    renameAction(list.getSelectedIndices());
                });
                add(renameItem);
                final JMenuItem deleteItem = new JMenuItem(menuItemTextDelete);
                deleteItem.setIcon(ICON_DELETE);
                deleteItem.addActionListener(e -> {
                    deleteAction(list.getSelectedIndices());
                });
                add(deleteItem);
            }
            addSeparator();
            final JMenuItem refreshItem = new JMenuItem(menuItemTextRefresh);
            refreshItem.setIcon(ICON_REFRESH);
            refreshItem.addActionListener(e -> {
                refreshAction();
            });
            add(refreshItem);
        }
        abstract void createDirAction();
        abstract void transferAction(int[] indices);
        abstract void renameAction(int[] indices);
        abstract void deleteAction(int[] indices);
        abstract void refreshAction();
    }
    
    /**
     * JSch calls init once, count for every transferred chunk, and end when done, and a new
     * monitor is made for each file, so transferred always starts at 0. max is the local file size
     * when one was given (upload), otherwise the size JSch passes to init. With max below 1 the
     * bar stays indeterminate. For example, max 10485760 with 2621440 transferred shows 25% and
     * "2.5/10.0MB".
     */
    static class TransferProgressMonitor implements SftpProgressMonitor {
        final ProgressBarCircle progressBar;
        long max = 0;
        long transferred = 0;
        long fileSize = 0;
        public TransferProgressMonitor(ProgressBarCircle progressBar) {
            this.progressBar = progressBar;
        }
        public TransferProgressMonitor(ProgressBarCircle progressBar, long fileSize) {
            this.progressBar = progressBar;
            this.fileSize = fileSize;
        }
        @Override
        public void init(int op, String src, String dest, long max) {
            this.max = (fileSize > 0 ? fileSize : max);
            updateProgress(0);
        }
        @Override
        public boolean count(long count) {
            // Returning true lets JSch go on; false from count would ask JSch to cancel the
            // transfer.
            this.transferred = this.transferred + count;
            updateProgress(calculateProgress());
            return true;
        }
        @Override
        public void end() {
            updateProgress(100);
        }
        private void updateProgress(int percent) {
            if (progressBar == null) {
                return;
            }
            if (max < 1) {
                progressBar.setIndeterminate(true);
                return;
            }
            // 0 shows the first text and switches the bar to determinate mode. 100, sent by end()
            // or reached by count, switches it back to indeterminate while the finishing work
            // runs. Every other value just updates the percentage and text.
            switch (percent) {
                case 0:
                    progressBar.setProgress(percent, getTransferInMbString());
                    progressBar.setIndeterminate(false);
                    break;
                case 100:
                    progressBar.setIndeterminate(true);
                    break;
                default:
                    progressBar.setProgress(percent, getTransferInMbString());
                    break;
            }
        }
        private String getTransferInMbString() {
            // Both sizes are shown in MiB with one decimal place, for example 1572864 of 3145728
            // bytes as "1.5/3.0MB".
            return String.format("%.1f/%.1fMB", transferred / 1024f / 1024f, max / 1024f / 1024);
        }
        private int calculateProgress() {
            // The float product comes first so that integer division does not round small ratios
            // down to 0, and the cast then truncates, so 99.9 becomes 99. A max of 0 yields
            // Infinity or NaN instead of an exception, and updateProgress discards that value
            // because max is below 1.
            return (int) (100f * transferred / max);
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonConnect;
    private javax.swing.JButton jButtonDownload;
    private javax.swing.JButton jButtonHomeButton;
    private javax.swing.JButton jButtonUpload;
    /**
     * Holds strings only: the file-system roots, the restored directory and the path typed or
     * selected by the user.
     */
    private javax.swing.JComboBox<String> jComboBoxLocalDir;
    private javax.swing.JComboBox<String> jComboBoxProxy;
    private javax.swing.JLabel jLabelPassword;
    private javax.swing.JLabel jLabelPort;
    private javax.swing.JLabel jLabelProxy;
    private javax.swing.JLabel jLabelServer;
    private javax.swing.JLabel jLabelUser;
    /**
     * The JListBindings fill both lists from localList and remoteList, so a row's index in either
     * JList is its index in the bound list.
     */
    private javax.swing.JList<String> jListLocal;
    private javax.swing.JList<String> jListRemote;
    private javax.swing.JPanel jPanelBottom;
    private javax.swing.JPanel jPanelCenter;
    private javax.swing.JPanel jPanelLocal;
    private javax.swing.JPanel jPanelLocalTop;
    private javax.swing.JPanel jPanelRemote;
    private javax.swing.JPanel jPanelRemoteTop;
    private javax.swing.JPanel jPanelTop;
    private javax.swing.JPasswordField jPasswordFieldPassword;
    private javax.swing.JScrollPane jScrollPaneLocal;
    private javax.swing.JScrollPane jScrollPaneRemote;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSpinner jSpinnerPort;
    private javax.swing.JTextField jTextFieldRemoteDir;
    private javax.swing.JTextField jTextFieldServer;
    private javax.swing.JTextField jTextFieldUser;
    // End of variables declaration//GEN-END:variables
}

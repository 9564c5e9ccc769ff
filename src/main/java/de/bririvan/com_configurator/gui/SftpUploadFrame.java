/*
 * A Swing window that uploads one local file to an SFTP server whose host, port, user and password
 * come from the main configuration, optionally through a proxy chosen from the configured proxy
 * list. The constructor loads the main settings and proxy ids and binds the customer, file and
 * proxy widgets to bean properties. Those properties fire change events, and the upload button's
 * enabled state follows the derived uploadPossible flag. Opening the window first demands admin
 * rights. An upload runs inside the progress bar: it opens a JSch session and an SFTP channel,
 * writes the file under a customer- and time-prefixed name, then closes the channel and the
 * session.
 */
package de.bririvan.com_configurator.gui;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.ConfiguratorMainOperationLogger;
import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.proxy.ProxyAuthenticator;
import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.config.PropertyLoader;
import de.bririvan.smartutils.core.log.LoggerClassHolder;
import de.bririvan.smartutils.gui.FileChooserDialogBuilder;
import de.bririvan.smartutils.gui.progressbar.ProgressBarCircle;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.observablecollections.ObservableCollections;

/**
 * Holds the bean properties customer, filePath, proxyId and uploadPossible; every setter fires a
 * property change so the bindings built in initBinding keep the widgets in step.
 */
public class SftpUploadFrame extends javax.swing.JFrame {

    /**
     * Assigned in the static block only after the logger prefix is set, so the logger is named
     * "gui.SftpUploadFrame".
     */
    private static final Logger LOG;

    static {
        LoggerClassHolder.LOGGER_PREFIX = "gui.";
        PropertyLoader.loadExternSettings();
        LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + SftpUploadFrame.class.getSimpleName());
    }

    /**
     * Observable wrapper around the manager's proxy list; loadConfigs appends each proxy whose
     * configuration loaded without error.
     */
    private final List<ConfigProxy> proxyListView = ObservableCollections.observableList(ConfigModuleManager.getInstance().getProxyList());

    /**
     * Filled by loadConfigs; supplies the SFTP connection data and the start directory for the
     * file chooser.
     */
    private final ConfigMain config = new ConfigMain();
    private String customer;
    private String filePath;
    private String proxyId;
    /**
     * Derived value, written only by updateUploadPossible; it drives the upload button's enabled
     * state through a read-only binding.
     */
    private boolean uploadPossible = false;
    /**
     * Created lazily by getProgressBar and shared by the upload handler and the transfer progress
     * monitor.
     */
    private ProgressBarCircle progressBar;
    /**
     * Reused by startSession while still connected; uploadFile disconnects it after every upload,
     * so each upload connects anew.
     */
    private Session sftpSession;

    /**
     * Creates new form SftpUploadFrame
     */
    public SftpUploadFrame() {
        ConfiguratorMainOperationLogger.getInstance().logStart();

        // Several icon sizes let the platform pick the one that best fits each place it shows the
        // window icon.
        List<Image> imageList = new ArrayList<>();
        imageList.add(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/server_upload_16.png")).getImage());
        imageList.add(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/server_upload_32.png")).getImage());
        imageList.add(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/server_upload_48.png")).getImage());
        imageList.add(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/server_upload_64.png")).getImage());
        imageList.add(new javax.swing.ImageIcon(getClass().getResource("/de/bririvan/com_configurator/res/server_upload_128.png")).getImage());
        setIconImages(imageList);

        // initComponents must run first because initBinding and loadConfigs both use the widgets
        // it creates.
        initComponents();
        initBinding();

        loadConfigs();

        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);

        // Routes Java networking credential requests to ProxyAuthenticator. The empty property
        // clears the JDK list of schemes that are disabled for HTTPS proxy tunnelling, so Basic
        // authentication is allowed there.
        Authenticator.setDefault(new ProxyAuthenticator());
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    }

    /**
     * Fills config from the main properties, then rebuilds the proxy combo box as "<NONE>"
     * followed by every id in the semicolon-separated "com.proxies" value. For example,
     * "office;vpn" gives the items <NONE>, office, vpn. A proxy whose configuration fails to load
     * is reported and skipped, and the rest are still added.
     */
    private void loadConfigs() {
        Properties mainProperties = new Properties();
        try {
            COMConfigManager.getMainConfig(mainProperties);
        } catch (IOException ex) {

        }
        try {
            // A failure here is reported in a dialog, but the method goes on and still builds the
            // proxy list from mainProperties.
            config.loadFromProperties(mainProperties);
        } catch (Exception ex) {
            LOG.error("loadConfigs() - failed to load main configs: " + ex.getMessage(), ex);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpUploadFrame.Error.LoadConfigFailed.text"), ex);
        }

        // Drops the placeholder items that initComponents put into the combo box model.
        jComboBoxProxy.removeAllItems();
        // The sentinel that getProxy treats as "no proxy"; it is always the first item.
        jComboBoxProxy.addItem("<NONE>");

        String proxyListString = mainProperties.getProperty("com.proxies");

        if (proxyListString != null && !proxyListString.isEmpty()) {
            String[] proxyList = proxyListString.split(";");
            for (String proxyID : proxyList) {
                try {
                    Properties p = new Properties();
                    // The returned modification time becomes the ProxyConfig constructor argument;
                    // the properties object p is filled by the same call.
                    long modTime = COMConfigManager.getProxyConfig(proxyID, p);
                    ProxyConfig proxyConfig = new ProxyConfig(modTime);
                    proxyConfig.loadFromProperties(p);

                    ConfigProxy proxy = new ConfigProxy(proxyID, proxyConfig);

                    proxyListView.add(proxy);
                    jComboBoxProxy.addItem(proxy.getProxyId());
                } catch (Throwable th) {
                    LOG.error("loadConfigs() - failed to load proxy configs: " + th.getMessage(), th);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpUploadFrame.Error.LoadProxyConfigFailed.text"), th);
                }
            }
        }
    }

    public String getCustomer() {
        return customer;
    }

    /**
     * Besides notifying the bound text field, a customer change recomputes uploadPossible.
     */
    public void setCustomer(String customer) {
        String oldCustomer = this.customer;
        this.customer = customer;
        firePropertyChange("customer", oldCustomer, customer);

        updateUploadPossible();
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * A file path change also recomputes uploadPossible; passing "" (as after a successful upload)
     * disables the button again.
     */
    public void setFilePath(String filePath) {
        String oldFilePath = this.filePath;
        this.filePath = filePath;
        firePropertyChange("filePath", oldFilePath, filePath);

        updateUploadPossible();
    }

    public String getProxyId() {
        return proxyId;
    }

    /**
     * The proxy choice has no effect on uploadPossible; it is read only when a session is started.
     */
    public void setProxyId(String proxyId) {
        String oldProxyId = this.proxyId;
        this.proxyId = proxyId;
        firePropertyChange("proxyId", oldProxyId, proxyId);
    }

    public boolean isUploadPossible() {
        return uploadPossible;
    }

    /**
     * Arguments are evaluated left to right, so the first one is still the old flag before the
     * assignment stores the new one. The flag is true only when both customer and filePath are
     * non-blank: customer "Acme" with filePath "" gives false. An unchanged value fires no event.
     */
    public void updateUploadPossible() {
        firePropertyChange("uploadPossible", uploadPossible, uploadPossible = customer != null && !customer.isBlank() && filePath != null && !filePath.isBlank());
    }

    /**
     * customer, filePath and proxyId bind two-way to their widgets, so edits in the window go
     * through the setters above. uploadPossible binds one-way onto the upload button's enabled
     * property.
     */
    private void initBinding() {
        org.jdesktop.beansbinding.BindingGroup bindingGroup = new org.jdesktop.beansbinding.BindingGroup();
        org.jdesktop.beansbinding.Binding binding;

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE,
                                                                       this, org.jdesktop.beansbinding.ELProperty.create("${customer}"),
                                                                       jTextFieldCustomer,
                                                                       org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE,
                                                                       this, org.jdesktop.beansbinding.ELProperty.create("${filePath}"),
                                                                       jTextFieldFile,
                                                                       org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ,
                                                                       this, org.jdesktop.beansbinding.ELProperty.create("${uploadPossible}"),
                                                                       jButtonUpload,
                                                                       org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);

        // Selecting a combo entry stores its string in proxyId, including the "<NONE>" sentinel.
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE,
                                                                       this, org.jdesktop.beansbinding.ELProperty.create("${proxyId}"),
                                                                       jComboBoxProxy,
                                                                       org.jdesktop.beansbinding.BeanProperty.create("selectedItem"));
        bindingGroup.addBinding(binding);

        // Activates all four bindings at once; the group is not kept in a field, so the bindings
        // stay for the frame's lifetime.
        bindingGroup.bind();
    }

    /**
     * Creates the progress bar once with this frame as owner and returns the same instance on
     * later calls.
     */
    private ProgressBarCircle getProgressBar() {
        if (progressBar == null) {
            progressBar = ProgressBarCircle.createInstance(this, false, true, ProgressBarCircle.STYLE_04_M.setVerticalTextAlignCentered(false));
        }
        return progressBar;
    }

    /**
     * Removes every character matched by \W (anything but ASCII letters, digits and underscore)
     * and keeps at most the first 10 characters. For example, "Example Customer GmbH" becomes
     * "ExampleCustomerGmbH" and then "ExampleCus". A blank customer yields null; an input such as
     * "***" yields "", which the upload handler rejects.
     */
    private String getNormalizedCustomer() {
        if (customer != null && !customer.isBlank()) {
            String customerNormalized = customer.replaceAll("\\W", "");
            return customerNormalized.length() > 10 ? customerNormalized.substring(0, 10) : customerNormalized;
        } else {
            return null;
        }
    }

    /**
     * Returns null, meaning a direct connection, when no proxy or "<NONE>" is selected, when the
     * type is DIRECT or NONE, or when the type is unrecognised. Otherwise it reloads that proxy's
     * configuration from COMConfigManager rather than from proxyListView, checks the host and
     * port, and builds the matching JSch proxy. It throws IOException when the configuration
     * cannot be read and IllegalArgumentException for a missing host or an out-of-range port.
     */
    private Proxy getProxy() throws IOException {
        LOG.trace("getProxy()");

        String proxyId = getProxyId();
        if (proxyId == null || proxyId.isEmpty() || proxyId.equals("<NONE>")) {
            return null;
        } else {
            Properties p = new Properties();
            long modTime;
            try {
                // Rethrown after logging so startSession aborts instead of connecting without the
                // proxy the user selected.
                modTime = COMConfigManager.getProxyConfig(proxyId, p);
            } catch (IOException ex) {
                LOG.error("getProxy() - could not load proxy!", ex);
                throw ex;
            }
            ProxyConfig cfg = new ProxyConfig(modTime);
            cfg.loadFromProperties(p);

            String proxyString = cfg.getProxy_type();

            // The type comparison ignores case, so "direct" and "None" also mean no proxy.
            if (proxyString.equalsIgnoreCase("DIRECT") || proxyString.equalsIgnoreCase("NONE")) {
                LOG.trace("getProxy() - using direct connection");
                return null;
            } else {
                String proxyHost = cfg.getProxy_host();
                int proxyPort = cfg.getProxy_port();
                String proxyUsername = cfg.getProxy_user();
                String proxyPassword = cfg.getProxy_password();

                if (cfg.getProxy_host() == null || cfg.getProxy_host().isEmpty()) {
                    LOG.error("getProxy() - proxy host is not defined!");
                    throw new IllegalArgumentException("failed to use proxy, the proxy host is not defined!");
                }
                // Valid ports are 1 to 65535; for example, 0 or 70000 stop the upload with an
                // error.
                if (proxyPort <= 0 || proxyPort > 65535) {
                    LOG.error("getProxy() - Error while parsing proxy port: " + proxyPort);
                    throw new IllegalArgumentException("failed to use proxy, the proxy port '" + proxyPort + "' is not valid!");
                }

                if (proxyString.equalsIgnoreCase("HTTP")) {
                    LOG.trace("getProxy() - using HTTP proxy");
                    ProxyHTTP proxy = new ProxyHTTP(proxyHost, proxyPort);
                    // Credentials are attached only when a user name is set; the password is
                    // passed as stored, even if it is null.
                    if (proxyUsername != null && !proxyUsername.isEmpty()) {
                        proxy.setUserPasswd(proxyUsername, proxyPassword);
                    }
                    return proxy;
                } else if (proxyString.equalsIgnoreCase("SOCKS4") || proxyString.equalsIgnoreCase("SOCKS4A")) {
                    LOG.trace("getProxy() - using SOCKS4/A proxy");
                    ProxySOCKS4 proxy = new ProxySOCKS4(proxyHost, proxyPort);
                    if (proxyUsername != null && !proxyUsername.isEmpty()) {
                        proxy.setUserPasswd(proxyUsername, proxyPassword);
                    }
                    return proxy;
                } else if (proxyString.equalsIgnoreCase("SOCKS5")) {
                    LOG.trace("getProxy() - using SOCKS5 proxy");
                    ProxySOCKS5 proxy = new ProxySOCKS5(proxyHost, proxyPort);
                    if (proxyUsername != null && !proxyUsername.isEmpty()) {
                        proxy.setUserPasswd(proxyUsername, proxyPassword);
                    }
                    return proxy;
                } else {
                    // An unknown type falls back to a direct connection with a warning rather than
                    // failing the upload.
                    LOG.warn("getProxy() - no valid proxy found for \"" + proxyString + "\"! No proxy is used!");
                    return null;
                }
            }
        }
    }

    /**
     * Reuses the current session when it is still connected. Otherwise it builds a new one from
     * the config's user, host, port and password, resolves the proxy, and connects. The proxy is
     * set before connect because connect opens the socket, and a proxy failure throws before any
     * network contact.
     */
    private void startSession() throws JSchException, IOException {
        if (sftpSession == null || !sftpSession.isConnected()) {
            LOG.debug("startSession()");
            JSch jsch = new JSch();

            sftpSession = jsch.getSession(config.getSftpClientUser(), config.getSftpClientHost(), config.getSftpClientPort());
            sftpSession.setPassword(config.getSftpClientPassword());
            sftpSession.setConfig("StrictHostKeyChecking", "no");

            Proxy proxy = getProxy();

            if (proxy != null) {
                sftpSession.setProxy(proxy);
            }
            // JSch timeouts are in milliseconds, so this allows 30 seconds for the connection and
            // handshake.
            sftpSession.connect(30000);
        }
    }

    /**
     * Makes sure a session exists, opens an SFTP channel on it, connects with a 30-second timeout
     * and changes into path when one is given. With null or "", the channel stays in the directory
     * the server starts it in. If the cd fails, the channel is exited before the SftpException is
     * rethrown.
     */
    private ChannelSftp openSftpChannel(String path) throws SftpException, JSchException, IOException {
        LOG.debug("openSftpChannel(" + path + ")");

        startSession();

        ChannelSftp sftpChannel = (ChannelSftp) sftpSession.openChannel("sftp");
        try {
            sftpChannel.connect(30000);

            if (path != null && !path.isEmpty()) {
                LOG.debug("openSftpChannel(...) - cd: " + path);
                sftpChannel.cd(path);
            }
            return sftpChannel;
        } catch (SftpException ex) {
            closeSftpChannel(sftpChannel);
            throw ex;
        }
    }

    /**
     * Accepts null and already closed channels and logs instead of throwing, so it can run in
     * finally blocks without hiding the original exception.
     */
    private void closeSftpChannel(ChannelSftp sftpChannel) {
        try {
            if (sftpChannel != null && sftpChannel.isConnected()) {
                sftpChannel.exit();
            }
        } catch (Throwable ex) {
            LOG.error("closeSftpChannel(...) - failed to exit channel: " + ex.getMessage(), ex);
        }
    }

    /**
     * After disconnect the field keeps the old session, but isConnected is then false, so the next
     * startSession builds a fresh one.
     */
    private void stopSession() {
        if (sftpSession != null && sftpSession.isConnected()) {
            sftpSession.disconnect();
        }
    }

    /**
     * Wraps stopSession so any error during disconnect is only logged; uploadFile calls it from a
     * finally block.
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
     * Uses a blank targetName to fall back to the source file's own name. The file is streamed
     * into the channel's current remote directory, and the channel and session are always closed
     * afterwards, whether the put succeeded or threw.
     */
    private void uploadFile(File srcFile, String targetName) throws IOException, SftpException, JSchException {

        ChannelSftp sftpChannel = openSftpChannel("");
        try {
            String fileName = (targetName != null && !targetName.isBlank()) ? targetName : srcFile.getName();
            try ( InputStream fis = new FileInputStream(srcFile)) {
                // The monitor gets the progress bar and the file's byte length as the expected
                // total for the transfer.
                sftpChannel.put(fis, fileName, new SftpClientDialog.TransferProgressMonitor(getProgressBar(), srcFile.length()));
            }
        } finally {
            // The channel is closed before the session it belongs to is disconnected.
            closeSftpChannel(sftpChannel);
            closeConnection();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelCenter = new javax.swing.JPanel();
        jLabelCustomer = new javax.swing.JLabel();
        jTextFieldCustomer = new javax.swing.JTextField();
        jLabelFile = new javax.swing.JLabel();
        jTextFieldFile = new javax.swing.JTextField();
        jButtonChooseFile = new javax.swing.JButton();
        jButtonUpload = new javax.swing.JButton();
        jLabelProxy = new javax.swing.JLabel();
        jComboBoxProxy = new javax.swing.JComboBox<>();
        jPanelBottom = new javax.swing.JPanel();
        bottomSeparator = new javax.swing.JSeparator();
        jButtonClose = new javax.swing.JButton();
        copyrightLabel = new de.bririvan.smartutils.gui.CopyrightLabel();

        // Closing through the title bar is handled only by formWindowClosing, which ends the
        // process.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("de/bririvan/com_configurator/res/ConfigBundle"); // NOI18N
        setTitle(bundle.getString("SftpUploadFrame.Title.text")); // NOI18N
        // Fixed size; pack() at the end of this method sizes the window to the preferred layout.
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }

            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jLabelCustomer.setText(bundle.getString("SftpUploadFrame.jLabelCustomer.text")); // NOI18N

        jLabelFile.setText(bundle.getString("SftpUploadFrame.jLabelFile.text")); // NOI18N

        jButtonChooseFile.setText("..."); // NOI18N
        jButtonChooseFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChooseFileActionPerformed(evt);
            }
        });

        jButtonUpload.setText(bundle.getString("SftpUploadFrame.jButtonUpload.text")); // NOI18N
        jButtonUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUploadActionPerformed(evt);
            }
        });

        jLabelProxy.setText(bundle.getString("SftpUploadFrame.jLabelProxy.text")); // NOI18N

        // These placeholder items are replaced by loadConfigs right after construction.
        jComboBoxProxy.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        javax.swing.GroupLayout jPanelCenterLayout = new javax.swing.GroupLayout(jPanelCenter);
        jPanelCenter.setLayout(jPanelCenterLayout);
        jPanelCenterLayout.setHorizontalGroup(
            jPanelCenterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelCenterLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelCenterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTextFieldCustomer)
                    .addGroup(jPanelCenterLayout.createSequentialGroup()
                        .addComponent(jTextFieldFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonChooseFile))
                    .addGroup(jPanelCenterLayout.createSequentialGroup()
                        .addGroup(jPanelCenterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelProxy)
                            .addComponent(jLabelCustomer)
                            .addComponent(jLabelFile))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanelCenterLayout.createSequentialGroup()
                        .addComponent(jComboBoxProxy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 132, Short.MAX_VALUE)
                        .addComponent(jButtonUpload)))
                .addContainerGap())
        );
        jPanelCenterLayout.setVerticalGroup(
            jPanelCenterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelCenterLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelCustomer)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextFieldCustomer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabelFile)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelCenterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonChooseFile))
                .addGap(18, 18, 18)
                .addComponent(jLabelProxy)
                .addGap(6, 6, 6)
                .addGroup(jPanelCenterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxProxy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonUpload))
                .addContainerGap())
        );

        getContentPane().add(jPanelCenter, java.awt.BorderLayout.CENTER);

        jButtonClose.setText("close"); // NOI18N
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelBottomLayout = new javax.swing.GroupLayout(jPanelBottom);
        jPanelBottom.setLayout(jPanelBottomLayout);
        jPanelBottomLayout.setHorizontalGroup(
            jPanelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(bottomSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelBottomLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(copyrightLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonClose)
                .addContainerGap())
        );
        jPanelBottomLayout.setVerticalGroup(
            jPanelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelBottomLayout.createSequentialGroup()
                .addComponent(bottomSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 4, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanelBottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonClose)
                    .addComponent(copyrightLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        getContentPane().add(jPanelBottom, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Closing the window terminates the whole JVM, not just this frame.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        System.exit(0);
    }//GEN-LAST:event_formWindowClosing

    /**
     * Validates input on the calling thread, then runs the upload inside the progress bar's
     * showBar callback. The remote name is the normalized customer, the current time in
     * milliseconds and the original file name joined by underscores. For example, customer "Acme
     * Corp" and file data.zip give "AcmeCorp_<millis>_data.zip". Validation errors go to the outer
     * catch and are shown as an upload failure.
     */
    private void jButtonUploadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonUploadActionPerformed
        try {
            String customerNormalized = getNormalizedCustomer();
            String filePath = getFilePath();

            // The normalized value can be blank even when the typed customer is not, for example
            // when it holds only symbols.
            if (customerNormalized == null || customerNormalized.isBlank()) {
                throw new IllegalArgumentException(BundleUtilComConfig.getString("SftpUploadFrame.Error.WrongCustomerParameter.text"));
            }
            if (filePath == null || filePath.isBlank()) {
                throw new IllegalArgumentException(BundleUtilComConfig.getString("SftpUploadFrame.Error.WrongFileParameter.text"));
            }
            File file = new File(filePath);
            // Existence is checked before the progress bar opens; the file itself is read only
            // inside the callback.
            if (!file.exists()) {
                throw new IOException(BundleUtilComConfig.getString("SftpUploadFrame.Error.SelectedFileNotFound.text"));
            }
            getProgressBar().showBar(() -> {
                File tempZipFile = null;
                try {
                    uploadFile(file, customerNormalized + "_" + System.currentTimeMillis() + "_" + file.getName());

                    JOptionPane.showMessageDialog(this, BundleUtilComConfig.getString("SftpUploadFrame.Dialog.UploadSuccessfull.Message.text"), BundleUtilComConfig.getString("SftpUploadFrame.Dialog.UploadSuccessfull.Title.text"), JOptionPane.PLAIN_MESSAGE);
                    // Clearing the path through its setter empties the text field by binding and
                    // disables the upload button again.
                    setFilePath("");
                } catch (Throwable th) {
                    LOG.error("loadConfigs() - failed upload file: " + th.getMessage(), th);
                    BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpUploadFrame.Error.UploadFailed.text"), th);
                } finally {
                    if (tempZipFile != null && tempZipFile.exists() && !tempZipFile.delete()) {
                        BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpUploadFrame.Error.DeleteTempZipFailed.text", tempZipFile));
                    }
                }
            });
        } catch (Throwable th) {
            LOG.error("loadConfigs() - failed upload file: " + th.getMessage(), th);
            BundleUtil.showExceptionDialog(this, BundleUtilComConfig.getString("SftpUploadFrame.Error.UploadFailed.text"), th);
        }
    }//GEN-LAST:event_jButtonUploadActionPerformed

    /**
     * The chooser starts at the current path or, when none is set yet, at the hvs32 root path from
     * config, and filters for zip and 7z in either letter case. A non-null result goes through
     * setFilePath so the text field and the button state update; a null result leaves the path
     * unchanged.
     */
    private void jButtonChooseFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonChooseFileActionPerformed
        try {
            String currentFile = getFilePath();
            String selectedFile = FileChooserDialogBuilder.showFileChooserDialog(this,
                                                                                 BundleUtilComConfig.getString("SftpUploadFrame.Dialog.ChooseFile.Title.text"),
                                                                                 BundleUtilComConfig.getString("SftpUploadFrame.Dialog.ChooseFile.ApproveButton.text"),
                                                                                 0,
                                                                                 new File(currentFile == null ? config.getHvs32Rootpath() : currentFile),
                                                                                 new javax.swing.filechooser.FileNameExtensionFilter(BundleUtilComConfig.getString("SftpUploadFrame.Dialog.ChooseFile.ExtensionFilter.text"), "zip", "7z", "ZIP", "7Z"),
                                                                                 true);
            if (selectedFile != null) {
                setFilePath(selectedFile);
            }
        } catch (Throwable th) {
            LOG.error("jButtonChooseFileActionPerformed() - failed selet file for upload: " + th.getMessage(), th);
            BundleUtil.showExceptionDialog(this, th);
        }

    }//GEN-LAST:event_jButtonChooseFileActionPerformed

    /**
     * Disposes the frame and then ends the process.
     */
    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
        dispose();
        System.exit(0);
    }//GEN-LAST:event_jButtonCloseActionPerformed

    /**
     * Asks for admin rights as soon as the window is shown. Without them the frame is disposed and
     * the JVM exits, so the warning dialog below appears only to users who hold admin rights.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        AdminManager.getInstance().requestAdminRights(this);

        if (!AdminManager.getInstance().isAdminRights()) {
            dispose();
            System.exit(0);
        }
        JOptionPane.showMessageDialog(this, BundleUtilComConfig.getString("SftpUploadFrame.Dialog.WelcomWarning.Message.text"), BundleUtilComConfig.getString("SftpUploadFrame.Dialog.WelcomWarning.Title.text"), JOptionPane.WARNING_MESSAGE);
    }//GEN-LAST:event_formWindowOpened

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            // Language settings load before any dialog or frame text is read from the bundles.
            PropertyLoader.loadLanguageSettings();
        } catch (Exception ex) {

        }

        try {
            // The look and feel must be set before the frame is built so its components pick it
            // up.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // look and feel could not be set, keep the default
        }

        // The frame is created and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(() -> {
            new SftpUploadFrame().setVisible(true);
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JSeparator bottomSeparator;
    private de.bririvan.smartutils.gui.CopyrightLabel copyrightLabel;
    private javax.swing.JButton jButtonChooseFile;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonUpload;
    /**
     * Holds "<NONE>" followed by the proxy ids as plain strings; its selected item is bound to
     * proxyId.
     */
    private javax.swing.JComboBox<String> jComboBoxProxy;
    private javax.swing.JLabel jLabelCustomer;
    private javax.swing.JLabel jLabelFile;
    private javax.swing.JLabel jLabelProxy;
    private javax.swing.JPanel jPanelBottom;
    private javax.swing.JPanel jPanelCenter;
    private javax.swing.JTextField jTextFieldCustomer;
    private javax.swing.JTextField jTextFieldFile;
    // End of variables declaration//GEN-END:variables
}

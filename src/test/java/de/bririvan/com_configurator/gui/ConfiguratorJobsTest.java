/*
 * Drives the configurator end to end through its real entry point. Each test writes configuration
 * files into a fresh working directory, starts ConfigMainFrame.main, then presses buttons and
 * answers dialogs from the test thread, with every Swing access going through the support helpers
 * edt, onEdt and later. Actions that open modal dialogs come back as futures, so the test can
 * answer the dialogs and then await the action. Local GreenMail, Apache FtpServer and JDK
 * HttpServer instances serve as the remote ends that the configurator's test buttons talk to.
 * Results are checked in the tables, the singleton managers and the files written on save, and
 * jobs that end the JVM run in a child process.
 */
package de.bririvan.com_configurator.gui;

import static de.bririvan.com_configurator.gui.GuiTestSupport.*;
import static de.bririvan.com_manager.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.smartutils.crypt.Crypter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The configurator's jobs, each started as its users start it (ConfigMainFrame.main) under a
 * display and driven through the window's and the dialogs' own buttons.
 */
public class ConfiguratorJobsTest {

    /**
     * Set only by startMail and stopped in tearDown; JUnit's new instance per test starts it null,
     * so tests without a mail server skip the stop.
     */
    private GreenMail mail;

    @BeforeEach
    void setUp() {
        // Every test starts from workDir's files, and tests add their own with props and write
        // before calling start.
        workDir();
    }

    /** An empty working directory with the HVS32 root (Lizenz.ini) and the test database's settings. */
    static void workDir() {
        resetWorkDir();
        // The licence file turns two carriers on and one off, which decides the carrier types the
        // module name dialog offers in the modules test.
        write("hvs32/Lizenz.ini", "[Lizenz]\nAccount=4711\nDPD=ON~2031-12-31\nGLS=ON~2031-12-31\nUPS=OFF\n");
        // Without extra pairs mainFile writes only the root path; tests that need modules, servers
        // or proxies call it again with their lists.
        mainFile();
        hvs32DatabaseConfig();
    }

    @AfterEach
    void tearDown() {
        // Windows left open by the test are disposed, so the next start cannot find a frame of
        // this test still showing.
        disposeAll();
        if (mail != null) {
            mail.stop();
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Starts the configurator with its own main and waits for its window. */
    static ConfigMainFrame start(String... args) {
        // The manager singletons and the admin flag live on in this JVM across tests, so their
        // lists are emptied and admin rights revoked before main runs; otherwise a table could
        // show the previous test's rows.
        disposeAll();
        ConfigModuleManager m = ConfigModuleManager.getInstance();
        m.getModuleList().clear();
        m.getServerList().clear();
        m.getProxyList().clear();
        AdminManager.getInstance().setAdminRights(false);
        ConfigMainFrame.main(args);
        // main returns before the window necessarily shows, so the test polls until frame() finds
        // it, then fetches it on the event thread.
        until(() -> frame() != null, "configurator shown");
        return edt(ConfiguratorJobsTest::frame);
    }

    private static ConfigMainFrame frame() {
        // Returns the first showing ConfigMainFrame among all frames of the JVM; frames disposed
        // after earlier starts are not showing and are skipped.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ConfigMainFrame c && c.isShowing()) {
                return c;
            }
        }
        return null;
    }

    /** The table's rows, one line each, cells but the modification time joined by "|". */
    static String rows(ConfigMainFrame f, String table) {
        // Reads the table on the event thread. Example: a row 00012, FTP (U), DPD, 2, dpd upload
        // plus a Modified cell becomes "00012|FTP (U)|DPD|2|dpd upload\n", and null cells print as
        // "null". The separator depends on the column index, so Modified must not be column 0.
        JTable t = field(f, table);
        return edt(() -> {
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) {
                    if (!t.getColumnName(c).equals("Modified")) {
                        sb.append(c == 0 ? "" : "|").append(t.getValueAt(r, c));
                    }
                }
                sb.append('\n');
            }
            return sb.toString();
        });
    }

    static void select(ConfigMainFrame f, String table, int row) {
        JTable t = field(f, table);
        // Replaces any previous selection with that single row; a row outside the table throws.
        onEdt(() -> t.setRowSelectionInterval(row, row));
    }

    /** Double-clicks a row, as the user opens it for editing. */
    static java.util.concurrent.CompletableFuture<Void> doubleClick(ConfigMainFrame f, String table, int row) {
        // The click goes through later, so the test thread is not blocked by the modal dialog the
        // double-click opens; the returned future is awaited after that dialog is answered. The
        // event lands 2 px inside the row's first cell with a click count of 2.
        JTable t = field(f, table);
        select(f, table, row);
        Rectangle r = edt(() -> t.getCellRect(row, 0, true));
        return later(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1)));
    }

    /** Clicks the button as the user does, with Shift held (the event carries the modifier). */
    static void shiftClick(AbstractButton b) {
        // Unlike doubleClick, the press and the release are posted to the system event queue and
        // are handled on the event thread as real mouse input with the Shift mask set. The point
        // is the button's centre in its own coordinates, taken from the width and height of its
        // bounds.
        Rectangle r = edt(b::getBounds);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(b, id, System.currentTimeMillis(),
                    InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, r.width / 2, r.height / 2, 1, false,
                    MouseEvent.BUTTON1));
        }
    }

    /**
     * Chooses in the module name dialog: EDI carrier type and client (by their numbers), note.
     * Returns the carrier types offered.
     */
    static String chooseName(String ffType, String agNr, String note) {
        JDialog d = dialog("New module");
        JComboBox<?> ff = field(d, "ffTypeComboBox");
        // The offered carrier list is read before anything changes; toString prints an empty entry
        // as null, which is why the expected list starts with null.
        String offered = edt(() -> java.util.stream.IntStream.range(0, ff.getItemCount()).mapToObj(ff::getItemAt).toList().toString());
        onEdt(() -> {
            JCheckBox edi = field(d, "ediCheckBox");
            // The EDI box is clicked only when its state differs from whether a carrier is wanted:
            // a null ffType unchecks it and leaves carrier and client unset, as the renamed
            // module's null|null row shows.
            if (edi.isSelected() != (ffType != null)) {
                edi.doClick();
            }
            if (ffType != null) {
                // The trailing space makes the prefix match a whole leading token, so "200 "
                // cannot pick an item that starts with "2000".
                pick(field(d, "ffTypeComboBox"), ffType + " ");
                pick(field(d, "agComboBox"), agNr + " ");
            }
        });
        set(d, "noteTextField", note);
        press(d, "OK");
        return offered;
    }

    static void pick(JComboBox<?> cb, String prefix) {
        // The first item whose text starts with the prefix wins; a null item compares as "null",
        // and no match fails the test with an AssertionError.
        for (int i = 0; i < cb.getItemCount(); i++) {
            if (String.valueOf(cb.getItemAt(i)).startsWith(prefix)) {
                cb.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError(prefix + " not offered");
    }

    /** Waits for a config dialog, sets fields of its panel (name, value pairs) and returns the panel. */
    static <T> T panel(String title, Class<T> type, Object... fieldValues) {
        JDialog d = dialog(title);
        // The first component of the requested type inside the dialog is taken.
        T p = edt(() -> find(d, type, x -> true));
        // fieldValues alternate field name and value, so their count must be even, e.g.
        // "ftpDirectoryTextField", "/outbox".
        for (int i = 0; i < fieldValues.length; i += 2) {
            set(p, (String) fieldValues[i], fieldValues[i + 1]);
        }
        return p;
    }

    static void ok(Object panel) {
        // The panel's window ancestor is its config dialog, whose OK is pressed, so the panel must
        // already sit inside a shown dialog.
        press(edt(() -> (JDialog) javax.swing.SwingUtilities.getWindowAncestor((java.awt.Component) panel)), "OK");
    }

    static Properties read(String relPath) {
        Properties p = new Properties();
        // The path is relative to the working directory set up by workDir; an IOException, e.g.
        // for a file never written, becomes an UncheckedIOException and fails the test.
        try (FileInputStream in = new FileInputStream(relPath)) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    GreenMail startMail() {
        // Listens on the loopback interface at a free port, which the tests pass on to the server
        // files or to the SMTP panel.
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();
        return mail;
    }

    static void smtpServerFile(String id, int port) {
        // TLS is off because the GreenMail server started here speaks plain SMTP; port 25 is used
        // only by tests that send no mail.
        props("config/servers/" + id + ".properties", "serverType", "SMTP", "smtp.smtphost", "127.0.0.1",
                "smtp.smtpport", "" + port, "smtp.fromaddress", "cm@example.test", "smtp.tlsenabled", "false");
    }

    static void mainFile(String... keyValues) {
        // The root path pair comes first: mainFile("com.modules", "00001") hands props
        // hvs32.rootpath, HVS_ROOT's path, com.modules, 00001.
        String[] all = new String[keyValues.length + 2];
        all[0] = "hvs32.rootpath";
        all[1] = HVS_ROOT.getPath();
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        props("config/com_manager.properties", all);
    }

    static String text(Object owner, String fieldName) {
        JTextComponent t = field(owner, fieldName);
        return edt(t::getText);
    }

    // ---- one test per job -------------------------------------------------------------------

    @Test
    void modulesTabAddsCopiesRenamesEditsAndRemovesModules() {
        // With AdminRightsGranted no admin password is asked for; the last part of the main config
        // test shows the prompt without it.
        ConfigMainFrame f = start("AdminRightsGranted");

        // The add action stays pending while its dialogs are handled in turn (module type, name,
        // FTP panel), and await returns only once the action has finished.
        var add = press(f, "addModuleButton");
        answer("New module", "FTP", 0);
        // carriers licensed in Lizenz.ini (UPS=OFF) as the HVS32 database names them, clients from the database
        assertEquals("[null, DPD (DPD Classic), GLS (GLS Business)]", chooseName("DPD", "200", "dpd upload"));
        ok(panel("Module configuration", ModuleConfigPanelFTP.class,
                "ftpHostTextField", "127.0.0.1", "ftpUserTextField", "u", "ftpPasswordField", "p"));
        await(add);
        assertEquals("00012|FTP (U)|DPD|2|dpd upload\n", rows(f, "modulesTable"));

        select(f, "modulesTable", 0);
        // The item belongs to the table's right-click menu and is clicked directly, copying the
        // selected row.
        var copy = click(field(f, "copyModuleMenuItem"));     // right-click menu
        chooseName("GLS", "150", "gls copy");
        await(copy);
        assertEquals("00012|FTP (U)|DPD|2|dpd upload\n00013|FTP (U)|GLS|3|gls copy\n", rows(f, "modulesTable"));

        select(f, "modulesTable", 1);
        var rename = press(f, "renameModuleButton");
        answer("Rename module", null, 0);
        chooseName(null, null, "plain upload");
        await(rename);
        assertEquals("00012|FTP (U)|DPD|2|dpd upload\n00013|FTP (U)|null|null|plain upload\n", rows(f, "modulesTable"));

        // The double-click edits the first module; only its directory changes, and the check reads
        // the module config in the manager rather than the table.
        var edit = doubleClick(f, "modulesTable", 0);
        ok(panel("Module configuration", ModuleConfigPanelFTP.class, "ftpDirectoryTextField", "/outbox"));
        await(edit);
        assertTrue(edt(() -> ConfigModuleManager.getInstance().getModuleList().get(0).getConfig().getDetails()).contains("/outbox"));

        select(f, "modulesTable", 0);
        var remove = press(f, "removeModuleButton");
        answer("Delete module", null, 0);
        await(remove);
        assertEquals("00013|FTP (U)|null|null|plain upload\n", rows(f, "modulesTable"));
        // Nothing has been written yet, so the frame reports unsaved changes.
        assertTrue(edt(f::isSaveRequired));
    }

    @Test
    void serversTabAddsTestsCopiesRenamesEditsAndRemovesServers() throws Exception {
        int port = startMail().getSmtp().getPort();
        mainFile("com.modules", "00001");
        // Module 00001 names server smtp_01 before that server exists, so the rename and removal
        // below can be checked against the module's details.
        props("config/modules/00001.properties", "moduleType", "SMTP", "module.id", "1", "mail.smtpServerID", "smtp_01",
                "mail.toAddress", "a@example.test", "mail.subject", "s");
        ConfigMainFrame f = start("AdminRightsGranted");

        var add = press(f, "addServerButton");
        answer("New server", "SMTP", 0);
        // Passing null keeps the suggested id, which the table row then shows.
        answer("Server ID", null, 0);                          // suggested smtp_01
        ServerConfigPanelSMTP p = panel("Server configuration", ServerConfigPanelSMTP.class, "smtpHostTextField", "127.0.0.1",
                "smtpPortSpinner", port, "smtpFromAddressTextField", "cm@example.test", "smtpTlsEnabledCheckBox", false);
        // The test button sends a real mail through GreenMail to the address typed into the
        // prompt, checked below by its recipient.
        var test = press(p, "testButton");
        answer("Test mail", "ops@example.test", 0);
        answer("Test successful", null, 0);
        await(test);
        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        assertEquals("ops@example.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        ok(p);
        await(add);
        assertEquals("smtp_01|SMTP\n", rows(f, "serversTable"));

        select(f, "serversTable", 0);
        var copy = click(field(f, "copyServerMenuItem"));
        // A copy gets _COPY01 appended to the source id.
        answer("Server ID", null, 0);                          // suggested smtp_01_COPY01
        await(copy);
        assertEquals("smtp_01|SMTP\nsmtp_01_COPY01|SMTP\n", rows(f, "serversTable"));

        select(f, "serversTable", 0);
        var rename = press(f, "renameServerButton");
        answer("Rename server", null, 0);
        answer("Server ID", "mailhub", 0);
        await(rename);
        assertEquals("mailhub|SMTP\nsmtp_01_COPY01|SMTP\n", rows(f, "serversTable"));
        String moduleDetails = edt(() -> ConfigModuleManager.getInstance().getModuleList().get(0).getConfig().getDetails());
        assertTrue(moduleDetails.contains("mailhub"), moduleDetails);   // the SMTP module follows

        // Row 1 is the copy; the edit is checked in the manager's server list.
        var edit = doubleClick(f, "serversTable", 1);
        ok(panel("Server configuration", ServerConfigPanelSMTP.class, "smtpFromNameTextField", "Copy sender"));
        await(edit);
        assertTrue(edt(() -> ConfigModuleManager.getInstance().getServerList().get(1).getConfig().getDetails()).contains("Copy sender"));

        select(f, "serversTable", 0);
        var remove = press(f, "removeServerButton");
        answer("Delete server", null, 0);
        await(remove);
        assertEquals("smtp_01_COPY01|SMTP\n", rows(f, "serversTable"));
        // Once the server is removed, the module no longer names it.
        assertFalse(edt(() -> ConfigModuleManager.getInstance().getModuleList().get(0).getConfig().getDetails()).contains("mailhub"));
    }

    @Test
    void proxiesTabWorksFromItsRightClickMenu() {
        mainFile("com.modules", "00001");
        // The FTP module names proxy_01 before it exists, so add, rename and remove can be checked
        // against the module's proxy id.
        props("config/modules/00001.properties", "moduleType", "FTP", "module.id", "1", "ftp.host", "h", "ftp.proxyID", "proxy_01");
        ConfigMainFrame f = start("AdminRightsGranted");

        var add = click(field(f, "addProxyMenuItem"));
        answer("Proxy ID", null, 0);                           // suggested proxy_01
        ok(panel("Proxy configuration", ProxyConfigPanel.class, "proxyTypeComboBox", "HTTP", "proxyHostTextField", "10.1.1.1",
                "proxyPortSpinner", 3128));
        await(add);
        assertEquals("proxy_01|HTTP|10.1.1.1\n", rows(f, "proxiesTable"));

        select(f, "proxiesTable", 0);
        var copy = click(field(f, "copyProxyMenuItem"));
        answer("Proxy ID", null, 0);
        await(copy);
        select(f, "proxiesTable", 0);
        var rename = click(field(f, "renameProxyMenuItem"));
        answer("Proxy ID", "office", 0);
        await(rename);
        assertEquals("office", ftpProxyOfModule());            // modules follow
        select(f, "proxiesTable", 1);
        var edit = click(field(f, "editProxyMenuItem"));
        ok(panel("Proxy configuration", ProxyConfigPanel.class, "proxyHostTextField", "10.2.2.2"));
        await(edit);
        assertEquals("office|HTTP|10.1.1.1\nproxy_01_COPY01|HTTP|10.2.2.2\n", rows(f, "proxiesTable"));
        select(f, "proxiesTable", 0);
        var remove = click(field(f, "removeProxyMenuItem"));
        answer("Delete proxy", null, 0);
        await(remove);
        assertEquals("proxy_01_COPY01|HTTP|10.2.2.2\n", rows(f, "proxiesTable"));
        // Removing the proxy the module used resets the module's proxy id to <NONE>.
        assertEquals("<NONE>", ftpProxyOfModule());
    }

    static String ftpProxyOfModule() {
        // The cast to the FTP config holds only for tests whose first module is an FTP module.
        return edt(() -> ((de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig) ConfigModuleManager.getInstance()
                .getModuleList().get(0).getConfig()).getProxyId());
    }

    @Test
    void saveBacksUpAndWritesTheWholeConfiguration() throws Exception {
        // Two modules, one server and one proxy are listed; the extra module file on disk is not
        // in com.modules, and the save must delete it.
        mainFile("com.modules", "00001;00002", "com.servers", "mail1", "com.proxies", "px");
        props("config/modules/00001.properties", "moduleType", "FTP", "module.id", "1", "module.fftype", "DPD", "module.agid", "2");
        props("config/modules/00002.properties", "moduleType", "HTTP", "module.id", "2", "http.url", "http://127.0.0.1/x");
        props("config/modules/00099.properties", "moduleType", "FTP");          // no longer listed
        smtpServerFile("mail1", 25);
        props("config/proxies/px.properties", "proxy.type", "HTTP", "proxy.host", "h", "proxy.port", "1");
        write("config/lang.properties", "language=en\n");
        Properties ws = new Properties();
        ws.setProperty("request.client_id", "client-7");
        // The client id is saved through COMConfigManager before start, so the save can be checked
        // to keep it readable without leaving it in plain text.
        COMConfigManager.saveWebSyncConfig(ws);
        ConfigMainFrame f = start("AdminRightsGranted");

        select(f, "modulesTable", 1);
        var remove = press(f, "removeModuleButton");
        answer("Delete module", null, 0);
        await(remove);
        await(press(f, "saveButton"));

        // Exactly one backup zip is expected, and it still holds the module file this save
        // deletes.
        File[] zips = new File("config_backup").listFiles();
        assertEquals(1, zips.length);
        try (ZipFile z = new ZipFile(zips[0])) {
            assertNotNull(z.getEntry("config/modules/00002.properties"));
        }
        assertFalse(new File("config/modules/00002.properties").exists());
        assertFalse(new File("config/modules/00099.properties").exists());
        assertTrue(new File("config/modules/00001.properties").exists());
        assertTrue(new File("config/lang.properties").exists());
        Properties main = read("config/com_manager.properties");
        assertEquals("00001", main.getProperty("com.modules"));
        assertEquals("mail1", main.getProperty("com.servers"));
        assertEquals("px", main.getProperty("com.proxies"));
        // The plugin and REST server entries were never written by the test, so they come from the
        // save, with REST port 9009.
        assertEquals("restserver", main.getProperty("com.plugins"));
        assertEquals("de.bririvan.com_manager.bo.server.rest.RestServerFactory", main.getProperty("restserver.factory"));
        // The comparison by value needs Crypter.encrypt to turn the same password into the same
        // text each time.
        assertEquals(Crypter.encrypt(hvs32DbPassword()), read("config/hvs32database.properties").getProperty("hvs32database.password_enc"));
        assertEquals("9009", read("config/restserver.properties").getProperty("rest.port"));
        assertTrue(read("config/errorhandler.properties").containsKey("mail.sendmail"));
        // The plain file must not contain the key, yet the manager still reads client-7 back.
        assertFalse(Files.readString(new File("config/websync.properties").toPath()).contains("request.client_id"));
        assertEquals("client-7", COMConfigManager.getWebSyncConfig().getClientID());   // encrypted, read back
        String log4j = Files.readString(new File("config/log4j2.xml").toPath());
        assertTrue(log4j.contains("MODULE_00001.DPD.2") && log4j.contains("SERVER_mail1"), log4j);
        assertFalse(edt(f::isSaveRequired));
    }

    @Test
    void recreateConfigSavesAndExitsAndClosingAsksToSave() throws Exception {
        mainFile("com.modules", "00001", "com.servers", "mail1");
        props("config/modules/00001.properties", "moduleType", "FTP", "module.id", "1");
        smtpServerFile("mail1", 25);

        // recreateConfig ends the JVM, so it runs in a child process; exit code 0 and the new REST
        // server file show that it saved first.
        assertEquals(0, runConfigurator(ConfigMainFrame.class, "recreateConfig"));
        assertTrue(new File("config/restserver.properties").exists());
        assertEquals("restserver", read("config/com_manager.properties").getProperty("com.plugins"));

        // The child runs this class's main; 0 means the configurator ended the JVM itself, since
        // main's own fallback exits with 3.
        assertEquals(0, runConfigurator(ConfiguratorJobsTest.class));   // main below: close, cancel, close, save
        // The removed server leaves an empty com.servers list in the saved file.
        assertEquals("", read("config/com_manager.properties").getProperty("com.servers"));
    }

    /** Runs a main class in its own JVM with this test's class path and working directory. */
    static int runConfigurator(Class<?> main, String... args) throws Exception {
        // Same java binary and class path as this JVM; ProcessBuilder keeps the current working
        // directory, so the child sees the files this test wrote.
        List<String> cmd = new java.util.ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        // inheritIO puts the child's output into the test log; a child still running after 60 s
        // fails the test, so exitValue is read only once the child has ended.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "configurator did not exit");
        return p.exitValue();
    }

    /** In its own JVM: removes the server, closes the window (Cancel, then Yes = save and exit). */
    public static void main(String[] args) {
        ConfigMainFrame f = start("AdminRightsGranted");
        select(f, "serversTable", 0);
        var remove = press(f, "removeServerButton");
        answer("Delete server", null, 0);
        await(remove);
        // The close event goes through later, so the modal unsaved-changes prompt can be answered;
        // button index 2 is Cancel, and the window must still be showing afterwards.
        var close = later(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
        answer("Unsaved changes", null, 2);
        await(close);
        assertTrue(edt(f::isShowing));
        later(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
        // Index 0 is Yes, save and exit; the sleep gives the configurator time to end the JVM, and
        // reaching exit(3) means it did not, failing runConfigurator's check for 0.
        answer("Unsaved changes", null, 0);
        sleep(TIMEOUT_MS);
        System.exit(3);
    }

    @Test
    void mainConfigDialogEditsSettingsTestsTheDatabaseAndChangesTheAdminPassword() {
        ConfigMainFrame f = start("AdminRightsGranted");

        var edit = press(f, "editMainconfigButton");
        // Port 1234 is set only so that setDefaultPortButton can reset it; the saved rest.port of
        // 9009 proves the reset.
        MainConfigPanel p = panel("Main configuration", MainConfigPanel.class, "restUrlPortSpinner", 1234,
                "logLevelComboBox", "DEBUG", "logMaxFilesSpinner", 7);
        assertEquals(HVS32_DB_FILE, text(p, "dbFileTextField"));
        press(p, "jButtonTestDbConnection");
        // The database test's message must report success.
        assertTrue(answer("Information", null, 0).contains("successful"));
        press(p, "setDefaultPortButton");
        press(p, "jButtonLoggingCleanUp");
        JDialog cleanUp = dialog("Logging Clean-Up Task");
        // The clean-up dialog's first checkbox is clicked; the saved logging.cleanup.active=true
        // shows that it switches the task on.
        click(edt(() -> find(cleanUp, JCheckBox.class, x -> true)));
        press(cleanUp, "OK");
        press(p, "changePasswordButton");
        // The new admin password ends up encrypted in alip.cry under the key alip, checked once
        // the dialog has closed.
        answer("New password", "s3cret", 0);
        answer("Information", null, 0);
        ok(p);
        answer("Restart required", null, 0);
        await(edit);
        assertEquals(Crypter.encrypt("s3cret"), read("alip.cry").getProperty("alip"));
        await(press(f, "saveButton"));
        assertEquals("9009", read("config/restserver.properties").getProperty("rest.port"));
        assertEquals("DEBUG", read("config/com_manager.properties").getProperty("modules.log.level"));
        assertEquals("7", read("config/com_manager.properties").getProperty("modules.log.max.files.count"));
        assertEquals("true", read("config/com_manager.properties").getProperty("logging.cleanup.active"));

        // without AdminRightsGranted the stored admin password opens the admin dialogs
        AdminManager.getInstance().setAdminRights(false);
        var again = press(f, "editMainconfigButton");
        // A wrong password brings an ERROR message and the prompt again; the stored password
        // grants the rights, which stay granted after Cancel.
        answer("Administrator rights required", "wrong", 0);
        answer("ERROR", null, 0);
        answer("Administrator rights required", "s3cret", 0);
        press(dialog("Main configuration"), "Cancel");
        await(again);
        assertTrue(AdminManager.getInstance().isAdminRights());
    }

    @Test
    void errorHandlerDialogCopiesAServerAndItsTestMailArrives() throws Exception {
        int port = startMail().getSmtp().getPort();
        mainFile("com.servers", "mail1");
        smtpServerFile("mail1", port);
        ConfigMainFrame f = start("AdminRightsGranted");

        var edit = press(f, "editErrorHandlerButton");
        ErrorHandlerConfigPanel p = panel("Error handling", ErrorHandlerConfigPanel.class, "sendErrorMailCheckBox", true,
                "jComboBoxMode", "SMTP", "toAddressTextField", "admin@example.test", "subjectTextField", "COM error");
        // The panel's SMTP fields are filled by copying server mail1, whose port is GreenMail's;
        // the test polls the host field until the copied value appears.
        press(p, "copyFromButton");
        answer("Choose server", "mail1", 0);
        answer("Overwrite settings", null, 0);
        until(() -> "127.0.0.1".equals(((JTextComponent) field(p, "smtpHostTextField")).getText()), "settings copied");
        var test = press(p, "testButton");
        answer("Test successful", null, 0);
        await(test);
        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        assertEquals("admin@example.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        ok(p);
        await(edit);
        await(press(f, "saveButton"));
        Properties eh = read("config/errorhandler.properties");
        // The saved port is GreenMail's, which only the copy from mail1 could have set.
        assertEquals("" + port, eh.getProperty("mail.smtpport"));
        assertEquals("true", eh.getProperty("mail.sendmail"));
    }

    @Test
    void ftpModuleTestConnectsUploadsChosenFilesWithShiftAndBrowsesFolders() throws Exception {
        File home = new File("ftphome").getAbsoluteFile();
        new File(home, "inbox").mkdirs();
        // The FTP server's own threads fill this list, hence a concurrent list.
        List<String> uploads = new CopyOnWriteArrayList<>();
        int port = freePort();
        FtpServer ftp = ftpServer(home, port, uploads);
        try {
            mainFile("com.modules", "00001");
            props("config/modules/00001.properties", "moduleType", "FTP", "module.id", "1", "ftp.host", "127.0.0.1",
                    "ftp.port", "" + port, "ftp.user", "u", "ftp.password", "p");
            write("hvs32/out/a.txt", "data");
            ConfigMainFrame f = start("AdminRightsGranted");

            var edit = doubleClick(f, "modulesTable", 0);
            ModuleConfigPanelFTP p = panel("Module configuration", ModuleConfigPanelFTP.class);
            var test = press(p, "testButton");
            answer("Test successful", null, 0);
            await(test);

            // Holding Shift turns the connection test into a file transfer: a confirmation comes
            // first, then a file chooser.
            shiftClick(field(p, "testButton"));
            answer("Transfer test files", null, 0);
            // The chooser dialog is looked up without a title.
            JDialog chooser = dialog(null);
            onEdt(() -> {
                JFileChooser fc = find(chooser, JFileChooser.class, x -> true);
                fc.setSelectedFiles(new File[] {new File(HVS_ROOT, "out/a.txt")});
                fc.approveSelection();
            });
            answer("Test successful", null, 0);
            // uploads holds the names the client sent, so one of them must contain a.txt.
            assertTrue(uploads.stream().anyMatch(u -> u.contains("a.txt")), uploads.toString());

            press(p, "browseFtpDirButton");
            JDialog browse = dialog("Choose FTP directory");
            JList<?> list = field(browse, "jListRemote");
            // The remote list must show both entries before the second one is double-clicked; the
            // later check shows that it is the inbox folder.
            until(() -> list.getModel().getSize() == 2, "remote folders listed");
            onEdt(() -> list.setSelectedIndex(1));
            Rectangle r = edt(() -> list.getCellBounds(1, 1));
            later(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1)));
            // The double-click opens the folder, shown as /inbox in the remote dir field, before
            // Select hands it to the panel.
            until(() -> "/inbox".equals(((JTextComponent) field(browse, "jTextFieldRemoteDir")).getText()), "folder opened");
            press(browse, "Select");
            until(() -> "/inbox".equals(((JTextComponent) field(p, "ftpDirectoryTextField")).getText()), "folder chosen");
            ok(p);
            await(edit);
        } finally {
            // The FTP server is stopped even when an assertion fails, which frees its port.
            ftp.stop();
        }
    }

    /** Apache FtpServer on this machine with user u/p; uploaded file names are recorded. */
    static FtpServer ftpServer(File home, int port, List<String> uploads) throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(port);
        lf.setServerAddress("127.0.0.1");
        sf.addListener("default", lf.createListener());
        // A user manager created without a properties file holds only the user saved here, and
        // WritePermission lets u upload into home.
        var um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName("u");
        u.setPassword("p");
        u.setHomeDirectory(home.getPath());
        u.setAuthorities(List.of(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        sf.setFtplets(new java.util.HashMap<>(java.util.Map.of("record", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                // getArgument is the file name as sent with the upload command, so it may carry
                // the client's path.
                uploads.add(request.getArgument());
                return FtpletResult.DEFAULT;
            }
        })));
        FtpServer s = sf.createServer();
        s.start();
        return s;
    }

    @Test
    void httpModuleTestPostsAndGetsAndItsUrlScriptEditorSetsTheUrl() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the module URLs.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Each request is recorded as method and path, e.g. "POST /in", and every reply is 200
            // with the body ok.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            byte[] body = "ok".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            mainFile("com.modules", "00001;00002");
            props("config/modules/00001.properties", "moduleType", "HTTP", "module.id", "1", "http.url", base + "/in",
                    "http.user", "u", "http.password", "p");
            // Module 00002 is marked for download use, so its test issues GET /out, while module
            // 00001's test posts to /in.
            props("config/modules/00002.properties", "moduleType", "HTTP", "module.id", "2", "module.download_usage", "true",
                    "http.url", base + "/out", "http.user", "u", "http.password", "p", "http.downloadDir", "in");
            ConfigMainFrame f = start("AdminRightsGranted");

            var edit = doubleClick(f, "modulesTable", 0);
            ModuleConfigPanelHTTP p = panel("Module configuration", ModuleConfigPanelHTTP.class, "parsableUrlCheckBox", true);
            var test = press(p, "testButton");
            answer("Test successful", null, 0);
            await(test);
            assertEquals("POST /in", requests.get(0));
            press(p, "editUrlScriptButton");
            JDialog ed = dialog("Edit URL script");
            // Only the enabled text area is edited; ${AGID} is kept literally in the URL the panel
            // takes over.
            onEdt(() -> find(ed, JTextArea.class, JComponent::isEnabled).setText(base + "/in/${AGID}"));
            answer(ed, null, 0);
            until(() -> (base + "/in/${AGID}").equals(((JTextComponent) field(p, "httpUrlTextField")).getText()), "script taken");
            ok(p);
            await(edit);

            var edit2 = doubleClick(f, "modulesTable", 1);
            ModuleConfigPanelHTTP p2 = panel("Module configuration", ModuleConfigPanelHTTP.class);
            // This test's future is not awaited; the GET is checked after the success message has
            // been answered.
            press(p2, "testButton");
            answer("Test successful", null, 0);
            assertEquals("GET /out", requests.get(1));
            ok(p2);
            await(edit2);
        } finally {
            http.stop(0);
        }
    }
}

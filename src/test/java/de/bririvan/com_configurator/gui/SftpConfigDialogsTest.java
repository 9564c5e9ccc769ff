/*
 * Runs the configurator's SFTP tools against two sshd servers started once for the class. One
 * serves REMOTE as its SFTP root; the other acts as a jump host and counts its port forwards in
 * forwards. start prepares a separate home, the main config, the encrypted admin password and
 * files on both the remote and the local side. Each test opens a dialog later on the event thread
 * and drives it through named fields, button presses and synthetic key and mouse events. It
 * answers message boxes by their bundle titles and checks the files on disk. The JList helpers
 * find entries by their string value, and moduleDialog is set by openModuleDialog for the test
 * that later waits for that dialog to close.
 */
package de.bririvan.com_configurator.gui;

import static de.bririvan.com_configurator.gui.GuiTestSupport.*;
import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.com_manager.SshTestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.smartutils.crypt.Crypter;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configurator's SFTP tools under Xvfb against the MINA sshd servers: the SFTP module dialog (Test,
 * Shift-upload, remote folder browser, jump host dialog) and the SFTP client of the main configuration.
 */
class SftpConfigDialogsTest {

    /**
     * Typed into the admin password prompt of the Shift+Alt Test; start stores it encrypted in
     * alip.cry.
     */
    static final String ADMIN_PASSWORD = "admin pw 7";
    static final Path REMOTE = Path.of("sftp-root").toAbsolutePath();
    /**
     * Passed to jumpServer; the jump host test compares it before and after a Test to show that a
     * forward was used.
     */
    static final AtomicInteger forwards = new AtomicInteger();
    static SshServer sftp;
    static SshServer jump;
    /** Ends when the module dialog opened by openModuleDialog has closed. */
    static CompletableFuture<Void> moduleDialog;

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        // Runs before the servers and dialogs start, so known_hosts and preferences end up in the
        // work directory.
        useHome();
        sftp = sftpServer(REMOTE);
        jump = jumpServer(forwards);
        // The main config gets a port from freePort.
        mainConfig(freePort());
        storeAdminPassword(ADMIN_PASSWORD);
        Files.createDirectories(REMOTE.resolve("in"));
        Files.writeString(REMOTE.resolve("in/remote.txt"), "from the server");
        write("hvs32/test.csv", "t;1");
        write("local/up.txt", "from here");
    }

    @AfterAll
    static void stop() throws Exception {
        sftp.stop();
        jump.stop();
    }

    @AfterEach
    void closeWindows() {
        disposeAll();
    }

    /** A home of its own (known_hosts, preferences) in the working directory. */
    static void useHome() {
        // Both properties point at the same "home" folder. They are JVM-wide and are never
        // restored after the tests.
        System.setProperty("user.home", new File("home").getAbsolutePath());
        System.setProperty("java.util.prefs.userRoot", new File("home").getAbsolutePath());
    }

    /** Stores the admin password as the configurator's "change admin password" does (alip.cry). */
    static void storeAdminPassword(String pwd) throws IOException {
        Properties p = new Properties();
        // A single property "alip" holding the Crypter-encrypted password, stored with an empty
        // comment.
        p.setProperty("alip", Crypter.encrypt(pwd));
        try (FileOutputStream out = new FileOutputStream("alip.cry")) {
            p.store(out, "");
        }
    }

    static String text(String key) {
        return BundleUtilComConfig.getString(key);
    }

    /** An SFTP module config for the server, in the given folder. */
    static SFTPModuleConfig moduleConfig(String dir) {
        SFTPModuleConfig cfg = new SFTPModuleConfig(0);
        cfg.setSftp_host("127.0.0.1");
        cfg.setSftp_port(sftp.getPort());
        cfg.setSftp_user(USER);
        cfg.setSftp_password(PASSWORD);
        cfg.setSftp_directory(dir);
        return cfg;
    }

    /** Opens the module dialog as the main window's module editing does; returns its SFTP panel. */
    static ModuleConfigPanelSFTP openModuleDialog(SFTPModuleConfig cfg) {
        ConfigMain main = new ConfigMain();
        main.setHvs32Rootpath(HVS_ROOT.getPath());
        // The future from later completes only when showDialog returns, that is, when the dialog
        // has closed; moduleDialog keeps it for the caller to await.
        moduleDialog = later(() -> ModuleConfigDialog.showDialog(null, main, "00001 | SFTP", cfg));
        JDialog dlg = dialog(text("ModuleConfigDialog.title"));
        return edt(() -> find(dlg, ModuleConfigPanelSFTP.class, p -> true));
    }

    @Test
    void moduleDialogTestOfADownloadModuleListsItsFolder() {
        SFTPModuleConfig cfg = moduleConfig("in");
        cfg.setDownloadModule(true);
        cfg.setSftp_downloadDir("dl");
        CompletableFuture<Void> testing = press(openModuleDialog(cfg), "testButton");
        answer(text("ModuleConfigPanelSFTP.success.title"), null, 0);
        await(testing);
    }

    @Test
    void moduleDialogTestShiftUploadBrowseAndJumpHost() throws Exception {
        // The configured folder does not exist on the server, so the browser starts with an error.
        SFTPModuleConfig cfg = moduleConfig("missing");
        ModuleConfigPanelSFTP pnl = openModuleDialog(cfg);
        JDialog dlg = (JDialog) edt(() -> SwingUtilities.getWindowAncestor(pnl));

        // browse: the configured folder is missing, then the user goes to "/" and picks "in"
        CompletableFuture<Void> browsing = press(pnl, "browseSftpDirButton");
        JDialog browser = dialog(text("SftpBrowseDirectoryDialog.Title.text"));
        // The connection error box opens while the browser is showing and must be answered before
        // the browser can be used.
        assertTrue(answer("Error", null, 0).contains(text("SftpBrowseDirectoryDialog.Error.OpenConnectionFailed.text")));
        JTextField dirField = field(browser, "jTextFieldRemoteDir");
        set(browser, "jTextFieldRemoteDir", "/");
        // Enter makes the browser list the typed folder "/".
        enter(dirField);
        JList<?> dirs = field(browser, "jListRemote");
        // Listing happens off the test thread, so the test polls with until instead of reading the
        // list once.
        until(() -> titles(dirs).contains("in"), "browser lists /");
        await(doubleClick(dirs, "in"));
        until(() -> "/in".equals(dirField.getText()), "browser in /in");
        press(browser, "jButtonSelect");
        await(browsing);
        // The folder picked in the browser must be written into the panel's config as "/in".
        assertEquals("/in", edt(() -> pnl.getConfig().getSftp_directory()));

        // Test: connect and change to the folder
        CompletableFuture<Void> testing = press(pnl, "testButton");
        answer(text("ModuleConfigPanelSFTP.success.title"), null, 0);
        await(testing);

        // Shift+Alt-Test: admin password, transfer chosen test files and keep them on the server
        AbstractButton testButton = field(pnl, "testButton");
        // The listeners are called directly with Shift and Alt in the event's modifiers; a plain
        // doClick builds its own event and does not carry these modifiers.
        testing = later(() -> {
            for (ActionListener l : testButton.getActionListeners()) {
                l.actionPerformed(new ActionEvent(testButton, ActionEvent.ACTION_PERFORMED, "",
                        ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK));
            }
        });
        // The boxes come in this order: admin password, transfer dialog, its warning, then a file
        // chooser and finally success.
        answer(text("AdminManager.input.password.title"), ADMIN_PASSWORD, 0);
        answer(text("ModuleConfigPanelAbstract.TransferTestFileDialog.Title.text"), null, 0);
        answer(text("ModuleConfigPanelAbstract.TransferTestFileDialog.Warning.Title.text"), null, 0);
        choose(null, new File(HVS_ROOT, "test.csv"));
        answer(text("ModuleConfigPanelSFTP.success.title"), null, 0);
        await(testing);
        // The chosen test file is kept on the server under the configured folder.
        assertEquals("t;1", Files.readString(REMOTE.resolve("in/test.csv")));

        // jump host dialog; the SFTP host is then only reachable through the jump host's forward
        set(pnl, "jumpHostCheckBox", true);
        // jumpHostButton is pressed only after the jump host check box above is set.
        CompletableFuture<Void> editing = press(pnl, "jumpHostButton");
        JDialog jumpDlg = dialog(null);
        JumpHostConfigPanel jp = edt(() -> find(jumpDlg, JumpHostConfigPanel.class, p -> true));
        set(jp, "hostTextField", "127.0.0.1");
        set(jp, "portSpinner", jump.getPort());
        set(jp, "userTextField", USER);
        set(jp, "passwordField", PASSWORD);
        set(jp, "remotePortSpinner", sftp.getPort());
        press(jumpDlg, "acceptButton");
        await(editing);
        set(pnl, "sftpPortSpinner", 1);
        // With the direct port set to 1 above, a successful Test can only go through the jump
        // host's forward to the SFTP port, so the forward count must grow.
        int before = forwards.get();
        testing = press(pnl, "testButton");
        answer(text("ModuleConfigPanelSFTP.success.title"), null, 0);
        await(testing);
        assertTrue(forwards.get() > before);

        // okButton closes the module dialog; awaiting moduleDialog ensures showDialog has returned
        // before cfg is checked.
        press(dlg, "okButton");
        await(moduleDialog);
        // The jump host settings entered in the jump host panel must now be in cfg's jump host
        // config.
        assertTrue(cfg.getJumphost_config().isJumphost_active());
        assertEquals(jump.getPort(), cfg.getJumphost_config().getJumphost_port());
        assertEquals(sftp.getPort(), cfg.getJumphost_config().getJumphost_remoteport());
    }

    @Test
    void sftpClientDialogConnectNavigateTransferEditAndSaveSettings() throws Exception {
        ConfigMain main = new ConfigMain();
        main.setSftpClientHost("127.0.0.1");
        main.setSftpClientPort(sftp.getPort());
        main.setSftpClientUser(USER);
        // A wrong password, so the first connect fails and the right one is typed in the dialog
        // afterwards.
        main.setSftpClientPassword("wrong");
        // opened as MainConfigPanel opens it once the master password check has passed
        ConfigMain clone = main.createClone();
        AtomicBoolean save = new AtomicBoolean();
        // showDialog's result says whether the changed settings are to be saved; it is kept in
        // save.
        CompletableFuture<Void> shown = later(() -> save.set(SftpClientDialog.showDialog(null, clone)));
        JDialog dlg = dialog(null);
        JList<?> local = field(dlg, "jListLocal");
        JList<?> remote = field(dlg, "jListRemote");

        // a wrong password fails (after the new host key is accepted), the right one connects
        press(dlg, "jButtonConnect");
        // answerUntil is used because other boxes may come before the error; each one is answered
        // with its first button.
        assertTrue(answerUntil("Error").contains(text("SftpClientDialog.Error.OpenConnectionFailed.text")));
        set(dlg, "jPasswordFieldPassword", PASSWORD);
        await(press(dlg, "jButtonConnect"));
        until(() -> titles(remote).contains("in"), "remote root listed");

        await(doubleClick(remote, "in"));
        until(() -> titles(remote).contains("remote.txt"), "remote /in listed");
        // The local list must show the work directory's "local" folder for this double-click to
        // work.
        await(doubleClick(local, "local"));
        until(() -> titles(local).contains("up.txt"), "local folder listed");

        select(local, "up.txt");
        await(press(dlg, "jButtonUpload"));
        assertEquals("from here", Files.readString(REMOTE.resolve("in/up.txt")));
        select(remote, "remote.txt");
        await(press(dlg, "jButtonDownload"));
        assertEquals("from the server", Files.readString(Path.of("local/remote.txt")));

        // the same menu on the local side
        until(() -> titles(local).contains("remote.txt"), "download listed");
        CompletableFuture<Void> f = menu(local, "remote.txt", "SftpClientDialog.Menu.RenameItem.text");
        answer(text("SftpClientDialog.Dialog.RenameFile.Title.text"), "got.txt", 0);
        await(f);
        until(() -> titles(local).contains("got.txt"), "local rename listed");
        f = menu(local, "got.txt", "SftpClientDialog.Menu.DeleteItem.text");
        answer(text("SftpClientDialog.Dialog.DeleteFile.Title.text"), null, 0);
        await(f);
        // remote.txt was downloaded, renamed to got.txt and deleted, so only the uploaded file
        // remains locally.
        assertEquals(List.of("up.txt"), List.of(new File("local").list()));

        // A null title right-clicks below the entries, so the new folder is created in the current
        // remote folder /in.
        f = menu(remote, null, "SftpClientDialog.Menu.CreateDirItem.text");
        answer(text("SftpClientDialog.Dialog.CreateDir.Title.text"), "newdir", 0);
        await(f);
        assertTrue(Files.isDirectory(REMOTE.resolve("in/newdir")));
        until(() -> titles(remote).contains("up.txt"), "upload listed");
        f = menu(remote, "up.txt", "SftpClientDialog.Menu.RenameItem.text");
        answer(text("SftpClientDialog.Dialog.RenameFile.Title.text"), "renamed.txt", 0);
        await(f);
        assertTrue(Files.exists(REMOTE.resolve("in/renamed.txt")) && !Files.exists(REMOTE.resolve("in/up.txt")));
        until(() -> titles(remote).contains("renamed.txt"), "rename listed");
        f = menu(remote, "renamed.txt", "SftpClientDialog.Menu.DeleteItem.text");
        answer(text("SftpClientDialog.Dialog.DeleteFile.Title.text"), null, 0);
        await(f);
        assertFalse(Files.exists(REMOTE.resolve("in/renamed.txt")));
        // Written straight to disk; only Refresh makes it appear in the remote list.
        Files.writeString(REMOTE.resolve("in/fresh.txt"), "new");
        await(menu(remote, null, "SftpClientDialog.Menu.RefreshItem.text"));
        until(() -> titles(remote).contains("fresh.txt") && !titles(remote).contains("renamed.txt"), "refreshed");

        // changed settings: Close asks to save them, and showDialog reports it to MainConfigPanel
        set(dlg, "jTextFieldServer", "localhost");
        // The server field has changed, so Close asks whether to save; its first button is taken,
        // and showDialog must then report true.
        press(dlg, "jButtonClose");
        answer(text("SftpClientDialog.Dialog.ConfigChanged.Title.text"), null, 0);
        await(shown);
        assertTrue(save.get());
        assertEquals("localhost", clone.getSftpClientHost());
        // The correct password typed in the dialog must end up in the clone as well.
        assertEquals(PASSWORD, clone.getSftpClientPassword());
    }

    /** Answers every dialog with its first button until one whose title starts with title; returns its texts. */
    static String answerUntil(String title) {
        while (true) {
            JDialog d = dialog(null);
            // Title and texts are joined, so startsWith tests the title while the returned string
            // also holds the texts; every earlier box, whatever it asks, gets button 0.
            String t = edt(() -> d.getTitle() + " " + texts(d));
            answer(d, null, 0);
            if (t.startsWith(title)) {
                return t;
            }
        }
    }

    /** Chooses the file in the next file chooser dialog. */
    static void choose(String title, File file) {
        JDialog d = dialog(title);
        onEdt(() -> {
            JFileChooser fc = find(d, JFileChooser.class, c -> true);
            // Both setSelectedFiles and setSelectedFile are called, so single- and multi-selection
            // choosers both hold the file before it is approved.
            fc.setSelectedFiles(new File[] { file });
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Presses Enter in the text field (its key listener acts on it). */
    static CompletableFuture<Void> enter(JTextField f) {
        // Only a KEY_PRESSED event is sent, with no typed or released event.
        return later(() -> f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_ENTER, '\n')));
    }

    static List<String> titles(JList<?> list) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Entries are compared by String.valueOf, so a null entry becomes "null".
            t.add(String.valueOf(list.getModel().getElementAt(i)));
        }
        return t;
    }

    static int index(JList<?> list, String title) {
        int i = titles(list).indexOf(title);
        assertTrue(i >= 0, title + " not in " + titles(list));
        return i;
    }

    static void select(JList<?> list, String title) {
        onEdt(() -> list.setSelectedIndex(index(list, title)));
    }

    static CompletableFuture<Void> doubleClick(JList<?> list, String title) {
        return later(() -> {
            int i = index(list, title);
            list.setSelectedIndex(i);
            // Double-clicks 2 px inside the cell's top left corner, with a click count of 2.
            Rectangle r = list.getCellBounds(i, i);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2,
                    r.y + 2, 2, false, MouseEvent.BUTTON1));
        });
    }

    /** Right-clicks the entry (null: the empty space below the entries) and chooses the menu item (bundle key). */
    static CompletableFuture<Void> menu(JList<?> list, String title, String itemKey) {
        return later(() -> {
            // With a null title the click lands 3 px above the list's bottom edge, which is empty
            // only if the list is taller than its entries.
            Rectangle r = title == null ? new Rectangle(0, list.getHeight() - 5, 1, 1)
                    : list.getCellBounds(index(list, title), index(list, title));
            // Sent as a button 3 popup trigger with a click count of 1, so the list's mouse
            // listener opens its menu.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
            // The first element of the selected menu path is taken as the popup just opened; any
            // other menu state makes this cast fail.
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            JMenuItem item = find(popup, JMenuItem.class, m -> text(itemKey).equals(m.getText()));
            // The popup is hidden before the item's action runs, since that action may open a
            // modal box.
            popup.setVisible(false);
            item.doClick();
        });
    }
}

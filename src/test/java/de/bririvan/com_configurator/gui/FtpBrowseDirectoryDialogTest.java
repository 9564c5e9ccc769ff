/*
 * Starts an embedded FTP server on a free local port only after the folder browser has tried to
 * connect and failed. It then checks that entering a folder makes the browser connect again, list
 * the server root, step into in and return /in as the chosen folder.
 */
package de.bririvan.com_configurator.gui;

import static de.bririvan.com_configurator.gui.GuiTestSupport.*;
import static de.bririvan.com_configurator.gui.SftpConfigDialogsTest.*;
import static de.bririvan.com_manager.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JList;
import javax.swing.JTextField;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.Test;

/**
 * The FTP twin of the SFTP folder browser (the browse dialogs used to connect only once): after a failure (the
 * server not reachable yet) it must connect again for the next folder the user enters.
 */
class FtpBrowseDirectoryDialogTest {

    @Test
    void browserConnectsAgainAfterAFailure() throws Exception {
        resetWorkDir();
        File home = new File("ftp-root/in").getAbsoluteFile();
        home.mkdirs();
        int port = freePort();
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(port);
        lf.setServerAddress("127.0.0.1");
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("u");
        u.setPassword("p");
        // The user's home is ftp-root, so the server root lists the in folder next to the ..
        // entry.
        u.setHomeDirectory(home.getParent());
        sf.getUserManager().save(u);
        FtpServer server = sf.createServer();
        try {
            FTPModuleConfig cfg = new FTPModuleConfig(0);
            cfg.setFtp_host("127.0.0.1");
            cfg.setFtp_port(port);
            cfg.setFtp_user("u");
            cfg.setFtp_password("p");
            cfg.setFtp_directory("in");
            cfg.setProxyId("");
            AtomicReference<String> chosen = new AtomicReference<>();
            // showDlg is modal, so it runs later on the event thread while the test thread keeps
            // driving it; its return value lands in chosen when the dialog closes.
            CompletableFuture<Void> shown = later(() -> chosen.set(FtpBrowseDirectoryDialog.showDlg(null, cfg)));
            var browser = dialog(text("FtpBrowseDirectoryDialog.Title.text"));
            // The server is not started yet, so the browser's first connection fails with this
            // error.
            answer("Error", null, 0);
            server.start();

            JTextField dirField = field(browser, "jTextFieldRemoteDir");
            set(browser, "jTextFieldRemoteDir", "/");
            // Confirming the field makes the browser connect again, now to the running server.
            enter(dirField);
            JList<?> dirs = field(browser, "jListRemote");
            until(() -> titles(dirs).equals(List.of("..", "in")), "browser lists /");
            await(doubleClick(dirs, "in"));
            until(() -> "/in".equals(dirField.getText()), "browser in /in");
            press(browser, "jButtonSelect");
            await(shown);
            assertEquals("/in", chosen.get());
        } finally {
            // Stops the server and closes every window even when an assert fails, so neither the
            // port nor the dialogs carry over into other tests.
            server.stop();
            disposeAll();
        }
    }
}

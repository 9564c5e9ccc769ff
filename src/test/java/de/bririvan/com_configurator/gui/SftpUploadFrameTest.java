/*
 * Drives the SFTP upload window from its main method, end to end. The admin password prompt and
 * the welcome warning are answered, and the frame is found on the event thread. A customer name, a
 * zip file and a proxy are set, and the upload is pressed. The test then checks that the local
 * SFTP server received exactly one file, with the expected name and content, over exactly one
 * tunnel of the CONNECT proxy. The SFTP server is stopped in finally because it is started outside
 * the try.
 */
package de.bririvan.com_configurator.gui;

import static de.bririvan.com_configurator.gui.GuiTestSupport.*;
import static de.bririvan.com_configurator.gui.SftpConfigDialogsTest.*;
import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.com_manager.SshTestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.smartutils.crypt.Crypter;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;

/**
 * SftpUploadFrame from its main, behind the admin password, against the MINA sshd server on this machine
 * (internal.sftpclient.* of com_manager.properties), through the proxy picked in the window.
 */
class SftpUploadFrameTest {

    @Test
    void uploadsTheChosenZipAsCustomerMillisFileThroughThePickedProxy() throws Exception {
        resetWorkDir();
        useHome();
        Path remote = Path.of("sftp-root").toAbsolutePath();
        SshServer sftp = sftpServer(remote);
        try (ConnectProxy proxy = new ConnectProxy()) {
            // The REST port only has to be free, because this test never calls it. The SFTP
            // password is stored encrypted under password_enc, which is the form the window reads
            // back.
            mainConfig(freePort(), "com.proxies", "p1", "internal.sftpclient.host", "127.0.0.1",
                    "internal.sftpclient.port", "" + sftp.getPort(), "internal.sftpclient.user", USER,
                    "internal.sftpclient.password_enc", Crypter.encrypt(PASSWORD));
            props("config/proxies/p1.properties", "proxy.type", "HTTP", "proxy.host", "127.0.0.1", "proxy.port", "" + proxy.port());
            storeAdminPassword(ADMIN_PASSWORD);
            File zip = write("hvs32/support.zip", "PK zip data");

            // main returns while its modal dialogs are still pending. Each answer call answers the
            // next dialog by its title and presses button 0.
            SftpUploadFrame.main(new String[0]);
            answer(text("AdminManager.input.password.title"), ADMIN_PASSWORD, 0);
            answer(text("SftpUploadFrame.Dialog.WelcomWarning.Title.text"), null, 0);
            // The frame is looked up among all AWT frames on the event thread. If no showing
            // SftpUploadFrame exists, this yields null and the set call below fails.
            SftpUploadFrame frame = edt(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof SftpUploadFrame u && u.isShowing()) {
                        return u;
                    }
                }
                return null;
            });

            set(frame, "jTextFieldCustomer", "Cust 42/7");
            // press returns a future rather than blocking, because the button opens a modal file
            // chooser. That chooser must be answered before the click can complete.
            CompletableFuture<Void> choosing = press(frame, "jButtonChooseFile");
            choose(text("SftpUploadFrame.Dialog.ChooseFile.Title.text"), zip);
            await(choosing);
            set(frame, "jComboBoxProxy", "p1");
            CompletableFuture<Void> uploading = press(frame, "jButtonUpload");
            // The success dialog is modal, so it has to be answered before awaiting the upload
            // future, or the await would never finish.
            answer(text("SftpUploadFrame.Dialog.UploadSuccessfull.Title.text"), null, 0);
            await(uploading);
            onEdt(frame::dispose);

            String[] uploaded = remote.toFile().list();
            assertEquals(1, uploaded.length);
            // The remote name is the customer with non-alphanumerics removed, then 13 digits, then
            // the local file name. For example, "Cust 42/7" and support.zip become Cust427_<13
            // digits>_support.zip.
            assertTrue(uploaded[0].matches("Cust427_\\d{13}_support\\.zip"), uploaded[0]);
            assertEquals("PK zip data", Files.readString(remote.resolve(uploaded[0])));
            assertEquals(1, proxy.tunnels.get());
        } finally {
            sftp.stop();
        }
    }
}

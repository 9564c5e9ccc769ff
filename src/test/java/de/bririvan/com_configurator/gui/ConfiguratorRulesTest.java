/*
 * Checks the configurator's rules end to end through its real windows. Each test writes
 * configuration files into the working directory, starts the main frame, and drives its buttons
 * and option-pane dialogs from the test thread. It then asserts on table rows, on the in-memory
 * module configs or on the files Save writes. An action that opens modal dialogs is started with
 * press and awaited only after every dialog in its chain has been answered, in the order the code
 * opens them. The static helpers read the module list of the ConfigModuleManager singleton on the
 * event thread.
 */
package de.bririvan.com_configurator.gui;

import static de.bririvan.com_configurator.gui.ConfiguratorJobsTest.*;
import static de.bririvan.com_configurator.gui.GuiTestSupport.*;
import static de.bririvan.com_manager.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bririvan.com_configurator.bo.ConfigModuleManager;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.bo.modules.pld.PLDModuleConfig;
import de.bririvan.com_manager.bo.modules.sftp.SFTPModuleConfig;
import de.bririvan.com_manager.bo.modules.smtp.SMTPModuleConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the configurator's jobs rest on: id checks, rename/remove propagation, Save's whitelist. */
class ConfiguratorRulesTest {

    @BeforeEach
    void setUp() {
        workDir();
    }

    @AfterEach
    void tearDown() {
        // Closes every window the test left open and forgets the dialogs already answered, so the
        // next test's dialog lookups start clean.
        disposeAll();
    }

    @Test
    void idsAreCheckedAndAModuleIdIsOnlyUsedWhenTheModuleIsAdded() throws Exception {
        mainFile("com.modules", "00007;00003", "com.servers", "mail1");
        smtpServerFile("mail1", 25);
        ConfigMainFrame f = start("AdminRightsGranted");

        // The add stays pending until the last dialog of its chain is answered; each refused id
        // brings an ERROR! pane and then the id prompt again.
        var add = press(f, "addServerButton");
        answer("New server", "SMTP", 0);
        // An id such as 1mail is refused, as the ERROR! pane that follows confirms.
        answer("Server ID", "1mail", 0);
        answer("ERROR!", null, 0);
        answer("Server ID", "MAIL1", 0);                        // ids compare ignoring case
        answer("ERROR!", null, 0);
        answer("Server ID", null, 1);                           // cancel
        await(add);
        // Only the server from the main file remains, shown as id|type.
        assertEquals("mail1|SMTP\n", rows(f, "serversTable"));

        var proxy = press(f, "addProxyButton");
        // px-1 is refused as a proxy id; cancelling the prompt after the error leaves the proxy
        // table empty.
        answer("Proxy ID", "px-1", 0);
        answer("ERROR!", null, 0);
        answer("Proxy ID", null, 1);
        await(proxy);
        assertEquals("", rows(f, "proxiesTable"));

        // highest configured id 7 + 10 + 1; a cancelled name dialog gives its id back
        var cancelled = press(f, "addModuleButton");
        answer("New module", "HTTP", 0);
        // Cancelling here must hand id 18 back, otherwise the next add would get 19 and the
        // asserts below would fail.
        press(dialog("New module"), "Cancel");
        await(cancelled);
        var add2 = press(f, "addModuleButton");
        answer("New module", "HTTP", 0);
        var d = dialog("New module");
        set(d, "ediCheckBox", true);
        // Chooses Download; the module's row below shows HTTP (D) for it.
        press(d, "Download");
        press(d, "OK");
        answer("Carrier type missing", null, 0);                // an EDI module needs a carrier type
        set(d, "ediCheckBox", false);
        // With EDI cleared the same dialog accepts OK, and the HTTP settings panel follows.
        press(d, "OK");
        ok(panel("Module configuration", ModuleConfigPanelHTTP.class, "httpUrlTextField", "http://127.0.0.1/x",
                "httpUserTextField", "u", "httpPasswordField", "p"));
        await(add2);
        // Highest configured id 7, plus 10 and 1, gives 18, padded to five digits like the
        // configured ids.
        assertEquals("00018|HTTP (D)|null|null|HTTP\n", rows(f, "modulesTable"));
        // The counter file holds the last handed-out id as plain digits without padding.
        assertEquals("18", Files.readString(new File("config/moduleId").toPath()));
    }

    @Test
    void renamingOrRemovingAServerOrProxyUpdatesTheModulesThatUseIt() {
        // Modules 00001 to 00004 use proxy px, each through its own type-specific key; 00005 uses
        // SMTP server mail1 and 00006 uses O365 server o365_01. proxyIds and serverIds depend on
        // this split of four and two.
        mainFile("com.modules", "00001;00002;00003;00004;00005;00006", "com.servers", "mail1;o365_01", "com.proxies", "px");
        props("config/modules/00001.properties", "moduleType", "FTP", "ftp.proxyID", "px");
        props("config/modules/00002.properties", "moduleType", "SFTP", "sftp.proxyID", "px");
        props("config/modules/00003.properties", "moduleType", "PLD", "pld.proxyID", "px");
        props("config/modules/00004.properties", "moduleType", "HTTP", "http.proxyID", "px");
        props("config/modules/00005.properties", "moduleType", "SMTP", "mail.smtpServerID", "mail1");
        props("config/modules/00006.properties", "moduleType", "O365", "mail.smtpServerID", "o365_01");
        smtpServerFile("mail1", 25);
        props("config/servers/o365_01.properties", "serverType", "O365", "o365cc.fromaddress", "cm@example.test");
        props("config/proxies/px.properties", "proxy.type", "HTTP", "proxy.host", "h", "proxy.port", "1");
        ConfigMainFrame f = start("AdminRightsGranted");

        select(f, "proxiesTable", 0);
        var rename = press(f, "renameProxyButton");
        answer("Proxy ID", "office", 0);
        await(rename);
        // The rename reaches the in-memory config of all four proxy-using modules before anything
        // is saved.
        assertEquals("[office, office, office, office]", proxyIds());
        await(press(f, "saveButton"));                          // the modules' files follow too
        assertEquals("office", read("config/modules/00004.properties").getProperty("http.proxyID"));
        select(f, "proxiesTable", 0);
        var remove = press(f, "removeProxyButton");
        answer("Delete proxy", null, 0);
        await(remove);
        // Deleting the proxy sets each module's proxy id to the <NONE> marker rather than to null.
        assertEquals("[<NONE>, <NONE>, <NONE>, <NONE>]", proxyIds());

        // Row 0 is mail1 and row 1 is o365_01, so hub0 replaces mail1 and hub1 replaces o365_01.
        for (int row : new int[] {0, 1}) {
            select(f, "serversTable", row);
            var renameServer = press(f, "renameServerButton");
            // Renaming a server first asks for confirmation, then for the new id.
            answer("Rename server", null, 0);
            answer("Server ID", "hub" + row, 0);
            await(renameServer);
        }
        assertEquals("[hub0, hub1]", serverIds());
        await(press(f, "saveButton"));
        // The O365 module refers to its server through the same mail.smtpServerID key as the SMTP
        // module.
        assertEquals("hub1", read("config/modules/00006.properties").getProperty("mail.smtpServerID"));
        // Row 0 is used twice: after the first removal, the remaining server moves up to row 0.
        for (int row : new int[] {0, 0}) {
            select(f, "serversTable", row);
            var removeServer = press(f, "removeServerButton");
            answer("Delete server", null, 0);
            await(removeServer);
        }
        // Unlike a removed proxy, a removed server leaves null in the module config.
        assertEquals("[null, null]", serverIds());
        await(press(f, "saveButton"));
        assertNull(read("config/modules/00003.properties").getProperty("pld.proxyID"));   // no proxy
        // A null server id is saved as an empty value, while the PLD module's proxy key is left
        // out entirely.
        assertEquals("", read("config/modules/00005.properties").getProperty("mail.smtpServerID"));
    }

    /**
     * Lists the proxy id of the first four modules in list order. FTP's getter is spelled
     * getProxyId and the others getProxyID; any other type shows as ?.
     */
    static String proxyIds() {
        return edt(() -> modules().stream().limit(4).map(c -> switch (c) {
            case FTPModuleConfig x -> x.getProxyId();
            case SFTPModuleConfig x -> x.getProxyID();
            case PLDModuleConfig x -> x.getProxyID();
            case HTTPModuleConfig x -> x.getProxyID();
            default -> "?";
        }).toList().toString());
    }

    static String serverIds() {
        // Expects every module from the fifth on to be an SMTPModuleConfig, which in the rename
        // test includes the O365 module.
        return edt(() -> modules().stream().skip(4).map(c -> ((SMTPModuleConfig) c).getSmtpServerID()).toList().toString());
    }

    static List<AbstractModuleConfig> modules() {
        // Reads the singleton's current list, so results reflect whatever the GUI has changed;
        // callers wrap it in edt.
        return ConfigModuleManager.getInstance().getModuleList().stream().map(m -> m.getConfig()).collect(Collectors.toList());
    }

    @Test
    void anO365ServerAndModuleAreAddedAndTheModuleIsEditedWithTheSmtpModulePanel() throws Exception {
        mainFile("com.servers", "mail1");
        smtpServerFile("mail1", 25);
        ConfigMainFrame f = start("AdminRightsGranted");

        var addServer = press(f, "addServerButton");
        answer("New server", "O365", 0);
        // A null input accepts the id the prompt suggests.
        answer("Server ID", null, 0);                           // suggested o365_01
        ok(panel("Server configuration", ServerConfigPanelO365.class, "fromAddressTextField", "cm@example.test",
                "graphUrlTextField", "https://graph.example.test", "clientIdTextField", "c", "clientSecretPasswordField", "s",
                "tenantTextField", "t", "scopeTextField", "https://graph.example.test/.default"));
        await(addServer);
        // The O365 server is listed with its type after the SMTP server.
        assertEquals("mail1|SMTP\no365_01|O365\n", rows(f, "serversTable"));

        var add = press(f, "addModuleButton");
        answer("New module", "O365", 0);
        chooseName(null, null, "office mail");
        // The O365 module opens the SMTP module panel class, whose server combo must offer both
        // servers.
        ModuleConfigPanelSMTP p = panel("Module configuration", ModuleConfigPanelSMTP.class);
        JComboBox<?> servers = field(p, "smtpServerComboBox");
        // Two items, mail1 and o365_01: SMTP and O365 servers are both choices.
        assertEquals(2, (int) edt(servers::getItemCount));
        set(p, "smtpServerComboBox", "o365_01");
        set(p, "toAddressTextField", "a@example.test");
        set(p, "subjectTextField", "Report");
        ok(p);
        await(add);
        assertEquals("00012|O365 (U)|null|null|office mail\n", rows(f, "modulesTable"));
        await(press(f, "saveButton"));
        // After Save, the server and module files carry O365 as their type, and the module keeps
        // its server through mail.smtpServerID.
        assertEquals("O365", read("config/servers/o365_01.properties").getProperty("serverType"));
        assertEquals("O365", read("config/modules/00012.properties").getProperty("moduleType"));
        assertEquals("o365_01", read("config/modules/00012.properties").getProperty("mail.smtpServerID"));
        assertEquals("Report", read("config/modules/00012.properties").getProperty("mail.subject"));
    }

    @Test
    void saveRewritesOnlyChangedFilesAndKeepsTheWhitelist() throws Exception {
        mainFile("com.modules", "00001;00002");
        props("config/modules/00001.properties", "moduleType", "FTP", "ftp.host", "a", "kept.mark", "1");
        props("config/modules/00002.properties", "moduleType", "FTP", "ftp.host", "b", "kept.mark", "2");
        props("config/proxies/old.properties", "proxy.type", "HTTP");
        for (String keep : List.of("ls.properties", "lang.properties", "log4j2.xml.template", "x.bak")) {
            write("config/" + keep, "k=v\n");
        }
        write("config/stale.properties", "k=v\n");
        write("log4j2.xml.template", "<Configuration name=\"from-template\"><Appenders/><Loggers/></Configuration>");
        ConfigMainFrame f = start("AdminRightsGranted");

        // Row 1 is module 00002; it is the only module edited.
        var edit = doubleClick(f, "modulesTable", 1);
        ok(panel("Module configuration", ModuleConfigPanelFTP.class, "ftpHostTextField", "b2", "ftpUserTextField", "u",
                "ftpPasswordField", "p"));
        await(edit);
        await(press(f, "saveButton"));

        assertEquals("1", read("config/modules/00001.properties").getProperty("kept.mark"));   // unchanged: kept as it was
        assertNull(read("config/modules/00002.properties").getProperty("kept.mark"));          // edited: rewritten
        assertEquals("b2", read("config/modules/00002.properties").getProperty("ftp.host"));
        // A proxy file not listed in com.proxies is removed by Save.
        assertFalse(new File("config/proxies/old.properties").exists());
        // stale.properties is not on the whitelist, so Save removes it.
        assertFalse(new File("config/stale.properties").exists());
        String log4j = Files.readString(new File("config/log4j2.xml").toPath());
        // config/log4j2.xml is built from the working directory's template and includes an entry
        // for module 00002.
        assertTrue(log4j.contains("from-template") && log4j.contains("MODULE_00002"), log4j);
        // The whitelisted files and x.bak survive Save byte for byte.
        for (String keep : List.of("ls.properties", "lang.properties", "log4j2.xml.template", "x.bak")) {
            assertEquals("k=v\n", Files.readString(new File("config/" + keep).toPath()), keep);
        }
    }

    @Test
    void saveWorksOnAWorkingDirectoryWithoutConfigFolder() {
        delete(new File("config").toPath());
        ConfigMainFrame f = start("AdminRightsGranted");

        var module = press(f, "addModuleButton");              // an id is handed out; no hvs32.rootpath yet
        answer("New module", "HTTP", 0);
        // The pane's text is only checked for the name Lizenz.ini.
        String error = answer("ERROR!", null, 0);
        assertTrue(error.contains("Lizenz.ini"), error);
        await(module);
        // Removes whatever the failed add created, so the proxy part again starts without a config
        // folder.
        delete(new File("config").toPath());

        var add = press(f, "addProxyButton");
        // A null input keeps the suggested id proxy_01.
        answer("Proxy ID", null, 0);
        ok(panel("Proxy configuration", ProxyConfigPanel.class, "proxyTypeComboBox", "HTTP", "proxyHostTextField", "h",
                "proxyPortSpinner", 8080));
        await(add);
        await(press(f, "saveButton"));

        assertEquals("proxy_01", read("config/com_manager.properties").getProperty("com.proxies"));
        assertEquals("h", read("config/proxies/proxy_01.properties").getProperty("proxy.host"));
        // Save leaves exactly one entry in config_backup.
        assertEquals(1, new File("config_backup").list().length);

        delete(new File("config").toPath());                    // Save without a module, server or proxy file to write
        select(f, "proxiesTable", 0);
        var remove = press(f, "removeProxyButton");
        answer("Delete proxy", null, 0);
        await(remove);
        await(press(f, "saveButton"));
        // Even with no module, server or proxy file to write, Save still writes these five main
        // files.
        for (String saved : List.of("com_manager", "hvs32database", "restserver", "errorhandler", "websync")) {
            assertTrue(new File("config/" + saved + ".properties").exists(), saved);
        }
    }
}

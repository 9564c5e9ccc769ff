/*
 * Sets up, in the working directory, the files and servers that the gateway job tests need. It
 * writes the HVS32 licence file and registers our client id and secret in GatewayStub's data
 * folder before starting the gateway on a port the system picks. It saves a websync configuration
 * whose URLs point at that port and starts a GreenMail SMTP server for the error mails. Tests call
 * startGateway before webSync, since webSync needs the port the gateway got. Afterwards, received
 * and isReceived look in the gateway's received folder for the JSON the jobs posted. write, props,
 * freePort and HVS_ROOT come from the static import of ServiceTestSupport.
 */
package de.bririvan.hsc_gateway;

import static de.bririvan.com_manager.ServiceTestSupport.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.bririvan.com_manager.bo.COMConfigManager;
import standin.GatewayStub;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Test helpers for the gateway jobs: the gateway stand-in (stubs/) with its data folder in the
 * working directory, config/websync.properties pointing at it, the HVS32 root's Lizenz.ini (no
 * Subscription key: the gated tasks stay behind their gate) and an SMTP server for Mailer.
 */
public final class GatewayTestSupport {

    public static final String ACCOUNT = "4711";
    /**
     * The gateway looks for this id in clients.properties, and webSync sends the same id, so a
     * token request only succeeds while both sides are built from these constants.
     */
    public static final String CLIENT_ID = "com-manager-" + ACCOUNT;
    /** 32 bytes: HS256 needs a key of at least 256 bits */
    public static final String CLIENT_SECRET = "s3cret-for-the-gateway-stand-in!";
    /**
     * Made absolute once, against the working directory at class load, and handed to GatewayStub
     * as its data folder; find() also resolves received/ against it.
     */
    public static final Path DATA = Path.of("gateway-data").toAbsolutePath();
    public static final String LIZENZ_INI = "[Lizenz]\nAccount=" + ACCOUNT + "\nDPD=ON~2031-12-31\nUPS=OFF\n";

    private GatewayTestSupport() {
    }

    /** Lizenz.ini under the HVS32 root, which the licence status (as the service's start sets it) points at. */
    public static void lizenzIni() {
        write("hvs32/Lizenz.ini", LIZENZ_INI);
        LicenseStatusHandler.getInstance().getLicense().setHvs32RootPath(HVS_ROOT.getPath());
    }

    /** Starts the stand-in on a free port; it knows our client id and secret. */
    public static GatewayStub startGateway() throws IOException {
        // Written before start(), so the file is already in place when the gateway comes up;
        // webSync puts the same id and secret into the configuration.
        write("gateway-data/clients.properties", CLIENT_ID + "=" + CLIENT_SECRET + "\n");
        // Port 0 leaves the choice of port to the system; callers read the bound port with
        // getPort() and pass it to webSync.
        GatewayStub gateway = new GatewayStub("127.0.0.1", 0, DATA);
        gateway.start();
        return gateway;
    }

    /**
     * Saves config/websync.properties (encrypted, as the configurator saves it) with the URLs of
     * the stand-in on the given port, every interval 0 unless the pairs set it; returns it as read back.
     */
    public static ConfigWebSync webSync(int gatewayPort, String... keyValues) throws IOException {
        String base = "http://127.0.0.1:" + gatewayPort;
        Properties p = new Properties();
        // Every endpoint shares one base URL, so a port where nothing listens (as the
        // unreachable-gateway test uses) makes every request fail the same way.
        p.setProperty("request.token.jwt.url", base + "/token");
        p.setProperty("request.client_id", CLIENT_ID);
        p.setProperty("request.client_secret", CLIENT_SECRET);
        p.setProperty("request.configuration.heartbeat.url", base + "/configuration/%s");
        p.setProperty("request.license.heartbeat.url", base + "/license");
        p.setProperty("request.statistics.request.url", base + "/statistic/%s");
        p.setProperty("request.statistics.response.url", base + "/statistic/result");
        p.setProperty("request.sysinfo.request.url", base + "/sysinfo/%s");
        p.setProperty("request.sysinfo.response.url", base + "/sysinfo/result");
        p.setProperty("request.mail.job.url", base + "/mail/%s");
        p.setProperty("request.notification.url", base + "/notification");
        p.setProperty("error.process.interval", "0");
        // The tests look for these two texts in the body of the error mail.
        p.setProperty("error.licenseInactive.msg", "The licence is not active.");
        p.setProperty("error.targetNotReachable.msg", "The gateway cannot be reached.");
        // The pairs are read as key, value, key, value and set after the defaults, so a pair
        // replaces a default; e.g. ("error.targetNotReachable.tries", "2") adds one key. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        ConfigWebSync cfg = new ConfigWebSync();
        cfg.loadFromProperties(p);
        // mkdirs makes the config folder the configuration is saved into, and it just returns
        // false when the folder already exists.
        new File("config").mkdirs();
        COMConfigManager.saveWebSyncConfig(cfg);
        // Returns the copy read back rather than cfg, so tests work with what survives the
        // encrypted save and load, e.g. the client secret after decryption.
        return COMConfigManager.getWebSyncConfig();
    }

    /** Writes a file of the stand-in's data folder, e.g. "jobs/mail.json" or "configuration.json". */
    public static void gatewayFile(String name, String content) {
        write("gateway-data/" + name, content);
    }

    /**
     * Waits for the first file the stand-in stored under received/ whose name starts with the
     * prefix (e.g. "sysinfo-si-1", "notification-") and returns its JSON.
     */
    public static JsonObject received(String prefix) throws Exception {
        // The deadline is 15 seconds from the first call.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            Optional<Path> f = find(prefix);
            // The check comes before the sleep, so a file that is already there returns at once.
            // Past the deadline with nothing found, orElseThrow fails the test with an
            // AssertionError naming the prefix.
            if (f.isPresent() || System.currentTimeMillis() > end) {
                return JsonParser.parseString(Files.readString(f.orElseThrow(() -> new AssertionError(prefix + " not received"))))
                        .getAsJsonObject();
            }
            // Looks again every 100 ms, which is about 150 looks before giving up.
            Thread.sleep(100);
        }
    }

    /**
     * Does not wait, so false only means nothing has arrived yet.
     */
    public static boolean isReceived(String prefix) throws IOException {
        return find(prefix).isPresent();
    }

    private static Optional<Path> find(String prefix) throws IOException {
        Path dir = DATA.resolve("received");
        // Until the gateway stores its first file the folder may not exist; that counts as nothing
        // received instead of letting Files.list throw.
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        // try-with-resources closes the directory stream. Sorting makes the pick among several
        // matches the lexicographically first path, e.g. notification-1.json before
        // notification-2.json, rather than the listing order.
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().startsWith(prefix) && p.toString().endsWith(".json")).sorted().findFirst();
        }
    }

    /** An SMTP server on a free port and config/errorhandler.properties sending Mailer's mails to it. */
    public static GreenMail startMailServer() {
        // The port is chosen first because it has to be written into errorhandler.properties
        // before the server starts.
        int port = freePort();
        // Key/value pairs as in webSync; mail.toaddress is the recipient that the mail job test
        // checks.
        props("config/errorhandler.properties", "mail.sendmail", "true", "mode", "SMTP", "mail.smtphost", "127.0.0.1",
                "mail.smtpport", String.valueOf(port), "mail.fromaddress", "commanager@example.com",
                "mail.toaddress", "admin@example.com", "mail.subject", "COM manager");
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        return mail;
    }
}

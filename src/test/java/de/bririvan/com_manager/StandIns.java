/*
 * Starts the PLD upload and O365 Graph servers from the standin package on data kept under DIR.
 * After each start it points the JVM's default trust store at the store file in DIR through system
 * properties. pldReceived and mails read back what those servers wrote to disk, mails taking the
 * Message object out of each JSON file under DIR/mail/<mailbox>. until polls a condition for tests
 * that wait on asynchronous delivery.
 */
package de.bririvan.com_manager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.O365GraphServer;
import standin.PldUploadServer;
import standin.StandInTls;

/**
 * Starts the PLD and O365 stand-ins of stubs/ with their data under standin/ in the working
 * directory, and hands their certificate to this JVM as trust store (as a run does with
 * -Djavax.net.ssl.trustStore). The O365 host names reach 127.0.0.1 through StandInHostsResolver.
 */
public final class StandIns {

    public static final File DIR = new File("standin").getAbsoluteFile();
    public static final String PLD_USER = "pld-user";
    public static final String PLD_PASSWORD = "pld-pw\u00e4";
    public static final String TENANT = "tenant-1";
    public static final String CLIENT = "client-1";
    public static final String SECRET = "secret-1";
    public static final String SENDER = "sender@example.org";

    private StandIns() {
    }

    public static PldUploadServer pld() throws Exception {
        // Port 0 lets the OS choose the port.
        PldUploadServer s = new PldUploadServer(0, PldUploadServer.DEFAULT_PATH, PLD_USER, PLD_PASSWORD, DIR);
        // This must run before the first TLS connection in the JVM, because the default SSL
        // context reads these properties when it is first created and keeps them.
        trust();
        return s;
    }

    public static O365GraphServer o365() throws Exception {
        // Binds ADDRESS on port 443, the port an https URL without an explicit port uses, because
        // StandInHostsResolver sends the HOSTS names to that address.
        O365GraphServer s = new O365GraphServer(StandInHostsResolver.ADDRESS, 443, DIR, TENANT, CLIENT, SECRET, List.of(SENDER));
        trust();
        return s;
    }

    private static void trust() {
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, StandInTls.TRUST_STORE).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", StandInTls.PASSWORD);
    }

    /** The files the PLD stand-in accepted. */
    public static List<String> pldReceived() {
        return contents(new File(DIR, "received"));
    }

    /** The messages the Graph stand-in kept for the mailbox, oldest first. */
    public static List<JsonObject> mails(String mailbox) {
        List<JsonObject> l = new ArrayList<>();
        for (String s : contents(new File(DIR, "mail/" + mailbox))) {
            l.add(JsonParser.parseString(s).getAsJsonObject().getAsJsonObject("Message"));
        }
        return l;
    }

    /** Text of the files in the folder, ordered by name length and name (1.json before 10.json). */
    public static List<String> contents(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist, e.g. before anything was
        // received, and the method then gives an empty list.
        if (files == null) {
            return List.of();
        }
        // Ordering by length first gives numeric order for numbered names: "2.json" (length 6)
        // comes before "10.json" (length 7), where a plain string comparison would put "10.json"
        // first; names of equal length fall back to alphabetical order.
        Arrays.sort(files, (a, b) -> a.getName().length() != b.getName().length()
                ? a.getName().length() - b.getName().length() : a.getName().compareTo(b.getName()));
        List<String> l = new ArrayList<>();
        for (File f : files) {
            try {
                l.add(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Made unchecked so that callers such as until conditions can read files inside
                // lambdas.
                throw new UncheckedIOException(e);
            }
        }
        return l;
    }

    public static void until(BooleanSupplier condition, String what) {
        // The deadline is 30 s with a check every 50 ms; a timeout or an interrupt becomes an
        // AssertionError, so the test fails instead of erroring.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

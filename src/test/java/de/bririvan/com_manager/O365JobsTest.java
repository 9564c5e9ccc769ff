/*
 * Runs the mail jobs against a local Graph server, using one service started once for the whole
 * class. The setup writes five server configs and three modules, covering a working O365 server, a
 * wrong secret, a foreign mailbox, an empty client id and a plain SMTP server. Each test posts a
 * request and then polls the sender's mailbox on the Graph server for a message with its own
 * subject. Because that mailbox keeps growing across tests, subjects have to stay unique. The
 * error-handler test writes its config only after the service has started and removes it again
 * afterwards.
 */
package de.bririvan.com_manager;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static de.bririvan.com_manager.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import de.bririvan.smartutils.crypt.Crypter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.O365GraphServer;

/**
 * The mail jobs through an O365 server config and an O365 module, from the service's start,
 * against the sign-in and Graph stand-in (its host names resolved to this machine by the test
 * class path's StandInHostsResolver).
 */
class O365JobsTest {

    /**
     * The Graph server, the service and its REST port are shared by all tests and are torn down in
     * stop.
     */
    static O365GraphServer graph;
    static COMManagerService service;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        graph = o365();
        port = freePort();
        // Each id in com.modules and com.servers must have a matching file under config/modules or
        // config/servers, which the following lines write.
        mainConfig(port, "com.modules", "00031;00032;00033", "com.servers", "o365;o365bad;o365nobox;o365noid;smtp1");
        server("o365", SENDER, SECRET);
        server("o365bad", SENDER, "wrong");
        server("o365nobox", "other@example.org", SECRET);
        // An empty client id is appended after the default one. The test that expects "client id
        // is empty!" shows that this later entry is the value the service reads.
        server("o365noid", SENDER, SECRET, "o365cc.client_id", "");
        props("config/servers/smtp1.properties", "serverType", "SMTP");
        props("config/modules/00031.properties", "moduleType", "O365", "module.id", "31", "mail.smtpServerID", "o365",
                "mail.toAddress", "to1@example.org;to2@example.org", "mail.ccAddress", "cc@example.org",
                "mail.subject", "Carrier files", "mail.text", "files attached");
        props("config/modules/00032.properties", "moduleType", "O365", "module.id", "32", "mail.smtpServerID", "smtp1",
                "mail.toAddress", "to1@example.org", "mail.subject", "x");
        props("config/modules/00033.properties", "moduleType", "O365", "module.id", "33", "mail.smtpServerID", "o365",
                "mail.subject", "x");
        write("hvs32/out/a.txt", "file A");
        write("hvs32/out/b.txt", "file B");
        service = startService();
    }

    @AfterAll
    static void stop() {
        service.stop();
        graph.stop();
    }

    /**
     * Builds an O365 server config from fixed defaults, with the extra pairs copied after them.
     * With no extra pairs, the copy only duplicates kv.
     */
    static void server(String id, String from, String secret, String... more) {
        String[] kv = { "serverType", "O365", "o365cc.fromaddress", from, "o365cc.fromname", "COM manager",
                "o365cc.client_id", CLIENT, "o365cc.client_secret.enc", Crypter.encrypt(secret), "o365cc.tenant_id", TENANT };
        String[] all = Arrays.copyOf(kv, kv.length + more.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        props("config/servers/" + id + ".properties", all);
    }

    static String send(String json) throws Exception {
        return post(port, "/send/", "application/json", json);
    }

    /** Waits for the message with the subject in the sender's mailbox of the stand-in. */
    static JsonObject mail(String subject) {
        // Waits until the message has arrived, then reads the mailbox again to return it. until
        // fails with the given text when the wait runs out.
        until(() -> mails(SENDER).stream().anyMatch(m -> subject.equals(m.get("subject").getAsString())), "mail " + subject);
        return mails(SENDER).stream().filter(m -> subject.equals(m.get("subject").getAsString())).findFirst().orElseThrow();
    }

    static String addresses(JsonObject m, String field) {
        StringBuilder sb = new StringBuilder();
        m.getAsJsonArray(field).forEach(r -> sb.append(r.getAsJsonObject().getAsJsonObject("emailAddress").get("address").getAsString()).append(';'));
        return sb.toString();
    }

    static String attachment(JsonObject m, int i) {
        JsonObject a = m.getAsJsonArray("attachments").get(i).getAsJsonObject();
        // Returns "name=content", with the Base64 contentBytes decoded as UTF-8. For example,
        // out/a.txt gives "a.txt=file A".
        return a.get("name").getAsString() + "=" + new String(Base64.getDecoder().decode(a.get("contentBytes").getAsString()), StandardCharsets.UTF_8);
    }

    @Test
    void sendDeliversTheMessageWithItsFields() throws Exception {
        String r = send("{\"serverID\":\"o365\",\"messageSubject\":\"Send JSON\",\"messageText\":\"plain\",\"messageTextHTML\":\"<b>html</b>\","
                + "\"messageReceiver\":\"a@example.org;b@example.org\",\"messageReceiverCC\":\"c@example.org\",\"messageReceiverBCC\":\"d@example.org\","
                + "\"messageReplyReceiver\":\"e@example.org\",\"files\":[\"out/a.txt\"]}");
        assertTrue(r.contains("\"statusCode\": \"0\""), r);
        JsonObject m = mail("Send JSON");
        assertEquals("a@example.org;b@example.org;", addresses(m, "toRecipients"));
        assertEquals("c@example.org;", addresses(m, "ccRecipients"));
        assertEquals("d@example.org;", addresses(m, "bccRecipients"));
        assertEquals("e@example.org;", addresses(m, "replyTo"));
        // When messageTextHTML is given, the body is the HTML text with contentType html, and the
        // plain messageText is not the content sent.
        assertEquals("html", m.getAsJsonObject("body").get("contentType").getAsString());
        assertEquals("<b>html</b>", m.getAsJsonObject("body").get("content").getAsString());
        // The sender's display name comes from o365cc.fromname of the server config, not from the
        // request.
        assertEquals("COM manager", m.getAsJsonObject("from").getAsJsonObject("emailAddress").get("name").getAsString());
        assertEquals("a.txt=file A", attachment(m, 0));
    }

    @Test
    void sendMessageTakesTheXmlRequest() throws Exception {
        String r = post(port, "/sendMessage/", "text/plain", "<Request><serverID>o365</serverID><messageSubject>Send XML</messageSubject>"
                + "<messageText>text only</messageText><messageReceiver>a@example.org</messageReceiver></Request>");
        assertTrue(r.contains("<statusCode>0</statusCode>"), r);
        JsonObject m = mail("Send XML");
        assertEquals("text only", m.getAsJsonObject("body").get("content").getAsString());
        assertEquals("a@example.org;", addresses(m, "toRecipients"));
    }

    @Test
    void uploadThroughAnO365ModuleMailsTheFiles() throws Exception {
        // Module 00031 supplies the recipients, subject and text, so the request only names the
        // files. The attachments keep the order of the request.
        String r = post(port, "/upload/", "application/json", "{\"moduleId\":\"00031\",\"files\":[\"out/a.txt\",\"out/b.txt\"]}");
        assertTrue(r.contains("\"statusCode\": \"0\""), r);
        JsonObject m = mail("Carrier files");
        assertEquals("to1@example.org;to2@example.org;", addresses(m, "toRecipients"));
        assertEquals("cc@example.org;", addresses(m, "ccRecipients"));
        assertEquals("files attached", m.getAsJsonObject("body").get("content").getAsString());
        assertEquals("a.txt=file A", attachment(m, 0));
        assertEquals("b.txt=file B", attachment(m, 1));
    }

    @Test
    void aFailedJobSendsTheErrorMailInO365Mode() throws Exception {
        // This file is written after the service started. The test therefore depends on the error
        // handler reading its settings when a job fails, and deleting it in finally keeps later
        // tests from sending error mails.
        File cfg = props("config/errorhandler.properties", "mode", "O365", "mail.sendmail", "true", "mail.fromaddress", SENDER,
                "mail.toaddress", "ops@example.org", "mail.subject", "COM manager error", "o365cc.client_id", CLIENT,
                "o365cc.client_secret.enc", Crypter.encrypt(SECRET), "o365cc.tenant_id", TENANT);
        try {
            String r = send("{\"serverID\":\"o365bad\",\"messageSubject\":\"Refused\",\"messageText\":\"x\",\"messageReceiver\":\"a@example.org\",\"files\":[\"out/b.txt\"]}");
            // The wrong client secret is refused by the sign-in endpoint, and its message is
            // passed through into the response.
            assertTrue(r.contains("\"statusCode\": \"COM53C00400\"") && r.contains("Invalid client secret provided."), r);
            JsonObject m = mail("COM manager error");
            assertEquals("ops@example.org;", addresses(m, "toRecipients"));
            assertTrue(m.getAsJsonObject("body").get("content").getAsString().contains("Error-Code: COM53C00400"));
            // The error mail carries the failed request's file as its attachment.
            assertEquals("b.txt=file B", attachment(m, 0));

            r = post(port, "/upload/", "application/json", "{\"moduleId\":\"00031\",\"files\":[\"out/missing.txt\"]}");
            assertTrue(r.contains("\"statusCode\": \"COM21C00130\""), r);
            // Both error mails share the configured subject, so this one is found by the error
            // code in its body instead of through mail().
            until(() -> mails(SENDER).stream().anyMatch(x -> x.getAsJsonObject("body").get("content").getAsString()
                    .contains("Error-Code: COM21C00130")), "error mail of a request without files");
        } finally {
            cfg.delete();
        }
    }

    @Test
    void refusalsAndErrorsAreMappedToTheirCodes() throws Exception {
        String r = send("{\"serverID\":\"o365nobox\",\"messageSubject\":\"s\",\"messageText\":\"x\",\"messageReceiver\":\"a@example.org\"}");
        assertTrue(r.contains("\"statusCode\": \"COM53C00400\"") && r.contains("The requested user 'other@example.org' is invalid."), r);

        r = send("{\"serverID\":\"o365noid\",\"messageSubject\":\"s\",\"messageText\":\"x\",\"messageReceiver\":\"a@example.org\"}");
        assertTrue(r.contains("\"statusCode\": \"COM50C03200\"") && r.contains("client id is empty!"), r);

        r = post(port, "/upload/", "application/json", "{\"moduleId\":\"00032\",\"files\":[\"out/a.txt\"]}");
        // Module 00032 points at smtp1, whose serverType is SMTP, so the O365 module refuses it
        // before any request is sent.
        assertTrue(r.contains("\"statusCode\": \"COM50C01100\"") && r.contains("server id is not pointing to O365 server!"), r);

        r = post(port, "/upload/", "application/json", "{\"moduleId\":\"00033\",\"files\":[\"out/a.txt\"]}");
        // Module 00033 has no mail.toAddress, which yields its own code.
        assertTrue(r.contains("\"statusCode\": \"COM53C00101\""), r);
    }
}

/*
 * Starts the service once for the whole class against a local GreenMail SMTP server, then drives
 * the message, list and error-mail paths over HTTP with JSON and XML bodies and checks what
 * arrives in GreenMail. The config written in start() and the files it creates must exist before
 * startService, because the service reads them when it starts. All tests share the service, the
 * mail server and the config directory, so each test mails its own receiver addresses and the
 * counts from mailsTo stay independent. Settings saved inside a test, such as module configs and
 * the server "late", stay in place for the tests that run after it.
 */
package de.bririvan.com_manager.bo.server.rest;

import static de.bririvan.com_manager.ServiceTestSupport.freePort;
import static de.bririvan.com_manager.ServiceTestSupport.get;
import static de.bririvan.com_manager.ServiceTestSupport.mainConfig;
import static de.bririvan.com_manager.ServiceTestSupport.resetWorkDir;
import static de.bririvan.com_manager.ServiceTestSupport.startService;
import static de.bririvan.com_manager.bo.server.rest.RestJobSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import de.bririvan.com_manager.COMManagerService;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.modules.ftp.FTPModuleConfig;
import de.bririvan.com_manager.bo.modules.http.HTTPModuleConfig;
import de.bririvan.com_manager.util.errorhandler.MailerConfig;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /send/, /sendMessage/, /sendQ/, /queueSendMessage/, the module and server lists and the error
 * mail, from the service's start against GreenMail.
 */
class RestMessageTest {

    /**
     * REST port of the service under test, chosen free before the main config is written so that
     * the config can name it.
     */
    static int port;
    /**
     * Used both by the SMTP server "mail1" and by the error mailer config in the failed-job test,
     * so both deliver into the same GreenMail.
     */
    static int smtpPort;
    static GreenMail smtp;
    static COMManagerService service;

    @BeforeAll
    static void start() throws Exception {
        resetWorkDir();
        port = freePort();
        // The order "mail1;late" in com.servers is the order moduleAndServerLists expects from
        // /servers/ and /getServerList/; "late" gets its SMTP settings only in the queued test.
        mainConfig(port, "com.modules", "00023;00021;00022", "com.servers", "mail1;late");
        // The port is assigned inside the call so the field holds it for saveSmtpServer and for
        // the error mailer later.
        smtp = smtpServer(smtpPort = freePort());
        saveSmtpServer("mail1", smtpPort, "commanager@sender.test");
        hvsFile("out/invoice.pdf", "pdf");
        // Started last, after the config and out/invoice.pdf exist.
        service = startService();
    }

    @AfterAll
    static void stop() {
        service.stop();
        smtp.stop();
    }

    @Test
    void sendWithHtmlCcBccReplyToAndAttachment() throws Exception {
        // One request fills every optional field at once; the file path is relative to the folder
        // that hvsFile writes into.
        String answer = postJson(port, "/send/", json("serverID", "mail1", "messageSubject", "Invoice 4711", "messageText", "plain text",
                "messageTextHTML", "<b>html text</b>", "messageReceiver", "to@customer.test", "messageReceiverCC", "cc@customer.test",
                "messageReceiverBCC", "bcc@customer.test", "messageReplyReceiver", "reply@customer.test", "files", List.of("out/invoice.pdf")));

        assertStatus("0", answer);
        // Each of To, Cc and Bcc must receive exactly one delivery, which shows the Bcc address
        // was used as a recipient.
        for (String to : List.of("to@customer.test", "cc@customer.test", "bcc@customer.test")) {
            mailsTo(smtp, to, 1);
        }
        MimeMessage m = mailsTo(smtp, "to@customer.test", 1).get(0);
        assertEquals("Invoice 4711", m.getSubject());
        assertEquals("cc@customer.test", m.getRecipients(Message.RecipientType.CC)[0].toString());
        // The delivered copy must not carry a Bcc header, so other receivers cannot see that
        // address.
        assertNull(m.getHeader("Bcc"));
        assertEquals("reply@customer.test", m.getReplyTo()[0].toString());
        String raw = GreenMailUtil.getWholeMessage(m);
        // Plain and HTML text must both sit in a multipart/alternative part; raw is passed as the
        // failure message to show the whole mail.
        assertTrue(raw.contains("plain text") && raw.contains("<b>html text</b>") && raw.contains("multipart/alternative"), raw);
        MimeMultipart mp = (MimeMultipart) m.getContent();
        // Part 0 holds the texts and part 1 the attachment, named by file name only, without its
        // out/ folder.
        assertEquals("invoice.pdf", mp.getBodyPart(1).getFileName());
        // Attachments are copied into temp for sending, and that copy must be removed afterwards;
        // await polls until the folder is empty.
        await(() -> new File("temp").list().length == 0, "temp copy deleted");
    }

    @Test
    void sendMessageOverTheXmlEndpointToTwoReceivers() throws Exception {
        // Two receivers go in one field, separated by ';'.
        String answer = postXml(port, "/sendMessage/", xml("serverID", "mail1", "messageSubject", "Hello", "messageText", "just text",
                "messageReceiver", "one@xml.test;two@xml.test"));

        // The XML answer echoes the serverID of the request.
        assertTrue(answer.contains("<serverID>mail1</serverID>"), answer);
        assertStatus("0", answer);
        MimeMessage m = mailsTo(smtp, "two@xml.test", 1).get(0);
        assertEquals("just text", GreenMailUtil.getBody(m).trim());
        // The two receivers get one mail with both in To, not two separate mails.
        assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
    }

    @Test
    void queuedSendIsRetriedWithTheRequestsCountAndDelay() throws Exception {
        // "late" points at a port where droppingServer accepts connections, counts them in
        // attempts and drops them, so the first send fails.
        int latePort = freePort();
        saveSmtpServer("late", latePort, "commanager@sender.test");
        AtomicInteger attempts = new AtomicInteger();
        try (ServerSocket down = droppingServer(latePort, attempts)) {
            // With maxRepeatCount 2 and a 1-second delay, the queued send answers "0" at once and
            // retries after its first attempt fails.
            assertStatus("0", postJson(port, "/sendQ/", json("serverID", "late", "messageSubject", "Queued", "messageText", "later",
                    "messageReceiver", "queue@customer.test", "maxRepeatCount", 2, "repeatDelayInSec", 1, "files", List.of("out/invoice.pdf"))));
            // Waits for the first attempt before the try block closes the dropping socket, so a
            // retry can only reach the GreenMail started next on the same port.
            await(() -> attempts.get() == 1, "first attempt");
        }
        // This server takes over latePort; the retry due about one second later delivers the mail
        // here.
        GreenMail late = smtpServer(latePort);
        try {
            MimeMessage m = mailsTo(late, "queue@customer.test", 1).get(0);
            assertEquals("Queued", m.getSubject());
        } finally {
            late.stop();
        }
    }

    @Test
    void queuedMessageWithoutAttachmentsOverTheXmlEndpoint() throws Exception {
        // A queued send with no files field must still deliver.
        String answer = postXml(port, "/queueSendMessage/", xml("serverID", "mail1", "messageSubject", "No files", "messageText", "text only",
                "messageReceiver", "plain@customer.test"));

        assertStatus("0", answer);
        assertEquals("No files", mailsTo(smtp, "plain@customer.test", 1).get(0).getSubject());
    }

    @Test
    void moduleAndServerLists() throws Exception {
        // The same config object is saved again under another id after changing its ffType, so the
        // test relies on saveModule storing the settings at the time of the call.
        HTTPModuleConfig edi = httpModule("http://127.0.0.1/x", false);
        edi.setFfType("DPD");
        saveModule("00023", edi);
        edi.setFfType("DHL");
        saveModule("00021", edi);
        HTTPModuleConfig plainDownload = httpModule("http://127.0.0.1/y", true);
        plainDownload.setEdiModule(false);
        saveModule("00022", plainDownload);

        String xmlList = get(port, "/getModuleList/");
        // Position of each id in the XML list; -1 would mean the id is missing.
        int dhl = xmlList.indexOf("<id>00021</id>"), plain = xmlList.indexOf("<id>00022</id>"), dpd = xmlList.indexOf("<id>00023</id>");
        // Expected order: 00022, the non-EDI module, first, then the EDI modules sorted by carrier
        // type, DHL before DPD.
        assertTrue(plain >= 0 && plain < dhl && dhl < dpd, "non-EDI first, then by carrier type:\n" + xmlList);
        // The display text joins the id and the ffType with " | ".
        assertTrue(xmlList.contains("<display>00021 | DHL</display>"), xmlList);
        assertTrue(get(port, "/modules/").contains("\"downloadModule\": true"));

        // All whitespace is removed so that only the server names and their order are compared,
        // not the JSON formatting.
        assertTrue(get(port, "/servers/").replaceAll("\\s", "").contains("\"servers\":[\"mail1\",\"late\"]"));
        String servers = get(port, "/getServerList/");
        assertTrue(servers.indexOf("<id>mail1</id>") < servers.indexOf("<id>late</id>"), servers);
    }

    @Test
    void failedJobMailsTheErrorWithTheFilesUpToTheSizeLimit() throws Exception {
        // The error mailer is pointed at the same GreenMail so the error mail can be checked like
        // any other.
        MailerConfig mc = new MailerConfig();
        mc.setSendMail(true);
        mc.setMail_smtpHost("127.0.0.1");
        mc.setMail_smtpPort(smtpPort);
        mc.setMail_fromAddress("commanager@sender.test");
        mc.setToAddress("errors@ops.test");
        mc.setMailSubject("COM error");
        mc.setAttachFiles(true);
        // A limit of 0 MB: the 1 MiB big.bin must be left out, while the three-byte invoice.pdf is
        // still attached.
        mc.setMaxAttachmentSizeInMB(0);
        Properties p = new Properties();
        mc.saveToProperties(p);
        COMConfigManager.saveConfig("errorhandler", p);
        // 1024 * 1024 characters of "x", which is one MiB, above the limit.
        hvsFile("out/big.bin", "x".repeat(1024 * 1024));

        int ftpPort = freePort();
        FTPModuleConfig c = ftpModule(ftpPort);
        // One repeat with no delay: the first attempt plus one repeat makes the 2 attempts
        // asserted below.
        c.setMaxRepeatCount(1);
        c.setRepeatDelayInSec(0);
        saveModule("00031", c);
        AtomicInteger attempts = new AtomicInteger();
        // the mail is sent in its own thread, which reads config/errorhandler.properties: keep it until the mail is in
        try (ServerSocket broken = droppingServer(ftpPort, attempts)) {
            String answer = postJson(port, "/upload/", json("moduleId", "00031", "files", List.of("out/invoice.pdf", "out/big.bin")));

            // The direct upload returns its error code in the answer only after both attempts have
            // failed against the dropping socket.
            assertStatus("COM51C00100", answer);
            assertEquals(2, attempts.get());
            MimeMessage m = mailsTo(smtp, "errors@ops.test", 1).get(0);
            assertEquals("COM error", m.getSubject());
            String raw = GreenMailUtil.getWholeMessage(m);
            assertTrue(raw.contains("Error-Code: COM51C00100") && raw.contains("Handler-ID: 00031"), raw);
            assertTrue(raw.contains("filename=invoice.pdf"), raw);
            // Only the attachment header is checked, so the error mail may still name big.bin
            // elsewhere.
            assertFalse(raw.contains("filename=big.bin"), "over the size limit");
            await(() -> new File("temp").list().length == 0, "temp copies deleted after the error mail");
        } finally {
            // Removes the error mailer config so later tests do not send error mails.
            new File("config/errorhandler.properties").delete();
        }
    }

    @Test
    void mistakesTheCodeChecksFor() throws Exception {
        // /send/ without messageReceiver and /sendMessage/ without it are expected to answer with
        // different codes.
        assertStatus("COM21C00310", postJson(port, "/send/", json("serverID", "mail1", "messageSubject", "s", "messageText", "t")));
        assertStatus("COM21C00300", postXml(port, "/sendMessage/", xml("serverID", "mail1", "messageSubject", "s", "messageText", "t")));
        // A queued send to a server id that is not configured.
        assertStatus("COM21C00610", postJson(port, "/sendQ/", json("serverID", "nosuchserver", "messageSubject", "s", "messageText", "t",
                "messageReceiver", "r@x.test")));
        // Bad input on the download endpoints: an empty moduleId, and a body that is not XML.
        assertStatus("COM21C00200", postJson(port, "/download/", json("moduleId", "", "destinationDir", "in")));
        assertStatus("COM21C00200", postXml(port, "/downloadFile/", "not xml"));
        // An XML body cut off after its opening tag.
        assertStatus("COM21C00600", postXml(port, "/queueSendMessage/", "<Request>"));
    }
}

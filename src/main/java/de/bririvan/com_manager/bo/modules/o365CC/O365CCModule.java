/*
 * Sends email through the Microsoft Graph sendMail call, using client-secret credentials and a
 * sender mailbox taken from the server config. Upload requests take recipients, subject and body
 * from the module config. Send-message requests take them from DynamicValuesSendMessageO365CC
 * values. Each handler builds a new credential and GraphServiceClient on every call, fills a
 * Message with sender, recipients, subject, body and optional file attachments, and posts it
 * without saving it to Sent Items. Failures are returned as Response objects rather than thrown:
 * most return at once, but cc, bcc and reply-to failures only replace the response and let the
 * send go on.
 */
package de.bririvan.com_manager.bo.modules.o365CC;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.sendmail.SendMailPostRequestBody;

import de.bririvan.com_manager.bo.modules.AbstractCommunicationModule;
import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;

import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the request handler and module config (or null) to AbstractCommunicationModule and keeps
 * typed references to both configs for its own handlers.
 */
public class O365CCModule extends AbstractCommunicationModule {
    /**
     * Supplies client id, secret, tenant id, scope and graph url, plus the sender address and
     * display name. The sender address also names the mailbox that performs the send.
     */
    private final O365CCServerConfig serverConfig;
    /**
     * Null when the module is built with the two-argument constructor. handleUploadRequest turns
     * that into an error response, and handleSendMessageRequest never reads this field.
     */
    private final O365CCModuleConfig moduleConfig;

    /**
     * Constructor for setups that send uploads, whose recipients, subject and text come from
     * moduleConfig.
     */
    public O365CCModule(RequestHandler requestHandler, O365CCModuleConfig moduleConfig, O365CCServerConfig serverConfig) throws RemoteException {
        super(requestHandler, moduleConfig);
        this.serverConfig = serverConfig;
        this.moduleConfig = moduleConfig;
    }

    /**
     * Without a module config, upload requests end in error COM53C00100-series responses,
     * downloads always fail, and only handleSendMessageRequest can complete a send.
     */
    public O365CCModule(RequestHandler requestHandler, O365CCServerConfig serverConfig) throws RemoteException {
        super(requestHandler, null);
        this.serverConfig = serverConfig;
        this.moduleConfig = null;
    }

    /**
     * Checks the server config fields in a fixed order (client id, secret, tenant id, scope, graph
     * url) and throws IllegalArgumentException on the first one that is null or empty.
     * sendErrorMail is only logged. The handlers split getScope() outside any try block, so they
     * depend on this check having passed.
     */
    @Override
    public void init(boolean sendErrorMail) throws Exception {
        log.trace("init(" + sendErrorMail + ")");
        if (this.serverConfig.getClientId() == null || this.serverConfig.getClientId().isEmpty())
            throw new IllegalArgumentException("client id is empty!");
        if (this.serverConfig.getClientSecret() == null || this.serverConfig.getClientSecret().isEmpty())
            throw new IllegalArgumentException("client secret is invalid!");
        if (this.serverConfig.getTenantId() == null || this.serverConfig.getTenantId().isEmpty())
            throw new IllegalArgumentException("tenant id is empty!");
        // The graph url check is reached only after the scope check did not throw.
        if (this.serverConfig.getScope() == null || this.serverConfig.getScope().isEmpty()) throw new IllegalArgumentException("scope is empty!");
        else if (this.serverConfig.getGraphUrl() == null || this.serverConfig.getGraphUrl().isEmpty()) throw new IllegalArgumentException("graph url is empty!");
    }

    /**
     * Builds and sends one mail per upload request. Input checks come first, then credential and
     * client, then the message parts in order, and the send is last. An error before the Response
     * is created at the recipient stage returns immediately.
     */
    @Override
    protected Response handleUploadRequest(DynamicValuesUpload dynamicValues, boolean sendErrorMail, boolean testMode, boolean deleteUploadedTestFiles) {
        // Logs only the file names, and prints "null" instead of dereferencing a missing
        // dynamicValues.
        log.info("handleUploadRequest(" + (dynamicValues == null ? "null" :
                "fileNames=" + dynamicValues.getFileNames()) + ", "
                + sendErrorMail + ", " + testMode + ")");

        // This error response is built without dynamicValues, because there are none to pass on.
        if (dynamicValues == null) {
            RuntimeException e = new RuntimeException("DynamicValuesUpload are null!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM21C00100", e, sendErrorMail);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        // Needed because the two-argument constructor leaves moduleConfig null, and every later
        // step reads from it.
        if (this.moduleConfig == null) {
            IllegalArgumentException e = new IllegalArgumentException("module config is null!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00100", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        // Only the to address is required. Cc, bcc and reply-to are optional and are handled
        // further down.
        if (this.moduleConfig.getMail_toAddress() == null || this.moduleConfig.getMail_toAddress().isEmpty()) {
            IllegalArgumentException e = new IllegalArgumentException("receiver address is empty!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00101", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // The subject is required here, while the body text may be missing and is later replaced
        // by a single space.
        if (this.moduleConfig.getMail_Subject() == null || this.moduleConfig.getMail_Subject().isEmpty()) {
            IllegalArgumentException e = new IllegalArgumentException("subject is empty!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00102", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // Scopes are separated by semicolons. For example, "a;b" yields two scopes, and a value
        // with no semicolon yields one.
        String[] scopes = this.serverConfig.getScope().split(";");
        String clientId = this.serverConfig.getClientId();
        String clientSecret = this.serverConfig.getClientSecret();
        String tenantId = this.serverConfig.getTenantId();

        // Neither object is cached, so each request authenticates anew with the current
        // serverConfig values.
        ClientSecretCredential credential;
        GraphServiceClient graphClient;

        // Credential, client and Message construction failures all report the same code,
        // COM53C00105, so the log stack trace is what tells them apart.
        try {
            credential = new ClientSecretCredentialBuilder()
                    .clientId(clientId)
                    .tenantId(tenantId)
                    .clientSecret(clientSecret)
                    .build();
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00105", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        try{
            if (null == scopes || null == credential) {
                throw new RuntimeException("no scopes or credentials!");
            }
            // The client obtains tokens from the credential for the scopes parsed above when the
            // request is sent.
            graphClient = new GraphServiceClient(credential, scopes);
        } catch (Exception e){
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00105", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        // Created up front but filled only in the final send step, once the message is complete.
        SendMailPostRequestBody sendMailPostRequestBody = new SendMailPostRequestBody();
        Message msg;
        try {
            msg = new Message();
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00105", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // Sets the sender from serverConfig. The display name is added only when it is non-empty,
        // otherwise Graph receives the bare address.
        try {
            Recipient fromRecipient = new Recipient();
            EmailAddress fromAddress = new EmailAddress();
            fromAddress.setAddress(this.serverConfig.getFromAddress());
            String fromName = this.serverConfig.getFromName();
            if (fromName != null && !fromName.isEmpty()) {
                fromAddress.setName(fromName);
            }
            fromRecipient.setEmailAddress(fromAddress);
            msg.setFrom(fromRecipient);
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00130", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        try {

            // Addresses are split on commas without trimming. For example, "a@x, b@y" produces
            // "a@x" and " b@y" with its leading space kept. A failure here aborts the request with
            // COM53C00131.
            String toMailString = this.moduleConfig.getMail_toAddress();
            // A whitespace-only address passes the isEmpty check above but is skipped here, so the
            // message goes on without to recipients set.
            if(toMailString != null && !toMailString.isBlank()){
                String[] toMailList = toMailString.split(",");
                ArrayList<Recipient> toRecipients = new ArrayList<>();

                for (String s : toMailList) {
                    Recipient toRecipient = new Recipient();
                    EmailAddress toAddress = new EmailAddress();
                    toAddress.setAddress(s);
                    toRecipient.setEmailAddress(toAddress);
                    toRecipients.add(toRecipient);
                }
                msg.setToRecipients(toRecipients);
            }

        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00131", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // Starts as the success response. A cc, bcc or reply-to failure replaces it with a warning
        // response and the mail is still sent, while a send failure replaces whatever it holds.
        Response response = new Response(getRequestHandler());

        // Cc is optional: a null or blank value leaves the message's cc list unset. Addresses are
        // split on commas exactly as for the to list.
        try {
            String ccMailString = this.moduleConfig.getMail_ccMailAddress();
            if(ccMailString != null && !ccMailString.isBlank()){
                String[] ccMailList = ccMailString.split(",");
                ArrayList<Recipient> ccRecipients = new ArrayList<>();

                for (String s : ccMailList) {
                    Recipient ccRecipient = new Recipient();
                    EmailAddress ccAddress = new EmailAddress();
                    ccAddress.setAddress(s);
                    ccRecipient.setEmailAddress(ccAddress);
                    ccRecipients.add(ccRecipient);
                }
                msg.setCcRecipients(ccRecipients);
            }

        } catch (Exception e) {
            // Passes 2 instead of 4 and does not return, so the failure is recorded and building
            // continues.
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00132", e, sendErrorMail, dynamicValues);
            log.warn(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }

        // Bcc follows the same optional, comma-separated pattern as cc, with its own warning code.
        try {
            String bccMailString = this.moduleConfig.getMail_bccMailAddress();
            if(bccMailString != null && !bccMailString.isBlank()){
                String[] bccMailList = bccMailString.split(",");
                ArrayList<Recipient> bccRecipients = new ArrayList<>();

                for (String s : bccMailList) {
                    Recipient bccRecipient = new Recipient();
                    EmailAddress bccAddress = new EmailAddress();
                    bccAddress.setAddress(s);
                    bccRecipient.setEmailAddress(bccAddress);
                    bccRecipients.add(bccRecipient);
                }
                msg.setBccRecipients(bccRecipients);
            }
        } catch (Exception e) {
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00133", e, sendErrorMail, dynamicValues);
            log.warn(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }

        // Reply-to addresses are where replies go instead of the sender. They are optional and
        // parsed on commas like the other lists.
        try {
            String replyMailString = this.moduleConfig.getMail_replyMailAddress();
            if(replyMailString != null && !replyMailString.isBlank()){
                String[] replyMailList = replyMailString.split(",");
                ArrayList<Recipient> replyRecipients = new ArrayList<>();

                for (String s : replyMailList) {
                    Recipient replyRecipient = new Recipient();
                    EmailAddress replyAddress = new EmailAddress();
                    replyAddress.setAddress(s);
                    replyRecipient.setEmailAddress(replyAddress);
                    replyRecipients.add(replyRecipient);
                }
                msg.setReplyTo(replyRecipients);
            }

        } catch (Exception e) {
            // If more than one optional list fails, only the last warning survives in response.
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00134", e, sendErrorMail, dynamicValues);
            log.warn(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }


        try {

            // The subject was checked non-empty above, so it is set exactly as configured.
            msg.setSubject(this.moduleConfig.getMail_Subject());

        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53W00135", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // HTML is chosen when the HTML text is non-blank, otherwise plain text is used. For
        // example, an HTML value of "   " is blank and falls through to the text branch.
        ItemBody body = new ItemBody();
        if (this.moduleConfig.getMail_HTMLText() != null && !this.moduleConfig.getMail_HTMLText().isBlank()) {
            log.debug("handleUploadRequest(...) - building html email");
            try {

                body.setContentType(BodyType.Html);
                // In this branch the HTML text is already known to be non-blank, so the ternary
                // always picks it.
                body.setContent((this.moduleConfig.getMail_HTMLText() != null && !moduleConfig.getMail_HTMLText().isEmpty() ? this.moduleConfig.getMail_HTMLText() : " "));

            } catch (Exception e) {
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00111", e, sendErrorMail, dynamicValues);
                log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
                return r;
            }
        }else{
            log.debug("handleUploadRequest(...) - building simple email");
            try {
                body.setContentType(BodyType.Text);
                // A null or empty plain text becomes a single space, so the body content is never
                // empty.
                body.setContent((this.moduleConfig.getMail_text() != null && !moduleConfig.getMail_text().isEmpty() ? this.moduleConfig.getMail_text() : " "));
            } catch (Exception e) {
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00111", e, sendErrorMail, dynamicValues);
                log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
                return r;
            }
        }

        // Attached after either branch, so the message always carries exactly one body.
        msg.setBody(body);

        
        // Files are attached only outside test mode and only when sendFile() is true. In test mode
        // the mail is sent without attachments.
        if (!testMode && dynamicValues.sendFile()) {
            try {
                // Called with testMode, which is always false inside this branch.
                List<TempFileHandler.TempFile> tempFiles = dynamicValues.getTempFiles(testMode);
                List<Attachment> attachments = new ArrayList<>();
                for(TempFileHandler.TempFile tf : tempFiles){
                    log.debug("handleUploadRequest(...) - attaching file '" + tf + "'");
                    FileAttachment att = new  FileAttachment();
                    // Graph needs this OData type to read the generic Attachment entry as a file
                    // attachment carrying content bytes.
                    att.setOdataType("#microsoft.graph.fileAttachment");
                    att.setName(tf.getName());

                    // The whole file is read into memory, so request size grows with the
                    // attachments. Any unreadable file aborts the whole send with COM53C00120.
                    byte[] content = Files.readAllBytes(tf.getFile().toPath());
                    att.setContentBytes(content);
                    attachments.add(att);
                    log.info("handleUploadRequest(...) - file '" + tf + "' successfully attached");
                }

                // Replaces any attachment list on the message with the files gathered here, in the
                // order getTempFiles returned them.
                msg.setAttachments(attachments);
            } catch (Exception e) {
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00120", e, sendErrorMail, dynamicValues);
                log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
                return r;
            }
        }

        // Posts through the mailbox of the configured from address, the same address set as sender
        // above. saveToSentItems is false, so no copy is kept in that mailbox.
        try {
            log.debug("handleUploadRequest(...) - sending mail...");
            sendMailPostRequestBody.setMessage(msg);
            sendMailPostRequestBody.setSaveToSentItems(false);
            graphClient.users().byUserId(this.serverConfig.getFromAddress()).sendMail().post(sendMailPostRequestBody);
            log.info("handleUploadRequest(...) - mail to '" + moduleConfig.getMail_toAddress() + "' successfully sent");

        } catch (Exception e) {
            // A send failure overwrites any earlier warning, so the caller sees COM53C00300 rather
            // than a recipient warning.
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00300", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }

        // Returns the success response, the last recipient warning, or the send error, whichever
        // was assigned last.
        return response;
    }

    /**
     * Downloads are not offered by this module. Every call logs and returns an error response with
     * the value 3, whatever the input.
     */
    @Override
    protected Response handleDownloadRequest(DynamicValuesDownload dynamicValues, boolean sendErrorMail, boolean testMode) {
        log.info("handleDownloadRequest(" + (dynamicValues == null ? "null" :
                "destinationDirString=" + dynamicValues.getDestinationDirString()) + ", "
                + sendErrorMail + ", " + testMode + ")");

        UnsupportedOperationException e = new UnsupportedOperationException("Not supported!");
        // Built without dynamicValues, so a null argument is handled the same as any other.
        Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM53C99999", e, sendErrorMail);
        log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
        return r;
    }

    /**
     * Follows the same steps as handleUploadRequest, but takes recipients, subject and text from
     * DynamicValuesSendMessageO365CC. Address lists here accept both semicolons and commas, and
     * the plain message text is required even when HTML text is given.
     */
    @Override
    protected Response handleSendMessageRequest(DynamicValuesSendMessage dynamicValues, boolean sendErrorMail, boolean testMode) {
        log.info("handleSendMessageRequest(" + (dynamicValues == null ? "null" :
                "fileNames=" + dynamicValues.getFileNames()) + ", "
                + sendErrorMail + ", " + testMode + ")");

        // Checked before the type test, so a null argument gets its own code, COM53C00200.
        if (dynamicValues == null) {
            IllegalArgumentException e = new IllegalArgumentException("values null!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00200", e, sendErrorMail);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        // The pattern variable values is bound only when the type matches, and all later reads of
        // message fields go through it.
        if (!(dynamicValues instanceof DynamicValuesSendMessageO365CC values)) {
            IllegalArgumentException e = new IllegalArgumentException("values not instanceof DynamicValuesSendMessageO365!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00201", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        // Only the main receiver is required. Cc, bcc and reply-to are optional below.
        if (values.getMessageReceiver() == null || values.getMessageReceiver().isEmpty()) {
            IllegalArgumentException e = new IllegalArgumentException("receiver address is empty!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00202", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        if (values.getMessageSubject() == null || values.getMessageSubject().isEmpty()) {
            IllegalArgumentException e = new IllegalArgumentException("subject is empty!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00203", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // Required even if getMessageTextHTML() is set and will be used as the body instead.
        if (values.getMessageText() == null || values.getMessageText().isEmpty()) {
            IllegalArgumentException e = new IllegalArgumentException("mail text is empty!");
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00204", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // Same semicolon scope parsing as in handleUploadRequest, and it likewise relies on init
        // having checked the scope.
        String[] scopes = this.serverConfig.getScope().split(";");
        String clientId = this.serverConfig.getClientId();
        String clientSecret = this.serverConfig.getClientSecret();
        String tenantId = this.serverConfig.getTenantId();

        ClientSecretCredential credential;
        GraphServiceClient graphClient;

        // As in the upload path, the credential and client are built per call, and both failure
        // points report COM53C00105.
        try {
            credential = new ClientSecretCredentialBuilder()
                    .clientId(clientId)
                    .tenantId(tenantId)
                    .clientSecret(clientSecret)
                    .build();
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00105", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        try{
            if (null == scopes || null == credential) {
                throw new RuntimeException("no scopes or credentials!");
            }
            graphClient = new GraphServiceClient(credential, scopes);
        } catch (Exception e){
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00105", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }
        SendMailPostRequestBody sendMailPostRequestBody = new SendMailPostRequestBody();
        Message msg;
        try {
            msg = new Message();
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00105", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // Sender handling matches the upload path, but a failure reports COM53C00230.
        try {
            Recipient fromRecipient = new Recipient();
            EmailAddress fromAddress = new EmailAddress();
            fromAddress.setAddress(this.serverConfig.getFromAddress());
            String fromName = this.serverConfig.getFromName();
            if (fromName != null && !fromName.isEmpty()) {
                fromAddress.setName(fromName);
            }
            fromRecipient.setEmailAddress(fromAddress);
            msg.setFrom(fromRecipient);
        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00230", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        try {

            // Semicolons are turned into commas before splitting. For example, "a@x;b@y,c@z"
            // becomes three recipients, each kept without trimming.
            String toMailString = values.getMessageReceiver().replaceAll(";", ",");
            if(toMailString != null && !toMailString.isBlank()){
                String[] toMailList = toMailString.split(",");
                ArrayList<Recipient> toRecipients = new ArrayList<>();

                for (String s : toMailList) {
                    Recipient toRecipient = new Recipient();
                    EmailAddress toAddress = new EmailAddress();
                    toAddress.setAddress(s);
                    toRecipient.setEmailAddress(toAddress);
                    toRecipients.add(toRecipient);
                }
                msg.setToRecipients(toRecipients);
            }

        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00231", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        // Success default, which later warnings or a send error may replace, as in
        // handleUploadRequest.
        Response response = new Response(getRequestHandler());

        try {
            // The outer check skips a null or empty value, and the inner check then also skips a
            // value made only of whitespace.
            if(values.getMessageReceiverCC() != null && !values.getMessageReceiverCC().isEmpty()){
                String ccMailString = values.getMessageReceiverCC().replaceAll(";", ",");
                if(ccMailString != null && !ccMailString.isBlank()){
                    String[] ccMailList = ccMailString.split(",");
                    ArrayList<Recipient> ccRecipients = new ArrayList<>();

                    for (String s : ccMailList) {
                        Recipient ccRecipient = new Recipient();
                        EmailAddress ccAddress = new EmailAddress();
                        ccAddress.setAddress(s);
                        ccRecipient.setEmailAddress(ccAddress);
                        ccRecipients.add(ccRecipient);
                    }
                    msg.setCcRecipients(ccRecipients);
                }
            }

        } catch (Exception e) {
            // Recorded as a warning with value 2, and building goes on toward sending.
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00232", e, sendErrorMail, dynamicValues);
            log.warn(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }

        try {
            // Bcc accepts the same mixed semicolon and comma separators as cc.
            if(values.getMessageReceiverBCC() != null && !values.getMessageReceiverBCC().isEmpty()){
                String bccMailString = values.getMessageReceiverBCC().replaceAll(";", ",");
                if(bccMailString != null && !bccMailString.isBlank()){
                    String[] bccMailList = bccMailString.split(",");
                    ArrayList<Recipient> bccRecipients = new ArrayList<>();

                    for (String s : bccMailList) {
                        Recipient bccRecipient = new Recipient();
                        EmailAddress bccAddress = new EmailAddress();
                        bccAddress.setAddress(s);
                        bccRecipient.setEmailAddress(bccAddress);
                        bccRecipients.add(bccRecipient);
                    }
                    msg.setBccRecipients(bccRecipients);
                }
            }
        } catch (Exception e) {
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00233", e, sendErrorMail, dynamicValues);
            log.warn(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }

        try {
            // Reply-to is optional and parsed with the same separator handling.
            if(values.getMessageReplyReceiver() != null && !values.getMessageReplyReceiver().isEmpty()){
                String replyMailString = values.getMessageReplyReceiver().replaceAll(";", ",");
                if(replyMailString != null && !replyMailString.isBlank()){
                    String[] replyMailList = replyMailString.split(",");
                    ArrayList<Recipient> replyRecipients = new ArrayList<>();

                    for (String s : replyMailList) {
                        Recipient replyRecipient = new Recipient();
                        EmailAddress replyAddress = new EmailAddress();
                        replyAddress.setAddress(s);
                        replyRecipient.setEmailAddress(replyAddress);
                        replyRecipients.add(replyRecipient);
                    }
                    msg.setReplyTo(replyRecipients);
                }
            }

        } catch (Exception e) {
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 2, "COM53W00234", e, sendErrorMail, dynamicValues);
            log.warn(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }

        try {

            // The subject was checked non-empty above.
            msg.setSubject(values.getMessageSubject());

        } catch (Exception e) {
            Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53W00235", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
            return r;
        }

        ItemBody body = new ItemBody();
        // A non-blank HTML text wins. Otherwise the plain message text is used, and since it was
        // checked non-empty above, the single-space fallback is not reached on this path.
        if (values.getMessageTextHTML() != null && !values.getMessageTextHTML().isBlank()) {
            log.debug("handleUploadRequest(...) - building html email");
            try {

                body.setContentType(BodyType.Html);
                body.setContent((values.getMessageTextHTML() != null && !values.getMessageTextHTML().isEmpty() ? values.getMessageTextHTML() : " "));

            } catch (Exception e) {
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00111", e, sendErrorMail, dynamicValues);
                log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
                return r;
            }
        }else{
            log.debug("handleUploadRequest(...) - building simple email");
            try {
                body.setContentType(BodyType.Text);
                body.setContent((values.getMessageText() != null && !values.getMessageText().isEmpty() ? values.getMessageText() : " "));
            } catch (Exception e) {
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00111", e, sendErrorMail, dynamicValues);
                log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
                return r;
            }
        }

        msg.setBody(body);

        
        // As in uploads, attachments are added only outside test mode and only when sendFile() is
        // true.
        if (!testMode && dynamicValues.sendFile()) {
            try {
                List<TempFileHandler.TempFile> tempFiles = dynamicValues.getTempFiles(testMode);
                List<Attachment> attachments = new ArrayList<>();
                for(TempFileHandler.TempFile tf : tempFiles){
                    log.debug("handleUploadRequest(...) - attaching file '" + tf + "'");
                    FileAttachment att = new  FileAttachment();
                    // Graph needs this type to read the attachment as a file attachment.
                    att.setOdataType("#microsoft.graph.fileAttachment");
                    att.setName(tf.getName());

                    // Each file is read fully into memory, and one read failure aborts the request
                    // with COM53C00120.
                    byte[] content = Files.readAllBytes(tf.getFile().toPath());
                    att.setContentBytes(content);
                    attachments.add(att);
                    log.info("handleUploadRequest(...) - file '" + tf + "' successfully attached");
                }

                msg.setAttachments(attachments);
            } catch (Exception e) {
                Response r = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00120", e, sendErrorMail, dynamicValues);
                log.error(getRequestHandler() + ", " + r.getStatusCode() + " | " + r.getErrorTextEN(), e);
                return r;
            }
        }

        // Sends from the serverConfig from address without a Sent Items copy. A failure here
        // yields COM53C00400, which replaces any earlier warning.
        try {
            log.debug("handleSendMessageRequest(...) - sending mail ...");
            sendMailPostRequestBody.setMessage(msg);
            sendMailPostRequestBody.setSaveToSentItems(false);
            graphClient.users().byUserId(this.serverConfig.getFromAddress()).sendMail().post(sendMailPostRequestBody);
            log.info("handleSendMessageRequest(...) - mail to '" + values.getMessageReceiver() + "' successfully sent");

        } catch (Exception e) {
            response = ErrorHandler.createErrorResponse(getRequestHandler(), 4, "COM53C00400", e, sendErrorMail, dynamicValues);
            log.error(getRequestHandler() + ", " + response.getStatusCode() + " | " + response.getErrorTextEN(), e);
        }

        // Returns the success response, the last recipient warning, or the send error, whichever
        // was assigned last.
        return response;
    }

}

/*
 * Exposes the communication manager's operations as JAX-RS endpoints: synchronous and queued
 * upload, download, message sending, module and server lists, and a license status report. Each
 * transfer operation has two entry points. One takes XML text, which Xml2PojoConverter turns into
 * a ConfigHelper, and answers in XML. The other takes JSON, which Gson and Lib2PojoMapper turn
 * into the same helper, and answers with pretty-printed JSON. Both entry points funnel into one
 * private worker that returns a Response. Workers catch Throwable around each step and turn
 * failures into error Responses built by ErrorHandler and logged here; the error code says which
 * stage failed.
 */
package de.bririvan.com_manager.bo.server.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.hvs32.licence.HVS32LicenceHelper;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.ModuleConfigFactory;
import de.bririvan.com_manager.bo.modules.TempFileHandler;
import de.bririvan.com_manager.bo.processing_queue.QueueManager;
import de.bririvan.com_manager.bo.processing_queue.jobs.SendMessageJob;
import de.bririvan.com_manager.bo.processing_queue.jobs.UploadJob;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.util.ws.Lib2PojoMapper;
import de.bririvan.com_manager.util.ws.Pojo2LibMapper;
import de.bririvan.com_manager.util.xml.ConfigHelperDownload;
import de.bririvan.com_manager.util.xml.ConfigHelperSendMessage;
import de.bririvan.com_manager.util.xml.ConfigHelperUpload;
import de.bririvan.com_manager.util.xml.Pojo2XmlConverter;
import de.bririvan.com_manager.util.xml.Xml2PojoConverter;
import de.bririvan.com_manager.vo.ModuleListResponse;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.com_manager.vo.ServerListResponse;
import de.bririvan.commanager.com.vo.request.ComMngrRequestDownload;
import de.bririvan.commanager.com.vo.request.ComMngrRequestSend;
import de.bririvan.commanager.com.vo.request.ComMngrRequestUpload;
import de.bririvan.commanager.com.vo.response.ComMngrResponse;
import de.bririvan.commanager.com.vo.response.ComMngrResponseDownload;
import de.bririvan.commanager.com.vo.response.ComMngrResponseModules;
import de.bririvan.commanager.com.vo.response.ComMngrResponseServers;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.hsc_gateway.util.HSCLogManager;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.LicenseStatusCode;
import de.bririvan.hsc_gateway.vo.license.LicenseStatusResponse;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.core.log.LoggerClassHolder;
import de.bririvan.smartutils.logging.LogTrxIDGen;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

@Path("/")
public class RestFunctions {
    /**
     * The logger name is the shared prefix plus this class's name, so logging configuration must
     * target that combined name.
     */
    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + RestFunctions.class.getName());
    /**
     * A separate log manager whose license logger receives the output of the license endpoints,
     * apart from LOG.
     */
    private final HSCLogManager logManager = new HSCLogManager(getClass());

    /**
     * Serializer for every JSON reply. It is built once in the constructor with pretty printing
     * and HTML escaping turned off, so characters such as <, > and & in error texts appear
     * literally. Request parsing uses a fresh default Gson per call instead.
     */
    private final Gson responseGSON;
    /**
     * Formats the license expiration date as day.month.year with 24-hour time at a fixed +01:00
     * offset with no daylight-saving shift; for example, an Instant at 12:00 UTC prints as 13:00.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(
            ZoneOffset.ofHours(1));

    public RestFunctions() {
        this.responseGSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    /**
     * GET /echo/{echo} logs the path segment with the calling thread's id and returns it unchanged
     * as plain text.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/echo/{echo}")
    public String echo(@PathParam("echo") String echo) {
        LOG.info("echo(...) - tid" + Thread.currentThread().threadId() + " - echo: " + echo);

        return echo;
    }

    /**
     * Wrapper for upload() with data parameter
     */
    @POST
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Path("/upload/")
    public String upload(String request) {
        // The whole raw request body is logged at info level before any parsing.
        LOG.info("upload(...) - tid" + Thread.currentThread().threadId() + " - data:\r\n" + request);

        // r stays null while every step succeeds; any failure sets r to an error Response, and a
        // non-null r skips the worker call.
        ConfigHelperUpload chu = null;
        ComMngrRequestUpload rqu = null;
        Response r = null;
        try {
            // A JsonSyntaxException leaves rqu null and records COM21C00100 in r. The mapper below
            // is still called with that null, and if it throws, its error response replaces the
            // one already in r.
            rqu = new Gson().fromJson(request, ComMngrRequestUpload.class);
        } catch (JsonSyntaxException jse) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00100", jse, "upload(...)", " - data: '" + request.toString() + "'");
        }
        try {
            chu = Lib2PojoMapper.createConfigHelperUpload(rqu);
        } catch (Throwable t) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00100", t, "upload(...)", " - data: '" + request.toString() + "'");
        }
        // Covers a mapper that returns null without throwing, so a null helper never reaches the
        // worker.
        if (chu == null && r == null) {
            // sollte eine IOException geben, die vorher gefangen wird
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00100", new Exception("couldn't read entry data!"), "upload(...)",
                    " - data: '" + request.toString() + "'");
        }
        if (r == null) {
            r = upload(chu);
        }

        // Success and error results alike are mapped to ComMngrResponse and serialized with the
        // pretty-printing Gson.
        ComMngrResponse response = Pojo2LibMapper.createComMngrResponse(r);
        String responseString = responseGSON.toJson(response);

        // The request handler is added to the log line only when parsing produced a helper.
        LOG.info("upload(...) - tid" + Thread.currentThread().threadId() + (chu == null ? "" : ", " + chu.getRequestHandler()) + " - "
                + responseString);
        return responseString;
    }

    /**
     * Wrapper for upload() with xmlData parameter
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/uploadFile/")
    public String uploadFile(String xmlData) {
        // Anfrage
        LOG.info("uploadFile(...) - tid" + Thread.currentThread().threadId() + " - xmlData:\r\n" + xmlData);

        ConfigHelperUpload chu;
        try {
            // An XML parse failure returns an XML error string at once. It uses the unknown-module
            // handler because no request handler could be read from the input.
            chu = Xml2PojoConverter.createDynamicValuesUpload(xmlData);
        } catch (Throwable t) {
            return getErrorResponseString(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00100", t, "uploadFile(...)", " - xmlData: '" + xmlData + "'");
        }

        Response r = upload(chu);

        // The helper converts the result to XML and logs it; the line after logs it again, this
        // time with the request handler.
        String responseString = getResponseStringOfResponse("uploadFile(...)", r);

        // Antwort
        LOG.info("uploadFile(...) - tid" + Thread.currentThread().threadId() + ", " + chu.getRequestHandler() + " - Response:\r\n" + responseString);
        return responseString;
    }

    /**
     * Synchronous upload worker. It resolves the module configuration from the request's numeric
     * id, writes streamed values to temp files, then calls the module manager with retries. The
     * error code identifies the failing stage: configuration COM21C00110, temp files
     * COM21C00130/00131, module call COM21C00120.
     */
    private Response upload(ConfigHelperUpload chu) {

        AbstractModuleConfig config;
        try {
            config = ModuleConfigFactory.createModuleConfig(chu.getNummericId());
        } catch (Throwable t) {
            return getErrorResponse(chu.getRequestHandler(), "COM21C00110", t, "uploadFile(...)");
        }

        // DynamicValues in eine Temp-Datei schreiben, falls sie als Stream
        // übertragen wurden
        try {
            // This must run before the module call, because handleUploadRequest receives the same
            // DynamicValues object. A FileNotFoundException maps to COM21C00130 and any other
            // exception to COM21C00131. The DynamicValues object is passed along to the error
            // response as its temp file handler.
            chu.getDvu().createTempFiles();
        } catch (Exception e) {
            String errorCode;
            if (e instanceof FileNotFoundException) {
                errorCode = "COM21C00130";
            } else {
                errorCode = "COM21C00131";
            }
            return getErrorResponse(chu.getRequestHandler(), errorCode, e, "uploadFile(...)", chu.getDvu());
        }

        // i counts the attempts started so far; it drives the retry log text, the last-attempt
        // flag and the loop condition.
        int i = 0;
        try {
            Response response;
            // At most getMaxRepeatCount()+1 attempts are made, and only the final possible attempt
            // passes true as the flag. With a maximum of 2, attempts i=1 and i=2 pass false and
            // i=3 passes true; a response type of 3 or more repeats the call until i exceeds 2.
            // With a maximum of 0, the single attempt passes true. A response type of 2 or less
            // ends the loop early.
            do {
                if (i > 0) {
                    LOG.warn("uploadFile(...) - tid" + Thread.currentThread().threadId() + ", " + chu.getRequestHandler() + " - upload failed -> retry #" + i + "/" + config.getMaxRepeatCount() + " in " + config.getRepeatDelayInSec()
                            + " seconds!");
                    try {
                        // Waits the configured delay, converted from seconds to milliseconds,
                        // before each retry but never before the first attempt.
                        Thread.sleep(config.getRepeatDelayInSec() * 1000);
                    } catch (Exception e) {}
                }

                i++;
                response = CommunicationModuleManager.getInstance().handleUploadRequest(chu.getRequestHandler(), config, chu.getDvu(), (i > config.getMaxRepeatCount()));
            } while (response.getResponseType() > 2 && i <= config.getMaxRepeatCount());

            // Temp files are deleted only when the final response type is below 3; a result of
            // type 3 or higher returns with the files still in place.
            if (response.getResponseType() < 3) {
                // Temp-Dateien löschen
                try {
                    chu.getDvu().deleteTempFiles();
                } catch (IOException e) {
                    // errors should have happened before!
                    if (response.getResponseType() < 2) {
                        // A deletion failure replaces only a response whose type is below 2, with
                        // a type-2 COM21W00132 response. A type-2 response is returned unchanged
                        // and the IOException is dropped.
                        response = ErrorHandler.createErrorResponse(chu.getRequestHandler(), 2, "COM21W00132", e, false);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            // Any Throwable from the retry loop or the cleanup maps to COM21C00120. This overload
            // passes no temp file handler to the error response.
            return getErrorResponse(chu.getRequestHandler(), "COM21C00120", t, "uploadFile(...)");
        }
    }

    /**
     * Wrapper for download() with xmlData parameter
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/downloadFile/")
    public String downloadFile(String xmlData) {
        // Anfrage
        LOG.info("downloadFile(...) - tid" + Thread.currentThread().threadId() + " - xmlData:\r\n" + xmlData);

        ConfigHelperDownload chd;
        try {
            // The download XML input is parsed into a ConfigHelperDownload; a failure returns
            // error COM21C00200 with the unknown-module handler.
            chd = Xml2PojoConverter.createDynamicValuesDownload(xmlData);
        } catch (Throwable t) {
            return getErrorResponseString(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00200", t, "downloadFile(...)", " - xmlData: '" + xmlData + "'");
        }

        Response r = download(chd);

        String responseString = getResponseStringOfResponse("downloadFile(...)", r);

        // Antwort
        LOG.info("downloadFile(...) - tid" + Thread.currentThread().threadId() + ", " + chd.getRequestHandler() + " - Response:\r\n" + responseString);
        return responseString;
    }

    /**
     * Wrapper for download() with data parameter
     */
    @POST
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Path("/download/")
    public String download(String request) {
        LOG.info("download(...) - tid" + Thread.currentThread().threadId() + " - data:\r\n" + request);

        ConfigHelperDownload chd = null;
        ComMngrRequestDownload rqd = null;
        Response r = null;
        try {
            // Same parse-then-map pattern as the JSON upload. Both error paths use COM21C00200, so
            // a mapper failure after a syntax error leaves the same code with the mapper's
            // exception.
            rqd = new Gson().fromJson(request, ComMngrRequestDownload.class);
        } catch (JsonSyntaxException jse) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00200", jse, "download(...)", " - data: '" + request.toString() + "'");
        }
        try {
            chd = Lib2PojoMapper.createConfigHelperDownload(rqd);
        } catch (Throwable t) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00200", t, "download(...)", " - data: '" + request.toString() + "'");
        }
        if (chd == null && r == null) {
            // sollte eine IOException geben, die vorher gefangen wird
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00200", new Exception("couldn't read entry data!"), "download(...)",
                    " - data: '" + request.toString() + "'");
        }
        if (r == null) {
            r = download(chd);
        }

        // Download replies use their own mapper, createComMngrResponseDownload, instead of
        // createComMngrResponse.
        ComMngrResponseDownload response = Pojo2LibMapper.createComMngrResponseDownload(r);
        String responseString = responseGSON.toJson(response);

        LOG.info("download(...) - tid" + Thread.currentThread().threadId() + (chd == null ? "" : ", " + chd.getRequestHandler()) + " - "
                + responseString);
        return responseString;
    }

    /**
     * Download worker: no temp files and no retry loop. Its single module call always passes true
     * as the flag. A configuration failure gives COM21C00210 and a call failure gives COM21C00220.
     */
    private Response download(ConfigHelperDownload chd) {

        AbstractModuleConfig config;
        try {
            config = ModuleConfigFactory.createModuleConfig(chd.getNummericId());
        } catch (Throwable t) {
            return getErrorResponse(chd.getRequestHandler(), "COM21C00210", t, "downloadFile(...)");
        }

        try {
            Response r = CommunicationModuleManager.getInstance().handleDownloadRequest(chd.getRequestHandler(), config, chd.getDvd(), true);
            return r;
        } catch (Throwable t) {
            return getErrorResponse(chd.getRequestHandler(), "COM21C00220", t, "downloadFile(...)");
        }
    }

    /**
     * Wrapper for send() with xmlData parameter
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/sendMessage/")
    public String sendMessage(String xmlData) {
        // Anfrage
        LOG.info("sendMessage(...) - tid" + Thread.currentThread().threadId() + " - xmlData:\r\n" + xmlData);

        ConfigHelperSendMessage chs;
        try {
            // The XML send input has no module lookup in this class; the parsed helper carries its
            // own configuration.
            chs = Xml2PojoConverter.createDynamicValuesSendMessage(xmlData);
        } catch (Throwable t) {
            // Unlike upload and download, the XML send path reports a parse failure with the
            // unknown-server handler.
            return getErrorResponseString(RequestHandler.UNKNOWN_SERVER_ID, "COM21C00300", t, "sendMessage(...)", " - xmlData: '" + xmlData + "'");
        }

        Response r = send(chs);

        String responseString = getResponseStringOfResponse("sendMessage(...)", r);

        // Antwort
        LOG.info("sendMessage(...) - tid" + Thread.currentThread().threadId() + ", " + chs.getRequestHandler() + " - Response:\r\n" + responseString);
        return responseString;
    }

    /**
     * Wrapper for send() with data parameter
     */
    @POST
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Path("/send/")
    public String send(String request) {
        LOG.info("send(...) - tid" + Thread.currentThread().threadId() + " - data:\r\n" + request);

        ConfigHelperSendMessage chs = null;
        ComMngrRequestSend rqs = null;
        Response r = null;
        try {
            // A syntax error records COM21C00300 and a mapper failure COM21C00310. When both
            // happen, the later COM21C00310 is what the client sees.
            rqs = new Gson().fromJson(request, ComMngrRequestSend.class);
        } catch (JsonSyntaxException jse) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00300", jse, "send(...)", " - data: '" + request.toString() + "'");
        }
        try {
            chs = Lib2PojoMapper.createConfigHelperSend(rqs);
        } catch (Throwable t) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00310", t, "send(...)", " - data: '" + request.toString() + "'");
        }
        if (chs == null && r == null) {
            // sollte eine IOException geben, die vorher gefangen wird
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00300", new Exception("couldn't read entry data!"), "send(...)",
                    " - data: '" + request.toString() + "'");
        }
        if (r == null) {
            r = send(chs);
        }

        ComMngrResponse response = Pojo2LibMapper.createComMngrResponse(r);
        String responseString = responseGSON.toJson(response);

        LOG.info("send(...) - tid" + Thread.currentThread().threadId() + (chs == null ? "" : ", " + chs.getRequestHandler()) + " - " + responseString);
        return responseString;
    }

    /**
     * Send worker. It uses the configuration already held by the helper (chs.getConfig()) instead
     * of looking one up from a numeric id. It makes a single module call and does no retry.
     */
    private Response send(ConfigHelperSendMessage chs) {
        // DynamicValues in eine Temp-Datei schreiben, falls sie als Stream
        // übertragen wurden
        try {
            // Temp files are created only when the values name at least one file; a null or empty
            // file name list skips this step. The upload worker, by contrast, always calls
            // createTempFiles.
            if (chs.getValues().getFileNames() != null && !chs.getValues().getFileNames().isEmpty()) {
                chs.getValues().createTempFiles();
            }
        } catch (Exception e) {
            String errorCode;
            if (e instanceof FileNotFoundException) {
                errorCode = "COM21C00330";
            } else {
                errorCode = "COM21C00331";
            }
            return getErrorResponse(chs.getRequestHandler(), errorCode, e, "sendMessage(...)", chs.getValues());
        }

        try {
            // The single call passes true as the flag, matching how the upload loop marks its
            // final attempt.
            Response response = CommunicationModuleManager.getInstance().handleSendMessageRequest(chs.getRequestHandler(), chs.getConfig(), chs.getValues(), true);

            // Same cleanup rule as the upload worker. Files are deleted for types below 3, and a
            // deletion failure replaces only a type below 2, here with COM21W00332.
            if (response.getResponseType() < 3) {
                // Temp-Dateien löschen
                try {
                    chs.getValues().deleteTempFiles();
                } catch (IOException e) {
                    // first errors should have happened before!
                    if (response.getResponseType() < 2) {
                        response = ErrorHandler.createErrorResponse(chs.getRequestHandler(), 2, "COM21W00332", e, false);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            // A Throwable from the module call or the cleanup maps to COM21C00320.
            return getErrorResponse(chs.getRequestHandler(), "COM21C00320", t, "sendMessage(...)");
        }
    }

    /**
     * Wrapper for uploadQueued() with xmlData parameter
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/queueUploadFile/")
    public String queueUploadFile(String xmlData) {
        LOG.info("queueUploadFile(...) - tid" + Thread.currentThread().threadId() + " - xmlData:\r\n" + xmlData);

        ConfigHelperUpload chu;
        try {
            // Queued upload takes the same XML input format as /uploadFile/; only the worker
            // differs.
            chu = Xml2PojoConverter.createDynamicValuesUpload(xmlData);
        } catch (Throwable t) {
            // A parse failure of the queued upload XML returns error COM21C00400.
            return getErrorResponseString(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00400", t, "queueUploadFile(...)", " - xmlData: '" + xmlData + "'");
        }

        Response r = uploadQueued(chu);

        String responseString = getResponseStringOfResponse("queueUploadFile(...)", r);

        LOG.info("queueUploadFile(...) - tid" + Thread.currentThread().threadId() + ", " + chu.getRequestHandler() + " - Response:\r\n" + responseString);
        return responseString;
    }

    /**
     * Wrapper for uploadQueued() with data parameter
     */
    @POST
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Path("/uploadQ/")
    public String uploadQ(String request) {
        LOG.info("uploadQ(...) - tid" + Thread.currentThread().threadId() + " - data:\r\n" + request);

        ConfigHelperUpload chu = null;
        ComMngrRequestUpload rqu = null;
        Response r = null;
        try {
            // All three failure paths of the JSON queued upload share code COM21C00400.
            rqu = new Gson().fromJson(request, ComMngrRequestUpload.class);
        } catch (JsonSyntaxException jse) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00400", jse, "uploadQ(...)", " - data: '" + request.toString() + "'");
        }
        try {
            chu = Lib2PojoMapper.createConfigHelperUpload(rqu);
        } catch (Throwable t) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00400", t, "uploadQ(...)", " - data: '" + request.toString() + "'");
        }
        if (chu == null && r == null) {
            // sollte eine IOException geben, die vorher gefangen wird
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00400", new Exception("couldn't read entry data!"), "uploadQ(...)",
                    " - data: '" + request.toString() + "'");
        }
        if (r == null) {
            r = uploadQueued(chu);
        }

        ComMngrResponse response = Pojo2LibMapper.createComMngrResponse(r);
        String responseString = responseGSON.toJson(response);

        LOG.info("uploadQ(...) - tid" + Thread.currentThread().threadId() + (chu == null ? "" : ", " + chu.getRequestHandler()) + " - "
                + responseString);
        return responseString;
    }

    /**
     * Runs the same configuration and temp-file steps as the synchronous upload, with codes
     * COM21C00410, COM21C00430 and COM21C00431. Instead of calling the module, it wraps the
     * request in an UploadJob and appends it to the QueueManager queue.
     */
    private Response uploadQueued(ConfigHelperUpload chu) {
        AbstractModuleConfig config;
        try {
            config = ModuleConfigFactory.createModuleConfig(chu.getNummericId());
        } catch (Throwable t) {
            return getErrorResponse(chu.getRequestHandler(), "COM21C00410", t, "queueUploadFile(...)");
        }

        // DynamicValues in eine Temp-Datei schreiben, falls sie als Stream
        // übertragen wurden
        try {
            chu.getDvu().createTempFiles();
        } catch (Exception e) {
            String errorCode;
            if (e instanceof FileNotFoundException) {
                errorCode = "COM21C00430";
            } else {
                errorCode = "COM21C00431";
            }
            return getErrorResponse(chu.getRequestHandler(), errorCode, e, "queueUploadFile(...)", chu.getDvu());
        }

        try {
            // UploadJob erzeugen
            UploadJob job = new UploadJob(chu.getRequestHandler(), config, chu.getDvu());

            // Job an Warteschlange anhängen
            QueueManager.getInstance().addJob(job);

            // The reply is a fresh Response holding only the request handler, returned as soon as
            // addJob succeeds, so it reflects queuing and not the upload's result. Temp files are
            // not deleted here; the job holds the same DynamicValues object.
            Response response = new Response(chu.getRequestHandler());
            return response;
        } catch (Throwable t) {
            // A failure while building or queuing the job maps to COM21C00420.
            return getErrorResponse(chu.getRequestHandler(), "COM21C00420", t, "queueUploadFile(...)");
        }
    }

    /**
     * Wrapper for sendQueued() with xmlData parameter
     */
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/queueSendMessage/")
    public String queueSendMessage(String xmlData) {
        LOG.info("queueSendMessage(...) - tid" + Thread.currentThread().threadId() + " - xmlData:\r\n" + xmlData);

        ConfigHelperSendMessage chs;
        try {
            chs = Xml2PojoConverter.createDynamicValuesSendMessage(xmlData);
        } catch (Throwable t) {
            // The queued send XML path also uses the unknown-server handler on a parse failure,
            // with code COM21C00600.
            return getErrorResponseString(RequestHandler.UNKNOWN_SERVER_ID, "COM21C00600", t, "queueSendMessage(...)", " - xmlData: '" + xmlData + "'");
        }

        Response r = sendQueued(chs);

        String responseString = getResponseStringOfResponse("queueSendMessage(...)", r);

        LOG.info("queueSendMessage(...) - tid" + Thread.currentThread().threadId() + ", " + chs.getRequestHandler() + " - Response:\r\n"
                + responseString);
        return responseString;
    }

    /**
     * Wrapper for sendQueued() with data parameter
     */
    @POST
    @Consumes({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Path("/sendQ/")
    public String sendQ(String request) {
        LOG.info("sendQ(...) - tid" + Thread.currentThread().threadId() + " - data:\r\n" + request);

        ConfigHelperSendMessage chs = null;
        ComMngrRequestSend rqs = null;
        Response r = null;
        try {
            // A syntax error records COM21C00600 and a mapper failure COM21C00610; the later
            // failure wins when both occur.
            rqs = new Gson().fromJson(request, ComMngrRequestSend.class);
        } catch (JsonSyntaxException jse) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00600", jse, "sendQ(...)", " - data: '" + request.toString() + "'");
        }
        try {
            chs = Lib2PojoMapper.createConfigHelperSend(rqs);
        } catch (Throwable t) {
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00610", t, "sendQ(...)", " - data: '" + request.toString() + "'");
        }
        if (chs == null && r == null) {
            // sollte eine IOException geben, die vorher gefangen wird
            r = getErrorResponse(RequestHandler.UNKNOWN_MODULE_ID, "COM21C00600", new Exception("couldn't read entry data!"), "sendQ(...)",
                    " - data: '" + request.toString() + "'");
        }
        if (r == null) {
            r = sendQueued(chs);
        }

        ComMngrResponse response = Pojo2LibMapper.createComMngrResponse(r);
        String responseString = responseGSON.toJson(response);

        LOG.info("sendQ(...) - tid" + Thread.currentThread().threadId() + (chs == null ? "" : ", " + chs.getRequestHandler()) + " - "
                + responseString);
        return responseString;
    }

    /**
     * Mirrors the send worker's rule that temp files are created only when file names are present,
     * with codes COM21C00630 and COM21C00631. It then queues a SendMessageJob built from the
     * helper's own configuration and values, with COM21C00620 on failure.
     */
    private Response sendQueued(ConfigHelperSendMessage chs) {
        // DynamicValues in eine Temp-Datei schreiben, falls sie als Stream
        // übertragen wurden
        try {
            if (chs.getValues().getFileNames() != null && !chs.getValues().getFileNames().isEmpty()) {
                chs.getValues().createTempFiles();
            }
        } catch (Exception e) {
            String errorCode;
            if (e instanceof FileNotFoundException) {
                errorCode = "COM21C00630";
            } else {
                errorCode = "COM21C00631";
            }
            return getErrorResponse(chs.getRequestHandler(), errorCode, e, "queueSendMessage(...)", chs.getValues());
        }

        try {
            // SendMessageJob erzeugen
            SendMessageJob job = new SendMessageJob(chs.getRequestHandler(), chs.getConfig(), chs.getValues());

            // Job an Warteschlange anhängen
            QueueManager.getInstance().addJob(job);

            // As with the queued upload, the immediate reply carries only the request handler and
            // reports that the job was queued.
            Response response = new Response(chs.getRequestHandler());
            return response;
        } catch (Throwable t) {
            return getErrorResponse(chs.getRequestHandler(), "COM21C00620", t, "queueSendMessage(...)");
        }
    }

    /**
     * JSON counterpart of /getModuleList/ built from the same list response. An error Response
     * from the builder goes through the same mapper and is returned as JSON.
     */
    @GET
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Path("/modules/")
    public String modules() {
        LOG.info("modules() - tid" + Thread.currentThread().threadId());

        Response response = getModuleListResponse();
        ComMngrResponseModules rm = Pojo2LibMapper.createComMngrResponseModules(response);
        String responseString = responseGSON.toJson(rm);

        LOG.info("modules(...) - tid" + Thread.currentThread().threadId() + " - " + responseString);
        return responseString;
    }

    /**
     *
     * @return String representation of the list of com modules
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/getModuleList/")
    public String getModuleList() {
        LOG.info("getModuleList() - tid" + Thread.currentThread().threadId());

        // XML variant of the module list; a conversion failure is answered with COM21C00720 and no
        // request handler.
        Response response = getModuleListResponse();

        try {
            String responseString = Pojo2XmlConverter.getResponseMessage(response);

            LOG.info("getModuleList() - tid" + Thread.currentThread().threadId() + " - Response:\r\n" + responseString);
            return responseString;
        } catch (Throwable t) {
            return getErrorResponseString(null, "COM21C00720", t, "getModuleList()");
        }
    }

    /**
     * get module list response
     * 
     * @return Module list response
     */
    private Response getModuleListResponse() {
        // The main configuration is loaded into this empty Properties object. getMainConfig
        // returns the configuration's modification time, which is used only in the trace log.
        Properties p = new Properties();
        try {
            long modTime = COMConfigManager.getMainConfig(p);
            LOG.trace("getModuleList() - tid" + Thread.currentThread().threadId() + " - main configuration loaded, modification time: "
                    + BundleUtil.getDateTimeString(modTime));
        } catch (Throwable t) {
            // A load failure gives COM21C00700 with a null request handler, since the list is not
            // tied to a request.
            return getErrorResponse(null, "COM21C00700", t, "getModuleList()");
        }
        ModuleListResponse response = new ModuleListResponse(null);
        try {
            // The raw "com.modules" value is handed to addModules, which parses it. Any exception
            // there, including one caused by a missing key, maps to COM21C00710.
            String modules = p.getProperty("com.modules");
            response.addModules(modules);
        } catch (Throwable t) {
            return getErrorResponse(null, "COM21C00710", t, "getModuleList()");
        }
        return response;
    }

    /**
     *
     * @return String representation of the license status
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/licenseChanged/")
    public String licenseChanged() {
        // A new transaction id is put into the log4j ThreadContext under LOG_TRX_ID, so the
        // license log lines written on this thread carry it.
        String trxId = LogTrxIDGen.createLogTrxID("COM");
        ThreadContext.put("LOG_TRX_ID", trxId);
        logManager.getLicenseLogger().info("licenseChanged() - tid{}", Thread.currentThread().threadId());

        ConfigWebSync config;
        try {
            config = COMConfigManager.getWebSyncConfig();
            logManager.getLicenseLogger().trace("licenseChanged() - tid{} - websync configuration loaded", Thread.currentThread().threadId());
        } catch (Throwable t) {
            // If the websync configuration cannot be loaded, a default-constructed ConfigWebSync
            // is used and only a warning is logged; the heartbeat still runs.
            config = new ConfigWebSync();
            logManager.getLicenseLogger().warn("websync configuration not loaded. Using default parameters.");

        }
        try {
            // A heartbeat failure returns error COM99C00001 and skips the status report. On
            // success the reply is the same XML status that /getLicenseStatus/ produces.
            HSCRestClient.requestLicenseHeartbeat(config);
        } catch (Throwable t) {
            return getErrorResponseString(null, "COM99C00001", t, "licenseChanged()");
        }
        return licenseStatus();
    }


    /**
     *
     * @return String representation of the license status
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/getLicenseStatus/")
    public String getLicenseStatus() {
        // Tags the license log lines with a fresh transaction id, the same way licenseChanged
        // does, but returns the current status without a heartbeat.
        String trxId = LogTrxIDGen.createLogTrxID("COM");
        ThreadContext.put("LOG_TRX_ID", trxId);

        logManager.getLicenseLogger().info("getLicenseStatus()");

        return licenseStatus();
    }

    /**
     *
     * @return String representation of the list of com servers
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/getServerList/")
    public String getServerList() {
        LOG.info("getServerList() - tid" + Thread.currentThread().threadId());

        // The server list is built from the main configuration; an XML conversion failure is
        // answered with COM21C00820.
        Response response = getServerListResponse();

        try {
            String responseString = Pojo2XmlConverter.getResponseMessage(response);

            LOG.info("getServerList() - tid" + Thread.currentThread().threadId() + " - Response:\r\n" + responseString);
            return responseString;
        } catch (Throwable t) {
            return getErrorResponseString(null, "COM21C00820", t, "getServerList()");
        }
    }

    /**
     * JSON counterpart of /getServerList/, mapped with createComMngrResponseServers.
     */
    @GET
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    @Path("/servers/")
    public String servers() {
        LOG.info("servers() - tid" + Thread.currentThread().threadId());

        Response response = getServerListResponse();
        ComMngrResponseServers rs = Pojo2LibMapper.createComMngrResponseServers(response);
        String responseString = responseGSON.toJson(rs);

        LOG.info("servers(...) - tid" + Thread.currentThread().threadId() + " - " + responseString);
        return responseString;
    }

    /**
     * get server list response
     * 
     * @return Server list response
     */
    private Response getServerListResponse() {
        // Same loading scheme as the module list, reading "com.servers". A configuration load
        // failure gives COM21C00800 and a list parse failure gives COM21C00810.
        Properties p = new Properties();
        try {
            long modTime = COMConfigManager.getMainConfig(p);
            LOG.trace("getServerList() - tid" + Thread.currentThread().threadId() + " - main configuration loaded, modification time: "
                    + BundleUtil.getDateTimeString(modTime));
        } catch (Throwable t) {
            return getErrorResponse(null, "COM21C00800", t, "getServerList()");
        }
        ServerListResponse response = new ServerListResponse(null);
        try {
            String servers = p.getProperty("com.servers");
            response.addServerList(servers);
        } catch (Throwable t) {
            return getErrorResponse(null, "COM21C00810", t, "getServerList()");
        }
        return response;
    }

    /**
     * Creates a signature key from the account number, the timestamp and the status code:
     * the characters are interleaved, separated by '_', MD5-hashed, hex-encoded and Base64-encoded.
     */
    private String createKey(int statusCode, String timestamp, String accountNo) throws IOException, NoSuchAlgorithmException {
        // sb collects the interleaved text. The counters track the next unread character of each
        // source, and each flag is set once its source is used up.
        StringBuilder sb = new StringBuilder();

        int accountCount = 0;
        int timestampCount = 0;
        boolean timestampNoChars = false;
        boolean accountNoChars = false;

        // Each round appends one account character, '_', up to two timestamp characters, then '_',
        // and the loop ends once both sources are used up. With account "AB" and timestamp "123",
        // round one builds "A_12_", round two adds "B_3_", and round three breaks, leaving
        // "A_12_B_3_". With account "ABCD" and timestamp "12", the result is "A_12_B__C__D__",
        // because rounds after the timestamp runs out still append both separators.
        do {
            if (accountCount < accountNo.length()) {
                sb.append(accountNo.charAt(accountCount));
                accountCount++;
            } else {
                accountNoChars = true;
                if (timestampNoChars) {
                    break;
                }
            }
            sb.append('_');
            if (timestampCount < timestamp.length()) {
                sb.append(timestamp.charAt(timestampCount));
                timestampCount++;
            } else {
                timestampNoChars = true;
                if (accountNoChars) {
                    break;
                }
            }
            if (timestampCount < timestamp.length()) {
                sb.append(timestamp.charAt(timestampCount));
                timestampCount++;
            } else {
                timestampNoChars = true;
                if (accountNoChars) {
                    break;
                }
            }
            sb.append('_');
        } while (!accountNoChars || !timestampNoChars);
        // Ensures exactly one '_' before the status code. In the first example the text already
        // ends with '_', so status 5 is appended directly, giving "A_12_B_3_5".
        if (sb.length() <= 0 || sb.charAt(sb.length() - 1) != '_') {
            sb.append("_");
        }
        sb.append(statusCode);
        // getBytes() without an argument uses the platform default charset, so account characters
        // outside ASCII encode according to that charset.
        byte[] keyBytes = sb.toString().getBytes();

        // The 16-byte MD5 digest is written as 32 uppercase hex digits, two per byte including
        // leading zeros.
        byte[] md5FileBytes = MessageDigest.getInstance("MD5").digest(keyBytes);
        StringBuilder sbMd5 = new StringBuilder();
        for (byte b : md5FileBytes) {
            sbMd5.append(String.format("%02X", b));
        }

        // Base64 encodes the hex text, not the raw digest: 32 ASCII bytes always become a
        // 44-character key.
        return Base64.getEncoder().encodeToString(sbMd5.toString().getBytes());
    }

    /**
     *
     * @return String representation of the license status
     */
    private String licenseStatus() {

        // Builds the status response, converts it to XML and logs it. Only after a successful
        // conversion is the license's last HVS request date set to now, so a failed conversion
        // leaves that date unchanged.
        Response response = getLicenseStatusResponse();

        try {
            String responseString = Pojo2XmlConverter.getResponseMessage(response);

            this.logManager.getLicenseLogger().info("getLicenseStatus() - tid" + Thread.currentThread().getId() + " - Response:\r\n" + responseString);
            LicenseStatusHandler.getInstance().getLicense().setLastHvsRequestDate(Instant.now());

            return responseString;
        } catch (Throwable t) {
            // A conversion failure reuses COM21C00720, the same code as the module list's
            // conversion error.
            return getErrorResponseString(null, "COM21C00720", t, "getLicenseStatus()");
        }
    }

    /**
     * get license status response
     * 
     * @return License status response
     */
    private Response getLicenseStatusResponse() {
        // The response has no request handler; license status is not tied to a transfer request.
        LicenseStatusResponse response = new LicenseStatusResponse(null);

        try {
            // Status code and text are read from the license held by the LicenseStatusHandler
            // singleton at the moment of the request.
            int statusCode = LicenseStatusHandler.getInstance().getLicense().getLicenseStatusCode().getCode();

            response.setLicenseStatusCode(statusCode);
            response.setLicenseStatusText(LicenseStatusHandler.getInstance().getLicense().getLicenseStatusCode().getDescription());

            // create timestamp now in unix time and convert it to string
            long timeStamp = System.currentTimeMillis();
            // The current epoch milliseconds as a decimal string; the same string is signed into
            // the key and returned in the response.
            String timeStampString = timeStamp + "";

            // find account no from lizenz.ini file
            String accountNo = HVS32LicenceHelper.getAccountNoFromLizenzIni();
            // The account number comes from the license ini file and is both returned and used as
            // the key's other input.
            response.setAccountNo(accountNo);

            // create Key
            String key = createKey(statusCode, timeStampString, accountNo);

            // The timestamp and key are set before the grace-period check. An ERROR response
            // therefore still carries a key computed from the license's original status code, not
            // from ERROR's code.
            response.setTimeStamp(timeStampString);
            response.setKey(key);

            Instant gracePeriodExpirationDate = LicenseStatusHandler.getInstance().getLicense().getGracePeriodExpirationDate();

            Instant lastWebSyncRequestDate =
                    LicenseStatusHandler.getInstance().getLicense().getLastWebSyncRequestDate();

            // Both dates must be present. If either is null, status code and text become ERROR and
            // the expiration date string stays unset. The last websync date is only checked for
            // null and is never formatted.
            if (gracePeriodExpirationDate == null || lastWebSyncRequestDate == null) {
                response.setLicenseStatusCode(LicenseStatusCode.ERROR.getCode());
                response.setLicenseStatusText(LicenseStatusCode.ERROR.getDescription());

                return response;
            }

            // The grace period end is formatted at the fixed +01:00 offset described at the
            // formatter field.
            response.setLicenseExpirationDateString(formatter.format(gracePeriodExpirationDate));
        } catch (Throwable t) {
            // Any failure in these steps, including the key hash or the account lookup, discards
            // the partial response and returns COM21C00700.
            return getErrorResponse(null, "COM21C00700", t, "getLicenseStatus()");
        }

        return response;
    }

    /**
     * The short overloads only fill the missing log detail and temp file handler with null before
     * delegating to the six-argument form.
     */
    private Response getErrorResponse(RequestHandler rh, String errorCode, Throwable t, String functionName) {
        return getErrorResponse(rh, errorCode, t, functionName, null, null);
    }

    private Response getErrorResponse(RequestHandler rh, String errorCode, Throwable t, String functionName, TempFileHandler tempFileHandler) {
        return getErrorResponse(rh, errorCode, t, functionName, null, tempFileHandler);
    }

    private Response getErrorResponse(RequestHandler rh, String errorCode, Throwable t, String functionName, String additionalLogMessage) {
        return getErrorResponse(rh, errorCode, t, functionName, additionalLogMessage, null);
    }

    private Response getErrorResponse(RequestHandler rh, String errorCode, Throwable t, String functionName, String additionalLogMessage,
            TempFileHandler tempFileHandler) {
        // Every error built here uses response type 4 and passes true as the flag, together with
        // the optional temp file handler, to ErrorHandler.
        Response r = ErrorHandler.createErrorResponse(rh, 4, errorCode, t, true, tempFileHandler);

        // Logs the status code, the English error text and any extra detail such as the raw
        // request, with the stack trace.
        LOG.error(r.getStatusCode() + " | " + r.getErrorTextEN() + (additionalLogMessage == null ? "" : additionalLogMessage), t);
        return r;
    }

    /**
     * Converts a worker result to XML. If conversion throws, it falls back to an error message
     * built from the response's own request handler, status code and exception, then logs the
     * chosen string.
     */
    private String getResponseStringOfResponse(String functionName, Response r) {
        String responseString;
        try {
            responseString = Pojo2XmlConverter.getResponseMessage(r);
        } catch (Exception ex) {
            responseString = Pojo2XmlConverter.getErrorResponse(r.getRequestHandler(), r.getStatusCode(), r.getException());
        }

        LOG.info(functionName + " - tid" + Thread.currentThread().threadId() + " - Response:\r\n" + responseString);
        return responseString;
    }

    /**
     * The string overloads delegate the same way, filling absent arguments with null.
     */
    private String getErrorResponseString(RequestHandler rh, String errorCode, Throwable t, String functionName) {
        return getErrorResponseString(rh, errorCode, t, functionName, null, null);
    }

    private String getErrorResponseString(RequestHandler rh, String errorCode, Throwable t, String functionName, TempFileHandler tempFileHandler) {
        return getErrorResponseString(rh, errorCode, t, functionName, null, tempFileHandler);
    }

    private String getErrorResponseString(RequestHandler rh, String errorCode, Throwable t, String functionName, String additionalLogMessage) {
        return getErrorResponseString(rh, errorCode, t, functionName, additionalLogMessage, null);
    }

    private String getErrorResponseString(RequestHandler rh, String errorCode, Throwable t, String functionName, String additionalLogMessage,
            TempFileHandler tempFileHandler) {
        // Builds and logs the error exactly as getErrorResponse does, then serializes it to XML
        // for the XML endpoints.
        Response r = ErrorHandler.createErrorResponse(rh, 4, errorCode, t, true, tempFileHandler);

        LOG.error(r.getStatusCode() + " | " + r.getErrorTextEN() + (additionalLogMessage == null ? "" : additionalLogMessage), t);
        String responseString;
        try {
            responseString = Pojo2XmlConverter.getResponseMessage(r);
        } catch (Exception ex) {
            // The fallback uses the original arguments rh, errorCode and t instead of the built
            // Response, so it still has a code to report when conversion fails.
            responseString = Pojo2XmlConverter.getErrorResponse(rh, errorCode, t);
        }
        LOG.info(functionName + " - tid" + Thread.currentThread().threadId() + " - Error-Response:\r\n" + responseString);

        return responseString;
    }
}

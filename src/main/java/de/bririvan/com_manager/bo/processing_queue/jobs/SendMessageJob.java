package de.bririvan.com_manager.bo.processing_queue.jobs;

import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Job for sending messages to some server
 */
public class SendMessageJob extends Job {

    /**
     * logger for this class
     */
    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + SendMessageJob.class.getName());

    /**
     * Server configuration
     */
    private final AbstractServerConfig config;

    /**
     * Dynamic values belongs to message
     */
    private final DynamicValuesSendMessage dvsm;

    public SendMessageJob(final RequestHandler requestHandler, final AbstractServerConfig config, final DynamicValuesSendMessage dvsm) {
        // dvsm must not be null; it supplies the retry limit and delay.
        super(requestHandler, dvsm.getMaxRepeatCount(), dvsm.getRepeatDelayInSec());

        this.config = config;
        this.dvsm = dvsm;
    }

    @Override
    protected Response processJob() {
        LOG.debug("processJob() - " + getRequestHandler());

        // Already true on the last attempt, because execute increments the count before calling
        // processJob.
        boolean isOverTop = isRepeatCountOverTop();

        // versuchen wir zu senden
        Response r = CommunicationModuleManager.getInstance()
                .handleSendMessageRequest(getRequestHandler(), this.config, this.dvsm, isOverTop);

        // zunächst ganz prinzipiell Prüfen, ob Response gesetzt ist
        if (r == null) {
            // sicherheitshalber hier nochmal richtige Fehlermeldung
            final RuntimeException e = new RuntimeException("Unknown error while processing job! Response is null!");
            // A missing response becomes type 3, so the attempt fails and is retried until the
            // limit is reached.
            r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM11C00100", e, true, this.dvsm);
        }

        // Only types 0 to 2 get here. A delete failure turns type 0 or 1 into warning 2, which Job
        // still treats as success, and an existing warning is kept.
        if (r.getResponseType() < 3) {
            // Datei-IO - nur ausführen wenn nichts schlimmeres vorher passiert ist (größer Fehler oder Warnung)
            try {
                this.dvsm.deleteTempFiles();
            } catch (IOException e) {
                // Fehler werfen nur, wenn noch kein Fehler da ist - um bei fehlgeschlagenem Senden Warnung zu überspringen
                if (r.getResponseType() < 2) {
                    r = ErrorHandler
                            .createErrorResponse(getRequestHandler(), 2, "COM11W00110", e, false);
                }
            }
        }

        // Nachricht
        switch (r.getResponseType()) {
        case 0:
            LOG.debug("processJob() - job with " + getRequestHandler() + " was successfully processed");
            break;
        case 2:
            LOG.debug("processJob() - job with " + getRequestHandler() + " was processed with warning, status code=" + r.getStatusCode());
            break;
        // Type 1 and every type above 2 land here.
        default:
            LOG.error(
                    "processJob() - failed to proces job with " + getRequestHandler() + ", status code=" + r.getStatusCode()
                            + (isOverTop ? "" : (", wait " + getRepeatDelayInSec() + " seconds until next attempt")));
        }

        return r;
    }
}

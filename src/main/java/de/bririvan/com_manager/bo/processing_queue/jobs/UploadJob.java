package de.bririvan.com_manager.bo.processing_queue.jobs;

import de.bririvan.com_manager.bo.hvs32.database.HVS32DatabaseManager;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.CommunicationModuleManager;
import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.util.errorhandler.ErrorHandler;
import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Job for uploading message parcels by some server
 */
public class UploadJob extends Job {

    /**
     * logger for this class
     */
    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + UploadJob.class.getName());

    /**
     * Modul configuration
     */
    private final AbstractModuleConfig config;

    /**
     * Dynamic values belongs to upload
     */
    private final DynamicValuesUpload dvu;

    public UploadJob(final RequestHandler requestHandler, final AbstractModuleConfig config, final DynamicValuesUpload dvu) {
        // config must not be null; the retry limit and delay come from its Q values, not from dvu.
        super(requestHandler, config.getMaxRepeatCountQ(), config.getRepeatDelayInSecQ());

        this.config = config;
        this.dvu = dvu;
    }

    @Override
    protected Response processJob() {
        LOG.debug("processJob() - " + getRequestHandler());

        // Already true on the last attempt, because execute increments the count before calling
        // processJob.
        boolean isOverTop = isRepeatCountOverTop();

        // versuchen wir hochzuladen
        Response r = CommunicationModuleManager.getInstance()
                .handleUploadRequest(getRequestHandler(), this.config, this.dvu, isOverTop);

        // zunächst ganz prinzipiell prüfen, ob Response gesetzt ist
        if (r == null) {
            // sicherheitshalber hier nochmal richtige Fehlermeldung
            final String errorMessage = "Unknown error while processing job! Response is null!";
            final RuntimeException e = new RuntimeException(errorMessage);

            // Type 3 skips the send-time updates and temp-file deletion below, and makes the
            // attempt fail.
            r = ErrorHandler.createErrorResponse(getRequestHandler(), 3, "COM11C00200", e, true, this.dvu);

        } else if (r.getResponseType() <= 2) {
            // nur wenn Senden auf jeden Fall erfolgreich war, Sendezeitpunkt setzen
            final int ffDateiNr = this.dvu.getFfDateiNr();
            final int wawiDateiNr = this.dvu.getWawiDateiNr();

            // nur ausführen, wenn überhaupt gesetzte IDs vorhanden
            if (ffDateiNr > 0) {
                // If a database update throws, processJob throws too. execute then has no response
                // and counts the attempt as failed, so the upload is tried again unless it was the
                // last attempt.
                HVS32DatabaseManager.getInstance().updateFfDateiSendDateTime(getRequestHandler(), ffDateiNr);
                LOG.debug("processJob() - " + getRequestHandler() + ", send time of ffDateiNr=" + ffDateiNr + " successfully updated");
            }

            if (wawiDateiNr > 0) {
                HVS32DatabaseManager.getInstance().updateWawiDateiSendDateTime(getRequestHandler(), wawiDateiNr);
                LOG.debug("processJob() - " + getRequestHandler() + ", send time of wawiDateiNr=" + wawiDateiNr + " successfully updated");
            }
        }

        // Send times are already stored at this point. A delete failure downgrades type 0 or 1 to
        // warning 2 but does not undo them.
        if (r.getResponseType() < 3) {
            // Datei-IO - nur ausführen wenn nichts schlimmeres vorher passiert ist (größer Fehler oder Warnung)
            try {
                this.dvu.deleteTempFiles();
            } catch (IOException e) {
                // Fehler werfen nur, wenn noch kein Fehler da ist - um bei fehlgeschlagenem Senden Warnung zu überspringen
                if (r.getResponseType() < 2) {
                    r = ErrorHandler
                            .createErrorResponse(getRequestHandler(), 2, "COM11W00210", e, false);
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

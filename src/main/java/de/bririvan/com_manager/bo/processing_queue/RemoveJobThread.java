package de.bririvan.com_manager.bo.processing_queue;

import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Threadimplementation dient zum Entfernen von Jobs aus der Bearbeitungsliste
 */
public class RemoveJobThread {

    /** Monitor, prüft regelmäßig, ob Nachrichten bearbeitet sind und löscht diese aus der Liste */
    private Timer removeParcelTimer;

    /** Eine laufende Instanz wird markiert */
    private boolean started = false;

    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + RemoveJobThread.class.getName());

    public RemoveJobThread() {
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Startet den Thread
     */
    public void start() {
        LOG.debug("start()");

        // Without this, a second start() would leave the old timer running beside the new one.
        // stop() also clears started, which is set again below.
        if (this.removeParcelTimer != null) {
            LOG.debug("start() - stopping old timer");
            stop(); // vorsichtshalber, vllt. hängt ein alter Timer noch
        }

        this.removeParcelTimer = new Timer();
        final long period = 1000;
        // Runs on its own Timer thread: first pass at once, then every 1000 ms.
        this.removeParcelTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    JobListManager.getInstance().deleteFinishedJobs();
                } catch (Throwable e) { // wichtig zu fangen, sonst Timer-Thread bricht ab!
                    LOG.error("start() - inner thread, error while deliting jobs", e);
                }
            }
        }, 0, period);
        this.started = true;

        LOG.info("start() - timer task successfully registred with period of " + BundleUtil.getTimeString(period, true));
    }

    /**
     * Beendet Timer
     */
    public void stop() {
        LOG.info("stop()");
        // Cleared even when no timer exists, so QueueManager.startThreads sees this instance as
        // stopped and starts it again.
        this.started = false;
        if (this.removeParcelTimer != null) {
            LOG.debug("stop() - canceling old timer");
            this.removeParcelTimer.cancel();
            this.removeParcelTimer = null;
        }
    }
}

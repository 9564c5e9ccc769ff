package de.bririvan.com_manager.bo.processing_queue;

import de.bririvan.com_manager.bo.processing_queue.jobs.Job;
import de.bririvan.smartutils.bundle.BundleUtil;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Verwaltet Hintergrund-Verarbeitungsprozesse für Nachrichten
 */
public class QueueManager {

    /**
     * Singleton-Implementation der Klasse
     */
    public static synchronized QueueManager getInstance() {
        return HOLDER.INSTANCE;
    }

    /**
     * Nested inner class for implementation of this as Singleton that's initialized only on first call!
     */
    private static class HOLDER {

        private static final QueueManager INSTANCE = new QueueManager();
    }

    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + QueueManager.class.getName());

    private ProcessJobThread processJobThread;
    private RemoveJobThread removeJobThread;

    /** Monitor, prüft alle 10 Minuten die Anzahl unverarbeiteten Nachrichten */
    private Timer killThreadTimer;

    /**
     * mutex for sync
     */
    private final Object lock = new Object();

    private QueueManager() {
        // Singleton
        LOG.debug("QueueManager()");

        try {
            // new Timer() runs a non-daemon thread, so it keeps the VM alive until stop() cancels
            // it.
            this.killThreadTimer = new Timer();
            final long period = (10 * 60 * 1000); // 10 minutes delay
            // The first check runs at once, then every 600000 ms (10 * 60 * 1000). Stopping before
            // anything was started does nothing, because stopThreads skips null threads.
            this.killThreadTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // if no jobs, kill threads
                    try {
                        // Counts every listed job, finished or not, so threads stop only after the
                        // remove timer has emptied the list. The next addJob starts them again.
                        // under the lock, so an addJob cannot slip in between the count and the stop
                        synchronized (QueueManager.this.lock) {
                            if (JobListManager.getInstance().getJobCount() <= 0) {
                                stopThreads();
                            }
                        }
                    } catch (Throwable e) { // wichtig zu fangen, sonst Timer-Thread bricht ab!
                        LOG.error("QueueManager() - inner thread error, failed validate unprocessed count or stop threads", e);
                    }
                }
            }, 0, period);
            LOG.info("QueueManager() - killing timer task with period of " + BundleUtil.getTimeString(period, true) + " registered");
        } catch (Throwable e) {
            LOG.error("QueueManager() - failed to initialise or start timer", e);
        }
    }

    /**
     * Fügt einen Prozess hinzu, stellt fest, ob Threads laufen
     * 
     * @param job der hinzuzufügende Job
     */
    public void addJob(final Job job) {
        LOG.info("addJob(" + job.getRequestHandler() + ")");

        // hinzufügen und Threads starten
        synchronized (this.lock) {
            JobListManager.getInstance().addJob(job);
            // Called on every add; only missing or stopped threads are created.
            startThreads();
        }
    }

    /**
     * Startet Threads falls nötig
     */
    private void startThreads() {
        LOG.trace("startThreads()");
        synchronized (this.lock) {
            LOG.debug("startThreads() - inside lock synchronization");

            // A thread whose flag was cleared, or that was interrupted, is replaced rather than
            // restarted, because a Java Thread can be started only once.
            if ((this.processJobThread == null) || (!this.processJobThread.isRunThread())
                    ||  this.processJobThread.isInterrupted()) {
                LOG.trace("startThreads() - starting ProcessJobThread");
                this.processJobThread = new ProcessJobThread();
                this.processJobThread.start();
            }

            // Threads - löschen auch starten, wenn nicht vorhanden oder nicht läuft
            if (this.removeJobThread == null) {
                LOG.trace("startThreads() - initializing RemoveJobThread");
                this.removeJobThread = new RemoveJobThread();
            }
            // The RemoveJobThread object is reused; its start() cancels any old timer first.
            if (!this.removeJobThread.isStarted()) {
                LOG.trace("startThreads() - starting RemoveJobThread");
                this.removeJobThread.start();
            }

            LOG.debug("startThreads() - thread successfully started");
        }
    }

    private void stopThreads() {
        // Threads im Lock-Modus stoppen
        LOG.trace("stopThreads()");
        synchronized (this.lock) {
            LOG.trace("stopThreads() - inside lock synchronization");

            if (this.processJobThread != null) {
                try {
                    LOG.debug("stopThreads() - stopping ProcessJobThread");
                    this.processJobThread.stopThread();
                    // If stopThread throws, the field stays set, but the cleared flag still makes
                    // startThreads replace the thread.
                    this.processJobThread = null;
                    LOG.debug("stopThreads() - ProcessJobThread successfully stopped");
                } catch (Throwable e) { // wichtig zu fangen, sonst Timer-Thread bricht ab!
                    LOG.warn("stopThreads() - couldn't interrupt ProcessJobThread!", e);
                }
            }

            if (this.removeJobThread != null) {
                try {
                    LOG.debug("stopThreads() - stopping RemoveJobThread");
                    this.removeJobThread.stop();
                    this.removeJobThread = null;
                    LOG.debug("stopThreads() - RemoveJobThread successfully stopped");
                } catch (Throwable e) { // wichtig zu fangen, sonst Timer-Thread bricht ab!
                    LOG.warn("stopThreads() - couldn't interrupt RemoveJobThread!", e);
                }
            }
        }
    }

    /**
     * Beendet Instanz (sendet Stop der beiden internen Threads)<br/>
     * Prozess an sich wird mit VM beendet (kein Deamon-Thread)
     */
    public void stop() {
        LOG.info("stop()");
        try {
            // Each step has its own catch, so a failure while stopping threads still lets the
            // timer be cancelled.
            stopThreads();
        } catch (Throwable e) { // thread-sichere Methode, etwas komisch, dass dennoch Exception fliegt...
            LOG.error("stop() - failed to stop threads", e);
        }
        try {
            if (this.killThreadTimer != null) {
                LOG.debug("stop() - canceling killing timer");
                this.killThreadTimer.cancel();
            }
        } catch (Throwable e) {
            LOG.warn("stop() - failed to cancel timer", e);
        }
    }
}

package de.bririvan.com_manager.bo.processing_queue;

import de.bririvan.com_manager.bo.processing_queue.jobs.Job;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread for processing active jobs on different servers
 */
public class ProcessJobThread extends Thread {

    private boolean runThread = true;

    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + ProcessJobThread.class.getName());

    public ProcessJobThread() {
    }

    public boolean isRunThread() {
        return this.runThread;
    }

    /**
     * Stop thread
     */
    public void stopThread() throws InterruptedException {
        LOG.info("stopThread()");
        // The flag is set before the interrupt, which only cuts a 100 ms sleep short; the loop
        // exits on its next check of the flag. join waits at most 2 seconds, so the thread may
        // still be running a job when this returns.
        this.runThread = false;
        interrupt();
        join(2000L); // synchron auf ende des thread warten und daher auch etwas delay
    }

    @Override
    public void run() {
        // Verarbeitung fortsetzen, bis der Thread gestoppt wird
        while (this.runThread) {

            final Job job = JobListManager.getInstance().getNextJob2Process();
            if (job != null) {
                // Job ausführen
                try {
                    LOG.info("run() - executing job with " + job.getRequestHandler() + " - attempt #"
                            + (job.getRepeatCount() + 1) + " of " + job.getMaxRepeatCount() + "...");

                    job.execute();

                    if (job.isJobFinished()) {
                        LOG.info("job with " + job.getRequestHandler() + " was processed "
                                + (job.isFinishedSuccessfully() ? "successfully!" : "without success!"));
                    } else {
                        LOG.warn("job with " + job.getRequestHandler() + " was unsuccessful!"
                                + (job.isRepeatCountOverTop() ? ""
                                        : (" wait " + job.getRepeatDelayInSec() + " seconds until next attempt.")));
                    }
                } catch (Throwable e) { // wenn tatsächlich ein Error geworfen wird, stoppen wir den Thread nicht
                    LOG.warn("run() - failed to execute job", e);
                }
            } else {
                try {
                    // Nothing is ready to run, so poll again in 100 ms instead of spinning.
                    sleep(100L);
                } catch (InterruptedException e) {
                    // ignore interruption
                }
            }
        } // ende while-Schleife
    }
}

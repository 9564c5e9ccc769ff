package de.bririvan.com_manager.bo.processing_queue;

import de.bririvan.com_manager.bo.processing_queue.jobs.Job;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Liste aller zu verarbeitender Jobs von allen Servern
 */
public class JobListManager {

    /**
     * Singleton-Implementation der Klasse
     */
    public static synchronized JobListManager getInstance() {
            return HOLDER.INSTANCE;
    }

    /**
     * Nested inner class for implementation of this as Singleton that's initialized only on first call!
     */
    private static class HOLDER {
            private static final JobListManager INSTANCE = new JobListManager();
    }

    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + JobListManager.class.getName());

    /**
     * Liste mit Jobs
     */
    private final List<Job> jobList = Collections.synchronizedList(new ArrayList<>());

    /**
     * no instance possible from outside of the class
     */
    private JobListManager() {
    }

    private List<Job> getJobList() {
        return this.jobList;
    }

    /**
     * Fügt einen neuen Auftrag hinzu
     */
    public void addJob(final Job job) {
        LOG.trace("addJob(" + job.getRequestHandler() + ")");
        // Iterating a synchronized list needs its own monitor, so every access locks the list
        // itself. The loops in the methods below rely on this same lock.
        synchronized (getJobList()) {
            getJobList().add(job);
        }
    }

    /**
     * @return Anzahl der Jobs in der Liste
     */
    public int getJobCount() {
        synchronized (getJobList()) {
            LOG.trace("getJobCount() - job count: " + getJobList().size());
            return getJobList().size();
        }
    }

    /**
     * Liefert den nächsten, noch zu bearbeitenden Job (bzw. null, wenn keiner vorhanden)
     * 
     * @return job
     */
    public synchronized Job getNextJob2Process() {
        synchronized (getJobList()) {
            if (getJobList().isEmpty()) {
                return null;
            }

            // iterieren über alle Elemente, nicht zwingend 1. Element
            // - es könnten alle beendete Jobs sein.
            // - es könnte ein Job wegen des Delay noch nicht bereit sein.
            for (Job job : getJobList()) {
                // Jobs are scanned in insertion order. An unfinished job is handed out again on
                // every call once its repeat delay has passed.
                if (!job.isJobFinished()) {
                    if (job.isReady2Process()) {
                        LOG.trace("getNextJob2Process() - next job: " + job.getRequestHandler());
                        return job;
                    }
                }
            }

            // Also returned when every job is finished or still waiting out its delay, so null
            // does not mean the list is empty.
            return null;
        }
    }

    /**
     * Entfernt abgearbeitete Jobs vom Anfang der Liste, bis der erste nicht fertige Job oder null-Eintrag gefunden wird
     */
    public synchronized void deleteFinishedJobs() {
        synchronized (getJobList()) {
            final List<Job> jobs2delete = new ArrayList<>();

            // Prüfe Container auf fertige Jobs.
            if (getJobList().isEmpty()) {
                return;
            }

            // Only a leading run of finished jobs is removed. Example: [finished, open, finished]
            // deletes just the first; the third waits until the open job ahead of it finishes.
            for (Job job : getJobList()) {
                if (job != null) {
                    if (job.isJobFinished()) {
                        jobs2delete.add(job);
                    } else {
                        // breche beim ersten nicht fertigen Job ab!
                        break;
                    }
                } else {
                    // breche beim ersten null-Wert ab!
                    break;

                }
            }

            if (jobs2delete.isEmpty()) {
                return;
            }

            LOG.debug("deleteFinishedJobs() - " + jobs2delete.size() + " jobs found to delete!");

            for (Job jobToDelete : jobs2delete) {
                // The list stays locked here, so addJob cannot insert between collecting and
                // removing.
                getJobList().remove(jobToDelete);
                LOG.trace("deleteFinishedJobs() - job with " + jobToDelete.getRequestHandler() + " deleted");
            }
        }
    }
}

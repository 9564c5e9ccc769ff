/*
 * Keeps a queue of mail jobs in insertion order, guarded by one fair lock. addJob rejects jobs
 * with id "-1", a blank subject or message, or an id already queued. getNextJob finds the first
 * job with the requested status and sets it to PROCESSING in the same locked step, so two callers
 * cannot claim the same job. removeJob drops the first job with a given id, and the job object
 * overload goes through the id.
 */
package de.bririvan.hsc_gateway.bo.license;

import de.bririvan.hsc_gateway.util.HSCLogManager;
import de.bririvan.hsc_gateway.vo.license.AbstractJob;
import de.bririvan.hsc_gateway.vo.license.MailJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;

public class MailHandler {

    protected final HSCLogManager logManager = new HSCLogManager(this.getClass());

    private MailHandler() {
        // Noop
    }

    public static MailHandler getInstance() {
        return MailHandler.MailHandlerHolder.INSTANCE;
    }

    private static class MailHandlerHolder {
        private static final MailHandler INSTANCE = new MailHandler();
    }

    private final List<MailJob> jobList = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Must stay below logManager: field initializers run in declaration order, so moving it up
     * would read a null logManager.
     */
    private final Logger log = logManager.getMailLogger();

    public void addJob(MailJob job) {
        log.trace("addJob({})", job);
        this.lock.lock();

        try {
            String jobId = job.getJobId();
            String subject = job.getSubject();
            String message = job.getMessage();

            // A null id throws here instead of being rejected; a null subject or message is
            // rejected before isBlank is called.
            if (jobId.equals("-1") || subject == null || subject.isBlank() || message == null || message.isBlank()) {
                log.warn("Invalid job (id: {}) - subject or message not set! - not adding to job list", jobId);
                return;
            }

            Iterator<MailJob> mailJobIter = this.jobList.iterator();

            // Precheck -> gibt es den Job schon?
            while (mailJobIter.hasNext()) {
                MailJob mailJob = mailJobIter.next();

                // Duplicates are matched by id only; the queued job is kept even if the new
                // subject or message differs.
                if (mailJob.getJobId().equals(jobId)) {
                    log.info("Job with id {} already exists - not adding to job list", jobId);
                    return;
                }
            }

            log.debug("Mail heartbeat({}) - adding new job", jobId);
            this.jobList.add(job); // Wenn es den Job noch nicht gibt -> hinzufügen
        } finally {
            this.lock.unlock();
        }
    }

    public void removeJob(String jobId) {
        log.trace("removeJob({})", jobId);
        this.lock.lock();

        try {
            Iterator<MailJob> mailJobIter = this.jobList.iterator();

            while (mailJobIter.hasNext()) {
                MailJob mailJob = mailJobIter.next();

                if (mailJob.getJobId().equals(jobId)) {
                    // Removing through the list while iterating works only because the method
                    // returns at once; another next() call would throw
                    // ConcurrentModificationException.
                    this.jobList.remove(mailJob);
                    log.debug("Mail heartbeat({}) - job removed", jobId);
                    return;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void removeJob(MailJob job) {
        String jobId = job.getJobId();
        this.removeJob(jobId);
    }

    public MailJob getNextJob(AbstractJob.Status status) {
        log.trace("getNextJob({})", status);
        this.lock.lock();

        try {
            // An empty queue returns null, just as when no job has the requested status.
            if (this.jobList.isEmpty()) {
                log.debug("Mail heartbeat - no jobs in queue");
                return null; // Job Liste ist leer -> Nichts zu tun
            }
            else {
                log.debug("Mail heartbeat - {} available jobs", this.jobList.size());
            }

            Iterator<MailJob> jobListIter = this.jobList.iterator();

            while (jobListIter.hasNext()) {
                MailJob job = jobListIter.next();

                // Enum identity comparison; a job already set to PROCESSING matches only if
                // PROCESSING is the status requested.
                if (job.getStatus() == status) {
                    job.setStatus(AbstractJob.Status.PROCESSING);
                    log.debug("Mail heartbeat - next job found '{}'", job.getJobId());
                    return job;
                }
            }

            return null;
        } finally {
            this.lock.unlock();
        }
    }
}

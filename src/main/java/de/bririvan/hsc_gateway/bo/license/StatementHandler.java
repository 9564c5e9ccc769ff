/*
 * Queues statement jobs the same way MailHandler queues mail jobs, with id "-1" or a blank SQL
 * statement rejected and duplicate ids ignored. There are two independent instances, each with its
 * own list and fair lock, so jobs added to one are never seen by getNextJob on the other.
 * getNextJob claims a job by setting it to PROCESSING under the lock.
 */
package de.bririvan.hsc_gateway.bo.license;

import de.bririvan.hsc_gateway.vo.license.AbstractJob;
import de.bririvan.hsc_gateway.vo.license.StatementJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;

public class StatementHandler {

    private StatementHandler() {
    }

    public static StatementHandler getInstance() {
        return StatementHandler.StatementHandlerHolder.INSTANCE;
    }

    /**
     * The sysinfo jobs' own queue, apart from the statistic jobs of getInstance(), which wait for
     * their time slots and are answered to their own URL.
     */
    public static StatementHandler getSysInfoInstance() {
        return StatementHandler.StatementHandlerHolder.SYSINFO_INSTANCE;
    }

    /**
     * Both instances are created together the first time either getter loads this holder.
     */
    private static class StatementHandlerHolder {
        private static final StatementHandler INSTANCE = new StatementHandler();
        private static final StatementHandler SYSINFO_INSTANCE = new StatementHandler();
    }

    /**
     * Instance fields, so the statistic and sysinfo queues never share jobs or locking.
     */
    private final List<StatementJob> jobList = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock(true);

    /**
     * The caller passes the logger, since this handler has none; only addJob logs.
     */
    public void addJob(StatementJob job, Logger log) {
        log.trace("addJob({})", job);
        this.lock.lock();

        try {
            String jobId = job.getJobId();
            String statement = job.getSqlStatement();

            // A null id throws NullPointerException before this check can reject it.
            if (jobId.equals("-1") || statement == null || statement.isBlank()) {
                log.warn("Invalid job (id: {}, statement: '{}') - not adding to job list", jobId, statement);
                return;
            }

            Iterator<StatementJob> stJobIter = this.jobList.iterator();

            // Precheck -> gibt es den Job schon?
            while (stJobIter.hasNext()) {
                StatementJob stJob = stJobIter.next();

                if (stJob.getJobId().equals(jobId)) {
                    log.info("Job with id {} already exists - not adding to job list", jobId);
                    return;
                }
            }

            log.debug("Statement heartbeat({}) - adding new job", jobId);
            this.jobList.add(job); // Wenn es den Job noch nicht gibt -> hinzufügen
        } finally {
            this.lock.unlock();
        }
    }

    public void removeJob(String jobId) {
        this.lock.lock();

        try {
            Iterator<StatementJob> stJobIter = this.jobList.iterator();

            while (stJobIter.hasNext()) {
                StatementJob stJob = stJobIter.next();

                // Removes only the first match; returning right after the list removal keeps the
                // iterator from throwing ConcurrentModificationException.
                if (stJob.getJobId().equals(jobId)) {
                    this.jobList.remove(stJob);
                    return;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void removeJob(StatementJob job) {
        String jobId = job.getJobId();
        this.removeJob(jobId);
    }

    /**
     * Returns null both for an empty queue and when no job has the requested status.
     */
    public StatementJob getNextJob(AbstractJob.Status status) {
        this.lock.lock();

        try {
            Iterator<StatementJob> jobListIter = this.jobList.iterator();

            while (jobListIter.hasNext()) {
                StatementJob job = jobListIter.next();

                if (job.getStatus() == status) {
                    job.setStatus(AbstractJob.Status.PROCESSING);
                    return job;
                }
            }

            return null;
        } finally {
            this.lock.unlock();
        }
    }
}

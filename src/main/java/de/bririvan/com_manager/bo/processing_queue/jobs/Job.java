package de.bririvan.com_manager.bo.processing_queue.jobs;

import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract job for processing some work significant to REST service or role
 */
public abstract class Job {

    /**
     * logger for this class
     */
    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + Job.class.getName());

    /**
     * max count of repeats invoked if job has been failed
     */
    private final int maxRepeatCount;

    /**
     * count of completed repeats - starts from 0
     */
    private int repeatCount = 0;

    /**
     * true if current job finished with result
     */
    private boolean jobFinished = false;

    /**
     * -1 means never executed; isReady2Process treats that as ready at once.
     */
    private long lastTimeProcessed = -1;

    /**
     * delay in seconds between repeats of processing job
     */
    private final int repeatDelayInSec;

    /**
     * primary key of job
     */
    private final RequestHandler requestHandler;

    /**
     * flag for define if job was finished successfully
     */
    private boolean finishedSuccessfully;

    public Job(final RequestHandler requestHandler, final int maxRepeatCount, final int repeatDelayInSec) {
        super();
        this.requestHandler = requestHandler;
        this.maxRepeatCount = maxRepeatCount;
        this.repeatDelayInSec = repeatDelayInSec;
    }

    /**
     * Count of repeats of processing work
     */
    protected void incerementRepeatCount() {
        this.repeatCount++;
    }

    /**
     * See: incerementRepeatCount
     * 
     * @return count of attempts made so far
     */
    public int getRepeatCount() {
        return this.repeatCount;
    }

    public int getMaxRepeatCount() {
        return this.maxRepeatCount;
    }

    /**
     * return true if max repeat count is over his top
     * 
     * @return true if repeat count is over top
     */
    public boolean isRepeatCountOverTop() {
        // Checked after execute has incremented the count. With maxRepeatCount 3 the third attempt
        // is the last; with 0 or 1 the first attempt is the last.
        return this.repeatCount >= this.maxRepeatCount;
    }

    /**
     * Returns true if job was processed completely
     * 
     * @return true if job was finished
     */
    public boolean isJobFinished() {
        return this.jobFinished;
    }

    /**
     * Set job finished param
     * 
     * @param finished true if job finished completely
     */
    protected void setJobFinished(final boolean finished) {
        this.jobFinished = finished;
    }

    /**
     * Update timestamp of last time of process
     */
    protected void updateLastTimeProcessed() {
        this.lastTimeProcessed = System.currentTimeMillis();
    }

    public boolean isReady2Process() {
        if (this.lastTimeProcessed == -1)
            return true;

        // Ready strictly after the delay. Example: last run at 10000 ms with a 5 s delay is ready
        // once the clock passes 15000.
        return (System.currentTimeMillis() > (this.lastTimeProcessed + (this.repeatDelayInSec * 1000)));
    }

    public int getRepeatDelayInSec() {
        return this.repeatDelayInSec;
    }

    /**
     * Return true if is successfully
     */
    public boolean isFinishedSuccessfully() {
        return this.finishedSuccessfully;
    }

    protected abstract Response processJob();

    public final void execute() {
        // Count and timestamp are left untouched for a finished job.
        if (isJobFinished()) {
            // break if job already finished
            return;
        }

        // next repeat
        incerementRepeatCount();

        LOG.debug("execute() - " + this.requestHandler + ", repeat count=" + this.repeatCount + ", repeat delay sec=" + this.repeatDelayInSec);

        // check - can we do some last attempt?
        final boolean isOverTop = isRepeatCountOverTop();

        Response r = null;

        try {
            // process job
            r = processJob();
        } catch (Throwable e) { // Warning: Errors are catched too!
            // A thrown Throwable leaves r null, which counts as an unsuccessful attempt below.
            LOG.error("execute() - executing job with " + this.requestHandler + " failed"
                    + (isOverTop ? "" : (", wait " + this.repeatDelayInSec + " seconds until next attempt")), e);
        }

        // warning if repeats count is over top
        if (isOverTop) {
            LOG.info("execute() - job with " + this.requestHandler + " has exceeded max repeat count of " + this.maxRepeatCount);
        }

        // Response types 0 to 2 count as success. Any other type, or no response, is a failed
        // attempt.
        this.finishedSuccessfully = ((r != null) && (r.getResponseType() <= 2));

        // set finished flag if job finished for some reasons
        if (isOverTop || this.finishedSuccessfully) {
            // On the last attempt the job is finished whatever its result, so it is not picked
            // again.
            setJobFinished(true);
            LOG.trace("execute() - job with " + this.requestHandler + " finished " + (this.finishedSuccessfully ? "successfully" : "without success"));
        }

        // update last time
        updateLastTimeProcessed();
    }

    /**
     * primary key of job
     */
    public RequestHandler getRequestHandler() {
        return this.requestHandler;
    }
}

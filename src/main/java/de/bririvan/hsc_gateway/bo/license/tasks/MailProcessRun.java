package de.bririvan.hsc_gateway.bo.license.tasks;

import de.bririvan.com_manager.util.errorhandler.Mailer;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.MailHandler;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.AbstractJob;
import de.bririvan.hsc_gateway.vo.license.MailJob;

import org.apache.logging.log4j.ThreadContext;

/**
 * runnable to process the mail queue
 *
 */
public class MailProcessRun extends ExecutorAbstractRun {

    // <editor-fold defaultstate="collapsed" desc="constructors">
    /**
     * default constructor
     */
    public MailProcessRun() {
        super(false);
    }
    // </editor-fold>

    @Override
    protected void executeRun(ConfigWebSync config) {
        // Handles at most one job per run; a null job or id "-1" ends the run with no response and
        // no removal.
        logManager.getMailLogger().debug("Mail process - executeRun(...)");

        // get next mail job in state NEW
        MailJob job = MailHandler.getInstance().getNextJob(AbstractJob.Status.NEW);
        // no job or job with id "-1"?
        if (job == null || job.getJobId().equals("-1")) {
            // stop execution
            return;
        }

        // write log trx ID to logger context
        ThreadContext.put("LOG_TRX_ID", job.getTrxId());

        String jobId = job.getJobId();
            
        // first send the mail...
        try {
            // Filled by the mailer with extra details; logged only when sendLicenseMail returns
            // false.
            StringBuilder sb = new StringBuilder();
            logManager.getMailLogger().info("Mail process({}) - sending mail...", jobId);
            // send mail
            boolean status = Mailer.getInstance().sendLicenseMail(
                    // get message from job
                    job.getMessage(), 
                    // get subject from job
                    job.getSubject(), 
                    // get the string builder for additional infos
                    sb, 
                    // these jobs are not background jobs!
                    false);
            
            // sent?
            if (status) {
                logManager.getMailLogger().info("Mail process({}) - ...mail sent", jobId);
                // job DONE
                job.setStatus(AbstractJob.Status.DONE);
            } else {
                logManager.getMailLogger().error("Mail process({}) - ...failed to send mail! {}", jobId, sb.toString());
                // job ERROR
                job.setStatus(AbstractJob.Status.ERROR);
            }
        } catch (Exception ex) {
            logManager.getMailLogger().error("Mail process({}) - ...failed to send mail!", jobId, ex);
            // job ERROR
            job.setStatus(AbstractJob.Status.ERROR);
            // write errors for response
            job.setError(true);
            // The error flag and message are set only on an exception; a false return gives ERROR
            // without an error message.
            job.setErrorMsg(ex.getLocalizedMessage());
        }
        
        // ...and then send the response
        try {
            // The response is sent whatever the send outcome, so both DONE and ERROR jobs are
            // reported.
            logManager.getMailLogger().info("Mail process({}) - sending response...", jobId);
            // make an response to HSC services rest endpoint
            HSCRestClient.responseMailJob(config, job);
            logManager.getMailLogger().info("Mail process({}) - ...response done.", jobId);
        } catch (Exception ex) {
            // A failed response is only logged; the job is still removed below, so it leaves the
            // queue either way.
            logManager.getMailLogger().error("Mail process({}) - ...response failed!", jobId, ex);
        }

        // remove mail job from queue
        MailHandler.getInstance().removeJob(job);
    }
    
}

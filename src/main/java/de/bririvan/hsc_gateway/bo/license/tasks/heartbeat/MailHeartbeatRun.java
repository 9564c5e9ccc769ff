/*
 * Runs one mail heartbeat. If the shared Mailer has sending enabled, it fetches pending mail jobs
 * for the configuration, stamps each job with this run's trxId and queues it on the MailHandler
 * singleton. If sending is disabled, it returns before any request is made.
 */
package de.bririvan.hsc_gateway.bo.license.tasks.heartbeat;

import de.bririvan.com_manager.util.errorhandler.Mailer;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.MailHandler;
import de.bririvan.hsc_gateway.bo.license.tasks.ExecutorAbstractRun;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.MailJob;

import org.apache.logging.log4j.Logger;

/**
 * Diese Klasse implementiert den Mail Prozess
 *
 */
public class MailHeartbeatRun extends ExecutorAbstractRun {
    private final Logger log = logManager.getMailLogger();

    public MailHeartbeatRun() {
        super(true);
    }

    /**
     * Makes sure the "not active" notice is logged once per stretch of disabled sending, not on
     * every run. It is cleared after that log line and set again as soon as sending is enabled.
     */
    boolean logSendMail = true;

    @Override
    protected void executeRun(ConfigWebSync config) throws Exception {
        log.debug("Mail heartbeat - executeRun(...)");
        var sendMail = Mailer.getInstance().isSendMail();
        if (!sendMail) {
            if (logSendMail) {
                log.info("mail notification is not active!");
                logSendMail = false;
            }
            return;
        }
        logSendMail = true;
        var result = HSCRestClient.requestMailJob(config);

        for (MailJob job : result) {
            job.setTrxId(trxId);
            MailHandler.getInstance().addJob(job);
        }
    }
}

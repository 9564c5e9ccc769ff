package de.bririvan.hsc_gateway.bo.license.tasks;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.ConfigHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.LicenseHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.MailHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.StatisticHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.SysInfoHeartbeatRun;
import de.bririvan.hsc_gateway.util.HSCLogManager;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.smartutils.logging.LogTrxIDGen;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * abstract run to check config and if transfer to webgui is necessary
 *
 */
public abstract class ExecutorAbstractRun implements Runnable {

    // <editor-fold defaultstate="collapsed" desc="variables">
    protected String trxId;
    /**
     * Set once by the subclass constructor; true makes every run validate the WebSync config first
     * and skip the run if that fails.
     */
    protected boolean check4CC;
    /**
     * getClass() resolves to the runtime subclass, so each task logs under its own class name.
     */
    protected final HSCLogManager logManager = new HSCLogManager(this.getClass());
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="constructors">
    public ExecutorAbstractRun(boolean check4CC) {
        this.check4CC = check4CC;
    }
    // </editor-fold>

    /**
     * method for processing run
     *
     * @param cfg the WebSync configuration
     * @throws Exception
     */
    protected abstract void executeRun(ConfigWebSync cfg) throws Exception;

    /**
     * Never lets an exception escape: all failures are logged here, and the trx ID is always
     * removed in finally.
     */
    @Override
    public void run() {
        try {
            // create log trx ID
            trxId = LogTrxIDGen.createLogTrxID("COM");
            // write log trx ID to logger context
            ThreadContext.put("LOG_TRX_ID", trxId);

            // get actual WebSync config
            ConfigWebSync cfg = COMConfigManager.getWebSyncConfig();

            // WebSync config check
            try {
                // A failed cc check ends only this run; finally still clears the trx ID.
                if (this.check4CC) {
                    // check config against cc
                    HSCRestClient.check4CC(cfg);
                }
            } catch (Exception ex) {
                getLogger().error("WebSync config invalid!", ex);
                return;
            }

            // are we in subscription mode?
            if (!cfg.isSubscription() && !isStatementProcess()) {
                // do nothing in normal mode
                return;
            }

            // execute abstract runnable
            executeRun(cfg);
        } catch (Exception ex) {
            // Also catches exceptions that subclasses rethrow on purpose, such as
            // LicenseHeartbeatRun's failures, so they are logged once more here.
            getLogger().error("error in process!", ex);
        } finally {
            // clear log trx ID from logger context
            ThreadContext.remove("LOG_TRX_ID");
        }
    }

    /**
     * is this a statement process run?
     *
     * @return true = yes, false = no
     */
    private boolean isStatementProcess() {
        // Statistic and sysinfo runs execute even outside subscription mode; every other task runs
        // only in subscription mode.
        return this instanceof StatisticHeartbeatRun
                || this instanceof SysInfoHeartbeatRun
                || this instanceof StatementProcessRunAbstract;
    }

    /**
     * get a logger depending of the runnable type
     *
     * @return the logger
     */
    private Logger getLogger() {
        // A subclass missing from this chain falls back to the service main logger.
        if (this instanceof ConfigHeartbeatRun) {
            return logManager.getConfigurationLogger();
        } else if (this instanceof LicenseHeartbeatRun) {
            return logManager.getLicenseLogger();
        } else if (this instanceof MailHeartbeatRun || this instanceof MailProcessRun) {
            return logManager.getMailLogger();
        } else if (this instanceof StatisticHeartbeatRun || this instanceof StatisticProcessRun) {
            return logManager.getStatisticLogger();
        } else if (this instanceof SysInfoHeartbeatRun || this instanceof SysinfoProcessRun) {
            return logManager.getSysInfoLogger();
        } else if (this instanceof ErrorHandlerRun) {
            return logManager.getErrorHandlerLogger();
        }

        return logManager.getServiceMainLogger();
    }
}

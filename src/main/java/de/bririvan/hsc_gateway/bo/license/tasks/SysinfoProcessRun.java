package de.bririvan.hsc_gateway.bo.license.tasks;

import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.StatementHandler;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.StatementJob;

import org.apache.logging.log4j.ThreadContext;

/**
 * runnable to process sysinfo statement jobs
 * 
 */
public class SysinfoProcessRun extends StatementProcessRunAbstract {

    // <editor-fold defaultstate="collapsed" desc="constructors">
    public SysinfoProcessRun() {
    }
    // </editor-fold>
    
    @Override
    protected boolean checkTimeslot(ConfigWebSync config) {
        // no checks required
        return true;
    }

    @Override
    protected StatementHandler getStatementHandler() {
        return StatementHandler.getSysInfoInstance();
    }

    /**
     * No time slot applies, so NEW jobs are taken on every run. Logging uses the job's trx ID,
     * which run() clears afterwards.
     */
    @Override
    protected void requestRestClient(ConfigWebSync config, StatementJob job) throws Exception {
        // write log trx ID to logger context
        ThreadContext.put("LOG_TRX_ID", job.getTrxId());
        
        // make an response to HSC services rest endpoint
        HSCRestClient.responseStatementJob(logManager.getSysInfoLogger(), config, job, config.getSysInfoResponseUrl());
    }
    
}

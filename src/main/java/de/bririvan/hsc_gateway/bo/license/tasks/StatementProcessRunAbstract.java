package de.bririvan.hsc_gateway.bo.license.tasks;

import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.hsc_gateway.bo.hvs.HvsSqlExecutor;
import de.bririvan.hsc_gateway.bo.license.StatementHandler;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.AbstractJob;
import de.bririvan.hsc_gateway.vo.license.StatementJob;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * abstract run to process statement jobs for internal use
 * cases of use:
 *      statistic process
 *      sysInfo process
 * 
 */
public abstract class StatementProcessRunAbstract extends ExecutorAbstractRun {

    // <editor-fold defaultstate="collapsed" desc="variables">    
    protected final DateTimeFormatter tf = DateTimeFormatter.ofPattern("HH:mm");
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="constructors">    
    public StatementProcessRunAbstract() {
        // No cc check; statement runs execute even outside subscription mode.
        super(false);
    }
    // </editor-fold>
    
    /**
     * checks the actual time with configured time slot
     * 
     * @param config the WebSync config
     * @return true = yes (time slot OK), false = no (time slot NOK)
     */
    protected abstract boolean checkTimeslot(ConfigWebSync config);

    /**
     * @return the queue holding this process's jobs
     */
    protected abstract StatementHandler getStatementHandler();

    /**
     * responds to own or webgui HSC services rest endpoint(url)
     * 
     * @param config the WebSync config
     * @param job the statement job
     * @throws Exception 
     */
    protected abstract void requestRestClient(ConfigWebSync config, StatementJob job) throws Exception;
    
    /**
     * Drains the queue in one run. FORCED jobs come first and ignore the time slot; NEW jobs are
     * taken only while checkTimeslot is true. The loop ends when no job is left or the slot is
     * closed.
     */
    @Override
    protected void executeRun(ConfigWebSync config) throws Exception {
        // local var to avoid multiple executions of getMainConfig()
        ConfigMain mainConfig = null;
        
        // The loop ends only because removeJob takes each handled job out of what getNextJob
        // returns.
        while (true) {
            // get first forced job to process
            StatementJob job = getStatementHandler().getNextJob(AbstractJob.Status.FORCED);
            
            // no forced job?
            if (job == null) {
                // check timeslot
                if (!checkTimeslot(config)) {
                    // return ...not right job time slot
                    return;
                }
                
                // get next normal statement job to process
                job = getStatementHandler().getNextJob(AbstractJob.Status.NEW);
            }
            
            // no more job to process?
            if (job == null) {
                // return ...no job to process
                return;
            }
            
            // The main config is loaded once per run and reused for every job. A failure loading
            // it or running the SQL is recorded in the job, which is still answered. An exception
            // from requestRestClient leaves the loop before removeJob, so that job stays queued.
            try {
                // first time execution?
                if (mainConfig == null) {
                    // get main config
                    mainConfig = COMConfigManager.getMainConfig();
                }
                
                // Wall-clock time of the SQL call only, e.g. start 1000 ms and end 1250 ms gives
                // 250 ms.
                long startTime = System.currentTimeMillis();
                // execute SQL
                List<Map<String, Object>> result = 
                        HvsSqlExecutor.executeSql(
                                mainConfig,
                                job.getSqlStatement());
                long duration = System.currentTimeMillis() - startTime;
                
                // write execution time
                job.setExecutionTimeMs(duration);

                // add SQL result
                job.getResultData().getSqlResult().addAll(result);
                
                // job state done
                job.setStatus(AbstractJob.Status.DONE);
            } catch (Exception ex) {
                // job state error
                job.setStatus(AbstractJob.Status.ERROR);
                // write errors for response
                job.setError(true);
                // add error details if possible
                job.setErrorMsg(ex.getLocalizedMessage());
                // Map.of rejects null values, so String.valueOf turns a null message into "null".
                job.getResultData().getSqlResult().add(Map.of("ERROR", String.valueOf(ex.getLocalizedMessage())));
            }
            
            // respond the job
            requestRestClient(config, job);
            
            // remove statement job from queue
            getStatementHandler().removeJob(job);
        }
    }
    
}

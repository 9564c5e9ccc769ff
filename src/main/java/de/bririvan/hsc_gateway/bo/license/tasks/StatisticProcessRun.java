package de.bririvan.hsc_gateway.bo.license.tasks;

import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.StatementHandler;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.StatementJob;

import java.time.LocalTime;
import java.time.ZoneId;

import org.apache.logging.log4j.ThreadContext;

/**
 * runnable to process statistic statement jobs
 * 
 */
public class StatisticProcessRun extends StatementProcessRunAbstract {

    // <editor-fold defaultstate="collapsed" desc="constructors">
    public StatisticProcessRun() {
    }
    // </editor-fold>
        
    @Override
    protected boolean checkTimeslot(ConfigWebSync config) {
        // get actual time
        LocalTime now = LocalTime.now(ZoneId.systemDefault());
        
        // get statistic time slot configured
        String timeSlotString = config.getStatisticTimeSlots();
        // split configured time slot to single slots
        for (String string : timeSlotString.split(";")) {
            // split the entery to time slots
            String[] timeSlots = string.split("-");
            // Entries not of the form start-end are skipped, e.g. "08:00" or "08:00-09:00-10:00".
            if (timeSlots.length != 2) {
                continue;
            }
            // parse time from configuration
            LocalTime start = LocalTime.parse(timeSlots[0], tf);
            // Both times must match HH:mm; a bad value throws DateTimeParseException and ends the
            // run. A slot crossing midnight such as "22:00-02:00" never matches.
            LocalTime end   = LocalTime.parse(timeSlots[1], tf);
            // now has to be >= start time and now has to be < end time
            if (!now.isBefore(start) && now.isBefore(end)) {
                // Start is inclusive and end exclusive: with "08:00-12:00;14:00-16:00", 11:59
                // matches and 12:00 does not.
                return true;
            }
        }

        // no time slot matches
        return false;
    }

    @Override
    protected StatementHandler getStatementHandler() {
        return StatementHandler.getInstance();
    }

    /**
     * Overwrites the run's trx ID with the job's; run() clears it in finally.
     */
    @Override
    protected void requestRestClient(ConfigWebSync config, StatementJob job) throws Exception {
        // write log trx ID to logger context
        ThreadContext.put("LOG_TRX_ID", job.getTrxId());
        
        // make an response to HSC services rest endpoint
        HSCRestClient.responseStatementJob(logManager.getStatisticLogger(), config, job, config.getStatisticResponseUrl());
    }
    
}

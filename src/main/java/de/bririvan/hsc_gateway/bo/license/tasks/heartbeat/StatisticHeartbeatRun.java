/*
 * Runs one statistic heartbeat. It requests statement jobs from the configuration's statistic
 * request URL, stamps each job with this run's trxId and queues it on the default StatementHandler
 * instance. The statistic logger is passed along so handling is logged on that channel. An empty
 * result list queues nothing.
 */
package de.bririvan.hsc_gateway.bo.license.tasks.heartbeat;

import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.StatementHandler;
import de.bririvan.hsc_gateway.bo.license.tasks.ExecutorAbstractRun;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.StatementJob;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Diese Klasse implementiert den Statistic Prozess
 * 
 *
 */
public class StatisticHeartbeatRun extends ExecutorAbstractRun {
	private final Logger log = logManager.getStatisticLogger();

	public StatisticHeartbeatRun() {
		super(true);
	}

	@Override
	protected void executeRun(ConfigWebSync config) throws Exception {
		log.debug("Statistic heartbeat - executeRun(...)");
		List<StatementJob> result = HSCRestClient.requestStatementJob(log, config, config.getStatisticRequestUrl());
		for (StatementJob job : result) {
			job.setTrxId(trxId);
			StatementHandler.getInstance().addJob(job, log);
		}
	}
}

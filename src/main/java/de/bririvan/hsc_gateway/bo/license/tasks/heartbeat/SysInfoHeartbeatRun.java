/*
 * Follows the same flow as the statistic run, but for system information. Jobs come from the
 * configuration's SysInfo request URL and go to the separate handler from
 * StatementHandler.getSysInfoInstance(), so the two job kinds are queued apart. Each job carries
 * this run's trxId, and logging goes to the SysInfo logger.
 */
package de.bririvan.hsc_gateway.bo.license.tasks.heartbeat;

import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.StatementHandler;
import de.bririvan.hsc_gateway.bo.license.tasks.ExecutorAbstractRun;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.StatementJob;

import org.apache.logging.log4j.Logger;

/**
 * Diese Klasse implementiert den SysInfo Prozess
 *
 */
public class SysInfoHeartbeatRun extends ExecutorAbstractRun {
	private final Logger log = logManager.getSysInfoLogger();

	public SysInfoHeartbeatRun() {
		super(true);
	}

	@Override
	protected void executeRun(ConfigWebSync config) throws Exception {
		log.debug("SysInfo heartbeat - executeRun(...)");
		var result = HSCRestClient.requestStatementJob(log, config, config.getSysInfoRequestUrl());
		for (StatementJob job : result) {
			job.setTrxId(trxId);
			StatementHandler.getSysInfoInstance().addJob(job, log);
		}
	}
}

/*
 * Job that carries one SQL statement and owns a ResultData that collects its result. Job id and
 * status go to the superclass. The statement field is transient, so Gson by default leaves it out
 * while still including resultData.
 */
package de.bririvan.hsc_gateway.vo.license;

/**
 * Diese Klasse kapselt den Auftrag SQL Statement transportieren
 * 
 *
 */
public class StatementJob extends AbstractJob {

	private final ResultData resultData = new ResultData();
	private final transient String sqlStatement;

	/**
	 * This constructor takes status before jobId, while the superclass takes jobId first.
	 */
	public StatementJob(Status status, String jobId, String statement) {
		super(jobId, status);
		this.sqlStatement = statement;
	}

	public ResultData getResultData() {
		return resultData;
	}

	public String getSqlStatement() {
		return sqlStatement;
	}
}

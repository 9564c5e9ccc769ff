/*
 * Base of the jobs: the job id is fixed at construction, while status and the result fields
 * (transaction id, error flag and message, run time, system id, host IP) change through setters as
 * the job is processed. Only id, status and transaction id have getters; the other result fields
 * are write-only here, so they leave the object only through whatever serializes its fields.
 */
package de.bririvan.hsc_gateway.vo.license;

/**
 * A job received from the HSC-Gateway. After processing, the job is posted back as JSON with its
 * status and result fields.
 */
public abstract class AbstractJob {

	public enum Status {
		NEW,
		FORCED,
		PROCESSING,
		DONE,
		ERROR
	}

	private final String jobId;
	private Status status;
	private String trxId;
	private boolean error;
	private String errorMsg;
	private long executionTimeMs;
	private String systemId;
	private String hostIp;

	protected AbstractJob(String jobId, Status status) {
		this.jobId = jobId;
		this.status = status;
	}

	public String getJobId() {
		return jobId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getTrxId() {
		return trxId;
	}

	public void setTrxId(String trxId) {
		this.trxId = trxId;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setExecutionTimeMs(long executionTimeMs) {
		this.executionTimeMs = executionTimeMs;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	@Override
	public String toString() {
		// Yields e.g. MailJob[jobId=..., status=NEW]; the result fields are left out.
		return getClass().getSimpleName() + "[jobId=" + jobId + ", status=" + status + "]";
	}
}

/* Stand-in for the licence gateway's shared DTO library (not available): the licence heartbeat answer, read from JSON via Gson. */
package de.bririvan.hscgateway.vo.dto.licenses;

public class LicenseResponseDTO {

	/** licence status text, e.g. VALID, PENDING, INVALID, ERROR */
	private String status;
	/** ISO-8601 date-times */
	private String gracePeriodEnd;
	private String expireDate;
	private String lastHVSCommunication;

	public String getStatus() {
		return status;
	}

	public String getGracePeriodEnd() {
		return gracePeriodEnd;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public String getLastHVSCommunication() {
		return lastHVSCommunication;
	}
}

/* Stand-in for the licence gateway's shared DTO library (not available): the licence file sent with a licence heartbeat, as JSON via Gson. */
package de.bririvan.hscgateway.vo.dto.licenses;

public class LicenseFileRequestDTO {

	/** the file's bytes, Base64-encoded */
	private final String base64;
	/** MD5 of the file's bytes as upper-case hex */
	private final String md5;

	public LicenseFileRequestDTO(String base64, String md5) {
		this.base64 = base64;
		this.md5 = md5;
	}
}

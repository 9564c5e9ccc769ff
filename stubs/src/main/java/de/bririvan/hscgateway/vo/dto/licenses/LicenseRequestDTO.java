/* Stand-in for the licence gateway's shared DTO library (not available): the licence heartbeat request, as JSON via Gson. */
package de.bririvan.hscgateway.vo.dto.licenses;

public class LicenseRequestDTO {

	private String customernumber;
	private String systemId;
	private String ipaddress;
	private String commanagerversion;
	/** ISO-8601 date-time with offset */
	private String lastHVSCommunication;
	private LicenseFileRequestDTO licensefile;

	public void setCustomernumber(String customernumber) {
		this.customernumber = customernumber;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public void setCommanagerversion(String commanagerversion) {
		this.commanagerversion = commanagerversion;
	}

	public void setLastHVSCommunication(String lastHVSCommunication) {
		this.lastHVSCommunication = lastHVSCommunication;
	}

	public void setLicensefile(LicenseFileRequestDTO licensefile) {
		this.licensefile = licensefile;
	}
}

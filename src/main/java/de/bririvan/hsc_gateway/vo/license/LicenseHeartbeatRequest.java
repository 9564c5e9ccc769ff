/*
 * Request body for the license heartbeat. The account number and the license in MD5 and Base64
 * form are fixed at construction, while host name, host IP and version are set afterwards through
 * setters. Every field carries @Expose, so a Gson instance limited to exposed fields serializes
 * all six; unset optional fields stay null.
 */
package de.bririvan.hsc_gateway.vo.license;

import com.google.gson.annotations.Expose;

/**
 * Diese Klasse kapselt den Request für den Licence Prozess
 *
 */
public class LicenseHeartbeatRequest {
	@Expose
	private final String accountNo;
	@Expose
	private final String licenseMD5;
	@Expose
	private final String licenseBase64;
	@Expose
	private String hostName;
	@Expose
	private String hostIp;
	@Expose
	private String comManagerVersion;

	public LicenseHeartbeatRequest(String accountNo, String licenseMD5, String licenseBase64) {
		this.accountNo = accountNo;
		this.licenseMD5 = licenseMD5;
		this.licenseBase64 = licenseBase64;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public String getLicenseMD5() {
		return licenseMD5;
	}

	public String getLicenseBase64() {
		return licenseBase64;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getComManagerVersion() {
		return comManagerVersion;
	}

	public void setComManagerVersion(String comManagerVersion) {
		this.comManagerVersion = comManagerVersion;
	}
}

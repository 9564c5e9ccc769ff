/*
 * Response subtype that carries license status data: the numeric status code and its text, the
 * expiration date and a timestamp as strings, a key, and the account number. All of these are set
 * through plain setters after construction. One constructor passes full error details through to
 * Response; the other passes only the request handler.
 */
package de.bririvan.hsc_gateway.vo.license;

import de.bririvan.com_manager.vo.RequestHandler;
import de.bririvan.com_manager.vo.Response;

/**
 * License Status Response
 * 
 *
 */
public class LicenseStatusResponse extends Response {

	/**
	 * This is a primitive int, so it reads 0 until set, which equals the code of
	 * LicenseStatusCode.VALID.
	 */
	private int licenseStatusCode;
	private String licenseStatusText;
	private String licenseExpirationDateString;
	private String timeStamp;
	private String key;
	private String accountNo;

	public LicenseStatusResponse(RequestHandler requestHandler, int responseType, String statusCode, String errorTextDE,
								 String errorTextEN, Throwable exception) {
		super(requestHandler, responseType, statusCode, errorTextDE, errorTextEN, exception);
	}

	public LicenseStatusResponse(RequestHandler requestHandler) {
		super(requestHandler);
	}

	public int getLicenseStatusCode() {
		return licenseStatusCode;
	}

	public void setLicenseStatusCode(int licenseStatusCode) {
		this.licenseStatusCode = licenseStatusCode;
	}

	public String getLicenseStatusText() {
		return licenseStatusText;
	}

	public void setLicenseStatusText(String licenseStatusText) {
		this.licenseStatusText = licenseStatusText;
	}

	public String getLicenseExpirationDateString() {
		return licenseExpirationDateString;
	}

	public void setLicenseExpirationDateString(String licenseExpirationDateString) {
		this.licenseExpirationDateString = licenseExpirationDateString;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	/**
	 * Lists only the six fields declared here, none of the fields inherited from Response.
	 */
	@Override
	public String toString() {
		return "LicenseStatusResponse{" +
				"licenseStatusCode=" + licenseStatusCode +
				", licenseStatusText='" + licenseStatusText + '\'' +
				", licenseExpirationDateString='" + licenseExpirationDateString + '\'' +
				", timeStamp='" + timeStamp + '\'' +
				", key='" + key + '\'' +
				", accountNo='" + accountNo + '\'' +
				'}';
	}
}

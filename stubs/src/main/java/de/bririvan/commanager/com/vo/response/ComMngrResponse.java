/* Stand-in for the REST API's shared request/response library (not available): JSON answer of the REST endpoints, written with Gson. */
package de.bririvan.commanager.com.vo.response;

public class ComMngrResponse {

	private String statusCode;
	private int responseType;
	private String errorTextDE;
	private String errorTextEN;
	private String errorDetail;

	public ComMngrResponse() {
	}

	/**
	 * Copies the common answer fields, for the answers that add a list to them.
	 */
	protected ComMngrResponse(ComMngrResponse src) {
		this.statusCode = src.statusCode;
		this.responseType = src.responseType;
		this.errorTextDE = src.errorTextDE;
		this.errorTextEN = src.errorTextEN;
		this.errorDetail = src.errorDetail;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void setResponseType(int responseType) {
		this.responseType = responseType;
	}

	public void setErrorTextDE(String errorTextDE) {
		this.errorTextDE = errorTextDE;
	}

	public void setErrorTextEN(String errorTextEN) {
		this.errorTextEN = errorTextEN;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}
}

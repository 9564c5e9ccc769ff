/*
 * Base class for responses. It binds a fixed RequestHandler to status fields that stay mutable
 * through setters, so a response can be created first and marked with an error later. Subclasses
 * add their payload and reuse the two constructors.
 */
package de.bririvan.com_manager.vo;

public class Response {
	
	/**
	 * Final, so the handler cannot be replaced after construction, while every other field has a
	 * setter.
	 */
	private final RequestHandler requestHandler;
	
	private int responseType;
	private String statusCode;
	private String errorTextDE;
	private String errorTextEN;
	private Throwable exception;
	
	public Response(RequestHandler requestHandler, int responseType, String statusCode, String errorTextDE, String errorTextEN, Throwable exception) {
		this.requestHandler = requestHandler;
		
		this.responseType = responseType;
		this.statusCode = statusCode;
		this.errorTextDE = errorTextDE;
		this.errorTextEN = errorTextEN;
		this.exception = exception;
	}
	
	/**
	 * Starts with responseType 0 and statusCode "0", empty error texts and no exception; the
	 * setters can change any of these later.
	 */
	public Response(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
		
		this.responseType = 0;
		this.statusCode = "0";
		this.errorTextDE = "";
		this.errorTextEN = "";
		this.exception = null;
	}
	
	public RequestHandler getRequestHandler() {
		return requestHandler;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	
	public String getErrorTextDE() {
		return errorTextDE;
	}

	public void setErrorTextDE(String errorTextDE) {
		this.errorTextDE = errorTextDE;
	}

	public String getErrorTextEN() {
		return errorTextEN;
	}

	public void setErrorTextEN(String errorTextEN) {
		this.errorTextEN = errorTextEN;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public int getResponseType() {
		return responseType;
	}

	public void setResponseType(int responseType) {
		this.responseType = responseType;
	}

	@Override
	public String toString() {
		// The handler and exception print through their own toString, and a null field prints as
		// "null".
		return "Response: requestHandler=" + requestHandler
				+ ", responseType=" + responseType
				+ ", statusCode=" + statusCode
				+ ", errorTextDE=" + errorTextDE 
				+ ", errorTextEN=" + errorTextEN 
				+ ", exception=" + exception;
	}

}

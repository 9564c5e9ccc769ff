/*
 * Checked exception type whose constructors pass message, cause and suppression or stack-trace
 * flags unchanged to Exception, so callers must catch or declare it.
 */
package de.bririvan.com_manager.bo.hvs32.database;

public class HVS32DatabaseConnectionException extends Exception {
	public HVS32DatabaseConnectionException() {
		super();
	}

	public HVS32DatabaseConnectionException(String message) {
		super(message);
	}

	public HVS32DatabaseConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public HVS32DatabaseConnectionException(Throwable cause) {
		super(cause);
	}

	/**
	 * enableSuppression and writableStackTrace follow the standard Throwable meaning.
	 */
	public HVS32DatabaseConnectionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}

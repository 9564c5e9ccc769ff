/*
 * Lists the license states, each with a fixed integer code used in persisted properties and a
 * description equal to its name. fromText looks a state up by case-insensitive name and fromCode
 * by number; both return UNKNOWN instead of failing when nothing matches.
 */
package de.bririvan.hsc_gateway.vo.license;

/**
 * Diese Klasse kapselt den Status der Lizenz
 * 
 *
 */
public enum LicenseStatusCode {
	UNKNOWN(-1, "UNKNOWN"), VALID(0, "VALID"), INVALID(1, "INVALID"), PENDING(2, "PENDING"), ERROR(3, "ERROR");

	private final int code;
	private final String description;

	LicenseStatusCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Both "valid" and "VALID" return VALID. A null txt throws NullPointerException at
	 * equalsIgnoreCase.
	 */
	public static LicenseStatusCode fromText(String txt) {
		for (LicenseStatusCode status : LicenseStatusCode.values()) {
			if (txt.equalsIgnoreCase(status.toString())) {
				return status;
			}
		}
		return UNKNOWN;
	}

	public static LicenseStatusCode fromCode(int code) {
		for (LicenseStatusCode status : LicenseStatusCode.values()) {
			if (status.getCode() == code) {
				return status;
			}
		}
		return UNKNOWN;
	}
}

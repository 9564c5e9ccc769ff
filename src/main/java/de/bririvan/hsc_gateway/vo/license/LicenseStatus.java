/*
 * Holds the current license state: status code, expiry and grace-period instants, the times of the
 * last WebSync and HVS request attempts, and an HVS root path. It converts that state to and from
 * Properties for persistence and to text for display. setValues copies another instance field by
 * field. The two static methods write and read the same "license.*" keys, but hvs32RootPath is
 * neither saved nor loaded.
 */
package de.bririvan.hsc_gateway.vo.license;

import de.bririvan.com_configurator.util.PropertyHelper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

/**
 * Diese Klasse kapselt den Status der Lizenz
 *
 */
public class LicenseStatus {
	/**
	 * Der Status der Lizenz
	 */
	private volatile LicenseStatusCode licenseStatusCode = LicenseStatusCode.ERROR;
	/**
	 * Datum, an dem die Lizenz abläuft
	 */
	private Instant licenseExpirationDate;

	/**
	 * Datum wann die Lizenz ungültig wird
	 */
	private Instant gracePeriodExpirationDate;

	/**
	 * Datum des Anfrageversuchs der WebSync
	 */
	private Instant lastWebSyncRequestDate;
	/**
	 * Datum des Anfrageversuchs der HVS
	 */
	private Instant lastHvsRequestDate;

	/**
	 * Pfad für den HVS
	 */
	private volatile String hvs32RootPath = null;

	public LicenseStatusCode getLicenseStatusCode() {
		return licenseStatusCode;
	}

	public void setLicenseStatusCode(LicenseStatusCode licenseStatusCode) {
		this.licenseStatusCode = licenseStatusCode;
	}

	/**
	 * The expiration, WebSync and HVS date accessors lock this instance. The status code and HVS
	 * path fields are volatile instead, and the grace-period accessors use neither.
	 */
	public synchronized Instant getLicenseExpirationDate() {
		return licenseExpirationDate;
	}

	public synchronized void setLicenseExpirationDate(Instant licenseExpirationDate) {
		this.licenseExpirationDate = licenseExpirationDate;
	}

	public synchronized Instant getLastHvsRequestDate() {
		return lastHvsRequestDate;
	}

	public synchronized void setLastHvsRequestDate(Instant lastHvsRequestDate) {
		this.lastHvsRequestDate = lastHvsRequestDate;
	}

	public synchronized Instant getLastWebSyncRequestDate() {
		return lastWebSyncRequestDate;
	}

	public synchronized void setLastWebSyncRequestDate(Instant lastWebSyncRequestDate) {
		this.lastWebSyncRequestDate = lastWebSyncRequestDate;
	}

	public Instant getGracePeriodExpirationDate() {
		return gracePeriodExpirationDate;
	}

	public void setGracePeriodExpirationDate(Instant gracePeriodExpirationDate) {
		this.gracePeriodExpirationDate = gracePeriodExpirationDate;
	}

	public String getHvs32RootPath() {
		return hvs32RootPath;
	}

	public void setHvs32RootPath(String hvs32RootPath) {
		this.hvs32RootPath = hvs32RootPath;
	}

	/**
	 * Copies every field, including hvs32RootPath, one at a time through the accessors. Afterwards
	 * both instances refer only to the same immutable Instant and String values.
	 */
	public void setValues(LicenseStatus ls) {
		setLicenseStatusCode(ls.getLicenseStatusCode());
		setLicenseExpirationDate(ls.getLicenseExpirationDate());
		setGracePeriodExpirationDate(ls.getGracePeriodExpirationDate());
		setLastWebSyncRequestDate(ls.getLastWebSyncRequestDate());
		setLastHvsRequestDate(ls.getLastHvsRequestDate());
		setHvs32RootPath(ls.getHvs32RootPath());
	}

	/**
	 * Stores the status as its number plus its enum name, and each date as epoch milliseconds, or
	 * an empty string when the date is null. For example, an Instant 1500 ms after the epoch is
	 * stored as "1500". The status code must not be null here, or getCode() throws
	 * NullPointerException.
	 */
	public static final void saveLicenseStatusToProperties(LicenseStatus ls, Properties p) {
		int statusCode = ls.getLicenseStatusCode().getCode();
		PropertyHelper.setProperty(p, "license.status.code", statusCode);
		// Converts the number back to the enum to get its name, so a code of 0 stores the text
		// "VALID".
		PropertyHelper.setProperty(p, "license.status.code.text", LicenseStatusCode.fromCode(statusCode).toString());
		PropertyHelper.setProperty(p, "license.expiration.timestamp",
				ls.getLicenseExpirationDate() != null ? ("" + ls.getLicenseExpirationDate().toEpochMilli()) : "");
		PropertyHelper.setProperty(p, "license.grace_period.timestamp",
				ls.getGracePeriodExpirationDate() != null ? ("" + ls.getGracePeriodExpirationDate().toEpochMilli())
						: "");
		PropertyHelper.setProperty(p, "license.last_websync_request.timestamp",
				ls.getLastWebSyncRequestDate() != null ? ("" + ls.getLastWebSyncRequestDate().toEpochMilli()) : "");
		PropertyHelper.setProperty(p, "license.last_hvs_request.timestamp",
				ls.getLastHvsRequestDate() != null ? ("" + ls.getLastHvsRequestDate().toEpochMilli()) : "");
	}

	/**
	 * Reads the keys written by saveLicenseStatusToProperties. A missing status code defaults to
	 * INVALID's code 1. A non-numeric code makes parseInt throw NumberFormatException, which
	 * happens outside the try and reaches the caller.
	 */
	public static void loadLicenseStatusFromProperties(LicenseStatus ls, Properties p) {
		int code = Integer.parseInt(p.getProperty("license.status.code", "" + LicenseStatusCode.INVALID.getCode()));
		try {
			// An unrecognised number such as 7 yields UNKNOWN through fromCode rather than
			// INVALID.
			LicenseStatusCode lsc = LicenseStatusCode.fromCode(code);
			ls.setLicenseStatusCode(lsc);
		} catch (Throwable t) {
			ls.setLicenseStatusCode(LicenseStatusCode.INVALID);
		}
		// Each date is parsed in its own try, so one bad value affects only that field. A missing
		// key defaults to the current time. An empty string, which is written for null dates,
		// fails parseLong; the exception is swallowed and the field keeps its previous value.
		try {
			long licenseExpirationDate = Long
					.parseLong(p.getProperty("license.expiration.timestamp", "" + System.currentTimeMillis()));
			ls.setLicenseExpirationDate(Instant.ofEpochMilli(licenseExpirationDate));
		} catch (Exception ex) {
		}
		try {
			long gracePeriodExpirationDate = Long
					.parseLong(p.getProperty("license.grace_period.timestamp", "" + System.currentTimeMillis()));
			ls.setGracePeriodExpirationDate(Instant.ofEpochMilli(gracePeriodExpirationDate));
		} catch (Exception ex) {
		}
		try {
			long lastOnlineRequestDate = Long
					.parseLong(p.getProperty("license.last_websync_request.timestamp", "" + System.currentTimeMillis()));
			ls.setLastWebSyncRequestDate(Instant.ofEpochMilli(lastOnlineRequestDate));
		} catch (Exception ex) {
		}
		try {
			long lastHvsRequestDate = Long
					.parseLong(p.getProperty("license.last_hvs_request.timestamp", "" + System.currentTimeMillis()));
			ls.setLastHvsRequestDate(Instant.ofEpochMilli(lastHvsRequestDate));
		} catch (Exception ex) {
		}
	}

	/**
	 * Diese Methode erzeugt eine Textdarstellung der Lizenzdaten
	 * 
	 * @return mehrzeiliger Text
	 */
	public String toDisplayString() {
		// Define the desired format for the date (day, month, year)
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());

		// Build the formatted string
		return "License Status: " + (licenseStatusCode != null ? licenseStatusCode.toString() : "N/A") + "\n"
				+ "License Expiration Date: "
				+ (licenseExpirationDate != null ? formatter.format(licenseExpirationDate) : "N/A") + "\n"
				+ "Grace Period Expiration Date: "
				+ (gracePeriodExpirationDate != null ? formatter.format(gracePeriodExpirationDate) : "N/A") + "\n"
				+ "Last Web Sync Request Date: "
				+ (lastWebSyncRequestDate != null ? formatter.format(lastWebSyncRequestDate) : "N/A") + "\n"
				+ "Last HVS Request Date: "
				+ (lastHvsRequestDate != null ? formatter.format(lastHvsRequestDate) : "N/A") + "\n";
	}

	/**
	 * Prints every field except hvs32RootPath, with Instants in ISO-8601 form.
	 */
	@Override
	public String toString() {
		return "LicenseStatus{" + "licenseStatusCode=" + licenseStatusCode + ", licenseExpirationDate="
				+ licenseExpirationDate + ", gracePeriodExpirationDate=" + gracePeriodExpirationDate
				+ ", lastWebSyncRequestDate=" + lastWebSyncRequestDate + ", lastHvsRequestDate=" + lastHvsRequestDate
				+ '}';
	}
}

/*
 * Immutable value with the outcome of one error mail: account number, an ISO timestamp string,
 * success flag, error text and the reasons. It has no accessors, and the reasons set is stored as
 * passed.
 */
package de.bririvan.hsc_gateway.vo;

import java.util.Set;

/**
 * Body of the error mail notification sent to the HSC-Gateway: whether the error mail could be
 * sent, its text and the active error levels.
 */
public class ErrorMailNotification {

	private final String accountNo;
	private final String timestamp;
	private final boolean successful;
	private final String errorMsg;
	private final Set<String> reasons;

	public ErrorMailNotification(String accountNo, String isoTimestamp, boolean successful, String errorMsg, Set<String> reasons) {
		this.accountNo = accountNo;
		this.timestamp = isoTimestamp;
		this.successful = successful;
		this.errorMsg = errorMsg;
		this.reasons = reasons;
	}
}

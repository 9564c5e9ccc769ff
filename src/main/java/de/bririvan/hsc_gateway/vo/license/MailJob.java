/*
 * Job carrying a mail's subject and text. Both fields are transient, so serializers that honour
 * transient, such as Gson by default, send only the inherited job fields.
 */
package de.bririvan.hsc_gateway.vo.license;

/**
 * Diese Klasse kapselt den Auftrag eine Mail zu versenden
 */
public class MailJob extends AbstractJob {

	private final transient String subject;
	private final transient String message;

	public MailJob(String subject, String message, String jobId, Status status) {
		super(jobId, status);
		this.subject = subject;
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}
}

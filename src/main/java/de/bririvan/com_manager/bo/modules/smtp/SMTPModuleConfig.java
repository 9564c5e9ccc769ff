/*
 * Stores the settings of one SMTP module: receivers, subject, plain and HTML bodies, and the id of
 * the server to send through. Values arrive either from a Properties object via
 * loadCustomProperties or from another config via setCustomValues. Both paths go through the
 * setters, which record a property change on the inherited changeSupport. The address setters
 * normalise separators so stored lists use commas only. saveCustomProperties writes the same keys
 * back, and generateDetailsText builds a localized, shortened summary for display.
 */
package de.bririvan.com_manager.bo.modules.smtp;

import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;

import java.util.Properties;

public class SMTPModuleConfig extends AbstractModuleConfig
{
	/**
	 * loadCustomProperties reads these keys, while saveCustomProperties writes the same key
	 * strings as literals, so a renamed key must be changed in both places.
	 */
	public static final String CONFIG_KEY_MAIL_TOADDRESS = "mail.toAddress";
	public static final String CONFIG_KEY_MAIL_CCADDRESS = "mail.ccAddress";
	public static final String CONFIG_KEY_MAIL_BCCADDRESS = "mail.bccAddress";
	public static final String CONFIG_KEY_MAIL_REPLYADDRESS = "mail.replyAddress";
	public static final String CONFIG_KEY_MAIL_TEXT = "mail.text";
	public static final String CONFIG_KEY_MAIL_HTML_TEXT = "mail.html_text";
	public static final String CONFIG_KEY_MAIL_SUBJECT = "mail.subject";
	public static final String CONFIG_KEY_MAIL_SMTPSERVER_ID = "mail.smtpServerID";
	
	private String  mail_toAddress;        //to address/ mail address of receiver (multiple addresses may be delimited with ; or ,)
	private String  mail_ccMailAddress;        //cc address (multiple addresses may be delimited with ; or ,)
	private String  mail_bccMailAddress;        //bcc address (multiple addresses may be delimited with ; or ,)
	private String  mail_replyMailAddress;        //reply address
	private String  mail_text;
	private String 	mail_HTMLText;
	private String  mail_Subject;
	private String   smtpServerID; //the server id to be used for this request

	public SMTPModuleConfig(long modTime)
	{
		super(modTime);
	}

	public String getMail_toAddress()
	{
		return mail_toAddress;
	}

	public String getMail_ccMailAddress()
	{
		return mail_ccMailAddress;
	}

	public String getMail_bccMailAddress()
	{
		return mail_bccMailAddress;
	}

	public String getMail_replyMailAddress()
	{
		return mail_replyMailAddress;
	}

	public String getMail_text()
	{
		return mail_text;
	}

	public String getMail_HTMLText()
	{
		return mail_HTMLText;
	}

	public String getMail_Subject()
	{
		return mail_Subject;
	}

	public String getSmtpServerID()
	{
		return smtpServerID;
	}

	public void setMail_toAddress(String mail_toAddress)
	{
		changeSupport.firePropertyChange("mail_toAddress", this.mail_toAddress, this.mail_toAddress = mail_toAddress == null  ? mail_toAddress : mail_toAddress.replaceAll(";", ",").trim());
	}

	public void setMail_ccMailAddress(String mail_ccMailAddress)
	{
		changeSupport.firePropertyChange("mail_ccMailAddress", this.mail_ccMailAddress, this.mail_ccMailAddress = mail_ccMailAddress == null ? mail_ccMailAddress : mail_ccMailAddress.replaceAll(";", ",").trim());
	}

	public void setMail_bccMailAddress(String mail_bccMailAddress)
	{
		changeSupport.firePropertyChange("mail_bccMailAddress", this.mail_bccMailAddress, this.mail_bccMailAddress = mail_bccMailAddress == null ?mail_bccMailAddress : mail_bccMailAddress.replaceAll(";", ",").trim());
	}

	public void setMail_replyMailAddress(String mail_replyMailAddress)
	{
		// The reply address gets the same semicolon-to-comma and trim treatment as the receiver
		// lists.
		changeSupport.firePropertyChange("mail_replyMailAddress", this.mail_replyMailAddress, this.mail_replyMailAddress = mail_replyMailAddress == null ? mail_replyMailAddress : mail_replyMailAddress.replaceAll(";", ",").trim());
	}

	public void setMail_text(String mail_text)
	{
		// The text, HTML, subject and server id setters store their values as given, without
		// trimming or separator changes.
		changeSupport.firePropertyChange("mail_text", this.mail_text, this.mail_text  = mail_text);
	}

	public void setMail_HTMLText(String mail_HTMLText)
	{
		changeSupport.firePropertyChange("mail_HTMLText", this.mail_HTMLText, this.mail_HTMLText  = mail_HTMLText);
	}

	public void setMail_Subject(String mail_Subject)
	{
		changeSupport.firePropertyChange("mail_Subject", this.mail_Subject, this.mail_Subject  = mail_Subject);
	}

	public void setSmtpServerID(String smtpServerID)
	{
		changeSupport.firePropertyChange("smtpServerID", this.smtpServerID, this.smtpServerID = smtpServerID);
	}

	@Override
	public String generateDetailsText()
	{
		String details = null;
		
		// Each line is a bundle label followed by its value, with null shown as empty.
		details  = getDetailFromBundle("serverId") + (this.smtpServerID==null ? "" : this.smtpServerID) + "\n";
		// Values of 50 characters or more are cut to their first 50 plus "...". A value of exactly
		// 50 characters therefore keeps all its characters and still gets "...". The server id and
		// subject are never shortened.
		details += getDetailFromBundle("toAddress") + (this.mail_toAddress==null ? "" : this.mail_toAddress.length()<50 ? this.mail_toAddress : this.mail_toAddress.substring(0,50)+"...") + "\n";
		details += getDetailFromBundle("ccAddress") + (this.mail_ccMailAddress==null ? "" : this.mail_ccMailAddress.length()<50 ? this.mail_ccMailAddress : this.mail_ccMailAddress.substring(0,50)+"...") + "\n";
		details += getDetailFromBundle("bccAddress") + (this.mail_bccMailAddress==null ? "" : this.mail_bccMailAddress.length()<50 ? this.mail_bccMailAddress : this.mail_bccMailAddress.substring(0,50)+"...") + "\n";
		details += getDetailFromBundle("replyAddress") + (this.mail_replyMailAddress==null ? "" : this.mail_replyMailAddress.length()<50 ? this.mail_replyMailAddress : this.mail_replyMailAddress.substring(0,50)+"...") + "\n";
		details += getDetailFromBundle("subject") + (this.mail_Subject==null ? "" : this.mail_Subject) + "\n";
		details += getDetailFromBundle("mailText") + (this.mail_text==null ? "" : this.mail_text.length()<50 ? this.mail_text : this.mail_text.substring(0,50)+"...") + "\n";
		details += getDetailFromBundle("mailHtmlText") + (this.mail_HTMLText==null ? "" : this.mail_HTMLText.length()<50 ? this.mail_HTMLText : this.mail_HTMLText.substring(0,50)+"...") + "\n";
		
		return details;
	}
	
	protected String getDetailFromBundle(String key)
	{
		// Builds keys of the form SMTPModuleConfig.details.<key>.text, so "subject" gives
		// SMTPModuleConfig.details.subject.text.
		return BundleUtilComConfig.getString("SMTPModuleConfig.details." + key + ".text");
	}

	/**
	 * copies the SMTP specific values from the given config
	 */
	@Override
	protected void setCustomValues(AbstractModuleConfig _source)
	{
		SMTPModuleConfig source;

		// A source of another config type leaves all SMTP fields untouched instead of failing.
		if (!(_source instanceof  SMTPModuleConfig))
			return;
		source = (SMTPModuleConfig) _source;

		// Copying through the setters fires one change event per field and re-applies the address
		// normalisation.
		setMail_toAddress(source.getMail_toAddress());
		setMail_ccMailAddress(source.getMail_ccMailAddress());
		setMail_bccMailAddress(source.getMail_bccMailAddress());
		setMail_replyMailAddress(source.getMail_replyMailAddress());
		setMail_text(source.getMail_text());
		setMail_HTMLText(source.getMail_HTMLText());
		setMail_Subject(source.getMail_Subject());
		setSmtpServerID(source.getSmtpServerID());
	}

	@Override
	protected void loadCustomProperties(Properties p)
	{
		// A missing key yields null for every field except the plain text.
		setMail_toAddress(p.getProperty(CONFIG_KEY_MAIL_TOADDRESS));
		setMail_ccMailAddress(p.getProperty(CONFIG_KEY_MAIL_CCADDRESS));
		setMail_bccMailAddress(p.getProperty(CONFIG_KEY_MAIL_BCCADDRESS));
		setMail_replyMailAddress(p.getProperty(CONFIG_KEY_MAIL_REPLYADDRESS));
		// An absent mail.text becomes a single space, matching what saveCustomProperties writes
		// for a null text.
		setMail_text(p.getProperty(CONFIG_KEY_MAIL_TEXT, " "));
		setMail_HTMLText(p.getProperty(CONFIG_KEY_MAIL_HTML_TEXT));
		setMail_Subject(p.getProperty(CONFIG_KEY_MAIL_SUBJECT));
		setSmtpServerID(p.getProperty(CONFIG_KEY_MAIL_SMTPSERVER_ID));
	}

	@Override
	protected void saveCustomProperties(Properties p)
	{
		PropertyHelper.setProperty(p, "mail.toAddress", getMail_toAddress());
		PropertyHelper.setProperty(p, "mail.ccAddress", getMail_ccMailAddress());
		PropertyHelper.setProperty(p, "mail.bccAddress", getMail_bccMailAddress());
		PropertyHelper.setProperty(p, "mail.replyAddress", getMail_replyMailAddress());
		// A null text is written as a single space, the same default loadCustomProperties uses
		// when the key is missing.
		if(this.getMail_text() == null)
		{
			PropertyHelper.setProperty(p, "mail.text", " ");
		}
		else
		{
			PropertyHelper.setProperty(p, "mail.text", getMail_text());
		}

		PropertyHelper.setProperty(p, "mail.html_text", getMail_HTMLText());
		PropertyHelper.setProperty(p, "mail.subject", getMail_Subject());
		PropertyHelper.setProperty(p, "mail.smtpServerID", getSmtpServerID());
	}	
	@Override
	public String getModuleType()
	{
		// This fixed type tag also appears in the debug output of SMTPModuleFactory.
		return "SMTP";
	}

	@Override	
	public AbstractModuleConfig createClone()
	{
		// The clone keeps this config's modification time and takes its values through the
		// inherited setValues.
		SMTPModuleConfig o = new SMTPModuleConfig(getModTime());
		o.setValues(this);
		return o;
	}	
}

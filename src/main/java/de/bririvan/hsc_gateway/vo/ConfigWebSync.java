/*
 * Holds the gateway's web-sync settings: authentication credentials, endpoint URLs and intervals
 * for the periodic request jobs, and error-handler messages and intervals. loadFromProperties
 * fills the fields from a Properties object, with a default for each missing key, and
 * saveToProperties writes the same keys back through PropertyHelper. setValues copies another
 * instance's values field by field, and createClone uses it to build a detached copy. Setting the
 * client ID or secret recomputes tokenTestable, and the four token-related setters notify
 * registered PropertyChangeListeners. toDisplayString renders a multi-section, human-readable
 * summary in which the secret is masked, intervals are shown in readable units and long messages
 * are shortened.
 */
package de.bririvan.hsc_gateway.vo;

import de.bririvan.com_configurator.util.PropertyHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.Properties;

public class ConfigWebSync {
	
	/**
	 * Sends change events to the listeners added through addPropertyChangeListener; it is passed
	 * this instance as the event source.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	// Request 
	private String tokenJwtUrl;
	private String clientID;
	private String clientSecret;
	/**
	 * Derived by checkTokenTestable each time the client ID or secret is set, so its value follows
	 * those two fields rather than any stored setting.
	 */
	private boolean tokenTestable = false;	// not property
	
	private String configurationHBUrl;
	/**
	 * This and the other int interval fields are read as seconds by toDisplayString, which formats
	 * them through formatIntervalSeconds, where zero or a negative value shows as "disabled".
	 */
	private int configurationHBInterval;
	
	private String licenseHBUrl;
	private int licenseHBInterval;
	
	private String statisticRequestUrl;
	private String statisticResponseUrl;
	private int statisticInterval;
	private int statisticProcessInterval;
	private String statisticTimeSlots;
	
	private String sysInfoRequestUrl;
	private String sysInfoResponseUrl;
	private int sysInfoInterval;
	private int sysInfoProcessInterval;
	
	private String mailJobUrl;
	private int mailJobInterval;
	private int mailJobProcessInterval;
	
	private String notificationSentUrl;
	
	// Error Handler
	private int errorMinimumInterval = 604800;
	/**
	 * Its initial value, like errorMinimumInterval's, only lasts until loadFromProperties or
	 * setValues overwrites it; when loading, a missing key yields 3600.
	 */
	private int errorHandlerProcessInterval;
	
	private String targetNotReachableMsg;
	private int targetNotReachableInterval;
	private int targetNotReachableTriesBeforeError;
	
	private String licensePendingMsg;
	private int licensePendingInterval;
	
	private String licenseInactiveMsg;
	private int licenseInactiveInterval;
	
	private String licenseErrorMsg;
	private int licenseErrorInterval;
	
	private String licenseExpirationMsg;
	private int licenseExpirationInterval;
	private int licenseExpirationDaysBeforeError;
	
	/**
	 * Not read or written by setValues, loadFromProperties or saveToProperties, so a clone always
	 * starts with false and the flag never reaches the properties file.
	 */
	private boolean saveRequired = false;
	/**
	 * Copied by setValues and shown by toDisplayString, but neither loaded from nor saved to
	 * properties, so it keeps false after a load unless a caller sets it.
	 */
	private boolean subscription = false;
	
	public String getTokenJwtUrl() {
		return tokenJwtUrl;
	}

	/**
	 * Fires a "tokenJwtUrl" event; PropertyChangeSupport suppresses the event when old and new
	 * values are equal and non-null, so setting the same URL again notifies nobody.
	 */
	public void setTokenJwtUrl(String tokenJwtUrl) {
		String oldTokenJwtUrl = this.tokenJwtUrl;
		this.tokenJwtUrl = tokenJwtUrl;
		changeSupport.firePropertyChange("tokenJwtUrl", oldTokenJwtUrl, tokenJwtUrl);
	}
	
	public String getClientID() {
		return clientID;
	}

	/**
	 * After the "clientID" event, the testable flag is recomputed from the new ID and the current
	 * secret, which may fire a second "tokenTestable" event.
	 */
	public void setClientID(String clientID) {
		String oldClientID = this.clientID;
		this.clientID = clientID;
		changeSupport.firePropertyChange("clientID", oldClientID, clientID);
		setTokenTestable(this.checkTokenTestable());
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * Works like setClientID: it fires "clientSecret", then refreshes tokenTestable so listeners
	 * see the flag change in the same call.
	 */
	public void setClientSecret(String clientSecret) {
		String oldClientSecret = this.clientSecret;
		this.clientSecret = clientSecret;
		changeSupport.firePropertyChange("clientSecret", oldClientSecret, clientSecret);
		setTokenTestable(this.checkTokenTestable());
	}	
	
	public boolean isTokenTestable() {
		return tokenTestable;
	}
	/**
	 * Public, so a caller can overwrite the flag directly, but the next setClientID or
	 * setClientSecret recomputes it and replaces that value.
	 */
	public void setTokenTestable(boolean tokenTestable) {
		boolean oldTokenTestable = this.tokenTestable;
		this.tokenTestable = tokenTestable;
		changeSupport.firePropertyChange("tokenTestable", oldTokenTestable, tokenTestable);
	}
	
	public String getConfigurationHBUrl() {
		return configurationHBUrl;
	}

	/**
	 * This setter and all the plain setters below it only assign the field and fire no change
	 * event, so listeners are not told about URL, interval or message changes.
	 */
	public void setConfigurationHBUrl(String configurationHBUrl) {
		this.configurationHBUrl = configurationHBUrl;
	}

	public int getConfigurationHBInterval() {
		return configurationHBInterval;
	}

	public void setConfigurationHBInterval(int configurationHBInterval) {
		this.configurationHBInterval = configurationHBInterval;
	}

	public String getLicenseHBUrl() {
		return licenseHBUrl;
	}

	public void setLicenseHBUrl(String licenseHBUrl) {
		this.licenseHBUrl = licenseHBUrl;
	}

	public int getLicenseHBInterval() {
		return licenseHBInterval;
	}

	public void setLicenseHBInterval(int licenseHBInterval) {
		this.licenseHBInterval = licenseHBInterval;
	}
	
	public String getStatisticRequestUrl() {
		return statisticRequestUrl;
	}

	public void setStatisticRequestUrl(String statisticRequestUrl) {
		this.statisticRequestUrl = statisticRequestUrl;
	}
	
	public String getStatisticResponseUrl() {
		return statisticResponseUrl;
	}

	public void setStatisticResponseUrl(String statisticResponseUrl) {
		this.statisticResponseUrl = statisticResponseUrl;
	}
	
	public int getStatisticInterval() {
		return statisticInterval;
	}

	public void setStatisticInterval(int statisticInterval) {
		this.statisticInterval = statisticInterval;
	}	
	
	public int getStatisticProcessInterval() {
		return statisticProcessInterval;
	}

	public void setStatisticProcessInterval(int statisticProcessInterval) {
		this.statisticProcessInterval = statisticProcessInterval;
	}	
	
	public String getStatisticTimeSlots() {
		return statisticTimeSlots;
	}

	public void setStatisticTimeSlots(String statisticTimeSlots) {
		this.statisticTimeSlots = statisticTimeSlots;
	}
	
	public String getSysInfoRequestUrl() {
		return sysInfoRequestUrl;
	}

	public void setSysInfoRequestUrl(String sysInfoRequestUrl) {
		this.sysInfoRequestUrl = sysInfoRequestUrl;
	}

	public String getSysInfoResponseUrl() {
		return sysInfoResponseUrl;
	}

	public void setSysInfoResponseUrl(String sysInfoResponseUrl) {
		this.sysInfoResponseUrl = sysInfoResponseUrl;
	}

	public int getSysInfoInterval() {
		return sysInfoInterval;
	}

	public void setSysInfoInterval(int sysInfoInterval) {
		this.sysInfoInterval = sysInfoInterval;
	}	
	
	public int getSysInfoProcessInterval() {
		return sysInfoProcessInterval;
	}

	public void setSysInfoProcessInterval(int sysInfoProcessInterval) {
		this.sysInfoProcessInterval = sysInfoProcessInterval;
	}	
	
	public String getMailJobUrl() {
		return mailJobUrl;
	}

	public void setMailJobUrl(String mailJobUrl) {
		this.mailJobUrl = mailJobUrl;
	}
	
	public int getMailJobInterval() {
		return mailJobInterval;
	}

	public void setMailJobInterval(int mailJobInterval) {
		this.mailJobInterval = mailJobInterval;
	}	
	
	public int getMailJobProcessInterval() {
		return mailJobProcessInterval;
	}

	public void setMailJobProcessInterval(int mailJobProcessInterval) {
		this.mailJobProcessInterval = mailJobProcessInterval;
	}	
	
	public String getNotificationSentUrl() {
		return notificationSentUrl;
	}

	public void setNotificationSentUrl(String notificationSentUrl) {
		this.notificationSentUrl = notificationSentUrl;
	}	
	
	public int getErrorMinimumInterval() {
		return errorMinimumInterval;
	}

	public void setErrorMinimumInterval(int errorMinimumInterval) {
		this.errorMinimumInterval = errorMinimumInterval;
	}	
	
	public int getErrorHandlerProcessInterval() {
		return errorHandlerProcessInterval;
	}

	public void setErrorHandlerProcessInterval(int errorHandlerProcessInterval) {
		this.errorHandlerProcessInterval = errorHandlerProcessInterval;
	}

	public String getTargetNotReachableMsg() {
		return targetNotReachableMsg;
	}

	public void setTargetNotReachableMsg(String targetNotReachableMsg) {
		this.targetNotReachableMsg = targetNotReachableMsg;
	}	
	
	public int getTargetNotReachableInterval() {
		return targetNotReachableInterval;
	}

	public void setTargetNotReachableInterval(int targetNotReachableInterval) {
		this.targetNotReachableInterval = targetNotReachableInterval;
	}	
	
	public int getTargetNotReachableTriesBeforeError() {
		return targetNotReachableTriesBeforeError;
	}

	public void setTargetNotReachableTriesBeforeError(int targetNotReachableTriesBeforeError) {
		this.targetNotReachableTriesBeforeError = targetNotReachableTriesBeforeError;
	}	
	
	public String getLicensePendingMsg() {
		return licensePendingMsg;
	}

	public void setLicensePendingMsg(String licensePendingMsg) {
		this.licensePendingMsg = licensePendingMsg;
	}

	public int getLicensePendingInterval() {
		return licensePendingInterval;
	}
	
	public void setLicensePendingInterval(int licensePendingInterval) {
		this.licensePendingInterval = licensePendingInterval;
	}
	
	public String getLicenseInactiveMsg() {
		return licenseInactiveMsg;
	}

	public void setLicenseInactiveMsg(String licenseInactiveMsg) {
		this.licenseInactiveMsg = licenseInactiveMsg;
	}
	
	public int getLicenseInactiveInterval() {
		return licenseInactiveInterval;
	}
	
	public void setLicenseInactiveInterval(int licenseInactiveInterval) {
		this.licenseInactiveInterval = licenseInactiveInterval;
	}
	
	public String getLicenseErrorMsg() {
		return licenseErrorMsg;
	}

	public void setLicenseErrorMsg(String licenseErrorMsg) {
		this.licenseErrorMsg = licenseErrorMsg;
	}
	
	public int getLicenseErrorInterval() {
		return licenseErrorInterval;
	}
	
	public void setLicenseErrorInterval(int licenseErrorInterval) {
		this.licenseErrorInterval = licenseErrorInterval;
	}
	
	public String getLicenseExpirationMsg() {
		return licenseExpirationMsg;
	}

	public void setLicenseExpirationMsg(String licenseExpirationMsg) {
		this.licenseExpirationMsg = licenseExpirationMsg;
	}
	
	public int getLicenseExpirationInterval() {
		return licenseExpirationInterval;
	}
	
	public void setLicenseExpirationInterval(int licenseExpirationInterval) {
		this.licenseExpirationInterval = licenseExpirationInterval;
	}
	
	public int getLicenseExpirationDaysBeforeError() {
		return licenseExpirationDaysBeforeError;
	}
	
	public void setLicenseExpirationDaysBeforeError(int licenseExpirationDaysBeforeError) {
		this.licenseExpirationDaysBeforeError = licenseExpirationDaysBeforeError;
	}	
	
	public boolean isSaveRequired() {
		return saveRequired;
	}
	
	public void setSaveRequired(boolean saveRequired) {
		this.saveRequired = saveRequired;
	}
	
	public boolean isSubscription() {
		return subscription;
	}

	public void setSubscription(boolean subscription) {
		this.subscription = subscription;
	}
	
	/**
	 * Copies all persisted settings plus subscription through the setters, so the token-related
	 * fields fire their change events on this instance. setClientID runs before setClientSecret,
	 * so tokenTestable is first computed against the new ID and the old secret, then corrected
	 * once the secret is set. saveRequired is not copied. A null source throws
	 * NullPointerException on the first getter call.
	 */
	public final void setValues(ConfigWebSync source) {
		setTokenJwtUrl(source.getTokenJwtUrl());
		setConfigurationHBUrl(source.getConfigurationHBUrl());
		setConfigurationHBInterval(source.getConfigurationHBInterval());
		setLicenseHBUrl(source.getLicenseHBUrl());
		setLicenseHBInterval(source.getLicenseHBInterval());
		setStatisticRequestUrl(source.getStatisticRequestUrl());
		setStatisticResponseUrl(source.getStatisticResponseUrl());
		setStatisticInterval(source.getStatisticInterval());
		setStatisticProcessInterval(source.getStatisticProcessInterval());
		setStatisticTimeSlots(source.getStatisticTimeSlots());
		setSysInfoRequestUrl(source.getSysInfoRequestUrl());
		setSysInfoResponseUrl(source.getSysInfoResponseUrl());
		setSysInfoInterval(source.getSysInfoInterval());
		setSysInfoProcessInterval(source.getSysInfoProcessInterval());
		setMailJobUrl(source.getMailJobUrl());
		setMailJobInterval(source.getMailJobInterval());
		setMailJobProcessInterval(source.getMailJobProcessInterval());
		setNotificationSentUrl(source.getNotificationSentUrl());
		setClientID(source.getClientID());
		setClientSecret(source.getClientSecret());
		setErrorMinimumInterval(source.getErrorMinimumInterval());
		setErrorHandlerProcessInterval(source.getErrorHandlerProcessInterval());
		setTargetNotReachableMsg(source.getTargetNotReachableMsg());
		setTargetNotReachableInterval(source.getTargetNotReachableInterval());
		setTargetNotReachableTriesBeforeError(source.getTargetNotReachableTriesBeforeError());
		setLicenseExpirationMsg(source.getLicenseExpirationMsg());
		setLicenseExpirationInterval(source.getLicenseExpirationInterval());
		setLicenseExpirationDaysBeforeError(source.getLicenseExpirationDaysBeforeError());
		setLicenseErrorMsg(source.getLicenseErrorMsg());
		setLicenseErrorInterval(source.getLicenseErrorInterval());
		setLicenseInactiveMsg(source.getLicenseInactiveMsg());
		setLicenseInactiveInterval(source.getLicenseInactiveInterval());
		setLicensePendingMsg(source.getLicensePendingMsg());
		setLicensePendingInterval(source.getLicensePendingInterval());
		setSubscription(source.isSubscription());
	}

	/**
	 * The clone is a fresh instance with its own empty PropertyChangeSupport, so listeners
	 * registered on this object are not carried over, and its saveRequired stays false.
	 */
	public ConfigWebSync createClone() {
		ConfigWebSync clone = new ConfigWebSync();
		clone.setValues(this);
		return clone;
	}
	
	/**
	 * Each key falls back to a default when absent. Integer values go through Integer.parseInt, so
	 * a non-numeric value such as "abc" throws NumberFormatException partway through, leaving the
	 * fields set before that key already changed. subscription and saveRequired are not touched.
	 */
	public final void loadFromProperties(Properties p) throws NumberFormatException {

		setTokenJwtUrl(p.getProperty("request.token.jwt.url", "https://gateway.example/token"));
		// Setting ID and then secret triggers two tokenTestable recomputations, and the flag is
		// final only after the secret line.
		setClientID(p.getProperty("request.client_id", "XXX"));
		setClientSecret(p.getProperty("request.client_secret", "YYY"));
		
		setConfigurationHBUrl(p.getProperty("request.configuration.heartbeat.url", "https://gateway.example/configuration"));
		// Interval keys default to "0", which toDisplayString shows as "disabled".
		setConfigurationHBInterval(Integer.parseInt(p.getProperty("request.configuration.heartbeat.interval", "0")));
		
		setLicenseHBUrl(p.getProperty("request.license.heartbeat.url", "https://gateway.example/heartbeat"));
		setLicenseHBInterval(Integer.parseInt(p.getProperty("request.license.heartbeat.interval", "0")));
		
		// The statistics, system-info, mail-job and notification URLs default to the same value as
		// the license heartbeat URL.
		setStatisticRequestUrl(p.getProperty("request.statistics.request.url", "https://gateway.example/heartbeat"));
		setStatisticResponseUrl(p.getProperty("request.statistics.response.url", "https://gateway.example/heartbeat"));
		setStatisticInterval(Integer.parseInt(p.getProperty("request.statistics.interval", "0")));
		setStatisticProcessInterval(Integer.parseInt(p.getProperty("request.statistics.process.interval", "0")));
		setStatisticTimeSlots(p.getProperty("statistics.timeslot", "00:00-23:59"));
		
		setSysInfoRequestUrl(p.getProperty("request.sysinfo.request.url", "https://gateway.example/heartbeat"));
		setSysInfoResponseUrl(p.getProperty("request.sysinfo.response.url", "https://gateway.example/heartbeat"));
		setSysInfoInterval(Integer.parseInt(p.getProperty("request.sysinfo.interval", "0")));
		setSysInfoProcessInterval(Integer.parseInt(p.getProperty("request.sysinfo.process.interval", "0")));
		
		setMailJobUrl(p.getProperty("request.mail.job.url", "https://gateway.example/heartbeat"));
		setMailJobInterval(Integer.parseInt(p.getProperty("request.mail.job.interval", "0")));
		setMailJobProcessInterval(Integer.parseInt(p.getProperty("request.mail.job.process.interval", "0")));
		
		setNotificationSentUrl(p.getProperty("request.notification.url", "https://gateway.example/heartbeat"));
		
		// The default 604800 matches the field initializer, so a missing key leaves the displayed
		// value unchanged: 604800 / 86400 = 7, shown as "604800 s (7 d)".
		setErrorMinimumInterval(Integer.parseInt(p.getProperty("error.minimumInterval", "604800")));
		setErrorHandlerProcessInterval(Integer.parseInt(p.getProperty("error.process.interval", "3600")));
		// Message keys default to the empty string, which displayOrNA later renders as "N/A".
		setTargetNotReachableMsg(p.getProperty("error.targetNotReachable.msg", ""));
		setTargetNotReachableInterval(Integer.parseInt(p.getProperty("error.targetNotReachable.interval", "0")));
		// Retry count and day count defaults are plain counts, not seconds, and are shown
		// unformatted by toDisplayString.
		setTargetNotReachableTriesBeforeError(Integer.parseInt(p.getProperty("error.targetNotReachable.tries", "2")));
		setLicenseErrorMsg(p.getProperty("error.licenseError.msg", ""));
		setLicenseErrorInterval(Integer.parseInt(p.getProperty("error.licenseError.interval", "0")));
		setLicenseExpirationMsg(p.getProperty("error.licenseExp.msg", ""));
		setLicenseExpirationInterval(Integer.parseInt(p.getProperty("error.licenseExp.interval", "0")));
		setLicenseExpirationDaysBeforeError(Integer.parseInt(p.getProperty("error.licenseExp.days", "10")));
		setLicenseInactiveMsg(p.getProperty("error.licenseInactive.msg", ""));
		setLicenseInactiveInterval(Integer.parseInt(p.getProperty("error.licenseInactive.interval", "0")));
		setLicensePendingMsg(p.getProperty("error.licensePending.msg", ""));
		setLicensePendingInterval(Integer.parseInt(p.getProperty("error.licensePending.interval", "0")));
	}
	
	/**
	 * Writes the same keys that loadFromProperties reads, passing int fields as ints and String
	 * fields as strings to the matching PropertyHelper overloads. subscription, saveRequired and
	 * tokenTestable are not written, so they do not survive a save-and-load round trip.
	 */
	public final void saveToProperties(Properties p) {
		
		PropertyHelper.setProperty(p, "request.token.jwt.url", getTokenJwtUrl());
		PropertyHelper.setProperty(p, "request.client_id", getClientID());
		PropertyHelper.setProperty(p, "request.client_secret", getClientSecret());
		
		PropertyHelper.setProperty(p, "request.configuration.heartbeat.url", getConfigurationHBUrl());
		PropertyHelper.setProperty(p, "request.configuration.heartbeat.interval", getConfigurationHBInterval());
		
		PropertyHelper.setProperty(p, "request.license.heartbeat.url", getLicenseHBUrl());
		PropertyHelper.setProperty(p, "request.license.heartbeat.interval", getLicenseHBInterval());
		
		PropertyHelper.setProperty(p, "request.statistics.request.url", getStatisticRequestUrl());
		PropertyHelper.setProperty(p, "request.statistics.response.url", getStatisticResponseUrl());
		PropertyHelper.setProperty(p, "request.statistics.interval", getStatisticInterval());
		PropertyHelper.setProperty(p, "request.statistics.process.interval", getStatisticProcessInterval());
		PropertyHelper.setProperty(p, "statistics.timeslot", getStatisticTimeSlots());
		
		PropertyHelper.setProperty(p, "request.sysinfo.request.url", getSysInfoRequestUrl());
		PropertyHelper.setProperty(p, "request.sysinfo.response.url", getSysInfoResponseUrl());
		PropertyHelper.setProperty(p, "request.sysinfo.interval", getSysInfoInterval());
		PropertyHelper.setProperty(p, "request.sysinfo.process.interval", getSysInfoProcessInterval());
		
		PropertyHelper.setProperty(p, "request.mail.job.url", getMailJobUrl());
		PropertyHelper.setProperty(p, "request.mail.job.interval", getMailJobInterval());
		PropertyHelper.setProperty(p, "request.mail.job.process.interval", getMailJobProcessInterval());
		
		PropertyHelper.setProperty(p, "request.notification.url", getNotificationSentUrl());
		
		PropertyHelper.setProperty(p, "error.minimumInterval", getErrorMinimumInterval());
		PropertyHelper.setProperty(p, "error.process.interval", getErrorHandlerProcessInterval());
		PropertyHelper.setProperty(p, "error.targetNotReachable.msg", getTargetNotReachableMsg());
		PropertyHelper.setProperty(p, "error.targetNotReachable.interval", getTargetNotReachableInterval());
		PropertyHelper.setProperty(p, "error.targetNotReachable.tries", getTargetNotReachableTriesBeforeError());
		PropertyHelper.setProperty(p, "error.licenseError.msg", getLicenseErrorMsg());
		PropertyHelper.setProperty(p, "error.licenseError.interval", getLicenseErrorInterval());
		PropertyHelper.setProperty(p, "error.licenseExp.msg", getLicenseExpirationMsg());
		PropertyHelper.setProperty(p, "error.licenseExp.interval", getLicenseExpirationInterval());
		PropertyHelper.setProperty(p, "error.licenseExp.days", getLicenseExpirationDaysBeforeError());
		PropertyHelper.setProperty(p, "error.licenseInactive.msg", getLicenseInactiveMsg());
		PropertyHelper.setProperty(p, "error.licenseInactive.interval", getLicenseInactiveInterval());
		PropertyHelper.setProperty(p, "error.licensePending.msg", getLicensePendingMsg());
		PropertyHelper.setProperty(p, "error.licensePending.interval", getLicensePendingInterval());		
	}
	
    /**
     * Listeners receive events only from setTokenJwtUrl, setClientID, setClientSecret and
     * setTokenTestable, the four setters that call firePropertyChange.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
    
    // Matches case-insensitively and ignores underscores in the variable name
    public static Method getSetterMethod(String varName) throws NoSuchMethodException {

        // Lowercasing and stripping underscores lets "client_id" become "setclientid", which
        // equals the lowercased "setClientID" and so finds that setter.
        String name = ("set" + varName).toLowerCase().replace("_", "");

        // getMethods returns all public methods, including those inherited from Object. The first
        // case-insensitive name match wins, and no class in this file overloads a setter name.
        for (Method m : ConfigWebSync.class.getMethods()) {

            String mName = m.getName().toLowerCase();

            if (mName.startsWith("set") && mName.equals(name)) {
                return m;
            }
        }

        throw new NoSuchMethodException("no setter found for var '" + varName + "'");
    }
    
    /**
     * Unlike getSetterMethod this is an instance method, but it searches the class in the same
     * way. It matches only names that start with "get", so accessors named with "is" are not found
     * and cause NoSuchMethodException.
     */
    public Method getGetterMethod(String varName) throws NoSuchMethodException {

        String name = ("get" + varName).toLowerCase().replace("_", "");

        for (Method m : ConfigWebSync.class.getMethods()) {

            String mName = m.getName().toLowerCase();

            if (mName.startsWith("get") && mName.equals(name)) {
                return m;
            }
        }

        throw new NoSuchMethodException("no getter found for var '" + varName + "'");
    }
	    
    /**
     * True only when both the ID and the secret are non-null and non-empty; a blank string of
     * spaces still counts as non-empty here.
     */
    private boolean checkTokenTestable() {
    	return this.clientID != null && !this.clientID.isEmpty() && this.clientSecret != null && !this.clientSecret.isEmpty();
    }

    /**
     * Each section is followed by a blank line, and the last line has no trailing newline. String
     * values pass through displayOrNA, intervals through formatIntervalSeconds, and messages
     * through truncateMessage before display.
     */
    public String toDisplayString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WebSync Configuration\n\n");

        sb.append("Authentication\n");
        sb.append("Token JWT URL: ").append(displayOrNA(getTokenJwtUrl())).append("\n");
        // The client ID uses the non-secret path and is shown trimmed in full; only the client
        // secret is masked.
        sb.append("Client ID: ").append(maskCredential(getClientID(), false)).append("\n");
        sb.append("Client Secret: ").append(maskCredential(getClientSecret(), true)).append("\n\n");

        sb.append("Configuration\n");
        sb.append("Heartbeat URL: ").append(displayOrNA(getConfigurationHBUrl())).append("\n");
        sb.append("Heartbeat interval: ").append(formatIntervalSeconds(getConfigurationHBInterval())).append("\n\n");

        sb.append("License\n");
        sb.append("Heartbeat URL: ").append(displayOrNA(getLicenseHBUrl())).append("\n");
        sb.append("Heartbeat interval: ").append(formatIntervalSeconds(getLicenseHBInterval())).append("\n");
        // The boolean is appended as "true" or "false" with no formatting.
        sb.append("Subscription: ").append(isSubscription()).append("\n\n");

        sb.append("Statistics\n");
        sb.append("Request URL: ").append(displayOrNA(getStatisticRequestUrl())).append("\n");
        sb.append("Response URL: ").append(displayOrNA(getStatisticResponseUrl())).append("\n");
        sb.append("Interval: ").append(formatIntervalSeconds(getStatisticInterval())).append("\n");
        sb.append("Process interval: ").append(formatIntervalSeconds(getStatisticProcessInterval())).append("\n");
        sb.append("Time slots: ").append(displayOrNA(getStatisticTimeSlots())).append("\n\n");

        sb.append("System Info\n");
        sb.append("Request URL: ").append(displayOrNA(getSysInfoRequestUrl())).append("\n");
        sb.append("Response URL: ").append(displayOrNA(getSysInfoResponseUrl())).append("\n");
        sb.append("Interval: ").append(formatIntervalSeconds(getSysInfoInterval())).append("\n");
        sb.append("Process interval: ").append(formatIntervalSeconds(getSysInfoProcessInterval())).append("\n\n");

        sb.append("Mail / Notifications\n");
        sb.append("Mail job URL: ").append(displayOrNA(getMailJobUrl())).append("\n");
        sb.append("Mail job interval: ").append(formatIntervalSeconds(getMailJobInterval())).append("\n");
        sb.append("Mail job process interval: ").append(formatIntervalSeconds(getMailJobProcessInterval())).append("\n");
        sb.append("Notification sent URL: ").append(displayOrNA(getNotificationSentUrl())).append("\n\n");

        sb.append("Error Handling\n");
        sb.append("Minimum interval: ").append(formatIntervalSeconds(getErrorMinimumInterval())).append("\n");
        sb.append("Process interval: ").append(formatIntervalSeconds(getErrorHandlerProcessInterval())).append("\n\n");

        // truncateMessage returns null for a null message and "" for a blank one, and displayOrNA
        // then turns both into "N/A".
        sb.append("Target not reachable message: ")
          .append(displayOrNA(truncateMessage(getTargetNotReachableMsg()))).append("\n");
        sb.append("Target not reachable interval: ")
          .append(formatIntervalSeconds(getTargetNotReachableInterval())).append("\n");
        sb.append("Target not reachable tries: ")
          .append(getTargetNotReachableTriesBeforeError()).append("\n\n");

        sb.append("License pending message: ")
          .append(displayOrNA(truncateMessage(getLicensePendingMsg()))).append("\n");
        sb.append("License pending interval: ")
          .append(formatIntervalSeconds(getLicensePendingInterval())).append("\n\n");

        sb.append("License inactive message: ")
          .append(displayOrNA(truncateMessage(getLicenseInactiveMsg()))).append("\n");
        sb.append("License inactive interval: ")
          .append(formatIntervalSeconds(getLicenseInactiveInterval())).append("\n\n");

        sb.append("License error message: ")
          .append(displayOrNA(truncateMessage(getLicenseErrorMsg()))).append("\n");
        sb.append("License error interval: ")
          .append(formatIntervalSeconds(getLicenseErrorInterval())).append("\n\n");

        sb.append("License expiration message: ")
          .append(displayOrNA(truncateMessage(getLicenseExpirationMsg()))).append("\n");
        sb.append("License expiration interval: ")
          .append(formatIntervalSeconds(getLicenseExpirationInterval())).append("\n");
        // The day count is appended as a raw int and is not passed to formatIntervalSeconds, so 10
        // shows as "10", not as seconds.
        sb.append("Days before expiration error: ")
          .append(getLicenseExpirationDaysBeforeError());

        return sb.toString();
    }

    /**
     * Trims before the emptiness test, so "  x  " becomes "x" and "   " becomes "N/A".
     */
    private static String displayOrNA(String s) {
        if (s == null) {
            return "N/A";
        }
        s = s.trim();
        return s.isEmpty() ? "N/A" : s;
    }

    /**
     * Masks security-relevant values.
     * - not sensitive: shown as is
     * - sensitive:     "first 2 + *** + last 2", or "****" for values up to 4 characters
     */
    private static String maskCredential(String v, boolean secret) {

        // The non-secret path returns the trimmed value, or "N/A" for null or blank input.
        if (!secret) {
            return displayOrNA(v);
        }

        if (v == null) {
            return "N/A";
        }

        String trimmed = v.trim();

        if (trimmed.isEmpty()) {
            return "N/A";
        }

        int len = trimmed.length();

        // Short values are fully hidden so that showing two characters from each end would not
        // reveal most of them: "abcd" gives "****".
        if (len <= 4) {
            return "****";
        }

        // Longer values keep their first and last two characters, so "abcdefg" becomes "ab***fg";
        // the masked length is always seven, whatever the input length.
        return trimmed.substring(0, 2) + "***" + trimmed.substring(len - 2);
    }

    /**
     * Picks the largest unit below the next threshold and uses integer division, so results round
     * down: 90 gives "90 s (1 min)" and 5400 gives "5400 s (1 h)".
     */
    private static String formatIntervalSeconds(int seconds) {

        if (seconds <= 0) {
            return "disabled";
        }

        if (seconds < 60) {
            return seconds + " s";
        }

        if (seconds < 3600) {
            // 3599 gives "3599 s (59 min)", because integer division truncates the remainder.
            return seconds + " s (" + (seconds / 60) + " min)";
        }

        if (seconds < 86400) {
            return seconds + " s (" + (seconds / 3600) + " h)";
        }

        // 86400 and above are shown in days: 172800 gives "172800 s (2 d)".
        return seconds + " s (" + (seconds / 86400) + " d)";
    }

    /**
     * null is passed through unchanged so that displayOrNA can decide how to show it.
     */
    private static String truncateMessage(String msg) {

        if (msg == null) {
            return null;
        }

        // CRLF is replaced before lone CR so that a Windows line ending becomes a single "\n"
        // rather than two.
        msg = msg.replace("\r\n", "\n").replace("\r", "\n").trim();

        if (msg.isEmpty()) {
            return "";
        }

        final int MAX_LEN = 200;

        if (msg.length() <= MAX_LEN) {
            return msg;
        }

        // The cut happens after normalizing and trimming, so a 250-character message becomes its
        // first 200 characters plus "...", 203 characters in all.
        return msg.substring(0, MAX_LEN) + "...";
    }
    
    @Override
    public String toString() {
        // Lists the fields directly rather than through the getters. clientSecret and
        // tokenTestable are left out, while saveRequired and subscription are included.
        return "ConfigWebSync{" +
                "tokenJwtUrl='" + tokenJwtUrl + '\'' +
                ", clientID='" + clientID + '\'' +
                ", configurationHBUrl='" + configurationHBUrl + '\'' +
                ", configurationHBInterval=" + configurationHBInterval +
                ", licenseHBUrl='" + licenseHBUrl + '\'' +
                ", licenseHBInterval=" + licenseHBInterval +
                ", statisticRequestUrl='" + statisticRequestUrl + '\'' +
                ", statisticResponseUrl='" + statisticResponseUrl + '\'' +
                ", statisticInterval=" + statisticInterval +
                ", statisticProcessInterval=" + statisticProcessInterval +
                ", statisticTimeSlots='" + statisticTimeSlots + '\'' +
                ", sysInfoRequestUrl='" + sysInfoRequestUrl + '\'' +
                ", sysInfoResponseUrl='" + sysInfoResponseUrl + '\'' +
                ", sysInfoInterval=" + sysInfoInterval +
                ", sysInfoProcessInterval=" + sysInfoProcessInterval +
                ", mailJobUrl='" + mailJobUrl + '\'' +
                ", mailJobInterval=" + mailJobInterval +
                ", mailJobProcessInterval=" + mailJobProcessInterval +
                ", notificationSentUrl='" + notificationSentUrl + '\'' +
                ", errorMinimumInterval=" + errorMinimumInterval +
                ", errorHandlerProcessInterval=" + errorHandlerProcessInterval +
                ", targetNotReachableMsg='" + targetNotReachableMsg + '\'' +
                ", targetNotReachableInterval=" + targetNotReachableInterval +
                ", targetNotReachableTriesBeforeError=" + targetNotReachableTriesBeforeError +
                ", licensePendingMsg='" + licensePendingMsg + '\'' +
                ", licensePendingInterval=" + licensePendingInterval +
                ", licenseInactiveMsg='" + licenseInactiveMsg + '\'' +
                ", licenseInactiveInterval=" + licenseInactiveInterval +
                ", licenseErrorMsg='" + licenseErrorMsg + '\'' +
                ", licenseErrorInterval=" + licenseErrorInterval +
                ", licenseExpirationMsg='" + licenseExpirationMsg + '\'' +
                ", licenseExpirationInterval=" + licenseExpirationInterval +
                ", licenseExpirationDaysBeforeError=" + licenseExpirationDaysBeforeError +
                ", saveRequired=" + saveRequired +
                ", subscription=" + subscription +
                '}';
    }    
}

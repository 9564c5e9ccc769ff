/*
 * Holds the main configurator settings as bean properties and moves them to and from a
 * java.util.Properties. Each setter stores the value, notifies registered PropertyChangeListeners
 * through changeSupport, and then raises the saveRequired flag, so any setter call marks the
 * object dirty. The load methods read keys with fallbacks and decrypt the two password entries,
 * then push every value through those setters. The save methods write the same keys back and
 * encrypt the passwords. setValues and createClone reuse the setters to copy a whole
 * configuration.
 */
package de.bririvan.com_configurator.vo;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.crypt.Crypter;
import de.bririvan.smartutils.logging.LoggingCleanUpHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

public class ConfigMain
{
	/**
	 * Events carry this object as source; a listener added through addPropertyChangeListener sees
	 * every setter change, including changes to saveRequired.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	// Rootpath
	private String hvs32Rootpath;

	// Datenbankverbindung
	private String hvs32databaseFile;
	private String hvs32databaseHost;
	private int hvs32databasePort;
	private String hvs32databaseUser;
	private String hvs32databasePwd;

	// REST
	private int restPort;
	private String restUrlPatern;

	// Temp
	private String tempPath;

	// LOGGING
	private String logLevel = "INFO";
	/**
	 * These initial values are also the fallbacks in loadFromProperties, which passes the current
	 * field value as the default for a missing key; for example, with no modules.log.max.file.size
	 * entry, "" + 100 gives "100", which Integer.parseInt turns back into 100.
	 */
	private int logRolloverInterval = 0;
	private int logMaxFileSize = 100;
	private int logMaxFilesCount = 100;
	/**
	 * The SFTP host, port and user initialisers serve the same fallback role in
	 * loadFromProperties; the password and proxy id start null.
	 */
	private String sftpClientHost = "sftp.vendor.example";
	private int sftpClientPort = 22;
	private String sftpClientUser = "sftpuser";
	private String sftpClientPassword;
	private String sftpClientProxyId;
	/**
	 * Set from the whole Properties in loadFromProperties and written back by saveToProperties
	 * through its own save method; it starts null, so setCleanUpCfg or loadFromProperties must run
	 * before saveToProperties dereferences it.
	 */
	private LoggingCleanUpHelper cleanUpCfg;

	/**
	 * Dirty flag raised by every setter; no code in this class clears it, so a caller has to call
	 * setSaveRequired(false), for example after persisting.
	 */
	private boolean saveRequired = false;

	public String getHvs32Rootpath()
	{
		return hvs32Rootpath;
	}

	public void setHvs32Rootpath(String hvs32Rootpath)
	{
		// The old value is captured before the assignment so the event carries both values;
		// PropertyChangeSupport drops the event when old and new are equal and non-null, but
		// setSaveRequired(true) still runs, so writing the same value again still marks the object
		// dirty.
		String oldValue = this.hvs32Rootpath;
		this.hvs32Rootpath = hvs32Rootpath;
		this.changeSupport.firePropertyChange("hvs32Rootpath", oldValue, hvs32Rootpath);
		setSaveRequired(true);
	}

	public String getHvs32databaseFile()
	{
		return hvs32databaseFile;
	}

	public void setHvs32databaseFile(String hvs32databaseFile)
	{
		String oldValue = this.hvs32databaseFile;
		this.hvs32databaseFile = hvs32databaseFile;
		this.changeSupport.firePropertyChange("hvs32databaseFile", oldValue, hvs32databaseFile);
		setSaveRequired(true);
	}

	public boolean isSaveRequired()
	{
		return saveRequired;
	}

	public void setSaveRequired(boolean saveRequired)
	{
		// The boolean overload of firePropertyChange fires only when the flag actually flips, so
		// the repeated setSaveRequired(true) calls from the setters produce a single event, on the
		// change from false to true.
		boolean oldValue = this.saveRequired;
		this.saveRequired = saveRequired;
		this.changeSupport.firePropertyChange("saveRequired", oldValue, saveRequired);
	}

	public String getHvs32databaseHost()
	{
		return hvs32databaseHost;
	}

	public void setHvs32databaseHost(String hvs32databaseHost)
	{
		String oldValue = this.hvs32databaseHost;
		this.hvs32databaseHost = hvs32databaseHost;
		this.changeSupport.firePropertyChange("hvs32databaseHost", oldValue, hvs32databaseHost);
		setSaveRequired(true);
	}

	public int getHvs32databasePort()
	{
		return hvs32databasePort;
	}

	public void setHvs32databasePort(int hvs32databasePort)
	{
		int oldValue = this.hvs32databasePort;
		this.hvs32databasePort = hvs32databasePort;
		this.changeSupport.firePropertyChange("hvs32databasePort", oldValue, hvs32databasePort);
		setSaveRequired(true);
	}

	public String getHvs32databaseUser()
	{
		return hvs32databaseUser;
	}

	public void setHvs32databaseUser(String hvs32databaseUser)
	{
		String oldValue = this.hvs32databaseUser;
		this.hvs32databaseUser = hvs32databaseUser;
		this.changeSupport.firePropertyChange("hvs32databaseUser", oldValue, hvs32databaseUser);
		setSaveRequired(true);
	}

	public String getHvs32databasePwd()
	{
		return hvs32databasePwd;
	}

	public void setHvs32databasePwd(String hvs32databasePwd)
	{
		String oldValue = this.hvs32databasePwd;
		this.hvs32databasePwd = hvs32databasePwd;
		this.changeSupport.firePropertyChange("hvs32databasePwd", oldValue, hvs32databasePwd);
		setSaveRequired(true);
	}

	public int getRestPort()
	{
		return restPort;
	}

	public void setRestPort(int restPort)
	{
		int oldValue = this.restPort;
		this.restPort = restPort;
		this.changeSupport.firePropertyChange("restPort", oldValue, restPort);
		setSaveRequired(true);
	}

	public String getRestUrlPatern()
	{
		return restUrlPatern;
	}

	public void setRestUrlPatern(String restUrlPatern)
	{
		String oldValue = this.restUrlPatern;
		this.restUrlPatern = restUrlPatern;
		this.changeSupport.firePropertyChange("restUrlPatern", oldValue, restUrlPatern);
		setSaveRequired(true);
	}

	public String getTempPath()
	{
		return tempPath;
	}

	public void setTempPath(String tempPath)
	{
		String oldValue = this.tempPath;
		this.tempPath = tempPath;
		this.changeSupport.firePropertyChange("tempPath", oldValue, tempPath);
		setSaveRequired(true);
	}

	public String getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(String logLevel)
	{
		String oldValue = this.logLevel;
		this.logLevel = logLevel;
		this.changeSupport.firePropertyChange("logLevel", oldValue, logLevel);
		setSaveRequired(true);
	}

	public int getLogRolloverInterval()
	{
		return logRolloverInterval;
	}

	public void setLogRolloverInterval(int logRolloverInterval)
	{
		int oldValue = this.logRolloverInterval;
		this.logRolloverInterval = logRolloverInterval;
		this.changeSupport.firePropertyChange("logRolloverInterval", oldValue, logRolloverInterval);
		setSaveRequired(true);
	}

	public int getLogMaxFileSize()
	{
		return logMaxFileSize;
	}

	public void setLogMaxFileSize(int logMaxFileSize)
	{
		int oldValue = this.logMaxFileSize;
		this.logMaxFileSize = logMaxFileSize;
		this.changeSupport.firePropertyChange("logMaxFileSize", oldValue, logMaxFileSize);
		setSaveRequired(true);
	}

	public int getLogMaxFilesCount()
	{
		return logMaxFilesCount;
	}

	public void setLogMaxFilesCount(int logMaxFilesCount)
	{
		int oldValue = this.logMaxFilesCount;
		this.logMaxFilesCount = logMaxFilesCount;
		this.changeSupport.firePropertyChange("logMaxFilesCount", oldValue, logMaxFilesCount);
		setSaveRequired(true);
	}

	public String getSftpClientHost()
	{
		return sftpClientHost;
	}

	public void setSftpClientHost(String sftpClientHost)
	{
		String oldValue = this.sftpClientHost;
		this.sftpClientHost = sftpClientHost;
		this.changeSupport.firePropertyChange("sftpClientHost", oldValue, sftpClientHost);
		setSaveRequired(true);
	}

	public int getSftpClientPort()
	{
		return sftpClientPort;
	}

	public void setSftpClientPort(int sftpClientPort)
	{
		int oldValue = this.sftpClientPort;
		this.sftpClientPort = sftpClientPort;
		this.changeSupport.firePropertyChange("sftpClientPort", oldValue, sftpClientPort);
		setSaveRequired(true);
	}

	public String getSftpClientUser()
	{
		return sftpClientUser;
	}

	public void setSftpClientUser(String sftpClientUser)
	{
		String oldValue = this.sftpClientUser;
		this.sftpClientUser = sftpClientUser;
		this.changeSupport.firePropertyChange("sftpClientUser", oldValue, sftpClientUser);
		setSaveRequired(true);
	}

	public String getSftpClientPassword()
	{
		return sftpClientPassword;
	}

	public void setSftpClientPassword(String sftpClientPassword)
	{
		String oldValue = this.sftpClientPassword;
		this.sftpClientPassword = sftpClientPassword;
		this.changeSupport.firePropertyChange("sftpClientPassword", oldValue, sftpClientPassword);
		setSaveRequired(true);
	}

	public String getSftpClientProxyId()
	{
		return sftpClientProxyId;
	}

	public void setSftpClientProxyId(String sftpClientProxyId)
	{
		String oldValue = this.sftpClientProxyId;
		this.sftpClientProxyId = sftpClientProxyId;
		this.changeSupport.firePropertyChange("sftpClientProxyId", oldValue, sftpClientProxyId);
		setSaveRequired(true);
	}

	public LoggingCleanUpHelper getCleanUpCfg()
	{
		return cleanUpCfg;
	}

	public void setCleanUpCfg(LoggingCleanUpHelper cleanUpCfg)
	{
		LoggingCleanUpHelper oldValue = this.cleanUpCfg;
		this.cleanUpCfg = cleanUpCfg;
		this.changeSupport.firePropertyChange("cleanUpCfg", oldValue, cleanUpCfg);
		setSaveRequired(true);
	}

	// PUBLIC HELP METHODS

	public final void setValues(ConfigMain source)
	{
		// Copies every field through the setters, so each copy fires its own change event and
		// leaves this object with saveRequired true; cleanUpCfg is assigned by reference, so
		// afterwards both objects share one LoggingCleanUpHelper. The source's saveRequired flag
		// and its listeners are not carried over.
		this.setHvs32Rootpath(source.getHvs32Rootpath());

		this.setHvs32databaseFile(source.getHvs32databaseFile());
		this.setHvs32databaseHost(source.hvs32databaseHost);
		this.setHvs32databasePort(source.getHvs32databasePort());
		this.setHvs32databaseUser(source.getHvs32databaseUser());
		this.setHvs32databasePwd(source.getHvs32databasePwd());

		this.setRestPort(source.getRestPort());
		this.setRestUrlPatern(source.getRestUrlPatern());

		this.setTempPath(source.getTempPath());
		this.setLogLevel(source.getLogLevel());
		this.setLogRolloverInterval(source.getLogRolloverInterval());
		this.setLogMaxFileSize(source.getLogMaxFileSize());
		this.setLogMaxFilesCount(source.getLogMaxFilesCount());
		this.setSftpClientHost(source.getSftpClientHost());
		this.setSftpClientPort(source.getSftpClientPort());
		this.setSftpClientUser(source.getSftpClientUser());
		this.setSftpClientPassword(source.getSftpClientPassword());
		this.setSftpClientProxyId(source.getSftpClientProxyId());
		this.setCleanUpCfg(source.getCleanUpCfg());
	}

	public ConfigMain createClone()
	{
		// The fresh instance has no listeners yet, so nobody receives the events that setValues
		// fires, but its saveRequired still ends up true because every value goes through a
		// setter.
		ConfigMain o = new ConfigMain();
		o.setValues(this);
		return o;
	}

	// HELP METHODS

	public final void loadDbFromProperties(Properties p)
	{
		// Entries are read and applied in order; if hvs32database.port is not an integer,
		// Integer.parseInt throws NumberFormatException after the file and host are already set,
		// which leaves a partial update.
		this.setHvs32databaseFile
		(
			p.getProperty
			(
				"hvs32database.file",
				"C:/Vendor/HVS32/database/HVS32.FDB"
			)
		);
		this.setHvs32databaseHost
		(
			p.getProperty
			(
				"hvs32database.host",
				""
			)
		);
		this.setHvs32databasePort
		(
			Integer.parseInt
			(
				p.getProperty
				(
					"hvs32database.port",
					"3050"
				)
			)
		);
		this.setHvs32databaseUser
		(
			p.getProperty
			(
				"hvs32database.user",
				""
			)
		);
		// The stored entry is the encrypted form and goes through Crypter.decrypt before reaching
		// the setter; saveDbToProperties applies Crypter.encrypt to the same field under the same
		// key, so the key name and the two calls must stay paired.
		String pwdEnd = p.getProperty
		(
			"hvs32database.password_enc",
			""
		);
		this.setHvs32databasePwd
		(
			Crypter.decrypt(pwdEnd)
		);
	}

	public final void loadRestFromProperties(Properties p)
	{
		// Falls back to "9009" when rest.port is absent; a non-numeric value throws
		// NumberFormatException before the URL pattern is read.
		this.setRestPort
		(
			Integer.parseInt
			(
				p.getProperty
				(
					"rest.port",
					"9009"
				)
			)
		);
		this.setRestUrlPatern
		(
			p.getProperty
			(
				"rest.address.pattern",
				""
			)
		);
	}

	public final void loadFromProperties(Properties p)
		throws
			NumberFormatException
	{
		// The root and temp paths fall back to fixed literals, unlike the log and SFTP entries.
		// Because the setters run in order, a NumberFormatException from any parseInt below leaves
		// the earlier fields already replaced and cleanUpCfg unchanged.
		this.setHvs32Rootpath
		(
			p.getProperty
			(
				"hvs32.rootpath",
				"../"
			)
		);

		this.setTempPath
		(
			p.getProperty
			(
				"commanger.temppath",
				"temp"
			)
		);
		this.setLogLevel
		(
			p.getProperty
			(
				"modules.log.level",
				logLevel
			)
		);
		this.setLogRolloverInterval
		(
			Integer.parseInt
			(
				p.getProperty
				(
					"modules.log.rollover.interval",
					"" + logRolloverInterval
				)
			)
		);
		this.setLogMaxFileSize
		(
			Integer.parseInt
			(
				p.getProperty
				(
					"modules.log.max.file.size",
					"" + logMaxFileSize
				)
			)
		);
		this.setLogMaxFilesCount
		(
			Integer.parseInt
			(
				p.getProperty
				(
					"modules.log.max.files.count",
					"" + logMaxFilesCount
				)
			)
		);
		this.setSftpClientHost
		(
			p.getProperty
			(
				"internal.sftpclient.host",
				sftpClientHost
			)
		);
		this.setSftpClientPort
		(
			Integer.parseInt
			(
				p.getProperty
				(
					"internal.sftpclient.port",
					""+sftpClientPort
				)
			)
		);
		this.setSftpClientUser
		(
			p.getProperty
			(
				"internal.sftpclient.user",
				sftpClientUser
			)
		);
		// Same decrypt step as the database password; the matching encrypt call is in
		// saveToProperties under internal.sftpclient.password_enc.
		String sftpClienPwaaswordEnc = p.getProperty
		(
			"internal.sftpclient.password_enc",
			""
		);
		this.setSftpClientPassword
		(
			Crypter.decrypt
			(
				sftpClienPwaaswordEnc
			)
		);
		// Falls back to the current proxy id, which is null until something sets it.
		this.setSftpClientProxyId
		(
			p.getProperty
			(
				"internal.sftpclient.proxy",
				sftpClientProxyId
			)
		);
		// The helper reads its own entries from the same Properties object; a new instance
		// replaces any previous one rather than merging with it.
		LoggingCleanUpHelper tmpCfg = new LoggingCleanUpHelper(p);
		this.setCleanUpCfg(tmpCfg);
	}

	public final void saveDbToProperties(Properties p)
	{
		// Uses the same five keys that loadDbFromProperties reads, and encrypts the password,
		// which loadDbFromProperties decrypts.
		PropertyHelper.setProperty
		(
			p,
			"hvs32database.file",
			getHvs32databaseFile()
		);
		PropertyHelper.setProperty
		(
			p,
			"hvs32database.host",
			getHvs32databaseHost()
		);
		PropertyHelper.setProperty
		(
			p,
			"hvs32database.port",
			getHvs32databasePort()
		);
		PropertyHelper.setProperty
		(
			p,
			"hvs32database.user",
			getHvs32databaseUser()
		);
		PropertyHelper.setProperty
		(
			p,
			"hvs32database.password_enc",
			Crypter.encrypt
			(
				getHvs32databasePwd()
			)
		);
	}

	public final void saveRestToProperties(Properties p)
	{
		// Counterpart of loadRestFromProperties, using the same two keys.
		PropertyHelper.setProperty
		(
			p,
			"rest.port",
			getRestPort()
		);
		PropertyHelper.setProperty
		(
			p,
			"rest.address.pattern",
			getRestUrlPatern()
		);
	}

	public final void saveToProperties(Properties p)
	{
		// Counterpart of loadFromProperties, and every key written here is one read there. No
		// database or REST entries are written, so saveDbToProperties and saveRestToProperties
		// must also be called to persist those. Nothing here resets saveRequired.
		PropertyHelper.setProperty
		(
			p,
			"hvs32.rootpath",
			getHvs32Rootpath()
		);
		PropertyHelper.setProperty
		(
			p,
			"commanger.temppath",
			getTempPath()
		);
		PropertyHelper.setProperty
		(
			p,
			"modules.log.level",
			getLogLevel()
		);
		PropertyHelper.setProperty
		(
			p,
			"modules.log.rollover.interval",
			getLogRolloverInterval()
		);
		PropertyHelper.setProperty
		(
			p,
			"modules.log.max.file.size",
			getLogMaxFileSize()
		);
		PropertyHelper.setProperty
		(
			p,
			"modules.log.max.files.count",
			getLogMaxFilesCount()
		);

		PropertyHelper.setProperty
		(
			p,
			"internal.sftpclient.host",
			getSftpClientHost()
		);
		PropertyHelper.setProperty
		(
			p,
			"internal.sftpclient.port",
			getSftpClientPort()
		);
		PropertyHelper.setProperty
		(
			p,
			"internal.sftpclient.user",
			getSftpClientUser()
		);
		PropertyHelper.setProperty
		(
			p,
			"internal.sftpclient.password_enc",
			Crypter.encrypt
			(
				getSftpClientPassword()
			)
		);
		PropertyHelper.setProperty
		(
			p,
			"internal.sftpclient.proxy",
			getSftpClientProxyId()
		);
		// Delegates the clean-up entries to the helper, which writes them into the same Properties
		// passed in.
		cleanUpCfg.save(p);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}
}

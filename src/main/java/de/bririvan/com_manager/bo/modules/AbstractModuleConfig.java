/*
 * Bean-style base class for module configurations, shared by all module types. Each setter assigns
 * and publishes a PropertyChangeSupport event. Shared fields are loaded from and saved to fixed
 * property keys, with the CONFIG_VALUE defaults used when a key is absent. Subclasses add their
 * own values through the abstract custom load, save, copy, clone and details hooks. Setting the
 * modification time cascades into modTimeString and then into the regenerated details text.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.bundle.BundleUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Comparator;
import java.util.Properties;

public abstract class AbstractModuleConfig implements Comparable<AbstractModuleConfig>
{
	/**
	 * PropertyChangeSupport fires only when old and new values differ, so setting an unchanged
	 * value notifies no listener.
	 */
	protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public static final String CONFIG_KEY_MODULE_TYPE = "moduleType";
	public static final String CONFIG_KEY_QUEUE_MAX_REPEAT_COUNT = "repeatCountQ";
	public static final String CONFIG_KEY_QUEUE_REPEAT_DELAY_IN_SEC = "repeatDelayQ";
	public static final String CONFIG_KEY_MAX_REPEAT_COUNT = "repeatCount";
	public static final String CONFIG_KEY_REPEAT_DELAY_IN_SEC = "repeatDelay";
	public static final String CONFIG_KEY_MODULE_ID = "module.id";
	public static final String CONFIG_KEY_MODULE_EDI_USAGE = "module.edi_usage";
	public static final String CONFIG_KEY_MODULE_DOWNLOAD_USAGE = "module.download_usage";
	public static final String CONFIG_KEY_MODULE_FFTYPE = "module.fftype";
	public static final String CONFIG_KEY_MODULE_AGID = "module.agid";
	public static final String CONFIG_KEY_MODULE_NOTE = "module.note";

	/**
	 * These defaults serve both as initial field values and as fallbacks in loadFromProperties.
	 * The queue pair means 3 repeats every 300 s; the other pair means 0 repeats with a 10 s
	 * delay.
	 */
	public static final int CONFIG_VALUE_QUEUE_MAX_REPEAT_COUNT = 3;
	public static final int CONFIG_VALUE_QUEUE_REPEAT_DELAY_IN_SEC = 5 * 60;
	public static final int CONFIG_VALUE_MAX_REPEAT_COUNT = 0;
	public static final int CONFIG_VALUE_REPEAT_DELAY_IN_SEC = 10;
	public static final boolean CONFIG_VALUE_MODULE_EDI_USAGE = false;
	public static final boolean CONFIG_VALUE_MODULE_DOWNLOAD_USAGE = false;

	// Repeat-settings can be changed on all module-types
	private int maxRepeatCountQ = CONFIG_VALUE_QUEUE_MAX_REPEAT_COUNT;
	private int repeatDelayInSecQ = CONFIG_VALUE_QUEUE_REPEAT_DELAY_IN_SEC;
	private int maxRepeatCount = CONFIG_VALUE_MAX_REPEAT_COUNT;
	private int repeatDelayInSec = CONFIG_VALUE_REPEAT_DELAY_IN_SEC;
	/**
	 * Compared with System.currentTimeMillis, so it holds epoch milliseconds.
	 */
	private long modTime;
	private String modTimeString;
	private String details;

	private int moduleId = 0;
	/**
	 * A new instance starts with ediModule true, but loadFromProperties sets false when
	 * module.edi_usage is absent.
	 */
	private boolean ediModule = true;
	// Download module (true) or upload module (false)
	private boolean downloadModule = CONFIG_VALUE_MODULE_DOWNLOAD_USAGE;
	private String ffType;
	private String agId;
	private String note;

	/**
	 * Fields are assigned directly here, so no event fires and details stays null until getDetails
	 * or setModTimeString runs.
	 */
	public AbstractModuleConfig(long modTime)
	{
		this.modTime = modTime;
		this.modTimeString = convertModTimeToString(modTime);
	}

	/**
	 * @return The modification time of this config.
	 */
	public long getModTime()
	{
		return modTime;
	}

	/**
	 * Sets the modification time of this config.
	 */
	public void setModTime(long modTime)
	{
		// Java evaluates arguments left to right, so the old value is read before the assignment
		// inside the call replaces it.
		changeSupport.firePropertyChange("modTime", this.modTime, this.modTime = modTime);
		setModTimeString(convertModTimeToString(modTime));
	}

	private String convertModTimeToString(long modTime)
	{
		// Negative times and times later than the current clock are shown as "-". For example, a
		// value one minute ahead of the clock gives "-".
		return (modTime < 0 || modTime > System.currentTimeMillis()) ? "-" : BundleUtil.getDateTimeStringShort(modTime);
	}

	public String getModTimeString()
	{
		return modTimeString;
	}

	public void setModTimeString(String modTimeString)
	{
		changeSupport.firePropertyChange("modTimeString", this.modTimeString, this.modTimeString = modTimeString);
		// Each change of the time string also regenerates the details and publishes them.
		setDetails(generateDetailsHtmlText());
	}

	public String getDetails()
	{
		// The details are recomputed from the current subclass state on every call and cached
		// without firing an event.
		return details = generateDetailsHtmlText();
	}

	public void setDetails(String details)
	{
		changeSupport.firePropertyChange("details", this.details, this.details = details);
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId(int moduleId)
	{
		changeSupport.firePropertyChange("moduleId", this.moduleId, this.moduleId = moduleId);
	}

	public boolean isEdiModule()
	{
		return ediModule;
	}

	public void setEdiModule(boolean ediModule)
	{
		changeSupport.firePropertyChange("ediModule", this.ediModule, this.ediModule = ediModule);
	}

	public boolean isDownloadModule()
	{
		return downloadModule;
	}

	public void setDownloadModule(boolean downloadModule)
	{
		changeSupport.firePropertyChange("downloadModule", this.downloadModule, this.downloadModule = downloadModule);
	}

	public String getFfType()
	{
		return ffType;
	}

	public void setFfType(String ffType)
	{
		changeSupport.firePropertyChange("ffType", this.ffType, this.ffType = ffType);
	}

	public String getAgId()
	{
		return agId;
	}

	public void setAgId(String agId)
	{
		changeSupport.firePropertyChange("agId", this.agId, this.agId = agId);
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		changeSupport.firePropertyChange("note", this.note, this.note = note);
	}

	public String getDisplayName()
	{
		StringBuilder sb = new StringBuilder();

		// The id is zero-padded to five digits. ffType and agId appear only for EDI modules, while
		// the note always appears. For example, id 42 with ffType "X", an empty agId and note "n"
		// on an EDI module gives "00042 | X | n".
		sb.append(String.format("%05d", this.moduleId));

		if (ediModule && ffType != null && !ffType.isEmpty())
		{
			sb.append(" | ");
			sb.append(ffType);
		}

		if (ediModule && agId != null && !agId.isEmpty())
		{
			sb.append(" | ");
			sb.append(agId);
		}

		if (note != null && !note.isEmpty())
		{
			sb.append(" | ");
			sb.append(note);
		}

		return sb.toString();
	}

	private String generateDetailsHtmlText()
	{
		// The subclass text is passed to BundleUtil.getWrappedMessage with 170 as the second
		// argument.
		return BundleUtil.getWrappedMessage(generateDetailsText(), 170);
	}

	/**
	 * @return The details text of this config, wrapped as multiple lines.
	 */
	public abstract String generateDetailsText();

	/**
	 * Corresponds to the used server-module.
	 */
	public abstract String getModuleType();

	public String getModuleTypeFullString()
	{
		// Appends " (D)" for download modules and " (U)" for upload modules.
		return getModuleType() + (downloadModule ? " (D)" : " (U)");
	}

	/**
	 * setModTime runs first and publishes details computed before the other fields are copied;
	 * getDetails recomputes later. Subclass values are copied last, through setCustomValues.
	 */
	public final void setValues(AbstractModuleConfig source)
	{
		setModTime(source.getModTime());
		setMaxRepeatCountQ(source.getMaxRepeatCountQ());
		setRepeatDelayInSecQ(source.getRepeatDelayInSecQ());
		setMaxRepeatCount(source.getMaxRepeatCount());
		setRepeatDelayInSec(source.getRepeatDelayInSec());
		setModuleId(source.getModuleId());
		setFfType(source.getFfType());
		setEdiModule(source.isEdiModule());
		setDownloadModule(source.isDownloadModule());
		setAgId(source.getAgId());
		setNote(source.getNote());
		setCustomValues(source);
	}

	protected abstract void setCustomValues(AbstractModuleConfig source);

	public abstract AbstractModuleConfig createClone();

	public final void loadFromProperties(Properties properties)
	{
		// A non-numeric value throws NumberFormatException, leaving the fields set before it
		// changed. Boolean keys become false for anything but "true", ignoring case. Absent
		// ffType, agId and note become null.
		this.setMaxRepeatCountQ(Integer.parseInt(properties.getProperty(CONFIG_KEY_QUEUE_MAX_REPEAT_COUNT, Integer.toString(CONFIG_VALUE_QUEUE_MAX_REPEAT_COUNT))));
		this.setRepeatDelayInSecQ(
				Integer.parseInt(properties.getProperty(CONFIG_KEY_QUEUE_REPEAT_DELAY_IN_SEC, Integer.toString(CONFIG_VALUE_QUEUE_REPEAT_DELAY_IN_SEC))));
		this.setMaxRepeatCount(Integer.parseInt(properties.getProperty(CONFIG_KEY_MAX_REPEAT_COUNT, Integer.toString(CONFIG_VALUE_MAX_REPEAT_COUNT))));
		this.setRepeatDelayInSec(Integer.parseInt(properties.getProperty(CONFIG_KEY_REPEAT_DELAY_IN_SEC, Integer.toString(CONFIG_VALUE_REPEAT_DELAY_IN_SEC))));
		this.setModuleId(Integer.parseInt(properties.getProperty(CONFIG_KEY_MODULE_ID, "0")));
		this.setFfType(properties.getProperty(CONFIG_KEY_MODULE_FFTYPE));
		this.setEdiModule(Boolean.parseBoolean(properties.getProperty(CONFIG_KEY_MODULE_EDI_USAGE, Boolean.toString(CONFIG_VALUE_MODULE_EDI_USAGE))));
		this.setDownloadModule(Boolean.parseBoolean(properties.getProperty(CONFIG_KEY_MODULE_DOWNLOAD_USAGE, Boolean.toString(CONFIG_VALUE_MODULE_DOWNLOAD_USAGE))));
		this.setAgId(properties.getProperty(CONFIG_KEY_MODULE_AGID));
		this.setNote(properties.getProperty(CONFIG_KEY_MODULE_NOTE));
		loadCustomProperties(properties);
	}

	protected abstract void loadCustomProperties(Properties properties);

	public final void saveToProperties(Properties properties)
	{
		// The moduleType key is written but not read back by loadFromProperties.
		PropertyHelper.setProperty(properties, CONFIG_KEY_MODULE_TYPE, getModuleType());
		PropertyHelper.setProperty(properties, CONFIG_KEY_QUEUE_MAX_REPEAT_COUNT, getMaxRepeatCountQ());
		PropertyHelper.setProperty(properties, CONFIG_KEY_QUEUE_REPEAT_DELAY_IN_SEC, getRepeatDelayInSecQ());
		PropertyHelper.setProperty(properties, CONFIG_KEY_MAX_REPEAT_COUNT, getMaxRepeatCount());
		PropertyHelper.setProperty(properties, CONFIG_KEY_REPEAT_DELAY_IN_SEC, getRepeatDelayInSec());
		PropertyHelper.setProperty(properties, CONFIG_KEY_MODULE_ID, getModuleId());
		PropertyHelper.setProperty(properties, CONFIG_KEY_MODULE_FFTYPE, getFfType());
		PropertyHelper.setProperty(properties, CONFIG_KEY_MODULE_EDI_USAGE, isEdiModule());
		PropertyHelper.setProperty(properties, CONFIG_KEY_MODULE_DOWNLOAD_USAGE, isDownloadModule());
		PropertyHelper.setProperty(properties, CONFIG_KEY_MODULE_AGID, getAgId());
		PropertyHelper.setProperty(properties, CONFIG_KEY_MODULE_NOTE, getNote());
		saveCustomProperties(properties);
	}

	protected abstract void saveCustomProperties(Properties properties);

	public int getMaxRepeatCountQ()
	{
		return maxRepeatCountQ;
	}

	public void setMaxRepeatCountQ(int maxRepeatCountQ)
	{
		changeSupport.firePropertyChange("maxRepeatCountQ", this.maxRepeatCountQ, this.maxRepeatCountQ = maxRepeatCountQ);
	}

	public int getRepeatDelayInSecQ()
	{
		return repeatDelayInSecQ;
	}

	public void setRepeatDelayInSecQ(int repeatDelayInSecQ)
	{
		changeSupport.firePropertyChange("repeatDelayInSecQ", this.repeatDelayInSecQ, this.repeatDelayInSecQ = repeatDelayInSecQ);
	}

	public int getMaxRepeatCount()
	{
		return maxRepeatCount;
	}

	public void setMaxRepeatCount(int maxRepeatCount)
	{
		changeSupport.firePropertyChange("maxRepeatCount", this.maxRepeatCount, this.maxRepeatCount = maxRepeatCount);
	}

	public int getRepeatDelayInSec()
	{
		return repeatDelayInSec;
	}

	public void setRepeatDelayInSec(int repeatDelayInSec)
	{
		changeSupport.firePropertyChange("repeatDelayInSec", this.repeatDelayInSec, this.repeatDelayInSec = repeatDelayInSec);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}

	@Override
	public int compareTo(AbstractModuleConfig o)
	{
		// Every config sorts after null.
		if (o == null)
		{
			return 1;
		}

		// Null ffType and agId are replaced with "" so the string comparators do not throw, which
		// relies on createClone returning a separate object. Because false sorts before true,
		// non-EDI configs come before EDI ones and upload configs before download ones; ties are
		// then broken by ffType, agId and module id.
		AbstractModuleConfig thisClone = createClone();
		AbstractModuleConfig otherClone = o.createClone();

		if (thisClone.getFfType() == null)
		{
			thisClone.setFfType("");
		}
		if (thisClone.getAgId() == null)
		{
			thisClone.setAgId("");
		}
		if (otherClone.getFfType() == null)
		{
			otherClone.setFfType("");
		}
		if (otherClone.getAgId() == null)
		{
			otherClone.setAgId("");
		}

		Comparator<AbstractModuleConfig> cmp = Comparator.comparing(AbstractModuleConfig::isEdiModule).thenComparing(AbstractModuleConfig::isDownloadModule)
				.thenComparing(AbstractModuleConfig::getFfType).thenComparing(AbstractModuleConfig::getAgId)
				.thenComparing(AbstractModuleConfig::getModuleId);

		// Compare the clones, so that null values can be replaced without changing
		// the originals
		return cmp.compare(thisClone, otherClone);
	}

}

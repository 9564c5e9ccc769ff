/*
 * Base class for server configurations, using the same change-event pattern as the module configs.
 * setModTime updates modTimeString, which regenerates and publishes the wrapped details text.
 * Loading, copying and cloning are left to subclasses, while saving always writes the serverType
 * key before the subclass values. serverId is fixed at construction and has no setter.
 */
package de.bririvan.com_manager.bo.modules;

import de.bririvan.com_configurator.util.PropertyHelper;
import de.bririvan.smartutils.bundle.BundleUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

public abstract class AbstractServerConfig
{
	protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public static final String CONFIG_KEY_SERVER_TYPE = "serverType";

	private final String serverId;
	private long modTime;
	private String modTimeString;
	private String details;

	/**
	 * Fields are assigned directly, so no events fire and details stays null until requested.
	 */
	public AbstractServerConfig(long modTime, String serverId)
	{
		this.modTime = modTime;
		this.modTimeString = convertModTimeToString(modTime);
		this.serverId = serverId;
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
		// The old value is read before the in-argument assignment, so listeners receive both the
		// old and the new time.
		changeSupport.firePropertyChange("modTime", this.modTime, this.modTime = modTime);
		setModTimeString(convertModTimeToString(modTime));
	}

	private String convertModTimeToString(long modTime)
	{
		// Negative times and times later than the current clock are shown as "-".
		return (modTime < 0 || modTime > System.currentTimeMillis()) ? "-" : BundleUtil.getDateTimeStringShort(modTime);
	}

	public String getModTimeString()
	{
		return modTimeString;
	}

	public void setModTimeString(String modTimeString)
	{
		changeSupport.firePropertyChange("modTimeString", this.modTimeString, this.modTimeString = modTimeString);
		setDetails(generateDetailsHtmlText());
	}

	public String getDetails()
	{
		// The details are recomputed from subclass state on each call and cached without firing an
		// event.
		return details = generateDetailsHtmlText();
	}

	public void setDetails(String details)
	{
		changeSupport.firePropertyChange("details", this.details, this.details = details);
	}

	private String generateDetailsHtmlText()
	{
		return BundleUtil.getWrappedMessage(generateDetailsText(), 170);
	}

	public String getServerId()
	{
		return serverId;
	}

	/**
	 * @return The details text of this config, wrapped as multiple lines.
	 */
	public abstract String generateDetailsText();

	/**
	 * Corresponds to the server type.
	 */
	public abstract String getServerType();

	public abstract void setValues(AbstractServerConfig source);

	public abstract void loadFromProperties(Properties properties);

	/**
	 * Subclass keys are written after serverType, so a subclass key of the same name would replace
	 * it.
	 */
	public final void saveToProperties(Properties properties)
	{
		PropertyHelper.setProperty(properties, CONFIG_KEY_SERVER_TYPE, getServerType());
		saveCustomProperties(properties);
	}

	protected abstract void saveCustomProperties(Properties properties);

	public abstract AbstractServerConfig createClone();

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}

}

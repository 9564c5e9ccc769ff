/*
 * Pairs a module id with its AbstractModuleConfig as an observable bean. Both setters fire a
 * PropertyChangeEvent through changeSupport and then raise saveRequired. The constructor assigns
 * the fields directly, so a new instance starts clean and sends no events. Nothing in the class
 * resets the flag; callers do that through setSaveRequired(false).
 */
package de.bririvan.com_configurator.vo;

import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ConfigModule
{
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	private String moduleId;
	private AbstractModuleConfig config;
	private boolean saveRequired = false;

	public ConfigModule(String moduleId, AbstractModuleConfig config)
	{
		this.moduleId = moduleId;
		this.config = config;
	}

	public String getModuleId()
	{
		return moduleId;
	}

	public void setModuleId(String moduleId)
	{
		String oldValue = this.moduleId;
		this.moduleId = moduleId;
		// The event is dropped when the old and new ids are equal and non-null, but saveRequired
		// is still raised.
		this.changeSupport.firePropertyChange("moduleId", oldValue, moduleId);
		setSaveRequired(true);
	}

	public AbstractModuleConfig getConfig()
	{
		return config;
	}

	/**
	 * Only replacing the config reference fires an event and marks the entry dirty; edits made
	 * inside the returned config object are not reported here.
	 */
	public void setConfig(AbstractModuleConfig config)
	{
		AbstractModuleConfig oldValue = this.config;
		this.config = config;
		this.changeSupport.firePropertyChange("config", oldValue, config);
		setSaveRequired(true);
	}

	public boolean isSaveRequired()
	{
		return saveRequired;
	}

	public void setSaveRequired(boolean saveRequired)
	{
		// The boolean overload fires only when the flag flips, so repeated true calls send one
		// event.
		boolean oldValue = this.saveRequired;
		this.saveRequired = saveRequired;
		this.changeSupport.firePropertyChange("saveRequired", oldValue, saveRequired);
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

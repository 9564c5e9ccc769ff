/*
 * Wraps a server id and its AbstractServerConfig as an observable bean. Each setter fires a
 * PropertyChangeEvent through changeSupport and then raises saveRequired, even when the value did
 * not change. The constructor skips both steps, so new instances start clean. Callers reset the
 * flag through setSaveRequired(false) and observe changes through the add and remove listener
 * methods.
 */
package de.bririvan.com_configurator.vo;

import de.bririvan.com_manager.bo.modules.AbstractServerConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ConfigServer
{
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	
	private String serverId;
	private AbstractServerConfig config;
	private boolean saveRequired = false;
	
	/**
	 * The parameter is named moduleId but is stored as serverId, the value getServerId returns.
	 */
	public ConfigServer(String moduleId, AbstractServerConfig config)
	{
		this.serverId = moduleId;
		this.config = config;
	}
	
	public String getServerId()
	{
		return serverId;
	}
	
	public void setServerId(String serverId)
	{
		String oldValue = this.serverId;
		this.serverId = serverId;
		this.changeSupport.firePropertyChange("serverId", oldValue, serverId);
		setSaveRequired(true);
	}
	
	public AbstractServerConfig getConfig()
	{
		return config;
	}
	
	/**
	 * Only swapping the config reference marks the entry dirty; changes inside the current
	 * AbstractServerConfig are not seen here.
	 */
	public void setConfig(AbstractServerConfig config)
	{
		AbstractServerConfig oldValue = this.config;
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
		// The boolean firePropertyChange overload sends an event only when the flag really
		// changes.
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

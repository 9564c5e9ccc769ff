/*
 * Wraps a proxy id and its ProxyConfig as an observable bean. Both setters notify listeners and
 * then call setSaveRequired(true) unconditionally, so the entry is marked dirty even when the new
 * value equals the old one. Construction assigns the fields directly, so a fresh instance starts
 * with saveRequired false and no events. The flag is cleared only when a caller calls
 * setSaveRequired(false).
 */
package de.bririvan.com_configurator.vo;

import de.bririvan.com_manager.bo.modules.proxy.ProxyConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ConfigProxy
{
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	private String proxyId;
	private ProxyConfig config;
	private boolean saveRequired = false;

	public ConfigProxy(String proxyId, ProxyConfig config)
	{
		this.proxyId = proxyId;
		this.config = config;
	}

	public String getProxyId()
	{
		return proxyId;
	}

	public void setProxyId(String proxyId)
	{
		String oldValue = this.proxyId;
		this.proxyId = proxyId;
		this.changeSupport.firePropertyChange("proxyId", oldValue, proxyId);
		setSaveRequired(true);
	}

	public ProxyConfig getConfig()
	{
		return config;
	}

	/**
	 * Replacing the config object is the only config change reported; mutations inside the current
	 * ProxyConfig do not raise saveRequired.
	 */
	public void setConfig(ProxyConfig config)
	{
		ProxyConfig oldValue = this.config;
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
		// Listeners see a saveRequired event only on an actual flip, because the boolean
		// firePropertyChange overload ignores equal values.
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

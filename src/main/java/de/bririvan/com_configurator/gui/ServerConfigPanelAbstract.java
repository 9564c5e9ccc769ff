/*
 * Base type for server settings panels: the dialog loads a config into one and reads the edited
 * config back.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_manager.bo.modules.AbstractServerConfig;

public abstract class ServerConfigPanelAbstract extends ConfigPanelAbstract {
	public abstract AbstractServerConfig getAbstractServerConfig();

	public abstract void setAbstractServerConfig(AbstractServerConfig config);
	
}

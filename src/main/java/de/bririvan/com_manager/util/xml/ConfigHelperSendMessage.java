/*
 * Holds a server-typed RequestHandler built from the complete server id, together with the
 * resolved server config and the message values. Both stay null until their setters are called,
 * which Lib2PojoMapper does right after construction.
 */
package de.bririvan.com_manager.util.xml;

import de.bririvan.com_manager.bo.modules.AbstractServerConfig;
import de.bririvan.com_manager.bo.modules.DynamicValuesSendMessage;
import de.bririvan.com_manager.vo.RequestHandler;

public class ConfigHelperSendMessage extends AbstractConfigHelper {
	private AbstractServerConfig config;
	
	private DynamicValuesSendMessage values;
	
	public ConfigHelperSendMessage(String completeServerId) {
		super(RequestHandler.TYPE.SERVER, completeServerId);
	}

	public AbstractServerConfig getConfig() {
		return config;
	}

	public void setConfig(AbstractServerConfig config) {
		this.config = config;
	}

	public DynamicValuesSendMessage getValues() {
		return values;
	}

	public void setValues(DynamicValuesSendMessage values) {
		this.values = values;
	}

}

/*
 * Pairs a module-typed RequestHandler from the complete module id with the upload values, which
 * stay null until setDvu is called.
 */
package de.bririvan.com_manager.util.xml;

import de.bririvan.com_manager.bo.modules.DynamicValuesUpload;
import de.bririvan.com_manager.vo.RequestHandler;

public class ConfigHelperUpload extends AbstractConfigHelper {
	private DynamicValuesUpload dvu;

	public ConfigHelperUpload(String completeModuleId) {
		super(RequestHandler.TYPE.MODULE, completeModuleId);
	}
	
	public DynamicValuesUpload getDvu() {
		return dvu;
	}

	public void setDvu(DynamicValuesUpload dvu) {
		this.dvu = dvu;
	}

}

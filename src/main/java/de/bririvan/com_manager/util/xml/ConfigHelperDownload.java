/*
 * Pairs a module-typed RequestHandler, derived from the complete module id, with the download
 * values; dvd stays null until setDvd is called, as Lib2PojoMapper does right after construction.
 */
package de.bririvan.com_manager.util.xml;

import de.bririvan.com_manager.bo.modules.DynamicValuesDownload;
import de.bririvan.com_manager.vo.RequestHandler;

public class ConfigHelperDownload extends AbstractConfigHelper {
	private DynamicValuesDownload dvd;

	public ConfigHelperDownload(String completeModuleId) {
		super(RequestHandler.TYPE.MODULE, completeModuleId);
	}
	
	public DynamicValuesDownload getDvd() {
		return dvd;
	}

	public void setDvd(DynamicValuesDownload dvd) {
		this.dvd = dvd;
	}

}

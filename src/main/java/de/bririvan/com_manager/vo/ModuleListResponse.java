/*
 * Response holding module configs keyed by their token string, built from a semicolon-separated
 * string whose tokens each pass through ModuleConfigFactory. A token that fails is skipped, and
 * the rest of the response is still built.
 */
package de.bririvan.com_manager.vo;

import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.com_manager.bo.modules.ModuleConfigFactory;

import java.util.HashMap;
import java.util.Map;

public class ModuleListResponse extends Response {
	
	private final Map<String,AbstractModuleConfig> modules = new HashMap<String,AbstractModuleConfig>();
	
	public ModuleListResponse(RequestHandler requestHandler, int responseType, String statusCode, String errorTextDE, String errorTextEN, Throwable exception) {
		super(requestHandler, responseType, statusCode, errorTextDE, errorTextEN, exception);
	}

	public ModuleListResponse(RequestHandler requestHandler) {
		super(requestHandler);
	}
	
	public void addModule(String key, AbstractModuleConfig module) {
		if (key != null && !key.isEmpty() && module != null) {
			modules.put(key, module);
		}
	}
	
	/**
	 * Splitting "a;;b" gives "a", "", "b". The empty token is dropped by addModule's key check
	 * even if the factory returns a config, and a repeated token replaces the earlier map entry.
	 */
	public void addModules(String moduleListString) {
		if (moduleListString != null && !moduleListString.isEmpty()) {
			String[] moduleList = moduleListString.split(";");
			
			for (String s: moduleList) {
				AbstractModuleConfig config = null;
				try {
					config = ModuleConfigFactory.createModuleConfig(s);
				} catch (final Throwable e) {
					continue;
				}
				
				addModule(s, config);
			}
		}
	}
	
	public Map<String,AbstractModuleConfig> getModules() {
		return modules;
	}

	@Override
	public String toString() {
		return "ModuleList" + super.toString() + ", modules=" + modules;
	}

}

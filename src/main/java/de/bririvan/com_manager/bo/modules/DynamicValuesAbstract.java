/*
 * Base holder for a request's parser variables, kept in a map that the object owns.
 */
package de.bririvan.com_manager.bo.modules;

import java.util.HashMap;
import java.util.Map;

public abstract class DynamicValuesAbstract {

	private final Map<String, Object> parserVars = new HashMap<>();

	public Map<String, Object> getParserVars() {
		return parserVars;
	}

	/**
	 * A null argument is ignored. Otherwise the entries replace the current ones by being copied
	 * into the owned map.
	 */
	public void setParserVars(Map<String, Object> parserVars) {
		if (parserVars != null) {
			this.parserVars.clear();
			this.parserVars.putAll(parserVars);
		}
	}
}

/* Stand-in for the REST API's shared request/response library (not available): JSON answer listing the configured modules. */
package de.bririvan.commanager.com.vo.response;

import java.util.ArrayList;
import java.util.List;

public class ComMngrResponseModules extends ComMngrResponse {

	private List<ComMngrModule> modules = new ArrayList<>();

	public ComMngrResponseModules(ComMngrResponse src) {
		super(src);
	}

	public void addModule(ComMngrModule module) {
		modules.add(module);
	}
}

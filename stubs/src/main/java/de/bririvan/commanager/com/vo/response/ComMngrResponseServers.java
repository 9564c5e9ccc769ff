/* Stand-in for the REST API's shared request/response library (not available): JSON answer listing the configured server ids. */
package de.bririvan.commanager.com.vo.response;

import java.util.ArrayList;
import java.util.List;

public class ComMngrResponseServers extends ComMngrResponse {

	private List<String> servers = new ArrayList<>();

	public ComMngrResponseServers(ComMngrResponse src) {
		super(src);
	}

	public void addServer(String server) {
		servers.add(server);
	}
}

/*
 * Response carrying an ordered list of server strings, added one at a time or from a single
 * semicolon-separated string.
 */
package de.bririvan.com_manager.vo;

import java.util.ArrayList;
import java.util.List;

public class ServerListResponse extends Response {
	
	private final List<String> serverList = new ArrayList<String>();

	public ServerListResponse(RequestHandler requestHandler) {
		super(requestHandler);
	}

	public void addServer(String server) {
		if (server != null && !server.isEmpty()) {
			serverList.add(server);
		}
	}

	public void addServerList(String serverListString) {
		if (serverListString != null && !serverListString.isEmpty()) {
			// split keeps inner empty tokens and drops trailing ones, so "a;;b;" adds "a", "",
			// "b". Unlike addServer, these tokens are not filtered.
			String[] serverArray = serverListString.split(";");

			for (String s: serverArray) {
				serverList.add(s);
			}
		}
	}

	public List<String> getServerList() {
		return serverList;
	}

}

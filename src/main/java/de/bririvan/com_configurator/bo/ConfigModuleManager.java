/*
 * Holds the program-wide lists of modules, servers and proxies in one lazily created singleton.
 * Callers get the same shared list objects, not copies, and add to or read them directly, so every
 * part of the program works on one set of configuration objects.
 */
package de.bririvan.com_configurator.bo;

import de.bririvan.com_configurator.vo.ConfigModule;
import de.bririvan.com_configurator.vo.ConfigProxy;
import de.bririvan.com_configurator.vo.ConfigServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigModuleManager {

	private static class HOLDER {
		private static final ConfigModuleManager INSTANCE = new ConfigModuleManager();
	}

	public static synchronized ConfigModuleManager getInstance() {
		return HOLDER.INSTANCE;
	}

	private final List<ConfigModule> moduleList;
	private final List<ConfigServer> serverList;
	private final List<ConfigProxy> proxyList;

	private ConfigModuleManager() {
		super();
		// Each list is wrapped so that single calls lock it, but iterating over a returned list
		// still needs a synchronized block on that list.
		moduleList = Collections.synchronizedList(new ArrayList<ConfigModule>());
		serverList = Collections.synchronizedList(new ArrayList<ConfigServer>());
		proxyList = Collections.synchronizedList(new ArrayList<ConfigProxy>());
	}

	public synchronized List<ConfigModule> getModuleList() {
		return moduleList;
	}

	public synchronized List<ConfigServer> getServerList() {
		return serverList;
	}

	public synchronized List<ConfigProxy> getProxyList() {
		return proxyList;
	}
}

/*
 * Runs the back-end. main registers stop as a shutdown hook before start, so plugins and executors
 * are stopped when the JVM exits. start reads the main config twice, once as ConfigMain and once
 * as raw properties for the plugin list. It then sets up licence state, scheduled tasks and
 * plugins in that order.
 */
package de.bririvan.com_manager;

import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.bo.processing_queue.QueueManager;
import de.bririvan.com_manager.bo.server.rest.RestServerFactory;
import de.bririvan.hsc_gateway.bo.license.ExecutorSingleton;
import de.bririvan.hsc_gateway.bo.license.LicenseStatusHandler;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Start of the back-end service, run from the working directory that holds config/: loads the
 * configuration, restores the licence status, starts the scheduled tasks and the plugins named in
 * com.plugins (each by its &lt;name&gt;.factory class), and stops them all on shutdown.
 */
public class COMManagerService {

    private static Logger LOG;

    private final List<RestServerFactory> plugins = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        COMManagerService service = new COMManagerService();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        service.start();
    }

    public void start() throws Exception {
        // The prefix is set before the first logger is created, so this logger is named
        // "service.COMManagerService".
        LoggerClassHolder.LOGGER_PREFIX = "service.";
        LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + COMManagerService.class.getSimpleName());
        LOG.info("start() - version " + COMConfigManager.getVersion());

        ConfigMain mainConfig = COMConfigManager.getMainConfig();
        Properties mainProperties = new Properties();
        COMConfigManager.getMainConfig(mainProperties);

        // The licence status is only restored when ls.properties exists; the hvs32 root path is
        // set in either case.
        if (new File(COMConfigManager.CONFIG_DIR, "ls.properties").exists()) {
            LicenseStatusHandler.getInstance().getLicense().setValues(COMConfigManager.getLicenseStatusConfig());
        }
        LicenseStatusHandler.getInstance().getLicense().setHvs32RootPath(mainConfig.getHvs32Rootpath());

        try {
            // An unreadable websync config is logged and skipped, and startup continues without
            // scheduled tasks.
            ExecutorSingleton.getInstance().startExecutors(COMConfigManager.getWebSyncConfig());
        } catch (IOException e) {
            LOG.warn("start() - no scheduled tasks, config/websync.properties unreadable: " + e.getMessage());
        }

        // Names are split on ';', blanks are skipped and the rest trimmed. For example, "a; ;b"
        // starts the classes named by a.factory and b.factory.
        for (String name : mainProperties.getProperty("com.plugins", "").split(";")) {
            if (!name.isBlank()) {
                String factory = mainProperties.getProperty(name.trim() + ".factory");
                RestServerFactory plugin = (RestServerFactory) Class.forName(factory).getDeclaredConstructor().newInstance();
                plugin.start();
                // Each plugin is recorded only after its start returns, so stop only reaches
                // plugins that started.
                plugins.add(plugin);
            }
        }
    }

    public void stop() {
        for (RestServerFactory plugin : plugins) {
            plugin.stop();
        }
        // Clearing the list keeps a second stop from stopping the plugins again.
        plugins.clear();
        QueueManager.getInstance().stop();
        ExecutorSingleton.getInstance().stopExecutors();
    }
}

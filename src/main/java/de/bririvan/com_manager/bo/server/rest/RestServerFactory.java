/*
 * Owns one JDK HttpServer built by Jersey for the RestFunctions resources. start builds the base
 * URI from the main config and stop shuts the server down; both are synchronized so they never
 * interleave on the server field.
 */
package de.bririvan.com_manager.bo.server.rest;

import com.sun.net.httpserver.HttpServer;

import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.smartutils.core.log.LoggerClassHolder;

import java.io.IOException;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Plugin "restserver" of the service: publishes RestFunctions with Jersey on rest.port of
 * config/restserver.properties, under the path rest.address.pattern (blank: the root).
 */
public class RestServerFactory {

    private static final Logger LOG = LogManager.getLogger(LoggerClassHolder.LOGGER_PREFIX + RestServerFactory.class.getName());

    private HttpServer server;

    public synchronized void start() throws IOException {
        ConfigMain cfg = COMConfigManager.getMainConfig();
        String path = cfg.getRestUrlPatern() == null ? "" : cfg.getRestUrlPatern().trim().replaceAll("^/+|/+$", "");
        URI uri = URI.create("http://0.0.0.0:" + cfg.getRestPort() + "/" + (path.isEmpty() ? "" : path + "/"));
        // Jersey's createHttpServer starts the server right away, so nothing else is needed to
        // begin serving.
        server = JdkHttpServerFactory.createHttpServer(uri, new ResourceConfig(RestFunctions.class));
        LOG.info("start() - REST server listening on " + uri);
    }

    public synchronized void stop() {
        if (server != null) {
            // Stops with no delay for running exchanges; clearing the field makes a second stop a
            // no-op.
            server.stop(0);
            server = null;
            LOG.info("stop() - REST server stopped");
        }
    }
}

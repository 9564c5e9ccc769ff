/*
 * Starts the whole service from a written configuration and calls its REST API over HTTP. The test
 * checks the echo route and that a configured FTP module is listed with its id and note.
 */
package de.bririvan.com_manager;

import static de.bririvan.com_manager.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class COMManagerServiceTest {

    @Test
    void startPublishesTheRestApiOnTheConfiguredPort() throws Exception {
        resetWorkDir();
        int port = freePort();
        mainConfig(port, "com.modules", "00007", "com.servers", "");
        props("config/modules/00007.properties", "moduleType", "FTP", "module.id", "7", "module.note", "carrier upload");

        COMManagerService service = startService();
        try {
            assertEquals("hello", get(port, "/echo/hello"));
            String modules = get(port, "/modules/");
            // The module file name 00007 is listed as the numeric moduleId 7, as the module.id key
            // sets it.
            assertTrue(modules.contains("\"moduleId\": 7,"), modules);
            assertTrue(modules.contains("carrier upload"), modules);
        } finally {
            service.stop();
        }
    }
}

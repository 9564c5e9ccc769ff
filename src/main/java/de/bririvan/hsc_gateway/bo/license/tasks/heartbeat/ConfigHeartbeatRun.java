package de.bririvan.hsc_gateway.bo.license.tasks.heartbeat;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.license.ExecutorSingleton;
import de.bririvan.hsc_gateway.bo.license.tasks.ExecutorAbstractRun;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * runnable to check webgui configuration change
 *
 */
public class ConfigHeartbeatRun extends ExecutorAbstractRun {

    //<editor-fold defaultstate="collapsed" desc="variables">
    private final Logger log = logManager.getConfigurationLogger();
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="constructors">
    public ConfigHeartbeatRun() {
        // true: the WebSync config is checked against cc before each heartbeat, and a failed check
        // skips the run.
        super(true);
    }
    // </editor-fold>

    @Override
    protected void executeRun(ConfigWebSync orgConfig) throws Exception {
        log.debug("executeRun(...)");
        // get configuration from webGUI
        Map<String, Object> responseMap = HSCRestClient.requestConfigurationHeartbeat(orgConfig);

        // any response from provided configuration URL?
        if (responseMap == null || responseMap.isEmpty()) {
            // A null or empty response keeps the local configuration unchanged.
            log.info("no configuration specified. Using local config.");
            return;
        }

        changeConfiguration(responseMap, orgConfig, log);

    }

    /**
     * helper method to change the configuration
     *
     * @param responseMap the response from the provider
     * @param orgConfig the actual configuration
     * @param log the logger
     */
    public static void changeConfiguration(Map<String, Object> responseMap, ConfigWebSync orgConfig, Logger log) {

        // from here: compare to actual configuration
        // validate response
        try {
            // Validation comes first. Any failure, including a failed test of changed URLs, leaves
            // the config untouched and sends one notification tagged CONFIG.
            validateConfigurationResponse(responseMap, orgConfig, log);
            log.debug("configuration validation successful.");
        } catch (Exception ex) {
            String errMsg = "validation of configuration heartbeat failed!";
            log.error("validation of configuration heartbeat failed! - configuration is not changed!", ex);
            HSCRestClient.notificationErrorMailHandler(orgConfig,
                    false,
                    errMsg,
                    new HashSet<>(List.of("CONFIG")));
            return;
        }                
        
        // copy actual config
        ConfigWebSync tmpConfig = orgConfig.createClone();
        
        // change detected
        boolean changed = false;
        // Changes are written to a clone, so orgConfig keeps the old values for the interval
        // comparison below.
        log.debug("checking for changes...");
        // check for differences within response to actual configuration
        for (Map.Entry<String, Object> entry : responseMap.entrySet()) {
            String key = entry.getKey();
            // String.valueOf never returns null; a null value becomes the text "null" and is
            // compared as such.
            String val = String.valueOf(entry.getValue());
            
            if (key == null || val == null || key.isBlank()) {
                log.debug("skipping invalid key '{}' / value '{}'", key, val);
                continue;
            }
            
            // do not write the client secret to the log
            boolean isSecret = "clientSecret".equals(key);
            
            // A key with no getter or setter, or an int value that does not parse, fails only that
            // key; the other keys are still applied.
            try {
                // get value from orgConfig configuration to detect if a change is made
                Method getterMethod = orgConfig.getGetterMethod(key);
                // Values are compared as strings, so 5 and "5" count as equal, and a null getter
                // result reads as "null".
                String orgObj = String.valueOf(getterMethod.invoke(orgConfig));

                // same?
                if (orgObj.equals(val)) {
                    log.debug("no change for key '{}' - value '{}'", key, isSecret ? "***" : val);
                    // no change
                    continue;
                } 
                
                log.info("changing value for key '{}': old value '{}' - new value '{}'", key,
                        isSecret ? "***" : orgObj, isSecret ? "***" : val);
                
                // get value from tmpConfig configuration to set object and ensure type
                Method setterMethod = ConfigWebSync.getSetterMethod(key);
                // Only int fields are converted. Every other setter receives the String, so a
                // field of another type fails for that key.
                if (getterMethod.getReturnType().equals(int.class)) {
                    setterMethod.invoke(tmpConfig, Integer.valueOf(val));
                } else {
                    setterMethod.invoke(tmpConfig, val);
                }

                // we have a change
                changed = true;
            } catch (Exception ex) {
                log.error("failed to change key '{}'!", key, ex);
            }
        }
        
        // any change?
        if (changed) {
            log.info("changes detected - applying new configuration...");
            
            // Intervals are pushed to the executor before saving. Changes applied before a failing
            // one stay in effect, and saving still proceeds after an INTERVAL notification.
            try {
                // change interval for all processes - if needed
                changeInterval(orgConfig, tmpConfig);
            } catch (Exception ex) {
                String errMsg = "failed to apply new interval configuration!";
                log.error("failed to apply new interval configuration! - configuration is not changed!", ex);
                HSCRestClient.notificationErrorMailHandler(orgConfig,
                        false,
                        errMsg,
                        new HashSet<>(List.of("INTERVAL")));
            }

            // apply tmpconfig to config
            try {
                // save new configuration
                COMConfigManager.saveWebSyncConfig(tmpConfig);
            } catch (IOException ex) {
                // Only IOException is caught here; any other exception from saving propagates to
                // the caller.
                String errMsg = "failed to save changed configuration!";
                log.error("failed to save changed configuration! - configuration is not changed!", ex);
                HSCRestClient.notificationErrorMailHandler(orgConfig,
                        false,
                        errMsg,
                        new HashSet<>(List.of("SAVE")));
            }

            log.info("...new configuration applied successfully.");
        } else {
            log.debug("latest configuration in use. no changes made.");
        }
    }

    /**
     * simple interval handling - checks configuration intervals for changes and
     * applies changed intervals to the executor
     *
     * @param orgConfig the actual configuration
     * @param tmpConfig the new configuration where intervals can be changed
     */
    private static void changeInterval(ConfigWebSync orgConfig, ConfigWebSync tmpConfig) throws Exception {
        // ConfigHeartbeatInterval
        if (tmpConfig.getConfigurationHBInterval() != orgConfig.getConfigurationHBInterval()) {
            // Each interval is compared on its own, so only changed ones reach the executor; the
            // first exception skips the remaining ones.
            ExecutorSingleton.getInstance().changeConfigHeartbeatInterval(tmpConfig.getConfigurationHBInterval());
        }
        // LicenseHeartbeatInterval
        if (tmpConfig.getLicenseHBInterval() != orgConfig.getLicenseHBInterval()) {
            ExecutorSingleton.getInstance().changeLicenseHeartbeatInterval(tmpConfig.getLicenseHBInterval());
        }
        // StatisticHeartbeatInterval
        if (tmpConfig.getStatisticInterval() != orgConfig.getStatisticInterval()) {
            ExecutorSingleton.getInstance().changeStatisticHeartbeatInterval(tmpConfig.getStatisticInterval());
        }
        // SysinfoHeartbeatInterval
        if (tmpConfig.getSysInfoInterval() != orgConfig.getSysInfoInterval()) {
            ExecutorSingleton.getInstance().changeSysInfoHeartbeatInterval(tmpConfig.getSysInfoInterval());
        }
        // MailHeartbeatProcessInterval
        if (tmpConfig.getMailJobInterval() != orgConfig.getMailJobInterval()) {
            ExecutorSingleton.getInstance().changeMailHeartbeatProcessInterval(tmpConfig.getMailJobInterval());
        }
        // MailProcessInterval
        if (tmpConfig.getMailJobProcessInterval() != orgConfig.getMailJobProcessInterval()) {
            ExecutorSingleton.getInstance().changeMailProcessInterval(tmpConfig.getMailJobProcessInterval());
        }
        // StatisticProcessInterval
        if (tmpConfig.getStatisticProcessInterval() != orgConfig.getStatisticProcessInterval()) {
            ExecutorSingleton.getInstance().changeStatisticProcessInterval(tmpConfig.getStatisticProcessInterval());
        }
        // SysinfoProcessInterval
        if (tmpConfig.getSysInfoProcessInterval() != orgConfig.getSysInfoProcessInterval()) {
            ExecutorSingleton.getInstance().changeSysInfoProcessInterval(tmpConfig.getSysInfoProcessInterval());
        }
        // ErrorHandlerProcessInterval
        if (tmpConfig.getErrorHandlerProcessInterval()!= orgConfig.getErrorHandlerProcessInterval()) {
            ExecutorSingleton.getInstance().changeErrorHandlerInterval(tmpConfig.getErrorHandlerProcessInterval());
        }
    }

    /**
     * helper method to validate response config - may be throwing Exception
     * if validation failed
     * 
     * @param responseMap the config response
     * @param config the actual configuration
     * @param log the logger
     * @throws Exception if something went wrong
     */
    private static void validateConfigurationResponse(Map<String, Object> responseMap, ConfigWebSync config, Logger log) throws Exception {
        log.debug("validateConfigurationResponse({})", responseMap.keySet());

        // copy of the actual configuration for testing new URLs
        ConfigWebSync tmpConfig = config.createClone();
        // min one url changed
        boolean checkURLs = false;

        // new token url
        String newTokenJWTUrl = responseMap.get("tokenJwtUrl") != null ? responseMap.get("tokenJwtUrl").toString() : null;
        // Only a key that is present and differs from the current config counts as changed; an
        // unchanged value is not tested again.
        if (newTokenJWTUrl != null && !config.getTokenJwtUrl().equals(newTokenJWTUrl)) {
            log.info("new URL for tokenJwtUrl '{}'!", newTokenJWTUrl);
            tmpConfig.setTokenJwtUrl(newTokenJWTUrl);
            checkURLs = true;
        }
        // new client id
        String newClientID = responseMap.get("clientID") != null ? responseMap.get("clientID").toString() : null;
        if (newClientID != null && !config.getClientID().equals(newClientID)) {
            log.info("new value for clientID '{}'!", newClientID);
            tmpConfig.setClientID(newClientID);
            checkURLs = true;
        }
        // new client secret
        String newClientSecret = responseMap.get("clientSecret") != null ? responseMap.get("clientSecret").toString() : null;
        // The secret itself is never logged, only the fact that it changed.
        if (newClientSecret != null && !config.getClientSecret().equals(newClientSecret)) {
            log.info("new value for clientSecret!");
            tmpConfig.setClientSecret(newClientSecret);
            checkURLs = true;
        }
        // new config hb url
        String newConfigHBUrl = responseMap.get("configurationHBUrl") != null ? responseMap.get("configurationHBUrl").toString() : null;
        if (newConfigHBUrl != null && !config.getConfigurationHBUrl().equals(newConfigHBUrl)) {
            log.info("new URL for configurationHBUrl '{}'!", newConfigHBUrl);
            tmpConfig.setConfigurationHBUrl(newConfigHBUrl);
            checkURLs = true;
        }
        // new config hb interval
        Object newConfigHBInterval = responseMap.get("configurationHBInterval") != null ? responseMap.get("configurationHBInterval") : null;
        // The interval is only validated here, not stored; the loop in changeConfiguration sets it
        // through its setter.
        if (newConfigHBInterval != null && responseMap.containsKey("configurationHBInterval")) {
            int interval = -1;
            
            // interval provided as a String
            if (newConfigHBInterval instanceof String s && !s.isBlank()) {
                // A non-numeric string throws NumberFormatException and fails the whole
                // validation. A blank string falls through to the else branch and is rejected.
                interval = Integer.parseInt(s);
            } else if(newConfigHBInterval instanceof Number n) {
                // interval provided as an integer
                interval = (Integer) newConfigHBInterval;
            } else {
                throw new Exception("configurationHBInterval is not a valid number");
            }
            
            // ensure values for process
            if (interval <= 0) {
                // Rejects zero and negative values, e.g. "0" or -5.
                throw new Exception("configurationHBInterval cannot be <= 0");
            }
            if (config.getConfigurationHBInterval() != interval) {
                log.info("new value for configurationHBInterval '{}'!", interval);
            }
        }

        // min one URL changed?
        if (checkURLs) {
            // A changed token URL, client ID, secret or heartbeat URL is tried with a real
            // heartbeat request on the clone before anything is applied.
            try {
                log.info("...testing new URLs...");
                HSCRestClient.requestConfigurationHeartbeat(tmpConfig);
                log.info("...test successful.");
            } catch (Exception ex) {
                // Wrapped so that changeConfiguration reports it as a CONFIG validation failure.
                throw new Exception("...an error occured while testing new URLs", ex);
            }
        }

    }
}

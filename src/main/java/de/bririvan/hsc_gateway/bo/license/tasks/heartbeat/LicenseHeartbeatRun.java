/*
 * Sends the license heartbeat on each run and counts failures where the target is not reachable.
 * Once that count reaches the configured number of tries, it registers a TARGET_NOT_REACHABLE
 * error with the shared error status manager. A successful heartbeat resets the count and clears
 * that error. Every failure is logged here and rethrown, so the base run logs it again with the
 * license logger.
 */
package de.bririvan.hsc_gateway.bo.license.tasks.heartbeat;

import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPContentException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestHTTPNotReachableException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestTokenContentException;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.exceptions.RequestTokenHTTPException;
import de.bririvan.hsc_gateway.bo.license.LicenseErrorStatusManager;
import de.bririvan.hsc_gateway.bo.license.tasks.ExecutorAbstractRun;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;

import org.apache.logging.log4j.Logger;

/**
 * runnable to process license heartbeat
 * 
 */
public class LicenseHeartbeatRun extends ExecutorAbstractRun {

    // <editor-fold defaultstate="collapsed" desc="variables">    
    private final Logger log = logManager.getLicenseLogger();
    
    /**
     * Counts not-reachable failures since the last success; it is kept in this instance and
     * carries over between runs of the same object.
     */
    private int failedRequest = 0;
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="constructors">    
    public LicenseHeartbeatRun() {
        // Passing true makes the base run check the config against CC first and skip the heartbeat
        // if that check throws.
        super(true);
    }
    // </editor-fold>
    
    @Override
    protected void executeRun(ConfigWebSync config) throws Exception {
        log.debug("executeRun(...)");
        
        try {
            // heartbeat to webgui
            HSCRestClient.requestLicenseHeartbeat(config);
            
            // on success delete "NOT_REACHABLE" errors
            failedRequest = 0;
            LicenseErrorStatusManager.getInstance().removeError(LicenseErrorStatusManager.ErrorLevel.TARGET_NOT_REACHABLE);
        } catch (RequestHTTPNotReachableException ex) {             
            log.error("license heartbeat failed!", ex);
            
            // add errorhandling for "NOT_REACHABLE" errors only if max tries before is reached
            failedRequest++;
            // Example with a setting of 3: failures one and two are only logged, the third adds
            // the error, and each later failure adds it again until a success resets the counter.
            if (failedRequest >= config.getTargetNotReachableTriesBeforeError()) {
                log.info("license heartbeat failed '{}' times.", failedRequest);
                // get error msg
                String errorMsg = getErrorMsgFromException(ex);
                
                log.info("adding errorhandling for {}", LicenseErrorStatusManager.ErrorLevel.TARGET_NOT_REACHABLE);
                // add error
                LicenseErrorStatusManager.getInstance().addError(LicenseErrorStatusManager.ErrorLevel.TARGET_NOT_REACHABLE, errorMsg);
            }
            
            // Rethrown after error handling so the caller still sees the failure.
            throw ex;
        } catch (Exception ex) {
            // Other failures leave the counter as it is, so they neither reset nor extend the
            // not-reachable count.
            log.error("license heartbeat failed!", ex);
            throw ex;
        }
    }

    /**
     * helper method to get the error msg
     * 
     * @param ex the exception
     * @return the error message
     */
    private static String getErrorMsgFromException(Exception ex) {
        // here could be a finer granulation of the error ;-)
        return switch (ex) {
            case RequestHTTPContentException ri -> {
                yield "error in the content of the HTTP request";
            }
            case RequestHTTPException ri -> {
                yield "error in the HTTP request";
            }
            case RequestTokenContentException ri -> {
                yield "error in the content of the token request";
            }
            case RequestTokenHTTPException ri -> {
                yield "error in the token HTTP request";
            }
            // A null exception, or any type not listed above, gets a generic message.
            case null, default -> {
                yield "unknown error occurred";
            }
        };
    }
}

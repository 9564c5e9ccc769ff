/*
 * Scheduled task that, in subscription mode only, asks the shared license error status manager to
 * check its errors.
 */
package de.bririvan.hsc_gateway.bo.license.tasks;

import de.bririvan.hsc_gateway.bo.license.LicenseErrorStatusManager;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;

/**
 * runnable to check license errors
 */
public class ErrorHandlerRun extends ExecutorAbstractRun {

    //<editor-fold defaultstate="collapsed" desc="constructors">
    public ErrorHandlerRun() {
        // Passing false makes the base run skip the WebSync config check against CC.
        super(false);
    }
    //</editor-fold>
    
    @Override
    protected void executeRun(ConfigWebSync config) throws Exception {
        logManager.getErrorHandlerLogger().debug("executeRun(...)");
        // check errors
        LicenseErrorStatusManager.getInstance().checkErrors();
    }
    
}

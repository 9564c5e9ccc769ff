/*
 * Holds one LicenseStatus for the process, created with the handler on the first getInstance call;
 * getLicense returns that same object each time, so every caller shares it.
 */
package de.bririvan.hsc_gateway.bo.license;

import de.bririvan.hsc_gateway.vo.license.LicenseStatus;

public class LicenseStatusHandler {

    private final LicenseStatus license;

    private LicenseStatusHandler() {
        // Initialisiere Lizenz
        this.license = new LicenseStatus();
    }

    private static class LicenseStatusHolder {
        private static final LicenseStatusHandler INSTANCE = new LicenseStatusHandler();
    }

    public static LicenseStatusHandler getInstance() {
        return LicenseStatusHandler.LicenseStatusHolder.INSTANCE;
    }

    public LicenseStatus getLicense() {
        return this.license;
    }
}

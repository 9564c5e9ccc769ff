/*
 * Keeps at most one active license error per error level and sends the matching mails: checkErrors
 * mails a report of the current state, addError records a new level, and removeError clears one.
 * All three run under one fair lock, and the private helpers that read the error map are only
 * called while that lock is held. An error mail joins the configured text for each level with the
 * license status display, tries the Mailer, then passes the send result and the sorted level names
 * to the REST client. After each add or remove, the error handler interval is recalculated from
 * the levels still active.
 */
package de.bririvan.hsc_gateway.bo.license;

import de.bririvan.com_manager.bo.COMConfigManager;
import de.bririvan.com_manager.util.errorhandler.Mailer;
import de.bririvan.hsc_gateway.bo.hscgateway_rest.HSCRestClient;
import de.bririvan.hsc_gateway.util.HSCLogManager;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;
import de.bririvan.hsc_gateway.vo.license.LicenseStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class LicenseErrorStatusManager {

    /**
     * Each level is a key of activeErrorMap, and both switches below map every constant to its own
     * config message and interval.
     */
    public enum ErrorLevel {
        TARGET_NOT_REACHABLE,
        LICENSE_PENDING,
        LICENSE_INVALID,
        LICENSE_ERROR,
        LICENSE_EXPIRATION
    }

    /**
     * Divider placed between error blocks and before the license info in every mail body.
     */
    private static final String SEPARATOR = "\r\n\r\n ====================== \r\n\r\n";

    private final HSCLogManager logManager = new HSCLogManager(this.getClass());
    /**
     * HashMap iteration order is not enum order, so error blocks in mail text may appear in any
     * order; sendMailError sorts the names separately for REST.
     */
    private final Map<LicenseErrorStatusManager.ErrorLevel, String> activeErrorMap = new HashMap<>();
    /**
     * Fair lock, so threads waiting in checkErrors, addError or removeError enter in arrival
     * order.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    private LicenseErrorStatusManager() {
    }

    public static LicenseErrorStatusManager getInstance() {
        return LicenseErrorStatusManagerHolder.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE once, thread-safely, when getInstance first loads this holder.
     */
    private static class LicenseErrorStatusManagerHolder {
        private static final LicenseErrorStatusManager INSTANCE = new LicenseErrorStatusManager();
    }

    /**
     * Sends only the info mail when nothing is active; otherwise sends a full error mail and REST
     * notification. The error map and interval are left as they are.
     */
    public void checkErrors() throws Exception {
        try {
            lock.lock();
            logManager.getErrorHandlerLogger().debug("checkErrors()...");
            ConfigWebSync cfg = COMConfigManager.getWebSyncConfig();

            if (activeErrorMap.isEmpty()) {
                logManager.getErrorHandlerLogger().debug("no active error found.");
                sendMailInfo();
            }
            else {
                logManager.getErrorHandlerLogger().info("{} active error(s) found.", activeErrorMap.size());
                sendMailError(cfg);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the first message for a level is kept; a second add for the same level is ignored until
     * removeError clears it, even if the text differs.
     */
    public void addError(LicenseErrorStatusManager.ErrorLevel el, String errorMsg) throws Exception {
        logManager.getErrorHandlerLogger().debug("addError({}, {})", el.toString(), errorMsg);

        try {
            lock.lock();
            if (activeErrorMap.containsKey(el)) {
                logManager.getErrorHandlerLogger().debug("...error level already active. skipping.");
                return;
            }

            activeErrorMap.put(el, errorMsg);
            ConfigWebSync cfg = COMConfigManager.getWebSyncConfig();

            // The error mail goes out at once only while the error handler runs; the interval is
            // recalculated either way.
            if (ExecutorSingleton.getInstance().isErrorHandlerRunning()) {
                sendMailError(cfg);
            }

            changeInterval(cfg);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends a resolved mail that still lists any remaining errors. Once the map is empty,
     * changeInterval falls back to the configured minimum.
     */
    public void removeError(LicenseErrorStatusManager.ErrorLevel el) throws Exception {
        try {
            lock.lock();
            logManager.getErrorHandlerLogger().debug("removeError({})...", el.toString());
            if (!activeErrorMap.containsKey(el)) {
                logManager.getErrorHandlerLogger().debug("...error level not active. nothing to remove.");
                return;
            }

            activeErrorMap.remove(el);
            ConfigWebSync cfg = COMConfigManager.getWebSyncConfig();

            sendMailSuccess(el, cfg);
            changeInterval(cfg);
        } finally {
            lock.unlock();
        }
    }

    private void sendMailInfo() {
        logManager.getErrorHandlerLogger().debug("sendMailInfo()");
        String infoText = createMailTextInfo();
        logManager.getErrorHandlerLogger().info("sending info mail...");
        Mailer.getInstance().sendLicenseMail(infoText, "HVS32 LICENSE INFORMATION", null, false);
        logManager.getErrorHandlerLogger().info("...info mail sent.");
    }

    /**
     * Also used by checkErrors. errorMsgBuilder is filled by the Mailer and then handed on to the
     * REST client.
     */
    private void sendMailError(ConfigWebSync cfg) throws Exception {
        logManager.getErrorHandlerLogger().debug("sendMailError()");
        StringBuilder errorText = new StringBuilder();
        errorText.append(createMailTextError(cfg));
        errorText.append(SEPARATOR);
        errorText.append(createMailTextInfo());

        // Wird vom Mailer befüllt und danach an den REST-Client weitergegeben
        StringBuilder errorMsgBuilder = new StringBuilder();

        // Stays false when mail sending is disabled, so REST then gets the same false result as
        // for a failed send.
        boolean status = false;
        // Versuche Verschicken über den Mailer
        if (Mailer.getInstance().isSendMail()) {
            logManager.getErrorHandlerLogger().info("sending error mail...");
            status = Mailer.getInstance().sendLicenseMail(errorText.toString(), "HVS32 LICENSE ERROR!", errorMsgBuilder, true);
            if (!status) {
                logManager.getErrorHandlerLogger().warn("...failed to sent error mail. changeing error handler interval to try again.");
                // In addError, changeInterval(cfg) runs after this method and replaces the 10 with
                // the recalculated interval.
                changeInterval(10);
            }
            else {
                logManager.getErrorHandlerLogger().info("...error mail sent");
            }
        }

        // TreeSet gives sorted, unique names, for example {LICENSE_PENDING, TARGET_NOT_REACHABLE},
        // whatever the HashMap order.
        Set<String> errors = new TreeSet<>();
        for (Map.Entry<LicenseErrorStatusManager.ErrorLevel, String> entry : activeErrorMap.entrySet()) {
            LicenseErrorStatusManager.ErrorLevel key = entry.getKey();
            errors.add(key.toString());
        }

        // check4CC runs before the notification. Any exception from either is dropped, so callers
        // still go on to change the interval.
        try {
            HSCRestClient.check4CC(cfg);
            HSCRestClient.notificationErrorMailHandler(cfg, status, errorMsgBuilder.toString(), errors);
        } catch (Exception e) {
            //Wenn man bis hier kommt, kann eigentlich nur die Nachricht nicht an den CC übergeben werden (REST)!
        }
    }

    private void sendMailSuccess(LicenseErrorStatusManager.ErrorLevel el, ConfigWebSync cfg) {
        logManager.getErrorHandlerLogger().debug("sendMailSuccess({})", el);
        StringBuilder sb = new StringBuilder();
        String errorText = createMailTextError(cfg);

        sb.append(createMailTextSuccess(el));
        sb.append(SEPARATOR);
        // errorText is empty once no errors remain, so the heading is skipped and two separators
        // follow each other.
        if (!errorText.isBlank()) {
            sb.append("The following issues are still active:\r\n");
            sb.append(errorText);
        }
        sb.append(SEPARATOR);
        sb.append(createMailTextInfo());

        Mailer.getInstance().sendLicenseMail(sb.toString(), "HVS32 LICENSE ERROR RESOLVED", null, false);
    }

    /**
     * Builds one block per active level: the level name, its configured text, the cause, then the
     * separator. For example, LICENSE_PENDING with cause "timeout" gives "LICENSE_PENDING:\r\n" +
     * pending message + ", cause: timeout". LICENSE_INVALID uses the inactive message.
     */
    private String createMailTextError(ConfigWebSync cfg) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<LicenseErrorStatusManager.ErrorLevel, String> entry : activeErrorMap.entrySet()) {
            LicenseErrorStatusManager.ErrorLevel errorLevel = entry.getKey();
            String errorMsg = entry.getValue();

            sb.append(errorLevel.toString()).append(":\r\n");

            switch (errorLevel) {
                case TARGET_NOT_REACHABLE -> sb.append(cfg.getTargetNotReachableMsg());
                case LICENSE_PENDING -> sb.append(cfg.getLicensePendingMsg());
                case LICENSE_INVALID -> sb.append(cfg.getLicenseInactiveMsg());
                case LICENSE_ERROR -> sb.append(cfg.getLicenseErrorMsg());
                case LICENSE_EXPIRATION -> sb.append(cfg.getLicenseExpirationMsg());
            }

            sb.append(", cause: ");
            sb.append(errorMsg);
            sb.append(SEPARATOR);
        }

        return sb.toString();
    }

    /**
     * Uses the one shared LicenseStatus, so every mail shows its state at send time.
     */
    private String createMailTextInfo() {
        LicenseStatus ls = LicenseStatusHandler.getInstance().getLicense();
        return ls.toDisplayString();
    }

    private String createMailTextSuccess(LicenseErrorStatusManager.ErrorLevel el) {
        return el.toString() + ":\r\nThe error has been resolved!";
    }

    /**
     * Starts from the configured minimum and lowers it to the smallest positive interval among
     * active levels; zero or negative values are skipped. For example, with minimum 60,
     * TARGET_NOT_REACHABLE 30 and LICENSE_ERROR 0, the result is 30; with no active levels it
     * stays 60.
     */
    private void changeInterval(ConfigWebSync cfg) throws Exception {
        int minInterval = cfg.getErrorMinimumInterval();

        for (Map.Entry<LicenseErrorStatusManager.ErrorLevel, String> entry : activeErrorMap.entrySet()) {
            int currentInterval;
            LicenseErrorStatusManager.ErrorLevel errorLevel = entry.getKey();
            currentInterval = switch (errorLevel) {
                case TARGET_NOT_REACHABLE -> cfg.getTargetNotReachableInterval();
                case LICENSE_PENDING -> cfg.getLicensePendingInterval();
                case LICENSE_INVALID -> cfg.getLicenseInactiveInterval();
                case LICENSE_ERROR -> cfg.getLicenseErrorInterval();
                case LICENSE_EXPIRATION -> cfg.getLicenseExpirationInterval();
            };

            if (currentInterval < minInterval && currentInterval > 0) {
                minInterval = currentInterval;
            }
        }

        changeInterval(minInterval);
    }

    private void changeInterval(int interval) throws Exception {
        logManager.getErrorHandlerLogger().debug("changeInterval({})", interval);
        ExecutorSingleton.getInstance().changeErrorHandlerInterval(interval, true);
    }
}

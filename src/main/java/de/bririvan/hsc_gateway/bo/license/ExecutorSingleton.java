/*
 * Runs nine recurring background tasks on one shared five-thread scheduled pool, with one
 * process-wide instance that records the current future of each task kind. startExecutors
 * schedules eight kinds from config intervals, and stopExecutors cancels every kind that has a
 * recorded future. The interval setters reschedule a single kind: a kind with a future is
 * cancelled and scheduled again, while one without a future is started directly or rejected,
 * depending on the flag. ERROR_HANDLER is left out of startExecutors, so it is scheduled only
 * through changeErrorHandlerInterval. Every interval and delay is counted in seconds.
 */
package de.bririvan.hsc_gateway.bo.license;

import de.bririvan.hsc_gateway.bo.license.tasks.ErrorHandlerRun;
import de.bririvan.hsc_gateway.bo.license.tasks.ExecutorAbstractRun;
import de.bririvan.hsc_gateway.bo.license.tasks.MailProcessRun;
import de.bririvan.hsc_gateway.bo.license.tasks.StatisticProcessRun;
import de.bririvan.hsc_gateway.bo.license.tasks.SysinfoProcessRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.ConfigHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.LicenseHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.MailHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.StatisticHeartbeatRun;
import de.bririvan.hsc_gateway.bo.license.tasks.heartbeat.SysInfoHeartbeatRun;
import de.bririvan.hsc_gateway.util.HSCLogManager;
import de.bririvan.hsc_gateway.vo.ConfigWebSync;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;

public class ExecutorSingleton {

  //<editor-fold defaultstate="collapsed" desc="Variables">
  private static final int EXECUTOR_CORE_POOL_SIZE = 5;
  /**
   * Shared by all tasks, so no more than five runs execute at the same time. The cast is needed to
   * reach setRemoveOnCancelPolicy.
   */
  private static final ScheduledThreadPoolExecutor EXECUTOR = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(EXECUTOR_CORE_POOL_SIZE);
  /**
   * Every interval and delay passed to schedule is read in this unit.
   */
  private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
  private static final String TIME_UNIT_LOG_STRING = TIME_UNIT.toString().toLowerCase();

  private final HSCLogManager logManager = new HSCLogManager(getClass());
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="ExecutorSingletonHolder">
  private static class ExecutorSingletonHolder {

    /**
     * The holder class loads on the first getInstance call, and class initialisation creates
     * exactly one instance.
     */
    private static final ExecutorSingleton INSTANCE = new ExecutorSingleton();
  }

  public static ExecutorSingleton getInstance() {
    return ExecutorSingletonHolder.INSTANCE;
  }

  private ExecutorSingleton() {
    // Cancelled futures leave the work queue at once, so repeated restarts do not pile up dead
    // entries.
    EXECUTOR.setRemoveOnCancelPolicy(true);
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="TaskType">
  private enum ScheduleMode {
    /**
     * Each start is measured from the previous start, so a run that takes longer than the interval
     * delays the next one instead of overlapping it.
     */
    FIXED_RATE,
    /**
     * Each wait starts when the previous run ends; a 30 s interval after a 10 s run gives a 40 s
     * cycle.
     */
    FIXED_DELAY
  }

  /**
   * Bundles per task its log names, schedule mode, runnable and logger selector.
   */
  private enum TaskType {
    CONFIG_HEARTBEAT("configHeartbeatTask", "configHeartbeatFuture", ScheduleMode.FIXED_RATE, new ConfigHeartbeatRun(), HSCLogManager::getConfigurationLogger),
    LICENSE_HEARTBEAT("licenseHeartbeatTask", "licenseHeartbeatFuture", ScheduleMode.FIXED_RATE, new LicenseHeartbeatRun(), HSCLogManager::getLicenseLogger),
    STATISTIC_HEARTBEAT("statisticHeartbeatTask", "statisticHeartbeatFuture", ScheduleMode.FIXED_RATE, new StatisticHeartbeatRun(), HSCLogManager::getStatisticLogger),
    SYSINFO_HEARTBEAT("sysInfoHeartbeatTask", "sysInfoHeartbeatFuture", ScheduleMode.FIXED_RATE, new SysInfoHeartbeatRun(), HSCLogManager::getSysInfoLogger),
    /**
     * Unlike the other heartbeats, this one waits a fixed delay after each run instead of keeping
     * a fixed rate.
     */
    MAIL_HEARTBEAT("mailHeartbeatTask", "mailHeartbeatProcessFuture", ScheduleMode.FIXED_DELAY, new MailHeartbeatRun(), HSCLogManager::getMailLogger),
    STATISTIC_PROCESS("statisticProcessTask", "statisticProcessFuture", ScheduleMode.FIXED_DELAY, new StatisticProcessRun(), HSCLogManager::getStatisticLogger),
    SYSINFO_PROCESS("sysInfoProcessTask", "sysInfoProcessFuture", ScheduleMode.FIXED_DELAY, new SysinfoProcessRun(), HSCLogManager::getSysInfoLogger),
    MAIL_PROCESS("mailProcessTask", "mailProcessFuture", ScheduleMode.FIXED_DELAY, new MailProcessRun(), HSCLogManager::getMailLogger),
    ERROR_HANDLER("errorHandlerTask", "errorHandlerFuture", ScheduleMode.FIXED_RATE, new ErrorHandlerRun(), HSCLogManager::getErrorHandlerLogger);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Variables">
    final String taskName;
    final String futureName;
    final ScheduleMode scheduleMode;
    /**
     * Created once, when the enum loads, so every restart reuses the same object and any state it
     * holds.
     */
    final ExecutorAbstractRun runnable;
    /**
     * Chooses which logger of the shared HSCLogManager the task's start and stop messages go to.
     */
    final Function<HSCLogManager, Logger> loggerFn;

    private TaskType(String taskName, String futureName, ScheduleMode scheduleMode, ExecutorAbstractRun runnable, Function<HSCLogManager, Logger> loggerFn) {
      this.taskName = taskName;
      this.futureName = futureName;
      this.scheduleMode = scheduleMode;
      this.runnable = runnable;
      this.loggerFn = loggerFn;
    }
    //</editor-fold>
  }

  /**
   * An entry exists while a task is scheduled and is removed only by stopTask. A future that has
   * completed keeps its entry, so startTask still refuses that kind until stopTask runs.
   */
  private final Map<TaskType, ScheduledFuture<?>> futures = new EnumMap<>(TaskType.class);
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Public Start/ Stop">
  public void startExecutors(ConfigWebSync cfg) {
    logManager.getServiceMainLogger().info("startExecutors()");

    // Initial delay 0 makes the first run start immediately; an interval of 0 or less leaves the
    // task unscheduled.
    startTask(TaskType.CONFIG_HEARTBEAT, cfg.getConfigurationHBInterval(), 0L);
    startTask(TaskType.LICENSE_HEARTBEAT, cfg.getLicenseHBInterval(), 0L);
    startTask(TaskType.STATISTIC_HEARTBEAT, cfg.getStatisticInterval(), 0L);
    startTask(TaskType.SYSINFO_HEARTBEAT, cfg.getSysInfoInterval(), 0L);

    startTask(TaskType.MAIL_HEARTBEAT, cfg.getMailJobInterval(), 0L);

    startTask(TaskType.STATISTIC_PROCESS, cfg.getStatisticProcessInterval(), 0L);
    startTask(TaskType.SYSINFO_PROCESS, cfg.getSysInfoProcessInterval(), 0L);
    startTask(TaskType.MAIL_PROCESS, cfg.getMailJobProcessInterval(), 0L);
  }

  public void stopExecutors() {
    logManager.getServiceMainLogger().info("stopExecutors()");

    // Kinds that were never started have no entry and are skipped silently.
    stopTask(TaskType.CONFIG_HEARTBEAT);
    stopTask(TaskType.LICENSE_HEARTBEAT);
    stopTask(TaskType.STATISTIC_HEARTBEAT);
    stopTask(TaskType.SYSINFO_HEARTBEAT);
    stopTask(TaskType.MAIL_HEARTBEAT);
    stopTask(TaskType.STATISTIC_PROCESS);
    stopTask(TaskType.SYSINFO_PROCESS);
    stopTask(TaskType.MAIL_PROCESS);
    stopTask(TaskType.ERROR_HANDLER);
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Public Setter">
  public void changeConfigHeartbeatInterval(long interval) throws Exception {
    // With startIfNotRunning true, a task that is not scheduled is started at once with delay 0
    // instead of raising an error.
    changeTaskInterval(TaskType.CONFIG_HEARTBEAT, interval, true);
  }

  public void changeLicenseHeartbeatInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.LICENSE_HEARTBEAT, interval, true);
  }

  public void changeStatisticHeartbeatInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.STATISTIC_HEARTBEAT, interval, true);
  }

  public void changeSysInfoHeartbeatInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.SYSINFO_HEARTBEAT, interval, true);
  }

  public void changeStatisticProcessInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.STATISTIC_PROCESS, interval, true);
  }

  public void changeSysInfoProcessInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.SYSINFO_PROCESS, interval, true);
  }

  public void changeMailHeartbeatProcessInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.MAIL_HEARTBEAT, interval, true);
  }

  public void changeMailProcessInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.MAIL_PROCESS, interval, true);
  }

  public void changeErrorHandlerInterval(long interval) throws Exception {
    changeTaskInterval(TaskType.ERROR_HANDLER, interval, true);
  }

  /**
   * Passing false makes the call throw when the error handler is not scheduled.
   */
  public void changeErrorHandlerInterval(long interval, boolean startIfNotRunning) throws Exception {
    changeTaskInterval(TaskType.ERROR_HANDLER, interval, startIfNotRunning);
  }

  public boolean isErrorHandlerRunning() {
    return isTaskRunning(TaskType.ERROR_HANDLER);
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Private start/ stop">
  private void startTask(TaskType type, long interval, long delay) {
    Logger logger = type.loggerFn.apply(logManager);
    logger.debug("start{}({},{})", type.taskName, interval, delay);
    try {
      // A second start is rejected; the exception is caught below and only logged, so the caller
      // is not told.
      if (futures.get(type) != null) {
        logger.debug("{} ist already running.", type.taskName);
        throw new Exception(type.futureName + " is already running!");
      }

      // A period of 0 or less would make the JDK scheduler throw, so such values skip scheduling
      // and store no entry.
      if (interval > 0L) {
        logger.info("{} starting with interval '{} {}'...", type.taskName, interval, TIME_UNIT_LOG_STRING);
        ScheduledFuture<?> future = schedule(type, delay, interval);
        futures.put(type, future);
        logger.info("...{} started.", type.taskName);
      } else {
        logger.info("{} not started because interval <= 0", type.taskName);
      }

    } catch (Exception e) {
      // Every failure stops here, so startTask never throws to its caller.
      logger.error("startTask: failed to start {}", type.taskName, e);
    }
  }

  private void stopTask(TaskType type) {
    Logger logger = type.loggerFn.apply(logManager);
    logger.debug("stop{}()", type.taskName);
    try {
      ScheduledFuture<?> future = futures.get(type);
      if (future == null) {
        logger.trace("{} not defined.", type.taskName);
        return;
      }

      logger.info("stopping {}...", type.taskName);
      // false lets a run already in progress finish; only later runs are dropped.
      future.cancel(false);

      // Removing the entry is what allows startTask to schedule this kind again.
      futures.remove(type);

      logger.info("...{} stopped.", type.taskName);

    } catch (Exception e) {
      logger.error("stopTask: failed to stop {}", type.taskName, e);
    }
  }

  private void changeTaskInterval(TaskType type, long interval, boolean startIfNotRunning) throws Exception {
    Logger logger = type.loggerFn.apply(logManager);
    logger.debug("change{}Interval({})", type.taskName, interval);
    ScheduledFuture<?> future = futures.get(type);
    if (future == null) {
      if (startIfNotRunning) {
        // If interval is 0 or less, nothing is scheduled and no exception is raised.
        startTask(type, interval, 0);
        return;
      }
      logger.debug("{} not running.", type.taskName);
      throw new Exception(type.futureName + " not running!");
    }
    // restart with the new interval; the first run waits one full interval
    stopTask(type);
    // Example: a change to 60 cancels the old schedule, and the next run comes 60 s after the
    // call. A change to 0 stops the task and leaves it off.
    startTask(type, interval, interval);
  }

  private boolean isTaskRunning(TaskType type) {

    ScheduledFuture<?> future = futures.get(type);
    // isDone is also true after cancel or after a run threw, so an entry alone does not mean the
    // task is running.
    return future != null && !future.isDone();

  }

  //</editor-fold>
  private ScheduledFuture<?> schedule(TaskType type, long delay, long interval) {
    // Covers both modes, so every TaskType maps to exactly one scheduling call.
    return switch (type.scheduleMode) {
      case FIXED_RATE -> EXECUTOR.scheduleAtFixedRate(type.runnable, delay, interval, TIME_UNIT);
      case FIXED_DELAY -> EXECUTOR.scheduleWithFixedDelay(type.runnable, delay, interval, TIME_UNIT);
    };
  }

}

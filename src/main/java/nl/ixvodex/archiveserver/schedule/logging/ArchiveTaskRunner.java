/*
 * Runs one archive task on its own background thread and records each run's start, failure,
 * interruption or end through a per-task run logger. start refuses to launch while the task's own
 * thread is alive or while the callback reports another task of the same group running. It also
 * stamps the last run time that the schedule reads. dispose clears the alive flag and stops the
 * current thread, so a thread started after that exits without running.
 */
package nl.ixvodex.archiveserver.schedule.logging;

import java.util.function.Predicate;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.schedule.tasks.ArchiveTask;
import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ThreadUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchiveTaskRunner implements Disposable {

    private static final Logger log = LogManager.getLogger();

    private boolean alive;
    private Thread thread = null;

    private final ArchiveTask archiveTask;
    /**
     * Given a task group id, this answers whether a task in that group is running now.
     */
    private final Predicate<String> callback;
    private final ArchiveTaskRunLogger logger;
    private long lastRunTime = Long.MIN_VALUE;

    public ArchiveTaskRunner(ArchiveTask archiveTask, Predicate<String> isTaskInGroupRunningFunction) {
        this.archiveTask = archiveTask;
        this.callback = isTaskInGroupRunningFunction;
        this.logger = new ArchiveTaskRunLogger(archiveTask.getId());
        alive = true;
    }

    public ArchiveTask getArchiveTask() {
        return archiveTask;
    }

    public void start() {
        if (taskInGroupIsRunning()) {
            return;
        }
        if (isRunning()) {
            return;
        }

        // The time is stamped before the thread starts, so intervals are measured between run
        // starts and a task still running already counts as run.
        lastRunTime = System.currentTimeMillis();
        createThread();
        thread.start();
    }

    public String getDisplayLastRunTime() {
        if (lastRunTime == Long.MIN_VALUE) {
            return "--";
        }
        return ArchiveUtil.getDisplayTime(lastRunTime);
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    private boolean taskInGroupIsRunning() {
        return callback.test(archiveTask.getTaskGroupId());
    }

    public void stop() {
        // No thread exists until the first start, so there is nothing to stop.
        if (thread == null) {
            return;
        }
        ThreadUtils.stop(thread);
    }

    /**
     * Returns true while this task or another task in its group is running.
     */
    public boolean isEnableStartButton() {
        return isRunning() || taskInGroupIsRunning();
    }

    public boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    public String getCurrentStatus() {
        return archiveTask.getCurrentStatus();
    }

    public String getId() {
        return this.archiveTask.getId();
    }

    @Override
    public void dispose() {
        alive = false;
        stop();
    }

    private void createThread() {
        // A new Thread is built for each run, since a Java thread cannot be started twice.
        this.thread = new Thread() {
            @Override
            public void run() {
                if (!alive) {
                    return;
                }
                try {
                    logger.logStartRunMessage();
                    // Each outcome of runTask (false, an Interruption, another exception, or
                    // success) logs its matching message and passes a reason to endTask.
                    final boolean result = archiveTask.runTask();
                    if (!result) {
                        logger.logFailedMessage();
                        archiveTask.endTask("task finished with errors");
                        return;
                    }
                } catch (Interruption interruption) {
                    logger.logInterruptRunMessage();
                    archiveTask.endTask("interrupted by user");
                    return;
                } catch (Exception e) {
                    log.error("Task:" + archiveTask.getId() + " failed with error:", e);
                    logger.logFailedMessage();
                    archiveTask.endTask("failed with error:" + e.getMessage());
                    return;
                }
                logger.logEndRunMessage();
                archiveTask.endTask("task finished");
            }
        };
    }

}

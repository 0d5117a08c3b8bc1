/*
 * Holds its own copy of the given schedules and polls them from one background thread about every
 * three seconds. On each pass it starts the runner of every active schedule whose
 * shouldTaskBeStarted accepts the pass time. The constructor only creates the thread, so
 * startTasks has to be called once to begin polling. dispose clears the alive flag, stops the
 * thread, disposes each schedule and drops the list, so no other method should be used after it.
 * An error from one schedule is logged and the pass moves on, except ThreadDeath and Interruption,
 * which are rethrown and end the thread.
 */
package nl.ixvodex.archiveserver.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.ixvodex.archiveserver.schedule.logging.ArchiveTaskRunner;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the scheduled archive tasks from a background thread.
 */
public class ArchiveTasksScheduler {

    private static final Logger log = LogManager.getLogger();

    private ArrayList<ArchiveTaskSchedule> archiveTaskSchedules;

    private Thread thread;
    private boolean alive;
    /**
     * Long.MIN_VALUE until the first polling pass, then the wall-clock millis at which the latest
     * pass began.
     */
    private long lastRunTime = Long.MIN_VALUE;

    public List<ArchiveTaskSchedule> getArchiveTaskSchedules() {
        // Callers can read the schedules through this view but cannot add or remove any.
        return Collections.unmodifiableList(archiveTaskSchedules);
    }

    public ArchiveTasksScheduler(ArrayList<ArchiveTaskSchedule> list) {
        // Copying keeps later changes to the caller's list away from the schedules being polled.
        this.archiveTaskSchedules = new ArrayList<>(list);
        alive = true;
        // The thread exists from here on but does not run until startTasks.
        createThread();
    }

    /** Returns true when there is a running task for the provided group id */
    public boolean isRunning(String groupId) {
        // Stops at the first schedule that is in the given group and whose runner is running;
        // schedules in that group with an idle runner are passed over.
        for (int i = 0; i < archiveTaskSchedules.size(); i++) {
            final ArchiveTaskSchedule archiveTaskSchedule = archiveTaskSchedules.get(i);

            final ArchiveTaskRunner archiveTaskRunner = archiveTaskSchedule.getArchiveTaskRunner();
            final String groupIdOfTask = archiveTaskRunner.getArchiveTask().getTaskGroupId();
            if (TextUtils.equals(groupId, groupIdOfTask)) {
                if (archiveTaskRunner.isRunning()) {
                    return true;
                }
            }

        }
        return false;
    }

    public int getActiveTasksCount() {
        int count = 0;
        for (ArchiveTaskSchedule archiveTaskSchedule : archiveTaskSchedules) {
            // Counts schedules marked active, whether or not their runner is running at the
            // moment.
            if (archiveTaskSchedule.isActive()) {
                count++;
            }
        }
        return count;
    }

    public void startTasks() {
        thread.start();
    }

    public void dispose() {
        // The flag is cleared first so the loop will not begin another pass once the thread
        // resumes.
        alive = false;
        ThreadUtils.stop(thread);

        for (ArchiveTaskSchedule archiveTaskSchedule : archiveTaskSchedules) {
            archiveTaskSchedule.dispose();
        }
        archiveTaskSchedules = null;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    private void createThread() {
        thread = new Thread(() -> {
            while (alive) {
                try {
                    ThreadUtils.sleep(3_000L);
                } catch (Interruption interruption) {
                    // Sets the interrupt status on this thread again and continues with the
                    // current pass.
                    ThreadUtils.interrupt(Thread.currentThread());
                }
                // run archive task
                final long now = System.currentTimeMillis();
                lastRunTime = now;
                for (int i = 0; i < archiveTaskSchedules.size(); i++) {
                    try {
                        final ArchiveTaskSchedule archiveTaskSchedule = archiveTaskSchedules.get(i);
                        if (archiveTaskSchedule.isActive()) {
                            final boolean runTask = archiveTaskSchedule.shouldTaskBeStarted(now);
                            if (runTask) {
                                archiveTaskSchedule.getArchiveTaskRunner().start();
                            }
                        }
                    } catch (ThreadDeath | Interruption tde) {
                        // Rethrown so that these leave the loop and end the thread.
                        throw tde;
                    } catch (Throwable tr) {
                        // Only this schedule is skipped; the remaining schedules in the pass are
                        // still checked.
                        log.error("Error in scheduler", tr);
                    }
                }
            }
        });
    }

}

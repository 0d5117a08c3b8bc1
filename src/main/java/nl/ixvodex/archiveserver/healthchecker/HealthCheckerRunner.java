/*
 * Runs health checks on one background thread that checks every second for a requested analysis or
 * repair. startAnalysis and startRepair store the task and raise a flag, but only when nothing is
 * pending or running. The worker clears that flag and calls analyze or repair. Analysis walks the
 * data folder and passes each metaData.xml with a known schema to the task. Repair reads the
 * results file, backs up the files the task names into a timestamped folder, and then calls the
 * task's repair on each listed file. init must run once before any request, and dispose stops the
 * worker.
 */
package nl.ixvodex.archiveserver.healthchecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.catalogue.server.EmbeddedClient;
import nl.ixvodex.archiveserver.healthchecker.tasks.HealthCheck;
import nl.ixvodex.archiveserver.healthchecker.tasks.ObservedMetaDataSourceIdHealthCheck;
import nl.ixvodex.archiveserver.healthchecker.tasks.OrphanNetcdfFilesHealthCheck;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will run the health checks that have been configured
 */
public class HealthCheckerRunner {
  private static final Logger log = LogManager.getLogger();
  /**
   * Loop condition of the worker; set true in init before the thread starts and false in dispose.
   */
  private volatile boolean alive = false;
  private final AtomicBoolean runAnalysis = new AtomicBoolean();
  private final AtomicBoolean runRepair = new AtomicBoolean();
  /**
   * Shared by the worker and metaDataFileVisitor, which calls setMetaDataFile on this field rather
   * than on analyze's parameter.
   */
  private HealthCheck healthCheckerTask = null;
  /**
   * Volatile so isRunning, called from UI requests, sees the worker's updates.
   */
  private volatile boolean running = false;
  private final ArrayList<HealthCheckComponent> checks;
  private File dataFolder = null;
  private File resultsFolder = null;
  /**
   * Minute-precision GMT timestamp for backup folder names, so two repairs of one task in the same
   * minute share a folder.
   */
  private final FastDateFormat simpleDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", TimeZoneUtils.GMT, Locale.US, null);

  public HealthCheckerRunner() {
    this.checks = new ArrayList<>();
  }

  public List<HealthCheckComponent> getChecks() {
    return Collections.unmodifiableList(checks);
  }

  private void loadChecks(EmbeddedClient embeddedClient) {
    HealthCheckComponent sourceIdUpdater = new HealthCheckComponent(new ObservedMetaDataSourceIdHealthCheck(embeddedClient, resultsFolder), resultsFolder);
    checks.add(sourceIdUpdater);
    HealthCheckComponent orphanNetcdfFiles = new HealthCheckComponent(new OrphanNetcdfFilesHealthCheck(resultsFolder), resultsFolder);
    checks.add(orphanNetcdfFiles);
  }

  private final Thread thread = new Thread(() -> {
    while (alive) {
      try {
        ThreadUtils.sleep(1000);
      } catch (Interruption e) {
        // Restores the interrupt flag; the loop itself ends only once dispose has cleared alive.
        Thread.currentThread().interrupt();
      }
      try {
        if (runAnalysis.get()) {
          // running is set before the request flag is cleared, so the start methods never see a
          // moment with neither set and accept a second request.
          running = true;
          runAnalysis.set(false);
          analyze(healthCheckerTask);
        }
        if (runRepair.get()) {
          running = true;
          runRepair.set(false);
          repair(healthCheckerTask);
        }
      } catch (Exception e) {
        log.error("An error occurred in the health checker", e);
      } finally {
        // Reset after every pass, including passes where no request was waiting.
        running = false;
      }
    }
  }, "_HealthCheckerThread");

  public boolean isRunning() {
    return running;
  }

  private final FileVisitor<Path> metaDataFileVisitor = new SimpleFileVisitor<Path>() {
    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
      if (!path.toFile().getName().equals("metaData.xml")) {
        return FileVisitResult.CONTINUE;
      }
      // The results folder may sit inside the data folder. For a file, SKIP_SUBTREE acts like
      // CONTINUE, so only this file is skipped.
      if (path.startsWith(resultsFolder.toPath())) {
        // Skip files inside the health check results folder
        return FileVisitResult.SKIP_SUBTREE;
      }
      String schemaName = ArchiveUtil.getSchemaName(path.toFile());
      if (schemaName == null) {
        log.error("It was not possible to determine the schema from metaDataFile " + path.toFile());
        return FileVisitResult.CONTINUE;
      }
      try {
        healthCheckerTask.setMetaDataFile(path.toFile(), schemaName);
      } catch (Exception e) {
        // Failures are logged per file so one bad file does not stop the walk.
        log.error("Error when analyzing file:" + path.toFile());
      }
      return FileVisitResult.CONTINUE;
    }
  };

  /**
   * Analyze the data sets using the configured healthChecks
   */
  public void analyze(HealthCheck task) {
    File resultsFile = new File(resultsFolder, task.getId());
    // The old result is removed first; if it cannot be, the analysis stops before initAnalysis.
    if (resultsFile.exists()) {
      if (!resultsFile.delete()) {
        log.error("it was not possible to delete file " + resultsFile.getAbsolutePath());
        return;
      }
    }
    try {
      task.initAnalysis();
    } catch (Exception e) {
      log.error("An error occurred when initializing the health checker task", e);
      return;
    }
    try {
      EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
      // Depth Integer.MAX_VALUE means no depth limit, and symbolic links are followed.
      Files.walkFileTree(dataFolder.toPath(), opts, Integer.MAX_VALUE, metaDataFileVisitor);
    } catch (Exception e) {
      log.error("An error occurred when walking through the data sets", e);
    }
    try {
      // Still called after a failed walk, so the task can close whatever results it collected.
      task.finishAnalysis();
    } catch (Exception e) {
      log.error("An error occurred when finalizing the health checker task", e);
    }
  }

  /**
   * Repair the files listed in the analysis results, after backing them up
   */
  public void repair(HealthCheck healthCheckTask) {
    // For a task id "x" this gives "x-" followed by twelve timestamp digits.
    String folder = healthCheckTask.getId() + "-" + simpleDateFormat.format(System.currentTimeMillis());
    File backupFolder = new File(resultsFolder, folder);
    // mkdirs returns false for an existing folder, so isDirectory lets an existing folder be
    // reused.
    if (!backupFolder.mkdirs() && !backupFolder.isDirectory()) {
      log.error("It was not possible to create folder " + backupFolder.getAbsolutePath());
      return;
    }
    try {
      healthCheckTask.initRepair();
    } catch (Exception e) {
      log.error("An error occurred when initializing the health checker task", e);
      return;
    }
    try {
      File resultsFile = new File(resultsFolder, healthCheckTask.getId());
      if (!resultsFile.exists()) {
        // With no analysis result, repair returns without calling finishRepair.
        return;
      }
      try (BufferedReader resultsReader = new BufferedReader(new FileReader(resultsFile))) {
        String line;
        while ((line = resultsReader.readLine()) != null) {
          // The first field is the file path; the rest are passed to the task. For example,
          // "a/b.nc,p,q" repairs a/b.nc with arguments [p, q].
          String[] split = line.split(",");
          File file = new File(split[0]);
          // Files that are gone since the analysis are skipped.
          if (!file.exists()) {
            continue;
          }
          // The first failed file ends the whole repair, and finishRepair is not called.
          if (repair(healthCheckTask, backupFolder, split, file)) {
            return;
          }
        }
      }
    } catch (Exception e) {
      log.error("An error occurred when running the health checker repair task", e);
      return;
    }
    try {
      healthCheckTask.finishRepair();
    } catch (Exception e) {
      log.error("An error occurred when finishing the health checker repair task", e);
    }
  }

  /**
   * Returns true on failure. The backup runs first, so a file is copied before the task changes
   * it.
   */
  private boolean repair(HealthCheck healthCheckTask, File backupFolder, String[] split, File file) {
    try {
      backup(backupFolder, healthCheckTask.getBackup(file));
      healthCheckTask.repair(file, Arrays.copyOfRange(split, 1, split.length));
    } catch (Exception e) {
      log.error("An error occurred when running the health checker repair task", e);
      return true;
    }
    return false;
  }

  private void backup(File backupFolder, Set<File> files) throws IOException {
    for (File file : files) {
      // Keeps the file's path below the data folder, so the backup mirrors the data layout.
      File relativeFile = ArchiveUtil.getRelativeFile(file, dataFolder);
      File backupFile = new File(backupFolder, relativeFile.toString());
      // Keeps the first copy, so a file backed up for several result lines keeps its content from
      // before the repair.
      if (backupFile.exists()) {
        continue;
      }
      FileUtils.copy(file, backupFile);
    }
  }

  /**
   * Folders are set before loadChecks because the checks take resultsFolder, and alive is set
   * before start or the loop would exit at once; a second call would start the same Thread twice,
   * which throws.
   */
  public void init(File dataFolder, File healthCheckFolder, EmbeddedClient embeddedClient) {
    this.dataFolder = dataFolder;
    this.resultsFolder = healthCheckFolder;
    loadChecks(embeddedClient);
    this.alive = true;
    thread.start();
  }

  /**
   * Ends the worker thread; called when the server stops
   */
  public void dispose() {
    alive = false;
    thread.interrupt();
  }

  /**
   * Synchronized so only one caller can pass the check; a request made while one is pending or
   * running is silently dropped.
   */
  public synchronized void startRepair(HealthCheck healthCheckerTask) {
    if (runAnalysis.get() || runRepair.get() || this.running) {
      return;
    }
    this.healthCheckerTask = healthCheckerTask;
    runRepair.set(true);

  }

  public synchronized void startAnalysis(HealthCheck healthCheckerTask) {
    if (runAnalysis.get() || runRepair.get() || this.running) {
      return;
    }
    this.healthCheckerTask = healthCheckerTask;
    runAnalysis.set(true);
  }

}

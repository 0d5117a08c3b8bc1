/*
 * Moves data sets listed in a comma-separated output file from the archive data folder into a
 * backup folder, keeping each file's path below the data folder. runTask checks the config, the
 * output file and the backup folder, then reads the output file line by line. Each existing source
 * file is copied to the backup, deleted once the copy exists, and then folders it leaves empty are
 * pruned up to the data folder. Progress goes to the log and currentStatus, and any exception ends
 * the run with false.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;

import nl.ixvodex.archive.util.ArchiveUtil;
import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.config.DataManagementToolConfig;
import nl.ixvodex.util.FileUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveDataFromArchiveTask implements ArchiveTask {

  private static final Logger log = LogManager.getLogger();

  public static final String TASK_ID = "remove data from archive";
  private String currentStatus = "Idle";
  private ArchiveServerConfig archiveServerConfig;
  private DataManagementToolConfig dataManagementToolConfig;

  @Override
  public void dispose() {
    // After this, runTask fails inside its try block and returns false.
    archiveServerConfig = null;
    dataManagementToolConfig = null;
  }

  public RemoveDataFromArchiveTask(ArchiveServerConfig archiveServerConfig, DataManagementToolConfig dataManagementToolConfig) {
    this.archiveServerConfig = archiveServerConfig;
    this.dataManagementToolConfig = dataManagementToolConfig;
  }

  @Override
  public String getId() {
    return TASK_ID;
  }

  private void log(String message) {
    log.info(message);
    currentStatus = message;
  }

  @Override
  public boolean runTask() {
    try {
      log("task started");
      File outputFile = dataManagementToolConfig.getOutputFile();
      File backupFolder = dataManagementToolConfig.getBackupFolder();
      // A true result means a precondition failed, so the task stops and reports failure.
      if (checkIfTaskCanBeStarted(outputFile, backupFolder)) return false;
      int count = 0;
      final File dataFolder = ArchiveUtil.convertFileUrlToFile(archiveServerConfig.getBaseUrlArchiveData());
      try (BufferedReader br = new BufferedReader(new FileReader(outputFile))) {
        String line;
        while ((line = br.readLine()) != null) {
          File sourceFile = getSourceFile(line);
          if (sourceFile == null) {
            continue;
          }
          currentStatus = "moving data set in folder:" + backupFolder.getAbsolutePath();
          if (!sourceFile.exists()) {
            continue;
          }
          // Counts only source files that exist, before they are moved.
          count = logProgress(count);
          removeDataSetFromArchive(backupFolder, dataFolder, sourceFile);
        }
      }
      log("task finished: the data removal tool moved in total " + count + " files to the backup folder " + backupFolder);
      return true;
    } catch (Exception e) {
      log.error("The following error was thrown in the remove data from archive task", e);
      return false;
    }
  }

  private static int logProgress(int count) {
    count++;
    // Logs once per hundred files, e.g. at counts 100 and 200.
    if (count % 100 == 0) {
      log.info("the data removal tool has now moved " + count + " files to the backup folder!");
    }
    return count;
  }

  /**
   * Takes the second field as the source path, e.g. "a,/data/x/f.nc,c,d" gives /data/x/f.nc; lines
   * with other field counts give null and are skipped.
   */
  private static File getSourceFile(String line) {
    String[] tokens = line.split(",");
    if (tokens.length != 4 && tokens.length != 5) {
      return null;
    }
    return new File(tokens[1]);
  }

  private static void removeDataSetFromArchive(File backupFolder, File dataFolder, File sourceFile) throws IOException {
    // The target is the backup folder joined with the path ArchiveUtil.getRelativeFile returns for
    // the source against the data folder.
    File relativeFile = ArchiveUtil.getRelativeFile(sourceFile, dataFolder);
    File targetFile = new File(backupFolder, relativeFile.toString());
    FileUtils.copy(sourceFile, targetFile);
    // The source is deleted only if the copy produced a target, so a failed copy leaves the data
    // in place.
    if (targetFile.exists()) {
      FileUtils.delete(sourceFile);
    }
    // Pruning starts at the source path; a path that no longer exists lists as null, counts as
    // empty and passes on to its parent.
    removeParentIfEmpty(sourceFile, dataFolder);
  }

  /**
   * Returns true when the task must not start, logging the reason into the status.
   */
  private boolean checkIfTaskCanBeStarted(File outputFile, File backupFolder) {
    if (!this.dataManagementToolConfig.isValid()) {
      log("the dataManagementTool.xml is not valid");
      return true;
    }
    log("task started");

    if (!outputFile.exists()) {
      log("file " + outputFile.getAbsolutePath() + " does not exists");
      return true;
    }
    if (dataManagementToolConfig.getBackupFolder() == null) {
      log("backup folder is not defined, please define a backup folder in the DataManagementTool.xml file");
      return true;
    }

    if (!backupFolder.exists()) {
      // A missing backup folder is created with its parents; the task stops only if creation
      // fails.
      if (!backupFolder.mkdirs()) {
        log("It was not possible to create the backup folder " + backupFolder.getAbsolutePath());
        return true;
      }
    }
    return false;
  }

  /**
   * Deletes empty folders upward from dataSetFolder, stopping at null, at dataFolder, at the first
   * non-empty folder, or at one that could not be deleted and still exists.
   */
  private static void removeParentIfEmpty(File dataSetFolder, File dataFolder) {
    if (dataSetFolder == null || dataSetFolder.equals(dataFolder)) {
      return;
    }
    final boolean emptyFolder = dataSetFolder.listFiles() == null || Objects.requireNonNull(dataSetFolder.listFiles()).length == 0;
    if (emptyFolder) {
      if (!dataSetFolder.delete() && dataSetFolder.exists()) {
        String message = String.format("The dataset folder %s could not be deleted", dataSetFolder);
        log.log(Level.ERROR, message);
        return;
      }
      removeParentIfEmpty(dataSetFolder.getParentFile(), dataFolder);
    }
  }

  @Override
  public String getCurrentStatus() {
    return currentStatus;
  }

  @Override
  public void endTask(String message) {
  }

  @Override
  public String getTaskGroupId() {
    return "dataManagementGroup";
  }
}

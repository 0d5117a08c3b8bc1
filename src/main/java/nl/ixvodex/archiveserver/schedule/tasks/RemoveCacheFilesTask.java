/*
 * Clears files named cacheFile out of a cache folder tree as a scheduled task, recursing into
 * subdirectories and deleting those the pass leaves empty, while the status field records progress
 * for getCurrentStatus.
 */
package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.util.Objects;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveCacheFilesTask implements ArchiveTask {
  public static final String TASK_ID = "remove netcdf cache files";
  private static final Logger log = LogManager.getLogger();

  private String status = "idle";
  private final File cacheFolder;

  @Override
  public void dispose() {
    status = "";
  }

  public RemoveCacheFilesTask(File cacheFolder) {
    Arguments.require.notNull(cacheFolder);
    this.cacheFolder = cacheFolder;
  }

  @Override
  public String getId() {
    return TASK_ID;
  }

  @Override
  public boolean runTask() {
    // A missing folder is reported through the status but still counts as success.
    if (!cacheFolder.exists()) {
      status = "status cache folder " + cacheFolder + " does not exists. Task stopped";
      return true;
    }
    status = "removing netcdf cache files from folder: " + cacheFolder;

    File[] files = cacheFolder.listFiles();
    if (files == null) {
      return true;
    }
    deleteCacheFilesInDirectory(files);
    status = "finished";
    // Success means the cache folder itself ended up empty or unlistable, so any file not named
    // cacheFile left anywhere below it makes the result false.
    return cacheFolder.list() == null || Objects.requireNonNull(cacheFolder.list()).length == 0;
  }

  private void deleteCacheFilesInDirectory(File[] files) {
    if (files == null) {
      return;
    }
    for (File file : files) {
      // Only files named exactly cacheFile are removed; other files stay and keep their
      // directories alive.
      if (file.isFile() && file.getName().equals("cacheFile")) {
        status = "deleting file " + file.getAbsolutePath();
        FileUtils.tryDelete(file);

      } else if (file.isDirectory()) {
        deleteCacheFilesInDirectory(file.listFiles());
        // The directory is listed again after recursion so it is removed only if this pass emptied
        // it.
        if (file.listFiles() == null || Objects.requireNonNull(file.listFiles()).length == 0) {
          FileUtils.tryDelete(file);
        }
      }
    }

  }

  @Override
  public String getCurrentStatus() {
    return status;
  }

  @Override
  public void endTask(String message) {
    status = message;
  }

  @Override
  public String getTaskGroupId() {
    return "harvesterGroup";
  }
}

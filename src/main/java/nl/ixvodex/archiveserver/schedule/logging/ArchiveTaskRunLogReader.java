/*
 * Extracts run entries from a task run log by keeping only lines that contain the task marker and
 * splitting each one into task id, action and time text. The file is read once, line by line, and
 * the entries come back in file order.
 */
package nl.ixvodex.archiveserver.schedule.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ArchiveTaskRunLogReader {

    private static final Logger log = LogManager.getLogger();

    private ArchiveTaskRunLogReader() {

    }

    public static ArrayList<ArchiveRunLogEntry> read(File file) {
        ArrayList<ArchiveRunLogEntry> entries = new ArrayList<ArchiveRunLogEntry>();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A kept line must look like "--TASK:A1 ACTION:start at:12:00", which gives id
                // "A1", action "start" and time "12:00". Both later markers must follow in that
                // order, since their indexes bound the substrings.
                final String TASK = "--TASK:";
                int startIndex = line.indexOf(TASK);
                if (startIndex == -1) {
                    continue;
                }
                final String ACTION = " ACTION:";
                int endIndex = line.indexOf(ACTION);
                final String taskId = line.substring(startIndex + TASK.length(), endIndex);
                startIndex = line.indexOf(ACTION);
                final String TIME = " at:";
                endIndex = line.indexOf(TIME);
                final String action = line.substring(startIndex + ACTION.length(), endIndex);
                final String dateTime = line.substring(endIndex + TIME.length());
                entries.add(new ArchiveRunLogEntry(taskId, action, dateTime));
            }
        } catch (IOException e) {
            // On a read error, the entries parsed before it are still returned.
            log.error("Error when trying to read log entries from file " + file, e);
        }
        return entries;
    }

}

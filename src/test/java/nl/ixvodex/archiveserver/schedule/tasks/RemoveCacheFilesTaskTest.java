package nl.ixvodex.archiveserver.schedule.tasks;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RemoveCacheFilesTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File file(String path) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        return file;
    }

    @Test
    public void cacheFilesAndTheirEmptiedFoldersRemoved() throws Exception {
        File cache = temp.newFolder("cache");
        file("cache/2020/01/area/cacheFile");
        file("cache/2021/a/cacheFile");
        file("cache/2021/b/cacheFile");

        assertTrue(new RemoveCacheFilesTask(cache).runTask());

        assertTrue(cache.exists());
        assertEquals(0, cache.list().length);
        assertTrue(new RemoveCacheFilesTask(new File(temp.getRoot(), "missing")).runTask());
    }
}

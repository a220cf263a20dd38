/*
 * Tests the file operations the closure work depends on, all inside a temporary folder: moving log
 * files from a source folder into a destination while tagging each moved file with a
 * user.roundinfo extended attribute, moving a single file, rewriting properties in a plugin
 * config, and WriteLogcat's pruning and size limit. The move classes take a source path, a
 * destination path and the attribute map, and do their work in execute(). Results are checked by
 * sorted folder listings, by reading attributes back through XAttrNative and by file contents.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The file rules the closure work rests on: moving logs, tagging them, editing configs. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {
    // under target/: a disk that takes user.* attributes and the immutable flag
    @Rule
    public TemporaryFolder dir = new TemporaryFolder(new File("target"));

    /**
     * Every move in these tests applies this one attribute, so reading user.roundinfo back proves
     * a file went through the tagging step.
     */
    private final Map<String, String> meta = Collections.singletonMap("user.roundinfo", "Task_Model_op_1");

    /**
     * Creates missing parent folders first, so a path such as src/sub/deeper/b.log can be written
     * in one call.
     */
    private File file(String path, String content) throws IOException {
        File f = new File(dir.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /**
     * Sorts the listing, since File.list() returns names in no fixed order and the assertions
     * compare whole strings.
     */
    private static String names(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void cellularAndTaskLogsAreFlattenedTaggedAndEmptyFilesStay() throws Exception {
        file("src/a.log", "a");
        file("src/sub/deeper/b.log", "b");
        File empty = file("src/sub/empty.log", "");
        File dest = new File(dir.getRoot(), "dest");
        // b.log sits two folders deep yet lands directly in dest, so the move flattens folders;
        // the empty log is left in its source.
        new MoveCellularLogs(dir.getRoot() + "/src", dest.getPath(), meta).execute();
        assertEquals("[a.log, b.log]", names(dest));
        assertTrue(empty.exists());
        assertEquals("Task_Model_op_1", XAttrNative.getxattr(new File(dest, "b.log").getPath(), "user.roundinfo"));
        // Only the attributes in meta are set, so any other name reads back as null.
        assertNull(XAttrNative.getxattr(new File(dest, "b.log").getPath(), "user.other"));

        file("task/c.txt", "c");
        new MoveTaskLogs(dir.getRoot() + "/task", dest.getPath(), meta).execute();
        assertEquals("[a.log, b.log, c.txt]", names(dest));
        // A missing source folder makes execute() move nothing, and no exception reaches the test.
        new MoveTaskLogs(dir.getRoot() + "/missing", dest.getPath(), meta).execute();   // no source: nothing moves
        assertEquals("[a.log, b.log, c.txt]", names(dest));
    }

    @Test
    public void externalLogsMoveOnlyByTheirSuffixes() throws Exception {
        file("ext/run.dlf", "d");
        file("ext/run.json", "j");
        file("ext/notes.txt", "t");
        file("ext/.hidden", "h");
        File dest = new File(dir.getRoot(), "dest");
        // Only names ending in .dlf or .json move; notes.txt and the dotfile stay in ext.
        new MoveExternalLogs(dir.getRoot() + "/ext", dest.getPath(), ".dlf,.json".split(","), meta).execute();
        assertEquals("[run.dlf, run.json]", names(dest));
        assertEquals("[.hidden, notes.txt]", names(new File(dir.getRoot(), "ext")));
    }

    @Test
    public void aFileThatCannotBeDeletedAfterwardsIsNotMoved() throws Exception {
        File locked = file("locked.log", "x");
        File dest = new File(dir.getRoot(), "dest");
        // even root cannot write an immutable file
        assertEquals(0, new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor());
        try {
            // The source cannot be deleted, so the move reports false and must leave no copy in
            // dest either.
            assertFalse(new MoveFile(locked, dest, "locked.log").execute());
            assertFalse(new File(dest, "locked.log").exists());
        } finally {
            // The flag comes off in finally so the second move below, and the folder's removal
            // after the test, can delete the file.
            new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
        }
        // The same file moves under a new name once it is writable: the source goes, and
        // dest/renamed.log keeps the content "x".
        assertTrue(new MoveFile(locked, dest, "renamed.log").execute());
        assertFalse(locked.exists());
        assertEquals("x", new String(Files.readAllBytes(new File(dest, "renamed.log").toPath())));
    }

    @Test
    public void configPropertiesChangeInPlaceAndOnlyInTheirPluginSection() throws Exception {
        File cfg = file("diag.cfg", "[Other]\ntask = a\nmode = 1\n[LightDiag]\nmode = 2\ntask = b\n");
        // changePluginProperty touches only the [LightDiag] section, so its task becomes
        // SpeedCheck while [Other] keeps task = a; changeProperty sets mode in every section, so
        // both 1 and 2 become 9, and the line order stays as written.
        ItemDetailActivity.changePluginProperty(cfg.getPath(), "LightDiag", "SpeedCheck");
        ItemDetailActivity.changeProperty(cfg.getPath(), "mode", "9");
        assertEquals("[Other]\ntask = a\nmode = 9\n[LightDiag]\nmode = 9\ntask = SpeedCheck\n", new String(Files.readAllBytes(cfg.toPath())));
    }

    @Test
    public void logcatWriterPrunesOldLogsAndClearsStorageAtItsLimit() throws Exception {
        File logs = new File(android.os.Environment.getExternalStorageDirectory(), "MI-LAB/StatusLogcat");
        logs.mkdirs();
        File old = new File(logs, "old.txt"), recent = new File(logs, "recent.txt");
        Files.write(old.toPath(), "o".getBytes());
        Files.write(recent.toPath(), "r".getBytes());
        // old.txt is five days old and recent.txt two, so pruning must remove one and keep the
        // other; the cut-off lies between those ages.
        old.setLastModified(System.currentTimeMillis() - 5 * 86_400_000L);
        recent.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        WriteLogcat writer = new WriteLogcat();
        writer.execute();
        try {
            assertFalse(old.exists());
            assertTrue(recent.exists());
            // Polls up to 100 times 50 ms, five seconds in all, for the file the writer creates
            // itself.
            for (int i = 0; i < 100 && logs.list().length < 2; i++) Thread.sleep(50);
            assertEquals(2, logs.list().length);   // the logcat writer's own file
        } finally {
            // Stops the writer before the size checks, whatever the assertions above do.
            writer.stop();
        }
        // A 2 MiB file in MI-LAB, the parent of StatusLogcat, counts toward the size
        // checkDirectorySize measures.
        File big = new File(logs.getParentFile(), "big.bin");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            f.setLength(2 * 1024 * 1024);
        }
        // Against a limit of 3 the folder reports "2" and nothing is removed; against a limit of 2
        // it reports "0", and big.bin and recent.txt are gone, leaving only the writer's own file.
        assertEquals("2", writer.checkDirectorySize("3"));
        assertEquals("0", writer.checkDirectorySize("2"));
        assertFalse(big.exists());
        assertFalse(recent.exists());
        assertEquals(1, logs.list().length);
        assertEquals("0", writer.checkDirectorySize("0"));   // what clearing leaves is measured once
    }
}

/*
 * Checks JPreferencesStorage against the real user preference tree: image listing by pattern, the
 * CSV folder fallback, and patterns kept apart from folders. Each test starts from an emptied
 * PREFS_ROOT node, so values do not carry over between tests or from earlier runs.
 */
package genex.lib.parameters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import IsletJ.Key;

import ij.IJ;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;

public class JPreferencesStorageTest {

    private final JPreferencesStorage storage = new JPreferencesStorage();

    @Before
    public void clear() throws Exception {
        Preferences.userRoot().node(ParamDefinitions.PREFS_ROOT).clear();
    }

    private static String[] names(File[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        return names;
    }

    @Test
    public void imageListing() throws Exception {
        File dir = Files.createTempDirectory("list").toFile();
        for (String name : new String[]{"c.png", "B.TIF", "a_GT.tif", "aXGT.jpg", "notes.txt", "d.gif"}) {
            new File(dir, name).createNewFile();
        }
        String path = dir.getPath();
        // An empty pattern lists only the image types among these files, leaving out txt and gif,
        // sorted without regard to case.
        assertArrayEquals(new String[]{"a_GT.tif", "aXGT.jpg", "B.TIF", "c.png"}, names(storage.getDirList("", path)));
        assertArrayEquals(new String[]{"a_GT.tif"}, names(storage.getDirList("_GT", path)));
        // A dot in the pattern matches any character, so aXGT.jpg is listed too.
        assertArrayEquals(new String[]{"a_GT.tif", "aXGT.jpg"}, names(storage.getDirList(".GT", path)));
        // With errors redirected, a missing folder aborts with a RuntimeException instead of a
        // dialog.
        IJ.redirectErrorMessages();
        try {
            storage.getDirList("", new File(dir, "missing").getPath());
            fail("an unreadable folder is an error");
        } catch (RuntimeException e) {
            assertEquals("Macro canceled", e.getMessage());
        }
    }

    @Test
    public void csvDirFallsBackToTrainingDir() {
        // With nothing stored, the CSV folder is empty; it then follows the training folder until
        // a CSV folder is set.
        assertEquals("", storage.getCSVDir());
        storage.setDir(Key.IN_TRAINING, "/train");
        assertEquals("/train", storage.getCSVDir());
        storage.setCSVDir("/out");
        // Setting null leaves the stored folder as it was, and OUTPUT reads the same value.
        storage.setCSVDir(null);
        assertEquals("/out", storage.getCSVDir());
        assertEquals("/out", storage.getDir(Key.OUTPUT));
    }

    @Test
    public void patternsAreStoredApartFromFolders() {
        storage.setDir(Key.GT_DIR, "/labels");
        storage.setPattern(Key.GT_DIR, "_GT");
        assertEquals("/labels", storage.getDir(Key.GT_DIR));
        assertEquals("_GT", storage.getPattern(Key.GT_DIR));
        // The deprecated PatternKey form also stores and returns its pattern.
        storage.setPattern(ParamDefinitions.PatternKey.GT, "_L");
        assertEquals("_L", storage.getPattern(ParamDefinitions.PatternKey.GT));
    }
}

/*
 * Stores parameter values in the java.util.prefs user tree, under the node named by
 * ParamDefinitions.PREFS_ROOT. Each entry is keyed by a Key's string form, and patterns use that
 * same key with ParamDefinitions.PATTERN_SUFFIX appended. Directory and file getters fall back to
 * ImageJ's current directory, or to the home directory when no current one is set. Only setDir and
 * setCSVDir flush at once; the other setters leave persistence to the Preferences implementation.
 * getDirList returns the image files in a directory whose names match a pattern.
 */
package genex.lib.parameters;

import IsletJ.Key;

import ij.IJ;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class JPreferencesStorage implements ParamStorage {

    /**
     * Every method reads and writes this one node, so two keys with the same toString value would
     * share an entry.
     */
    Preferences prefs = Preferences.userRoot().node(ParamDefinitions.PREFS_ROOT);


    @Override
    public String getDir(Key key) {
        // This fallback is used only when nothing is stored under the key.
        String dir = IJ.getDirectory("current");
        if (dir == null) {
            dir = IJ.getDirectory("home");
        }

        return prefs.get(key.toString(), dir);
    }


    @Override
    public String getDir(Key key, String init) {
        return prefs.get(key.toString(), init);
    }


    @Override
    public String getCSVDir() {
        // Takes OUTPUT if it is non-empty, otherwise IN_TRAINING. Example: OUTPUT unset and
        // IN_TRAINING "/data" gives "/data". If OUTPUT is stored as "", the final get still
        // returns "", because the key exists.
        String imgDir = prefs.get(Key.OUTPUT.toString(), "");
        if (imgDir.isEmpty()) imgDir = prefs.get(Key.IN_TRAINING.toString(), "");

        return prefs.get(Key.OUTPUT.toString(), imgDir);
    }

    @Override
    public void setDir(Key key, String dir) {
        // A null dir throws here, whereas setCSVDir ignores a null without error.
        if (dir != null) {
            prefs.put(key.toString(), dir);
            try {
                // A flush failure is only printed, and the put value stays in the node.
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else {
            throw new IllegalArgumentException("dir must be non-null");
        }

    }


    @Override
    public void setCSVDir(String dir) {
        if (dir != null) {
            prefs.put(Key.OUTPUT.toString(), dir);
            try {
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public File[] getDirList(String pattern, String dir) {
        // The pattern is placed into the regex as it is, so regex metacharacters in it act as
        // regex syntax, and an empty pattern matches every name. The suffix check ignores case, so
        // ".TIF" passes.
        FileFilter filter = FileFilterUtils.and(new RegexFileFilter(".*" + pattern + ".*"),
                new SuffixFileFilter(new String[]{".tif", ".tiff", ".bmp", ".png", ".jpg"},
                        IOCase.INSENSITIVE));


        File imgDir = new File(dir);
        File[] files = imgDir.listFiles(filter);
        // listFiles returns null when dir is not a readable directory. A directory with no
        // matching files gives an empty array, which is sorted and returned.
        if (files == null) {
            IJ.error("No image files in directory " + dir);
            throw new RuntimeException("Macro canceled");
        }
        // Sorts by name ignoring case, so "b.tif" comes after "A.tif".
        Arrays.sort(files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        return files;
    }


    @Override
    public String getFile(Key key) {
        return prefs.get(key.toString(), "");
    }


    @Override
    public String getFile(Key key, String initName) {
        String dir = IJ.getDirectory("current");
        if (dir == null) {
            dir = IJ.getDirectory("home");
        }

        // When nothing is stored, the default is initName joined to the current or home directory.
        dir = Paths.get(dir, initName).toString();

        return prefs.get(key.toString(), dir);
    }


    @Override
    @Deprecated
    public String getPattern(ParamDefinitions.PatternKey key) {
        return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
    }

    @Override
    public String getPattern(Key key) {
        return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
    }

    @Override
    public void setPattern(Key key, String pattern) {
        prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
    }


    @Override
    public void setPattern(ParamDefinitions.PatternKey key, String pattern) {
        prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
    }


    @Override
    public double getDouble(Key key) {
        // Returns 0.0 when the key is absent or its stored text is not a valid double.
        return prefs.getDouble(key.toString(), 0.0);
    }


    @Override
    public void setDouble(Key key, double value) {
        prefs.putDouble(key.toString(), value);
    }


    @Override
    public String getString(Key key) {
        return prefs.get(key.toString(), "");
    }


    @Override
    public void putString(Key key, String value) {
        prefs.put(key.toString(), value);
    }

}

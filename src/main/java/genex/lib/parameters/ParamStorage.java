/*
 * Declares the store behind Parameters: per-Key folders, files, name patterns, numbers and
 * strings, plus a CSV folder. getDirList takes the pattern before the folder. Patterns can be
 * keyed by Key or by the deprecated PatternKey.
 */
package genex.lib.parameters;

import IsletJ.Key;

import java.io.File;

public interface ParamStorage {
    String getDir(Key key);

    String getDir(Key key, String init);

    String getCSVDir();

    void setDir(Key key, String dir);

    void setCSVDir(String dir);

    File[] getDirList(String pattern, String dir);

    String getFile(Key key);

    String getFile(Key key, String initName);

    @Deprecated
    String getPattern(ParamDefinitions.PatternKey key);

    String getPattern(Key key);

    void setPattern(Key key, String pattern);

    void setPattern(ParamDefinitions.PatternKey key, String pattern);

    double getDouble(Key key);

    void setDouble(Key key, double value);

    String getString(Key key);

    void putString(Key key, String value);
}

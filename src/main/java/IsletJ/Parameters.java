/*
 * Holds the plugin's shared static settings. Paths and name patterns go straight through to a
 * preference store. Pixel size and operator name are read from that store once and then kept in
 * fields. gtMap gives the grey level that each label class uses in label images.
 */
package IsletJ;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamStorage;

import java.util.EnumMap;
import java.util.Map;

public class Parameters {

    /**
     * Declared before the two fields below, which read from it while the class initialises; static
     * fields are set in textual order.
     */
    public static ParamStorage storage = new JPreferencesStorage();
    public static float dXpixNorm = (float) storage.getDouble(Key.PIXSIZE);
    public static String operator = storage.getString(Key.OPERATOR);
    public static boolean useSingleDir, classifierConfirmed, classifierOwriteCheck, resizeOnRead;
    public static boolean gtFromImageName = true;

    public enum GT {
        background, EXO, ISL
    }

    public static Map<GT, Integer> gtMap = new EnumMap<>(GT.class);
    private static Map<Key, Data> data = new EnumMap<>(Key.class);

    static {
        resetGTLevels();
    }

    /**
     * Restores the default levels: background 0, exocrine 1, islet 2.
     */
    public static void resetGTLevels() {
        gtMap.put(GT.background, 0);
        gtMap.put(GT.EXO, 1);
        gtMap.put(GT.ISL, 2);
    }

    public static String getPath(Key key) {
        // The classifier file is asked for with islets.model as its initial name.
        if (key == Key.CLASSIFIER_NAME) return storage.getFile(key, "islets.model");
        if (key == Key.OLD_CLASSIFIER_NAME) return storage.getFile(key);
        return storage.getDir(key);
    }

    public static void setPath(Key key, String path) {
        storage.setDir(key, path);
    }

    public static String getPattern(Key key) {
        return storage.getPattern(key);
    }

    public static void setPattern(Key key, String pattern) {
        storage.setPattern(key, pattern);
    }

    public static void setDouble(Key key, double value) {
        storage.setDouble(key, value);
    }

    /**
     * Creates a Data entry the first time a key is asked for, so the result is never null.
     */
    public static Data getData(Key key) {
        return data.computeIfAbsent(key, k -> new Data());
    }

    /** What the processor last opened for a key. */
    public static class Data {
        public String oldTitle = "";

        public String getOldTitle() {
            return oldTitle;
        }
    }
}

/*
 * Constants for preference storage: the root node name, PATTERN_SUFFIX and the PatternKey enum.
 */
package genex.lib.parameters;

public class ParamDefinitions {
    public static final String PREFS_ROOT = "IsletJ";
    public static final String PATTERN_SUFFIX = "_PATTERN";

    public enum PatternKey {
        GT
    }
}

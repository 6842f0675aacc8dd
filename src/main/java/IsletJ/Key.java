package IsletJ;

/** Preference keys; toString() is the preference name. */
public enum Key {
    IN_TRAINING, IN_ANALYSIS, IN_EVAL, GT_DIR, OUTPUT, VALIDATION, CLASSIFIER_NAME, OLD_CLASSIFIER_NAME, PIXSIZE,
    OPERATOR
}

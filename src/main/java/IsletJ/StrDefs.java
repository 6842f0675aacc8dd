/*
 * Constant texts for the plugin's titles, buttons, tooltips, messages and about box, kept in one
 * place. The dialog test finds buttons and labels by several of these values, so it follows any
 * change to them.
 */
package IsletJ;

public class StrDefs {
    public static final String TRAINING = "Training";
    public static final String ANALYSIS = "Analysis";
    public static final String EVALUATION = "Evaluation";
    public static final String CONFIRM_DATA_SEL = "Are the labels drawn on the right images?";
    public static final String USE_DATA = "Yes, train";
    public static final String CANCEL_SEL = "No";
    public static final String SAME_DIR_ERROR = "Images and labels are in one folder: set a GT pattern.";
    public static final String CLASSIFIER_READ = "Classifier to use";
    public static final String CLASSIFIER_WRITE = "Classifier to write";
    public static final String INPUT_FOLDER = "Image folder";
    public static final String CLASSIFIER_SEL_TOOLTIP = "Weka classifier file";
    public static final String OUTPUT_FOLDER = "Output folder";
    public static final String OUTPUT_PATH_TIP = "Folder for the CSV results";
    public static final String LABEL_FOLDER = "Label folder";
    /**
     * The levels listed here are the defaults that Parameters.resetGTLevels puts into gtMap.
     */
    public static final String LABEL_PATH_TOOLTIP = "Label images: 0 background, 1 exocrine, 2 islet";
    public static final String HELP_CONTOURS = "The islet contours are drawn on the images.";
    /**
     * Three lines joined by newline characters into one message.
     */
    public static final String ABOUT = "IsletJ finds pancreatic islets in histology images\n"
            + "with a Weka pixel classifier: train it on images with label images,\n"
            + "analyse new images, and evaluate it against label images.";
}

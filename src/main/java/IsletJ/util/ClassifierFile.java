/*
 * Sets classifierConfirmed: it is true without a question when classifierOwriteCheck is off, and
 * otherwise only if the user answers Yes to overwriting file.
 */
package IsletJ.util;

import IsletJ.Parameters;

import java.io.File;

import javax.swing.JOptionPane;

public class ClassifierFile {

    public static void checkFile(File file) {
        Parameters.classifierConfirmed = !Parameters.classifierOwriteCheck
                || JOptionPane.showConfirmDialog(null, "Overwrite " + file + "?", "Classifier exists",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}

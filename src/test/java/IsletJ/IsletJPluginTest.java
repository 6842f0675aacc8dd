/*
 * Drives the whole plugin through its Swing dialog. The class setup writes small synthetic colour
 * and label images to a temporary folder, points every preference at them, opens the dialog in
 * single-folder mode and trains a classifier by clicking its buttons. The tests then share that
 * dialog and classifier: they switch modes, run analysis and evaluation, and read the CSV rows
 * written. The class rule gives all of it 300 seconds.
 */
package IsletJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Trains, analyses and evaluates through the plugin's dialog on images made here. */
public class IsletJPluginTest {

    @ClassRule
    public static Timeout timeout = Timeout.seconds(300);

    /**
     * The islet and exocrine colours differ from each other and from the light-grey background, so
     * colour alone separates the three classes.
     */
    private static final Color EXO = new Color(220, 120, 170), ISLET = new Color(150, 140, 230);
    private static File dir, train, out;
    private static JDialog dialog;

    /** Saves an image and its label image: exocrine tissue on the left, islets where the rois are. */
    private static int save(File folder, String name, Roi[] drawn, Roi[] labelled) {
        ColorProcessor img = new ColorProcessor(64, 64);
        ByteProcessor labels = new ByteProcessor(64, 64);
        img.setColor(new Color(235, 235, 235));
        img.fill();
        img.setColor(EXO);
        // The left 40 of 64 columns are exocrine with label 1; the rest is background with label
        // 0.
        img.fill(new Roi(0, 0, 40, 64));
        labels.setValue(1);
        labels.fill(new Roi(0, 0, 40, 64));
        img.setColor(ISLET);
        labels.setValue(2);
        int islet = 0;
        // Painted islet pixels are counted from the drawn rois. Labelled rois get level 2 in the
        // label image, covering exocrine where they overlap. Passing different roi sets makes the
        // labels disagree with the image.
        for (Roi roi : drawn) {
            img.fill(roi);
            islet += roi.getContainedPoints().length;
        }
        for (Roi roi : labelled) labels.fill(roi);
        IJ.saveAsTiff(new ImagePlus("", img), new File(folder, name + ".tif").getPath());
        // Label files are named name_GT.tif beside name.tif, matching the _GT pattern set below.
        IJ.saveAsTiff(new ImagePlus("", labels), new File(folder, name + "_GT.tif").getPath());
        return islet;
    }

    /**
     * Searches depth-first for the first component of the given type whose label or button text
     * equals text, and returns null when there is none.
     */
    private static Component find(Container c, Class<?> type, String text) {
        for (Component child : c.getComponents()) {
            String t = child instanceof JLabel ? ((JLabel) child).getText()
                    : child instanceof AbstractButton ? ((AbstractButton) child).getText() : null;
            if (type.isInstance(child) && text.equals(t)) return child;
            Component found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static JDialog window(String title) throws Exception {
        // Polls every 100 ms, for up to 10 s, for a visible dialog with that title.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isVisible() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    private static void click(JDialog d, String text) throws Exception {
        AbstractButton button = (AbstractButton) find(d, AbstractButton.class, text);
        // invokeAndWait clicks on the event thread and returns once the click's listeners have
        // run.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static List<String> run(String mode, Key result) throws Exception {
        click(dialog, mode);
        click(dialog, "Run");
        // The CSV is named from the input folder's name, in, plus the result key's pattern, as
        // Processor.write names it.
        File csv = new File(out, "in" + Parameters.getPattern(result) + ".csv");
        return Files.readAllLines(csv.toPath());
    }

    @BeforeClass
    public static void trainThroughDialog() throws Exception {
        dir = Files.createTempDirectory("islets").toFile();
        train = new File(dir, "train");
        out = new File(dir, "out");
        File in = new File(dir, "in");
        train.mkdir();
        out.mkdir();
        in.mkdir();
        Roi[] a = {new OvalRoi(5, 5, 12, 12), new Roi(20, 30, 10, 10), new OvalRoi(45, 40, 9, 9)};
        Roi[] b = {new OvalRoi(10, 40, 14, 10), new Roi(44, 8, 8, 12)};
        save(train, "a", a, a);
        save(train, "b", b, b);
        Parameters.setPath(Key.IN_TRAINING, train.getPath());
        // An empty pattern lists every image in train, labels included; pairing by name leaves
        // a.tif and b.tif.
        Parameters.setPattern(Key.IN_TRAINING, "");
        Parameters.setPath(Key.GT_DIR, train.getPath());
        Parameters.setPattern(Key.GT_DIR, "_GT");
        Parameters.setPath(Key.IN_ANALYSIS, in.getPath());
        // The pattern matches in.tif and, while it exists, broken_in.tif, whose name contains it.
        Parameters.setPattern(Key.IN_ANALYSIS, "in.tif");
        Parameters.setPath(Key.IN_EVAL, in.getPath());
        Parameters.setPattern(Key.IN_EVAL, "in.tif");
        Parameters.setPath(Key.OUTPUT, out.getPath());
        // With the folder name in, results go to out/in_islets.csv.
        Parameters.setPattern(Key.OUTPUT, "_islets");
        Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "islets.model").getPath());
        // Set on the fields directly, because Parameters reads these two from storage only once,
        // when it loads.
        Parameters.operator = "tester";
        Parameters.dXpixNorm = 0.5f;

        new IsletJPlugin().run("single");
        dialog = window("IsletJ");
        click(dialog, StrDefs.TRAINING);
        click(dialog, "Run");
        click(window("Confirm data"), StrDefs.USE_DATA);
        AbstractButton run = (AbstractButton) find(dialog, AbstractButton.class, "Run");
        // Training runs on a worker thread that re-enables Run when done; this waits up to 60 s
        // for that.
        for (int i = 0; i < 600 && !run.isEnabled(); i++) Thread.sleep(100);
    }

    @Test
    public void modeSwitchSwapsCard() throws Exception {
        click(dialog, StrDefs.ANALYSIS);
        // The contour help shows only on the analysis card.
        assertTrue(find(dialog, JLabel.class, StrDefs.HELP_CONTOURS).isShowing());
        click(dialog, StrDefs.TRAINING);
        assertFalse(find(dialog, JLabel.class, StrDefs.HELP_CONTOURS).isShowing());
    }

    @Test
    public void trainingWritesClassifier() {
        assertTrue(new File(Parameters.getPath(Key.CLASSIFIER_NAME)).length() > 0);
        assertTrue(find(dialog, AbstractButton.class, "Run").isEnabled());
    }

    @Test
    public void analysisCountsAndMeasuresIslets() throws Exception {
        // An unreadable image in the input folder must not leave Run disabled.
        File broken = new File(dir, "in/broken_in.tif");
        Files.write(broken.toPath(), "not an image".getBytes());
        click(dialog, StrDefs.ANALYSIS);
        click(dialog, "Run");
        assertTrue(find(dialog, AbstractButton.class, "Run").isEnabled());
        broken.delete();
        Roi[] islets = {new OvalRoi(5, 5, 10, 10), new OvalRoi(22, 40, 12, 12), new OvalRoi(46, 20, 10, 14)};
        // A fresh in.tif with three islets; pixels is their painted area.
        int pixels = save(new File(dir, "in"), "in", islets, islets);
        String[] row = run(StrDefs.ANALYSIS, Key.OUTPUT).get(1).split(",");
        assertEquals("in.tif", row[0]);
        assertEquals("tester", row[1]);
        assertEquals("3", row[2]);
        // Pixels are 0.5 µm wide, so each covers 0.25 µm²; the classified area may be off by 3 %.
        assertEquals(pixels * 0.25, Double.parseDouble(row[3]), pixels * 0.25 * 0.03);
    }

    @Test
    public void evaluationComparesIsletPixels() throws Exception {
        // one 10x10 islet labelled 12x10 wide (20 missed), one islet not labelled at all (100 false)
        save(new File(dir, "in"), "in", new Roi[]{new Roi(10, 10, 10, 10), new Roi(45, 45, 10, 10)},
                new Roi[]{new Roi(10, 10, 12, 10)});
        // With exact classification, TP is 100, FP 100 and FN 20: precision 100/200, recall
        // 100/120, Dice 200/320 and Jaccard 100/220.
        assertEquals("in.tif,100,100,20,0.5000,0.8333,0.6250,0.4545", run(StrDefs.EVALUATION, Key.VALIDATION).get(1));
        // two-class labels: islet 1, the rest 0
        ByteProcessor labels = new ByteProcessor(64, 64);
        labels.setValue(1);
        labels.fill(new Roi(10, 10, 12, 10));
        IJ.saveAsTiff(new ImagePlus("", labels), new File(dir, "in/in_GT.tif").getPath());
        // Expects the same row as with the three-level labels.
        assertEquals("in.tif,100,100,20,0.5000,0.8333,0.6250,0.4545", run(StrDefs.EVALUATION, Key.VALIDATION).get(1));
    }
}

/*
 * Runs the pixel-classification pipeline on folders named in Parameters. getGT and getImg read
 * label and colour images into stacks whose slices line up by index. datasetForTraining samples
 * labelled pixels into Weka instances of twelve colour features, and wekaTrainer fits a random
 * forest on a worker thread and saves it with its header. analyzer classifies every pixel with the
 * saved model, counts and measures islets and writes a CSV; validator compares the result with the
 * labels pixel by pixel. The img and gt fields carry state between these calls, so the images must
 * be read first.
 */
package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.Parameters.GT;
import IsletJ.RunningMode;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.filter.ThresholdToSelection;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import weka.classifiers.Classifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

/** Reads images and labels, trains the pixel classifier, segments islets and evaluates them. */
public class Processor {

    /**
     * Gaussian sigmas in pixels for each colour channel; 0 keeps the raw channel.
     */
    private static final double[] SIGMAS = {0, 1, 2, 4};
    /**
     * One feature per channel and sigma gives 3 × 4 = 12; the class attribute goes at index
     * FEATURES.
     */
    private static final int FEATURES = 3 * SIGMAS.length;
    /**
     * This is an expected count, not a cap: datasetForTraining keeps each pixel with probability
     * SAMPLES divided by its class size.
     */
    private static final int SAMPLES = 2000; // pixels a class and slice
    /**
     * Outline colours are indexed by GT ordinal, so EXO is green and ISL is red; background is
     * never outlined.
     */
    private static final Color[] COLORS = {Color.BLUE, Color.GREEN, Color.RED};

    /**
     * Folder and pattern key for this mode's images.
     */
    private final Key key;
    /**
     * img is set by getImg and read by datasetForTraining, analyzer, write and cancel; gt is set
     * only by getGT.
     */
    private ImagePlus img, gt;

    public Processor(Parameters params, RunningMode mode) {
        // TRAINING reads IN_TRAINING, ANALYSIS reads IN_ANALYSIS, and any other mode (VALIDATION
        // here) reads IN_EVAL.
        key = mode == RunningMode.TRAINING ? Key.IN_TRAINING : mode == RunningMode.ANALYSIS ? Key.IN_ANALYSIS : Key.IN_EVAL;
    }

    public ImagePlus getGT() {
        ImageStack stack = null;
        for (File f : Parameters.storage.getDirList(Parameters.getPattern(Key.GT_DIR), Parameters.getPath(Key.GT_DIR))) {
            // Each label file becomes one slice named after the file, and the first file sets the
            // stack size. convertToByte(false) keeps grey levels unscaled, so 0, 1 and 2 stay
            // class values.
            stack = add(stack, f, IJ.openImage(f.getPath()).getProcessor().convertToByte(false));
        }
        // With no label files, a single 1×1 slice of value 0 is returned, so callers always get an
        // image with one slice.
        if (stack == null) {
            IJ.log("No label images in " + Parameters.getPath(Key.GT_DIR));
            stack = new ImageStack(1, 1);
            stack.addSlice(new ByteProcessor(1, 1));
        }
        gt = new ImagePlus("Labels", stack);
        return gt;
    }

    public ImagePlus getImg(ImagePlus gt) {
        String dir = Parameters.getPath(key);
        File[] files = Parameters.storage.getDirList(Parameters.getPattern(key), dir);
        // When labels are given and gtFromImageName is set, the listed images are reordered to
        // follow the label slices.
        if (gt != null && Parameters.gtFromImageName) {
            String pattern = Parameters.getPattern(Key.GT_DIR);
            File[] paired = new File[gt.getStackSize()];
            for (int s = 1; s <= paired.length; s++) {
                String label = gt.getStack().getSliceLabel(s);
                for (File f : files) {
                    // replace drops every occurrence of the GT pattern from the label name, and
                    // then the extensions are cut. For example, label a_GT.tif with pattern _GT
                    // gives a, which matches image a.tif. A slice without a label never matches,
                    // and if several images match, the last one listed wins.
                    if (label != null && baseName(f.getName()).equals(baseName(label.replace(pattern, "")))) {
                        paired[s - 1] = f;
                    }
                }
                // One unmatched label aborts the whole read with an empty image.
                if (paired[s - 1] == null) {
                    IJ.log("No image for label image " + label);
                    return new ImagePlus();
                }
            }
            // From here on the files are in label order, so image slice s pairs with label slice
            // s; images without a label are left out.
            files = paired;
        }
        ImageStack stack = null;
        for (File f : files) {
            ImagePlus imp = IJ.openImage(f.getPath());
            // An unreadable file aborts the read with an empty image, and nothing is stacked.
            if (imp == null) {
                IJ.log("Cannot open " + f);
                return new ImagePlus();
            }
            // The features need three colour channels, so every image is made RGB whatever its
            // type.
            ImageProcessor ip = imp.getProcessor().convertToRGB();
            // resizeOnRead scales each image bilinearly to the label size so that features and
            // labels cover the same pixels.
            if (gt != null && Parameters.resizeOnRead) {
                ip.setInterpolationMethod(ImageProcessor.BILINEAR);
                ip = ip.resize(gt.getWidth(), gt.getHeight());
            }
            stack = add(stack, f, ip);
        }
        if (stack == null) {
            IJ.log("No images in " + dir);
            img = new ImagePlus();
        } else {
            // The stack is titled after the image folder's name, and write names CSV files from
            // that title: folder in with pattern _islets gives in_islets.csv. The title is also
            // recorded as this key's oldTitle.
            img = new ImagePlus(new File(dir).getName(), stack);
            Parameters.getData(key).oldTitle = img.getTitle();
        }
        return img;
    }

    private static ImageStack add(ImageStack stack, File f, ImageProcessor ip) {
        // The stack takes the first slice's size, and later slices must match it.
        if (stack == null) stack = new ImageStack(ip.getWidth(), ip.getHeight());
        stack.addSlice(f.getName(), ip);
        return stack;
    }

    /**
     * Strips only the last extension: a.b.tif gives a.b, and a name without a dot is kept whole.
     */
    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Selects the pixels exactly equal to value. It works on a copy so the threshold is not left
     * on the label slice.
     */
    private static Roi outline(ImageProcessor labels, int value) {
        ImageProcessor ip = labels.duplicate();
        ip.setThreshold(value, value, ImageProcessor.NO_LUT_UPDATE);
        return new ThresholdToSelection().convert(ip);
    }

    /**
     * Outlines each non-background class of every label slice on img, with each roi pinned to its
     * slice, then shows img; gt and img need the same slice count.
     */
    public void roisToOverlay(ImagePlus gt, ImagePlus img) {
        Overlay overlay = new Overlay();
        for (int s = 1; s <= gt.getStackSize(); s++) {
            for (Map.Entry<GT, Integer> e : Parameters.gtMap.entrySet()) {
                // Background gets no outline, and a null roi from the conversion is not added.
                Roi roi = e.getKey() == GT.background ? null : outline(gt.getStack().getProcessor(s), e.getValue());
                if (roi != null) {
                    roi.setStrokeColor(COLORS[e.getKey().ordinal()]);
                    roi.setPosition(s);
                    overlay.add(roi);
                }
            }
        }
        img.setOverlay(overlay);
        img.show();
    }

    /** Colour channels, raw and Gaussian-smoothed; features[f][pixel]. */
    private static float[][] features(ImageProcessor rgb) {
        float[][] features = new float[FEATURES][];
        for (int c = 0; c < 3; c++) {
            for (int s = 0; s < SIGMAS.length; s++) {
                // toFloat is called again for each sigma and never changes rgb, so each blur
                // starts from the unblurred channel.
                FloatProcessor fp = rgb.toFloat(c, null);
                if (SIGMAS[s] > 0) fp.blurGaussian(SIGMAS[s]);
                // The feature index is channel × 4 + sigma index: green (c 1) at sigma 2 (s 2) is
                // feature 6. Each array holds one value per pixel in row order, the same index
                // that labels.get(i) uses.
                features[c * SIGMAS.length + s] = (float[]) fp.getPixels();
            }
        }
        return features;
    }

    /**
     * Builds 12 numeric attributes f0 to f11 and then a nominal class whose values are the GT
     * names in gtMap key order. For the EnumMap that order is background, EXO, ISL, so class index
     * 2 is ISL.
     */
    private static Instances header() {
        ArrayList<Attribute> attributes = new ArrayList<>();
        for (int f = 0; f < FEATURES; f++) attributes.add(new Attribute("f" + f));
        List<String> classes = new ArrayList<>();
        for (GT g : Parameters.gtMap.keySet()) classes.add(g.name());
        attributes.add(new Attribute("class", classes));
        Instances set = new Instances("islets", attributes, 0);
        set.setClassIndex(FEATURES);
        return set;
    }

    /**
     * Needs gt and img read first, with matching slices and sizes.
     */
    public Instances datasetForTraining() {
        Instances set = header();
        // classOf maps a label grey level to its class index, or -1 for levels not in gtMap.
        // Levels stored in gtMap must lie in 0 to 255. With the defaults, level 2 maps to ISL,
        // index 2.
        int[] classOf = new int[256];
        Arrays.fill(classOf, -1);
        for (Map.Entry<GT, Integer> e : Parameters.gtMap.entrySet()) {
            classOf[e.getValue()] = set.classAttribute().indexOfValue(e.getKey().name());
        }
        // The fixed seed means the same images give the same sample on every run.
        Random random = new Random(1);
        for (int s = 1; s <= gt.getStackSize(); s++) {
            ImageProcessor labels = gt.getStack().getProcessor(s);
            float[][] features = features(img.getStack().getProcessor(s));
            // The histogram gives each level's pixel count, which sets that level's sampling rate.
            int[] count = labels.getHistogram();
            for (int i = 0; i < labels.getPixelCount(); i++) {
                int v = labels.get(i);
                // Keeps a pixel with probability min(1, SAMPLES / count): a class of 8000 pixels
                // keeps each with chance 2000/8000, about 2000 in all, while a class of 500 keeps
                // every pixel. Unmapped levels are skipped before nextInt, and count[v] is at
                // least 1 because this pixel has level v.
                if (classOf[v] >= 0 && random.nextInt(count[v]) < SAMPLES) {
                    double[] values = new double[FEATURES + 1];
                    for (int f = 0; f < FEATURES; f++) values[f] = features[f][i];
                    values[FEATURES] = classOf[v];
                    // Weight 1; the class is stored as its index into the nominal class attribute.
                    set.add(new DenseInstance(1, values));
                }
            }
        }
        return set;
    }

    /**
     * Trains on a new thread so the caller is not blocked; startBtn is re-enabled when training
     * ends, whether it succeeded or not.
     */
    public void wekaTrainer(Instances set, JButton startBtn) {
        new Thread(() -> {
            try {
                RandomForest forest = new RandomForest();
                forest.buildClassifier(set);
                String path = Parameters.getPath(Key.CLASSIFIER_NAME);
                // Saves the forest with an empty copy of the dataset header. analyzer reads them
                // back as model[0] and model[1] and needs the header for the attributes and class
                // names.
                SerializationHelper.writeAll(path, new Object[]{forest, new Instances(set, 0)});
                IJ.log("Classifier saved to " + path);
            } catch (Exception e) {
                // Errors, failed writes included, are reported through ImageJ, since the thread
                // has no caller to catch them.
                IJ.handleException(e);
            } finally {
                // A confirmation holds for one training only; the button is changed on the Swing
                // event thread.
                Parameters.classifierConfirmed = false;
                SwingUtilities.invokeLater(() -> startBtn.setEnabled(true));
            }
        }).start();
    }

    /**
     * Closes the images read for this run and drops the overwrite confirmation.
     */
    public void cancel() {
        if (img != null) img.close();
        Parameters.classifierConfirmed = false;
    }

    /**
     * Needs img from getImg. Throws IOException when the model cannot be read or a pixel cannot be
     * classified.
     */
    public ImagePlus analyzer() throws IOException {
        Object[] model;
        try {
            model = SerializationHelper.readAll(Parameters.getPath(Key.CLASSIFIER_NAME));
        } catch (Exception e) {
            throw new IOException(e);
        }
        Classifier classifier = (Classifier) model[0];
        Instances header = (Instances) model[1];
        // labelOf turns a class index of the saved model into the current grey level for that
        // class name, so the output follows today's gtMap. For example, if gtMap now gives ISL the
        // level 5, class 2 is written as 5. A name absent from gtMap maps to 0, and a name that is
        // not a GT constant makes valueOf throw.
        int[] labelOf = new int[header.numClasses()];
        for (int c = 0; c < labelOf.length; c++) {
            labelOf[c] = Parameters.gtMap.getOrDefault(GT.valueOf(header.classAttribute().value(c)), 0);
        }
        int islet = Parameters.gtMap.get(GT.ISL);
        // dXpixNorm is the pixel side in µm, so one pixel covers its square: 0.5 µm gives 0.25
        // µm².
        double pixelArea = Parameters.dXpixNorm * Parameters.dXpixNorm;
        ImageStack segmented = new ImageStack(img.getWidth(), img.getHeight());
        Overlay overlay = new Overlay();
        StringBuilder csv = new StringBuilder("Image,Operator,Islets,Islet area [um2],Mean islet area [um2]\n");
        for (int s = 1; s <= img.getStackSize(); s++) {
            float[][] features = features(img.getStack().getProcessor(s));
            ByteProcessor labels = new ByteProcessor(img.getWidth(), img.getHeight());
            // One instance is reused for every pixel. Linking it to the header gives it the
            // model's attributes, and its class value is left unset.
            Instance pixel = new DenseInstance(FEATURES + 1);
            pixel.setDataset(header);
            for (int i = 0; i < labels.getPixelCount(); i++) {
                for (int f = 0; f < FEATURES; f++) pixel.setValue(f, features[f][i]);
                try {
                    // classifyInstance returns the class index as a double, and the cast selects
                    // the matching entry of labelOf.
                    labels.set(i, labelOf[(int) classifier.classifyInstance(pixel)]);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            // Segmented slices keep the image names so that validator's CSV rows name the images.
            segmented.addSlice(img.getStack().getSliceLabel(s), labels);

            // Only the islet level is thresholded, so the particle analyzer sees islets alone.
            labels.setThreshold(islet, islet, ImageProcessor.NO_LUT_UPDATE);
            ResultsTable rt = new ResultsTable();
            ImagePlus maskImp = new ImagePlus("", labels);
            // The outlines go to maskImp's overlay and no window opens. AREA fills rt with one row
            // per islet, and sizes from 0 to infinity count every islet. maskImp is new and has no
            // calibration set, so areas are in pixels.
            new ParticleAnalyzer(ParticleAnalyzer.OVERLAY | ParticleAnalyzer.SHOW_NONE, ParticleAnalyzer.AREA, rt,
                    0, Double.POSITIVE_INFINITY).analyze(maskImp, labels);
            if (maskImp.getOverlay() != null) {
                // Outlines are recoloured and pinned to slice s before they join the stack's
                // overlay.
                for (Roi roi : maskImp.getOverlay().toArray()) {
                    roi.setStrokeColor(Color.YELLOW);
                    roi.setPosition(s);
                    overlay.add(roi);
                }
            }
            double area = 0;
            // Pixel areas are summed and scaled: islets of 100 and 60 pixels at 0.5 µm give 160 ×
            // 0.25 = 40 µm², with a mean of 20.
            for (int r = 0; r < rt.size(); r++) area += rt.getValueAsDouble(ResultsTable.AREA, r) * pixelArea;
            // The mean is written as 0 when no islet is found, instead of dividing by zero.
            csv.append(String.format("%s,%s,%d,%.3f,%.3f%n", img.getStack().getSliceLabel(s), Parameters.operator,
                    rt.size(), area, rt.size() == 0 ? 0 : area / rt.size()));
        }
        // Shows img with every islet outline, writes the CSV to the OUTPUT folder, and returns the
        // label stack for validator.
        img.setOverlay(overlay);
        img.show();
        write(Key.OUTPUT, csv);
        return new ImagePlus("Segmented", segmented);
    }

    /**
     * Compares slice s of gt with slice s of segmented, so both need the same slice count and
     * size. Only pixels equal to the ISL level count as islet in either image.
     */
    public void validator(ImagePlus gt, ImagePlus segmented) {
        int islet = Parameters.gtMap.get(GT.ISL);
        StringBuilder csv = new StringBuilder("Image,TP,FP,FN,Precision,Recall,Dice,Jaccard\n");
        for (int s = 1; s <= gt.getStackSize(); s++) {
            ImageProcessor truth = gt.getStack().getProcessor(s);
            ImageProcessor found = segmented.getStack().getProcessor(s);
            double tp = 0, fp = 0, fn = 0;
            for (int i = 0; i < truth.getPixelCount(); i++) {
                // A pixel that is islet in both counts as TP, only in segmented as FP, only in the
                // truth as FN; a pixel that is islet in neither counts nowhere.
                boolean t = truth.get(i) == islet, f = found.get(i) == islet;
                if (t && f) tp++;
                else if (f) fp++;
                else if (t) fn++;
            }
            // Precision is TP/(TP+FP), recall TP/(TP+FN), Dice 2TP/(2TP+FP+FN) and Jaccard
            // TP/(TP+FP+FN). TP 100, FP 100 and FN 20 give 0.5000, 0.8333, 0.6250 and 0.4545. A
            // slice with no islet pixels anywhere gives 0/0, which is printed as NaN.
            csv.append(String.format("%s,%.0f,%.0f,%.0f,%.4f,%.4f,%.4f,%.4f%n", segmented.getStack().getSliceLabel(s),
                    tp, fp, fn, tp / (tp + fp), tp / (tp + fn), 2 * tp / (2 * tp + fp + fn), tp / (tp + fp + fn)));
        }
        write(Key.VALIDATION, csv);
    }

    /**
     * Names the file from img's title plus the key's pattern, in the key's folder, so getImg must
     * have run. A write failure shows an ImageJ error and is not thrown.
     */
    private void write(Key key, StringBuilder csv) {
        File file = new File(Parameters.getPath(key), img.getTitle() + Parameters.getPattern(key) + ".csv");
        try {
            Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
            IJ.log("Results written to " + file);
        } catch (IOException e) {
            IJ.error("Could not write " + file);
        }
    }
}

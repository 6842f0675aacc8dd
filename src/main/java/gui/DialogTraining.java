/*
 * Builds and drives the main window for running analysis, training or validation. The visible
 * window is a separate JDialog made in the constructor; this instance acts as the Run button's
 * listener and holds the mode and the current images. The radio buttons set mode, toggle static
 * flags on Parameters and switch the card that holds the mode's path panes. Run then dispatches on
 * mode. Training checks the classifier, loads the ground truth and images, overlays ROIs and opens
 * a confirm dialog whose "yes" starts training. Analysis runs the analyzer, and validation also
 * runs the validator on the ground truth and the result. Settings are shared through static
 * Parameters fields and Parameters.storage.
 */
package gui;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;
import IsletJ.util.ClassifierFile;

import gui.components.ButtonGrp;
import gui.components.DoubleSpinner;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ImageStatistics;

import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

/**
 * Main dialog Pane for IsletJ
 *
 */
public class DialogTraining extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;
    private Parameters params;
    private JTextField patternLab = new JTextField();
    /**
     * These are refilled on each run by getGTandImg or runAnalysis and read by later steps of that
     * same run.
     */
    private ImagePlus img, gt, segmented; // new image
    /**
     * A new Processor is made on each run, and the handlers in the confirm dialog use whichever
     * one is current when they fire.
     */
    private Processor processor;
    private ButtonGrp startinfo;
    private JButton startBtn = new JButton("Run");
    private JButton saveBtn = new JButton("Save");
    private JButton loadBtn = new JButton("Load");
    private JButton infoBtn = new JButton("About");
    private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING);
    private JRadioButton btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);
    private JRadioButton btnEvaluation = new JRadioButton(StrDefs.EVALUATION);
    /**
     * Starts at ANALYSIS to match btnAnalysis being selected. Only the radio listeners change it.
     */
    private RunningMode mode = RunningMode.ANALYSIS;
    private PathSelectionPane fileDirSel;
    private PathSelectionPane labelDirSel;
    private PathSelectionPane resultDirSel;

    private PathSelectionPane evalLabelDirSel;
    private PathSelectionPane evalResultDirSel;


    /**
     * Remembers the old title of Image and brings this as well to front
     */
    private void windowToFront(Parameters params) {

        // If an image window is current it is raised; otherwise the window with the remembered
        // title is raised, provided that title is not empty.
        String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle(); // get the old title name

        ImagePlus cur = WindowManager.getCurrentImage();

        if (cur != null) {
            WindowManager.toFront((Frame) WindowManager.getWindow(cur.getTitle()));
        } else if (!oldTitle.isEmpty()) {

            WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));
        }
    }

    /**
     * Dialog window for asking whether gt are correctly selected (Training)
     *
     * @param startBtn
     */
    private void confirm(JButton startBtn) {
        // The confirm dialog is non-modal and has no owner, so Run's handler returns right away
        // and the outcome is handled by the buttons below.
        Frame f = null;
        final JDialog dialog = new JDialog(f, "Confirm data", false);
        // Closing the window counts as cancel: the start button is re-enabled and the processor is
        // cancelled.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                startBtn.setEnabled(true);
                processor.cancel();
                super.windowClosing(e);
            }
        });
        Container cp = dialog.getContentPane();
        cp.setLayout(new BorderLayout());
        JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
        cp.add(l, BorderLayout.NORTH);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());

        JButton yes = new JButton(StrDefs.USE_DATA);
        yes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // startBtn is handed to wekaTrainer, and this handler does not re-enable it. mode
                // is read when the button is clicked, not when the dialog opened.
                dialog.dispose();

                if (mode == RunningMode.TRAINING) {

                    Instances set = processor.datasetForTraining();
                    processor.wekaTrainer(set, startBtn);

                }
            }
        });
        p.add(yes);
        JButton no = new JButton(StrDefs.CANCEL_SEL);
        no.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startBtn.setEnabled(true);
                processor.cancel();
                dialog.dispose();
            }
        });
        p.add(no);
        cp.add(p, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.toFront();
    }

    /**
     * True when a file exists at the stored classifier path.
     */
    private boolean classFileExist() {
        return new File(Parameters.getPath(Key.CLASSIFIER_NAME)).exists();
    }

    /**
     * actionPerformed ignores the return value and reads Parameters.classifierConfirmed, which
     * this method sets to true or clears.
     */
    private boolean confirmClassifier() {

        boolean result = true;

        // An existing classifier that is not yet confirmed goes to ClassifierFile.checkFile. A
        // missing file, or one already confirmed, is marked confirmed directly.
        if (classFileExist() && (!Parameters.classifierConfirmed)) {
            ClassifierFile.checkFile(new File(Parameters.getPath(Key.CLASSIFIER_NAME)));
        } else {
            Parameters.classifierConfirmed = true;
        }

        // Images and labels in the same directory are allowed only when a GT pattern tells them
        // apart; an empty pattern gives an error and clears confirmation.
        if (Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)) && Parameters.getPattern(Key.GT_DIR).equals("")) {
            IJ.error(StrDefs.SAME_DIR_ERROR);
            Parameters.classifierConfirmed = false;
            result = false;
        }

        return result;

    }


    /**
     * GT levels are reset before each load so that a binary reduction from an earlier run does not
     * carry over.
     */
    private void getGTandImg() {
        Parameters.resetGTLevels();
        processor = new Processor(params, mode);
        gt = processor.getGT();

        ImageStatistics stats = gt.getStatistics();

        // A label image whose highest value is 1 is treated as binary: EXO is removed and ISL is
        // mapped to 1. Example: labels {0,1} give max 1.0 and become binary; labels {0,1,2} give
        // max 2.0 and keep EXO.
        if (stats.max == 1.0) { // binary classification

            Parameters.gtMap.remove(Parameters.GT.EXO);
            Parameters.gtMap.put(Parameters.GT.ISL, 1);

        }

        img = processor.getImg(gt);
    }

    private void runAnalysis() {
        runAnalysis(null);
    }

    /**
     * gt is null when called from runAnalysis(), so the processor loads images without ground
     * truth.
     */
    private void runAnalysis(ImagePlus gt) {


        Parameters.resetGTLevels();

        // gtFromImageName is turned off for the run and set back afterwards. The restore runs only
        // if no unchecked exception escapes first.
        boolean saveGTFlag = Parameters.gtFromImageName;

        Parameters.gtFromImageName = false;

        windowToFront(params);
        processor = new Processor(params, mode);
        img = processor.getImg(gt);

        if (img != null) {
            img.show();

            // The analyzer runs only on a non-empty stack; an IOException from it is reported as a
            // missing classifier.
            if (img.getStack().getSize() != 0) {
                try {
                    processor.analyzer();
                } catch (IOException e) {
                    IJ.error("Classifier not found");
                }
            }

        }

        Parameters.gtFromImageName = saveGTFlag;
    }

    private void runValidation() {
        getGTandImg();
        if (img != null && img.getStack().getSize() != 0) {
            try {
                // The segmentation returned by the analyzer is checked against the ground truth
                // loaded by getGTandImg.
                segmented = processor.analyzer();
                processor.validator(gt, segmented);

            } catch (IOException e) {
                IJ.error("Classifier not found");
            }
        }
    }


    /**
     * Used around the blocking analysis and validation runs; startBtnEnable also restores the
     * "Run" label.
     */
    private void startBtnDisable(String text) {
        startBtn.setEnabled(false);
        startBtn.setText(text);
    }

    private void startBtnEnable() {
        startBtn.setEnabled(true);
        startBtn.setText("Run");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        //Start button pressed, analysis or image acquisition are running
        if (e.getSource() == startBtn) {

            // Every open ImageJ window is closed before each run, whatever the mode.
            WindowManager.closeAllWindows();

            switch (mode) {
                case TRAINING:

                    // Set Label Dir and Image Dir be the same for GUI single Dir input option
                    if (Parameters.useSingleDir) {
                        // In single-directory mode, labels are read from the training image
                        // directory, so the GT pattern alone separates them.
                        Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
                    }

                    confirmClassifier(); // checks for classifier existence, GT in same Folder as img?


                    // Each branch of the training case ends in break, so control never falls
                    // through into ANALYSIS. The button stays disabled after confirm opens, until
                    // one of that dialog's handlers runs.
                    if (Parameters.classifierConfirmed) {

                        startBtn.setEnabled(false); // block while training

                        windowToFront(params);
                        getGTandImg();

                        if (img == null || (img.getStack().getSize() == 0)) { // when image / GT will be null
                            startBtnEnable();
                            break;
                        } else if (img != null) {
                            processor.roisToOverlay(gt, img);

                            confirm(startBtn);
                            break;
                        }
                    } else {
                        break;
                    }

                case ANALYSIS:

                    startBtnDisable("Running..");

                    runAnalysis();

                    startBtnEnable();

                    break;

                case VALIDATION:

                    // In single-directory mode, validation labels are read from the evaluation
                    // input directory.
                    if (Parameters.useSingleDir) {
                        Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_EVAL));
                    }

                    startBtnDisable("Running..");

                    runValidation();

                    startBtnEnable();


                    break;
            }
        }
    }

    /**
     * Prefers the current classifier path, then the old one, and reports an error if neither file
     * exists.
     */
    private void testExistClassifier(PathSelectionPane pane) {

        File newClasf = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
        File oldClasf = new File(Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
        if (!newClasf.exists() && !oldClasf.exists()) {
            IJ.error("You have to select an existing classifier!");
        } else if (newClasf.exists()) {
            pane.setPath(Key.CLASSIFIER_NAME);
        } else {
            pane.setPath(Key.OLD_CLASSIFIER_NAME);
        }
    }

    /**
     * Builds the rows for pixel size and operator. Both write their values to static Parameters
     * fields and to storage as the user edits them.
     */
    private JPanel pixSizePane() {

        JPanel pane = new JPanel();
        pane.setLayout(new MigLayout("ins 0, wrap 1", "[left, grow, fill, push]"));


        // PixelSize
        JPanel pixPane = new JPanel(new MigLayout("ins 0"));
        JLabel label = new JLabel("Pixel size:");
        pixPane.add(label);
        // The spinner starts from the stored normalized pixel size.
        final DoubleSpinner spinner = new DoubleSpinner(Parameters.dXpixNorm, 0.0, 9.99, 0.01, 3);
        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                double val = spinner.get();
                // The value is kept as a float in Parameters.dXpixNorm and as a double in storage.
                Parameters.dXpixNorm = (float) val;
                Parameters.setDouble(Key.PIXSIZE, val);

            }
        });

        final JSpinner.NumberEditor numEditor = (JSpinner.NumberEditor) spinner.getEditor();
        final JTextField editor = numEditor.getTextField();

        editor.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            // Commits typed text on focus loss without waiting for Enter. Parsing expects a "."
            // decimal separator, which the English FORMAT locale set in the constructor provides.
            // Non-numeric text is not committed; the editor reverts it.
            public void focusLost(FocusEvent e) {
                try {
                    spinner.set(Double.parseDouble(editor.getText().trim()));
                } catch (NumberFormatException ex) {
                }
            }
        });

        pixPane.add(spinner);
        JLabel units = new JLabel("[\u00B5m]");
        pixPane.add(units, "wrap 1");

        pane.add(pixPane);

        // Operator
        JPanel opPane = new JPanel(new MigLayout("ins 0", "[][grow, fill, push]"));
        opPane.add(new JLabel("Operator"), "");

        final JTextField op = new JTextField(Parameters.operator);
        // The operator name is saved only when the field loses focus, so text typed just before
        // the window closes without a focus change is not stored.
        op.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {

                String s = op.getText();
                Parameters.operator = s;
                Parameters.storage.putString(Key.OPERATOR, s);
            }
        });

        opPane.add(op, "growx, push");
        pane.add(opPane);

        return pane;
    }

    /**
     * The instance's fields are set up before this body runs, so the buttons declared as fields
     * already exist when the look and feel changes below.
     */
    public DialogTraining(Parameters params, RunningMode defaultMode) {

        this.params = params;
        // Use English number formatting for the numeric text fields
        Locale.setDefault(Locale.Category.FORMAT, Locale.ENGLISH);

        // Only components created after this call are built with the cross-platform look and feel.
        try { // Set cross-platform L&F
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
            e1.printStackTrace();
        }

        PathSelectionPane classifierSel;

        // Set defaults for validation
        Parameters.setPath(Key.VALIDATION, Parameters.getPath(Key.OUTPUT));
        // The validation output directory and "_EVAL" pattern are reset on every construction,
        // replacing any stored values.
        Parameters.setPattern(Key.VALIDATION, "_EVAL");

        final JDialog trainingPane = new JDialog();
        trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));
        trainingPane.setTitle("IsletJ");


        // Mode selection: Analysis, Training or Evaluation
        ButtonGroup modeSelRadio = new ButtonGroup();
        // This ButtonGroup makes the three buttons mutually exclusive. The ButtonGrp below only
        // holds them in the layout.
        modeSelRadio.add(btnAnalysis);
        modeSelRadio.add(btnTraining);
        modeSelRadio.add(btnEvaluation);

        ButtonGrp modeSel = new ButtonGrp();

        modeSel.add(btnAnalysis);
        modeSel.add(btnTraining);
        modeSel.add(btnEvaluation);

        trainingPane.add(modeSel);


        // Image pattern
        Key key = null;
        // defaultMode only decides which input key the image pane starts on. mode, the selected
        // radio button and the first card shown all start at analysis.
        boolean fileSel = false;

        switch (defaultMode) {
            case TRAINING:
                key = Key.IN_TRAINING;
                break;
            case ANALYSIS:
                key = Key.IN_ANALYSIS;
                break;
            case VALIDATION:
                key = Key.IN_EVAL;
                break;
            default:
                throw new IllegalStateException("defaultMode not defined");
        }

        // With a single directory, the input pane also carries a GT pattern field, and no separate
        // label panes are made.
        if (Parameters.useSingleDir) {

            fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, key, "Image pattern", "", fileSel, "GT pattern");
        } else {
            fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, key, "Image pattern", "", fileSel);

        }


        trainingPane.add(fileDirSel);


        trainingPane.add(pixSizePane());


        classifierSel = new PathSelectionPane(params, StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true);
        trainingPane.add(classifierSel);

        // Output for Analysis
        resultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER, Key.OUTPUT, "File suffix", StrDefs.OUTPUT_PATH_TIP, false);

        // Output for Validation
        evalResultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER, Key.OUTPUT, "File suffix", StrDefs.OUTPUT_PATH_TIP, false);

        // One card per mode
        CardLayout cards = new CardLayout();
        // Each card is registered under RunningMode.toString(), the same string cards.show uses.
        JPanel panels = new JPanel(cards);
        JPanel analysisCard = new JPanel();
        analysisCard.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
        JPanel trainingCard = new JPanel();
        trainingCard.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

        JPanel evaluationCard = new JPanel();
        evaluationCard.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));

        // Two label panes are needed because a Swing component can have only one parent. For the
        // same reason resultDirSel and evalResultDirSel are separate panes bound to the same
        // OUTPUT key.
        if (!Parameters.useSingleDir) {
            labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
            evalLabelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
            trainingCard.add(labelDirSel);
            evaluationCard.add(evalLabelDirSel);
        } else {
            // evalLabelDirSel stays null in this case by default, and both listeners below check
            // for null before using either pane.
            labelDirSel = null;
        }


        // Info during Analysis mode : Contours shown
        JLabel text = new JLabel(StrDefs.HELP_CONTOURS);
        text.setLayout(new MigLayout("ins 0", ""));

        analysisCard.add(resultDirSel);
        analysisCard.add(text);

        evaluationCard.add(evalResultDirSel);

        panels.add(analysisCard, RunningMode.ANALYSIS.toString());
        panels.add(trainingCard, RunningMode.TRAINING.toString());
        panels.add(evaluationCard, RunningMode.VALIDATION.toString());


        trainingPane.add(panels);

        // Panel for startup
        startBtn.setBackground(Color.GREEN);
        startinfo = new ButtonGrp();
        startBtn.addActionListener(this);
        startinfo.vSetup(startBtn, infoBtn);

        trainingPane.add(startinfo); // Placed on last row

        // The dialog is packed and shown before the radio listeners are attached.
        trainingPane.pack();

        cards.show(panels, mode.toString());
        trainingPane.setVisible(true);

        // Radio Button Actions
        btnAnalysis.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Analysis reads an existing classifier, so overwrite checking and resize-on-read
                // are turned off, and the classifier path is checked again.
                mode = RunningMode.ANALYSIS;
                Parameters.classifierOwriteCheck = false;
                Parameters.resizeOnRead = false;
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                testExistClassifier(classifierSel);
                fileDirSel.setKey(Key.IN_ANALYSIS);
                cards.show(panels, mode.toString());

            }
        });

        // Button Action Training
        btnTraining.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Training writes a classifier, so overwrite checking and resize-on-read are
                // turned on, and no existing file is required.
                mode = RunningMode.TRAINING;
                Parameters.classifierOwriteCheck = true;
                Parameters.resizeOnRead = true;
                fileDirSel.setKey(Key.IN_TRAINING);
                if (labelDirSel != null) labelDirSel.setGTPattern(Key.GT_DIR);
                classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);
                cards.show(panels, mode.toString());
            }
        });

        btnEvaluation.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Validation uses an existing classifier like analysis does, and also refreshes
                // the GT pattern on its label pane.
                mode = RunningMode.VALIDATION;
                Parameters.classifierOwriteCheck = false;
                Parameters.resizeOnRead = false;
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
                testExistClassifier(classifierSel);
                fileDirSel.setKey(Key.IN_EVAL);
                if (evalLabelDirSel != null) evalLabelDirSel.setGTPattern(Key.GT_DIR);
                cards.show(panels, mode.toString());
            }
        });

        infoBtn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                IJ.showMessage("About", StrDefs.ABOUT);
            }

        });
    }

}

/*
 * Builds a titled row for choosing a folder or file, with optional rows for a name pattern and a
 * ground-truth pattern. Each field writes into Parameters under the pane's current key on Enter or
 * focus loss. The browse button stores its choice at once. setKey retargets the pane and reloads
 * its fields, and it also runs whenever the pane is added to a window, so the fields show what is
 * stored.
 */
package gui.components;

import IsletJ.Key;
import IsletJ.Parameters;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/** A titled path field with a browse button and optional pattern fields, stored under a key. */
public class PathSelectionPane extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Not final: setKey changes it, and the save lambdas read this.key when they run, so later
     * edits are stored under the new key.
     */
    private Key key;
    private final JTextField path = new JTextField(30);
    /**
     * Null unless a constructor or setGTPattern created them.
     */
    private JTextField pattern, gtPattern;
    private final TitledBorder border;

    public PathSelectionPane(Parameters params, String title, Key key, String tooltip, boolean fileSel) {
        this(params, title, key, null, tooltip, fileSel);
    }

    public PathSelectionPane(Parameters params, String title, Key key, String patternLabel, String tooltip,
                             boolean fileSel) {
        // Three columns: the path spans two beside the browse button, and each pattern row is a
        // label with a field spanning two.
        super(new MigLayout("ins 0, wrap 3", "[][grow, fill, push][]"));
        this.key = key;
        border = BorderFactory.createTitledBorder(title);
        setBorder(border);
        path.setToolTipText(tooltip);
        path.setText(Parameters.getPath(key));
        store(path, () -> Parameters.setPath(this.key, path.getText()));
        add(path, "span 2");
        path.addAncestorListener(new AncestorListener() { // panes of one key show its stored values
            public void ancestorAdded(AncestorEvent e) {
                setKey(PathSelectionPane.this.key);
            }

            public void ancestorRemoved(AncestorEvent e) {
            }

            public void ancestorMoved(AncestorEvent e) {
            }
        });
        JButton browse = new JButton("Browse");
        browse.addActionListener(e -> {
            // The chooser opens at the path currently in the field.
            JFileChooser chooser = new JFileChooser(path.getText());
            chooser.setFileSelectionMode(fileSel ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
                path.setText(chooser.getSelectedFile().getPath());
                // setText fires no action or focus event, so the choice is stored here.
                Parameters.setPath(this.key, path.getText());
            }
        });
        add(browse);
        // The supplier follows the pane's current key; the ground-truth pattern added by the other
        // constructor is always stored under GT_DIR.
        if (patternLabel != null) pattern = patternField(patternLabel, () -> this.key);
    }

    public PathSelectionPane(Parameters params, String title, Key key, String patternLabel, String tooltip,
                             boolean fileSel, String gtPatternLabel) {
        this(params, title, key, patternLabel, tooltip, fileSel);
        gtPattern = patternField(gtPatternLabel, () -> Key.GT_DIR);
    }

    private void store(JTextField field, Runnable save) {
        field.addActionListener(e -> save.run());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                save.run();
            }
        });
    }

    private JTextField patternField(String label, Supplier<Key> k) {
        JTextField field = new JTextField(Parameters.getPattern(k.get()));
        store(field, () -> Parameters.setPattern(k.get(), field.getText()));
        add(new JLabel(label));
        add(field, "span 2");
        return field;
    }

    public void setTitle(String title) {
        border.setTitle(title);
        repaint();
    }

    public void setKey(Key k) {
        key = k;
        path.setText(Parameters.getPath(k));
        if (pattern != null) pattern.setText(Parameters.getPattern(k));
        // The ground-truth field always reloads the GT_DIR pattern, whatever key the pane has.
        if (gtPattern != null) gtPattern.setText(Parameters.getPattern(Key.GT_DIR));
    }

    /** Shows the path stored under k and stores it under this pane's key. */
    public void setPath(Key k) {
        path.setText(Parameters.getPath(k));
        Parameters.setPath(key, path.getText());
    }

    public void setGTPattern(Key k) {
        // Adds the field only once. pack makes the window grow to fit the new row, so the pane
        // must already sit in a window.
        if (gtPattern == null) {
            gtPattern = patternField("GT pattern", () -> k);
            SwingUtilities.getWindowAncestor(this).pack();
        }
    }
}

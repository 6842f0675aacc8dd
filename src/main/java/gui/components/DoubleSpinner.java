/*
 * A spinner over a number model with a minimum, maximum and step, showing a fixed count of
 * decimals, with get and set working on plain doubles.
 */
package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DoubleSpinner extends JSpinner {

    private static final long serialVersionUID = 1L;

    public DoubleSpinner(double value, double min, double max, double step, int decimals) {
        super(new SpinnerNumberModel(value, min, max, step));
        // decimals 2 gives the pattern 0.00: the two NUL characters are each turned into 0.
        setEditor(new JSpinner.NumberEditor(this, "0." + new String(new char[decimals]).replace('\0', '0')));
    }

    public double get() {
        return ((Number) getValue()).doubleValue();
    }

    public void set(double value) {
        setValue(value);
    }
}

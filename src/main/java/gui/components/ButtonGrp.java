/*
 * Lays two buttons in one row with no insets: the run button grows to fill the width, and the
 * about button keeps its size.
 */
package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ButtonGrp extends JPanel {

    private static final long serialVersionUID = 1L;

    public void vSetup(JButton run, JButton about) {
        setLayout(new MigLayout("ins 0", "[grow, fill][]"));
        add(run);
        add(about);
    }
}

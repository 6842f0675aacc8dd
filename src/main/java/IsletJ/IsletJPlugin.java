package IsletJ;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/** Plugins menu entry; the argument "single" keeps images and labels in one folder. */
public class IsletJPlugin implements PlugIn {

    @Override
    public void run(String arg) {
        Parameters.useSingleDir = "single".equals(arg);
        new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
    }
}

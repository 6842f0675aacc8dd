/*
 * The three tasks the plugin runs; Processor picks its input folder key from it.
 */
package IsletJ;

public enum RunningMode {
    TRAINING, ANALYSIS, VALIDATION
}

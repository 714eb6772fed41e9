/*
 * Stand-in for the outside ProgressDialog library, which no registry serves:
 * only the members that FuturaBT calls.
 */
package ProgressDialog;

import java.awt.Component;

public class ProgressUtil {

    public static ProgressMonitor createModalProgressMonitor(Component owner, int total, boolean indeterminate, int millisToPopup) {
        return new ProgressMonitor(owner, total, indeterminate, millisToPopup);
    }
}

/*
 * Stand-in for the outside ProgressDialog library, which no registry serves:
 * a modal progress dialog over the owner, shown once the work has run
 * millisToPopup ms and closed when current reaches total. The work runs on
 * its own thread and is never blocked by the dialog.
 */
package ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProgressMonitor {

    private final Component mOwner;
    private final int mTotal;
    private final boolean mIndeterminate;
    private final int mMillisToPopup;
    private volatile int mCurrent = 0;
    private volatile String mStatus = "";
    private JDialog mDialog;
    private JLabel mLabel;
    private JProgressBar mBar;

    ProgressMonitor(Component owner, int total, boolean indeterminate, int millisToPopup) {
        mOwner = owner;
        mTotal = total;
        mIndeterminate = indeterminate;
        mMillisToPopup = millisToPopup;
    }

    public void start(String status) {
        mStatus = status;
        Timer timer = new Timer(mMillisToPopup, e -> showDialog());
        timer.setRepeats(false);
        timer.start();
    }

    public int getCurrent() {
        return mCurrent;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setCurrent(String status, int current) {
        if (status != null) {
            mStatus = status;
        }
        mCurrent = current;
        SwingUtilities.invokeLater(this::update);
    }

    private void showDialog() {
        if (mCurrent >= mTotal) {
            return;
        }
        mDialog = new JDialog(JOptionPane.getFrameForComponent(mOwner), true);
        mLabel = new JLabel();
        mBar = new JProgressBar(0, mTotal);
        mBar.setIndeterminate(mIndeterminate);
        mDialog.add(mLabel, BorderLayout.NORTH);
        mDialog.add(mBar, BorderLayout.CENTER);
        update();
        mDialog.pack();
        mDialog.setLocationRelativeTo(mOwner);
        mDialog.setVisible(true);
    }

    private void update() {
        if (mDialog == null) {
            return;
        }
        if (mCurrent >= mTotal) {
            mDialog.dispose();
        } else {
            mLabel.setText(mStatus);
            mBar.setValue(mCurrent);
        }
    }
}

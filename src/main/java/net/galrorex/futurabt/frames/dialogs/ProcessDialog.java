/*
 * Shows a status line and a progress bar for a running job, with one way to abort it. The code
 * running the job registers an AbortEventListener and reports progress through setStatus. The
 * abort button calls every registered listener, then disposes the dialog. The window's close
 * button is set to do nothing, so that button is the only way to close it. Adding, removing and
 * notifying listeners all synchronize on the dialog.
 */
package net.galrorex.futurabt.frames.dialogs;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Fortschritt eines Vorgangs mit Abbruch
 */
public class ProcessDialog extends javax.swing.JDialog {

    public interface AbortEventListener {
        void aborted();
    }

    private final ArrayList<AbortEventListener> mListeners = new ArrayList<>();

    public ProcessDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(parent);
        updateLanguage();
    }

    public synchronized void addAbortListener(AbortEventListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeAbortListener(AbortEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * percent goes to a JProgressBar with its default range 0 to 100. Its model clamps the value,
     * so 150 shows as a full bar.
     */
    public void setStatus(int percent, String text) {
        pbProcess.setValue(percent);
        lbStatus.setText(text);
    }

    private void updateLanguage() {
        btnAbort.setText(ResourceBundle.getBundle("Bundle").getString("cancel"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lbStatus = new javax.swing.JLabel();
        pbProcess = new javax.swing.JProgressBar();
        btnAbort = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        // A single space instead of an empty text gives the label a line of height when pack()
        // sizes the dialog.
        lbStatus.setText(" ");
        getContentPane().add(lbStatus, java.awt.BorderLayout.PAGE_START);
        getContentPane().add(pbProcess, java.awt.BorderLayout.CENTER);

        btnAbort.setText("Abbrechen");
        btnAbort.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAbortActionPerformed(evt);
            }
        });
        getContentPane().add(btnAbort, java.awt.BorderLayout.PAGE_END);

        pack();
    }

    /**
     * Being synchronized, listeners cannot be added or removed from another thread while this loop
     * runs over the list.
     */
    private synchronized void btnAbortActionPerformed(java.awt.event.ActionEvent evt) {
        for (AbortEventListener listener : mListeners) {
            listener.aborted();
        }
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnAbort;
    private javax.swing.JLabel lbStatus;
    private javax.swing.JProgressBar pbProcess;
    // End of variables declaration
}

/*
 * Shifts one channel's curve of a CardDayAdjustment by a number of minutes and shows each step
 * live. Every spinner change calls moveGraph with the same graph, the channel and the spinner
 * value. OK just closes and keeps the last shift. Cancel first calls moveGraph with 0, then
 * closes. Closing with the window button disposes without that call, so it behaves like OK.
 */
package net.galrorex.futurabt.frames.dialogs;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.ResourceBundle;

import net.galrorex.futurabt.components.cards.CardDayAdjustment;

/**
 * Verschiebt die Kurve eines Kanals um Minuten; die Kurve folgt jeder Änderung
 */
public class MoveGraphDialog extends javax.swing.JDialog {

    /**
     * The card, graph list and channel are passed to every moveGraph call without change, and the
     * dialog keeps no copy of the graph.
     */
    private final CardDayAdjustment mCard;
    private final ArrayList<Point2D.Float> mGraph;
    private final int mChannel;

    public MoveGraphDialog(java.awt.Frame parent, boolean modal, CardDayAdjustment card, ArrayList<Point2D.Float> graph, int channel) {
        super(parent, modal);
        mCard = card;
        mGraph = graph;
        mChannel = channel;
        initComponents();
        setLocationRelativeTo(parent);
        updateLanguage();
    }

    private void updateLanguage() {
        setTitle(ResourceBundle.getBundle("Bundle").getString("move"));
        lbMinutes.setText(ResourceBundle.getBundle("Bundle").getString("minutes"));
        btnOk.setText(ResourceBundle.getBundle("Bundle").getString("ok"));
        btnCancel.setText(ResourceBundle.getBundle("Bundle").getString("cancel"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lbMinutes = new javax.swing.JLabel();
        spMinutes = new javax.swing.JSpinner();
        btnOk = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new java.awt.FlowLayout());

        lbMinutes.setText("Minuten");
        getContentPane().add(lbMinutes);

        // Starts at 0 and steps by single minutes within ±1440, which is 24 × 60, a full day
        // either way.
        spMinutes.setModel(new javax.swing.SpinnerNumberModel(0, -1440, 1440, 1));
        spMinutes.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                spMinutesStateChanged(evt);
            }
        });
        getContentPane().add(spMinutes);

        btnOk.setText("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });
        getContentPane().add(btnOk);

        btnCancel.setText("Abbrechen");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        getContentPane().add(btnCancel);

        pack();
    }

    private void spMinutesStateChanged(javax.swing.event.ChangeEvent evt) {
        // SpinnerNumberModel built from ints yields Integer values, so the cast holds. Each step
        // fires this, so going from 0 to 5 calls moveGraph five times: 1, 2, 3, 4, 5.
        mCard.moveGraph(mGraph, mChannel, (Integer) spMinutes.getValue());
    }

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Passing 0 is how cancelling asks the card to put the curve back.
        mCard.moveGraph(mGraph, mChannel, 0);
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.JLabel lbMinutes;
    private javax.swing.JSpinner spMinutes;
    // End of variables declaration
}

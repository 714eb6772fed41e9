/*
 * Offers one checkbox per entry of Globals.gBoards and reports the ticked boards through
 * getSelectedDevice. With moon false every box starts ticked. With moon true a box starts ticked
 * only if a blocking GET MOONACTIVE request for that board answers TRUE. OK only hides the dialog,
 * so the caller can still read the selection afterwards.
 */
package net.galrorex.futurabt.frames.dialogs;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Protocol;
import net.galrorex.futurabt.helper.Request;

/**
 * Auswahl der Boards: eine Checkbox je Board aus Globals.gBoards
 */
public class SelectBoardDialog extends javax.swing.JDialog {

    /**
     * Kept in the same order as Globals.gBoards. getSelectedDevice maps index i back to
     * gBoards.get(i), so that list must not change while the dialog is in use.
     */
    private final ArrayList<JCheckBox> mCheckBoxes = new ArrayList<>();

    public SelectBoardDialog(java.awt.Frame parent, boolean modal, boolean moon) {
        super(parent, modal);
        initComponents();
        for (String board : Globals.gBoards) {
            // The || short-circuits, so no request is sent without moon. Example: boards "1" and
            // "2" with moon true, where board 2 answers something other than TRUE, give a ticked
            // "Board 1" and an unticked "Board 2".
            JCheckBox chb = new JCheckBox("Board " + board, !moon || isMoonActive(board));
            mCheckBoxes.add(chb);
            pnlBoards.add(chb);
        }
        pack();
        setLocationRelativeTo(parent);
        updateLanguage();
    }

    /**
     * Any exception, such as no answer or a missing parameter, is logged and counts as not active.
     * Boards are asked one after another inside the constructor, so building the dialog waits for
     * each answer.
     */
    private boolean isMoonActive(String board) {
        try {
            Request r = Globals.gMessageQueue.sendBlockMessage(new Request(Protocol.GET, Protocol.MOONACTIVE, board), 1500);
            return r.getAnswerParameter(0).equals(Protocol.TRUE);
        } catch (Exception exp) {
            Features.Log(exp.getMessage());
            return false;
        }
    }

    private void updateLanguage() {
        btnOk.setText(ResourceBundle.getBundle("Bundle").getString("ok"));
    }

    /**
     * Returns an empty array when nothing is ticked.
     */
    public String[] getSelectedDevice() {
        ArrayList<String> selected = new ArrayList<>();
        for (int i = 0; i < mCheckBoxes.size(); i++) {
            if (mCheckBoxes.get(i).isSelected()) {
                selected.add(Globals.gBoards.get(i));
            }
        }
        return selected.toArray(new String[selected.size()]);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // initComponents does not pack. The constructor packs after adding the checkboxes, so the
        // size fits them.
        pnlBoards = new javax.swing.JPanel();
        btnOk = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        pnlBoards.setLayout(new javax.swing.BoxLayout(pnlBoards, javax.swing.BoxLayout.PAGE_AXIS));
        pnlBoards.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(pnlBoards, java.awt.BorderLayout.CENTER);

        btnOk.setText("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });
        getContentPane().add(btnOk, java.awt.BorderLayout.PAGE_END);
    }

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
        // Hiding instead of disposing keeps the dialog and its checkboxes for reading the
        // selection.
        setVisible(false);
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnOk;
    private javax.swing.JPanel pnlBoards;
    // End of variables declaration
}

/*
 * Swing settings panel that pushes the device name, the demo-loop flag and the language choice
 * into Globals.gMessageQueue. It stores the language code in Globals.gPrefs, makes it the default
 * Locale, and can start a firmware update from a chosen .fw file. Label texts and the five
 * language items are rebuilt from the "Bundle" resource bundle at construction and on every
 * validate(). getInformation reads the name and demo flag back from the device with blocking
 * requests, and the reset button simply calls it. The constructor must run initComponents first,
 * because updateLanguage and autoSelectLanguage both dereference the fields it creates.
 */
package net.galrorex.futurabt.components.cards;

import java.awt.Color;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.galrorex.futurabt.firmware.FirmwareUpdate;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

public class CardPreferences extends javax.swing.JPanel {

    /**
     * Creates new form CardPreferences
     */
    public CardPreferences() {

        initComponents();
        cbbLanguages.setBackground(Color.BLACK);
        // Runs before autoSelectLanguage so the combo already holds the five real items; selecting
        // index 4 on the four-item placeholder model would throw.
        updateLanguage();
        autoSelectLanguage();
        
    }

    /**
     * Every revalidation re-reads the bundle, so texts follow a changed default Locale without a
     * separate refresh call on this panel.
     */
    @Override
    public void validate() {

        updateLanguage();

        super.validate();

    }

    private void updateLanguage() {

        // getBundle(String) resolves against Locale.getDefault(), which is what makes btnApply's
        // Locale.setDefault take effect here.
        lbName.setText(java.util.ResourceBundle.getBundle("Bundle").getString("name"));
        lbLanguage.setText(java.util.ResourceBundle.getBundle("Bundle").getString("language"));
        lbDemo.setText(java.util.ResourceBundle.getBundle("Bundle").getString("demo_mode"));
        chbLoopDemo.setText(java.util.ResourceBundle.getBundle("Bundle").getString("loop"));
        btnStartDemo.setText(java.util.ResourceBundle.getBundle("Bundle").getString("start"));
        btnApply.setText(java.util.ResourceBundle.getBundle("Bundle").getString("ok"));
        btnReset.setText(java.util.ResourceBundle.getBundle("Bundle").getString("reset"));
        btnStartFirmware.setText(java.util.ResourceBundle.getBundle("Bundle").getString("new_firmware"));

        // the texts change, the language chosen stays
        int selected = cbbLanguages.getSelectedIndex();
        // Item order is a contract: index 0 de, 1 en, 2 fr, 3 it, 4 zh must match both the switch
        // in btnApplyActionPerformed and autoSelectLanguage.
        cbbLanguages.removeAllItems();
        cbbLanguages.addItem(java.util.ResourceBundle.getBundle("Bundle").getString("german"));
        cbbLanguages.addItem(java.util.ResourceBundle.getBundle("Bundle").getString("english"));
        cbbLanguages.addItem(java.util.ResourceBundle.getBundle("Bundle").getString("french"));
        cbbLanguages.addItem(java.util.ResourceBundle.getBundle("Bundle").getString("italian"));
        cbbLanguages.addItem(java.util.ResourceBundle.getBundle("Bundle").getString("chinese"));
        // A saved index of -1 (no selection) just clears the selection; any saved index is below
        // five because the list is always rebuilt with the same five entries.
        cbbLanguages.setSelectedIndex(selected);

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        lbName = new javax.swing.JLabel();
        tfName = new javax.swing.JTextField();
        lbDemo = new javax.swing.JLabel();
        chbLoopDemo = new javax.swing.JCheckBox();
        btnStartDemo = new javax.swing.JButton();
        lbLanguage = new javax.swing.JLabel();
        cbbLanguages = new javax.swing.JComboBox<>();
        btnApply = new javax.swing.JButton();
        btnReset = new javax.swing.JButton();
        lbFirmwareUpdate = new javax.swing.JLabel();
        btnStartFirmware = new javax.swing.JButton();

        lbName.setText("Name");

        lbDemo.setText("Demo-Modus");

        chbLoopDemo.setText("endlos");

        btnStartDemo.setText("Start");
        btnStartDemo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartDemoActionPerformed(evt);
            }
        });

        lbLanguage.setText("Sprache");

        // Placeholder model, replaced by updateLanguage right after construction.
        cbbLanguages.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        btnApply.setText("Übernehmen");
        btnApply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyActionPerformed(evt);
            }
        });

        btnReset.setText("Zurücksetzen");
        btnReset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnResetActionPerformed(evt);
            }
        });

        lbFirmwareUpdate.setText("Firmwareupdate");

        btnStartFirmware.setText("Firmware laden");
        btnStartFirmware.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStartFirmwareActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lbDemo)
                            .addComponent(lbName)
                            .addComponent(lbLanguage))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(tfName)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(0, 120, Short.MAX_VALUE)
                                .addComponent(chbLoopDemo)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnStartDemo, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(cbbLanguages, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lbFirmwareUpdate)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnStartFirmware, javax.swing.GroupLayout.PREFERRED_SIZE, 177, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnApply, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnReset, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbName)
                    .addComponent(tfName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbLanguage)
                    .addComponent(cbbLanguages, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbDemo)
                    .addComponent(chbLoopDemo)
                    .addComponent(btnStartDemo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbFirmwareUpdate)
                    .addComponent(btnStartFirmware))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 36, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnApply)
                    .addComponent(btnReset))
                .addContainerGap())
        );
    }// </editor-fold>                        

    /**
     * With the loop box checked, only SET DEMO 0 1 is sent. Otherwise SET DEMO 0 0 is queued first
     * and then the DEMO message, in that order.
     */
    private void btnStartDemoActionPerformed(java.awt.event.ActionEvent evt) {                                             

        if (this.chbLoopDemo.isSelected() == true) {

            Globals.gMessageQueue.addMessage("SET", "DEMO", "0", "1");

        } else {

            Globals.gMessageQueue.addMessage("SET", "DEMO", "0", "0");
            Globals.gMessageQueue.addMessage("DEMO");

        }

    }                                            

    /**
     * Applies three independent settings in sequence: demo loop, name, language. Each is queued
     * without waiting for an answer.
     */
    private void btnApplyActionPerformed(java.awt.event.ActionEvent evt) {                                         

        // Endlosschleife
        Globals.gMessageQueue.addMessage("SET", "DEMO", "0", this.chbLoopDemo.isSelected() ? "1" : "0");
        // When looping is switched off, AUTO is queued right after the SET DEMO 0 0 message.
        if (this.chbLoopDemo.isSelected() == false) {
            Globals.gMessageQueue.addMessage("AUTO");
        }

        // Name
        if (this.tfName.getText().trim().isEmpty() == false) {

            // Only a non-blank name is sent, so an empty field never clears the stored name.
            // Surrounding spaces are trimmed, including the trailing one getInformation appends.
            String name = this.tfName.getText().trim();
            Globals.gMessageQueue.addMessage("SET", "NAME", "0", name);

        }

        // Sprache
        {

            String langKey = "";

            // Maps the combo index to a language code; the default branch also covers index 0 and
            // -1 (no selection), so both yield "de". Example: index 3 gives "it".
            switch (this.cbbLanguages.getSelectedIndex()) {
                case 1:
                    langKey = "en";
                    break;
                case 2:
                    langKey = "fr";
                    break;
                case 3:
                    langKey = "it";
                    break;
                case 4:
                    langKey = "zh";
                    break;
                default:
                    langKey = "de";
                    break;
            }

            // Änderungen speichern
            Locale locale = new Locale(langKey);
            // Changes the JVM-wide default, so every later getBundle("Bundle") call in either
            // panel returns the new language.
            Locale.setDefault(locale);
            // Stored under "language"; the value in memory is set even if the flush below fails.
            Globals.gPrefs.put("language", langKey);
            
            try {
                
                // Any flush failure is only logged; the locale and the in-memory preference stay
                // changed for this session.
                Globals.gPrefs.flush();
                
            } catch (Exception ex) {
                
                Features.Log(ex.getMessage());
                
            }

            // Called after setDefault so that any bundle lookup it performs sees the new language.
            Globals.gMainFrame.updateLanguage();
            // Re-derives the combo index from the new default locale, keeping the selection
            // consistent with what was just applied.
            autoSelectLanguage();

        }

    }                                        

    private void btnResetActionPerformed(java.awt.event.ActionEvent evt) {
        // Overwrites the name field and loop checkbox with device values, discarding unapplied
        // edits; the language combo is not touched.
        getInformation();
    }

    private void btnStartFirmwareActionPerformed(java.awt.event.ActionEvent evt) {                                                

        JFileChooser fileChooser = new JFileChooser();
        // The filter lists only *.fw files, but the dialog still allows other names to be typed.
        fileChooser.setFileFilter(new FileNameExtensionFilter("FuturaBT Firmware (*.fw)", "fw"));
        int returnVal = fileChooser.showOpenDialog(this);

        // Cancel or a dialog error returns a different value, so nothing starts.
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            File file = fileChooser.getSelectedFile();

            FirmwareUpdate firmwareUpdate = new FirmwareUpdate();

            try {
                // Runs on the event thread with the absolute path; any exception is only logged.
                firmwareUpdate.startUpdate(file.getAbsolutePath());
            } catch (Exception exp) {
                Features.Log(exp.getMessage());
            }

        }

    }                                               

    /**
     * Compares only the language part of the default locale. Example: en_US gives "en" and selects
     * index 1. A language outside the five leaves the current selection unchanged.
     */
    private void autoSelectLanguage() {

        // Sprache anpassen
        if (Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage())) {
            cbbLanguages.setSelectedIndex(0);
        } else if (Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage())) {
            cbbLanguages.setSelectedIndex(1);
        } else if (Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage())) {
            cbbLanguages.setSelectedIndex(2);
        } else if (Locale.getDefault().getLanguage().equals(new Locale("it").getLanguage())) {
            cbbLanguages.setSelectedIndex(3);
        } else if (Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage())) {
            cbbLanguages.setSelectedIndex(4);
        }

    }

    /**
     * Sends two blocking requests, each given 2000 as its wait value: GET NAME 0, then GET DEMO 0.
     * Any exception ends the method silently, so if the name request fails the demo flag is not
     * queried and both fields keep their old values.
     */
    public void getInformation() {

        final int millis = 2000;

        try {

            // ---- Name ----
            Request r1 = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "NAME", "0"), millis);

            String name = "";
            for (String s : r1.getAnswerValues()) {
                // Each answer value is followed by a space. Example: values "Board" and "A" give
                // "Board A " with a trailing space, which btnApply trims before sending.
                name += s + " ";
            }

            this.tfName.setText(name);

            // ---- Demo ----
            Request r2 = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "DEMO", "0"), millis);
            // The box is checked only when the first answer parameter is exactly "1"; any other
            // value unchecks it.
            this.chbLoopDemo.setSelected(r2.getAnswerParameter(0).equals("1"));

        } catch (Exception exp) {
        }

    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton btnApply;
    private javax.swing.JButton btnReset;
    private javax.swing.JButton btnStartFirmware;
    private javax.swing.JButton btnStartDemo;
    private javax.swing.JComboBox cbbLanguages;
    private javax.swing.JCheckBox chbLoopDemo;
    private javax.swing.JLabel lbDemo;
    private javax.swing.JLabel lbFirmwareUpdate;
    private javax.swing.JLabel lbLanguage;
    private javax.swing.JLabel lbName;
    private javax.swing.JTextField tfName;
    // End of variables declaration                   
}

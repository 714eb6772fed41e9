/*
 * Service panel that shows a min/max/average temperature summary over all entries in
 * Globals.gBoards. It also opens the terminal through the main frame and keeps five per-channel
 * watt values in Globals.gPrefs. The fetch button starts callTemp on a new thread, which drives a
 * modal progress monitor and sends one blocking GETTEMP request per board. It then posts the
 * formatted result to the temperature field through SwingUtilities.invokeLater. The watt fields
 * are filled from preferences at construction and written back unchanged when OK is pressed.
 */
package net.galrorex.futurabt.components.cards;

import ProgressDialog.ProgressMonitor;
import ProgressDialog.ProgressUtil;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

public class CardService extends javax.swing.JPanel {

    /**
     * Creates new form CardService
     */
    public CardService() {
        initComponents();
        updateLanguage();
        // Must follow initComponents, since it writes into the watt text fields created there.
        loadWattChannel();
    }

    /**
     * Re-localizes the two buttons on each revalidation, so they follow a changed default Locale.
     */
    @Override
    public void validate() {

        updateLanguage();

        super.validate();

    }
    
    /**
     * Keys wattChannel1 to wattChannel5 map one-to-one to the five fields; a missing key shows
     * "13". Values are plain strings, never parsed here.
     */
    private void loadWattChannel() {
        
        // Lade WattKanal-Einstellungen
        tfWattChannel1.setText(Globals.gPrefs.get("wattChannel1", "13"));
        tfWattChannel2.setText(Globals.gPrefs.get("wattChannel2", "13"));
        tfWattChannel3.setText(Globals.gPrefs.get("wattChannel3", "13"));
        tfWattChannel4.setText(Globals.gPrefs.get("wattChannel4", "13"));
        tfWattChannel5.setText(Globals.gPrefs.get("wattChannel5", "13"));
        
    }

    /**
     * Only the fetch and OK buttons are localized; the other labels keep the fixed texts set in
     * initComponents.
     */
    private void updateLanguage() {

        btnCall.setText(java.util.ResourceBundle.getBundle("Bundle").getString("call_up_data"));
        this.btnSetWattChannel.setText(java.util.ResourceBundle.getBundle("Bundle").getString("ok"));

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        lbTemperature = new javax.swing.JLabel();
        tfTemperature = new javax.swing.JTextField();
        btnCall = new javax.swing.JButton();
        btnTerminal = new javax.swing.JButton();
        lbWattChannel = new javax.swing.JLabel();
        tfWattChannel1 = new javax.swing.JTextField();
        tfWattChannel2 = new javax.swing.JTextField();
        tfWattChannel3 = new javax.swing.JTextField();
        tfWattChannel4 = new javax.swing.JTextField();
        tfWattChannel5 = new javax.swing.JTextField();
        btnSetWattChannel = new javax.swing.JButton();

        lbTemperature.setText("Temperature:");

        btnCall.setText("abrufen");
        btnCall.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCallActionPerformed(evt);
            }
        });

        btnTerminal.setText("Terminal");
        btnTerminal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTerminalActionPerformed(evt);
            }
        });

        lbWattChannel.setText("Watt / Channel:");

        btnSetWattChannel.setText("OK");
        btnSetWattChannel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetWattChannelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lbTemperature)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(tfTemperature, javax.swing.GroupLayout.PREFERRED_SIZE, 255, javax.swing.GroupLayout.PREFERRED_SIZE)
                    )
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lbWattChannel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(tfWattChannel1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tfWattChannel2, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tfWattChannel3, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tfWattChannel4, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tfWattChannel5, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(81, 81, 81)
                    )
                )
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(btnTerminal, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnCall, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnSetWattChannel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbTemperature)
                    .addComponent(tfTemperature, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnCall)
                )
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSetWattChannel)
                    .addComponent(lbWattChannel)
                    .addComponent(tfWattChannel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tfWattChannel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tfWattChannel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tfWattChannel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tfWattChannel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                )
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnTerminal)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
        );
    }// </editor-fold>                        

    /**
     * Delegates entirely to the main frame; this panel keeps no terminal state.
     */
    private void btnTerminalActionPerformed(java.awt.event.ActionEvent evt) {                                            

        Globals.gMainFrame.showTerminal();

    }                                           

    /**
     * Sub-Thread zur GetTemp-Message
     */
    private Runnable callTemp = new Runnable() {

        // Runs off the event thread, so the blocking per-board requests do not freeze the UI.
        // Swing fields are therefore updated only through invokeLater.
        @Override
        public void run() {

            // The monitor's total is the board count, so each board advances it by one step.
            ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(Globals.gMainFrame, Globals.gBoards.size(), false, 50);
            monitor.start(java.util.ResourceBundle.getBundle("Bundle").getString("please_wait"));
            int counter = 0;

            try {

                ArrayList<Double> temperatures = new ArrayList<>();

                Features.Log("CardService", "foreach - start");
                for (String board : Globals.gBoards) {

                    Features.Log("CardService", "  durchlauf" + (counter + 1));

                    Features.Log("CardService", "  monitor update - start");
                    // Post-increment means the first board reports 0 and the last reports size -
                    // 1; the finally block then completes it to the total.
                    monitor.setCurrent(java.util.ResourceBundle.getBundle("Bundle").getString("please_wait"), counter++);
                    Features.Log("CardService", "  monitor update - stop");

                    Features.Log("CardService", "  messageSend - start");
                    // Boards are queried one after another, each given 1500 as its wait value, so
                    // total time grows with the number of boards.
                    Request r = Globals.gMessageQueue.sendBlockMessage(new Request("GETTEMP", board), 1500);
                    Features.Log("CardService", "  messageSend - stop");
                    // Only answers with result "OK" count. An unparsable first parameter is logged
                    // and skipped, so such a board is left out of the statistics without failing
                    // the run.
                    if (r.getAnswerResult().equals("OK")) {

                        Features.Log("CardService", "  Answer - ok");

                        try {

                            Features.Log("CardService", "  parseDouble");
                            double tempP = Double.parseDouble(r.getAnswerParameter(0));
                            Features.Log("CardService", "  addTemp");
                            temperatures.add(tempP);
                            Features.Log("CardService", "  done.");

                        } catch (Exception ex) {

                            Features.Log("CardService", "  exception: " + ex.getMessage());

                        }

                    } else {

                        Features.Log("CardService", "  Answer - fail");
                    }

                }
                Features.Log("CardService", "foreach - stop");

                // With no collected values (no boards, or none answered usably), get(0) throws
                // IndexOutOfBoundsException and control goes to the catch below.
                double min = temperatures.get(0);
                double max = temperatures.get(0);
                double avg = 0;

                for (double temp : temperatures) {
                    if (min > temp) {
                        min = temp;
                    }
                    if (max < temp) {
                        max = temp;
                    }
                    avg += temp;
                }

                // Divides by the number of collected values, not by the board count, so failed
                // boards do not pull the average down.
                avg /= temperatures.size();

                final double dec = 10;
                // Multiplying by 10, casting to int and dividing truncates toward zero to one
                // decimal. Example: 23.47 gives 234.7, then 234, then 23.4. Also -3.47 gives
                // -34.7, then -34, then -3.4, not -3.5.
                min = ((int) (min * dec)) / dec;
                max = ((int) (max * dec)) / dec;
                avg = ((int) (avg * dec)) / dec;

                String sMin = java.util.ResourceBundle.getBundle("Bundle").getString("min");
                String sMax = java.util.ResourceBundle.getBundle("Bundle").getString("max");
                String sAvg = java.util.ResourceBundle.getBundle("Bundle").getString("avg_symbol");

                // Example: readings 21.56, 23.25 and 22.0 give min 21.5, max 23.2 and avg 22.27
                // truncated to 22.2, each followed by °C and prefixed by its bundle label.
                String output = sMin + ": " + min + "°C, " + sMax + ": " + max + "°C, " + sAvg + ": " + avg + "°C";
                // output is effectively final, so the lambda can capture it; the text change is
                // queued onto the event thread.
                SwingUtilities.invokeLater(() -> tfTemperature.setText(output));

            } catch (Exception e) {
                // no board answered with a temperature
                SwingUtilities.invokeLater(() -> tfTemperature.setText("---"));
                // The finally block still runs after this return, so the monitor is completed on
                // the failure path too.
                return;
            } finally {

                // Brings the monitor to its total whenever the loop left it short, which is always
                // the case after a normal run because the last step set size - 1.
                if (monitor.getCurrent() != monitor.getTotal()) {
                    monitor.setCurrent(null, monitor.getTotal());
                }

            }
        }
    };

    /**
     * Each click starts a fresh thread running the same shared Runnable instance.
     */
    private void btnCallActionPerformed(java.awt.event.ActionEvent evt) {                                        

        new Thread(callTemp).start();

    }                                       

    /**
     * Stores the field texts exactly as typed, without checking that they are numbers. A flush
     * failure is only logged, and the values stay in the in-memory preferences.
     */
    private void btnSetWattChannelActionPerformed(java.awt.event.ActionEvent evt) {                                                  

        // Speicher WattKanal-Einstellungen
        Globals.gPrefs.put("wattChannel1", this.tfWattChannel1.getText());
        Globals.gPrefs.put("wattChannel2", this.tfWattChannel2.getText());
        Globals.gPrefs.put("wattChannel3", this.tfWattChannel3.getText());
        Globals.gPrefs.put("wattChannel4", this.tfWattChannel4.getText());
        Globals.gPrefs.put("wattChannel5", this.tfWattChannel5.getText());
        
        try {
            Globals.gPrefs.flush();
        } catch (Exception ex) {
            Features.Log(ex.getMessage());
        }
        
    }                                                 

    // Variables declaration - do not modify                     
    private javax.swing.JButton btnCall;
    private javax.swing.JButton btnSetWattChannel;
    private javax.swing.JButton btnTerminal;
    private javax.swing.JLabel lbTemperature;
    private javax.swing.JLabel lbWattChannel;
    private javax.swing.JTextField tfTemperature;
    private javax.swing.JTextField tfWattChannel1;
    private javax.swing.JTextField tfWattChannel2;
    private javax.swing.JTextField tfWattChannel3;
    private javax.swing.JTextField tfWattChannel4;
    private javax.swing.JTextField tfWattChannel5;
    // End of variables declaration                   
}

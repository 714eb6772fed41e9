/*
 * Shows board status: clock time, attached boards, serial number and firmware, read with blocking
 * requests in getInformation, plus an estimate of daily energy use. The energy button starts
 * getChannelValues on a new thread. It reads the stored points of each channel of boards 0 and 1
 * packet by packet under a progress monitor, converts them to kWh per day using
 * Features.getDayInMinutes and per-channel wattages from preferences, and posts the result to the
 * Swing thread. The change button lets the user pick a time, writes it with setRTC and then
 * reloads the fields. setRTC and the clock reading agree on one s:m:h:w:d:M:Y field order.
 */
package net.galrorex.futurabt.components.cards;

import ProgressDialog.ProgressMonitor;
import ProgressDialog.ProgressUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import net.galrorex.futurabt.frames.dialogs.TimePickerDialog;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.ReplyReceivedEvent;
import net.galrorex.futurabt.helper.Request;

public class CardInfo extends JPanel {
    
    /** Creates new form CardInfo */
    public CardInfo() {
        
        initComponents();
        
        updateLanguage();
    }
    
    public void getInformation() {
        
        // Every blocking request in this method passes this same 1500 ms timeout.
        int timeout = 1500;
        try {
            
            // Get RTC Time
            Request req = Globals.gMessageQueue.sendBlockMessage( new Request("GETRTC"), timeout );
            // A non-OK answer becomes "---", which fails the integer parse below and lands in the
            // catch, so the field shows "---".
            String val = req.getAnswerResult().equals("OK") ? req.getAnswerParameter(0) : "---";
            
            // The answer holds colon-separated numbers; fewer than seven make iVals.get throw,
            // which also ends in the catch.
            String[] vals = val.split(":");
            ArrayList<Integer> iVals = new ArrayList<Integer>();
            
            for( String v: vals)
                iVals.add( Integer.parseInt(v));
            
            // The clock sends a two-digit year, so the century comes from the local date: in 2024,
            // integer division gives 2024 / 100 = 20, which becomes 2000.
            Calendar cal = Calendar.getInstance();
            int century = (int) Math.floor(cal.get(Calendar.YEAR) / 100);
            century *= 100;
            
            // s:m:h:d:w:M:Y
            @SuppressWarnings("deprecation")
            final Date rtc = new Date(  century + iVals.get(6) - 1900,
                                        iVals.get(5), 
                                        iVals.get(4), 
                                        iVals.get(2),
                                        iVals.get(1),
                                        iVals.get(0));
            // Index 3, the weekday, is skipped, and the month is passed unchanged because both
            // ends use 0-based months. In 2024, "30:15:12:0:5:3:24" becomes Date(124, 3, 5, 12,
            // 15, 30), which is 5 April 2024 12:15:30, shown in Date's default text form.
            tfDateTime.setText( rtc.toString() );
            
        } catch(Exception e) {
            // no clock read: the boards, serial number and firmware are read still
            tfDateTime.setText("---");
        }
        // A failure in any of the three requests below skips the rest and leaves those fields with
        // their previous text.
        try {
            
            // Board Devices
            Request req = Globals.gMessageQueue.sendBlockMessage( new Request("DEVICES"), timeout );
            // Shows the number of board ids followed by the list, so answer values 0 and 1 give "2
            // [0, 1]".
            tfBoards.setText(req.getAnswerValues().length + " " + Arrays.toString( req.getAnswerValues() ));
            
            // Serial Number from Board 0
            req = Globals.gMessageQueue.sendBlockMessage( new Request("GET", "SERIAL", "0"), timeout );
            tfSerialNo.setText(req.getAnswerParameter(0));
            
            // Firmware from Board 0
            req = Globals.gMessageQueue.sendBlockMessage( new Request("GET", "VERSION", "0"), timeout );
            // The version can span several answer values, so they are joined with single spaces.
            String val = "";
            for (String param : req.getAnswerValues())
                val += param + " ";
            tfFirmware.setText(val.trim());
            
        } catch(Exception e) {
        }
        
    }
    
    /**
     * Refreshes the label and button texts on every validate, so a changed language shows without
     * rebuilding the panel.
     */
    @Override
    public void validate() {
        updateLanguage();
        super.validate();
    }

    private void updateLanguage() {
        // JLabels
        lbDateTime.setText(ResourceBundle.getBundle("Bundle").getString("time_date"));
        lbBoards.setText(ResourceBundle.getBundle("Bundle").getString("available_boards"));
        lbSerialNo.setText(ResourceBundle.getBundle("Bundle").getString("serial_number"));
        lbFirmware.setText(ResourceBundle.getBundle("Bundle").getString("firmware"));
        lbEnergyDay.setText(ResourceBundle.getBundle("Bundle").getString("energyconsumption_day"));
        // Buttons
        btnEnergyCall.setText(ResourceBundle.getBundle("Bundle").getString("call_up_data"));
    }
    
    /**
     * Routes a reply to its field by command and, for GET, by its first parameter, decoding values
     * the same way getInformation does; other commands are ignored.
     */
    private Request.RequestReplyListener mReplyListener = new Request.RequestReplyListener() {

        @Override
        public void replyReceived(ReplyReceivedEvent event) {
            
            Request req = event.getRequestObject();
            
            String key = req.getCommand();
            String val = req.getAnswerResult().equals("OK") ? req.getAnswerParameter(0) : "---";
            if( key.equals("GET") ) {
                
                if ( req.getParameter(0).equals("SERIAL") ) {
                    tfSerialNo.setText(val);
                }
                else if( req.getParameter(0).equals("VERSION") ) {
                    val = "";
                    for (String param : req.getAnswerValues())
                        val += param + " ";
                    tfFirmware.setText(val.trim());
                }
                
            } else if ( key.equals("GETRTC") ) {

                String[] vals = val.split(":");
                ArrayList<Integer> iVals = new ArrayList<Integer>();
                for( String v: vals)
                    iVals.add( Integer.parseInt(v));
                
                Calendar cal = Calendar.getInstance();
                int century = (int) Math.floor(cal.get(Calendar.YEAR) / 100);
                century *= 100;

                @SuppressWarnings("deprecation")
                final Date rtc = new Date(  century + iVals.get(6) - 1900,
                                            iVals.get(5), 
                                            iVals.get(4), 
                                            iVals.get(2),
                                            iVals.get(1),
                                            iVals.get(0));
                tfDateTime.setText( rtc.toString() );
                
            } else if( key.equals("DEVICES") ) {
                tfBoards.setText( req.getAnswerValues().length + " " + Arrays.toString(req.getAnswerValues()) );
            } 
        }
    };
    
    
    // Set the RTC to the board
    private void setRTC( Date datetime ) throws Exception {
    
        // Builds the same field order the clock reading uses: weekday sent as 0, month 0-based
        // from Calendar, year cut to its last two digits. 5 April 2024 12:15:30 becomes
        // "30:15:12:0:5:3:24".
        Calendar cal = Calendar.getInstance();
        cal.setTime(datetime);
        
        // s:m:h:w:d:M:Y
        String setrtc = cal.get(Calendar.SECOND) + ":" + 
                        cal.get(Calendar.MINUTE) + ":" + 
                        cal.get(Calendar.HOUR_OF_DAY) + ":" + 
                        "0" + ":" + 
                        cal.get(Calendar.DATE) + ":" + 
                        cal.get(Calendar.MONTH) + ":" +
                        String.valueOf( cal.get(Calendar.YEAR) ).substring(2);
        
        // A non-OK answer throws with the answer source as its message, and
        // btnChangeRTCActionPerformed turns that into an error dialog.
        Request req = new Request("SETRTC", setrtc);
        req = Globals.gMessageQueue.sendBlockMessage( req, 2000 );
        if ( !req.getAnswerResult().equals("OK") )
            throw new Exception( req.getAnswerSource() );
        
    }
    
    
    
    /**
     * Started on its own thread by the energy button. It reads boards "0" and "1" with 5 channels
     * each, so the monitor total is 10 steps.
     */
    private Runnable getChannelValues = new Runnable() {

        @Override
        public void run() {
            
            String[] boards = new String[] { "0", "1" };
            boolean success = false;
            int channels = 5;
            
            // Nested as board, then channel, then points, where each point is a scaled (time,
            // intensity) pair.
            ArrayList<ArrayList<ArrayList<Point2D.Float>>> boardsChannelsValues = new ArrayList<ArrayList<ArrayList<Point2D.Float>>>();
            
            final ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(Globals.gMainFrame, boards.length * channels, false, 50);
            monitor.start( ResourceBundle.getBundle("Bundle").getString("please_wait") );

            try {
                
                int counter = 0;
                int boardCounter = 0;
                // iterate through boards
                for (String boardId : boards) {
                    
                    // one list of channels per board
                    boardsChannelsValues.add( new ArrayList<ArrayList<Point2D.Float>>() );
                    ArrayList<ArrayList<Point2D.Float>> values = boardsChannelsValues.get(boardCounter++);
                    
                    for (int channel = 0; channel < channels; channel++) {
                        
                        // one list of points per channel
                        values.add( new ArrayList<Point2D.Float>() );

                        // One monitor step per channel, counted across both boards.
                        monitor.setCurrent( ResourceBundle.getBundle("Bundle").getString("please_wait"), ++counter );

                        // Get amount of Packets
                        Request r = sendReq( "GET", "CH" + channel + "PCNT " + boardId);
                        if( r == null || r.getAnswerResult().equals("FAIL") )
                            break;

                        // get values
                        int vals = Integer.parseInt(r.getAnswerParameter(0));

                        // the packets
                        int offset = (int) Math.ceil(vals / 8.0);
                        // A packet holds up to eight points, so the count rounds up: 20 points
                        // need ceil(20 / 8.0) = 3 packets.
                        for (int i = 0; i < offset; i++) {

                            // Get Values
                            r = sendReq( "GET", "CH" + channel + "OCT" + i + " " + boardId);
                            // Unlike a failed count, a failed packet ends the whole read through
                            // the catch, so success stays false and no energy is shown.
                            if( r == null || r.getAnswerResult().equals("FAIL") )
                                throw new Exception( "CH" + channel + "OCT" + i + " of board " + boardId + " not read" );

                            // A packet is a list of "time,intensity" pairs separated by
                            // semicolons.
                            String[] sVals = r.getAnswerParameter(0).split(";");
                            for (String v : sVals) {
                                String[] vpair = v.split(",");
                                float time = Integer.parseInt(vpair[0]);
                                float inte = Integer.parseInt(vpair[1]);

                                // Adapt
                                time /= 14.39f;
                                // The 2.55 divisor maps raw intensity 255 to 100.
                                inte /= 2.55f;

                                // Add values to points
                                values.get(channel).add(new Point2D.Float(time, inte));
                                // Stops at the announced count, so pairs beyond it in the last
                                // packet are dropped: with 20 points, the third packet adds at
                                // most 4.
                                if (values.get(channel).size() >= vals)
                                    break;

                            }
                        }
                    }
                }
                
                // Reached even after a failed count request, so the total may cover only some
                // channels.
                success = true;
                
            } catch(Exception exp) {
                Features.Log("CardInfo", exp.getMessage());
            } finally {
            
                // When the loop ended early, after an exception or a failed count, its own steps
                // never reach the total, so the monitor is moved there to finish it.
                if( monitor.getCurrent() != monitor.getTotal() )
                    monitor.setCurrent( null, monitor.getTotal() );
            
            }
            
            // All Values received
            if (success) {
                
                Features.Log("CardInfo", "getChannelValues -> success");

                int boardCounter = 0;
                // Energy per channel position: the i-th channel list of every board adds into
                // chW[i].
                float[] chW = { 0f, 0f, 0f, 0f, 0f };

                // iterate boards array
                for (ArrayList<ArrayList<Point2D.Float>> values : boardsChannelsValues) {
                    
                    Features.Log("CardInfo", "Board" + ++boardCounter);
                
                    // iterate channels array
                    int i = 0;
                    for (ArrayList<Point2D.Float> points : values) {
                        
                        // Each value m from getDayInMinutes adds (w / 60) · (m / 100); with the
                        // default 13 W, m = 100 adds 13/60 ≈ 0.217. The wattage key is 1-based,
                        // hence i + 1.
                        float[] dim = Features.getDayInMinutes(points);
                        float w = getWattChannel(i + 1);
                        w /= 60f;
                        for ( float m : dim )
                            chW[i] += w * (m / 100f);

                        i++;
                    }
                }


                // Sum W of Channels
                float wDay = 0f;
                for( float w : chW )
                    wDay += w;
                float kwhDayTotal = wDay / 1000f;           //  W to kW
                // Rounds to one decimal: 0.346 gives round(3.46) = 3, which becomes 0.3.
                kwhDayTotal = Math.round(kwhDayTotal*10)/10f;
                final String energy = String.valueOf(kwhDayTotal);
                // The field is set on the Swing thread because this code runs on the worker
                // thread.
                SwingUtilities.invokeLater( () -> tfEnergy.setText(energy) );
            
            } else {
                Features.Log("CardInfo", "getChannelValues -> error");
            }
        }
    };
    
    /**
     * Reads the wattage for channel 1 to 5 from preferences with a default of "13"; an unparseable
     * value is logged and gives 0, so that channel adds nothing.
     */
    private float getWattChannel( int channel ) {
        
        float w = 0f;
        String wStr = Globals.gPrefs.get( "wattChannel" + channel, "13");
        
        try {
            w = Float.parseFloat( wStr );
        } catch(Exception exp) {
            Features.Log( exp.getMessage() );
        }
        
        return w;
    }
    
    /**
     * Returns null instead of throwing when the send fails, so each caller chooses whether to skip
     * or abort.
     */
    private Request sendReq( String... source ) {
            
        try {
            return Globals.gMessageQueue.sendBlockMessage( new Request(source), 1500);
        } catch(Exception exp) {
            return null;
        }
    }
    
    // Variables declaration
    private JLabel lbDateTime;
    private JTextField tfDateTime;
    private JLabel lbBoards;
    private JTextField tfBoards;
    private JLabel lbSerialNo;
    private JTextField tfSerialNo;
    private JLabel lbFirmware;
    private JTextField tfFirmware;
    private JLabel lbEnergyDay;
    private JTextField tfEnergy;
    private JButton btnEnergyCall;
    private JButton btnChangeRTC;
    // End of variables declaration

    private void initComponents() {

        lbDateTime = new JLabel();
        tfDateTime = new JTextField();
        lbBoards = new JLabel();
        tfBoards = new JTextField();
        lbSerialNo = new JLabel();
        tfSerialNo = new JTextField();
        lbFirmware = new JLabel();
        tfFirmware = new JTextField();
        lbEnergyDay = new JLabel();
        tfEnergy = new JTextField();
        btnEnergyCall = new JButton();
        btnChangeRTC = new JButton();

        lbDateTime.setText("Datum / Uhrzeit");

        lbBoards.setText("Verf\u00fcgbare Boards");

        lbSerialNo.setText("Seriennummer");

        lbFirmware.setText("Firmware");

        lbEnergyDay.setText("Energiebedarf kWh / Tag");

        btnEnergyCall.setText("Abrufen");
        btnEnergyCall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEnergyCallActionPerformed(evt);
            }
        });

        btnChangeRTC.setText("Ändern");
        btnChangeRTC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnChangeRTCActionPerformed(evt);
            }
        });

        // Labels form one column and values another; the date and energy rows also hold their
        // buttons, and each row is aligned on its baseline.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lbEnergyDay)
                    .addComponent(lbFirmware)
                    .addComponent(lbSerialNo)
                    .addComponent(lbBoards)
                    .addComponent(lbDateTime))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tfBoards)
                    .addComponent(tfSerialNo)
                    .addComponent(tfFirmware)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(tfEnergy, GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnEnergyCall))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(tfDateTime)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnChangeRTC)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lbDateTime)
                    .addComponent(tfDateTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnChangeRTC))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lbBoards)
                    .addComponent(tfBoards, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lbSerialNo)
                    .addComponent(tfSerialNo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lbFirmware)
                    .addComponent(tfFirmware, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lbEnergyDay)
                    .addComponent(tfEnergy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnEnergyCall))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Runs the read on a new thread so its blocking requests do not hold up the Swing thread; each
     * click starts another run.
     */
    private void btnEnergyCallActionPerformed(ActionEvent evt) {
        new Thread(getChannelValues).start();
        
    }

    /**
     * Opens the picker at the current time. Only OK writes the clock and then re-reads every
     * field; if setRTC fails, a message is shown instead and getInformation is skipped.
     */
    private void btnChangeRTCActionPerformed(ActionEvent evt) {
        
        TimePickerDialog tpd = new TimePickerDialog( Globals.gMainFrame, true );
        tpd.setTime( new Date() );
        tpd.setVisible( true );
        if( tpd.getButtonResult() == TimePickerDialog.OK ) {
            try {
                setRTC( tpd.getTime() );
                getInformation();
            } catch(Exception exp) {
                JOptionPane.showMessageDialog( this, ResourceBundle.getBundle("Bundle").getString("time_could_not_be_set") );
            }
        }
         
    }
}

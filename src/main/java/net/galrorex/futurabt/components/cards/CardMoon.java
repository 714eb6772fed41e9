/*
 * A Swing panel for the moon settings of one or more boards: two sliders set the lunar day (1 to
 * 28) and the peak intensity, a button picks a daily time window in minutes, and a graph shows the
 * intensity curve with a marker on the chosen day. The init method reads MOONDAY, MOONMAX and
 * MOONWND from the first selected board on a background thread. The store button sends the three
 * values to every selected board on another thread. The two threads and the dialogs share
 * mSelectedBoards, the two sliders and mTimeFrom/mTimeTo.
 */
package net.galrorex.futurabt.components.cards;

import ProgressDialog.ProgressMonitor;
import ProgressDialog.ProgressUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.galrorex.futurabt.components.GraphicAdjustment;
import net.galrorex.futurabt.frames.dialogs.SelectBoardDialog;
import net.galrorex.futurabt.frames.dialogs.TimespanPickerDialog;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

public class CardMoon extends JPanel {
    /**
     * Board ids that reads and writes go to; reads use only the first entry, so this default gives
     * init a board before any selection is made.
     */
    private String[] mSelectedBoards = {"0"};
    /**
     * Window start and end in minutes after midnight, set only through setTimeFrame and sent as
     * "from,to" by setValues.
     */
    private int mTimeFrom;
    private int mTimeTo;

    public CardMoon() {
        // Must run first because it creates every component field used below.
        initComponents();
        graphicAdjustment1.editable = false;

        ArrayList<String> labelsX = new ArrayList<String>();
        for (int i = 1; i <= 28; i++)
            labelsX.add(String.valueOf(i));
        graphicAdjustment1.mLabelsX = labelsX.toArray(new String[labelsX.size()]);
        // This becomes graph index 0, which setMoonMax rewrites; it must exist before the first
        // setMoonMax call.
        graphicAdjustment1.addGraph(Color.yellow);
        // A default JSlider runs 0..100 with value 50, so the first curve peaks at half height.
        setMoonMax(sldMoonIntense.getValue());
        setMarker();
        updateLanguage();        
    }
    
    /**
     * Every board in Globals.gBoards gets MOONACTIVE "1" if it is in the new selection and "0"
     * otherwise, so boards left out are switched off. The first failing send ends the loop and
     * shows one error. An empty selection makes init's read of mSelectedBoards[0] throw, which its
     * catch only logs.
     */
    public void getBoardsDialog() {
        SelectBoardDialog sbd = new SelectBoardDialog(Globals.gMainFrame, true, true);
        sbd.setVisible(true);
        String[] selectedBoards = sbd.getSelectedDevice();
        mSelectedBoards = selectedBoards;
        try {
            for (String board : Globals.gBoards) {
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "MOONACTIVE", board, (Arrays.asList(selectedBoards).contains(board)) ? "1" : "0"), 1500);
            }
        }
        catch (Exception exp) {
            Features.Log(exp.getMessage());
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"), ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds an inverted parabola over 28 evenly spaced x values from 0 to 100. The formula gives
     * 0 at x=0 and x=100 and 100 at x=50, then scales it by percentage. With 27 steps no point
     * lands on 50 exactly. At 50 percent, point 13 has x≈48.15 and y≈(100−0.137)·0.5≈49.93.
     */
    private void setMoonMax(int percentage) {
        int pointCount = 28;
        ArrayList<Point2D.Float> points = new ArrayList<Point2D.Float>();
        for (int i = 0; i < pointCount; i++) {
            final double x = i * (100. / (pointCount - 1));
            final double y = (-(Math.pow(x - 50, 2) / 50) * 2 + 100) * (percentage / 100F);
            Point2D.Float p = new Point2D.Float((float) x, (float) y);
            points.add(p);
        }
        graphicAdjustment1.adjustGraph(0, points.toArray(new Point2D.Float[points.size()]));
    }

    private static String TAG = "CardMoon";
    public void init() {
        Features.Log(TAG, "init()");
        new Thread(getValues).start();
    }

    /**
     * Each request is sent only if the one before answered "OK", so a failed MOONDAY read leaves
     * both sliders and the window unchanged. Any parse or index error is only logged.
     */
    private Runnable getValues = new Runnable() {

        @Override
        public void run() {
            Features.Log(CardMoon.TAG, "run()");
            String boardId = mSelectedBoards[0];
            try {
                int timeoutMillis = 1500;
                int i, progress;
                float fd;
                
                // Get moonday for the first board
                Features.Log(TAG, "\n***\nsendBlockMessage start");
                Request r1 = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "MOONDAY", boardId), timeoutMillis);
                Features.Log(TAG, "\n***\nsendBlockMessage end");
                if (r1.getAnswerResult().equals("OK")) {
                    i = Integer.parseInt(r1.getAnswerParameter(0));
                    // Maps day 1..28 to 0..1; day 14 gives 13/27≈0.4815, and ceil(48.15) gives
                    // slider value 49.
                    fd = (i - 1)/27F;      // Tag 1 bis 28 des Mondzyklus, wie er übertragen wird
                    progress = (int) Math.ceil(fd * 100F);
                    // A JSlider only fires a change event when its value changes. Stepping to a
                    // neighbouring value first makes the listener redraw the marker even if the
                    // slider already held the target; at 100 the detour goes to 99.
                    slMoonDay.setValue(progress <= 99 ? progress + 1 : progress - 1);
                    slMoonDay.setValue(progress);

                    // Get moonmax for the first board
                    Request r2 = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "MOONMAX", boardId), timeoutMillis);
                    if (r2.getAnswerResult().equals("OK")) {
                        i = Integer.parseInt(r2.getAnswerParameter(0));
                        // The board's 0..255 value is scaled to a percentage, for example 128 →
                        // 50.196 → 50.
                        progress = Math.round(i/255F * 100F);
                        sldMoonIntense.setValue(progress <= 99 ? progress + 1 : progress - 1);
                        sldMoonIntense.setValue(progress);
                        
                        // Get moonwnd for the first board
                        Request r3 = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "MOONWND", boardId), timeoutMillis);                        
                        if (r3.getAnswerResult().equals("OK")) {
                            // The window arrives as "from,to" in minutes; a missing comma makes
                            // res[1] throw, which the catch logs.
                            String[] res = r3.getAnswerParameter(0).split(",");
                            int from = Integer.parseInt(res[0]);
                            int to = Integer.parseInt(res[1]);                           
                            
                            setTimeFrame(from, to);
                        }
                    }
                }
            } catch (Exception ex) {
                Features.Log(TAG, "Exception: " + ex.getMessage());
            }
        }
    };

    private Runnable setValues = new Runnable() {

        @Override
        public void run() {
            // The prompt is refreshed three times per board, each time with position i+1.
            ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(Globals.gMainFrame, 3, false, 50);
            monitor.start(ResourceBundle.getBundle("Bundle").getString("please_wait"));
            boolean success = false;
            try {
                int timeoutMillis = 1500;

                // Send moonday to the selected boards
                for (int i = 0; i < mSelectedBoards.length; i++) {
                    // The reverse of the read mapping: slider 49 → 0.49·27=13.23 → 13 → day 14, so
                    // a value read back is sent back unchanged.
                    int moonday = (int) ((slMoonDay.getValue() / 100F) * 27) + 1;
                    monitor.setCurrent(ResourceBundle.getBundle("Bundle").getString("please_wait"), i+1);
                    Globals.gMessageQueue.sendBlockMessage(new Request("SET", "MOONDAY", mSelectedBoards[i], String.valueOf(moonday)), timeoutMillis);

                    // Send moonmax to the selected boards
                    int moonmax = (int) ((sldMoonIntense.getValue() / 100F) * 255);
                    monitor.setCurrent(ResourceBundle.getBundle("Bundle").getString("please_wait"), i+1);
                    Globals.gMessageQueue.sendBlockMessage(new Request("SET", "MOONMAX", mSelectedBoards[i], String.valueOf(moonmax)), timeoutMillis);
                    monitor.setCurrent(ResourceBundle.getBundle("Bundle").getString("please_wait"), i+1);
                    Globals.gMessageQueue.sendBlockMessage(new Request("SET", "MOONWND", mSelectedBoards[i], mTimeFrom + "," + mTimeTo), timeoutMillis);
                }
                // Reached only when no send threw; the answer results of the SET requests are not
                // checked.
                success = true;
            } catch (Exception ex) {
                Features.Log("!!!  Exception: " + ex.getMessage());
            } finally {
                // Brings the monitor's current value up to its total when an exception or the
                // number of boards left it short.
                if (monitor.getCurrent() != monitor.getTotal()) {
                    monitor.setCurrent(null, monitor.getTotal());
                }
            }
            if (success) {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("data_transfer_successful"), ResourceBundle.getBundle("Bundle").getString("please_note"), JOptionPane.PLAIN_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"), ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    };

    private JButton btnStoreData;
    private JButton btnTimeframe;
    private GraphicAdjustment graphicAdjustment1;
    private JLabel lbMoonCycle;
    private JLabel lbMoonIntense;
    private JLabel lbTimeframe;
    private JSlider slMoonDay;
    private JSlider sldMoonIntense;

    /**
     * Converts minutes to "HH:MM" with "##00" padding each part to two digits, for example 75 →
     * "01:15". An end of 1440 is stored and shown as 1439 ("23:59"), so the value sent never
     * reaches 24:00.
     */
    private void setTimeFrame(int from, int to) {
        if (to == 1440)
            --to;

        DecimalFormat df = new DecimalFormat("##00");
        mTimeFrom = from;
        mTimeTo = to;
        String fromTime = df.format(from / 60) + ":" + df.format(from % 60);
        String toTime = df.format(to / 60) + ":" + df.format(to % 60);
        btnTimeframe.setText(fromTime + " - " + toTime);        
    }
    
    @Override
    public void validate() {
        updateLanguage();
        super.validate();
    }
    
    private void updateLanguage() {
        lbMoonIntense.setText(ResourceBundle.getBundle("Bundle").getString("moon_intensity"));
        lbMoonCycle.setText(ResourceBundle.getBundle("Bundle").getString("lunar_cycle"));
        lbTimeframe.setText(ResourceBundle.getBundle("Bundle").getString("timeframe"));
        btnStoreData.setText(ResourceBundle.getBundle("Bundle").getString("transfered"));
    }    

    @SuppressWarnings("unchecked")
	private void initComponents() {
        graphicAdjustment1 = new GraphicAdjustment();
        sldMoonIntense = new JSlider();
        slMoonDay = new JSlider();
        lbMoonIntense = new JLabel();
        lbMoonCycle = new JLabel();
        lbTimeframe = new JLabel();
        btnTimeframe = new JButton();
        btnStoreData = new JButton();

        GroupLayout graphicAdjustment1Layout = new GroupLayout(graphicAdjustment1);
        graphicAdjustment1.setLayout(graphicAdjustment1Layout);
        graphicAdjustment1Layout.setHorizontalGroup(
            graphicAdjustment1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        graphicAdjustment1Layout.setVerticalGroup(
            graphicAdjustment1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        sldMoonIntense.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                sldMoonIntenseStateChanged(evt);
            }
        });

        slMoonDay.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slMoonDayStateChanged(evt);
            }
        });

        // These default texts are overwritten by updateLanguage from the constructor.
        lbMoonIntense.setText("Mondintensität");

        lbMoonCycle.setText("Mondphase");

        lbTimeframe.setText("Zeitfenster");

        btnTimeframe.setText("00:00 - 23:59");
        btnTimeframe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTimeframeActionPerformed(evt);
            }
        });

        btnStoreData.setText("Daten übertragen");
        btnStoreData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnStoreDataActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(graphicAdjustment1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lbMoonIntense)
                    .addComponent(sldMoonIntense, GroupLayout.PREFERRED_SIZE, 259, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(slMoonDay, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnTimeframe, GroupLayout.PREFERRED_SIZE, 129, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 191, Short.MAX_VALUE)
                        .addComponent(btnStoreData))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lbMoonCycle)
                        .addGap(214, 214, 214)
                        .addComponent(lbTimeframe)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Keeps the day and intensity sliders the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {slMoonDay, sldMoonIntense});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lbMoonIntense)
                    .addComponent(lbMoonCycle)
                    .addComponent(lbTimeframe))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(slMoonDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(427, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(sldMoonIntense, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnTimeframe)
                                .addComponent(btnStoreData)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(graphicAdjustment1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
    }

    private void sldMoonIntenseStateChanged(ChangeEvent evt) {
        // Redraws curve 0 whenever the intensity slider moves, including the nudges made in
        // getValues.
        setMoonMax(sldMoonIntense.getValue());
    }

    private void slMoonDayStateChanged(ChangeEvent evt) {
        setMarker();
    }    

    private void btnTimeframeActionPerformed(ActionEvent evt) {
        TimespanPickerDialog tpd = new TimespanPickerDialog(Globals.gMainFrame, true);
        tpd.setVisible(true);
        // Both ends are turned into minutes after midnight. Only the start is clamped to 1439
        // here; an end of 1440 is capped in setTimeFrame.
        if (tpd.getButtonResult() == TimespanPickerDialog.OK) {
            int from = tpd.getFrom().getHours() * 60 + tpd.getFrom().getMinutes();
            if (from > 1439)
                from = 1439;
            int to = tpd.getTo().getHours() * 60 + tpd.getTo().getMinutes();
            setTimeFrame(from, to);
        }

    }

    private void btnStoreDataActionPerformed(ActionEvent evt) {
        // Runs the sends off the event thread so the blocking 1500 ms timeouts do not freeze the
        // window while the monitor is shown.
        new Thread(setValues).start();
    }

    private void setMarker() {
        // With 28 labels there are 27 day steps. The slider value is truncated to a whole step
        // before it becomes a 0..1 fraction, so the marker moves in jumps. Slider 49 → 13.23 → 13
        // → 13/27≈0.481, which is the same day 14 that setValues sends.
        int days = graphicAdjustment1.mLabelsX.length - 1;
        float dper = 1f/days * (int)((slMoonDay.getValue()/100F) * days);
        graphicAdjustment1.setMarker(dper);
    }
}

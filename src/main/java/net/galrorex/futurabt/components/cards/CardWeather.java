/*
 * Swing panel for viewing and changing cloud and lightning simulation settings, which it exchanges
 * through Globals.gMessageQueue. The caller constructs it and then calls init, which syncs the
 * value labels to the sliders and loads the current settings with blocking GET requests; Reset
 * repeats that load. Each of the four sliders works as a 0 to 100 position that getSliderValue
 * scales into its MIN/MAX range, and change listeners keep the int fields and value labels
 * matching the sliders. Apply sends those fields and the stored time window back as blocking SET
 * requests, while the two preview buttons queue one-off CLOUD or BOLTS messages.
 */
package net.galrorex.futurabt.components.cards;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.galrorex.futurabt.frames.dialogs.TimespanPickerDialog;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

/**
 * Holds no settings state beyond its widgets, the four scaled slider values and the lightning time
 * window in minutes since midnight.
 */
public class CardWeather extends JPanel {

    /**
     * Builds the widgets with German default texts and then replaces them with texts from the
     * Bundle resource. Settings are not loaded here, so init must follow before the shown values
     * mean anything.
     */
    public CardWeather() {
        initComponents();
        updateLanguage();
    }

    /**
     * Synching first makes the value labels and int fields match the sliders' start positions,
     * because a later setValue that leaves a slider unchanged fires no change event. For example,
     * a loaded dimming of 50 equals the default slider position 50, so without this step
     * lbCloudDimming would keep its "20%" placeholder. getInformation then moves the sliders to
     * the loaded settings, and their listeners refresh the fields and labels.
     */
    public void init() {
        synchCloudDuration();
        synchCloudDimming();
        synchCloudsPerDay();

        synchBoltsPerHour();

        getInformation();
    }

    /**
     * Reapplies the localized texts on every validation, so a locale change shows the next time
     * the panel is validated. It runs before super.validate so the layout pass works with the new
     * texts.
     */
    @Override
    public void validate() {
        updateLanguage();

        super.validate();
    }

    /**
     * Looks up the Bundle base name against the default locale for every text. A missing key
     * throws MissingResourceException, which is not caught here, so the constructor and validate
     * would fail as well.
     */
    private void updateLanguage() {
        lbBoltSim.setText(ResourceBundle.getBundle("Bundle").getString("lightning"));
        lbBoltsHourText.setText(ResourceBundle.getBundle("Bundle").getString("lightning_frequency"));
        lbBoltTimeWindowText.setText(ResourceBundle.getBundle("Bundle").getString("timeframe"));
        btnBoltStart.setText(ResourceBundle.getBundle("Bundle").getString("preview"));
        btnBoltTimeWindow.setText(ResourceBundle.getBundle("Bundle").getString("change"));
        chbBoltSim.setText(ResourceBundle.getBundle("Bundle").getString("on"));
        lbFireBolt.setText(ResourceBundle.getBundle("Bundle").getString("test_lightning"));

        lbCloudSim.setText(ResourceBundle.getBundle("Bundle").getString("cloud_simulation"));
        lbCloudDimmingText.setText(ResourceBundle.getBundle("Bundle").getString("eclipse"));
        lbCloudDurationText.setText(ResourceBundle.getBundle("Bundle").getString("cloud_time_seconds"));
        lbCloudsDayText.setText(ResourceBundle.getBundle("Bundle").getString("clouds_per_day"));
        lbCloudStart.setText(ResourceBundle.getBundle("Bundle").getString("start_cloud"));
        btnCloudStart.setText(ResourceBundle.getBundle("Bundle").getString("preview"));
        chbCloudSim.setText(ResourceBundle.getBundle("Bundle").getString("on"));

        btnApply.setText(ResourceBundle.getBundle("Bundle").getString("ok"));
        btnReset.setText(ResourceBundle.getBundle("Bundle").getString("reset"));
    }

    /**
     * Loads the current settings with five blocking GET requests, each allowed 1500 ms, and turns
     * each answer into a slider position, the inverse of getSliderValue with the minimum taken as
     * zero. Any exception skips the remaining steps and shows one error dialog; this covers a
     * failed request, an unparsable answer or a missing window part. Sliders already moved keep
     * their new positions.
     */
    public void getInformation() {
        int timeoutMillis = 1500;
        try {
            Request r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CLOUDDIMMING", "0"), timeoutMillis);
            // Dimming maps one to one because its range is 0 to 100, so a reported 50 gives slider
            // 50 and label 50%.
            int progress = (int) (Float.parseFloat(r.getAnswerParameter(0)) / MAX_CLOUD_DIMMING * 100);
            slCloudDimming.setValue(progress);

            r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CLOUDDURATION", "0"), timeoutMillis);
            // Rounding up keeps the round trip exact. A stored 20 seconds gives 20/60*100 = 33.3,
            // which ceil makes 34, and synchCloudDuration reads back 34/100*60 = 20.4, truncated
            // to 20. Truncating to 33 instead would read back 19.8 and show 19.
            progress = (int) Math.ceil(Float.parseFloat(r.getAnswerParameter(0)) / MAX_CLOUD_DURATION * 100);
            slCloudDuration.setValue(progress);

            r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CLOUDSPERDAY", "0"), timeoutMillis);
            // Clouds per day also spans 0 to 100, so the count becomes the slider position
            // directly: 25 gives 25.
            progress = (int) (Float.parseFloat(r.getAnswerParameter(0)) / MAX_CLOUDS_PER_DAY * 100);
            slCloudsDay.setValue(progress);
            // The checkbox is derived from the same answer and is ticked only for a count above
            // zero. Here the answer must parse as a plain integer.
            int cloudsperday = Integer.parseInt(r.getAnswerParameter(0));
            chbCloudSim.setSelected(cloudsperday > 0);

            r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "BOLTSPERHOUR", "0"), timeoutMillis);
            // Bolts per hour share the 0 to 60 range and the rounding rule of the cloud duration,
            // so 20 bolts becomes slider 34 and reads back as 20.
            progress = (int) Math.ceil(Float.parseFloat(r.getAnswerParameter(0)) / MAX_BOLTS_PER_HOUR * 100);
            slBoltsHour.setValue(progress);
            int boltsperhour = Integer.parseInt(r.getAnswerParameter(0));
            chbBoltSim.setSelected(boltsperhour > 0);

            r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "BOLTSWND", "0"), timeoutMillis);
            // The window answer holds two comma-separated minute counts. Fewer than two parts
            // throws ArrayIndexOutOfBoundsException, which is caught below like the other
            // failures.
            String[] res = r.getAnswerParameter(0).split(",");
            int from = Integer.parseInt(res[0]);
            int to = Integer.parseInt(res[1]);
            setTimeFrame(from, to);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"), ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Stores the window as minutes since midnight for the apply step and shows it as HH:MM -
     * HH:MM. Only the displayed end is adjusted: an end of 1440 would format as 24:00, so it is
     * shown as 23:59, while mToTime keeps 1440.
     */
    private void setTimeFrame(int from, int to) {
        mFromTime = from;
        mToTime = to;
        if (to == 60 * 24) {
            to--;
        }
        // The pattern pads each part to at least two digits, so 605 shows as 10:05 and 65 shows as
        // 01:05.
        DecimalFormat df = new DecimalFormat("##00");
        String fromTime = df.format(from / 60) + ":" + df.format(from % 60);
        String toTime = df.format(to / 60) + ":" + df.format(to % 60);
        
        lbBoltTimeWindow.setText(fromTime + " - " + toTime);
    }
    /**
     * These are the ranges the sliders' 0 to 100 positions are scaled into. getInformation divides
     * by the MAX values only, so reading and writing agree only while each MIN is zero.
     */
    private final int MIN_CLOUD_DURATION = 0;
    private final int MAX_CLOUD_DURATION = 60;
    private final int MIN_CLOUDS_PER_DAY = 0;
    private final int MAX_CLOUDS_PER_DAY = 100;
    private final int MIN_CLOUD_DIMMING = 0;
    private final int MAX_CLOUD_DIMMING = 100;
    private final int MIN_BOLTS_PER_HOUR = 0;
    private final int MAX_BOLTS_PER_HOUR = 60;

    /**
     * Maps a slider position linearly onto the range and returns a float that callers truncate.
     * Position 50 with a 0 to 60 range gives 30, and position 75 gives 45. Dividing by 100 matches
     * the default 0 to 100 range of a JSlider built with the no-argument constructor.
     */
    private float getSliderValue(JSlider sl, float min, float max) {
        return min + (sl.getValue() / 100.0f) * (max - min);
    }

    /**
     * Cloud duration in seconds as last read from its slider; preview and apply both send this
     * value.
     */
    private int mCloudDurationVal = MIN_CLOUD_DURATION;

    private void synchCloudDuration() {
        // Truncation yields whole seconds only. Slider steps are 0.6 seconds wide, so neighbouring
        // positions can show the same value: positions 2 and 3 give 1.2 and 1.8, both shown as 1.
        mCloudDurationVal = (int) getSliderValue(slCloudDuration, MIN_CLOUD_DURATION, MAX_CLOUD_DURATION);
        lbCloudDuration.setText(String.valueOf(mCloudDurationVal));
    }

    /**
     * Clouds per day. Its range equals the slider's, so each slider position is exactly one cloud.
     */
    private int mCloudsPerDayVal = MIN_CLOUDS_PER_DAY;

    private void synchCloudsPerDay() {
        mCloudsPerDayVal = (int) getSliderValue(slCloudsDay, MIN_CLOUDS_PER_DAY, MAX_CLOUDS_PER_DAY);
        lbCloudsDay.setText(String.valueOf(mCloudsPerDayVal));
    }

    /**
     * Dimming in percent, shown with a % sign but sent as a bare number.
     */
    private int mCloudDimmingVal = MIN_CLOUD_DIMMING;

    private void synchCloudDimming() {
        mCloudDimmingVal = (int) getSliderValue(slCloudDimming, MIN_CLOUD_DIMMING, MAX_CLOUD_DIMMING);
        lbCloudDimming.setText(String.valueOf(mCloudDimmingVal) + "%");
    }

    /**
     * Bolts per hour, with the same 0.6 step per slider position as the cloud duration.
     */
    private int mBoltsPerHourVal = MIN_BOLTS_PER_HOUR;

    private void synchBoltsPerHour() {
        mBoltsPerHourVal = (int) getSliderValue(slBoltsHour, MIN_BOLTS_PER_HOUR, MAX_BOLTS_PER_HOUR);
        lbBoltsHour.setText(String.valueOf(mBoltsPerHourVal));
    }

    /**
     * Creates the widgets with German placeholder texts and values that updateLanguage and init
     * later replace. It wires each slider to its synch method and each button to its handler, then
     * lays everything out.
     */
    private void initComponents() {

        lbCloudSim = new JLabel();
        chbCloudSim = new JCheckBox();
        lbCloudDurationText = new JLabel();
        lbCloudsDayText = new JLabel();
        lbCloudDimmingText = new JLabel();
        lbCloudStart = new JLabel();
        slCloudDuration = new JSlider();
        slCloudsDay = new JSlider();
        slCloudDimming = new JSlider();
        btnCloudStart = new JButton();
        lbBoltSim = new JLabel();
        chbBoltSim = new JCheckBox();
        lbBoltsHourText = new JLabel();
        slBoltsHour = new JSlider();
        lbBoltTimeWindowText = new JLabel();
        btnBoltTimeWindow = new JButton();
        lbFireBolt = new JLabel();
        btnBoltStart = new JButton();
        lbCloudDuration = new JLabel();
        lbCloudsDay = new JLabel();
        lbCloudDimming = new JLabel();
        lbBoltsHour = new JLabel();
        btnApply = new JButton();
        btnReset = new JButton();
        lbBoltTimeWindow = new JLabel();

        lbCloudSim.setText("Wolkensimulaion");

        chbCloudSim.setText("Eingeschaltet");

        lbCloudDurationText.setText("Wolkendauer in Sekunden");

        lbCloudsDayText.setText("Wolkenanzahl pro Tag");

        lbCloudDimmingText.setText("Verdunkelung");

        lbCloudStart.setText("Wolke auslösen");

        // Each slider listener re-runs its synch method, so the int field sent by preview and
        // apply tracks what the label shows.
        slCloudDuration.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slCloudDurationStateChanged(evt);
            }
        });

        slCloudsDay.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slCloudsDayStateChanged(evt);
            }
        });

        slCloudDimming.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slCloudDimmingStateChanged(evt);
            }
        });

        btnCloudStart.setText("Start");
        btnCloudStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloudStartActionPerformed(evt);
            }
        });

        lbBoltSim.setText("Blitzsimulation");

        chbBoltSim.setText("Eingeschaltet");

        lbBoltsHourText.setText("Blitzanzahl pro Stunde");

        slBoltsHour.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slBoltsHourStateChanged(evt);
            }
        });

        lbBoltTimeWindowText.setText("Zeitfenster");

        btnBoltTimeWindow.setText("ändern");
        btnBoltTimeWindow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBoltTimeWindowActionPerformed(evt);
            }
        });

        lbFireBolt.setText("Blitz auslösen");

        btnBoltStart.setText("Start");
        btnBoltStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBoltStartActionPerformed(evt);
            }
        });

        // Placeholder values; init overwrites them from the sliders and the loaded settings.
        lbCloudDuration.setText("60");

        lbCloudsDay.setText("0");

        lbCloudDimming.setText("20%");

        lbBoltsHour.setText("0");

        btnApply.setText("Übernehmen");
        btnApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnApplyActionPerformed(evt);
            }
        });

        btnReset.setText("Zurücksetzen");
        btnReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnResetActionPerformed(evt);
            }
        });

        lbBoltTimeWindow.setText("11:00 - 15:00");

        // The horizontal layout places title rows, a caption column, a value column and a
        // stretchable control column side by side, with Apply and Reset pushed to the trailing
        // edge.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lbCloudSim)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(chbCloudSim))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(btnApply, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(btnReset, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(lbBoltSim)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGap(10, 10, 10)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(lbCloudDurationText)
                                                                .addComponent(lbCloudDimmingText)
                                                                .addComponent(lbCloudStart)
                                                                .addComponent(lbCloudsDayText)
                                                                .addComponent(lbBoltsHourText)
                                                                .addComponent(lbFireBolt)
                                                                .addComponent(lbBoltTimeWindowText))))
                                        .addGap(6, 6, 6)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(lbBoltsHour)
                                                .addComponent(lbCloudsDay)
                                                .addComponent(lbCloudDimming)
                                                .addComponent(lbCloudDuration)
                                                .addComponent(lbBoltTimeWindow))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                        .addGap(330, 330, 330)
                                                        .addComponent(chbBoltSim))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGap(49, 49, 49)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(btnCloudStart, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(btnBoltStart, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(slBoltsHour, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(btnBoltTimeWindow, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(slCloudDuration, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(slCloudsDay, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(slCloudDimming, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))))
                        .addContainerGap())
        );
        // Vertically the cloud rows come first and the lightning rows follow. A stretchable gap of
        // at least 104 pixels keeps Apply and Reset at the bottom.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(lbCloudSim)
                                .addComponent(chbCloudSim))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(lbCloudDurationText)
                                                .addComponent(slCloudDuration, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(slCloudsDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(lbCloudsDayText)
                                                        .addComponent(lbCloudsDay)))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(slCloudDimming, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(lbCloudDimmingText)
                                                        .addComponent(lbCloudDimming)))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(lbCloudStart)
                                                .addComponent(btnCloudStart))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(lbBoltSim)
                                                .addComponent(chbBoltSim))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(slBoltsHour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(lbBoltsHourText)
                                                        .addComponent(lbBoltsHour)))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(lbBoltTimeWindowText)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(btnBoltTimeWindow)
                                                        .addComponent(lbBoltTimeWindow)))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(lbFireBolt)
                                                .addComponent(btnBoltStart)))
                                .addComponent(lbCloudDuration))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 104, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnApply)
                                .addComponent(btnReset))
                        .addContainerGap())
        );
    }

    private void slCloudDurationStateChanged(ChangeEvent evt) {
        synchCloudDuration();
    }

    private void slCloudsDayStateChanged(ChangeEvent evt) {
        synchCloudsPerDay();
    }

    private void slCloudDimmingStateChanged(ChangeEvent evt) {
        synchCloudDimming();
    }

    private void slBoltsHourStateChanged(ChangeEvent evt) {
        synchBoltsPerHour();
    }

    /**
     * Opens the time span picker owned by the main frame and reads its result once setVisible
     * returns. Nothing changes unless the result is OK. Times are turned into minutes since
     * midnight, so 14:30 gives 870.
     */
    private void btnBoltTimeWindowActionPerformed(ActionEvent evt) {
        TimespanPickerDialog tpd = new TimespanPickerDialog(Globals.gMainFrame, true);
        tpd.setVisible(true);
        if (tpd.getButtonResult() == TimespanPickerDialog.OK) {
            int fromTime = tpd.getFrom().getHours() * 60 + tpd.getFrom().getMinutes();
            // Only the start is clamped to 1439, so a start of 24:00 becomes 23:59. The end may
            // stay 1440, which setTimeFrame displays as 23:59.
            if (fromTime > 24 * 60 - 1) {
                fromTime = 24 * 60 - 1;
            }
            int toTime = tpd.getTo().getHours() * 60 + tpd.getTo().getMinutes();
            
            setTimeFrame(fromTime, toTime);
        }
    }

    /**
     * Triggers a single cloud with the current dimming and duration. It goes through addMessage,
     * so no answer is read here, and the simulation checkbox is not consulted.
     */
    private void btnCloudStartActionPerformed(ActionEvent evt) {
        Globals.gMessageQueue.addMessage("CLOUD", String.valueOf(mCloudDimmingVal), String.valueOf(mCloudDurationVal));
    }

    /**
     * Triggers one lightning preview with no parameters, independent of the bolt checkbox and the
     * time window.
     */
    private void btnBoltStartActionPerformed(ActionEvent evt) {
        Globals.gMessageQueue.addMessage("BOLTS");
    }
    
    /**
     * Lightning window in minutes since midnight. It covers the whole day, 0 to 1439, until
     * getInformation or the picker sets it, and apply sends it as from,to.
     */
    private int mFromTime = 0;
    private int mToTime = 24 * 60 - 1;

    /**
     * Writes all settings with blocking SET requests, allowing 1500 ms each, and stops at the
     * first exception. Requests already sent stay in effect. The user then sees one success or
     * error dialog, depending on whether every request returned.
     */
    private void btnApplyActionPerformed(ActionEvent evt) {
        int timeoutMillis = 1500;
        boolean success = false;
        try {
            // With clouds off, only the daily count is set to zero and the stored duration and
            // dimming are left as they were. With clouds on, the duration is sent first, then the
            // count, then the dimming.
            if (chbCloudSim.isSelected() == false) {
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDSPERDAY", "0", "0"), timeoutMillis);
            } else {
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDDURATION", "0", String.valueOf(mCloudDurationVal)), timeoutMillis);

                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDSPERDAY", "0", String.valueOf(mCloudsPerDayVal)), timeoutMillis);

                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDDIMMING", "0", String.valueOf(mCloudDimmingVal)), timeoutMillis);
            }

            // Lightning off is expressed as zero bolts per hour, matching how getInformation
            // derives the checkbox from a count above zero.
            if (chbBoltSim.isSelected() == false) {
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "BOLTSPERHOUR", "0", "0"), timeoutMillis);
            } else {
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "BOLTSPERHOUR", "0", String.valueOf(mBoltsPerHourVal)), timeoutMillis);
            }

            // The window is sent whether or not lightning is on; 11:00 to 15:00 goes out as
            // 660,900.
            Globals.gMessageQueue.sendBlockMessage(new Request("SET", "BOLTSWND", "0", mFromTime + "," + mToTime), timeoutMillis);

            // Reached only when no request threw, and this is what selects the success dialog.
            success = true;

        } catch (Exception exp) {
            // Logs only the exception message and then falls through to the error dialog.
            Features.Log(exp.getMessage());
        }

        if (success) {
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("data_transfer_successful"), ResourceBundle.getBundle("Bundle").getString("please_note"), JOptionPane.PLAIN_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"), ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Discards unsaved slider, checkbox and window changes by reloading everything through
     * getInformation, which shows the same error dialog on failure.
     */
    private void btnResetActionPerformed(ActionEvent evt) {
        getInformation();
    }
    /**
     * Widgets created in initComponents. The title and caption labels receive translated texts,
     * while lbCloudDuration, lbCloudsDay, lbCloudDimming, lbBoltsHour and lbBoltTimeWindow show
     * the current values.
     */
    private JButton btnApply;
    private JButton btnBoltStart;
    private JButton btnBoltTimeWindow;
    private JButton btnCloudStart;
    private JButton btnReset;
    private JCheckBox chbBoltSim;
    private JCheckBox chbCloudSim;
    private JLabel lbBoltSim;
    private JLabel lbBoltTimeWindow;
    private JLabel lbBoltTimeWindowText;
    private JLabel lbBoltsHour;
    private JLabel lbBoltsHourText;
    private JLabel lbCloudDimming;
    private JLabel lbCloudDimmingText;
    private JLabel lbCloudDuration;
    private JLabel lbCloudDurationText;
    private JLabel lbCloudSim;
    private JLabel lbCloudStart;
    private JLabel lbCloudsDay;
    private JLabel lbCloudsDayText;
    private JLabel lbFireBolt;
    private JSlider slBoltsHour;
    private JSlider slCloudDimming;
    private JSlider slCloudDuration;
    private JSlider slCloudsDay;
}

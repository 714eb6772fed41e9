/*
 * A Swing panel for editing five day curves, drawn by one GraphicAdjustment, with the combo box
 * choosing which graph is edited. Each curve is a list of points whose x is a percentage of the
 * day (moveGraph maps 1440 minutes to 100). Curves come in from presets, a flat reset, a shift by
 * minutes, a saved .fbd file or a board read through Globals.gMessageQueue. They go out to a file
 * or to every board in mBoards. Presets and files share one text format: graphs split by '?',
 * points by ';', coordinates by ','. Transfer and retrieval run on their own threads, and Preview
 * follows a five-minute run in a modal dialog.
 */
package net.galrorex.futurabt.components.cards;

import ProgressDialog.ProgressMonitor;
import ProgressDialog.ProgressUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import net.galrorex.futurabt.frames.dialogs.MoveGraphDialog;
import net.galrorex.futurabt.frames.dialogs.ProcessDialog;
import net.galrorex.futurabt.frames.dialogs.SelectBoardDialog;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.ReplyReceivedEvent;
import net.galrorex.futurabt.helper.Request;

/**
 * Implements the abort listener so that the preview dialog can hand its abort back to this panel,
 * which answers by queueing AUTO.
 */
public class CardDayAdjustment extends javax.swing.JPanel implements ProcessDialog.AbortEventListener {

    /**
     * Builds the widgets first, because updateLanguage writes into buttons and the combo box that
     * initComponents creates. It then adds the five graphs in the same order as the channel1 to
     * channel5 combo entries, so a combo index is also a graph index.
     */
    public CardDayAdjustment() {
        initComponents();
        cbbPickColor.setBackground(Color.BLACK);
        updateLanguage();

        // init the graphs
        graphicAdjustment1.addGraph(Color.RED); // 1
        graphicAdjustment1.addGraph(Color.GREEN); // 2
        graphicAdjustment1.addGraph(new Color(191,0,191)); // 3
        graphicAdjustment1.addGraph(Color.BLUE); // 4
        graphicAdjustment1.addGraph(Color.WHITE); // 5

    }

    /**
     * Opens the board picker and stores its selection in mBoards, the same field that setDevices
     * writes. The selection is read after setVisible returns, so the dialog has been closed by
     * then.
     */
    public void getBoardsDialog() {
        SelectBoardDialog sbd = new SelectBoardDialog(Globals.gMainFrame, true, false);
        sbd.setVisible(true);
        mBoards = sbd.getSelectedDevice();
    }

    /**
     * Reapplies the bundle texts on every validation, so texts from a changed resource bundle
     * appear the next time the panel is laid out.
     */
    @Override
    public void validate() {
        updateLanguage();
        super.validate();
    }

    /**
     * The board ids used by the device requests. Assign sends to every entry, while Retrieve reads
     * only from the first one. The field must be set, through setDevices or getBoardsDialog,
     * before either runs.
     */
    private String[] mBoards;

    public void setDevices(String[] newDevices) {
        this.mBoards = newDevices;
    }

    /**
     * Looks up every label in the Bundle resource bundle, which replaces the German texts set in
     * initComponents. It also rebuilds the combo list with five channel entries, replacing the
     * four placeholder items.
     */
    private void updateLanguage() {
        btnAssign.setText(ResourceBundle.getBundle("Bundle").getString("transfered"));
        btnPreview.setText(ResourceBundle.getBundle("Bundle").getString("preview"));
        btnForm1.setText(ResourceBundle.getBundle("Bundle").getString("default_1"));
        btnForm2.setText(ResourceBundle.getBundle("Bundle").getString("default_2"));
        btnFlat.setText(ResourceBundle.getBundle("Bundle").getString("reset"));
        btnRetrieve.setText(ResourceBundle.getBundle("Bundle").getString("call_up_data"));
        btnSave.setText(ResourceBundle.getBundle("Bundle").getString("save"));
        btnLoad.setText(ResourceBundle.getBundle("Bundle").getString("load"));

        btnMove.setText(ResourceBundle.getBundle("Bundle").getString("move"));

        // the texts change, the channel chosen stays
        int selected = Math.max(cbbPickColor.getSelectedIndex(), 0);
        // The listener is detached while the items are rebuilt, so the selection changes made by
        // removeAllItems and addItem never reach setCurGraph. Only the restored index counts, and
        // it is applied once the listener is back.
        cbbPickColor.removeActionListener(changeColor);
        cbbPickColor.removeAllItems();
        cbbPickColor.addItem(ResourceBundle.getBundle("Bundle").getString("channel1"));
        cbbPickColor.addItem(ResourceBundle.getBundle("Bundle").getString("channel2"));
        cbbPickColor.addItem(ResourceBundle.getBundle("Bundle").getString("channel3"));
        cbbPickColor.addItem(ResourceBundle.getBundle("Bundle").getString("channel4"));
        cbbPickColor.addItem(ResourceBundle.getBundle("Bundle").getString("channel5"));
        // The index saved above is clamped to at least 0, so on the first call (nothing selected,
        // index -1) channel 1 is chosen.
        cbbPickColor.setSelectedIndex(selected);
        cbbPickColor.addActionListener(changeColor);
    }

    /**
     * Makes the graph at the chosen combo index the one being edited. This works because the
     * constructor adds the graphs in combo order.
     */
    private final ActionListener changeColor = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = cbbPickColor.getSelectedIndex();
            graphicAdjustment1.setCurGraph(selectedIndex);
        }
    };

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // The GraphicAdjustment gets its own empty GroupLayout with a preferred height of 487
        // pixels and no fixed width, so it can stretch with the panel.
        graphicAdjustment1 = new net.galrorex.futurabt.components.GraphicAdjustment();
        btnAssign = new javax.swing.JButton();
        btnPreview = new javax.swing.JButton();
        btnRetrieve = new javax.swing.JButton();
        btnFlat = new javax.swing.JButton();
        btnForm2 = new javax.swing.JButton();
        btnForm1 = new javax.swing.JButton();
        cbbPickColor = new javax.swing.JComboBox();
        btnSave = new javax.swing.JButton();
        btnLoad = new javax.swing.JButton();
        btnMove = new javax.swing.JButton();

        javax.swing.GroupLayout graphicAdjustment1Layout = new javax.swing.GroupLayout(graphicAdjustment1);
        graphicAdjustment1.setLayout(graphicAdjustment1Layout);
        graphicAdjustment1Layout.setHorizontalGroup(
                graphicAdjustment1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 0, Short.MAX_VALUE));
        graphicAdjustment1Layout.setVerticalGroup(
                graphicAdjustment1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 487, Short.MAX_VALUE));

        btnAssign.setText("Übertragen");
        btnAssign.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAssignActionPerformed(evt);
            }
        });

        btnPreview.setText("Vorschau");
        btnPreview.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPreviewActionPerformed(evt);
            }
        });

        btnRetrieve.setText("Abrufen");
        btnRetrieve.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRetrieveActionPerformed(evt);
            }
        });

        btnFlat.setText("Zurücksetzen");
        btnFlat.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFlatActionPerformed(evt);
            }
        });

        btnForm2.setText("Vorgabe 2");
        btnForm2.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnForm2ActionPerformed(evt);
            }
        });

        btnForm1.setText("Vorgabe 1");
        btnForm1.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnForm1ActionPerformed(evt);
            }
        });

        // This placeholder model is replaced in full by updateLanguage, which the constructor
        // calls right after initComponents.
        cbbPickColor.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        btnSave.setText("Speichern");
        btnSave.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        btnLoad.setText("Laden");
        btnLoad.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadActionPerformed(evt);
            }
        });

        btnMove.setText("Move");
        btnMove.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMoveActionPerformed(evt);
            }
        });

        // A single toolbar row holds the channel picker and the edit buttons on the left and the
        // file and device buttons on the right, split by a stretchable gap of at least 229 pixels.
        // The graph fills all the space below the row.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbbPickColor, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(btnForm1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnForm2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnFlat)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnMove)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 229, Short.MAX_VALUE)
                .addComponent(btnLoad)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSave)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnPreview)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnAssign)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnRetrieve)
                .addContainerGap())
                .addComponent(graphicAdjustment1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(btnForm1)
                .addComponent(btnForm2)
                .addComponent(btnFlat)
                .addComponent(cbbPickColor, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnMove)
                )
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(btnRetrieve)
                .addComponent(btnPreview)
                .addComponent(btnAssign)
                .addComponent(btnSave)
                .addComponent(btnLoad)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(graphicAdjustment1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    /**
     * Sets every graph to a flat line made of just two points, (0,50) and (100,50), across the
     * whole x range.
     */
    private void btnFlatActionPerformed(java.awt.event.ActionEvent evt) {
        for (int i = 0; i < graphicAdjustment1.getGraphCount(); i++) {
            graphicAdjustment1.adjustGraph(i,
                    new Point2D.Float[]{
                        new Point2D.Float(0.0f, 50.0f),
                        new Point2D.Float(100.0f, 50.0f)
                    });
        }
    }

    /**
     * Loads the first preset. There are five '?'-separated curves in the adjustChannelFromString
     * format, one per channel, and each runs from x=0 to x=100.
     */
    private void btnForm1ActionPerformed(java.awt.event.ActionEvent evt) {
        adjustChannelFromString(
                "0.0,0.0;30.993746,0.0;35.71925,1.968504;37.943016,5.11811;40.09729,11.417323;42.321056,21.653543;45.23975,33.46457;48.158443,46.062992;"
                + "51.007645,56.692913;53.99583,66.53543;57.60945,73.62205;61.98749,75.59055;66.36553,73.62205;70.67408,66.53543;74.35719,56.299213;77.27589,45.275593;"
                + "79.43016,35.43307;81.72342,23.622047;83.87769,12.598425;85.26755,6.2992125;87.28284,2.3622048;89.71508,0.0;100.0,0.0?"
                + "0.0,0.0;37.178596,0.0;40.09729,4.3307085;42.251564,10.23622;43.015984,18.503937;45.23975,30.708662;46.699097,40.55118;48.85337,50.787403;"
                + "51.077137,59.44882;54.690758,67.32284;57.60945,73.22835;61.98749,75.19685;67.12995,73.62205;70.39611,66.53543;72.68937,59.44882;75.60806,50.787403;"
                + "78.040306,39.76378;79.43016,29.92126;80.959,19.68504;82.348854,11.0236225;83.599724,4.3307085;85.89298,0.0;89.71508,0.0;100.0,0.0?"
                + "0.0,0.0;37.178596,0.0;40.86171,4.7244096;41.556637,10.629921;43.71091,20.078741;45.23975,29.92126;46.699097,39.37008;48.85337,50.0;"
                + "51.772064,60.62992;54.690758,68.50394;58.37387,73.62205;61.98749,75.98425;66.36553,74.01575;69.284225,68.11024;72.96734,59.44882;75.60806,50.787403;"
                + "77.76234,40.94488;80.055595,30.31496;81.44545,20.078741;82.348854,9.84252;83.599724,5.11811;85.26755,0.0;100.0,0.0?"
                + "0.0,0.0;24.808895,0.0;37.03961,1.1811024;40.09729,4.7244096;41.556637,11.417323;43.71091,20.866142;44.47533,29.92126;54.690758,69.291336;"
                + "58.37387,74.01575;61.98749,75.59055;66.22655,74.40945;69.14524,69.291336;72.68937,60.62992;75.74705,50.787403;78.040306,39.76378;79.43016,29.92126;"
                + "80.959,20.078741;82.20987,12.992126;83.11327,7.480315;85.26755,2.7559056;92.77276,0.0;95.41348,0.0;100.0,0.0?"
                + "0.0,0.0;37.178596,0.0;40.09729,4.3307085;41.556637,10.629921;43.71091,20.078741;45.23975,30.708662;47.32453,40.55118;48.85337,50.787403;"
                + "51.772064,60.23622;54.690758,68.89764;57.60945,73.62205;61.98749,75.19685;66.08756,74.40945;68.519806,70.07874;72.20292,60.62992;"
                + "75.74705,50.787403;78.040306,39.76378;79.43016,29.92126;81.44545,19.68504;82.348854,10.23622;83.599724,4.3307085;85.26755,0.0;100.0,0.0");
    }

    /**
     * Loads the second preset, again five curves in the same format. Compared with preset 1, these
     * curves rise earlier and reach a higher peak.
     */
    private void btnForm2ActionPerformed(java.awt.event.ActionEvent evt) {
        adjustChannelFromString(
                "0.0,0.0;23.697012,0.0;26.268242,0.39370078;28.075052,1.1811024;29.186935,3.1496062;29.881863,5.11811;30.993746,7.480315;32.036137,12.204724;"
                + "32.800556,16.929134;35.71925,53.937008;37.943016,73.62205;43.780403,90.944885;50.312717,94.48819;53.99583,94.09449;56.914524,93.30709;61.292564,92.519684;"
                + "63.44684,91.732285;69.284225,84.64567;74.35719,73.62205;77.76234,53.937008;85.12856,6.2992125;87.56081,2.3622048;100.0,0.0?"
                + "0.0,0.0;26.268242,0.0;27.727589,0.39370078;28.422516,1.5748031;30.646282,3.937008;32.66157,9.448819;35.024323,25.590551;36.48367,38.97638;"
                + "38.637943,56.692913;42.18207,71.65354;47.394024,81.88976;49.61779,83.07087;57.60945,82.28346;65.32314,77.55906;72.063934,65.74803;"
                + "75.74705,54.72441;78.040306,44.09449;80.055595,32.677166;81.72342,19.68504;83.11327,11.0236225;83.87769,5.905512;85.89298,2.7559056;87.56081,0.78740156;100.0,0.0?"
                + "0.0,0.0;29.881863,0.0;30.993746,1.1811024;32.731064,5.5118113;33.564976,14.173228;35.024323,31.496063;36.48367,52.362206;38.637943,72.04725;"
                + "43.015984,81.10236;46.699097,85.433075;49.61779,86.220474;59.068798,84.64567;64.83669,80.314964;69.14524,75.98425;72.20292,70.47244;"
                + "75.74705,58.66142;78.040306,40.94488;80.055595,30.31496;81.44545,20.078741;82.97429,10.23622;84.36414,4.7244096;86.79639,1.1811024;100.0,0.0?"
                + "0.0,0.0;24.808895,0.0;30.646282,0.0;32.10563,1.1811024;33.564976,3.1496062;34.259903,7.874016;38.49896,57.086617;40.09729,71.65354;"
                + "41.556637,77.55906;43.64142,82.67717;45.23975,85.826775;47.394024,87.40157;49.61779,88.18898;56.150105,88.18898;59.833218,87.40157;"
                + "64.21126,84.64567;69.006256,81.10236;71.16053,75.59055;73.59277,68.89764;75.88603,56.299213;80.055595,29.52756;83.599724,7.874016;87.76928,0.0;100.0,0.0?"
                + "0.0,0.0;28.422516,0.0;31.063238,0.39370078;33.564976,1.968504;35.024323,3.937008;36.48367,8.661417;38.637943,40.157482;39.402363,57.874016;"
                + "40.86171,66.92914;42.251564,74.01575;43.015984,77.55906;45.23975,81.10236;48.08895,83.46457;51.772064,84.25197;55.455177,83.85827;"
                + "59.068798,83.46457;63.44684,81.10236;67.75539,77.95276;70.39611,72.04725;73.59277,64.56693;82.76581,11.417323;84.64211,3.543307;87.56081,0.0;100.0,0.0");

    }

    /**
     * Asks for confirmation before overwriting the board data. Only YES starts the transfer, and
     * it runs on a new thread so that the blocking sends do not hold up the event thread.
     */
    private void btnAssignActionPerformed(java.awt.event.ActionEvent evt) {
        int result = JOptionPane.showConfirmDialog(null,
                ResourceBundle.getBundle("Bundle").getString("overwrite_data_question"),
                ResourceBundle.getBundle("Bundle").getString("question"),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            new Thread(assign).start();
        }
    }

    /**
     * Builds the whole list of requests first, so the progress monitor knows the total count, and
     * then sends the requests one at a time.
     */
    private final Runnable assign = new Runnable() {

        @Override
        public void run() {
            boolean success = false;
            // Requests are queued in sending order: the DEMO query first, then for each channel
            // and each board its point count, then its point groups.
            ArrayList<Request> waitingRequests = new ArrayList<>();

            // demo mode aus
            Request req = new Request("GET", "DEMO", "0");
            waitingRequests.add(req);

            // absenden items
            int channels = 5;
            // Fixed at five, matching the five graphs the constructor adds.
            for (int i = 0; i < channels; i++) {
                ArrayList<Point2D.Float> points = graphicAdjustment1.getValues(i);
                for (String d : mBoards) {
                    // The point count is sent before the point groups. Retrieve later uses this
                    // count to work out how many groups to fetch and where to stop.
                    req = new Request("SET", "CH" + i + "PCNT " + d, String.valueOf(points.size()));
                    waitingRequests.add(req);
                }
                // ip counts the points in the current group, and offset numbers the groups. The
                // first cmd already uses offset 0 and moves it to 1 for the next group.
                int ip = 0;
                int offset = 0;
                String cmd = "SET CH" + i + "OCT" + (offset++);
                String pai = "";
                for (Point2D.Float point : points) {
                    ip++;
                    // Scales x by 14.39 and y by 2.55 and truncates both to int, so x=100 becomes
                    // 1439. For example, (50.0,50.0) becomes "719,127;".
                    pai += (int) (point.x * 14.39) + "," + (int) (point.y * 2.55) + ";";
                    // Every 8 points, the group is sent to each board with its trailing ';'
                    // removed, and the next OCT number starts. For example, 23 points go out as
                    // OCT0 and OCT1 with 8 points each and OCT2 with 7.
                    if (ip == 8) {
                        for (String d : mBoards) {
                            req = new Request(cmd + " " + d + " " + pai.substring(0, pai.length() - 1));
                            waitingRequests.add(req);
                        }
                        cmd = "SET CH" + i + "OCT" + (offset++);
                        pai = "";
                        ip = 0;
                    }
                } // point <- points
                // Sends the last, partly filled group. When the point count is an exact multiple
                // of 8, ip is 0 here, so no empty group is sent.
                if (ip != 0) {
                    for (String d : mBoards) {
                        req = new Request(cmd + " " + d + " " + pai.substring(0, pai.length() - 1));
                        waitingRequests.add(req);
                    }
                }
            } // channels

            // The monitor's total is the number of queued requests, so each successful send moves
            // it forward by one step.
            ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(Globals.gMainFrame, waitingRequests.size(), false, 50);
            monitor.start(ResourceBundle.getBundle("Bundle").getString("please_wait"));
            try {
                // the requests transferred
                int counter = 0;
                for (Request r : waitingRequests) {
                    monitor.setCurrent(ResourceBundle.getBundle("Bundle").getString("transfered") + " " + (counter + 1) + "/" + waitingRequests.size(), counter);

                    try {
                        // Each request blocks for up to 2500 ms. A failure is logged, and the loop
                        // continues with the next request without counting it.
                        Globals.gMessageQueue.sendBlockMessage(r, 2500);
                        // When the DEMO query answers 1 as its first parameter, a SET DEMO request
                        // is sent with 0,0 before the channel data.
                        if (r.getParameter(0).equals("DEMO") && r.getAnswerParameter(0).equals("1")) {
                            Globals.gMessageQueue.sendBlockMessage(new Request("SET", "DEMO", "0", "0"), 2500);
                        }
                        // Counts only the requests that returned without an exception. The
                        // transfer counts as a success only if this count reaches the list size.
                        counter++;
                    } catch (Exception ex) {
                        Features.Log(ex.getMessage());
                    }
                }
                if (counter == waitingRequests.size()) {
                    success = true;
                } else {
                    Features.Log("counter=" + counter + ", waitingRequests.size()=" + waitingRequests.size());
                }
            } finally {
                // If the loop ended short of the total, progress is set to the total, so the
                // monitor is finished whether or not every request got through.
                if (monitor.getCurrent() != monitor.getTotal()) {
                    monitor.setCurrent(null, monitor.getTotal());
                }
            }

            if (success) {
                JOptionPane.showMessageDialog(null,
                        ResourceBundle.getBundle("Bundle").getString("data_transfer_successful"),
                        ResourceBundle.getBundle("Bundle").getString("please_note"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null,
                        ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"),
                        ResourceBundle.getBundle("Bundle").getString("error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    };

    /**
     * Parses the preset format, e.g. "0.0,50.0;100.0,50.0?..." Each '?'-separated block goes to
     * the next graph, starting at graph 0. Within a block, points are split by ';' and coordinates
     * by ','. A malformed number raises NumberFormatException.
     */
    private void adjustChannelFromString(String data) {
        // '?' is a regex metacharacter, so it is put in a character class to be split on as a
        // literal.
        String[] channels = data.split("[?]");
        int chan = 0;
        for (String channel : channels) {
            String[] values = channel.split(";");
            ArrayList<Point2D.Float> points = new ArrayList<>();
            for (String value : values) {
                String[] point = value.split(",");
                java.awt.geom.Point2D.Float p = new java.awt.geom.Point2D.Float(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                points.add(p);
            }
            graphicAdjustment1.adjustGraph(chan++, points.toArray(new Point2D.Float[points.size()]));
        }
    }

    /**
     * Lets btnRetrieve run retrieveAdjustGraph on a new thread, away from the event thread.
     */
    private final Runnable retrieveAdjustGraphRunnable = new Runnable() {

        @Override
        public void run() {
            retrieveAdjustGraph();
        }
    };

    /**
     * Reads all five curves from the first board in mBoards. Each channel takes one PCNT query for
     * its point count, then ceil(count/8) OCT queries, each waiting up to 3000 ms. Raw values are
     * divided by 14.39 and 2.55, the reverse of the scaling in assign. Because assign truncated
     * the values, 719,127 comes back as about (49.97, 49.80) instead of (50,50).
     */
    private void retrieveAdjustGraph() {
        String boardId = mBoards[0];
        final int timeoutMillis = 3000;

        ArrayList<ArrayList<Point2D.Float>> values = new ArrayList<>();
        values.add(new ArrayList<Point2D.Float>()); // 1
        values.add(new ArrayList<Point2D.Float>()); // 2
        values.add(new ArrayList<Point2D.Float>()); // 3
        values.add(new ArrayList<Point2D.Float>()); // 4
        values.add(new ArrayList<Point2D.Float>()); // 5

        ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(Globals.gMainFrame, values.size(), false, 50);
        monitor.start(ResourceBundle.getBundle("Bundle").getString("please_wait"));
        try {
            // The monitor steps once per channel, so its total is 5, the number of lists in
            // values.
            for (int channel = 0; channel < values.size(); channel++) {
                monitor.setCurrent("Channel: " + (channel + 1), channel);
                Features.Log("channel" + channel);
                // A reply other than OK skips the channel, which leaves its list empty, and that
                // empty list still replaces the graph below.
                Request r1 = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CH" + channel + "PCNT " + boardId), timeoutMillis);
                if (r1.getAnswerResult().equals("OK")) {
                    Features.Log("r1->OK: " + r1.getAnswerSource());
                    int vals = Integer.parseInt(r1.getAnswerParameter(0));
                    // A count of 23 gives ceil(23/8.0)=3 group requests, OCT0 to OCT2. The cast to
                    // double keeps the division from truncating, so the last, partial group is
                    // still requested.
                    int offset = (int) Math.ceil((double) vals / 8);
                    for (int i = 0; i < offset; i++) {
                        Request r2 = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CH" + channel + "OCT" + i + " " + boardId), timeoutMillis);
                        if (r2.getAnswerResult().equals("OK")) {
                            Features.Log("r2-" + i + "->OK");
                            String[] sVals = r2.getAnswerParameter(0).split(";");
                            for (String v : sVals) {
                                String[] vpair = v.split(",");
                                // The raw values are parsed as integers, matching assign's
                                // truncated output, and widened to float so that the division
                                // below keeps its fraction.
                                float time = Integer.parseInt(vpair[0]);
                                float inte = Integer.parseInt(vpair[1]);
                                time = time / 14.39f;
                                inte = inte / 2.55f;
                                values.get(channel).add(new java.awt.geom.Point2D.Float(time, inte));
                                // Stops reading this reply once the channel holds the advertised
                                // number of points, so extra pairs in a group are dropped.
                                if (values.get(channel).size() >= vals) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            Features.Log("adjustGraph");
            // The graphs are replaced only after every channel has been read. An exception in any
            // query jumps to the catch block and leaves all five graphs unchanged.
            for (int i = 0; i < values.size(); i++) {
                ArrayList<Point2D.Float> al = values.get(i);
                graphicAdjustment1.adjustGraph(i, al.toArray(new Point2D.Float[al.size()]));
            }
            Features.Log("done.");
        } catch (Exception ex) {
            // The full stack trace goes to the log, while the user only sees the generic transfer
            // error.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            Features.Log("Error:\n" + sw.toString());
            JOptionPane.showMessageDialog(null,
                    ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"),
                    ResourceBundle.getBundle("Bundle").getString("error"),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Moves the monitor to its total if the channel loop stopped early.
            if (monitor.getCurrent() != monitor.getTotal()) {
                monitor.setCurrent(null, monitor.getTotal());
            }
        }
    }

    /**
     * Runs retrieval on a new thread, because each blocking query can wait up to 3000 ms.
     */
    private void btnRetrieveActionPerformed(java.awt.event.ActionEvent evt) {
        new Thread(retrieveAdjustGraphRunnable).start();
    }

    /**
     * Turns a minute count into "HH:MM" within one day. It first lifts negative values by whole
     * days, then reduces modulo 1440. For example, -30 gives 1410, which is "23:30", and 1500
     * gives 60, which is "01:00".
     */
    private static String timeFromMinutes(int minute) {
        while (minute < 0) {
            minute += 1440;
        }
        minute %= 1440;
        int h = minute / 60;
        int m = minute % 60;
        // Build the time string
        return (String.format("%02d", h) + ":" + String.format("%02d", m));
    }

    /**
     * preview
     *
     * @param evt
     */
    private void btnPreviewActionPerformed(java.awt.event.ActionEvent evt) {
        // Preview starts with a PREVIEW request. The tracking dialog opens from the reply
        // listener, and only when the answer result is OK.
        Request r = new Request("PREVIEW");
        r.addRequestReplyListener(new Request.RequestReplyListener() {

            @Override
            public void replyReceived(ReplyReceivedEvent event) {
                Request req = event.getRequestObject();
                if (req.getAnswerResult().equals("OK")) {
                    // A fresh modal dialog is used for each preview. This panel is registered so
                    // that aborting it queues AUTO through aborted(), and done() removes the
                    // registration again.
                    final ProcessDialog pd = new ProcessDialog(Globals.gMainFrame, true);
                    pd.addAbortListener(CardDayAdjustment.this);
                    // The loop maps 300000 ms of real time onto 1440 minutes. After 150000 ms,
                    // perc is 0.5, so the status shows 50 and "Vorschau: 12:00".
                    SwingWorker worker = new SwingWorker() {

                        protected Object doInBackground() {
                            final long startTime = System.currentTimeMillis();
                            long lastTimePreviewCheck = startTime;
                            boolean previewMode = true;
                            while (previewMode) {
                                long millis = System.currentTimeMillis() - startTime;
                                float perc = (float) millis / 300000.0f; // 5 min
                                String timeString = timeFromMinutes((int) (perc * 1440.0f));
                                // When the five minutes are up, AUTO is queued and the dialog
                                // disposed. This is the only exit that sends AUTO from here.
                                if (perc >= 1.0f) {
                                    Globals.gMessageQueue.addMessage("AUTO");
                                    pd.dispose();
                                    break;
                                } else {
                                    pd.setStatus((int) (perc * 100), "Vorschau: " + timeString);
                                    try {
                                        Thread.sleep(500);
                                        // Every 500 ms the status is updated, but the device is
                                        // polled with MODE only once more than 5000 ms have passed
                                        // since the last poll. If that poll reports AUTO, the loop
                                        // ends without sending anything. The abort path ends the
                                        // loop this same way.
                                        if ((System.currentTimeMillis() - lastTimePreviewCheck) > 5000) {
                                            lastTimePreviewCheck = System.currentTimeMillis();
                                            Request r = Globals.gMessageQueue.sendBlockMessage(new Request("MODE"), 1000);
                                            // An exception from the sleep or the poll is printed,
                                            // and the loop keeps going.
                                            if (r.getAnswerResult().equals("OK") && r.getAnswerParameter(0).equals("AUTO")) {
                                                previewMode = false;
                                            }
                                        }
                                    } catch (Exception exp) {
                                        exp.printStackTrace();
                                    }
                                }
                            }
                            return 0;
                        }

                        // Runs when the loop ends. It hides the dialog, which releases the blocked
                        // setVisible call, and removes this panel as an abort listener so that
                        // later previews do not stack up listeners.
                        protected void done() {
                            pd.setVisible(false);
                            pd.removeAbortListener(CardDayAdjustment.this);
                        }

                    };
                    // The worker must start before setVisible(true), because showing a modal
                    // dialog blocks this call until the dialog is hidden.
                    worker.execute();
                    pd.setVisible(true);
                }
            }
        }
        );
        // listen before it is sent: the answer may come back at once
        Globals.gMessageQueue.addMessage(r);
    }

    /**
     * Queues AUTO at once. The preview worker itself stops only at its next MODE poll or when its
     * five minutes run out.
     */
    @Override
    public void aborted() {
        Globals.gMessageQueue.addMessage("AUTO");
    }

    /**
     * Appended when the chosen save name lacks ".fbd". The file filters compare against the ".fbd"
     * literal directly.
     */
    private final String fileExtension = "fbd";

    /**
     * Save action performed
     *
     * @param evt
     */
    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {
        // The filter shows folders and, ignoring case, files ending in ".fbd". Saving writes the
        // text from getFullGraphData.
        final JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle(ResourceBundle.getBundle("Bundle").getString("save"));
        jfc.setDialogType(JFileChooser.SAVE_DIALOG);
        jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                return f.getName().toLowerCase().endsWith(".fbd");
            }

            @Override
            public String getDescription() {
                return "FuturaBT-DayAdjustment (*.fbd)";
            }
        });
        int returnVal = jfc.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            String filePath = f.getPath();
            // Adds the extension unless the name already ends with ".fbd" in any case, so "day"
            // becomes "day.fbd" while "DAY.FBD" is kept as it is.
            if (!filePath.toLowerCase().endsWith(".fbd")) {
                f = new File(filePath + "." + fileExtension);
            }
            Writer fw = null;
            try {
                fw = new FileWriter(f);
                // The success message is shown before the writer is closed, in the finally block
                // below.
                fw.write(getFullGraphData());
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("writing_file_successful"), ResourceBundle.getBundle("Bundle").getString("please_note"), JOptionPane.PLAIN_MESSAGE);
            } catch (Exception exp) {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("error_writing_file"), ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        Features.Log(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Writes every graph in the format that adjustFullGraph and adjustChannelFromString read. Two
     * flat graphs, for example, give "0.0,50.0;100.0,50.0?0.0,50.0;100.0,50.0".
     */
    private String getFullGraphData() {
        String data = "";
        for (int i = 0; i < graphicAdjustment1.getGraphCount(); i++) {
            ArrayList<Point2D.Float> points = graphicAdjustment1.getValues(i);
            for (Point2D.Float p : points) {
                data += p.x + "," + p.y + ";";
            }
            // Replaces the last ';' with '?' to close this graph. The trim assumes the graph added
            // at least one point.
            data = data.substring(0, data.length() - 1) + "?";
        }
        // Removes the final '?', so no empty graph follows the last one when the text is read
        // back.
        data = data.substring(0, data.length() - 1);
        return data;
    }

    /**
     * Reads a file picked through the same ".fbd" filter and hands its text to adjustFullGraph.
     * Any read or parse error ends in a single error dialog.
     */
    private void btnLoadActionPerformed(java.awt.event.ActionEvent evt) {
        final JFileChooser jfc = new JFileChooser();
        jfc.setDialogTitle(ResourceBundle.getBundle("Bundle").getString("load"));
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                return f.getName().toLowerCase().endsWith(".fbd");
            }

            @Override
            public String getDescription() {
                return "FuturaBT-DayAdjustment (*.fbd)";
            }
        });
        int returnVal = jfc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            // The buffer is sized to the file length, cast to int, and filled by a single read
            // call.
            byte[] buffer = new byte[(int) f.length()];
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                in.read(buffer);
                // The bytes are decoded with the platform's default charset, which is enough for
                // the ASCII digits and separators that getFullGraphData writes.
                String data = new String(buffer);
                adjustFullGraph(data);
            } catch (Exception exp) {
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("Bundle").getString("error_loading_file"), ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception exp) {
                        Features.Log(exp.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Passes the selected channel and its current points to MoveGraphDialog, together with this
     * panel, which offers moveGraph.
     */
    private void btnMoveActionPerformed(java.awt.event.ActionEvent evt) {
        int channel = cbbPickColor.getSelectedIndex();
        MoveGraphDialog mgd = new MoveGraphDialog(Globals.gMainFrame, true, this, graphicAdjustment1.getValues(channel), channel);
        mgd.setVisible(true);
    }

    /**
     * Shifts one curve along the day by a number of minutes and keeps it closed at x=0 and x=100.
     * For example, 360 minutes turns (0,10),(50,90),(100,10) into (25,10),(75,90),(25,10), sorted
     * as 25,25,75. The new ends are then interpolated across the wrap, giving
     * (0,50),(25,10),(25,10),(75,90),(100,50). initialGraph needs at least one point.
     */
    public void moveGraph(ArrayList<Point2D.Float> initialGraph, int channel, float minutes) {
        ArrayList<Point2D.Float> pointsNew = new ArrayList<>();
        ArrayList<Point2D.Float> pointsInit = new ArrayList<>(initialGraph);
        // Converts minutes to x units, with 1440 minutes as 100. For example, 360 minutes gives
        // 25.
        float dif = (minutes / 1440.0f) * 100.0f;
        // set all new points
        for (Point2D.Float po : pointsInit) {
            Point2D.Float p = new Point2D.Float(po.x + dif, po.y);
            // Points pushed past either end are wrapped by 100 once, so for shifts between -100
            // and 100 every point lands in 0..100.
            if (p.x >= 0.0f && p.x <= 100.0f) {
                pointsNew.add(p);
            } else if (p.x > 100.0f) {
                pointsNew.add(new Point2D.Float(p.x - 100.0f, p.y));
            } else if (p.x < 0.0f) {
                pointsNew.add(new Point2D.Float(p.x + 100.0f, p.y));
            }
        }
        //sort it
        Collections.sort(pointsNew, new Comparator() {

            // Orders by x only. Points with equal x compare as 0, so the sort keeps their earlier
            // order.
            public int compare(Object o1, Object o2) {
                Point2D.Float p1 = (Point2D.Float) o1;
                Point2D.Float p2 = (Point2D.Float) o2;
                return p1.x < p2.x ? -1 : (p1.x > p2.x ? +1 : 0);
            }
        });
        // get first & last points
        Point2D.Float pFirst = pointsNew.get(0);
        // After sorting, these are the leftmost and rightmost points, which become the two sides
        // of the gap across the wrap.
        Point2D.Float pLast = pointsNew.get(pointsNew.size() - 1);

        // calculate the endpoints
        float distance = (pFirst.x + (100.0f - pLast.x)); // distance of x
        // The gap runs from pLast to x=100 and on to pFirst. factor is the share of that gap lying
        // before x=100. When pFirst.x is 0, factor is 1 and the new end takes pFirst.y, and when
        // pLast.x is 100, factor is 0 and it keeps pLast.y.
        float intersection = 100.0f - pLast.x; // distance of x on the end ("null übergang")
        float factor = intersection / distance; // factor on the y

        float yDist = pFirst.y - pLast.y; // difference of y-values

        // Interpolates linearly across the wrap. Continuing the example, yDist is -80 and factor
        // is 0.5, so y = 90 - 40 = 50. Giving both new ends the same y joins the curve at
        // midnight.
        Point2D.Float pLastNew = new Point2D.Float(100.0f, pLast.y + (yDist * factor)); // new endpoint
        Point2D.Float pFirstNew = new Point2D.Float(0.0f, pLastNew.y); // new startpoint, has the same y-value

        // An end point is added only where the curve does not already touch that edge, so a shift
        // of zero leaves the points as they were.
        if (pLast.x < 100.0f) {
            pointsNew.add(pLastNew);
        }
        if (pFirst.x > 0.0f) {
            pointsNew.add(0, pFirstNew);
        }

        // Replaces only the moved channel; the other graphs stay unchanged.
        graphicAdjustment1.adjustGraph(channel, pointsNew.toArray(new Point2D.Float[pointsNew.size()]));
    }

    /**
     * Parses the saved file format, which is the same as the preset format: '?' between graphs,
     * ';' between points, ',' between x and y. A file with fewer blocks updates only the first
     * graphs, and a malformed number throws to the caller, which shows the load error.
     */
    private void adjustFullGraph(String data) {
        String[] channels = data.split("[?]");
        int chan = 0;
        for (String channel : channels) {
            String[] values = channel.split(";");

            ArrayList<Point2D.Float> points = new ArrayList<>();
            for (String value : values) {
                String[] point = value.split(",");
                java.awt.geom.Point2D.Float p = new java.awt.geom.Point2D.Float(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                points.add(p);
            }
            graphicAdjustment1.adjustGraph(chan++, points.toArray(new Point2D.Float[points.size()]));
        }
    }
    // Variables declaration - do not modify
    private javax.swing.JButton btnAssign;
    private javax.swing.JButton btnFlat;
    private javax.swing.JButton btnForm1;
    private javax.swing.JButton btnForm2;
    private javax.swing.JButton btnLoad;
    private javax.swing.JButton btnMove;
    private javax.swing.JButton btnPreview;
    private javax.swing.JButton btnRetrieve;
    private javax.swing.JButton btnSave;
    private javax.swing.JComboBox cbbPickColor;
    /**
     * Holds the five curves and the current-graph choice that every button and request routine
     * here reads or replaces.
     */
    private net.galrorex.futurabt.components.GraphicAdjustment graphicAdjustment1;
    // End of variables declaration
}

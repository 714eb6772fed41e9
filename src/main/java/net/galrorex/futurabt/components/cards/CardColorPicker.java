/*
 * Lets the user drive five output channels of the chosen boards by hand with five sliders, and
 * sends each change as a VALUE request through the global message queue. init puts the boards in
 * manual mode and zeroes every channel, and focusLost puts them back in auto mode, so the two
 * calls bracket a session. Each slider handler scales its value into one of mColor1–5 and calls
 * setColor, which starts a send only when no batch of requests is waiting for replies. The reply
 * listener sends the next batch once every request of the current one is answered, so fast slider
 * moves merge into the latest positions instead of queuing one request each.
 */
package net.galrorex.futurabt.components.cards;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.galrorex.futurabt.frames.dialogs.SelectBoardDialog;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.ReplyReceivedEvent;
import net.galrorex.futurabt.helper.Request;

public class CardColorPicker extends JPanel {

    /**
     * currCol is non-empty while a batch of requests awaits replies, and nextCol is non-empty
     * while a newer change waits to be sent; both use the empty string as the idle marker.
     */
    private String  currCol;
    private String  nextCol;
    /**
     * Channel levels from 0 to 255, scaled from the sliders; they are read when a batch is built,
     * so a batch always carries the positions current at that moment.
     */
    private int     mColor1;
    private int     mColor2;
    private int     mColor3;
    private int     mColor4;
    private int     mColor5;
    /**
     * Target board ids for each send, with one request built per entry; the default single "*"
     * entry gives one request per send.
     */
    private String[] mBoards;
    
    /**
     * Requests of the current batch that have not replied yet; the batch counts as finished when
     * this list is empty.
     */
    private ArrayList<Request>      mWaitingRequests;
    
    /** Creates new form CardColorPicker */
    public CardColorPicker() {
        
        currCol = "";
        nextCol = "";
        
        mColor1 = 0;
        mColor2 = 0;
        mColor3 = 0;
        mColor4 = 0;
        mColor5 = 0;
        
        mBoards = new String[] { "*" };
        
        mWaitingRequests = new ArrayList<Request>();
        
        
        // initComponents must run before updateLanguage, which writes to the labels it creates.
        initComponents();
        
        updateLanguage();
    }

    /**
     * Replaces mBoards with the selection read from SelectBoardDialog after setVisible returns.
     * When every known board is selected, the list becomes the single "*" entry that init also
     * targets, so one request goes out instead of one per board. An empty selection leaves sends
     * without any request.
     */
    public void getBoardsDialog() {
        
        SelectBoardDialog sbd = new SelectBoardDialog( Globals.gMainFrame, true, false );
        sbd.setVisible(true);
        
        mBoards = sbd.getSelectedDevice();
        if (mBoards.length == Globals.gBoards.size())
            mBoards = new String[] { "*" };
        
    }
    
    /**
     * Initialize
     * Write some data to Futura-Board
     */
    public void init() {
        
        // Set to manual-mode and set the colors initial to "0"
        Globals.gMessageQueue.addMessage("MANUAL");
        // Zeroes every channel directly, because resetting a slider that is already at 0 fires no
        // change event and so sends nothing.
        Globals.gMessageQueue.addMessage("VALUE", "*", "0");
                
        
        // Set all sliders to "0"
        slChannel1.setValue(0);
        slChannel2.setValue(0);
        slChannel3.setValue(0);
        slChannel4.setValue(0);
        slChannel5.setValue(0);
        
        getInformation();
    }
    
    public void getInformation() {
       

    }
    
    /**
     * Refreshes the label texts on every validate, so a changed language shows without rebuilding
     * the panel.
     */
    @Override
    public void validate() {
        updateLanguage();
        super.validate();
    }

    private void updateLanguage() {
        // JLabels
        lbChannel1.setText(ResourceBundle.getBundle("Bundle").getString("channel1"));
        lbChannel2.setText(ResourceBundle.getBundle("Bundle").getString("channel2"));
        lbChannel3.setText(ResourceBundle.getBundle("Bundle").getString("channel3"));
        lbChannel4.setText(ResourceBundle.getBundle("Bundle").getString("channel4"));
        lbChannel5.setText(ResourceBundle.getBundle("Bundle").getString("channel5"));
    }
    
    
    /**
     * Counterpart of init: puts the boards back in auto mode.
     */
    public void focusLost() {
        // Set auto-mode back
        Globals.gMessageQueue.addMessage("AUTO");
    }
    

    /**
     * set the color
     */
    private void setColor() {
        
        // nextCol is built from channels 1–3 and only marks that a change is pending; the payload
        // itself is read from all five mColor fields in sendNextRequest.
        nextCol = String.valueOf(Features.getBits( 0l, mColor1, 
                                                      mColor2, 
                                                      mColor3));
        // An empty currCol means no batch is in flight, so the change is sent now; otherwise it
        // waits in nextCol until the reply listener finishes the batch.
        if (currCol.isEmpty())
            sendNextRequest();
    }
    
    /**
     * Promotes the pending change to current and sends it; with nothing pending it leaves both
     * markers empty, and the panel stays idle until the next slider move.
     */
    private void sendNextRequest() {
        currCol = nextCol;
        nextCol = "";
        
        if (!currCol.isEmpty()) {
            
            // Clearing is allowed here because this runs only when the previous batch has fully
            // replied or when none was out.
            mWaitingRequests.clear();
            for (String device : mBoards) {
                // Payload example: sliders at 100, 50, 0, 0 and 0 give "255,127,0,0,0".
                Request r = new Request("VALUE", device, mColor1 + "," + mColor2 + "," + mColor3 + "," + mColor4 + "," + mColor5);
                r.addRequestReplyListener(mReplyListener);
                mWaitingRequests.add(r);
            }
            // no board chosen: no answer will send the next colour, so none is pending
            if (mWaitingRequests.isEmpty())
                currCol = "";
            // a copy: a quick answer removes its request from the list while this sends
            for(Request r: new ArrayList<Request>(mWaitingRequests)) {
                Globals.gMessageQueue.addMessage(r);
            }
        }
    }
    /**
     * Each reply detaches the listener and removes its request from the batch. The last reply
     * triggers sendNextRequest, which sends any change made in the meantime or leaves the panel
     * idle.
     */
    private Request.RequestReplyListener mReplyListener = new Request.RequestReplyListener() {

        @Override
        public void replyReceived(ReplyReceivedEvent event) {
            
            // Remove listener
            // next command will be sent if there isn't any pending request waiting
            Request req = event.getRequestObject();
            req.removeRequestReplyListener(this);
            mWaitingRequests.remove(req);
            if (mWaitingRequests.isEmpty())
                sendNextRequest();                
        }
    };
    
    
    
    
    // Variables declaration - do not modify
    private JLabel lbChannel1;
    private JLabel lbChannel2;
    private JLabel lbChannel3;
    private JLabel lbChannel4;
    private JLabel lbChannel5;
    private JSlider slChannel1;
    private JSlider slChannel2;
    private JSlider slChannel3;
    private JSlider slChannel4;
    private JSlider slChannel5;
    // End of variables declaration

    private void initComponents() {

        // The sliders keep JSlider's default range of 0 to 100, which the 255/100 scaling in the
        // change handlers depends on.
        slChannel1 = new JSlider();
        slChannel2 = new JSlider();
        slChannel3 = new JSlider();
        lbChannel1 = new JLabel();
        lbChannel2 = new JLabel();
        lbChannel3 = new JLabel();
        lbChannel4 = new JLabel();
        slChannel4 = new JSlider();
        lbChannel5 = new JLabel();
        slChannel5 = new JSlider();

        slChannel1.setValue(0);
        slChannel1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slChannel1StateChanged(evt);
            }
        });

        slChannel2.setValue(0);
        slChannel2.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slChannel2StateChanged(evt);
            }
        });

        slChannel3.setValue(0);
        slChannel3.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slChannel3StateChanged(evt);
            }
        });

        lbChannel1.setText("Channel1");

        lbChannel2.setText("Channel2");

        lbChannel3.setText("Channel3");

        lbChannel4.setText("Channel4");

        slChannel4.setValue(0);
        slChannel4.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slChannel4StateChanged(evt);
            }
        });

        lbChannel5.setText("Channel5");

        slChannel5.setValue(0);
        slChannel5.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                slChannel5StateChanged(evt);
            }
        });

        // The sliders stretch to the panel width, and each label sits above its slider with an
        // 18-pixel gap between channel pairs.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(slChannel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(slChannel2, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(slChannel3, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(slChannel4, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addComponent(slChannel5, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lbChannel1)
                            .addComponent(lbChannel2)
                            .addComponent(lbChannel3)
                            .addComponent(lbChannel4)
                            .addComponent(lbChannel5))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lbChannel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(slChannel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lbChannel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(slChannel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lbChannel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(slChannel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lbChannel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(slChannel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lbChannel5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(slChannel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(37, Short.MAX_VALUE))
        );
    }

    /**
     * Scales the 0–100 slider value to 0–255 with truncation, so 50 gives (int) 127.5 = 127 and
     * 100 gives 255; the other four handlers do the same for their own channels.
     */
    private void slChannel1StateChanged(ChangeEvent evt) {
        mColor1 = (int)( 255f * ( ((JSlider)evt.getSource()).getValue() / 100f ) );
        setColor();
    }

    private void slChannel2StateChanged(ChangeEvent evt) {
        mColor2 = (int)( 255f * ( ((JSlider)evt.getSource()).getValue() / 100f ) );
        setColor();
    }

    private void slChannel3StateChanged(ChangeEvent evt) {
        mColor3 = (int)( 255f * ( ((JSlider)evt.getSource()).getValue() / 100f ) );
        setColor();
    }

    private void slChannel4StateChanged(ChangeEvent evt) {
        mColor4 = (int)( 255f * ( ((JSlider)evt.getSource()).getValue() / 100f ) );
        setColor();
    }

    private void slChannel5StateChanged(ChangeEvent evt) {
        mColor5 = (int)( 255f * ( ((JSlider)evt.getSource()).getValue() / 100f ) );
        setColor();
    }
}

/*
 * Edits the day curves by hand through the shared window: mouse events on the graph, presets,
 * moving a curve in time, saving and loading a file, writing the curves to the boards, reading
 * them back, and the preview. Before each test the card is shown and set flat. Waiting on channel
 * 4 makes sure all five curves have been reset. points writes a channel as "x,y;x,y", so whole
 * curves compare as one string, and set puts a curve in directly on the event thread.
 */
package net.galrorex.futurabt.components.cards;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.Test;

import net.galrorex.futurabt.App;
import net.galrorex.futurabt.components.GraphicAdjustment;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.frames.dialogs.MoveGraphDialog;
import net.galrorex.futurabt.frames.dialogs.ProcessDialog;
import net.galrorex.futurabt.global.Globals;

public class CardDayAdjustmentTest {

    private CardDayAdjustment mCard;
    private GraphicAdjustment mGraph;

    @Before
    public void showCard() throws Exception {
        mCard = show("btnDay", CardDayAdjustment.class);
        mGraph = field(mCard, "graphicAdjustment1");
        press("btnFlat");
        until(() -> points(4).equals("0.0,50.0;100.0,50.0"), "flat curves");
    }

    private void press(String button) throws Exception {
        click(field(mCard, button));
    }

    private String points(int channel) {
        List<String> points = new ArrayList<>();
        for (Point2D.Float p : mGraph.getValues(channel)) {
            points.add(p.x + "," + p.y);
        }
        return String.join(";", points);
    }

    private void set(int channel, Point2D.Float... points) throws Exception {
        onEdt(() -> mGraph.adjustGraph(channel, points));
    }

    private void mouse(int id, float x, float y, int clicks) throws Exception {
        // getPointPosition turns a graph point, in percent of the day and percent of intensity,
        // into the pixel where it is painted, so the events hit the curve whatever the window
        // size.
        Method position = GraphicAdjustment.class.getDeclaredMethod("getPointPosition", Point2D.Float.class);
        position.setAccessible(true);
        // the pixel where the graph stands as it is painted now
        onEdt(() -> {
            try {
                Point2D.Float p = (Point2D.Float) position.invoke(mGraph, new Point2D.Float(x, y));
                // The event goes straight to the graph with button 1 held and the given click
                // count, where 2 makes a double click.
                mGraph.dispatchEvent(new MouseEvent(mGraph, id, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, Math.round(p.x), Math.round(p.y), clicks, false, MouseEvent.BUTTON1));
            } catch (ReflectiveOperationException exp) {
                throw new IllegalStateException(exp);
            }
        });
    }

    @Test
    public void editTheCurveOfTheChosenChannel() throws Exception {
        onEdt(() -> App.<JComboBox<?>>field(mCard, "cbbPickColor").setSelectedIndex(1));
        // Waits until the graph has been painted, because the pixel mapping uses its painted
        // width.
        until(() -> App.<Float>field(mGraph, "maxWidth") > 0, "the graph painted");

        // A double click on channel 1's flat line adds a point, so its 2 points become 3.
        mouse(MouseEvent.MOUSE_PRESSED, 50, 50, 2);
        mouse(MouseEvent.MOUSE_RELEASED, 50, 50, 2);
        assertEquals(3, mGraph.getValues(1).size());

        // Pressing on that point and dragging moves it to y 80, within 2 to allow for pixel
        // rounding.
        mouse(MouseEvent.MOUSE_PRESSED, 50, 50, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, 50, 80, 1);
        mouse(MouseEvent.MOUSE_RELEASED, 50, 80, 1);
        assertEquals(80, mGraph.getValues(1).get(1).y, 2);

        // A double click on an existing point removes it, and channel 1 is flat again. Channel 0
        // was not chosen and keeps its two points.
        mouse(MouseEvent.MOUSE_PRESSED, 50, 80, 2);
        assertEquals("0.0,50.0;100.0,50.0", points(1));
        assertEquals(2, mGraph.getValues(0).size());
    }

    @Test
    public void presetsAndReset() throws Exception {
        press("btnForm1");
        // The index 11 point and the 23 points of channel 4 are the exact preset output, so any
        // change to the preset tables fails here.
        until(() -> mGraph.getValues(0).get(11).equals(new Point2D.Float(61.98749f, 75.59055f)), "default 1");
        assertEquals(23, mGraph.getValues(4).size());
        press("btnForm2");
        until(() -> mGraph.getValues(0).get(12).equals(new Point2D.Float(50.312717f, 94.48819f)), "default 2");
        press("btnFlat");
        until(() -> points(0).equals("0.0,50.0;100.0,50.0") && points(4).equals(points(0)), "flat curves");
    }

    @Test
    public void moveWrapsRoundMidnightAndCancelPutsItBack() throws Exception {
        set(0, new Point2D.Float(0, 0), new Point2D.Float(25, 100), new Point2D.Float(100, 0));
        onEdt(() -> App.<JComboBox<?>>field(mCard, "cbbPickColor").setSelectedIndex(0));
        press("btnMove");
        MoveGraphDialog dialog = shown(MoveGraphDialog.class);
        // -360 minutes is a quarter of 1440, so every x moves by -25. (25,100) lands on 0, and
        // (0,0) and (100,0) both wrap to 75. A point at 100 is added with the y of the new start,
        // 100. The curve changes while the dialog is still open.
        onEdt(() -> App.<JSpinner>field(dialog, "spMinutes").setValue(-360));
        assertEquals("0.0,100.0;75.0,0.0;75.0,0.0;100.0,100.0", points(0));
        click(field(dialog, "btnCancel"));
        until(() -> points(0).equals("0.0,0.0;25.0,100.0;100.0,0.0"), "the curve back");
    }

    @Test
    public void saveAndLoadAFile() throws Exception {
        set(1, new Point2D.Float(0, 10), new Point2D.Float(50, 90), new Point2D.Float(100, 10));
        File dir = Files.createTempDirectory("fbd").toFile();
        press("btnSave");
        // The chooser is given "day" with no extension, and the file appears as day.fbd. The
        // option pane that follows is answered with OK.
        chooseFile(new File(dir, "day"));
        choose(null);
        String flat = "0.0,50.0;100.0,50.0";
        // The file holds the five channels in order, joined by "?", each in the same form that
        // points produces.
        String data = String.join("?", flat, "0.0,10.0;50.0,90.0;100.0,10.0", flat, flat, flat);
        until(() -> data.equals(new String(Files.readAllBytes(new File(dir, "day.fbd").toPath()))), "the file");

        // The curves are set flat first, so the loaded curve can only have come from the file.
        press("btnFlat");
        press("btnLoad");
        chooseFile(new File(dir, "day.fbd"));
        until(() -> points(1).equals("0.0,10.0;50.0,90.0;100.0,10.0"), "the loaded curve");
    }

    @Test
    public void transferWritesTheCurvesToTheBoardsDemoOffFirst() throws Exception {
        // Demo is switched on for board 0 so that the transfer can be seen switching it off.
        ask("SET DEMO 0 1");
        press("btnForm1");
        press("btnAssign");
        // The transfer asks two questions, and each is answered with OK or its first choice.
        choose(null);
        choose(null);
        assertEquals("OK 0", ask("GET DEMO 0"));
        // The point count reaches board 1 as well. Each curve is written in minutes 0 to 1439.
        assertEquals("OK 23", ask("GET CH0PCNT 1"));
        assertTrue(ask("GET CH0OCT1 0").startsWith("OK 734,144;"));
        assertTrue(ask("GET CH4OCT2 1").endsWith(";1439,0"));

        // a request that times out: the transfer does not say it succeeded
        ConnectionService real = Globals.gConnectionService;
        // Only SET CH2PCNT for board 1 is held back for three seconds, so its answer comes late.
        // Every other line is passed on at once.
        Globals.gConnectionService = connection(msg -> {
            if (msg.startsWith("SET CH2PCNT 1")) {
                new Thread(() -> {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException exp) {
                        // sent now
                    }
                    real.send(msg);
                }).start();
            } else {
                real.send(msg);
            }
        }, true);
        try {
            press("btnAssign");
            choose(null);
            // The transfer has to end with an error message rather than report that it succeeded.
            message(JOptionPane.ERROR_MESSAGE);
        } finally {
            Globals.gConnectionService = real;
        }
    }

    @Test
    public void retrieveReadsTheCurvesOfTheFirstBoard() throws Exception {
        ask("SET CH3PCNT 0 3");
        ask("SET CH3OCT0 0 0,0;720,255;1439,0");
        press("btnRetrieve");
        until(() -> mGraph.getValues(3).size() == 3, "the retrieved curve");
        assertEquals(new Point2D.Float(0, 0), mGraph.getValues(3).get(0));
        assertEquals(100f, mGraph.getValues(3).get(1).y, 0.01);
        // 255 becomes 100 %, and minute 720 becomes 720 / 1439 × 100 ≈ 50.03, so x is scaled by
        // 1439, not 1440.
        assertEquals(50.03f, mGraph.getValues(3).get(1).x, 0.01);
    }

    @Test
    public void previewRunsUntilAbortedThenAuto() throws Exception {
        press("btnPreview");
        ProcessDialog dialog = shown(ProcessDialog.class);
        until(() -> App.<JLabel>field(dialog, "lbStatus").getText().startsWith("Vorschau: 00:"), "the preview time");
        click(field(dialog, "btnAbort"));
        // The preview has ended once the dialog holds no listeners, and the board must then be
        // back in AUTO.
        until(() -> App.<List<?>>field(dialog, "mListeners").isEmpty(), "the preview to end");
        assertEquals("OK AUTO", ask("MODE"));
    }
}

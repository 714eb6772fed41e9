/*
 * Checks the rules below the cards, with no window shown: how a Request splits its command and its
 * answer, how the MessageQueue times out, refuses and flushes, how bits are packed and a curve
 * spread over a day, how the graph pins its ends, the block CRC, and the answer for an unknown
 * term. The queue tests replace Globals.gConnectionService and put the program's own back in
 * finally, because every test class uses that one global.
 */
package net.galrorex.futurabt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import net.galrorex.futurabt.components.GraphicAdjustment;
import net.galrorex.futurabt.connection.BluetoothService;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.firmware.Block;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.MessageQueue;
import net.galrorex.futurabt.helper.Request;

/**
 * The rules under the cards: requests and their answers, the queue, the day in minutes,
 * the graph, the firmware CRC and the language.
 */
public class RulesTest {

    @Test
    public void requestAnswerOkWithValuesFailWithItsMessageAndEmpty() {
        // The command is the first word, and the words after it become the parameters in order.
        Request req = new Request("GET", "NAME", "0");
        assertEquals("GET", req.getCommand());
        assertArrayEquals(new String[] { "NAME", "0" }, req.getParameter());

        // An OK answer is split at spaces into its values and loses its trailing newline, so "OK
        // My tank\n" gives the two values My and tank.
        req.setAnswer("OK My tank\n");
        assertEquals("OK", req.getAnswerResult());
        assertArrayEquals(new String[] { "My", "tank" }, req.getAnswerValues());

        // A FAIL answer keeps the rest of the line as one value, spaces included.
        req.setAnswer("FAIL unknown key or board");
        assertEquals("FAIL", req.getAnswerResult());
        assertArrayEquals(new String[] { "unknown key or board" }, req.getAnswerValues());

        // An answer of only spaces leaves the source as the text "null", and any parameter read
        // from it is an empty string.
        req.setAnswer("  ");
        assertEquals("null", req.getAnswerSource());
        assertEquals("", req.getAnswerParameter(0));
    }

    /**
     * Sends MODE with a 100 ms wait, and passes only if that throws with exactly the given
     * message.
     */
    private static void expect(MessageQueue queue, String error) {
        try {
            queue.sendBlockMessage(new Request("MODE"), 100);
            fail(error);
        } catch (Exception exp) {
            assertEquals(error, exp.getMessage());
        }
    }

    @Test
    public void messageQueueTimeoutMessagesInQueueAndFlush() throws Exception {
        MessageQueue queue = new MessageQueue();
        ConnectionService connection = Globals.gConnectionService;
        // This BluetoothService was never connected, so nothing sent through it gets an answer.
        Globals.gConnectionService = new BluetoothService();
        try {
            // The first two requests each wait 100 ms and time out but stay in the queue, so the
            // third is refused with the queue message.
            expect(queue, "Timeout");
            expect(queue, "Timeout");
            expect(queue, "Messages in Queue!");

            // flush empties the queue. A connection that answers the current request from inside
            // send then lets the same call succeed.
            queue.flush();
            assertNull(queue.getCurrentRequest());
            Globals.gConnectionService = App.connection(msg -> queue.getCurrentRequest().setAnswer("OK AUTO"), true);
            assertEquals("OK AUTO", queue.sendBlockMessage(new Request("MODE"), 100).getAnswerSource());
        } finally {
            Globals.gConnectionService = connection;
        }
    }

    @Test
    public void blockingMessageWaitsForItsOwnAnswer() throws Exception {
        MessageQueue queue = new MessageQueue();
        ConnectionService connection = Globals.gConnectionService;
        Globals.gConnectionService = App.connection(msg -> { }, true);
        try {
            // AUTO is queued first without blocking, so MODE has to wait behind it.
            Request first = queue.addMessage("AUTO");
            FutureTask<Request> block = new FutureTask<>(() -> queue.sendBlockMessage(new Request("MODE"), 3000));
            new Thread(block).start();
            // AUTO is answered only once MODE is in the queue, so that answer cannot reach MODE by
            // chance.
            App.until(() -> queue.getQueueRequests().size() == 1, "MODE queued");
            first.setAnswer("OK");
            // The blocking call must still be waiting after AUTO's answer, because it returns only
            // on the answer to its own request.
            Thread.sleep(300);
            assertFalse(block.isDone());
            queue.getCurrentRequest().setAnswer("OK AUTO");
            assertEquals("OK AUTO", block.get().getAnswerSource());
        } finally {
            Globals.gConnectionService = connection;
        }
    }

    @Test
    public void bitsAndTheDayInMinutes() {
        // Each value fills one byte, the first value the highest: 1, 2, 3 give 0x010203, and no
        // values give 0.
        assertEquals(0x010203L, Features.getBits(1, 2, 3));
        assertEquals(0L, Features.getBits());

        // x is a percent of the day. x 25 is minute 360, where the line from (0,0) to (50,100)
        // stands at 50; x 50 is minute 720 at the peak; x 75 is minute 1080, back at 50.
        float[] day = Features.getDayInMinutes(new ArrayList<>(Arrays.asList(new Point2D.Float(0, 0),
                new Point2D.Float(50, 100), new Point2D.Float(100, 0))));
        assertEquals(1440, day.length);
        assertEquals(0f, day[0], 0.01);
        assertEquals(50f, day[360], 0.01);
        assertEquals(100f, day[720], 0.01);
        assertEquals(50f, day[1080], 0.01);
    }

    @Test
    public void adjustGraphPinsTheEndsAndIgnoresFewerThanTwoPoints() {
        GraphicAdjustment graph = new GraphicAdjustment();
        graph.addGraph(Color.RED);
        // The first and last points move to x 0 and x 100 and keep their y values.
        graph.adjustGraph(0, new Point2D.Float[] { new Point2D.Float(5, 10), new Point2D.Float(50, 60), new Point2D.Float(95, 20) });
        assertEquals(Arrays.asList(new Point2D.Float(0, 10), new Point2D.Float(50, 60), new Point2D.Float(100, 20)), graph.getValues(0));

        // A single point is ignored, so the curve keeps its three points.
        graph.adjustGraph(0, new Point2D.Float[] { new Point2D.Float(30, 30) });
        assertEquals(3, graph.getValues(0).size());
    }

    @Test
    public void crc16OfAKnownBlock() {
        // The nine digits fix the polynomial, the start value and the bit order of crc16 together,
        // so a change to any one of them changes the result.
        assertEquals(0x4B37, Block.crc16("123456789".getBytes()));
    }

    @Test
    public void languageOfAnUnknownTermIsEmpty() {
        assertEquals("", Globals.gLanguage.get("NO_SUCH_TERM"));
    }
}

/*
 * Reads and writes the moon settings of the boards through the moon card. showMoon sets board 0's
 * window in minutes from midnight and waits until the card shows it as a time range, so "0,30" has
 * to read "00:00 - 00:30". The board that is chosen decides which board is read and written.
 */
package net.galrorex.futurabt.components.cards;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.Test;

import net.galrorex.futurabt.App;
import net.galrorex.futurabt.components.GraphicAdjustment;
import net.galrorex.futurabt.frames.dialogs.SelectBoardDialog;
import net.galrorex.futurabt.frames.dialogs.TimespanPickerDialog;

public class CardMoonTest {

    private CardMoon showMoon(String window, String shown) throws Exception {
        connected();
        ask("SET MOONWND 0 " + window);
        CardMoon card = show("btnMoon", CardMoon.class);
        until(() -> App.<JButton>field(card, "btnTimeframe").getText().equals(shown), "the moon read");
        return card;
    }

    @Test
    public void boardChoiceSetsMoonActivePerBoard() throws Exception {
        connected();
        // Board 0 is active for the moon and board 1 is not, and the board dialog has to preselect
        // to match.
        ask("SET MOONACTIVE 0 1");
        ask("SET MOONACTIVE 1 0");
        showMoon("0,30", "00:00 - 00:30");
        click(field(connected(), "btnBoards"));
        SelectBoardDialog dialog = shown(SelectBoardDialog.class);
        List<JCheckBox> boxes = field(dialog, "mCheckBoxes");
        assertTrue(boxes.get(0).isSelected());
        assertFalse(boxes.get(1).isSelected());
        // Swapping the choice writes MOONACTIVE to each board when OK is pressed.
        onEdt(() -> {
            boxes.get(0).setSelected(false);
            boxes.get(1).setSelected(true);
        });
        click(field(dialog, "btnOk"));
        until(() -> !dialog.isShowing(), "the dialog closed");
        // An empty task on the event thread returns only after the work that OK queued there has
        // run, so the boards are asked after it.
        onEdt(() -> { });
        assertEquals("OK 0", ask("GET MOONACTIVE 0"));
        assertEquals("OK 1", ask("GET MOONACTIVE 1"));

        // the board chosen is the one read and written
        try {
            // Each board gets a different value, which shows which board the card reads and which
            // it writes.
            ask("SET MOONMAX 0 10");
            ask("SET MOONMAX 1 255");
            ask("SET MOONWND 1 90,150");
            CardMoon card = show("btnMoon", CardMoon.class);
            // With board 1 chosen, the card shows board 1's window of 90 to 150 minutes.
            until(() -> App.<JButton>field(card, "btnTimeframe").getText().equals("01:30 - 02:30"), "board 1 read");
            click(field(card, "btnStoreData"));
            choose(null);
            assertEquals("OK 255", ask("GET MOONMAX 1"));
            // Storing writes only board 1, so board 0 keeps its 10.
            assertEquals("OK 10", ask("GET MOONMAX 0"));
        } finally {
            // Board 0 alone is chosen again, because later tests share the window.
            chooseBoards(true, false);
        }
    }

    @Test
    public void moonReadShownAndSentBack() throws Exception {
        connected();
        ask("SET MOONDAY 0 27");
        ask("SET MOONMAX 0 255");
        CardMoon card = showMoon("60,120", "01:00 - 02:00");
        JSlider intensity = field(card, "sldMoonIntense");
        // A moon day of 27 shows as 97 on the slider, and a maximum of 255 shows as 100 %.
        assertEquals(97, App.<JSlider>field(card, "slMoonDay").getValue());
        assertEquals(100, intensity.getValue());
        assertEquals(99.9, App.<GraphicAdjustment>field(card, "graphicAdjustment1").getValues(0).get(13).y, 0.1);

        // 50 % is sent back as 127, which is half of 255 rounded down.
        onEdt(() -> intensity.setValue(50));
        click(field(card, "btnTimeframe"));
        TimespanPickerDialog picker = shown(TimespanPickerDialog.class);
        @SuppressWarnings("deprecation")
        Runnable times = () -> {
            // 02:00 and 03:30 are 120 and 210 minutes after midnight.
            picker.setFrom(new Date(100, 0, 1, 2, 0));
            picker.setTo(new Date(100, 0, 1, 3, 30));
        };
        onEdt(times);
        click(field(picker, "btnOk"));
        until(() -> App.<JButton>field(card, "btnTimeframe").getText().equals("02:00 - 03:30"), "the new window");

        click(field(card, "btnStoreData"));
        choose(null);
        // The moon day was not changed and is written back as it was read.
        assertEquals("OK 27", ask("GET MOONDAY 0"));
        assertEquals("OK 127", ask("GET MOONMAX 0"));
        assertEquals("OK 120,210", ask("GET MOONWND 0"));
    }
}

/*
 * Checks the information card: the boards, serial number, firmware and board clock it reads, a
 * board that fails the clock, setting the clock through the time dialog, and the energy per day
 * worked out from the curves and the watts per channel.
 */
package net.galrorex.futurabt.components.cards;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;

import org.junit.Test;

import net.galrorex.futurabt.App;
import net.galrorex.futurabt.components.WestSpinnerTimePicker;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.frames.dialogs.TimePickerDialog;
import net.galrorex.futurabt.global.Globals;

public class CardInfoTest {

    @Test
    public void infoShowsClockBoardsSerialAndFirmware() throws Exception {
        CardInfo card = show("btnInfo", CardInfo.class);
        // The boards field shows the count, then the board ids in brackets.
        until(() -> App.<JTextField>field(card, "tfBoards").getText().equals("2 [0, 1]"), "the boards");
        assertEquals("FBT-2013-0000", App.<JTextField>field(card, "tfSerialNo").getText());
        assertEquals("1.3", App.<JTextField>field(card, "tfFirmware").getText());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(App.<JTextField>field(card, "tfDateTime").getText().endsWith(year));

        // a board that fails the clock: the rest is read still
        ConnectionService real = Globals.gConnectionService;
        Globals.gConnectionService = connection(msg -> {
            if (msg.startsWith("GETRTC")) {
                // GETRTC is answered FAIL from inside send and never reaches the board. All other
                // lines go through.
                Globals.gMessageQueue.getCurrentRequest().setAnswer("FAIL no clock");
            } else {
                real.send(msg);
            }
        }, true);
        try {
            // The field is cleared first, so the wait below can only end on the read made when the
            // card is shown again.
            onEdt(() -> App.<JTextField>field(card, "tfBoards").setText(""));
            show("btnInfo", CardInfo.class);
            until(() -> App.<JTextField>field(card, "tfBoards").getText().equals("2 [0, 1]"), "the boards");
            // The failed clock shows "---" while the other fields are still filled.
            assertEquals("---", App.<JTextField>field(card, "tfDateTime").getText());
        } finally {
            Globals.gConnectionService = real;
        }
    }

    @Test
    public void changeSetsTheBoardClock() throws Exception {
        CardInfo card = show("btnInfo", CardInfo.class);
        click(field(card, "btnChangeRTC"));
        // The dialog is reached as the top-level window of its time picker.
        TimePickerDialog dialog = (TimePickerDialog) shown(WestSpinnerTimePicker.class).getTopLevelAncestor();
        @SuppressWarnings("deprecation")
        Date time = new Date(100, 0, 1, 7, 8, 9);
        onEdt(() -> dialog.setTime(time));
        click(field(dialog, "btnOk"));
        // Only hours and minutes are checked, because the board clock keeps running.
        until(() -> App.<JTextField>field(card, "tfDateTime").getText().contains(" 07:08:"), "the new board time");
    }

    @Test
    public void energyPerDayFromBothBoardsAndTheWattsPerChannel() throws Exception {
        CardInfo card = show("btnInfo", CardInfo.class);
        for (String board : Globals.gBoards) {
            for (int channel = 0; channel < 5; channel++) {
                ask("SET CH" + channel + "PCNT " + board + " 2");
                // Every channel of both boards gets a flat line at 127 of 255, about 49.8 %.
                ask("SET CH" + channel + "OCT0 " + board + " 0,127;1439,127");
                // Channels 1 to 4 use 10 W and channel 5 uses 20 W, 60 W per board.
                Globals.gPrefs.put("wattChannel" + (channel + 1), channel < 4 ? "10" : "20");
            }
        }
        // With 127/255 the total is about 1434 Wh, shown with one decimal as 1.4 kWh.
        click(field(card, "btnEnergyCall"));
        // 2 boards * 60 W * 50 % * 24 h
        until(() -> App.<JTextField>field(card, "tfEnergy").getText().equals("1.4"), "1.4 kWh a day");
    }
}

/*
 * Drives the service card through its Swing components, which it finds by field name: reading
 * board temperatures, saving the watts of each channel to preferences, and typing commands into
 * the terminal window. Renaming a component in CardService or CardTerminal breaks these lookups.
 * The terminal test swaps the global connection service and puts the real one back in finally,
 * because the other tests share Globals.
 */
package net.galrorex.futurabt.components.cards;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

import net.galrorex.futurabt.App;
import net.galrorex.futurabt.components.WestTextBox;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.global.Globals;

public class CardServiceTest {

    @Test
    public void temperaturesOfEveryBoard() throws Exception {
        CardService card = show("btnService", CardService.class);
        JTextField temperature = field(card, "tfTemperature");
        click(field(card, "btnCall"));
        // The expected temperatures match FuturaBoard's GETTEMP answer of 36.5 + 1.5 × id, which
        // gives 36.5 for board 0 and 38.0 for board 1. The test waits only for the average, then
        // checks the two board values straight away, so they must be in the field by the time the
        // average is.
        until(() -> temperature.getText().contains("37.2°C"), "the average");
        assertTrue(temperature.getText().contains("36.5°C"));
        assertTrue(temperature.getText().contains("38.0°C"));
    }

    @Test
    public void wattsPerChannelSaved() throws Exception {
        CardService card = show("btnService", CardService.class);
        // All five fields are set and the button is clicked in one block on the event thread, so
        // the save sees every value: channels 1 to 5 get 11 to 15 (10 + i).
        onEdt(() -> {
            for (int i = 1; i <= 5; i++) {
                App.<JTextField>field(card, "tfWattChannel" + i).setText(String.valueOf(10 + i));
            }
            App.<JButton>field(card, "btnSetWattChannel").doClick();
        });
        // The preferences hold the values as strings. Only the first and last channel are checked.
        assertEquals("11", Globals.gPrefs.get("wattChannel1", null));
        assertEquals("15", Globals.gPrefs.get("wattChannel5", null));
    }

    /**
     * Types a command the way a user would: postActionEvent fires the field's action listeners as
     * Enter does. The method returns the whole output area, so callers check only its end.
     */
    private static String type(CardTerminal terminal, String command) throws Exception {
        onEdt(() -> {
            JTextField input = field(terminal, "tfInput");
            input.setText(command);
            input.postActionEvent();
        });
        return App.<WestTextBox>field(terminal, "wtbOutput").getTextArea().getText();
    }

    @Test
    public void terminalAnswersAndTellsWhenNotConnected() throws Exception {
        CardService card = show("btnService", CardService.class);
        click(field(card, "btnTerminal"));
        CardTerminal terminal = shown(CardTerminal.class);
        // The output echoes the command, then shows the answer, which is board 1's stored serial.
        assertTrue(type(terminal, "GET SERIAL 1").endsWith("GET SERIAL 1 -> OK FBT-2013-0001\n"));

        // not connected to the terminal; what the other cards send while it says so still arrives
        ConnectionService real = Globals.gConnectionService;
        Globals.gConnectionService = connection(real::send, false);
        try {
            assertTrue(type(terminal, "GET SERIAL 1").endsWith(": Nicht verbunden\n"));
        } finally {
            // This runs even when the assertion fails, so the replacement service never stays in
            // Globals for later tests.
            Globals.gConnectionService = real;
        }
    }
}

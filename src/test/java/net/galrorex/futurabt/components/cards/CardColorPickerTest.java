/*
 * Works the colour card through the shared window and the board on the emulator, and checks the
 * VALUE lines that the sliders send and the mode the board is left in. record is called before the
 * card is shown, so the line sent on showing is caught too.
 */
package net.galrorex.futurabt.components.cards;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.swing.JSlider;

import org.junit.Test;

import net.galrorex.futurabt.App;

public class CardColorPickerTest {

    @Test
    public void manualColoursFollowTheSlidersAndAutoOnLeaving() throws Exception {
        connected();
        List<String> sent = record();
        CardColorPicker card = show("btnColors", CardColorPicker.class);
        until(() -> sent.contains("VALUE * 0"), "the colours off");
        onEdt(() -> App.<JSlider>field(card, "slChannel1").setValue(50));
        // 50 % of 255 is 127.5, which is sent as 127 in the first of the five places.
        until(() -> sent.contains("VALUE * 127,0,0,0,0"), "channel 1 at 50 %");
        // The board runs MANUAL while this card is shown, and goes back to AUTO once another card
        // is shown.
        assertEquals("OK MANUAL", ask("MODE"));

        show("btnInfo", CardInfo.class);
        assertEquals("OK AUTO", ask("MODE"));
    }

    @Test
    public void coloursSentAgainOnceBoardsAreChosenAfterNone() throws Exception {
        connected();
        List<String> sent = record();
        CardColorPicker card = show("btnColors", CardColorPicker.class);
        until(() -> sent.contains("VALUE * 0"), "the colours off");
        chooseBoards(false, false);
        onEdt(() -> App.<JSlider>field(card, "slChannel2").setValue(20));
        // Once both boards are chosen again, the next move to 40 % must go out as 102 (0.4 × 255)
        // in the second place.
        chooseBoards(true, true);
        onEdt(() -> App.<JSlider>field(card, "slChannel2").setValue(40));
        until(() -> sent.contains("VALUE * 0,102,0,0,0"), "channel 2 at 40 %");
    }
}

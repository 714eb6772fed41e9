/*
 * Checks the weather card against a connected board. Values set on the board appear in the card's
 * labels and checkboxes, Apply writes a slider change back, Reset reads the board again, and the
 * preview buttons send CLOUD and BOLTS. Each test connects before it shows the card, and the first
 * test sets board 0 through ask before the card is opened.
 */
package net.galrorex.futurabt.components.cards;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.Test;

import net.galrorex.futurabt.App;

public class CardWeatherTest {

    private static String text(CardWeather card, String label) {
        return App.<JLabel>field(card, label).getText();
    }

    @Test
    public void weatherReadChangedSentAndResetReadsAgain() throws Exception {
        connected();
        ask("SET CLOUDDIMMING 0 40");
        ask("SET CLOUDDURATION 0 5");
        ask("SET CLOUDSPERDAY 0 50");
        ask("SET BOLTSPERHOUR 0 6");
        // The window is given in minutes of the day: 600 / 60 = 10 and 660 / 60 = 11, which gives
        // the "10:00 - 11:00" waited for below.
        ask("SET BOLTSWND 0 600,660");
        CardWeather card = show("btnWeather", CardWeather.class);
        // Only this label is waited on. The other labels and both checkboxes are then asserted
        // without waiting.
        until(() -> text(card, "lbBoltTimeWindow").equals("10:00 - 11:00"), "the weather read");
        assertEquals("40% 5 50 6", text(card, "lbCloudDimming") + " " + text(card, "lbCloudDuration") + " "
                + text(card, "lbCloudsDay") + " " + text(card, "lbBoltsHour"));
        assertTrue(App.<JCheckBox>field(card, "chbCloudSim").isSelected());
        assertTrue(App.<JCheckBox>field(card, "chbBoltSim").isSelected());

        JSlider clouds = field(card, "slCloudsDay");
        onEdt(() -> clouds.setValue(20));
        click(field(card, "btnApply"));
        choose(null);
        // After Apply, board 0 holds the slider's 20.
        assertEquals("OK 20", ask("GET CLOUDSPERDAY 0"));

        onEdt(() -> clouds.setValue(90));
        click(field(card, "btnReset"));
        // The slider is left at an unsaved 90, so seeing 20 again shows that Reset reads the board
        // rather than keeping the slider value.
        until(() -> text(card, "lbCloudsDay").equals("20"), "the clouds read again");
    }

    @Test
    public void previewSendsACloudAndBolts() throws Exception {
        connected();
        List<String> sent = record();
        CardWeather card = show("btnWeather", CardWeather.class);
        onEdt(() -> {
            App.<JSlider>field(card, "slCloudDimming").setValue(40);
            App.<JSlider>field(card, "slCloudDuration").setValue(50);
        });
        click(field(card, "btnCloudStart"));
        click(field(card, "btnBoltStart"));
        // The duration slider is set to 50 but 30 is expected in the command, so the test expects
        // the command's numbers to differ from the raw slider values. BOLTS is matched as a whole
        // line with no arguments.
        until(() -> sent.contains("CLOUD 40 30") && sent.contains("BOLTS"), "a cloud and bolts");
    }
}

package net.galrorex.futurabt.frames;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.Test;

import net.galrorex.futurabt.App;
import net.galrorex.futurabt.components.cards.*;
import net.galrorex.futurabt.connection.BluetoothService;
import net.galrorex.futurabt.connection.RS232Service;
import net.galrorex.futurabt.global.Globals;

public class MainFrameTest {

    @Test
    public void startShowsTheVersionTheSavedLanguageAndEveryCard() throws Exception {
        MainFrame frame = frame();
        assertEquals("FuturaBT 1.3", frame.getTitle());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("Boards disponibles", App.<JLabel>field(find(frame, CardInfo.class), "lbBoards").getText());

        show("btnInfo", CardInfo.class);
        show("btnDay", CardDayAdjustment.class);
        show("btnColors", CardColorPicker.class);
        show("btnMoon", CardMoon.class);
        show("btnWeather", CardWeather.class);
        show("btnPreferences", CardPreferences.class);
        show("btnService", CardService.class);
    }

    @Test
    public void connectOverBluetoothFillsTheBoards() throws Exception {
        connectBluetooth();
        assertTrue(Globals.gConnectionService instanceof BluetoothService);
        assertEquals(Arrays.asList("0", "1"), Globals.gBoards);
    }

    @Test
    public void connectOverASerialLine() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/board",
                "pty,raw,echo=0,link=" + dir + "/app").start();
        try {
            until(() -> new File(dir, "app").exists(), "the pty pair");
            new Thread(() -> {
                try {
                    BOARD.serveSerial(dir + "/board");
                } catch (Exception exp) {
                    // the pair is gone
                }
            }).start();
            System.setProperty("gnu.io.rxtx.SerialPorts", dir + "/app");
            frame();
            Globals.gBoards.clear();
            click(field(frame(), "btnSerial"));
            choose(dir + "/app");
            until(() -> Globals.gBoards.size() == 2, "the boards over the serial line");
            assertTrue(Globals.gConnectionService instanceof RS232Service);
            assertTrue(ask("GET SERIAL 0").startsWith("OK FBT-"));
        } finally {
            connectBluetooth();
            socat.destroy();
        }
    }
}

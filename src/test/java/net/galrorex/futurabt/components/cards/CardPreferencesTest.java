/*
 * Works the preferences card. The name and demo loop of board 0 are read, kept through layout,
 * reset, applied, and the demo is started. The language is switched and the texts of every card
 * follow. A firmware file is sent in 64-byte blocks and pages of four, and a file that cannot be
 * read, or a late answer, ends with an error.
 */
package net.galrorex.futurabt.components.cards;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

import net.galrorex.futurabt.App;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.global.Globals;

public class CardPreferencesTest {

    @Test
    public void nameAndDemoReadResetSentAndDemoStarted() throws Exception {
        connected();
        ask("SET NAME 0 Reef tank");
        ask("SET DEMO 0 1");
        CardPreferences card = show("btnPreferences", CardPreferences.class);
        JTextField name = field(card, "tfName");
        JCheckBox loop = field(card, "chbLoopDemo");
        // An empty task on the event thread lets the work queued by showing the card finish before
        // the fields are read.
        onEdt(() -> { });
        assertEquals("Reef tank", name.getText().trim());
        assertTrue(loop.isSelected());

        // laid out again, the card keeps what is typed
        onEdt(() -> {
            name.setText("x");
            for (int i = 0; i < 5; i++) {
                // Layout passes must not reload the fields from the board.
                card.validate();
            }
        });
        assertEquals("x", name.getText());
        // Reset reads the board again and replaces the typed text.
        click(field(card, "btnReset"));
        until(() -> name.getText().trim().equals("Reef tank"), "the name read again");

        onEdt(() -> {
            name.setText("Coral reef");
            loop.setSelected(false);
            // Apply writes the new name, and the cleared box as DEMO 0.
            App.<JButton>field(card, "btnApply").doClick();
        });
        assertEquals("OK Coral reef", ask("GET NAME 0"));
        assertEquals("OK 0", ask("GET DEMO 0"));

        click(field(card, "btnStartDemo"));
        // The mode is polled, because the demo can start after the click has returned.
        until(() -> ask("MODE").equals("OK DEMO"), "the demo started");
    }

    private static void language(CardPreferences card, int index) throws Exception {
        onEdt(() -> {
            App.<JComboBox<?>>field(card, "cbbLanguages").setSelectedIndex(index);
            App.<JButton>field(card, "btnApply").doClick();
        });
    }

    @Test
    public void languageSavedAndEveryCardsTextsChange() throws Exception {
        CardPreferences card = show("btnPreferences", CardPreferences.class);
        // Index 3 is Italian. The locale, the saved preference and the texts of cards that are not
        // shown all change together.
        language(card, 3);
        try {
            assertEquals("it", Locale.getDefault().getLanguage());
            assertEquals("it", Globals.gPrefs.get("language", null));
            assertEquals("Board disponibili", App.<JLabel>field(find(connected(), CardInfo.class), "lbBoards").getText());
            assertEquals("Salva", App.<JButton>field(find(connected(), CardDayAdjustment.class), "btnSave").getText());
            assertEquals("Impostazioni", App.<JButton>field(connected(), "btnPreferences").getText());
        } finally {
            // Index 2 is applied again in finally, so later tests don't see the Italian texts.
            language(card, 2);
        }
    }

    @Test
    public void firmwareSentInPagesOfFourBlocks() throws Exception {
        File fw = File.createTempFile("new", ".fw");
        // 330 bytes are five full blocks plus 10 bytes, six blocks in all. In pages of four that
        // makes two pages, the second padded with zero blocks, so eight FWBLCK lines.
        byte[] bytes = new byte[5 * 64 + 10];
        StringBuilder first = new StringBuilder("FWBLCK 0 ");
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
            if (i < 64) {
                // Each byte is expected to go out with 128 added modulo 256, so byte 0 is sent as
                // 80 and byte 63 as bf.
                first.append(String.format("%02x", (i - 128) & 0xFF));
            }
        }
        Files.write(fw.toPath(), bytes);
        connected();
        List<String> sent = record();
        CardPreferences card = show("btnPreferences", CardPreferences.class);
        click(field(card, "btnStartFirmware"));
        chooseFile(fw);
        // FWRST is the last line sent, so once it appears every block and sync is in the record.
        until(() -> sent.contains("FWRST"), "the firmware sent");

        List<String> blocks = new ArrayList<>();
        List<String> syncs = new ArrayList<>();
        for (String s : sent) {
            (s.startsWith("FWBLCK") ? blocks : s.startsWith("FWSYNC") ? syncs : new ArrayList<String>()).add(s);
        }
        assertEquals(8, blocks.size());
        assertEquals(first.toString(), blocks.get(0));
        // Block numbers start again at 0 in each page. The sixth line is block 1 of page two:
        // bytes 320 to 329, which are 0x40 to 0x49 as bytes and are sent as c0 to c9, then 54 zero
        // bytes that are not shifted.
        assertEquals("FWBLCK 1 c0c1c2c3c4c5c6c7c8c9" + "00".repeat(54), blocks.get(5));
        assertEquals("FWBLCK 3 " + "00".repeat(64), blocks.get(7));
        // One sync follows each page, and the two addresses are 0x100 apart, which is four blocks
        // of 64 bytes.
        assertEquals(List.of("FWSYNC 0x10000", "FWSYNC 0x10100"), syncs);
    }

    @Test
    public void firmwareNotSentThroughIsNoUpdateAndSaysSo() throws Exception {
        CardPreferences card = show("btnPreferences", CardPreferences.class);
        // Lets what showing the card queued on the event thread finish, so nothing earlier ends up
        // in the record.
        onEdt(() -> { });
        List<String> sent = record();
        click(field(card, "btnStartFirmware"));
        chooseFile(new File(Files.createTempDirectory("fw").toFile(), "missing.fw"));
        message(JOptionPane.ERROR_MESSAGE);
        // A file that cannot be read sends no line at all.
        assertTrue(sent.isEmpty());

        // the first block answered too late: no block of the next page follows
        File fw = File.createTempFile("new", ".fw");
        Files.write(fw.toPath(), new byte[8 * 64]);
        ConnectionService recording = Globals.gConnectionService;
        Globals.gConnectionService = connection(msg -> new Thread(() -> {
            try {
                // sent fills only as lines are passed on, so lines that leave before the first has
                // arrived wait 3.5 s, and the first FWBLCK is answered late.
                Thread.sleep(sent.isEmpty() ? 3500 : 0);
            } catch (InterruptedException exp) {
                // sent now
            }
            recording.send(msg);
        }).start(), true);
        try {
            click(field(card, "btnStartFirmware"));
            chooseFile(fw);
            message(JOptionPane.ERROR_MESSAGE);
            // Waits until the queue is idle, so the late answer has arrived. By then the first
            // FWBLCK is the only line that has gone out.
            until(() -> Globals.gMessageQueue.getCurrentRequest() == null, "the late answer");
            assertEquals(1, sent.size());
            assertTrue(sent.get(0).startsWith("FWBLCK 0 "));
        } finally {
            Globals.gConnectionService = recording;
        }
    }
}

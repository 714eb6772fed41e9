/*
 * Starts the main frame and tests its connection paths: the title, the saved language and every
 * card at start, a Bluetooth connect and reconnect, two answer lines that arrive in one Bluetooth
 * burst, and a serial connection, including an answer split in two. The Bluetooth device with two
 * answer lines runs on BlueCove's emulator stack, and the serial test needs socat on the path to
 * make pty pairs. All tests share Globals (the connection service, the boards, the message queue),
 * so each test that swaps the service restores it in finally.
 */
package net.galrorex.futurabt.frames;

import static net.galrorex.futurabt.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.swing.JLabel;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import net.galrorex.futurabt.App;
import net.galrorex.futurabt.components.cards.*;
import net.galrorex.futurabt.connection.BluetoothService;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.connection.RS232Service;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

public class MainFrameTest {

    @Test
    public void startShowsTheVersionTheSavedLanguageAndEveryCard() throws Exception {
        MainFrame frame = frame();
        assertEquals("FuturaBT 1.3", frame.getTitle());
        assertEquals("fr", Locale.getDefault().getLanguage());
        // The label must be in French, so the saved language has to be applied before the cards
        // build their text.
        assertEquals("Boards disponibles", App.<JLabel>field(find(frame, CardInfo.class), "lbBoards").getText());

        // Each call pairs a navigation button name with the card class it must show, so a wrong
        // mapping fails here.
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
        // These are the board ids that the device answers to DEVICES, the same "OK 0 1" that is
        // asserted after the reconnect.
        assertEquals(Arrays.asList("0", "1"), Globals.gBoards);

        // the same service connects again after it was closed
        BluetoothService service = (BluetoothService) Globals.gConnectionService;
        onEdt(() -> { });
        // The close waits until no request is in flight, so it cuts off no answer.
        until(() -> Globals.gMessageQueue.getCurrentRequest() == null, "the queue idle");
        service.close();
        onEdt(() -> {
            try {
                // The same service object reconnects to the first device it found. The IOException
                // is wrapped because the lambda cannot throw a checked exception.
                service.connect(service.getDevices()[0]);
            } catch (IOException exp) {
                throw new IllegalStateException(exp);
            }
        });
        assertEquals("OK 0 1", ask("DEVICES"));
    }

    @Test
    public void bluetoothLinesOfOneBurst() throws Exception {
        connected();
        // a device that answers a request with two lines at once
        String[] address = new String[1];
        // The latch keeps the emulated device open until the finally block, after the test has
        // read its answer.
        CountDownLatch read = new CountDownLatch(1);
        Thread device = EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                address[0] = LocalDevice.getLocalDevice().getBluetoothAddress();
                StreamConnection connection = ((StreamConnectionNotifier) Connector
                        .open("btspp://localhost:" + new UUID(0x1102) + ";name=Burst")).acceptAndOpen();
                // Reading a single byte only waits for the first request to begin. Both answers
                // are then written in one write, each ending in "\n\r".
                connection.openInputStream().read();
                connection.openOutputStream().write("OK A\n\rOK B\n\r".getBytes());
                read.await();
                // gone, so that the board is the device found
                BlueCoveImpl.shutdownThreadBluetoothStack();
            } catch (Exception exp) {
                throw new IllegalStateException(exp);
            }
        });
        until(() -> address[0] != null, "the device");
        until(() -> Globals.gMessageQueue.getCurrentRequest() == null, "the queue idle");
        ConnectionService real = Globals.gConnectionService;
        BluetoothService service = new BluetoothService();
        try {
            onEdt(() -> {
                try {
                    // Only the device with the emulated address is connected. Any other device
                    // found is skipped.
                    for (RemoteDevice d : service.discover()) {
                        if (d.getBluetoothAddress().equals(address[0])) {
                            service.connect(d);
                        }
                    }
                } catch (IOException exp) {
                    throw new IllegalStateException(exp);
                }
            });
            Globals.gConnectionService = service;
            // Both requests are the same command, so only order tells them apart. The second must
            // get "OK B", which shows that the two lines of one read are split and given to the
            // queued requests in turn.
            Request a = new Request("MODE");
            Request b = new Request("MODE");
            onEdt(() -> {
                Globals.gMessageQueue.addMessage(a);
                Globals.gMessageQueue.addMessage(b);
            });
            until(b::hasAnswer, "the second line");
            assertEquals("OK B", b.getAnswerSource());
        } finally {
            // The countdown is in finally so the device thread ends even after a failure, and the
            // join is bounded at 20 seconds so a hung stack cannot stall the run.
            read.countDown();
            device.join(20000);
            Globals.gConnectionService = real;
        }
    }

    @Test
    public void connectOverASerialLine() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        // socat links each board end to an app end. With raw and echo=0, bytes pass through
        // unchanged and nothing is echoed back into the reader.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/board",
                "pty,raw,echo=0,link=" + dir + "/app").start();
        Process socat2 = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/board2",
                "pty,raw,echo=0,link=" + dir + "/app2").start();
        try {
            // socat creates the links only after it starts, so the test waits until both app ends
            // exist before using them.
            until(() -> new File(dir, "app").exists() && new File(dir, "app2").exists(), "the pty pairs");
            new Thread(() -> {
                try {
                    // Serves the board end of the first pair on its own thread. The exception is
                    // swallowed because destroying socat closes the pair.
                    BOARD.serveSerial(dir + "/board");
                } catch (Exception exp) {
                    // the pair is gone
                }
            }).start();
            // RXTX takes its list of ports from this property, separated by File.pathSeparator, so
            // both app ends can be opened.
            System.setProperty("gnu.io.rxtx.SerialPorts", dir + "/app" + File.pathSeparator + dir + "/app2");
            frame();
            // Clearing the boards means the wait for two boards below can only pass once the
            // serial connect has filled them again.
            Globals.gBoards.clear();
            click(field(frame(), "btnSerial"));
            choose(dir + "/app");
            until(() -> Globals.gBoards.size() == 2, "the boards over the serial line");
            assertTrue(Globals.gConnectionService instanceof RS232Service);
            assertTrue(ask("GET SERIAL 0").startsWith("OK FBT-"));

            // an answer that arrives in two parts is one answer
            ConnectionService real = Globals.gConnectionService;
            RS232Service service = new RS232Service();
            assertTrue(service.open(dir + "/app2"));
            Globals.gConnectionService = service;
            // The test writes as the board directly on the second pair. The 300 ms pause makes the
            // service read "OK FBT-" and "2013" separately, and they must still come out as one
            // answer.
            try (FileOutputStream board = new FileOutputStream(dir + "/board2")) {
                Request r = new Request("GET SERIAL 0");
                onEdt(() -> Globals.gMessageQueue.addMessage(r));
                board.write("OK FBT-".getBytes());
                board.flush();
                Thread.sleep(300);
                board.write("2013\n\r".getBytes());
                until(r::hasAnswer, "the answer");
                assertEquals("OK FBT-2013", r.getAnswerSource());
            } finally {
                Globals.gConnectionService = real;
                service.close();
            }
        } finally {
            // Bluetooth is reconnected before socat is destroyed, so later tests start with the
            // Bluetooth service in Globals.
            connectBluetooth();
            socat.destroy();
            socat2.destroy();
        }
    }
}

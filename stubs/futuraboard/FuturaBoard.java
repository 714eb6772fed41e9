/*
 * Stand-in for a Futura light controller (a device, not rebuilt here): it speaks the
 * protocol of helper/Protocol.java over Bluetooth (a btspp service named FuturaBT) and
 * over one end of a serial pty pair, keeping one plain store per board id, 0 and 1.
 *
 *   java futuraboard.FuturaBoard [bluetooth] [PTY-PATH]
 */
package futuraboard;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import net.galrorex.futurabt.firmware.Block;

public class FuturaBoard {

    private static final String KEYS = "NAME|SERIAL|VERSION|DEMO|MOONACTIVE|MOONDAY|MOONMAX|MOONWND|"
            + "CLOUDDIMMING|CLOUDDURATION|CLOUDSPERDAY|BOLTSPERHOUR|BOLTSWND|CH[0-4](PCNT|OCT\\d+)";

    private final Map<String, Map<String, String>> mBoards = new LinkedHashMap<>();
    private long mClockOffset = 0;
    private String mMode = "AUTO";
    private int mBlocks = 0;
    private int mPages = 0;

    public FuturaBoard() {
        for (String id : new String[] { "0", "1" }) {
            Map<String, String> store = new LinkedHashMap<>();
            store.put("NAME", "Futura " + id);
            store.put("SERIAL", "FBT-2013-000" + id);
            store.put("VERSION", "1.3");
            store.put("DEMO", "0");
            store.put("MOONACTIVE", "1");
            store.put("MOONDAY", "14");
            store.put("MOONMAX", "128");
            store.put("MOONWND", "1200,1439");
            store.put("CLOUDDIMMING", "20");
            store.put("CLOUDDURATION", "30");
            store.put("CLOUDSPERDAY", "10");
            store.put("BOLTSPERHOUR", "0");
            store.put("BOLTSWND", "660,900");
            for (int n = 0; n < 5; n++) {
                store.put("CH" + n + "PCNT", "2");
                store.put("CH" + n + "OCT0", "0,127;1439,127");
            }
            mBoards.put(id, store);
        }
    }

    public static void main(String[] args) throws Exception {
        final FuturaBoard board = new FuturaBoard();
        for (final String arg : args) {
            new Thread(() -> {
                try {
                    if (arg.equals("bluetooth")) {
                        board.serveBluetooth();
                    } else {
                        board.serveSerial(arg);
                    }
                } catch (IOException exp) {
                    System.out.println(arg + ": " + exp.getMessage());
                }
            }).start();
        }
    }

    /** Accepts Bluetooth connections for ever, each served on its own thread. */
    public void serveBluetooth() throws IOException {
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
                .open("btspp://localhost:" + new UUID(0x1101) + ";name=FuturaBT");
        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            new Thread(() -> {
                try {
                    serve(connection.openInputStream(), connection.openOutputStream());
                    connection.close();
                } catch (IOException exp) {
                    System.out.println("bluetooth: " + exp.getMessage());
                }
            }).start();
        }
    }

    /** Serves the board's end of a serial pty pair until it closes. */
    public void serveSerial(String path) throws IOException {
        serve(new FileInputStream(path), new FileOutputStream(path));
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\n' && c != '\r') {
                line.append((char) c);
            } else if (line.length() > 0) {
                String answer = answer(line.toString());
                System.out.println(line + " -> " + answer);
                out.write((answer + "\n\r").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                line.setLength(0);
            }
        }
    }

    synchronized String answer(String request) {
        String[] p = request.trim().split(" +");
        switch (p[0].toUpperCase()) {
        case "DEVICES":
            return "OK " + String.join(" ", mBoards.keySet());
        case "GET":
        case "SET":
            if (p.length < 3 || !p[1].matches(KEYS) || !mBoards.containsKey(p[2])) {
                return "FAIL unknown key or board";
            }
            Map<String, String> store = mBoards.get(p[2]);
            if (p[0].equalsIgnoreCase("SET")) {
                store.put(p[1], String.join(" ", Arrays.copyOfRange(p, 3, p.length)));
                return "OK";
            }
            return store.containsKey(p[1]) ? "OK " + store.get(p[1]) : "FAIL no value";
        case "GETTEMP":
            return mBoards.containsKey(p[p.length - 1]) ? "OK " + (36.5 + 1.5 * Integer.parseInt(p[p.length - 1])) : "FAIL unknown board";
        case "GETRTC":
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis() + mClockOffset);
            return "OK " + cal.get(Calendar.SECOND) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.HOUR_OF_DAY) + ":"
                    + (cal.get(Calendar.DAY_OF_WEEK) - 1) + ":" + cal.get(Calendar.DATE) + ":" + cal.get(Calendar.MONTH) + ":"
                    + (cal.get(Calendar.YEAR) % 100);
        case "SETRTC":
            String[] t = p[1].split(":");
            Calendar set = Calendar.getInstance();
            set.set(2000 + Integer.parseInt(t[6]), Integer.parseInt(t[5]), Integer.parseInt(t[4]),
                    Integer.parseInt(t[2]), Integer.parseInt(t[1]), Integer.parseInt(t[0]));
            mClockOffset = set.getTimeInMillis() - System.currentTimeMillis();
            return "OK";
        case "AUTO":
        case "MANUAL":
        case "PREVIEW":
        case "DEMO":
            mMode = p[0].toUpperCase();
            return "OK";
        case "MODE":
            return "OK " + mMode;
        case "VALUE":
        case "CLOUD":
        case "BOLTS":
            return "OK";
        case "FWBLCK":
            byte[] bytes = new byte[p[2].length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(p[2].substring(2 * i, 2 * i + 2), 16);
            }
            mBlocks++;
            return "OK " + Block.crc16(bytes);
        case "FWSYNC":
            mPages++;
            return "OK";
        case "FWRST":
            System.out.println("firmware: " + mPages + " pages, " + mBlocks + " blocks");
            mPages = 0;
            mBlocks = 0;
            return "OK";
        default:
            return "FAIL unknown command";
        }
    }
}

package net.galrorex.futurabt;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.intel.bluetooth.EmulatorTestsHelper;

import futuraboard.FuturaBoard;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.frames.MainFrame;
import net.galrorex.futurabt.frames.dialogs.SelectBoardDialog;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

/**
 * Test helper: the program as MainFrame starts it, the board stand-in on BlueCove's
 * in-process emulator, and the user's hands on the window.
 */
public final class App {

    /**
     * One board for every test class, served on its own emulator stack started in frame() and kept
     * for the whole run.
     */
    public static final FuturaBoard BOARD = new FuturaBoard();
    private static MainFrame sFrame;

    /** The main window, started once by MainFrame.main with French saved as language. */
    public static synchronized MainFrame frame() throws Exception {
        if (sFrame == null) {
            // A fresh preferences directory for each run, set before the first Preferences call,
            // so the language put below and the watts the tests save start from nothing.
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
            Preferences.userNodeForPackage(MainFrame.class).put("language", "fr");
            // The server first, then the board on its own stack, and only then MainFrame, so that
            // the board is already there when the program searches for devices.
            EmulatorTestsHelper.startInProcessServer();
            EmulatorTestsHelper.runNewEmulatorStack(() -> {
                try {
                    BOARD.serveBluetooth();
                } catch (IOException exp) {
                    throw new RuntimeException(exp);
                }
            });
            MainFrame.main(new String[0]);
            // until polls every 50 ms for up to 20 s; the null check comes first, so the condition
            // never throws while the window is not set.
            until(() -> Globals.gMainFrame != null && Globals.gMainFrame.isShowing(), "the main window");
            // The event thread gets its own emulator stack, apart from the board's, since the
            // cards make their Bluetooth calls from it.
            EventQueue.invokeAndWait(() -> {
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator();
                } catch (Exception exp) {
                    throw new RuntimeException(exp);
                }
            });
            // Set only once everything is up; frame() is synchronized, so two callers never start
            // a second emulator or window.
            sFrame = Globals.gMainFrame;
        }
        return sFrame;
    }

    /** The main window, connected to the board. */
    public static MainFrame connected() throws Exception {
        frame();
        // Connects only when not connected, so tests may call connected() again and again and
        // share one connection.
        if (!Globals.gConnectionService.isConnected()) {
            connectBluetooth();
        }
        return sFrame;
    }

    /** "Connect Bluetooth", the first device found picked. */
    public static void connectBluetooth() throws Exception {
        // Cleared first, so the wait below sees the boards found by this connection and not by an
        // earlier one.
        Globals.gBoards.clear();
        click(field(frame(), "btnBluetooth"));
        // A null input picks the pane's first choice, the first device listed.
        choose(null);
        // The board answers for two boards, which later tests rely on as "2 [0, 1]".
        until(() -> Globals.gBoards.size() == 2, "the boards over Bluetooth");
    }

    /** The card of that class, shown by its button in the main window. */
    public static <T extends Component> T show(String button, Class<T> card) throws Exception {
        click(field(connected(), button));
        T found = find(sFrame, card);
        until(found::isShowing, card.getSimpleName());
        return found;
    }

    /**
     * Searches the class and then its superclasses, so a field of the subclass hides one of the
     * same name above it. An unknown name throws IllegalArgumentException. The cast is unchecked,
     * so a wrong T fails only at the caller.
     */
    public static <T> T field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                T value = (T) f.get(o);
                return value;
            } catch (NoSuchFieldException exp) {
                // in the super class
            } catch (IllegalAccessException exp) {
                throw new IllegalStateException(exp);
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static void click(AbstractButton button) {
        // invokeLater, not invokeAndWait: doClick may open a modal dialog that would block the
        // caller until it closes. Callers then wait for the dialog with shown().
        EventQueue.invokeLater(button::doClick);
    }

    public static void onEdt(Runnable r) throws Exception {
        // Waits for r to finish on the event thread; an empty r waits for everything queued before
        // it.
        EventQueue.invokeAndWait(r);
    }

    /** Answers the option pane shown next: OK or yes, with the input given or its first choice. */
    public static void choose(Object input) throws Exception {
        // With no input and no selection values, the input value is set to null.
        JOptionPane pane = shown(JOptionPane.class);
        onEdt(() -> {
            Object[] choices = pane.getSelectionValues();
            pane.setInputValue(input != null ? input : choices != null ? choices[0] : null);
            // OK_OPTION and YES_OPTION are both 0, so this answers either kind of pane.
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** Waits for a message of that type (JOptionPane.ERROR_MESSAGE, ...) and answers it. */
    public static void message(int type) throws Exception {
        // A pane of another type that is showing keeps the wait going.
        until(() -> shown(JOptionPane.class).getMessageType() == type, "a message of type " + type);
        choose(null);
    }

    /** "Boards" on the card shown, the boards chosen by their index. */
    public static void chooseBoards(boolean... chosen) throws Exception {
        click(field(connected(), "btnBoards"));
        SelectBoardDialog dialog = shown(SelectBoardDialog.class);
        List<JCheckBox> boxes = field(dialog, "mCheckBoxes");
        onEdt(() -> {
            for (int i = 0; i < chosen.length; i++) {
                boxes.get(i).setSelected(chosen[i]);
            }
        });
        click(field(dialog, "btnOk"));
        until(() -> !dialog.isShowing(), "the dialog closed");
        // Waits for the event-thread work queued by the dialog as it closes.
        onEdt(() -> { });
    }

    /** Picks the file in the file chooser shown next. */
    public static void chooseFile(File file) throws Exception {
        JFileChooser chooser = shown(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The component of that class in a window that is showing, once there is one. */
    public static <T extends Component> T shown(Class<T> type) throws Exception {
        // The list carries the match out of the lambda. The first showing window that holds one
        // wins, in the order of Window.getWindows.
        List<T> found = new ArrayList<>();
        until(() -> {
            for (Window w : Window.getWindows()) {
                T c = w.isShowing() ? find(w, type) : null;
                if (c != null) {
                    found.add(c);
                    return true;
                }
            }
            return false;
        }, type.getSimpleName());
        return found.get(0);
    }

    /**
     * Depth first, with c itself checked before its children; null when nothing matches.
     */
    public static <T extends Component> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void until(Callable<Boolean> condition, String what) throws Exception {
        // 20 s in all, polled every 50 ms. A condition that throws an Exception counts as false,
        // but an AssertionError is an Error and goes straight through.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception exp) {
                // not yet
            }
            Thread.sleep(50);
        }
        fail("waited in vain for " + what);
    }

    /**
     * Asks the board through the program's own queue and connection, once the queue is idle,
     * on the event thread as the cards do, so that no card asks at the same time.
     */
    public static String ask(String request) throws Exception {
        // Waits for an idle queue because sendBlockMessage refuses with "Messages in Queue!" while
        // another request is pending.
        until(() -> Globals.gMessageQueue.getCurrentRequest() == null, "the queue idle");
        FutureTask<String> answer = new FutureTask<>(
                () -> Globals.gMessageQueue.sendBlockMessage(new Request(request), 3000).getAnswerSource());
        // answer.get() blocks until the event thread has run the task, so ask must never be called
        // from the event thread, where it would deadlock.
        EventQueue.invokeLater(answer);
        return answer.get();
    }

    /** What the program sends from now on, passed on to its connection. */
    public static List<String> record() {
        final ConnectionService real = Globals.gConnectionService;
        final List<String> sent = Collections.synchronizedList(new ArrayList<>());
        Globals.gConnectionService = connection(msg -> {
            // Trimmed before it is recorded, so tests compare without line ends; the message is
            // still passed on untrimmed.
            sent.add(msg.trim());
            real.send(msg);
        }, real.isConnected());
        return sent;
    }

    /**
     * A connection in place of the program's: what is sent goes to send, it says it is
     * connected or not, and closing closes the program's.
     */
    public static ConnectionService connection(Consumer<String> send, boolean connected) {
        // The connection current at creation; close and dispose go to it even after
        // Globals.gConnectionService is replaced again.
        final ConnectionService real = Globals.gConnectionService;
        return new ConnectionService() {
            public void send(String msg) {
                send.accept(msg);
            }

            public boolean isConnected() {
                return connected;
            }

            public void close() throws IOException {
                real.close();
            }

            public void dispose() {
                real.dispose();
            }
        };
    }
}

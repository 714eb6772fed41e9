/*
 * The main window: a toolbar switches between card panels held in a CardLayout, and two more
 * buttons open a link to the board over Bluetooth or a serial port. main restores the saved
 * language into the default Locale before the frame is built, so every ResourceBundle lookup sees
 * it. A successful link becomes Globals.gConnectionService, the message queue is flushed, and a
 * blocking DEVICES request refills Globals.gBoards, the list SelectBoardDialog turns into
 * checkboxes. mCurrentCard follows the shown card: leaving the colour card notifies it, and a new
 * connection reloads the card on screen.
 */
package net.galrorex.futurabt.frames;

import gnu.io.CommPortIdentifier;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.bluetooth.RemoteDevice;
import javax.swing.JOptionPane;

import net.galrorex.futurabt.connection.BluetoothService;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.connection.RS232Service;
import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Protocol;
import net.galrorex.futurabt.helper.Request;

/**
 * Das Hauptfenster: die Karten, die Verbindung zum Board
 */
public class MainFrame extends javax.swing.JFrame {

    /**
     * These names are both the CardLayout keys given to pnlCards.add and the cases in showCard and
     * btnBoardsActionPerformed, so all three uses must match.
     */
    private static final String CARD_INFO = "info";
    private static final String CARD_DAY = "day";
    private static final String CARD_COLORS = "colors";
    private static final String CARD_MOON = "moon";
    private static final String CARD_WEATHER = "weather";
    private static final String CARD_PREFERENCES = "preferences";
    private static final String CARD_SERVICE = "service";
    private static final String CARD_TERMINAL = "terminal";

    /**
     * Starts at CARD_INFO because CardLayout first shows the first component added, and cardInfo
     * is added first.
     */
    private String mCurrentCard = CARD_INFO;

    public MainFrame() {
        // Must run before updateLanguage, which sets texts on buttons that are null until
        // initComponents creates them.
        initComponents();
        setTitle("FuturaBT " + Globals.getVersion());
        updateLanguage();
        setLocationRelativeTo(null);
    }

    public static void main(String args[]) {
        // Globals.gPrefs is set before the frame exists. Without a stored "language" key the JVM's
        // default Locale stays in effect.
        Globals.gPrefs = Preferences.userNodeForPackage(MainFrame.class);
        String language = Globals.gPrefs.get("language", null);
        if (language != null) {
            Locale.setDefault(new Locale(language));
        }
        // The frame is built and shown on the event dispatch thread. Globals.gMainFrame is
        // assigned there, so it is not set yet when main returns.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                Globals.gMainFrame = new MainFrame();
                Globals.gMainFrame.setVisible(true);
            }
        });
    }

    /**
     * Each text is looked up in "Bundle" for the current default Locale, so calling this again
     * after changing the Locale relabels the toolbar and, through validate(), the cards.
     */
    public void updateLanguage() {
        btnInfo.setText(ResourceBundle.getBundle("Bundle").getString("card_info"));
        btnDay.setText(ResourceBundle.getBundle("Bundle").getString("card_day"));
        btnColors.setText(ResourceBundle.getBundle("Bundle").getString("card_colors"));
        btnMoon.setText(ResourceBundle.getBundle("Bundle").getString("card_moon"));
        btnWeather.setText(ResourceBundle.getBundle("Bundle").getString("card_weather"));
        btnPreferences.setText(ResourceBundle.getBundle("Bundle").getString("card_preferences"));
        btnService.setText(ResourceBundle.getBundle("Bundle").getString("card_service"));
        btnBoards.setText(ResourceBundle.getBundle("Bundle").getString("boards"));
        btnBluetooth.setText(ResourceBundle.getBundle("Bundle").getString("connect_bluetooth"));
        btnSerial.setText(ResourceBundle.getBundle("Bundle").getString("connect_serial"));

        // jede Karte liest ihre Texte in validate() neu
        for (java.awt.Component card : pnlCards.getComponents()) {
            card.validate();
        }
    }

    /**
     * The terminal card has no toolbar button, so this is the only way to reach it from outside.
     */
    public void showTerminal() {
        showCard(CARD_TERMINAL);
    }

    /**
     * focusLost fires only on a change away from the colour card. Re-showing the same card, as
     * connected() does, skips it. Afterwards the target card is refreshed from the board.
     */
    private void showCard(String card) {
        if (mCurrentCard.equals(CARD_COLORS) && !card.equals(CARD_COLORS)) {
            cardColorPicker.focusLost();
        }
        mCurrentCard = card;
        ((CardLayout) pnlCards.getLayout()).show(pnlCards, card);

        // CARD_DAY and CARD_SERVICE have no case, so showing them loads nothing here.
        switch (card) {
            case CARD_INFO:
                cardInfo.getInformation();
                break;
            case CARD_COLORS:
                cardColorPicker.init();
                break;
            case CARD_MOON:
                cardMoon.init();
                break;
            case CARD_WEATHER:
                cardWeather.init();
                break;
            case CARD_PREFERENCES:
                cardPreferences.getInformation();
                break;
            case CARD_TERMINAL:
                cardTerminal.init();
                break;
        }
    }

    /**
     * Only the day, colour and moon cards open a board dialog. On any other card the button does
     * nothing.
     */
    private void btnBoardsActionPerformed(java.awt.event.ActionEvent evt) {
        switch (mCurrentCard) {
            case CARD_DAY:
                cardDayAdjustment.getBoardsDialog();
                break;
            case CARD_COLORS:
                cardColorPicker.getBoardsDialog();
                break;
            case CARD_MOON:
                cardMoon.getBoardsDialog();
                break;
        }
    }

    /**
     * Discover devices, let the user pick one, drop the old link, connect, then register it. Every
     * exception on the way, including an empty search, ends in connectionFailed.
     */
    private void btnBluetoothActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            BluetoothService service = new BluetoothService();
            RemoteDevice[] devices = service.discover();
            // Throwing here also keeps names[0] below from indexing an empty array.
            if (devices == null || devices.length == 0) {
                throw new Exception("no device found");
            }
            String[] names = new String[devices.length];
            for (int i = 0; i < devices.length; i++) {
                // getFriendlyName(false) uses the cached name instead of asking the device. Adding
                // the address keeps two devices with the same name apart in the chooser and in
                // indexOf below.
                names[i] = devices[i].getFriendlyName(false) + " (" + devices[i].getBluetoothAddress() + ")";
            }
            Object name = JOptionPane.showInputDialog(this, null, btnBluetooth.getText(),
                    JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
            // Cancelling the chooser returns null and leaves the existing connection untouched.
            if (name != null) {
                // The old link is closed before the new connect, so a failed connect leaves no
                // open connection at all.
                Globals.gConnectionService.close();
                service.connect(devices[Arrays.asList(names).indexOf(name)]);
                connected(service);
            }
        } catch (Exception exp) {
            connectionFailed(exp);
        }
    }

    private void btnSerialActionPerformed(java.awt.event.ActionEvent evt) {
        ArrayList<String> ports = new ArrayList<>();
        // Every port gnu.io reports is offered, with no preselection. An empty list still opens
        // the chooser.
        Enumeration<?> ids = CommPortIdentifier.getPortIdentifiers();
        while (ids.hasMoreElements()) {
            ports.add(((CommPortIdentifier) ids.nextElement()).getName());
        }
        Object port = JOptionPane.showInputDialog(this, null, btnSerial.getText(),
                JOptionPane.QUESTION_MESSAGE, null, ports.toArray(), null);
        if (port != null) {
            RS232Service service = new RS232Service();
            try {
                Globals.gConnectionService.close();
                service.open(port.toString());
                connected(service);
            } catch (Exception exp) {
                connectionFailed(exp);
            }
        }
    }

    /**
     * Throwing when the service reports no connection sends the caller into connectionFailed, the
     * same as a failed open or connect.
     */
    private void connected(ConnectionService service) throws Exception {
        if (!service.isConnected()) {
            throw new Exception("not connected");
        }
        Globals.gConnectionService = service;

        // eine Anfrage ohne Verbindung bliebe sonst für immer die aktuelle
        Globals.gMessageQueue.flush();

        // Blocks for the board's answer, passing 1500 as the wait. A failure throws, and the
        // caller reports it as a failed connection.
        Request req = Globals.gMessageQueue.sendBlockMessage(new Request(Protocol.DEVICES), 1500);
        // Cleared first so boards from an earlier connection do not remain in the list.
        Globals.gBoards.clear();
        Globals.gBoards.addAll(Arrays.asList(req.getAnswerValues()));
        cardDayAdjustment.setDevices(req.getAnswerValues());
        // Re-showing the current card reloads its data over the new link. Because the card does
        // not change, the colour picker gets no focusLost.
        showCard(mCurrentCard);
    }

    /**
     * Only the log receives the exception message. The user sees just the localized error dialog.
     */
    private void connectionFailed(Exception exp) {
        Features.Log(exp.getMessage());
        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("Bundle").getString("connection_failed"),
                ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs before EXIT_ON_CLOSE ends the program. Errors from close are logged so they cannot stop
     * the exit.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        try {
            Globals.gConnectionService.close();
        } catch (Exception exp) {
            Features.Log(exp.getMessage());
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        tbMain = new javax.swing.JToolBar();
        btnInfo = new javax.swing.JButton();
        btnDay = new javax.swing.JButton();
        btnColors = new javax.swing.JButton();
        btnMoon = new javax.swing.JButton();
        btnWeather = new javax.swing.JButton();
        btnPreferences = new javax.swing.JButton();
        btnService = new javax.swing.JButton();
        btnBoards = new javax.swing.JButton();
        btnBluetooth = new javax.swing.JButton();
        btnSerial = new javax.swing.JButton();
        pnlCards = new javax.swing.JPanel();
        cardInfo = new net.galrorex.futurabt.components.cards.CardInfo();
        cardDayAdjustment = new net.galrorex.futurabt.components.cards.CardDayAdjustment();
        cardColorPicker = new net.galrorex.futurabt.components.cards.CardColorPicker();
        cardMoon = new net.galrorex.futurabt.components.cards.CardMoon();
        cardWeather = new net.galrorex.futurabt.components.cards.CardWeather();
        cardPreferences = new net.galrorex.futurabt.components.cards.CardPreferences();
        cardService = new net.galrorex.futurabt.components.cards.CardService();
        cardTerminal = new net.galrorex.futurabt.components.cards.CardTerminal();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        tbMain.setFloatable(false);
        btnInfo.addActionListener(evt -> showCard(CARD_INFO));
        tbMain.add(btnInfo);
        btnDay.addActionListener(evt -> showCard(CARD_DAY));
        tbMain.add(btnDay);
        btnColors.addActionListener(evt -> showCard(CARD_COLORS));
        tbMain.add(btnColors);
        btnMoon.addActionListener(evt -> showCard(CARD_MOON));
        tbMain.add(btnMoon);
        btnWeather.addActionListener(evt -> showCard(CARD_WEATHER));
        tbMain.add(btnWeather);
        btnPreferences.addActionListener(evt -> showCard(CARD_PREFERENCES));
        tbMain.add(btnPreferences);
        btnService.addActionListener(evt -> showCard(CARD_SERVICE));
        tbMain.add(btnService);
        // Separates the card buttons from the board and connection buttons.
        tbMain.addSeparator();
        btnBoards.addActionListener(evt -> btnBoardsActionPerformed(evt));
        tbMain.add(btnBoards);
        btnBluetooth.addActionListener(evt -> btnBluetoothActionPerformed(evt));
        tbMain.add(btnBluetooth);
        btnSerial.addActionListener(evt -> btnSerialActionPerformed(evt));
        tbMain.add(btnSerial);
        getContentPane().add(tbMain, java.awt.BorderLayout.PAGE_START);

        // showCard casts this layout to CardLayout, so replacing it breaks card switching.
        pnlCards.setLayout(new java.awt.CardLayout());
        pnlCards.add(cardInfo, CARD_INFO);
        pnlCards.add(cardDayAdjustment, CARD_DAY);
        pnlCards.add(cardColorPicker, CARD_COLORS);
        pnlCards.add(cardMoon, CARD_MOON);
        pnlCards.add(cardWeather, CARD_WEATHER);
        pnlCards.add(cardPreferences, CARD_PREFERENCES);
        pnlCards.add(cardService, CARD_SERVICE);
        // The terminal card is registered but has no toolbar button. It is reached only through
        // showTerminal.
        pnlCards.add(cardTerminal, CARD_TERMINAL);
        getContentPane().add(pnlCards, java.awt.BorderLayout.CENTER);

        pack();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnBluetooth;
    private javax.swing.JButton btnBoards;
    private javax.swing.JButton btnColors;
    private javax.swing.JButton btnDay;
    private javax.swing.JButton btnInfo;
    private javax.swing.JButton btnMoon;
    private javax.swing.JButton btnPreferences;
    private javax.swing.JButton btnSerial;
    private javax.swing.JButton btnService;
    private javax.swing.JButton btnWeather;
    private net.galrorex.futurabt.components.cards.CardColorPicker cardColorPicker;
    private net.galrorex.futurabt.components.cards.CardDayAdjustment cardDayAdjustment;
    private net.galrorex.futurabt.components.cards.CardInfo cardInfo;
    private net.galrorex.futurabt.components.cards.CardMoon cardMoon;
    private net.galrorex.futurabt.components.cards.CardPreferences cardPreferences;
    private net.galrorex.futurabt.components.cards.CardService cardService;
    private net.galrorex.futurabt.components.cards.CardTerminal cardTerminal;
    private net.galrorex.futurabt.components.cards.CardWeather cardWeather;
    private javax.swing.JPanel pnlCards;
    private javax.swing.JToolBar tbMain;
    // End of variables declaration
}

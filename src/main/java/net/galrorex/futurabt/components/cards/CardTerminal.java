/*
 * Swing panel that acts as a command terminal, with a timestamped output box in the centre and a
 * one-line input at the bottom. Pressing Enter takes the input text and clears it. If the global
 * connection service is connected, the command is echoed and sent as a blocking request through
 * the global message queue, then the reply is printed.
 */
package net.galrorex.futurabt.components.cards;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.galrorex.futurabt.components.WestTextBox;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

/**
 * Der Command-Terminal
 *
 */
public class CardTerminal extends JPanel {

	private static final long serialVersionUID = 1L;
	private WestTextBox wtbOutput;
	private JTextField tfInput;

	/**
	 * createGUI must run before setListeners, because the listener is attached to tfInput, which
	 * only exists after createGUI.
	 */
	public CardTerminal() {

		createGUI();
		setListeners();

	}

	public void init() {

		// Puts keyboard focus on the input field so that typed commands land there.
		this.tfInput.requestFocusInWindow();

	}

	private void setListeners() {

		this.tfInput.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// Nachricht auslesen
				String cmd = tfInput.getText();
				tfInput.setText("");

				// Nachricht senden
				if (Globals.gConnectionService.isConnected()) {

					// Nachricht eintragen
					writeLine(cmd);

					// Wait limit in milliseconds passed to sendBlockMessage; any exception from
					// the send prints ERROR instead of a reply.
					final int millis = 2000;
                                        Request req;
                                        
					try {
						req = Globals.gMessageQueue.sendBlockMessage(new Request(cmd), millis);

						// Antwort ausgeben
                                                writeLine(req.getSource() + " -> " + req.getAnswerSource());

					} catch (Exception exp) {

						// Fehler ausgeben
						writeLine("ERROR");

					}

				} else {

					// Nicht verbunden
					writeLine(cmd);
					// When not connected, the command is still echoed, followed by a localized
					// notice looked up by key, and nothing is sent.
					writeLine(Globals.gLanguage.get("MSG_NOT_CONNECTED"));

				}

			}

		});

	}

	private void createGUI() {

		this.setLayout(new BorderLayout());

		this.wtbOutput = new WestTextBox();
		this.add(this.wtbOutput, BorderLayout.CENTER);

		this.tfInput = new JTextField();
		this.add(this.tfInput, BorderLayout.PAGE_END);

	}

	/**
	 * Prefixes each line with the local time as hh:mm:ss.mmm, zero-padded; for example 9 h 5 min 7
	 * s 42 ms gives "09:05:07.042: msg".
	 */
	private void writeLine(String msg) {

		Calendar c = GregorianCalendar.getInstance();
		c.setTime(new Date());

		DecimalFormat df = new DecimalFormat("00");
		DecimalFormat df3 = new DecimalFormat("000");

		this.wtbOutput.appendLine(df.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(c.get(Calendar.MINUTE)) + ":"
				+ df.format(c.get(Calendar.SECOND)) + "." + df3.format(c.get(Calendar.MILLISECOND)) + ": " + msg);

	}

}

/*
 * Maps message keys to German texts. The only entry is MSG_NOT_CONNECTED.
 */
package net.galrorex.futurabt.languages;

import java.util.HashMap;

/**
 * Die deutschen Texte für Globals.gLanguage
 */
public class LangGerman extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public LangGerman() {
		put("MSG_NOT_CONNECTED", "Nicht verbunden");
	}
}

/*
 * Holds application-wide shared state in static fields: the main window, the active connection
 * service (a Bluetooth one by default), the current language, a message queue, preferences, a list
 * of board names and the numeric version. Any class can read or replace these fields, so they act
 * as one global context.
 */
package net.galrorex.futurabt.global;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import net.galrorex.futurabt.connection.BluetoothService;
import net.galrorex.futurabt.connection.ConnectionService;
import net.galrorex.futurabt.frames.MainFrame;
import net.galrorex.futurabt.helper.MessageQueue;
import net.galrorex.futurabt.languages.LangGerman;

public class Globals {
	public static MainFrame gMainFrame = null;
	public static ConnectionService gConnectionService = new BluetoothService();
	public static Language gLanguage = new Language(new LangGerman());
	public static MessageQueue gMessageQueue = new MessageQueue();
	public static Preferences gPrefs;
        public static ArrayList<String> gBoards = new ArrayList<>();
        public static int Version = 13;
        
        /**
         * Puts a dot between the digits of Version, so 13 becomes "1.3" and 105 would become
         * "1.0.5".
         */
        public static String getVersion(){
            char[] cVersion = String.valueOf(Version).toCharArray();
            String sVersion = "";
            for(int i=0; i<cVersion.length; i++){
                sVersion = sVersion+cVersion[i]+".";
            }
            // Drops the trailing dot left by the loop.
            return sVersion.substring(0, sVersion.length()-1);
        }
}

/*
 * Defines the string tokens used to build device requests and to read their replies. A request
 * line is a command word such as GET or SET followed by parameter and value words. Request
 * upper-cases the first word of each reply and compares it with OK and FAIL. A reply word that
 * matches neither is stored as the result as it stands, with the rest split into values. Boolean
 * values travel as the strings "1" and "0".
 */
package net.galrorex.futurabt.helper;

public class Protocol {

    //Gerät
    public static final String GET = "GET";
    public static final String SET = "SET";
    public static final String DEVICES = "DEVICES";
    public static final String GETTEMP = "GETTEMP";

    //Parameter
    public static final String ACTIVE = "ACTIVE";
    public static final String CLOUDDIMMING = "CLOUDDIMMING";
    public static final String CLOUDDURATION = "CLOUDDURATION";
    public static final String CLOUDSPERDAY = "CLOUDSPERDAY";
    public static final String BOLTSPERHOUR = "BOLTSPERHOUR";
    public static final String BOLTSWND = "BOLTSWND";
    public static final String DELAY = "DELAY";
    public static final String NAME = "NAME";
    public static final String MOONACTIVE = "MOONACTIVE";
    public static final String MOONDAY = "MOONDAY";
    public static final String MOONMAX = "MOONMAX";
    public static final String MOONWND = "MOONWND";
    public static final String SERIAL_NO = "SERIAL";
    public static final String VALUE = "VALUE";
    public static final String VERSION = "VERSION";

    //Wert
    public static final String CLOUD = "CLOUD";
    public static final String BOLTS = "BOLTS";
    public static final String GETRTC = "GETRTC";
    public static final String SETRTC = "SETRTC";
    public static final String MODE = "MODE";
    public static final String AUTO = "AUTO";
    public static final String PREVIEW = "PREVIEW";
    public static final String DEMO = "DEMO";
    public static final String MANUAL = "MANUAL";

    //Antworten
    public static final String TRUE = "1";
    /**
     * Flags are sent and received as the digit strings, not as "true" or "false".
     */
    public static final String FALSE = "0";
    public static final String OK = "OK";
    public static final String FAIL = "FAIL";
    public static final String FWBLCK = "FWBLCK";
    public static final String FWSYNC = "FWSYNC";
    public static final String FWRST = "FWRST";
    /**
     * Unlike the other constants, this is a full readable message rather than a single protocol
     * word.
     */
    public static final String TIMEOUT = "Operation timed out";

}

/*
 * Static helpers for filtered console logging, for packing a list of bytes into one long, and for
 * turning percent-of-day points into a 1440-entry per-minute curve by straight-line interpolation.
 */
package net.galrorex.futurabt.global;

import java.awt.geom.Point2D;
import java.util.ArrayList;

public class Features {

    private static final String TAG = "BUG";

    /**
     * Prints only when the tag equals TAG or TAG is empty.
     */
    public static void Log(String tag, String msg) {
        if(tag.equals(TAG)||TAG.equals(""))
            System.out.println("" + msg);
    }

    public static void Log(String msg) {
        Log("",msg);
    }

    /**
     * Konvertiert ein long Array mit Bytes in einen ganzen long Wert. Das erste
     * Byte im Array repraesentiert das hoechste Byte im long Wert.
     */
    public static long getBits(long... b) {

        // Each later element shifts the total left by 8 and is added, so getBits(1, 2) gives 258;
        // no arguments give 0.
        long out = 0;

        if (b.length > 0) {

            out = b[0];

            for (int i = 1; i < b.length; i++) {
                out = out << 8;
                out += b[i];
            }

        }

        return out;

    }

    /**
     * Maps a percent of the day to a minute index, e.g. 50 gives 720 and 100 gives 1440.
     */
    private static int getMinute(float percent) {
        return Math.round(1440f * (percent / 100f));
    }

    public static float[] getDayInMinutes(ArrayList<Point2D.Float> points) {

        float values[] = new float[1440];

        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }

        // Fewer than two points leave every value at 0, and so do minutes after the last point's
        // x.
        for (int i = 0; i < points.size() - 1; i++) {

            int a = getMinute(points.get(i).x);
            int b = getMinute(points.get(i + 1).x);
            int dist = (b - a);
            float dif = points.get(i + 1).y - points.get(i).y;
            // For points (0, 0) and (50, 10), dist is 720 and minute 360 gets 0 + 10 * (360 * step
            // / 100) = 5.
            float step = 100f / dist;

            for (int j = 0; j < dist; j++) {
                values[a + j] = points.get(i).y + dif * (j * step / 100f);
            }

        }

        return values;
    }

}

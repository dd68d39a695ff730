/*
 * Keeps the last status the PC reported in static fields, written by the connection and read by
 * the canvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** The player status that the PC reports. */
public class PlayerStatus
{
    /** 0 stopped, 1 playing, 2 paused. */
    public static int state;
    public static int elapsed;
    public static int total;
    public static int volume;
    public static boolean shuffle;
    public static boolean repeat;
    public static String title = "";

    public static boolean isPlaying()
    {
        return state == 1;
    }

    /**
     * Reads an answer to request 7 (state, elapsed) or, when full, to request 8 (also total,
     * volume, shuffle, repeat and the title).
     */
    static void read(byte data[], boolean full) throws IOException
    {
        DataInputStream in =
            new DataInputStream(new ByteArrayInputStream(data));
        // Layout: byte state and int elapsed, then when full int total, byte volume and two
        // booleans, so the title starts at byte 12 and runs to the end.
        state = in.readByte();
        elapsed = in.readInt();
        if (full) {
            total = in.readInt();
            volume = in.readByte();
            shuffle = in.readBoolean();
            repeat = in.readBoolean();
            title = Util.toText(data, 12, data.length - 12);
        }
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** The player status that the PC reports. */
public class b
{
    /** 0 stopped, 1 playing, 2 paused. */
    public static int a_2;
    public static int b_2;
    public static int c;
    public static int d;
    public static boolean e;
    public static boolean f;
    public static String g = "";

    public static boolean a()
    {
        return a_2 == 1;
    }

    /**
     * Reads an answer to request 7 (state, elapsed) or, when full, to request 8 (also total,
     * volume, shuffle, repeat and the title).
     */
    static void a(byte data[], boolean full) throws IOException
    {
        DataInputStream in =
            new DataInputStream(new ByteArrayInputStream(data));
        a_2 = in.readByte();
        b_2 = in.readInt();
        if (full) {
            c = in.readInt();
            d = in.readByte();
            e = in.readBoolean();
            f = in.readBoolean();
            g = l.a_7(data, 12, data.length - 12);
        }
    }
}

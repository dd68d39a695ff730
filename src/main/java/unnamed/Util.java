/*
 * Static helpers shared by the screens: a bounded debug log, help texts, conversion between bytes
 * and text in the encoding chosen in Settings, file tests by extension, a recursive wildcard
 * search over a FileNode tree, and wrapping a screen in a ShowRequest so an event can carry it.
 * The log buffer is the only state kept here, and the synchronized methods guard it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.JBMidlet;

/** Helpers: the debug log, help texts, text encoding, file kinds, search and requests. */
public class Util
{
    /**
     * The log never holds more than this many characters; older text is cut from the front.
     */
    private static final int LOG_MAX = 32000;
    private static StringBuffer log = new StringBuffer();

    public static void startLog()
    {
        log = new StringBuffer();
        addLog("log started " + System.currentTimeMillis());
    }

    public static synchronized void addLog(String line)
    {
        log.append(line).append('\n');
        // Trimming keeps the newest LOG_MAX characters: at 32010 characters the first 10 are
        // deleted, possibly in the middle of a line.
        if (log.length() > LOG_MAX)
            log.delete(0, log.length() - LOG_MAX);
    }

    public static synchronized String getLog()
    {
        return log.toString();
    }

    public static synchronized void clearLog()
    {
        log.setLength(0);
    }

    public static String helpMenus()
    {
        return "Device list: Select connects to the PC, Search looks for PCs again, "
            + "Exit ends.\nMenus: Select opens the row, Back goes back. Folders open "
            + "with Select, \"..\" goes up, \">>\" and \"<<\" turn the page. On a file "
            + "Select opens the File Menu, on a .m3u the Playlist Preview.";
    }

    public static String helpPlayer()
    {
        StringBuffer s = new StringBuffer(
            "FIRE: play/pause\nLEFT/RIGHT: previous/next\nUP/DOWN: volume\n");
        // Key k gets one help line pairing KEY_CHARS[k] with the menu entry its stored shortcut
        // index names, e.g. "0: Clear Playlist".
        int sc[] = Settings.getInstance().getShortcuts();
        for (int k = 0; k < sc.length; k++) {
            s.append(JBMidlet.KEY_CHARS[k]).append(": ")
                .append(JBMidlet.MENU_SHORTCUTS[sc[k]]).append('\n');
        }
        return s.toString();
    }

    public static String helpReconnect()
    {
        return "The connection to the PC is lost. Start the PC program again, "
            + "then Connect; Exit ends.";
    }

    public static boolean isKeepBacklight()
    {
        return Settings.getInstance().keepBacklight;
    }

    private static String encoding()
    {
        // Null stands for the platform default encoding and is chosen when defaultEncoding is set;
        // otherwise the stored secondary encoding name is used.
        return Settings.getInstance().defaultEncoding ? null
            : Settings.getInstance().getValue("secondary-encoding", 0);
    }

    public static byte[] toBytes(String text) throws UnsupportedEncodingException
    {
        String enc = encoding();
        // An unsupported encoding name throws here, unlike toText, which falls back to the
        // default.
        return enc == null ? text.getBytes() : text.getBytes(enc);
    }

    /** The text of bytes in the chosen encoding. */
    static String toText(byte data[], int off, int len)
    {
        try {
            String enc = encoding();
            return enc == null ? new String(data, off, len)
                : new String(data, off, len, enc);
        } catch (UnsupportedEncodingException ex) {
            // Decoding never fails over the encoding name: an unsupported one falls back to the
            // platform default.
            return new String(data, off, len);
        }
    }

    public static byte[] pathBytes(FileNode file) throws UnsupportedEncodingException
    {
        return toBytes(file.getPath());
    }

    public static String stripExtension(String name)
    {
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.b.png" gives "a.b", and a name without a dot comes back
        // unchanged.
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static boolean ends(FileNode file, String ext)
    {
        // Only entries of kind 2 qualify; the name is lower-cased, so ".MP3" matches, and ext must
        // be given in lower case.
        return file.getKind() == 2 && file.name.toLowerCase().endsWith(ext);
    }

    public static boolean isAudio(FileNode file)
    {
        return ends(file, ".mp3") || ends(file, ".ogg") || ends(file, ".wav")
            || ends(file, ".wma") || ends(file, ".flac") || ends(file, ".m4a");
    }

    public static boolean isPlaylist(FileNode file)
    {
        return ends(file, ".m3u");
    }

    /** Whether row of folder is a skin: a .png with a .txt of the same name beside it. */
    public static boolean isSkin(FileNode folder, int row)
    {
        // row indexes the current page rows, while the .txt is sought among all children, so the
        // partner file may sit on another page.
        FileNode png = folder.getPageRows()[row];
        if (!ends(png, ".png"))
            return false;
        String txt = stripExtension(png.name) + ".txt";
        for (int k = 0; k < folder.children.length; k++) {
            if (txt.equalsIgnoreCase(folder.children[k].name))
                return true;
        }
        return false;
    }

    /** The files anywhere under root whose name matches pattern, * any run, ignoring case. */
    public static Vector search(FileNode root, String pattern)
    {
        Vector found = new Vector();
        search(root, pattern.toLowerCase(), found);
        return found;
    }

    private static void search(FileNode dir, String pattern, Vector found)
    {
        // Depth-first: ".." entries are skipped so the walk never climbs back to a parent; entries
        // of kind 2 are tested, and every other entry is descended into.
        for (int k = 0; k < dir.children.length; k++) {
            FileNode entry = dir.children[k];
            if ("..".equals(entry.name))
                continue;
            if (entry.getKind() == 2) {
                if (matches(pattern, 0, entry.name.toLowerCase(), 0))
                    found.addElement(entry);
            } else {
                search(entry, pattern, found);
            }
        }
    }

    /**
     * Matches the whole name, not a part of it: "t2*" against "t24.mp3" matches t and 2 one by
     * one, then * tries every remaining length and succeeds when both strings end together;
     * against "t12.mp3" the 2 meets 1 and the match fails.
     */
    private static boolean matches(String p, int pi, String s, int si)
    {
        if (pi == p.length())
            return si == s.length();
        if (p.charAt(pi) == '*') {
            // k runs up to s.length() inclusive, so * may match an empty run, and "t24*" matches
            // "t24".
            for (int k = si; k <= s.length(); k++) {
                if (matches(p, pi + 1, s, k))
                    return true;
            }
            return false;
        }
        return si < s.length() && p.charAt(pi) == s.charAt(si)
            && matches(p, pi + 1, s, si + 1);
    }

    public static ShowRequest newRequest(JBMidlet midlet, Displayable d)
    {
        return new ShowRequest(midlet, d);
    }

    public static ShowRequest getRequest(Event e)
    {
        // Null when the event carries no ShowRequest, including when its request is null.
        return e.request instanceof ShowRequest ? (ShowRequest)e.request : null;
    }
}

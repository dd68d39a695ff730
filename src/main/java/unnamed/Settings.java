/*
 * Holds one shared settings object made on first use by getInstance. It must be loaded before use,
 * because most getters read tables that load fills. load parses the resource into a key to
 * String[] table, copies typed values into fields, overrides them from record 1 of the settings
 * store, then loads the current skin; save writes the same fields in the same order. A skin is a
 * layout table parsed like the settings plus an image, taken either from the built-in resources or
 * from a record of the skins store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings: defaults from the resource /settings.txt (key=value,value lines), then the
 * user's saved values from the record store "settings". Also the skins: the built-in one and
 * those installed from the PC, kept in the record store "skins".
 */
public class Settings
{
    private static Settings instance;

    /**
     * Parsed resource defaults; getValue, getInts and getIdleTimeout read it on every call.
     */
    private Hashtable defaults;
    public String deviceUrl;
    public String deviceKey;
    public int cacheTime;
    public int background[];
    public boolean songticker;
    public boolean predictiveText;
    public boolean keepBacklight;
    public boolean defaultEncoding;
    public boolean playlistIndex;
    public boolean fullScreen;
    private boolean largeFont[] = new boolean[2];
    private int shortcuts[];
    private Image icons[];
    /**
     * 0 is the built-in skin; n above 0 is record n of the skins store.
     */
    private int skin;
    private Hashtable skinLayout;
    private Image skinImage;

    public static Settings getInstance()
    {
        if (instance == null)
            instance = new Settings();
        return instance;
    }

    public void load() throws IOException
    {
        defaults = parse(read(getClass().getResourceAsStream("/settings.txt")));
        deviceUrl = null;
        deviceKey = null;
        cacheTime = getInts("cache-time")[0];
        background = getInts("background");
        songticker = "true".equals(getValue("songticker", 0));
        predictiveText = "true".equals(getValue("predictive-text", 0));
        keepBacklight = "true".equals(getValue("keep-backlight", 0));
        defaultEncoding = "true".equals(getValue("default-encoding", 0));
        playlistIndex = "true".equals(getValue("playlist-index", 0));
        fullScreen = "true".equals(getValue("full-screen", 0));
        largeFont[0] = "true".equals(getValue("large-font", 0));
        largeFont[1] = "true".equals(getValue("large-font", 1));
        shortcuts = getInts("shortcuts");
        skin = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            // Saved values replace the defaults only when record 1 exists, and the reads must
            // follow save's write order exactly.
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(rs.getRecord(1)));
                deviceUrl = in.readUTF();
                deviceKey = in.readUTF();
                // An empty saved URL means no device, so both fields go back to null.
                if (deviceUrl.length() == 0)
                    deviceUrl = deviceKey = null;
                cacheTime = in.readInt();
                // Writes into the array from getInts, so the background default needs at least
                // three values.
                for (int k = 0; k < 3; k++)
                    background[k] = in.readInt();
                songticker = in.readBoolean();
                predictiveText = in.readBoolean();
                keepBacklight = in.readBoolean();
                defaultEncoding = in.readBoolean();
                playlistIndex = in.readBoolean();
                fullScreen = in.readBoolean();
                largeFont[0] = in.readBoolean();
                largeFont[1] = in.readBoolean();
                // The number of shortcut ints read is the length of the default list, the same
                // count save writes.
                for (int k = 0; k < shortcuts.length; k++)
                    shortcuts[k] = in.readInt();
                skin = in.readInt();
            }
            rs.closeRecordStore();
            // Loaded only once the saved skin number is known.
            loadSkin();
        } catch (RecordStoreException ex) {
            throw new IOException(ex.toString());
        }
    }

    public void save() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // null is written as an empty string, which load turns back into null.
        out.writeUTF(deviceUrl == null ? "" : deviceUrl);
        out.writeUTF(deviceKey == null ? "" : deviceKey);
        out.writeInt(cacheTime);
        for (int k = 0; k < 3; k++)
            out.writeInt(background[k]);
        out.writeBoolean(songticker);
        out.writeBoolean(predictiveText);
        out.writeBoolean(keepBacklight);
        out.writeBoolean(defaultEncoding);
        out.writeBoolean(playlistIndex);
        out.writeBoolean(fullScreen);
        out.writeBoolean(largeFont[0]);
        out.writeBoolean(largeFont[1]);
        for (int k = 0; k < shortcuts.length; k++)
            out.writeInt(shortcuts[k]);
        out.writeInt(skin);
        byte data[] = bytes.toByteArray();
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            // Record 1 is overwritten once it exists, so the store holds a single record.
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            throw new IOException(ex.toString());
        }
    }

    static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        // Reads until read returns 0 or -1, then closes the stream.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** key=value,value lines into a table of String[]. */
    private static Hashtable parse(byte text[])
    {
        Hashtable table = new Hashtable();
        String s = new String(text);
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = s.length();
            String line = s.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            // Lines with no key before '=' or starting with # are skipped.
            if (eq < 1 || line.startsWith("#"))
                continue;
            String value = line.substring(eq + 1);
            int count = 1;
            // Counts the commas to size the array: "a,b,c" gives 3 values.
            for (int k = value.indexOf(','); k >= 0; k = value.indexOf(',', k + 1))
                count++;
            String values[] = new String[count];
            for (int k = 0; k < count; k++) {
                int comma = value.indexOf(',');
                values[k] = (comma < 0 ? value : value.substring(0, comma)).trim();
                // With no comma left, comma is -1 and substring(0) keeps the rest for the last
                // item.
                value = value.substring(comma + 1);
            }
            table.put(line.substring(0, eq).trim(), values);
        }
        return table;
    }

    public String getValue(String key, int k)
    {
        String values[] = (String[])defaults.get(key);
        // null for an unknown key or an index past the values.
        return values == null || k >= values.length ? null : values[k];
    }

    public int[] getInts(String key)
    {
        return ints((String[])defaults.get(key));
    }

    private static int[] ints(String values[])
    {
        int result[] = new int[values.length];
        for (int k = 0; k < values.length; k++)
            result[k] = Integer.parseInt(values[k]);
        return result;
    }

    public int getCacheTime()
    {
        return cacheTime;
    }

    public int[] getBackground()
    {
        return background;
    }

    public boolean isSongticker()
    {
        return songticker;
    }

    public boolean isLargeFont(boolean full)
    {
        return largeFont[full ? 1 : 0];
    }

    public void setLargeFont(boolean large, boolean full)
    {
        largeFont[full ? 1 : 0] = large;
    }

    public int[] getShortcuts()
    {
        return shortcuts;
    }

    /** The idle timeout in minutes, 0 for none. */
    public int getIdleTimeout()
    {
        return getInts("idle-timeout")[0];
    }

    public Image[] getIcons()
    {
        if (icons == null) {
            try {
                // The strip is one row of square icons as tall as the image: a 96×16 image gives 6
                // icons.
                Image all = Image.createImage(getValue("icons-file", 0));
                int size = all.getHeight();
                icons = new Image[all.getWidth() / size];
                for (int k = 0; k < icons.length; k++)
                    icons[k] = Image.createImage(all, k * size, 0, size, size, 0);
            } catch (IOException ex) {
                // An unreadable strip gives 24 null images, so lookups still index into the table.
                icons = new Image[24];
            }
        }
        return icons;
    }

    /** Switches to the next skin and returns its size (3: made for full screen). */
    public int nextSkin() throws IOException
    {
        try {
            // Cycles through 0 and every stored skin: with 2 stored skins, 2 goes back to 0.
            skin = (skin + 1) % (skinCount() + 1);
            loadSkin();
        } catch (RecordStoreException ex) {
            throw new IOException(ex.toString());
        }
        save();
        // The first value of the new layout's size key.
        return getSkinInts("size")[0];
    }

    private static int skinCount() throws RecordStoreException
    {
        RecordStore rs = RecordStore.openRecordStore("skins", true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    /** Stores a skin from the PC; the next nextSkin() switches to it. */
    void addSkin(byte txt[], byte png[]) throws IOException, RecordStoreException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(txt.length);
        out.write(txt);
        out.write(png);
        byte data[] = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("skins", true);
        // Record ids start at 1, so skin is set one below the new id: the first stored skin gets
        // id 1 and skin 0, and nextSkin then gives (0+1)%(1+1)=1.
        skin = rs.addRecord(data, 0, data.length) - 1;
        rs.closeRecordStore();
    }

    private void loadSkin() throws IOException, RecordStoreException
    {
        byte txt[];
        byte png[];
        // A number past the store's record count falls back to the built-in skin.
        if (skin == 0 || skin > skinCount()) {
            skin = 0;
            // The skin default names two resources: the layout text first, then the image.
            txt = read(getClass().getResourceAsStream(getValue("skin", 0)));
            png = read(getClass().getResourceAsStream(getValue("skin", 1)));
        } else {
            RecordStore rs = RecordStore.openRecordStore("skins", true);
            byte data[] = rs.getRecord(skin);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            txt = new byte[in.readInt()];
            in.readFully(txt);
            // The image is whatever follows the 4-byte length and the text.
            png = new byte[data.length - 4 - txt.length];
            in.readFully(png);
        }
        skinLayout = parse(txt);
        skinImage = Image.createImage(png, 0, png.length);
    }

    /** A value of the current skin's layout. */
    int[] getSkinInts(String key)
    {
        return ints((String[])skinLayout.get(key));
    }

    Image getSkinImage()
    {
        return skinImage;
    }
}

/*
 * Talks to a PC program over Bluetooth in three phases; events are written type/id below. A device
 * inquiry collects remote devices, searchNext asks each one in turn for the service,
 * servicesDiscovered fills devices with a name and connection URL, and 4/14 reports the end. Event
 * 4/13 then connects to the chosen key, reads the full player status and posts 4/12. After that,
 * type 2 and 3 events become blocking request frames whose answers are decoded and posted back as
 * type 5 events; any failure closes the link and posts 4/11.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.EventManager;

/**
 * The Bluetooth connection to the PC program: finds the PCs that offer the service, connects
 * over RFCOMM and sends the requests. Each frame, both ways: byte type, byte id, int length,
 * then length bytes; the PC answers each frame with one frame of the same type and id.
 */
public class PcConnection implements EventListener, DiscoveryListener
{
    /** The service of the PC program; the stand-in in stubs/ offers the same. */
    public static final String SERVICE_UUID = "6A616D73655043000000000000000001";

    /**
     * True from the start of an inquiry until the last device's service search ends or the search
     * is cancelled.
     */
    public boolean searching;
    public String deviceKey;
    private EventManager em;
    /**
     * Name, or address when the name is empty or can't be read, mapped to the connection URL; a
     * later record with the same key replaces the earlier one.
     */
    private Hashtable devices = new Hashtable();
    private Vector found = new Vector();
    /**
     * Index into found of the device being searched now; -1 before the first.
     */
    private int searched;
    private DiscoveryAgent agent;
    private StreamConnection conn;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Set by the first successful connect and never cleared, not even by close.
     */
    private boolean connectedBefore;
    private boolean activity;

    public PcConnection(EventManager em)
    {
        this.em = em;
    }

    /** Starts a device inquiry; the table is filled when it ends, then event 14 is posted. */
    public void search(boolean again) throws IOException
    {
        devices.clear();
        found.removeAllElements();
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        } catch (BluetoothStateException ex) {
            // Without a usable local device no inquiry starts, and the message goes out as 4/18.
            em.post(new Event(this, 4, 18, "Bluetooth: " + ex.getMessage()));
            return;
        }
        searching = true;
        agent.startInquiry(DiscoveryAgent.GIAC, this);
    }

    public Hashtable getDevices()
    {
        return devices;
    }

    public void cancelSearch()
    {
        agent.cancelInquiry(this);
        searching = false;
    }

    public synchronized void close()
    {
        // The link stays open until its streams are closed too.
        try {
            if (conn != null) {
                in.close();
                out.close();
                conn.close();
            }
        } catch (IOException ex) {}
        // Cleared even when closing failed, so isConnected is false afterwards.
        conn = null;
    }

    public boolean isConnected()
    {
        return conn != null;
    }

    public boolean wasConnected()
    {
        return connectedBefore;
    }

    /** True once after a command other than poll or info was sent. */
    public boolean hadActivity()
    {
        // Reading clears the flag, so of two calls in a row at most the first gives true.
        boolean was = activity;
        activity = false;
        return was;
    }

    public void deviceDiscovered(RemoteDevice dev, DeviceClass cod)
    {
        found.addElement(dev);
    }

    public void inquiryCompleted(int type)
    {
        // Only a completed inquiry goes on to service searches; a terminated one ends without an
        // event, and an error posts 4/11.
        if (type == INQUIRY_COMPLETED) {
            searched = -1;
            searchNext();
        } else {
            searching = false;
            if (type == INQUIRY_ERROR)
                em.post(new Event(this, 4, 11, "Device search failed"));
        }
    }

    /** Searches the next found device for the service; posts 14 after the last. */
    private void searchNext()
    {
        UUID uuids[] = { new UUID(SERVICE_UUID, false) };
        // Steps through found one device at a time. A device whose search can't start is skipped,
        // and each serviceSearchCompleted callback resumes the loop.
        while (searching && ++searched < found.size()) {
            try {
                agent.searchServices(null, uuids, (RemoteDevice)found.elementAt(searched), this);
                return;
            } catch (BluetoothStateException ex) {}
        }
        // A cancelled search posts nothing; only a search run to the end posts 4/14.
        if (searching) {
            searching = false;
            em.post(new Event(this, 4, 14));
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord records[])
    {
        for (int k = 0; k < records.length; k++) {
            RemoteDevice dev = records[k].getHostDevice();
            String name;
            try {
                name = dev.getFriendlyName(false);
            } catch (IOException ex) {
                name = null;
            }
            // getFriendlyName(false) does not ask the remote device, so an unknown name falls back
            // to the address.
            devices.put(name == null || name.length() == 0 ? dev.getBluetoothAddress() : name,
                records[k].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        }
    }

    public void serviceSearchCompleted(int transID, int respCode)
    {
        searchNext();
    }

    private void connect(String key)
    {
        try {
            conn = (StreamConnection)Connector.open((String)devices.get(key));
            in = conn.openDataInputStream();
            out = conn.openDataOutputStream();
            // A full status request (3/8) must succeed before the connection counts as made.
            PlayerStatus.read(send(3, 8, new byte[0]), true);
            deviceKey = key;
            connectedBefore = true;
            em.post(new Event(this, 4, 12));
        } catch (Exception ex) {
            Util.addLog("connect: " + ex);
            close();
            em.post(new Event(this, 4, 17));
        }
    }

    private byte[] send(int type, int id, byte data[]) throws IOException
    {
        // The status polls 3/7 and 3/8 don't count as activity.
        if (type != 3 || id != 7 && id != 8)
            activity = true;
        out.writeByte(type);
        out.writeByte(id);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        // The answer's type and id are read and ignored: frames go strictly one request, one
        // answer, and send blocks until the PC replies.
        in.readByte();
        in.readByte();
        byte answer[] = new byte[in.readInt()];
        in.readFully(answer);
        return answer;
    }

    public void receiveEvent(EventManager em, Event event)
    {
        // Connection control from other senders: 13 connects to the key in data, 19 reconnects to
        // deviceKey, 21 starts a new search.
        if (event.type == 4 && event.source != this) {
            if (event.id == 13)
                connect((String)event.data);
            else if (event.id == 19)
                connect(deviceKey);
            else if (event.id == 21) {
                try {
                    search(true);
                } catch (IOException ex) {
                    em.post(new Event(this, 4, 11, ex.getMessage()));
                }
            }
        } else if ((event.type == 2 || event.type == 3) && conn != null) {
            try {
                request(event);
            } catch (Exception ex) {
                Util.addLog("request " + event.id + ": " + ex);
                // A failed request drops the connection and reports the exception text as 4/11.
                close();
                em.post(new Event(this, 4, 11, ex.toString()));
            }
        } else {
            // Everything else, including this object's own type 4 posts, goes to the next
            // listener.
            em.passOn(event);
        }
    }

    private void request(Event event) throws Exception
    {
        Object data = event.data;
        int id = event.id;
        // Player commands send an empty frame and post no answer event.
        if (event.type == 2) {
            send(2, id, new byte[0]);
            return;
        }
        FileNode model;
        byte answer[];
        switch (id) {
        case 7 :
        case 8 :
            // 3/8 updates the full status and 3/7 only state and elapsed time; the answer event
            // carries no data and only triggers a repaint.
            PlayerStatus.read(send(3, id, new byte[0]), id == 8);
            data = null;
            break;
        case 2 :
        case 11 :
            // Request 2 sends the folder path in data and names the root after it; 11 sends
            // nothing and gets ".." entries.
            answer = send(3, id, id == 2 ? (byte[])data : new byte[0]);
            model = new FileNode(null, 3,
                id == 2 ? Util.toText((byte[])data, 0, ((byte[])data).length) : "", null);
            tree(model, answer, id == 11);
            model.loadedAt = System.currentTimeMillis();
            // An empty listing for request 2 posts null instead of the model.
            data = id == 2 && model.size() == 0 ? null : model;
            break;
        case 3 :
            // args[0] is the local file URL and args[1] the bytes sent as the request.
            Object args[] = (Object[])data;
            answer = send(3, 3, (byte[])args[1]);
            FileConnection fc = (FileConnection)Connector.open((String)args[0],
                Connector.READ_WRITE);
            // An existing file is emptied first, so no old bytes remain past the new end.
            if (fc.exists())
                fc.truncate(0);
            else
                fc.create();
            OutputStream os = fc.openOutputStream();
            os.write(answer);
            os.close();
            fc.close();
            data = null;
            break;
        case 10 :
            // data is either ready path bytes or entries whose audio paths paths joins.
            send(3, 10, data instanceof byte[] ? (byte[])data : paths((FileNode[])data));
            data = null;
            break;
        case 16 :
            String lines[] = lines(send(3, 16, new byte[0]));
            model = new FileNode(null, 3, "", null);
            for (int k = 1; k < lines.length; k++)
                model.add(new FileNode(model, 0, lines[k], Settings.getInstance().getIcons()[2]),
                    true);
            // A non-numeric first line makes new Integer throw, and receiveEvent then closes the
            // link.
            data = new Object[] { new Integer(lines[0]), model };
            break;
        case 30 :
            byte names[][] = (byte[][])data;
            // names[0] fetches the layout text and names[1] the image, in two separate requests.
            Settings.getInstance().addSkin(send(3, 30, names[0]), send(3, 30, names[1]));
            data = null;
            break;
        case 31 :
            String path = Util.toText((byte[])data, 0, ((byte[])data).length);
            // Relative playlist lines get this folder as parent, so for "/music/a.m3u" the line
            // "x.mp3" gives the path "/music/x.mp3"; lines starting with "/" get no parent.
            FileNode dir = new FileNode(null, 3, path.substring(0, path.lastIndexOf('/')), null);
            lines = lines(send(3, 31, (byte[])data));
            model = new FileNode(null, 3, "", null);
            for (int k = 0; k < lines.length; k++) {
                if (lines[k].length() > 0 && !lines[k].startsWith("#"))
                    model.add(new FileNode(lines[k].startsWith("/") ? null : dir, 0, lines[k],
                        Settings.getInstance().getIcons()[2]), true);
            }
            data = model;
            break;
        default :
            send(3, id, data instanceof byte[] ? (byte[])data : new byte[0]);
            return;
        }
        // The original request travels with the answer, so the receiver can show it again.
        em.post(new Event(this, 5, id, data, event.request));
    }

    /** The paths of the audio files among entries, one a line. */
    private static byte[] paths(FileNode entries[]) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int k = 0; k < entries.length; k++) {
            if (Util.isAudio(entries[k])) {
                // A newline goes only between paths, none after the last.
                if (bytes.size() > 0)
                    bytes.write('\n');
                bytes.write(Util.pathBytes(entries[k]));
            }
        }
        return bytes.toByteArray();
    }

    private static String[] lines(byte text[])
    {
        Vector v = new Vector();
        String s = Util.toText(text, 0, text.length);
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = s.length();
            // Trimming also drops a carriage return before the newline; empty lines stay as empty
            // strings.
            v.addElement(s.substring(start, end).trim());
            start = end + 1;
        }
        String result[] = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Builds the folder model from a listing: one line an entry in pre-order, "depth kind name",
     * kind d a listed folder, u a folder not listed, f a file. Listed folders below the root get
     * a ".." first entry when withUp.
     */
    private static void tree(FileNode root, byte listing[], boolean withUp)
    {
        Image icons[] = Settings.getInstance().getIcons();
        Vector parents = new Vector();
        parents.addElement(root);
        String lines[] = lines(listing);
        for (int k = 0; k < lines.length; k++) {
            int sp1 = lines[k].indexOf(' ');
            if (sp1 < 0)
                continue;
            // Example: "1 f song.mp3" gives depth 1, kind f and the name from index 4, as a child
            // of the latest listed folder at depth 0.
            int depth = Integer.parseInt(lines[k].substring(0, sp1));
            char kind = lines[k].charAt(sp1 + 1);
            FileNode parent = (FileNode)parents.elementAt(depth);
            // Kind d gives type 3, u gives 2, anything else 0; files get icon 2 and folders icon
            // 1.
            FileNode entry = new FileNode(parent, kind == 'd' ? 3 : kind == 'u' ? 2 : 0,
                lines[k].substring(sp1 + 3), icons[kind == 'f' ? 2 : 1]);
            parent.add(entry, true);
            if (kind == 'd') {
                if (withUp)
                    entry.add(new FileNode(entry, 0, "..", icons[3]), true);
                // Cuts the stack back to this depth, so the new folder becomes the parent for
                // depth + 1 and replaces any deeper branch.
                parents.setSize(depth + 1);
                parents.addElement(entry);
            }
        }
    }
}

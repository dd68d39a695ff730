/*
 * Accepts emulated Bluetooth serial connections one after another and, for each, reads frames of a
 * type byte, an id byte, an int length and that many payload bytes until the stream fails. Frames
 * of type 2 change the player through player(), all others go to answer(), and every reply repeats
 * the type and id before a length-prefixed body, which is empty for player commands; type 3 with
 * id 23 ends the process after its reply. No audio is decoded: while state is 1, elapsed() adds
 * the seconds since startedAt to elapsedBase and clamps the sum to total().
 */
package pc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for the PC program that plays the music and answers the phone, which is not to be
 * had. It offers the phone's service over BlueCove's emulator stack (and hosts the emulator's
 * registry on 127.0.0.1), serves the folder given on its command line and keeps a playlist and a
 * player state; the elapsed time runs while it "plays". Each command it gets is printed.
 * Usage: java pc.PcServer FOLDER; with no FOLDER, it only hosts the registry, which a PC started
 * with -Dbluecove.emu.rmiRegistryHost=127.0.0.1 then uses.
 */
public class PcServer
{
    static final String SERVICE_UUID = "6A616D73655043000000000000000001";

    final File root;
    final List<String> playlist = new ArrayList<String>();
    int current;
    int state;
    int elapsedBase;
    long startedAt;
    int volume = 50;
    boolean shuffle;
    boolean repeat;

    /** Starts playing the audio files of the folder, in path order. */
    PcServer(File root) throws IOException
    {
        this.root = root;
        Files.walk(root.toPath()).sorted().forEach(p -> {
            if (p.toString().matches(".*\\.(mp3|ogg|wav|wma|flac|m4a)"))
                playlist.add("/" + root.toPath().relativize(p).toString());
        });
        state = playlist.isEmpty() ? 0 : 1;
        startedAt = System.currentTimeMillis();
    }

    public static void main(String args[]) throws Exception
    {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        if (System.getProperty("bluecove.emu.rmiRegistryHost") == null)
            System.setProperty("bluecove.emu.rmiRegistry", "true");
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            }
        });
        LocalDevice local = LocalDevice.getLocalDevice();
        if (args.length == 0) {
            // Only the registry, so that the PC can be stopped and started again.
            System.out.println("ready: Bluetooth registry");
            Thread.currentThread().join();
        }
        PcServer pc = new PcServer(new File(args[0]));
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier)MicroeditionConnector.open(
            "btspp://localhost:" + SERVICE_UUID + ";name=MusicPC");
        System.out.println("ready " + local.getFriendlyName() + " serving " + pc.root);
        while (true) {
            StreamConnection conn = notifier.acceptAndOpen();
            System.out.println("connected");
            try {
                pc.serve(conn.openDataInputStream(), conn.openDataOutputStream());
            } catch (EOFException ex) {
                System.out.println("disconnected");
            } catch (IOException ex) {
                System.out.println("disconnected: " + ex);
            }
            conn.close();
        }
    }

    void serve(DataInputStream in, DataOutputStream out) throws IOException
    {
        while (true) {
            int type = in.readByte();
            int id = in.readByte();
            byte data[] = new byte[in.readInt()];
            in.readFully(data);
            String text = new String(data, "UTF-8");
            System.out.println("command " + type + "/" + id + (text.length() > 0 ? " " + text : ""));
            byte answer[] = type == 2 ? player(id) : answer(id, data, text);
            out.writeByte(type);
            out.writeByte(id);
            out.writeInt(answer.length);
            out.write(answer);
            out.flush();
            if (type == 3 && id == 23) {
                System.out.println("shut down");
                System.exit(0);
            }
        }
    }

    int elapsed()
    {
        int s = state == 1 ? elapsedBase + (int)((System.currentTimeMillis() - startedAt) / 1000)
            : elapsedBase;
        return Math.max(0, Math.min(s, total()));
    }

    /** A song's length from its size at 128 kbit/s. */
    int total()
    {
        return playlist.isEmpty() ? 0 : (int)(file(playlist.get(current)).length() / 16000);
    }

    File file(String path)
    {
        return new File(root, path);
    }

    void start(int index, int at)
    {
        current = index;
        elapsedBase = at;
        startedAt = System.currentTimeMillis();
    }

    byte[] player(int id)
    {
        int n = playlist.size();
        switch (id) {
        case 1: start(Math.max(0, current - 1), 0); break;
        case 2: start(current, state == 2 ? elapsedBase : 0); state = n > 0 ? 1 : 0; break;
        case 3: if (state == 1) { elapsedBase = elapsed(); state = 2; } break;
        case 4: state = 0; elapsedBase = 0; break;
        case 5:
            if (shuffle && n > 0)
                start(new Random().nextInt(n), 0);
            else if (current + 1 < n || repeat)
                start(n == 0 ? 0 : (current + 1) % n, 0);
            break;
        case 6: volume = Math.max(0, volume - 10); break;
        case 7: volume = Math.min(100, volume + 10); break;
        case 14: shuffle = !shuffle; break;
        case 15: repeat = !repeat; break;
        }
        return new byte[0];
    }

    byte[] answer(int id, byte data[], String text) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (id) {
        case 2: list(file(text), 0, 0, out); break;
        case 11: list(root, 0, 2, out); break;
        case 3:
        case 30:
        case 31: return Files.readAllBytes(file(text).toPath());
        case 5: start(current, elapsed() + 10); break;
        case 20: start(current, Math.max(0, elapsed() - 10)); break;
        case 7:
        case 8:
            out.writeByte(state);
            out.writeInt(elapsed());
            if (id == 8) {
                out.writeInt(total());
                out.writeByte(volume);
                out.writeBoolean(shuffle);
                out.writeBoolean(repeat);
                out.write((playlist.isEmpty() ? "" : file(playlist.get(current)).getName())
                    .getBytes("UTF-8"));
            }
            break;
        case 10:
            playlist.addAll(Arrays.asList(text.split("\n")));
            System.out.println("playlist " + playlist.size());
            break;
        case 16:
            out.write(String.valueOf(current).getBytes());
            for (String path : playlist)
                out.write(("\n" + file(path).getName()).getBytes("UTF-8"));
            break;
        case 19: playlist.clear(); state = 0; current = 0; elapsedBase = 0; break;
        case 25: start(((data[0] & 0xff) << 8) | (data[1] & 0xff), 0); state = 1; break;
        }
        return bytes.toByteArray();
    }

    /** The entries under dir in pre-order, "depth kind name"; folders listed to depth levels. */
    void list(File dir, int depth, int levels, DataOutputStream out) throws IOException
    {
        File entries[] = dir.listFiles();
        if (entries == null)
            return;
        Arrays.sort(entries);
        for (File e : entries) {
            boolean listed = e.isDirectory() && depth < levels;
            out.write((depth + " " + (listed ? 'd' : e.isDirectory() ? 'u' : 'f') + " "
                + e.getName() + "\n").getBytes("UTF-8"));
            if (listed)
                list(e, depth + 1, levels, out);
        }
    }
}

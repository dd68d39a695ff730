/*
 * Writes the PC's music folder, launches a registry process and the PC server as child Java
 * processes sharing one RMI port, then runs the MIDlet headless in this JVM and drives it by
 * calling commandAction and protected canvas methods directly. Every step waits: screens are
 * polled by title or identity, and PC actions are confirmed by counting prefix-matching lines that
 * a reader thread collects from each child.
 */
package com.belnelor.jamse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.PlayerCanvas;

/**
 * Runs the PC stand-in as a child process on a folder of its own and the MIDlet in MicroEmulator
 * in this JVM, talking over BlueCove's emulator.
 */
class Harness
{
    static final File MUSIC = new File("target/music");
    /**
     * RMI registry port, picked by the first startPc and passed to every later process; it is 0
     * until then.
     */
    static int port;
    static Process pc;
    /**
     * Reader threads append to this while tests count it; Vector's methods are synchronized.
     */
    static final Vector<String> pcOutput = new Vector<String>();
    static JBMidlet midlet;

    static void file(String path, byte data[]) throws Exception
    {
        File f = new File(MUSIC, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** The PC's folder; its audio files, in path order, are the PC's playlist at start. */
    static void music() throws Exception
    {
        // The contents are all zeros and only the sizes matter, e.g. the 320000 bytes FileJobsTest
        // expects after Save to Phone.
        file("Deep/A/B/deep.mp3", new byte[1600000]);
        for (int k = 1; k <= 25; k++)
            file("Many/t" + (k < 10 ? "0" : "") + k + ".mp3", new byte[320000]);
        file("Rock/song1.mp3", new byte[1600000]);
        file("Rock/cover.jpg", new byte[10]);
        String m3u = "#EXTM3U\n";
        for (int k = 1; k <= 25; k++)
            m3u += "Many/t" + (k < 10 ? "0" : "") + k + ".mp3\n";
        file("list.m3u", (m3u + "Rock/song1.mp3\n").getBytes());
        file("empty.m3u", "#EXTM3U\n".getBytes());
        file("skins/big.txt", "size=3\ntext=2,2\n".getBytes());
        file("skins/big.png", Files.readAllBytes(new File("src/main/resources/skin.png").toPath()));
    }

    /** Starts the PC and the MIDlet, selects the PC in the device list: the player screen. */
    static JBMidlet connect() throws Exception
    {
        // The folder is written before the PC process gets its path, and the MIDlet starts only
        // after the PC has printed ready.
        music();
        startPc();
        JBMidlet m = startMidlet();
        waitForScreen("Device(s)");
        m.commandAction(JBMidlet.CMD_SELECT, current());
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
        return m;
    }

    static void key(int code) throws Exception
    {
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
        // keyPressed is protected in Canvas, so it is reached by reflection and runs on the test
        // thread.
        Method press = PlayerCanvas.class.getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        press.invoke(current(), code);
    }

    static int gameKey(int action) throws Exception
    {
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
        return ((PlayerCanvas)current()).getKeyCode(action);
    }

    /** Selects the first row of the list titled title that starts with row. */
    static void select(String title, String row) throws Exception
    {
        waitForScreen(title);
        List list = (List)current();
        int k = 0;
        // The first row with the prefix wins, so "t2" would pick t20 before t22; if no row
        // matches, getString throws IndexOutOfBoundsException.
        while (!list.getString(k).startsWith(row))
            k++;
        list.setSelectedIndex(k, true);
        midlet.commandAction(JBMidlet.CMD_SELECT, list);
    }

    /** Opens the Player Menu on the player screen and selects row. */
    static void menu(String row) throws Exception
    {
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
        midlet.commandAction(JBMidlet.CMD_MENU, current());
        select("Player Menu", row);
    }

    static void command(Command c)
    {
        midlet.commandAction(c, current());
    }

    /** Waits for the PC stand-in to print line (again, after the count given). */
    static void pcSaid(final String line, final int before) throws Exception
    {
        // Passes once more lines start with line than before: with before 2, a third such line is
        // needed.
        waitFor("PC: " + line, () -> count(line) > before);
    }

    static int count(String line)
    {
        int n = 0;
        for (int k = 0; k < pcOutput.size(); k++)
            n += pcOutput.elementAt(k).startsWith(line) ? 1 : 0;
        return n;
    }

    /** Sends command through act and waits until the PC has it. */
    static void pcGets(String line, Check act) throws Exception
    {
        // Counting before acting keeps an earlier identical line from ending the wait at once.
        int before = count(line);
        act.ok();
        pcSaid(line, before);
    }

    /** Answers Yes on the confirmation form. */
    static void yes()
    {
        // Item 1 of the confirmation form is a ChoiceGroup, and its first choice is taken as Yes.
        Form confirm = (Form)current();
        ((ChoiceGroup)confirm.get(1)).setSelectedIndex(0, true);
        command(JBMidlet.CMD_OK);
    }

    static String text()
    {
        Displayable d = current();
        // An Alert gives its string; any other screen must be a Form whose item 0 is a StringItem.
        return d instanceof Alert ? ((Alert)d).getString()
            : ((StringItem)((Form)d).get(0)).getText();
    }

    /** Starts the PC stand-in; the Bluetooth registry runs in a process of its own. */
    static void startPc() throws Exception
    {
        // Only the first call reserves a port and starts the registry process; later calls, such
        // as after the PC was shut down, start only a new server.
        if (port == 0) {
            // Binding to port 0 lets the system pick a free port, which is then released so the
            // registry can take it.
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
            // Set in this JVM so that the MIDlet's BlueCove uses the emulated stack and finds the
            // registry on that port.
            System.setProperty("bluecove.stack", "emulator");
            System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
            System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
            start("-Dbluecove.emulator.properties=stubs/bluecove.emulator.properties", "pc.PcServer");
        }
        pc = start("-Dbluecove.emu.rmiRegistryHost=127.0.0.1",
            "-Dbluecove.deviceAddress=0B1000000100", "pc.PcServer", MUSIC.getPath());
    }

    static Process start(String... args) throws Exception
    {
        // Children run on target/classes plus the classpath listed in target/classpath.txt.
        String cp = "target/classes" + File.pathSeparator
            + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
            "java", "-cp", cp, "-Dbluecove.emu.rmiRegistryPort=" + port));
        cmd.addAll(java.util.Arrays.asList(args));
        // stderr is merged into stdout so the reader sees both; the shutdown hook kills the child
        // when the test JVM exits.
        Process pc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final Process started = pc;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> started.destroy()));
        final BufferedReader out = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        String line = out.readLine();
        // start blocks until the child's first line, which must begin with "ready"; anything else,
        // or the end of output, fails the start.
        if (line == null || !line.startsWith("ready"))
            throw new IllegalStateException("PC stand-in: " + line);
        new Thread() {
            public void run() {
                try {
                    for (String l; (l = out.readLine()) != null; )
                        pcOutput.addElement(l);
                } catch (Exception ex) {}
            }
        }.start();
        return pc;
    }

    /** Starts the MIDlet: the first time through MicroEmulator's own start, later again in it. */
    static JBMidlet startMidlet() throws Exception
    {
        // Headless.main runs only once; later calls re-initialise the MIDlet in the same emulator,
        // which the tests use to check that settings survive a restart.
        if (midlet == null)
            Headless.main(new String[] { "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", JBMidlet.class.getName() });
        else
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (JBMidlet)MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** A check on a screen that is not there yet fails. */
    static boolean ok(Check check) throws Exception
    {
        try {
            return check.ok();
        } catch (ClassCastException | IndexOutOfBoundsException ex) {
            return false;
        }
    }

    static void waitFor(String what, Check check) throws Exception
    {
        // Polls every 100 ms for up to 30 s; the failure names what was awaited and the title then
        // on screen.
        long end = System.currentTimeMillis() + 30000;
        while (!ok(check)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited for " + what + "; screen: "
                    + (current() == null ? null : current().getTitle()));
            Thread.sleep(100);
        }
    }

    static void waitForScreen(final Displayable screen) throws Exception
    {
        // Compared by identity, so a different screen with the same title does not count.
        waitFor("screen " + screen.getTitle(), () -> current() == screen);
    }

    static void waitForScreen(final String title) throws Exception
    {
        waitFor(title, () -> current() != null && title.equals(current().getTitle()));
    }
}

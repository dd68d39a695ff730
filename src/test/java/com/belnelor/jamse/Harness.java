package com.belnelor.jamse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the PC stand-in as a child process on a folder of its own and the MIDlet in MicroEmulator
 * in this JVM, talking over BlueCove's emulator.
 */
class Harness
{
    static final File MUSIC = new File("target/music");
    static int port;
    static Process pc;
    static final Vector<String> pcOutput = new Vector<String>();
    static JBMidlet midlet;

    static void file(String path, int size) throws Exception
    {
        File f = new File(MUSIC, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }

    static void startPc() throws Exception
    {
        if (port == 0) {
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
            System.setProperty("bluecove.stack", "emulator");
            System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
            System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        }
        String cp = "target/classes" + File.pathSeparator
            + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
        pc = new ProcessBuilder("java", "-cp", cp, "-Dbluecove.emu.rmiRegistryPort=" + port,
            "-Dbluecove.emulator.properties=stubs/bluecove.emulator.properties",
            "pc.PcServer", MUSIC.getPath()).redirectErrorStream(true).start();
        final Process started = pc;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> started.destroy()));
        final BufferedReader out = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        String line = out.readLine();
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
    }

    /** Starts the MIDlet: the first time through MicroEmulator's own start, later again in it. */
    static JBMidlet startMidlet() throws Exception
    {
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

    static void waitFor(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited for " + what + "; screen: "
                    + (current() == null ? null : current().getTitle()));
            Thread.sleep(100);
        }
    }

    static void waitForScreen(final String title) throws Exception
    {
        waitFor(title, () -> current() != null && title.equals(current().getTitle()));
    }
}

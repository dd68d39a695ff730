/*
 * Runs the MIDlet against a started PC across two starts: the first lists one device after a
 * search and, once that device is selected, reaches the player screen; the second start shows the
 * same device name in its list; after pc is destroyed, selecting the entry gives an Info alert
 * instead.
 */
package com.belnelor.jamse;

import static com.belnelor.jamse.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.PlayerStatus;
import unnamed.PlayerCanvas;
import unnamed.Splash;

/** Start, device list, connect; the stored device at the next start. */
public class StartConnectTest
{
    @Test
    public void searchConnectAndStoredDevice() throws Exception
    {
        music();
        startPc();
        JBMidlet m = startMidlet();
        waitForScreen("Searching");
        waitForScreen("Device(s)");
        List devices = (List)current();
        assertEquals(1, devices.size());
        // Kept to check that the next start lists the same device.
        String pcName = devices.getString(0);
        m.commandAction(JBMidlet.CMD_SELECT, devices);
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
        assertEquals("deep.mp3", PlayerStatus.title);
        // Matches the server's "command type/id" log line for type 3, id 8.
        assertTrue(pcOutput.contains("command 3/8"));

        m.destroyApp(true);
        m = startMidlet();
        waitFor("splash gone", () -> current() != null && !(current() instanceof Splash));
        assertEquals("Device(s)", current().getTitle());
        assertEquals(pcName, ((List)current()).getString(0));

        // The service no longer answers: the list stays, with the message over it.
        pc.destroy();
        pc.waitFor();
        m.commandAction(JBMidlet.CMD_SELECT, current());
        waitForScreen("Info");
        assertEquals("No protocol.\nPlease check server.", ((Alert)current()).getString());
    }
}

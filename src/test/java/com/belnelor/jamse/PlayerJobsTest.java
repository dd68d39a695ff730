/*
 * Drives the player screen, its menu and keys, the playlist, setup, shortcuts, help, a PC shutdown
 * and idle handling against one PC, checking PlayerStatus, Settings and the lines the PC prints.
 * Later tests build on earlier ones: the setup from c_ and the shortcut from e_ are relied on by
 * f_ and h_, so the name order is fixed.
 */
package com.belnelor.jamse;

import static com.belnelor.jamse.Harness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.PlayerStatus;
import unnamed.PlayerCanvas;
import unnamed.Settings;
import unnamed.Util;

/**
 * The player screen, player commands, playlist, shortcuts, setup, help, reconnecting and the debug
 * log against one PC, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerJobsTest
{
    /**
     * Reassigned after the restart in h_, since the idle checks write idleCount into this
     * instance.
     */
    static JBMidlet m;

    @BeforeClass
    public static void connectToPc() throws Exception
    {
        m = connect();
    }

    static Check press(final int code)
    {
        return () -> { key(code); return true; };
    }

    static Check menuRow(final String row)
    {
        return () -> { menu(row); return true; };
    }

    @Test
    public void a_playerScreenAndKeys() throws Exception
    {
        // deep.mp3 leads the PC's starting playlist because Deep sorts first among the folders
        // music() made.
        assertEquals("deep.mp3", PlayerStatus.title);
        assertEquals(100, PlayerStatus.total);
        pcGets("command 2/3", press(gameKey(Canvas.FIRE)));
        // The FIRE press must also change PlayerStatus.state, not just reach the PC.
        waitFor("paused on the player screen", () -> PlayerStatus.state == 2);
        pcGets("command 2/2", press(gameKey(Canvas.FIRE)));
        pcGets("command 2/5", press(gameKey(Canvas.RIGHT)));
        pcGets("command 2/1", press(gameKey(Canvas.LEFT)));
        pcGets("command 2/7", press(gameKey(Canvas.UP)));
        waitFor("volume up on the player screen", () -> PlayerStatus.volume == 60);
        pcGets("command 2/6", press(gameKey(Canvas.DOWN)));
    }

    @Test
    public void b_playlistPagesAndSelect() throws Exception
    {
        menu("Playlist");
        waitForScreen("Playlist");
        List list = (List)current();
        // The playlist has 27 entries; the first page shows 20 of them plus the ">> " row at index
        // 20.
        assertEquals(21, list.size());
        assertEquals(">> ", list.getString(20));
        select("Playlist", ">> ");
        assertEquals("<< ", list.getString(0));
        pcGets("command 3/25", () -> { select("Playlist", "t22.mp3"); return true; });
        waitFor("t22 playing", () -> "t22.mp3".equals(PlayerStatus.title));
        command(JBMidlet.CMD_BACK);
        menu("Playlist");
        // Page two starts with "<< ", t20 and t21, so the playing t22 is at index 3; the check
        // reads the List from the first opening, so the same screen object must be shown again.
        waitFor("playing entry selected", () -> list.getSelectedIndex() == 3
            && "t22.mp3".equals(list.getString(3)));
        command(JBMidlet.CMD_BACK);
    }

    @Test
    public void c_setupSavedAndUsed() throws Exception
    {
        menu("Setup");
        waitForScreen("Setup");
        Form setup = (Form)current();
        ((TextField)setup.get(0)).setString("");
        command(JBMidlet.CMD_SELECT);
        // The empty cache time is rejected, and the stored 10 stays in place.
        waitForScreen("Error");
        command(JBMidlet.CMD_OK);
        waitForScreen(setup);
        assertEquals(10, Settings.getInstance().getCacheTime());
        ((TextField)setup.get(0)).setString("0");
        // Index 0 is skipped because item 0 is the TextField; items 1 to 6 are ChoiceGroups set to
        // these choices.
        int answers[] = { 0, 1, 1, 1, 0, 0, 1 };
        for (int k = 1; k < answers.length; k++)
            ((ChoiceGroup)setup.get(k)).setSelectedIndex(answers[k], true);
        command(JBMidlet.CMD_SELECT);
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
        assertEquals(0, Settings.getInstance().getCacheTime());
        // With defaultEncoding now off, Util converts text with the secondary encoding from here
        // on.
        assertFalse(Settings.getInstance().isSongticker() || Settings.getInstance().predictiveText || Settings.getInstance().defaultEncoding);
        assertTrue(Settings.getInstance().keepBacklight && Settings.getInstance().playlistIndex);

        // The canvas is painted into a 50×50 image, and its bottom-right pixel must be black once
        // the alpha byte is masked off.
        Image shot = Image.createImage(50, 50);
        Method paint = PlayerCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(current(), shot.getGraphics());
        int pixel[] = new int[1];
        shot.getRGB(pixel, 0, 1, 49, 49, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);

        menu("Playlist");
        // With numbering on, t22 shows as entry 23 in the row found at index 3 in b_.
        waitFor("numbered rows", () -> "23. t22.mp3".equals(((List)current()).getString(3)));
        command(JBMidlet.CMD_BACK);
    }

    @Test
    public void d_playerCommandsFromMenuAndKeys() throws Exception
    {
        pcGets("command 2/14", menuRow("Shuffle toggle"));
        pcGets("command 2/15", menuRow("Repeat toggle"));
        pcGets("command 3/20", press(Canvas.KEY_NUM4));
        pcGets("command 3/5", press(Canvas.KEY_NUM6));
        // Clear Playlist from the menu asks nothing and the player screen stays, unlike the
        // shortcut in e_.
        pcGets("command 3/19", menuRow("Clear Playlist"));
        assertTrue(current() instanceof PlayerCanvas);
        waitFor("shuffle and repeat on the player screen", () -> PlayerStatus.shuffle && PlayerStatus.repeat && PlayerStatus.title.length() == 0);
    }

    @Test
    public void e_shortcutsStoredAndRun() throws Exception
    {
        menu("Shortcuts");
        select("Shortcuts", "0 :");
        select("Select Shortcut", "Clear Playlist");
        waitFor("stored", () -> "0 : Clear Playlist".equals(((List)current()).getString(0)));
        select("Shortcuts", "# :");
        select("Select Shortcut", "Debug");
        command(JBMidlet.CMD_BACK);
        key(Canvas.KEY_NUM0);
        // Run through the 0 key, Clear Playlist asks for confirmation first.
        waitForScreen("Confirm");
        pcGets("command 3/19", () -> { yes(); return true; });
        key(Canvas.KEY_POUND);
        waitForScreen("Help");
        // The Debug shortcut shows the log, which begins with the line startLog writes.
        assertTrue(text().startsWith("log started"));
        command(JBMidlet.CMD_OK);
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
    }

    @Test
    public void f_helpScreens() throws Exception
    {
        command(JBMidlet.CMD_HELP);
        waitForScreen("Help");
        assertTrue(text().startsWith("FIRE: play/pause"));
        assertTrue(text().contains("0: Clear Playlist"));
        command(JBMidlet.CMD_OK);
        menu("Playlist");
        waitForScreen("Playlist");
        List list = (List)current();
        command(JBMidlet.CMD_HELP);
        waitForScreen("Help");
        // On a list screen Help gives the menu help instead, and OK returns to that same list.
        assertEquals(Util.helpMenus(), text());
        command(JBMidlet.CMD_OK);
        waitForScreen(list);
        command(JBMidlet.CMD_BACK);
    }

    @Test
    public void g_shutDownDisconnectAndReconnect() throws Exception
    {
        menu("Shut down PC");
        waitForScreen("Confirm");
        // Confirming makes the PC print "shut down" and the MIDlet show the Disconnected screen.
        pcGets("shut down", () -> { yes(); return true; });
        waitForScreen("Disconnected");
        command(JBMidlet.CMD_HELP);
        waitForScreen("Help");
        assertEquals(Util.helpReconnect(), text());
        command(JBMidlet.CMD_OK);
        waitForScreen("Disconnected");
        // port is already set, so only a new server process starts, reusing the registry.
        startPc();
        command(JBMidlet.CMD_CON);
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
    }

    @Test
    public void h_idleTimeoutBackAndRestart() throws Exception
    {
        pcGets("command 2/3", press(gameKey(Canvas.FIRE)));
        final Field idle = JBMidlet.class.getDeclaredField("idleCount");
        idle.setAccessible(true);
        // Twice over, with idleCount forced high on every poll, the MIDlet must send another
        // "command 3/8" instead of disconnecting while keepBacklight from c_ is on.
        for (int k = 0; k < 2; k++) {
            final int infos = count("command 3/8");
            waitFor("info requests while idle with the backlight kept on", () -> {
                idle.setInt(m, 100000);
                return count("command 3/8") > infos;
            });
        }
        // Choice 4, set to 0 in c_, now gets 1, after which forced idleness ends the connection
        // with Timeout.
        menu("Setup");
        waitForScreen("Setup");
        ((ChoiceGroup)((Form)current()).get(4)).setSelectedIndex(1, true);
        command(JBMidlet.CMD_SELECT);
        waitFor("idle timeout", () -> {
            idle.setInt(m, 100000);
            return "Disconnected".equals(current().getTitle());
        });
        assertEquals("Timeout", text());
        command(JBMidlet.CMD_CON);
        waitFor("player screen", () -> current() instanceof PlayerCanvas);

        // Back on the player screen disconnects, and the PC prints "disconnected" before the
        // MIDlet is restarted in place.
        pcGets("disconnected", () -> { command(JBMidlet.CMD_BACK); return true; });
        m = startMidlet();
        // The key 0 shortcut from e_ and the numbering choice from c_ survive the restart.
        assertEquals(16, Settings.getInstance().getShortcuts()[0]);
        assertTrue(Settings.getInstance().playlistIndex);
        waitForScreen("Device(s)");
        command(JBMidlet.CMD_HELP);
        waitForScreen("Help");
        assertEquals(Util.helpMenus(), text());
    }
}

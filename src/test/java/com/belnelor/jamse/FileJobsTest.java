/*
 * Drives the MIDlet through browsing, playlist files, search and skins against one PC process,
 * checking both the screens shown and the lines the PC prints. The tests share one connection and
 * the screen each one leaves behind, so they run in name order and each ends back on the player
 * screen with Back.
 */
package com.belnelor.jamse;

import static com.belnelor.jamse.Harness.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.PlayerCanvas;
import unnamed.Settings;

/** Browse Dir, playlist files, skins with the screen size and search against one PC, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileJobsTest
{
    @BeforeClass
    public static void connectToPc() throws Exception
    {
        connect();
    }

    /**
     * Inside a waitFor check the cast fails while another screen shows, and the check counts that
     * as not yet.
     */
    static List list(String title) throws Exception
    {
        waitForScreen(title);
        return (List)current();
    }

    static void fileMenu(String file, String action) throws Exception
    {
        select("Browse Computer", file);
        select("File Menu", action);
    }

    @Test
    public void a_browseFoldersPagesAndFileMenu() throws Exception
    {
        // Opening the root makes the PC print "command 3/11"; the assert at the end shows that no
        // later browsing in this test prints it again.
        pcGets("command 3/11", () -> { menu("Browse Dir"); return true; });
        select("Browse Computer", "Many");
        // Many holds 25 files, so the first page shows only 21 rows, led by "..".
        waitFor("page 1", () -> list("Browse Computer").size() == 21);
        assertEquals("..", list("Browse Computer").getString(0));
        select("Browse Computer", ">> ");
        waitFor("page 2", () -> "<< ".equals(list("Browse Computer").getString(0)));
        pcGets("command 3/10 /Many/t21.mp3", () -> { fileMenu("t21", "File to Playlist"); return true; });
        // The PC's playlist starts with its 27 audio files (deep.mp3, t01 to t25, song1.mp3), so
        // adding t21 makes 28; with before 0, any earlier line starting with this text also
        // passes.
        pcSaid("playlist 28", 0);
        // All to Playlist adds every file of Many: 28 + 25 = 53.
        pcGets("playlist 53", () -> { fileMenu("t21", "All to Playlist"); return true; });
        fileMenu("t21", "Save to Phone");
        File saved = new File("target/home/.microemulator/filesystem/c/t21.mp3");
        // The copy counts as done only when the phone file reaches the 320000 bytes that music()
        // wrote.
        waitFor("saved to the phone", () -> saved.length() == 320000);
        waitFor("player screen", () -> current() instanceof PlayerCanvas);

        menu("Browse Dir");
        select("Browse Computer", "Deep");
        select("Browse Computer", "A");
        pcGets("command 3/2 /Deep/A/B", () -> { select("Browse Computer", "B"); return true; });
        waitFor("B listed", () -> "deep.mp3".equals(list("Browse Computer").getString(1)));
        select("Browse Computer", "..");
        waitFor("A", () -> "B".equals(list("Browse Computer").getString(1)));
        select("Browse Computer", "..");
        select("Browse Computer", "..");
        waitFor("root", () -> "Deep".equals(list("Browse Computer").getString(0)));
        // Still exactly one, though Browse Dir was opened again and the root revisited.
        assertEquals(1, count("command 3/11"));
        command(JBMidlet.CMD_BACK);
    }

    static void preview(String row) throws Exception
    {
        menu("Browse Dir");
        pcGets("command 3/31 /list.m3u", () -> { select("Browse Computer", "list.m3u"); return true; });
        // list.m3u has 26 entries; rows from Many/t2 on sit on the second page, so that page is
        // turned first.
        if (row.startsWith("Many/t2"))
            select("Playlist Preview", ">> ");
        select("Playlist Preview", row);
    }

    @Test
    public void b_playlistFilePreviewUploadAndEdit() throws Exception
    {
        menu("Browse Dir");
        pcGets("command 3/31 /empty.m3u", () -> { select("Browse Computer", "empty.m3u"); return true; });
        // A playlist file holding only its header previews as a single "Empty" row.
        waitFor("empty preview", () -> "Empty".equals(list("Playlist Preview").getString(0)));
        command(JBMidlet.CMD_BACK);
        waitForScreen("Browse Computer");
        // Two Backs lead from the preview through the browser to the player screen, where
        // preview() must start.
        command(JBMidlet.CMD_BACK);
        preview("Many/t01.mp3");
        // Upload All leaves the PC with list.m3u's 26 entries rather than adding them to the 53
        // before.
        pcGets("playlist 26", () -> { select("Plst Menu", "Upload All"); return true; });
        waitFor("player screen", () -> current() instanceof PlayerCanvas);
        preview("Many/t22.mp3");
        pcGets("command 3/10 /Many/t22.mp3", () -> { select("Plst Menu", "Upload Selected"); return true; });
        // With before 0, any line starting "playlist 1" passes, including one printed earlier.
        pcSaid("playlist 1", 0);
        preview("Many/t01.mp3");
        select("Plst Menu", "Edit");
        waitForScreen("Playlist edit");
        command(JBMidlet.CMD_BACK);
        waitFor("Back deletes nothing", () -> "Many/t01.mp3".equals(list("Playlist Preview").getString(0)));
        select("Playlist Preview", "Many/t01.mp3");
        select("Plst Menu", "Edit");
        select("Playlist edit", "Delete Selected");
        // Delete Selected removes the chosen row, so t02 moves to the top.
        waitFor("t01 gone", () -> "Many/t02.mp3".equals(list("Playlist Preview").getString(0)));
        select("Playlist Preview", "Many/t02.mp3");
        select("Plst Menu", "Edit");
        select("Playlist edit", "Delete Other");
        waitFor("only t02", () -> list("Playlist Preview").size() == 1);
        command(JBMidlet.CMD_BACK);
        command(JBMidlet.CMD_BACK);
    }

    @Test
    public void c_searchPatterns() throws Exception
    {
        menu("Search");
        waitForScreen("Search");
        Form search = (Form)current();
        command(JBMidlet.CMD_SELECT);
        waitForScreen("Info");
        assertEquals("Please enter a valid search pattern", text());
        command(JBMidlet.CMD_OK);
        waitForScreen(search);
        ((TextField)search.get(0)).setString("zzz*");
        command(JBMidlet.CMD_SELECT);
        waitForScreen("Info");
        assertEquals("No matching files found", text());
        command(JBMidlet.CMD_OK);
        waitForScreen(search);
        ((TextField)search.get(0)).setString("T2*");
        command(JBMidlet.CMD_SELECT);
        // "T2*" is lower-cased and must match whole names, so only t20.mp3 to t25.mp3 qualify: six
        // rows.
        waitFor("6 hits", () -> list("Search Result").size() == 6);
        select("Search Result", "t24.mp3");
        // Selecting a result opens the File Menu; Back returns to the result list, which the next
        // step needs.
        command(JBMidlet.CMD_BACK);
        pcGets("command 3/10 /Many/t24.mp3", () -> {
            select("Search Result", "t24.mp3");
            select("File Menu", "File to Playlist");
            return true;
        });
        command(JBMidlet.CMD_BACK);
    }

    @Test
    public void d_skinInstallSwitchScreenSizeAndRestart() throws Exception
    {
        menu("Browse Dir");
        select("Browse Computer", "skins");
        pcGets("command 3/30 /skins/big.png", () -> { fileMenu("big.png", "Install Skin"); return true; });
        // Installing needs big.txt beside big.png, which music() wrote, and it leaves fullScreen
        // set.
        waitFor("full screen skin", () -> current() instanceof PlayerCanvas && Settings.getInstance().fullScreen);
        menu("Switch Skin");
        waitFor("built-in skin", () -> current() instanceof PlayerCanvas);
        assertTrue(Settings.getInstance().fullScreen);
        menu("Switch Skin");
        // Switching back to the installed skin turns fullScreen off.
        waitFor("skin again, screen flipped", () -> !Settings.getInstance().fullScreen);
        boolean large = Settings.getInstance().isLargeFont(false);
        menu("Screen size");
        waitFor("large font toggled", () -> Settings.getInstance().isLargeFont(false) != large);

        command(JBMidlet.CMD_BACK);
        // Restarting the MIDlet in place shows that the toggled font size was stored and not just
        // held in memory.
        startMidlet();
        assertTrue(Settings.getInstance().isLargeFont(false) != large);
        waitForScreen("Device(s)");
        command(JBMidlet.CMD_SELECT);
        menu("Switch Skin");
        waitFor("built-in skin", () -> current() instanceof PlayerCanvas);
        // After the restart, switching skin again gives the built-in skin, this time with
        // fullScreen off.
        assertFalse(Settings.getInstance().fullScreen);
    }
}

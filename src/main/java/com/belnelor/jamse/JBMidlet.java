/*
 * Runs a phone-side remote control for a player that lives on a remote PC. It starts by loading
 * settings, showing a splash and checking the platform, and then either searches for devices or
 * lists the device saved earlier. User commands from every LCDUI screen come to commandAction,
 * which acts locally or posts typed Events to the EventManager. Events coming back arrive in
 * receiveEvent and are routed by type to handlers that swap screens and update the shared state:
 * currentDir, rootDir, playlist, previewIndex, downloadMode and searchMode. A low-priority thread
 * ticks every 250 ms to fire delayed events, enforce the idle timeout, request status and animate
 * the player canvas.
 */
package com.belnelor.jamse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.EventListener;
import unnamed.PlayerStatus;
import unnamed.Menu;
import unnamed.PlayerCanvas;
import unnamed.Confirmation;
import unnamed.FileNode;
import unnamed.PcConnection;
import unnamed.ShowRequest;
import unnamed.Settings;
import unnamed.Util;
import unnamed.Splash;

/**
 * The single listener for commands, events and item changes, and the body of the background
 * thread. All menus share one Menu object, so the branch taken for a command depends on the title
 * that menu is currently showing.
 */
public class JBMidlet extends MIDlet
    implements CommandListener, EventListener, Runnable, ItemStateListener
{
    /**
     * Action codes go first to playerCanvas.playerCommand and then to handleAction. Codes 1 to 19
     * equal the index of their label in MENU_SHORTCUTS, so a stored shortcut index doubles as an
     * action code for those values.
     */
    public static final int ACT_BTN_BACK = 1;
    public static final int ACT_BTN_PLAY = 2;
    public static final int ACT_BTN_PAUSE = 3;
    public static final int ACT_BTN_STOP = 4;
    public static final int ACT_BTN_NEXT = 5;
    public static final int ACT_MENU_VOL_DWN = 6;
    public static final int ACT_MENU_VOL_UP = 7;
    public static final int ACT_MENU_REWIND = 8;
    public static final int ACT_MENU_FFD = 9;
    public static final int ACT_MENU_PLST = 10;
    public static final int ACT_MENU_DIRLIST = 11;
    public static final int ACT_MENU_SEARCH = 12;
    public static final int ACT_MENU_SHORTCUTS = 13;
    public static final int ACT_MENU_SHFL = 14;
    public static final int ACT_MENU_RPT = 15;
    public static final int ACT_MENU_CLRPLST = 16;
    public static final int ACT_MENU_TGL_SKIN = 17;
    public static final int ACT_MENU_SIZE = 18;
    public static final int ACT_MENU_SETUP = 19;
    public static final int ACT_MENU_HELP = 21;
    public static final int ACT_MENU_SHUTDWN = 22;
    public static final int ACT_MENU_DEBUG = 23;
    /**
     * Labels for the shortcut picker, 23 entries with index 0 as the blank choice. The "Select
     * Shortcut" menu shows this array, and the chosen row index is what gets stored per key.
     */
    public static final String MENU_SHORTCUTS[]
        = { " - - ", "Previous", "Play", "Pause",
            "Stop", "Next", "Volume -", "Volume +",
            "Rewind", "Forward", "Playlist",
            "Browse Dir", "Search", "Shortcuts",
            "Shuffle toggle", "Repeat toggle", "Clear Playlist",
            "Switch Skin", "Screen size", "Setup",
            "Help", "Shut down PC", "Debug"
        };
    /**
     * Twelve key labels. Position i of the stored shortcuts array belongs to KEY_CHARS[i].
     */
    public static final String KEY_CHARS[]
        = { "0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "#", "*"
        };
    /**
     * Rows of the "Plst Menu". They are matched by text against menu.getSelectedString(), and any
     * row other than the first two, here "Edit", opens "Playlist edit".
     */
    public static final String PLST_MENU0[]
        = { "Upload All", "Upload Selected", "Edit"
    };
    /**
     * Rows of the "Playlist edit" menu, also matched by text.
     */
    public static final String PLST_MENU1[]
        = { "Delete Selected", "Delete Other"
    };

    /**
     * Used as the startup screen. checkScreenSize measures the screen through it, and showMessage
     * tests against it.
     */
    private Splash splash;
    private PlayerCanvas playerCanvas;
    private EventManager eventManager;
    private Form progressForm;
    private Form searchForm;
    private Form setupForm;
    private List deviceList;
    private Menu menu;
    private PcConnection connection;
    private boolean destroyed;
    /**
     * The screen to show once an alert or the help form closes. setDisplayable records it while an
     * alert is up, and showMessage takes it from its argument.
     */
    private Displayable returnDisplayable;
    /**
     * The screen that was current when the last message alert opened. It is the fallback when
     * returnDisplayable is null.
     */
    private Displayable previousDisplayable;
    private Form helpForm;
    private Alert errorAlert;
    /**
     * True from showMessage until a command arrives from errorAlert. While it is true,
     * setDisplayable only records the target instead of switching.
     */
    private boolean alertShowing;
    /**
     * When true, the next slow tick of run posts infoEvent whatever plCount and the queue hold,
     * and then resets the flag.
     */
    private boolean forceInfo;

    /**
     * One shared event object, reposted after connecting, on the periodic schedule in run, and one
     * second after a playlist track is chosen.
     */
    public Event infoEvent = new Event(this, 3, 8);
    /**
     * Shared event posted after connecting and on the poll slot of the run loop.
     */
    private Event pollEvent = new Event(this, 3, 7);

    /**
     * Maps a due time in milliseconds, as a Long, to the event to post then. It holds at most 10
     * entries, and two events due in the same millisecond share one key, so the later one replaces
     * the earlier.
     */
    private Hashtable delayedEvents = new Hashtable(4);
    /**
     * Chooses between search results and plain browsing, both in showLoadedDirectory and when
     * going Back from the "File Menu".
     */
    private boolean searchMode;
    /**
     * Selects how a data event with id 31 is handled: 0 uploads the received children, 1 opens
     * them as "Playlist Preview", and any other value returns to the player. It is set to 1 when a
     * playlist file is picked and to -1 before uploads.
     */
    private int downloadMode;
    /**
     * Created the first time "Debug" is chosen on the message alert, then refreshed with the
     * current log on later uses.
     */
    private TextBox debugBox;

    /**
     * Dispatch compares the command objects, not their types, so the three OK-type commands stay
     * distinct.
     */
    public static final Command CMD_SEARCH = new Command("Search", Command.SCREEN, 1);
    public static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1);
    public static final Command CMD_SELECT = new Command("Select", Command.OK, 1);
    public static final Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);
    public static final Command CMD_BACK = new Command("Back", Command.BACK, 1);
    /**
     * CMD_MENU is also OK-typed, and only the playerCanvas branch of commandAction reacts to it.
     */
    public static final Command CMD_MENU = new Command("Menu", Command.OK, 1);
    public static final Command CMD_CON = new Command("Connect", Command.ITEM, 1);
    public static final Command CMD_HELP = new Command("Help", Command.HELP, 1);
    public static final Command CMD_OK = new Command("OK", Command.OK, 1);
    public static final Integer KEY_FIRE = new Integer(Canvas.FIRE);


    /**
     * The "Player Menu" branch of handleMenuCommand maps these rows by position 0 to 11 through
     * its own switch, so reordering rows means changing that switch too.
     */
    private static String playerMenuItems[] = {
            "Playlist",
            "Browse Dir",
            "Search",
            "Shortcuts",
            "Shuffle toggle",
            "Repeat toggle",
            "Clear Playlist",
            "Switch Skin",
            "Screen size",
            "Setup",
            "Help",
            "Shut down PC" };
    /**
     * Passed to menu.show together with the items. The dispatch in handleMenuCommand does not read
     * it.
     */
    private static int playerMenuActions[] =
        { 7, 3, 16, 23, 9, 8, 0, 12, 14, 17, 18, 10 };

    /**
     * Matched by text in the "File Menu" branch. skinMenuItems is shown under the same title, so
     * that branch also handles "Install Skin".
     */
    private static String fileMenuItems[] =
    { "File to Playlist", "All to Playlist", "Save to Phone" };
    private static int fileMenuActions[] =
    { 1, 1, 4 };

    private static String skinMenuItems[] = { "Install Skin" };
    private static int skinMenuActions[] = { 13 };

    /**
     * Counts slow ticks, about seconds, since the last user input or playback activity.
     * commandAction, itemStateChanged, a successful connect and run itself reset it.
     */
    private int idleCount;
    /**
     * The whole remote tree from data event 11. Its loadedAt time drives cache expiry in
     * loadDirectory.
     */
    private FileNode rootDir;
    /**
     * The node shown by the "Browse Computer" or "Search Result" menu. Its getPageRows() are
     * indexed with the menu's selected index, so the two must stay in step.
     */
    private FileNode currentDir;
    /**
     * The playlist model from data events 16 or 31, or one edited locally under "Playlist edit".
     */
    private FileNode playlist;
    /**
     * Built once on the first disconnect and reused, with only its text changed afterwards.
     */
    private Alert reconnectAlert;
    /**
     * Set from the highlighted row in "Playlist Preview" and used to index playlist.children in
     * "Plst Menu" and "Playlist edit".
     */
    private int previewIndex;

    /**
     * A null playerCanvas marks the first start. Later calls, such as a resume after pauseApp,
     * skip initialisation. handleEvent treats event ids 1 and 2 as no-ops.
     */
    public void startApp()
    {
        if (playerCanvas == null) {
            initApplication();
            eventManager.post(new Event(this, 1,
                ACT_BTN_BACK));
        } else {
            eventManager.post(new Event(this, 1,
                ACT_BTN_PLAY));
        }
    }


    /**
     * connection is null if the MIDlet is paused before initApplication has created it. After
     * close, the run loop sleeps until isConnected() is true again.
     */
    public void pauseApp()
    {
        if(connection != null)connection.close();
        notifyPaused();
    }


    /**
     * Setting destroyed first lets the run loop end on its next pass. connection is used without a
     * null check, so this expects initApplication to have run.
     */
    public void destroyApp(boolean unconditional)
    {
        destroyed = true;
        connection.close();
        notifyDestroyed();
    }


    /**
     * Settings are loaded first because the splash image, the minimum screen size and the saved
     * device all come from them. A failed load shows a fatal alert, which closes the app only when
     * OK is pressed, so initialisation keeps going meanwhile.
     */
    public void initApplication()
    {
        long started = System.currentTimeMillis();
        try {
            Settings.getInstance().load();
        } catch (IOException e) {
            showError(e, null, true);
        }
        try {
            // The splash file name is value 0 of the "splash-file" setting.
            Image im = Image.createImage(
                Settings.getInstance().getValue("splash-file", 0));
            splash = new Splash();
            splash.setFullScreenMode(true);
            splash.image = im;

            splash.setLine("(c) 2006-2007",0);
            splash.setLine("Jo Sample", 1);
            splash.setLine(" V1.2", 2);
            setDisplayable(splash);
        }
        catch (IOException e) {
            showError("Unable to initialise application", null, true);
        }
        try {
            // Any missing class from checkClasses raises an exception here, which becomes a fatal
            // message.
            checkClasses();
        }
        catch (Exception e) {
            showError("A required feature is "
                + "not supported",
                null, true);
        }
        if(!checkScreenSize())
            showError("Wrong screen size.\n"
                + "Please install correct version.",
                null, true);
        // The log starts before the menu, canvas, event manager and connection are built. The
        // connection is created with the event manager so that it can post its own events.
        Util.startLog();
        menu = new Menu(this);
        playerCanvas = new PlayerCanvas(this);
        playerCanvas.setCommandListener(this);
        eventManager = new EventManager(this);
        connection = new PcConnection(eventManager);
        // Listeners are registered in this order. receiveEvent passes anything it does not consume
        // to em.passOn.
        eventManager.addListener(this)
            .addListener(playerCanvas).addListener(connection);

        // keep the splash screen up for at least four seconds
        while (System.currentTimeMillis() - started < 4000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
        // With no saved URL, a device search starts behind the progress form. Otherwise the saved
        // key and URL are put into the devices table, so the list shows that device ready to pick.
        if(null==Settings.getInstance().deviceUrl) {
            showProgress("Searching");
            try {
                connection.search(false);
            } catch (IOException e) {
                showError(e, null, false);
            }
        }
        else {
            connection.getDevices()
                .put(Settings.getInstance().deviceKey,
                    Settings.getInstance().deviceUrl);
            updateDeviceList();
            setDisplayable(deviceList);
        }
        // The thread starts last because run uses connection, playerCanvas and eventManager, which
        // all exist only from here on.
        Thread t = new Thread(this,
            "Midlet");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Class.forName throws ClassNotFoundException when a class is absent, so each line checks one
     * required API: Bluetooth, file connection, weak references and a vendor UI class.
     */
    private static void checkClasses() throws Exception
    {
        Class.forName("javax.bluetooth.RemoteDevice");
        Class.forName("javax.microedition.io.file."
            + "FileSystemRegistry");
        Class.forName("java.lang.ref.Reference");
        Class.forName("com.nokia.mid.ui.DeviceControl");
    }

    /**
     * The splash is full screen, so its size is the usable screen. The setting is read as width at
     * index 0 and height at index 1. For example, a minimum of 176 by 208 on a 176 by 220 screen
     * passes, and on a 128 by 160 screen it fails.
     */
    private boolean checkScreenSize() {
        int size[] =
            Settings.getInstance().getInts("min-screen-size");
        if(splash.getHeight()
            < size[1]
            || splash.getWidth()
            < size[0]) return false;
        return true;
    }

    public EventManager getEventManager()
    {
        return eventManager;
    }


    /**
     * The help form is always shown at once and remembers the current screen, even an open alert,
     * so OK can return to it. Any other screen requested while an alert is up is only recorded and
     * shown when the alert's OK is pressed. Otherwise it is shown at once and any pending return
     * is dropped.
     */
    public void setDisplayable(Displayable d)
    {
        if (d == helpForm) {
            returnDisplayable =
                Display.getDisplay(this).getCurrent();
            Display.getDisplay(this)
                .setCurrent(d);
        } else {
            if (alertShowing) {
                returnDisplayable = d;
            } else {
                Display.getDisplay(this)
                    .setCurrent(d);
                returnDisplayable = null;
            }
        }
        if (d instanceof Canvas) {
            ((Canvas)d).repaint();
        }
    }


    /**
     * Uses the exception's message as the alert text.
     */
    public void showError(
        Exception exception,
        Displayable displayable,
        boolean fatal)
    {
        showError(
            exception.getMessage(),
            displayable, fatal);
    }


    /**
     * The form, an indefinitely running gauge and Cancel are built on the first call. Later calls
     * only change the title. Cancel is handled in the progressForm branch of commandAction.
     */
    public void showProgress(String msg)
    {
        if (progressForm == null) {
            progressForm =
                new Form("");
            progressForm.append("\n\n\n");
            progressForm.append(new Gauge(
                    " Please wait...", false,
                    Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING));
            progressForm.addCommand(CMD_CANCEL);
            progressForm.setCommandListener(
                this);
        }
        progressForm.setTitle(msg);
        setDisplayable(progressForm);
    }


    /**
     * The fatal flag becomes message type 1, and a non-fatal error becomes type 0.
     */
    public void showError(
        String msg, Displayable displayable,
        boolean fatal)
    {
        showMessage(msg, displayable,
            (fatal ? 1 : 0));
    }


    /**
     * Type 2 gives the alert the title "Info".
     */
    public void showInfo(
        String msg,
        Displayable displayable)
    {
        showMessage(msg, displayable, 2);
    }

    /**
     * One Alert serves every message type, so a new message replaces the text of one already open.
     * Its title is read back in commandAction, and "Fatal Error" there closes the application.
     */
    private void showMessage(
        String text,
        Displayable displayable,
        int type)
    {
        // Once the splash exists, nothing is shown while previousDisplayable is the splash. It is
        // reassigned only further down, after this check.
        if(splash != null
            && previousDisplayable == splash)
            return;
        String title = null;
        alertShowing = true;
        switch (type) {
            case 0 : title = "Error";
                break;
            case 1 : title = "Fatal Error";
                break;
            case 2 : title = "Info";
                break;
            default:
                break;
        }
        // The alert is built once with no timeout and only OK added, so it stays until the user
        // presses OK.
        if (errorAlert == null) {
            errorAlert =
                new Alert("", "",
                    null, AlertType.ERROR);
            errorAlert
                .setTimeout(Alert.FOREVER);
            errorAlert.addCommand(CMD_OK);
        }
        errorAlert.setTitle(title);
        errorAlert.setString(text);
        // This must be read before setCurrent below, or it would record the alert itself instead
        // of the screen beneath it.
        previousDisplayable =
            Display.getDisplay(this)
            .getCurrent();
        Display.getDisplay(this)
            .setCurrent(errorAlert);
        errorAlert
            .setCommandListener(this);
        // A null displayable keeps whatever return target setDisplayable may already have
        // recorded.
        if (displayable != null) {
            returnDisplayable = displayable;
        }
    }

    /**
     * The alert and its commands are created on the first call. Later calls change only the text.
     * Connect, Exit and Help are handled in the reconnectAlert branch of commandAction.
     */
    public void showReconnect(
        String title, String text)
    {
        if(reconnectAlert == null) {
            reconnectAlert
                = new Alert("Disconnected", text, null,
                    AlertType.INFO);
            reconnectAlert.setTimeout(Alert.FOREVER);
            Command commands[] = { CMD_CON, CMD_EXIT, new Command("Debug", Command.ITEM, 2)};
            reconnectAlert.addCommand(commands[0]);
            reconnectAlert.addCommand(commands[1]);
            reconnectAlert.addCommand(CMD_HELP);
            reconnectAlert.setCommandListener(this);
        }
        else
            reconnectAlert.setString(text);
        // playerCanvas is given as the screen that follows the alert.
        Display.getDisplay(this)
            .setCurrent(reconnectAlert, playerCanvas);
    }

    /**
     * The field takes the predictive or non-predictive constraint only when the form is first
     * built. Later calls reuse the existing field, with the pattern it already holds.
     */
    public void showSearchForm()
    {
        int cons = Settings.getInstance().predictiveText
            ? TextField.ANY : TextField.NON_PREDICTIVE;
        if (searchForm == null) {
            searchForm =
                new Form("Search");
            searchForm.append(new TextField(
                    "Enter search pattern:"
                    + "\n(wildcard=*)",
                    "", 20, cons));
            StringItem si =
                new StringItem(null, "Search",
                    StringItem.BUTTON);
            searchForm.append(si);
            searchForm.addCommand(CMD_SELECT);
            searchForm.addCommand(CMD_BACK);
            searchForm.setCommandListener(this);
            // The item state listener only resets the idle counter. Searching happens through
            // CMD_SELECT.
            searchForm.setItemStateListener(
                this);
        }
        setDisplayable(searchForm);
    }

    /**
     * Each stored value indexes MENU_SHORTCUTS, so Settings.getInstance().getShortcuts() must
     * hold at least 12 entries, each from 0 to 22.
     */
    public void showShortCuts()
    {
        int sc[] = Settings.getInstance().getShortcuts();
        // Builds one row per key. For example, if sc[2] is 5, the row reads "2 : Next".
        String scs[] = new String[12];
        for (int i = 0; i < scs.length; i++) {
            scs[i] = KEY_CHARS[i] + " : " + MENU_SHORTCUTS[sc[i]];
        }
        // The "Shortcuts" title makes handleMenuCommand treat the next command on this list as a
        // key pick.
        menu.show(scs, null, "Shortcuts");
    }


    /**
     * The form and its single StringItem are built once. Later calls replace the text of item 0.
     * setDisplayable special-cases this form so that OK returns to the screen open before.
     */
    public void showHelp(String text)
    {
        if (helpForm == null) {
            helpForm =
                new Form("Help");
            StringItem si =
                new StringItem(null, text,
                    StringItem.PLAIN);
            helpForm.append(si);
            helpForm.addCommand(CMD_OK);
            helpForm.setCommandListener(
                this);
        } else {
            StringItem si =
                (StringItem) helpForm.get(0);
            si.setText(text);
        }
        setDisplayable(helpForm);
    }


    /**
     * Items are built from Settings only the first time. Later calls show the form as the user
     * last left it. commandAction reads the items by position 0 to 6, so their order here must
     * match that code.
     */
    public void showSetupForm()
    {
        if (setupForm == null) {
            setupForm =
                new Form("Setup");
            TextField cacheTime =
                new TextField("Cache Time in Minutes",
                    "", 5, TextField.NUMERIC);
            cacheTime.setString(
                String.valueOf(Settings.getInstance().getCacheTime()));
            setupForm.append(cacheTime);
            ChoiceGroup bgCol =
                new ChoiceGroup("Background",
                    Choice.EXCLUSIVE);
            bgCol.append("white", null);
            bgCol.append("black", null);
            int cur[] =
                Settings.getInstance().getBackground();
            // The current background counts as white only if all three components equal the
            // "color-white" setting. Any other colour selects "black".
            int white[] =
                Settings.getInstance().getInts("color-white");
            boolean isWhite =
                cur[0] == white[0]
                && cur[1] == white[1]
                && cur[2] == white[2];
            bgCol.setSelectedIndex(
                isWhite ? 0 : 1, true);
            setupForm.append(bgCol);
            ChoiceGroup songTicker =
                new ChoiceGroup("Songticker",
                    Choice.EXCLUSIVE);
            songTicker.append("on", null);
            songTicker.append("off", null);
            songTicker.setSelectedIndex(
                (Settings.getInstance().isSongticker())
                    ? 0 : 1, true);
            setupForm.append(songTicker);
            ChoiceGroup predTextInput =
                new ChoiceGroup("Text Input Style",
                    Choice.EXCLUSIVE);
            predTextInput.append("Predictive", null);
            predTextInput.append("Non Predictive", null);
            predTextInput.setSelectedIndex(
                (Settings.getInstance().predictiveText
                    ? 0 : 1), true);
            setupForm.append(predTextInput);
            ChoiceGroup keepBL =
                new ChoiceGroup("Keep Backlight on",
                    Choice.EXCLUSIVE);
            keepBL.append("yes", null);
            keepBL.append("no", null);
            keepBL.setSelectedIndex(
                (Settings.getInstance().keepBacklight
                    ? 0 : 1), true);
            setupForm.append(keepBL);
            ChoiceGroup showRefNo =
                new ChoiceGroup("Show Playlist Index ",
                    Choice.EXCLUSIVE);
            showRefNo.append("yes", null);
            showRefNo.append("no", null);
            showRefNo.setSelectedIndex(
                (Settings.getInstance().playlistIndex
                    ? 0 : 1), true);
            setupForm.append(showRefNo);
            // The encoding choice is added, as item 6, only when value 1 of "secondary-encoding"
            // is "true". Value 0 supplies its label.
            if("true".equals(
                Settings.getInstance().getValue(
                    "secondary-encoding", 1))) {
                ChoiceGroup encoding =
                    new ChoiceGroup("Encoding",
                        Choice.EXCLUSIVE);
                encoding.append("Default:"
                    + System.getProperty(
                    "microedition.encoding"), null);
                encoding.append(""
                    + Settings.getInstance()
                        .getValue("secondary-encoding", 0), null);
                encoding.setSelectedIndex(
                    (Settings.getInstance().defaultEncoding
                        ? 0 : 1), true);
                setupForm.append(encoding);
            }
            setupForm.addCommand(CMD_SELECT);
            setupForm.addCommand(CMD_BACK);
            setupForm.setCommandListener(
                this);
            setupForm.setItemStateListener(
                this);
        }
        setDisplayable(setupForm);
    }

    /**
     * A new Confirmation is built for each question. The Confirmation branch of commandAction
     * detaches both listeners once it is answered.
     */
    public void showConfirmation(
        Event evtYes, Event evtNo,
        Displayable dYes,
        Displayable dNo,
        String msg)
    {
        Confirmation c =
            new Confirmation(evtYes, evtNo, dYes, dNo, msg);
        c.setItemStateListener(
            this);
        c.setCommandListener(
            this);
        setDisplayable(c);
    }

    /**
     * Dispatches on the source screen. The help check on the menu list comes first, since that
     * list would otherwise reach handleMenuCommand. Exit destroys the app and then dispatch still
     * continues.
     */
    public void commandAction(
        Command c,
        Displayable s)
    {
        idleCount = 0;
        if (s == menu.getList()
            && c == CMD_HELP) {
            showHelp(Util.helpMenus());
            return;
        }
        if(c == CMD_EXIT) {
            destroyApp(true);
        }
        // Returns to the screen that was current when help opened.
        if(s == helpForm) {
            setDisplayable(returnDisplayable);
        }
        else if(s == setupForm) {
            if(c == CMD_SELECT) {
                TextField tf =
                    (TextField)setupForm.get(0);
                ChoiceGroup bgCol =
                    (ChoiceGroup)setupForm.get(1);
                // Index 0 is "white", so any index below 1 means white.
                boolean white =
                    bgCol.getSelectedIndex()
                        < 1;
                ChoiceGroup songTicker =
                    (ChoiceGroup)setupForm.get(2);
                ChoiceGroup prediction =
                    (ChoiceGroup)setupForm.get(3);
                ChoiceGroup keepBL =
                    (ChoiceGroup)setupForm.get(4);
                try {
                    // Parsed before any setting changes, so an empty or non-numeric cache time
                    // leaves every setting as it was; the error shows and OK returns to the form.
                    int cacheTime =
                        Integer.parseInt(tf.getString());
                    int background[] = white ?
                        Settings.getInstance().getInts("color-white")
                        : Settings.getInstance().getInts("color-black");
                    Settings.getInstance().background
                        = background;
                    Settings.getInstance().cacheTime
                        = cacheTime;
                    Settings.getInstance().songticker
                        = songTicker.getSelectedIndex() == 0;
                    Settings.getInstance().predictiveText
                        = prediction.getSelectedIndex() == 0;
                    Settings.getInstance().keepBacklight =
                        keepBL.getSelectedIndex() == 0;
                    ChoiceGroup showRefNo =
                        (ChoiceGroup)
                        setupForm.get(5);
                    Settings.getInstance().playlistIndex
                        = showRefNo.getSelectedIndex() == 0;
                    if("true".equals(
                        Settings.getInstance().getValue(
                            "secondary-encoding", 1))) {
                        ChoiceGroup encoding =
                            (ChoiceGroup)
                            setupForm.get(6);
                        Settings.getInstance().defaultEncoding =
                            encoding.getSelectedIndex() == 0;
                    }
                    Settings.getInstance().save();
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    showError(ex, setupForm, false);
                    return;
                }
            }
            // Returns to the player when the connection reports isConnected() or wasConnected();
            // otherwise it returns to the device list.
            setDisplayable(
                connection.isConnected()
                || connection.wasConnected()
                ? playerCanvas
                : deviceList);
        }
        else if(s == progressForm) {
            // If a connection existed before, Cancel turns into the reconnect alert and drops
            // every queued event. Otherwise it stops any search, closes the connection and goes
            // back to the device list.
            if(connection.wasConnected()) {
                showReconnect("Disconnected",
                    "Please restart server");
                eventManager.clear();
            }
            else {
                if(connection.searching)
                    connection.cancelSearch();
                connection.close();
                setDisplayable(deviceList);
            }
        }
        else if(s == debugBox) {
            // The debug box tells its commands apart by type. The ITEM-type Clear empties the log
            // through Util.clearLog(); the other command goes back to the alert.
            if(c.getCommandType() == Command.ITEM) {
                Util.clearLog();
                debugBox.setString("");
            }
            else {
                Display.getDisplay(this)
                    .setCurrent(errorAlert);
            }
        }
        // This test starts a second chain, so screens already handled above can still fall through
        // to it without matching.
        if (s == errorAlert) {
            // Cleared before anything else so that later setDisplayable calls switch screens
            // again.
            alertShowing = false;
            if (c.getLabel().equals("Debug")) {
                if(null == debugBox) {
                    // The box is read-only and holds up to 32000 characters of the log at
                    // creation. Afterwards it is refreshed on each visit.
                    debugBox = new TextBox(
                        "Debug", Util.getLog(), 32000,
                        TextField.UNEDITABLE);
                    debugBox.addCommand(CMD_OK);
                    debugBox.addCommand(
                        new Command("Clear",
                        Command.ITEM, 1));
                    debugBox.setCommandListener(this);
                }
                else
                    debugBox.setString(Util.getLog());
                Display.getDisplay(this)
                    .setCurrent(debugBox);
            }
            else {
                // Fatal messages are recognised by the alert title set in showMessage.
                if("Fatal Error".equals(
                    s.getTitle()))
                    destroyApp(true);
                else {
                    // A recorded return target wins and is used only once. Otherwise the screen
                    // beneath the alert comes back.
                    Displayable disp = null;
                    if (returnDisplayable != null) {
                        disp = returnDisplayable;
                        returnDisplayable = null;
                    }
                    else {
                        disp = previousDisplayable;
                    }
                    Display.getDisplay(this)
                        .setCurrent(disp);
                }
            }
        }
        else if(s == searchForm) {
            // An empty pattern keeps the form up behind an info message. Otherwise
            // loadDirectory(true) either downloads the tree or searches the cached one.
            if (c == CMD_BACK) {
                setDisplayable(playerCanvas);
            }
            else if(c == CMD_SELECT) {
                TextField tf =
                    (TextField)searchForm.get(0);
                if(tf.getString().length() < 1) {
                    showInfo("Please enter a "
                        + "valid search pattern",
                    searchForm);
                    return;
                }
                loadDirectory(true);
            }
        }
        else if(s == deviceList) {
            // Rows are the keys of connection.getDevices(), so the selected text goes out as the
            // payload of event 13.
            if(c == CMD_SELECT
                && deviceList.size() > 0) {
                // handleConnectionEvent case 12 later shows the player and saves
                // connection.deviceKey.
                showProgress("Connecting");
                String addr =
                    deviceList.getString(
                    deviceList.getSelectedIndex());
                eventManager.post(
                    new Event(this, 4, 13,
                    addr));
            }
            else if(c == CMD_EXIT) {
                destroyApp(true);
            }
            else if(c == CMD_SEARCH) {
                showProgress("Searching");
                // This MIDlet is the source of this type 4 event, so receiveEvent passes it on
                // instead of handling it.
                eventManager.post(
                    new Event(this, 4, 21, null));
            }
            else if(c == CMD_HELP) {
                showHelp(Util.helpMenus());
            }
        }
        else if(s == playerCanvas) {
            if(c == CMD_BACK) {
                // On the player screen, Back exits the application.
                destroyApp(true);
            }
            else if(c == CMD_MENU) {
                menu.show(playerMenuItems,
                    playerMenuActions,
                    "Player Menu");
            }
            else if(c == CMD_HELP) {
                showHelp(Util.helpPlayer());
            }
        }
        else if(s == reconnectAlert) {
            if(c == CMD_CON) {
                // Connect posts a type 4 event with id 19, which receiveEvent passes on because
                // this MIDlet created it.
                eventManager.post(
                    new Event(this, 4, 19));
            }
            else if(c.getLabel().equals("Help")) {
                showHelp(Util.helpReconnect());
            }
            else if(c == CMD_EXIT) {
                destroyApp(true);
            }
            else if(c.getLabel().equals("Debug")) {
                showHelp(Util.getLog());
            }
        }
        else if(s instanceof List) {
            // Any other List is the shared menu list. handleMenuCommand chooses a branch by its
            // title, and an encoding error there is fatal.
            try {
                handleMenuCommand(c);
            } catch (UnsupportedEncodingException e) {
                showError(e, null, true);
            }
        }

        else if(s instanceof Confirmation) {
            // The form answers once: the event from cf.chosenEvent() is posted if not null, both
            // listeners are detached, and cf.chosenScreen() is shown next.
            Confirmation cf = (Confirmation)s;
            Event ok = cf.chosenEvent();
            if(ok != null)
                eventManager.post(ok);
            cf.setCommandListener(null);
            cf.setItemStateListener(null);
            setDisplayable(cf.chosenScreen());
        }
    }


    /**
     * The player canvas gets the first chance at each action, and a true result ends handling. Any
     * other action either acts here or sets target, which posts a type 3 event with that id. For
     * example, ACT_MENU_FFD posts id 5 and ACT_MENU_REWIND posts id 20.
     */
    public void handleAction(int action)
    {
        if (playerCanvas.playerCommand(action)) {
            // event handled by player canvas
        } else {
            int target = -1;
            switch (action) {
                case ACT_MENU_TGL_SKIN :
                    try {
                        int size =
                            Settings.getInstance().nextSkin();
                        // Only when nextSkin() reports 3 does the toggle flip the full-screen flag;
                        // otherwise the canvas is simply shown again.
                        if(size == 3) {
                            boolean newFull =
                                !Settings.getInstance().fullScreen;
                            playerCanvas.setFullScreen(newFull)
                                ;
                            playerCanvas.repaintPart(0);
                        }
                        setDisplayable(playerCanvas);
                    } catch (IOException e) {
                        showError(e, playerCanvas, false);
                    }
                    break;
                case ACT_MENU_SEARCH :
                    showSearchForm();
                    break;
                case ACT_MENU_SETUP :
                    showSetupForm();
                    break;
                case ACT_MENU_DIRLIST :
                    loadDirectory(false);
                    break;
                case ACT_MENU_SIZE :
                    try {
                        boolean full =
                            Settings.getInstance().fullScreen;
                        // Flips the large-font flag for the current full-screen mode only and
                        // saves it. Reapplying the same full-screen value makes the canvas rebuild
                        // with the new font.
                        Settings.getInstance().setLargeFont(
                            !Settings.getInstance().isLargeFont(full), full);
                        Settings.getInstance().save();
                        playerCanvas.setFullScreen(full);
                        setDisplayable(playerCanvas);
                    } catch (Exception e) {
                        showError("Error while changing screen size",
                            playerCanvas, false);
                    }
                    break;
                case ACT_MENU_REWIND :
                case ACT_MENU_FFD :
                    target = action == ACT_MENU_FFD ?
                        ACT_BTN_NEXT :
                        20;
                    break;
                case ACT_MENU_SHORTCUTS :
                    showShortCuts();
                    break;
                case ACT_MENU_HELP :
                    showHelp(Util.helpMenus());
                    break;
                case ACT_MENU_SHUTDWN :
                    // Confirming posts an event with id ACT_MENU_DEBUG (23). Declining posts
                    // nothing and returns to menu.getList().
                    showConfirmation(
                        new Event(this, 3, ACT_MENU_DEBUG),
                        null, null, menu.getList(),
                        "Shut down PC?");
                    break;
                case ACT_MENU_DEBUG :
                    showHelp(Util.getLog());
                    break;
                case ACT_MENU_CLRPLST :
                    // On the player screen, clearing asks first, and Yes posts id 19. From any
                    // other screen, target becomes ACT_MENU_SETUP, which is 19, so the same id
                    // goes out at once without asking.
                    if(Display.getDisplay(this).getCurrent()
                        == playerCanvas)
                        showConfirmation(
                            new Event(this, 3, 19),
                            null, playerCanvas, playerCanvas, "Clear Playlist?");
                    else
                        target = ACT_MENU_SETUP;
                    break;
                case ACT_MENU_PLST :
                    // The reply comes back as data event 16, which opens the "Playlist" menu.
                    showProgress("Downloading");
                    target = 16;
                    break;
                default :
                    break;
            }
            if(target > -1) {
                getEventManager().post(
                    new Event(this, 3, target, null));
            }
        }
    }

    /**
     * Every menu shares one List, so the title decides the branch, and each title passed to
     * menu.show must match one tested here. Several branches index rows with menu.previousIndex,
     * the row picked on the menu shown before this one.
     */
    private void handleMenuCommand(Command c)
        throws UnsupportedEncodingException
    {
        if(menu.hasTitle("Shortcuts")) {
            // Any command other than Back opens the full label list, leaving the chosen key row in
            // menu.previousIndex.
            if(c == CMD_BACK)
                setDisplayable(playerCanvas);
            else
                menu.show(MENU_SHORTCUTS, null,
                    "Select Shortcut");
        }
        else if(menu.hasTitle("Select Shortcut")){
            if(c == CMD_BACK) {
                showShortCuts();
            }
            else {
                // Stores the chosen label index at the key's position. For example, key row 3 with
                // "Stop" (index 4) chosen sets shortcuts[3] to 4, which shows as "3 : Stop". A
                // save failure is only printed.
                int index = menu.getSelectedIndex();
                Settings.getInstance().getShortcuts()[menu.previousIndex] = index;
                try {
                    Settings.getInstance().save();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                showShortCuts();
            }
        }
        else if(menu.hasTitle("Browse Computer")
            || menu.hasTitle("Search Result")) {
            handleBrowseCommand(c);
        }
        else if(menu.hasTitle("File Menu")) {
            // Back returns to the list this file came from, chosen by searchMode.
            if(c == CMD_BACK) {
                if(searchMode)
                    menu.show(currentDir, "Search Result");
                else
                    menu.show(currentDir,
                            "Browse Computer");
                return;
            }
            // Sends the path of the one row picked before as event 10, then shows "Browse
            // Computer" again, also after a search.
            if(fileMenuItems[0].equals(
                menu.getSelectedString())) {
                eventManager.post(
                    new Event(this, 3, 10,
                        Util.pathBytes(
                        currentDir.getPageRows()[menu.previousIndex])
                        ));
                menu.show(currentDir,
                    "Browse Computer");
            }
            else if(fileMenuItems[1].equals(
                menu.getSelectedString())) {
                // The browse menu is shown first so that the ShowRequest captures menu.getList().
                // Data event 10 later calls request.show() to return there.
                menu.show(currentDir,
                    "Browse Computer");
                ShowRequest request =
                    Util.newRequest(this, menu.getList());
                showProgress("Uploading Files");
                eventManager.post(new Event(this,
                    3, 10,
                    currentDir.children,
                    request));
            }
            else if(fileMenuItems[2].equals(
                menu.getSelectedString())) {
                // The target folder comes from the fileconn.dir.tones property, or else from the
                // "phone-music-dir" setting. The file name is appended with no separator, so the
                // folder string must already end with one.
                String musicDir =
                    System.getProperty(
                        "fileconn.dir.tones");
                if(musicDir == null)
                    musicDir =
                        Settings.getInstance().getValue(
                            "phone-music-dir", 0);
                FileNode selected =
                    currentDir.getPageRows()[menu.previousIndex];
                String fullName = musicDir + selected.name;
                Object args[] = {fullName, Util.pathBytes(selected)};
                showProgress("Downloading");
                eventManager.post(new Event(this,
                    3, 3, args));
            }
            else if(skinMenuItems[0].equals(
                menu.getSelectedString())) {
                // Uses the base that Util.stripExtension returns. If that is skins/blue, the
                // request names skins/blue.txt and skins/blue.png.
                String skinBase =
                    currentDir.getPageRows()[menu.previousIndex].getPath();
                skinBase = Util.stripExtension(skinBase);
                byte skinDetails[][] = new byte[2][];
                skinDetails[0] =
                    Util.toBytes(skinBase + ".txt");
                skinDetails[1] =
                    Util.toBytes(skinBase + ".png");
                showProgress("Downloading");
                eventManager.post(new Event(this,
                    3, 30, skinDetails));
            }
        }
        else if(menu.hasTitle("Playlist")) {
            // Any command other than Select leaves the playlist and returns to the player.
            if(c != CMD_SELECT) {
                setDisplayable(playerCanvas);
                return;
            }
            // Rows starting with >> or << are navigation rows, not tracks. They call nextPage() or
            // previousPage() on the model and redraw the same menu. "Empty" is the placeholder
            // row of the menu.
            if(menu.getSelectedString() != null
                && menu.getSelectedString().trim().startsWith(">>")) {
                playlist.nextPage();
                menu.show(playlist,
                    "Playlist");
            }
            else if(menu.getSelectedString() != null
                && menu.getSelectedString().trim().startsWith("<<")) {
                playlist.previousPage();
                menu.show(playlist,
                    "Playlist");
            }
            else if(!"Empty".equals(menu.getSelectedString())) {

                // The track number goes out as two bytes, high byte first, so only the low 16 bits
                // survive. For example, index 300, which is 0x012C, becomes data[0] = 0x01 and
                // data[1] = 0x2C. The info request follows one second later.
                FileNode selectedEntry =
                    playlist.getPageRows()[menu.getSelectedIndex()];
                int index =
                    selectedEntry.getIndex();
                byte data[] = new byte[2];
                data[1] = (byte)(index & 0xff);
                data[0] =
                    (byte)(index >>> 8 & 0xff);
                eventManager.post(new Event(this,
                    3, 25, data));
                addDelayedEvent(infoEvent,
                    1000);
            }
        }
        else if(menu.hasTitle("Plst Menu")) {
            // Back returns to "Playlist Preview" of the same model.
            if(c == CMD_BACK) {
                menu.show(playlist,
                    "Playlist Preview");
            }
            else if(PLST_MENU0[0].equals(menu.getSelectedString())) {
                // Event 19 goes out at once. The upload of every child follows one second later as
                // a delayed event 10, whose ShowRequest returns to the player.
                showProgress("Uploading");
                downloadMode = -1;
                ShowRequest request =
                    Util.newRequest(this, playerCanvas);
                eventManager.post(new Event(this, 3, 19));
                addDelayedEvent(new Event(this,
                    3, 10, playlist.children,
                    request), 1000);
            }
            else if(PLST_MENU0[1].equals(menu.getSelectedString())) {
                showProgress("Uploading");
                // As with Upload All, but the delayed upload carries only the child at
                // previewIndex, wrapped in a one-element array.
                downloadMode = -1;
                ShowRequest request =
                    Util.newRequest(this, playerCanvas);
                eventManager.post(new Event(this, 3, 19));
                FileNode el[] = new FileNode[1];
                el[0] =
                    playlist.children[previewIndex];
                debug("el[0]="+el[0].getPath());
                debug("el[0].name="+el[0].name);

                addDelayedEvent(new Event(this,
                    3, 10, el,
                    request), 1000);
            }
            else {
                menu.show(PLST_MENU1, null, "Playlist edit");
            }
        }
        else if(menu.hasTitle("Playlist edit")) {
            // Edits change only the local playlist model. It is sent out later through "Plst
            // Menu".
            if(c == CMD_BACK) {
                menu.show(playlist,
                    "Playlist Preview");
                return;
            }
            FileNode item =
                playlist.children[previewIndex];
            debug("e:"+item.getPath());
            if(PLST_MENU1[0].equals(menu.getSelectedString())) {
                playlist.remove(item);
            }
            else if(PLST_MENU1[1].equals(menu.getSelectedString())) {
                // "Delete Other" keeps the item in a fresh root node, which replaces playlist.
                FileNode plstModel = new FileNode(null, 0, "", null);
                plstModel.add(item, true);
                playlist = plstModel;
            }
            debug("plstModel.size="+playlist.size());
              menu.show(playlist,
                "Playlist Preview");
        }
        else if(menu.hasTitle("Playlist Preview")) {
            // previewIndex comes from the highlighted row before the command is checked, including
            // on Back. The "Empty" row of an empty playlist has none, and any command on it leads
            // back.
            if(!"Empty".equals(menu.getSelectedString()))
                previewIndex =
                    playlist.getPageRows()[menu.getSelectedIndex()].getIndex();
            debug("prevIdx="+previewIndex);
            if(c == CMD_BACK
                || "Empty".equals(menu.getSelectedString())) {
                    menu.show(currentDir,
                            "Browse Computer");
            }
            else if(menu.getSelectedString() != null
                    && menu.getSelectedString().trim().startsWith(">>")) {
                playlist.nextPage();
                menu.show(playlist,
                    "Playlist Preview");
            }
            else if(menu.getSelectedString() != null
                && menu.getSelectedString().trim().startsWith("<<")) {
                playlist.previousPage();
                menu.show(playlist,
                    "Playlist Preview");
            }
            else {
                menu.show(PLST_MENU0 , null,
                    "Plst Menu");
            }
        }
        else if(menu.hasTitle("Player Menu")) {
            // Back on the "Player Menu" returns straight to the player.
            if(c == CMD_BACK) {
                setDisplayable(playerCanvas);
                return;
            }
            // Rows 4 to 6 act at once and return to the player themselves. The other rows set an
            // action for handleAction. Row 6 runs while the menu list is current, so clearing
            // posts id 19 without a confirmation.
            if(c == CMD_SELECT) {
                int index = menu.getSelectedIndex();
                int action = 0;
                switch(index) {
                case 0:
                    action = ACT_MENU_PLST;
                    break;
                case 1:
                    action = ACT_MENU_DIRLIST;
                    break;
                case 2:
                    action = ACT_MENU_SEARCH;
                    break;
                case 3:
                    action = ACT_MENU_SHORTCUTS;
                    break;
                case 4:
                    handleAction(ACT_MENU_SHFL);
                    setDisplayable(playerCanvas);
                    return;
                case 5:
                    handleAction(ACT_MENU_RPT);
                    setDisplayable(playerCanvas);
                    return;
                case 6:
                    handleAction(ACT_MENU_CLRPLST);
                    setDisplayable(playerCanvas);
                    return;
                case 7:
                    action = ACT_MENU_TGL_SKIN;
                    break;
                case 8:
                    action = ACT_MENU_SIZE;
                    break;
                case 9:
                    action = ACT_MENU_SETUP;
                    break;
                case 10:
                    action = ACT_MENU_HELP;
                    break;
                case 11:
                    action = ACT_MENU_SHUTDWN;
                    break;
                default:
                    return;
                }
                handleAction(action);
            }

        }

    }

    /**
     * Back and Select are both tested, and Back shows the player. Select acts on the highlighted
     * page row: navigation rows page, ".." climbs, kind 2 files open a menu or download a
     * playlist, kind 3 requests a directory download, and kind 1 with children descends.
     */
    private void handleBrowseCommand(Command c)
        throws UnsupportedEncodingException
    {
        if(c == CMD_BACK) {
            setDisplayable(playerCanvas);
            playerCanvas.repaint();
        }
        if(c == CMD_SELECT) {
            // An empty or missing directory ignores Select, because there is no row to index.
            if(currentDir == null
                || currentDir.size() < 1) {
                return;
            }
            FileNode selectedEntry =
                currentDir.getPageRows()[menu.getSelectedIndex()];
            if(selectedEntry.name != null
                && selectedEntry.name.trim().startsWith(">>")) {
                currentDir.nextPage();
                openDirectory(currentDir,
                    "Browse Computer", false);
            }
            else if(selectedEntry.name != null
                && selectedEntry.name.trim().startsWith("<<")) {
                currentDir.previousPage();
                openDirectory(currentDir,
                    "Browse Computer", false);
            }
            else if("..".equals(selectedEntry.name)) {
                // Moves to the parent and reopens it on its first page.
                currentDir =
                    currentDir.parent;
                openDirectory(currentDir,
                    "Browse Computer", true);
            }
            else if(selectedEntry.getKind() == 2) {
                if(Util.isAudio(selectedEntry)){
                    menu.show(fileMenuItems,
                            fileMenuActions,
                            "File Menu");
                    return;
                }
                else if(Util.isSkin(
                    currentDir, menu.getSelectedIndex())) {
                    // Util.isSkin is given the directory and the selected index, not the entry
                    // itself.
                    menu.show(skinMenuItems,
                            skinMenuActions,
                    "File Menu");
                    return;
                }
                else {
                    if(Util.isPlaylist(selectedEntry)) {
                        // Setting mode 1 makes the reply, data event 31, open "Playlist Preview".
                        downloadMode = 1;
                        showProgress("Downloading");
                        String entryName =
                            currentDir.getPageRows()[menu.getSelectedIndex()].getPath();
                        eventManager.post(new Event(this,
                            3, 31, Util.toBytes(entryName)));
                    }
                    return;
                }
            }
            else if(selectedEntry.getKind() == 3) {
                // The reply is data event 2, which replaces the highlighted entry with the
                // downloaded folder. The selection must not change in between.
                showProgress("Downloading Dir");
                eventManager.post(
                    new Event(this, 3, 2,
                    Util.pathBytes(currentDir.getPageRows()[menu.getSelectedIndex()])));
            }
            else if(selectedEntry.getKind()
                == 1 && selectedEntry.children.length > 0) {
                currentDir = selectedEntry;
                openDirectory(currentDir,
                    "Browse Computer", true);
            }

        }
    }

    /**
     * The tree is fetched again when none exists, or when it is older than the cache time and that
     * time is positive, so 0 never expires. For example, a cache time of 5 gives 300000 ms, and a
     * tree loaded 301 s ago is fetched again. Data event 11 then stores it and calls
     * showLoadedDirectory.
     */
    public void loadDirectory(boolean search)
    {
        searchMode = search;
        if(rootDir == null
            || (
                System.currentTimeMillis()
                - rootDir.loadedAt
                    > Settings.getInstance().getCacheTime() * 60 * 1000
                    && Settings.getInstance().getCacheTime() > 0)) {
            eventManager.post(new Event(this, 3, 11));
            showProgress("Downloading");
        }
        else {
            showLoadedDirectory();
        }
    }

    private void showLoadedDirectory()
    {
        if (searchMode) {
            if(rootDir == null){
                showInfo("No Directory entries found",
                    playerCanvas);
                return;
            }
            // The pattern is read from item 0 of the search form, so search mode expects that form
            // to exist.
            TextField tf =
                (TextField)searchForm.get(0);
            String pattern = tf.getString();
            Vector result =
                Util.search(rootDir, pattern);
            // No match clears the field and returns to the search form behind an info message.
            if(result == null
                || result.size() < 1){
                tf.setString("");
                showInfo("No matching files found",
                    searchForm);
                return;
            }
            // Matches are collected under a fresh root, so the result can be paged like a folder.
            FileNode searchModel =
                new FileNode(null, 0, "", null);
            for(Enumeration e =
                    result.elements();
                    e.hasMoreElements(); ) {
                FileNode file = (FileNode)e.nextElement();
                searchModel.add(file, true);
            }
            currentDir = searchModel;
            openDirectory(currentDir, "Search Result", true);
        } else {
            // With no tree in browse mode, a single "Empty" row is shown.
            if(rootDir == null) {
                String msg[] = { "Empty" };
                menu.show(msg, null, "Browse Computer");
            }
            else {
                currentDir = rootDir;
                openDirectory(currentDir, "Browse Computer", true);
            }
        }
    }

    private void openDirectory(FileNode dir, String title, boolean reuse)
    {
        Object args[] = new Object[3];
        args[0] = dir;
        args[1] = title;
        args[2] = reuse ? "true" : null;
        // Folders with more than 20 entries whose sorted is false open later, behind a progress
        // screen, through an event with id 20. handleEvent hands that event back to openFromArgs.
        // Smaller folders, or those with sorted set, open at once.
        if(dir.children.length > 20
            && !dir.sorted) {
            showProgress("Processing Folder");
            eventManager.post(new Event(
                this, 1, 20, args));
        }
        else
            openFromArgs(args);
    }

    /**
     * The folder is sorted on first display. reuse resets it to page one, while paging keeps the
     * current page. An empty folder shows one "Empty" row under the given title.
     */
    private void openFromArgs(Object args[])
    {

        FileNode folder = (FileNode)args[0];
        String name = (String)args[1];
        boolean reuse = "true".equals(args[2]);
        if(!folder.sorted)
            folder.sort();
        if(reuse) folder.firstPage();
        if(folder.size() < 1) {
            String msg[] = { "Empty" };
            menu.show(msg, null, name);
        }
        else {
            menu.show(folder, name);
        }

    }

    /**
     * Events whose type is 5 go to handleDataEvent. A type of 4 goes to handleConnectionEvent only
     * when this MIDlet did not create the event. A type of 1 goes to handleEvent. Everything else,
     * including this MIDlet's own type 4 events, is passed to em.passOn.
     */
    public void receiveEvent(
        EventManager em,
        Event event)
    {
        if(event.type == 5) {
            handleDataEvent(em, event);
            return;
        }
        if(event.source != this
            && event.type == 4) {
            handleConnectionEvent(em, event);
            return;
        }
        if(event.type == 1) {
            handleEvent(event);
        }
        else {
            em.passOn(event);
        }
    }

    /**
     * Id 4 shows its data as a non-fatal error, and id 20 finishes a folder open deferred by
     * openDirectory. Ids 1 to 3 and any other ids are consumed without action.
     */
    private void handleEvent(Event e)
    {
        switch(e.id) {
        case 1 : break;
        case 2 : break;
        case 3 : break;
        case 4 :
            showError(e.data.toString(), null,
                false);
            break;
        case 20 : openFromArgs((Object[])e.data);
            break;
        }

    }

    private void handleConnectionEvent(
        EventManager em, Event e)
    {
        switch(e.id) {
        case 14 :
            // Rebuilds the device list from the current devices table and shows it.
            updateDeviceList();
            setDisplayable(deviceList);
            break;
        // While wasConnected() holds, a reconnect alert is raised unless one is already showing.
        // Otherwise the device list returns with an info message.
        case 17 :
            if(connection.wasConnected()) {
                if(Display.getDisplay(this)
                    .getCurrent() != reconnectAlert)
                    showReconnect("Disconnected", "");
            }
            else {
                setDisplayable(deviceList);
                showInfo("No protocol.\n"
                    + "Please check server.",
                    deviceList);
            }
            break;
        // An error while isConnected() or wasConnected() holds leads to a full disconnect.
        // Otherwise the message is shown over the device list.
        case 11 :
            if(connection.isConnected()
                || connection.wasConnected()) {
                disconnect("Connection Error");
            }
            else {
                showError(
                    (String)e.data,
                    deviceList,
                    false);
            }
            break;
        case 18 :
            // Connection event 18 is always fatal.
            showError((String)e.data,
                null, true);
            break;
        case 12 :
            // Shows the player, resets idle time and saves the device key with its URL, so the
            // next start skips the search. Info and poll requests go out at once.
            setDisplayable(playerCanvas);
            idleCount = 0;
            String addr =
                connection.deviceKey;
            if(addr != null){
                Settings.getInstance().deviceKey
                    = addr;
                Settings.getInstance().deviceUrl
                    = (String)(connection.getDevices().get(addr));
                try {
                    Settings.getInstance().save();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    showError(e1, null, false);
                }
            }
            em.post(infoEvent);
            em.post(pollEvent);
            break;
        default :
            em.passOn(e);
            break;
        }
    }

    private void handleDataEvent(
        EventManager em, Event e)
    {
        switch(e.id) {
        case 3 :
            // Data event 3 returns to the player and redraws it.
            setDisplayable(playerCanvas);
            playerCanvas.repaint();
            break;
        // Data event 2 carries a downloaded directory. The entry highlighted in the menu at this
        // moment is rebuilt with 1 ORed into its getType() value. It gets a ".." first entry
        // followed by the downloaded children, and is then opened.
        case 2 :
            FileNode subDir =
                (FileNode)e.data;
            if(subDir != null) {
                FileNode oldDir =
                    currentDir.getPageRows()[
                        menu.getSelectedIndex()];
                FileNode newDir = new FileNode(
                        oldDir.parent,
                        oldDir.getType()
                        | 1,
                        oldDir.name,
                        oldDir.icon);
                FileNode current =
                    new FileNode(newDir, 0, "..",
                        Settings.getInstance().getIcons()[3]);
                newDir.add(current, false);
                for(int i = 0; i < subDir.children.length; i++) {
                    newDir.add(
                        subDir.children[i], false);
                }
                // Java evaluates currentDir.children and the index before the right side, so the
                // new folder replaces the slot in the old directory, and currentDir then points to
                // it.
                currentDir.children
                    [oldDir.getIndex()] =
                    currentDir = newDir;
                openDirectory(currentDir, "Browse Computer", true);
            }
            else {
                String msg[] = { "Empty" };
                menu.show(msg, null, "Browse Computer");
            }
            break;
        case 16 :
            Object args[] =
                (Object[])e.data;
            // args[0] is the playing position and args[1] the playlist; if either is null, the
            // player is shown again. A non-empty list needs playing within its children range. A
            // position of 0, or one outside the getPageRows() rows, opens the menu at its default
            // row.
            playlist = (FileNode)args[1];
            Integer playing =
                (Integer)args[0];
            if(playlist == null
                || playing == null){
                setDisplayable(playerCanvas);
                return;
            }
            playlist.firstPage();
            playlist.showPageOf(playing);
            // rowOf gives the playing entry's row on the page chosen by showPageOf. For example,
            // row 3 of a 10-row page selects row 3, while 0 keeps the default row.
            int pos = 0;
            if(playlist.children.length > 0) {
                FileNode selectedEntry =
                    playlist.children[playing.intValue()];
                pos =
                    playlist.rowOf(selectedEntry);
            }
            if(pos > 0 && pos < playlist.getPageRows().length) {
                menu.show(playlist,
                    "Playlist", pos);
            }
            else
                menu.show(playlist,
                    "Playlist");
            break;
        case 11 :
            // The received tree replaces the cache, and the pending browse or search runs on it.
            rootDir =
                (FileNode)e.data;
            showLoadedDirectory();
            break;
        case 10 :
            // Util.getRequest recovers the ShowRequest posted with an upload and shows the screen
            // it names.
            ShowRequest request =
                Util.getRequest(e);
            if(request != null) {
                request.show();
            }
            break;
        case 31 :
            FileNode dir = null;
            // With mode 2 the payload is ignored. Mode 0 expects a non-null node, since its
            // children are read.
            if(downloadMode != 2)
                dir = (FileNode)e.data;
            switch(downloadMode) {
            case 0 :
                em.post(new Event(this, 3, 19));
                ShowRequest request1 =
                    Util.newRequest(this, playerCanvas);
                addDelayedEvent(
                    new Event(this, 3, 10, dir.children, request1),
                    1000);
                break;
            case 1 :
                playlist = dir;
                playlist.firstPage();
                menu.show(playlist,
                "Playlist Preview");
                break;
            default :
                setDisplayable(playerCanvas);
                playerCanvas.repaint();
                break;
            }
            break;
        case 30 :
            try {
            // After a skin install, the canvas switches to full screen only when nextSkin() reports
            // 3, as with the skin toggle.
            if(Settings.getInstance().nextSkin() == 3) {
                playerCanvas.setFullScreen(true);
            }
            }
            catch(IOException ex) {
                showError(ex, playerCanvas, false);
            }
            setDisplayable(playerCanvas);
            break;
        default :
            em.passOn(e);
            break;
        }
    }

    /**
     * The list is implicit with CMD_SELECT as its select command, so picking a row arrives in
     * commandAction as CMD_SELECT. Rows are the Hashtable keys in its enumeration order, and the
     * title reflects whether any device is known.
     */
    private void updateDeviceList()
    {
        if(deviceList == null) {
            deviceList =
                new List("Select device",
                    Choice.IMPLICIT);
            deviceList.addCommand(CMD_EXIT);
            deviceList.addCommand(CMD_SEARCH);
            deviceList.addCommand(CMD_HELP);
            deviceList.setSelectCommand(
                CMD_SELECT);
            deviceList.setCommandListener(this);
        }
        else {
            deviceList.deleteAll();
        }
        for(Enumeration e =
                connection.getDevices()
                .keys(); e.hasMoreElements();) {
            String name =
                e.nextElement().toString();
            deviceList.append(name, null);
        }
        deviceList.setTitle(
            !connection.getDevices()
                .isEmpty() ? "Device(s)"
            : "No device(s) found");
    }


    /**
     * The key is the due time. For example, a call at time 1000 with i of 1000 is due at 2000. A
     * call made while 10 events are pending is dropped.
     */
    public void addDelayedEvent(Event e, int i)
    {
        if(delayedEvents.size()
            < 10) {
            delayedEvents.put(
                new Long(
                System.currentTimeMillis()
                + i), e);
        }
    }


    /**
     * Background loop on a 250 ms tick. While the connection's isConnected() is false it only
     * sleeps, so delayed events, polling and the idle timeout all wait until it turns true. Every
     * fourth tick, about once a second, is a slow tick that handles the idle timeout and the info
     * and poll requests. The other three ticks call tickerStep() and repaintPart(2) on the player
     * canvas.
     */
    public void run()
    {
        // slCount starts at 0, so the first connected tick is a slow one.
        int slCount = 0;
        int plCount = 1;
        long started = 0L;
        while(!destroyed) {
            started = System.currentTimeMillis();
            if(!connection.isConnected()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {}
                continue;
            }
            long now = 0L;
            long key = 0L;
            // Takes the first overdue key in Hashtable order, so at most one delayed event fires
            // per tick, not always the oldest.
            for(Enumeration e =
                    delayedEvents.keys();
                    e.hasMoreElements();) {
                key =
                    ((Long)(e.nextElement()))
                        .longValue();
                if(key < System.currentTimeMillis()) {
                    now = key;
                    break;
                }
            }
            Event evt = null;
            if(now != 0L) {
                evt = (Event)
                    delayedEvents.get(
                    new Long(now));
            }
            if(evt != null) {
                delayedEvents.remove(
                    new Long(now));
                eventManager.post(evt);
            }
            if(--slCount < 1) {
                slCount = 4;
                // Playback or connection activity counts as use and restarts the idle count.
                if(PlayerStatus.isPlaying() ||
                    connection.hadActivity()) {

                    idleCount = 0;
                }
                // The setting is in minutes, and one slow tick is about a second. For example, 5
                // minutes gives 300 ticks, and 0 disables the timeout.
                int timeout =
                    Settings.getInstance().getIdleTimeout() * 60;
                idleCount++;

                // The timeout is acted on only during a slow tick where plCount is exactly 5; on
                // every other slow tick the else branch runs as usual. Even then, no disconnect
                // happens while Util.isKeepBacklight() returns true.
                if(idleCount >= timeout
                    && timeout > 0
                    && plCount == 5) {
                    // Setting plCount to 4 moves it off 5, so the next slow tick runs the else
                    // branch.
                    plCount = 4;
                    if(!Util.isKeepBacklight()) {
                        disconnect("Timeout");
                    }
                }
                else {
                    playerCanvas.secondTick();
                    playerCanvas.repaintPart(0);
                    // && binds tighter than ||, so forceInfo alone is enough to post infoEvent.
                    // plCount is decremented on every pass through here. After an info request it
                    // restarts at 15, so with eventManager.isEmpty() true the info event goes out
                    // every 15 slow ticks, with pollEvent once in between, 10 ticks after each
                    // info request. Starting plCount at 1 makes the first slow tick post the info
                    // event.
                    if(--plCount <= 0
                        && eventManager.isEmpty()
                        || forceInfo) {
                        plCount = 15;
                        forceInfo = false;
                        eventManager.post(infoEvent);
                    }
                    else if(plCount == 5
                        && eventManager.isEmpty()) {
                        eventManager.post(pollEvent);
                    }
                }
            }
            else {
                playerCanvas.tickerStep();
                playerCanvas.repaintPart(2);
            }
            try {
                int elapsed =
                    (int)(System.currentTimeMillis()
                        - started);
                // Sleeps for the rest of the 250 ms. For example, 40 ms of work leaves 210 ms. A
                // negative or longer elapsed time, such as after a clock change, sleeps the full
                // 250.
                Thread.sleep(
                    elapsed < 250
                        && elapsed > -1 ?
                            250 - elapsed : 250);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Writes to standard output and hands the same text to Util.addLog.
     */
    private static void debug(String s)
    {
        System.out.println(s);
        Util.addLog(s);
    }

    /**
     * Closes the connection and calls eventManager.clear() before showing the reconnect alert with
     * reason as its text.
     */
    private void disconnect(String reason)
    {
        // Closing the connection makes the run loop idle until isConnected() is true again.
        connection.close();
        eventManager.clear();
        showReconnect("Disconnected", reason);
    }

    /**
     * Any change on the search, setup or confirmation forms counts as activity for the idle
     * timeout.
     */
    public void itemStateChanged(Item item)
    {
        idleCount = 0;
    }

}

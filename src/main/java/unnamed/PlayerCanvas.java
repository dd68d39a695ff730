/*
 * Draws the player screen and turns keys into actions. Digit, star and pound keys map through the
 * stored shortcut table, and other keys through game actions, before going to the MIDlet's
 * handleAction. playerCommand posts the player-command actions as type 2 events. paint reads the
 * static PlayerStatus, and receiveEvent repaints when a 5/7 or 5/8 status answer arrives.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.EventManager;
import com.belnelor.jamse.JBMidlet;
import com.nokia.mid.ui.DeviceControl;

/**
 * The player screen: the skin image and the status that the PC reports, over the background
 * colour. Keys run player commands and the stored shortcuts.
 */
public class PlayerCanvas extends Canvas implements EventListener
{
    private static final String STATES[] = { "Stopped", "Playing", "Paused" };

    private JBMidlet midlet;
    private Font font;
    /**
     * Pixels the title is shifted left; it wraps at the title width.
     */
    private int tickerOffset;

    public PlayerCanvas(JBMidlet midlet)
    {
        this.midlet = midlet;
        addCommand(JBMidlet.CMD_BACK);
        addCommand(JBMidlet.CMD_MENU);
        addCommand(JBMidlet.CMD_HELP);
        setFullScreen(Settings.getInstance().fullScreen);
    }

    /** Posts the player commands; false for every other action. */
    public boolean playerCommand(int action)
    {
        // Accepts every action from ACT_BTN_BACK to ACT_MENU_VOL_UP, plus shuffle and repeat.
        if (action >= JBMidlet.ACT_BTN_BACK && action <= JBMidlet.ACT_MENU_VOL_UP
            || action == JBMidlet.ACT_MENU_SHFL || action == JBMidlet.ACT_MENU_RPT) {
            midlet.getEventManager().post(new Event(this, 2, action));
            return true;
        }
        return false;
    }

    protected void keyPressed(int key)
    {
        // Digits give slots 0 to 9, # slot 10 and * slot 11; other keys give -1.
        int slot = key >= KEY_NUM0 && key <= KEY_NUM9 ? key - KEY_NUM0
            : key == KEY_POUND ? 10 : key == KEY_STAR ? 11 : -1;
        int action = 0;
        if (slot >= 0) {
            // Shortcut indices 20 to 22 stand for ACT_MENU_HELP to ACT_MENU_DEBUG.
            action = Settings.getInstance().getShortcuts()[slot];
            // Stored values above ACT_MENU_SETUP are one below the action they select, so they are
            // raised by one.
            if (action > JBMidlet.ACT_MENU_SETUP)
                action++;
        } else {
            int game = getGameAction(key);
            // Fire pauses while playing and plays otherwise.
            if (game == JBMidlet.KEY_FIRE.intValue())
                action = PlayerStatus.isPlaying() ? JBMidlet.ACT_BTN_PAUSE : JBMidlet.ACT_BTN_PLAY;
            else if (game == LEFT)
                action = JBMidlet.ACT_BTN_BACK;
            else if (game == RIGHT)
                action = JBMidlet.ACT_BTN_NEXT;
            else if (game == UP)
                action = JBMidlet.ACT_MENU_VOL_UP;
            else if (game == DOWN)
                action = JBMidlet.ACT_MENU_VOL_DWN;
        }
        // A stored 0 or an unmapped key does nothing.
        if (action > 0)
            midlet.handleAction(action);
    }

    public void setFullScreen(boolean full)
    {
        setFullScreenMode(full);
        Settings.getInstance().fullScreen = full;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Settings.getInstance().isLargeFont(full) ? Font.SIZE_LARGE : Font.SIZE_SMALL);
        repaint();
    }

    public void repaintPart(int part)
    {
        // Part 2 repaints only a strip one font height tall at the skin's text y position, which
        // holds the title line.
        if (part == 2)
            repaint(0, Settings.getInstance().getSkinInts("text")[1], getWidth(), font.getHeight());
        else
            repaint();
    }

    /** Moves the song ticker one step. */
    public void tickerStep()
    {
        int width = font.stringWidth(PlayerStatus.title);
        // Scrolls only when the title is wider than the canvas; with width 300 the offset runs 0,
        // 3, …, 297, then back to 0.
        if (Settings.getInstance().isSongticker() && width > getWidth())
            tickerOffset = (tickerOffset + 3) % width;
        else
            tickerOffset = 0;
    }

    /** Once a second: the elapsed time runs on while playing; the backlight is kept on. */
    public void secondTick()
    {
        // The local count stops at total.
        if (PlayerStatus.isPlaying() && PlayerStatus.elapsed < PlayerStatus.total)
            PlayerStatus.elapsed++;
        if (Settings.getInstance().keepBacklight)
            DeviceControl.setLights(0, 100);
    }

    private static String time(int s)
    {
        return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
    }

    protected void paint(Graphics g)
    {
        int bg[] = Settings.getInstance().getBackground();
        g.setColor(bg[0], bg[1], bg[2]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(Settings.getInstance().getSkinImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        // Text is black when the background's RGB sum exceeds 382, roughly half of 765, and white
        // otherwise.
        g.setColor(bg[0] + bg[1] + bg[2] > 382 ? 0 : 0xffffff);
        g.setFont(font);
        int pos[] = Settings.getInstance().getSkinInts("text");
        int h = font.getHeight();
        g.drawString(PlayerStatus.title, pos[0] - tickerOffset, pos[1],
            Graphics.TOP | Graphics.LEFT);
        g.drawString(time(PlayerStatus.elapsed) + " / " + time(PlayerStatus.total), pos[0],
            pos[1] + h, Graphics.TOP | Graphics.LEFT);
        g.drawString(STATES[PlayerStatus.state % 3], pos[0], pos[1] + 2 * h,
            Graphics.TOP | Graphics.LEFT);
        g.drawString("Vol " + PlayerStatus.volume + (PlayerStatus.shuffle ? "  Shuffle" : "")
            + (PlayerStatus.repeat ? "  Repeat" : ""), pos[0], pos[1] + 3 * h,
            Graphics.TOP | Graphics.LEFT);
    }

    public void receiveEvent(EventManager em, Event event)
    {
        if (event.type == 5 && (event.id == 7 || event.id == 8))
            repaint();
        else
            em.passOn(event);
    }
}

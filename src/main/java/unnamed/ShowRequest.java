/*
 * Keeps a MIDlet and one of its screens together so that show() can later put that screen back
 * through setDisplayable.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import com.belnelor.jamse.JBMidlet;

/** A request to show a screen again once an answer from the PC has come. */
public class ShowRequest
{
    private JBMidlet midlet;
    private Displayable screen;

    ShowRequest(JBMidlet midlet, Displayable d)
    {
        this.midlet = midlet;
        screen = d;
    }

    public void show()
    {
        midlet.setDisplayable(screen);
    }
}

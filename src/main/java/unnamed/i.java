package unnamed;

import javax.microedition.lcdui.Displayable;

import com.belnelor.jamse.JBMidlet;

/** A request to show a screen again once an answer from the PC has come. */
public class i
{
    private JBMidlet a;
    private Displayable b;

    i(JBMidlet midlet, Displayable d)
    {
        a = midlet;
        b = d;
    }

    public void a()
    {
        a.setDisplayable(b);
    }
}

package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.JBMidlet;

/** The confirmation: a message and a Yes/No choice, "No" selected. */
public class e extends Form
{
    private Event a;
    private Event b;
    private Displayable c;
    private Displayable d;
    private ChoiceGroup e;

    public e(Event yes, Event no, Displayable dYes, Displayable dNo,
        String msg)
    {
        super("Confirm");
        a = yes;
        b = no;
        c = dYes;
        d = dNo;
        append(msg);
        e = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        e.append("Yes", null);
        e.append("No", null);
        e.setSelectedIndex(1, true);
        append(e);
        addCommand(JBMidlet.CMD_OK);
    }

    public Event a_2()
    {
        return e.getSelectedIndex() == 0 ? a : b;
    }

    public Displayable a()
    {
        return e.getSelectedIndex() == 0 ? c : d;
    }
}

/*
 * Shows a message with an exclusive Yes/No choice and an OK command. When read, the selected row
 * picks one of two prebuilt events and one of two screens, so the caller posts and displays the
 * pair that matches the answer.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.JBMidlet;

/** The confirmation: a message and a Yes/No choice, "No" selected. */
public class Confirmation extends Form
{
    private Event yesEvent;
    private Event noEvent;
    private Displayable yesScreen;
    private Displayable noScreen;
    private ChoiceGroup answer;

    public Confirmation(Event yes, Event no, Displayable dYes, Displayable dNo,
        String msg)
    {
        super("Confirm");
        yesEvent = yes;
        noEvent = no;
        yesScreen = dYes;
        noScreen = dNo;
        append(msg);
        answer = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        answer.append("Yes", null);
        answer.append("No", null);
        // Row 1 is preselected, so OK without a change gives noEvent and noScreen.
        answer.setSelectedIndex(1, true);
        append(answer);
        addCommand(JBMidlet.CMD_OK);
    }

    public Event chosenEvent()
    {
        return answer.getSelectedIndex() == 0 ? yesEvent : noEvent;
    }

    public Displayable chosenScreen()
    {
        return answer.getSelectedIndex() == 0 ? yesScreen : noScreen;
    }
}

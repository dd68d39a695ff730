/*
 * Wraps one implicit List that every menu screen reuses. Each show call clears it, fills it with
 * text and icons, sets the title and selection, then hands it to the MIDlet for display. Folder
 * models are shown one page at a time, and playlist rows can be numbered by position.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.belnelor.jamse.JBMidlet;

/** The menu: one List that shows rows of text or of a folder model under a title. */
public class Menu
{
    private JBMidlet midlet;
    private List list;
    /** The row that was selected in the menu shown before the current one. */
    public int previousIndex;

    public Menu(JBMidlet midlet)
    {
        this.midlet = midlet;
        list = new List("", List.IMPLICIT);
        list.setSelectCommand(JBMidlet.CMD_SELECT);
        list.addCommand(JBMidlet.CMD_BACK);
        list.addCommand(JBMidlet.CMD_HELP);
        // Selections and commands go to the MIDlet's command listener.
        list.setCommandListener(midlet);
    }

    public List getList()
    {
        return list;
    }

    public boolean hasTitle(String title)
    {
        return title.equals(list.getTitle());
    }

    public int getSelectedIndex()
    {
        return list.getSelectedIndex();
    }

    public String getSelectedString()
    {
        int row = getSelectedIndex();
        return row < 0 ? null : list.getString(row);
    }

    public void show(String rows[], int icons[], String title)
    {
        Image im[] = new Image[rows.length];
        // With icons null every row gets a null image; otherwise each value indexes the settings
        // icon strip.
        for (int k = 0; icons != null && k < rows.length; k++)
            im[k] = Settings.getInstance().getIcons()[icons[k]];
        show(rows, im, title, 0);
    }

    public void show(FileNode model, String title)
    {
        show(model, title, 0);
    }

    public void show(FileNode model, String title, int row)
    {
        // An empty model shows a single "Empty" row instead of a page.
        if (model.size() < 1) {
            show(new String[] { "Empty" }, null, title);
            return;
        }
        FileNode entries[] = model.getPageRows();
        boolean numbered = "Playlist".equals(title) && Settings.getInstance().playlistIndex;
        String rows[] = new String[entries.length];
        Image im[] = new Image[entries.length];
        for (int k = 0; k < entries.length; k++) {
            rows[k] = entries[k].name;
            im[k] = entries[k].icon;
            // Arrow rows stay unnumbered; the entry with index 0 shows as "1. ".
            if (numbered && !rows[k].startsWith("<< ")
                && !rows[k].startsWith(">> "))
                rows[k] = (entries[k].getIndex() + 1) + ". " + rows[k];
        }
        show(rows, im, title, row);
    }

    private void show(String rows[], Image im[], String title, int row)
    {
        // Read before deleteAll, so it records the row chosen on the outgoing menu.
        previousIndex = getSelectedIndex();
        list.deleteAll();
        for (int k = 0; k < rows.length; k++)
            list.append(rows[k], im[k]);
        list.setTitle(title);
        // A row past the end keeps the List's own selection.
        if (row < rows.length)
            list.setSelectedIndex(row, true);
        midlet.setDisplayable(list);
    }
}

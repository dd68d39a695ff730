/*
 * Holds a tree of named entries, each with type bits and a position among its siblings, and pages
 * the children for display. Children live in a plain array that add and remove replace with a
 * resized copy. sort and remove keep each child's index equal to its position, and first marks the
 * current page, which the paging methods move in steps of PAGE.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A node of the PC's folder tree, also used for a playlist. Its children are shown in pages of
 * 20 rows, with a "<< " row before and a ">> " row after when there is a page there.
 */
public class FileNode
{
    private static final int PAGE = 20;

    public FileNode parent;
    public String name;
    public FileNode children[] = new FileNode[0];
    public Image icon;
    public boolean sorted;
    public long loadedAt;
    private int type;
    private int index;
    /**
     * Offset into children of the current page's first row; the paging methods keep it a multiple
     * of PAGE.
     */
    private int first;

    public FileNode(FileNode parent, int type, String name, Image icon)
    {
        this.parent = parent;
        this.type = type;
        this.name = name;
        this.icon = icon;
    }

    /** Bit 2: a folder; bit 1: listed, its children are here. */
    public int getType()
    {
        return type;
    }

    /** 1 a listed folder, 2 a file, 3 a folder not yet listed. */
    public int getKind()
    {
        if ((type & 2) == 0)
            return 2;
        // Example: type 3 gives 1, type 2 gives 3, type 0 gives 2.
        return (type & 1) != 0 ? 1 : 3;
    }

    public int getIndex()
    {
        return index;
    }

    public void add(FileNode child, boolean renumber)
    {
        FileNode grown[] = new FileNode[children.length + 1];
        System.arraycopy(children, 0, grown, 0, children.length);
        grown[children.length] = child;
        if (renumber)
            child.index = children.length;
        children = grown;
    }

    public int size()
    {
        return children.length;
    }

    private int rank()
    {
        // Sort key: 0 for "..", 1 for folders, 2 for everything else.
        return "..".equals(name) ? 0 : (type & 2) != 0 ? 1 : 2;
    }

    /** Sorts the children: ".." first, then folders, then files, by name ignoring case. */
    public void sort()
    {
        // Insertion sort that moves an entry only past strictly greater ones, so equal names keep
        // their order.
        for (int k = 1; k < children.length; k++) {
            FileNode x = children[k];
            int n = k - 1;
            while (n >= 0 && (children[n].rank() > x.rank()
                || children[n].rank() == x.rank()
                && children[n].name.toLowerCase().compareTo(x.name.toLowerCase()) > 0)) {
                children[n + 1] = children[n];
                n--;
            }
            children[n + 1] = x;
        }
        renumber();
        sorted = true;
    }

    private void renumber()
    {
        for (int k = 0; k < children.length; k++)
            children[k].index = k;
    }

    public String getPath()
    {
        return parent == null ? name : parent.getPath() + "/" + name;
    }

    public void remove(FileNode child)
    {
        FileNode kept[] = new FileNode[children.length - 1];
        int n = 0;
        for (int k = 0; k < children.length; k++) {
            if (children[k] != child)
                kept[n++] = children[k];
        }
        children = kept;
        renumber();
        // If the removal emptied the last page, step back so first points at existing rows.
        if (first >= children.length)
            previousPage();
    }

    /** The rows of the current page. */
    public FileNode[] getPageRows()
    {
        int end = Math.min(first + PAGE, children.length);
        // Example: 45 children with first 20 give end 40, both arrow rows, and 22 rows in all.
        int before = first > 0 ? 1 : 0;
        int after = end < children.length ? 1 : 0;
        FileNode rows[] = new FileNode[end - first + before + after];
        if (before > 0)
            rows[0] = new FileNode(this, 0, "<< ", null);
        System.arraycopy(children, first, rows, before, end - first);
        if (after > 0)
            rows[rows.length - 1] = new FileNode(this, 0, ">> ", null);
        return rows;
    }

    public void nextPage()
    {
        if (first + PAGE < children.length)
            first += PAGE;
    }

    public void previousPage()
    {
        first = Math.max(0, first - PAGE);
    }

    public void firstPage()
    {
        first = 0;
    }

    public void showPageOf(Integer playing)
    {
        // Rounds down to a page start: playing 47 gives first 40.
        first = playing.intValue() / PAGE * PAGE;
    }

    public int rowOf(FileNode entry)
    {
        // Builds the page again and compares identities, so an entry off the current page gives
        // -1.
        FileNode rows[] = getPageRows();
        for (int k = 0; k < rows.length; k++) {
            if (rows[k] == entry)
                return k;
        }
        return -1;
    }
}

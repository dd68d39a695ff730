package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A node of the PC's folder tree, also used for a playlist. Its children are shown in pages of
 * 20 rows, with a "<< " row before and a ">> " row after when there is a page there.
 */
public class f
{
    private static final int PAGE = 20;

    public f a;
    public String a_3;
    public f a_4[] = new f[0];
    public Image a_5;
    public boolean a_6;
    public long a_7;
    private int type;
    private int index;
    private int first;

    public f(f parent, int type, String name, Image icon)
    {
        a = parent;
        this.type = type;
        a_3 = name;
        a_5 = icon;
    }

    /** Bit 2: a folder; bit 1: listed, its children are here. */
    public int b()
    {
        return type;
    }

    /** 1 a listed folder, 2 a file, 3 a folder not yet listed. */
    public int a_2()
    {
        if ((type & 2) == 0)
            return 2;
        return (type & 1) != 0 ? 1 : 3;
    }

    public int f()
    {
        return index;
    }

    public void a(f child, boolean renumber)
    {
        f grown[] = new f[a_4.length + 1];
        System.arraycopy(a_4, 0, grown, 0, a_4.length);
        grown[a_4.length] = child;
        if (renumber)
            child.index = a_4.length;
        a_4 = grown;
    }

    public int c()
    {
        return a_4.length;
    }

    private int rank()
    {
        return "..".equals(a_3) ? 0 : (type & 2) != 0 ? 1 : 2;
    }

    /** Sorts the children: ".." first, then folders, then files, by name ignoring case. */
    public void a_4()
    {
        for (int k = 1; k < a_4.length; k++) {
            f x = a_4[k];
            int n = k - 1;
            while (n >= 0 && (a_4[n].rank() > x.rank()
                || a_4[n].rank() == x.rank()
                && a_4[n].a_3.toLowerCase().compareTo(x.a_3.toLowerCase()) > 0)) {
                a_4[n + 1] = a_4[n];
                n--;
            }
            a_4[n + 1] = x;
        }
        renumber();
        a_6 = true;
    }

    private void renumber()
    {
        for (int k = 0; k < a_4.length; k++)
            a_4[k].index = k;
    }

    public String b_2()
    {
        return a == null ? a_3 : a.b_2() + "/" + a_3;
    }

    public void a_8(f child)
    {
        f kept[] = new f[a_4.length - 1];
        int n = 0;
        for (int k = 0; k < a_4.length; k++) {
            if (a_4[k] != child)
                kept[n++] = a_4[k];
        }
        a_4 = kept;
        renumber();
        if (first >= a_4.length)
            e();
    }

    /** The rows of the current page. */
    public f[] a_6()
    {
        int end = Math.min(first + PAGE, a_4.length);
        int before = first > 0 ? 1 : 0;
        int after = end < a_4.length ? 1 : 0;
        f rows[] = new f[end - first + before + after];
        if (before > 0)
            rows[0] = new f(this, 0, "<< ", null);
        System.arraycopy(a_4, first, rows, before, end - first);
        if (after > 0)
            rows[rows.length - 1] = new f(this, 0, ">> ", null);
        return rows;
    }

    public void d()
    {
        if (first + PAGE < a_4.length)
            first += PAGE;
    }

    public void e()
    {
        first = Math.max(0, first - PAGE);
    }

    public void b_4()
    {
        first = 0;
    }

    public void a_5(Integer playing)
    {
        first = playing.intValue() / PAGE * PAGE;
    }

    public int a(f entry)
    {
        f rows[] = a_6();
        for (int k = 0; k < rows.length; k++) {
            if (rows[k] == entry)
                return k;
        }
        return -1;
    }
}

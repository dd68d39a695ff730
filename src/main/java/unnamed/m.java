package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The splash: an image centred, three lines of text under it. */
public class m extends Canvas
{
    public Image a;
    private String b[] = { "", "", "" };

    public void a(String text, int line)
    {
        b[line] = text;
        repaint();
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        int y = h / 2;
        if (a != null) {
            g.drawImage(a, w / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setColor(0);
        Font f = g.getFont();
        for (int k = 0; k < b.length; k++) {
            g.drawString(b[k], w / 2, y + k * f.getHeight(),
                Graphics.HCENTER | Graphics.TOP);
        }
    }
}

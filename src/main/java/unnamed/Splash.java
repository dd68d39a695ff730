/*
 * Paints a white canvas with an optional image and three text lines, and setLine repaints as soon
 * as a line changes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The splash: an image centred, three lines of text under it. */
public class Splash extends Canvas
{
    public Image image;
    private String lines[] = { "", "", "" };

    public void setLine(String text, int line)
    {
        lines[line] = text;
        repaint();
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        // The image is anchored by its bottom and the lines by their top at the same y, so they
        // meet without overlapping; with h = 200 and a 16-pixel font the lines start at 100, 116
        // and 132.
        int y = h / 2;
        if (image != null) {
            g.drawImage(image, w / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setColor(0);
        Font f = g.getFont();
        for (int k = 0; k < lines.length; k++) {
            g.drawString(lines[k], w / 2, y + k * f.getHeight(),
                Graphics.HCENTER | Graphics.TOP);
        }
    }
}

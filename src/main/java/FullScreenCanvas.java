/*
 * A full-screen canvas that paints nothing and reports a fixed 176 by 204 size instead of the
 * device's own dimensions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas
        extends Canvas
{
    public int getWidth()
    {
        return m_width;
    }

    public int getHeight()
    {
        return m_height;
    }

    public FullScreenCanvas()
    {
        setFullScreenMode(true);
    }

    public void paint(Graphics g)
    {
    }

    private static final int m_width = 176;
    private static final int m_height = 204;
}

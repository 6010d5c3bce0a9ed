import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: shows the app's screen and plays the menu track.
 */
public class MainMidlet
        extends MIDlet
{
    public MainMidlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if(app == null)
        {
            app = new MidletApp();
            MusicPlayer.initialize(app);
        }
        Display.getDisplay(this).setCurrent(app);
        MusicPlayer.playTrack(MidletApp.musicCount);
    }

    protected void pauseApp()
    {
        MusicPlayer.stopAll();
    }

    protected void destroyApp(boolean unconditional)
    {
        MusicPlayer.shutdown();
    }

    public static MainMidlet instance;
    private MidletApp app;
}

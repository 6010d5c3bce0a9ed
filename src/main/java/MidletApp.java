/**
 * The app's screen: a full-screen canvas that also holds the number of numbered music tracks.
 */
public class MidletApp
        extends FullScreenCanvas
{
    /**
     * Tracks /0.mid up to musicCount-1; slot musicCount is the menu track, /mm.mid.
     */
    public static int musicCount = 6;
}

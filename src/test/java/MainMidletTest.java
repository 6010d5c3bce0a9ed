/*
 * Starts MainMidlet once in a headless MicroEmulator and checks the static MusicPlayer through the
 * track players it keeps in MusicPlayer.players. Every test runs on the same started MIDlet and
 * shared statics, so restoreStatics puts the flags back and stops playback after each one.
 * Threaded playback is observed by polling a track's Player state with waitForState. The record
 * helper swaps a player for a logging proxy to see which calls playback made on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator once, as the host does, and drives MusicPlayer through it.
 */
public class MainMidletTest
{
    /**
     * Equals MidletApp.musicCount, the slot of the menu track that startApp plays.
     */
    private static final int MENU = 6;
    private static boolean menuTrackStarted;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
        // Captured once here, because later tests stop or replace the menu track and only the
        // first test checks it.
        menuTrackStarted = waitForState(MENU, Player.STARTED);
    }

    /**
     * Tests run in no fixed order, so each must leave the threaded default with no pending request
     * and nothing playing.
     */
    @After
    public void restoreStatics()
    {
        MusicPlayer.threadedPlayback = true;
        MusicPlayer.keepSameTrack = false;
        MusicPlayer.autoDeallocate = false;
        MusicPlayer.requestedTrack = -1;
        MusicPlayer.stopAll();
    }

    @Test
    public void startShowsTheAppAndPlaysTheMenuTrackThroughTheThread() throws Exception
    {
        Displayable shown = Display.getDisplay(MainMidlet.instance).getCurrent();
        assertTrue(shown instanceof MidletApp);
        Field fullScreen = Displayable.class.getDeclaredField("fullScreenMode");
        fullScreen.setAccessible(true);
        assertTrue(fullScreen.getBoolean(shown));
        assertEquals(176, shown.getWidth());
        assertEquals(204, shown.getHeight());
        assertEquals(MENU, MidletApp.musicCount);
        // The thread is expected to be running already, started through startApp's playTrack call.
        assertTrue(MusicPlayer.playerThread.isAlive());
        assertTrue(menuTrackStarted);
    }

    @Test
    public void threadPlaysOnlyTheNewestQueuedTrackAndStopsTheOneBefore() throws Exception
    {
        MusicPlayer.playTrack(1);
        assertTrue(waitForState(1, Player.STARTED));
        // Logging begins before track 3 is queued, so any start the thread makes on it would be
        // listed.
        List<String> skipped = record(3);
        MusicPlayer.playTrack(3);
        // Queued right after 3, so the thread should see only 2 as the newest request and never
        // start 3.
        MusicPlayer.playTrack(2);
        assertTrue(waitForState(2, Player.STARTED));
        assertEquals(2, MusicPlayer.currentTrack);
        assertTrue(MusicPlayer.players[1].getState() != Player.STARTED);
        assertFalse(skipped.contains("start"));
    }

    @Test
    public void directPlaybackStartsAtOnceAndKeepsTheSameTrack()
    {
        MusicPlayer.threadedPlayback = false;
        MusicPlayer.playTrack(3);
        assertEquals(Player.STARTED, MusicPlayer.players[3].getState());
        assertEquals(3, MusicPlayer.currentTrack);
        MusicPlayer.keepSameTrack = true;
        // The proxy shows whether replaying the current track with keepSameTrack set makes a stop
        // call.
        List<String> calls = record(3);
        MusicPlayer.playTrack(3);
        assertEquals(Player.STARTED, MusicPlayer.players[3].getState());
        assertFalse(calls.contains("stop"));
    }

    @Test
    public void requestedTrackIsPreparedOnceTheCurrentOneStops() throws Exception
    {
        MusicPlayer.playTrack(1);
        assertTrue(waitForState(1, Player.STARTED));
        // Set directly rather than through playTrack, so the change happens only when the current
        // track stops.
        MusicPlayer.requestedTrack = 4;
        MusicPlayer.stopAll();
        assertTrue(waitForState(4, Player.PREFETCHED));
        assertEquals(4, MusicPlayer.currentTrack);
        // The stopped track is expected back in REALIZED, its prefetched resources released.
        assertEquals(Player.REALIZED, MusicPlayer.players[1].getState());
    }

    @Test
    public void autoDeallocateFreesATrackThatStoppedWithNoChangePending() throws Exception
    {
        MusicPlayer.autoDeallocate = true;
        MusicPlayer.playTrack(5);
        assertTrue(waitForState(5, Player.STARTED));
        MusicPlayer.stopAll();
        assertTrue(waitForState(5, Player.REALIZED));
    }

    @Test
    public void stopAllStopsEveryStartedPlayer() throws Exception
    {
        MusicPlayer.playTrack(0);
        assertTrue(waitForState(0, Player.STARTED));
        MusicPlayer.stopAll();
        for(int i = 0; i < MusicPlayer.players.length; i++)
        {
            // Empty slots are allowed, since only tracks that were played have a Player.
            assertTrue(MusicPlayer.players[i] == null
                    || MusicPlayer.players[i].getState() != Player.STARTED);
        }
    }

    @Test
    public void shutdownClosesEverythingAndALaterPlayBuildsItAgain() throws Exception
    {
        Thread thread = MusicPlayer.playerThread;
        Player[] players = MusicPlayer.players;
        MusicPlayer.shutdown();
        // The timeout keeps the test from hanging if the thread never ends.
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertNull(MusicPlayer.players);
        for(int i = 0; i < players.length; i++)
        {
            assertTrue(players[i] == null || players[i].getState() == Player.CLOSED);
        }
        // Playing after shutdown is expected to rebuild the players array and start a new thread.
        MusicPlayer.playTrack(2);
        assertTrue(waitForState(2, Player.STARTED));
        assertTrue(MusicPlayer.playerThread.isAlive());
    }

    @Test
    public void aTrackThatPlayedToItsEndPlaysAgain() throws Exception
    {
        MusicPlayer.playTrack(2);
        assertTrue(waitForState(2, Player.STARTED));
        // Waits for the track to reach its end on its own; a second play must then start it again.
        assertTrue(waitForState(2, Player.CLOSED));
        MusicPlayer.playTrack(2);
        assertTrue(waitForState(2, Player.STARTED));
    }

    @Test
    public void vibrationBeforeTheLastOneEndsIsDropped()
    {
        long saved = MusicPlayer.lastVibrateTime;
        try
        {
            MusicPlayer.lastVibrateTime = 0L;
            long before = System.currentTimeMillis();
            MusicPlayer.vibrate2(200);
            long next = MusicPlayer.lastVibrateTime;
            // A 200 ms vibration should move the end mark to at least 207 ms after the call began
            // and no later than 207 ms after it returned.
            assertTrue(next >= before + 207 && next <= System.currentTimeMillis() + 207);
            MusicPlayer.vibrate2(50);
            // The 50 ms call comes before that mark, so it must leave the mark unchanged.
            assertEquals(next, MusicPlayer.lastVibrateTime);
        }
        finally
        {
            MusicPlayer.lastVibrateTime = saved;
        }
    }

    /**
     * Polls every 5 ms for up to 5 s and returns false on timeout. The array is read into a local
     * on each pass because shutdown sets it to null.
     */
    private static boolean waitForState(int track, int state) throws InterruptedException
    {
        for(long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; )
        {
            Player[] players = MusicPlayer.players;
            if(players != null && players[track] != null && players[track].getState() == state)
            {
                return true;
            }
            Thread.sleep(5L);
        }
        return false;
    }

    /**
     * Wraps a track's player so that the names of the calls made on it are listed.
     */
    private static List<String> record(int track)
    {
        final Player player = MusicPlayer.players[track];
        // Synchronized because the player thread may add entries while the test reads the list.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // The proxy takes the array slot, so calls made through MusicPlayer.players[track] are
        // listed and then forwarded to the real player.
        MusicPlayer.players[track] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] {Player.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable
                    {
                        calls.add(method.getName());
                        return method.invoke(player, args);
                    }
                });
        return calls;
    }
}

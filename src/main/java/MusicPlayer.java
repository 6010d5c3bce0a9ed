/*
 * Plays track resources bundled as MIDI or AMR through MMAPI players, with one player per track
 * slot held in a shared static array. Callers use the static methods: playTrack either queues an
 * id for a low-priority polling thread or, when threadedPlayback is off, switches tracks at once.
 * Each pass of the thread takes the newest queued id, stops the current player, optionally
 * deallocates it, then realizes, prefetches and starts the new one. initialize has to run before
 * any track loads, since resources are found through the host's class; shutdown stops the thread
 * and closes every player. vibrate2 throttles device vibration on its own.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All state is static; the one instance made by initialize serves only as the Runnable handed to
 * the playback thread.
 */
public final class MusicPlayer
                implements Runnable
{

                /**
                 * Private, so initialize is the only way in; the track count is forced to 6 here,
                 * as in initialize and createPlayer, whenever useDefaultCount is set.
                 */
                private MusicPlayer(MidletApp app)
                {
                        host = app;
                        if(useDefaultCount)
                        {
                                MidletApp.musicCount = 6;
                        }
                }

                public static final void initialize(MidletApp app)
                {
                        instance = new MusicPlayer(app);
                        if(useDefaultCount)
                        {
                                MidletApp.musicCount = 6;
                        }
                }

                // 스레드
                public final void run()
                {
                        // Loop of the playback thread: each pass checks running, handles a
                        // requested track, may release an idle player, then plays the newest
                        // queued id, sleeping 20 ms in total. lastTrack is local, so it starts
                        // again at -1 whenever a new thread starts.
                        int lastTrack = -1;
                        // createPlayers skips slots that are already filled, so calling it again
                        // costs nothing when startThread has already built the players.
                        if(players == null)
                        {
                                createPlayers();
                        }
                        do
                        {
                            // running is read only at the top of a pass, so a pass already under
                            // way still finishes its queued play before the thread ends.
                            if(!running)
                            {
                                    break;
                            }
                            
                            // 변경 요청된 음악이면 이전 음악이 완전히 끝난 후로 변경 시도 
                            if(requestedTrack >= 0 && lastTrack >= 0 && lastTrack != requestedTrack
                                && !isTrackPlaying())
                            {
                                    // With start false the requested player is only prepared, not
                                    // started; lastTrack then records it, so this branch fires
                                    // once per change of request.
                                    switchTrack(requestedTrack, false);
                                    lastTrack = requestedTrack;
                                    currentTrack = lastTrack;
                            }

                            // Needs both deallocateOnSwitch and autoDeallocate, which is off by
                            // default, and no pending request; the idle player is freed once it
                            // stops, and lastTrack is cleared so this runs once.
                            if(deallocateOnSwitch && autoDeallocate && requestedTrack < 0
                                && lastTrack >= 0 && !isTrackPlaying())
                            {
                                    releasePlayer(lastTrack);
                                    lastTrack = -1;
                            }

                            try
                            {
                                    Thread.sleep(3L);
                            }
                            catch(Exception exception) { }

                            if(queuedTrack >= 0)
                            {
                                    // Only the newest queued id is played; playTrack overwrites
                                    // queuedTrack, so earlier requests made within one pass are
                                    // lost. It is taken before playing, so a request made while
                                    // this track starts is kept for the next pass.
                                    int trackId = queuedTrack;
                                    queuedTrack = -1;
                                    playTrackNow(trackId);
                                    lastTrack = trackId;
                            }

                            try
                            {
                                    // Together the two sleeps make each pass last at least 20 ms,
                                    // so a queued id can wait about that long before it plays.
                                    Thread.sleep(17L);
                            }
                            catch(Exception exception) { }
                        } while(true);
                }

                /**
                 * Builds the players, then, in threaded mode, sets running and starts a polling
                 * thread if none is held; after shutdown has nulled playerThread a fresh thread is
                 * made.
                 */
                private static void startThread()
                {
                        if(players == null)
                        {
                                createPlayers();
                        }
                        if(threadedPlayback)
                        {
                                running = true;
                                if(playerThread == null)
                                {
                                        playerThread = new Thread(instance);
                                        playerThread.start();
                                }
                                // Polling runs at the lowest priority, so it yields to the
                                // game's own threads.
                                if(playerThread.getPriority() != Thread.MIN_PRIORITY)
                                {
                                        playerThread.setPriority(Thread.MIN_PRIORITY);
                                }
                        }
                }

                /**
                 * A null array means nothing has started yet or shutdown has run, so the players
                 * and thread are set up first. In threaded mode the id is only stored, and a
                 * second call before the thread's next pass replaces it.
                 */
                public static final void playTrack(int trackId)
                {
                        if(players == null)
                        {
                                startThread();
                        }
                        if(threadedPlayback)
                        {
                                queuedTrack = trackId;
                        } else
                        {
                                playTrackNow(trackId);
                        }
                }

                /**
                 * Synchronous path used by the thread and by unthreaded mode; the player is
                 * started before this returns.
                 */
                private static void playTrackNow(int trackId)
                {
                        if(players == null)
                        {
                                startThread();
                        }
                        switchTrack(trackId, true);
                }
                /**
                 * With keepSameTrack set, a request for the track that is already playing returns
                 * at once and touches nothing.
                 */
                private static void switchTrack(int trackNo, boolean start)
                {
                        if(keepSameTrack && isTrackPlaying() && trackNo == currentTrack)
                        {
                                return;
                        }
                        // Stopping first moves a started player back to PREFETCHED, the only state
                        // in which releasePlayer deallocates it.
                        stopCurrent();
                        // The same track is not released, so replaying it needs no new prefetch;
                        // with currentTrack at -1 the lookup throws inside releasePlayer and is
                        // ignored.
                        if(deallocateOnSwitch && trackNo != currentTrack)
                        {
                                releasePlayer(currentTrack);
                        }
                        prepareTrack(trackNo);
                        try
                        {
                            if(start)
                            {
                                    // If start throws, currentTrack keeps its old value, so
                                    // isTrackPlaying goes on reporting the previous player.
                                    players[trackNo].start();
                            }
                            currentTrack = trackNo;
                        }
                        catch(Exception exception) { }
                }

                /**
                 * True only for a current track whose player exists and is STARTED; a null array
                 * or bad index throws and counts as false. A track that ended by itself returns to
                 * PREFETCHED and so counts as not playing.
                 */
                private static boolean isTrackPlaying()
                {
                        try
                        {
                                if(currentTrack >= 0
                                        && players[currentTrack] != null
                                        && players[currentTrack].getState() == Player.STARTED)
                                {
                                        return true;
                                }
                        }
                        catch(Exception exception) { }
                        return false;
                }

                private static void stopCurrent()
                {
                        if(currentTrack >= 0)
                        {
                                stopPlayer(currentTrack);
                        }
                }

                /**
                 * Pauses every player but leaves them allocated and currentTrack unchanged; does
                 * nothing before the players exist.
                 */
                public static void stopAll()
                {
                        if(players == null)
                        {
                                return;
                        }
                        try
                        {
                                for(int i = 0; i < players.length; i++)
                                {
                                        stopPlayer(i);
                                }

                        }
                        catch(Exception exception) { }
                }

                /**
                 * Stops and closes one player and empties its slot even when close throws, so
                 * prepareTrack later builds a fresh one.
                 */
                private static void closePlayer(int trackId)
                {
                        try
                        {
                                if(players[trackId].getState() == Player.STARTED)
                                {
                                        players[trackId].stop();
                                }
                                players[trackId].close();
                        }
                        catch(Exception exception) { }
                        players[trackId] = null;
                }

                /**
                 * A negative id, meaning no current track, and an empty slot are skipped; only a
                 * STARTED player is stopped, which leaves it PREFETCHED.
                 */
                private static void stopPlayer(int trackNo)
                {
                        if(trackNo < 0 || players[trackNo] == null)
                        {
                                return;
                        }
                        try
                        {
                                if(players[trackNo].getState() == Player.STARTED)
                                {
                                        players[trackNo].stop();
                                }
                        }
                        catch(Exception exception) { }
                }

                /**
                 * Brings one player to PREFETCHED by creating it if missing, rebuilding it if
                 * closed and realizing it if needed. A player already PREFETCHED or STARTED fails
                 * the REALIZED check and is left as it is.
                 */
                private static void prepareTrack(int trackNo)
                {
                        try
                        {
                                if(players[trackNo] == null)
                                {
                                        createPlayer(trackNo);
                                }
                                if(players[trackNo] == null)
                                {
                                        return;
                                }
                                // MMAPI cannot reuse a closed player, so the slot is emptied and
                                // loaded again.
                                if(players[trackNo].getState() == Player.CLOSED)
                                {
                                        players[trackNo] = null;
                                        createPlayer(trackNo);
                                }
                                if(players[trackNo].getState() == Player.UNREALIZED)
                                {
                                        players[trackNo].realize();
                                }
                                if(players[trackNo].getState() != Player.REALIZED)
                                {
                                        return;
                                }
                                players[trackNo].prefetch();
                        }
                        catch(Exception exception) { }
                }

                /**
                 * Deallocates only a PREFETCHED player, returning it to REALIZED so it frees its
                 * audio resources; other states, empty slots and bad indexes are left alone.
                 */
                private static void releasePlayer(int trackNo)
                {
                        try
                        {
                                if(players[trackNo] == null
                                        || players[trackNo].getState() != Player.PREFETCHED)
                                {
                                        return;
                                }
                                players[trackNo].deallocate();
                        }
                        catch(Exception exception) { }
                }

                public static void shutdown()
                {
                        // Cleared before the thread stops, so a pass that has not yet read the
                        // queue plays nothing new.
                        queuedTrack = -1;
                        requestedTrack = -1;
                        if(threadedPlayback)
                        {
                                running = false;
                                // If no thread exists, join fails on null and the error is
                                // ignored.
                                try
                                {
                                        // Waits until the loop has seen running as false and
                                        // ended, so a later playTrack cannot start a second
                                        // thread beside it.
                                        playerThread.join();
                                }
                                catch(Exception exception) { }
                                playerThread = null;
                        }
                        if(players != null)
                        {
                                try
                                {
                                        for(int i = 0; i < players.length; i++)
                                        {
                                                closePlayer(i);
                                        }

                                }
                                catch(Exception exception) { }
                        }
                        players = null;
                }

                // 플레이어 생성
                private static void createPlayers()
                {
                        // One slot for each numbered track plus a last slot for the extra track,
                        // so musicCount 6 gives slots 0 to 6. Every empty slot is loaded, so all
                        // resources are opened up front.
                        if(players == null)
                        {
                                players = new Player[MidletApp.musicCount + 1];
                        }
                        for(int i = 0; i < players.length; i++)
                        {
                                if(players[i] == null)
                                {
                                        createPlayer(i);
                                }
                        }

                }

                /**
                 * Maps a slot to its resource name and loads it, skipping a slot already filled.
                 * With musicCount 6, slot 3 becomes "/3.mid" and slot 6, the last, becomes
                 * "/mm.mid".
                 */
                private static void createPlayer(int trackId)
                {
                        if(useDefaultCount)
                        {
                                MidletApp.musicCount = 6;
                        }

                        // Lets a single track load before createPlayers has built the array.
                        if(players == null)
                        {
                                players = new Player[MidletApp.musicCount + 1];
                        }

                        if(players[trackId] != null)
                        {
                                return;
                        }

                        String trackPath = "/" + trackId + ".mid";
                        if(trackId == MidletApp.musicCount)
                        {
                            trackPath = "/mm.mid";
                        }
                        loadPlayer(trackPath, trackId);
                }

                /**
                 * Opens the resource through the host's class and falls back from .mid to .amr of
                 * the same name, e.g. "/3.mid" to "/3.amr"; the media type follows whichever name
                 * was tried last.
                 */
                private static void loadPlayer(String trackPath, int trackId)
                {
                        // 플레이어 생성.
                        players[trackId] = null;
                        InputStream audioInput = null;
                        try
                        {
                                // A null host throws here and is ignored, leaving no stream, which
                                // is why tracks load only after initialize.
                                audioInput = host.getClass().getResourceAsStream(trackPath);
                        }
                        catch(Exception exception) { }
                        try
                        {
                                if(audioInput == null && trackPath.endsWith(".mid"))
                                {
                                        trackPath =
                                                trackPath.substring(0, trackPath.length() - 4)
                                                + ".amr";
                                        audioInput =
                                                host.getClass().getResourceAsStream(trackPath);
                                }
                        }
                        catch(Exception exception) { }
                        try
                        {
                                String mediaType = "audio/midi";
                                if(trackPath.endsWith(".amr"))
                                {
                                        mediaType = "audio/amr";
                                }
                                // A null stream makes createPlayer throw, which leaves the slot
                                // empty.
                                players[trackId] = Manager.createPlayer(audioInput, mediaType);
                                players[trackId].realize();
                                // With deallocateOnSwitch the player stays REALIZED and prefetch
                                // is put off to prepareTrack, so idle tracks hold no audio
                                // resources.
                                if(deallocateOnSwitch)
                                {
                                        return;
                                }
                                players[trackId].prefetch();
                        }
                        catch(Exception exception)
                        {
                                // No player was made to hold the stream, so it is closed here.
                                try
                                {
                                        if(players[trackId] == null)
                                        {
                                                audioInput.close();
                                        }
                                }
                                catch(Exception closeException) { }
                        }
                }

                /**
                 * A call made before the previous vibration plus a 7 ms gap has ended is dropped.
                 * E.g. vibrate2(50) at time 1000 sets lastVibrateTime to 1057, so a call at 1030
                 * is ignored and one at 1057 runs.
                 */
                public static void vibrate2(int length)
                {
                        long now = System.currentTimeMillis();
                        if(now < lastVibrateTime)
                        {
                                return;
                        }
                        try
                        {
                                Display.getDisplay(MainMidlet.instance).vibrate(length);
                                
                        }
                        catch(Exception exception) { }
                        // The window is set even when vibrate throws, so a failed call still
                        // blocks the calls that follow for that span.
                        lastVibrateTime =
                                now + length + 7L;
                }

                /**
                 * When set, players are prefetched only when they are about to play, and the
                 * previous track is deallocated on a switch.
                 */
                public static boolean deallocateOnSwitch = true;
                public static boolean keepSameTrack = false;
                /**
                 * When set, the constructor, initialize and every createPlayer call reset
                 * musicCount to 6, overriding any value set elsewhere.
                 */
                public static boolean useDefaultCount = true;
                /**
                 * Chooses between queueing for the polling thread and playing on the caller's
                 * thread; playTrack reads it on each call.
                 */
                public static boolean threadedPlayback = true;
                /**
                 * Read at the top of each pass; shutdown clears it and startThread sets it again.
                 */
                public static boolean running = true;
                /**
                 * Slot of the track last switched to, or -1 before any switch.
                 */
                public static int currentTrack = -1;
                /**
                 * Id waiting for the thread; a negative value means none, and shutdown sets it to
                 * -1.
                 */
                public static int queuedTrack;
                /**
                 * Track the thread prepares once the current one stops; a negative value means
                 * none.
                 */
                public static int requestedTrack = -1;
                /**
                 * Time in currentTimeMillis units before which vibrate2 ignores calls.
                 */
                public static long lastVibrateTime = 0L;
                /**
                 * Indexed by track slot; null until first built and again after shutdown.
                 */
                public static Player players[];
                public static MusicPlayer instance;
                public static Thread playerThread;
                public static MidletApp host;
                /**
                 * Lets the thread release an idle player without a switch; it takes effect only
                 * together with deallocateOnSwitch.
                 */
                public static boolean autoDeallocate = false;
                
}

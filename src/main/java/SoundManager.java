import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A worker thread polls every 50 ms and takes one step per tick towards the requested sound, so
 * switching sounds takes several ticks.
 */
public final class SoundManager implements Runnable
{
    public static final String[] soundNames = { "splash", "inthecup", "putt", "ballhit", "title" };
    private static final int soundFlags[] = { 0, 0, 0, 2, 1 };
    private byte[][] soundData = new byte[SoundManager.soundNames.length][];
    private Player player;
    private volatile int pendingSound = -1;
    private volatile int loopCount = -1;
    private int currentSound = -1;
    private volatile Thread worker;
    
    public SoundManager()
    {
        // Each sound is read into this buffer up to its end, so at most 8000 bytes of a file are
        // kept; a failed load leaves that slot null.
        byte[] buffer = new byte[8000];
        for (int i = 0; i < SoundManager.soundNames.length; ++i) {
            try {
                
                // The leading "/" makes the resource path absolute.
                final InputStream stream = System.out.getClass().getResourceAsStream("/" + soundNames[i] + ".mid");
                int bytesRead = 0;
                int n;
                while (bytesRead < buffer.length && (n = stream.read(buffer, bytesRead, buffer.length - bytesRead)) > 0) {
                    bytesRead += n;
                }
                stream.close();
                soundData[i] = new byte[bytesRead];
                System.arraycopy(buffer, 0, soundData[i], 0, bytesRead);
                
                
            } catch (final Throwable t) {}
        }
        worker = new Thread(this);
        worker.start();
    }
    
    /**
     * Each call is guarded on its own so a failing stop still lets deallocate and close run;
     * currentSound is cleared even when no player exists.
     */
    private void releasePlayer()
    {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable t) {}
            try {
                player.deallocate();
            } catch (Throwable t) {}
            try {
                player.close();
            } catch (Throwable t) {}
            player = null;
        }
        currentSound = -1;
    }
    
    /**
     * Ends the worker thread and releases its player.
     */
    public final void shutdown()
    {
        worker = null;
        releasePlayer();
    }
    
    public final void play(final int soundIndex)
    {
        request(soundIndex, 0);
    }
    
    public final void request(final int soundIndex, final int loops)
    {
        // Out-of-range indexes are dropped, and while a request is pending any new one is dropped,
        // so the first request wins until the worker takes it. The loop count is set first, so the
        // worker never sees the new sound with the old count.
        if (soundIndex > -1 && soundIndex < SoundManager.soundNames.length && pendingSound == -1) {
            loopCount = loops;
            pendingSound = soundIndex;
        }
    }
    
    public final void run()
    {
        // The loop ends once this thread is no longer the worker.
        while (Thread.currentThread() == worker) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {}
            if (pendingSound > -1) {
                if (currentSound != pendingSound && currentSound != -1 || player != null && player.getState() == Player.CLOSED) {
                    // another sound is active, or the host closed the player at end of media:
                    // release it first
                    releasePlayer();
                } else if (currentSound == pendingSound && player != null && player.getState() == Player.STARTED) {
                    // requested sound is already playing
                    pendingSound = -1;
                } else if (player == null) {
                    // create a player for the requested sound
                    prepare(pendingSound);
                } else {
                    try {
                        // A loop count of -1 only marks the sound current without starting it.
                        if (loopCount != -1) {
                            // Restarting the sound that is already loaded stops and deallocates it
                            // before start.
                            if (currentSound == pendingSound) {
                                try {
                                    player.stop();
                                } catch (Throwable t) {}
                                try {
                                    player.deallocate();
                                } catch (Throwable t) {}
                            }
                            player.start();
                        }
                        currentSound = pendingSound;
                    } catch (Exception ex) {
                        // A failed start drops the player and the request.
                        releasePlayer();
                    }
                    pendingSound = -1;
                }
            }
        }
        // A tick that ran while shutdown() released the player may have made a new one.
        releasePlayer();
    }
    
    /**
     * If creation fails the player stays null and the request is dropped, so later ones are taken.
     */
    public final void prepare(final int soundIndex)
    {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), "audio/midi");
        } catch (Exception ex) {
            pendingSound = -1;
        }
    }
}

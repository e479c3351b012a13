/*
 * Checks SoundManager on its own, with no MIDlet launched. Requests go in through play and request
 * and a worker thread takes them, so each test polls the private fields currentSound, pendingSound
 * and player until the worker has acted. A new manager is made before each test and shut down
 * after it, ending its worker.
 */
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Needs stubs/asound.conf through ALSA_CONFIG_PATH, so that MIDI players start. The worker's
 * request state is private: the tests read it where no public call shows it.
 */
public class SoundManagerTest
{
    private SoundManager sounds;
    
    @Before
    public void create()
    {
        this.sounds = new SoundManager();
    }
    
    @After
    public void shutdown()
    {
        this.sounds.shutdown();
    }
    
    private Object state(final String name)
    {
        return Emulator.field(this.sounds, name);
    }
    
    private Player player()
    {
        return (Player)state("player");
    }
    
    private void awaitCurrent(final int sound, final int playerState)
    {
        // pendingSound -1 means the worker has taken the request; the player must also have
        // reached the given state.
        Emulator.await("sound " + sound + " is current in state " + playerState, () -> state("currentSound").equals(sound) && state("pendingSound").equals(-1) && player() != null && player().getState() == playerState);
    }
    
    @Test
    public void playBringsTheSoundToAStartedPlayer()
    {
        this.sounds.play(3);
        awaitCurrent(3, Player.STARTED);
    }
    
    @Test
    public void outOfRangeAndWhilePendingRequestsAreDropped()
    {
        // Indices 5 and -1 lie outside the sounds, so neither becomes pending.
        this.sounds.request(5, 0);
        this.sounds.request(-1, 0);
        assertEquals(-1, state("pendingSound"));
        this.sounds.play(2);
        // Sound 2 is still pending when sound 0 is asked for, so the later request is dropped and
        // 2 is what plays.
        this.sounds.play(0);
        assertEquals(2, state("pendingSound"));
        awaitCurrent(2, Player.STARTED);
    }
    
    @Test
    public void switchingReleasesTheOldPlayerAndAFinishedSoundRestarts()
    {
        this.sounds.play(4);
        awaitCurrent(4, Player.STARTED);
        final Player title = player();
        this.sounds.play(2);
        awaitCurrent(2, Player.STARTED);
        // Switching from the title to sound 2 closes the title's player.
        assertEquals(Player.CLOSED, title.getState());
        Emulator.await("putt has finished", () -> player() == null || player().getState() != Player.STARTED);
        // Once sound 2 has finished, asking for it again while it is still current starts it anew.
        this.sounds.play(2);
        awaitCurrent(2, Player.STARTED);
    }
    
    @Test
    public void loopsMinusOneMarksTheSoundCurrentWithoutStartingIt()
    {
        // With loops -1 the sound becomes current and gets a player that is not started.
        this.sounds.request(1, -1);
        Emulator.await("the request is taken", () -> state("pendingSound").equals(-1));
        assertEquals(1, state("currentSound"));
        assertNotNull(player());
        assertNotEquals(Player.STARTED, player().getState());
    }
    
    @Test
    public void shutdownEndsTheWorkerAndReleasesThePlayer() throws Exception
    {
        this.sounds.play(4);
        awaitCurrent(4, Player.STARTED);
        final Thread worker = (Thread)state("worker");
        final Player title = player();
        // shutdown must end the worker within a second, clear player and close the one that was
        // playing.
        this.sounds.shutdown();
        worker.join(1000);
        assertFalse(worker.isAlive());
        assertNull(player());
        assertEquals(Player.CLOSED, title.getState());
    }
}

/*
 * Checks App end to end inside MicroEmulator: each test launches a fresh MIDlet, drives its
 * lifecycle through MIDletAccess and its keys and commands through DisplayAccess, then reads the
 * canvas's and sound manager's private fields by reflection. The canvas thread and the sound
 * worker act asynchronously, so results are polled with Emulator.await rather than read once.
 * Thread counts from Emulator.threadsIn tell a reused canvas from a new one and a finished MIDlet
 * from a running one.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each test launches App in MicroEmulator and destroys it afterwards.
 */
public class AppTest
{
    private MIDlet app;
    private MIDletAccess access;
    
    @Before
    public void launch()
    {
        this.app = Emulator.launch();
        // The emulator's handle on this MIDlet; its pauseApp, startApp and destroyApp calls reach
        // App as the emulator's own lifecycle would.
        this.access = MIDletBridge.getMIDletAccess(this.app);
    }
    
    @After
    public void destroy() throws Exception
    {
        // The next launch first waits for the canvas and sound threads of this one to end, so each
        // test starts clean.
        this.access.destroyApp(true);
    }
    
    private Displayable canvas()
    {
        return Display.getDisplay(this.app).getCurrent();
    }
    
    private static void awaitStarted(final Object canvas, final int sound)
    {
        // The sound manager is read once; only its fields are polled, and currentSound comes back
        // boxed, so equals compares it with the autoboxed sound.
        final Object sounds = Emulator.field(canvas, "soundManager");
        Emulator.await("sound " + sound + " has started", () -> {
            final Player player = (Player)Emulator.field(sounds, "player");
            // player stays null until the worker has built one, so it is checked before getState.
            return Emulator.field(sounds, "currentSound").equals(sound) && player != null && player.getState() == Player.STARTED;
        });
    }
    
    @Test
    public void launchShowsTheGameCanvasAndStartsTheTitleMusic()
    {
        // Compared by name: the canvas's class comes from the emulator's class loader, so it would
        // not equal the test class path's GameCanvas.
        assertEquals("GameCanvas", canvas().getClass().getName());
        awaitStarted(canvas(), 4);
        // Exactly one run loop; a second would mean the canvas's thread was started twice.
        assertEquals(1, Emulator.threadsIn("GameCanvas"));
    }
    
    @Test
    public void pauseThenStartResumesTheSameCanvas() throws Exception
    {
        final Displayable canvas = canvas();
        // Pausing keeps the canvas and only sets its paused flag, which stops run from repainting;
        // startApp clears it without a second thread.
        this.access.pauseApp();
        assertEquals(Boolean.TRUE, Emulator.field(canvas, "paused"));
        this.access.startApp();
        assertSame(canvas, canvas());
        assertEquals(Boolean.FALSE, Emulator.field(canvas, "paused"));
        assertEquals(1, Emulator.threadsIn("GameCanvas"));
    }
    
    @Test
    public void destroyEndsTheThreadsAndALaterStartBuildsAFreshCanvas() throws Exception
    {
        final Displayable canvas = canvas();
        // App's own destroyApp: the emulator's would also end the MIDlet's context, after which no
        // startApp comes.
        this.app.getClass().getMethod("destroyApp", boolean.class).invoke(this.app, Boolean.TRUE);
        Emulator.await("the canvas and sound threads end", () -> Emulator.threadsIn("GameCanvas") + Emulator.threadsIn("SoundManager") == 0);
        // App drops its canvas on destroy, so the later startApp has to build a fresh one, which
        // assertNotSame checks.
        assertNull(Emulator.field(this.app, "canvas"));
        this.access.startApp();
        Emulator.await("a canvas is current", () -> canvas() != null);
        assertNotSame(canvas, canvas());
        assertEquals("GameCanvas", canvas().getClass().getName());
    }
    
    @Test
    public void keyThreePlaysPutt()
    {
        // The title request must be taken first: a play made while another is still pending is
        // dropped, and KEY_NUM3 minus KEY_NUM1 gives sound 2.
        awaitStarted(canvas(), 4);
        this.access.getDisplayAccess().keyPressed(Canvas.KEY_NUM3);
        awaitStarted(canvas(), 2);
    }
    
    @Test
    public void exitCommandEndsTheMidlet() throws Exception
    {
        // getCommands is not public, so it is opened by reflection; element 0 is the Exit command
        // the constructor adds.
        final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        final Command exit = (Command)((Vector)getCommands.invoke(canvas())).elementAt(0);
        assertEquals(Command.EXIT, exit.getCommandType());
        // The command reaches GameCanvas.commandAction, which calls App.quit, so another MIDlet
        // becomes current and both threads must end.
        this.access.getDisplayAccess().commandAction(exit, canvas());
        assertNotSame(this.app, MIDletBridge.getCurrentMIDlet());
        Emulator.await("the canvas and sound threads end", () -> Emulator.threadsIn("GameCanvas") + Emulator.threadsIn("SoundManager") == 0);
    }
    
    @Test
    public void titleScreenShowsTheFontsGlyphsAndTheInlineImage()
    {
        final Displayable canvas = canvas();
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        final Image screen = Image.createImage(width, height);
        final DisplayAccess display = this.access.getDisplayAccess();
        // Before the font loads, paint draws only the black background.
        Emulator.await("the font is loaded", () -> Emulator.field(canvas, "font") != null);
        display.paint(screen.getGraphics());
        final int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, 0, 0, width, height);
        int heading = 0;
        int white = 0;
        int image = -1;
        for (int i = 0; i < rgb.length; ++i) {
            // Alpha is masked off; every pixel must be black, the heading colour FFCC00 (the
            // doubled digits of "/coFC0"), white text or the image's grey 808080.
            final int color = rgb[i] & 0xFFFFFF;
            heading += color == 0xFFCC00 ? 1 : 0;
            white += color == 0xFFFFFF ? 1 : 0;
            if (color == 0x808080 && image == -1) {
                // The first grey pixel in row-major order is taken as the image's top left corner.
                image = i;
            }
            assertTrue(Integer.toHexString(color), color == 0 || color == 0xFFCC00 || color == 0xFFFFFF || color == 0x808080);
        }
        assertTrue("heading in /coFC0", heading > 20);
        assertTrue("white text", white > 200);
        assertTrue("inline image", image >= 0);
        // The 8 pixel wide image and one spacing pixel, then a space 3 wide and its spacing, lie
        // before the line's first glyph.
        final int x = image % width;
        final int y = image / width;
        int firstGlyph = width;
        // Over the image's 8 rows, the leftmost white pixel right of the image is the "E" of
        // "Exit".
        for (int row = y; row < y + 8; ++row) {
            for (int column = x + 8; column < width; ++column) {
                if ((rgb[row * width + column] & 0xFFFFFF) == 0xFFFFFF) {
                    firstGlyph = Math.min(firstGlyph, column);
                }
            }
        }
        assertEquals(x + 13, firstGlyph);
    }
}

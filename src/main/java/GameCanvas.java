import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen: its thread repaints the title screen drawn with the bitmap font, keys 1 to 5
 * play the sounds, and it gives the font the size of the images embedded in text.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, ImageSource
{
    private final App app;
    private BaseFont font;
    private Image[] images;
    private SoundManager soundManager;
    private volatile boolean running = true;
    private volatile boolean paused;
    
    public GameCanvas(final App app)
    {
        this.app = app;
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }
    
    public final void startGame()
    {
        try {
            this.images = new Image[] { Image.createImage("/image.png") };
            final BaseFont font = BaseFont.create("/font.bin");
            font.imageSource = this;
            this.font = font;
        } catch (Exception ex) {}
        this.soundManager = new SoundManager();
        this.soundManager.play(4);
    }
    
    /**
     * Repaints about every 50 ms until shutdown, except while paused.
     */
    public final void run()
    {
        while (this.running) {
            if (!this.paused) {
                repaint();
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {}
        }
    }
    
    public final void pause()
    {
        this.paused = true;
    }
    
    public final void resume()
    {
        this.paused = false;
    }
    
    public final void shutdown()
    {
        this.running = false;
        if (this.soundManager != null) {
            this.soundManager.shutdown();
        }
    }
    
    /**
     * Until startGame has loaded the font, only the cleared screen is drawn.
     */
    protected final void paint(final Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        final BaseFont font = this.font;
        if (font != null) {
            g.setColor(0xFFFFFF);
            int y = 8;
            font.drawString(g, "/coFC0Keys/cc 1 to 5 play sounds", getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < SoundManager.soundNames.length; ++i) {
                y += font.getLineHeight() << 1;
                font.drawString(g, (i + 1) + "  " + SoundManager.soundNames[i], 16, y, Graphics.TOP | Graphics.LEFT);
            }
            y += font.getLineHeight() << 1;
            // The font leaves the image's width free after "/i00"; the image is drawn in that gap.
            font.drawString(g, "/i00 Exit ends the game", 16, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.images[0], 16, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Keys 1 to 5 play sounds 0 to 4.
     */
    protected final void keyPressed(final int keyCode)
    {
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM5 && this.soundManager != null) {
            this.soundManager.play(keyCode - Canvas.KEY_NUM1);
        }
    }
    
    /**
     * The only command is Exit.
     */
    public final void commandAction(final Command command, final Displayable displayable)
    {
        this.app.quit();
    }
    
    public final int imageWidth(final int id)
    {
        return this.images[id].getWidth();
    }
    
    public final int imageHeight(final int id)
    {
        return this.images[id].getHeight();
    }
}

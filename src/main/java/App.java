/*
 * Runs the MIDlet lifecycle around one GameCanvas: the first startApp builds, shows and threads it
 * and starts the game, later calls resume it, pauseApp pauses it, and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet 
{
    private GameCanvas canvas;
    
    public final void destroyApp(boolean unconditional)
    {
        if (canvas != null) {
            canvas.shutdown();
            // Clearing the field makes a later startApp build a fresh canvas.
            canvas = null;
        }
        Display.getDisplay(this).setCurrent(null);
    }
    
    public final void pauseApp()
    {
        canvas.pause();
    }
    
    public final void startApp()
    {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            try {
                new Thread(canvas).start();
            } catch (Error e) {
                quit();
            }
            canvas.startGame();
        } else {
            canvas.resume();
        }
    }
    
    public final void quit()
    {
        destroyApp(false);
        notifyDestroyed();
    }
}

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts App in MicroEmulator inside the test JVM, headless, as the emulator's window would, and
 * reaches into the MIDlet's objects, which come from the emulator's class loader.
 */
final class Emulator
{
    /**
     * Launches a fresh App, once the threads of earlier ones have ended, and waits until its canvas
     * is current.
     */
    static MIDlet launch()
    {
        await("earlier threads end", () -> threadsIn("GameCanvas") + threadsIn("SoundManager") == 0);
        Headless.main(new String[] { "--appclasspath", "target/classes", "App" });
        final MIDlet app = MIDletBridge.getCurrentMIDlet();
        await("the canvas is current", () -> Display.getDisplay(app).getCurrent() != null);
        return app;
    }
    
    static Object field(final Object object, final String name)
    {
        try {
            final Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    
    /**
     * Counts the live threads that are running the run method of the named class.
     */
    static int threadsIn(final String className)
    {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run")) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    static void await(final String what, final BooleanSupplier condition)
    {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

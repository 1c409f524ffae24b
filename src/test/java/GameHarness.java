import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts MainMid once per JVM in headless MicroEmulator (in-memory record store, 240x320),
 * the way the emulator starts it for a player. The game's classes are the ones MicroEmulator's MIDlet
 * class loader loaded, so the tests reach them by name through that loader. Keys are MIDP key codes.
 */
public class GameHarness {
    static Object canvas;
    static ClassLoader loader;

    static synchronized Object start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "MainMid"});
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                if (m != null) {
                    Displayable d = Display.getDisplay(m).getCurrent();
                    if (d != null && d.getClass().getName().equals("GameScreen2")) {
                        canvas = d;
                        loader = d.getClass().getClassLoader();
                    }
                }
                Thread.sleep(50);
            }
        }
        return canvas;
    }

    static Class cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    /** Instance field. */
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(String cls, String name, Object v) throws Exception {
        field(cls(cls), name).set(null, v);
    }

    static void set(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    static int num(Object v) {
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Calls a method by name and argument count; target is an object or a class name (static). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Press and release a key with MIDP key code, giving the game loop a few frames for each. */
    static void key(int code) throws Exception {
        press(code);
        release(code);
    }

    static void press(int code) throws Exception {
        call(canvas, "keyPressed", Integer.valueOf(code));
        Thread.sleep(200);
    }

    static void release(int code) throws Exception {
        call(canvas, "keyReleased", Integer.valueOf(code));
        Thread.sleep(200);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ms for the check; returns whether it held. */
    static boolean waitFor(long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) return true;
            Thread.sleep(50);
        }
        return c.ok();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}

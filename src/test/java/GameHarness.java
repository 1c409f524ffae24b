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

    /**
     * synchronized so tests on several threads launch the emulator only once.
     */
    static synchronized Object start() throws Exception {
        if (canvas == null) {
            // This must be set before MicroEmulator starts so it opens no AWT window.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "MainMid"});
            // This waits up to 20 s for GameScreen2 to appear. If it never does, canvas stays null
            // and the next start() calls Headless.main again.
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                if (m != null) {
                    Displayable d = Display.getDisplay(m).getCurrent();
                    // The match is by class name because the game's classes come from the MIDlet
                    // loader; a class literal from the test's loader would be a different class.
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
        start();
        // This goes through the MIDlet loader and initialises the class.
        return Class.forName(name, true, loader);
    }

    static Field field(Class c, String name) throws Exception {
        // Superclasses are searched so inherited private fields are found; the most derived
        // declaration wins.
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
        // Booleans become 0 or 1 so flags and numbers compare alike; any other value must be a
        // Number.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Calls a method by name and argument count; target is an object or a class name (static). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods match by name and argument count only. The first one found, starting
                // from the most derived class, is invoked whatever its parameter types.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Class[] t = m.getParameterTypes();
                    for (int i = 0; i < t.length; i++) {
                        // Varargs box ints as Integer, and reflection will not narrow them to byte
                        // or short. The array is converted in place.
                        if (t[i] == byte.class && args[i] instanceof Integer) args[i] = Byte.valueOf((byte) num(args[i]));
                        if (t[i] == short.class && args[i] instanceof Integer) args[i] = Short.valueOf((short) num(args[i]));
                    }
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Press and release a key with MIDP key code, each once the game loop has taken it. */
    static void key(int code) throws Exception {
        press(code);
        release(code);
    }

    static void press(int code) throws Exception {
        // keyPressed is called straight on the canvas, not through the emulator's key handling.
        call(canvas, "keyPressed", Integer.valueOf(code));
        taken("pressedAction");
    }

    static void release(int code) throws Exception {
        call(canvas, "keyReleased", Integer.valueOf(code));
        taken("releasedAction");
    }

    /** Waits until the loop has passed the latched key on (the field is back to 125) and drawn that frame and one more. */
    static void taken(String latch) throws Exception {
        // This also stops when running is 0, so a game that quit does not wait out the timeout. A
        // timeout returns without failing.
        waitFor(5000, () -> num(get(canvas, latch)) == 125 || num(get(canvas, "running")) == 0);
        frames(2);
    }

    /** Waits until the game loop has started n more frames (each start ends the frame before), or has stopped. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Boxed values, so they are compared with equals.
            Object t = get(canvas, "frameStartTime");
            waitFor(5000, () -> !get(canvas, "frameStartTime").equals(t) || num(get(canvas, "running")) == 0);
        }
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
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return c.ok();
    }

    interface Value {
        int get() throws Exception;
    }

    /** Waits up to 5 s for the value to become expected, then asserts it. */
    static void await(int expected, Value v) throws Exception {
        // The waitFor result is ignored; the assert then reports the value actually seen.
        waitFor(5000, () -> v.get() == expected);
        org.junit.Assert.assertEquals(expected, v.get());
    }

    /**
     * Negative codes are the device's direction, fire and soft keys. KEY0..KEY9 are the MIDP
     * keypad codes, '0'..'9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final int KEY0 = 48, KEY9 = 57;

    /** The game's engine objects. */
    static Object engine() throws Exception { return get(canvas, "engine"); }
    static Object menu() throws Exception { return get(engine(), "menuScreen"); }
    static Object hero() throws Exception { return get("GameCanvas", "heroGame"); }
    static Object screen3() throws Exception { return get("GameCanvas", "screen3"); }
    static Object vm() throws Exception { return get("GameCanvas", "scriptVm"); }
    static Object sprites() throws Exception { return get("game.engine.logic.BossAi", "sprites"); }
    static int state() throws Exception { return num(get("GameScreen", "state")); }
    static int menuState() throws Exception { return num(get(menu(), "state")); }
    static int gameScreen() throws Exception { return num(get("GameCanvas", "screen")); }
    static int mapId() throws Exception { return num(call(get("game.engine.logic.BossAi", "GameState"), "getMapId")); }

    /** A sprite method taking (list, index, more int args...). */
    static int spr(String m, int list, int idx, int... more) throws Exception {
        // call matches by argument count, so the sprite method must take exactly 2 + more.length
        // ints.
        Object[] a = new Object[2 + more.length];
        a[0] = list; a[1] = idx;
        for (int i = 0; i < more.length; i++) a[2 + i] = more[i];
        Object r = call(sprites(), m, a);
        // A void method returns null, which gives 0.
        return r == null ? 0 : num(r);
    }
    static int heroList() throws Exception { return num(get("game.engine.logic.BossAi", "heroList")); }
    static int heroIdx() throws Exception { return num(get("game.engine.logic.BossAi", "heroIndex")); }
    static int heroX() throws Exception { return spr("getX", heroList(), heroIdx()); }
    static int heroY() throws Exception { return spr("getY", heroList(), heroIdx()); }
    static int heroAction() throws Exception { return spr("getAction", heroList(), heroIdx()); }
    static void putHero(int x, int y) throws Exception { spr("setPosition", heroList(), heroIdx(), x, y); }
    static int find(int list, int id) throws Exception { return spr("findIndex", list, id); }
    static int hp() throws Exception { return num(get(hero(), "hp")); }
    /**
     * hp is a short field, and Field.set does not narrow an Integer.
     */
    static void setHp(int v) throws Exception { set(hero(), "hp", Short.valueOf((short) v)); }

    /** Main menu (GameScreen 2, MenuScreen 5) from wherever the game is, item selected by keys. */
    static void toMenu() throws Exception {
        start();
        // This waits until GameScreen state is at least 2 and not 5.
        waitFor(20000, () -> state() >= 2 && state() != 5);
        // prevState is a byte field. Setting it to 3 makes popState return to state 3, which
        // onMenuBack then leaves.
        if (state() == 4) { set(engine(), "prevState", Byte.valueOf((byte) 3)); call(engine(), "popState"); }
        if (state() == 3) call(engine(), "onMenuBack");
        waitFor(8000, () -> state() == 2);
        // At most 5 soft-right presses to back out of submenus until menu state 5.
        for (int i = 0; i < 5 && menuState() != 5; i++) key(SOFT_RIGHT);
        if (!waitFor(3000, () -> state() == 2 && menuState() == 5)) throw new AssertionError("no main menu");
    }

    /** Selects main menu item n with the right key from item 0 and confirms it with fire. */
    static void menuItem(int n) throws Exception {
        toMenu();
        set(menu(), "selected", Byte.valueOf((byte) 0));
        // selected was forced to 0 above, so item n is exactly n right presses.
        for (int i = 0; i < n; i++) key(RIGHT);
        key(FIRE);
    }

    /** New game through the main menu and the story panel, to map 0. */
    static void newGame() throws Exception {
        menuItem(0);
        waitFor(3000, () -> menuState() == 17 || menuState() == 12); // the overwrite notice or the story
        if (menuState() == 17) key(FIRE);
        await(12, () -> menuState());
        key(SOFT_RIGHT);
        // This also waits for the scene to be initialised, so callers start on a running map.
        if (!waitFor(8000, () -> state() == 3 && hero() != null && num(get(get(engine(), "gameScene"), "initialized")) == 1))
            throw new AssertionError("no game");
    }

    /** Plays through script dialogs and waits (keypad 0, fire) until input is released. */
    static void skipScript() throws Exception {
        waitFor(30000, () -> {
            // Keys are pressed until the VM is neither running nor busy: KEY0 answers a menu and
            // FIRE a wait. Each key() waits for frames, so there is one press per pass.
            if (!(num(call(vm(), "isRunning")) == 1 || num(call(vm(), "isBusy")) == 1)) return true;
            if (num(call(vm(), "getMenuState")) != -1) key(KEY0);
            else if (num(call(vm(), "getWaitState")) != -1) key(FIRE);
            return false;
        });
        // Three frames, so the game has acted on the released input before the test goes on.
        frames(3);
    }

    /** A pixel of what the game last drew (0xRRGGBB). */
    static int pixel(int x, int y) throws Exception {
        Object dev = Class.forName("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object disp = dev.getClass().getMethod("getDeviceDisplay").invoke(dev);
        javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) disp.getClass().getMethod("getDisplayImage").invoke(disp);
        int[] p = new int[1];
        // This reads a 1x1 region at (x, y) with a scan length of 1.
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return p[0] & 0xffffff;
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Plays the MIDlet in MicroEmulator's headless device as a player would: keys go to the game's
 * canvas, and the tests read the screen shown, the flow's statics and the record stores.
 * Reflection reaches the private fields and methods that have no public path.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final long WAIT = 20000;

    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM; the splash then runs for two seconds. */
    static synchronized void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "RMIDlet"});
        }
    }

    /** Starts the MIDlet and answers the language (English) and sound (no) questions. */
    static MenuForm boot() {
        start();
        menu(-1);
        pick(0, LEFT_SOFT);
        menu(5);
        key(RIGHT_SOFT);
        return menu(0);
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + describe(DisplayManager.getScreen()));
            }
            sleep(15);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when GameFlow's event worker waits for work and no screen switch is pending, so the
     * screen shown is the one the last event left.
     */
    static boolean idle() {
        if (((Boolean) get(DisplayManager.class, "switchPending")).booleanValue()) {
            return false;
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("DisplayManager") && stack[i].getMethodName().equals("work")) {
                    return e.getKey().getState() == Thread.State.WAITING && ((Vector) get(DisplayManager.class, "events")).isEmpty();
                }
            }
        }
        return false;
    }

    static ScreenBase screen() {
        return DisplayManager.getScreen();
    }

    /** Waits for the menu built by MenuForm.createScreen(id) (-1: the language list). */
    static MenuForm menu(int id) {
        await("menu " + id, () -> idle() && screen() instanceof MenuForm && mode((MenuForm) screen()) == id);
        return (MenuForm) screen();
    }

    static int mode(MenuForm menu) {
        return ((Integer) get(menu, "mode")).intValue();
    }

    /** Waits for the game screen in the given GameState.gameMode. */
    static void game(int gameMode) {
        await("game mode " + gameMode, () -> idle() && screen() instanceof GameState && GameState.gameMode == gameMode);
    }

    static MessageScreen message() {
        await("a message", () -> idle() && screen() instanceof MessageScreen);
        return (MessageScreen) screen();
    }

    static int code(int gameAction) {
        return DisplayManager.canvas.getKeyCode(gameAction);
    }

    static void press(int keyCode) {
        DisplayManager.canvas.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        DisplayManager.canvas.keyReleased(keyCode);
    }

    static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Digits as the phone sends them. */
    static void digits(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    static void hold(int keyCode, long ms) {
        press(keyCode);
        sleep(ms);
        release(keyCode);
    }

    /** Moves the shown menu's selection to index with up and down, then presses the given key. */
    static void pick(int index, int keyCode) {
        MenuForm menu = (MenuForm) screen();
        while (menu.selected != index) {
            int before = menu.selected;
            key(code(before < index ? Canvas.DOWN : Canvas.UP));
            await("selection to move", () -> menu.selected != before);
        }
        key(keyCode);
    }

    static void pick(int index) {
        pick(index, code(Canvas.FIRE));
    }

    /** Chooses the shown menu's entry whose text is string id with fire. */
    static void choose(int id) {
        Vector items = (Vector) get(screen(), "items");
        for (int i = 0; i < items.size(); i++) {
            if (text(items.elementAt(i)).equals(string(id))) {
                pick(i);
                return;
            }
        }
        throw new AssertionError("no entry " + string(id) + " in " + describe(screen()));
    }

    /** Presses the left soft key on every message shown within the next ms milliseconds. */
    static void dismissMessages(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ScreenBase shown = screen();
            if (shown instanceof MessageScreen) {
                key(LEFT_SOFT);
                await("the message to close", () -> screen() != shown);
            }
            sleep(20);
        }
    }

    /** Moves the level list's cursor to a level (held keys, as the list reads them) and confirms. */
    static void openLevel(int level) {
        game(2);
        while (GameState.titleCursor != level || GameState.titleState != 0) {
            int before = GameState.titleCursor;
            if (GameState.titleState == 0) {
                hold(code(before < level ? Canvas.DOWN : Canvas.UP), 60);
            }
            await("the list to settle", () -> GameState.titleState == 0);
        }
        key(LEFT_SOFT);
    }

    /** From the main menu of a game with no progress: New game, level 0 from the list, its intro, play. */
    static void newGameToPlay() {
        menu(0);
        choose(5);
        openLevel(0);
        menu(3);
        key(LEFT_SOFT);
        inPlay();
    }

    /** Waits for play: the game screen, or a message over it. */
    static void inPlay() {
        await("play", () -> idle() && GameState.gameMode == 1 && GameState.currentScreen == screen());
    }

    /** The words of every text item on a menu or message screen, joined by spaces. */
    static String text(Object screen) {
        StringBuffer out = new StringBuffer();
        Vector items = new Vector();
        if (screen instanceof MenuForm) {
            items.addElement(get(screen, "title"));
            items.addAll((Vector) get(screen, "items"));
        } else if (screen instanceof MessageScreen) {
            MenuItem[] list = (MenuItem[]) get(screen, "items");
            for (int i = 0; i < list.length; i++) {
                items.addElement(list[i]);
            }
        } else if (screen instanceof MenuItem) {
            items.addElement(screen);
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) != null) {
                String[] lines = (String[]) get(items.elementAt(i), "lines");
                for (int j = 0; j < lines.length; j++) {
                    out.append(out.length() > 0 ? " " : "").append(lines[j]);
                }
            }
        }
        return out.toString();
    }

    /** A string of the game's table with line breaks as spaces, as text() reads it back. */
    static String string(int id) {
        return Resources.getString(id).replace('\n', ' ');
    }

    static byte[] record(String name) {
        try {
            return DisplayManager.readRecord(name);
        } catch (Exception e) {
            return null;
        }
    }

    static String describe(Object screen) {
        if (screen instanceof MenuForm) {
            return "menu " + mode((MenuForm) screen) + " [" + text(screen) + "]";
        }
        if (screen instanceof GameState) {
            return "game mode " + GameState.gameMode;
        }
        return screen == null ? "none" : screen.getClass().getName() + " [" + text(screen) + "]";
    }

    private static Field field(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) {
        try {
            if (target instanceof Class) {
                return field((Class) target, name).get(null);
            }
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String gameStateField) {
        return ((Number) get(GameState.class, gameStateField)).intValue();
    }

    static void set(Class type, String name, Object value) {
        try {
            Field f = field(type, name);
            if (f.getType() == byte.class) {
                f.setByte(null, ((Number) value).byteValue());
            } else {
                f.set(null, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a private static method of GameState; int arguments are narrowed to byte parameters. */
    static Object call(String name, int... args) {
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = m.getParameterTypes()[i] == byte.class ? (Object) Byte.valueOf((byte) args[i]) : (Object) Integer.valueOf(args[i]);
                }
                m.setAccessible(true);
                try {
                    return m.invoke(null, values);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}

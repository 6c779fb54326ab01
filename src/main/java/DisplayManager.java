/*
 * Runs the game's full-screen canvas on three threads, started by appEvent(1). A frame loop swaps
 * in any pending screen, feeds it queued keys, updates it and paints it into an off-screen image.
 * A worker passes dispatched events to GameFlow.onMenuEvent one at a time, and a one-shot thread
 * sends GameFlow event 1. The canvas copies the image and adds two soft-key labels. switchLock
 * guards the screen swap and key queue together, the events vector is its own lock, and record
 * helpers keep one byte record per store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's one canvas and its three threads: the frame loop (keys, update, paint of the current
 * screen), the event worker that runs GameFlow.onMenuEvent in order, and the start-up thread.
 */
public final class DisplayManager implements Runnable {

    public static MIDlet midlet;
    /**
     * Created once by appEvent(1); while it is non-null, later appEvent(1) calls return at once.
     */
    static GameCanvas canvas;

    /**
     * Target frame period; the loop sleeps whatever is left of it, with a floor of 5 ms.
     */
    private static final int FRAME_MS = 45;
    private static final Font LABEL_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Guards screen, nextScreen, switchPending and the keys queue, so frame never takes a key
     * while a switch is pending.
     */
    private static final Object switchLock = new Object();
    private static ScreenBase screen;
    private static ScreenBase nextScreen;
    /**
     * Kept apart from nextScreen so that setScreen(null) still counts as a switch to showing
     * nothing.
     */
    private static boolean switchPending;
    /**
     * Polled by the loop and worker threads and cleared by destroy from another thread.
     */
    private static volatile boolean running;
    /**
     * The loop paints into it and the canvas copies it; it doubles as its own lock so a
     * half-painted frame is never copied.
     */
    private static Image buffer;
    // pressed keys as +code, released as -code, handed to the screen on the loop thread
    private static final Vector keys = new Vector();
    // Object[]{Integer event, source}
    private static final Vector events = new Vector();

    /**
     * 0 runs the frame loop, 1 the event worker, any other value the start-up call.
     */
    private final int role;

    private DisplayManager(int role) {
        this.role = role;
    }

    private static void start(int role) {
        new Thread(new DisplayManager(role)).start();
    }

    /**
     * Event 1 sets the screen size before GameFlow is built and running before both threads start.
     * GameFlow gets its start-up event from a third thread, so this call returns without waiting.
     * Other events are dropped until GameFlow exists; event 3 shows the canvas again before
     * forwarding.
     */
    public static void appEvent(int event) {
        if (event == 1) {
            if (canvas != null) {
                return;
            }
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            ScreenBase.screenWidth = canvas.getWidth();
            ScreenBase.screenHeight = canvas.getHeight();
            // Sized from the canvas after setFullScreenMode, so it covers the whole display.
            buffer = Image.createImage(ScreenBase.screenWidth, ScreenBase.screenHeight);
            new GameFlow();
            running = true;
            start(0);
            start(1);
            Display.getDisplay(midlet).setCurrent(canvas);
            start(2);
        } else if (GameFlow.instance != null) {
            if (event == 3) {
                Display.getDisplay(midlet).setCurrent(canvas);
            }
            GameFlow.instance.onAppEvent(event);
        }
    }

    /**
     * Sends GameFlow event 4, then stops both threads; notifyAll wakes the worker from its wait so
     * it sees running false and returns.
     */
    public static void destroy() {
        if (GameFlow.instance != null) {
            GameFlow.instance.onAppEvent(4);
        }
        running = false;
        synchronized (events) {
            events.notifyAll();
        }
    }

    /**
     * Returns at once; the worker handles events in the order they were queued.
     */
    public static void dispatch(int event, Object source) {
        synchronized (events) {
            events.addElement(new Object[]{new Integer(event), source});
            events.notifyAll();
        }
    }

    // Shown from the next frame on; null shows nothing.
    public static void setScreen(ScreenBase next) {
        // Only records the request, and frame swaps it in on the loop thread; two calls before the
        // next frame keep only the second screen.
        synchronized (switchLock) {
            nextScreen = next;
            switchPending = true;
        }
    }

    public static ScreenBase getScreen() {
        synchronized (switchLock) {
            return screen;
        }
    }

    public static void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * The store is opened without creating it, so a store never written throws, and an empty store
     * throws too. Synchronized with writeRecord so the two never interleave.
     */
    public static synchronized byte[] readRecord(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            int id = firstRecord(store);
            if (id < 0) {
                throw new RecordStoreException("no record in " + name);
            }
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Keeps one record per store: the first live record is replaced, or one is added when none
     * exists.
     */
    public static synchronized void writeRecord(byte[] data, String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            int id = firstRecord(store);
            if (id < 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Probes ids from 1 up to getNextRecordID, skipping deleted ids that throw; e.g. with 1 and 2
     * deleted and next id 4 it returns 3, and with none live it returns -1.
     */
    private static int firstRecord(RecordStore store) throws RecordStoreException {
        int end = store.getNextRecordID();
        for (int id = 1; id < end; id++) {
            try {
                store.getRecordSize(id);
                return id;
            } catch (InvalidRecordIDException e) {
                // deleted id, try the next
            }
        }
        return -1;
    }

    public void run() {
        if (role == 0) {
            loop();
        } else if (role == 1) {
            work();
        } else {
            GameFlow.instance.onAppEvent(1);
        }
    }

    private static void loop() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Capped at 200 ms, so one long gap between frames never reaches update as one huge
            // step.
            int delta = (int) Math.min(now - last, 200);
            last = now;
            try {
                frame(delta);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            canvas.repaint();
            // Waits for the canvas to copy buffer before the next frame draws into it again.
            canvas.serviceRepaints();
            // E.g. a frame that took 30 ms sleeps 15 ms; one taking 40 ms or more sleeps the 5 ms
            // floor.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void frame(int delta) {
        ScreenBase current;
        boolean switched;
        // Swap and read happen under one lock, so a racing setScreen lands wholly before or wholly
        // after this frame.
        synchronized (switchLock) {
            switched = switchPending;
            if (switched) {
                screen = nextScreen;
                switchPending = false;
            }
            current = screen;
        }
        // onShow runs once, on the frame the screen becomes current, before it receives keys or an
        // update.
        if (switched && current != null) {
            current.onShow();
        }
        // keys after a screen switch wait for the next frame, so they reach the new screen
        while (true) {
            int key;
            synchronized (switchLock) {
                // Rechecked for each key, so a handler that calls setScreen stops the drain right
                // after its own key.
                if (switchPending || keys.isEmpty()) {
                    break;
                }
                key = ((Integer) keys.elementAt(0)).intValue();
                keys.removeElementAt(0);
            }
            if (current != null) {
                // A positive code is a press and a negative one a release, as queueKey encodes
                // them; 0 is never queued.
                if (key > 0) {
                    current.keyPressed(key);
                } else {
                    current.keyReleased(-key);
                }
            }
        }
        if (current != null) {
            current.update(delta);
            synchronized (buffer) {
                current.paint(buffer.getGraphics());
            }
        }
    }

    /**
     * Waits on the events vector until an event arrives or running is cleared. Each event is
     * handled outside the lock so dispatch can keep queueing, and errors are printed without
     * stopping the worker.
     */
    private static void work() {
        while (true) {
            Object[] event;
            synchronized (events) {
                while (running && events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Checked after the wait, so events still queued when destroy runs are dropped.
                if (!running) {
                    return;
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            try {
                GameFlow.instance.onMenuEvent(((Integer) event[0]).intValue(), event[1]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    static final class GameCanvas extends Canvas {

        public void keyPressed(int keyCode) {
            queueKey(keyCode, 1);
        }

        public void keyReleased(int keyCode) {
            queueKey(keyCode, -1);
        }

        /**
         * Unmapped keys (code 0) are dropped; e.g. pressing the key with code -6 queues +5 and
         * releasing it queues -5.
         */
        private void queueKey(int keyCode, int sign) {
            int key = gameKey(keyCode);
            if (key != 0) {
                synchronized (switchLock) {
                    keys.addElement(new Integer(key * sign));
                }
            }
        }

        // MIDP key code to the game's code: 1-4 directions, 5/6 soft keys, 7 fire, 10-19 digits, 20 '*', 21 '#'
        private int gameKey(int keyCode) {
            switch (keyCode) {
                case -6:
                    return 5;
                case -7:
                    return 6;
                case KEY_STAR:
                    return 20;
                case KEY_POUND:
                    return 21;
                default:
                    break;
            }
            // E.g. KEY_NUM5 maps to 15, which MenuForm treats as fire.
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return keyCode - KEY_NUM0 + 10;
            }
            int action;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
            switch (action) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 7;
                default:
                    return 0;
            }
        }

        /**
         * Fills black until both a screen and the buffer exist; otherwise copies the last finished
         * frame and adds the screen's labels 0 and 1 in the bottom corners.
         */
        protected void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            ScreenBase current = getScreen();
            if (current == null || buffer == null) {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                return;
            }
            synchronized (buffer) {
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setFont(LABEL_FONT);
            drawLabel(g, current.getLabel(0), 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
            drawLabel(g, current.getLabel(1), w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        /**
         * A black copy one pixel down and right under the white text keeps it readable on any
         * background; null draws nothing.
         */
        private static void drawLabel(Graphics g, String text, int x, int y, int anchor) {
            if (text != null) {
                g.setColor(0);
                g.drawString(text, x + 1, y + 1, anchor);
                g.setColor(0xFFFFFF);
                g.drawString(text, x, y, anchor);
            }
        }
    }
}

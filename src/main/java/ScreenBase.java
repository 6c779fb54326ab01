import javax.microedition.lcdui.Graphics;

/**
 * One screen shown by DisplayManager: it gets the game's key codes, a frame update and a paint
 * into the offscreen buffer, and may carry labels for the two soft keys.
 */
public abstract class ScreenBase {

    // Set by DisplayManager from the canvas before any screen class is used.
    public static int screenWidth;
    public static int screenHeight;

    private final String[] labels = new String[2];

    // slot 0 is the left soft key (game key 5), slot 1 the right one (6); null clears it
    public void setLabel(String text, int slot) {
        labels[slot] = text;
    }

    final String getLabel(int slot) {
        return labels[slot];
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void update(int deltaMs) {
    }

    public abstract void paint(Graphics g);

    public void onShow() {
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A box of items drawn over the screen behind it (the game, which is painted but not updated).
 * The left soft key or fire hands back to the screen behind.
 */
public final class MessageScreen extends ScreenBase {

    private static final int PAD = 4;

    private final MenuItem[] items;
    private final int height;
    private final ScreenBase behind;

    public MessageScreen(MenuItem[] items, int height, ScreenBase behind, String label) {
        this.items = items;
        this.height = height;
        this.behind = behind;
        setLabel(label, 0);
    }

    public void keyPressed(int key) {
        if (key == 5 || key == 7 || key == 15) {
            DisplayManager.setScreen(behind);
        }
    }

    // releases still reach the screen behind, so keys held when the box opened do not stick
    public void keyReleased(int key) {
        if (behind != null) {
            behind.keyReleased(key);
        }
    }

    public void paint(Graphics g) {
        if (behind != null) {
            behind.paint(g);
        }
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            width = Math.max(width, items[i].width);
        }
        int boxW = Math.min(screenWidth, width + 2 * PAD);
        int boxH = Math.min(screenHeight, height + 2 * PAD);
        int x = (screenWidth - boxW) / 2;
        int y = (screenHeight - boxH) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x303234);
        g.fillRect(x, y, boxW, boxH);
        g.setColor(0xFF8000);
        g.drawRect(x, y, boxW - 1, boxH - 1);
        g.setClip(x + 1, y + 1, boxW - 2, boxH - 2);
        g.setColor(0xFFFFFF);
        int itemY = y + PAD;
        for (int i = 0; i < items.length; i++) {
            items[i].draw(g, x + (boxW - items[i].width) / 2, itemY);
            itemY += items[i].height;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A plain screen in one colour with an optional centred sprite, shown while loading and as the
 * start-up splash pictures. With a delay set it sends event 8 once when the delay runs out.
 */
public final class LoadingScreen extends ScreenBase {

    public int progress;
    public boolean animated;

    private final int image;
    private final int colour;
    private final boolean alt;
    private int delay;
    private int time;

    private LoadingScreen(int image, int colour, boolean alt) {
        this.image = image;
        this.colour = colour;
        this.alt = alt;
    }

    public static LoadingScreen create(int image) {
        return new LoadingScreen(image, 0, false);
    }

    public static LoadingScreen create(int image, int colour) {
        return new LoadingScreen(image, colour, false);
    }

    // second layout: the picture in the upper third, the animation lower down
    public static LoadingScreen createAlt(int image, int colour) {
        return new LoadingScreen(image, colour, true);
    }

    public void setDelay(int ms) {
        delay = ms;
    }

    public void update(int deltaMs) {
        time += deltaMs;
        if (delay > 0) {
            delay -= deltaMs;
            if (delay <= 0 && progress != -1) {
                DisplayManager.dispatch(8, this);
            }
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colour);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int centreY = alt ? screenHeight / 3 : screenHeight / 2;
        int bottom = centreY;
        if (image >= 0) {
            int w = Resources.getSpriteInfo(image, 2);
            int h = Resources.getSpriteInfo(image, 3);
            Resources.drawSprite((screenWidth - w) / 2, centreY - h / 2, image, g);
            bottom = centreY + h / 2;
        }
        if (animated && progress > 0) {
            // a row of progress dots, one lit in turn
            int size = 4;
            int step = size * 2;
            int x = (screenWidth - progress * step + size) / 2;
            int y = alt ? screenHeight * 3 / 4 : bottom + 10;
            int lit = time / 150 % progress;
            for (int i = 0; i < progress; i++) {
                g.setColor(i == lit ? 0xFF8000 : colour ^ 0xFFFFFF);
                g.fillRect(x + i * step, y, size, size);
            }
        }
    }
}

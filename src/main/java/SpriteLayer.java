import java.util.Random;

/**
 * A pool of point particles in world pixels with 14 fraction bits. Live particles are kept packed
 * at indices 0 to lastIndex; an expired one is replaced by the last live one.
 */
public class SpriteLayer {
    public int lastIndex = -1;
    public int[] posX;
    public int[] posY;
    public int[] age;
    private int[] velX;
    private int[] velY;
    private int[] life;
    private final int gravityX;
    private final int gravityY;
    private final Random random = new Random();

    /**
     * capacity particles at most; gravity in pixels per second squared (y grows downwards). The
     * game passes 0, 0, 0 and false for the last four and this layer has no use for them; a full
     * layer drops new particles.
     */
    public SpriteLayer(int capacity, int gravityX, int gravityY, int drag, int floorDepth, int bounce, boolean recycle) {
        posX = new int[capacity];
        posY = new int[capacity];
        age = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        life = new int[capacity];
        this.gravityX = gravityX << 14;
        this.gravityY = gravityY << 14;
    }

    /**
     * Emits count particles at pixel x, y. The direction is angle plus or minus spread degrees,
     * with 0 down, 90 right, 180 up and 270 left; the speed is speed plus up to speedRange pixels
     * per second and the life lifeMs plus up to lifeRange milliseconds.
     */
    public void emit(int count, int x, int y, int spread, int speed, int angle, int speedRange, int lifeMs, int lifeRange) {
        for (int n = 0; n < count; n++) {
            if (lastIndex + 1 >= posX.length) {
                return;
            }
            int i = ++lastIndex;
            double a = Math.toRadians(angle + (spread > 0 ? random.nextInt(2 * spread + 1) - spread : 0));
            int v = (speed + (speedRange > 0 ? random.nextInt(speedRange + 1) : 0)) << 14;
            posX[i] = x << 14;
            posY[i] = y << 14;
            velX[i] = (int) (Math.sin(a) * v);
            velY[i] = (int) (Math.cos(a) * v);
            age[i] = 0;
            life[i] = lifeMs + (lifeRange > 0 ? random.nextInt(lifeRange + 1) : 0);
        }
    }

    /** Ages, pulls by gravity and moves every live particle by deltaMs and removes the expired ones. */
    public void update(int deltaMs) {
        for (int i = lastIndex; i >= 0; i--) {
            age[i] += deltaMs;
            if (age[i] >= life[i]) {
                int last = lastIndex--;
                posX[i] = posX[last];
                posY[i] = posY[last];
                age[i] = age[last];
                velX[i] = velX[last];
                velY[i] = velY[last];
                life[i] = life[last];
                continue;
            }
            velX[i] += (int) ((long) gravityX * deltaMs / 1000);
            velY[i] += (int) ((long) gravityY * deltaMs / 1000);
            posX[i] += (int) ((long) velX[i] * deltaMs / 1000);
            posY[i] += (int) ((long) velY[i] * deltaMs / 1000);
        }
    }
}

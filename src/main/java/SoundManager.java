import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Prefetched MMAPI players kept per sound id. One sound plays at a time: starting another stops
 * the current one. Every media failure is ignored, so a device without sound stays silent.
 */
public class SoundManager {
    private static final Hashtable players = new Hashtable();
    private static boolean enabled = true;

    /** Turning sound off also stops what is playing. */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopAll();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Creates and prefetches a WAV player from data under id, replacing one already there. */
    public static void loadSound(byte[] data, int id) {
        if (data == null) {
            return;
        }
        Integer key = new Integer(id);
        Player old = (Player) players.remove(key);
        try {
            if (old != null) {
                old.close();
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.prefetch();
            players.put(key, player);
        } catch (Throwable e) {
        }
    }

    /** Plays sound id loops times from the start, -1 for ever, after stopping the current one. */
    public static void play(int id, int loops) {
        if (!enabled) {
            return;
        }
        Player player = (Player) players.get(new Integer(id));
        if (player == null) {
            return;
        }
        stopAll();
        try {
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.setMediaTime(0);
        } catch (Throwable e) {
        }
        try {
            player.start();
        } catch (Throwable e) {
        }
    }

    public static void stopAll() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            Player player = (Player) e.nextElement();
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Throwable t) {
            }
        }
    }
}

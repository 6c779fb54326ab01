import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The phone pausing, resuming and ending the MIDlet during play, as MicroEmulator does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    private static MIDletAccess phone;

    @BeforeClass
    public static void boot() {
        Phone.boot();
        phone = MIDletBridge.getMIDletAccess(DisplayManager.midlet);
    }

    @Test
    public void step1PauseDuringPlayThenResumeLandsOnTheMainMenu() throws Exception {
        Phone.newGameToPlay();
        Phone.dismissMessages(500);
        phone.pauseApp();
        Phone.await("nothing shown", () -> Phone.screen() == null);
        phone.startApp();
        // a fresh splash, then the main menu with the game to continue
        MenuForm main = Phone.menu(0);
        assertTrue(Phone.text(main).startsWith(Phone.string(1) + " " + Phone.string(4)));
        Phone.choose(4);
        Phone.game(1);
    }

    @Test
    public void step2DestroySavesTheGame() throws Exception {
        // The store is deleted first so that any record read after destroyApp can only have come
        // from the destroy.
        if (Phone.record("gameMS") != null) {
            RecordStore.deleteRecordStore("gameMS");
        }
        assertNull(Phone.record("gameMS"));
        GameFlow.saveValue = 1234;
        phone.destroyApp(true);
        byte[] saved = Phone.record("gameMS");
        assertEquals(7, saved.length);
        // Bytes 1 and 2 hold the value big-endian: 1234 is stored as 4 and 210, and 4 * 256 + 210
        // gives 1234.
        assertEquals(1234, ((saved[1] & 255) << 8) + (saved[2] & 255));
    }
}

/*
 * Records progress through one session, and each test continues from the screen the last one left,
 * so the fixed name order matters. The gameMS record holds seven bytes, as the assertions compare
 * it: the saved level, the gold as a high byte then a low byte, and four upgrade levels.
 * GameFlow's saveLevel, saveValue and saveData are checked against the same values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress made and lost, in order: level 0 cleared, a death on level 1, then erasing it all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /**
     * Reads one level's byte of GameState's private unlockFlags. The tests expect (byte) 0x80 for
     * an open level and 0 for a locked one.
     */
    private static byte unlockFlag(int level) {
        return ((byte[]) Phone.get(GameState.class, "unlockFlags"))[level];
    }

    @Test
    public void step1FinishingALevelSavesAndUnlocksTheNext() {
        Phone.newGameToPlay();
        Phone.dismissMessages(500);
        // the game's own cheat finishes the level at full health
        Phone.digits("19375");
        assertTrue(Phone.text(Phone.message()).startsWith(Phone.string(51).substring(0, 10)));
        Phone.key(Phone.LEFT_SOFT);
        Phone.game(2);
        Phone.await("level 1 revealed", () -> GameState.titleState == 0 && GameState.titleCursor == 1);
        // first clear: 1000 bonus + 640 stealth = 1640 gold; level 0's unlimited shots and bombs become 0
        assertArrayEquals(new byte[]{1, 1640 >> 8, (byte) 1640, 0, 0, 0, 0}, Phone.record("gameMS"));
        // Gold 1640 is stored as 1640 >> 8 = 6 and (byte) 1640 = 104, since 6 * 256 + 104 = 1640.
        assertEquals(1, GameFlow.saveLevel);
        assertEquals((byte) 0x80, unlockFlag(1));
        assertEquals(0, unlockFlag(2));
    }

    @Test
    public void step2DyingThenRetryRestartsTheLevelWithItsStartingStats() {
        // Left soft on level 1 opens its intro (mode 3), and left soft again opens the upgrade
        // screen (game mode 0).
        Phone.key(Phone.LEFT_SOFT);
        Phone.menu(3);
        Phone.key(Phone.LEFT_SOFT);
        Phone.game(0);
        // upgrade menu: buy one rifle level (300 gold), then play
        Phone.key(Phone.code(Canvas.DOWN));
        Phone.key(Phone.code(Canvas.RIGHT));
        Phone.await("the purchase", () -> GameState.playerStats[1] == 1);
        Phone.key(Phone.LEFT_SOFT);
        Phone.inPlay();
        Phone.dismissMessages(500);
        // The death comes from calling GameState's private killPlayer directly, which brings up
        // the death menu (mode 2).
        Phone.call("killPlayer");
        MenuForm died = Phone.menu(2);
        assertTrue(Phone.text(died).startsWith(Phone.string(21)));
        Phone.choose(12);
        Phone.game(0);
        // Retry returns to level 1's upgrade screen with the rifle kept and 1340 gold left, yet
        // saveData[1] stays 0.
        assertEquals(1, GameState.currentLevel);
        assertEquals(1, GameState.playerStats[1]);
        assertEquals(1640 - 300, GameState.gold);
        assertEquals(0, GameFlow.saveData[1]);
    }

    @Test
    public void step3ErasingProgressStartsOverFromLevel0() {
        Phone.key(Phone.RIGHT_SOFT);
        MenuForm main = Phone.menu(0);
        assertTrue(Phone.text(main).startsWith(Phone.string(1) + " " + Phone.string(4)));
        // With progress saved, New game asks first (menu 4). Confirming with left soft erases all
        // seven record bytes and the saved values.
        Phone.choose(5);
        Phone.menu(4);
        Phone.key(Phone.LEFT_SOFT);
        Phone.game(2);
        assertArrayEquals(new byte[7], Phone.record("gameMS"));
        assertEquals(0, GameFlow.saveLevel);
        assertEquals(0, GameFlow.saveValue);
        assertEquals(0, unlockFlag(1));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.text(Phone.menu(0)).startsWith(Phone.string(1) + " " + Phone.string(5)));
    }
}

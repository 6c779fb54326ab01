import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A start with progress saved by an earlier run: level 3, 300 gold and upgrade levels 1 2 3 4,
 * English chosen before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        // the splash runs before GameFlow exists: the records are there when it reads them
        assertNull(GameFlow.instance);
        DisplayManager.writeRecord(new byte[]{3, 300 >> 8, (byte) 300, 1, 2, 3, 4}, "gameMS");
        DisplayManager.writeRecord(new byte[]{0}, "langPTK");
        assertNull(GameFlow.instance);
        // the saved language skips the language list: the sound question comes first
        Phone.menu(5);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.menu(0);
    }

    @Test
    public void step1SavedRecordIsReadBackAndContinueOpensTheSavedLevel() {
        assertEquals(3, GameFlow.saveLevel);
        assertEquals(300, GameFlow.saveValue);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, GameFlow.saveData);
        assertEquals(3, GameState.titleUnlocked);
        // Continue after a start opens the level list with the saved levels open
        Phone.choose(4);
        Phone.game(2);
        assertEquals((byte) 0x80, ((byte[]) Phone.get(GameState.class, "unlockFlags"))[3]);
        assertEquals(0, ((byte[]) Phone.get(GameState.class, "unlockFlags"))[4]);
        Phone.openLevel(3);
        Phone.menu(3);
        Phone.key(Phone.LEFT_SOFT);
        Phone.game(0);
        assertEquals(3, GameState.currentLevel);
        assertEquals(300, GameState.gold);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, GameState.playerStats);
    }

    @Test
    public void step2UpgradeMenuBuysWithGoldUpToLevel5AndSellsDownToTheSavedLevel() {
        int down = Phone.code(Canvas.DOWN);
        int left = Phone.code(Canvas.LEFT);
        int right = Phone.code(Canvas.RIGHT);
        // weapon costs 1500: too dear, and level 1 is the saved level, so it cannot be sold
        Phone.key(right);
        Phone.key(left);
        Phone.key(down);
        Phone.await("row 1", () -> GameState.menuCursor == 1);
        assertEquals(1, GameState.playerStats[0]);
        assertEquals(300, GameState.gold);
        // rifle costs 300: bought, then a second one is refused, and selling refunds it
        Phone.key(right);
        Phone.await("the purchase", () -> GameState.playerStats[1] == 3);
        assertEquals(0, GameState.gold);
        Phone.key(right);
        Phone.key(left);
        Phone.await("the sale", () -> GameState.playerStats[1] == 2);
        assertEquals(300, GameState.gold);
        Phone.key(left);
        Phone.key(down);
        Phone.await("row 2", () -> GameState.menuCursor == 2);
        assertEquals(2, GameState.playerStats[1]);
        assertEquals(300, GameState.gold);
        // with the cheat's 20000 gold, bombs (250) stop at level 5
        Phone.digits("19375");
        Phone.await("the cheat's gold", () -> GameState.gold == 20000);
        Phone.key(down);
        Phone.key(right);
        Phone.await("bombs at level 5", () -> GameState.playerStats[3] == 5);
        Phone.key(right);
        Phone.key(Phone.code(Canvas.UP));
        Phone.await("row 2", () -> GameState.menuCursor == 2);
        assertEquals(5, GameState.playerStats[3]);
        assertEquals(20000 - 250, GameState.gold);
    }

    @Test
    public void step3LeavingTheLevelListAtOnceKeepsTheNewlyUnlockedLevel() {
        Phone.key(Phone.LEFT_SOFT);
        Phone.inPlay();
        Phone.dismissMessages(500);
        Phone.digits("19375");
        Phone.message();
        Phone.key(Phone.LEFT_SOFT);
        Phone.game(2);
        // back to the main menu while level 4 is still being revealed
        Phone.key(Phone.RIGHT_SOFT);
        Phone.menu(0);
        byte[] saved = Phone.record("gameMS");
        assertEquals(4, saved[0]);
        assertTrue(GameState.gold > 20000 - 250);
        assertEquals(GameState.gold, (short) (((saved[1] & 255) << 8) + (saved[2] & 255)));
    }
}

/*
 * Plays one new game through the emulated phone, and each test starts on the screen the previous
 * one left, so the name-ascending order fixed below is required. The sequence runs from the level
 * list and its intro back to the main menu, then into play, then a walk into a wall, then leaving
 * and continuing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game without progress, played in order: the level list, level 0, the way out and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void step1LockedLevelsCannotBeOpened() {
        Phone.choose(5);
        Phone.game(2);
        // Holding DOWN moves the cursor to level 1, which is still locked in a new game.
        Phone.hold(Phone.code(Canvas.DOWN), 100);
        Phone.await("cursor on level 1", () -> GameState.titleCursor == 1 && GameState.titleState == 0);
        Phone.key(Phone.LEFT_SOFT);
        // The pause lets the soft key be handled before game(2) checks that the list is still the
        // screen shown.
        Phone.sleep(400);
        Phone.game(2);
        Phone.hold(Phone.code(Canvas.UP), 100);
        Phone.await("cursor on level 0", () -> GameState.titleCursor == 0 && GameState.titleState == 0);
        Phone.key(Phone.LEFT_SOFT);
        // Level 0 is open, so its intro menu (mode 3) appears and begins with string 26.
        assertTrue(Phone.text(Phone.menu(3)).startsWith(Phone.string(26)));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.game(2);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.menu(0);
    }

    @Test
    public void step2NewGameReachesPlay() {
        Phone.newGameToPlay();
        assertEquals(0, GameState.currentLevel);
        assertTrue(GameFlow.gameStarted);
        // the start tile lies in level 0's intro zone: its message shows first
        assertEquals(Phone.string(66), Phone.text(Phone.message()));
        Phone.key(Phone.LEFT_SOFT);
        Phone.game(1);
    }

    @Test
    public void step3PlayerStopsBodyRadiusShortOfAWall() {
        int y = Phone.num("playerFixedY");
        // level 0 starts at tile 3,12; column 0 is wall, so the centre stops at 16 + 5 pixels
        Phone.hold(Phone.code(Canvas.LEFT), 2500);
        Phone.await("the player to stop", () -> !((Boolean) Phone.get(GameState.class, "isWalking")).booleanValue());
        // Positions are 16.16 fixed point, so a stop at pixel 21 reads 21 << 16 = 1376256.
        assertEquals((16 + GameState.bodyRadius) << 16, Phone.num("playerFixedX"));
        assertEquals(y, Phone.num("playerFixedY"));
    }

    @Test
    public void step4LeavingToMainMenuThenContinueResumesPlay() {
        int x = Phone.num("playerFixedX");
        // Left soft leaves play for the main menu, and Continue (string 4) must restore the x that
        // step3 left.
        Phone.key(Phone.LEFT_SOFT);
        Phone.menu(0);
        Phone.choose(4);
        Phone.game(1);
        assertEquals(0, GameState.currentLevel);
        assertEquals(x, Phone.num("playerFixedX"));
    }
}

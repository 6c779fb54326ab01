import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play, run on levels loaded with GameState's own loader. The MIDlet waits on its
 * language question meanwhile, so its loop never updates the game state these tests drive.
 */
public class LevelLogicTest {

    private static GameState game;

    @BeforeClass
    public static void device() {
        Phone.start();
        Phone.menu(-1);
        game = new GameState();
    }

    @Before
    public void level0() {
        load(0);
    }

    private static void load(int level) {
        GameState.loadLevel(level);
        GameState.startLevel(level);
        GameState.createLevel();
    }

    private static int medkits() {
        return Phone.num("medkitCount");
    }

    private static boolean finished() {
        return ((Boolean) Phone.get(GameState.class, "levelFinished")).booleanValue();
    }

    @Test
    public void zonesRunTheirActionsOnceWhenOneShot() {
        // level 0's medkit zone at 8,5: a medkit, the tile taken off the floor, message 68
        Phone.call("checkZones", 8, 5);
        assertEquals(1, medkits());
        assertEquals(48, GameState.getTile((byte) 8, (byte) 5));
        assertEquals(1, GameState.messageCount);
        assertEquals(68, GameState.messageIds[0]);
        Phone.call("checkZones", 8, 5);
        assertEquals(1, medkits());
        assertEquals(1, GameState.messageCount);
        assertFalse(finished());
        Phone.call("checkZones", 15, 2);
        assertTrue(finished());
    }

    @Test
    public void everyLevelLoadsWholeAndItsExitCanBeReachedFromTheStart() {
        for (int level = 0; level <= 7; level++) {
            load(level);
            byte[][] actions = (byte[][]) Phone.get(GameState.class, "zoneActions");
            byte[] minX = (byte[]) Phone.get(GameState.class, "zoneMinX");
            byte[] minY = (byte[]) Phone.get(GameState.class, "zoneMinY");
            boolean reached = false;
            for (int zone = 0; zone < actions.length; zone++) {
                for (int a = 0; a < actions[zone].length; a += 4) {
                    if (actions[zone][a] == 8 || actions[zone][a] == 7) {
                        reached |= GameState.findPath((byte) Phone.num("playerTileX"), (byte) Phone.num("playerTileY"), minX[zone], minY[zone]);
                    }
                }
            }
            assertTrue("level " + level, reached);
            // the composite table is the last part of a level's block: its flags were read
            assertTrue("level " + level, GameState.tileFlags[GameState.compositeTileBase] != 0);
        }
    }

    /** Puts the player, standing, on tile x, y with vision to be recomputed next frame. */
    private static void placePlayer(int x, int y) {
        Phone.set(GameState.class, "playerTileX", x);
        Phone.set(GameState.class, "playerTileY", y);
        Phone.set(GameState.class, "playerPixelX", x * 16 + 8);
        Phone.set(GameState.class, "playerPixelY", y * 16 + 8);
        Phone.set(GameState.class, "playerFixedX", (x * 16 + 8) << 16);
        Phone.set(GameState.class, "playerFixedY", (y * 16 + 8) << 16);
        Phone.set(GameState.class, "visionDirty", Boolean.TRUE);
    }

    private static byte guard(String field) {
        return ((byte[]) Phone.get(GameState.class, field))[0];
    }

    @Test
    public void aGuardFiveTilesAwaySeenWithTheRifleIsOutOfThePistolsReach() {
        // level 0's guard stands at 9,9 with open floor to its west; play starts on the rifle
        placePlayer(4, 9);
        game.update(10);
        assertEquals(5, guard("monsterDistance"));
        int health = guard("monsterHealth");
        // switch to the pistol and aim, which fires at once, before vision is recomputed
        game.keyPressed(20);
        game.update(10);
        game.keyPressed(7);
        game.update(10);
        assertEquals(-1, Phone.num("targetMonster"));
        assertEquals(health, guard("monsterHealth"));
    }

    @Test
    public void aChasingGuardThatSeesThePlayerAtRifleRangeClosesIn() {
        placePlayer(4, 9);
        ((byte[]) Phone.get(GameState.class, "monsterMode"))[0] = 2;
        Phone.set(GameState.class, "alertTileX", 4);
        Phone.set(GameState.class, "alertTileY", 9);
        for (int frame = 0; frame < 100 && guard("monsterTileX") == 9; frame++) {
            game.update(45);
        }
        assertEquals(8, guard("monsterTileX"));
    }

    @Test
    public void bossDeathTriggerUnlocksTheExit() {
        load(7);
        // the exit (zone 3, action 7) stays shut while the commander (monster 0) lives
        Phone.call("checkZones", 19, 1);
        assertFalse(finished());
        Phone.call("finishMonsterDeath", 0);
        assertTrue(GameState.bossDead);
        assertEquals(1, medkits());
        assertEquals(1, GameState.messageCount);
        assertEquals(84, GameState.messageIds[0]);
        // the trigger disarmed the "gate is locked" zone
        Phone.call("checkZones", 16, 3);
        assertEquals(1, GameState.messageCount);
        Phone.call("checkZones", 19, 1);
        assertTrue(finished());
    }

    @Test
    public void pathSearchGoesAroundWallsAndFindsNoWayIntoAWalledOffCell() {
        // from the west side of level 0's house to its east side
        assertTrue(GameState.findPath((byte) 2, (byte) 5, (byte) 10, (byte) 5));
        int node = GameState.getPathEnd();
        assertEquals(5 * GameState.mapWidth + 10, node);
        int cells = 1;
        while (GameState.pathParent[node] != node) {
            int next = GameState.pathParent[node];
            int x = node % GameState.mapWidth;
            int y = node / GameState.mapWidth;
            int dx = next % GameState.mapWidth - x;
            int dy = next / GameState.mapWidth - y;
            assertTrue("step " + x + "," + y, Math.abs(dx) <= 1 && Math.abs(dy) <= 1);
            assertTrue(walkable(x, y) && walkable(x + dx, y) && walkable(x, y + dy));
            node = next;
            cells++;
        }
        assertEquals(5 * GameState.mapWidth + 2, node);
        assertEquals(cells, GameState.getPathLength());
        assertTrue("a straight line would take 9 cells", cells > 9);

        for (int y = 12; y <= 14; y++) {
            for (int x = 11; x <= 13; x++) {
                if (x != 12 || y != 13) {
                    GameState.setTile((byte) x, (byte) y, 32);
                }
            }
        }
        assertFalse(GameState.findPath((byte) 3, (byte) 12, (byte) 12, (byte) 13));
        assertEquals(1, GameState.getPathLength());
    }

    private static boolean walkable(int x, int y) {
        return (GameState.tileFlags[GameState.getTile((byte) x, (byte) y)] & 1) != 0;
    }

    @Test
    public void levelListUnlocksUpToTheSavedLevelAndResetLocksAllButTheFirst() {
        byte[] flags = (byte[]) Phone.get(GameState.class, "unlockFlags");
        GameFlow.saveLevel = 2;
        GameState.resetUnlocks();
        assertEquals((byte) 0x80, flags[0]);
        assertEquals(0, flags[1]);
        GameState.unlockPlayedLevels();
        assertEquals((byte) 0x80, flags[2]);
        assertEquals(0, flags[3]);
        // a start with nothing saved reads level -1: only the first level is open
        GameFlow.saveLevel = -1;
        GameState.resetUnlocks();
        GameState.unlockPlayedLevels();
        assertEquals((byte) 0x80, flags[0]);
        assertEquals(0, flags[1]);
        GameFlow.saveLevel = 0;
    }

    @Test
    public void messageQueueHoldsTwelveSkipsEmptyTextsAndShowsOneAtATimeInOrder() {
        Phone.call("queueMessage", 22); // no text for id 22
        assertEquals(0, GameState.messageCount);
        for (int id = 66; id <= 78; id++) {
            Phone.call("queueMessageArg", 0);
            Phone.call("queueMessage", id);
        }
        assertEquals(12, GameState.messageCount);
        assertEquals(77, GameState.messageIds[11]);
        Phone.call("processMessages");
        assertEquals(Phone.string(66), Phone.text(GameState.currentScreen));
        assertEquals(11, GameState.messageCount);
        Phone.call("processMessages");
        assertEquals(Phone.string(67), Phone.text(GameState.currentScreen));
        assertEquals(10, GameState.messageCount);
    }

    /** Finishes the loaded level with these counts; returns the gold it earned. */
    private static int score(int kills, int hits, int alarms, int treasures) {
        Phone.set(GameState.class, "killCount", kills);
        Phone.set(GameState.class, "hitCount", hits);
        Phone.set(GameState.class, "alarmCount", alarms);
        GameState.treasureCount = (byte) treasures;
        Phone.set(GameState.class, "levelFinished", Boolean.TRUE);
        Phone.set(GameState.class, "resultsShown", Boolean.FALSE);
        GameState.gold = 0;
        Phone.call("processMessages");
        return GameState.gold;
    }

    @Test
    public void resultsScoreKillsHitsTreasuresStealthAndTheFirstClear() {
        GameFlow.saveLevel = 0;
        GameState.resetUnlocks();
        assertEquals(1000 + 3 * 50 + 5 * 20 + 480 + 2 * 100, score(3, 5, 1, 2));
        assertTrue(Phone.text(GameState.currentScreen).startsWith("Level complete! Bonus: 1000 Kills: 3 (150) Hits: 5 (100) Stealth: 480 "));
        // level 1 already open: no bonus for clearing level 0 again
        GameFlow.saveLevel = 1;
        GameState.unlockPlayedLevels();
        int[] stealth = {640, 480, 320, 160, 80, 0};
        for (int alarms = 0; alarms < stealth.length; alarms++) {
            assertEquals(stealth[alarms], score(0, 0, alarms, 0));
        }
        GameFlow.saveLevel = 0;
    }

    @Test
    public void rendererWrapsTheMapAroundItsBuffer() {
        // a 4 by 4 map of plain tiles in a 40-pixel buffer: tiles straddle the buffer's edges
        int[] ids = {16, 17, 32, 33, 17, 11, 16, 32, 32, 33, 17, 11, 33, 16, 11, 17};
        GameState.mapWidth = 4;
        GameState.mapHeight = 4;
        GameState.tileIds = new short[16];
        for (int i = 0; i < 16; i++) {
            GameState.tileIds[i] = (short) ids[i];
        }
        GameState.visibleCells = new boolean[16];
        GameState.indoors = false;
        GameState.inDoorway = false;
        TileWrapRenderer renderer = new TileWrapRenderer(40, 40, 16, 16, 4, 4);
        renderer.drawCentered(30, 30);
        assertShows(renderer, 30, 30);
        // moved right, down, then left: only the exposed edges are drawn, over old ones; the
        // view's corner falls in each quarter of the buffer in turn
        int[][] moves = {{30, 30, 44, 30}, {44, 30, 44, 44}, {44, 44, 30, 44}};
        for (int i = 0; i < moves.length; i++) {
            renderer.drawEdges(moves[i][0], moves[i][1], moves[i][2], moves[i][3]);
            assertShows(renderer, moves[i][2], moves[i][3]);
        }
    }

    /**
     * World pixel x, y of the 40 by 40 view around the centre is at x % 40, y % 40 in the buffer,
     * and drawWrapped puts it at x - centre + 20 on the screen.
     */
    private static void assertShows(TileWrapRenderer renderer, int centreX, int centreY) {
        Image buffer = (Image) Phone.get(renderer, "buffer");
        Image screen = Image.createImage(40, 40);
        renderer.drawWrapped(screen.getGraphics(), centreX, centreY, 0, 0);
        for (int sx = 0; sx < 40; sx += 3) {
            for (int sy = 0; sy < 40; sy += 3) {
                int x = centreX - 20 + sx;
                int y = centreY - 20 + sy;
                int expected = colour(GameState.getTile((byte) (x / 16), (byte) (y / 16)));
                assertEquals("buffer at world " + x + "," + y, expected, pixel(buffer, x % 40, y % 40));
                assertEquals("screen at world " + x + "," + y, expected, pixel(screen, sx, sy));
            }
        }
    }

    private static int colour(int tile) {
        Image image = Image.createImage(16, 16);
        Resources.drawImageTile(0, 0, tile, image.getGraphics());
        return pixel(image, 8, 8);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}

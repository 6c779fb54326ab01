/*
 * Runs one level of a top-down shooting game with hiding and alarms on a MIDP screen. It also runs
 * the stat-upgrade menu shown before a level and the level-select list. Play uses a map of
 * 16-pixel tiles, one player and a set of monsters that patrol, search and chase. update()
 * advances player input and movement, monster state machines, vision, attacks, particles, birds
 * and the message queue in a fixed order, and paint() draws the same shared static state in
 * layers. loadLevel() must fill the map, monster and zone arrays before startLevel() and
 * createLevel() size buffers and the renderer from them. Positions are held both as 16.16
 * fixed-point pixels and as tile coordinates, and nearly all state is static, so one level is live
 * at a time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The instance methods are the ScreenBase callbacks (keyPressed, keyReleased, update, paint,
 * onShow), while the simulation and drawing helpers are static and work on the static fields
 * below.
 */
public final class GameState extends ScreenBase {
    /**
     * Per-bird arrays of five entries each, allocated by initBirds: world position, height above
     * the shadow, sprite frame, behaviour state and facing.
     */
    private static short[] birdX;
    private static short[] birdY;
    private static short[] birdHeight;
    private static short[] birdFrame;
    private static byte[] birdState;
    private static byte[] birdFacing;
    /**
     * birdStateTimer counts down to the next behaviour change and birdTurnTimer to the next possible
     * turn, both in milliseconds.
     */
    private static int[] birdStateTimer;
    private static int[] birdTurnTimer;
    /**
     * Accumulates frame time so bird behaviour advances in 100 ms ticks; dropTickTime does the
     * same in 50 ms ticks for the falling droppings.
     */
    private static int birdTickTime;
    /**
     * Height change per tick for birds in state 1, re-rolled by turnBird.
     */
    private static int birdClimb;
    /**
     * Time since each bird last had a chance to drop something; reset every 4000 ms by
     * updateDroppings.
     */
    private static int[] birdDropTimer;
    /**
     * Droppings kept in a five-slot ring: start point, remaining fall, drawn length and how fast
     * the streak shortens; a dropFall of -1 marks a slot that was never used.
     */
    private static int[] dropX;
    private static int[] dropY;
    private static int[] dropFall;
    private static int[] dropLength;
    private static int[] dropSpeed;
    /**
     * Next ring slot updateDroppings overwrites, wrapping from 4 back to 0.
     */
    private static int dropSlot;
    private static int dropTickTime;
    /**
     * Map size in pixels, used by moveBird to wrap birds around the edges.
     */
    private static short worldWidthPx;
    private static short worldHeightPx;
    /**
     * Bird sprite ids indexed by birdFrame (facing times three plus an animation step 0 to 2,
     * or 24 for state 4) and shadow ids at index 25 plus facing.
     */
    private static int[] birdSprites;
    /**
     * Particle layers for muzzle sparks and for blood; createLevel builds them and releaseLevel
     * drops them, so they exist only while a level is loaded.
     */
    private static SpriteLayer sparkLayer;
    private static SpriteLayer effectLayer;
    /**
     * Side of the square grid that bounds floodAlert; starting at cell 5,5 of an 11-wide grid
     * stops any alarm flood five tiles away in each direction.
     */
    public static int gridSize;
    public static int gridCells;
    /**
     * Pixels kept between a body centre and the edge of a blocking tile by resolveCollision.
     */
    public static int bodyRadius;
    public static int explosionFrames;
    /**
     * Four upgrade levels bought in the stat menu: index 0 feeds weaponBonus, index 2 sets
     * walkSpeed, and indexes 1 and 3 are also the shot count of weapon 3 and the bomb count, where
     * 99 is a count that is never decremented.
     */
    public static byte[] playerStats;
    /**
     * Gold per level of the matching playerStats entry, both for buying and for the refund when
     * selling.
     */
    public static final int[] statCosts = { 1500, 300, 1000, 250 };
    /**
     * Treasure popup: milliseconds left (starts at 1000) and the world pixel where the pickup
     * happened.
     */
    public static int popupTimer = 0;
    public static int popupX = 0;
    public static int popupY = 0;
    /**
     * Set once the level-0 treasure message has been queued, so it appears once per level.
     */
    public static boolean bonusAwarded = false;
    /**
     * Tile ids for the eight door kinds in closed and alternate closed form, plus the two fixed
     * open ids; set by initDoorTiles and matched by openDoor, closeDoor and placeDoorTop.
     */
    public static int doorOpen1;
    public static int doorClosed1Alt;
    public static int doorClosed1;
    public static int doorClosed2Alt;
    public static int doorClosed2;
    public static int doorClosed5Alt;
    public static int doorClosed5;
    public static int doorClosed7Alt;
    public static int doorClosed7;
    public static int doorOpen4;
    public static int doorClosed4Alt;
    public static int doorClosed4;
    public static int doorClosed3Alt;
    public static int doorClosed3;
    public static int doorClosed6Alt;
    public static int doorClosed6;
    public static int doorClosed8Alt;
    public static int doorClosed8;
    /**
     * Placement and size in pixels of the play area on screen; the HUD strip sits in the 32 pixels
     * directly below it.
     */
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    public static int viewWidth = 176;
    public static int viewHeight = 176;
    /**
     * 9 by 9 awareness cone, row-major, for a monster facing straight; after the player offset is
     * rotated into the table's frame the monster sits at column 4, row 3. A value of 0 means
     * unseen and other values select the reaction in updateMonsterVision.
     */
    public static final byte[] straightCone = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 2, 1, 1, 1, 2, 0, 0, 0, 0, 2, 1, 1, 1, 2, 0, 0, 0, 0, 2, 5, 5, 5, 2, 0, 0, 0, 0, 3, 3, 3, 3, 3, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 0, 0, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The same cone for diagonal facings, with the monster at column 6, row 2.
     */
    public static final byte[] diagonalCone = { 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 2, 1, 1, 1, 2, 0, 0, 4, 3, 3, 5, 1, 1, 2, 0, 0, 4, 3, 3, 5, 5, 1, 2, 0, 0, 4, 3, 3, 3, 3, 2, 0, 0, 0, 4, 4, 3, 3, 3, 0, 0, 0, 0, 0, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * 9 by 9 facing lookup used by facingTowards: entry (dy + 4) * 9 + (dx + 4) is the facing from
     * one tile toward another, with each offset clamped to plus or minus 4.
     */
    public static final byte[] facingTable = { 7, 7, 7, 0, 0, 0, 1, 1, 1, 7, 7, 7, 0, 0, 0, 1, 1, 1, 7, 7, 7, 7, 0, 1, 1, 1, 1, 6, 6, 7, 7, 0, 1, 1, 2, 2, 6, 6, 6, 6, 0, 2, 2, 2, 2, 6, 6, 5, 5, 4, 3, 3, 2, 2, 5, 5, 5, 5, 4, 3, 3, 3, 3, 5, 5, 5, 4, 4, 4, 3, 3, 3, 5, 5, 5, 4, 4, 4, 3, 3, 3 };
    /**
     * Base damage indexed by line-of-sight distance; bombs use entries 0 to 2.
     */
    public static final byte[] damageByDistance = { 6, 6, 4, 2, 1 };
    /**
     * Hit percentage indexed by distance for the rolls in rollDamageWithChance.
     */
    public static final byte[] hitChanceByDistance = { 100, 100, 80, 60, 40 };
    /**
     * Tiles, or composite base tiles, that make inCover true when the player stands on them.
     */
    public static final int[] coverTiles = { 203, 206, 207, 209, 211, 212, 213, 214, 215, 219, 222, 223, 225, 227, 228, 229, 230, 231, 95, 189 };
    /**
     * Tiles that resolveCollision does not push against while the body is inside a building and
     * away from a doorway (for monsters, inside and in a doorway).
     */
    public static int[] indoorPassableTiles = { 2, 89, 104, 105, 3, 4, 148, 149, 150, 122, 123, 124, 125, 130, 131, 129, 128, 87, 168, 73, 172, 85, 169, 78, 175, 167, 61, 71, 72, 171, 170, 86, 79, 174, 173, 144 };
    /**
     * Indoor cells reachable from the player through tiles with flag bit 2, one entry per map
     * cell; rebuilt by computeVisibleArea and read by isHidden and drawForeground.
     */
    public static boolean[] visibleCells;
    public static byte maxVisibleRow;
    /**
     * A* scratch arrays with one entry per map cell, except pathHeap, a 1-based heap with two
     * spare slots; pathState is 0 unseen, 1 closed and 2 open.
     */
    public static short[] pathCost;
    public static byte[] pathHeuristic;
    public static short[] pathParent;
    public static short[] pathHeap;
    public static byte[] pathState;
    /**
     * Map index of the goal after a successful findPath, or of the start cell after a failed one;
     * storePath and getPathLength walk parents back from it.
     */
    public static short pathHead;
    public static int closedCount;
    public static int openCount;
    /**
     * Held-direction bits set by keyPressed and cleared by keyReleased: 1 up, 2 down, 4 left, 8
     * right, plus 0x10 for confirm in the level list.
     */
    public static int inputState = 0;
    /**
     * While set, update and paint return at once; see pause and resume.
     */
    private static boolean updatesPaused;
    /**
     * Number of the loaded level, also used to index GameFlow.musicIds and unlockFlags; -1 before
     * any level.
     */
    public static int currentLevel = -1;
    private static boolean playerDead;
    private static boolean levelFinished;
    /**
     * Flag bits per tile id: 1 walkable, 2 indoors, 4 removed by a blast, 8 hatch, 0x10 opens as a
     * door on entry, 0x20 lets sight and alarms through, 0x40 pushes bodies back, 0x80 drawn again
     * over sprites.
     */
    public static byte[] tileFlags;
    /**
     * For each composite id c, tileData[(c - compositeTileBase) * 2] is its base tile and the next
     * entry its top tile.
     */
    public static short[] tileData;
    public static TileWrapRenderer levelRenderer;
    /**
     * Map tile ids, row-major with mapWidth entries per row.
     */
    public static short[] tileIds;
    public static byte mapWidth;
    public static byte mapHeight;
    /**
     * Player position in world pixels and in 16.16 fixed point; the pixel value is always the
     * fixed value shifted right by 16.
     */
    private static int playerPixelX;
    private static int playerPixelY;
    private static int playerFixedX;
    private static int playerFixedY;
    private static byte playerTileX;
    private static byte playerTileY;
    /**
     * Facings run clockwise from 0 (up) to 7 (up-left), as returned by directionTo; lastFacing
     * keeps the facing of the last shot so update can cancel the flash when the player turns.
     */
    private static byte playerFacing;
    private static byte lastFacing;
    private static byte playerHealth;
    private static byte playerMaxHealth;
    /**
     * True while the player stands on one of the doorway tiles; drawing and collision then relax
     * their indoor rules.
     */
    public static boolean inDoorway;
    /**
     * Gold carried; stat trades and level scores change it and finishLevel saves it.
     */
    public static short gold;
    private static byte medkitCount;
    private static short walkSpeed;
    private static byte deathStep;
    /**
     * Active item: 0 weapon whose fire key toggles aiming, 1 bomb, 2 medkit, 3 weapon using the
     * shot count in playerStats[1].
     */
    private static byte selectedWeapon;
    private static boolean isWalking;
    private static boolean aiming;
    private static boolean inCover;
    /**
     * Time toward the next leg frame; one frame lasts 11000 / walkSpeed ms.
     */
    private static int walkAnimTimer;
    /**
     * Milliseconds until the aimed weapon can fire again; 0 means ready.
     */
    private static int attackCooldown;
    private static byte animFrame;
    /**
     * Monster chosen by updatePlayerAttack this frame, or -1 when none is visible.
     */
    private static int targetMonster;
    private static boolean shotFired;
    private static boolean switchWeapon;
    /**
     * Tile and pixel where the bomb was placed; the pixel is used for drawing, the tile for blast
     * distances.
     */
    private static byte bombTileX;
    private static byte bombTileY;
    private static int bombPixelX;
    private static int bombPixelY;
    /**
     * Map index of the door the player holds open, or -1.
     */
    private static short openDoorTile;
    /**
     * 0 when no explosion runs; otherwise counts up from 1 and advances explosionFrame every 100
     * ms.
     */
    private static int explosionTimer;
    /**
     * 0 while the player is alive; killPlayer sets it to 1 and it then drives the death spin.
     */
    private static int deathTimer;
    private static boolean bombPlaced;
    private static byte explosionFrame;
    /**
     * Player is in a hatch; only a down press moves the player out.
     */
    private static boolean inHatch;
    public static boolean indoors;
    /**
     * Some active monster is searching or chasing; blocks medkits and shows the player's health
     * bar.
     */
    private static boolean anyMonsterAlerted;
    /**
     * The player entered a hatch unseen; vision then gives every monster distance -1.
     */
    private static boolean hiddenInHatch;
    /**
     * Player counts as unnoticed; recomputed each frame by updateHiddenState and cleared by any
     * shot or sighting.
     */
    private static boolean hidden;
    /**
     * Player muzzle flash: timer and frame, three frames of 80 ms.
     */
    private static byte attackEffectTimer;
    private static byte attackEffectFrame;
    /**
     * Zone data loaded per level: an inclusive tile rectangle, flags (2 armed, 1 disarm after
     * firing), 4-byte action records, and side tables of tiles and message arguments with one
     * entry per record.
     */
    private static byte[] zoneKinds;
    private static byte[] zoneMinX;
    private static byte[] zoneMinY;
    private static byte[] zoneMaxX;
    private static byte[] zoneMaxY;
    private static byte[] zoneFlags;
    private static byte[][] zoneActions;
    private static short[][] zoneTiles;
    private static short[][] zoneMessageArgs;
    /**
     * Death triggers: the monster index that fires each one, and its action records and side
     * tables in the zone format.
     */
    private static byte[] triggerIds;
    private static byte[][] triggerActions;
    private static short[][] triggerTiles;
    private static short[][] triggerMessageArgs;
    /**
     * Monster arrays, all parallel and indexed by monster number, allocated by loadLevel with
     * monsterCount entries.
     */
    private static int[] monsterPixelX;
    private static int[] monsterPixelY;
    private static int[] monsterFixedX;
    private static int[] monsterFixedY;
    private static byte[] monsterTileX;
    private static byte[] monsterTileY;
    /**
     * Goal tile of a scripted walk started by zone action 3.
     */
    private static byte[] monsterTargetX;
    private static byte[] monsterTargetY;
    /**
     * Entry of the stored path the monster is currently walking toward.
     */
    private static byte[] pathIndex;
    private static byte[] monsterHealth;
    /**
     * Index into the per-type arrays such as monsterMaxHp and monsterChaseSpeed.
     */
    private static byte[] monsterType;
    private static byte[] monsterGroup;
    private static byte[] monsterWaypoint;
    /**
     * 0 active, 1 dead, 2 dormant (ignored by alarm floods and cone reactions until hit or woken),
     * 3 dying.
     */
    private static byte[] monsterState;
    /**
     * 0 patrol, 1 search, 2 chase; each mode has its own sub-state array below.
     */
    private static byte[] monsterMode;
    /**
     * Patrol sub-state: 0 turn at waypoint, 1 wait, 2 walk to waypoint, 3 follow a path back to
     * the route, 4 choose the nearest waypoint again, 5 no path, 6 scripted walk.
     */
    private static byte[] monsterPathState;
    /**
     * Search sub-state: 5 and 1 pause before acting (5 also alerts neighbours), 0 plan a path to
     * the alert tile, 2 walk it, 3 no path, 4 look around.
     */
    private static byte[] monsterSearchState;
    /**
     * Chase sub-state: 5 and 3 pause (5 also alerts neighbours), 0 plan a path, 1 follow it, 2 no
     * path, 4 look around.
     */
    private static byte[] monsterChaseState;
    /**
     * Turn steps taken while looking around or dying.
     */
    private static byte[] monsterSpinCount;
    private static boolean[] monsterAiming;
    private static boolean[] monsterFiring;
    private static boolean[] monsterMoving;
    private static byte[] monsterDir;
    /**
     * Timer shared by whichever sub-state is active; every state change that starts a timed step
     * resets it to 0.
     */
    private static int[] monsterTimers;
    private static int[] monsterFireCooldown;
    /**
     * Cone value found at the last vision recomputation, replayed by updateMonsterVision between
     * recomputations.
     */
    private static byte[] monsterAction;
    /**
     * Patrol routes, four bytes per waypoint: tile x, tile y, wait in units of 100 ms, facing
     * while waiting.
     */
    private static byte[][] monsterRoutes;
    /**
     * Per-monster path buffers of 16 cells filled by storePath, start cell first; monsterPathLen
     * says how many are valid.
     */
    private static byte[][] monsterPathX;
    private static byte[][] monsterPathY;
    private static byte[] monsterPathLen;
    private static int[] monsterAnimTimer;
    private static byte[] monsterAnimFrame;
    /**
     * Map index of the door each monster holds open, or -1.
     */
    private static short[] monsterDoorTile;
    private static byte monsterCount;
    /**
     * Tile where the player was last seen or heard; searches and chases head there.
     */
    private static byte alertTileX;
    private static byte alertTileY;
    /**
     * Set when a monster has seen the player in the current vision pass or attack; rebuilt on
     * every vision recomputation.
     */
    private static boolean alerted;
    private static boolean[] monsterInDoorway;
    /**
     * Direction the player took when stepping off the alert tile; chasers aim two tiles further
     * that way.
     */
    private static byte chaseDirection;
    /**
     * Per-monster muzzle flash timer and frame, three frames of 80 ms like the player's.
     */
    private static byte[] monsterFlash;
    private static byte[] monsterFlashFrame;
    private static boolean[] monsterIndoors;
    /**
     * Per-type values loaded from the resource, indexed by monsterType.
     */
    private static byte[] monsterMaxHp;
    private static byte[] monsterAttack;
    private static short[] monsterSpriteBase;
    private static byte[] monsterChaseSpeed;
    private static byte[] monsterPatrolSpeed;
    private static boolean[] monsterIsBoss;
    private static byte monsterTypeCount;
    private static byte zoneCount;
    private static byte triggerCount;
    /**
     * camera[0] and camera[1] are the world pixel at the view centre; camera[2] and camera[3] hold
     * the previous values so the renderer can scroll by the difference.
     */
    private static int[] camera = { 0, 0, 0, 0 };
    /**
     * The HUD strip is redrawn only while this is set; drawHud clears it.
     */
    public static boolean hudDirty;
    /**
     * First tile id that is a composite; lower ids are plain tiles with no tileData entry.
     */
    public static int compositeTileBase;
    /**
     * Fire key pressed since the last player update; updatePlayer consumes it.
     */
    private static boolean fireRequested;
    /**
     * Line-of-sight distance from each monster to the player at the last vision pass, or -1 when
     * out of range, blocked, dead or dying.
     */
    private static byte[] monsterDistance;
    /**
     * Player entered a new tile this frame; chasers that are following a path replan.
     */
    private static boolean playerChangedTile;
    /**
     * Request for updateMonsterVision to recompute; set by any tile change of the player or a
     * monster and by a monster turning.
     */
    private static boolean visionDirty;
    /**
     * Milliseconds before stored cone values may raise the alarm again; each reaction sets it to
     * 300.
     */
    private static int alertDelay;
    /**
     * Flood marks for floodAlert, gridSize by gridSize, cleared before each flood.
     */
    public static boolean[] visitedCells;
    /**
     * Two-int output of resolveCollision (fixed x, fixed y), shared by every caller.
     */
    public static int[] stepResult;
    public static boolean bossDead;
    /**
     * 0 stat menu before a level, 1 playing, 2 level list.
     */
    public static byte gameMode;
    public static byte menuCursor;
    /**
     * Hit marker above the monster shot: milliseconds since the hit (ends at 1300) and the monster
     * index.
     */
    public static int hitEffectTimer;
    public static int hitEffectMonster;
    /**
     * Results are shown once per level; levelEnding then makes the next update call finishLevel.
     */
    private static boolean resultsShown;
    private static boolean levelEnding;
    /**
     * Score counters for this level, turned into gold by processMessages.
     */
    private static byte killCount;
    private static byte hitCount;
    private static byte alarmCount;
    /**
     * Toggles every 200 ms in the stat menu to blink newly bought pips.
     */
    private static int blinkTimer;
    private static boolean blinkState;
    /**
     * Asks paint to clear the whole screen once.
     */
    public static boolean screenDirty;
    /**
     * Message id the stat menu shows on its next update, or -1.
     */
    public static int pendingMessage;
    public static ScreenBase currentScreen;
    public static boolean retrying;
    /**
     * While 1 and no monster is alerted, updatePlayer restarts the level music and sets it back to
     * 0.
     */
    public static byte musicState;
    /**
     * Asks update to fire the zones at the player's start tile once.
     */
    public static boolean pendingSpawnCheck = false;
    /**
     * Birds are simulated and drawn; set per level in resetLevelState.
     */
    public static boolean birdsEnabled;
    private static boolean levelActive;
    /**
     * Milliseconds since a medkit was used; the HUD marks the medkit for 400 ms.
     */
    private static short healTimer;
    /**
     * Five keys that, entered in order, call applyCheat; entered in the mirrored order they arm a
     * level jump.
     */
    private static byte[] cheatSequence;
    private static byte cheatIndex;
    /**
     * Shot and bomb counts at level start, after the start bonus; restartLevel and finishLevel
     * compute from them.
     */
    private static byte savedBombs;
    private static byte savedShots;
    /**
     * Range of message ids seen in zone and trigger data; the minimum ignores ids of 65 and below.
     */
    public static int minMessageId;
    public static int maxMessageId;
    public static Font hudFont;
    /**
     * FIFO of up to 12 message ids; messageArgs holds one argument per queued message and advances
     * with it.
     */
    public static int[] messageIds = new int[12];
    public static int messageCount;
    public static int[] messageArgs;
    public static int messageArgCount;
    /**
     * Treasures picked up this level, worth 100 gold each at the end.
     */
    public static byte treasureCount = 0;
    /**
     * Neighbour offsets in the order resolveCollision tests them; this order is not the facing
     * numbering.
     */
    private static final byte[][] directionOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 1, 1 }, { -1, 1 }, { -1, -1 }, { 1, -1 } };
    /**
     * Sprite offset for each facing within a monster type's sprite block.
     */
    private static final byte[] directionFrameOffset = { 6, 7, 0, 1, 2, 3, 4, 5 };
    /**
     * Upper-body sprite per facing; drawPlayer picks a set from aiming and cover.
     */
    private static final int[] aimingSprites = { 429, 430, 423, 424, 425, 426, 427, 428 };
    private static final int[] aimingCoverSprites = { 505, 506, 499, 500, 501, 502, 503, 504 };
    private static final int[] standingSprites = { 385, 386, 379, 380, 381, 382, 383, 384 };
    private static final int[] coverSprites = { 470, 471, 464, 465, 466, 467, 468, 469 };
    /**
     * First leg sprite per facing; a walking body adds its animation frame 0 to 3.
     */
    private static final int[] legSprites = { 439, 459, 431, 447, 443, 451, 435, 455 };
    /**
     * Width of a level-list entry: the view width less 10 pixels.
     */
    private static final int titleItemWidth = viewWidth - 10;
    /**
     * Maps list position to level number; here position and level are the same.
     */
    public static final byte[] titleOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * String ids of the level names, one per list entry.
     */
    private static final int[] titleItemIds = { 26, 27, 28, 29, 30, 31, 32, 33 };
    public static boolean restartRequested = true;
    /**
     * Bit 0x80 of entry n marks level n unlocked; processMessages reads entry currentLevel + 1 to
     * see whether the next level is already open.
     */
    private static byte[] unlockFlags = new byte[11];
    /**
     * List index being revealed after a level is cleared.
     */
    private static int unlockingIndex;
    /**
     * Level list state: cursor, highest unlocked index, current and target scroll in 8.8 fixed
     * point, and titleState (0 browse, 1 reveal, 2 scroll).
     */
    public static int titleCursor;
    public static int titleUnlocked;
    public static int titleScroll;
    public static int titleTargetScroll;
    public static byte titleState;
    /**
     * Scroll speed in 1/256 pixel per millisecond.
     */
    private static int scrollSpeed = 13;
    private static int unlockTimer;
    /**
     * List area height: the screen height minus one line of the monospace, plain, medium font and
     * 2 pixels.
     */
    private static final int titleAreaHeight = ScreenBase.screenHeight - (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2);
    /**
     * Placeholder entry drawn for locked levels.
     */
    private static MenuItem lockedItem = new MenuItem("???", titleItemWidth - 8, 2);
    /**
     * Height of the tallest list entry; -1 until the list has been drawn once, and
     * updateLevelSelect waits for it.
     */
    public static int titleItemHeight = -1;
    public static MenuItem titleHeader = null;
    public static MenuItem[] titleItems = new MenuItem[titleItemIds.length];
    /**
     * Progress through unlockAllSequence in the level list; finishing it unlocks every level.
     */
    private static byte unlockAllIndex;
    private static final byte[] unlockAllSequence = { 17, 16, 14, 17, 18, 16 };

    public GameState() {
        // Door ids are fixed values and must be set before any level touches doors.
        initDoorTiles();
        bodyRadius = 5;
        explosionFrames = 8;
        messageArgs = new int[12];
        // Shrinks the play area to at most 200 wide and 208 high and centres it; with the default
        // 176 both excesses are negative and nothing changes, while a 220-wide view would drop 20
        // pixels and gain a 10-pixel offset.
        int excessWidth = viewWidth - 200; int excessHeight = viewHeight - 240 + 32;
        if (excessWidth > 0) { viewWidth -= excessWidth; viewOffsetX = excessWidth >> 1; }
        if (excessHeight > 0) { viewHeight -= excessHeight; viewOffsetY = excessHeight >> 1; }
        // Forces an even height, so viewHeight >> 1 is exactly half.
        if (viewHeight % 2 != 0) --viewHeight;
        // Filled from GameFlow.saveData by resetLevelState unless the level is being retried.
        playerStats = new byte[4];
        cheatIndex = 0;
        cheatSequence = new byte[5];
        cheatSequence[0] = 11;
        cheatSequence[1] = 19;
        cheatSequence[2] = 13;
        cheatSequence[3] = 17;
        cheatSequence[4] = 15;
    }

    private static void initDoorTiles() {
        doorOpen1 = 57;
        doorClosed1Alt = 56;
        doorClosed1 = 55;
        doorClosed2Alt = 67;
        doorClosed2 = 66;
        doorClosed3Alt = 177;
        doorClosed3 = 176;
        doorClosed5Alt = 72;
        doorClosed5 = 71;
        doorClosed6Alt = 171;
        doorClosed6 = 170;
        doorClosed7Alt = 79;
        doorClosed7 = 86;
        doorClosed8Alt = 174;
        doorClosed8 = 173;
        doorOpen4 = 62;
        doorClosed4Alt = 61;
        doorClosed4 = 60;
    }

    /**
     * Returns the tile id at a tile position, or -1 off the map; callers that index tileFlags with
     * the result must pass on-map coordinates, since -1 is no valid index.
     */
    public static final int getTile(byte x, byte y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return tileIds[y * mapWidth + x];
        }
        return -1;
    }

    /**
     * Row-major index access with no bounds check.
     */
    public static final int getTileAt(int index) {
        return tileIds[index];
    }

    /**
     * Base tile of the composite at a position; subtraction binds before the shift, so with
     * compositeTileBase 200 a tile of 203 reads tileData[6]. The tile must be a composite,
     * otherwise the index is negative.
     */
    public static final int getBaseTile(byte x, byte y) {
        return tileData[getTile(x, y) - compositeTileBase << 1];
    }

    public static final int getBaseTileOf(int tile) {
        return tileData[tile - compositeTileBase << 1];
    }

    /**
     * Top tile of a composite; the same tile 203 reads tileData[7].
     */
    public static final int getTopTile(byte x, byte y) {
        return tileData[(getTile(x, y) - compositeTileBase << 1) + 1];
    }

    public static final int getTopTileOf(int tile) {
        return tileData[(tile - compositeTileBase << 1) + 1];
    }

    /**
     * No bounds check, and the renderer is not told, so callers invalidate the changed 16-pixel
     * square themselves.
     */
    public static final void setTile(byte x, byte y, int tile) {
        tileIds[y * mapWidth + x] = (short) tile;
    }

    public static final void setTileAt(int index, int tile) {
        tileIds[index] = (short) tile;
    }

    /**
     * Advances the player one frame: fire and weapon-switch requests, effect timers, then movement
     * with tile events and collision, or the death spin once deathTimer runs. It sets
     * playerChangedTile and visionDirty, which updateMonsters and updateMonsterVision read later
     * in the same update.
     */
    private static void updatePlayer(int delta) {
        playerChangedTile = false;
        anyMonsterAlerted = false;
        boolean wasIndoors = indoors;
        boolean leftDoorway = false;
        boolean enteredDoorway = false;
        // Counts active monsters that are searching or chasing; the flag blocks medkits and shows
        // the player's health bar.
        for (int i = 0; i < monsterCount; i++) {
            if (monsterMode[i] != 0 && monsterState[i] == 0) {
                anyMonsterAlerted = true;
                break;
            }
        }
        // Leaves the alarm music once nobody is alerted.
        if (!anyMonsterAlerted && musicState == 1) {
            SoundManager.play(GameFlow.musicIds[currentLevel], -1);
            musicState = 0;
        }
        if (fireRequested) {
            // Weapon 0 has no ammo; fire only toggles aiming and updatePlayerAttack does the
            // shooting.
            if (selectedWeapon == 0) {
                aiming = !aiming;
            } else if (selectedWeapon == 3) {
                // Weapon 3 needs a shot left, a target and a distance of at least 3; a count of 99
                // is not decremented.
                if (playerStats[1] > 0 && targetMonster != -1 && monsterDistance[targetMonster] >= 3) {
                    if (playerStats[1] != 99) {
                        playerStats[1]--;
                    }
                    // Out of shots: the switch below moves to the next usable item.
                    if (playerStats[1] < 1) {
                        switchWeapon = true;
                    }
                    byte facing;
                    // Turns toward the target; facingTowards returns -1 only when both tiles are
                    // the same.
                    if ((facing = facingTowards(playerTileX, playerTileY, monsterTileX[targetMonster], monsterTileY[targetMonster])) != -1) {
                        playerFacing = facing;
                    }
                    emitMuzzleFlash(playerPixelX, playerPixelY, playerFacing);
                    emitBlood(monsterPixelX[targetMonster], monsterPixelY[targetMonster], playerFacing, (byte) 30);
                    hitEffectTimer = 1;
                    hitEffectMonster = targetMonster;
                    hitCount++;
                    // A dormant target wakes when hit.
                    if (monsterState[targetMonster] == 2) {
                        monsterState[targetMonster] = 0;
                    }
                    // Fixed 30 damage; the target then chases toward the player's tile.
                    monsterHealth[targetMonster] -= 30;
                    if (monsterHealth[targetMonster] <= 0) {
                        startMonsterDeath(targetMonster);
                    }
                    if (monsterMode[targetMonster] != 2) {
                        monsterTimers[targetMonster] = 0;
                        monsterMode[targetMonster] = 2;
                        monsterChaseState[targetMonster] = 5;
                        alertTileX = playerTileX;
                        alertTileY = playerTileY;
                        alerted = true;
                        hidden = false;
                    }
                }
            } else if (selectedWeapon == 1) {
                // A second press detonates the placed bomb; a first press, below, places one.
                if (bombPlaced) {
                    bombPlaced = false;
                    // No bombs left, so the item falls back to weapon 0 once this one goes off.
                    if (playerStats[3] == 0) {
                        selectedWeapon = 0;
                        hudDirty = true;
                    }
                    // Starts the explosion animation, explosionFrames frames of 100 ms.
                    explosionTimer = 1;
                    byte minX;
                    // Clamps the 5 by 5 blast square to the map; a bomb at column 1 covers columns
                    // 0 to 3.
                    if ((minX = (byte) (bombTileX - 2)) < 0) {
                        minX = 0;
                    }
                    byte maxX;
                    if ((maxX = (byte) (bombTileX + 2)) >= mapWidth) {
                        maxX = (byte) (mapWidth - 1);
                    }
                    byte minY;
                    if ((minY = (byte) (bombTileY - 2)) < 0) {
                        minY = 0;
                    }
                    byte maxY;
                    if ((maxY = (byte) (bombTileY + 2)) >= mapHeight) {
                        maxY = (byte) (mapHeight - 1);
                    }
                    // destroy breakable tiles in the blast area
                    for (byte y = minY; y <= maxY; y++) {
                        for (byte x = minX; x <= maxX; x++) {
                            byte distance;
                            // A tile is removed when it is in sight within distance 2, flagged 4
                            // and not walkable; it becomes its composite base tile, so such tiles
                            // must be composites.
                            if ((distance = lineOfSightDistance(x, y, bombTileX, bombTileY)) <= 2 && distance != -1
                                    && (tileFlags[getTile(x, y)] & 4) != 0 && (tileFlags[getTile(x, y)] & 1) == 0) {
                                setTile(x, y, getBaseTile(x, y));
                                levelRenderer.drawClipped(x * 16, y * 16, x * 16 + 16, y * 16 + 16, camera[0], camera[1]);
                                // A walkable tile flagged 4 directly above a removed tile is
                                // cleared too.
                                if (y > 0 && (tileFlags[getTile(x, (byte) (y - 1))] & 1) != 0
                                        && (tileFlags[getTile(x, (byte) (y - 1))] & 4) != 0) {
                                    setTile(x, (byte) (y - 1), getBaseTile(x, (byte) (y - 1)));
                                    levelRenderer.drawClipped(x * 16, (y - 1) * 16, x * 16 + 16, (y - 1) * 16 + 16, camera[0], camera[1]);
                                }
                            }
                        }
                    }
                    // Living monsters in blast sight take (damageByDistance[distance] + GameFlow.nextRandom()
                    // % 2) * 3; at distance 1 that is (6 + r) * 3.
                    for (int i = 0; i < monsterCount; i++) {
                        byte distance;
                        int damage;
                        if (monsterState[i] != 1 && monsterState[i] != 3
                                && (distance = lineOfSightDistance(monsterTileX[i], monsterTileY[i], bombTileX, bombTileY)) <= 2
                                && distance != -1 && (damage = (damageByDistance[distance] + GameFlow.nextRandom() % 2) * 3) > 0) {
                            monsterHealth[i] -= damage;
                            if (monsterHealth[i] <= 0) {
                                startMonsterDeath(i);
                            }
                        }
                    }
                    // The player takes the same with a factor of 5, so at distance 0 the bomb
                    // deals (6 + r) * 5.
                    byte distance;
                    int damage;
                    if ((distance = lineOfSightDistance(playerTileX, playerTileY, bombTileX, bombTileY)) <= 2 && distance != -1
                            && (damage = (damageByDistance[distance] + GameFlow.nextRandom() % 2) * 5) > 0) {
                        playerHealth -= damage;
                        if (playerHealth <= 0) {
                            killPlayer();
                        }
                    }
                    // The blast sets the alert tile and puts patrolling monsters within five tiles
                    // into search.
                    makeNoise(bombTileX, bombTileY);
                } else if (playerStats[3] > 0 && !inHatch) {
                    if (playerStats[3] != 99) {
                        playerStats[3]--;
                    }
                    bombPlaced = true;
                    bombTileX = playerTileX;
                    bombTileY = playerTileY;
                    bombPixelX = playerPixelX;
                    bombPixelY = playerPixelY;
                    explosionTimer = 0;
                    explosionFrame = 0;
                }
            } else if (selectedWeapon == 2 && medkitCount > 0 && playerHealth < playerMaxHealth && !anyMonsterAlerted) {
                healTimer = 1;
                medkitCount--;
                playerHealth += 10;
                if (playerHealth > playerMaxHealth) {
                    playerHealth = playerMaxHealth;
                }
            }
            // The request is consumed whatever happened, and the HUD is redrawn.
            fireRequested = false;
            hudDirty = true;
        }
        // Cycles 0, 1, 2, 3 and back to 0, skipping items with nothing left; each test skips one
        // step in order, so from 0 with no bombs, no medkits and shots left the result is 3. A
        // placed bomb keeps weapon 1 selectable so it can still be detonated.
        if (switchWeapon) {
            byte previousWeapon = selectedWeapon;
            switchWeapon = false;
            hudDirty = true;
            selectedWeapon++;
            if (selectedWeapon == 1 && playerStats[3] < 1 && !bombPlaced) {
                selectedWeapon++;
            }
            if (selectedWeapon == 2 && medkitCount < 1) {
                selectedWeapon++;
            }
            if (selectedWeapon == 3 && playerStats[1] < 1) {
                selectedWeapon++;
            }
            if (selectedWeapon == 4) {
                selectedWeapon = 0;
            }
            // Aiming survives only a full cycle from weapon 0 back to weapon 0.
            if (previousWeapon != 0 || selectedWeapon != 0) {
                aiming = false;
            }
        }
        // Explosion frames advance every 100 ms; after explosionFrames frames the timer stops and
        // drawing ends.
        if (explosionTimer > 0) {
            explosionTimer += delta;
            if (explosionTimer > 100) {
                explosionTimer = 1;
                explosionFrame++;
                if (explosionFrame == explosionFrames) {
                    explosionTimer = 0;
                }
            }
        }
        // The medkit mark lasts 400 ms; with no medkits left the item falls back to weapon 0.
        if (healTimer > 0) {
            healTimer += delta;
            if (healTimer > 400) {
                healTimer = 0;
                hudDirty = true;
                if (medkitCount == 0) {
                    selectedWeapon = 0;
                }
            }
        }
        // Three 80 ms frames of the player's muzzle flash; the first two emit sparks.
        if (attackEffectTimer > 0) {
            attackEffectTimer += delta;
            if (attackEffectTimer > 80) {
                attackEffectTimer = 1;
                attackEffectFrame++;
                if (attackEffectFrame < 3) {
                    emitMuzzleFlash(playerPixelX, playerPixelY, playerFacing);
                }
                if (attackEffectFrame >= 3) {
                    attackEffectFrame = 0;
                    attackEffectTimer = 0;
                }
            }
        }
        // The hit marker lasts 1300 ms.
        if (hitEffectTimer > 0) {
            hitEffectTimer += delta;
            if (hitEffectTimer > 1300) {
                hitEffectTimer = 0;
            }
        }
        // Alive: move below; otherwise fall through to the death spin.
        if (deathTimer == 0) {
            // No direction held: stand still and skip every tile check.
            if (inputState == 0) {
                isWalking = false;
                return;
            }
            isWalking = true;
            int oldX = playerFixedX;
            int oldY = playerFixedY;
            int newX = playerFixedX;
            int newY = playerFixedY;
            // With walkSpeed 80, speed is 128, and a 40 ms frame moves (40 << 4) * 128 = 81920,
            // which is 1.25 pixels in 16.16.
            int speed = walkSpeed * 16 / 10;
            walkAnimTimer += delta;
            // The leg frame period is 11000 / walkSpeed ms, 137 ms at speed 80.
            if (walkAnimTimer > 11000 / walkSpeed) {
                walkAnimTimer = 0;
                animFrame++;
                if (animFrame >= 4) {
                    animFrame = 0;
                }
            }
            int directions = 0;
            if ((inputState & 4) != 0) {
                directions++;
            }
            if ((inputState & 8) != 0) {
                directions++;
            }
            if ((inputState & 1) != 0) {
                directions++;
            }
            if ((inputState & 2) != 0) {
                directions++;
            }
            // diagonal movement is scaled by 1/sqrt(2)
            if (directions > 1) {
                // A speed of 128 becomes 90.
                speed = speed * 1000 / 1414;
            }
            int step;
            // Caps one frame's step at 15 pixels (983040 is 15 << 16), below one 16-pixel tile.
            if ((step = (delta << 4) * speed) >= 983040) {
                step = 983040;
            }
            // Left wins over right and up over down when both are held.
            if ((inputState & 4) != 0) {
                newX -= step;
            } else if ((inputState & 8) != 0) {
                newX += step;
            }
            if ((inputState & 1) != 0) {
                newY -= step;
            } else if ((inputState & 2) != 0) {
                newY += step;
            }
            // Tile of a fixed-point position: divide by 16, then drop the 16 fraction bits; x = 40
            // << 16 gives tile 2.
            byte newTileX = (byte) (newX / 16 >> 16);
            byte newTileY = (byte) (newY / 16 >> 16);
            byte oldTileX = (byte) (oldX / 16 >> 16);
            byte oldTileY = (byte) (oldY / 16 >> 16);
            // Inside a hatch only a down press moves; leaving puts tile 12 into the tile above the
            // player's tile and clears the hidden-in-hatch flag.
            if (inHatch) {
                if ((inputState & 2) == 0) {
                    return;
                }
                setTile(oldTileX, (byte) (oldTileY - 1), 12);
                inHatch = false;
                hiddenInHatch = false;
                visionDirty = true;
                levelRenderer.drawClipped(oldTileX * 16, (oldTileY - 1) * 16, oldTileX * 16 + 16, (oldTileY - 1) * 16 + 16, camera[0], camera[1]);
            }
            // Facing follows the sign of the movement on each axis, diagonals first.
            if (oldX < newX && oldY < newY) {
                playerFacing = 3;
            } else if (oldX < newX && oldY > newY) {
                playerFacing = 1;
            } else if (oldX > newX && oldY < newY) {
                playerFacing = 5;
            } else if (oldX > newX && oldY > newY) {
                playerFacing = 7;
            } else if (oldX < newX) {
                playerFacing = 2;
            } else if (oldX > newX) {
                playerFacing = 6;
            } else if (oldY < newY) {
                playerFacing = 4;
            } else if (oldY > newY) {
                playerFacing = 0;
            }
            // Tile events run only when the move crosses into another tile.
            if (playerTileX != newTileX || playerTileY != newTileY) {
                // Moving off the map is refused, and the position stays unchanged this frame.
                if (newTileX < 0 || newTileX >= mapWidth || newTileY < 0 || newTileY >= mapHeight) {
                    return;
                }
                // Zones fire unless the player moves down into tile 9 or into a composite whose
                // top tile is 0, 1, 69 or 70.
                if ((newTileY <= oldTileY || getTile(newTileX, newTileY) != 9) && (newTileY <= oldTileY
                        || getTile(newTileX, newTileY) < compositeTileBase
                        || getTopTile(newTileX, newTileY) != 0 && getTopTile(newTileX, newTileY) != 1
                        && getTopTile(newTileX, newTileY) != 70 && getTopTile(newTileX, newTileY) != 69)) {
                    checkZones(newTileX, newTileY);
                }
                // Pushing straight up into a tile flagged 8 turns it into tile 9 and enters the
                // hatch; if no monster saw the player this pass, vision then treats the player as
                // unseen.
                if ((tileFlags[getTile(newTileX, newTileY)] & 8) != 0 && inputState == 1) {
                    setTile(newTileX, newTileY, 9);
                    levelRenderer.drawClipped(newTileX * 16, newTileY * 16, newTileX * 16 + 16, newTileY * 16 + 16, camera[0], camera[1]);
                    inHatch = true;
                    if (!alerted) {
                        hiddenInHatch = true;
                    }
                }
                // A composite with top tile 25 or 198 is a treasure: its top is removed, it is
                // counted and the 1000 ms popup starts; on level 0 the first one also queues
                // message 52.
                if (getTile(newTileX, newTileY) >= compositeTileBase
                        && (getTopTile(newTileX, newTileY) == 25 || getTopTile(newTileX, newTileY) == 198)) {
                    setTile(newTileX, newTileY, getBaseTile(newTileX, newTileY));
                    levelRenderer.drawClipped(newTileX * 16, newTileY * 16, newTileX * 16 + 16, newTileY * 16 + 16, camera[0], camera[1]);
                    treasureCount++;
                    if (!bonusAwarded && currentLevel == 0) {
                        queueMessage(52);
                        queueMessageArg(-1);
                        bonusAwarded = true;
                    }
                    popupTimer = 1000;
                    popupX = playerPixelX;
                    popupY = playerPixelY;
                }
                // A tile that is not walkable stops the move here, so neither position nor tile
                // changes this frame.
                if ((tileFlags[getTile(newTileX, newTileY)] & 1) == 0) {
                    return;
                }
                // Leaving one of the doorway tiles, which forces a full redraw below.
                if (getTile(oldTileX, oldTileY) == doorOpen4 || getTile(oldTileX, oldTileY) == compositeTileBase + 10
                        || getTile(oldTileX, oldTileY) == compositeTileBase + 14
                        || getTile(oldTileX, oldTileY) == compositeTileBase + 25
                        || getTile(oldTileX, oldTileY) == compositeTileBase + 29) {
                    leftDoorway = true;
                }
                playerChangedTile = true;
                visionDirty = true;
                // indoors follows bit 2 of the new tile.
                if ((tileFlags[getTile(newTileX, newTileY)] & 2) != 0) {
                    indoors = true;
                } else {
                    indoors = false;
                }
                // Cover means the tile, or the base of a composite, is listed in coverTiles.
                inCover = false;
                int tile = getTile(newTileX, newTileY);
                for (int i = 0; i < coverTiles.length; i++) {
                    if (tile >= compositeTileBase && getBaseTileOf(tile) == coverTiles[i]) {
                        inCover = true;
                        break;
                    }
                    if (tile == coverTiles[i]) {
                        inCover = true;
                        break;
                    }
                }
                // Stepping off the alert tile records which way the player went, for the chase
                // guess.
                if (alertTileX == oldTileX && alertTileY == oldTileY) {
                    if (oldTileX < newTileX) {
                        chaseDirection = 2;
                    } else if (oldTileX > newTileX) {
                        chaseDirection = 6;
                    } else if (oldTileY < newTileY) {
                        chaseDirection = 4;
                    } else {
                        chaseDirection = 0;
                    }
                }
                // Stepping onto a door opens it if the player holds none; stepping onto a tile
                // that is no door closes the held one.
                if ((tileFlags[getTile(newTileX, newTileY)] & 0x10) != 0 && openDoorTile == -1) {
                    openDoor(newTileX, newTileY, -1);
                } else if (openDoorTile > -1 && (tileFlags[getTile(newTileX, newTileY)] & 0x10) == 0) {
                    closeDoor(openDoorTile, -1);
                }
                if (getTile(newTileX, newTileY) == doorOpen4 || getTile(newTileX, newTileY) == compositeTileBase + 14
                        || getTile(newTileX, newTileY) == compositeTileBase + 10
                        || getTile(newTileX, newTileY) == compositeTileBase + 29
                        || getTile(newTileX, newTileY) == compositeTileBase + 25) {
                    enteredDoorway = true;
                }
            }
            // Clamps against neighbouring walls; resolveCollision returns through stepResult.
            resolveCollision(newTileX, newTileY, newX, newY, true, -1);
            playerFixedX = stepResult[0];
            playerFixedY = stepResult[1];
            playerPixelX = playerFixedX >> 16;
            playerPixelY = playerFixedY >> 16;
            playerTileX = newTileX;
            playerTileY = newTileY;
            // The renderer scrolls only when the clamped camera moved.
            if (updateCamera()) {
                levelRenderer.drawEdges(camera[2], camera[3], camera[0], camera[1]);
            }
            // Crossing a doorway, or entering or leaving indoors, changes what is drawn, so the
            // whole view is redrawn; entering indoors first rebuilds visibleCells.
            if (enteredDoorway) {
                inDoorway = true;
                if (wasIndoors) {
                    levelRenderer.drawCentered(camera[0], camera[1]);
                }
            } else if (leftDoorway) {
                inDoorway = false;
                levelRenderer.drawCentered(camera[0], camera[1]);
            }
            if (wasIndoors != indoors) {
                if (indoors) {
                    computeVisibleArea(playerTileX, playerTileY);
                }
                levelRenderer.drawCentered(camera[0], camera[1]);
            }
            return;
        }
        // Death spin: one facing every 45 ms; after 12 steps the player is marked dead and update
        // restarts the level.
        deathTimer += delta;
        if (deathTimer > 45) {
            deathStep++;
            if (deathStep >= 12) {
                markPlayerDead();
                return;
            }
            playerFacing++;
            if (playerFacing > 7) {
                playerFacing = 0;
            }
            deathTimer = 1;
        }
    }

    /**
     * Sends one spark from the given pixel shifted by a per-facing offset, with an angle and
     * spread chosen per facing.
     */
    private static void emitMuzzleFlash(int x, int y, byte direction) {
        int angle = 0;
        int spread = 0;
        switch (direction) {
            case 0:
                angle = 145;
                spread = 35;
                x += 4;
                y -= 17;
                break;
            case 1:
                angle = 120;
                spread = 24;
                x += 5;
                y -= 13;
                break;
            case 2:
                angle = 180;
                spread = 11;
                x += 4;
                y -= 11;
                break;
            case 3:
                angle = 240;
                spread = 24;
                x += 0;
                y -= 8;
                break;
            case 4:
                angle = 215;
                spread = 28;
                x -= 2;
                y -= 6;
                break;
            case 5:
                angle = 195;
                spread = 38;
                x -= 4;
                y -= 11;
                break;
            case 6:
                angle = 180;
                spread = 38;
                x -= 5;
                y -= 14;
                break;
            case 7:
                angle = 165;
                spread = 38;
                x += 2;
                y -= 16;
                break;
            default:
                break;
        }
        sparkLayer.emit(1, x, y, spread, 8, angle, 40, 750, 0);
    }

    /**
     * Blood spray for a hit coming from a facing: the angle drops 45 degrees per facing step, from
     * 180 at facing 0 to 225 at facing 7, the origin is raised 9 pixels, and twice the amount is
     * passed as emit's first argument.
     */
    private static void emitBlood(int x, int y, byte direction, byte amount) {
        int angle = 0;
        switch (direction) {
            case 0:
                angle = 180;
                break;
            case 1:
                angle = 135;
                break;
            case 2:
                angle = 90;
                break;
            case 3:
                angle = 45;
                break;
            case 4:
                angle = 0;
                break;
            case 5:
                angle = 315;
                break;
            case 6:
                angle = 270;
                break;
            case 7:
                angle = 225;
                break;
            default:
                break;
        }
        y -= 9;
        effectLayer.emit(amount << 1, x, y, 40, 32, angle, 40, 300, 50);
    }

    /**
     * Fires every armed zone whose inclusive rectangle holds x, y. Actions are 4-byte records, a
     * type then up to three bytes: 0 set tile (a, b), 1 queue message a, 2 add a medkit up to 9, 3
     * send monster a to tile (b, c), 4 arm zone a, 5 disarm zone a, 6 noise at the player, 7
     * finish the level if the boss is dead, 8 finish the level, 9 wake monster a, 10 make
     * patrolling monster a dormant.
     */
    private static void checkZones(byte x, byte y) {
        for (int zone = 0; zone < zoneCount; zone++) {
            if (x >= zoneMinX[zone] && x <= zoneMaxX[zone] && y >= zoneMinY[zone] && y <= zoneMaxY[zone] && (zoneFlags[zone] & 2) != 0) {
                // one-shot zones disable themselves
                if ((zoneFlags[zone] & 1) != 0) {
                    // Disarming happens before the actions run, so an action that re-arms this
                    // zone wins.
                    zoneFlags[zone] &= ~2;
                }
                for (int action = 0; action < zoneActions[zone].length; action += 4) {
                    switch (zoneActions[zone][action]) {
                        case 0:
                            {
                                // The side tables hold one entry per record, so the record at
                                // offset action uses index action / 4.
                                byte tileX = zoneActions[zone][action + 1];
                                byte tileY = zoneActions[zone][action + 2];
                                setTile(tileX, tileY, zoneTiles[zone][action / 4]);
                                levelRenderer.drawClipped(tileX * 16, tileY * 16, tileX * 16 + 16, tileY * 16 + 16, camera[0], camera[1]);
                                // A door set by the zone also gets its closed top piece in the
                                // tile above.
                                placeDoorTop(getTile(tileX, tileY), tileX, (byte) (tileY - 1));
                                break;
                            }
                        case 1:
                            // The argument is queued before the id; both queues advance together
                            // in processMessages.
                            queueMessageArg(zoneMessageArgs[zone][action / 4]);
                            queueMessage(zoneActions[zone][action + 1] & 0xff);
                            break;
                        case 2:
                            if (medkitCount < 9) {
                                medkitCount++;
                                hudDirty = true;
                            }
                            break;
                        case 3:
                            {
                                byte monster = zoneActions[zone][action + 1];
                                byte targetX = zoneActions[zone][action + 2];
                                byte targetY = zoneActions[zone][action + 3];
                                // Only a patrolling monster not already on a scripted walk takes
                                // the order; it gets the path and faces its first cell.
                                if (monsterMode[monster] == 0 && monsterPathState[monster] != 6) {
                                    findPath(monsterTileX[monster], monsterTileY[monster], targetX, targetY);
                                    monsterTargetX[monster] = targetX;
                                    monsterTargetY[monster] = targetY;
                                    if (storePath(monster, targetX, targetY)) {
                                        monsterPathState[monster] = 6;
                                        monsterMode[monster] = 0;
                                        monsterDir[monster] = directionTo(monsterTileX[monster], monsterTileY[monster],
                                                monsterPathX[monster][pathIndex[monster]], monsterPathY[monster][pathIndex[monster]]);
                                        break;
                                    }
                                    monsterPathState[monster] = 5;
                                }
                                break;
                            }
                        case 4:
                            // Zone ids index zoneFlags directly.
                            zoneFlags[zoneActions[zone][action + 1]] |= 2;
                            break;
                        case 5:
                            zoneFlags[zoneActions[zone][action + 1]] &= ~2;
                            break;
                        case 6:
                            makeNoise(playerTileX, playerTileY);
                            break;
                        case 7:
                            if (bossDead) {
                                levelFinished = true;
                            }
                            break;
                        case 8:
                            levelFinished = true;
                            break;
                        case 9:
                            if (monsterState[zoneActions[zone][action + 1]] == 2) {
                                monsterState[zoneActions[zone][action + 1]] = 0;
                            }
                            break;
                        case 10:
                            if (monsterState[zoneActions[zone][action + 1]] == 0 && monsterMode[zoneActions[zone][action + 1]] == 0) {
                                monsterState[zoneActions[zone][action + 1]] = 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Puts the closed top piece above a closed door; each closed id maps to one fixed composite
     * offset. Any other tile leaves the map as it is and skips the redraw.
     */
    private static void placeDoorTop(int tile, byte x, byte y) {
        boolean changed = true;
        if (tile == doorClosed1) {
            setTile(x, y, compositeTileBase + 0);
        } else if (tile == doorClosed2) {
            setTile(x, y, compositeTileBase + 3);
        } else if (tile == doorClosed3) {
            setTile(x, y, compositeTileBase + 18);
        } else if (tile == doorClosed4) {
            setTile(x, y, compositeTileBase + 15);
        } else if (tile == doorClosed5) {
            setTile(x, y, compositeTileBase + 7);
        } else if (tile == doorClosed6) {
            setTile(x, y, compositeTileBase + 22);
        } else if (tile == doorClosed7) {
            setTile(x, y, compositeTileBase + 11);
        } else if (tile == doorClosed8) {
            setTile(x, y, compositeTileBase + 26);
        } else if (tile == doorClosed1Alt) {
            setTile(x, y, compositeTileBase + 1);
        } else if (tile == doorClosed2Alt) {
            setTile(x, y, compositeTileBase + 4);
        } else if (tile == doorClosed3Alt) {
            setTile(x, y, compositeTileBase + 19);
        } else if (tile == doorClosed4Alt) {
            setTile(x, y, compositeTileBase + 16);
        } else if (tile == doorClosed5Alt) {
            setTile(x, y, compositeTileBase + 8);
        } else if (tile == doorClosed6Alt) {
            setTile(x, y, compositeTileBase + 23);
        } else if (tile == doorClosed7Alt) {
            setTile(x, y, compositeTileBase + 12);
        } else if (tile == doorClosed8Alt) {
            setTile(x, y, compositeTileBase + 27);
        } else {
            changed = false;
        }
        if (changed) {
            levelRenderer.drawClipped(x * 16, y * 16, x * 16 + 16, y * 16 + 16, camera[0], camera[1]);
        }
    }

    /**
     * Runs the actions of the first trigger whose id equals the dead monster's index, with the
     * codes of checkZones except that type 3 is ignored; the return means later triggers for the
     * same monster never run.
     */
    private static void runDeathTriggers(int monster) {
        for (int trigger = 0; trigger < triggerCount; trigger++) {
            if (triggerIds[trigger] == monster) {
                for (int action = 0; action < triggerActions[trigger].length; action += 4) {
                    switch (triggerActions[trigger][action]) {
                        case 0:
                            {
                                byte tileX = triggerActions[trigger][action + 1];
                                byte tileY = triggerActions[trigger][action + 2];
                                setTile(tileX, tileY, triggerTiles[trigger][action / 4]);
                                levelRenderer.drawClipped(tileX * 16, tileY * 16, tileX * 16 + 16, tileY * 16 + 16, camera[0], camera[1]);
                                placeDoorTop(getTile(tileX, tileY), tileX, (byte) (tileY - 1));
                                break;
                            }
                        case 1:
                            queueMessageArg(triggerMessageArgs[trigger][action / 4]);
                            queueMessage(triggerActions[trigger][action + 1] & 0xff);
                            break;
                        case 2:
                            if (medkitCount < 9) {
                                medkitCount++;
                                hudDirty = true;
                            }
                            break;
                        case 4:
                            zoneFlags[triggerActions[trigger][action + 1]] |= 2;
                            break;
                        case 5:
                            zoneFlags[triggerActions[trigger][action + 1]] &= ~2;
                            break;
                        case 6:
                            makeNoise(playerTileX, playerTileY);
                            break;
                        case 7:
                            if (bossDead) {
                                levelFinished = true;
                            }
                            break;
                        case 8:
                            levelFinished = true;
                            break;
                        case 9:
                            if (monsterState[triggerActions[trigger][action + 1]] == 2) {
                                monsterState[triggerActions[trigger][action + 1]] = 0;
                            }
                            break;
                        case 10:
                            if (monsterState[triggerActions[trigger][action + 1]] == 0 && monsterMode[triggerActions[trigger][action + 1]] == 0) {
                                monsterState[triggerActions[trigger][action + 1]] = 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Swaps a closed door at x, y and the tile above it for their open ids and records the holder:
     * owner -1 is the player, otherwise a monster index. A tile that is no known closed door is
     * left unchanged, but the holder is still recorded and both tiles are redrawn.
     */
    private static void openDoor(int x, int y, int owner) {
        short index = (short) (y * mapWidth + x);
        int tile = getTileAt(index);
        if (tile == doorClosed1) {
            setTileAt(index, doorOpen1);
            setTileAt(index - mapWidth, compositeTileBase + 2);
        } else if (tile == doorClosed2) {
            setTileAt(index, compositeTileBase + 6);
            setTileAt(index - mapWidth, compositeTileBase + 5);
        } else if (tile == doorClosed3) {
            setTileAt(index, compositeTileBase + 21);
            setTileAt(index - mapWidth, compositeTileBase + 20);
        } else if (tile == doorClosed4) {
            setTileAt(index, doorOpen4);
            setTileAt(index - mapWidth, compositeTileBase + 17);
        } else if (tile == doorClosed5) {
            setTileAt(index, compositeTileBase + 10);
            setTileAt(index - mapWidth, compositeTileBase + 9);
        } else if (tile == doorClosed6) {
            setTileAt(index, compositeTileBase + 25);
            setTileAt(index - mapWidth, compositeTileBase + 24);
        } else if (tile == doorClosed7) {
            setTileAt(index, compositeTileBase + 14);
            setTileAt(index - mapWidth, compositeTileBase + 13);
        } else if (tile == doorClosed8) {
            setTileAt(index, compositeTileBase + 29);
            setTileAt(index - mapWidth, compositeTileBase + 28);
        }
        // Redraws the door and the tile above as one 16 by 32 rectangle.
        levelRenderer.drawClipped(x * 16, (y - 1) * 16, x * 16 + 16, y * 16 + 16, camera[0], camera[1]);
        if (owner == -1) {
            openDoorTile = index;
            return;
        }
        monsterDoorTile[owner] = index;
    }

    /**
     * Closes the door at a map index unless someone else still uses it: another monster holding
     * the same index, or the player when a monster is the caller. The caller's hold is cleared
     * either way.
     */
    private static void closeDoor(int index, int owner) {
        boolean inUse = false;
        for (int i = 0; i < monsterCount; i++) {
            if (i != owner && monsterDoorTile[i] == index) {
                inUse = true;
                break;
            }
        }
        if (openDoorTile == index && owner != -1) {
            inUse = true;
        }
        if (!inUse) {
            int tile = getTileAt(index);
            if (tile == doorOpen1) {
                setTileAt(index, doorClosed1);
                setTileAt(index - mapWidth, compositeTileBase + 0);
            } else if (tile == compositeTileBase + 6) {
                setTileAt(index, doorClosed2);
                setTileAt(index - mapWidth, compositeTileBase + 3);
            } else if (tile == compositeTileBase + 21) {
                setTileAt(index, doorClosed3);
                setTileAt(index - mapWidth, compositeTileBase + 18);
            } else if (tile == doorOpen4) {
                setTileAt(index, doorClosed4);
                setTileAt(index - mapWidth, compositeTileBase + 15);
            } else if (tile == compositeTileBase + 10) {
                setTileAt(index, doorClosed5);
                setTileAt(index - mapWidth, compositeTileBase + 7);
            } else if (tile == compositeTileBase + 25) {
                setTileAt(index, doorClosed6);
                setTileAt(index - mapWidth, compositeTileBase + 22);
            } else if (tile == compositeTileBase + 14) {
                setTileAt(index, doorClosed7);
                setTileAt(index - mapWidth, compositeTileBase + 11);
            } else if (tile == compositeTileBase + 29) {
                setTileAt(index, doorClosed8);
                setTileAt(index - mapWidth, compositeTileBase + 26);
            }
        }
        // Map index back to tile coordinates for the redraw.
        byte x = (byte) (index % mapWidth);
        byte y = (byte) (index / mapWidth);
        levelRenderer.drawClipped(x * 16, (y - 1) * 16, x * 16 + 16, y * 16 + 16, camera[0], camera[1]);
        if (owner == -1) {
            openDoorTile = -1;
            return;
        }
        monsterDoorTile[owner] = -1;
    }

    /**
     * Appends a message id for processMessages; ids whose text is empty are not queued, and a full
     * 12-entry queue drops the id.
     */
    private static void queueMessage(int id) {
        if (Resources.getString(id).equals("")) {
            return;
        }
        if (messageCount < messageIds.length) {
            messageIds[messageCount] = id;
            messageCount++;
        }
    }

    /**
     * Appends an argument; a full queue drops it.
     */
    private static void queueMessageArg(int arg) {
        if (messageArgCount < messageArgs.length) {
            messageArgs[messageArgCount] = arg;
            messageArgCount++;
        }
    }

    /**
     * When the player is holding exactly up against a tile flagged 8 that is not yet 12, makes it
     * tile 12 and fires its zones; y >= 0 guards the row above the top edge.
     */
    private static void openHatch(byte x, byte y) {
        if (y >= 0 && inputState == 1) {
            if ((tileFlags[getTile(x, y)] & 8) != 0 && getTile(x, y) != 12) {
                setTile(x, y, 12);
                levelRenderer.drawClipped(x * 16, y * 16, x * 16 + 16, y * 16 + 16, camera[0], camera[1]);
                checkZones(x, y);
            }
        }
    }

    /**
     * Sets health to 0 and starts the death spin once; calls while already dying change nothing
     * else.
     */
    private static void killPlayer() {
        playerHealth = 0;
        if (deathTimer == 0) {
            SoundManager.play(30, 1);
            deathTimer = 1;
        }
    }

    /**
     * update sees this flag and calls restartLevel.
     */
    private static void markPlayerDead() {
        playerDead = true;
    }

    /**
     * Keeps a body at least bodyRadius pixels from every neighbouring tile that is off the map, or
     * not walkable and flagged 0x40, by clamping the coordinates. With a solid tile to the right
     * at column 5, x is capped at (5 * 16 - 5) << 16, 75 pixels. The result goes to stepResult,
     * which the caller reads at once. For the player, a blocking tile touched also fires its
     * zones, and one above may open as a hatch.
     */
    private static void resolveCollision(byte tileX, byte tileY, int fixedX, int fixedY, boolean isPlayer, int monster) {
        boolean collided = false;
        stepResult[0] = fixedX;
        stepResult[1] = fixedY;
        for (int dir = 0; dir < 8; dir++) {
            byte dx = directionOffsets[dir][0];
            byte dy = directionOffsets[dir][1];
            byte nx = (byte) (tileX + dx);
            byte ny = (byte) (tileY + dy);
            // The bounds tests come before tileFlags, so -1 from getTile is never used as an
            // index.
            if (isBlocked(nx, ny, false)
                    && (nx < 0 || nx >= mapWidth || ny < 0 || ny >= mapHeight || (tileFlags[getTile(nx, ny)] & 0x40) != 0)) {
                // Inside a building and away from a doorway the player ignores tiles listed in
                // indoorPassableTiles; a monster does so when it is inside and in a doorway.
                boolean checkPassable = false;
                if (isPlayer) {
                    if (indoors && !inDoorway) {
                        checkPassable = true;
                    }
                } else if (monsterIndoors[monster] && monsterInDoorway[monster]) {
                    checkPassable = true;
                }
                if (checkPassable) {
                    int tile;
                    if ((tile = getTile(nx, ny)) >= compositeTileBase) {
                        tile = getBaseTileOf(tile);
                    }
                    boolean passable = false;
                    for (int i = 0; i < indoorPassableTiles.length; i++) {
                        if (indoorPassableTiles[i] == tile) {
                            passable = true;
                            break;
                        }
                    }
                    if (passable) {
                        continue;
                    }
                }
                // Straight up: the centre stays bodyRadius below the tile's bottom edge.
                if (dx == 0 && dy == -1) {
                    if (fixedY < (ny * 16 + 16 << 16) + (bodyRadius << 16)) {
                        fixedY = (ny * 16 + 16 << 16) + (bodyRadius << 16);
                        collided = true;
                        if (isPlayer) {
                            openHatch(nx, ny);
                            // An opened hatch (tile 12) above does not count; clearing collided
                            // drops every clamp made so far in the loop unless a later neighbour
                            // sets it again.
                            if (ny >= 0 && getTile(nx, ny) == 12) {
                                collided = false;
                            }
                            if (getTile(nx, ny) != 12 && getTile(nx, ny) != 9) {
                                checkZones(nx, ny);
                            }
                        }
                    }
                } else if (dx == 1 && dy == 0) {
                    // Straight right: the centre stays bodyRadius left of the tile's left edge.
                    if (fixedX > (nx * 16 << 16) - (bodyRadius << 16)) {
                        fixedX = (nx * 16 << 16) - (bodyRadius << 16);
                        collided = true;
                        if (isPlayer && getTile(nx, ny) != 9) {
                            checkZones(nx, ny);
                        }
                    }
                } else if (dx == 0 && dy == 1) {
                    if (fixedY > (ny * 16 << 16) - (bodyRadius << 16)) {
                        fixedY = (ny * 16 << 16) - (bodyRadius << 16);
                        collided = true;
                        if (isPlayer && getTile(nx, ny) != 9) {
                            checkZones(nx, ny);
                        }
                        // Tiles 12 and 9 below do not count as a collision.
                        if (getTile(nx, ny) == 12 || getTile(nx, ny) == 9) {
                            collided = false;
                        }
                    }
                } else if (dx == -1 && dy == 0) {
                    if (fixedX < (nx * 16 + 16 << 16) + (bodyRadius << 16)) {
                        fixedX = (nx * 16 + 16 << 16) + (bodyRadius << 16);
                        collided = true;
                        if (isPlayer && getTile(nx, ny) != 9) {
                            checkZones(nx, ny);
                        }
                    }
                } else if (dx == 1 && dy == 1) {
                    // Diagonal neighbours clamp both axes, and only when the body overlaps the
                    // corner on both.
                    if (fixedX > (nx * 16 << 16) - (bodyRadius << 16) && fixedY > (ny * 16 << 16) - (bodyRadius << 16)) {
                        fixedX = (nx * 16 << 16) - (bodyRadius << 16);
                        fixedY = (ny * 16 << 16) - (bodyRadius << 16);
                        collided = true;
                        if (isPlayer && getTile(nx, ny) != 9) {
                            checkZones(nx, ny);
                        }
                        if (getTile(nx, ny) == 12 || getTile(nx, ny) == 9) {
                            collided = false;
                        }
                    }
                } else if (dx == -1 && dy == 1) {
                    if (fixedX < (nx * 16 + 16 << 16) + (bodyRadius << 16) && fixedY > (ny * 16 << 16) - (bodyRadius << 16)) {
                        fixedX = (nx * 16 + 16 << 16) + (bodyRadius << 16);
                        fixedY = (ny * 16 << 16) - (bodyRadius << 16);
                        collided = true;
                        if (isPlayer && getTile(nx, ny) != 9) {
                            checkZones(nx, ny);
                        }
                        if (getTile(nx, ny) == 12 || getTile(nx, ny) == 9) {
                            collided = false;
                        }
                    }
                } else if (dx == -1 && dy == -1) {
                    if (fixedX < (nx * 16 + 16 << 16) + (bodyRadius << 16) && fixedY < (ny * 16 + 16 << 16) + (bodyRadius << 16)) {
                        fixedX = (nx * 16 + 16 << 16) + (bodyRadius << 16);
                        fixedY = (ny * 16 + 16 << 16) + (bodyRadius << 16);
                        collided = true;
                        if (isPlayer && getTile(nx, ny) != 9) {
                            checkZones(nx, ny);
                        }
                    }
                } else if (dx == 1 && dy == -1 && fixedX > (nx * 16 << 16) - (bodyRadius << 16)
                        && fixedY < (ny * 16 + 16 << 16) + (bodyRadius << 16)) {
                    fixedX = (nx * 16 << 16) - (bodyRadius << 16);
                    fixedY = (ny * 16 + 16 << 16) + (bodyRadius << 16);
                    collided = true;
                    if (isPlayer && getTile(nx, ny) != 9) {
                        checkZones(nx, ny);
                    }
                }
            }
        }
        // Clamped values are written only if collided ended true; otherwise stepResult keeps the
        // unclamped target.
        if (collided) {
            stepResult[0] = fixedX;
            stepResult[1] = fixedY;
        }
    }

    /**
     * Advances flash effects, then the patrol, search or chase machine of each active monster,
     * then the spin of dying ones. A monster that needs a path search after another used this
     * frame's search stays in its state and tries again next frame. A changed facing sets
     * visionDirty.
     */
    private static void updateMonsters(int delta) {
        // only one path search is run per frame
        boolean pathfindingUsed = false;
        for (int i = 0; i < monsterCount; i++) {
            // Three 80 ms flash frames after a monster shot; the first two emit sparks.
            if (monsterFlash[i] > 0) {
                monsterFlash[i] += delta;
                if (monsterFlash[i] > 80) {
                    monsterFlash[i] = 1;
                    monsterFlashFrame[i]++;
                    if (monsterFlashFrame[i] < 3) {
                        emitMuzzleFlash(monsterPixelX[i], monsterPixelY[i], monsterDir[i]);
                    }
                    if (monsterFlashFrame[i] >= 3) {
                        monsterFlashFrame[i] = 0;
                        monsterFlash[i] = 0;
                    }
                }
            }
            if (monsterState[i] == 0) {
                byte previousDir = monsterDir[i];
                monsterMoving[i] = false;
                if (monsterMode[i] == 0) {
                    // State 3: walk the stored path back to the route; after its last cell, state
                    // 4 checks the route position again.
                    if (monsterPathState[i] == 3) {
                        if (monsterTileX[i] == monsterPathX[i][pathIndex[i]] && monsterTileY[i] == monsterPathY[i][pathIndex[i]]) {
                            pathIndex[i]++;
                            if (pathIndex[i] >= monsterPathLen[i]) {
                                monsterPathState[i] = 4;
                            } else {
                                monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                                moveMonster(i, monsterPatrolSpeed[monsterType[i]], delta);
                            }
                        } else {
                            monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                            moveMonster(i, monsterPatrolSpeed[monsterType[i]], delta);
                        }
                    } else if (monsterPathState[i] == 0) {
                        monsterDir[i] = monsterRoutes[i][(monsterWaypoint[i] << 2) + 3];
                        monsterTimers[i] = 0;
                        monsterPathState[i] = 1;
                    } else if (monsterPathState[i] == 1) {
                        monsterTimers[i] += delta;
                        if (monsterTimers[i] > monsterRoutes[i][(monsterWaypoint[i] << 2) + 2] * 100) {
                            monsterTimers[i] = 0;
                            monsterWaypoint[i]++;
                            if (monsterWaypoint[i] >= monsterRoutes[i].length >> 2) {
                                monsterWaypoint[i] = 0;
                            }
                            // A route of one waypoint, or a monster already standing on the next
                            // one, stays in the turn-and-wait loop.
                            if (monsterTileX[i] == monsterRoutes[i][monsterWaypoint[i] << 2]
                                    && monsterTileY[i] == monsterRoutes[i][(monsterWaypoint[i] << 2) + 1]) {
                                monsterPathState[i] = 0;
                            } else {
                                monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterRoutes[i][monsterWaypoint[i] << 2],
                                        monsterRoutes[i][(monsterWaypoint[i] << 2) + 1]);
                                monsterPathState[i] = 2;
                            }
                        }
                    } else if (monsterPathState[i] == 2) {
                        monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterRoutes[i][monsterWaypoint[i] << 2],
                                monsterRoutes[i][(monsterWaypoint[i] << 2) + 1]);
                        moveMonster(i, monsterPatrolSpeed[monsterType[i]], delta);
                        if (monsterTileX[i] == monsterRoutes[i][monsterWaypoint[i] << 2]
                                && monsterTileY[i] == monsterRoutes[i][(monsterWaypoint[i] << 2) + 1]) {
                            monsterPathState[i] = 0;
                        }
                    } else if (monsterPathState[i] == 4) {
                        if (monsterTileX[i] == monsterRoutes[i][monsterWaypoint[i] << 2]
                                && monsterTileY[i] == monsterRoutes[i][(monsterWaypoint[i] << 2) + 1]) {
                            monsterPathState[i] = 0;
                        } else if (!pathfindingUsed) {
                            pathfindingUsed = true;
                            // return to the nearest waypoint of the patrol route
                            short bestDistance = 9999;
                            byte best = 0;
                            for (byte waypoint = 0; waypoint < monsterRoutes[i].length >> 2; waypoint++) {
                                short distance;
                                if ((distance = (short) (Math.abs(monsterRoutes[i][waypoint << 2] - monsterTileX[i])
                                        + Math.abs(monsterRoutes[i][(waypoint << 2) + 1] - monsterTileY[i]))) < bestDistance) {
                                    bestDistance = distance;
                                    best = waypoint;
                                }
                            }
                            monsterWaypoint[i] = best;
                            findPath(monsterTileX[i], monsterTileY[i], monsterRoutes[i][monsterWaypoint[i] << 2], monsterRoutes[i][(monsterWaypoint[i] << 2) + 1]);
                            if (storePath(i, monsterRoutes[i][monsterWaypoint[i] << 2], monsterRoutes[i][(monsterWaypoint[i] << 2) + 1])) {
                                monsterPathState[i] = 3;
                                monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                            } else {
                                monsterPathState[i] = 5;
                            }
                        }
                    } else if (monsterPathState[i] == 6) {
                        if (monsterTileX[i] == monsterPathX[i][pathIndex[i]] && monsterTileY[i] == monsterPathY[i][pathIndex[i]]) {
                            pathIndex[i]++;
                            if (pathIndex[i] >= monsterPathLen[i]) {
                                if (monsterTileX[i] == monsterTargetX[i] && monsterTileY[i] == monsterTargetY[i]) {
                                    monsterPathState[i] = 4;
                                } else {
                                    findPath(monsterTileX[i], monsterTileY[i], monsterTargetX[i], monsterTargetY[i]);
                                    if (storePath(i, monsterTargetX[i], monsterTargetY[i])) {
                                        monsterPathState[i] = 6;
                                        monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                                    } else {
                                        monsterPathState[i] = 5;
                                    }
                                }
                            } else {
                                monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                                moveMonster(i, monsterPatrolSpeed[monsterType[i]], delta);
                            }
                        } else {
                            monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                            moveMonster(i, monsterPatrolSpeed[monsterType[i]], delta);
                        }
                    }
                } else if (monsterMode[i] == 2) {
                    // Chase sub-state 5: 800 ms pause, then the alarm spreads from this monster.
                    if (monsterChaseState[i] == 5) {
                        monsterTimers[i] += delta;
                        if (monsterTimers[i] > 800) {
                            monsterTimers[i] = 0;
                            monsterChaseState[i] = 0;
                            alertNeighbours(i, 2);
                        }
                    } else if (monsterChaseState[i] == 3) {
                        monsterTimers[i] += delta;
                        if (monsterTimers[i] > 800) {
                            monsterTimers[i] = 0;
                            monsterChaseState[i] = 0;
                        }
                    } else if (monsterDistance[i] == -1 || monsterDistance[i] > 4 || hidden) {
                        if (monsterChaseState[i] == 0) {
                            if (!pathfindingUsed) {
                                pathfindingUsed = true;
                                int offsetX = 0;
                                int offsetY = 0;
                                // guess two tiles further in the direction the player fled
                                if (!alerted) {
                                    // The two-tile offset applies only while the player is out of
                                    // sight, and only if the two tiles that way are both walkable.
                                    if (chaseDirection == 0) {
                                        if (alertTileY - 2 > -1 && (tileFlags[getTile(alertTileX, (byte) (alertTileY - 2))] & 1) != 0
                                                && (tileFlags[getTile(alertTileX, (byte) (alertTileY - 2 + 1))] & 1) != 0) {
                                            offsetY = -2;
                                        }
                                    } else if (chaseDirection == 4) {
                                        if (alertTileY + 2 < mapHeight && (tileFlags[getTile(alertTileX, (byte) (alertTileY + 2))] & 1) != 0
                                                && (tileFlags[getTile(alertTileX, (byte) (alertTileY + 2 - 1))] & 1) != 0) {
                                            offsetY = 2;
                                        }
                                    } else if (chaseDirection == 6) {
                                        if (alertTileX - 2 > -1 && (tileFlags[getTile((byte) (alertTileX - 2), alertTileY)] & 1) != 0
                                                && (tileFlags[getTile((byte) (alertTileX - 2 + 1), alertTileY)] & 1) != 0) {
                                            offsetX = -2;
                                        }
                                    } else if (chaseDirection == 2 && alertTileX + 2 < mapWidth
                                            && (tileFlags[getTile((byte) (alertTileX + 2), alertTileY)] & 1) != 0
                                            && (tileFlags[getTile((byte) (alertTileX + 2 - 1), alertTileY)] & 1) != 0) {
                                        offsetX = 2;
                                    }
                                }
                                int jitterX = 0;
                                int jitterY = 0;
                                boolean found = false;
                                // Adds GameFlow.nextRandom() % 2 to each axis and repeats until the target
                                // is an on-map walkable tile.
                                while (!found) {
                                    jitterX = GameFlow.nextRandom() % 2;
                                    jitterY = GameFlow.nextRandom() % 2;
                                    byte targetX = (byte) (alertTileX + offsetX + jitterX);
                                    byte targetY = (byte) (alertTileY + offsetY + jitterY);
                                    if (targetX >= 0 && targetX < mapWidth && targetY >= 0 && targetY < mapHeight
                                            && (tileFlags[getTile(targetX, targetY)] & 1) != 0) {
                                        found = true;
                                    }
                                }
                                findPath(monsterTileX[i], monsterTileY[i], (byte) (alertTileX + offsetX + jitterX), (byte) (alertTileY + offsetY + jitterY));
                                if (storePath(i, (byte) (alertTileX + offsetX + jitterX), (byte) (alertTileY + offsetY + jitterY))) {
                                    monsterChaseState[i] = 1;
                                    monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                                } else {
                                    monsterChaseState[i] = 2;
                                }
                            }
                        } else if (monsterChaseState[i] == 1) {
                            // The player reached another tile, so the path is planned again.
                            if (playerChangedTile) {
                                monsterChaseState[i] = 0;
                            } else if (monsterTileX[i] == monsterPathX[i][pathIndex[i]] && monsterTileY[i] == monsterPathY[i][pathIndex[i]]) {
                                pathIndex[i]++;
                                if (pathIndex[i] >= monsterPathLen[i]) {
                                    // At the path end: replan while the player is in sight,
                                    // otherwise look around.
                                    if (alerted) {
                                        monsterChaseState[i] = 0;
                                    } else {
                                        monsterTimers[i] = 0;
                                        monsterSpinCount[i] = 0;
                                        monsterChaseState[i] = 4;
                                    }
                                } else {
                                    monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                                    moveMonster(i, monsterChaseSpeed[monsterType[i]], delta);
                                }
                            } else {
                                monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                                moveMonster(i, monsterChaseSpeed[monsterType[i]], delta);
                            }
                        } else if (monsterChaseState[i] == 4) {
                            monsterTimers[i] += delta;
                            if (monsterTimers[i] > 400) {
                                monsterSpinCount[i]++;
                                if (monsterSpinCount[i] == 8) {
                                    for (int other = 0; other < monsterCount; other++) {
                                        if (monsterMode[other] == 2 || monsterMode[other] == 1) {
                                            monsterMode[other] = 0;
                                            monsterPathState[other] = 4;
                                        }
                                    }
                                } else {
                                    monsterDir[i]++;
                                    if (monsterDir[i] > 7) {
                                        monsterDir[i] = 0;
                                    }
                                    monsterTimers[i] = 0;
                                }
                            }
                        } else if (monsterChaseState[i] == 2) {
                            if (playerChangedTile) {
                                monsterChaseState[i] = 0;
                            }
                            if (monsterDistance[i] > 4 && monsterDistance[i] != -1) {
                                monsterChaseState[i] = 0;
                            }
                        }
                    } else {
                        monsterChaseState[i] = 0;
                    }
                } else if (monsterMode[i] == 1) {
                    if (monsterSearchState[i] == 5) {
                        monsterTimers[i] += delta;
                        if (monsterTimers[i] > 800) {
                            monsterTimers[i] = 0;
                            monsterSearchState[i] = 0;
                            alertNeighbours(i, 1);
                        }
                    } else if (monsterSearchState[i] == 1) {
                        monsterTimers[i] += delta;
                        if (monsterTimers[i] > 800) {
                            monsterTimers[i] = 0;
                            monsterSearchState[i] = 0;
                        }
                    } else if (monsterSearchState[i] == 0) {
                        if (!pathfindingUsed) {
                            pathfindingUsed = true;
                            int jitterX = 0;
                            int jitterY = 0;
                            boolean found = false;
                            while (!found) {
                                jitterX = GameFlow.nextRandom() % 2;
                                jitterY = GameFlow.nextRandom() % 2;
                                byte targetX = (byte) (alertTileX + jitterX);
                                byte targetY = (byte) (alertTileY + jitterY);
                                if (targetX >= 0 && targetX < mapWidth && targetY >= 0 && targetY < mapHeight
                                        && (tileFlags[getTile(targetX, targetY)] & 1) != 0) {
                                    found = true;
                                }
                            }
                            findPath(monsterTileX[i], monsterTileY[i], (byte) (alertTileX + jitterX), (byte) (alertTileY + jitterY));
                            if (storePath(i, alertTileX, alertTileY)) {
                                monsterSearchState[i] = 2;
                                monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                            } else {
                                monsterSearchState[i] = 3;
                            }
                        }
                    } else if (monsterSearchState[i] == 2) {
                        if (monsterTileX[i] == monsterPathX[i][pathIndex[i]] && monsterTileY[i] == monsterPathY[i][pathIndex[i]]) {
                            pathIndex[i]++;
                            if (pathIndex[i] >= monsterPathLen[i]) {
                                monsterTimers[i] = 0;
                                monsterSpinCount[i] = 0;
                                monsterSearchState[i] = 4;
                            } else {
                                monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                                moveMonster(i, monsterPatrolSpeed[monsterType[i]], delta);
                            }
                        } else {
                            monsterDir[i] = directionTo(monsterTileX[i], monsterTileY[i], monsterPathX[i][pathIndex[i]], monsterPathY[i][pathIndex[i]]);
                            moveMonster(i, monsterPatrolSpeed[monsterType[i]], delta);
                        }
                    } else if (monsterSearchState[i] == 4) {
                        monsterTimers[i] += delta;
                        if (monsterTimers[i] > 400) {
                            monsterSpinCount[i]++;
                            if (monsterSpinCount[i] == 8) {
                                for (int other = 0; other < monsterCount; other++) {
                                    if (monsterMode[other] == 1) {
                                        monsterMode[other] = 0;
                                        monsterPathState[other] = 4;
                                    }
                                }
                            } else {
                                monsterDir[i]++;
                                if (monsterDir[i] > 7) {
                                    monsterDir[i] = 0;
                                }
                                monsterTimers[i] = 0;
                            }
                        }
                    }
                }
                // A turn changes what this monster can see, so vision is recomputed.
                if (monsterDir[i] != previousDir) {
                    visionDirty = true;
                }
            } else if (monsterState[i] == 3) {
                monsterTimers[i] += delta;
                if (monsterTimers[i] > 45) {
                    monsterSpinCount[i]++;
                    if (monsterSpinCount[i] >= 12) {
                        finishMonsterDeath(i);
                    } else {
                        monsterDir[i]++;
                        if (monsterDir[i] > 7) {
                            monsterDir[i] = 0;
                        }
                        monsterTimers[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Spreads this monster's alarm to monsters within floodAlert's reach, except itself. A chase
     * alarm from a non-boss adds to alarmCount, which lowers the stealth score.
     */
    private static void alertNeighbours(int monster, int mode) {
        if (mode == 2 && !monsterIsBoss[monsterType[monster]]) {
            alarmCount++;
        }
        // visitedCells must be cleared before every flood.
        for (int i = 0; i < gridCells; i++) {
            visitedCells[i] = false;
        }
        floodAlert(monsterTileX[monster], monsterTileY[monster], 5, 5, mode, monster);
    }

    /**
     * Sets the alert tile to x, y and puts patrolling monsters within reach into search.
     */
    private static void makeNoise(byte x, byte y) {
        alertTileX = x;
        alertTileY = y;
        for (int i = 0; i < gridCells; i++) {
            visitedCells[i] = false;
        }
        floodAlert(x, y, 5, 5, 1, -1);
    }

    /**
     * Clears visibleCells and maxVisibleRow before flooding from the player.
     */
    private static void computeVisibleArea(int x, int y) {
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            visibleCells[i] = false;
        }
        maxVisibleRow = 0;
        floodVisible(x, y);
    }

    /**
     * Recursive four-way flood over tiles with flag 2, or composites whose top has it; the
     * recursion depth grows with the size of the connected indoor area.
     */
    private static void floodVisible(int x, int y) {
        if (x >= 0 && x < mapWidth) {
            if (y >= 0 && y < mapHeight) {
                int tile = getTile((byte) x, (byte) y);
                if (!visibleCells[y * mapWidth + x] && ((tileFlags[tile] & 2) != 0
                        || tile >= compositeTileBase && (tileFlags[getTopTileOf(tile)] & 2) != 0)) {
                    visibleCells[y * mapWidth + x] = true;
                    if (y > maxVisibleRow) {
                        maxVisibleRow = (byte) y;
                    }
                    floodVisible(x + 1, y);
                    floodVisible(x, y + 1);
                    floodVisible(x - 1, y);
                    floodVisible(x, y - 1);
                }
            }
        }
    }

    /**
     * Four-way flood through tiles that pass sound (0x20) or are walkable, tracked on an 11 by 11
     * grid centred on the start so it stops five tiles away. On each visited tile, monsters other
     * than the source and the dormant ones react: a mode-2 flood puts non-chasers into chase
     * sub-state 3, a mode-1 flood puts patrollers into search sub-state 1.
     */
    private static void floodAlert(int x, int y, int gridX, int gridY, int mode, int source) {
        if (gridX >= 0 && gridX < gridSize) {
            if (gridY >= 0 && gridY < gridSize) {
                if (x >= 0 && x < mapWidth) {
                    if (y >= 0 && y < mapHeight) {
                        if (!visitedCells[gridY * gridSize + gridX] && ((tileFlags[getTile((byte) x, (byte) y)] & 0x20) != 0
                                || (tileFlags[getTile((byte) x, (byte) y)] & 1) != 0)) {
                            visitedCells[gridY * gridSize + gridX] = true;
                            for (int i = 0; i < monsterCount; i++) {
                                if (source != i && monsterState[i] != 2 && monsterTileX[i] == x && monsterTileY[i] == y) {
                                    if (mode == 2) {
                                        if (monsterMode[i] != 2) {
                                            monsterTimers[i] = 0;
                                            monsterMode[i] = 2;
                                            monsterChaseState[i] = 3;
                                        }
                                    } else if (monsterMode[i] == 0) {
                                        monsterTimers[i] = 0;
                                        monsterMode[i] = 1;
                                        monsterSearchState[i] = 1;
                                    }
                                }
                            }
                            floodAlert(x + 1, y, gridX + 1, gridY, mode, source);
                            floodAlert(x, y + 1, gridX, gridY + 1, mode, source);
                            floodAlert(x - 1, y, gridX - 1, gridY, mode, source);
                            floodAlert(x, y - 1, gridX, gridY - 1, mode, source);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves a monster one frame along monsterDir and handles doors and the doorway flag as
     * updatePlayer does for the player, without zones, hatches or treasure.
     */
    private static void moveMonster(int monster, int speed, int delta) {
        boolean leftDoorway = false;
        boolean enteredDoorway = false;
        // The byte speed is read as 0 to 255; movement uses 16/10 of it, so 100 gives 160.
        int animSpeed = speed & 0xff;
        int moveSpeed = speed * 16 / 10 & 0xff;
        int oldX = monsterFixedX[monster];
        int oldY = monsterFixedY[monster];
        int newX = monsterFixedX[monster];
        int newY = monsterFixedY[monster];
        monsterMoving[monster] = true;
        monsterAnimTimer[monster] += delta;
        // Leg frame period 11000 / speed ms.
        if (monsterAnimTimer[monster] > 11000 / animSpeed) {
            monsterAnimTimer[monster] = 0;
            monsterAnimFrame[monster]++;
            if (monsterAnimFrame[monster] >= 4) {
                monsterAnimFrame[monster] = 0;
            }
        }
        int step;
        // Same 15-pixel cap per frame as the player.
        if ((step = (delta << 4) * moveSpeed) >= 983040) {
            step = 983040;
        }
        if (monsterDir[monster] == 6) {
            newX -= step;
        } else if (monsterDir[monster] == 2) {
            newX += step;
        } else if (monsterDir[monster] == 0) {
            newY -= step;
        } else if (monsterDir[monster] == 4) {
            newY += step;
        } else if (monsterDir[monster] == 1) {
            // Diagonal steps scale each axis by 1000/1414.
            newX += step * 1000 / 1414;
            newY -= step * 1000 / 1414;
        } else if (monsterDir[monster] == 7) {
            newX -= step * 1000 / 1414;
            newY -= step * 1000 / 1414;
        } else if (monsterDir[monster] == 3) {
            newX += step * 1000 / 1414;
            newY += step * 1000 / 1414;
        } else {
            newX -= step * 1000 / 1414;
            newY += step * 1000 / 1414;
        }
        byte newTileX = (byte) (newX / 16 >> 16);
        byte newTileY = (byte) (newY / 16 >> 16);
        byte oldTileX = (byte) (oldX / 16 >> 16);
        byte oldTileY = (byte) (oldY / 16 >> 16);
        // Door and doorway handling run only on a tile change; there is no walkability test here,
        // so only resolveCollision limits the move.
        if (monsterTileX[monster] != newTileX || monsterTileY[monster] != newTileY) {
            if (getTile(oldTileX, oldTileY) == doorOpen4 || getTile(oldTileX, oldTileY) == compositeTileBase + 10
                    || getTile(oldTileX, oldTileY) == compositeTileBase + 14
                    || getTile(oldTileX, oldTileY) == compositeTileBase + 25
                    || getTile(oldTileX, oldTileY) == compositeTileBase + 29) {
                leftDoorway = true;
            }
            visionDirty = true;
            if ((tileFlags[getTile(newTileX, newTileY)] & 2) != 0) {
                monsterIndoors[monster] = true;
            } else {
                monsterIndoors[monster] = false;
            }
            if ((tileFlags[getTile(newTileX, newTileY)] & 0x10) != 0 && monsterDoorTile[monster] == -1) {
                openDoor(newTileX, newTileY, monster);
            } else if (monsterDoorTile[monster] > -1 && (tileFlags[getTile(newTileX, newTileY)] & 0x10) == 0) {
                closeDoor(monsterDoorTile[monster], monster);
            }
            if (getTile(newTileX, newTileY) == doorOpen4 || getTile(newTileX, newTileY) == compositeTileBase + 14
                    || getTile(newTileX, newTileY) == compositeTileBase + 10
                    || getTile(newTileX, newTileY) == compositeTileBase + 29
                    || getTile(newTileX, newTileY) == compositeTileBase + 25) {
                enteredDoorway = true;
            }
        }
        resolveCollision(newTileX, newTileY, newX, newY, false, monster);
        monsterFixedX[monster] = stepResult[0];
        monsterFixedY[monster] = stepResult[1];
        monsterPixelX[monster] = monsterFixedX[monster] >> 16;
        monsterPixelY[monster] = monsterFixedY[monster] >> 16;
        monsterTileX[monster] = newTileX;
        monsterTileY[monster] = newTileY;
        if (enteredDoorway) {
            monsterInDoorway[monster] = true;
            return;
        }
        if (leftDoorway) {
            monsterInDoorway[monster] = false;
        }
    }

    /**
     * Facing from one tile toward another by the sign on each axis, with y growing downward: 0 up,
     * 1 up-right, 2 right, through 7 up-left; equal tiles give 4.
     */
    private static byte directionTo(byte fromX, byte fromY, byte toX, byte toY) {
        if (toX > fromX) {
            if (toY > fromY) {
                return 3;
            }
            if (toY < fromY) {
                return 1;
            }
            return 2;
        }
        if (toX < fromX) {
            if (toY > fromY) {
                return 5;
            }
            if (toY < fromY) {
                return 7;
            }
            return 6;
        }
        if (toY < fromY) {
            return 0;
        }
        return 4;
    }

    /**
     * On visionDirty, recomputes each living monster's distance to the player and looks the
     * player's offset up in that monster's cone, reacting by the value found. Between
     * recomputations, once alertDelay has run out, it replays the stored values, so a player who
     * keeps walking or stays exposed is noticed again.
     */
    private static void updateMonsterVision(int delta) {
        if (visionDirty) {
            visionDirty = false;
            // alerted is rebuilt from scratch by this pass.
            alerted = false;
            for (int i = 0; i < monsterCount; i++) {
                if (monsterState[i] != 1 && monsterState[i] != 3) {
                    monsterAction[i] = 0;
                    byte distance;
                    if (hiddenInHatch) {
                        distance = -1;
                    } else {
                        distance = lineOfSightDistance(monsterTileX[i], monsterTileY[i], playerTileX, playerTileY);
                    }
                    // In range: up to 4 with weapon 0, up to 6 with weapon 3, and for bombs and
                    // medkits whatever lineOfSightDistance allows.
                    if ((distance <= 4 && selectedWeapon == 0 || distance <= 6 && selectedWeapon == 3 || selectedWeapon == 1
                            || selectedWeapon == 2) && distance != -1) {
                        monsterDistance[i] = distance;
                        // pick the view cone for straight or diagonal facing
                        byte[] cone;
                        // Straight facings use straightCone centred at column 4, row 3; diagonal ones
                        // use diagonalCone centred at column 6, row 2.
                        int centerX;
                        int centerY;
                        if (monsterDir[i] != 4 && monsterDir[i] != 0 && monsterDir[i] != 6 && monsterDir[i] != 2) {
                            cone = diagonalCone;
                            centerX = 6;
                            centerY = 2;
                        } else {
                            cone = straightCone;
                            centerX = 4;
                            centerY = 3;
                        }
                        // Rotates the player offset into the cone's frame, so the same rows mean
                        // ahead for every facing; facing 4 with the player two tiles straight
                        // ahead gives cell 4,5 of straightCone, which holds 3.
                        int relX;
                        int relY;
                        if (monsterDir[i] == 4) {
                            relX = playerTileX - monsterTileX[i];
                            relY = playerTileY - monsterTileY[i];
                        } else if (monsterDir[i] == 0) {
                            relX = monsterTileX[i] - playerTileX;
                            relY = monsterTileY[i] - playerTileY;
                        } else if (monsterDir[i] == 2) {
                            relX = playerTileY - monsterTileY[i];
                            relY = playerTileX - monsterTileX[i];
                        } else if (monsterDir[i] == 6) {
                            relX = monsterTileY[i] - playerTileY;
                            relY = monsterTileX[i] - playerTileX;
                        } else if (monsterDir[i] == 5) {
                            relX = playerTileX - monsterTileX[i];
                            relY = playerTileY - monsterTileY[i];
                        } else if (monsterDir[i] == 1) {
                            relX = monsterTileX[i] - playerTileX;
                            relY = monsterTileY[i] - playerTileY;
                        } else if (monsterDir[i] == 3) {
                            relX = monsterTileX[i] - playerTileX;
                            relY = playerTileY - monsterTileY[i];
                        } else {
                            relX = playerTileX - monsterTileX[i];
                            relY = monsterTileY[i] - playerTileY;
                        }
                        int cellX = centerX + relX;
                        int cellY = centerY + relY;
                        byte awareness;
                        // Cells outside the 9 by 9 table, zero cells and dormant monsters cause no
                        // reaction.
                        if (cellX >= 0 && cellX < 9 && cellY >= 0 && cellY < 9 && (awareness = cone[cellY * 9 + cellX]) >= 1
                                && monsterState[i] != 2) {
                            monsterAction[i] = awareness;
                            // 1 and 5 mean instant chase (the last branch); 2 notices only a
                            // walking player; 3 chases unless the player is hidden in cover; 4
                            // starts a search when in cover but not hidden, and a chase in the
                            // open.
                            if (monsterAction[i] != 1 && monsterAction[i] != 5) {
                                if (monsterAction[i] == 2 && isWalking) {
                                    alertDelay = 300;
                                    if (monsterMode[i] == 0) {
                                        monsterTimers[i] = 0;
                                        monsterMode[i] = 1;
                                        monsterSearchState[i] = 5;
                                    } else if (monsterMode[i] == 1) {
                                        alerted = true;
                                        hidden = false;
                                    }
                                    alertTileX = playerTileX;
                                    alertTileY = playerTileY;
                                } else if (monsterAction[i] == 3) {
                                    if (inCover && !hidden || !inCover) {
                                        if (isWalking) {
                                            alertDelay = 300;
                                        }
                                        if (monsterMode[i] != 2) {
                                            monsterTimers[i] = 0;
                                            monsterMode[i] = 2;
                                            monsterChaseState[i] = 5;
                                        }
                                        alertTileX = playerTileX;
                                        alertTileY = playerTileY;
                                        alerted = true;
                                        hidden = false;
                                    }
                                } else if (monsterAction[i] == 4) {
                                    if (inCover && !hidden) {
                                        alertDelay = 300;
                                        if (monsterMode[i] == 0) {
                                            monsterTimers[i] = 0;
                                            monsterMode[i] = 1;
                                            monsterSearchState[i] = 5;
                                        } else if (monsterMode[i] == 1) {
                                            alerted = true;
                                            hidden = false;
                                        }
                                        alertTileX = playerTileX;
                                        alertTileY = playerTileY;
                                    } else if (!inCover) {
                                        if (monsterMode[i] != 2) {
                                            monsterTimers[i] = 0;
                                            monsterMode[i] = 2;
                                            monsterChaseState[i] = 5;
                                        }
                                        alertTileX = playerTileX;
                                        alertTileY = playerTileY;
                                        alerted = true;
                                        hidden = false;
                                    }
                                }
                            } else {
                                if (monsterMode[i] != 2) {
                                    monsterTimers[i] = 0;
                                    monsterMode[i] = 2;
                                    monsterChaseState[i] = 5;
                                }
                                alertTileX = playerTileX;
                                alertTileY = playerTileY;
                                alerted = true;
                                hidden = false;
                            }
                        }
                    } else {
                        monsterDistance[i] = -1;
                    }
                } else {
                    monsterDistance[i] = -1;
                }
            }
            return;
        }
        // Replays wait for alertDelay, which each reaction sets to 300 ms.
        if (alertDelay > 0) {
            alertDelay -= delta;
            return;
        }
        // Replay of stored cone values for active monsters; here a value of 3 reacts only while
        // the player is in cover and not hidden.
        for (int i = 0; i < monsterCount; i++) {
            if (monsterState[i] == 0) {
                if (monsterAction[i] == 2 && isWalking) {
                    alertDelay = 300;
                    if (monsterMode[i] == 0) {
                        monsterTimers[i] = 0;
                        monsterMode[i] = 1;
                        monsterSearchState[i] = 5;
                    } else if (monsterMode[i] == 1) {
                        alerted = true;
                        hidden = false;
                    }
                    alertTileX = playerTileX;
                    alertTileY = playerTileY;
                } else if (monsterAction[i] == 3) {
                    if (inCover && !hidden) {
                        alertDelay = 300;
                        if (monsterMode[i] != 2) {
                            monsterTimers[i] = 0;
                            monsterMode[i] = 2;
                            monsterChaseState[i] = 5;
                        }
                        alertTileX = playerTileX;
                        alertTileY = playerTileY;
                        alerted = true;
                        hidden = false;
                    }
                } else if (monsterAction[i] == 4 && inCover && !hidden) {
                    alertDelay = 300;
                    if (monsterMode[i] == 0) {
                        monsterTimers[i] = 0;
                        monsterMode[i] = 1;
                        monsterSearchState[i] = 5;
                    } else if (monsterMode[i] == 1) {
                        alerted = true;
                        hidden = false;
                    }
                    alertTileX = playerTileX;
                    alertTileY = playerTileY;
                }
            }
        }
    }

    /**
     * Returns a distance if every tile on the Bresenham line between two tiles lets sight through
     * (0x20), else -1. Beyond 4 tiles on either axis, or 6 with weapon 3, it returns -1 at once.
     * The result is the longer axis plus 40% of the shorter, rounded down: dx 4, dy 2 gives 4, dx
     * 3, dy 3 gives 3 + 1 = 4.
     */
    private static byte lineOfSightDistance(byte fromX, byte fromY, byte toX, byte toY) {
        byte distanceX = (byte) Math.abs(fromX - toX);
        byte distanceY = (byte) Math.abs(fromY - toY);
        if (selectedWeapon == 3) {
            if (distanceX > 6 || distanceY > 6) {
                return -1;
            }
        } else if (distanceX > 4 || distanceY > 4) {
            return -1;
        }
        // The start tile is never tested; every later tile on the line, including the end tile,
        // is.
        int deltaY = toY - fromY;
        int deltaX = toX - fromX;
        int stepY;
        if (deltaY < 0) {
            deltaY = -deltaY;
            stepY = -1;
        } else {
            stepY = 1;
        }
        int stepX;
        if (deltaX < 0) {
            deltaX = -deltaX;
            stepX = -1;
        } else {
            stepX = 1;
        }
        // Bresenham walk; every tile on the line must be see-through
        int twiceY = deltaY << 1;
        // Walks along x when x is the longer axis, else along y in the second loop.
        int twiceX;
        if ((twiceX = deltaX << 1) > twiceY) {
            int error = twiceY - (twiceX >> 1);
            while (fromX != toX) {
                byte previousY = fromY;
                byte previousX = fromX;
                if (error >= 0) {
                    fromY += stepY;
                    error -= twiceX;
                }
                fromX += stepX;
                error += twiceY;
                if ((tileFlags[getTile(fromX, fromY)] & 0x20) == 0) {
                    return -1;
                }
                // A diagonal step also needs both corner tiles to let sight through, so sight does
                // not pass between two walls touching at a corner.
                if (fromY != previousY && fromX != previousX) {
                    if ((tileFlags[getTile(fromX, previousY)] & 0x20) == 0) {
                        return -1;
                    }
                    if ((tileFlags[getTile(previousX, fromY)] & 0x20) == 0) {
                        return -1;
                    }
                }
            }
            return (byte) (distanceX + distanceY * 40 / 100);
        }
        int error = twiceX - (twiceY >> 1);
        while (fromY != toY) {
            byte previousY = fromY;
            byte previousX = fromX;
            if (error >= 0) {
                fromX += stepX;
                error -= twiceY;
            }
            fromY += stepY;
            error += twiceX;
            if ((tileFlags[getTile(fromX, fromY)] & 0x20) == 0) {
                return -1;
            }
            if (fromY != previousY && fromX != previousX) {
                if ((tileFlags[getTile(fromX, previousY)] & 0x20) == 0) {
                    return -1;
                }
                if ((tileFlags[getTile(previousX, fromY)] & 0x20) == 0) {
                    return -1;
                }
            }
        }
        return (byte) (distanceY + distanceX * 40 / 100);
    }

    /**
     * Centres the view on the player, clamped so it stops at the map edges, and returns true when
     * the centre moved. A 176-wide view on a 320-pixel map keeps camera[0] between 88 and 232.
     */
    public static final boolean updateCamera() {
        camera[2] = camera[0];
        camera[3] = camera[1];
        if (playerPixelX <= viewWidth >> 1) {
            camera[0] = viewWidth >> 1;
        } else if (playerPixelX >= mapWidth * 16 - (viewWidth >> 1)) {
            camera[0] = mapWidth * 16 - (viewWidth >> 1);
        } else {
            camera[0] = playerPixelX;
        }
        if (playerPixelY <= viewHeight >> 1) {
            camera[1] = viewHeight >> 1;
        } else if (playerPixelY >= mapHeight * 16 - (viewHeight >> 1)) {
            camera[1] = mapHeight * 16 - (viewHeight >> 1);
        } else {
            camera[1] = playerPixelY;
        }
        if (camera[0] == camera[2] && camera[1] == camera[3]) {
            return false;
        }
        return true;
    }

    /**
     * Feeds the cheat sequence first, then handles the key by gameMode; keys that advance the
     * sequence without finishing it are still handled normally.
     */
    public final void keyPressed(int key) {
        // Matches in order advance cheatIndex, and the fifth runs applyCheat.
        if (cheatIndex < cheatSequence.length && key == cheatSequence[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                applyCheat();
                return;
            }
        } else if (cheatIndex < cheatSequence.length && key == cheatSequence[4 - cheatIndex]) {
            cheatIndex++;
        } else {
            // after the reversed sequence, the next key picks a level
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                // After the armed jump, keys 10 to 19 pick levels -1 to 8; any other key only
                // disarms it.
                switch (key) {
                    case 10:
                        jumpToLevel(-1);
                        return;
                    case 11:
                        jumpToLevel(0);
                        return;
                    case 12:
                        jumpToLevel(1);
                        return;
                    case 13:
                        jumpToLevel(2);
                        return;
                    case 14:
                        jumpToLevel(3);
                        return;
                    case 15:
                        jumpToLevel(4);
                        return;
                    case 16:
                        jumpToLevel(5);
                        return;
                    case 17:
                        jumpToLevel(6);
                        return;
                    case 18:
                        jumpToLevel(7);
                        return;
                    case 19:
                        jumpToLevel(8);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Any non-matching key restarts the sequence and is then handled normally.
            cheatIndex = 0;
        }
        if (gameMode == 2) {
            levelSelectKey(key);
            return;
        }
        // Play mode sets held-direction bits; keys 11, 13, 17 and 19 set two bits for the
        // diagonals up-left, up-right, down-left and down-right.
        if (gameMode == 1) {
            switch (key) {
                case 1:
                case 12:
                    inputState |= 1;
                    break;
                case 2:
                case 18:
                    inputState |= 2;
                    break;
                case 3:
                case 14:
                    inputState |= 4;
                    break;
                case 4:
                case 16:
                    inputState |= 8;
                    break;
                // Pauses and opens screen 15 with this screen as the one to return to.
                case 5:
                    {
                        inputState = 0;
                        pause();
                        DisplayManager.dispatch(15, this);
                        break;
                    }
                case 7:
                case 15:
                    // Fire is only requested here; updatePlayer acts on it next frame.
                    fireRequested = true;
                    break;
                case 11:
                    inputState |= 5;
                    break;
                case 13:
                    inputState |= 9;
                    break;
                case 17:
                    inputState |= 6;
                    break;
                case 19:
                    inputState |= 0xa;
                    break;
                case 20:
                case 21:
                    switchWeapon = true;
                    break;
                default:
                    break;
            }
            return;
        }
        // Stat menu: up and down move the cursor with wrap-around, left sells back down to the
        // saved level, right buys up to level 5 if gold allows, key 5 starts the level, and fire
        // shows message 44 to 47 for the selected row.
        if (gameMode == 0) {
            switch (key) {
                case 1:
                case 12:
                    inputState |= 1;
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 3;
                        return;
                    }
                    break;
                case 2:
                case 18:
                    inputState |= 2;
                    menuCursor++;
                    if (menuCursor > 3) {
                        menuCursor = 0;
                        return;
                    }
                    break;
                case 3:
                case 14:
                    inputState |= 4;
                    // Selling refunds the full cost, 1500 for a level of stat 0.
                    if (playerStats[menuCursor] > GameFlow.saveData[menuCursor]) {
                        playerStats[menuCursor]--;
                        gold += statCosts[menuCursor];
                        return;
                    }
                    break;
                case 4:
                case 16:
                    inputState |= 8;
                    if (playerStats[menuCursor] < 5 && gold >= statCosts[menuCursor]) {
                        playerStats[menuCursor]++;
                        gold -= statCosts[menuCursor];
                        return;
                    }
                    break;
                // Starting play: health 30, walkSpeed from stat 2 (level 3 gives 3 * 6 + 80 = 98),
                // two extra shots for weapon 3, and the counts saved for restartLevel and
                // finishLevel.
                case 5:
                    SoundManager.play(GameFlow.musicIds[currentLevel], -1);
                    musicState = 0;
                    inputState = 0;
                    playerMaxHealth = 30;
                    playerHealth = playerMaxHealth;
                    walkSpeed = (short) (byte) (playerStats[2] * 6 + 80);
                    gameMode = 1;
                    pendingSpawnCheck = true;
                    GameFlow.refreshMenuLabels();
                    screenDirty = true;
                    savedBombs = playerStats[3];
                    playerStats[1] += 2;
                    savedShots = playerStats[1];
                    return;
                case 6:
                    {
                        inputState = 0;
                        pause();
                        DisplayManager.dispatch(15, this);
                        return;
                    }
                case 7:
                case 15:
                    switch (menuCursor) {
                        case 0:
                            pendingMessage = 44;
                            return;
                        case 1:
                            pendingMessage = 45;
                            return;
                        case 2:
                            pendingMessage = 46;
                            return;
                        case 3:
                            pendingMessage = 47;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In play, refills health when it is below maximum and otherwise finishes the level; in the
     * stat menu, sets gold to 20000.
     */
    private void applyCheat() {
        if (gameMode == 1) {
            if (playerHealth < playerMaxHealth && gameMode != 0) {
                playerHealth = playerMaxHealth;
                hudDirty = true;
                return;
            }
            levelFinished = true;
            return;
        }
        if (gameMode == 0) {
            gold = 20000;
        }
    }

    /**
     * In play, ends the level and sets GameFlow.saveLevel; finishLevel then adds one, so
     * jumpToLevel(-1) leads to level 0.
     */
    private void jumpToLevel(int level) {
        if (gameMode == 1) {
            levelFinished = true;
            GameFlow.saveLevel = (byte) level;
        }
    }

    /**
     * Clears the bits keyPressed set for the same key; releasing a diagonal key clears both axes
     * even if a straight key for one of them is still held.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case 1:
            case 12:
                inputState &= ~1;
                return;
            case 2:
            case 18:
                inputState &= ~2;
                return;
            case 3:
            case 14:
                inputState &= ~4;
                return;
            case 4:
            case 16:
                inputState &= ~8;
                return;
            case 11:
                inputState &= ~5;
                return;
            case 13:
                inputState &= ~9;
                return;
            case 17:
                inputState &= ~6;
                return;
            case 19:
                inputState &= ~0xa;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the target and fires the aimed weapon. The target is the visible living monster with
     * the lowest distance * 4 + health: distance 2 with 10 health scores 18 and beats distance 4
     * with 3 health at 19. Weapon 3 gets a target here but fires in updatePlayer.
     */
    private void updatePlayerAttack(int delta) {
        int bestScore = 9999;
        shotFired = false;
        targetMonster = -1;
        attackCooldown -= delta;
        if (attackCooldown <= 0) {
            attackCooldown = 0;
        }
        if ((selectedWeapon == 0 || selectedWeapon == 3) && !inHatch && deathTimer == 0) {
            // target the closest, weakest visible monster
            for (int i = 0; i < monsterDistance.length; i++) {
                int score;
                // Weapon 0 reaches 4 tiles; a distance of 5 or 6 was stored while weapon 3 was held.
                if (monsterDistance[i] != -1 && (monsterDistance[i] <= 4 || selectedWeapon == 3) && monsterState[i] != 1 && monsterState[i] != 3
                        && (score = (monsterDistance[i] << 2) + monsterHealth[i]) < bestScore) {
                    bestScore = score;
                    targetMonster = i;
                }
            }
            if (targetMonster == -1) {
                return;
            }
            byte facing;
            if (aiming && (facing = facingTowards(playerTileX, playerTileY, monsterTileX[targetMonster], monsterTileY[targetMonster])) != -1) {
                playerFacing = facing;
            }
            // A shot needs aiming and a ready cooldown, then waits 500 ms.
            if (aiming && attackCooldown == 0) {
                shotFired = true;
                attackCooldown = 500;
                hidden = false;
                attackEffectTimer = 1;
                attackEffectFrame = 0;
                lastFacing = playerFacing;
                emitMuzzleFlash(playerPixelX, playerPixelY, playerFacing);
                int damage;
                // A monster not yet chasing is caught unaware: the shot cannot miss and its damage
                // is tripled; a chasing one rolls to hit.
                if (monsterMode[targetMonster] != 2) {
                    damage = rollDamage(monsterDistance[targetMonster], playerStats[0]);
                } else {
                    damage = rollDamageWithChance(monsterDistance[targetMonster], playerStats[0]);
                }
                if (damage > 0) {
                    emitBlood(monsterPixelX[targetMonster], monsterPixelY[targetMonster], playerFacing, (byte) damage);
                    if (monsterMode[targetMonster] != 2) {
                        damage *= 3;
                        hitEffectTimer = 1;
                        hitEffectMonster = targetMonster;
                        hitCount++;
                    }
                    if (monsterState[targetMonster] == 2) {
                        monsterState[targetMonster] = 0;
                    }
                    monsterHealth[targetMonster] -= damage;
                    if (monsterHealth[targetMonster] <= 0) {
                        startMonsterDeath(targetMonster);
                    }
                }
                // Every shot, hit or miss, makes the target chase toward the player.
                if (monsterMode[targetMonster] != 2) {
                    monsterTimers[targetMonster] = 0;
                    monsterMode[targetMonster] = 2;
                    monsterChaseState[targetMonster] = 5;
                    alertTileX = playerTileX;
                    alertTileY = playerTileY;
                    alerted = true;
                    hidden = false;
                }
            }
        }
    }

    /**
     * Hits when a roll of 0 to 100 is at most the hit chance for the distance plus weaponLevel *
     * distance; at distance 3 with level 2 the roll must be at most 66. Damage is damageByDistance
     * plus GameFlow.nextRandom() % 2 plus weaponBonus, at least 1.
     */
    private static int rollDamageWithChance(int distance, int weaponLevel) {
        int bonus = weaponBonus(weaponLevel);
        if (Math.abs(GameFlow.nextRandom() % 101) <= hitChanceByDistance[distance] + weaponLevel * distance) {
            int damage;
            if ((damage = damageByDistance[distance] + GameFlow.nextRandom() % 2 + bonus) < 1) {
                damage = 1;
            }
            return damage;
        }
        return 0;
    }

    /**
     * The same damage as rollDamageWithChance without the hit roll; at distance 2 with level 3 it
     * is 4 + r + 2.
     */
    private static int rollDamage(int distance, int weaponLevel) {
        int bonus = weaponBonus(weaponLevel);
        int damage;
        if ((damage = damageByDistance[distance] + GameFlow.nextRandom() % 2 + bonus) < 1) {
            damage = 1;
        }
        return damage;
    }

    /**
     * 0 for level 0, 1 for levels 1 and 2, 2 for 3 and 4, 3 for 5.
     */
    private static int weaponBonus(int weaponLevel) {
        int bonus = 0;
        switch (weaponLevel) {
            case 1:
            case 2:
                bonus = 1;
                break;
            case 3:
            case 4:
                bonus = 2;
                break;
            case 5:
                bonus = 3;
                break;
            default:
                break;
        }
        return bonus;
    }

    /**
     * Counts the kill and starts the 12-step spin; targeting and vision skip dying monsters.
     */
    private static void startMonsterDeath(int monster) {
        monsterState[monster] = 3;
        monsterSpinCount[monster] = 0;
        monsterTimers[monster] = 0;
        killCount++;
    }

    /**
     * Marks the monster dead, records a boss kill for zone action 7, runs its death trigger and
     * releases any door it held.
     */
    private static void finishMonsterDeath(int monster) {
        monsterState[monster] = 1;
        if (monsterIsBoss[monsterType[monster]]) {
            bossDead = true;
        }
        runDeathTriggers(monster);
        if (monsterDoorTile[monster] > -1) {
            closeDoor(monsterDoorTile[monster], monster);
        }
    }

    /**
     * Facing toward a tile via facingTable, with offsets clamped to 4; dx 2, dy -3 gives cell
     * 6,1, index 15, facing 1. The same tile returns -1.
     */
    private static byte facingTowards(byte fromX, byte fromY, byte toX, byte toY) {
        if (fromX == toX && fromY == toY) {
            return -1;
        }
        int cellX = 4 + toX - fromX;
        int cellY = 4 + toY - fromY;
        if (cellX < 0) {
            cellX = 0;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        if (cellX >= 9) {
            cellX = 8;
        }
        if (cellY >= 9) {
            cellY = 8;
        }
        return facingTable[cellY * 9 + cellX];
    }

    /**
     * Each active chasing monster that sees the player within distance 4, is not in a pause
     * sub-state and faces an unhidden player turns to the player and fires every 500 ms, using its
     * type's attack as the weapon level of the hit roll.
     */
    private void updateMonsterAttacks(int delta) {
        for (int i = 0; i < monsterCount; i++) {
            monsterFiring[i] = false;
            monsterFireCooldown[i] -= delta;
            if (monsterFireCooldown[i] <= 0) {
                monsterFireCooldown[i] = 0;
            }
            if (monsterMode[i] == 2 && monsterDistance[i] != -1 && monsterDistance[i] <= 4 && monsterChaseState[i] != 3
                    && monsterChaseState[i] != 5 && monsterState[i] == 0 && !hidden) {
                byte facing;
                if ((facing = facingTowards(monsterTileX[i], monsterTileY[i], playerTileX, playerTileY)) != -1) {
                    monsterDir[i] = facing;
                }
                alertTileX = playerTileX;
                alertTileY = playerTileY;
                alerted = true;
                hidden = false;
                monsterAiming[i] = true;
                // Being fired at turns aiming on when weapon 0 is selected.
                if (monsterFireCooldown[i] == 0) {
                    if (selectedWeapon == 0) {
                        aiming = true;
                        hudDirty = true;
                    }
                    monsterFiring[i] = true;
                    monsterFireCooldown[i] = 500;
                    monsterFlash[i] = 1;
                    monsterFlashFrame[i] = 0;
                    emitMuzzleFlash(monsterPixelX[i], monsterPixelY[i], monsterDir[i]);
                    int damage;
                    if ((damage = rollDamageWithChance(monsterDistance[i], monsterAttack[monsterType[i]])) > 0) {
                        emitBlood(playerPixelX, playerPixelY, monsterDir[i], (byte) damage);
                        hudDirty = true;
                        playerHealth -= damage;
                        if (playerHealth <= 0) {
                            killPlayer();
                        }
                    }
                }
            } else {
                monsterAiming[i] = false;
            }
        }
    }

    /**
     * One frame of play: a pending finish or restart wins, then player, monsters, vision, pending
     * zone check, attacks, particles, birds, hidden flag and messages. The order matters, since
     * later steps read what earlier ones set this frame (playerChangedTile, visionDirty,
     * monsterDistance).
     */
    public final void update(int delta) {
        if (updatesPaused) {
            return;
        }
        // Every update advances time by at least 1 ms.
        if (delta < 1) {
            delta = 1;
        }
        if (gameMode == 1 && levelActive) {
            if (levelEnding) {
                finishLevel();
                levelActive = false;
                return;
            }
            if (playerDead) {
                restartLevel();
                levelActive = false;
                return;
            }
            updatePlayer(delta);
            updateMonsters(delta);
            updateMonsterVision(delta);
            if (pendingSpawnCheck) {
                pendingSpawnCheck = false;
                checkZones(playerTileX, playerTileY);
            }
            updatePlayerAttack(delta);
            // Turning away cancels the player's shot flash.
            if (lastFacing != playerFacing) {
                attackEffectTimer = 0;
            }
            updateMonsterAttacks(delta);
            updateParticles(delta);
            if (birdsEnabled) {
                updateBirds(delta);
            }
            updateHiddenState();
            if (!playerDead && deathTimer == 0) {
                processMessages();
            }
            // The level ends only after the results were shown and every message drained, with
            // this screen on top and the player not dying.
            if (levelFinished && DisplayManager.getScreen() instanceof GameState && messageCount == 0 && resultsShown && deathTimer == 0) {
                levelEnding = true;
                levelFinished = false;
            }
            if (popupTimer > 0) {
                popupTimer -= delta;
            }
        } else if (gameMode == 0) {
            // Stat menu: blink every 200 ms and show a requested message.
            blinkTimer += delta;
            if (blinkTimer > 200) {
                blinkState = !blinkState;
                blinkTimer = 0;
            }
            if (pendingMessage != -1) {
                GameFlow.showMessage(pendingMessage, null);
                pendingMessage = -1;
            }
        } else if (gameMode == 2) {
            updateLevelSelect(delta);
        }
    }

    private void updateParticles(int delta) {
        sparkLayer.update(delta);
        effectLayer.update(delta);
    }

    /**
     * Hidden means no sighting this pass, standing still, in cover and no shot this frame.
     */
    private static void updateHiddenState() {
        if (!alerted && !isWalking && inCover && !shotFired) {
            hidden = true;
            return;
        }
        hidden = false;
    }

    /**
     * Shows one queued message per call and shifts both queues down by one. With the queue empty
     * and the level finished, it scores the level once: 50 per kill, 20 per hit, 100 per treasure,
     * and 640 for no alarms falling to 80 at four and 0 beyond. 3 kills, 5 hits, 1 alarm and 2
     * treasures give 150 + 100 + 480 + 200 = 930.
     */
    private static void processMessages() {
        if (messageCount > 0) {
            messageCount--;
            messageArgCount--;
            GameFlow.showMessage(messageIds[0], null);
            for (int i = 0; i < messageIds.length - 1; i++) {
                messageIds[i] = messageIds[i + 1];
            }
            for (int i = 0; i < messageArgs.length - 1; i++) {
                messageArgs[i] = messageArgs[i + 1];
            }
            return;
        }
        if (levelFinished && !resultsShown) {
            SoundManager.play(29, 1);
            resultsShown = true;
            int killScore = killCount * 50;
            int hitScore = hitCount * 20;
            int stealthScore = 0;
            int treasureScore = treasureCount * 100;
            switch (alarmCount) {
                case 0:
                    stealthScore = 640;
                    break;
                case 1:
                    stealthScore = 480;
                    break;
                case 2:
                    stealthScore = 320;
                    break;
                case 3:
                    stealthScore = 160;
                    break;
                case 4:
                    stealthScore = 80;
                    break;
                default:
                    break;
            }
            // first clear of the level earns a bonus
            if (unlockFlags[currentLevel + 1] != -128) {
                // -128 is 0x80 as a byte, the unlocked mark of the next level; any other value
                // earns the 1000 bonus.
                gold += 1000 + killScore + stealthScore + hitScore + treasureScore;
                GameFlow.showResults(1000, killScore, stealthScore, hitScore, killCount, hitCount);
                return;
            }
            gold += killScore + stealthScore + hitScore + treasureScore;
            GameFlow.showResults(0, killScore, stealthScore, hitScore, killCount, hitCount);
        }
    }

    /**
     * The popup rises 10 pixels over its 1000 ms and is drawn as sprite 16 then two sprite 15s,
     * each placed one pixel past the previous sprite's width.
     */
    public static final void drawTreasurePopup(Graphics graphics) {
        int x = popupX - camera[0] + (viewWidth >> 1) + viewOffsetX - 12;
        int y = popupY - camera[1] + (viewHeight >> 1) + viewOffsetY - (1000 - popupTimer) * 10 / 1000 - 30;
        Resources.drawSprite(x, y, 16, graphics);
        int secondX = x + (Resources.getSpriteInfo(16, 2) + 1);
        Resources.drawSprite(secondX, y, 15, graphics);
        Resources.drawSprite(secondX + (Resources.getSpriteInfo(15, 2) + 1), y, 15, graphics);
    }

    /**
     * Draws by gameMode. In play the layers go tiles, birds behind, bomb, player, monsters,
     * particles, birds in front, health marks, popup and HUD, so later layers cover earlier ones.
     */
    public final void paint(Graphics graphics) {
        if (updatesPaused) {
            return;
        }
        // A full clear happens only on request and when this screen or its overlay is current; the
        // HUD is then redrawn too.
        if (screenDirty && (DisplayManager.getScreen() instanceof GameState || DisplayManager.getScreen() instanceof MessageScreen)) {
            screenDirty = false;
            if (gameMode == 0) {
                graphics.setColor(3158580);
            } else {
                graphics.setColor(0);
            }
            graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            graphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            hudDirty = true;
        }
        if (gameMode == 1) {
            // World pixel to screen: x - camera[0] + viewWidth / 2 + viewOffsetX, and the same for
            // y.
            graphics.setClip(viewOffsetX, viewOffsetY, viewWidth, viewHeight);
            levelRenderer.drawWrapped(graphics, camera[0], camera[1], viewOffsetX, viewOffsetY);
            if (!indoors && !inDoorway && birdsEnabled) {
                drawBirds(graphics, false);
            }
            drawBomb(graphics);
            drawPlayer(graphics);
            drawMonsters(graphics);
            drawParticles(graphics);
            if (!indoors && !inDoorway && birdsEnabled) {
                drawBirds(graphics, true);
            }
            drawHealthBars(graphics);
            if (popupTimer > 0) {
                drawTreasurePopup(graphics);
            }
            // The HUD lies in the 32 pixels below the view, so the clip grows to include it.
            graphics.setClip(viewOffsetX, viewOffsetY, viewWidth, viewHeight + 32);
            drawHud(graphics);
        } else if (gameMode == 0) {
            graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            graphics.setColor(3158580);
            graphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
            graphics.setFont(hudFont);
            graphics.setColor(16777215);
            graphics.drawString(Resources.getString(49), 6, 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + gold, ScreenBase.screenWidth - 6, 1, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(Resources.getString(50), 6, graphics.getFont().getHeight() + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + statCosts[menuCursor], ScreenBase.screenWidth - 6, graphics.getFont().getHeight() + 1, Graphics.TOP | Graphics.RIGHT);
            int listTop = graphics.getFont().getHeight() << 1;
            int listHeight = ScreenBase.screenHeight - listTop;
            int rowHeight = Resources.getSpriteInfo(376, 3);
            int iconWidth = Resources.getSpriteInfo(376, 2);
            // Four rows with equal gaps above, between and below: gap = (listHeight - 4 *
            // rowHeight) / 5, so 200 and 30 give 16.
            int gap = (listHeight - (rowHeight << 2)) / 5;
            int firstRowY = listTop + gap;
            int rowY = firstRowY;
            graphics.setColor(16745728);
            Resources.drawSprite(6, rowY, 497, graphics);
            Resources.drawSprite(6, rowY, 520, graphics);
            drawStatLevel(rowY, iconWidth + 10 + 6, playerStats[0], GameFlow.saveData[0], statCosts[0], graphics);
            rowY += gap + rowHeight;
            Resources.drawSprite(6, rowY, 497, graphics);
            Resources.drawSprite(6, rowY, 525, graphics);
            drawStatLevel(rowY, iconWidth + 10 + 6, playerStats[1], GameFlow.saveData[1], statCosts[1], graphics);
            rowY += gap + rowHeight;
            Resources.drawSprite(6, rowY, 497, graphics);
            Resources.drawSprite(6, rowY, 359, graphics);
            drawStatLevel(rowY, iconWidth + 10 + 6, playerStats[2], GameFlow.saveData[2], statCosts[2], graphics);
            rowY += gap + rowHeight;
            Resources.drawSprite(6, rowY, 497, graphics);
            Resources.drawSprite(6, rowY, 522, graphics);
            drawStatLevel(rowY, iconWidth + 10 + 6, playerStats[3], GameFlow.saveData[3], statCosts[3], graphics);
            // Cursor sprites over the selected row.
            Resources.drawSprite(6, firstRowY + menuCursor * (gap + rowHeight), 523, graphics);
            Resources.drawSprite(6, firstRowY + menuCursor * (gap + rowHeight), 524, graphics);
            graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        } else if (gameMode == 2) {
            drawLevelSelect(graphics);
        }
        graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        if (DisplayManager.getScreen() instanceof GameState) {
            drawMenuHint(graphics);
        }
    }

    /**
     * The target's bar is 65% of its type's maximum health wide (40 gives 26 pixels), and the fill
     * is health / maximum of the inner width, computed in 16.16.
     */
    private static void drawHealthBars(Graphics graphics) {
        if (targetMonster > -1 && (selectedWeapon == 0 || selectedWeapon == 3)) {
            int x = monsterPixelX[targetMonster] - camera[0] + (viewWidth >> 1) + viewOffsetX;
            int y = monsterPixelY[targetMonster] - camera[1] + (viewHeight >> 1) + viewOffsetY;
            graphics.setColor(1118481);
            int barWidth = monsterMaxHp[monsterType[targetMonster]] * 65 / 100;
            graphics.drawRect(x - (barWidth >> 1), y - 26, barWidth, 4);
            graphics.setColor(14483456);
            graphics.fillRect(x - (barWidth >> 1) + 1, y - 25,
                    (monsterHealth[targetMonster] << 16) / monsterMaxHp[monsterType[targetMonster]] * (barWidth - 1) >> 16, 3);
        }
        // The hit marker rises from 6 to 10 pixels above the monster over 1300 ms; at 650 ms it
        // sits 8 pixels up.
        if (hitEffectTimer > 0) {
            Resources.drawSprite(monsterPixelX[hitEffectMonster] - camera[0] + (viewWidth >> 1) + viewOffsetX,
                    monsterPixelY[hitEffectMonster] - camera[1] + (viewHeight >> 1) + viewOffsetY
                            - (((hitEffectTimer << 16) / 1300 << 2 >> 16) + 6), 488, graphics);
        }
        // The player's bar shows while some monster searches or chases.
        if (anyMonsterAlerted && deathTimer < 1) {
            int x = playerPixelX - camera[0] + (viewWidth >> 1) + viewOffsetX;
            int y = playerPixelY - camera[1] + (viewHeight >> 1) + viewOffsetY;
            graphics.setColor(1118481);
            int barWidth = playerMaxHealth * 65 / 100;
            graphics.drawRect(x - (barWidth >> 1), y - 26, barWidth, 4);
            graphics.setColor(14483456);
            graphics.fillRect(x - (barWidth >> 1) + 1, y - 25, (playerHealth << 16) / playerMaxHealth * (barWidth - 1) >> 16, 3);
        }
        // Status sprites over visible monsters in a pause sub-state: 378 during chase pauses, 377
        // during search pauses.
        for (int i = 0; i < monsterCount; i++) {
            int x = monsterPixelX[i] - camera[0] + (viewWidth >> 1) + viewOffsetX;
            int y = monsterPixelY[i] - camera[1] + (viewHeight >> 1) + viewOffsetY;
            if (monsterState[i] != 1 && isOnScreen(x, y) && !isHidden(monsterTileX[i], monsterTileY[i], monsterInDoorway[i])) {
                if (monsterMode[i] == 2 && (monsterChaseState[i] == 3 || monsterChaseState[i] == 5)) {
                    Resources.drawSprite(x, y, 378, graphics);
                } else if (monsterMode[i] == 1 && (monsterSearchState[i] == 1 || monsterSearchState[i] == 5)) {
                    Resources.drawSprite(x, y, 377, graphics);
                }
            }
        }
    }

    /**
     * Layer positions carry 14 fraction bits; blood sprites change with age, below 100, below 200,
     * then the last one.
     */
    private static void drawParticles(Graphics graphics) {
        for (int i = 0; i <= sparkLayer.lastIndex; i++) {
            Resources.drawSprite((sparkLayer.posX[i] >> 14) - camera[0] + (viewWidth >> 1) + viewOffsetX,
                    (sparkLayer.posY[i] >> 14) - camera[1] + (viewHeight >> 1) + viewOffsetY, 463, graphics);
        }
        for (int i = 0; i <= effectLayer.lastIndex; i++) {
            int x = (effectLayer.posX[i] >> 14) - camera[0] + (viewWidth >> 1) + viewOffsetX;
            int y = (effectLayer.posY[i] >> 14) - camera[1] + (viewHeight >> 1) + viewOffsetY;
            if (effectLayer.age[i] < 100) {
                Resources.drawSprite(x, y, 517, graphics);
            } else if (effectLayer.age[i] < 200) {
                Resources.drawSprite(x, y, 516, graphics);
            } else {
                Resources.drawSprite(x, y, 515, graphics);
            }
        }
    }

    /**
     * Draws seven slots: a minus when the level can be sold, five pips, and a plus when another
     * level is allowed and affordable; an absent sign still reserves its width. Pips at or above
     * the level use 361, pips above the saved level blink between 362 and 361, older ones use 362.
     * Level 3 saved at 1: pip 1 is 362, pips 2 and 3 blink, pips 4 and 5 are 361.
     */
    private static void drawStatLevel(int y, int x, int level, int minLevel, int cost, Graphics graphics) {
        int offsetX = 0;
        for (int slot = 0; slot < 7; slot++) {
            int shift = 0;
            int sprite;
            if (slot == 0) {
                if (level > minLevel) {
                    sprite = 363;
                    shift = 1;
                } else {
                    sprite = -1;
                }
            } else if (slot == 6) {
                if (level < 5 && cost <= gold) {
                    sprite = 364;
                    shift = 1;
                } else {
                    sprite = -1;
                }
            } else if (slot - 1 >= level) {
                sprite = 361;
            } else if (slot - 1 >= minLevel) {
                if (blinkState) {
                    sprite = 362;
                } else {
                    sprite = 361;
                }
            } else {
                sprite = 362;
            }
            if (sprite != -1) {
                // The slot is centred vertically on the height of sprite 376; the signs drop one
                // more pixel.
                Resources.drawSprite(x + offsetX, y + shift + (Resources.getSpriteInfo(376, 3) >> 1) - (Resources.getSpriteInfo(361, 3) >> 1), sprite, graphics);
                offsetX += Resources.getSpriteInfo(sprite, 2) + 2;
            } else {
                offsetX += Resources.getSpriteInfo(363, 2) + 2;
            }
        }
    }

    /**
     * Explosion frames use sprites 365 upward; a placed bomb is drawn with the foreground tiles
     * over it.
     */
    private static void drawBomb(Graphics graphics) {
        int x = bombPixelX - camera[0] + (viewWidth >> 1) + viewOffsetX;
        int y = bombPixelY - camera[1] + (viewHeight >> 1) + viewOffsetY;
        if (explosionTimer <= 0 && !bombPlaced || !isHidden(bombTileX, bombTileY, false)) {
            if (explosionTimer > 0) {
                Resources.drawSprite(x, y, 365 + explosionFrame, graphics);
                return;
            }
            if (bombPlaced && isOnScreen(x, y)) {
                Resources.drawSprite(x, y, 373, graphics);
                drawForeground(bombTileX, bombTileY, x, graphics);
            }
        }
    }

    /**
     * Draws sprite 533 at the bottom-left corner, only in play with this screen current.
     */
    private void drawMenuHint(Graphics graphics) {
        if (DisplayManager.getScreen() == this && gameMode == 1) {
            Resources.drawSprite(2, ScreenBase.screenHeight - 2 - Resources.getSpriteInfo(533, 3), 533, graphics);
        }
    }

    /**
     * Redraws the HUD strip only when hudDirty: background sprites, the item icon with an active
     * mark, its count digit (sprite 15 plus count, or 197 for 99 and for weapon 0), and a health
     * bar scaled to 30 points.
     */
    private static void drawHud(Graphics graphics) {
        if (!hudDirty) {
            return;
        }
        int markerX = 0;
        int markerGap = 0;
        int hudY = viewHeight + 32 + viewOffsetY;
        int x = viewOffsetX;
        for (int i = 0; i < 7; i++) {
            Resources.drawSprite(x, hudY, 571, graphics);
            x += Resources.getSpriteInfo(571, 2);
        }
        Resources.drawSprite(x, hudY, 569, graphics);
        int barX = x + Resources.getSpriteInfo(569, 2);
        int barStart = barX - viewOffsetX;
        for (; barX <= viewOffsetX + viewWidth; barX += Resources.getSpriteInfo(570, 2)) {
            Resources.drawSprite(barX, hudY, 570, graphics);
        }
        int counterOffsetY;
        if (selectedWeapon == 3) {
            counterOffsetY = 14;
        } else if (selectedWeapon == 0) {
            counterOffsetY = 12;
            markerX = 10;
            markerGap = 30;
        } else {
            markerX = 10;
            markerGap = 30;
            counterOffsetY = 3;
        }
        if (selectedWeapon == 0) {
            if (aiming) {
                Resources.drawSprite(viewOffsetX + markerX, hudY, 498, graphics);
                Resources.drawSprite(viewOffsetX + markerX + markerGap, hudY, 519, graphics);
            }
            Resources.drawSprite(viewOffsetX, hudY, 376, graphics);
        } else if (selectedWeapon == 1) {
            Resources.drawSprite(viewOffsetX, hudY, 375, graphics);
            if (bombPlaced) {
                Resources.drawSprite(viewOffsetX + markerX, hudY, 498, graphics);
                Resources.drawSprite(viewOffsetX + markerX + markerGap, hudY, 519, graphics);
            }
        } else if (selectedWeapon == 2) {
            Resources.drawSprite(viewOffsetX, hudY, 374, graphics);
            if (healTimer > 0) {
                Resources.drawSprite(viewOffsetX + markerX, hudY, 498, graphics);
                Resources.drawSprite(viewOffsetX + markerX + markerGap, hudY, 519, graphics);
            }
        } else if (selectedWeapon == 3) {
            Resources.drawSprite(viewOffsetX, hudY, 518, graphics);
        }
        if (selectedWeapon == 1) {
            Resources.drawSprite(Resources.getSpriteInfo(375, 2) + viewOffsetX - Resources.getSpriteInfo(375, 4), viewOffsetY + viewHeight + counterOffsetY,
                    playerStats[3] != 99 ? 15 + playerStats[3] : 197, graphics);
        }
        if (selectedWeapon == 3) {
            Resources.drawSprite(Resources.getSpriteInfo(375, 2) + viewOffsetX - Resources.getSpriteInfo(375, 4), viewOffsetY + viewHeight + counterOffsetY,
                    playerStats[1] != 99 ? 15 + playerStats[1] : 197, graphics);
        }
        if (selectedWeapon == 0) {
            Resources.drawSprite(Resources.getSpriteInfo(375, 2) + viewOffsetX - Resources.getSpriteInfo(375, 4), viewOffsetY + viewHeight + counterOffsetY, 197, graphics);
        }
        if (selectedWeapon == 2) {
            Resources.drawSprite(Resources.getSpriteInfo(374, 2) + viewOffsetX - Resources.getSpriteInfo(374, 4), viewOffsetY + viewHeight + counterOffsetY, 15 + medkitCount, graphics);
        }
        int barWidth = viewWidth - barStart - Resources.getSpriteInfo(576, 3);
        // Both lengths scale health to 30 in 16.16; 15 health on an 80-pixel bar fills 40.
        int maxFill = (playerMaxHealth << 16) / 30 * barWidth >> 16;
        int fill = (playerHealth << 16) / 30 * barWidth >> 16;
        // The empty part is drawn first, then the end caps, then the filled part, so the fill
        // covers any overlap.
        drawHudBar(barStart + fill, hudY, maxFill - fill, 575, graphics);
        Resources.drawSprite(viewOffsetX + barStart + maxFill, hudY, 576, graphics);
        Resources.drawSprite(viewOffsetX + barStart - Resources.getSpriteInfo(573, 2), hudY, 573, graphics);
        drawHudBar(barStart, hudY, fill, 574, graphics);
        if (fill == maxFill) {
            Resources.drawSprite(viewOffsetX + barStart + fill, hudY, 577, graphics);
        }
        hudDirty = false;
    }

    /**
     * Repeats a sprite across width pixels; one more copy is drawn at lastX + remainder so the run
     * ends at x + width, so width 25 with 10-pixel tiles draws at 0, 10 and 15. Below one tile
     * width the single sprite is clipped to width instead.
     */
    private static void drawHudBar(int x, int y, int width, int sprite, Graphics graphics) {
        if (width <= 0) {
            return;
        }
        int tileWidth = Resources.getSpriteInfo(sprite, 2);
        int count;
        if ((count = width / tileWidth) == 0) {
            graphics.setClip(x + viewOffsetX, viewOffsetY, width, viewHeight + 32);
            Resources.drawSprite(x + viewOffsetX, y, sprite, graphics);
            graphics.setClip(viewOffsetX, viewOffsetY, viewWidth, viewHeight + 32);
            return;
        }
        int remainder = width % tileWidth;
        int lastX = x;
        for (int i = 0; i < count; i++) {
            Resources.drawSprite((lastX = x + i * tileWidth) + viewOffsetX, y, sprite, graphics);
        }
        Resources.drawSprite(lastX + remainder + viewOffsetX, y, sprite, graphics);
    }

    /**
     * Says whether a tile's contents are hidden from the player: indoor tiles while the player is
     * outside, indoor tiles outside visibleCells, any tile outside visibleCells while the player
     * is inside, and composites inside whose base is not indoor. atDoorway lifts the first two
     * rules.
     */
    private static boolean isHidden(byte x, byte y, boolean atDoorway) {
        if (!indoors && (tileFlags[getTile(x, y)] & 2) != 0 && !atDoorway) {
            return true;
        }
        if (!visibleCells[y * mapWidth + x] && (tileFlags[getTile(x, y)] & 2) != 0 && !atDoorway) {
            return true;
        }
        if (indoors && !inDoorway && !visibleCells[y * mapWidth + x]) {
            return true;
        }
        if (indoors && !inDoorway && visibleCells[y * mapWidth + x] && getTile(x, y) >= compositeTileBase
                && (tileFlags[getBaseTile(x, y)] & 2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws each living, on-screen, unhidden monster: shadow sprite 587, legs, upper body, target
     * marks, muzzle flash, then the foreground tiles over it.
     */
    private static void drawMonsters(Graphics graphics) {
        for (int i = 0; i < monsterCount; i++) {
            int x = monsterPixelX[i] - camera[0] + (viewWidth >> 1) + viewOffsetX;
            int y = monsterPixelY[i] - camera[1] + (viewHeight >> 1) + viewOffsetY;
            if (monsterState[i] != 1 && isOnScreen(x, y) && !isHidden(monsterTileX[i], monsterTileY[i], monsterInDoorway[i])) {
                int flashSprite = -1;
                int upperSprite = monsterSpriteBase[monsterType[i]] + directionFrameOffset[monsterDir[i]];
                int legSprite = legSprites[monsterDir[i]];
                if (monsterFlash[i] > 0) {
                    flashSprite = muzzleSprite(monsterDir[i], monsterFlashFrame[i]);
                }
                if (monsterMoving[i]) {
                    legSprite += monsterAnimFrame[i];
                }
                Resources.drawSprite(x, y, 587, graphics);
                Resources.drawSprite(x, y, legSprite, graphics);
                // For these leg frames the upper body is drawn one pixel higher.
                if (legSprite != 431 && legSprite != 433 && legSprite != 435 && legSprite != 437 && legSprite != 439 && legSprite != 441
                        && legSprite != 443 && legSprite != 445 && legSprite != 451 && legSprite != 453 && legSprite != 447
                        && legSprite != 449 && legSprite != 459 && legSprite != 461 && legSprite != 455 && legSprite != 457) {
                    Resources.drawSprite(x, y, upperSprite, graphics);
                } else {
                    Resources.drawSprite(x, y - 1, upperSprite, graphics);
                }
                // Target corners close in with closeness and weapon level: distance 2 with stat 3
                // gives 2 + 2 - 4 = 0, distance 4 with stat 0 gives -4; weapon 3 uses a fixed 4
                // and its own offsets.
                if (selectedWeapon == 0 && monsterDistance[i] != -1
                        || selectedWeapon == 3 && monsterDistance[i] != -1 && monsterDistance[i] >= 3) {
                    if (targetMonster == i) {
                        int closeness = 0;
                        switch (monsterDistance[i]) {
                            case 0:
                            case 1:
                                closeness = 3;
                                break;
                            case 2:
                                closeness = 2;
                                break;
                            case 3:
                                closeness = 1;
                                break;
                            default:
                                break;
                        }
                        int spread = selectedWeapon == 3 ? 4 : closeness + weaponBonus(playerStats[0]) - 4;
                        int offsetY = 0;
                        int offsetX = 0;
                        if (selectedWeapon == 3) {
                            offsetY = 6;
                            offsetX = 2;
                        }
                        Resources.drawSprite(x + spread - offsetX, y + spread - offsetY, 415, graphics);
                        Resources.drawSprite(x - spread + offsetX, y + spread - offsetY, 416, graphics);
                        Resources.drawSprite(x + spread - offsetX, y - spread - offsetY, 418, graphics);
                        Resources.drawSprite(x - spread + offsetX, y - spread - offsetY, 417, graphics);
                    } else if (monsterState[i] != 3) {
                        Resources.drawSprite(x, y, 411, graphics);
                        Resources.drawSprite(x, y, 412, graphics);
                        Resources.drawSprite(x, y, 414, graphics);
                        Resources.drawSprite(x, y, 413, graphics);
                    }
                }
                if (monsterFlash[i] > 0) {
                    Resources.drawSprite(x, y, flashSprite, graphics);
                }
                // Foreground tiles cover the monster unless it stands in a doorway while the
                // player is outside.
                if (!monsterInDoorway[i] || indoors) {
                    drawForeground(monsterTileX[i], monsterTileY[i], x, graphics);
                }
            }
        }
    }

    /**
     * Accepts a 16-pixel margin around the view.
     */
    private static boolean isOnScreen(int x, int y) {
        if (x <= viewWidth + 16 + viewOffsetX && x >= -16 + viewOffsetX && y <= viewHeight + 16 + viewOffsetY && y >= -16 + viewOffsetY) {
            return true;
        }
        return false;
    }

    /**
     * Skipped while in a hatch; the upper-body set follows aiming, with weapon 3 counting as
     * aiming, and cover.
     */
    private static void drawPlayer(Graphics graphics) {
        int x = playerPixelX - camera[0] + (viewWidth >> 1) + viewOffsetX;
        int y = playerPixelY - camera[1] + (viewHeight >> 1) + viewOffsetY;
        if (!inHatch) {
            int flashSprite = -1;
            int upperSprite;
            if (aiming && inCover || selectedWeapon == 3 && inCover) {
                upperSprite = aimingCoverSprites[playerFacing];
            } else if (aiming && !inCover || selectedWeapon == 3 && !inCover) {
                upperSprite = aimingSprites[playerFacing];
            } else if (!aiming && !inCover) {
                upperSprite = standingSprites[playerFacing];
            } else {
                upperSprite = coverSprites[playerFacing];
            }
            if (attackEffectTimer > 0) {
                flashSprite = muzzleSprite(playerFacing, attackEffectFrame);
            }
            int legSprite = legSprites[playerFacing];
            if (isWalking) {
                legSprite += animFrame;
            }
            Resources.drawSprite(x, y, 587, graphics);
            Resources.drawSprite(x, y, legSprite, graphics);
            if (legSprite != 431 && legSprite != 433 && legSprite != 435 && legSprite != 437 && legSprite != 439 && legSprite != 441
                    && legSprite != 443 && legSprite != 445 && legSprite != 451 && legSprite != 453 && legSprite != 447
                    && legSprite != 449 && legSprite != 459 && legSprite != 461 && legSprite != 455 && legSprite != 457) {
                Resources.drawSprite(x, y, upperSprite, graphics);
            } else {
                Resources.drawSprite(x, y - 1, upperSprite, graphics);
            }
            if (attackEffectTimer > 0) {
                Resources.drawSprite(x, y, flashSprite, graphics);
            }
            drawForeground(playerTileX, playerTileY, x, graphics);
            // If a composite above or diagonally above has top tile 49 to 52, the row above is
            // drawn over the player too; the first match ends the method.
            if (playerTileY > 0) {
                for (int dx = -1; dx < 2; dx++) {
                    int tile;
                    int top;
                    if (playerTileX + dx >= 0 && playerTileX + dx < mapWidth
                            && (tile = getTile((byte) (playerTileX + dx), (byte) (playerTileY - 1))) >= compositeTileBase
                            && ((top = getTopTileOf(tile)) == 49 || top == 50 || top == 51 || top == 52)) {
                        drawForeground(playerTileX, (byte) (playerTileY - 1), x, graphics);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Flash sprite for a facing, alternating between two sprites on even and odd frames.
     */
    private static int muzzleSprite(int direction, byte frame) {
        if (direction == 0) {
            if (frame % 2 == 0) {
                return 478;
            }
            return 486;
        }
        if (direction == 4) {
            if (frame % 2 == 0) {
                return 474;
            }
            return 482;
        }
        if (direction == 6) {
            if (frame % 2 == 0) {
                return 476;
            }
            return 484;
        }
        if (direction == 2) {
            if (frame % 2 == 0) {
                return 472;
            }
            return 480;
        }
        if (direction == 1) {
            if (frame % 2 == 0) {
                return 479;
            }
            return 487;
        }
        if (direction == 7) {
            if (frame % 2 == 0) {
                return 477;
            }
            return 485;
        }
        if (direction == 5) {
            if (frame % 2 == 0) {
                return 475;
            }
            return 483;
        }
        if (frame % 2 == 0) {
            return 473;
        }
        return 481;
    }

    /**
     * Redraws the flag-0x80 tiles in the three columns of a row around a sprite, clipped to a
     * 16-pixel column at screenX, so they cover the sprite drawn before. The two-part condition
     * reduces to: the tile's indoor bit equals the indoor bit of the sprite's own tile.
     */
    private static void drawForeground(byte tileX, byte tileY, int screenX, Graphics graphics) {
        graphics.setClip(screenX - 8, viewOffsetY, 16, viewHeight);
        graphics.clipRect(viewOffsetX, viewOffsetY, viewWidth, viewHeight);
        for (int dx = -1; dx < 2; dx++) {
            byte x;
            if ((x = (byte) (tileX + dx)) >= 0 && x < mapWidth) {
                int tile = getTileAt(tileY * mapWidth + x);
                if ((tileFlags[tile] & 0x80) != 0 && ((tileFlags[getTile(tileX, tileY)] & 2) == 0 || (tileFlags[tile] & 2) != 0)
                        && ((tileFlags[getTile(tileX, tileY)] & 2) != 0 || (tileFlags[tile] & 2) == 0)) {
                    int sx = x * 16 - camera[0] + (viewWidth >> 1) + viewOffsetX;
                    int sy = tileY * 16 - camera[1] + (viewHeight >> 1) + viewOffsetY;
                    // A composite draws only its top sprite, unless the top is indoor-flagged and
                    // the player is outside or cannot see that cell; the renderer then draws the
                    // tile in overlay mode.
                    if (tile >= compositeTileBase) {
                        int top = getTopTileOf(tile);
                        if (!indoors && (tileFlags[top] & 2) != 0) {
                            TileWrapRenderer.pending = true;
                            TileWrapRenderer.drawCell(sx, sy, tile, graphics);
                        } else if (indoors && !visibleCells[tileY * mapWidth + x] && (tileFlags[top] & 2) != 0) {
                            TileWrapRenderer.pending = true;
                            TileWrapRenderer.drawCell(sx, sy, tile, graphics);
                        } else {
                            Resources.drawSprite(sx, sy, top, graphics);
                        }
                    } else {
                        if (!indoors && (tileFlags[tile] & 2) != 0) {
                            TileWrapRenderer.drawCell(sx, sy, tile, graphics);
                        } else if (indoors && !visibleCells[tileY * mapWidth + x] && (tileFlags[tile] & 2) != 0) {
                            TileWrapRenderer.drawCell(sx, sy, tile, graphics);
                        } else {
                            Resources.drawSprite(sx, sy, tile, graphics);
                        }
                    }
                }
            }
        }
        graphics.setClip(viewOffsetX, viewOffsetY, viewWidth, viewHeight);
    }

    /**
     * Resets per-level state, places the camera and seeds birds; loadLevel must have run first.
     */
    public static final void startLevel(int level) {
        resetLevelState(level);
        updateCamera();
        if (birdsEnabled) {
            initBirds();
        }
    }

    /**
     * Clears the per-level counters and flags, places the player at the loaded start tile and
     * sizes the per-cell scratch arrays from the loaded map.
     */
    private static void resetLevelState(int level) {
        switch (level) {
            case 1:
            case 4:
            case 8:
                // Levels 1, 4 and 8 have birds.
                birdsEnabled = true;
                break;
            default:
                birdsEnabled = false;
                break;
        }
        hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // A retry keeps the stats and gold as restartLevel left them.
        if (!retrying) {
            gold = GameFlow.saveValue;
            playerStats[0] = GameFlow.saveData[0];
            playerStats[1] = GameFlow.saveData[1];
            playerStats[2] = GameFlow.saveData[2];
            playerStats[3] = GameFlow.saveData[3];
        }
        healTimer = 0;
        levelActive = true;
        retrying = false;
        currentScreen = GameFlow.gameState;
        pendingMessage = -1;
        screenDirty = false;
        blinkTimer = 0;
        killCount = 0;
        hitCount = 0;
        treasureCount = 0;
        alarmCount = 0;
        levelEnding = false;
        resultsShown = false;
        deathStep = 0;
        hiddenInHatch = false;
        attackEffectTimer = 0;
        hidden = false;
        playerPixelX = playerTileX * 16 + 8;
        playerPixelY = playerTileY * 16 + 8;
        playerFixedX = playerPixelX << 16;
        playerFixedY = playerPixelY << 16;
        playerFacing = 4;
        isWalking = false;
        deathTimer = 0;
        aiming = false;
        inDoorway = false;
        medkitCount = 0;
        attackCooldown = 0;
        hitEffectTimer = 0;
        openDoorTile = -1;
        walkAnimTimer = 0;
        animFrame = 0;
        // Every level starts on weapon 3.
        selectedWeapon = 3;
        bombPlaced = false;
        inHatch = false;
        explosionTimer = 0;
        explosionFrame = 0;
        menuCursor = 0;
        hudDirty = true;
        fireRequested = false;
        playerChangedTile = true;
        visionDirty = true;
        monsterDistance = new byte[monsterCount];
        // An 11 by 11 flood grid, matching floodAlert's start at cell 5,5.
        gridSize = 11;
        gridCells = gridSize * gridSize;
        visitedCells = new boolean[gridCells];
        for (int i = 0; i < monsterCount; i++) {
            monsterDistance[i] = -1;
        }
        int cells = mapWidth * mapHeight;
        pathCost = new short[cells];
        pathHeuristic = new byte[cells];
        pathParent = new short[cells];
        pathHeap = new short[cells + 2];
        pathState = new byte[cells];
        stepResult = new int[2];
        updatesPaused = false;
        currentLevel = level;
        playerDead = false;
        levelFinished = false;
        bossDead = false;
        messageCount = 0;
        messageArgCount = 0;
        if ((tileFlags[getTile(playerTileX, playerTileY)] & 2) != 0) {
            indoors = true;
        } else {
            indoors = false;
        }
        visibleCells = new boolean[mapWidth * mapHeight];
        if (indoors) {
            computeVisibleArea(playerTileX, playerTileY);
        }
        for (int i = 0; i < monsterCount; i++) {
            if ((tileFlags[getTile(monsterTileX[i], monsterTileY[i])] & 2) != 0) {
                monsterIndoors[i] = true;
            } else {
                monsterIndoors[i] = false;
            }
        }
        int tile = getTile(playerTileX, playerTileY);
        inCover = false;
        for (int i = 0; i < coverTiles.length; i++) {
            if (tile >= compositeTileBase && getBaseTileOf(tile) == coverTiles[i]) {
                inCover = true;
                break;
            }
            if (tile == coverTiles[i]) {
                inCover = true;
                break;
            }
        }
        inputState = 0;
        fireRequested = false;
        // Levels other than 0 open the stat menu first; level 0 starts play at once with unlimited
        // bombs and shots (99) and walking speed 80.
        if (currentLevel != 0) {
            gameMode = 0;
        } else {
            playerMaxHealth = 30;
            playerHealth = playerMaxHealth;
            playerStats[3] = 99;
            playerStats[1] = 99;
            walkSpeed = 80;
            gameMode = 1;
            pendingSpawnCheck = true;
        }
        bonusAwarded = false;
        popupTimer = 0;
    }

    /**
     * Drops the renderer and particle layers; createLevel must run again before drawing a level.
     */
    public static final void releaseLevel() {
        levelRenderer = null;
        sparkLayer = null;
        effectLayer = null;
        System.gc();
    }

    /**
     * Builds the renderer for the view and map size and draws it at the camera; needs the map from
     * loadLevel.
     */
    public static final void createLevel() {
        sparkLayer = new SpriteLayer(20, 0, 27, 0, 0, 0, false);
        effectLayer = new SpriteLayer(60, 0, 27, 0, 0, 0, false);
        levelRenderer = new TileWrapRenderer(viewWidth, viewHeight, 16, 16, mapWidth, mapHeight);
        levelRenderer.drawCentered(camera[0], camera[1]);
    }

    /**
     * Parses resource 31 into the per-type monster stats, the tile flags and the data block of one
     * level: map, monsters with routes, zones, death triggers and composite tiles. Multi-byte
     * values are big-endian shorts read as two unsigned bytes. The stream is read in one pass, so
     * every field must be consumed in order; the action readers below decide how many bytes each
     * record uses.
     */
    public static final void loadLevel(int level) {
        int pos = 0;
        minMessageId = 9999;
        maxMessageId = 0;
        try {
            // The resource is an object array whose first element holds the whole data stream.
            byte[] data = (byte[]) ((Object[]) Resources.loadResource(31))[0];
            pos++;
            monsterTypeCount = data[0];
            monsterMaxHp = new byte[monsterTypeCount];
            monsterAttack = new byte[monsterTypeCount];
            monsterSpriteBase = new short[monsterTypeCount];
            monsterChaseSpeed = new byte[monsterTypeCount];
            monsterPatrolSpeed = new byte[monsterTypeCount];
            monsterIsBoss = new boolean[monsterTypeCount];
            // Seven bytes per monster type: chase speed, patrol speed, attack, maximum health,
            // boss flag and a two-byte sprite base.
            for (int type = 0; type < monsterTypeCount; type++) {
                monsterChaseSpeed[type] = data[pos++];
                monsterPatrolSpeed[type] = data[pos++];
                monsterAttack[type] = data[pos++];
                monsterMaxHp[type] = data[pos++];
                if (data[pos++] == 0) {
                    monsterIsBoss[type] = false;
                } else {
                    monsterIsBoss[type] = true;
                }
                monsterSpriteBase[type] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
            }
            // Flag table: entry count, last plain tile id, then tile id and flags per entry;
            // composite ids start one past the last plain id.
            short flagCount = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
            short lastTile;
            compositeTileBase = (lastTile = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff))) + 1;
            byte[] baseFlags = new byte[lastTile + 1];
            for (int i = 0; i < flagCount; i++) {
                baseFlags[(short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff))] = data[pos++];
            }
            // skip the blocks of the preceding levels
            int blockSize = 0;
            // Each block starts with a two-byte size that excludes itself; for level 1 the loop
            // reads block 0's size, jumps past its data and reads block 1's size.
            for (int i = 0; i <= level; i++) {
                pos += blockSize;
                blockSize = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
            }
            // The block holds the player start tile, the map size, then width * height two-byte
            // tile ids.
            playerTileX = data[pos++];
            playerTileY = data[pos++];
            mapWidth = data[pos++];
            mapHeight = data[pos++];
            tileIds = new short[mapWidth * mapHeight];
            for (int i = 0; i < mapWidth * mapHeight; i++) {
                tileIds[i] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
            }
            monsterCount = data[pos++];
            monsterTileX = new byte[monsterCount];
            monsterTileY = new byte[monsterCount];
            monsterTargetX = new byte[monsterCount];
            monsterTargetY = new byte[monsterCount];
            pathIndex = new byte[monsterCount];
            monsterPixelX = new int[monsterCount];
            monsterPixelY = new int[monsterCount];
            monsterFixedX = new int[monsterCount];
            monsterFixedY = new int[monsterCount];
            monsterDir = new byte[monsterCount];
            monsterType = new byte[monsterCount];
            monsterState = new byte[monsterCount];
            monsterHealth = new byte[monsterCount];
            monsterGroup = new byte[monsterCount];
            monsterAiming = new boolean[monsterCount];
            monsterWaypoint = new byte[monsterCount];
            monsterMode = new byte[monsterCount];
            monsterPathState = new byte[monsterCount];
            monsterSearchState = new byte[monsterCount];
            monsterChaseState = new byte[monsterCount];
            monsterTimers = new int[monsterCount];
            monsterAction = new byte[monsterCount];
            monsterSpinCount = new byte[monsterCount];
            monsterRoutes = new byte[monsterCount][];
            monsterPathX = new byte[monsterCount][16];
            monsterPathY = new byte[monsterCount][16];
            monsterPathLen = new byte[monsterCount];
            monsterAnimTimer = new int[monsterCount];
            monsterAnimFrame = new byte[monsterCount];
            monsterMoving = new boolean[monsterCount];
            monsterFiring = new boolean[monsterCount];
            monsterFireCooldown = new int[monsterCount];
            monsterDoorTile = new short[monsterCount];
            monsterInDoorway = new boolean[monsterCount];
            monsterFlash = new byte[monsterCount];
            monsterFlashFrame = new byte[monsterCount];
            monsterIndoors = new boolean[monsterCount];
            // Per monster: group, type, active flag (0 makes it dormant), waypoint count and four
            // bytes per waypoint; it starts on its first waypoint, facing that waypoint's facing.
            for (int i = 0; i < monsterCount; i++) {
                monsterGroup[i] = data[pos++];
                monsterType[i] = data[pos++];
                if (data[pos++] == 0) {
                    monsterState[i] = 2;
                } else {
                    monsterState[i] = 0;
                }
                monsterRoutes[i] = new byte[data[pos++] * 4];
                for (int w = 0; w < monsterRoutes[i].length; w += 4) {
                    monsterRoutes[i][w] = data[pos++];
                    monsterRoutes[i][w + 1] = data[pos++];
                    monsterRoutes[i][w + 2] = data[pos++];
                    monsterRoutes[i][w + 3] = data[pos++];
                    if (w == 0) {
                        monsterDir[i] = monsterRoutes[i][w + 3];
                    }
                }
                monsterTileX[i] = monsterRoutes[i][0];
                monsterTileY[i] = monsterRoutes[i][1];
                monsterTimers[i] = 0;
                monsterWaypoint[i] = 0;
                monsterPixelX[i] = monsterTileX[i] * 16 + 8;
                monsterPixelY[i] = monsterTileY[i] * 16 + 8;
                monsterFixedX[i] = monsterPixelX[i] << 16;
                monsterFixedY[i] = monsterPixelY[i] << 16;
                monsterPathState[i] = 0;
                monsterChaseState[i] = 0;
                monsterSearchState[i] = 0;
                monsterHealth[i] = monsterMaxHp[monsterType[i]];
                monsterMode[i] = 0;
                monsterAnimTimer[i] = 0;
                monsterAnimFrame[i] = 0;
                monsterMoving[i] = false;
                monsterFireCooldown[i] = 0;
                monsterDoorTile[i] = -1;
                monsterFlash[i] = 0;
                monsterInDoorway[i] = false;
            }
            zoneCount = data[pos++];
            zoneTiles = new short[zoneCount][];
            zoneMessageArgs = new short[zoneCount][];
            zoneKinds = new byte[zoneCount];
            zoneMinX = new byte[zoneCount];
            zoneMinY = new byte[zoneCount];
            zoneMaxX = new byte[zoneCount];
            zoneMaxY = new byte[zoneCount];
            zoneFlags = new byte[zoneCount];
            zoneActions = new byte[zoneCount][];
            // Per zone: kind, rectangle, flags, action count, then actions whose length depends on
            // type: 0 reads x, y and a two-byte tile; 1 reads a message id, a has-argument byte
            // and maybe a two-byte argument; 4, 5, 9 and 10 read one byte; 3 reads three; the rest
            // read none.
            for (int zone = 0; zone < zoneCount; zone++) {
                zoneKinds[zone] = data[pos++];
                zoneMinX[zone] = data[pos++];
                zoneMinY[zone] = data[pos++];
                zoneMaxX[zone] = data[pos++];
                zoneMaxY[zone] = data[pos++];
                zoneFlags[zone] = data[pos++];
                zoneActions[zone] = new byte[data[pos++] * 4];
                zoneTiles[zone] = new short[zoneActions[zone].length / 4];
                zoneMessageArgs[zone] = new short[zoneActions[zone].length / 4];
                for (int action = 0; action < zoneActions[zone].length; action += 4) {
                    zoneActions[zone][action] = data[pos++];
                    if (zoneActions[zone][action] == 0) {
                        zoneActions[zone][action + 1] = data[pos++];
                        zoneActions[zone][action + 2] = data[pos++];
                        zoneTiles[zone][action / 4] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
                    } else if (zoneActions[zone][action] == 1) {
                        zoneActions[zone][action + 1] = data[pos++];
                        trackMessageId(zoneActions[zone][action + 1]);
                        if (data[pos++] != 0) {
                            zoneMessageArgs[zone][action / 4] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
                        }
                    } else if (zoneActions[zone][action] != 0 && zoneActions[zone][action] != 3) {
                        if (zoneActions[zone][action] == 1 || zoneActions[zone][action] == 4 || zoneActions[zone][action] == 5
                                || zoneActions[zone][action] == 9 || zoneActions[zone][action] == 10) {
                            zoneActions[zone][action + 1] = data[pos++];
                            if (zoneActions[zone][action] == 1) {
                                trackMessageId(zoneActions[zone][action + 1]);
                            }
                        }
                    } else {
                        zoneActions[zone][action + 1] = data[pos++];
                        zoneActions[zone][action + 2] = data[pos++];
                        zoneActions[zone][action + 3] = data[pos++];
                    }
                }
            }
            // Triggers use the zone action format, preceded by the monster index and action count.
            triggerCount = data[pos++];
            triggerTiles = new short[triggerCount][];
            triggerMessageArgs = new short[triggerCount][];
            triggerIds = new byte[triggerCount];
            triggerActions = new byte[triggerCount][];
            for (int trigger = 0; trigger < triggerCount; trigger++) {
                triggerIds[trigger] = data[pos++];
                triggerActions[trigger] = new byte[data[pos++] * 4];
                triggerTiles[trigger] = new short[triggerActions[trigger].length / 4];
                triggerMessageArgs[trigger] = new short[triggerActions[trigger].length / 4];
                for (int action = 0; action < triggerActions[trigger].length; action += 4) {
                    triggerActions[trigger][action] = data[pos++];
                    if (triggerActions[trigger][action] == 0) {
                        triggerActions[trigger][action + 1] = data[pos++];
                        triggerActions[trigger][action + 2] = data[pos++];
                        triggerTiles[trigger][action / 4] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
                    } else if (triggerActions[trigger][action] == 1) {
                        triggerActions[trigger][action + 1] = data[pos++];
                        trackMessageId(triggerActions[trigger][action + 1]);
                        if (data[pos++] != 0) {
                            triggerMessageArgs[trigger][action / 4] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
                        }
                    } else if (triggerActions[trigger][action] != 0 && triggerActions[trigger][action] != 3) {
                        if (triggerActions[trigger][action] == 1 || triggerActions[trigger][action] == 4 || triggerActions[trigger][action] == 5
                                || triggerActions[trigger][action] == 9 || triggerActions[trigger][action] == 10) {
                            triggerActions[trigger][action + 1] = data[pos++];
                            if (triggerActions[trigger][action] == 1) {
                                trackMessageId(triggerActions[trigger][action + 1]);
                            }
                        }
                    } else {
                        triggerActions[trigger][action + 1] = data[pos++];
                        triggerActions[trigger][action + 2] = data[pos++];
                        triggerActions[trigger][action + 3] = data[pos++];
                    }
                }
            }
            // Composite table: count, then if non-zero the last composite id and per entry the id,
            // base, top and flags. Since baseFlags.length equals compositeTileBase, tileFlags ends
            // up covering ids 0 to the last composite.
            short compositeCount = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
            boolean hasComposites = true;
            if (compositeCount == 0) {
                tileFlags = new byte[baseFlags.length];
                for (int i = 0; i < baseFlags.length; i++) {
                    tileFlags[i] = baseFlags[i];
                }
                hasComposites = false;
            }
            if (hasComposites) {
                short lastComposite;
                tileFlags = new byte[(lastComposite = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff))) + baseFlags.length + 1 - compositeTileBase];
                for (int i = 0; i < baseFlags.length; i++) {
                    tileFlags[i] = baseFlags[i];
                }
                tileData = new short[(lastComposite + 1 - compositeTileBase) * 2];
                for (int i = 0; i < compositeCount; i++) {
                    short tile = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
                    tileData[(tile - compositeTileBase) * 2] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
                    tileData[(tile - compositeTileBase) * 2 + 1] = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
                    tileFlags[tile] = data[pos++];
                }
            }
        } catch (Exception e) {}
        // A read error ends parsing with what was filled so far; the resource is freed either way.
        Resources.freeResource(31);
    }

    /**
     * Message ids are read as unsigned bytes; the minimum counts only ids above 65.
     */
    private static void trackMessageId(int value) {
        int id;
        if ((id = value & 0xff) < minMessageId && id > 65) {
            minMessageId = id;
        }
        if (id > maxMessageId) {
            maxMessageId = id;
        }
    }

    /**
     * Saves progress after a cleared level: advances GameFlow.saveLevel, takes back unused start
     * shots, turns unlimited counts into 0, stores gold and stats, then shows the unlock in the
     * level list for levels below 7 or screen 11 otherwise. With 3 shots before the bonus (saved
     * 5), using 1 leaves 4 and 1 is removed, giving 3; using 3 leaves 2 and nothing is removed.
     */
    private void finishLevel() {
        GameFlow.saveLevel++;
        if (playerStats[1] == 99) {
            playerStats[1] = 0;
        } else {
            byte used;
            if ((used = (byte) (savedShots - playerStats[1])) <= 2) {
                playerStats[1] -= 2 - used;
            }
        }
        if (playerStats[3] == 99) {
            playerStats[3] = 0;
        }
        GameFlow.saveValue = gold;
        GameFlow.saveData[0] = playerStats[0];
        GameFlow.saveData[1] = playerStats[1];
        GameFlow.saveData[2] = playerStats[2];
        GameFlow.saveData[3] = playerStats[3];
        GameFlow.gameStarted = false;
        // The record's level byte is titleUnlocked: count the next level now, so leaving the
        // list or the MIDlet before the reveal below ends does not lose it.
        if (currentLevel < 7 && titleCursor + 1 > titleUnlocked) {
            titleUnlocked = titleCursor + 1;
        }
        GameFlow.writeSaveData();
        if (currentLevel < 7) {
            unlockingIndex = titleCursor + 1;
            titleState = 1;
            unlockTimer = 0;
            DisplayManager.dispatch(12, this);
            return;
        }
        DisplayManager.dispatch(11, this);
    }

    /**
     * Retry: restores bombs to the start count and shots to the count before the two-shot start
     * bonus, then opens screen 10; retrying makes resetLevelState keep the stats.
     */
    private void restartLevel() {
        retrying = true;
        playerStats[3] = savedBombs;
        playerStats[1] = (byte) (savedShots - 2);
        GameFlow.gameStarted = false;
        DisplayManager.dispatch(10, this);
    }

    public static final void pause() {
        updatesPaused = true;
    }

    public static final void resume() {
        updatesPaused = false;
    }

    /**
     * A* over 8-connected walkable tiles. Nodes are ordered by f = 10 * Manhattan heuristic +
     * cost, with 10 per straight and 14 per diagonal step, and a diagonal needs both orthogonal
     * neighbours walkable. The search ends as soon as the goal is first reached as a neighbour and
     * sets pathHead to it; on failure pathHead stays at the start. The heuristic is stored in a
     * byte.
     */
    public static final boolean findPath(byte startX, byte startY, byte goalX, byte goalY) {
        short start = (short) (startY * mapWidth + startX);
        // Only pathState needs clearing per call; the other arrays are written whenever a cell is
        // opened.
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            pathState[i] = 0;
        }
        pathHeuristic[start] = (byte) (Math.abs(goalX - startX) + Math.abs(goalY - startY));
        pathCost[start] = 0;
        pathParent[start] = start;
        pathState[start] = 2;
        pathHeap[1] = start;
        openCount = 1;
        closedCount = 0;
        pathHead = start;
        // A* search; pathHeap is a 1-based binary min-heap of open nodes
        while (openCount != 0) {
            // Pop the root, move the last entry into its place and sift it down toward the child
            // with the lower f.
            short current = pathHeap[1];
            byte currentY = (byte) (current / mapWidth);
            byte currentX = (byte) (current % mapWidth);
            pathState[current] = 1;
            closedCount++;
            openCount--;
            pathHeap[1] = pathHeap[openCount + 1];
            short node = 1;
            while (true) {
                short parent = node;
                if ((node << 1) + 1 <= openCount) {
                    if (pathHeuristic[pathHeap[parent]] * 10 + pathCost[pathHeap[parent]]
                            >= pathHeuristic[pathHeap[parent << 1]] * 10 + pathCost[pathHeap[parent << 1]]) {
                        node = (short) (parent << 1);
                    }
                    if (pathHeuristic[pathHeap[node]] * 10 + pathCost[pathHeap[node]]
                            >= pathHeuristic[pathHeap[(parent << 1) + 1]] * 10 + pathCost[pathHeap[(parent << 1) + 1]]) {
                        node = (short) ((parent << 1) + 1);
                    }
                } else if (parent << 1 <= openCount && pathHeuristic[pathHeap[parent]] * 10 + pathCost[pathHeap[parent]]
                        >= pathHeuristic[pathHeap[parent << 1]] * 10 + pathCost[pathHeap[parent << 1]]) {
                    node = (short) (parent << 1);
                }
                if (parent == node) {
                    break;
                }
                short swap = pathHeap[parent];
                pathHeap[parent] = pathHeap[node];
                pathHeap[node] = swap;
            }
            for (byte dy = -1; dy <= 1; dy++) {
                for (byte dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dy != 0) {
                        byte nx = (byte) (currentX + dx);
                        byte ny;
                        // The neighbour index is used only after isBlocked has accepted the cell,
                        // so off-map cells never index pathState.
                        short neighbour = (short) ((ny = (byte) (currentY + dy)) * mapWidth + nx);
                        if (!isBlocked(nx, ny, true) && (dx != dy && dx != -dy
                                || !isBlocked(nx, currentY, true) && !isBlocked(currentX, ny, true)) && pathState[neighbour] != 1) {
                            int stepCost;
                            // Diagonal steps cost 14 and straight ones 10.
                            if (nx != currentX && ny != currentY) {
                                stepCost = 14;
                            } else {
                                stepCost = 10;
                            }
                            short cost = (short) (stepCost + pathCost[current]);
                            // An open cell reached more cheaply gets the new cost and parent, then
                            // is found by a linear scan of the heap and sifted up.
                            if (pathState[neighbour] == 2) {
                                if (cost < pathCost[neighbour]) {
                                    pathCost[neighbour] = cost;
                                    pathParent[neighbour] = current;
                                    for (short h = 1; h <= openCount; h++) {
                                        if (pathHeap[h] == neighbour) {
                                            for (short k = h; k != 1 && pathHeuristic[pathHeap[k]] * 10 + pathCost[pathHeap[k]]
                                                    < pathHeuristic[pathHeap[k >> 1]] * 10 + pathCost[pathHeap[k >> 1]]; k >>= 1) {
                                                short swap = pathHeap[k >> 1];
                                                pathHeap[k >> 1] = pathHeap[k];
                                                pathHeap[k] = swap;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // The goal is accepted when discovered, before it is ever popped.
                                if (nx == goalX && ny == goalY) {
                                    pathParent[neighbour] = current;
                                    pathState[neighbour] = 1;
                                    pathCost[neighbour] = 0;
                                    pathHeuristic[neighbour] = 0;
                                    closedCount++;
                                    pathHead = neighbour;
                                    return true;
                                }
                                // A new open cell is appended and sifted up, then the open count
                                // grows.
                                short slot = (short) (openCount + 1);
                                pathHeap[slot] = neighbour;
                                pathState[neighbour] = 2;
                                pathCost[neighbour] = cost;
                                pathHeuristic[neighbour] = (byte) (Math.abs(goalX - nx) + Math.abs(goalY - ny));
                                pathParent[neighbour] = current;
                                for (; slot != 1 && pathHeuristic[pathHeap[slot]] * 10 + pathCost[pathHeap[slot]]
                                        <= pathHeuristic[pathHeap[slot >> 1]] * 10 + pathCost[pathHeap[slot >> 1]]; slot >>= 1) {
                                    short swap = pathHeap[slot >> 1];
                                    pathHeap[slot >> 1] = pathHeap[slot];
                                    pathHeap[slot] = swap;
                                }
                                openCount++;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the path ending at pathHead into the monster's buffer, start cell first, and resets
     * pathIndex. A 20-cell path keeps 15 cells and drops the 5 nearest the goal. After a failed
     * search pathHead is the start cell, so the result is a one-cell path on the monster's own
     * tile.
     */
    private static boolean storePath(int monster, byte targetX, byte targetY) {
        int length;
        if ((length = getPathLength()) <= 0) {
            return false;
        }
        // paths longer than the buffer keep only the part nearest the start
        int skip;
        int count;
        if ((skip = length - (monsterPathX[monster].length - 1)) > 0) {
            count = monsterPathX[monster].length - 1;
        } else {
            count = length;
        }
        monsterPathLen[monster] = (byte) count;
        pathIndex[monster] = 0;
        // Walks parents from the end; skipped cells are passed over, the rest fill the buffer from
        // the back.
        int node = getPathEnd();
        count--;
        while (true) {
            if (skip <= 0) {
                monsterPathX[monster][count] = (byte) (node % mapWidth);
                monsterPathY[monster][count] = (byte) (node / mapWidth);
                count--;
            } else {
                skip--;
            }
            if (node == pathParent[node]) {
                return true;
            }
            node = pathParent[node];
        }
    }

    /**
     * Counts cells from pathHead back to the cell that is its own parent, both included; a
     * pathHead of 0 returns 1 without walking.
     */
    public static final int getPathLength() {
        int node;
        if ((node = getPathEnd()) <= 0) {
            return 1;
        }
        int length = 0;
        while (true) {
            length++;
            if (node == pathParent[node]) {
                return length;
            }
            node = pathParent[node];
        }
    }

    public static final int getPathEnd() {
        return pathHead;
    }

    /**
     * Cells off the map or without the walkable bit are blocked.
     */
    private static boolean isBlocked(int x, int y, boolean forPath) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            if ((tileFlags[getTile((byte) x, (byte) y)] & 1) == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Asks for a full clear and makes this the current screen.
     */
    public final void onShow() {
        screenDirty = true;
        currentScreen = this;
    }

    /**
     * Seeds five birds: the first within half a view of the camera centre, the rest anywhere on
     * the map, each with a random facing, state 0 and a height of 30 to 49; droppings start
     * unused.
     */
    public static final void initBirds() {
        birdX = new short[5];
        birdY = new short[5];
        birdHeight = new short[5];
        birdFrame = new short[5];
        birdState = new byte[5];
        birdFacing = new byte[5];
        birdStateTimer = new int[5];
        birdTurnTimer = new int[5];
        birdDropTimer = new int[5];
        dropX = new int[5];
        dropY = new int[5];
        dropFall = new int[5];
        dropLength = new int[5];
        dropSpeed = new int[5];
        birdSprites = new int[] { 538, 539, 540, 550, 551, 552, 541, 542, 543, 553, 554, 555, 535, 536, 537, 547, 548, 549, 544,
                545, 546, 556, 557, 558, 567, 560, 564, 561, 565, 559, 563, 562, 566, 568 };
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                birdX[i] = (short) (camera[0] + GameFlow.nextRandom() % (viewWidth >> 1));
                birdY[i] = (short) (camera[1] + GameFlow.nextRandom() % (viewHeight >> 1));
            } else {
                birdX[i] = (short) Math.abs(GameFlow.nextRandom() % (16 * mapWidth));
                birdY[i] = (short) Math.abs(GameFlow.nextRandom() % (16 * mapHeight));
            }
            birdFacing[i] = (byte) Math.abs(GameFlow.nextRandom() % 8);
            setBirdState((short) i, new byte[] { 0 });
            birdDropTimer[i] = 0;
            birdHeight[i] = (short) (30 + Math.abs(GameFlow.nextRandom() % 20));
        }
        birdTickTime = 0;
        dropTickTime = 0;
        dropSlot = 0;
        birdClimb = 1;
        worldWidthPx = (short) (16 * mapWidth);
        worldHeightPx = (short) (16 * mapHeight);
        for (int i = 0; i < 5; i++) {
            dropFall[i] = -1;
        }
    }

    /**
     * Sets a bird's state, picked at random from the options when more than one is given (a
     * repeated option weighs more, so {0, 1, 1, 2} picks 1 twice as often), resets its frame and
     * gives it a life of 1500 to 2999 ms.
     */
    public static final void setBirdState(short index, byte[] states) {
        byte state = states[0];
        if (states.length > 1) {
            state = states[Math.abs(GameFlow.nextRandom() % states.length)];
        }
        birdState[index] = state;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                birdFrame[index] = (short) (birdFacing[index] * 3);
                break;
            case 4:
                birdFrame[index] = 24;
                break;
            default:
                break;
        }
        birdStateTimer[index] = 1500 + Math.abs(GameFlow.nextRandom() % 1500);
    }

    /**
     * With 90% chance turns a bird one facing either way, wrapping between 0 and 7, and re-rolls
     * birdClimb; the next turn check comes after 500 to 1799 ms.
     */
    public static final void turnBird(short index) {
        if ((GameFlow.nextRandom() >>> 1) % 100 < 90) {
            byte[] options = new byte[2];
            if (birdFacing[index] == 0) {
                options[0] = 7;
                options[1] = 1;
            } else if (birdFacing[index] == 7) {
                options[0] = 0;
                options[1] = 6;
            } else {
                options[0] = (byte) (birdFacing[index] - 1);
                options[1] = (byte) (birdFacing[index] + 1);
            }
            birdFacing[index] = options[Math.abs(GameFlow.nextRandom() % 2)];
            birdFrame[index] = (short) (birdFacing[index] * 3);
            birdClimb = -1 + GameFlow.nextRandom() % 3;
        }
        birdTurnTimer[index] = 500 + Math.abs(GameFlow.nextRandom() % 1300);
    }

    /**
     * Every 4000 ms of a bird's age there is a 2 in 100 chance to start a dropping at its
     * position, falling from its height, in the next ring slot.
     */
    public static final void updateDroppings(int index, int delta) {
        birdDropTimer[index] += delta;
        if (birdDropTimer[index] > 4000) {
            birdDropTimer[index] = 0;
            if ((GameFlow.nextRandom() >>> 1) % 100 < 2) {
                dropX[dropSlot] = birdX[index];
                dropY[dropSlot] = birdY[index];
                dropFall[dropSlot] = birdHeight[index];
                dropLength[dropSlot] = birdHeight[index];
                dropSpeed[dropSlot] = Math.abs(GameFlow.nextRandom() % 4);
                if (dropSpeed[dropSlot] == 0) {
                    dropSpeed[dropSlot] = 1;
                }
                dropSlot++;
                if (dropSlot >= 5) {
                    dropSlot = 0;
                }
            }
        }
    }

    /**
     * Moves a bird by a facing-dependent sign of dx and dy, and changes its height. The height is
     * clamped to 30 to 50 only when dHeight is non-zero, so descent in states 2 and 3 can go
     * lower.
     */
    public static final void moveBird(int index, int dx, int dy, int dHeight) {
        switch (birdFacing[index]) {
            case 0:
                dx = 0;
                break;
            case 1:
                dx *= -1;
                break;
            case 2:
                dx *= -1;
                dy = 0;
                break;
            case 3:
                dx *= -1;
                dy *= -1;
                break;
            case 4:
                dy *= -1;
                dx = 0;
                break;
            case 5:
                dy *= -1;
                break;
            case 6:
                dy = 0;
                break;
            default:
                break;
        }
        birdX[index] += dx;
        birdY[index] += dy;
        birdHeight[index] += dHeight;
        if (dHeight != 0) {
            if (birdHeight[index] < 30) {
                birdHeight[index] = 30;
            } else if (birdHeight[index] > 50) {
                birdHeight[index] = 50;
            }
        }
        // wrap around the map edges
        if (birdX[index] < 0) {
            // x wraps between 0 and the map width; y wraps between 0 and the map height plus 50.
            birdX[index] = worldWidthPx;
        } else if (birdX[index] > worldWidthPx) {
            birdX[index] = 0;
        }
        if (birdY[index] < 0) {
            birdY[index] = (short) (worldHeightPx + 50);
            return;
        }
        if (birdY[index] > worldHeightPx + 50) {
            birdY[index] = 0;
        }
    }

    /**
     * Bird behaviour runs in 100 ms ticks: state 0 moves flat and may switch to 1 or 2, state 1
     * moves with height change, state 2 descends to 0 then becomes 3, state 3 rises and returns to
     * 0 above 30, state 4 waits then becomes 3. Only states 0 and 1 turn. Droppings advance in 50
     * ms ticks.
     */
    public static final void updateBirds(int delta) {
        birdTickTime += delta;
        while (birdTickTime > 100) {
            for (int i = 0; i < 5; i++) {
                boolean stateExpired = false;
                boolean turnDue = false;
                birdTurnTimer[i] -= 100;
                birdStateTimer[i] -= 100;
                if (birdStateTimer[i] < 0) {
                    stateExpired = true;
                }
                if (birdTurnTimer[i] < 0) {
                    turnDue = true;
                }
                if (turnDue && birdState[i] < 2) {
                    turnBird((short) i);
                }
                switch (birdState[i]) {
                    case 0:
                        if (stateExpired) {
                            setBirdState((short) i, new byte[] { 0, 1, 1, 2 });
                        }
                        moveBird(i, 1, 1, 0);
                        updateDroppings(i, 100);
                        break;
                    case 1:
                        if (stateExpired) {
                            setBirdState((short) i, new byte[] { 1, 0 });
                        }
                        moveBird(i, 1, 1, birdClimb);
                        updateDroppings(i, 100);
                        // Cycles the frame within its facing's three: 6, 7, 8, 6.
                        birdFrame[i] = (short) (3 * (birdFrame[i] / 3) + (birdFrame[i] + 1) % 3);
                        break;
                    case 2:
                        birdFrame[i] = (short) (3 * (birdFrame[i] / 3) + (birdFrame[i] + 1) % 3);
                        moveBird(i, 1, 1, 0);
                        birdHeight[i]--;
                        if (birdHeight[i] <= 0) {
                            birdHeight[i] = 0;
                            setBirdState((short) i, new byte[] { 3 });
                        }
                        break;
                    case 3:
                        moveBird(i, 1, 1, 0);
                        birdHeight[i]++;
                        birdFrame[i] = (short) (3 * (birdFrame[i] / 3) + (birdFrame[i] + 1) % 3);
                        if (birdHeight[i] > 30) {
                            setBirdState((short) i, new byte[] { 0 });
                        }
                        break;
                    case 4:
                        if (stateExpired) {
                            setBirdState((short) i, new byte[] { 3 });
                        }
                        break;
                    default:
                        break;
                }
            }
            birdTickTime -= 100;
        }
        dropTickTime += delta;
        while (dropTickTime > 50) {
            for (int i = 0; i < 5; i++) {
                // A dropping falls one pixel per tick until 0, and its streak shortens by the rule
                // below.
                if (dropFall[i] > 0) {
                    dropFall[i]--;
                    if (dropFall[i] < 0) {
                        dropFall[i] = 0;
                    }
                }
                if (dropLength[i] > 1 && (dropLength[i] - dropFall[i] > dropSpeed[i] || dropLength[i] <= dropSpeed[i] || dropFall[i] == 0)) {
                    dropLength[i]--;
                }
            }
            dropTickTime -= 50;
        }
    }

    /**
     * Draws droppings behind the sprites and birds in front: each bird's shadow at its position
     * and the bird raised by its height; droppings are 1-pixel white columns length - fall pixels
     * tall.
     */
    public static final void drawBirds(Graphics graphics, boolean inFront) {
        int offsetX = (viewWidth >> 1) - camera[0];
        int offsetY = (viewHeight >> 1) - camera[1];
        if (inFront) {
            for (int i = 0; i < 5; i++) {
                if (birdFrame[i] > -1) {
                    int shadow = 25 + birdFacing[i];
                    if (birdFrame[i] == 567) {
                        shadow = 33;
                    }
                    Resources.drawSprite(offsetX + birdX[i] + viewOffsetX, offsetY + birdY[i] + viewOffsetY, birdSprites[shadow], graphics);
                    Resources.drawSprite(offsetX + birdX[i] + viewOffsetX, offsetY + birdY[i] - birdHeight[i] + viewOffsetY, birdSprites[birdFrame[i]], graphics);
                }
            }
            return;
        }
        graphics.setColor(16777215);
        for (int i = 0; i < 5; i++) {
            if (dropFall[i] > -1) {
                graphics.fillRect(offsetX + dropX[i] + viewOffsetX, offsetY + dropY[i] - dropLength[i] + viewOffsetY, 1, dropLength[i] - dropFall[i]);
            }
        }
    }

    /**
     * Level list animation: state 0 moves the cursor or confirms, state 1 reveals a newly unlocked
     * entry after 1500 ms, state 2 scrolls to the target. Nothing runs until the list has been
     * drawn once and titleItemHeight is known.
     */
    private static void updateLevelSelect(int delta) {
        if (titleItemHeight < 0) {
            return;
        }
        switch (titleState) {
            case 0:
                {
                    boolean moved = false;
                    // Holding a direction keeps stepping, one entry per finished scroll.
                    if ((inputState & 1) != 0) {
                        titleCursor--;
                        if (titleCursor < 0) {
                            titleCursor = 0;
                        } else {
                            moved = true;
                        }
                    } else if ((inputState & 2) != 0) {
                        titleCursor++;
                        if (titleCursor >= titleOrder.length) {
                            titleCursor = titleOrder.length - 1;
                        } else {
                            moved = true;
                        }
                    } else if ((inputState & 0x10) != 0) {
                        // Confirm opens only unlocked levels, and the held bits are cleared after
                        // it.
                        if ((unlockFlags[titleOrder[titleCursor]] & ~0x7f) != 0) {
                            selectLevel(titleOrder[titleCursor]);
                        }
                        inputState = 0;
                    }
                    if (moved) {
                        // Cursor 3 with 20-pixel entries targets 60 << 8 = 15360.
                        titleTargetScroll = titleCursor * titleItemHeight << 8;
                        titleState = 2;
                    }
                    break;
                }
            case 1:
                // reveal the newly unlocked level after a short delay
                if (unlockingIndex < titleOrder.length && (unlockFlags[titleOrder[unlockingIndex]] & ~0x7f) == 0) {
                    // Scrolls to the revealed entry while its timer runs; an entry already
                    // unlocked, or an index past the list, returns to browsing.
                    titleTargetScroll = unlockingIndex * titleItemHeight << 8;
                    unlockTimer += delta;
                    if (unlockTimer >= 1500) {
                        unlockFlags[titleOrder[unlockingIndex]] |= 0x80;
                        if (unlockingIndex > titleUnlocked) {
                            titleUnlocked = unlockingIndex;
                        }
                        titleState = 2;
                        titleCursor = unlockingIndex;
                        GameFlow.writeSaveData();
                        return;
                    }
                    break;
                }
                titleState = 0;
                return;
            case 2:
                {
                    int direction = 1;
                    if (titleTargetScroll < titleScroll) {
                        direction = -1;
                    }
                    // At 13 per ms one 20-pixel step of 5120 takes about 394 ms; overshoot is
                    // snapped to the target.
                    titleScroll += direction * delta * scrollSpeed;
                    if (direction > 0 && titleScroll >= titleTargetScroll || direction < 0 && titleScroll <= titleTargetScroll) {
                        titleState = 0;
                        titleScroll = titleTargetScroll;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Unlocks every level up to GameFlow.saveLevel, or only level 0 when it is negative.
     */
    public static final void unlockPlayedLevels() {
        for (int i = 0; i <= (GameFlow.saveLevel >= 0 ? GameFlow.saveLevel : (byte) 0); i++) {
            unlockFlags[i] |= 0x80;
        }
    }

    /**
     * Locks all levels except the first list entry and resets the cursor.
     */
    public static final void resetUnlocks() {
        for (int i = 0; i < unlockFlags.length; i++) {
            unlockFlags[i] = 0;
        }
        unlockFlags[titleOrder[0]] |= 0x80;
        titleCursor = 0;
        titleUnlocked = 0;
    }

    /**
     * Tiles sprite 534 over the screen, measures the entries, then draws the header and the list
     * scrolled so the cursor stays centred in the area, clamped at the ends and only when the list
     * is taller than the area.
     */
    private static void drawLevelList(Graphics graphics) {
        graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        int tileWidth = Resources.getSpriteInfo(534, 2);
        int tileHeight = Resources.getSpriteInfo(534, 3);
        int columns = ScreenBase.screenWidth / tileWidth + 1;
        int rows = ScreenBase.screenHeight / tileHeight + 1;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                Resources.drawSprite(column * tileWidth, row * tileHeight, 534, graphics);
            }
        }
        graphics.setColor(16777215);
        titleItemHeight = 0;
        for (int i = 0; i < titleItems.length; i++) {
            if (titleItems[i] == null) {
                titleItems[i] = new MenuItem(Resources.getString(titleItemIds[i]), titleItemWidth - 8, 2);
            }
            if (titleItemHeight < titleItems[i].height) {
                titleItemHeight = titleItems[i].height;
            }
        }
        if (titleHeader != null) {
            titleHeader.draw(graphics, 8, 0);
        }
        int listX = ScreenBase.screenWidth - titleItemWidth >> 1;
        // titleScroll is in 8.8 fixed point; the highlight follows it smoothly during scroll
        // animations.
        int cursorY = titleScroll >> 8;
        int top = 0;
        if (titleHeader != null) {
            top = titleHeader.height + 6;
        }
        int areaHeight = titleAreaHeight - top;
        boolean moreAbove = false;
        boolean moreBelow = false;
        int scroll = 0;
        int totalHeight;
        if ((totalHeight = titleItemIds.length * titleItemHeight) > areaHeight) {
            // Area 100, entries 20 and cursor at 80 give a scroll of 80 - 50 + 10 = 40.
            if ((scroll = cursorY - (areaHeight >> 1) + (titleItemHeight >> 1)) < 0) {
                scroll = 0;
            } else if (scroll >= totalHeight - areaHeight) {
                scroll = totalHeight - areaHeight;
            }
        }
        int highlightY = top + cursorY - scroll;
        graphics.setColor(16745728);
        graphics.fillRect(listX, highlightY, titleItemWidth, titleItemHeight);
        int itemOffset;
        if ((itemOffset = -scroll) < 0) {
            moreAbove = true;
        }
        int item = 0;
        while (item < titleItemIds.length) {
            if (itemOffset >= -titleItemHeight && itemOffset <= areaHeight) {
                int itemY = top + itemOffset;
                graphics.setClip(listX, top, titleItemWidth, areaHeight);
                // first pass draws in grey, second redraws the highlighted part in white
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 0) {
                        graphics.setColor(10526880);
                        graphics.setClip(listX, top, titleItemWidth, areaHeight);
                    } else {
                        // Entries away from the highlight skip the white pass.
                        if (itemY < highlightY - titleItemHeight || itemY > highlightY + titleItemHeight) {
                            continue;
                        }
                        graphics.setColor(16777215);
                        if (highlightY + titleItemHeight > top + areaHeight) {
                            graphics.setClip(listX, highlightY, titleItemWidth, top + areaHeight - highlightY);
                        } else {
                            graphics.setClip(listX, highlightY, titleItemWidth, titleItemHeight);
                        }
                    }
                    // Locked entries show lockedItem; the entry being revealed is drawn only when
                    // unlockTimer % 600 exceeds 200, so it shows for 400 ms of every 600.
                    if ((unlockFlags[titleOrder[item]] & ~0x7f) != 0) {
                        titleItems[item].draw(graphics, listX + 4, itemY);
                    } else if (titleState == 1 && unlockingIndex == item) {
                        graphics.setColor(11584734);
                        if (unlockTimer % 600 > 200) {
                            titleItems[item].draw(graphics, listX + 4, itemY);
                        }
                    } else {
                        lockedItem.draw(graphics, listX + 4, itemY);
                    }
                }
            }
            item++;
            itemOffset += titleItemHeight;
        }
        // Arrows mark entries above or below the visible area.
        if (itemOffset > areaHeight) {
            moreBelow = true;
        }
        graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        if (moreAbove) {
            drawCentered(ScreenBase.screenWidth >> 1, top - 3, 532, graphics);
        }
        if (moreBelow) {
            drawCentered(ScreenBase.screenWidth >> 1, top + areaHeight + 2, 533, graphics);
        }
    }

    /**
     * Centres a sprite on x, y using spriteData entries 2 and 3 as width and height and entries 4
     * and 5 as offsets.
     */
    private static void drawCentered(int x, int y, int sprite, Graphics graphics) {
        short[] frame = Resources.spriteData[sprite];
        Resources.drawSprite(x - (frame[2] >> 1) + frame[4], y - (frame[3] >> 1) + frame[5], sprite, graphics);
    }

    /**
     * Clears to black, builds the header once, then draws the list.
     */
    private static void drawLevelSelect(Graphics graphics) {
        graphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        if (titleHeader == null) {
            titleHeader = new MenuItem(Resources.getString(10), ScreenBase.screenWidth - 16, 2);
        }
        drawLevelList(graphics);
    }

    /**
     * Advances unlockAllSequence, whose completion unlocks every level; then sets up, down or confirm
     * bits, or on key 6 finishes any reveal, saves, pauses and opens screen 15 with a restart
     * requested.
     */
    private static void levelSelectKey(int key) {
        if (unlockAllSequence[unlockAllIndex] == key) {
            unlockAllIndex++;
            if (unlockAllIndex == unlockAllSequence.length) {
                for (int i = 0; i < unlockFlags.length; i++) {
                    unlockFlags[i] |= 0x80;
                }
                unlockAllIndex = 0;
                titleUnlocked = unlockFlags.length - 2;
            }
        } else {
            unlockAllIndex = 0;
        }
        switch (key) {
            case 1:
            case 12:
                inputState |= 1;
                return;
            case 2:
            case 18:
                inputState |= 2;
                return;
            case 5:
            case 7:
            case 15:
                inputState |= 0x10;
                return;
            case 6:
                {
                    if (titleState == 1) {
                        unlockFlags[titleOrder[unlockingIndex]] |= 0x80;
                    }
                    GameFlow.writeSaveData();
                    pause();
                    restartRequested = true;
                    DisplayManager.dispatch(15, null);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sets both level numbers, disables resume and opens screen 11.
     */
    private static void selectLevel(int level) {
        GameFlow.saveLevel = (byte) level;
        currentLevel = level;
        GameFlow.gameStarted = false;
        DisplayManager.dispatch(11, null);
    }
}

/*
 * Drives the midlet's start-up, pause, resume and exit through onAppEvent, and its menu navigation
 * through onMenuEvent, which receives the numbered events that menus and DisplayManager.dispatch
 * deliver, while initMenu fills in each menu from the current state. Start-up is split: the
 * event-1 call loads resources and blocks on lock, while the language, sound-choice and splash
 * menu events advance loadPhase until it reaches 7 and release it. startupStage, loadPhase and
 * splashIndex are shared between both sides and are read and written under lock. A level is
 * entered through startGame and then beginGame, and the menus return through unloadGameAssets,
 * loadMenuAssets and showScreen. Progress lives in the static save fields and is persisted as a
 * seven-byte record.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {

    /**
     * Index of the chosen language, kept in the one-byte "langPTK" record; -1 means none has been
     * chosen yet, which makes buildLanguageMenu use literal text because no language strings are
     * loaded.
     */
    private static int languageIndex = -1;
    /**
     * Progress of the event-1 start-up call: 1 before it runs, 4 once group 0 is loaded, 5 once it
     * waits for the splash screens to end.
     */
    private static int startupStage = 1;
    /**
     * Progress of the menu side of start-up: 4 after the language is applied, 5 after the sound
     * choice, 6 while splash screens show, 7 when they are done. The start-up call waits until
     * this passes 4 and again until it reaches 7.
     */
    private static int loadPhase = 1;
    /**
     * Monitor for the start-up fields; the menu side calls notify on it to wake the waiting
     * start-up call.
     */
    private static Object lock = new Object();
    /**
     * Splash screen shown last, 0 to 2, or -1 before any.
     */
    private static int splashIndex = -1;
    /**
     * 16-bit value stored big-endian in bytes 1 and 2 of the save record.
     */
    public static short saveValue;
    /**
     * Set only by events 10 and 11 and cleared at the start of every menu event; initMenu for menu
     * 0 consumes it to play sound 28.
     */
    private static boolean menuChanged;
    /**
     * Limits loadSounds to one run, whether it is reached from start-up or from the sound option.
     */
    private boolean resourcesLoaded = false;
    /**
     * Screen to return to on resume or after leaving a game; showScreen shows it once and clears
     * it, and falls back to menu 0 when it is null.
     */
    private ScreenBase pendingScreen = null;

    /**
     * Set when a pause arrives while screenMode is 1; beginGame then goes back to the menus
     * through event 15 instead of playing, and showScreen clears it.
     */
    public static boolean paused = false;
    /**
     * Cleared on pause so the resume path's showScreen skips the menu sound; showScreen sets it
     * back.
     */
    public static boolean playSounds = true;
    /**
     * 1 while screens are being switched, 2 after showScreen has put up a menu, 3 while a level is
     * played; pause and resume branch on it.
     */
    public static int screenMode = 1;
    /**
     * True once beginGame has started a level; loadLevel then skips reloading and beginGame
     * resumes instead of starting over.
     */
    public static boolean gameStarted = false;
    public static GameState gameState = null;
    public static GameFlow instance;
    /**
     * Level read from the save record; loadSaveData turns a stored 0 into -1.
     */
    public static byte saveLevel = 0;
    public static byte[] saveData = new byte[4];
    /**
     * Music ids indexed by level, so a level must be 0 to 7.
     */
    public static final int[] musicIds = new int[]{25, 26, 27, 26, 25, 27, 26, 25};
    private static Random random;

    /**
     * Registers this object as the static instance and seeds the generator that nextRandom uses
     * with the current time.
     */
    public GameFlow() {
        instance = this;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Builds the language list. With savedIndex -1 the title and OK command are literal text and
     * no second command is added; otherwise both come from Resources. Entries have the form
     * "Name;locale" and only the name is shown.
     */
    private MenuForm buildLanguageMenu(int savedIndex) {
        MenuForm menu = new MenuForm(savedIndex == -1 ? "Language" : Resources.getString(9), -1);
        menu.add(0, savedIndex == -1 ? "OK" : Resources.getString(0),
                 4, -1);

        if (savedIndex >= 0) {
            menu.add(1, Resources.getString(2), 1, 1);
        }

        String[] langs = Resources.getLanguages();
        String locale = System.getProperty("microedition.locale");
        // Keeps the first two letters of the device locale, so "de-DE" becomes "de".
        locale = locale != null ? locale.substring(0, 2) : null;

        for (int i = 0; i < langs.length; i++) {
            int sep = langs[i].indexOf(';');
            if (sep == -1) {
                sep = langs[i].length();
            }
            menu.add(new MenuItem(
                langs[i].substring(0, sep),
                menu.itemWidth, 3),
                -1);

            // entries look like "Name;locale", the device locale preselects one when nothing is saved
            if (i == savedIndex || (sep < langs[i].length() && savedIndex == -1
                && locale != null && langs[i].substring(sep + 1).startsWith(locale))) {
                menu.select(i);
                // Assigning savedIndex means only the first matching entry is selected, since it
                // is no longer -1 and later values of i never equal it.
                savedIndex = i;
            }
        }
        return menu;
    }

    /**
     * Event 1 runs the whole start-up and blocks until it ends; 2 hides the display and remembers
     * where to return; 3 restores it; 4 stops sound and writes the save record.
     */
    public final void onAppEvent(int event) {
        switch (event) {
            case 1:
                SoundManager.setEnabled(false);
                try {
                    // Byte 0 of the language record; any failure, such as a missing record, leaves
                    // -1 so the language menu is shown first.
                    languageIndex = DisplayManager.readRecord("langPTK")[0];
                } catch (Exception e) {
                    languageIndex = -1;
                }

                if (languageIndex == -1) {
                    // 3 builds the language menu, while 5 applies the saved language directly.
                    DisplayManager.dispatch(3, this);
                } else {
                    DisplayManager.dispatch(5, this);
                }

                Resources.loadGroup(0);
                // If the language prompt was already answered and the sound choice made (loadPhase
                // 5, or 6 once event 6/7 has shown the untimed splash 0) before this thread got
                // here, the splash sequence has to be moved on from here, since nothing else
                // dispatches event 8 while splash 0 is shown.
                synchronized (lock) {
                    startupStage = 4;
                    if (loadPhase >= 5) {
                        DisplayManager.dispatch(8, this);
                    }
                }

                Resources.enqueue(11);
                MenuForm.setListener(this);
                MenuForm.softKeyLeft = 532;
                MenuForm.softKeyRight = 533;
                loadSaveData();
                loadMenuAssets();

                synchronized (lock) {
                    // Released by event 6 or 7, which sets loadPhase to 5 once the language is
                    // applied and sound is chosen.
                    while (loadPhase <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                // Sound was switched on by event 6, so the sounds are loaded while the splash
                // screens still run.
                if (SoundManager.isEnabled()) {
                    loadSounds();
                }

                synchronized (lock) {
                    startupStage = 5;
                    // Waits for the splash sequence to finish; loadPhase reaches 7 only after
                    // splashIndex has stepped past the last splash screen.
                    while (loadPhase < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ie) {
                        }
                    }

                    showScreen(-1);
                    // Polls every 50 ms until DisplayManager reports a MenuForm, and only then
                    // commits group 0.
                    while (!(DisplayManager.getScreen() instanceof MenuForm)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ie) {
                        }
                    }
                    Resources.commit(0);
                }
                break;
            case 2:
                playSounds = false;
                // In screenMode 1 a switch is under way, so only paused is set and the display is
                // left alone.
                if (screenMode == 1) {
                    paused = true;
                } else {
                    paused = false;
                    if (screenMode == 3) {
                        // A running level is paused and nothing is kept, so event 3 returns to the
                        // menus through event 15.
                        GameState.pause();
                        pendingScreen = null;
                    } else {
                        pendingScreen = DisplayManager.getScreen();
                    }

                    DisplayManager.setScreen(null);
                    SoundManager.stopAll();
                }
                break;
            case 3:
                // After a pause taken in screenMode 1 nothing is restored here; beginGame sees
                // paused instead.
                if (!paused) {
                    if (screenMode == 3) {
                        DisplayManager.dispatch(15, this);
                    } else {
                        showScreen(-1);
                    }
                }
                break;
            case 4:
                SoundManager.stopAll();
                writeSaveData();
        }
    }

    /**
     * Handles menu and dispatched events; several cases fall through on purpose: 4 into 5, 6 and 7
     * into 8, 10 and 11 into 15, 20 into 19. menu stays null when source is not a MenuForm, and
     * cases 2 and 4 read it.
     */
    public final void onMenuEvent(int event, Object source) {
        menuChanged = false;
        MenuForm menu = null;
        if (source instanceof MenuForm) {
            menu = (MenuForm) source;
        }

        int displayItem;
        switch (event) {
            case 2:
                // A checked state of 1 means sound on; the sounds are then loaded behind a loading
                // screen and sound 28 plays before the menu comes back.
                displayItem = menu.isChecked(menu.selected);
                SoundManager.setEnabled(displayItem == 1);
                if (SoundManager.isEnabled()) {
                    DisplayManager.setScreen(LoadingScreen.create(-1));
                    loadSounds();
                    SoundManager.play(28, -1);
                    DisplayManager.setScreen(menu);
                }
                break;
            case 3:
                DisplayManager.setScreen(buildLanguageMenu(languageIndex));
                break;
            case 4:
                languageIndex = menu.selected;
                try {
                    // Stored as one byte; a write failure is ignored and the language still
                    // applies for this run.
                    DisplayManager.writeRecord(new byte[]{(byte) languageIndex}, "langPTK");
                } catch (Exception ex) {
                }
            case 5:
                DisplayManager.setScreen(LoadingScreen.create(-1));
                Resources.setLanguage(languageIndex);
                Resources.release(0);
                Resources.enqueue(0);
                // After start-up has finished, the cached title texts are dropped so they are
                // rebuilt in the new language, and menu 1 is shown again.
                if (startupStage == 5) {
                    for (int i = 0; i < GameState.titleItems.length; i++) {
                        GameState.titleItems[i] = null;
                    }
                    // the level list's header is cached too
                    GameState.titleHeader = null;
                    DisplayManager.setScreen(MenuForm.createScreen(1));
                    return;
                }
                synchronized (lock) {
                    // Ends at 4, which the start-up wait still treats as not ready, so it keeps
                    // waiting for the sound choice after menu 5 is shown.
                    loadPhase = 3;
                    loadPhase = 4;
                    DisplayManager.setScreen(MenuForm.createScreen(5));
                }
                break;
            case 6:
            case 7:
                synchronized (lock) {
                    // Event 6 switches sound on and 7 switches it off; loadPhase 5 releases the
                    // first wait of the start-up call.
                    SoundManager.setEnabled(event == 6);
                    loadPhase = 5;
                    lock.notify();
                    // splashIndex starts at 0 only when the start-up thread has reached stage
                    // 4; otherwise -1 makes the fall-through below show the first splash screen as
                    // index 0 instead of skipping it.
                    splashIndex = startupStage == 4 ? 0 : -1;
                }
            // Each pass shows the next splash screen, with index 0, 1, 2 taken from the three
            // arrays below. When splashIndex reaches 2 the next call sets loadPhase to 7. For
            // example, starting from -1, three calls show screens 0, 1 and 2, and a fourth call
            // releases the wait.
            case 8:
                // steps through the start-up splash screens, then releases the waiting start-up thread
                if (splashIndex < 2) {
                    loadPhase = 6;
                    ++splashIndex;

                    final int[] values = {-1, 530, 531};
                    final int[] colors = {0xFFFFFF, 0xFFFFFF, 0};
                    final int[] delays = {0, 2000, 3000};
                    LoadingScreen loading;
                    if (splashIndex == 1) {
                        loading = LoadingScreen.create(values[splashIndex], colors[splashIndex]);
                    } else {
                        loading = LoadingScreen.createAlt(values[splashIndex], colors[splashIndex]);
                    }

                    // Splash screen 0 has no timed delay. Screens 1 and 2 stay for 2000 ms and
                    // 3000 ms, and dispatch the next event when that time runs out.
                    if (splashIndex > 0) {
                        loading.progress = 8;
                        loading.animated = true;
                        loading.setDelay(delays[splashIndex]);
                    }
                    DisplayManager.setScreen(loading);
                    return;
                } else {
                    // The last splash's progress is set to -1 before start-up is released.
                    if (DisplayManager.getScreen() instanceof LoadingScreen) {
                        ((LoadingScreen) DisplayManager.getScreen()).progress = -1;
                    }
                    synchronized (lock) {
                        loadPhase = 7;
                        // When the start-up call has not yet reached stage 5, it later finds
                        // loadPhase already at 7 and does not wait.
                        if (startupStage == 5) {
                            lock.notify();
                            return;
                        }
                        break;
                    }
                }
            case 10:
            case 11:
                // Event 11 prepares menu 3 and event 10 prepares menu 2 with a restart requested;
                // showScreen shows the prepared screen once the game assets are gone.
                if (event == 11) {
                    pendingScreen = MenuForm.createScreen(3);
                    menuChanged = true;
                } else {
                    pendingScreen = MenuForm.createScreen(2);
                    menuChanged = true;
                    GameState.restartRequested = true;
                }
            case 15:
                // Common path back to the menus: a loading screen is shown and polled for before
                // game assets are swapped for menu assets. Sound keeps playing for 10 and 11, and
                // showScreen skips sound 28 for them too.
                screenMode = 1;
                DisplayManager.setScreen(LoadingScreen.create(-1));
                if (event != 10 && event != 11) {
                    SoundManager.stopAll();
                }
                while (!(DisplayManager.getScreen() instanceof LoadingScreen)) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                    }
                }

                unloadGameAssets();
                loadMenuAssets();
                showScreen(event);
                break;
            default:
                break;
            case 12:
                // Returns to the screen that was current, with game assets swapped for menu assets
                // and the game in mode 2.
                ScreenBase prevScreen = DisplayManager.getScreen();
                screenMode = 1;
                DisplayManager.setScreen(LoadingScreen.create(-1));
                while (!(DisplayManager.getScreen() instanceof LoadingScreen)) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                    }
                }

                unloadGameAssets();
                loadMenuAssets();
                DisplayManager.setScreen(prevScreen);
                GameState.gameMode = 2;
                refreshMenuLabels();
                break;
            case 13:
                screenMode = 1;
                GameState.unlockPlayedLevels();
                GameState.gameMode = 2;
                GameState.currentScreen = gameState;
                DisplayManager.setScreen(GameState.currentScreen);
                GameState.inputState = 0;
                refreshMenuLabels();
                break;
            case 14:
                DisplayManager.repaint();
                break;
            case 16:
                screenMode = 1;
                // gameStarted is cleared so the next beginGame starts a level rather than
                // resuming; the shared GameState is created on first use.
                gameStarted = false;
                GameState.unlockPlayedLevels();
                if (gameState == null) {
                    gameState = new GameState();
                }

                GameState.gameMode = 2;
                GameState.titleState = 0;
                GameState.currentScreen = gameState;
                DisplayManager.setScreen(GameState.currentScreen);
                GameState.inputState = 0;
                screenMode = 3;
                GameState.resume();
                refreshMenuLabels();
                break;
            case 20:
                GameState.restartRequested = false;
            case 19:
                screenMode = 1;
                // A currentLevel of -1 means none was chosen, so the saved level is used instead.
                // The value is capped at 7, which is the last index of musicIds.
                displayItem = GameState.currentLevel;
                if (displayItem == -1) {
                    displayItem = saveLevel;
                }
                if (displayItem > 7) {
                    displayItem = 7;
                }
                // For example, currentLevel -1 with saveLevel 3 starts level 3, and a currentLevel
                // of 9 becomes 7.
                startGame(displayItem);
                beginGame(displayItem);
                break;
            case 21:
                // With no game started, no unlocked title and no saved level, menu 4 is skipped
                // and play starts through event 16.
                if (!gameStarted && saveLevel <= 0 && GameState.titleUnlocked <= 0) {
                    DisplayManager.dispatch(16, null);
                } else {
                    DisplayManager.setScreen(MenuForm.createScreen(4));
                }
                break;
            case 22:
                screenMode = 1;
                DisplayManager.setScreen(LoadingScreen.create(-1));
                while (!(DisplayManager.getScreen() instanceof LoadingScreen)) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                    }
                }

                releaseMenuAssets();
                GameState.gameMode = 0;
                displayItem = GameState.currentLevel;
                GameState.restartRequested = false;
                // Level 10 shows menu 7 instead of starting a level.
                if (displayItem == 10) {
                    DisplayManager.setScreen(MenuForm.createScreen(7));
                } else {
                    startGame(displayItem);
                    beginGame(displayItem);
                }
                break;
            case 23:
                resetGame();
                GameState.titleCursor = 0;
                // The scroll is kept in 8.8 fixed point. Since titleCursor is 0 here, the result is
                // always 0.
                GameState.titleScroll = GameState.titleCursor * GameState.titleItemHeight << 8;
                DisplayManager.dispatch(16, null);
                break;
            case 24:
                DisplayManager.setScreen(LoadingScreen.create(-1));
                DisplayManager.setScreen(MenuForm.createScreen(6));
        }
    }

    /**
     * Queues the picture group for the saved level: level n uses group 15 + n for n from 0 to 8,
     * and other values queue nothing. releaseMenuAssets frees the same groups.
     */
    private void loadLevelPicture() {
        switch (saveLevel) {
            case 0:
                Resources.enqueue(15);
                return;
            case 1:
                Resources.enqueue(16);
                return;
            case 2:
                Resources.enqueue(17);
                return;
            case 3:
                Resources.enqueue(18);
                return;
            case 4:
                Resources.enqueue(19);
                return;
            case 5:
                Resources.enqueue(20);
                return;
            case 6:
                Resources.enqueue(21);
                return;
            case 7:
                Resources.enqueue(22);
                return;
            case 8:
                Resources.enqueue(23);
            default:
        }
    }

    /**
     * Clears all progress: unlocks, save level, save value, the four extra bytes and, when a
     * GameState exists, the current level and player stats; then writes the zeroed record.
     */
    private void resetGame() {
        DisplayManager.setScreen(LoadingScreen.create(-1));
        GameState.resetUnlocks();
        saveLevel = 0;
        saveValue = (short) (saveData[0] = saveData[2] = saveData[1] = saveData[3] = 0);
        gameStarted = false;
        if (gameState != null) {
            GameState.currentLevel = 0;
            GameState.titleState = GameState.playerStats[0] = GameState.playerStats[1] = GameState.playerStats[2] = GameState.playerStats[3] = 0;
        }

        writeSaveData();
    }

    /**
     * Fills in menu id from the current state: id 0 loses its first entry without any progress, id
     * 3 gets the briefing for saveLevel, id 1 the language entry and sound state, id 7 a formatted
     * text.
     */
    public final void initMenu(MenuForm menu, int id) {
        if (id == 0) {
            if (menuChanged) {
                menuChanged = false;
                SoundManager.play(28, -1);
            }
            // no saved progress: drop the first entry
            if (!gameStarted && GameState.titleUnlocked <= 0 && saveLevel < 1) {
                menu.removeItem(0);
            }
            menu.select(0);
        }
        if (id == 3) {
            loadLevelPicture();
            int titleId = 0;
            int textId = 0;
            int imageId = 0;
            // Ids follow saveLevel n: title 26 + n, text 35 + n, image 578 + n, so level 2 uses
            // 28, 37 and 580.
            switch (saveLevel) {
                case 0:
                    titleId = 26;
                    textId = 35;
                    imageId = 578;
                    break;
                case 1:
                    titleId = 27;
                    textId = 36;
                    imageId = 579;
                    break;
                case 2:
                    titleId = 28;
                    textId = 37;
                    imageId = 580;
                    break;
                case 3:
                    titleId = 29;
                    textId = 38;
                    imageId = 581;
                    break;
                case 4:
                    titleId = 30;
                    textId = 39;
                    imageId = 582;
                    break;
                case 5:
                    titleId = 31;
                    textId = 40;
                    imageId = 583;
                    break;
                case 6:
                    titleId = 32;
                    textId = 41;
                    imageId = 584;
                    break;
                case 7:
                    titleId = 33;
                    textId = 42;
                    imageId = 585;
                    break;
                case 8:
                    titleId = 34;
                    textId = 43;
                    imageId = 586;
                    // For level 8, command 1 is replaced and restartRequested is set, so beginGame
                    // switches the level it starts to mode 2.
                    menu.removeCommand(1);
                    menu.setLabel(null, 1);
                    menu.add(0, Resources.getString(3), 1, 7);
                    GameState.restartRequested = true;
                    break;
                default:
                    break;
            }
            menu.setTitle(Resources.getString(titleId), -1);
            menu.insert(0, new MenuItem("", menu.itemWidth, 2, imageId));
            menu.append(new MenuItem(Resources.getString(textId), menu.itemWidth, 2));
        }
        if (id == 1) {
            menu.add(new MenuItem(Resources.getString(9), menu.itemWidth, 3), 3);
            // Item 0 shows 1 when sound is on and 0 when off.
            menu.setValue(0, SoundManager.isEnabled() ? 1 : 0);
        }
        if (id == 7) {
            menu.setItemText(0, Resources.format(19, new String[]{"v1.11"}));
        }
    }

    /**
     * Shows text textId, formatted with args when given, in a one-item MessageScreen 80% of the
     * screen wide, for example 192 pixels on a 240-pixel screen. A positive
     * GameState.messageArgs[0] is passed to the item. The screen becomes GameState.currentScreen,
     * input is reset and both dirty flags are set.
     */
    public static final void showMessage(int textId, String[] args) {
        String text;
        if (args == null) {
            text = Resources.getString(textId);
        } else {
            text = Resources.format(textId, args);
        }
        MenuItem[] items = new MenuItem[1];
        if (GameState.messageArgs[0] > 0) {
            items[0] = new MenuItem(text, ScreenBase.screenWidth * 80 / 100, 0, GameState.messageArgs[0]);
        } else {
            items[0] = new MenuItem(text, ScreenBase.screenWidth * 80 / 100, 2);
        }
        MessageScreen screen;
        GameState.currentScreen = screen = new MessageScreen(items, items[0].height, gameState, Resources.getString(3));
        DisplayManager.setScreen(screen);
        GameState.inputState = 0;
        GameState.screenDirty = true;
        GameState.hudDirty = true;
    }

    public static final void showResults(int bonus, int killScore, int stealthScore, int hitScore, int killCount, int hitCount) {
        // The argument order differs from the parameter order: the hit score comes before the
        // stealth score. Index 6 holds the total of all four.
        String[] args = {Integer.toString(bonus), Integer.toString(killCount), Integer.toString(killScore), Integer.toString(hitCount),
                Integer.toString(hitScore), Integer.toString(stealthScore), Integer.toString(bonus + killScore + stealthScore + hitScore)};
        MessageScreen screen;
        // Level 7 shows fixed text 53 instead of the breakdown. Example: bonus 100, killScore 50,
        // stealthScore 30 and hitScore 20 give 200 at index 6.
        if (GameState.currentLevel != 7) {
            MenuItem[] items = new MenuItem[1];
            items[0] = new MenuItem(Resources.format(51, args), ScreenBase.screenWidth, 2);
            screen = new MessageScreen(items, items[0].height, gameState, Resources.getString(3));
        } else {
            MenuItem[] items = new MenuItem[1];
            items[0] = new MenuItem(Resources.getString(53), ScreenBase.screenWidth, 2);
            screen = new MessageScreen(items, items[0].height, gameState, Resources.getString(3));
        }
        GameState.currentScreen = screen;
        DisplayManager.setScreen(screen);
        GameState.inputState = 0;
        GameState.screenDirty = true;
        GameState.hudDirty = true;
    }

    /**
     * Every item is allowed.
     */
    public final boolean allowMenuItem(MenuForm menu, int index) {
        return true;
    }

    /**
     * Mode 3 is filled with one solid color. Other modes tile sprite 534 over the screen, but only
     * once start-up has ended; before that nothing is drawn.
     */
    public final void paintBackground(Graphics g, int mode) {
        if (mode != 3) {
            if (loadPhase >= 7 || startupStage >= 5) {
                final int tileWidth = Resources.getSpriteInfo(534, 2);
                final int tileHeight = Resources.getSpriteInfo(534, 3);
                // The extra column and row cover the remainder: a 240-pixel width with 32-pixel
                // tiles gives 8 columns, 256 pixels.
                final int cols = ScreenBase.screenWidth / tileWidth + 1;
                final int rows = ScreenBase.screenHeight / tileHeight + 1;
                for (int x = 0; x < cols; ++x) {
                    for (int y = 0; y < rows; ++y) {
                        Resources.drawSprite(x * tileWidth, y * tileHeight, 534, g);
                    }
                }
            }
        } else {
            g.setColor(3158580);
            g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        }
    }

    /**
     * Loads group 3, registers each of its sounds with SoundManager under its own id, then commits
     * the group.
     */
    private void loadSounds() {
        if (!resourcesLoaded) {
            resourcesLoaded = true;
            Resources.loadGroup(3);
            short[] ids = Resources.getSoundIds(3);
            for (int i = 0; i < ids.length; i++) {
                SoundManager.loadSound((byte[]) Resources.getSound(ids[i]), ids[i]);
            }
            Resources.commit(3);
        }
    }

    /**
     * Reads the "gameMS" record: the level, the save value big-endian in two bytes, then four
     * bytes into saveData; bytes 0x01 and 0x2C give 300. Any exception, such as a missing or short
     * record, zeroes every field.
     */
    private void loadSaveData() {
        try {
            byte[] data = DisplayManager.readRecord("gameMS");
            saveLevel = data[0];
            // titleUnlocked takes the stored level before 0 is turned into -1, so it stays 0 in
            // that case.
            GameState.titleUnlocked = saveLevel;
            saveValue = (short) (((data[1] & 255) << 8) + (data[2] & 255));
            if (saveLevel == 0) {
                saveValue = 0;
                saveLevel = -1;
            }
            saveData[0] = data[3];
            saveData[1] = data[4];
            saveData[2] = data[5];
            saveData[3] = data[6];
        } catch (Exception e) {
            saveData[0] = saveData[1] = saveData[2] = saveData[3] = 0;
            saveValue = 0;
            saveLevel = 0;
        }
    }

    public static final void writeSaveData() {
        // This writes the same 7-byte layout that loadSaveData reads. The level comes from
        // titleUnlocked and is truncated to a byte.
        byte[] data = new byte[]{(byte) GameState.titleUnlocked, (byte) (saveValue >> 8), (byte) saveValue, saveData[0], saveData[1], saveData[2], saveData[3]};
        // A failed write is swallowed.
        try {
            DisplayManager.writeRecord(data, "gameMS");
        } catch (Exception e) {
        }
    }

    /**
     * Shows pendingScreen once, or menu 0 when none is pending, then sets screenMode 2, clears
     * paused and restores playSounds. Sound 28 plays unless a pause cleared playSounds or event is
     * 10 or 11.
     */
    private void showScreen(int event) {
        if (playSounds && event != 10 && event != 11) {
            SoundManager.play(28, -1);
        }

        if (pendingScreen == null) {
            DisplayManager.setScreen(MenuForm.createScreen(0));
        } else {
            DisplayManager.setScreen(pendingScreen);
            pendingScreen = null;
        }

        playSounds = true;
        screenMode = 2;
        paused = false;
    }

    /**
     * Clears both labels of the shared GameState; in gameMode 1 they stay empty, and in any other
     * mode they get strings 3 and 2. gameState must already exist.
     */
    public static final void refreshMenuLabels() {
        gameState.setLabel(null, 0);
        gameState.setLabel(null, 1);
        if (GameState.gameMode == 1) {
            return;
        }
        if (GameState.gameMode == 2) {
            gameState.setLabel(Resources.getString(3), 0);
            gameState.setLabel(Resources.getString(2), 1);
        } else {
            gameState.setLabel(Resources.getString(3), 0);
            gameState.setLabel(Resources.getString(2), 1);
        }
    }

    private void loadMenuAssets() {
        Resources.enqueue(12);
    }

    /**
     * Frees group 12 and the picture groups 15 to 23 that loadLevelPicture may have queued.
     */
    private void releaseMenuAssets() {
        Resources.release(12);
        Resources.release(15);
        Resources.release(16);
        Resources.release(17);
        Resources.release(18);
        Resources.release(19);
        Resources.release(20);
        Resources.release(21);
        Resources.release(22);
        Resources.release(23);
    }

    /**
     * Only a fresh start loads the level; a running game keeps its state.
     */
    private void loadLevel(int level) {
        if (!gameStarted) {
            GameState.loadLevel(level);
        }
    }

    /**
     * Queues the groups every level needs, then by level: 0, 1, 3, 4, 6 and 7 load group 2 and
     * queue 5; 2 and 5 load group 1 and queue 4; other levels get only the common groups.
     */
    private void loadLevelAssets(int level) {
        System.gc();
        Resources.enqueue(13);
        Resources.enqueue(6);
        Resources.enqueue(8);
        Resources.enqueue(14);
        Resources.enqueue(24);
        switch (level) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
                Resources.loadGroup(2);
                Resources.enqueue(5);
                return;
            case 2:
            case 5:
                Resources.loadGroup(1);
                Resources.enqueue(4);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the level and every group loadLevelAssets may have added, then runs the garbage
     * collector.
     */
    private void unloadGameAssets() {
        GameState.releaseLevel();
        Resources.release(13);
        Resources.release(6);
        Resources.release(8);
        Resources.release(14);
        Resources.release(24);
        Resources.commit(1);
        Resources.commit(2);

        Resources.release(5);
        Resources.release(4);
        System.gc();
    }

    /**
     * Prepares a level: shows a loading screen, stops sound and polls until that screen is
     * current, then loads the level and its assets. The menu cases follow it with beginGame.
     */
    private void startGame(int level) {
        DisplayManager.setScreen(LoadingScreen.create(-1));
        SoundManager.stopAll();
        while (!(DisplayManager.getScreen() instanceof LoadingScreen)) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
            }
        }

        // Menu assets are released only when a game was running and not from the level list.
        if (GameState.gameMode != 2 && gameStarted) {
            releaseMenuAssets();
        }

        if (gameState == null) {
            gameState = new GameState();
        }

        loadLevel(level);
        loadLevelAssets(level);
        refreshMenuLabels();
    }

    /**
     * Draws from the generator seeded when the GameFlow was built.
     */
    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * If a pause arrived during the switch, returns to the menus through event 15 instead. A fresh
     * game starts and builds the level, and a restart request switches it to mode 2 with played
     * levels unlocked. Otherwise the level is rebuilt and resumed, with music only in mode 1. The
     * game screen is then shown and screenMode becomes 3.
     */
    public final void beginGame(int level) {
        if (!paused) {
            if (!gameStarted) {
                GameState.startLevel(level);
                GameState.createLevel();
                if (GameState.restartRequested) {
                    GameState.gameMode = 2;
                    GameState.unlockPlayedLevels();
                    refreshMenuLabels();
                }
                gameStarted = true;
                // Starting music is looked up in musicIds by level, which must be 0 to 7.
                if (level == 0 && playSounds) {
                    SoundManager.play(musicIds[GameState.currentLevel], -1);
                }
            } else {
                GameState.createLevel();
                GameState.resume();
                if (playSounds && GameState.gameMode == 1) {
                    SoundManager.play(musicIds[GameState.currentLevel], -1);
                }
            }

            refreshMenuLabels();
            DisplayManager.setScreen(GameState.currentScreen);
            GameState.inputState = 0;
            GameState.screenDirty = true;
            GameState.hudDirty = true;
            screenMode = 3;
        } else {
            DisplayManager.dispatch(15, this);
        }
    }
}

/*
 * Runs the in-game screen of the map mode. init builds the shared static session objects (screen3,
 * heroGame, scriptVm, number images) and loads the first level. onEnter and onLeave reload or
 * unload level state around each visit. The key, tick, idle and paint callbacks dispatch on the
 * static screen value: 0 map, 1 pause menu, 2 shop, 3 help. A level exit works in stages:
 * checkMapExit sets actionPending, paintFadeOverlay darkens the screen and then calls
 * gameScreen.onConfirm, and the next onEnter loads the new state and clears the flag. init must
 * run before any other call, because the other methods dereference the statics it assigns and
 * release nulls them again.
 */
import game.engine.logic.BossAi;
import game.engine.media.Audio;
import game.engine.platform.Canvas2;
import game.engine.media.HelpPanel;
import game.engine.platform.ImageDrawer;
import game.engine.media.NumberImage;
import java.io.IOException;
import java.util.Random;

public class GameCanvas {

    public static final boolean ENABLED = true;
    public static final byte MODE_NONE = 0;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    /**
     * Selects the map painting mode: 0 paints the full frame and updates the camera, while 1 and 2
     * paint only the base layers and drop game keys.
     */
    public static byte subState = MODE_NONE;
    public static HeroGame heroGame;
    public static GameScreen gameScreen;
    /**
     * Chooses which handler every callback uses; the values match the SCREEN_ constants below.
     */
    public static byte screen = 0;
    public static final byte SCREEN_MAP = 0;
    public static final byte SCREEN_MENU = 1;
    public static final byte SCREEN_SHOP = 2;
    public static final byte SCREEN_HELP = 3;
    /**
     * Set by init so that the first onEnter skips the reload that init has just done.
     */
    private boolean firstFrame = false;
    /**
     * Selected row on menu page 0. It wraps within 0 to itemCount - 1.
     */
    private byte cursor = 0;
    /**
     * Pause menu page: 0 main list, 1 music toggle, 2 help pages, 3 return-to-main-menu
     * confirmation, 4 option list.
     */
    private byte menuState = 0;
    public static ScriptVm scriptVm;
    public static NumberImage bigNumbers;
    public static NumberImage smallNumbers;
    public static GameScreen3 screen3;
    public final byte rowMain = 10;
    public final byte rowSub = 4;
    public final byte rowZero = 0;
    public final byte rowOne = 1;
    public final byte rowTwo = 2;
    public final byte rowThree = 3;
    public byte level = 10;
    public Random random = new Random();
    public boolean initialized = false;
    /**
     * Set by checkMapExit and cleared only by onEnter. While it is true, game keys are ignored and
     * paintFadeOverlay darkens the screen toward a level change.
     */
    private boolean actionPending = false;
    /**
     * Side length in pixels of each black fade square. It starts at 16, which covers the screen
     * fully, so the map fades in on its first frames.
     */
    private short fadeLevel = 0x10;

    /**
     * An exception is printed and swallowed, so a failed load leaves the earlier image fields
     * unchanged.
     */
    private void loadNumberImages() {
        try {
            bigNumbers = NumberImage.load("num2.dat");
            smallNumbers = NumberImage.load("num1.dat");
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("InitImage:").append(exception.toString()).toString());
        }
    }

    /**
     * The order matters: the level must be loaded before loadMapScript, which picks its script
     * from the map id, and scriptVm must exist before that call. An IOException skips all the
     * remaining steps and leaves initialized false.
     */
    protected void init(GameScreen screenArg) {
        gameScreen = screenArg;
        BossAi.screenInfo.setViewport(0, 0, BossAi.screenWidth, BossAi.screenHeight);
        BossAi.screenInfo.setMarker(BossAi.centerX, BossAi.screenHeight - 61, 15, 15);
        try {
            MapRenderer.loadConfig("/gd/debug.dat");
            // dataLoaded is static, so BossAi.loadData runs once per process even if several
            // GameCanvas instances are created.
            if (!dataLoaded) {
                dataLoaded = true;
                BossAi.loadData();
            }
            screen3 = new GameScreen3();
            screen3.initialize(this);
            heroGame = new HeroGame();
            heroGame.initSession();
            BossAi.GameState.loadLevel(heroGame.loadIndex, 0);
            BossAi.screenInfo.ready = false;
            loadNumberImages();
            scriptVm = new ScriptVm(this);
            // Path handling is turned off only on map 1. onEnter repeats this check after each
            // reload.
            if (BossAi.GameState.getMapId() != 1) {
                Loader.pathEnabled = true;
            } else {
                Loader.pathEnabled = false;
            }
            loadMapScript();
            firstFrame = true;
            heroGame.reloadLevelObjects();
            initialized = true;
            // Maps 13-22, 43-53, 62-67, 76-79 and 84-90 play ry.mid and all others play rx.mid.
            // onEnter and the music toggle in updateMenuKey pick the track the same way.
            if (playsRyMid()) {
                System.out.println("mApp.zj_PlaySound(ry.mid);");
                GameScreen3.playMidi("ry.mid");
            } else {
                System.out.println("mApp.zj_PlaySound(ry.mid);");
                GameScreen3.playMidi("rx.mid");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** The current map is one of 13-22, 43-53, 62-67, 76-79 and 84-90, which play ry.mid. */
    private static boolean playsRyMid() {
        int map = BossAi.GameState.getMapId();
        // Example: map 50 falls in 43 to 53 and plays ry.mid; map 23 matches no range and plays
        // rx.mid.
        return map >= 13 && map <= 22 || map >= 43 && map <= 53 || map >= 62 && map <= 67 || map >= 76 && map <= 79 || map >= 84 && map <= 90;
    }

    /**
     * The script is stopped before it is cleared. Afterwards the statics are null, so init must
     * run again before any other callback.
     */
    protected void release() {
        scriptVm.script.stop();
        scriptVm.script.clear();
        heroGame.releaseArrays();
        heroGame = null;
        BossAi.GameState.reset();
        gameScreen = null;
        scriptVm.dispose();
        scriptVm = null;
        smallNumbers.release();
        smallNumbers = null;
        screen3.release();
        screen3 = null;
        random = null;
    }

    /**
     * On the first call after init, the state, sounds and objects are already set up, so only the
     * layer and the pending flag are reset. On later entries the state comes either from
     * heroGame.loadIndex, when a transition was requested, or from the saved game.
     */
    protected void onEnter() {
        if (firstFrame) {
            firstFrame = false;
        } else {
            // The running script is stopped before the level state is replaced, so it cannot act
            // on the old map's objects.
            scriptVm.script.stop();
            try {
                if (heroGame.busy) {
                    switch (heroGame.loadIndex) {
                        case 13:
                            // Only load index 13 has a fixed entry point; every other index keeps
                            // the hero wherever the level data puts it.
                            BossAi.sprites.setPosition(BossAi.heroList, BossAi.heroIndex, 48, 303);
                            break;
                        default:
                            break;
                    }
                    // heroGame.busy is cleared only after the new state is applied, so a failed
                    // load leaves the request in place.
                    BossAi.GameState.loadLevel(heroGame.loadIndex, 0);
                    heroGame.busy = false;
                } else {
                    BossAi.GameState.reenterLevel();
                    BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
                    System.out.println(new StringBuffer().append("MapId===").append(BossAi.GameState.getMapId()).toString());
                }
                // Floating numbers from the previous map would otherwise keep counting down and
                // rising over the new one.
                clearNumbers();
                loadMapScript();
                heroGame.reloadLevelObjects();
                screen3.dismissMessage();
                if (BossAi.GameState.getMapId() != 1) {
                    Loader.pathEnabled = true;
                } else {
                    Loader.pathEnabled = false;
                }
                heroGame.loaded = false;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Runs after the map id is settled, and also when the load threw.
            GameScreen3.playMidi(playsRyMid() ? "ry.mid" : "rx.mid");
        }
        // The camera is attached to the hero on both paths.
        BossAi.screenInfo.follow(BossAi.heroList, BossAi.heroIndex);
        // Clearing the flag lets paintFadeOverlay shrink the fade squares back to zero.
        actionPending = false;
    }

    /**
     * Sprite list 2 is the only list kept across the unload; every other list is released.
     */
    protected void onLeave() {
        for (int layer = 0; layer < BossAi.sprites.getListCount(); layer++) {
            if (layer != 2) {
                BossAi.sprites.releaseLayer(layer);
            }
        }
        BossAi.GameState.unloadLevel();
    }

    protected void handleKey(int keyCode) {
        switch (screen) {
            case 0:
                handleGameKey(keyCode);
                break;
            case 1:
                updateMenuKey(keyCode);
                break;
            case 2:
                screen3.onShopKey(keyCode);
                break;
            case 3:
                screen3.onCancelKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Only the map and menu screens react to held keys. The menu handler onBackKey is empty.
     */
    protected void onKeyHeld(int keyCode) {
        switch (screen) {
            case 0:
                handleKeyHeld(keyCode);
                break;
            case 1:
                onBackKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Only screens 0 and 1 react to released keys. The menu handler onFireKey is empty.
     */
    protected void onKeyReleased(int keyCode) {
        switch (screen) {
            case 0:
                handleKeyUp(keyCode);
                break;
            case 1:
                onFireKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Game state advances only while the map screen is shown, so the menu, shop and help screens
     * freeze play.
     */
    protected void onTick() {
        switch (screen) {
            case 0:
                updateGame();
                break;
            default:
                break;
        }
    }

    /**
     * Exit detection runs only on the map screen.
     */
    protected void onIdle() {
        switch (screen) {
            case 0:
                checkMapExit();
                break;
            default:
                break;
        }
    }

    protected void onPaint(Canvas2 canvas) {
        switch (screen) {
            case 0:
                paintGame(canvas);
                break;
            case 1:
                // The message box is painted on top of the menu so that prompts stay visible.
                paintMenu(canvas);
                screen3.drawMessage(canvas);
                break;
            case 2:
                screen3.paintShop(canvas);
                break;
            case 3:
                screen3.paintHelp(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * In subState 0 the order from back to front is: backdrop, layers 5 and 0, layer 1, hero,
     * layers 3, 4 and 6, numbers, suspended panel, script, prompt, ending. Layer 7 and the fade
     * overlay come last in every subState, so they always sit on top.
     */
    protected void paintGame(Canvas2 canvas)
    {
        switch (subState) {
            case 0:
                // The touch index and the last touch are reset at the start of every full frame.
                HeroGame.touchIndex = 0x0;
                HeroGame.lastTouch = -1;
                BossAi.screenInfo.drawBackdrop(canvas);
                // When an action is pending, the hero's action 1 or 2 is reset to 0.
                if (actionPending && (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 1 || BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 2)) {
                    BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
                }
                // Hero action 22 makes the screen flash, alternating black and white on each skill tick,
                // and hides background layers 5 and 0.
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 22) {
                    BossAi.screenInfo.shake(2, 0, 6, 5);
                    if (HeroGame.skillTicks % 2 == 0) {
                        canvas.setColor(0, 0, 0);
                    } else {
                        canvas.setColor(255, 255, 255);
                    }
                    canvas.fillRect(0, 0, BossAi.screenWidth, BossAi.screenHeight);
                }
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 22) {
                    BossAi.sprites.drawLayer(5, canvas);
                    BossAi.sprites.drawLayer(0, canvas);
                }
                BossAi.sprites.drawLayer(1, canvas);
                heroGame.drawHero(canvas);
                BossAi.sprites.drawLayer(3, canvas);
                BossAi.sprites.drawLayer(4, canvas);
                BossAi.sprites.drawLayer(6, canvas);
                drawNumbers(canvas);
                screen3.paintSuspended(canvas);
                scriptVm.draw(canvas);
                heroGame.drawPrompt(canvas);
                heroGame.drawEnding(canvas);
                break;
            case 1:
            case 2:
                paintBase(canvas);
                break;
        }
        // This tail also runs for subState values other than 0 to 2, which paint nothing in the
        // switch above.
        screen3.drawMessage(canvas);
        screen3.paint(canvas);
        heroGame.drawScore(canvas);
        BossAi.sprites.drawLayer(7, canvas);
        paintFadeOverlay(canvas);
    }

    /**
     * Uses the same layer order as the full frame, but leaves out the flash, the numbers, the
     * script overlay, the prompt and the ending.
     */
    private void paintBase(Canvas2 canvas) {
        BossAi.screenInfo.drawBackdrop(canvas);
        BossAi.sprites.drawLayer(5, canvas);
        BossAi.sprites.drawLayer(0, canvas);
        BossAi.sprites.drawLayer(1, canvas);
        heroGame.drawHero(canvas);
        BossAi.sprites.drawLayer(3, canvas);
        BossAi.sprites.drawLayer(4, canvas);
        BossAi.sprites.drawLayer(6, canvas);
        screen3.paintSuspended(canvas);
    }

    protected void updateGame() {
        // The script advances in every subState; the camera and the freeze timer advance only in
        // subState 0.
        scriptVm.script.update();
        switch (subState) {
            case 0:
                BossAi.screenInfo.update();
                Loader.tickFreeze();
                break;
            default:

                break;
        }
    }

    /**
     * findTile returns -1 when the hero's position is not an exit tile. The shop screen never
     * triggers an exit. Once actionPending is set, it stays set until onEnter.
     */
    protected void checkMapExit() {
        if (screen != SCREEN_SHOP && (heroGame.busy || BossAi.GameState.findTile(BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex)) != -1)) {
            actionPending = true;
        }
    }

    /**
     * Keys go through a chain of handlers, and the first match wins: open screen3 dialogs, a
     * running script, the suspended state (only the back key acts, returning through
     * gameScreen.onMenuBack), then the hero. In subState 1 and 2, keys are dropped.
     */
    protected void handleGameKey(int keyCode) {
        if (screen3.onKeyPressed(keyCode)) {
            return;
        }
        if (scriptVm.isRunning()) {
            scriptVm.onKeyInput(keyCode);
            return;
        }
        if (subState == 0) {
            if (heroGame.suspended) {
                if (keyCode == BossAi.keyBack) {
                    gameScreen.onMenuBack();
                }
                return;
            }
            // The script VM sees the key even when the hero also gets it below.
            scriptVm.onKeyInput(keyCode);
            if (actionPending) {
                return;
            }
            // While suspended on map 12, keys drive the timer instead of the hero.
            if (screen3.isSuspended() && BossAi.GameState.getMapId() == 12) {
                screen3.onTimer(keyCode);
            } else {
                heroGame.handleKeyDown(keyCode);
            }
        } else if (subState == 1 || subState == 2) {
        }
    }

    /**
     * The OK and back keys never reach the hero as held keys, and no key does while a script runs.
     */
    protected void handleKeyHeld(int keyCode) {
        if (scriptVm.isRunning()) {
            return;
        }
        if (keyCode == BossAi.keyOk) {
            return;
        }
        if (keyCode == BossAi.keyBack) {
            return;
        }
        heroGame.handleKeyHeld(keyCode);
    }

    /**
     * Uses the same filters as handleKeyHeld, so the hero sees press, hold and release for the
     * same set of keys.
     */
    protected void handleKeyUp(int keyCode) {
        if (scriptVm.isRunning()) {
            return;
        }
        if (keyCode == BossAi.keyOk) {
            return;
        }
        if (keyCode == BossAi.keyBack) {
            return;
        }
        heroGame.handleKeyUp(keyCode);
    }

    /**
     * Clears the screen with a full box, then draws the page chosen by menuState, and ends with
     * the soft key bars.
     */
    protected void paintMenu(Canvas2 canvas) {
        screen3.ui.drawBox(canvas, 0, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
        short left;

        switch (menuState) {
            case 0:
                byte frames[] = null;
                left = 0;
                short frameWidth = (short) screen3.ui.getImage().getFrameWidth(83);
                itemCount = 3;
                // Rows are centred vertically. Example: with a frame height of 20, rowHeight is
                // 30, and a screen 320 high gives top = (320 - 90) / 2 = 115.
                short rowHeight = (short) (screen3.ui.getImage().getFrameHeight(83) + 10);
                short top = (short) ((BossAi.screenHeight - rowHeight * itemCount) / 2);
                // itemCount is 3 here, so row takes only the values 0 to 2 and frames is always
                // assigned before use.
                for (int row = 0; row < itemCount; row++) {
                    switch (row) {
                        case 0:
                            frames = (new byte[]{
                                85, 86, 83, 84
                            });
                            // Each row is a strip of same-width frames centred horizontally by its
                            // own frame count: 4, 2 and 5.
                            left = (short) ((BossAi.screenWidth - frameWidth * 4) / 2);
                            break;
                        case 1:
                            frames = (new byte[]{
                                91, 92
                            });
                            left = (short) ((BossAi.screenWidth - frameWidth * 2) / 2);
                            break;
                        case 2:
                            frames = (new byte[]{
                                106, 107, 108, 109, 110
                            });
                            left = (short) ((BossAi.screenWidth - frameWidth * 5) / 2);
                            break;
                    }
                    for (int i = 0; i < frames.length; i++) {
                        canvas.drawFrame(screen3.ui.getImage(), frames[i], left + i * frameWidth, top + row * rowHeight, 0);
                    }

                    if (row == cursor) {
                        canvas.setColor(255, 255, 255);
                        // The highlight is 3 pixels wider than the row on each side and 2 pixels
                        // higher, drawn around the row at cursor.
                        canvas.drawRect(left - 3, (top + row * rowHeight) - 2, frameWidth * frames.length + 6, screen3.ui.getImage().getFrameHeight(83) + 4);
                    }
                }

                canvas.setColor(255, 255, 255);
                gameScreen.drawBars(canvas, (byte) 0, rowOne, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
                break;
            case 1:
                canvas.setColor(255, 255, 255);
                // The prompt has six characters, so it starts three full-width glyph widths left
                // of centre, with one CJK glyph as the width measure.
                canvas.drawString("是否开启音乐", BossAi.centerX - gameScreen.getColorScheme().charWidth('帮') * 3, BossAi.centerY - 30, 0);
                if (!Audio.isEnabled()) {
                    canvas.drawString("关", BossAi.centerX, BossAi.centerY, 0);
                } else {
                    canvas.drawString("开", BossAi.centerX, BossAi.centerY, 0);
                }
                gameScreen.drawBars(canvas, (byte) 0, rowOne, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
                break;
            case 2:
                canvas.setColor(255, 255, 255);
                // The two-character title is shifted one glyph width left to centre it.
                canvas.drawString("帮助", BossAi.centerX - gameScreen.getColorScheme().charWidth('帮'), 15, 0);
                if (helpPanel.hasNext()) {
                    canvas.drawString(">", BossAi.screenWidth - gameScreen.getColorScheme().stringWidth(">") - 5, BossAi.screenHeight / 2 - 10, 0);
                }
                if (helpPanel.hasPrevious()) {
                    canvas.drawString("<", 5, BossAi.screenHeight / 2 - 10, 0);
                }
                // The text is drawn at (20, 40), matching the page size of screenWidth - 40 by
                // screenHeight - 80 that updateMenuKey sets.
                helpPanel.draw(canvas, 20, 40);
                gameScreen.drawBars(canvas, (byte) -1, (byte) 1, -1, 0, BossAi.screenWidth, BossAi.screenHeight);
                break;
            case 3:
                canvas.setColor(255, 255, 255);
                canvas.drawString("是否返回主菜单", BossAi.centerX - gameScreen.getColorScheme().charWidth('帮') * 3, BossAi.centerY - 30, 0);
                canvas.setColor(255, 255, 255);
                gameScreen.drawBars(canvas, (byte) 0, rowOne, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
                break;
            case 4:
                canvas.setColor(255, 255, 255);
                for (int i = 0; i < listCount; i++) {
                    // Rows 59 onward from screen3 are stacked 20 pixels apart and centred as a
                    // block. Example: listCount 5 gives a top of (screenHeight - 100) / 2.
                    ImageDrawer.drawLine(canvas, screen3.getRow(59 + i), (BossAi.screenWidth - 56) / 2, (BossAi.screenHeight - 20 * listCount) / 2 + i * 20, 0);
                }

                // Frame 56 marks the selected entry, 25 pixels to the left of its text.
                canvas.drawFrame(screen3.ui.getImage(), 56, (BossAi.screenWidth - 56) / 2 - 25, (BossAi.screenHeight - 20 * listCount) / 2 + listIndex * 20, 0);
                canvas.setColor(255, 255, 255);
                gameScreen.drawBars(canvas, (byte) 0, rowOne, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
                break;

        }
    }

    // 0 and 1 move the selection, 2 and 3 turn help pages, 4 and 12 confirm, 13 goes back
    protected void updateMenuKey(int keyCode) {
        // While screen3 shows a message, it takes every key and the menu does not move.
        if (screen3.isShowing()) {
            screen3.onKeyPressed(keyCode);
            return;
        }
        switch (menuState) {
            case 0:
                itemCount = 3;
                if (keyCode == 0) {
                    // Pre-decrement wrap: a cursor of 0 becomes -1, which the check turns into
                    // itemCount - 1, so 2.
                    cursor = --cursor < 0 ? (byte) (itemCount - 1) : cursor;

                } else if (keyCode == 1) {
                    // A cursor of 2 becomes 3, which is greater than 2, so it wraps to 0.
                    cursor = ++cursor > (byte) (itemCount - 1) ? (byte) 0 : cursor;

                } else if (keyCode == 12 || keyCode == 4) {
                    // Row 0 resumes the game, row 1 opens the help pages, and row 2 asks whether
                    // to return to the main menu.
                    switch (cursor) {
                        case 0:
                            screen = 0;
                            break;
                        case 1:
                            menuState = 2;
                            helpPanel.clear();
                            // The page size leaves a 20-pixel side margin and 40 pixels above and
                            // below, matching where paintMenu draws the panel.
                            helpPanel.setText(screen3.getWord(0), BossAi.screenWidth - 40, BossAi.screenHeight - 80, false, 0);
                            break;
                        case 2:
                            menuState = 3;
                            break;
                    }
                } else if (keyCode == 13) {
                    screen = 0;
                }
                break;
            case 1:
                if (keyCode == 12 || keyCode == 4) {
                    // When music is turned back on, the track follows the current map as
                    // playsRyMid decides.
                    Audio.setEnabled(!Audio.isEnabled());
                    if (Audio.isEnabled()) {
                        if (playsRyMid()) {
                            GameScreen3.playMidi("ry.mid");
                        } else {
                            GameScreen3.playMidi("rx.mid");
                        }
                    } else {
                        GameScreen3.stopMidi();
                    }
                } else if (keyCode == 13) {
                    menuState = 0;
                }
                break;
            case 2:
                if (keyCode == 3) {
                    if (helpPanel.hasNext()) {
                        helpPanel.nextPage();
                    }
                } else if (keyCode == 2 && helpPanel.hasPrevious()) {
                    helpPanel.previousPage();
                } else if (keyCode == 13) {
                    menuState = 0;
                }
                break;
            case 3:
                if (keyCode == 12 || keyCode == 4) {
                    // The main menu return goes through gameScreen, and screen is reset so that
                    // the next visit starts on the map.
                    gameScreen.onMenuBack();
                    screen = 0;

                } else if (keyCode == 13) {
                    menuState = 0;
                }
                break;
            case 4:
                if (keyCode == 0) {
                    // Wraps like the main cursor: below 0 goes to listCount - 1, and past the end
                    // goes back to 0.
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = (byte) (listCount - 1);
                    }
                } else if (keyCode == 1) {
                    listIndex++;
                    if (listIndex > listCount - 1) {
                        listIndex = 0;
                    }
                } else if (keyCode == 12 || keyCode == 4) {
                    switch (listIndex) {

                    }
                } else if (keyCode == 13) {
                    menuState = 0;
                }
                break;
        }
    }

    protected void onBackKey(int keyCode) {
    }

    protected void onFireKey(int keyCode) {
    }

    /**
     * Only maps below 6 other than 2 and 4, plus maps 11 and 55, get a script. The names come from
     * the id plus one: map 5 loads sc6 and runs scr6. Map 3 loads its script without running it.
     * Other maps keep whatever script was loaded, which onEnter has already stopped.
     */
    public void loadMapScript() {
        try {
            if (BossAi.GameState.getMapId() < 6 && BossAi.GameState.getMapId() != 4 && BossAi.GameState.getMapId() != 2 || BossAi.GameState.getMapId() == 11 || BossAi.GameState.getMapId() == 55) {
                scriptVm.script.clear();
                scriptVm.script.load(new StringBuffer().append("sc").append(BossAi.GameState.getMapId() + 1).toString(), false);
                if (BossAi.GameState.getMapId() != 3) {
                    scriptVm.script.run(new StringBuffer().append("scr").append(BossAi.GameState.getMapId() + 1).toString());
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A lifetime of 0 in column 3 marks a slot as free, so this hides every floating number at
     * once.
     */
    public static void clearNumbers() {
        try {
            for (int slot = 0; slot < 15; slot++) {
                numbers[slot][0] = 0;
                numbers[slot][1] = 0;
                numbers[slot][2] = 0;
                numbers[slot][3] = 0;
                numbers[slot][4] = 0;
            }

        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("AddNum:").append(exception.toString()).toString());
        }
    }

    /**
     * Each slot holds value, x, y, remaining frames and type. The first slot with a lifetime of 0
     * or less is reused. If all 15 are busy, the number is silently dropped.
     */
    public static void addNumber(short value, int x, int y, int type) {
        try {
            for (int slot = 0; slot < 15; slot++) {
                if (numbers[slot][3] <= 0) {
                    numbers[slot][0] = value;
                    numbers[slot][1] = (short) x;
                    numbers[slot][2] = (short) y;
                    // Ten frames of life, counted down by drawNumbers.
                    numbers[slot][3] = 10;
                    numbers[slot][4] = (short) type;
                    // Type 1 numbers also shake the screen and later use the big digit image.
                    if (type == 1) {
                        BossAi.screenInfo.shake(2, 0, 6, 5);
                    }
                    return;
                }
            }

        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("AddNum:").append(exception.toString()).toString());
        }
    }

    /**
     * Lifetimes drop only when this runs, which happens only in a subState 0 frame. Each drawn
     * frame lifts the number 5 pixels: the first frame draws it at y - 5 and the last at y - 50.
     */
    private static void drawNumbers(Canvas2 canvas) {
        for (int slot = 0; slot < 15; slot++) {
            if (numbers[slot][3] > 0) {
                numbers[slot][3]--;
                if (numbers[slot][4] == 1) {
                    drawNumber(canvas, bigNumbers, numbers[slot][0], numbers[slot][1], numbers[slot][2] - (10 - numbers[slot][3]) * 5);
                } else {
                    drawNumber(canvas, smallNumbers, numbers[slot][0], numbers[slot][1], numbers[slot][2] - (10 - numbers[slot][3]) * 5);
                }
            }
        }

    }

    /**
     * The image is a strip of ten equal digits, 0 to 9, side by side. Each digit is shown through
     * a clip one digit wide. Example: value 42 with an image 100 wide gives digitWidth 10 and left
     * = x - 10; the 4 is drawn with the image shifted 40 pixels left, so only its digit shows in
     * the clip.
     */
    private static void drawNumber(Canvas2 canvas, NumberImage numberImage, int value, int x, int y) {
        String text = String.valueOf(value);
        byte digitWidth = (byte) (numberImage.getWidth() / 10);
        int left = x - text.length() * digitWidth / 2;
        for (int i = 0; i < text.length(); i++) {
            byte digit = 0;
            if (!text.substring(i, i + 1).equals("")) {
                digit = (byte) Integer.parseInt(text.substring(i, i + 1));
            }

            canvas.setClip(left + i * digitWidth, y, digitWidth, numberImage.getHeight());
            canvas.drawImage(numberImage, (left + i * digitWidth) - digit * digitWidth, y, 0);
        }

        // The clip goes back to the full screen so that later drawing is not cut off.
        canvas.setClip(0, 0, BossAi.screenWidth, BossAi.screenHeight);
    }
    private static final byte LIST_SIZE = 15;
    private static final byte LIST_ITEMS = 5;
    private static final byte NUM_LIFE = 10;   // 数字显示持续时间
    private static final byte OPT_FIRST = 0;
    private static final byte OPT_SECOND = 1;
    private static final byte OPT_THIRD = 2;
    private static final byte OPT_FOURTH = 3;
    private static final byte OPT_FIFTH = 4;
    /**
     * Static so that it survives new GameCanvas instances; init checks it.
     */
    static boolean dataLoaded = false;
    private byte listIndex = 0;
    /**
     * Number of entries on menu page 4, read from screen3 rows 59 onward.
     */
    private byte listCount = 5;
    private ImageDrawer imageDrawer = new ImageDrawer();
    private HelpPanel helpPanel = new HelpPanel();
    /**
     * paintMenu and updateMenuKey both set this to 3 on page 0 before using it.
     */
    private byte itemCount = 4;
    /**
     * Fifteen floating-number slots shared by every instance, laid out as described at addNumber.
     */
    private static short[][] numbers = new short[15][5];

    /**
     * Covers the screen with a grid of 16-pixel cells, each holding a black square of side
     * fadeLevel at its top-left corner, so 16 covers everything. One cell is added to each axis to
     * cover partial cells: a width of 240 gives 15 + 1 = 16 columns.
     */
    private void paintFadeOverlay(Canvas2 canvas) {
        int cols = BossAi.screenWidth / 16 + 1;
        int rows = BossAi.screenHeight / 16 + 1;
        if (actionPending) {
            // The fade grows by one pixel per frame, so a fade from 0 covers the screen after 16
            // frames.
            if (fadeLevel < 16) {
                fadeLevel++;
            } else {
                // lastLevel keeps the highest map id reached.
                if (BossAi.GameState.getMapId() > heroGame.lastLevel) {
                    heroGame.lastLevel = (short) BossAi.GameState.getMapId();
                }
                GameScreen3.stopMidi();
                // Once the screen is covered, this branch runs on every frame until onEnter clears
                // actionPending.
                gameScreen.onConfirm();
            }
        } else if (!actionPending && fadeLevel > 0) {
            // Without a pending action the fade shrinks one pixel per frame until it is gone.
            fadeLevel--;
        }
        if (fadeLevel > 0) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    canvas.setColor(0, 0, 0);
                    canvas.fillRect(col * 0x10, row * 0x10, fadeLevel, fadeLevel);
                }

            }

        }
    }
}

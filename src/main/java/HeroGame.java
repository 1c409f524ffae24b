/*
 * Tracks the hero of a 2D action game: health and energy values, key handling, per-frame movement
 * fixes, damage, a combo counter, opened-box flags and saving. The sprite store and screen data
 * live in BossAi, and most methods reach the hero through BossAi.sprites with heroList and
 * heroIndex, which initSession sets up, so initSession must run first. Each frame, onMove runs
 * moveHero and then Collision.settle, while key events pass through handleKeyDown, handleKeyHeld
 * and handleKeyUp into BossAi.handleInput. drawHero, drawScore, drawPrompt and drawEnding paint
 * the results. Many fields are static and so shared by all instances; resetState and
 * reloadLevelObjects put them back to start values.
 */
import game.engine.platform.Canvas2;
import game.engine.platform.ImageDrawer;
import game.core.platform.SaveData;
import game.engine.logic.BossAi;
import app.game.engine.Collision;
import java.util.Random;

public class HeroGame {
    public static final byte TYPE_0 = 0;
    /**
     * TYPE_1 is added in indexOfShort to turn a zero-based array index into a one-based position.
     */
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    /**
     * resetState gives both mp and maxMp this value, so a reset hero starts with full energy even
     * though the mp field itself starts at 0.
     */
    private static final short DEFAULT_MP_MAX = 300;
    /**
     * resetState uses LIMIT_A as the starting bao and LIMIT_B as the starting ml.
     */
    public static final byte LIMIT_A = 10;
    /**
     * The one record name that saveState writes and loadState reads; initSession reads it only
     * when hasSave is set.
     */
    public static final String SAVE_NAME = "djsave";
    public static final byte LIMIT_B = 30;
    public static final byte LIMIT_C = 60;
    public static final byte LIMIT_D = 10;
    public static final byte LIMIT_E = 100;
    public static final byte LIMIT_F = 80;
    /**
     * The sideways speed forced on the hero in states 4, 5, 6 and 21. handleKeyHeld sets -6 for
     * keys 16 and 2, 6 for keys 17 and 3, and 0 for keys outside the direction and attack groups;
     * moveHero applies it while it is not zero.
     */
    public static byte hitOffset = 0;
    public static byte sideFlag = 0;
    public static int moveTick = 0;
    /**
     * Once above zero, moveHero counts this up by one per frame and sets it back to 0 after it
     * passes 10.
     */
    public static int waitTicks = 0;
    /**
     * The last key that handleKeyDown passed to the press rules in normal mode.
     */
    public static int lastKey = 0;
    public static int saveX = -1;
    public static int saveY = -1;
    /**
     * handleKeyDown drops key 8 while this is 0 or less, or while targetId is not -1.
     */
    public static int gaugeCount = 0;
    public static int targetId = -1;
    public static int hitCounter = 0;
    public static int comboCount = 0;
    /**
     * MODE_B (1) is the opened flag that setBox writes; reloadLevelObjects compares box flags
     * against it.
     */
    public static final byte MODE_A = 0;
    public static final byte MODE_B = 1;
    public static final byte MODE_C = 0;
    public static final byte MODE_D = 1;
    public static final byte MODE_E = 2;
    public static final byte MODE_F = 3;
    /**
     * -1 is normal control, and handleKeyDown only passes keys to the press rules in that mode;
     * onActionFinish checks for 1.
     */
    public static byte levelMode = -1;
    public static byte actionFlag = 0;
    public static int pathCount = 0;
    public static int targetIndex = -1;
    public static int moveSteps = 0;
    /**
     * Counts frames spent in state 22 and is set back to 0 in any other state. Being a byte, it
     * wraps after 127.
     */
    public static byte skillTicks = 0;
    private Random random = new Random();
    /**
     * Index, in sprite list layer, of the object that key presses act on; -1 means none, and the
     * keys then drive the hero.
     */
    public static int objectIndex = -1;
    /**
     * -1 when no object prompt is open. Otherwise it holds applyObject's result: while it is not
     * -1, movement and held keys are ignored and drawPrompt draws the prompt box.
     */
    public static int pendingAction = -1;
    /**
     * The sprite list that holds both objectIndex and linkedIndex.
     */
    public byte layer = 0;
    /**
     * Index of a sprite in list layer whose speed moveHero adds to the hero's; -1 means the hero
     * is not carried, and onMove then lets Collision.settle run.
     */
    public int linkedIndex = -1;
    /**
     * Cleared by onActionFinish and set by moveHero; together with lastCell it makes moveHero's
     * state-entry block run once per new state.
     */
    private boolean moved = false;
    private int savedCellX = 0;
    private int savedCellY = 0;
    public int lastCell = -1;
    /**
     * Set when the hero steps on tile 5. drawHero then runs it for about 40 frames, and during
     * that time key releases and held keys are ignored, and so are presses of keys 8 and 9.
     */
    public boolean pulseActive = false;
    public short pulseTick = 0;
    /**
     * The attack chain, that is the action states that repeated attack keys step through.
     * initSession fills the first four, and charPos (0 to 7) points at the current one.
     */
    public byte[] charKeys = new byte[8];
    public byte charPos = 0;
    /**
     * Four bytes that initSession sets to -1 and that saveState and loadState store as they are.
     */
    public byte[] bsList = new byte[4];
    /**
     * hitHero lowers it; objects of kind 56 and 57 raise it by 50, capped at maxHp.
     */
    public short hp = 100;
    public short maxHp = 100;
    public short mp = 0;
    public short maxMp = 300;
    public byte ml = 30;
    public byte mlMax = 100;
    public byte bao = 10;
    public byte baoMax = 50;
    public byte chIndex = -1;
    public byte savedLevel = -1;
    /**
     * Set to 1 by tickScore once a combo reaches 40 hits and cleared when state 22 ends. In state
     * 22 it makes moveHero spawn two extra sprites, and while it is 0 in normal mode key 9 is
     * ignored.
     */
    public byte bsSum = 0;
    /**
     * Of these, only SLOT_11 is used here, as the slot handed to submitScore for the best combo.
     */
    public final byte SLOT_0 = 0;
    public final byte SLOT_1 = 1;
    public final byte SLOT_2 = 2;
    public final byte SLOT_3 = 3;
    public final byte SLOT_4 = 4;
    public final byte SLOT_5 = 5;
    public final byte SLOT_6 = 6;
    public final byte SLOT_7 = 7;
    public final byte SLOT_8 = 8;
    public final byte SLOT_9 = 9;
    public final byte SLOT_10 = 10;
    public final byte SLOT_11 = 11;
    public final byte SLOT_12 = 12;
    public final byte SLOT_13 = 13;
    public final byte SLOT_14 = 14;
    public final byte SLOT_15 = 15;
    public final byte EXTRA_4 = 4;
    public final byte EXTRA_0 = 0;
    public final byte EXTRA_1 = 1;
    public final byte EXTRA_2 = 2;
    public final byte EXTRA_3 = 3;
    /**
     * 15 rows of 4 values; initChTable fills them, and saveState and loadState store them row by
     * row.
     */
    public short[][] chList = new short[15][4];
    /**
     * Allows only one chain step per action; onActionFinish clears it so the next action can
     * advance the chain.
     */
    public boolean charPressed = false;
    /**
     * Set when moveHero pushes the hero back against the pendingCell object.
     */
    public boolean landed = false;
    /**
     * Index in list 0 of an object that the next moveHero checks for contact once and then resets
     * to -1.
     */
    public byte pendingCell = -1;
    /**
     * Matches the 50 rows of baoBoxes below.
     */
    public final short BAO_SLOTS = 50;
    public final byte KIND_2 = 2;
    public final byte KIND_0 = 0;
    public final byte KIND_1 = 1;
    /**
     * One row per box, indexed by the object's tag: column 0 is the opened flag (1 = opened) and
     * column 1 the kind given to setBox, 0 for object kind 56 and 1 for kind 57.
     */
    public byte[][] baoBoxes = new byte[50][2];
    /**
     * Set by handleEvent for object kinds 50 to 53; only resetState clears it here.
     */
    public boolean lootPending = false;
    /**
     * Filled by loadState with the map id and hero position that saveState recorded.
     */
    public byte loadIndex = 0;
    public int loadX = 0;
    public int loadY = 0;
    /**
     * ljSum is the running combo count, ljTime the frames left on its display (60 after each hit)
     * and ljMax the best combo so far.
     */
    public short ljSum = 0;
    public byte ljTime = 0;
    public short ljMax = 0;
    public byte mainLevel = 0;
    /**
     * Both fall by one each moveHero frame until they reach 0; while lianJi is above 0, drawScore
     * keeps the combo display from running out.
     */
    public short nuQi = 0;
    public short lianJi = 0;
    /**
     * resetState sets 11; initSession then puts 0 when there is no save, and loadState puts the
     * saved value.
     */
    public short lastLevel = 11;
    public byte levelOpen = 0;
    public byte extra = 0;
    /**
     * Decides in initSession whether loadState runs or the level fields start at 0.
     */
    public static boolean hasSave = false;
    public static int heroFs = 0;
    public static int statA = 0;
    public static int statB = 0;
    public static int statC = 0;
    public static int statD = 0;
    public static int scoreTotal = 0;
    public static byte flagA = 1;
    public static byte cfgB = 10;
    public static byte cfgC = 30;
    public static byte cfgD = 2;
    /**
     * Added to scoreTotal each time the combo count passes a multiple of 100.
     */
    public static byte scoreStep = 15;
    public static int capturedEnemy = -1;
    public static int captureEffect = -1;
    public static int attachedEffect = -1;
    public static int captureTicks = 0;
    public static int activeItem = -1;
    public static int activeItemAction = 0;
    public static int bossIndex = -1;
    public static int bossPoints = 0;
    public static int bossBonus = 0;
    public static int killPoints = 0;
    public static int killBonus = 0;
    public static int climbRelease = -1;
    public static int touchIndex = 0;
    public static int lastTouch = -1;
    public int hitChance = 70;
    public int enemyCount = 0;
    public boolean loaded = false;
    public boolean busy = false;
    /**
     * Set when the hero falls on the last level. It stops onMove and makes onActionFinish pause
     * the hero list.
     */
    boolean suspended = false;
    /**
     * Height in pixels of the black bars in drawEnding; hitHero starts it at 1, and 0 means no
     * ending is shown.
     */
    short endTimer;
    /**
     * The next ring slot that spawnObject will fill.
     */
    short slotIndex;
    public ImageDrawer drawer;
    /**
     * drawScore picks a frame with animIndex / 2, so animIndex values 0 to 5 map to entries 0, 0,
     * 1, 1, 2, 2.
     */
    public byte[] ANIM_FRAMES = new byte[]{30, 31, 32};
    public byte animIndex = 0;
    /**
     * Frames left in the digit shake that tickScore starts at 9; drawScore counts it down.
     */
    public byte flashTimer = 0;
    /**
     * The ljSum seen at the last tickScore, used to spot when the count passes a multiple of 100.
     */
    public short lastTickW = 0;

    /**
     * Leaves the stats at their field values; initSession and resetState set up the actual game
     * state.
     */
    public HeroGame() {
        this.endTimer = 0;
        this.slotIndex = 0;
        this.drawer = new ImageDrawer();
    }

    /**
     * Places an actor in a ring of slots and returns the slot it used, taken before the index
     * advances. The slot is reused once the ring wraps, so a returned index stays valid only until
     * that many more spawns.
     */
    public short spawnObject(int list, int x, int y, short kind, byte action, byte direction, byte linked, byte extra, byte tag, short scriptId) {
        short slot = this.slotIndex;
        BossAi.sprites.addSpriteAt(list, this.slotIndex, x, y, kind, action, direction, linked, extra, tag, scriptId);
        // The ring size comes from the count of list 4, whichever list is passed in; with 20
        // slots, for example, slot 19 is followed by slot 0.
        if (this.slotIndex < BossAi.sprites.getCount(4) - 1) {
            this.slotIndex = (short) (this.slotIndex + 1);
        } else {
            this.slotIndex = 0;
        }
        return slot;
    }

    /**
     * Creates the hero sprite in list 2 and stores its index in BossAi.heroIndex, which most other
     * methods use, then sets up the attack chain, tables and stats and loads the save if there is
     * one.
     */
    public void initSession() {
        try {
            BossAi.heroList = 2;
            MapRenderer.offsetX = 4;
            // addSprite's index is cast to byte, so the hero's slot must be below 128.
            BossAi.heroIndex = (byte) BossAi.sprites.addSprite(BossAi.heroList, MapRenderer.heroStartX, MapRenderer.heroStartY, (short) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
            // The first four chain states; the rest of charKeys stays 0.
            this.charKeys[0] = 13;
            this.charKeys[1] = 15;
            this.charKeys[2] = 19;
            this.charKeys[3] = 20;
            this.bsList[0] = -1;
            this.bsList[1] = -1;
            this.bsList[2] = -1;
            this.bsList[3] = -1;
            this.bsSum = (byte) 0;
            clearBoxes();
            initChTable();
            statA = 0;
            statB = 0;
            statC = 0;
            statD = 0;
            scoreTotal = 0;
            // This call comes after the tables are filled because resetState leaves charKeys,
            // bsList, baoBoxes and chList alone. It sets lastLevel to 11, which the no-save branch
            // below then replaces with 0.
            resetState();
            if (hasSave) {
                // Overwrites the values just reset, including lastLevel and levelOpen, and moves
                // the hero to the saved position.
                loadState();
            } else {
                this.lastLevel = (short) 0;
                this.levelOpen = (byte) 0;
                this.loadIndex = (byte) 0;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("sef_init:").append(e.toString()).toString());
        }
    }

    /**
     * Sets per-level controls and hero stats back to start values. It does not touch the lookup
     * tables, box flags or the hero sprite.
     */
    public void resetState() {
        hitOffset = (byte) 0;
        sideFlag = (byte) 0;
        moveTick = 0;
        waitTicks = 0;
        lastKey = 0;
        saveX = -1;
        saveY = -1;
        gaugeCount = 0;
        targetId = -1;
        hitCounter = 0;
        comboCount = 0;
        levelMode = (byte) -1;
        actionFlag = (byte) 0;
        pathCount = 0;
        targetIndex = -1;
        moveSteps = 0;
        skillTicks = (byte) 0;
        objectIndex = -1;
        pendingAction = -1;
        this.layer = (byte) 0;
        this.linkedIndex = -1;
        this.moved = false;
        this.savedCellX = 0;
        this.savedCellY = 0;
        this.lastCell = -1;
        this.pulseActive = false;
        this.pulseTick = (short) 0;
        this.charPos = (byte) 0;
        this.hp = (short) 100;
        this.maxHp = (short) 100;
        // A reset hero has mp equal to maxMp, that is 300 of 300.
        this.mp = DEFAULT_MP_MAX;
        this.maxMp = DEFAULT_MP_MAX;
        this.ml = LIMIT_B;
        this.mlMax = (byte) 100;
        this.bao = LIMIT_A;
        this.baoMax = (byte) 50;
        this.chIndex = (byte) -1;
        this.savedLevel = (byte) -1;
        this.bsSum = (byte) 0;
        this.charPressed = false;
        this.landed = false;
        this.pendingCell = (byte) -1;
        this.lootPending = false;
        this.loadIndex = (byte) 0;
        this.loadX = 0;
        this.loadY = 0;
        this.ljSum = (short) 0;
        this.ljTime = (byte) 0;
        this.ljMax = (short) 0;
        this.mainLevel = (byte) 0;
        this.nuQi = (short) 0;
        this.lianJi = (short) 0;
        this.lastLevel = (short) 11;
        this.levelOpen = (byte) 0;
        this.extra = (byte) 0;
        heroFs = 0;
        statA = 0;
        statB = 0;
        statC = 0;
        statD = 0;
        scoreTotal = 0;
        flagA = (byte) 1;
        cfgB = (byte) 10;
        cfgC = (byte) 30;
        cfgD = (byte) 2;
        scoreStep = (byte) 15;
    }

    /**
     * Drops these references. Afterwards rollDamage, hitHero, the chain code in the key handlers
     * and saveState would throw NullPointerException, so this must be the last use of the
     * instance.
     */
    public void releaseArrays() {
        this.random = null;
        this.charKeys = null;
        this.bsList = null;
        this.chList = (short[][]) null;
    }

    /**
     * When the hero is linked to a carrier, Collision.settle is skipped, because moveHero already
     * applies the carrier's motion.
     */
    public void onMove(int list, int index) {
        if (!this.suspended) {
            moveHero(list, index);
            if (this.linkedIndex == -1) {
                Collision.settle(list, index);
            }
            // While screen3 is showing in mode 120 or a script menu is open, both speeds are set
            // to zero after settling, so the hero stays in place.
            if ((GameCanvas.screen3.isShowing() && GameCanvas.screen3.getMode() == 120) || GameCanvas.scriptVm.getMenuState() != -1) {
                BossAi.sprites.setSpeed(list, index, (byte) 0, (byte) 0);
            }
        }
    }

    /**
     * Called when the hero's action has ended. If suspended, this freezes layer 2 and changes nothing else.
     * When levelMode is 1, states 13 to 19 are mapped to 23 to 29.
     */
    public void onActionFinish(int list, int index) {
        // Read before any change, so the checks below test the state that just ended even after
        // the remap on the next line changes the sprite.
        byte cell = BossAi.sprites.getAction(list, index);
        if (this.suspended) {
            BossAi.sprites.setPaused(BossAi.heroList, (byte) 1);
            return;
        }
        // For example, state 15 becomes 25; states 20 and above are not changed.
        if (levelMode != -1 && levelMode == 1 && cell >= 13 && cell < 20) {
            BossAi.sprites.setAction(list, index, (byte) (23 + (cell - 13)));
        }
        // When state 22 ends, bsSum goes back to 0, so the next state 22 spawns no extra sprites
        // until another 40-hit combo. List 1, which moveHero kept paused during state 22, starts
        // again.
        if (cell == 22) {
            this.bsSum = 0;
            BossAi.sprites.setPaused(1, (byte) 0);
        } else if (cell == 9 && BossAi.screenInfo.getTile(BossAi.sprites.getLeft(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex)) == 0 && BossAi.screenInfo.getTile(BossAi.sprites.getRight(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex)) == 0) {
            BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 6);
        }
        // Clearing these lets the next attack key advance the chain again and makes moveHero run
        // its state-entry block for the new state.
        this.charPressed = false;
        this.moved = false;
    }

    /**
     * Advances the pulse that moveHero started, one tick per draw. At tick 10 the hero goes back
     * to the last safe spot in state 0, and after tick 40 the pulse ends with a shake of 15, 15.
     */
    public void drawHero(Canvas2 screen) {
        if (this.pulseActive) {
            this.pulseTick = (short) (this.pulseTick + 1);
            if (this.pulseTick == 10) {
                BossAi.sprites.setPosition(BossAi.heroList, BossAi.heroIndex, this.savedCellX, this.savedCellY);
                BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
            } else if (this.pulseTick > 40) {
                this.pulseTick = (short) 0;
                this.pulseActive = false;
                BossAi.screenInfo.shake(15, 15);
            }
        }
        // the hero blinks while the pulse runs between ticks 30 and 40
        if (this.pulseTick <= 0 || this.pulseTick >= 30) {
            // Ticks 1 to 29 draw nothing; ticks 30 to 39 draw only on 30, 33, 36 and 39; tick 40
            // draws nothing; tick 0 is the normal case and always draws.
            if (this.pulseTick > 0 && this.pulseTick < 40 && this.pulseTick % 3 == 0) {
                BossAi.sprites.drawLayer(BossAi.heroList, screen);
            } else if (this.pulseTick == 0) {
                BossAi.sprites.drawLayer(BossAi.heroList, screen);
            }
        }
    }

    /**
     * Checks a key press against a series of gates before it reaches BossAi.handleInput. Open
     * overlays and busy scripts drop it, an active object takes the interaction keys, and map and
     * mode rules drop some keys.
     */
    public void handleKeyDown(int key) {
        // The state at the moment of the press, used by the chain checks below.
        byte cell = BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex);
        if ((GameCanvas.screen3.isShowing() && GameCanvas.screen3.getMode() == 120) || GameCanvas.scriptVm.getMenuState() != -1 || GameCanvas.scriptVm.isBusy()) {
            return;
        }
        if (GameCanvas.scriptVm.isPaused() || GameCanvas.subState == 1 || GameCanvas.subState == 2) {
            // The key is turned into -1 instead of being dropped, so it goes through the rest of
            // the method but matches none of the listed keys.
            key = -1;
        }
        if (objectIndex != -1) {
            // With an object active, keys 18 and 4 open or finish the interaction and key 12 can
            // only finish it. If keyOk equals the key, the menu screen opens as well.
            if (key == 18 || key == 4 || key == 12) {
                if (key == BossAi.keyOk && pendingAction == -1 && !GameCanvas.scriptVm.flagEnabled) {
                    GameCanvas.screen = GameCanvas.SCREEN_MENU;
                    if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 1) {
                        BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
                    }
                }
                // First press: applyObject decides the result, which becomes pendingAction, and a
                // hero in state 1 or 2 drops to state 0.
                if (pendingAction == -1 && (key == 18 || key == 4)) {
                    pendingAction = applyObject();
                    if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 2 || BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 1) {
                        BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
                    }
                    return;
                }
                // Second press: handleEvent acts on the object, and pendingAction goes back to -1
                // so normal input resumes.
                if (pendingAction != -1) {
                    handleEvent();
                    pendingAction = -1;
                }
                return;
            }
            // Key 13 closes a prompt whose pendingAction is 0 without calling handleEvent.
            if (key == 13 && pendingAction == 0) {
                pendingAction = -1;
                return;
            }
            // While a prompt is open, any other key stops here.
            if (pendingAction != -1) {
                return;
            }
        }
        // Keys 8 and 9 get through only on maps other than 0 and 1 with no pulse running; all
        // other keys pass this gate.
        if ((BossAi.GameState.getMapId() != 0 && BossAi.GameState.getMapId() != 1 && !this.pulseActive) || (key != 8 && key != 9)) {
            if (BossAi.GameState.getMapId() == 2 && key == 9) {
                return;
            }
            if (key == BossAi.keyOk && pendingAction == -1 && !GameCanvas.scriptVm.flagEnabled) {
                GameCanvas.screen = GameCanvas.SCREEN_MENU;
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 1) {
                    BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
                }
            }
            if (pendingAction != -1) {
                return;
            }
            // In normal mode, key 9 needs bsSum set by a 40-hit combo.
            if (levelMode == -1 && this.bsSum == 0 && key == 9) {
                return;
            }
            // Map 12 drops keys 8, 18 and 9 on press, release and hold alike.
            if (BossAi.GameState.getMapId() == 12 && (key == 8 || key == 18 || key == 9)) {
                return;
            }
            if (levelMode == -1) {
                if ((gaugeCount <= 0 || targetId != -1) && key == 8) {
                    return;
                }
                // From state 0 or 1, keys 18, 12 and 4 start the attack chain at its first entry
                // (state 13 after initSession). Later steps are queued in handleKeyHeld.
                if ((cell == 0 || cell == 1) && key != 16 && key != 17 && key != 2 && key != 3 && (key == 18 || key == 12 || key == 4)) {
                    if (cell != 0 && cell != 1) {
                        if (cell == this.charKeys[this.charPos] && !this.charPressed) {
                            if (this.charPos + 1 <= 7 && !this.charPressed) {
                                if (this.charKeys[this.charPos + 1] != -1) {
                                    this.charPos = (byte) (this.charPos + 1);
                                } else {
                                    this.charPos = 0;
                                }
                            } else if (this.charPos == 7) {
                                this.charPos = 0;
                            }
                            BossAi.sprites.setNextAction(BossAi.heroList, BossAi.heroIndex, this.charKeys[this.charPos]);
                            this.charPressed = true;
                        }
                    } else {
                        this.charPos = 0;
                        BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, this.charKeys[this.charPos]);
                    }
                }
                lastKey = key;
                // Every key that reaches this point in normal mode, chain keys included, also goes
                // through the press rule table.
                BossAi.handleInput(BossAi.pressRules, key, BossAi.heroList, BossAi.heroIndex);
            }
        }
    }

    /**
     * Key releases are dropped during a pulse, in subState 1 or 2, while an overlay is open, and
     * for keys 8, 18 and 9 on map 12. Otherwise they go to the release rules.
     */
    public void handleKeyUp(int key) {
        if (!this.pulseActive && GameCanvas.subState != 1 && GameCanvas.subState != 2) {
            if ((GameCanvas.screen3.isShowing() && GameCanvas.screen3.getMode() == 120) || GameCanvas.scriptVm.getMenuState() != -1) {
                return;
            }
            if (BossAi.GameState.getMapId() == 12 && (key == 8 || key == 18 || key == 9)) {
                return;
            }
            BossAi.handleInput(BossAi.releaseRules, key, BossAi.heroList, BossAi.heroIndex);
        }
    }

    /**
     * Runs for keys held down. Unlike handleKeyDown, it ignores everything while an object prompt
     * is open.
     */
    public void handleKeyHeld(int key) {
        if (pendingAction == -1 && !this.pulseActive && GameCanvas.subState != 1 && GameCanvas.subState != 2) {
            if ((GameCanvas.screen3.isShowing() && GameCanvas.screen3.getMode() == 120) || GameCanvas.scriptVm.getMenuState() != -1) {
                return;
            }
            if (BossAi.GameState.getMapId() == 12 && (key == 8 || key == 18 || key == 9)) {
                return;
            }
            byte cell = BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex);
            if (key != 16 && key != 17 && key != 2 && key != 3) {
                if (key != 18 && key != 12 && key != 4) {
                    hitOffset = 0;
                } else if (cell != 0 && cell != 1) {
                    if (cell == this.charKeys[this.charPos] && !this.charPressed) {
                        if (this.charPos + 1 <= 7) {
                            if (this.charKeys[this.charPos + 1] != -1) {
                                this.charPos = (byte) (this.charPos + 1);
                            } else {
                                this.charPos = 0;
                            }
                        } else if (this.charPos == 7) {
                            this.charPos = 0;
                        }
                        BossAi.sprites.setNextAction(BossAi.heroList, BossAi.heroIndex, this.charKeys[this.charPos]);
                        this.charPressed = true;
                    }
                } else {
                    this.charPos = 0;
                    BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, this.charKeys[this.charPos]);
                }
            } else {
                // The direction keys only set hitOffset when the hero is in state 4, 5, 6 or 21;
                // in other states they go straight to the held rules.
                byte curCell = BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex);
                if (curCell == 4 || curCell == 5 || curCell == 6 || curCell == 21) {
                    if (key != 16 && key != 2) {
                        hitOffset = 6;
                    } else {
                        hitOffset = -6;
                    }
                }
            }
            BossAi.handleInput(BossAi.heldRules, key, BossAi.heroList, BossAi.heroIndex);
        }
    }

    /**
     * Fixes the hero's speed and position each frame before collision settling: state-entry
     * effects, timers, forced sideways speed, pushing against an object, being carried, snapping
     * to walls, tracking safe spots, hazard tiles and a script's right limit. An exception is
     * printed and skips the rest of the frame.
     */
    public void moveHero(int list, int index) {
        try {
            byte cell = BossAi.sprites.getAction(list, index);
            BossAi.sprites.getFrame(list, index);
            // True on the first frame of each new state, and again after onActionFinish clears
            // moved.
            if (this.lastCell != cell || !this.moved) {
                if (cell == 22) {
                    BossAi.sprites.getDirection(list, index);
                    int speedX = 5;
                    if (BossAi.sprites.getDirection(list, index) == 2) {
                        speedX = -5;
                    }
                    // On entering state 22 after a 40-hit combo, two sprites are added to list 6
                    // at the hero: kind 4, action 39, with directions 2 and 3.
                    if (this.bsSum == 1) {
                        BossAi.sprites.addSprite(6, BossAi.sprites.getX(list, index), BossAi.sprites.getY(list, index), (short) 4, (byte) 39, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) 999);
                        BossAi.sprites.addSprite(6, BossAi.sprites.getX(list, index), BossAi.sprites.getY(list, index), (short) 4, (byte) 39, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 999);
                    }
                }
                if (this.lastCell != cell) {
                    this.lastCell = cell;
                }
                if (!this.moved) {
                    this.moved = true;
                }
            }
            if (waitTicks > 0) {
                waitTicks++;
                if (waitTicks > 10) {
                    waitTicks = 0;
                }
            }
            // List 1 stays paused for all of state 22; onActionFinish lets it run again when the
            // state ends.
            if (cell == 22) {
                BossAi.sprites.getDirection(list, index);
                skillTicks = (byte) (skillTicks + 1);
                BossAi.sprites.setPaused(1, (byte) 1);
            } else {
                skillTicks = 0;
            }
            // hitOffset replaces only the horizontal speed; the vertical speed is read back and
            // kept.
            if ((cell == 4 || cell == 5 || cell == 6 || cell == 21) && hitOffset != 0) {
                BossAi.sprites.setSpeed(list, index, hitOffset, (byte) BossAi.sprites.getSpeedY(list, index));
            }
            // The hero's box is shifted by this frame's horizontal speed, so contact is found
            // before the move. For example, left 100, right 116 and speed 4 test the range 104 to
            // 120.
            if (this.pendingCell != -1) {
                byte l = (byte) BossAi.sprites.getSpeedX(list, index);
                int myL = BossAi.sprites.getLeft(BossAi.heroList, BossAi.heroIndex) + l;
                int myT = BossAi.sprites.getTop(BossAi.heroList, BossAi.heroIndex);
                int myR = BossAi.sprites.getRight(BossAi.heroList, BossAi.heroIndex) + l;
                int myB = BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex);
                int oL = BossAi.sprites.getLeft(0, this.pendingCell);
                int oT = BossAi.sprites.getTop(0, this.pendingCell);
                int oR = BossAi.sprites.getRight(0, this.pendingCell);
                int oB = BossAi.sprites.getBottom(0, this.pendingCell);
                if (Loader.rectsOverlap(myL, myR, myT, myB, oL, oR, oT, oB)) {
                    // The hero is placed half its width outside the near edge of the object, but
                    // only when facing it (direction 3 from the left, 2 from the right), and the
                    // horizontal speed is cleared.
                    if (BossAi.sprites.getLeft(BossAi.heroList, BossAi.heroIndex) < BossAi.sprites.getLeft(0, this.pendingCell)) {
                        if (BossAi.sprites.getDirection(BossAi.heroList, BossAi.heroIndex) == 3) {
                            BossAi.sprites.setPosition(BossAi.heroList, BossAi.heroIndex, BossAi.sprites.getLeft(0, this.pendingCell) - BossAi.sprites.getWidth(BossAi.heroList, BossAi.heroIndex) / 2, BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex));
                            this.landed = true;
                            BossAi.sprites.setSpeedX(list, index, 0);
                        }
                    } else if (BossAi.sprites.getDirection(BossAi.heroList, BossAi.heroIndex) == 2) {
                        BossAi.sprites.setPosition(BossAi.heroList, BossAi.heroIndex, BossAi.sprites.getRight(0, this.pendingCell) + BossAi.sprites.getWidth(BossAi.heroList, BossAi.heroIndex) / 2, BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex));
                        this.landed = true;
                        BossAi.sprites.setSpeedX(list, index, 0);
                    }
                }
                // Cleared whether or not the boxes met, so each pendingCell is tested on one frame
                // only.
                this.pendingCell = (byte) -1;
            }
            if (this.linkedIndex != -1) {
                // The carrier's speed is added to the hero's own on both axes, so the hero moves
                // along with it.
                BossAi.sprites.setSpeed(list, index, (byte) (BossAi.sprites.getSpeedX(list, index) + BossAi.sprites.getSpeedX(this.layer, this.linkedIndex)), (byte) (BossAi.sprites.getSpeedY(list, index) + BossAi.sprites.getSpeedY(this.layer, this.linkedIndex)));
                int xoffset = BossAi.sprites.getSpeedX(list, index);
                int leftEdge = BossAi.sprites.getCollisionLeft(list, index);
                int rightEdge = BossAi.sprites.getCollisionLeft(list, index) + BossAi.sprites.getBoxWidth(list, index);
                int midY = BossAi.sprites.getCollisionTop(list, index) + BossAi.sprites.getBoxHeight(list, index) / 2;
                // snap to the 16-pixel tile edge when the carried hero runs into a wall
                if (xoffset < 0 && Collision.isTile(leftEdge + xoffset, midY, 4)) {
                    // Leftward example: a collision left of 37 is in tile column 2, so the box's
                    // left edge is put at 48 + 1 = 49. Subtracting the box-to-x distance turns
                    // that edge back into the sprite's x.
                    BossAi.sprites.setPosition(list, index, ((leftEdge / 16) + 1) * 16 - (BossAi.sprites.getCollisionLeft(list, index) - BossAi.sprites.getX(list, index)) + 1, BossAi.sprites.getY(list, index));
                    xoffset = 0;
                }
                if (xoffset > 0 && Collision.isTile(rightEdge + xoffset, midY, 8)) {
                    // Rightward example: a right edge of 75 is in tile column 4, so the box is
                    // placed to end at 63, one pixel short of 64.
                    BossAi.sprites.setPosition(list, index, (rightEdge / 16) * 16 - BossAi.sprites.getBoxWidth(list, index) - (BossAi.sprites.getCollisionLeft(list, index) - BossAi.sprites.getX(list, index)) - 1, BossAi.sprites.getY(list, index));
                }
            }
            // Remembers the last spot where both bottom corners rest on tile 1. drawHero puts
            // the hero back there after stepping onto tile 5.
            if ((cell == 0 || cell == 1 || cell == 2) && BossAi.screenInfo.getTile(BossAi.sprites.getLeft(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex) + 1) == 1 && BossAi.screenInfo.getTile(BossAi.sprites.getRight(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex) + 1) == 1) {
                this.savedCellX = BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex);
                this.savedCellY = BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex);
            }
            // Tile 5 under the left corner starts the pulse and deals 5 damage. drawHero then
            // runs the pulse.
            if (BossAi.screenInfo.getTile(BossAi.sprites.getLeft(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex) + 1) == 5) {
                BossAi.screenInfo.shake(1, 1);
                this.pulseActive = true;
                // Effect 0 also switches the hero to state 8 and shows the damage number.
                hitHero(0, 5);
            }
            // A right limit of -1 means there is none. Otherwise horizontal motion stops on any
            // frame where this step would carry the right edge past the limit.
            if (GameCanvas.scriptVm.getRightLimit() != -1 && BossAi.sprites.getRight(list, index) + BossAi.sprites.getSpeedX(list, index) > GameCanvas.scriptVm.getRightLimit()) {
                BossAi.sprites.setSpeedX(list, index, 0);
            }
            if (this.nuQi > 0) {
                this.nuQi = (short) (this.nuQi - 1);
            }
            if (this.lianJi > 0) {
                this.lianJi = (short) (this.lianJi - 1);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("HeroMove:").append(e.toString()).toString());
        }
    }

    /**
     * Returns the damage of the hero's hit, based on the hero's current state. Unlisted states have
     * a base of 0, which the clamp below turns into a damage of 1 or 2.
     */
    public int rollDamage() {
        int i = 0;
        // Example: state 18 has base 20, so the result lies between 18 and 22.
        switch (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex)) {
            case 2:
                i = 2;
                break;
            case 11:
                i = 10;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                i = 10;
                break;
            case 17:
                i = 15;
                break;
            case 18:
                i = 20;
                break;
            case 19:
                i = 4;
                break;
            case 20:
                i = 30;
                break;
            case 30:
                i = 10;
                break;
            default:
                break;
        }
        // nextInt() can be negative, so nextInt() % 3 lies between -2 and 2. For state 2 the base
        // is 2, giving a raw damage of 0 to 4. Values at or below zero are lifted to 1, so the
        // result is always at least 1.
        int damage = i + this.random.nextInt() % 3;
        if (damage <= 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * In state 22 the hero takes no damage and nothing is shown; in any other state the number, an
     * effect sprite and the hp loss all apply.
     */
    public void hitHero(int effect, int damage) {
        if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 22) {
            int x = BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex);
            // Screen coordinates for the floating number: the world position minus the camera, at
            // the sprite's vertical middle.
            int hx = x - BossAi.screenInfo.getCameraX();
            int hy = BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex) + BossAi.sprites.getOffsetY(BossAi.heroList, BossAi.heroIndex) + BossAi.sprites.getHeight(BossAi.heroList, BossAi.heroIndex) / 2;
            GameCanvas.addNumber((short) damage, hx, hy - BossAi.screenInfo.getCameraY(), 0);
            // Adds a kind-45 effect at the same spot through the spawn ring, with action 0 or 1;
            // Math.abs is needed because nextInt() % 2 can be -1.
            spawnObject(4, BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex) + BossAi.sprites.getOffsetY(BossAi.heroList, BossAi.heroIndex) + BossAi.sprites.getHeight(BossAi.heroList, BossAi.heroIndex) / 2, (short) 45, (byte) Math.abs(this.random.nextInt() % 2), (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 999);
            // Effect 0 sets state 8, effect 1 sets state 9, and other values keep the current
            // state.
            if (effect == 0) {
                BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 8);
            } else if (effect == 1) {
                BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 9);
            }
            this.hp = (short) (this.hp - damage);
            // At zero or below: maps under 12 refill hp to maxHp. The map equal to getLastLevel
            // suspends play once and starts drawEnding with endTimer 1. Elsewhere screen3 shows a
            // hint if getItemBLevel() is above 0, or else the game state is pushed and openShop(0,
            // 6) runs, with hp left as it is.
            if (this.hp <= 0) {
                if (BossAi.GameState.getMapId() < 12) {
                    this.hp = this.maxHp;
                } else if (BossAi.GameState.getMapId() == BossAi.GameState.getLastLevel()) {
                    if (!this.suspended) {
                        BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 9);
                        this.suspended = true;
                        this.endTimer = (short) 1;
                    }
                } else if (GameCanvas.screen3.getItemBLevel() > 0) {
                    GameCanvas.screen3.showHint();
                } else {
                    GameCanvas.gameScreen.pushState();
                    GameCanvas.screen3.openShop(0, 6);
                }
            }
        }
    }

    /**
     * Once hitHero sets endTimer, black bars grow from the top and bottom by 16 pixels per frame,
     * and lists 0, 1, 4, 5 and 6 stay paused, until the bars are at least centerX and centerY
     * high. For example, with centerY 160 and centerX 120 the bars go 1, 17, 33 and stop at 161.
     */
    public void drawEnding(Canvas2 screen) {
        if (this.endTimer > 0) {
            if (this.endTimer < BossAi.centerY || this.endTimer < BossAi.centerX) {
                this.endTimer = (short) (this.endTimer + 16);
                BossAi.sprites.setPaused(1, (byte) 1);
                BossAi.sprites.setPaused(0, (byte) 1);
                BossAi.sprites.setPaused(5, (byte) 1);
                BossAi.sprites.setPaused(4, (byte) 1);
                BossAi.sprites.setPaused(6, (byte) 1);
            }
            screen.setColor(0, 0, 0);
            screen.fillRect(0, 0, BossAi.screenWidth, this.endTimer);
            screen.fillRect(0, BossAi.screenHeight - this.endTimer, BossAi.screenWidth, this.endTimer);
            // The hero list is drawn over the bars, so the fallen hero stays visible.
            BossAi.sprites.drawLayer(BossAi.heroList, screen);
            screen.setColor(255, 255, 255);
            // Both lines start three glyph widths left of centerX, with the width of one wide
            // character as the unit.
            screen.drawString("\u59b2\u5df1\u88ab\u6253\u5012\u4e86", BossAi.centerX - GameCanvas.gameScreen.getColorScheme().charWidth('\u88ab') * 3, 30, 0);
            screen.drawString("\u6e38\u620f\u7ed3\u675f\u4e86\uff01", BossAi.centerX - GameCanvas.gameScreen.getColorScheme().charWidth('\u88ab') * 3, 60, 0);
            screen.drawFrameTransformed(GameCanvas.screen3.ui.getImage(), 13, 0, BossAi.screenHeight - 24, 0, 2);
            screen.drawFrame(GameCanvas.screen3.ui.getImage(), 13, 20, BossAi.screenHeight - 24, 0);
            // The frame 47 marker swaps between the bottom-left and bottom-right corners depending
            // on BossAi.mirrored.
            if (BossAi.mirrored) {
                screen.drawFrame(GameCanvas.screen3.ui.getImage(), 47, 8, BossAi.screenHeight - 19, 0);
            } else {
                screen.drawFrame(GameCanvas.screen3.ui.getImage(), 47, BossAi.screenWidth - 34, BossAi.screenHeight - 19, 0);
            }
        }
    }

    public int getHeroState() {
        return -1;
    }

    /**
     * Draws only while an object prompt is open: a box, then the text applyObject put in the
     * drawer at (60, 110), then screen3's frame.
     */
    public void drawPrompt(Canvas2 screen) {
        if (pendingAction != -1) {
            GameCanvas.screen3.ui.drawBox(screen, 0, 50, 100, BossAi.screenInfo.getViewWidth() - 100, 60);
            screen.setColor(255, 255, 255);
            this.drawer.draw(screen, 60, 110);
            GameCanvas.screen3.drawFrame(screen);
        }
    }

    /**
     * Second step of an object interaction, after applyObject. Kind 54 saves and shows message 56,
     * kinds 50 to 53 set lootPending, and kind 32 or any other kind does nothing.
     */
    public void handleEvent() {
        int cell = BossAi.sprites.getKind(this.layer, objectIndex);
        BossAi.sprites.getAction(this.layer, objectIndex);
        if (cell != 32) {
            if (cell == 54) {
                // Saves before the message is shown; the record includes the current map id and
                // hero position for loadState.
                saveState();
                GameCanvas.screen3.selectedOption = 0;
                GameCanvas.screen3.showMessage((byte) 56, null);
            } else if (cell == 50 || cell == 51 || cell == 52 || cell == 53) {
                this.lootPending = true;
            }
        }
    }

    /**
     * First step of an object interaction; its result becomes pendingAction, where 0 keeps the
     * prompt open for a second press and -1 ends it at once. Kind 54 puts text row 55 in the
     * drawer. Kinds 56 and 57 heal, switch the object to action 2 and mark its box by tag. Other
     * kinds, or any exception, return 0 and leave the text unchanged.
     */
    public byte applyObject() {
        try {
            int cell = BossAi.sprites.getKind(this.layer, objectIndex);
            if (cell == 54) {
                this.drawer.clear();
                this.drawer.setText(GameCanvas.screen3.getRow(55), BossAi.screenInfo.getViewWidth() - 120, 80, false, 2);
                return (byte) 0;
            } else if (cell == 56) {
                BossAi.sprites.setAction(this.layer, objectIndex, (byte) 2);
                // Heals 50, capped at maxHp; for example, hp 80 with maxHp 100 becomes 130 and is
                // cut back to 100.
                this.hp = (short) (this.hp + 50);
                if (this.maxHp < this.hp) {
                    this.hp = this.maxHp;
                }
                setBox(BossAi.sprites.getTag(this.layer, objectIndex), 0, 0, 1);
                return (byte) -1;
            } else if (cell != 57) {
                return (byte) 0;
            } else {
                this.hp = (short) (this.hp + 50);
                if (this.maxHp < this.hp) {
                    this.hp = this.maxHp;
                }
                BossAi.sprites.setAction(this.layer, objectIndex, (byte) 2);
                // A kind-57 object marks its box with kind 1, so clearBoxes keeps it opened; kind
                // 56 uses kind 0.
                setBox(BossAi.sprites.getTag(this.layer, objectIndex), 1, 0, 1);
                return (byte) -1;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("SetObjectString:").append(e.toString()).toString());
            return (byte) 0;
        }
    }

    /**
     * Adds i, which may be negative to spend energy, and clamps the result to 0..maxMp; for
     * example, 290 + 20 with maxMp 300 gives 300. The short cast wraps before the clamp if the sum
     * leaves the short range.
     */
    public void addMp(int i) {
        this.mp = (short) (this.mp + i);
        if (this.mp < 0) {
            this.mp = (short) 0;
        } else if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }

    /**
     * Clears the opened flag of each box whose stored kind is 0, so only kind-1 boxes (from object
     * kind 57) stay opened. An exception ends the loop early after printing.
     */
    public void clearBoxes() {
        int i = 0;
        while (true) {
            try {
                int i2 = i;
                if (i2 < 50) {
                    if (this.baoBoxes[i2][1] == (byte) 0) {
                        this.baoBoxes[i2][0] = 0;
                    }
                    i = i2 + 1;
                } else {
                    return;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("InitBX:").append(e.toString()).toString());
                return;
            }
        }
    }

    /**
     * Marks the box at index as opened and stores kind. The index comes from an object's tag and
     * must be 0 to 49, or the array access throws.
     */
    public void setBox(int index, int kind, int detail, int flag) {
        this.baoBoxes[index][0] = (byte) 1;
        this.baoBoxes[index][1] = (byte) kind;
    }

    /**
     * Sets each live list-0 object of kind 56 or 57 whose box is already opened to action 2, then
     * clears the per-level controls and puts the hero in state 0. A tag outside 0 to 49 throws;
     * the exception is printed and the reset is skipped.
     */
    public void reloadLevelObjects() {
        int i = 0;
        while (true) {
            try {
                int i2 = i;
                if (i2 < BossAi.sprites.getCount(0)) {
                    if (!BossAi.sprites.isRemoved(0, i2)) {
                        int cell = BossAi.sprites.getKind(0, i2);
                        byte index = BossAi.sprites.getTag(0, i2);
                        if (cell == 56) {
                            // MODE_B is 1, the opened flag that setBox writes.
                            if (this.baoBoxes[index][0] == MODE_B) {
                                BossAi.sprites.setAction(0, i2, (byte) 2);
                            }
                        } else if (cell == 57 && this.baoBoxes[index][0] == MODE_B) {
                            BossAi.sprites.setAction(0, i2, (byte) 2);
                        }
                    }
                    i = i2 + 1;
                } else {
                    saveX = -1;
                    saveY = -1;
                    gaugeCount = 0;
                    targetId = -1;
                    objectIndex = -1;
                    this.linkedIndex = -1;
                    this.extra = (byte) 0;
                    levelMode = (byte) -1;
                    actionFlag = (byte) 0;
                    pathCount = 0;
                    targetIndex = -1;
                    bossIndex = -1;
                    moveSteps = 0;
                    objectIndex = -1;
                    pendingAction = -1;
                    // Unfreezes the loader and closes any open message, so the new level starts
                    // with nothing blocking input.
                    Loader.setFrozen((byte) 0);
                    GameCanvas.screen3.dismissMessage();
                    skillTicks = (byte) 0;
                    this.ljTime = (byte) 0;
                    BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
                    return;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("InitLevelBX:").append(e.toString()).toString());
                return;
            }
        }
    }

    /**
     * Counts one combo hit. It refreshes the 60-frame display, restarts the animation on the first
     * hit, starts a 9-frame digit shake, adds scoreStep each time the count passes a multiple of
     * 100 and sets bsSum at 40 hits.
     */
    public void tickScore() {
        this.ljTime = (byte) 60;
        if (this.ljSum == 0) {
            this.animIndex = (byte) 0;
        }
        this.ljSum = (short) (this.ljSum + 1);
        if (this.flashTimer <= 0) {
            this.flashTimer = (byte) 9;
        }
        // Integer division finds the crossing: going from 99 to 100 compares 0 with 1, so
        // scoreStep is added once.
        if (this.lastTickW / 100 < this.ljSum / 100) {
            scoreTotal += scoreStep;
        }
        this.lastTickW = this.ljSum;
        if (this.bsSum < 1 && this.ljSum >= 40) {
            this.bsSum = (byte) 1;
        }
    }

    /**
     * Runs every frame. The combo stays on screen while ljTime is above 0, and it counts down only
     * when lianJi is 0. When it reaches 0, the best combo is updated and sent to submitScore, and
     * the count starts again.
     */
    public void drawScore(Canvas2 s) {
        int p1x = BossAi.screenWidth - 60;
        int p1y = 80;
        int digitW = 15;
        if (this.flashTimer > 0) {
            this.flashTimer = (byte) (this.flashTimer - 1);
        }
        if (this.ljTime > 0) {
            if (this.lianJi <= 0) {
                this.ljTime = (byte) (this.ljTime - 1);
            }
            if (this.animIndex < 5) {
                this.animIndex = (byte) (this.animIndex + 1);
            }
            // animIndex is raised before drawing, so the frames shown are 30, 31, 31 and then 32
            // from the fourth frame on.
            BossAi.drawSprite(s, 66, this.ANIM_FRAMES[this.animIndex / 2], p1x, p1y, false);
            String strSum = String.valueOf(this.ljSum);
            // Digits are right-aligned: each digit moves the start digitW further left of p1x +
            // 17. For example, 3 digits with p1x 180 start at 152.
            int start_x = p1x + 17 - digitW * strSum.length();
            int start_y = p1y - 18;
            for (int i = 0; i < strSum.length(); i++) {
                // Even timer values move the digits right and odd ones left by flashTimer % 3
                // pixels, which makes them shake until flashTimer reaches 0.
                if (this.flashTimer % 2 == 0) {
                    // Each digit character is turned into frame 20 plus its value in image 66.
                    BossAi.drawSprite(s, 66, 20 + Integer.parseInt(strSum.substring(i, i + 1)), start_x + digitW * i + 2 + this.flashTimer % 3, start_y - 3, false);
                } else {
                    BossAi.drawSprite(s, 66, 20 + Integer.parseInt(strSum.substring(i, i + 1)), start_x + digitW * i + 2 - this.flashTimer % 3, start_y - 3, false);
                }
            }
            if (this.ljTime == 0) {
                if (this.ljSum > this.ljMax) {
                    this.ljMax = this.ljSum;
                }
                // lastTickW is cleared together with ljSum, so the next combo's hundred check
                // starts from zero.
                this.lastTickW = 0;
                submitScore(SLOT_11, -1, this.ljMax);
                this.ljSum = (short) 0;
            }
        }
    }

    /**
     * Fills all 15 rows: columns 0 and 1 start at 0, columns 2 and 3 get fixed values for each
     * row, and rows 10 to 14 have -1 in column 3. loadState later overwrites the whole table.
     */
    public void initChTable() {
        int i = 0;
        while (i < 15) {
            this.chList[i][0] = (short) 0;
            this.chList[i][1] = (short) 0;
            switch (i) {
                case 0:
                    this.chList[i][2] = (short) 100;
                    this.chList[i][3] = (short) 63;
                    break;
                case 1:
                    this.chList[i][2] = (short) 20;
                    this.chList[i][3] = (short) 64;
                    break;
                case 2:
                    this.chList[i][2] = (short) 50;
                    this.chList[i][3] = (short) 65;
                    break;
                case 3:
                    this.chList[i][2] = (short) 150;
                    this.chList[i][3] = (short) 60;
                    break;
                case 4:
                    this.chList[i][2] = (short) 70;
                    this.chList[i][3] = (short) 61;
                    break;
                case 5:
                    this.chList[i][2] = (short) 40;
                    this.chList[i][3] = (short) 69;
                    break;
                case 6:
                    this.chList[i][2] = (short) 60;
                    this.chList[i][3] = (short) 29;
                    break;
                case 7:
                    this.chList[i][2] = (short) 30;
                    this.chList[i][3] = (short) 68;
                    break;
                case 8:
                    this.chList[i][2] = (short) 1;
                    this.chList[i][3] = (short) 47;
                    break;
                case 9:
                    this.chList[i][2] = (short) 1;
                    this.chList[i][3] = (short) 46;
                    break;
                case 10:
                    this.chList[i][2] = (short) 100;
                    this.chList[i][3] = (short) -1;
                    break;
                case 11:
                    this.chList[i][2] = (short) 200;
                    this.chList[i][3] = (short) -1;
                    break;
                case 12:
                    this.chList[i][2] = (short) 100;
                    this.chList[i][3] = (short) -1;
                    break;
                case 13:
                    this.chList[i][2] = (short) 200;
                    this.chList[i][3] = (short) -1;
                    break;
                case 14:
                    this.chList[i][2] = (short) 1;
                    this.chList[i][3] = (short) -1;
                    break;
                default:
                    break;
            }
            i++;
        }
    }

    public void submitScore(int slot, int flag, int value) {
    }

    /**
     * Returns a new array of the elements from start to the end. A start equal to the length gives
     * an empty array, and a start past the length throws NegativeArraySizeException.
     */
    public short[] copyShortRange(short[] values, int start) {
        short[] r = new short[(values.length - start)];
        for (int i = 0; i < r.length; i++) {
            r[i] = values[start + i];
        }
        return r;
    }

    /** Returns the 1-based position of value in values, or -1. */
    public int indexOfShort(short[] values, int value) {
        int result = -1;
        int k = 0;
        while (k < values.length) {
            if (values[k] != value) {
                k++;
            } else {
                // For example, a match at index 0 returns 1.
                return k + TYPE_1;
            }
        }
        return result;
    }

    /**
     * Writes one record in a fixed order: stats, the 15 by 4 chList, the 50 by 2 box flags,
     * bsList, combo values, counters, the current map id and hero x and y, level flags and global
     * stats. loadState reads the same sequence, so any field added or moved here must change there
     * too. Most values are also printed.
     */
    public void saveState() {
        SaveData.openWrite(SAVE_NAME, 300);
        SaveData.writeShort(this.hp);
        System.out.println(new StringBuffer().append("mHeroHp=").append(this.hp).toString());
        SaveData.writeShort(this.maxHp);
        System.out.println(new StringBuffer().append("mHeroHpMax=").append(this.maxHp).toString());
        SaveData.writeShort(this.mp);
        System.out.println(new StringBuffer().append("mHeroMp=").append(this.mp).toString());
        SaveData.writeShort(this.maxMp);
        System.out.println(new StringBuffer().append("mHeroMpMax=").append(this.maxMp).toString());
        SaveData.writeByte(this.ml);
        System.out.println(new StringBuffer().append("mHeroML=").append(this.ml).toString());
        SaveData.writeByte(this.mlMax);
        System.out.println(new StringBuffer().append("mHeroMLMax=").append(this.mlMax).toString());
        SaveData.writeByte(this.bao);
        System.out.println(new StringBuffer().append("mHeroBao=").append(this.bao).toString());
        SaveData.writeByte(this.baoMax);
        System.out.println(new StringBuffer().append("mHeroBaoMax").append(this.baoMax).toString());
        SaveData.writeByte(this.bsSum);
        System.out.println(new StringBuffer().append("mHeroBSSum=").append(this.bsSum).toString());
        SaveData.writeByte(this.chIndex);
        System.out.println(new StringBuffer().append("mHeroCHIndex=").append(this.chIndex).toString());
        int i = 0;
        while (i < 15) {
            int j = 0;
            while (j < 4) {
                SaveData.writeShort(this.chList[i][j]);
                System.out.println(new StringBuffer().append("mHeroCHList=i").append(i).append(",j=").append(j).append(",Value=").append(this.chList[i][j]).toString());
                j++;
            }
            i++;
        }
        int i2 = 0;
        while (i2 < 50) {
            int j2 = 0;
            while (j2 < 2) {
                SaveData.writeByte(this.baoBoxes[i2][j2]);
                System.out.println(new StringBuffer().append("mBaoXiang=i").append(i2).append(",j=").append(j2).append(",Value=").append(this.baoBoxes[i2][j2]).toString());
                j2++;
            }
            i2++;
        }
        int i3 = 0;
        while (i3 < this.bsList.length) {
            SaveData.writeByte(this.bsList[i3]);
            i3++;
        }
        SaveData.writeShort(this.ljSum);
        System.out.println(new StringBuffer().append("mLJSum=").append(this.ljSum).toString());
        SaveData.writeByte(this.ljTime);
        System.out.println(new StringBuffer().append("mLJTime=").append(this.ljTime).toString());
        SaveData.writeShort(this.ljMax);
        System.out.println(new StringBuffer().append("mLJMax=").append(this.ljMax).toString());
        SaveData.writeByte(this.mainLevel);
        System.out.println(new StringBuffer().append("mMainLevel=").append(this.mainLevel).toString());
        SaveData.writeShort(this.nuQi);
        System.out.println(new StringBuffer().append("mHeroNuQi=").append(this.nuQi).toString());
        SaveData.writeShort(this.lianJi);
        System.out.println(new StringBuffer().append("mHeroLianJi=").append(this.lianJi).toString());
        // The map id and position written here come back as loadIndex, loadX and loadY.
        SaveData.writeByte(BossAi.GameState.getMapId());
        System.out.println(new StringBuffer().append("MapUI=").append(BossAi.GameState.getMapId()).toString());
        SaveData.writeInt(BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex));
        System.out.println(new StringBuffer().append("X=").append(BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex)).toString());
        SaveData.writeInt(BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex));
        System.out.println(new StringBuffer().append("Y=").append(BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex)).toString());
        SaveData.writeShort(this.lastLevel);
        System.out.println(new StringBuffer().append("mHeroLastLevel=").append(this.lastLevel).toString());
        SaveData.writeByte(this.levelOpen);
        System.out.println(new StringBuffer().append("mHeroIsLevelOpen=").append(this.levelOpen).toString());
        SaveData.writeInt(heroFs);
        System.out.println(new StringBuffer().append("mHeroFS=").append(heroFs).toString());
        SaveData.writeInt(statA);
        SaveData.writeInt(statB);
        SaveData.writeInt(statC);
        SaveData.writeInt(statD);
        SaveData.writeInt(scoreTotal);
        SaveData.writeByte(this.savedLevel);
        SaveData.close();
    }

    /**
     * Does nothing when the record cannot be opened. Otherwise it reads fields in the order
     * saveState writes them, and each read must match the width of its write, or every later field
     * shifts.
     */
    public void loadState() {
        if (SaveData.openRead(SAVE_NAME)) {
            this.hp = SaveData.readShort();
            System.out.println(new StringBuffer().append("mHeroHp=").append(this.hp).toString());
            this.maxHp = SaveData.readShort();
            System.out.println(new StringBuffer().append("mHeroHpMax=").append(this.maxHp).toString());
            this.mp = SaveData.readShort();
            System.out.println(new StringBuffer().append("mHeroMp=").append(this.mp).toString());
            this.maxMp = SaveData.readShort();
            System.out.println(new StringBuffer().append("mHeroMpMax=").append(this.maxMp).toString());
            this.ml = SaveData.readByte();
            System.out.println(new StringBuffer().append("mHeroML=").append(this.ml).toString());
            this.mlMax = SaveData.readByte();
            System.out.println(new StringBuffer().append("mHeroMLMax=").append(this.mlMax).toString());
            this.bao = SaveData.readByte();
            System.out.println(new StringBuffer().append("mHeroBao=").append(this.bao).toString());
            this.baoMax = SaveData.readByte();
            System.out.println(new StringBuffer().append("mHeroBaoMax=").append(this.baoMax).toString());
            this.bsSum = SaveData.readByte();
            System.out.println(new StringBuffer().append("mHeroBSSum=").append(this.bsSum).toString());
            this.chIndex = SaveData.readByte();
            System.out.println(new StringBuffer().append("mHeroCHIndex=").append(this.chIndex).toString());
            int i = 0;
            while (i < 15) {
                int j = 0;
                while (j < 4) {
                    this.chList[i][j] = SaveData.readShort();
                    System.out.println(new StringBuffer().append("mHeroCHList=i").append(i).append(",j=").append(j).append(",Value=").append(this.chList[i][j]).toString());
                    j++;
                }
                i++;
            }
            int i2 = 0;
            while (i2 < 50) {
                int j2 = 0;
                while (j2 < 2) {
                    this.baoBoxes[i2][j2] = SaveData.readByte();
                    System.out.println(new StringBuffer().append("mBaoXiang=i").append(i2).append(",j=").append(j2).append(",Value=").append(this.baoBoxes[i2][j2]).toString());
                    j2++;
                }
                i2++;
            }
            int i3 = 0;
            while (i3 < this.bsList.length) {
                this.bsList[i3] = SaveData.readByte();
                System.out.println(new StringBuffer().append("mHeroBSList=i").append(i3).append(",Value=").append(this.bsList[i3]).toString());
                i3++;
            }
            this.ljSum = SaveData.readShort();
            System.out.println(new StringBuffer().append("mLJSum=").append(this.ljSum).toString());
            this.ljTime = SaveData.readByte();
            System.out.println(new StringBuffer().append("mLJTime=").append(this.ljTime).toString());
            this.ljMax = SaveData.readShort();
            System.out.println(new StringBuffer().append("mLJMax=").append(this.ljMax).toString());
            this.mainLevel = SaveData.readByte();
            System.out.println(new StringBuffer().append("mMainLevel=").append(this.mainLevel).toString());
            this.nuQi = SaveData.readShort();
            System.out.println(new StringBuffer().append("mHeroNuQi=").append(this.nuQi).toString());
            this.lianJi = SaveData.readShort();
            System.out.println(new StringBuffer().append("mHeroLianJi=").append(this.lianJi).toString());
            // Read where saveState wrote the map id; it is only stored here, not applied.
            this.loadIndex = SaveData.readByte();
            System.out.println(new StringBuffer().append("mLoadLevelIndex=").append(this.loadIndex).toString());
            this.loadX = SaveData.readInt();
            System.out.println(new StringBuffer().append("mLoadHeroX=").append(this.loadX).toString());
            this.loadY = SaveData.readInt();
            System.out.println(new StringBuffer().append("mLoadHeroY=").append(this.loadY).toString());
            this.lastLevel = SaveData.readShort();
            System.out.println(new StringBuffer().append("mHeroLastLevel=").append(this.lastLevel).toString());
            this.levelOpen = SaveData.readByte();
            System.out.println(new StringBuffer().append("mHeroIsLevelOpen=").append(this.levelOpen).toString());
            heroFs = SaveData.readInt();
            System.out.println(new StringBuffer().append("mHeroFS=").append(heroFs).toString());
            statA = SaveData.readInt();
            statB = SaveData.readInt();
            statC = SaveData.readInt();
            statD = SaveData.readInt();
            scoreTotal = SaveData.readInt();
            this.savedLevel = SaveData.readByte();
            SaveData.close();
            // Only the position is applied right away, after SaveData is closed.
            BossAi.sprites.setPosition(BossAi.heroList, BossAi.heroIndex, this.loadX, this.loadY);
        }
    }
}

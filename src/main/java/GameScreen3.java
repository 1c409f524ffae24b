/*
 * Draws the in-game HUD (hero health bar, corner icons, a blinking marker and a boss health bar),
 * shows timed or key-dismissed text messages, and runs a paged shop panel and a hint screen. Items
 * granted in the shop are stored as six bytes plus a coin count in the djsmssave record, which
 * initialize reads or creates and saveProgress rewrites in the same order. The shop and hint flow
 * moves GameCanvas.screen from SCREEN_SHOP to SCREEN_MENU, SCREEN_MAP or SCREEN_HELP. Messages of
 * mode 120 freeze the Loader until the confirm key is pressed. Static methods start and stop one
 * looping MIDI player. initialize must run before any drawing or message call, and release nulls
 * the fields those calls use.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.engine.view.hud.HudView;
import game.engine.logic.BossAi;
import game.engine.media.Audio;
import game.engine.platform.Canvas2;
import game.engine.media.HelpPanel;
import game.engine.platform.ImageDrawer;
import game.core.platform.SaveData;

public class GameScreen3 {
    /**
     * Of these codes, the shown code uses only CODE_FIFTY_SEVEN and CODE_EIGHTY_ONE, as message
     * types for showMessage, where a type also selects a row of strings.
     */
    public static final byte CODE_FOUR = 4;
    public static final byte CODE_NINETEEN = 19;
    public static final byte CODE_THIRTY_FOUR = 34;
    public static final byte CODE_THIRTY_FIVE = 35;
    public static final byte CODE_THIRTY_SIX = 36;
    public static final byte CODE_THIRTY_SEVEN = 37;
    public static final byte CODE_THIRTY_EIGHT = 38;
    public static final byte CODE_THIRTY_NINE = 39;
    public static final byte CODE_FORTY = 40;
    public static final byte CODE_FORTY_ONE = 41;
    public static final byte CODE_FORTY_TWO = 42;
    public static final byte CODE_FORTY_THREE = 43;
    public static final byte CODE_FORTY_FOUR = 44;
    public static final byte CODE_FORTY_FIVE = 45;
    public static final byte CODE_FORTY_SIX = 46;
    public static final byte CODE_FORTY_SEVEN = 47;
    public static final byte CODE_FORTY_EIGHT = 48;
    public static final byte CODE_FORTY_NINE = 49;
    public static final byte CODE_FIFTY = 50;
    public static final byte CODE_FIFTY_ONE = 51;
    public static final byte CODE_FIFTY_TWO = 52;
    public static final byte CODE_FIFTY_THREE = 53;
    public static final byte CODE_FIFTY_FOUR = 54;
    public static final byte CODE_FIFTY_FIVE = 55;
    public static final byte CODE_FIFTY_SIX = 56;
    public static final byte CODE_FIFTY_SEVEN = 57;
    public static final byte CODE_FIFTY_EIGHT = 58;
    public static final byte CODE_FIFTY_NINE = 59;
    public static final byte CODE_SIXTY_FOUR = 64;
    public static final byte CODE_SIXTY_FIVE = 65;
    public static final byte CODE_SIXTY_SEVEN = 67;
    public static final byte CODE_SEVENTY_SEVEN = 77;
    public static final byte CODE_SEVENTY_EIGHT = 78;
    public static final byte CODE_SEVENTY_NINE = 79;
    public static final byte CODE_EIGHTY = 80;
    public static final byte CODE_EIGHTY_ONE = 81;
    public static final byte CODE_EIGHTY_TWO = 82;
    public static final byte CODE_EIGHTY_THREE = 83;
    public static final byte CODE_ELEVEN = 11;
    public static final byte CODE_FIFTEEN = 15;
    public static final byte CODE_ZERO = 0;
    public static final byte CODE_ONE = 1;
    public static final byte CODE_TWO = 2;
    public static final byte CODE_THREE = 3;
    public static final byte LEVEL_FOUR = 4;
    public static final byte CODE_FIVE = 5;
    public static final byte CODE_SIX = 6;
    /**
     * Name of the save record that initialize and saveProgress open; both use the same field
     * order, so the two must change together.
     */
    public static final String djsmssave = "djsmssave";

    public static final byte CODE_TEN = 10;
    private static final byte LEVEL_LIMIT = 5;
    /**
     * Coin total, written as an int after the six item bytes; useItem(5) adds 10000 to it.
     */
    public int coins=0;
    private GameCanvas owner;
    public HudView ui;

    /**
     * Text rows loaded from /str.txt; showMessage uses a message type as a row index, and getRow
     * hands out a row itself, not a copy.
     */
    private short[][] strings;
    private final short baseWidth = (short) 174;
    private final byte baseLevel = (byte) 4;
    private final byte offset = (byte) -5;
    private final byte limit = (byte) 84;
    /**
     * Frame counter for the blinking marker in paint; it runs from 0 to 100 and then wraps to 0.
     */
    private byte animTick = (byte) 0;
    /**
     * Type of the current message; 120 marks a modal message that ignores the timer and waits for
     * key code 5.
     */
    private byte currentMode = (byte) 0;
    /**
     * True while a message is being shown; drawMessage clears it when the timer runs out and
     * onKeyPressed clears it on a key.
     */
    private boolean active = false;
    /**
     * Frames left for a timed message; showMessage sets it to 40 and drawMessage counts it down
     * unless the mode is 120.
     */
    private byte timer = (byte) 0;
    private ImageDrawer messageBox = new ImageDrawer();
    private short textX;
    private short panelWidth;
    private short textY;
    private short panelHeight;
    private short textOffset;
    /**
     * Set once a mode-120 message has frozen the Loader, so that drawMessage freezes it only once.
     */
    private boolean paused = false;
    private HelpPanel shopPanel = new HelpPanel();
    /**
     * Flag set to 1 by useItem(0); closeShop then sends a non-numbered panel straight back to the
     * map without calling onMenuBack.
     */
    private byte itemA = (byte) 0;
    /**
     * Used as a count rather than a flag: useItem(6) sets it to 5, onCancelKey takes one away per
     * use, and closeShop shows the hint only while it is above 0.
     */
    private byte itemB = (byte) 0;
    private byte itemC = (byte) 0;
    private byte itemD = (byte) 0;
    private byte itemE = (byte) 0;
    private byte itemF = (byte) 0;

    private int cachedWidth = BossAi.screenWidth;

    /**
     * Shop panel state: 0 shows paged text, 1 hands drawing and keys to the settings screen, and 2
     * only waits for key 13 to close.
     */
    int panelMode;
    /**
     * Which shop text to show, passed to settings.getText and settings.open; closeShop uses it to
     * choose the next screen.
     */
    int panelIndex;
    private ImageDrawer hintBox = new ImageDrawer();
    private String[] words;
    private HelpPanel helpPanel = new HelpPanel();
    byte selectedOption = (byte) 0;
    private boolean suspended = false;
    /**
     * True only while midiPlayer has started; playMidi refuses to start a second player and
     * stopMidi acts only when it is set.
     */
    public static boolean midiLoaded;
    public static Player midiPlayer;
    public static byte midiVolume = 0;
    /**
     * Limits playMidi to a single retry when its matching error comes up, so the retry cannot
     * recurse without end.
     */
    private static boolean midiRetried;

    public GameScreen3() {
    }

    /**
     * Drops the text rows, owner and HUD and disposes the message box; after this any paint or
     * message call would hit the null fields.
     */
    public void release() {
        this.strings = (short[][]) null;
        this.owner = null;
        this.ui.release();
        this.ui = null;
        this.messageBox.dispose();
        this.messageBox = null;
    }

    /**
     * Loads the palette, HUD image data, text rows, saved items and menu words, in that order. An
     * IOException in any step is logged and skips every later step, so an error while loading the
     * HUD leaves strings and words unloaded.
     */
    public void initialize(GameCanvas owner) {
        try {
           this.owner = owner;
            ImageDrawer.setPalette(new int[]{0, 16777215, 16711680, 16711680, 255, 16711935}, 14, 14);
            this.ui = new HudView();
            this.ui.load("ui.dat", "/ui.bin");
            this.strings = ImageDrawer.loadStrings("/str.txt");
            // When no record can be opened for reading, a new one is written with the current
            // defaults (all items 0, coins 0); otherwise the saved values replace them in the same
            // order.
            if (!SaveData.openRead(djsmssave)) {
            	SaveData.openWrite(djsmssave,10);
            	SaveData.writeByte(itemA);
            	SaveData.writeByte(itemB);
            	SaveData.writeByte(itemC);
            	SaveData.writeByte(itemD);
            	SaveData.writeByte(itemE);
            	SaveData.writeByte(itemF);
            	SaveData.writeInt(coins);
            } else {
            	itemA=SaveData.readByte();
            	itemB=SaveData.readByte();
            	itemC=SaveData.readByte();
            	itemD=SaveData.readByte();
            	itemE=SaveData.readByte();
            	itemF=SaveData.readByte();
            	coins=SaveData.readInt();
            }
            // The record is closed on both paths before the word list is read.
            SaveData.close();
            loadWords("/menuword.dat");
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("zj_Init:").append(ex.toString()).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Fills a dark bar of the given width and 9 pixels high, then tiles 16-pixel frames over it,
     * clipped to the filled share. The frame comes from progressType: 0 gives 26, 1 gives 46, 2
     * gives 27, 3 gives 28, and any other type keeps 26. A max of 0 makes the clip division throw.
     */
    private void drawProgressBar(Canvas2 canvas, int x, int y, int value, int max, int width, int progressType) {
        int i = 0;
        byte v1 = (byte) (width / 16);
        int v2 = 26;
        // Any width of at least 16 gets one tile more than width / 16, which covers the remainder:
        // width 84 gives 5 + 1 = 6 tiles, 96 pixels, trimmed by the clip. A width under 16 gives 0
        // tiles.
        if (width / 16 != 0) {
           v1++;
         }
        switch (progressType) {
            case 0:
                v2 = 26;
                break;
            case 1:
               v2 = 46;
                break;
            case 2:
                v2 = 27;
                break;
            case 3:
                v2 = 28;
                break;
         }
        canvas.setClip(0, 0, BossAi.screenWidth, BossAi.screenHeight);
        canvas.setColor(40, 32, 136);
        canvas.fillRect(x, y, width, 9);
        // The clip width is the filled share: value 50 of max 200 on width 84 gives 4200 / 200 =
        // 21 pixels.
        canvas.setClip(x, y, (width * value) / max, 9);
        while (i < v1) {
           canvas.drawFrame(this.ui.getImage(), v2, x + (i * 16), y, 0);
            i++;
         }
        canvas.setClip(0, 0, BossAi.screenWidth, BossAi.screenHeight);
     }

    /**
     * Draws the HUD base, the hero health bar, a corner icon, a blinking marker and, while a boss
     * is set, a boss bar, resetting the full-screen clip between parts.
     */
    public void paint(Canvas2 canvas) {
        this.ui.drawHud(canvas, 0, new int[1], -92, -15 );
        // Health values above 1000 are cut to 999 before drawing, and the cut is written back to
        // the hero.
        if (GameCanvas.heroGame.maxHp > 1000) {
           GameCanvas.heroGame.maxHp = 999;
         }
        if (GameCanvas.heroGame.hp > 1000) {
           GameCanvas.heroGame.hp = 999;
         }
        // The bar is skipped at 0 health or below, so a negative value never gives a negative clip
        // width.
        if (GameCanvas.heroGame.hp > 0) {
            drawProgressBar(canvas, 46, 14, GameCanvas.heroGame.hp, GameCanvas.heroGame.maxHp, 84, 0);
         }
        canvas.setClip(0, 0, BossAi.screenWidth, BossAi.screenHeight);
        // Map 12 has no corner icon; otherwise it is drawn at the bottom left when the layout is
        // mirrored and at the bottom right when it is not.
        if (BossAi.GameState.getMapId() != 12) {
            if (BossAi.mirrored) {
                this.ui.drawHud(canvas, 1, new int[1], 0, BossAi.screenHeight - 23);
            } else {
                this.ui.drawHud(canvas, 1, new int[1], BossAi.screenWidth - 40, BossAi.screenHeight - 23);
            }
        }
        // From map 3 on, while bsSum is positive, the marker switches between frames 9 and 19
        // every two paints: ticks 0 and 1 use frame 9, ticks 2 and 3 use frame 19.
        if (BossAi.GameState.getMapId() >= 3 && GameCanvas.heroGame.bsSum > 0) {
            this.animTick = (byte) (this.animTick + 1);
            if (this.animTick > (byte) 100) {
                this.animTick = (byte) 0;
            }
            if (this.animTick % 4 < 2) {
                BossAi.drawSprite(canvas, 66, 9, BossAi.centerX - 7, BossAi.screenHeight - 15, false);
            } else {
                BossAi.drawSprite(canvas, 66, 19, BossAi.centerX - 7, BossAi.screenHeight - 15, false);
            }
        }
        // The boss bar spans the screen less 10 pixels on each side, and its red fill is param 0
        // over param 1 of that span: on a 240-pixel screen the span is 220, and 30 of 60 fills 110
        // pixels.
        if (HeroGame.bossIndex != -1) {
            int hp = BossAi.sprites.getParam(1, HeroGame.bossIndex, 0);
            int mp = BossAi.sprites.getParam(1, HeroGame.bossIndex, 1);
            short width = (short) (BossAi.screenWidth - 20);
            canvas.setColor(255, 0, 0);
            canvas.fillRect(10, BossAi.screenHeight - 40, (width * hp) / mp, 5);
            canvas.setColor(255, 255, 255);
            canvas.drawRect(10, BossAi.screenHeight - 40, width, 5);
         }
     }

    public short[] getRow(int row) {
       return this.strings[row];
     }

    /**
     * Returns true when the key dismissed a message. While a message is up and the hero action is
     * 22, keys are ignored.
     */
    public boolean onKeyPressed(int keyCode) {
        if ((this.active && BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 22)) {
            return false;
         }
        // A normal message is dismissed by any key, and only while it is active; a mode-120
        // message is dismissed only by key code 5.
        if (this.currentMode != 120) {
            if (this.active) {
                this.active = false;
                this.paused = false;
                // Dismissing message 57 at once shows message 81, so the two appear as a chain.
                if (this.currentMode == CODE_FIFTY_SEVEN) {
                    System.out.println("\u94a5\u5319\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
                    showMessage(CODE_EIGHTY_ONE, null);
                }
                return true;
             }
         } else if (keyCode != 5 || !this.active) {
            return false;
        } else {
            this.active = false;
            this.paused = false;
            // The loader is returned to state 0 only when the owner's loader state is 0. This
            // undoes the Loader.setFrozen(1) that showMessage and drawMessage make for mode 120.
            if (GameCanvas.subState == GameCanvas.MODE_NONE) {
                Loader.setFrozen((byte) 0);
             }
            return true;
         }
        return false;
     }

    /**
     * Hides the message from outside without a key press and, when the owner's loader state is 0,
     * unfreezes the Loader the same way a key press does.
     */
    public void dismissMessage() {
        this.active = false;
        if (GameCanvas.subState == GameCanvas.MODE_NONE) {
            Loader.setFrozen((byte) 0);
         }
     }

    /**
     * Pass null to show the strings row numbered by messageType, or give the text directly; either
     * way the box spans the whole screen width and is centred vertically. Any exception, such as a
     * type beyond the rows, is logged and leaves the message partly set up.
     */
    public void showMessage(byte messageType, short[] msgText) {
        try {
            this.currentMode = messageType;
          this.active = true;
          // A timed message lasts 40 calls of drawMessage; mode 120 does not count down.
          this.timer = (byte) 40;
          this.panelWidth = (short) BossAi.screenWidth;
          this.messageBox.clear();
          if (msgText == null) {
                this.messageBox.setText(this.strings[messageType], this.panelWidth - 20, BossAi.screenHeight, false, 1);
                // The centring offset for one line: a panel 240 wide with a text width of 10 times
                // 12 entries gives (240 - 120) / 2 = 60.
                this.textOffset = (short) ((this.panelWidth - (this.messageBox.getWidth() * this.strings[this.currentMode].length)) / 2);
            } else {
                this.messageBox.setText(msgText, this.panelWidth - 20, BossAi.screenHeight, false, 1);
                this.textOffset = (short) ((this.panelWidth - (this.messageBox.getWidth() * msgText.length)) / 2);
             }
            byte lineCount = (byte) this.messageBox.getCount();
            this.textX = (short) 0;
            // The height is one cell per laid-out line plus 20 pixels of padding: 2 lines of
            // 16-pixel cells give 52, and on a 320-pixel screen textY is (320 - 52) / 2 = 134.
            this.panelHeight = (short) ((this.owner.gameScreen.getColorScheme().cellSize * lineCount) + 20);
            this.textY = (short) ((BossAi.screenHeight - this.panelHeight) / 2);
            // A modal message freezes the Loader at once unless the hero action is 22; otherwise
            // drawMessage freezes it on the first frame it draws.
            if (messageType == 120 && BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 22) {
                this.paused = true;
                Loader.setFrozen((byte) 1);
             }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("showTs:").append(e.toString()).toString());
         }
     }

    /**
     * Called each frame to draw the active message over the game; it draws nothing while suspended
     * or while the hero action is 22.
     */
    public void drawMessage(Canvas2 canvas) {
        if (this.suspended) {
         } else if (this.active && BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 22) {
         } else if (this.active) {
             if (this.currentMode == 120 && !this.paused) {
                this.paused = true;
                Loader.setFrozen((byte) 1);
                // A hero action of 1 is reset to 0 once the modal message starts.
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 1) {
                    BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte) 0);
                 }
            }
            // The owner's script VM advances once for each frame a message is drawn.
            this.owner.scriptVm.tick();
             byte b;
             // The countdown runs before drawing, so the frame on which the timer reaches 0 is
             // still drawn: from 40, the box shows for 40 frames.
             if (this.currentMode != 120) {
                    b = (byte) (this.timer - 1);
                this.timer = b;
                }
             if (this.timer <= 0) {
                this.active = false;
             }
            this.ui.drawBox(canvas, 0, this.textX, this.textY, this.panelWidth, this.panelHeight);
            canvas.setColor(255, 255, 255);
            // A single line is drawn at the centring offset from showMessage; more lines start at
            // a fixed 10-pixel inset.
            if (this.messageBox.getCount() == 1) {
                this.messageBox.draw(canvas, this.textX + this.textOffset, this.textY + 10);
             } else {
                 this.messageBox.draw(canvas, this.textX + 10, this.textY + 10);
             }
            // Mode-120 messages add an icon in the bottom-right corner of the box.
            if (this.currentMode == 120) {
               BossAi.drawSprite(canvas, 66, 33, (this.textX + this.panelWidth) - 15, (this.textY + this.panelHeight) - 15, false);
             }
         }
     }

    /**
     * Reports a message as hidden while the hero action is 22, matching drawMessage and
     * onKeyPressed, which also skip it then.
     */
    public boolean isShowing() {
        if ((this.active && BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 22)) {
            return false;
         }
        return this.active;
     }

    public byte getMode() {
       return this.currentMode;
     }

    /**
     * Maps indexes 0 to 9 to the codes 48 to 57, 10 to 44 and 11 to 47; any other index falls back
     * to 49. For example index 3 gives 51. showHint uses this to put the itemB count into the hint
     * text.
     */
    public short mapKeyCode(int itemIndex) {
        int keyCode = 49;
        switch (itemIndex) {
            case 0:
                keyCode = 48;
                break;
            case 1:
                keyCode =49;
                break;
            case 2:
                keyCode = 50;
                break;
            case 3:
                keyCode = 51;
                break;
            case 4:
                keyCode = 52;
                break;
            case 5:
                keyCode = 53;
                break;
            case 6:
               keyCode = 54;
               break;
            case 7:
                keyCode = 55;
                break;
            case 8:
                keyCode = 56;
                break;
            case 9:
                keyCode = 57;
                break;
            case 10:
                keyCode = 44;
                break;
            case 11:
               keyCode = 47;
                break;
         }
       return (short) keyCode;
     }

    /**
     * Returns a new array with the first array's entries followed by the second's. A null input
     * counts as empty, so two nulls give a zero-length array rather than null.
     */
    public short[] concatShorts(short[] shortArray1, short[] shortArray2) {
        short[] shortArray3 = (short[]) null;
        int totalLength = 0;
        int index = 0;
        if (shortArray1 != null) {
            totalLength = 0 + shortArray1.length;
         }
        if (shortArray2 != null) {
            totalLength += shortArray2.length;
         }
        shortArray3 = new short[totalLength];
        try {
            int outIndex = 0;
            if (shortArray1 != null) {
                for (int i = 0; i < shortArray1.length; i++) {
                    shortArray3[outIndex] = shortArray1[i];
                    outIndex++;
                 }
                // index counts how many inputs were copied and is used only in the error log.
                index++;
             }
            if (shortArray2 != null) {
                for (int i = 0; i < shortArray2.length; i++) {
                    shortArray3[outIndex] = shortArray2[i];
                    outIndex++;
                 }
                index++;
             }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("GetShort;").append(e.toString()).toString());
            System.out.println(new StringBuffer().append("aIndex=").append(index).toString());
         }
       return shortArray3;
     }

    public byte getItemA() {
       return this.itemA;
     }

    public byte getItemB() {
       return this.itemB;
     }

    public byte getItemC() {
       return this.itemC;
     }

    public byte getItemD() {
       return this.itemD;
     }

    public byte getItemE() {
       return this.itemE;
     }

    public byte getItemF() {
       return this.itemF;
     }

    /**
     * Fills the whole screen with the box, then draws mode 0 as paged text with a page counter and
     * two soft-key labels, or mode 1 through the settings screen.
     */
    public void paintShop(Canvas2 canvas) {
        int panelX = 20;
        int panelY = 20;
        int panelWidth = BossAi.screenWidth - 40;
        int panelHeight = BossAi.screenHeight - 40;
       this.ui.drawBox(canvas, 0, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
        switch (panelMode) {
            case 0:
               canvas.setColor(255, 255, 255);
               this.shopPanel.draw(canvas, panelX, panelY);
               // The page counter shows only when there is more than one page, centred
               // horizontally 60 pixels above the panel's bottom edge.
               if (this.shopPanel.getPageCount() > 1) {
                   canvas.drawString(new StringBuffer().append(this.shopPanel.getPage()).append(" / ").append(this.shopPanel.getPageCount()).toString(), (BossAi.screenWidth / 2), ((panelY + panelHeight) - 60), 17);
                 }
                canvas.drawString("点播", 12, BossAi.screenHeight - 30, 0);
                canvas.drawString("返回", (BossAi.screenWidth - 36), BossAi.screenHeight - 30, 0);
               break;
            case 1:
                GameCanvas.gameScreen.settings.setBackground(0xffffff);
                GameCanvas.gameScreen.settings.draw(GameScreen2.graphics);
                // When the settings screen reaches its final state, it moves on to its next state
                // and its pending item is granted through useItem, which also saves.
                if (GameCanvas.gameScreen.settings.state == GameCanvas.gameScreen.settings.finalState) {
                    GameCanvas.gameScreen.settings.state = GameCanvas.gameScreen.settings.nextState;
                    useItem(GameCanvas.gameScreen.settings.pendingItem);
                }
                break;
         }
     }

    /**
     * Grants item 0 to 6: items 0 to 4 set one flag each to 1, item 5 adds 10000 coins, and item 6
     * sets the itemB count to 5. Any other value changes nothing but is still saved.
     */
    public void useItem(int item) {
        switch (item) {
            case 0:
               this.itemA = (byte) 1;
               break;
            case 1:
               this.itemC = (byte) 1;
               break;
            case 2:
                this.itemD = (byte) 1;
                break;
            case 3:
                this.itemE = (byte) 1;
                break;
            case 4:
                this.itemF = 1;
               break;
            case 5:
                coins=coins+10000;
               break;
            case 6:
                this.itemB = (byte) 5;
               break;
         }
       saveProgress();
     }

    /**
     * Rewrites the djsmssave record with the six item bytes and then the coin count; the order
     * must match the read in initialize.
     */
    void saveProgress() {
    	SaveData.openWrite(djsmssave,10);
    	SaveData.writeByte(itemA);
    	SaveData.writeByte(itemB);
    	SaveData.writeByte(itemC);
    	SaveData.writeByte(itemD);
    	SaveData.writeByte(itemE);
    	SaveData.writeByte(itemF);
    	SaveData.writeInt(coins);
    	SaveData.close();
    }

    /**
     * Stores the mode and text index, switches to the shop screen and lays out the text for that
     * index in a panel 40 pixels smaller than the screen each way.
     */
    public void openShop(int mode, int itemIndex) {
        int panelX = 20;
        int panelY = 20;
        int panelWidth = BossAi.screenWidth - 40;
        int panelHeight = BossAi.screenHeight - 40;
        this.panelMode = (byte) mode;
        this.panelIndex = (byte) itemIndex;
        GameCanvas.screen = GameCanvas.SCREEN_SHOP;
        // Earlier text is cleared first, so reopening the shop never shows the previous panel's
        // pages.
        if (!this.shopPanel.isEmpty()) {
           this.shopPanel.clear();
         }
        // visible height is rounded down to whole text lines
        int cellHeight = ((panelHeight - 60) / this.owner.gameScreen.getColorScheme().cellSize) * this.owner.gameScreen.getColorScheme().cellSize;
        // With a 320-pixel screen the panel is 280 high; less 60 leaves 220, and with 16-pixel
        // cells that rounds down to 13 lines, 208 pixels.
        this.shopPanel.setText(GameCanvas.gameScreen.settings.getText(this.panelIndex), panelWidth, cellHeight, false, 0);
     }

    /**
     * Pops the owner's state, picks the next screen from panelIndex and the item state, and then
     * resets the panel to mode 0 and index 0.
     */
    public void closeShop() {
        this.owner.gameScreen.popState();
        // Text indexes 1 to 5 return to the menu.
        if (this.panelIndex > (byte) 0 && this.panelIndex < (byte) 6) {
           GameCanvas.screen = GameCanvas.SCREEN_MENU;
        } else if (this.panelIndex == 6) {
            if (this.panelIndex == (byte) 6) {
                if (this.itemB > (byte) 0) {
                   showHint();
                 } else {
                   GameCanvas.screen = GameCanvas.SCREEN_MAP;
                 }
            } else {
               GameCanvas.screen = GameCanvas.SCREEN_MAP;
            }
            if (this.itemB <= (byte) 0) {
               this.owner.gameScreen.onMenuBack();
               saveProgress();
            }
        } else if (this.itemA == (byte) 1) {
           GameCanvas.screen = GameCanvas.SCREEN_MAP;
        } else {
           this.owner.gameScreen.onMenuBack();
           GameCanvas.screen = GameCanvas.SCREEN_MAP;
         }
        this.panelMode = (byte) 0;
        this.panelIndex = (byte) 0;
     }

    /**
     * Handles keys for the shop according to panelMode; mode 0 pages the text and mode 1 passes
     * keys to handleSelection.
     */
    public void onShopKey(int keyCode) {
        switch (this.panelMode) {
            case 0:
                // Keys 14 and 0 go to the next page, and keys 15 and 1 to the previous one.
                if (keyCode == 14 || keyCode == 0) {
                   this.shopPanel.nextPage();
                 } else if (keyCode == 15 || keyCode == 1) {
                   this.shopPanel.previousPage();
                 } else if (keyCode == 13) {
                   this.shopPanel.clear();
                    closeShop();
                } else if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
                   if (!this.shopPanel.isEmpty()) {
                       if (this.shopPanel.isLastPage()) {
                           this.panelMode = 1;
                           GameCanvas.gameScreen.settings.open(this.panelIndex, 0);
                         }
                     }
                 }
                System.out.println("shopKeyState0000");
               break;
            case 1:
                if (handleSelection(keyCode)) {
                    closeShop();
                 }
                System.out.println("shopKeyState11111");
               break;
            case 2:
                if (keyCode == 13) {
                    closeShop();
                 }
               break;
         }
     }

    /**
     * Returns true when the shop should close, judged from the settings screen's state. State 1:
     * key 12 goes back to returnState and key 13 closes. State 3: keys 12, 18 and 4 call the
     * settings' onMenuBack, and key 13 closes the settings and the shop. State 5: keys 12, 18 and
     * 4 close. Any other state or key returns false.
     */
    public boolean handleSelection(int keyCode) {
       switch (GameCanvas.gameScreen.settings.state) {
            case 1:
                if (keyCode != 12) {
                        if (keyCode == 13) {
                           return true;
                         }
                    } else {
                   GameCanvas.gameScreen.settings.state = GameCanvas.gameScreen.settings.returnState;
                    }
               break;
            case 3:
                if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
                    GameCanvas.gameScreen.settings.onMenuBack();
                } else if (keyCode == 13) {
                    GameCanvas.gameScreen.settings.close();
                    return true;
                }
               break;
            case 5:
                if (keyCode == 12 || keyCode == 18 || keyCode == 4) {
                   return true;
                }
               break;
         }
       return false;
     }

    public byte getItemBLevel() {
       return this.itemB;
     }

    /**
     * Draws the hint screen: a full-screen box, the hint text at 15, 20 and the bottom soft-key
     * bar.
     */
    public void paintHelp(Canvas2 canvas) {
       this.ui.drawBox(canvas, 0, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
     canvas.setColor(255, 255, 255);
    this.hintBox.draw(canvas, 15, 20);
      drawFrame(canvas);
     }

    /**
     * Builds the hint from row 65, the code for the current itemB count and row 66, then switches
     * to the help screen. With itemB at 5, the middle entry is 53.
     */
    public void showHint() {
     this.hintBox.clear();
       short[] hintText = new short[1];
       hintText[0] = mapKeyCode(this.itemB);
      hintText = concatShorts(concatShorts(getRow(65), hintText), getRow(66));
       this.hintBox.setText(hintText, (BossAi.screenWidth - 30), BossAi.screenHeight - 40, true, 0);
        GameCanvas.screen = GameCanvas.SCREEN_HELP;
     }

    /**
     * Keys 4 and 12 use up one itemB, refill health and mana to their maxima and return to the
     * map; key 13 returns to the map through onMenuBack without using any.
     */
    public void onCancelKey(int keyCode) {
        if (keyCode == 4 || keyCode == 12) {
          this.itemB = (byte) (this.itemB - 1);
           GameCanvas.heroGame.hp = GameCanvas.heroGame.maxHp;
           GameCanvas.heroGame.mp = GameCanvas.heroGame.maxMp;
           GameCanvas.screen = GameCanvas.SCREEN_MAP;
             } else if (keyCode == 13) {
            GameCanvas.screen = GameCanvas.SCREEN_MAP;
           this.owner.gameScreen.onMenuBack();
         }
     }

    /**
     * Returns a word loaded by loadWords; the index must be below the count read from the file.
     */
    public String getWord(int index) {
       return this.words[index];
     }

    /**
     * Reads a word list: a 2-byte count, then for each word a 2-byte length followed by that many
     * UTF-8 bytes. Any read or decode error is logged, and words keeps whatever entries were
     * filled before it, or stays null if the count itself failed.
     */
    private void loadWords(String resourcePath) {
        byte[] lenBuf = (byte[]) null;
        DataInputStream is = null;
        int index = 0;
        Object obj = new Object();
        try {
            is = new DataInputStream(obj.getClass().getResourceAsStream(resourcePath));
            lenBuf = new byte[2];
            is.readFully(lenBuf);
            // The count and lengths are little-endian: the bytes 0x03 0x00 give 3 words.
            short count = readShort(lenBuf);
            this.words = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] sLenBuf = new byte[2];
                is.readFully(sLenBuf);
                // A length of 0x8000 or more reads back as a negative short, so the array
                // allocation throws and the load stops at that word.
                byte[] strBuf = new byte[readShort(sLenBuf)];
                is.readFully(strBuf);
                this.words[index] = decodeText(strBuf);
                System.out.println(new StringBuffer().append("data=").append(this.words[index]).toString());
                index++;
             }
            is.close();
            lenBuf = (byte[]) null;
            is = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("LoadData:").append(e.toString()).toString());
            e.printStackTrace();
         }
     }

    // little-endian 16-bit value
    private short readShort(byte[] buf) {
        // The low byte comes first: the bytes 0x2C 0x01 give 0x012C, which is 300.
        short low = 0;
        low = (short) (((short) (buf[0] & 255)) | ((short) ((buf[1] & 255) << 8)));
       return low;
     }

    /**
     * Decodes the bytes as UTF-8 and trims surrounding whitespace; if decoding throws, the error
     * is logged and an empty string is returned.
     */
    private String decodeText(byte[] buf) {
        String result = "";
        try {
            result = new String(buf, "UTF-8").trim();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getString:").append(ex.toString()).toString());
         }
       return result;
     }

    /**
     * Stops drawMessage from drawing and resets selectedOption to 0.
     */
    public void suspend() {
        this.suspended = true;
       this.selectedOption = (byte) 0;
     }

    public boolean isSuspended() {
       return this.suspended;
     }

    public void paintSuspended(Canvas2 canvas) {
        if (!this.suspended || !this.owner.scriptVm.isBusy()) {
         }
     }

    public void onTimer(int timerId) {
     }

    /**
     * Draws the bottom soft-key bar from frame 13, four times, and two key icons from frames 47
     * and 48, swapped between left and right when the layout is mirrored.
     */
    public void drawFrame(Canvas2 canvas) {
        canvas.drawFrameTransformed(this.ui.getImage(), 13, 0, BossAi.screenHeight - 24, 0, 2);
        canvas.drawFrame(this.ui.getImage(), 13, 20, BossAi.screenHeight - 24, 0);
        canvas.drawFrameTransformed(this.ui.getImage(), 13, BossAi.screenWidth - 40, BossAi.screenHeight - 24, 0, 2);
        canvas.drawFrame(this.ui.getImage(), 13, BossAi.screenWidth - 20, BossAi.screenHeight - 24, 0);
        if (!BossAi.mirrored) {
            canvas.drawFrame(this.ui.getImage(), 47, 8, BossAi.screenHeight - 19, 0);
            canvas.drawFrame(this.ui.getImage(), 48, (BossAi.screenWidth - 40) + 6, BossAi.screenHeight - 19, 0);
            return;
         }
        canvas.drawFrame(this.ui.getImage(), 48, 8, BossAi.screenHeight - 19, 0);
        canvas.drawFrame(this.ui.getImage(), 47, (BossAi.screenWidth - 40) + 6, BossAi.screenHeight - 19, 0);
     }

    /**
     * Starts one looping MIDI track from the resource path "/" + name at volume 30. It does
     * nothing when audio is disabled or a track is already playing, so stopMidi must run before
     * another track can start.
     */
    public static void playMidi(String name) {
        Object dummy = new Object();
        try {
            if (!Audio.isEnabled() || midiLoaded) {
             } else {
               midiVolume = 30;
               midiPlayer = Manager.createPlayer(dummy.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()), "audio/midi");
              // A loop count of -1 repeats the track until it is stopped; prefetch comes before
              // start so the volume control can be set first.
              midiPlayer.setLoopCount(-1);
              midiPlayer.prefetch();
              ((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(midiVolume);
              midiPlayer.start();
              midiLoaded = true;
             }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Open mid Err ").append(e).toString());
            // The player that failed to start is closed, since stopMidi skips it while midiLoaded
            // is false. For this specific MediaException text, playback is started again once
            // with the same name. Any other error is only logged, and midiLoaded stays false.
            if (midiPlayer != null) {
               midiPlayer.close();
             }
            // The retry runs stopMidi first and sets midiRetried around the nested call, so a
            // second failure with the same text is only logged.
            if (e.toString().equals("javax.microedition.media.MediaException: -18") && !midiRetried) {
               stopMidi();
               midiRetried = true;
               playMidi(name);
               midiRetried = false;
             }
        }
     }

    /**
     * Closes the playing track and clears midiLoaded; an exception during realize or close is
     * logged, and midiLoaded then stays true.
     */
    public static void stopMidi() {
        try {
            if (midiLoaded) {
                midiPlayer.realize();
                midiPlayer.close();
               midiLoaded = false;
             }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Close Mid Err ").append(e).toString());
         }
     }
}

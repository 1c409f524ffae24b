/*
 * Implements ScriptHost for a ScriptRunner that loads .str scripts from /script/. evaluate answers
 * value codes, checkCondition answers condition codes, and executeOp runs commands against
 * BossAi's sprites and screen, GameCanvas.heroGame and screen3. Several commands set private state
 * (dialog, menu, wait state, kill counter, loop counter, text mode, pause) that draw paints, the
 * getters expose, and onKeyInput, addKill or later ops clear. The ops that start a wait (19, 20,
 * 36, 39) return false, and the condition codes with the same numbers report when that wait has
 * ended.
 */
import game.engine.script.runtime.ScriptHost;
import game.engine.script.runtime.ScriptRunner;
import game.engine.logic.BossAi;
import game.engine.logic.MathUtil;
import game.engine.platform.Canvas2;
import game.engine.platform.ImageDrawer;

public class ScriptVm implements ScriptHost {
    final byte maxCells = 5;
    final byte maxRows = 5;
    final byte maxCols = 5;

    ScriptRunner script;

    private boolean paused = false;
    private GameCanvas owner;

    /**
     * Op 56 sets flagEnabled; op 50 sets rightLimit from arg0 and op 51 puts it back to -1.
     */
    public boolean flagEnabled = false;
    public int rightLimit = -1;

    /**
     * A value of -1 in dialogOpen, menuOpen or waitState means inactive; counter and loopCounter
     * count down toward 0.
     */
    private byte dialogOpen = -1;
    private byte menuOpen = -1;
    private byte menuTick = 0;
    private ImageDrawer dialog = new ImageDrawer();
    private byte waitState = -1;
    private byte counter = 0;
    private short loopCounter = 0;
    private boolean textEnabled = false;
    private boolean running = true;
    public byte tickCounter = 0;

    public ScriptVm(GameCanvas owner) {
        this.owner = owner;
        // This object is passed as the runner's host, together with the three size limits above.
        script = new ScriptRunner(this, false, maxCells, maxRows, maxCols);
        script.load("/script/", ".str");
    }

    public void dispose() {
        script.close();
        script = null;
        owner = null;
    }

    public int evaluate(int code) {
        // Codes 30 to 34 read data for list arg0 and index arg1, and 45 returns the mainLevel that
        // op 44 stores. Any other code comes back unchanged, so evaluate(7) returns 7.
        switch (code) {
            case 30:
                return MathUtil.pick(this.script.getArg(0), this.script.getArg(1));
            case 31:
                return BossAi.sprites.getX(this.script.getArg(0), this.script.getArg(1));
            case 32:
                return BossAi.sprites.getY(this.script.getArg(0), this.script.getArg(1));
            case 33:
                return BossAi.sprites.getAction(this.script.getArg(0), this.script.getArg(1));
            case 34:
                return BossAi.sprites.getDirection(this.script.getArg(0), this.script.getArg(1));
            case 45:
                return GameCanvas.heroGame.mainLevel;
        }
        return code;
    }

    public boolean checkCondition(int cond) {
        switch (cond) {
            case 0:
            case 1:
            case 4:
                return BossAi.screenInfo.isReady();
            case 19:
                // This counts down the value op 19 stored, so after op 19 with 3 the checks return
                // false, false, then true. Starting from 0, the short goes negative and only
                // reaches 0 again after wrapping through its whole range.
                --this.loopCounter;
                if (this.loopCounter == 0) {
                    return true;
                }
                return false;
            case 20:
                // Conditions 20, 36 and 39 pass once onKeyInput closes the dialog, once onKeyInput
                // or op 40 clears the wait, and once addKill brings the counter to 0.
                if (this.dialogOpen != -1) {
                    return false;
                }
                return true;
            case 36:
                if (this.waitState != -1) {
                    return false;
                }
                return true;
            case 39:
                // The counter must reach exactly 0: starting at 3, addKill(2) twice leaves -1, and
                // this stays false.
                if (this.counter != 0) {
                    return false;
                }
                return true;
            case 41:
                int heroX = BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex);
                int threshold = this.script.getArg(0);
                int direction = this.script.getArg(1);
                // Direction 0 needs the hero strictly right of arg0 and direction 1 strictly left;
                // any other direction never passes.
                if (direction == 0 && heroX > threshold || direction == 1 && heroX < threshold) {
                    return true;
                }
                return false;
            case 46:
                if (!GameCanvas.screen3.isShowing()) {
                    return true;
                }
                return false;
            case 49:
                int unitIndex = BossAi.sprites.findIndex(this.script.getArg(0), this.script.getArg(1));
                int current = BossAi.sprites.getParam(this.script.getArg(0), unitIndex, 0);
                int maximum = BossAi.sprites.getParam(this.script.getArg(0), unitIndex, 1);
                // A negative current counts as 0. For example, 30 of a maximum of 200 gives 15, so
                // arg2 20 passes unless the hero's action is 22; a maximum of 0 throws
                // ArithmeticException.
                if (current < 0) {
                    current = 0;
                }
                if (current * 100 / maximum <= this.script.getArg(2) && BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 22) {
                    return true;
                }
                return false;
            case 52:
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 0) {
                    return true;
                }
                // When the hero's action isn't 0, case 52 leaves the switch, and the test after it
                // returns whether the action equals arg0, as case 55 does.
                break;
            case 55:
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == this.script.getArg(0)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
        if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == this.script.getArg(0)) {
            return true;
        }
        return false;
    }

    public boolean executeOp(int op) {
        // result stays false unless a case sets it, so ops that break without setting it return
        // false, as do codes with no case (9, 14 to 17, 21, 22, 25 to 34, 45 and anything
        // unlisted).
        boolean result = false;
        switch (op) {
            case 0:
                BossAi.screenInfo.setTarget(this.script.getArg(0), this.script.getArg(1));
                // The op returns true only when arg2 is 1; ops 1 and 4 follow the same rule.
                if (this.script.getArg(2) == 1) {
                    result = true;
                }

                return result;
            case 1:
                if (this.script.getArg(0) == 1) {
                    // Direction codes: 0 adds arg1 to y, 1 subtracts arg1 from y, 2
                    // subtracts arg1 from x, and 3 adds arg1 to x.
                    BossAi.screenInfo.setPosition(BossAi.screenInfo.getCameraX(), BossAi.screenInfo.getCameraY() - this.script.getArg(1));
                } else if (this.script.getArg(0) == 2) {
                    BossAi.screenInfo.setPosition(BossAi.screenInfo.getCameraX() - this.script.getArg(1), BossAi.screenInfo.getCameraY());
                } else if (this.script.getArg(0) == 0) {
                    BossAi.screenInfo.setPosition(BossAi.screenInfo.getCameraX(), this.script.getArg(1) + BossAi.screenInfo.getCameraY());
                } else if (this.script.getArg(0) == 3) {
                    BossAi.screenInfo.setPosition(BossAi.screenInfo.getCameraX() + this.script.getArg(1), BossAi.screenInfo.getCameraY());
                }

                // With an unknown direction in arg0 the camera stays put, but arg2 still decides
                // the result.
                if (this.script.getArg(2) == 1) {
                    result = true;
                }

                break;
            case 2:
                BossAi.screenInfo.setFlag(this.script.getArg(0), this.script.getArg(1));
                return true;
            case 3:
                BossAi.screenInfo.setValue(this.script.getArg(0), this.script.getArg(1));
                return true;
            case 4:
                int spriteIndex = BossAi.sprites.findIndex(this.script.getArg(0), this.script.getArg(1));
                if (this.script.getArg(2) == 1) {
                    result = true;
                }

                // For list 2 the hero's list and index are used, and the index found above is
                // ignored.
                if (this.script.getArg(0) == 2) {
                    BossAi.screenInfo.placeSprite(BossAi.heroList, BossAi.heroIndex, 12, 12);
                } else {
                    BossAi.screenInfo.placeSprite(this.script.getArg(0), spriteIndex, 12, 12);
                }

                break;
            case 5:
                int side = this.script.getArg(0);
                int modeIndex = this.script.getArg(1);
                // Side 2 passes arg1 through as the index; any other side first looks arg1 up with
                // findIndex.
                if (side != 2) {
                    modeIndex = BossAi.sprites.findIndex(side, this.script.getArg(1));
                }

                BossAi.screenInfo.follow(side, modeIndex);
                return true;
            case 6:
                BossAi.screenInfo.setRegion(this.script.getArg(0), this.script.getArg(1), this.script.getArg(2), this.script.getArg(3));
                return true;
            case 7:
                BossAi.screenInfo.stopFollowing();
                return true;
            case 8:
                // When arg1 is 71 nothing is added, yet the op still returns true. The arguments
                // are reordered (arg3 and arg4 come second and third, arg2 goes last), and each
                // byte cast keeps the low 8 bits, so 300 becomes 44.
                if (this.script.getArg(1) != 71) {
                    BossAi.sprites.addSprite(this.script.getArg(0), this.script.getArg(3), this.script.getArg(4), ((short) this.script.getArg(1)), ((byte) this.script.getArg(5)), ((byte) this.script.getArg(6)), ((byte) this.script.getArg(7)), ((byte) this.script.getArg(8)), ((byte) this.script.getArg(9)), ((byte) this.script.getArg(2)));
                }

                return true;
            case 10:
                // List 2 uses arg1 directly as the index; other lists look it up and print the
                // index and the four arguments to standard output before moving.
                if (this.script.getArg(0) == 2) {
                    BossAi.sprites.setPosition(this.script.getArg(0), this.script.getArg(1), this.script.getArg(2), this.script.getArg(3));
                } else {
                    int unitIndex = BossAi.sprites.findIndex(this.script.getArg(0), this.script.getArg(1));
                    System.out.println(new StringBuffer().append("tIndex======").append(unitIndex).toString());
                    System.out.println(new StringBuffer().append("Value=").append(this.script.getArg(0)).append(",Value2=").append(this.script.getArg(1)).append(",Value3=").append(this.script.getArg(2)).append(",Value4=").append(this.script.getArg(3)).toString());
                    BossAi.sprites.setPosition(this.script.getArg(0), unitIndex, this.script.getArg(2), this.script.getArg(3));
                }

                return true;
            case 11:
                int stateIndex = 0;
                // For the hero's list arg1 is already an index, and other lists translate it with
                // findIndex; op 12 does the same before setting the direction.
                if (this.script.getArg(0) == BossAi.heroList) {
                    stateIndex = this.script.getArg(1);
                } else {
                    stateIndex = BossAi.sprites.findIndex(this.script.getArg(0), this.script.getArg(1));
                }

                BossAi.sprites.setAction(this.script.getArg(0), stateIndex, ((byte) this.script.getArg(2)));
                return true;
            case 12:
                int flagIndex = 0;
                if (this.script.getArg(0) == BossAi.heroList) {
                    flagIndex = this.script.getArg(1);
                } else {
                    flagIndex = BossAi.sprites.findIndex(this.script.getArg(0), this.script.getArg(1));
                }

                BossAi.sprites.setDirection(this.script.getArg(0), flagIndex, ((byte) this.script.getArg(2)));
                return true;
            case 13:
                int visibleIndex = BossAi.sprites.findIndex(this.script.getArg(0), this.script.getArg(1));
                // If findIndex returns -1, removal is skipped, but the op still returns true.
                if (visibleIndex != -1) {
                    BossAi.sprites.setRemoved(this.script.getArg(0), visibleIndex, true);
                }

                return true;
            case 18:
                this.script.advance();
                return true;
            case 19:
                this.loopCounter = ((short) this.script.getArg(0));
                break;
            case 20:
                // Text operand 2 goes into the same ImageDrawer that op 37 fills, so a later op 37
                // replaces this dialog's text.
                this.dialogOpen = ((byte) this.script.getArg(0));
                this.dialog.clear();
                this.dialog.setText(this.script.getText(2), BossAi.screenWidth - 20, 50, false, -2);
                break;
            case 23:
                // Keys 2 and 3 (left and right) are released, in that order, before the text flag
                // is set, so the hero stops.
                this.owner.onKeyReleased(2);
                this.owner.onKeyReleased(3);
                this.textEnabled = true;
                return true;
            case 24:
                this.textEnabled = false;
                return true;
            case 35:
                if (this.script.getArg(0) == -1) {
                    GameCanvas.gameScreen.onMenuBack();
                } else {
                    // Target 13 from a map id below 12 clears charKeys slots 4 to 7 to -1 and
                    // refills hp and mp before the load is requested.
                    if (this.script.getArg(0) == 13 && BossAi.GameState.getMapId() < 12) {
                        GameCanvas.heroGame.charKeys[4] = -1;
                        GameCanvas.heroGame.charKeys[5] = -1;
                        GameCanvas.heroGame.charKeys[6] = -1;
                        GameCanvas.heroGame.charKeys[7] = -1;
                        GameCanvas.heroGame.hp = GameCanvas.heroGame.maxHp;
                        GameCanvas.heroGame.mp = GameCanvas.heroGame.maxMp;
                    }

                    GameCanvas.heroGame.loadIndex = ((byte) this.script.getArg(0));
                    GameCanvas.heroGame.busy = true;
                }

                return true;
            case 36:
                // Sets the wait state that onKeyInput clears and adds a list-4 sprite with 66 as
                // its short argument, placed at the hero's x and 15 pixels above the hero's
                // collision top; the op returns false.
                this.waitState = ((byte) this.script.getArg(0));
                int heroX = BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex);
                int heroMaskY = BossAi.sprites.getCollisionTop(BossAi.heroList, BossAi.heroIndex);
                BossAi.sprites.addSprite(4, heroX, heroMaskY - 15, ((short) 66), ((byte) this.script.getArg(0)), ((byte) 3), ((byte) 99), ((byte) 0), ((byte) 0), ((short) 0));
                break;
            case 37:
                // Resetting menuTick makes drawMenu wait a full 31 draws before the first page
                // turn.
                this.menuOpen = (byte) 0;
                this.menuTick = (byte) 0;
                this.dialog.clear();
                this.dialog.setText(this.script.getText(0), BossAi.screenWidth - 20, 50, false, -2);
                return true;
            case 38:
                this.menuOpen = -1;
                return true;
            case 39:
                this.counter = ((byte) this.script.getArg(0));
                break;
            case 40:
                this.waitState = -1;
                return true;
            case 41:
                break;
            case 42:
                return true;
            case 43:
                if (this.script.getArg(0) == 0) {
                    this.running = true;
                } else {
                    this.running = false;
                }

                return true;
            case 44:
                // Stored as a byte and read back by evaluate code 45.
                GameCanvas.heroGame.mainLevel = ((byte) this.script.getArg(0));
                return true;
            case 46:
                GameCanvas.screen3.showMessage(((byte) this.script.getArg(0)), this.script.getText(1));
                break;
            case 47:
                this.paused = true;
                return true;
            case 48:
                this.paused = false;
                return true;
            case 49:
                break;
            case 50:
                this.rightLimit = this.script.getArg(0);
                return true;
            case 51:
                this.rightLimit = -1;
                return true;
            case 52:
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 0) {
                    break;
                }

                return true;
            case 53:
                // The shop opens only outside MenuScreen.MODE_NORMAL and when screen3.getItemA()
                // is 0, and the game screen state is pushed first.
                if (MenuScreen.mode != MenuScreen.MODE_NORMAL && GameCanvas.screen3.getItemA() == 0) {
                    GameCanvas.gameScreen.pushState();
                    GameCanvas.screen3.openShop(0, 0);
                }

                return true;
            case 54:
                GameCanvas.heroGame.bsSum = ((byte) this.script.getArg(0));
                return true;
            case 55:
                if (BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == this.script.getArg(0)) {
                    return true;
                }

                return false;
            case 56:
                if (this.script.getArg(0) == 1) {
                    this.flagEnabled = true;
                } else {
                    this.flagEnabled = false;
                }

                return true;
        }

        return result;
    }

    public int getRightLimit() {
        return this.rightLimit;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void tick() {
        // Because the counter wraps after 100, it lies between 0 and 100 after each call;
        // drawDialog advances it once per draw.
        ++this.tickCounter;
        if (this.tickCounter > 100) {
            this.tickCounter = 0;
        }
    }

    private void drawDialog(Canvas2 canvas) {
        this.tick();
        canvas.setColor(0, 0, 0xFF);
        // The dialog is a 70-pixel band along the bottom: a blue fill with box style 6 over it,
        // text 10 pixels in and 60 above the bottom, and drawSprite with 66 and 33 at 15 pixels
        // from the bottom-right corner.
        canvas.fillRect(0, BossAi.screenHeight - 70, BossAi.screenWidth, 70);
        GameCanvas.screen3.ui.drawBox(canvas, 6, 0, BossAi.screenHeight - 70, BossAi.screenWidth, 70);
        canvas.setColor(0xFF, 0xFF, 0xFF);
        this.dialog.draw(canvas, 10, BossAi.screenHeight - 60);
        BossAi.drawSprite(canvas, 66, 33, BossAi.screenWidth - 15, BossAi.screenHeight - 15, false);
    }

    private void drawMenu(Canvas2 canvas) {
        canvas.setColor(0, 0, 0xFF);
        canvas.fillRect(0, BossAi.centerY - 45, BossAi.screenWidth, 70);
        // menuTick counts draws, and the draw that takes it past 30 turns a page and restarts the
        // count, so pages turn every 31 draws.
        ++this.menuTick;
        if (this.menuTick > 30) {
            this.dialog.nextPage();
            this.menuTick = 0;
        }

        GameCanvas.screen3.ui.drawBox(canvas, 6, 0, BossAi.centerY - 45, BossAi.screenWidth, 70);
        canvas.setColor(0xFF, 0xFF, 0xFF);
        this.dialog.draw(canvas, 10, BossAi.centerY - 45 + 10);
    }

    public void addKill(byte amount) {
        // There is no lower bound, so the byte can drop below 0 or wrap.
        this.counter -= amount;
    }

    public void draw(Canvas2 canvas) {
        // Dialog and menu are independent, so both can draw in one frame, and both show the same
        // ImageDrawer text.
        if (this.dialogOpen != -1) {
            this.drawDialog(canvas);
        }

        if (this.menuOpen != -1) {
            this.drawMenu(canvas);
        }
    }

    /**
     * Returns dialogOpen, not menuOpen.
     */
    public byte getMenuState() {
        return this.dialogOpen;
    }

    public void onKeyInput(int key) {
        // Key 5 or 13 turns the dialog page or closes it after the last page, and the same key
        // still goes through the wait handling below.
        if (this.dialogOpen != -1 && (key == 5 || key == 13)) {
            if (this.dialog.hasNext()) {
                this.dialog.nextPage();
            } else {
                this.dialogOpen = -1;
            }
        }

        // Wait state 2 is released by key 0 or 14, state 4 by 2 or 16, state 5 by 4 or 18, and
        // state 6 by 3, 17, 4 or 18, since case 6 falls through to the final check. Any other
        // state, including -1, is left alone.
        switch (this.waitState) {
            case 2:
                if (key == 0 || key == 14) {
                    this.waitState = -1;
                }

                return;
            case 4:
                if (key == 2 || key == 16) {
                    this.waitState = -1;
                }

                return;
            case 5:
                break;
            case 6:
                if (key == 3 || key == 17) {
                    this.waitState = -1;
                }
                break;
            default:
                return;
        }

        if (key == 4 || key == 18) {
            this.waitState = -1;
        }
    }

    public byte getWaitState() {
        return this.waitState;
    }

    public boolean isBusy() {
        // menuOpen is not tested here, so an open menu by itself does not make the VM busy.
        if (this.dialogOpen != -1 || this.textEnabled) {
            return true;
        }

        return false;
    }

    public boolean isTextEnabled() {
        return this.textEnabled;
    }
}

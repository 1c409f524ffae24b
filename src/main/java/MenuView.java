/*
 * Base screen view with mostly empty hooks, plus shared drawing for a loading bar, a pause screen
 * and two soft-key labels, and key handling that restarts the background music. The owner
 * back-reference set by setOwner is used by onKeyEvent, drawLoading and drawPaused, so setOwner
 * must run before them. drawOverlay and handleInput hand drawing and keys to the shop on
 * GameCanvas.screen3.
 */
import game.engine.logic.BossAi;
import game.engine.platform.Canvas2;

public class MenuView {

    /** screen 反向引用 */
    GameScreen owner;

    protected void setOwner(GameScreen owner) {
        this.owner = owner;
    }

    protected void onShow() {
    }

    protected void onKeyEvent(int keyCode, int action) {
        // 指定按键事件时通知场景,并按当前状态重新播放背景音乐
        if (action == 0 && (keyCode == 12 || keyCode == 18 || keyCode == 4)) {
            owner.resumeIfIdle();
            if (owner.state == 3) {
                // Map ids in 13–22, 43–53, 62–67, 76–79 or 84–90 (inclusive) pick "ry.mid" and all
                // others pick "rx.mid", so map 50 gets "ry.mid" and map 23 gets "rx.mid"; states
                // other than 2 and 3 change no music.
                if (BossAi.GameState.getMapId() >= 13 && BossAi.GameState.getMapId() <= 22 || BossAi.GameState.getMapId() >= 43 && BossAi.GameState.getMapId() <= 53 || BossAi.GameState.getMapId() >= 62 && BossAi.GameState.getMapId() <= 67 || BossAi.GameState.getMapId() >= 76 && BossAi.GameState.getMapId() <= 79 || BossAi.GameState.getMapId() >= 84 && BossAi.GameState.getMapId() <= 90) {
                    GameScreen3.playMidi("ry.mid");
                } else {
                    GameScreen3.playMidi("rx.mid");
                }
            } else if (owner.state == 2) {
                GameScreen3.playMidi("mn.mid");
            }
        }
    }

    protected void onPointer(int x, int y) {
    }

    protected void onTouch(int x, int y) {
    }

    protected void drawLoading(Canvas2 g, int count, int total) {
        g.fillScreen(0, 0, 0);
        g.setColor(0x00ffffff);
        // The white bar is total pixels wide and centered, and the yellow fill starts at the same
        // left edge and is count pixels wide. With screenWidth 240, total 200 and count 100, the
        // bar starts at x 20 and half of it is yellow; a count above total runs past the bar.
        g.fillRect((BossAi.screenWidth - total) / 2, BossAi.screenHeight - 20, total, 3);
        g.setColor(0x00ffff00);
        g.fillRect((BossAi.screenWidth - total) / 2, BossAi.screenHeight - 20, count, 3);
        g.setColor(0x00ffffff);
        // The label's x sits four wide-glyph widths from getColorScheme(), plus one pixel, left of
        // centerX.
        g.drawString("读取中....请稍候", BossAi.centerX - 1 - owner.getColorScheme().charWidth('帮') * 4, BossAi.screenHeight - 50, 0);
    }

    protected void drawPaused(Canvas2 g) {
        g.fillScreen(0, 0, 0);
        g.setColor(0x00ffffff);
        g.drawString("暂停", BossAi.centerX - owner.getColorScheme().charWidth('帮'), BossAi.centerY - 30, 0);
        g.drawString("按5键继续", BossAi.centerX - owner.getColorScheme().charWidth('帮') * 3, BossAi.centerY, 0);
    }

    protected void onSelect(int key) {
    }

    protected void setColor(int index) {
    }

    protected void drawLeft(Canvas2 g, byte colorIndex, int type, int param2, int param3, int param4) {
        // Only colorIndex is used: the message is drawn 15 pixels in from the left edge, and
        // drawRight mirrors it from the right.
        g.drawString(GameScreen.messages[colorIndex], 15, BossAi.screenHeight - 5, 36);
    }

    protected void drawRight(Canvas2 g, byte colorIndex, int type, int param2, int param3, int param4) {
        g.drawString(GameScreen.messages[colorIndex], BossAi.screenWidth - 15, BossAi.screenHeight - 5, 40);
    }

    protected void onHide() {
    }

    protected void onUpdate() {
    }

    protected void drawOverlay(Canvas2 g) {
        GameCanvas.screen3.paintShop(g);
    }

    protected void handleInput(int key) {
        // Forwards keys to the shop on screen3; MenuView itself keeps no input state here.
        GameCanvas.screen3.onShopKey(key);
    }
}

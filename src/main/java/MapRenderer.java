/*
 * Draws outline overlays of the map state held in BossAi onto a Canvas2: a grid of positive cell
 * values, boxes for each sprite that isn't removed, and labelled boxes for the records in
 * BossAi.GameState. drawAll is the entry point. It draws the grid when showBackground is set,
 * always calls drawTiles (which checks four more toggles per box), and draws the records when
 * showLabels is set. Sprite and record boxes go through drawCell for screen conversion, while the
 * grid is laid out from the offsets in BossAi.screenInfo.bounds. loadConfig fills the hero start
 * and map offsets from a file, and all state is static and shared.
 */
import java.io.IOException;
import game.engine.logic.BossAi;
import game.engine.logic.HudLayer;
import game.engine.logic.ScreenInfo;
import game.engine.platform.Canvas2;
import game.engine.platform.ConfigReader;

public class MapRenderer {
    /**
     * Each toggle gates one layer: showBackground the value grid, showLabels the GameState
     * records, showItems the blue sprite bounds, showEffects the green collision box, showUnits
     * the red attack box and showOverlay the magenta HudLayer box.
     */
    public static boolean showBackground = true;
    public static boolean showItems = true;
    public static boolean showUnits = true;
    public static boolean showEffects = true;
    public static boolean showOverlay = true;
    public static boolean showGrid = false;
    public static boolean showLabels = true;

    /**
     * Colors are packed as 0x00RRGGBB for setColor(int), so blue sits in the low byte.
     */
    static int colorBlue = 0x000000ff;
    static int colorRed = 0x00ff0000;
    static int colorGreen = 0x0000ff00;
    static int colorMagenta = 0x00ff00ff;
    static int colorCyan = 0x0000ffff;

    public static int heroStartX = 120;
    public static int heroStartY = 160;
    public static int offsetX = 0;
    public static int sizeX = 120;
    public static int sizeY = 160;
    public static int cellSize = 16;
    public static int cellGap = 16;
    public static int mapTop = 0;
    public static int mapLeft = 0;

    /**
     * The five ints are read in a fixed order: the hero's start x and y, offsetX, mapTop and
     * mapLeft. Any change to the file layout must keep this order.
     */
    public static void loadConfig(String fileName) throws IOException {
        // Each field is written as soon as its int is read, so if a later readInt throws, the
        // earlier fields keep their new values and the rest keep their old ones, while finally
        // still closes the reader.
        ConfigReader reader = new ConfigReader();
        try {
            reader.load(fileName);
            heroStartX = reader.readInt();
            heroStartY = reader.readInt();
            offsetX = reader.readInt();
            mapTop = reader.readInt();
            mapLeft = reader.readInt();
        } finally {
            reader.close();
        }
        reader = null;
    }

    public static void drawAll(Canvas2 g) {
        if (showBackground) {
            drawStatusGrid(g);
        }
        drawTiles(g);
        if (showLabels) {
            drawItems(g);
        }
    }

    public static void drawHud(Canvas2 g, int param2) {
    }

    static void drawItems(Canvas2 g) {
        // 每条记录占 9 个整数
        int offset = 0;
        for (int i = 0; i < BossAi.GameState.size(); i++) {
            g.setColor(0x00ff00ff);
            // Stored values are shifted left by shiftX or shiftY, so with shiftX 2 a stored x of 5
            // becomes 20; w and h are scaled the same way.
            int x = BossAi.GameState.get(offset) << ScreenInfo.shiftX;
            int y = BossAi.GameState.get(offset + 1) << ScreenInfo.shiftY;
            int w = BossAi.GameState.get(offset + 2) << ScreenInfo.shiftX;
            int h = BossAi.GameState.get(offset + 3) << ScreenInfo.shiftY;
            drawCell(g, x, y, w, h);
            int tag = BossAi.GameState.get(offset + 4);
            int subTag = BossAi.GameState.get(offset + 5);
            g.drawString(new StringBuffer().append(tag).append("_").append(subTag).toString(), ScreenInfo.toScreenX(x + w / 2), ScreenInfo.toScreenY(y + h / 2), 17);
            offset += 9;
        }
    }

    static void drawTiles(Canvas2 g) {
        for (int i = 0; i < BossAi.sprites.getListCount(); i++) {
            for (int j = 0; j < BossAi.sprites.getCount(i); j++) {
                if (!BossAi.sprites.isRemoved(i, j)) {
                    if (showItems) {
                        g.setColor(colorBlue);
                        int x = BossAi.sprites.getX(i, j);
                        int y = BossAi.sprites.getY(i, j);
                        int w = BossAi.sprites.getWidth(i, j);
                        int h = BossAi.sprites.getHeight(i, j);
                        drawCell(g, x, y, w, h);
                    }
                    if (showEffects) {
                        g.setColor(colorGreen);
                        int mx = BossAi.sprites.getCollisionLeft(i, j);
                        int my = BossAi.sprites.getCollisionTop(i, j);
                        int mw = BossAi.sprites.getBoxWidth(i, j);
                        int mh = BossAi.sprites.getBoxHeight(i, j);
                        drawCell(g, mx, my, mw, mh);
                    }
                    if (showUnits) {
                        g.setColor(colorRed);
                        int hx = BossAi.sprites.getAttackLeft(i, j);
                        int hy = BossAi.sprites.getAttackTop(i, j);
                        int hw = BossAi.sprites.getAttackWidth(i, j);
                        int hh = BossAi.sprites.getAttackHeight(i, j);
                        drawCell(g, hx, hy, hw, hh);
                    }
                    if (showOverlay) {
                        g.setColor(colorMagenta);
                        int cx = HudLayer.getHudX(i, j);
                        int cy = HudLayer.getHudY(i, j);
                        int cw = HudLayer.getHudW(i, j);
                        int ch = HudLayer.getHudH(i, j);
                        drawCell(g, cx, cy, cw, ch);
                    }
                }
            }
        }
    }

    /**
     * Only the top-left corner is converted to screen space; width and height reach drawRect
     * unchanged.
     */
    static void drawCell(Canvas2 g, int x, int y, int w, int h) {
        int sx = ScreenInfo.toScreenX(x);
        int sy = ScreenInfo.toScreenY(y);
        g.drawRect(sx, sy, w, h);
    }

    static void drawStatusGrid(Canvas2 g) {
        // xStart and yStart are the first column and row under the offsets in bounds[0][3] and
        // bounds[1][3], and xFirst and yFirst say how far that cell starts before the edge. For
        // example, an offset of 50 with cell width 16 gives xStart 3 and xFirst -2, because Java's
        // remainder keeps the sign of -50.
        int xStart = BossAi.screenInfo.bounds[0][3] / BossAi.screenInfo.gridSize[1];
        int yStart = BossAi.screenInfo.bounds[1][3] / BossAi.screenInfo.gridSize[2];
        int xFirst = -BossAi.screenInfo.bounds[0][3] % BossAi.screenInfo.gridSize[1];
        int yFirst = -BossAi.screenInfo.bounds[1][3] % BossAi.screenInfo.gridSize[2];
        int xPos = xFirst;
        int yPos = yFirst;
        // Rows and columns stop at gridSize[4] and gridSize[3], or sooner once the next cell would
        // start at or past bounds[1][14] or bounds[0][14]; gridValues is indexed [row][col].
        for (int row = yStart; row < BossAi.screenInfo.gridSize[4]; row++) {
            for (int col = xStart; col < BossAi.screenInfo.gridSize[3]; col++) {
                if (BossAi.screenInfo.gridValues[row][col] > 0) {
                    // For a positive cell, a black rectangle inset by one pixel is drawn inside a
                    // white one, then the value is drawn twice at the same point, white then
                    // black, so the black text ends on top.
                    g.setColor(0, 0, 0);
                    g.drawRect(xPos + 1, yPos + 1, BossAi.screenInfo.gridSize[1] - 2, BossAi.screenInfo.gridSize[2] - 2);
                    g.setColor(255, 255, 255);
                    g.drawRect(xPos, yPos, BossAi.screenInfo.gridSize[1], BossAi.screenInfo.gridSize[2]);
                    g.drawString(new StringBuffer().append("").append(BossAi.screenInfo.gridValues[row][col]).toString(), xPos + BossAi.screenInfo.gridSize[1] / 2, yPos + 2, 17);
                    g.setColor(0, 0, 0);
                    g.drawString(new StringBuffer().append("").append(BossAi.screenInfo.gridValues[row][col]).toString(), xPos + BossAi.screenInfo.gridSize[1] / 2, yPos + 2, 17);
                }
                xPos += BossAi.screenInfo.gridSize[1];
                if (xPos >= BossAi.screenInfo.bounds[0][14]) {
                    xPos = xFirst;
                    break;
                }
            }
            xPos = xFirst;
            yPos += BossAi.screenInfo.gridSize[2];
            if (yPos >= BossAi.screenInfo.bounds[1][14]) {
                return;
            }
        }
    }
}

// STAND-IN for the SMS billing SDK: it sends no SMS and always answers "unpaid" (see below).
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing SDK, not the SDK: it sends no SMS and always answers "unpaid".
 * A purchase goes confirm (1) -> sending (returnState) -> failed (3) and grants nothing. Only a
 * test may make it answer "paid", by setting testPaid; then sending goes to finalState, and
 * GameScreen3 grants pendingItem and moves on to nextState (5, done).
 *
 * States: 0 idle, 1 confirm, 2 sending (returnState), 3 failed, 4 paid (finalState), 5 done
 * (nextState).
 */
public class Settings {
    /** Set only by tests: purchases succeed. The game never sets it. */
    public static boolean testPaid = false;

    public int state = 0;

    public int returnState = 2;

    public int finalState = 4;

    public int nextState = 5;

    public int pendingItem = -1;

    private int background = 0xffffff;

    private String title = "";

    private int width;

    private int height;

    private static final String[] ITEM_TEXTS = {
        "开启完整游戏：解锁后面的全部关卡。",
        "道具一：解锁特殊能力一。",
        "道具二：解锁特殊能力二。",
        "道具三：解锁特殊能力三。",
        "道具四：解锁特殊能力四。",
        "金币：立即获得10000金币。",
        "复活：获得5次复活机会，倒下后可以原地复活。",
    };

    private static final String NOTICE = "\n（本版本不含短信计费，购买不会成功。）";

    public Settings() {
    }

    /** Keeps the title and the screen size; the codes and files are those of the real SDK and unused here. */
    public void init(MIDlet midlet, String codeA, String codeB, String smcFile, String smtFile, String title,
            String text, int version, int type, int screenW, int screenH) {
        this.title = title;
        this.width = screenW;
        this.height = screenH;
    }

    /** Starts the purchase of item: the confirm state. Works from any state. */
    public void open(int item, int mode) {
        pendingItem = item;
        state = 1;
    }

    /** Cancels: back to idle. */
    public void close() {
        state = 0;
    }

    /** From the failed state, back to confirm to try again. */
    public void onMenuBack() {
        if (state == 3) {
            state = 1;
        }
    }

    /** The shop description of item. */
    public String getText(int item) {
        if (item < 0 || item >= ITEM_TEXTS.length) {
            return NOTICE.substring(1);
        }
        return ITEM_TEXTS[item] + NOTICE;
    }

    public void setBackground(int rgb) {
        background = rgb;
    }

    /** Paints the purchase view; the sending state is resolved here (unpaid unless a test set testPaid). */
    public void draw(Graphics g) {
        if (state == returnState) {
            state = testPaid ? finalState : 3;
        }
        int w = width > 0 ? width : g.getClipWidth();
        int h = height > 0 ? height : g.getClipHeight();
        g.setClip(0, 0, w, h);
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        Font f = g.getFont();
        int lh = f.getHeight() + 4;
        g.drawString(title, w / 2, 20, Graphics.TOP | Graphics.HCENTER);
        String line1 = "";
        String line2 = "";
        String left = "";
        String right = "";
        if (state == 1) {
            line1 = "确认购买？";
            line2 = pendingItem >= 0 && pendingItem < ITEM_TEXTS.length ? ITEM_TEXTS[pendingItem] : "";
            left = "确认";
            right = "返回";
        } else if (state == 3) {
            line1 = "购买失败";
            line2 = "本版本不含短信计费。";
            left = "重试";
            right = "返回";
        } else if (state == finalState || state == nextState) {
            line1 = "购买成功";
            left = "确认";
        }
        g.drawString(line1, w / 2, h / 2 - lh, Graphics.TOP | Graphics.HCENTER);
        drawWrapped(g, line2, 10, h / 2 + 4, w - 20, lh);
        g.drawString(left, 12, h - 30, Graphics.TOP | Graphics.LEFT);
        g.drawString(right, w - 12, h - 30, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawWrapped(Graphics g, String s, int x, int y, int w, int lh) {
        Font f = g.getFont();
        int start = 0;
        for (int i = 1; i <= s.length(); i++) {
            if (i == s.length() || f.substringWidth(s, start, i + 1 - start) > w) {
                g.drawString(s.substring(start, i), x, y, Graphics.TOP | Graphics.LEFT);
                y += lh;
                start = i;
            }
        }
    }
}

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Game constants: the shop title and text handed to the billing stand-in, the splash logo and its
 * background colour, the about text and the "more games" address (a page on this machine).
 */
public class Texts {
    public static final String settingsTitle = "道具商店";

    public static final String settingsText = "本商店的道具通过短信点播购买。";

    /** Splash background colour behind the logo. */
    public static final int bgRed = 255;

    /**
     * Each channel is 0 to 255; 255, 255, 255 gives a white background.
     */
    public static final int bgGreen = 255;

    public static final int bgBlue = 255;

    /** The about text of the main menu. */
    public static final String aboutText = "关于本游戏：\n"
            + "这是一款横版动作游戏。主角在十余个关卡中一路闯关，击败各路敌人和守关首领。"
            + "方向键移动，5键攻击，组合按键可以使出连招。连击越多，获得的分数越高。\n"
            + "游戏进度可以在存档点保存。\n"
            + "后面的关卡更加艰难：体力耗尽时要用掉一次复活机会，复活机会用完就会打开道具商店。"
            + "商店里的道具通过短信点播购买；本版本不含短信计费，购买不会成功。\n"
            + "主菜单的“更多游戏”会打开本机上的一个网页并退出游戏。\n"
            + "祝你玩得愉快！";

    /** Site names shown on the "more games" page; entry 1 is the one shown. */
    public static final String[] siteNames = { "本机", "localhost" };

    /** Opened by the "more games" page: a page on this machine. */
    public static final String moreGamesUrl = "http://localhost/";

    /** An image resource in PNG format (path from the classpath root). */
    public static Image loadImage(String path) throws IOException {
        // The path must start with '/' to be read from the classpath root. createImage throws
        // IOException when the resource is missing or cannot be decoded as an image.
        return Image.createImage(path);
    }
}

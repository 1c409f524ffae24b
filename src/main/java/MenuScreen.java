import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.media.Audio;
import game.engine.platform.Canvas2;
import game.engine.media.HelpPanel;
import game.engine.media.NumberImage;
import game.core.platform.SaveData;
import game.engine.view.hud.HudView;
import game.engine.logic.BossAi;

public class MenuScreen {
	GameScreen host;

	/**
	 * render and handleKey both switch on this value; values with no matching case draw nothing
	 * and ignore keys.
	 */
	private byte state = 0;//当前状态
	private final byte zero = 0;//开场画面 
	private final byte one = 1;//开发商
	private final byte two = 2;//是否开启音乐
	private final byte ATTRACT = 4;//按任意键开始
	private final byte MAINMENU = 5;//主菜单 
	private final byte OPTIONS = 6;//选项选择 
	private final byte HELP_SCREEN = 7;//帮助 
	private final byte ABOUT_SCREEN = 8;//关于 
	private final byte MOREGAMES = 9;//更多游戏
	private final byte NOSAVE = 10;//无保存
	private final byte EXIT = 11;//退出
	private final byte PANEL_PAUSE = 12;// 显示详细信息
	private final byte EMPTY = 13;
	private final byte fourteen = 14;
	/**
	 * render draws this state with drawBlankPanel, but handleKey has no case for it, so keys do
	 * nothing while it shows.
	 */
	private final byte fifteen = 15;//提示
	private final byte sixteen = 16;
	private final byte CREDITS = 17;
	private final byte SETTINGS = 18;

	/**
	 * Static, so the value outlives each MenuScreen instance.
	 */
	private static boolean firstRun = true;//第一次

	/**
	 * Set to 2 by loadSprites and used as the bound on selected during the intro.
	 */
	private byte screenCount = 0;//logo张数
	/**
	 * One RGB triple per logo, used as that logo's fill colour; loadSprites zeroes all of them, so
	 * each logo sits on black.
	 */
	private byte[][] counters;
	private NumberImage[] logoImages;
	private String title = "";
	private String text = "";//内容
	/**
	 * Each logo is drawn for 46 frames: tick rises from 0 to 45 over 45 frames, and the frame that
	 * finds tick at 45 still draws the logo before moving to the next one.
	 */
	private final byte maxTicks = 45;//每张logo停留帧数
	private int tick = 0;//定时
	/**
	 * Holds the logo index in the intro and the menu cursor afterwards; drawIntro resets it to 0
	 * when it leaves the intro.
	 */
	private byte selected;//选择

	private NumberImage menuTiles;//图片
	
	private HudView uiData;//界面
	private HelpPanel textPanel = new HelpPanel();

	public static byte MODE_NORMAL = 0;	
	public static byte MODE_ALT = 1;//切换
	public static byte MODE_TWO = 2;
	public static byte MODE_THREE = 3;

	/**
	 * drawMainMenu and handleMainMenuKey branch only on MODE_NORMAL and MODE_ALT.
	 */
	public static byte mode = MODE_ALT;//切换模式,不同的配置
	/**
	 * Upper bound for the menu cursor; handleMainMenuKey wraps selected within 0..itemCount-1.
	 */
	public byte itemCount = 6;//选项个数,不同的配置界面

	private int startTick = 0;//开始
	private int pad = 0;//距离
	static boolean initialized = false;//初始化
	Image moreImage = null;//创建图像
	private short spriteIndex = 0;//精灵索引
	/**
	 * Cycles through 0..10 in drawAttractScreen to blink the prompt.
	 */
	private byte blinkTimer;				// 闪烁时间
	/**
	 * Cycles through 0..6 in drawMainMenu; half of it is the outward sway of the two arrows.
	 */
	private byte scrollTick = 0;			//箭头摆动计数
	/**
	 * Filled by loadData; the menu reads entries 0, 13, 14, 15 and 16.
	 */
	private String[] strings;

	/**
	 * Must run before render or handleKey, because those use host, uiData, menuTiles and strings.
	 */
	protected void start(GameScreen host) { 
		this.host = host;
		firstRun = false; 

		if (firstRun) {//第一次
			firstRun = false;	
		}else {
			state = 5; 
		}
		
		// Both this branch and the one above set state 5 (MAINMENU), so start always opens on the
		// main menu; only the music depends on initialized, so mn.mid starts on the second and
		// later calls.
		uiData = new HudView();	 
		if (initialized == false) {
			// 没有Logo画面
			state = 5;
		} else {
			
			state = MAINMENU;
			
			GameScreen3.playMidi("mn.mid");
		}
		
		// The first IOException skips the loads after it, so if ui.dat fails, menuTiles and
		// moreImage stay null; loadData catches its own exceptions and does not stop this block.
		try {
			loadData("/menuword.dat");
			uiData.load("ui.dat", "/ui.bin");
			menuTiles = NumberImage.load("menu.dat");
			moreImage = Image.createImage("/more.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (mode == MODE_ALT) {
			itemCount = 6;
		}

		// Static, so later instances see true and start the menu music.
		initialized = true;
	}

	/**
	 * Drops host, uiData and strings, so start has to run again before the next render.
	 */
	protected void stop() {
		host = null;
		uiData.release();
		uiData = null;
		strings = null;
	} 

	// 创建Logo画面的精灵
	void loadSprites() {
		// Two logo images; if the first load throws, the second slot stays null.
		screenCount = 2;
		logoImages = new NumberImage[screenCount];
	
		try {
			logoImages[0] = NumberImage.load("sphinx_0.dat");
			logoImages[1] = NumberImage.load("sphinx.dat");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.print("se_loadLogo:" + e.toString());
		}
		
		// Three colour bytes per logo, each set to 0 so fillScreen paints black.
		counters = new byte[screenCount][3];
		for (int i = 0; i < counters.length; i++) {
			for (int j = 0; j < counters[i].length; j++) {
				counters[i][j] = 0;
			}
		}
	}

	// 摧毁Logo画面的精灵
	void releaseSprites() {
		// Clears the references so the images can be collected; drawIntro reloads them when
		// logoImages is null.
		if (logoImages != null) {
			for (int i = 0; i < logoImages.length; i++) {
				if (logoImages[i] != null) {
					logoImages[i] = null;
				}
			}
			logoImages = null;
		}
		if (counters != null) {
			for (int i = 0; i < counters.length; i++) {
				if (counters[i] != null) {
					counters[i] = null;
				}
			}
			counters = null;
		}
	}

	// 画Logo背景、开发商
	private void drawIntro(Canvas2 g) {
		// Lazy load on the first intro frame and after releaseSprites.
		if (logoImages == null) {
			loadSprites();
		}
		// 是第几张图片
		if (selected < screenCount) {
			g.fillScreen(counters[selected][0], counters[selected][1], counters[selected][2]);
			g.drawImage(logoImages[selected], BossAi.centerX, BossAi.centerY, 3);
		}

		if (selected >= screenCount) {	
			tick = 0;	
			selected = 0;
			releaseSprites();//释放精灵
			state = one;
			textPanel.clear();
			String text = "您正在使用的应用程序由示例游戏工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
			textPanel.setText(text, BossAi.screenWidth - 20, BossAi.screenHeight - 60, false, 0); 
		} else if (tick < maxTicks) {
			tick++;
		} else if (selected < screenCount) {
			tick = 0;
			selected++;
		}
	}

	/**
	 * Any key skips the current logo; the key code is ignored. Two presses push selected to 2, and
	 * the next drawIntro leaves the intro.
	 */
	private void advanceIntroPage(int key) {//下一张介绍页
		tick = 0;
		selected++;
	}

	// 画版权背景
	private void drawCopyright(Canvas2 g) {
		drawBackground(g, false);

		// The title has four CJK glyphs, so starting two glyph widths left of centre centres it;
		// the same rule uses 3 glyphs for a six-glyph title and 2.5 for five.
		g.drawString("版权信息", BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 2, BossAi.centerY - 20, 0);

		textPanel.draw(g, 10, 40);

		host.drawBars(g, (byte) 0, (byte) 5, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Key 12 moves on to the sound prompt, key 13 calls clearCanvasFlag on the host, and other
	 * codes are ignored.
	 */
	private void handleCopyrightKey(int key) {
		if (key == 12) {
			state = two;
		} else if (key == 13) {
			host.clearCanvasFlag();
		}
	}

	private void drawSoundPrompt(Canvas2 g) {//开机音效
		drawBackground(g, false);
			
		g.drawString("是否开启音乐", BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 3, BossAi.centerY - 30, 0);
 
		host.drawBars(g, (byte) 2, (byte) 3, 0, 0, BossAi.screenWidth, BossAi.screenHeight);//显示是否开启的代码
	}

	/**
	 * Either answer leads to the attract screen; playMidi runs after every key, including codes
	 * that change nothing, after the audio flag is set.
	 */
	private void handleSoundKey(int key) {//是否开启
		if (key == 12) {
			state = ATTRACT;
			Audio.setEnabled(true);
		} else if (key == 13) {
			Audio.setEnabled(false);
			state = ATTRACT;
		}
		GameScreen3.playMidi("mn.mid");
	}
 
	private void drawAttractScreen(Canvas2 g) {
		g.fillScreen(0, 0, 0);
		g.setColor(255, 255, 255);
		
		// Fills a 20 by 15 grid of 16-pixel tiles with frame x*15+y; the loop's y gives the first
		// coordinate and x the second. Example: x=1, y=2 draws frame 17 at offsets 32 and 16.
		for (int x = 0; x < 20; x++) { 
			for (int y = 0; y < 15; y++) {
				g.drawFrame(menuTiles, x * 15 + y, y * 16, x * 16, 0);
			}
		}
		g.setColor(0, 0, 0);
		
		// blinkTimer takes the values 0..10 at the test below; the prompt is hidden when it is 0,
		// 3, 6 or 9, which is 4 frames of every 11.
		blinkTimer++;
		if (blinkTimer > 10) {
			blinkTimer = 0;
		}
		
		String text = null;
		text = "任意键开始";
		//是否按任意键	
		if (blinkTimer % 3 != 0) {//现在执行三次 然后隐藏	
			
		    // Four black copies shifted one pixel left, right, up and down, then a white copy on
		    // top, give the text a black outline.
		    g.setColor(0,0,0);
			// (charWidth*5)/2 is half the width of the five-glyph prompt; with 12-pixel glyphs it
			// is 30, so the text starts 30 pixels left of centre.
			g.drawString(text, BossAi.centerX - 1 - host.getColorScheme().charWidth('\u5e2e') * 5/2, 
					BossAi.screenHeight - 40, 0);
			g.drawString(text, BossAi.centerX + 1 - host.getColorScheme().charWidth('\u5e2e') * 5/2, 
					BossAi.screenHeight - 40, 0);
			g.drawString(text, BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 5/2, 
					BossAi.screenHeight - 40 - 1, 0);
			g.drawString(text, BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 5/2, 
					BossAi.screenHeight - 40 + 1, 0);	
	
			g.setColor(255, 255, 255);
			g.drawString(text, BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 5/2, 
					BossAi.screenHeight - 40, 0);
		}
	}
	
	/**
	 * On the attract screen any key opens the main menu; the key code is ignored.
	 */
	private void returnToMenu(int keyCode) {//返回菜单
		state = MAINMENU;
	}
	
	private void drawMainMenu(Canvas2 g) {
		
		g.fillScreen(0, 0, 0);
		g.setColor(255, 255, 255);

		// Same tile grid as the attract screen, redrawn each frame under the menu.
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 15; y++) {
				g.drawFrame(menuTiles, x * 15 + y, y * 16, x * 16, 0);
			}
		}
		g.drawImage(menuTiles, 0, 0, 0);
		byte[] word = null;
		
		// Each array lists frame indices in the UI image that spell the selected item's label from
		// left to right; MODE_ALT item 2 has none because it shows moreImage instead.
		if(mode == MODE_NORMAL) {	
			switch (selected) {
			case 0:	
				word = new byte[] { 82,83,84 };	//开始游戏
				break;
			case 1:
				word = new byte[] { 85,86,83,84 };//继续游戏
				break;
			case 2:
				word = new byte[] {83,84,91,92};
				break;	
			case 3:
				word = new byte[] {83,84,87,88};//声音设置
				break;		
			case 4:
				word = new byte[] {89,90,83,84};
				break;			
			case 5:
				word = new byte[] {93,94,83,84};
				break;	
			default:
				break;
			}		
		}else if(mode == MODE_ALT) {		
			switch (selected) {
			case 0:	
				word = new byte[] { 82,83,84 };	//开始游戏
				break;
			case 1:
				word = new byte[] { 85,86,83,84 };//继续游戏
				break;
			case 2:
				break;
			case 3:
				word = new byte[] {83,84,91,92};
				break;	
			case 4:
				word = new byte[] {89,90,83,84};
				break;			
			case 5:
				word = new byte[] {93,94,83,84};
				break;	
			default:
				break;
			}		
		}
		
		// Left edge of the label band. Example: screenWidth 240 gives (240-130)/2 = 55, so the
		// arrows sit near x 55 and 160.
		int x = (BossAi.screenWidth - 50 - 80)/2;
		int y = BossAi.screenHeight - 25 - 10;
		
		int step = 16;

		// scrollTick/2 moves each arrow 0..3 pixels outward over a cycle of seven frames.
		scrollTick++;			
		if (scrollTick > 6) {
			scrollTick = 0;
		}		
		g.drawFrame(uiData.getImage(), 81, x - scrollTick/2,  y, 0);
		// Same arrow frame 81 on the right side, drawn with transform 2.
		g.drawFrameTransformed(uiData.getImage(), 81, x + 80 + 25 + scrollTick/2,  y, 0, 2);
		
		// Resets the clip to the whole screen, then draws moreImage centred horizontally with its
		// bottom edge at screenHeight-14.
		if(mode == MODE_ALT && selected == 2) {	
			y = BossAi.screenHeight - 17;
			GameScreen2.graphics.setClip(0, 0, BossAi.screenWidth, BossAi.screenHeight);

			GameScreen2.graphics.drawImage(moreImage, BossAi.screenWidth / 2, y + 3, Graphics.HCENTER | Graphics.BOTTOM);
		}else {
			y = BossAi.screenHeight - 17;
			// Slot width depends on label length (26 for three frames, 20 for four), and
			// (step-16)/2 centres a 16-pixel frame in its slot. Example: x=55, three frames, i=1
			// gives 55+25+26+5 = 111.
			for (int i = 0; i < word.length; i++) {
				if(word.length == 3) {
					step = 26;
				}else if(word.length == 4) {
					step = 20;
				}
					
				// Subtracting the frame height bottom-aligns every glyph at y.
				g.drawFrame(uiData.getImage(), word[i], x + 25 + i * step +(step - 16)/2, y - uiData.getImage().getFrameHeight(word[i]), 0);
			}
		}
		
		
	}

	/**
	 * Keys 2 and 3 move the cursor with wrap-around. Example with itemCount 6: key 2 at 0 gives -1
	 * and wraps to 5, and key 3 at 5 gives 6 and wraps to 0.
	 */
	private void handleMainMenuKey(int keyCode) {
		if (keyCode == 2) {
			selected = (--selected) < 0 ? (byte) (itemCount - 1) : selected;
		} else if (keyCode == 3) {
			selected = (++selected) > (byte) (itemCount - 1) ? 0 : selected;
		} else if (keyCode == 12 || keyCode == 4
				|| keyCode == 18) {

			if(mode == MODE_NORMAL) {
				switch (selected) {			
				case 0:
				{
						// If a save exists, the CREDITS screen shows strings[16] first; otherwise
						// the game goes straight to the PANEL_PAUSE text with hasSave false. Both
						// paths reach PANEL_PAUSE, whose key 13 calls host.onShowMenu.
						if(SaveData.openRead("djsave")) {
							SaveData.close();
							state = CREDITS;
							textPanel.clear();
							textPanel.setText(strings[16], BossAi.screenWidth - 40, BossAi.screenHeight - 40, false, 0);
						}else {
							state = PANEL_PAUSE;
							textPanel.clear();
							textPanel.setText(strings[13], BossAi.screenWidth - 60, BossAi.screenHeight - 40, false, 0); 
							HeroGame.hasSave = false;
						}
				}
					break;
				case 1://继续游戏
				{					
						// With no save, state 18 (SETTINGS) shows strings[15], and confirming
						// there leads into the new-game panel. With a save, hasSave is set and the
						// host takes over through onShowMenu.
						if(!SaveData.openRead("djsave")) {
							HeroGame.hasSave = false;
							state = 18;
							textPanel.clear();
							textPanel.setText(strings[15], BossAi.screenWidth - 40, BossAi.screenHeight - 80, false, 0);
					
						}else {
							HeroGame.hasSave = true;						
							SaveData.close();
							host.onShowMenu();
						}
						
				}
					break; 
				case 2:
					state = HELP_SCREEN;
					textPanel.clear();
					String text = strings[0];
					textPanel.setText(text, BossAi.screenWidth - 40, BossAi.screenHeight - 80, false, 0);
					break; 
				case 3:
					state = OPTIONS;
					break;
				case 4:
				{
					state = ABOUT_SCREEN;
					textPanel.clear();
					textPanel.setText(strings[14], BossAi.screenWidth - 40, BossAi.screenHeight - 80, false, 0);
				}
					break; 
				case 5:
					state = EXIT;
					break; 
				default:
					break;
				} 				
			}else if(mode == MODE_ALT) {
				switch (selected) {			
				case 0:
				{
					if(SaveData.openRead("djsave")) {
						SaveData.close();
						state = CREDITS;
						textPanel.clear();
						textPanel.setText(strings[16], BossAi.screenWidth - 40, BossAi.screenHeight - 40, false, 0);
					}else {
						// 12 is PANEL_PAUSE.
						state = 12;
						textPanel.clear();
						textPanel.setText(strings[13], BossAi.screenWidth - 60, BossAi.screenHeight - 40, false, 0);
						HeroGame.hasSave = false;
					}
				}
					break;
				case 1://继续游戏
				{
					
					if(!SaveData.openRead("djsave")) {
						HeroGame.hasSave = false;
						// 18 is SETTINGS.
						state = 18;
						textPanel.clear();
						textPanel.setText(strings[15], BossAi.screenWidth - 40, BossAi.screenHeight - 80, false, 0);
						
					}else {
						
						HeroGame.hasSave = true;						
						SaveData.close();
						host.onShowMenu();
					}


				}
					break; 
				case 2:
					state = MOREGAMES;
					break;
				case 3:
					state = HELP_SCREEN;
					textPanel.clear();
					String text = strings[0];
					textPanel.setText(text, BossAi.screenWidth - 40, BossAi.screenHeight - 80, false, 0);
					break;
				case 4:
					{
						state = ABOUT_SCREEN;
						textPanel.clear();
						// In this mode the about text comes from Texts.aboutText, not strings[14].
						String text1 = "" + Texts.aboutText;
						textPanel.setText(text1, BossAi.screenWidth - 40, BossAi.screenHeight - 80, false, 0);
					}
					break;
				case 5:
					state = EXIT;
					break; 
				default:
					break;
				} 
			}


		}
	}

	private void drawSoundToggle(Canvas2 g) {
		drawBackground(g, true);
		g.setColor(255, 255, 255);
		g.drawString("是否开启音乐", BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 3, BossAi.centerY - 30, 0);
		// Shows the current audio flag, so the value updates on the frame after a toggle.
		if (Audio.isEnabled() == true) {
			g.drawString("开", BossAi.centerX, BossAi.centerY, 0);
		} else {
			g.drawString("关", BossAi.centerX, BossAi.centerY, 0);
		}
		host.drawBars(g, (byte) 6, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Key 12 flips the flag and stops the MIDI when it turns sound off; key 13 returns to the
	 * menu. playMidi then runs after every key.
	 */
	private void handleSoundToggleKey(int keyCode) {// 选择开启和关
		if (keyCode == 12) {
			Audio.setEnabled(!Audio.isEnabled());
			if (Audio.isEnabled() == false) {
				GameScreen3.stopMidi();

			}
		} else if (keyCode == 13) {
			state = MAINMENU;
		}
		GameScreen3.playMidi("mn.mid");// 测试声音
	}

	private void drawHelp(Canvas2 g) {
		drawBackground(g, true);
		g.setColor(255, 255, 255);
		g.drawString("帮助", BossAi.centerX - host.getColorScheme().charWidth('\u5e2e'), 20, 0);
		// Arrows appear only when a page exists in that direction.
		if (textPanel.hasNext()) {
			g.drawString(">", BossAi.screenWidth - host.getColorScheme().stringWidth(">") - 5, BossAi.screenHeight / 2 - 10, 0);
		}
		if (textPanel.hasPrevious()) {
			g.drawString("<", 5, BossAi.screenHeight / 2 - 5, 0);
		}
		textPanel.draw(g, 20, 40);
		host.drawBars(g, (byte) -1, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Keys 12 and 3 turn to the next page and do nothing on the last page; key 2 goes back, and
	 * key 13 returns to the menu.
	 */
	private void handleHelpKey(int keyCode) {
		if (keyCode == 12 || keyCode == 3) {
			if (textPanel.hasNext()) {
				textPanel.nextPage();
			}
		} else if (keyCode == 2 && textPanel.hasPrevious()) {
			textPanel.previousPage();
		} else if (keyCode == 13) {
			state = MAINMENU;
		}
	}

	private void drawAbout(Canvas2 g) {
		drawBackground(g, true);
		g.setColor(255, 255, 255);
		g.drawString("关于", BossAi.centerX - host.getColorScheme().charWidth('\u5e2e'), 20, 0);
		textPanel.draw(g, 20, 40);
		// Drawn after the text, so the arrows sit on top of it.
		if (textPanel.hasNext()) {
			g.drawString(">>", BossAi.screenWidth - host.getColorScheme().stringWidth(">>"), BossAi.screenHeight / 2 - 10, 0);
		}
		if (textPanel.hasPrevious()) {
			g.drawString("<<", 0, BossAi.screenHeight / 2 - 10, 0);
		}
		host.drawBars(g, (byte) -1, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Same paging keys as handleHelpKey.
	 */
	private void handleAboutKey(int keyCode) {
		if (keyCode == 12 || keyCode == 3) {
			if (textPanel.hasNext()) {
				textPanel.nextPage();
			}
		} else if (keyCode == 2 && textPanel.hasPrevious()) {
			textPanel.previousPage();
		} else if (keyCode == 13) {
			state = MAINMENU;
		}
	}

	private void drawMoreGames(Canvas2 g) {
		drawBackground(g, false);
		g.setColor(0);
		// Repaints the whole screen black over drawBackground before the white text.
		g.fillRect(0, 0, BossAi.screenWidth, BossAi.screenHeight);
		g.setColor(0xffffff);
		g.drawString("更多游戏", BossAi.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
		g.drawString("请访问：" + Texts.siteNames[1], BossAi.screenWidth / 2, BossAi.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		g.drawLine((BossAi.screenWidth / 2) - 40, 30, (BossAi.screenWidth / 2) + 40, 30);
		host.drawBars(g, (byte) 0, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Key 12 asks the platform to open Texts.moreGamesUrl and then ends the MIDlet even if the
	 * request throws, because the exception is caught first.
	 */
	private void handleMoreGamesKey(int keyCode) {
		if (keyCode == 12) {
			try {
				host.canvas.midlet.platformRequest(Texts.moreGamesUrl);
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
			host.canvas.midlet.notifyDestroyed();
		} else if (keyCode == 13) {
			state = MAINMENU;
		}
	}

	/**
	 * Passes true to drawBackground and sets no colour, so the text uses whatever colour was last
	 * set.
	 */
	private void drawNoSave(Canvas2 g) {
		drawBackground(g, true);
		g.drawString("无存档", BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 2, BossAi.centerY / 2, 0);
		host.drawBars(g, (byte) -1, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Only key 13 leaves this screen.
	 */
	private void handleNoSaveKey(int keyCode) {
		if (keyCode == 13) {
			state = MAINMENU;
		}
	}

	private void drawExitConfirm(Canvas2 g) {
		drawBackground(g, false);
		g.drawString("是否退出", BossAi.centerX - host.getColorScheme().charWidth('\u5e2e') * 2, BossAi.centerY - 20, 0);
		host.drawBars(g, (byte) 0, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Key 12 calls clearCanvasFlag on the host, and key 13 returns to the menu.
	 */
	private void handleExitKey(int keyCode) {
	 
		if (keyCode == 12) {
			host.clearCanvasFlag();
		} else if (keyCode == 13) {
			state = MAINMENU;
		}

		
	}

	/**
	 * Draws the screen for state 15: a black screen only.
	 */
	private void drawBlankPanel(Canvas2 g) {
		drawBackground(g, true);
	}
	/**
	 * Draws the PANEL_PAUSE screen, with the paged text inset 30 by 20 and paging arrows.
	 */
	private void drawHelpPanel(Canvas2 g) {

		drawBackground(g, false);
		textPanel.draw(g, 30, 20);
		if (textPanel.hasNext()) {
			g.drawString(">", BossAi.screenWidth - host.getColorScheme().stringWidth(">") - 5,BossAi.screenHeight / 2 - 10, 0);
		}
		if (textPanel.hasPrevious()) {
			g.drawString("<", 5, BossAi.screenHeight / 2 - 5, 0);
		}
		
		 

		host.drawBars(g, (byte) -1, (byte) 4, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
		
	}

	/**
	 * Key 13 is tested on its own, after paging, and hands control to the host through onShowMenu.
	 */
	private void handlePauseKey(int keyCode) {
		
		if (keyCode == 3) {
			if (textPanel.hasNext()) {
				textPanel.nextPage();
			}
		} else if (keyCode == 2) {
			if (textPanel.hasPrevious()) {
				textPanel.previousPage();
			}
		}
		
		if (keyCode == 13) {
			host.onShowMenu();
		}
		
	}

	private void drawEmpty(Canvas2 g) {
	
	}

	private void handleEmpty(int keyCode) {
	
	}
	

	/**
	 * Shows the strings[16] prompt set by the main menu when a save already exists.
	 */
	private void drawCredits(Canvas2 g) {
		drawBackground(g, false);
		textPanel.draw(g, 20, 20);
		host.drawBars(g, (byte) 0, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Key 13 cancels to the menu; keys 12, 4 and 18 go on to the new-game panel with strings[13]
	 * and clear hasSave.
	 */
	private void handleCreditsKey(int keyCode) {
		if (keyCode == 13) {
			state = MAINMENU;
		} else if (keyCode == 12 || keyCode == 4
				|| keyCode == 18) {
			state = PANEL_PAUSE;
			textPanel.clear();
			textPanel.setText(strings[13], BossAi.screenWidth - 60, BossAi.screenHeight - 40, false, 0); 
			HeroGame.hasSave = false;
		}
	}

	/**
	 * Shows the strings[15] text set when Continue finds no save.
	 */
	private void drawSettings(Canvas2 g) {
		drawBackground(g, false);
		textPanel.draw(g, 20, 20);
		host.drawBars(g, (byte) 0, (byte) 1, 0, 0, BossAi.screenWidth, BossAi.screenHeight);
	}

	/**
	 * Same transitions as handleCreditsKey: cancel to the menu or go on to the new-game panel.
	 */
	private void handleSettingsKey(int keyCode) {
		if (keyCode == 13) {
			state = MAINMENU;
		} else if (keyCode == 12 || keyCode == 4
				|| keyCode == 18) {
			state = PANEL_PAUSE;
			textPanel.clear();
			textPanel.setText(strings[13], BossAi.screenWidth - 60, BossAi.screenHeight - 40, false, 0); 
			HeroGame.hasSave = false;
		}
	}

	/**
	 * Routes each key press to the handler for the current state; handlers only change fields, and
	 * the next render shows the result.
	 */
	protected void handleKey(int keyCode) {// 根据不同的状态选择功能
		switch (state) {
		case zero:
			advanceIntroPage(keyCode);
			break;
		case one:
			handleCopyrightKey(keyCode);
			break;
		case two:
			handleSoundKey(keyCode);
			break;
		case ATTRACT:
			returnToMenu(keyCode);
			break;
		case MAINMENU:
			handleMainMenuKey(keyCode);
			break;
		case OPTIONS:
			handleSoundToggleKey(keyCode);
			break;
		case HELP_SCREEN:
			handleHelpKey(keyCode);
			break;
		case ABOUT_SCREEN:
			handleAboutKey(keyCode);
			break;
		case MOREGAMES:
			handleMoreGamesKey(keyCode);
			break;
		case NOSAVE:
			handleNoSaveKey(keyCode);
			break;
		case EXIT:
			handleExitKey(keyCode);
			break;
		case PANEL_PAUSE:
			handlePauseKey(keyCode);
			break;
		case EMPTY:
			handleEmpty(keyCode);
			break;
		case CREDITS:
			handleCreditsKey(keyCode);
			break;
		case SETTINGS:
			handleSettingsKey(keyCode);
			break;
		default:
			break;
		}
	}

	/**
	 * Both branches clear to black; only false also sets white, so callers passing true set their
	 * own colour or keep the last one.
	 */
	private void drawBackground(Canvas2 g, boolean grayBg) {//帮助等画背景
		if (grayBg) {
			g.fillScreen(0, 0, 0);
		} else {
			g.fillScreen(0, 0, 0);
			g.setColor(255, 255, 255);
		}
	}

	// 切换画面、是画不同的界面
	protected void render(Canvas2 g) {
		// Called once per frame, and some draw methods also advance counters (tick, blinkTimer,
		// scrollTick), so animation speed follows the frame rate.
		switch (state) {
		case zero:
			drawIntro(g);
			break;
		case one:
			drawCopyright(g);
			break;
		case two:
			drawSoundPrompt(g);
			break;
		case ATTRACT:
			drawAttractScreen(g);
			break;
		case MAINMENU:
			
			drawMainMenu(g);
			break;
		case OPTIONS:
			drawSoundToggle(g);
			break;
		case HELP_SCREEN:
			drawHelp(g);
			break;
		case ABOUT_SCREEN:
			drawAbout(g);
			break;
		case MOREGAMES:
			drawMoreGames(g);
			break;
		case NOSAVE:
			drawNoSave(g);
			break;
		case EXIT:
			drawExitConfirm(g);
			break;
		case PANEL_PAUSE:// 暂停
			drawHelpPanel(g);
			break;
		case fifteen://提示
			drawBlankPanel(g);
			break;
		case EMPTY:
			drawEmpty(g);
			break;
		case CREDITS:
			drawCredits(g);
			break;
		case SETTINGS:
			drawSettings(g);
			break;
		default:
			break;
		}
	} 

	// 读取字符串表: 2字节数量, 每项2字节长度加UTF-8内容
	private void loadData(String filename) {
	
		// Any exception ends reading: strings keeps the array with later slots null, or stays
		// unset if the count was not read. A missing resource makes getResourceAsStream return
		// null, so readFully throws and the catch handles it.
		DataInputStream dataInputStream = null;
		InputStream dataInputStream2 = null;
		int strCount = 0;
		int byteLen = 0;
		int index = 0;
		Object o = new Object();
		try {
			dataInputStream = new DataInputStream(o.getClass().getResourceAsStream(filename));
			byte[] lenByte = new byte[2];
			int dataLen1 = 0;
			dataInputStream.readFully(lenByte);
			// readShort returns a signed short, so a count of 0x8000 or more comes back negative
			// and new String[] throws into the catch.
			strCount = readShort(lenByte);
			strings = new String[strCount];
			for (int d = 0; d < strings.length; d++) {
				lenByte = new byte[2];
				dataInputStream.readFully(lenByte);
				dataLen1 = readShort(lenByte);
				byte[] data = new byte[dataLen1];
				dataInputStream.readFully(data);
				strings[index] = getString(data);
				System.out.println("data=" + strings[index]);
				index++;

				
			}
			// The stream is closed only when every entry has been read.
			dataInputStream.close();
			lenByte = null;
			System.gc();
		} catch (Exception ex) { 
			System.out.println("LoadData:" + ex.toString());
			ex.printStackTrace();
		} 
	}

	// 小端序读取2字节
	private short readShort(byte[] b) {
		// Little-endian: bytes {0x34, 0x12} give 0x1234 = 4660; a high byte of 0x80 or more makes
		// the result negative.
		short i = 0;
		i = (short) (b[0] & 0xFF);
		i |= (short) ((b[1] & 0xFF) << 8);
		return i;
	}
	
	/**
	 * Decodes UTF-8 and trims characters up to the space character from both ends; on a decoding
	 * failure it returns the empty string.
	 */
	private String getString(byte[] b) {
		String str = "";
		try {
			str = new String(b, "UTF-8").trim();
		} catch (Exception ex) {
			System.out.println("getString:" + ex.toString());
		}
		return str;
	}	
}

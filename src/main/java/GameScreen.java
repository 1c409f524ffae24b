/*
 * Runs a game's top-level screen flow as a state machine keyed on the static state byte. The
 * states are a splash sequence (5), a menu screen (2), the game scene (3), an overlay (4), an idle
 * state (0) and a transition state (1). Key events, update, paint, pause and suspend calls are
 * dispatched to the MenuView, MenuScreen or GameCanvas that owns the current state. Every screen
 * change goes through changeState, which parks the machine in state 1. In that state
 * stepTransition, driven by update, tears down the old screen, builds the new one and fills a
 * progress bar before switching. Transition animations over the menu screen advance once per
 * paint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import game.engine.logic.BossAi;
import game.engine.media.Audio;
import game.engine.platform.Canvas2;
import game.engine.media.ColorScheme;
import game.engine.media.HelpPanel;
import game.engine.media.NumberImage;

public class GameScreen {

	public GameScreen2 canvas;

	private String defaultCodeA = "111";

	private String defaultCodeB = "11";

	private String smcFile = "dj.smc2";

	private String smtFile = "dj.smt2";

	private String modelName = "N" + 73;

	private int versionNumber = 111;

	private byte spriteCount = 0;

	/**
	 * Background RGB for each splash stage, indexed [stage][r,g,b]; it is created all zero, so
	 * stage 1 draws on black.
	 */
	private byte[][] slotStates;

	private NumberImage[] sprites;

	private String emptyText = "";

	private String emptyLabel = "";

	/**
	 * Paint calls spent on the current splash stage; at idleLimit the stage advances.
	 */
	private int frameCounter = 0;

	private byte stage = 0;

	private final byte idleLimit = 45;

	public Image logoImage;

	/**
	 * Screen being left; exitState receives it in transition phase 1.
	 */
	private byte savedState = 0;

	/**
	 * Screen being entered; enterState receives it in phase 2, and it becomes state once phase 4
	 * is reached.
	 */
	private byte pendingState = 0;

	private byte transitionPhase = 0;

	/**
	 * Loading-bar value from 0 to frameCap, drawn as progress out of 100 while state is 1.
	 */
	private byte progress = 0;

	private final byte frameCap = 100;

	/**
	 * Stays false until the first transition finishes, so the initial transition into the splash
	 * draws no loading bar.
	 */
	private boolean introDone = false;

	/**
	 * True when gameScene must be rebuilt on the next entry to state 3; releaseScene sets it when
	 * leaving for the menu.
	 */
	private boolean needsInit = true;

	/**
	 * State restored by resumeIfIdle after onSuspend; paused blocks that restore until onResume
	 * clears it.
	 */
	private byte resumeState = 0;

	private byte prevState = 0;

	private boolean paused = false;

	public static byte state;

	static final byte MODE_IDLE = 0;

	static final byte MODE_RUN = 1;

	static final byte MODE_PAUSE = 2;

	static final byte MODE_OVER = 3;

	static final byte MODE_EXIT = 4;

	static final byte MODE_LOAD = 5;

	// 舞台
	public static final byte STAGE_FIRST = 0;
	public static final byte STAGE_SECOND = 1;
	public static final byte STAGE_THIRD = 2;
	public static final byte STAGE_FOURTH = 3;
	public static final byte STAGE_FIFTH = 4;
	public static final byte STAGE_SIXTH = 5;
	public static final byte STAGE_SEVENTH = 6;
	public static final byte STAGE_NONE = -1;

	public static String[] messages = { "\u786e\u8ba4", "\u8fd4\u56de", "\u662f", "\u5426", "\u8df3\u8fc7",
			"\u9000\u51fa", "\u53d8\u66f4" };

	public static boolean useFastPath = true;

	Loader loader;

	Settings settings;

	public GameCanvas gameScene;

	private MenuView menuScene;

	public MenuScreen menuScreen;

	private final byte STATE_NONE = 0;

	private final byte STATE_MENU = 1;

	private final byte STATE_GAME = 2;

	private final byte NO_ACTION = -1;

	private byte animMode = 0;

	/**
	 * -1 when no animation runs, 0 while closing, 1 while opening, and 2 once fully covered, when
	 * the screen is filled with animValue every frame.
	 */
	private byte animPhase = -1;

	private int animValue = 0;

	private byte animCell = 0;

	/**
	 * Current square size or wipe width; it counts down in phase 0 and up in phase 1.
	 */
	private byte animSize = 0;

	/**
	 * Setup must run before any other call, because it assigns canvas and menuScene, which the
	 * dispatch methods use without null checks.
	 */
	protected void begin(GameScreen2 canvas) {
		try {
			this.canvas = canvas;
			BossAi.active = true;
			NumberImage.setBasePath("/da/");
			NumberImage.loadPalette("pt.plte");

			// 资源加载
			BossAi.init();
			loader = new Loader();
			BossAi.sprites.setAi(loader);

			Audio.setup("", 1);
			menuScene = new MenuView();
			menuScene.setOwner(this);
			// Queues a transition from the initial state 0 to the splash (5); exitState and
			// enterState ignore both values, so the transition only runs the progress bar.
			changeState(MODE_LOAD);

			// 设置
			settings = new Settings();
			int SMCType = 0;
			// The settings module receives 0 on the first launch and 1 afterwards; firstLaunch is
			// cleared at the end of begin.
			if (BossAi.firstLaunch) {
				SMCType = 0;
			} else {
				SMCType = 1;
			}
			settings.init(canvas.midlet, defaultCodeA, defaultCodeB, smcFile, smtFile, Texts.settingsTitle,
					Texts.settingsText, versionNumber, SMCType, BossAi.screenWidth, BossAi.screenHeight);

			int[] settingColors = { 0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xff00ff };
			HelpPanel.setColors(getColorScheme(), settingColors);

			loadResources();
			BossAi.firstLaunch = false;
			BossAi.lineHeight = 2 * 6 + 1;
			BossAi.fontHeight = 2 * 6;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 销毁当前游戏
	protected void destroy() {
		// Tears down whichever screens exist, then the shared image and engine resources; each
		// field is nulled so a second call skips it.
		if (menuScene != null) {
			menuScene.onShow();
			menuScene = null;
		}
		if (menuScreen != null) {
			menuScreen.stop();
			menuScreen = null;
		}
		if (gameScene != null) {
			gameScene.release();
			gameScene = null;
		}
		NumberImage.releaseAll();
		BossAi.release();
	}

	protected void onKeyPressed(int keyCode) {
		// Each state hands keys to its owner, and state 1 receives them too. During the splash,
		// any key skips the current stage.
		switch (state) {
		case MODE_IDLE:
			menuScene.onKeyEvent(keyCode, state);
			break;
		case MODE_RUN:
			menuScene.onKeyEvent(keyCode, state);
			break;
		case MODE_PAUSE:
			menuScreen.handleKey(keyCode);
			break;
		case MODE_OVER:
			gameScene.handleKey(keyCode);
			break;
		case MODE_EXIT:
			menuScene.handleInput(keyCode);
			break;
		case MODE_LOAD:
			advanceSplash(keyCode);
			break;
		}
	}

	/**
	 * Only states 0, 1 and 3 react to releases; the case order matters because state 3 is handled
	 * by the last case without a break.
	 */
	protected void onKeyReleased(int keyCode) {
		switch (state) {
		case 0:
		case 1:
			menuScene.onPointer(keyCode, state);
			break;
		case 2:
		default:
			break;
		case 3:
			gameScene.onKeyReleased(keyCode);
		}
	}

	protected void onKeyHeld(int keyCode) {
		switch (state) {
		case 0:
		case 1:
			menuScene.onTouch(keyCode, state);
			break;
		case 3:
			gameScene.onKeyHeld(keyCode);
		}
	}

	public ColorScheme getColorScheme() {
		return GameScreen2.textRenderer;
	}

	// 核心逻辑
	protected void update() {
		switch (state) {
		case 0:
			menuScene.onSelect(state);
			break;
		case 1:
			menuScene.onSelect(state);
			// While in state 1, each update advances the pending screen change by one step.
			stepTransition();
			break;
		case 3:
			gameScene.onTick();
		}
	}

	// 暂停游戏
	protected void onPause() {
		switch (state) {
		case 0:
			menuScene.setColor(state);
			break;
		case 1:
			menuScene.setColor(state);
			break;
		case 3:
			gameScene.onIdle();
		}
		// Audio is paused whatever the state; a MediaException is printed and ignored.
		try {
			Audio.pauseAll();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	// 绘制游戏
	protected void paint(Canvas2 g) {
		switch (state) {
		case 0:
			menuScene.drawPaused(g);
			break;
		case 1:
			if (introDone) {
				menuScene.drawLoading(g, progress, (byte) 100);
			}
			break;
		case 2:
			menuScreen.render(g);
			// The transition animation is drawn after the menu, so it covers the menu.
			drawAnimation(g);
			break;
		case 3:
			gameScene.onPaint(g);
			break;
		case 4:
			menuScene.drawOverlay(g);
			break;
		case 5:
			drawSplash(g);
			break;
		}
	}

	// 加载资源
	void loadResources() {
		// Index 0 of sprites stays null, because the logo for stage 0 is held separately in
		// logoImage.
		spriteCount = 2;
		sprites = new NumberImage[spriteCount];

		try {
			logoImage = Texts.loadImage("/dj.dat");
			// If the logo fails to load, the sprite is skipped too, because both share one try
			// block.
			sprites[1] = NumberImage.load("sphinx.dat");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.print("se_loadLogo:" + e.toString());
		}

		slotStates = new byte[spriteCount][3];
		for (int i = 0; i < slotStates.length; i++) {
			for (int j = 0; j < slotStates[i].length; j++) {
				slotStates[i][j] = 0;
			}
		}
	}

	/**
	 * Drops only the splash arrays; logoImage keeps its reference.
	 */
	void unloadResources() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i] = null;
				}
			}
			sprites = null;
		}
		if (slotStates != null) {
			for (int i = 0; i < slotStates.length; i++) {
				if (slotStates[i] != null) {
					slotStates[i] = null;
				}
			}
			slotStates = (byte[][]) null;
		}
	}

	private void drawSplash(Canvas2 g) {
		// Resources are reloaded if the splash is shown again after unloadResources.
		if (sprites == null) {
			loadResources();
		}
		if (stage < 1) {
			GameScreen2.graphics.setColor(Texts.bgRed, Texts.bgGreen, Texts.bgBlue);
			GameScreen2.graphics.fillRect(0, 0, BossAi.screenWidth, BossAi.screenHeight);
			GameScreen2.graphics.drawImage(logoImage, BossAi.centerX, BossAi.centerY,
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (stage == 1) {
			g.setColor(slotStates[stage][0], slotStates[stage][1], slotStates[stage][2]);
			g.drawImage(sprites[1], BossAi.centerX, BossAi.centerY, 3);
		}
		// With spriteCount 2, stages 0 and 1 each show for 46 paints unless skipped; reaching
		// stage 2 frees the splash data and moves to the menu.
		if (stage >= spriteCount) {
			frameCounter = 0;
			stage = 0;
			unloadResources();
			changeState(MODE_PAUSE);
		} else {
			if (frameCounter < idleLimit) {
				frameCounter++;
			} else {
				if (stage < spriteCount) {
					frameCounter = 0;
					stage++;
				}
			}
		}
	}

	/**
	 * Skips to the next splash stage; drawSplash handles an overshoot because it tests stage >=
	 * spriteCount.
	 */
	private void advanceSplash(int keyCode) {
		frameCounter = 0;
		stage++;
	}

	// 菜单 -> 游戏
	public void onShowMenu() {
		// Menu to game: this only acts from state 2, so calls made during a transition or in the
		// overlay are ignored.
		GameScreen3.stopMidi();
		if (state == MODE_PAUSE) {
			changeState(MODE_OVER);
		}
	}

	// 游戏 -> 菜单
	public void onMenuBack() {
		GameScreen3.stopMidi();
		if (state == MODE_OVER) {
			changeState(MODE_PAUSE);
		}
	}

	/**
	 * Re-enters the game from state 3, which runs the leave and enter hooks without rebuilding
	 * gameScene, since pendingState is 3.
	 */
	public void onConfirm() {
		if (state == MODE_OVER) {
			changeState(MODE_OVER);
		}
	}

	/**
	 * Shows the overlay immediately without a transition; popState restores the saved state only
	 * if the overlay is still current.
	 */
	public void pushState() {
		GameScreen3.stopMidi();
		prevState = state;
		state = MODE_EXIT;
	}

	public void popState() {
		if (state == MODE_EXIT) {
			state = prevState;
		}
	}

	public void clearCanvasFlag() {
		canvas.running = false;
	}

	/**
	 * For a suspend and resume to restore the screen, onSuspend must run first, then onResume,
	 * then this call.
	 */
	public void resumeIfIdle() {
		if (!paused && state == MODE_IDLE) {
			state = resumeState;
		}
	}

	// 挂起当前游戏
	protected void onSuspend() {
		// Only states 1–3 are saved; suspending in the splash or overlay leaves state unchanged.
		switch (state) {
		case MODE_RUN:
			resumeState = state;
			state = MODE_IDLE;
			paused = true;
			break;
		case MODE_PAUSE:
			resumeState = state;
			state = MODE_IDLE;
			paused = true;
			break;
		case MODE_OVER:
			resumeState = state;
			state = MODE_IDLE;
			paused = true;
			break;
		}
		GameScreen3.stopMidi();
	}

	protected void onResume() {
		if (paused) {
			paused = false;
		}
	}

	/**
	 * The clip is set to the whole bar area first; a type of -1 leaves that side undrawn.
	 */
	public void drawBars(Canvas2 g, byte leftType, byte rightType, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		if (leftType != -1) {
			drawBar(g, leftType, true, x, y, width, height);
		}
		if (rightType != -1) {
			drawBar(g, rightType, false, x, y, width, height);
		}
	}

	private void drawBar(Canvas2 g, byte type, boolean left, int x, int y, int width, int height) {
		if (useFastPath) {
			if (left) {
				menuScene.drawLeft(g, type, x, y, width, height);
			} else {
				menuScene.drawRight(g, type, x, y, width, height);
			}
		} else {
			if (left) {
				menuScene.drawLeft(g, type, x, y, width, height);
			} else {
				menuScene.drawRight(g, type, x, y, width, height);
			}
		}
	}

	public static final byte DIR_NONE = 0;

	public static final byte DIR_LEFT = 1;

	public static final byte DIR_RIGHT = 2;

	/**
	 * Starts the closing animation; mode 0 ends on its first frame, mode 1 shrinks grid squares,
	 * and mode 2 narrows strips.
	 */
	public void startAnimation(byte mode, int value) {
		animMode = mode;
		animValue = value;
		animPhase = 0;
		setupAnimation(animMode);
	}

	/**
	 * Starts the opening animation from size 0; when it finishes, the screen is filled and
	 * menuScene.onUpdate is called.
	 */
	public void startAnimationReverse(byte mode, int value) {
		animMode = mode;
		animValue = value;
		animPhase = 1;
		resetAnimation(animMode);
	}

	public boolean isAnimating() {
		return animPhase != -1;
	}

	private void drawAnimation(Canvas2 g) {
		switch (animPhase) {
		case 0:
			drawAnimationPhaseA(g);
			break;
		case 1:
			drawAnimationPhaseB(g);
			break;
		case 2:
			drawAnimationFinal(g);
		}
	}

	private void drawAnimationPhaseA(Canvas2 g) {
		switch (animMode) {
		case 0:
			animateNone(g);
			break;
		case 1:
			shrinkGrid(g);
			break;
		case 2:
			wipeLeft(g);
			break;
		}
	}

	private void drawAnimationPhaseB(Canvas2 g) {
		switch (animMode) {
		case 0:
			animateOpen(g);
			break;
		case 1:
			growGrid(g);
			break;
		case 2:
			wipeRight(g);
			break;
		}
	}

	private void drawAnimationFinal(Canvas2 g) {
		g.fillScreen(animValue);
	}

	/**
	 * Grid squares start as 16 px cells fully covered; wipe strips start at twice the cell width,
	 * 32 px.
	 */
	private void setupAnimation(int mode) {
		switch (animMode) {
		case 1:
			animCell = 16;
			animSize = 16;
			break;
		case 2:
			animCell = 16;
			animSize = 32;
		}
	}

	private void resetAnimation(int mode) {
		switch (animMode) {
		case 1:
			animCell = 16;
			animSize = 0;
			break;
		case 2:
			animCell = 16;
			animSize = 0;
		}
	}

	private void animateNone(Canvas2 g) {
		animPhase = -1;
		menuScene.onHide();
	}

	private void animateOpen(Canvas2 g) {
		g.fillScreen(animValue);
		animPhase = 2;
		menuScene.onUpdate();
	}

	/**
	 * Squares are centred at 8 + 16·i. At size 16 they tile the screen, and the <= bounds add one
	 * extra column and row to cover a remainder. The sizes drawn are 16, 14, …, 0, and the
	 * animation ends when the size reaches -2, after 9 frames.
	 */
	private void shrinkGrid(Canvas2 g) {
		for (int i = 0; i <= g.getWidth() / animCell; i++) {
			for (int j = 0; j <= g.getHeight() / animCell; j++) {
				g.fillRect(animCell / 2 + i * animCell - animSize / 2, animCell / 2 + j * animCell - animSize / 2,
						animSize, animSize);
			}
		}
		animSize -= 2;
		if (animSize < 0) {
			animPhase = -1;
			menuScene.onHide();
		}
	}

	/**
	 * Draws sizes 0, 2, …, 16; the animation stops when the size reaches 18, which exceeds the 16
	 * px cell.
	 */
	private void growGrid(Canvas2 g) {
		for (int i = 0; i <= g.getWidth() / animCell; i++) {
			for (int j = 0; j <= g.getHeight() / animCell; j++) {
				g.fillRect(animCell / 2 + i * animCell - animSize / 2, animCell / 2 + j * animCell - animSize / 2,
						animSize, animSize);
			}
		}
		animSize += 2;
		if (animSize > animCell) {
			animPhase = 2;
			menuScene.onUpdate();
		}
	}

	/**
	 * Column i is drawn from the right edge inward with width animSize - i, and only while
	 * animSize - 8 > i. For example, at size 20, columns 0–11 are drawn with widths 20 down to 9.
	 * Below size 9 nothing is drawn, and the animation ends at 0 after 32 frames.
	 */
	private void wipeLeft(Canvas2 g) {
		for (int i = 0; i < g.getWidth() / animCell; i++) {
			if (animSize - (animCell >> 1) > i) {
				g.fillRect(g.getWidth() - i * animCell - animCell, 0, animSize - i, g.getHeight());
			}
		}
		animSize -= 1;
		if (animSize <= 0) {
			animPhase = -1;
			menuScene.onHide();
		}
	}

	/**
	 * Widths grow from 0 to 31, and the animation moves to phase 2 once animSize reaches 32.
	 */
	private void wipeRight(Canvas2 g) {
		for (int i = 0; i < g.getWidth() / animCell; i++) {
			if (animSize - (animCell >> 1) > i) {
				g.fillRect(g.getWidth() - i * animCell - animCell, 0, animSize - i, g.getHeight());
			}
		}
		animSize += 1;
		if (animSize >= animCell << 1) {
			animPhase = 2;
			menuScene.onUpdate();
		}
	}

	/**
	 * The progress bar and phase counter are reset, so a change requested mid-transition restarts
	 * with the latest target.
	 */
	private void changeState(byte next) {
		savedState = state;
		pendingState = next;
		transitionPhase = 0;
		progress = 0;
		state = MODE_RUN;
	}

	/**
	 * Entering state 2 creates a fresh MenuScreen each time, while state 3 reuses gameScene unless
	 * needsInit is set.
	 */
	private void enterState(byte target) {
		switch (target) {
		case 2:
			menuScreen = new MenuScreen();
			menuScreen.start(this);
			break;
		case 3:
			initScenes();
		}
	}

	private void exitState(byte target) {
		switch (target) {
		case 2:
			if (menuScreen != null) {
				menuScreen.stop();
				menuScreen = null;
			}
			break;
		case 3:
			releaseScene();
		}
	}

	/**
	 * Additions are accepted only while the total stays below 90, leaving the final stretch to
	 * stepTransition. For example, progress 85 plus 10 is dropped, not capped.
	 */
	public void addProgress(int amount) {
		if (progress + amount < 90) {
			progress += amount;
			requestRedraw();
		}
	}

	private void requestRedraw() {
		canvas.requestFrame();
	}

	/**
	 * Each update runs one phase: stop music, exit the old screen, enter the new one, then grow
	 * progress by 11 per call until it reaches 100, then switch. The gc calls follow teardown and
	 * setup so freed memory is collected before the next step.
	 */
	private void stepTransition() {
		if (transitionPhase == 0) {
			GameScreen3.stopMidi();
			transitionPhase = 1;
		} else if (transitionPhase == 1) {
			exitState(savedState);
			System.gc();
			transitionPhase = 2;
		} else if (transitionPhase == 2) {
			enterState(pendingState);
			System.gc();
			transitionPhase = 3;
		} else if (transitionPhase == 3) {
			progress += 10;
			if (progress >= frameCap) {
				transitionPhase = 4;
			}
		} else {
			if (progress >= frameCap && transitionPhase == 4) {
				state = pendingState;
				if (!introDone) {
					introDone = true;
				}
			}
		}
		// This runs in every phase, so even the setup phases move the bar, and the value is capped
		// at frameCap.
		progress++;
		if (progress > frameCap) {
			progress = frameCap;
		}
	}

	private void initScenes() {
		if (needsInit) {
			gameScene = new GameCanvas();
			gameScene.init(this);
			System.out.println("sef_Init(this)");
			gameScene.onEnter();
			System.out.println("sef_SwitchSceneLoad()");
			needsInit = false;
		} else {
			gameScene.onEnter();
		}
	}

	/**
	 * The scene is destroyed only when heading to the menu (pending 2); for a reload (pending 3),
	 * it only gets its leave hook and is re-entered by initScenes.
	 */
	private void releaseScene() {
		if (pendingState == 2) {
			if (gameScene != null) {
				gameScene.onLeave();
				gameScene.release();
				gameScene = null;
			}
			needsInit = true;
		} else if (pendingState == 3) {
			if (gameScene != null) {
				gameScene.onLeave();
			}
		}
	}
}

/*
 * Runs the game loop on its own thread. run() builds the text renderer, the engine and the scene
 * renderer, then on each frame forwards input, updates the engine, repaints synchronously and
 * waits out the rest of the frame time. Key events arrive on the system thread and are stored as
 * mapped actions in three fields, with 125 meaning none. paint shows a black loading screen until
 * running is set. After stop clears running, the loop destroys the engine and asks the midlet to
 * exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import game.engine.logic.BossAi;
import game.engine.platform.Canvas2;
import game.engine.media.ColorScheme;

public class GameScreen2 extends Canvas implements Runnable
{
  Thread loopThread = null; //主循环线程
  boolean running = false; //主循环线程运行标识
  public MainMid midlet;  //MIDlet实例
  GameScreen engine = null; //游戏引擎对象
  Canvas2 sceneRenderer; //游戏场景渲染容器
  public static ColorScheme textRenderer; //文本渲染器
  /**
   * 125 marks "no action" in all three key fields; heldAction lasts while a key is down, while the
   * other two are cleared once delivered.
   */
  int heldAction = 125; //混合键值
  int pressedAction = 125; //Down键值
  int releasedAction = 125; //Up键值
  public static String prefix = "in:";
  public static Graphics graphics; //画笔
  long fpsStartTime; //fps计算起始时间
  long frameStartTime; //每帧起始时间
  /**
   * 0x37 is 55 ms, capping the loop at about 18 frames per second.
   */
  int frameDelayMs = 0x37; //每帧延迟时间
  int frameCount; //每秒游戏主循环执行次数
  int fps; //fps计数
  int[] paletteColors = {
    0x00000000, 0x00FFFFFF, 0x00FF0000
  };

  public GameScreen2(MainMid midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true); //全屏
  }

  protected void start()
  {
    // The null check keeps repeated start calls from spawning a second loop thread.
    if (loopThread == null)
    {
      heldAction = 125;
      pressedAction = 125;
      releasedAction = 125;
      loopThread = new Thread(this);
      loopThread.start(); //启动主线程
    }
  }

  //键映射
  private int mapKey(int paramInt)
  {
    return BossAi.keyIndex(paramInt);
  }

  //更新引擎按键状态
  private void updateEngine()
  {
    if ((engine != null))
    {
      // A frame with a fresh press sends onKeyPressed instead of onKeyHeld; the release is sent
      // before the press.
      if (pressedAction == 125) //无新按下时传递持续按键
        engine.onKeyHeld(heldAction);

      if (releasedAction != 125)
      {
        engine.onKeyReleased(releasedAction); //传递释放按键
        releasedAction = 125;
      }

      if (pressedAction != 125)
      {
        engine.onKeyPressed(pressedAction); //传递按下按键
        pressedAction = 125;
      }
    }
  }

  protected void keyPressed(int paramInt)
  { 
    pressedAction = mapKey(paramInt);
    // Later frames then report this key as held until keyReleased resets it.
    heldAction = pressedAction;
  }


  @Override
  protected void keyReleased(int paramInt)
  {
    releasedAction = mapKey(paramInt);
    heldAction = 125;
  }

  protected void stop()
  {
    running = false; //主线程停止
  }

  //绘制画面（未初始化完成时显示黑屏提示）
  protected void paint(Graphics graphics)
  {
    GameScreen2.graphics = graphics;
    // engine and sceneRenderer are created before running becomes true, so this check keeps paint
    // off null fields.
    if(running) {
      if (BossAi.needsLayout) {
        BossAi.layout(getWidth(), getHeight());
        BossAi.needsLayout = false;
      }


      sceneRenderer.draw(graphics, BossAi.viewport, BossAi.bounds);
      sceneRenderer.renderText(textRenderer);

      //绘制游戏画面
      engine.paint(sceneRenderer);

    } else {
      graphics.setColor(0, 0, 0);//背景黑
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setColor(0x00FFFFFF); //白色字体
      graphics.drawString("游戏初始化中", getWidth() / 2, 60, Graphics.TOP
        | Graphics.HCENTER);
    }
  }

  //主循环
  @Override
  public void run()
  {
    System.out.print("启动剩余内存：" + Runtime.getRuntime().freeMemory());
    //普通小字体
    textRenderer = new ColorScheme(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
    textRenderer.ready = true;
    textRenderer.setMetrics((byte) 16, (byte) 12, (byte) 8, (byte) 20);

    //初始化引擎对象
    engine = new GameScreen();
    //引擎绑定画布
    engine.begin(this);
    //初始化场景渲染容器
    sceneRenderer = new Canvas2();

    running = true; //主循环线程开始
    fpsStartTime = System.currentTimeMillis();
    while (running)
    {
      frameStartTime = System.currentTimeMillis();
      updateEngine(); //更新引擎状态

      engine.update(); //游戏循环

      // serviceRepaints blocks until paint returns, so drawing ends before the frame wait starts.
      requestFrame(); //请求执行paint()输出画面
      engine.onPause();
      //控制游戏循环速度与更新
      while (System.currentTimeMillis() - frameStartTime < frameDelayMs)
      {
        Thread.yield(); //暂时放弃cpu
      }
      //累计循环次数
      if (System.currentTimeMillis() - fpsStartTime >= 1000)
      {
        fps = frameCount;
        frameCount = 0;
        fpsStartTime = System.currentTimeMillis();
      } else {
        frameCount++;
      }
    }
    
    	
    
    engine.destroy(); //完全结束
    engine = null;  
    System.out.print("退出剩余内存：" + Runtime.getRuntime().freeMemory());
    try
    {
      midlet.destroyApp(true);  //退出该应用
    } catch (MIDletStateChangeException ex) {
      ex.printStackTrace();
    }

  }

  //请求执行paint()输出画面
  protected void requestFrame()
  {
    repaint(); //稍后执行paint()方法
    serviceRepaints(); //立即执行paint()方法
  }

  //应用被暂停（中断态）
  protected void hideNotify()
  {
    if (running)
    {
      // Turning the held key into a release keeps the engine from seeing a stuck key after
      // resuming.
      releasedAction = heldAction;
      heldAction = 125;
      engine.onSuspend(); //通知引擎挂起
    }
  }

  //被唤醒（重新激活、恢复）
  protected void showNotify()
  {
    if (running)
      engine.onResume();
  }
}

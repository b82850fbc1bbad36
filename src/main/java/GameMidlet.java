/*
 * Runs the game loop as a MIDlet. run is queued with callSerially and queues itself again in its
 * finally block, so each pass does one frame until the game pauses or quits. The first pass builds
 * the frame-time ring and the game data. After a pause, startApp sets resumePending so the next
 * pass restores keys and repaints before frames resume. Each frame passes a smoothed delta to the
 * subclass tick and the raw last frame time to the save data's timer.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet
  implements Runnable
{
  private long lastTime;
  private int[] frameTimes;
  private int frameIndex;
  private int frameBudget;
  private boolean initialized;
  private boolean started;
  private static GameMidlet instance;
  public boolean quitting;
  private boolean destroyRequested;
  private boolean paused;
  private boolean resumePending;
  private static Thread loaderThread;
  private static boolean skipFrameTime;

  public GameMidlet()
  {
    instance = this;
    GameScreen2.setMidlet(this);
  }

  public static GameMidlet getInstance()
  {
    return instance;
  }

  public void run()
  {
    try {
      if (!this.initialized) {
        this.frameTimes = new int[8];
        resetFrameTimer();
        GameScreen2.initData();
        notifyState(2);
        this.initialized = true;
      }
      if (this.resumePending) {
        notifyState(1);

        GameScreen2.releaseHeldKeys(1);
        this.paused = false;
        this.resumePending = false;
        GameScreen2.repaintNow();
      }
      if ((!this.paused) && (!this.quitting)) {
        int delta = measureFrameTime();

        // Unless skipNextFrameTime was called, the save timer gets the raw time of the frame just
        // measured, while tick gets the smoothed average. The skip flag lasts for one frame only.
        if (!skipFrameTime) GameScreen2.getSaveData().advanceTimer(getLastFrameTime());
        skipFrameTime = false;
        tick(delta);

        GameScreen2.releaseHeldKeys(2);
        GameScreen2.repaintNow();
      }
      // A short rest between frames: on a fast host whole-millisecond frame times average to 0
      // and the game's clock would stand still.
      Thread.sleep(20);
    } catch (Exception e) {
    } finally {
      // The pass is queued again even when a frame throws. Once the game is paused or quitting,
      // nothing is queued, and startApp must queue the next pass.
      if ((!this.quitting) && (!this.paused)) {
        Display.getDisplay(this).callSerially(this);
      }
    }
    // destroyRequested is set only by an unconditional destroyApp, which has already sent state 3.
    // This path therefore handles quits that come from the game or from destroyApp(false).
    if ((this.quitting) && (!this.destroyRequested)) {
      GameScreen2.stopSound();
      GameScreen2.resetMusic();
      notifyState(3);
      notifyDestroyed();
    }
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    GameScreen2.stopSound();
    GameScreen2.resetMusic();
    this.destroyRequested = unconditional;
    this.quitting = true;
    if (unconditional) {
      notifyState(3);
      try
      {
        if (loaderThread != null) {
          loaderThread.join();
          loaderThread = null;
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  public void pauseApp()
  {
    if (!this.paused) {
      GameScreen2.stopMusic();
      GameScreen2.stopSound();
      notifyState(0);
      GameScreen2.releaseHeldKeys(0);
      this.paused = true;
    }
  }

  public void startApp() throws MIDletStateChangeException
  {
    if ((this.started) && (this.paused)) {
      // Resetting lastTime keeps the paused interval out of the first resumed frame time.
      this.lastTime = System.currentTimeMillis();
      this.resumePending = true;
      if (this.paused)
        Display.getDisplay(this).callSerially(this);
    }
    else if (!this.started) {
      GameScreen2.setForeground(true);
      Display.getDisplay(this).callSerially(this);
      this.started = true;
    }
  }

  public abstract void paint(Graphics graphics);

  public abstract void tick(int delta);

  public abstract void handleKey(int keyCode, int action);

  public abstract void notifyState(int state);

  public MenuList createBackdrop()
  {
    return new MenuList();
  }

  public final void resetFrameTimer()
  {
    this.lastTime = System.currentTimeMillis();
    this.frameIndex = 0;
    for (int i = 0; i < 8; i++) this.frameTimes[i] = 40;
    this.frameBudget = 320;
  }

  // running sum of the last 8 frame times (each capped at 500 ms); returns their average
  public final int measureFrameTime()
  {
    long now = System.currentTimeMillis();
    int elapsed = (int)(now - this.lastTime);
    this.lastTime = now;
    // The 500 ms cap is applied both when a slot leaves the sum and when it enters it, so
    // frameBudget stays the sum of the capped slots. For example, a budget of 320, an oldest slot
    // of 40 and an elapsed time of 60 give 340 and an average of 42.
    this.frameBudget -= Math.min(this.frameTimes[this.frameIndex], 500);
    this.frameBudget += Math.min(elapsed, 500);
    this.frameTimes[this.frameIndex] = elapsed;
    this.frameIndex = (this.frameIndex + 1 & 0x7);
    return this.frameBudget >> 3;
  }

  public final int getLastFrameTime()
  {
    // frameIndex already points past the last write, so the previous slot is read, and index 0
    // wraps to 7.
    int last = this.frameIndex - 1;
    if (last < 0) last = 7;
    return this.frameTimes[last];
  }

  public static void setScreen(Displayable screen)
  {
    Display.getDisplay(instance).setCurrent(screen);
  }

  public static boolean openUrl(String url)
  {
    try
    {
      // destroyApp(false) sets quitting, so the loop ends the app after its current pass. The
      // method returns true only if neither call throws.
      instance.platformRequest(url);
      instance.destroyApp(false);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  public static void skipNextFrameTime()
  {
    skipFrameTime = true;
  }
}

/*
 * Runs a bat-and-ball rally on a court held in a 0 to 1000 logical square: the player steers the
 * bottom bar, the top bar chases the ball, and each player return scores through the shared popup.
 * setStage loads resources in steps 0 to 4 and must reach step 4 before updates, since that step
 * sets the court rectangle, arms the 40000 ms round charge and enters state 1. updateState serves
 * in state 1 or 6 and runs the rally in state 3, returning 2 once the charge is ready so
 * GameScene.update ends the round. render maps logical units to pixels through scaleX and scaleY.
 */
import javax.microedition.lcdui.Graphics;

public final class BounceScene extends GameScene {
  /**
   * State 1 waits behind the tutorial, 3 is the rally, and 6 serves again after a miss; render
   * draws nothing while it is 1 or below.
   */
  public int state;
  public int attempts;
  public int frames;
  public boolean hintEnabled;
  private Sprite backgroundSprite;
  private Sprite carSprite;
  /**
   * Court origin relative to the screen centre, and court size in pixels; scaleX and scaleY map
   * 1000 logical units onto width and height.
   */
  public int offsetX;
  public int offsetY;
  public int width;
  public int height;
  /**
   * Index 0 is the player's bar at the bottom, index 1 the opponent's at the top; positions are
   * bar centres in logical x, limits are bar top edges in logical y, and velocities are -1, 0 or 1
   * logical units per millisecond.
   */
  public int[] barPositions;
  public int[] barLimits;
  public int[] barVelocity;
  public int ballX;
  public int ballY;
  /**
   * Ball velocity is in sixteenths of a logical unit per millisecond: a vertical speed of 8 over a
   * 50 ms frame moves 8*50>>4 = 25 units.
   */
  public int ballVelX;
  public int ballVelY;
  /**
   * Milliseconds since the return chain began; past 4000 the chain count restarts.
   */
  public int stateTimer;
  public boolean scored;
  /**
   * Player returns counted inside the current 4000 ms window.
   */
  public int bounceCount;

  public BounceScene() {
    this.barPositions = new int[2];
    this.barLimits = new int[2];
    this.barVelocity = new int[2];
    GameScene.roundScore = 0;
  }

  public final void setStage(int stage) {
    if (stage == 0) {
      GameScreen2.readString(10);
    } else if (stage == 1) {
      // The car sprite is loaded only in portrait, and stage 4, render and onKey use it only in
      // that orientation.
      if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
        this.carSprite = createSprite(131117, true);
      }
    } else if (stage == 2) {
      this.backgroundSprite = createSprite(65651, true);
    } else if (stage != 3) {
      if (stage == 4) {
        if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
          // The court rectangle is stored after the frame header
          short[] data = this.carSprite.frameData;
          // Skips two header shorts, then reads x offset, y offset, width and height in that
          // order.
          int index = this.carSprite.getFrameDataOffset();
          index += 2;
          this.offsetX = data[index++];
          this.offsetY = data[index++];
          this.width = data[index++];
          this.height = data[index];
        } else {
          // Landscape uses a fixed 128 by 128 court centred on the screen.
          this.width = 128;
          this.height = 128;
          this.offsetX = -64;
          this.offsetY = -64;
        }

        // The round ends after 40000 ms of accumulated charge; every score spends charge and so
        // pushes the end back.
        armCharge(40000);
        this.state = 1;
      }
    }

  }

  public final void stop() {
    GameScreen2.clearSelection();
    // Leaving during the rally resets soft key 9, as updateTutorial does when the hint ends.
    if (this.state == 3) {
      GameScreen2.setSoftKey(9, 0);
    }

  }

  public final int updateState(int d) {
    // Once attempts reaches 3 the hint stays off.
    this.hintEnabled = this.hintEnabled && this.attempts < 3;
    switch (this.state) {
      // State 1 shows the tutorial and falls through into the serve, so the rally state is set at
      // once while GameScene holds the scene paused until the hint finishes.
      case 1:
        startTutorial();
      case 6:
        this.barPositions[1] = 500;
        this.barPositions[0] = 500;
        this.barLimits[0] = 900;
        this.barLimits[1] = 100;
        this.ballX = 500;
        this.ballY = 500;
        // Horizontal speed starts between -2 and 2.
        this.ballVelX = nextRandom(3) - nextRandom(3);
        // The serve always heads down toward the player and keeps two thirds of the previous
        // vertical speed with a floor of 4: 12 becomes 8, 5 becomes 4.
        this.ballVelY = Math.abs(this.ballVelY);
        this.ballVelY -= this.ballVelY / 3;
        if (this.ballVelY < 4) {
          this.ballVelY = 4;
        }

        this.state = 3;
        break;
      case 3:
        return this.updateRally(d);
      default:
        return 0;
    }
    return 0;
  }

  private int updateRally(int d) {
    boolean bounced = false;
    this.stateTimer += d;
    if (this.stateTimer > 4000) {
      this.stateTimer = 0;
      this.bounceCount = 0;
    }

    // The opponent bar follows the ball
    if (this.ballX < this.barPositions[1] - 100) {
      this.barVelocity[1] = -1;
    } else if (this.ballX > this.barPositions[1] + 100) {
      this.barVelocity[1] = 1;
    } else {
      this.barVelocity[1] = 0;
    }

    // Both bars are clamped to 100..900 so their 200-unit width stays inside the court.
    for (int i = 0; i < 2; ++i) {
      this.barPositions[i] += this.barVelocity[i] * d;
      if (this.barPositions[i] > 900) {
        this.barPositions[i] = 900;
      }

      if (this.barPositions[i] < 100) {
        this.barPositions[i] = 100;
      }
    }

    // Keeps the previous y so the hit tests below can detect a line being crossed (from before it
    // to on or past it) instead of a position being reached.
    int prevY = this.ballY;
    // The shift applies after the multiplication: speed 3 over 10 ms moves 30>>4 = 1 unit, and a
    // negative product rounds toward smaller values.
    this.ballX += this.ballVelX * d >> 4;
    this.ballY += this.ballVelY * d >> 4;
    // The top bar is hit when the upward ball crosses y = 120 or y = 150, that is the bar top plus
    // the 20-unit ball half-size, or that plus the 30-unit bar thickness, giving a second chance
    // to catch a ball that jumped past the first line in one frame. The x test widens the 200-unit
    // bar by the ball half-size.
    boolean bounceTop1 = this.ballVelY < 0 && this.ballY <= this.barLimits[1] + 20 && prevY > this.barLimits[1] + 20;
    boolean bounceTop2 = this.ballVelY < 0 && this.ballY <= this.barLimits[1] + 20 + 30 && prevY > this.barLimits[1] + 20 + 30;
    if ((bounceTop1 || bounceTop2) && this.ballX > this.barPositions[1] - 100 - 20 && this.ballX < this.barPositions[1] + 100 + 20) {
      this.ballVelY = Math.abs(this.ballVelY);
      this.ballY += this.ballVelY * d >> 4;
      // Places the ball at 151, just below the bar.
      this.ballY = this.barLimits[1] + 30 + 20 + 1;
      // The nudge leans with the current direction: moving right adds -1 to 2, moving left adds -2
      // to 1.
      if (this.ballVelX > 0) {
        this.ballVelX += nextRandom(3) - nextRandom(2);
      } else {
        this.ballVelX += nextRandom(2) - nextRandom(3);
      }

      // Adds one to the magnitude in its own sign until it reaches 20: 8 becomes 9, 19 becomes 20.
      if (Math.abs(this.ballVelY) < 20) {
        this.ballVelY += Math.abs(this.ballVelY) / this.ballVelY;
      }

      bounced = true;
    }

    // Same crossing test for the player's bar, against the lines y = 880 and y = 910 while moving
    // down.
    boolean bounceBottom1 = this.ballVelY > 0 && this.ballY >= this.barLimits[0] - 20 && prevY < this.barLimits[0] - 20;
    boolean bounceBottom2 = this.ballVelY > 0 && this.ballY >= this.barLimits[0] - 20 + 30 && prevY < this.barLimits[0] - 20 + 30;
    if ((bounceBottom1 || bounceBottom2) && this.ballX > this.barPositions[0] - 100 - 20 && this.ballX < this.barPositions[0] + 100 + 20) {
      this.ballVelY = -Math.abs(this.ballVelY);
      this.ballY += this.ballVelY * d >> 4;
      // Places the ball at 879, just above the bar's hit line.
      this.ballY = this.barLimits[0] - 20 - 1;
      if (this.ballVelX > 0) {
        this.ballVelX += nextRandom(3) - nextRandom(2);
      } else {
        this.ballVelX += nextRandom(2) - nextRandom(3);
      }

      if (Math.abs(this.ballVelY) < 20) {
        this.ballVelY += Math.abs(this.ballVelY) / this.ballVelY;
      }

      int sw = GameScreen2.getScreenWidth();
      int sh = GameScreen2.getScreenHeight();
      int ox = this.offsetX + (sw >> 1);
      int oy = this.offsetY + (sh >> 1);
      // The third return in a row within the window scores through startSpark and resets the
      // chain to -1, which this return's count below makes 0. Other returns use triggerSpark,
      // which does the same thing.
      this.scored = this.bounceCount >= 2;
      if (this.scored) {
        // The popup appears at the player bar's on-screen position.
        int bonusX = ox + scaleX(this.barPositions[0]);
        int bonusY = oy + scaleY(this.barLimits[0]);
        nextRandom(3);
        startSpark(bonusX, bonusY, 1);
        this.stateTimer = 0;
        this.bounceCount = -1;
      } else {
        triggerSpark(ox + scaleX(this.barPositions[0]), oy + scaleY(this.barLimits[0]), 1);
      }

      ++this.bounceCount;
      bounced = true;
    }

    // Side walls at 50 and 950 reflect the horizontal speed and move the ball one step back
    // inside.
    if (this.ballX < 50) {
      this.ballVelX = Math.abs(this.ballVelX);
      this.ballX += this.ballVelX * d >> 4;
    }

    if (this.ballX > 950) {
      this.ballVelX = -Math.abs(this.ballVelX);
      this.ballX += this.ballVelX * d >> 4;
    }

    // A ball past the top edge got by the opponent and scores 2 at its position; one past the
    // bottom scores nothing. Either way the ball steps back and state 6 serves on the next update.
    if (!bounced && (this.ballY < 0 || this.ballY > 1000)) {
      if (this.ballY < 0) {
        int sw = GameScreen2.getScreenWidth();
        int sh = GameScreen2.getScreenHeight();
        int sx = this.offsetX + (sw >> 1);
        int sy = this.offsetY + (sh >> 1);
        triggerSpark(sx + scaleX(this.ballX), sy + scaleY(this.ballY), 2);
      }

      this.ballY -= this.ballVelY * d >> 4;
      this.state = 6;
    }

    ++this.frames;
    // Returning 2 tells GameScene.update the round is over.
    return isChargeReady() ? 2 : 0;
  }

  public final void render(Graphics g) {
    if (this.state <= 1) {
      return;
    }
    int screenW = GameScreen2.getScreenWidth();
    int screenH = GameScreen2.getScreenHeight();
    if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
      tileSprite(g, this.backgroundSprite, 0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
      this.carSprite.draw(g, screenW >> 1, screenH >> 1);
    } else {
      // Landscape draws a 16-pixel outer frame and an 8-pixel inner frame around the court in
      // place of sprites.
      g.setColor(13394952);
      g.fillRect(0, 0, screenW, screenH);
      g.setColor(11153920);
      g.fillRect((screenW >> 1) + this.offsetX - 16, (screenH >> 1) + this.offsetY - 16, this.width + 32, this.height + 32);
      g.setColor(0);
      g.fillRect((screenW >> 1) + this.offsetX - 8, (screenH >> 1) + this.offsetY - 8, this.width + 16, this.height + 16);
    }

    int originX = this.offsetX + (screenW >> 1);
    int originY = this.offsetY + (screenH >> 1);
    // Markings are sized in logical units too: 30-unit borders and a 20-unit centre line.
    int borderW = this.scaleX(30);
    int borderH = this.scaleY(30);
    g.setColor(2378896);
    g.fillRect(originX, originY, this.width, this.height);
    g.setColor(16777215);
    g.fillRect(originX, originY, this.width, borderH);
    g.fillRect(originX, originY, borderW, this.height);
    g.fillRect(originX, originY + this.height - borderH, this.width, borderH);
    g.fillRect(originX + this.width - borderW, originY, borderW, this.height);
    int lineH = this.scaleY(20);
    g.fillRect(originX, originY + (this.height - lineH >> 1), this.width, lineH);

    for (int bar = 0; bar < 2; ++bar) {
      // Each bar is 200 units wide, centred on its position, and 30 units tall from its limit
      // down.
      g.fillRect(originX + this.scaleX(this.barPositions[bar] - 100), originY + this.scaleY(this.barLimits[bar]), this.scaleX(200), this.scaleY(30));
    }

    // The ball is drawn larger the closer it is to the centre line
    int ballScale = Math.abs(this.ballY - 500);
    // Extra size in logical units: at the centre line (1000*1000/1000)>>6 = 15, at y = 0 or 1000
    // (500*500/1000)>>6 = 3, added to the base 40 and split evenly on both sides.
    ballScale = (1000 - ballScale) * (1000 - ballScale);
    ballScale /= 1000;
    int growX = ballScale >> 6;
    int growY = ballScale >> 6;
    g.fillRect(originX + this.scaleX(this.ballX - 20 - (growX >> 1)), originY + this.scaleY(this.ballY - 20 - (growY >> 1)), this.scaleX(40 + growX), this.scaleY(40 + growY));
  }

  /**
   * Example: on a 128-pixel court, 500 maps to 64 and 1000 to 128.
   */
  private int scaleX(int px) {
    return px * this.width / 1000;
  }

  private int scaleY(int py) {
    return py * this.height / 1000;
  }

  public final void onKey(int key, int action) {
    // Action 0 starts the player's bar moving; action 1 stops it whichever key is given.
    if (action == 0) {
      switch (GameScreen2.mapKeyCode(key)) {
        // Mapped code 52 moves the bar toward smaller x and 54 toward larger x; in portrait the
        // car sprite shows frame 1 or 2 to match, and frame 0 once stopped.
        case 52:
          this.barVelocity[0] = -1;
          if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
            this.carSprite.setCurrentFrame(1);
          }
          break;
        case 54:
          if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
            this.carSprite.setCurrentFrame(2);
          }

          this.barVelocity[0] = 1;
      }
    } else if (action == 1) {
      this.barVelocity[0] = 0;
      if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
        this.carSprite.setCurrentFrame(0);
      }
    }

  }

  /**
   * Starts with a vertical speed of 4, the minimum kept by the serve logic. The hint is only
   * enabled while the mode-7 hint flag, Config.hintShown[7], is 0.
   */
  public final void start() {
    resetGame();
    this.attempts = 0;
    this.barVelocity[0] = 0;
    this.ballVelY = 4;
    this.hintEnabled = Config.hintShown[7] == 0;
    this.state = 1;
    armCharge(40000);
  }
}

/*
 * Runs one aim-and-throw round. setStage loads the sprites in steps 0 to 5. After that, each
 * updateState call either applies the pending state through applyState or advances the phase that
 * is running. The phases are setup (1), tutorial (2), power meter (3), direction sweep (4), ball
 * flight along the track (5), arc onto the board (6), hit or miss effect (7), and a pause (8) that
 * sets new difficulty values and loops back to 3; phase 9 ends the round. Ball positions are kept
 * in fixed-point track units until phase 6, and projectX and projectY turn them into pixels using
 * bounds that layoutField reads during setup.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Aim-and-throw minigame driven by a two-field state machine: state holds a pending transition,
 * applied by applyState at the next update, and previousState is the phase now running.
 */
public final class BallGameScene extends GameScene {
  private int state = 0;
  private int previousState = 0;
  private Sprite ball;
  public Sprite[] sprites4;

  /**
   * applyState calls this after every transition. The selection is cleared each time, and the soft
   * key is set only while a play phase from 3 to 8 is running.
   */
  public final void stop() {
    GameScreen2.clearSelection();
    if (previousState > 2 && previousState < 9) {
      GameScreen2.setSoftKey(9, 0);
    }
  }

  /**
   * Queues setup again only when an earlier round got past phase 1; before that, step 5 of
   * setStage is what queues phase 1.
   */
  public final void start() {
    resetGame();
    if (previousState > 1) {
      state = 1;
    }
  }

  /**
   * Steps must run in order from 0, because step 0 allocates sprites4, which steps 1 and 2 fill.
   * Step 5 queues setup only after the ball and effect sprites from steps 3 and 4 exist.
   */
  public final void setStage(int stageIndex) {
    if (stageIndex == 0) {
      state = 0;
      previousState = 0;
      sprites4 = new Sprite[5];
      sprites4[0] = createSprite(65678, true);
    } else if (stageIndex == 1) {
      sprites4[1] = createSprite(65677, true);
    } else if (stageIndex == 2) {
      sprites4[3] = createSprite(65675, true);
      sprites4[4] = createSprite(65651, true);
    } else if (stageIndex == 3) {
      ball = createSprite(65676, true);
    } else if (stageIndex == 4) {
      effectSprite = createSprite(65713, false);
    } else if (stageIndex == 5) {
      state = 1;
    }
  }

  /**
   * Only a type 0 event counts. Mapped key 53 locks the power in phase 3 and the direction in
   * phase 4 by queuing the next phase; in any other phase the key is ignored.
   */
  public final void onKey(int key, int type) {
    if (type == 0) {
      int mappedKey = GameScreen2.mapKeyCode(key);
      switch (previousState) {
      case 3:
        if (mappedKey == 53) {
          state = 4;
        }
        break;
      case 4:
        if (mappedKey == 53) {
          state = 5;
        }
        break;
      default:
        break;
      }
    }
  }

  public int elapsed;
  private int depth;
  private int swing;
  private int swingRange;
  private int hitIndex;

  /**
   * Spark kind for target slots 1 to 6, read at the slot number minus one. Every value is at least
   * 1, so hitIndex is either -1 for a miss or a positive kind.
   */
  private int[] targetSparks = {1, 2, 3, 5, 4, 5};

  private Sprite effectSprite;
  private int animFrame;
  private int animIndex;

  /**
   * Track size in fixed point; projectX and projectY map it onto the pixel bounds read from the
   * sprite frames.
   */
  private int trackWidth = 0xC800;
  private int trackHeight = 0x12c00;

  private int centerX;
  private int centerY;
  private int originX;
  private int originY;
  private int spriteWidth;
  private int spriteOffset;
  private int spriteHeight;

  private int secondOriginX;
  private int secondOriginY;
  private int secondWidth;
  private int secondHeight;

  private int[] targetX;
  private int[] targetY;
  private int[] targetWidth;
  private int[] targetHeight;
  private int projectedY;
  private int projectedX;
  private int posX;
  private int posY;
  private int velX;
  private int velY;
  private int hitX;
  private int hitY;
  private int moveX;
  private int moveY;
  private int startX;
  private int startY;
  private int timer;
  /**
   * Half period of the power oscillation: angle runs from 0 up to 2 * maxAngle, and the meter is
   * full when angle equals maxAngle.
   */
  private int maxAngle;
  /**
   * A quarter of each ball frame's height, subtracted from the drawn Y so that the ball sits above
   * its track point.
   */
  private int[] frameHeights;

  /**
   * Returns 2 only in phase 9 and 0 otherwise. A call that finds a pending state only runs
   * applyState, so the new phase's per-frame logic starts on the following call.
   */
  public final int updateState(int deltaTime) {
    this.elapsed = deltaTime;
    if (state != 0) {
      applyState();
      return 0;
    }
    switch (previousState) {
    case 1:
      state = 2;
      break;
    case 2:
      if (!tutorialActive) {
        state = 3;
      }
      break;
    case 3:
      // In phases 3 and 4, the round ends through phase 9 as soon as isChargeReady reports true,
      // whatever the player is doing.
      if (isChargeReady()) {
        state = 9;
      } else {
        advanceAngle();
      }
      break;
    case 4:
      if (isChargeReady()) {
        state = 9;
      } else {
        swing += elapsed;
        // swing sweeps from 0 to 2 * swingRange and wraps, the same way angle does.
        swing %= swingRange << 1;
      }
      break;
    case 5:
      posX += velX * elapsed;
      posY += velY * elapsed;
      // Going past the far end of the track ends the flight; clamping posY to 0 keeps the
      // projection inside the track.
      if (posY < 0) {
        posY = 0;
        state = 6;
      }
      projectedX = projectX(posX, posY);
      projectedY = projectY(posY);
      break;
    case 6:
      // timer starts at 200, so timer / 50 starts at 4 and grows by 4 for every 50 ms. It reaches
      // 88, and with it phase 7, after 1050 ms. X moves linearly and reaches moveX at step 63,
      // then keeps going until step 88; Y follows the cosine samples.
      timer += elapsed << 2;
      if (timer / 50 >= 88) {
        timer = 4400;
        state = 7;
      }
      posX = startX + scaleValue(timer / 50, 63, moveX);
      posY = startY + (cosSample(192 + timer / 50) * moveY >> 10);
      break;
    case 7:
      // On a miss (hitIndex -1) the effect sprite plays to its end before moving on. On a hit the
      // effect is skipped, triggerSpark fires at once, and hitIndex is cleared.
      if (hitIndex < 0 && !effectSprite.isFinished()) {
        effectSprite.advanceTime(elapsed);
      }
      if (hitIndex >= 0 || effectSprite.isFinished()) {
        if (hitIndex > 0) {
          triggerSpark(posX, posY, hitIndex);
          hitIndex = -1;
        } else {
          resetCounters();
        }
        state = 8;
      }
      break;
    case 8:
      // After 600 ms both difficulty counters step up, wrapping to a random value. animFrame
      // shortens maxAngle at the next initAngle, and animIndex shortens swingRange.
      if (elapsedExceeds(0x258)) {
        animFrame++;
        if (animFrame >= 20) {
          animFrame = nextRandom(20);
        }
        animIndex++;
        if (animIndex >= 5) {
          animIndex = nextRandom(5);
        }
        state = 3;
      }
      break;
    case 9:
      return 2;
    default:
      break;
    }
    return 0;
  }

  private int angle;

  /**
   * Does the one-time setup for the pending phase, then makes it the current phase. Cases with no
   * setup still go through the bookkeeping and stop() at the end.
   */
  private void applyState() {
    switch (state) {
    case 1:
      animIndex = 0;
      animFrame = animIndex;
      layoutField();
      cacheBallLifts();
      // swingRange falls from 2000 at animIndex 0 to 600 at animIndex 4, so the sweep gets faster.
      // swing starts in the middle of the sweep.
      swingRange = 2000 + scaleValue(animIndex, 5, -1750);
      swing = swingRange >> 1;
      armCharge(55000);
      disableCharge();
      break;
    case 2:
      startTutorial();
      break;
    case 3:
      // Each throw starts centered, at 90% of the track height.
      posY = scaleValue(90, 100, trackHeight);
      posX = 0;
      projectedX = projectX(posX, posY);
      projectedY = projectY(posY);
      initAngle();
      // Keeps swing at the same fraction of its sweep when swingRange changes. For example, swing
      // 500 in a range of 2000 is 250 per mille, which becomes 150 in a range of 600.
      int swingProgress = scaleValue(swing, swingRange, 1000);
      swingRange = 2000 + scaleValue(animIndex, 5, -1750);
      swing = scaleValue(swingProgress, 1000, swingRange);
      enableCharge();
      break;
    case 4:
      // maxAngle - |angle - maxAngle| is a triangle that is 0 at both ends of the sweep and
      // maxAngle in the middle, so depth runs from 0 to 8. With maxAngle 2000, angle 3000 gives
      // 1000 and depth 4. depth also sets animIndex, so a stronger throw makes the direction sweep
      // faster.
      depth = scaleValue(maxAngle - Math.abs(angle - maxAngle), maxAngle, 8);
      animIndex = scaleValue(depth, 8, 5);
      swingProgress = scaleValue(swing, swingRange, 1000);
      swingRange = 2000 + scaleValue(animIndex, 5, -1750);
      swing = scaleValue(swingProgress, 1000, swingRange);
      break;
    case 5:
      depth = scaleValue(maxAngle - Math.abs(angle - maxAngle), maxAngle, 8);
      // The same triangle applied to swing picks one of 20 launch-angle samples, 183 to 202. depth
      // sets the speed from 81 to 122, and the cos and sin products are shifted down 10 bits.
      int startAngle = scaleValue(swingRange - Math.abs(swing - swingRange), swingRange, 24);
      startAngle = 183 + scaleValue(startAngle, 24, 19);
      int velocity = 81 + scaleValue(depth, 8, 41);
      velX = (cosSample(startAngle) * velocity) >> 10;
      velY = (sinSample(startAngle) * velocity) >> 10;
      break;
    case 6:
      // hitX maps the track X (within ±trackWidth/2) across the board's width, with 0 landing at
      // the board's center. hitY rises up the board as depth grows, and depth 8 lands on the
      // board's top edge.
      hitX = secondOriginX + scaleValue(posX, trackWidth >> 1, secondWidth >> 1) + (secondWidth >> 1);
      hitY = secondOriginY + scaleValue(8 - depth, 8, secondHeight);
      timer = 200;
      hitIndex = -1;
      // Slots are tested from 6 down to 1, so the higher slot wins where slots overlap, and slot 0
      // is never tested. A hit needs the approximate center distance to be less than the ball's
      // half height plus the slot's half height. For slots 2 and up, the hit point also snaps to
      // the slot center.
      int sparkIndex = targetX.length - 1;
      while (sparkIndex >= 1) {
        int dist = approxDistance(
            hitX - (targetX[sparkIndex] + (targetWidth[sparkIndex] >> 1)),
            hitY - (targetY[sparkIndex] + (targetHeight[sparkIndex] >> 1))
        );
        if (dist < (ball.getHeight() >> 1) + (targetHeight[sparkIndex] >> 1)) {
          if (sparkIndex >= 2) {
            hitX = targetX[sparkIndex] + (targetWidth[sparkIndex] >> 1);
            hitY = targetY[sparkIndex] + (targetHeight[sparkIndex] >> 1);
          }
          hitIndex = targetSparks[sparkIndex - 1];
          break;
        }
        sparkIndex--;
      }
      // From here on, posX and posY hold screen pixels rather than track units; drawBallPath
      // relies on this from phase 6.
      posX = originX + projectedX;
      posY = originY + projectedY - frameHeights[ball.currentFrame];
      startX = posX;
      startY = posY;
      moveX = hitX - posX;
      moveY = hitY - posY;
      moveX -= moveX >> 2;
      moveY += moveY >> 2;
      break;
    case 7:
      posX = hitX;
      posY = hitY;
      effectSprite.setSequence(0, 1, true);
      break;
    case 8:
      markTime();
      break;
    default:
      break;
    }
    // Clearing state makes the next updateState run the new phase's logic instead of applying the
    // state again.
    previousState = state;
    state = 0;
    stop();
  }

  public final void render(Graphics g) {
    if (previousState <= 1) {
      return;
    }
    drawWorld(g);
    drawField(g);
    drawBallPath(g);
  }

  /**
   * Reads pixel bounds from frame parts, relative to the bottom center of the screen. Part 1 of
   * sprites4[0] is the track, with originX moved to its middle, and the width of part 0 gives the
   * track width at posY trackHeight. Part 0 of sprites4[1] is the board, and its parts 1 to 7 are
   * target slots 0 to 6. A part that is not found leaves the earlier or zero values.
   */
  private void layoutField() {
    centerX = GameScreen2.getScreenWidth() >> 1;
    centerY = GameScreen2.getScreenHeight();
    short[] frame = sprites4[0].frameData;
    int partIndex = sprites4[0].findFrameOffset(1);
    if (partIndex >= 0) {
      originX = centerX + frame[partIndex++];
      originY = centerY + frame[partIndex++];
      spriteWidth = frame[partIndex++];
      spriteHeight = frame[partIndex];
      originX += spriteWidth >> 1;
    }
    partIndex = sprites4[0].findFrameOffset(0);
    if (partIndex >= 0) {
      spriteOffset = frame[partIndex + 2];
    }
    frame = sprites4[1].frameData;
    partIndex = sprites4[1].findFrameOffset(0);
    if (partIndex >= 0) {
      secondOriginX = centerX + frame[partIndex++];
      secondOriginY = centerY + frame[partIndex++];
      secondWidth = frame[partIndex++];
      secondHeight = frame[partIndex];
    }
    // Initialize slot arrays
    targetX = new int[7];
    targetY = new int[7];
    targetWidth = new int[7];
    targetHeight = new int[7];
    for (int i = 0; i < 7; i++) {
      partIndex = sprites4[1].findFrameOffset(1 + i);
      if (partIndex >= 0) {
        targetX[i] = centerX + frame[partIndex++];
        targetY[i] = centerY + frame[partIndex++];
        targetWidth[i] = frame[partIndex++];
        targetHeight[i] = frame[partIndex];
      }
    }
  }

  private void drawField(Graphics g) {
    tileSprite(g, sprites4[4], 0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
    sprites4[3].draw(g, centerX, centerY);
    sprites4[0].draw(g, centerX, centerY);
    sprites4[1].draw(g, centerX, centerY);
    switch (previousState) {
    case 3:
    case 4:
      // Uses the same swing-to-angle mapping as the launch in phase 5. The aim line runs a fixed
      // 30720 track units from the ball.
      int startAngle = scaleValue(swingRange - Math.abs(swing - swingRange), swingRange, 24);
      startAngle = 183 + scaleValue(startAngle, 24, 19);
      int aimX = (cosSample(startAngle) * 30720) >> 10;
      int aimY = (sinSample(startAngle) * 30720) >> 10;
      aimX = projectX(posX + aimX, posY + aimY);
      aimY = projectY(posY + aimY);
      int startX = originX + projectedX;
      int startY = originY + projectedY;
      int endX = originX + aimX;
      int endY = originY + aimY;
      drawStripedLine(g, startX, startY, endX, endY, 8, 0x6C00B2, 0xffffff);
      // The colored overlay is clipped from endY + |scale| downward. scale is 0 when angle equals
      // maxAngle, which colors the whole line, and startY - endY at angle 0, which colors none of
      // it. The overlay's color is mixed by the same distance from the peak.
      int scale = scaleValue(angle - maxAngle, maxAngle, startY - endY);
      g.setClip(0, endY + Math.abs(scale), GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
      scale = mixColor(0x90ff00, 0xffea00, Math.abs(scaleValue(angle - maxAngle, maxAngle, 256)));
      drawStripedLine(g, startX, startY, endX, endY, 8, scale, 0xffffff);
      g.setClip(0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
      break;
    }
  }

  private int projectX(int x, int y) {
    // The half width at a given track Y goes from spriteWidth / 2 at Y 0 to spriteOffset / 2 at
    // trackHeight, which gives a trapezoid; X is then scaled from ±trackWidth/2 onto that half
    // width.
    int width = scaleValue(y, trackHeight, spriteOffset / 2 - spriteWidth / 2) + spriteWidth / 2;
    return scaleValue(x, trackWidth / 2, width);
  }

  private int projectY(int v) {
    return scaleValue(v, trackHeight, spriteHeight);
  }

  // Approximates the vector length as the larger component plus 3/8 of the smaller one.
  private static int approxDistance(int dx, int dy) {
    int ax = Math.abs(dx);
    int ay = Math.abs(dy);
    // For example, dx 80 and dy 40 give 80 + 3 × 5 = 95, against a true length of about 89.
    int peak = ax > ay ? ax + (ay >> 3) + (ay >> 3) + (ay >> 3) : ay + (ax >> 3) + (ax >> 3) + (ax >> 3);
    return peak;
  }

  private void cacheBallLifts() {
    ball.setSequence(0, 1, true);
    // getHeight reads the current frame, so each frame is selected in turn to cache its lift, and
    // frame 0 is restored afterward.
    frameHeights = new int[ball.getFrameCount()];
    for (int i = 0; i < frameHeights.length; i++) {
      ball.setCurrentFrame(i);
      frameHeights[i] = ball.getHeight() / 4;
    }
    ball.setCurrentFrame(0);
  }

  private void drawBallPath(Graphics g) {
    // From phase 6 on, posX and posY are already pixels, so the ball is drawn without projection,
    // keeping whatever frame it last had.
    if (previousState >= 6) {
      ball.draw(g, posX, posY);
      if (previousState == 7) {
        effectSprite.draw(g, posX, posY);
      }
      return;
    }
    ball.setSequence(0, 1, true);
    int frameCount = ball.getFrameCount();
    // A lower posY, further along the track, gives a higher frame. For example, with 10 frames the
    // starting posY at 90% of trackHeight gives frame 0.
    ball.setCurrentFrame(frameCount - 1 - scaleValue(posY, trackHeight, frameCount));
    ball.draw(g, originX + projectedX, originY + projectedY - frameHeights[ball.currentFrame]);
  }

  private void initAngle() {
    // maxAngle falls from 2000 at animFrame 0 to 575 at animFrame 19, so the power meter speeds
    // up.
    maxAngle = 2000 + scaleValue(animFrame, 20, -1500);
    angle = 0;
  }

  private void advanceAngle() {
    angle += elapsed;
    angle %= maxAngle << 1;
  }
}

/*
 * Provides the shared machinery every game scene builds on: a subclass implements setStage,
 * updateState, render, onKey, start and stop, while update and paint wrap them. Most state is
 * static and shared across scenes: a registry of sprites for bulk release, a 48-bit random
 * generator, a charge counter that decides when a round ends, a floating score popup with
 * star-threshold hints, pulse and flash effects, and fixed-point trigonometry tables. update adds
 * elapsed time to the charge and runs the scene; when the scene returns 2 a 1.5 s banner shows
 * before advanceLevel moves progress on, and during a tutorial or banner the scene is not updated.
 * loadAssets and loadTables must run before the drawing and trigonometry helpers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameScene {
  /**
   * Every sprite made through createSprite is added here so releaseSprites can release them
   * together; created on first use.
   */
  private static Vector sprites;

  private static long seed = System.currentTimeMillis();
  private static Sprite sparks;
  public static boolean sparksActive;
  public static boolean inTransition = false;
  /**
   * Milliseconds left on the end-of-round banner.
   */
  private int countdown;
  public static boolean tutorialActive = false;
  private static Sprite hintSprite;
  public boolean countdownActive = false;

  /**
   * Clears flags another scene may have left set, since they are static.
   */
  public GameScene() {
    sparksActive = false;
    inTransition = false;
  }

  public abstract void setStage(int stage);

  public abstract int updateState(int delta);

  public abstract void render(Graphics graphics);

  public abstract void onKey(int key, int action);

  public abstract void start();

  public abstract void stop();

  private static String title;
  /**
   * Indexed by star step minus one when a threshold has just been crossed.
   */
  private static String[] labels = new String[3];
  /**
   * Chooses the banner paint draws: update sets 0 at round end and startTutorial sets 8.
   */
  private static int phase;
  public static boolean skipAllowed;
  private static Sprite[] hudSprites;
  private static String scoreFormat;
  private static Sprite counterSprite;
  public static Sprite panel;
  public static int bonusCount;

  /**
   * Starts a round's counters afresh; roundCount ends at 1 because resetCounters zeroes it first.
   * labelOffset takes the MenuList item height so labels sit that far above the popup.
   */
  public static void resetGame() {
    roundScore = 0;
    resetPulse();
    resetCounters();
    roundCount = 1;
    streak = 0;
    nearCheckpoint = false;
    labelOffset = MenuList.defaultFocusRight.getHeight();
    GameScreen2.clearSelection();
  }

  /**
   * Returns 2 when the round is finished and 0 otherwise. Charge is added before updateState so
   * the scene's isChargeReady check sees this frame's time.
   */
  public final int update(int delta) {
    if (inTransition) {
      // The tutorial takes priority over the countdown, and while either runs the charge, pulses
      // and popup timer stand still.
      if (tutorialActive) {
        updateTutorial(delta);
      } else if (countdownActive) {
        countdown -= delta;
        // With 50 ms frames the banner needs 31 frames: after 30 the countdown is exactly 0, which
        // is not below 0.
        if (countdown < 0) {
          advanceLevel();
          return 2;
        }
      }

      return 0;
    } else {
      addCharge(delta);
      updatePulse(delta);
      int result = updateState(delta);
      tickTimer(delta);
      if (result == 2) {
        GameScreen2.clearSelection();
        // Mode 3 with skipping allowed ends the round at once, without the 1.5 s banner.
        if (Config.gameMode == 3 && skipAllowed) {
          advanceLevel();
          return 2;
        } else {
          // Reporting 0 keeps the scene alive while the banner shows.
          result = 0;
          countdown = 1500;
          countdownActive = true;
          inTransition = true;
          phase = 0;
          return result;
        }
      } else {
        return result;
      }
    }
  }

  /**
   * Leaves the transition state. The unlocked count only moves forward if the HUD is visible, the
   * level's stage count is 0, lives remain, the unlocked count is below 22 and the mode is below 7.
   * The unlocked count is 1-based when it is used to index nodeTable.
   */
  private void advanceLevel() {
    countdownActive = false;
    inTransition = false;
    if (!Config.hudHidden) {
      int stageCount = Background.stageCounts[Config.levelIndex];
      // Stars are recomputed whenever the HUD is visible, even when progress does not move.
      Background.roundStars = Background.computeRoundStars();
      if (stageCount == 0 && Config.unlockedCount < 22 && Background.remainingLives > 0 && Config.gameMode < 7) {
        ++Config.unlockedCount;
        // Counted, so replaying this level does not move the story on again.
        ++Background.stageCounts[Config.levelIndex];
        PathScene.advanceRequested = true;
        // Column 4 of the newly reached node decides whether the bonus is shown; a negative value
        // leaves it off.
        if (PathScene.nodeTable[Config.unlockedCount - 1][4] >= 0) {
          Background.showBonus = true;
        }
      }
    }

  }

  /**
   * Draws the scene, pulse effects and, unless the HUD is hidden, the score timer, then the
   * banner for the current transition phase. Phases 0 and 3 show the title, 4 to 6 show a "3",
   * "2", "1" countdown, and 8 shows an empty banner with the hint sprite centred on screen.
   */
  public final void paint(Graphics graphics) {
    // Order matters: the scene, then effects, then the HUD, so the banner lands on top.
    render(graphics);
    drawPulse(graphics);
    if (!Config.hudHidden) {
      drawTimer(graphics);
    }

    if (inTransition) {
      // Phases without a case draw no banner; case 3 breaking instead of returning has the same
      // effect.
      switch (phase) {
        case 0:
          drawBanner(graphics, title);
          return;
        default:
          break;
        case 3:
          drawBanner(graphics, title);
          break;
        case 4:
          drawBanner(graphics, "3");
          return;
        case 5:
          drawBanner(graphics, "2");
          return;
        case 6:
          drawBanner(graphics, "1");
          return;
        case 8:
          drawBanner(graphics, "");
          hintSprite.draw(graphics, GameScreen2.getScreenWidth() / 2, GameScreen2.getScreenHeight() / 2);
          return;
      }
    }

  }

  private static long frameStart;

  /**
   * Pairs with elapsedExceeds, which compares milliseconds since the last markTime, truncated to
   * int.
   */
  public static void markTime() {
    frameStart = System.currentTimeMillis();
  }

  public static boolean elapsedExceeds(int ms) {
    return (int) (System.currentTimeMillis() - frameStart) > ms;
  }

  public static void setSeed(int value) {
    seed = value;
  }

  // Linear congruential generator on 48 bits
  public static int nextRandom(int bound) {
    // A zero seed, as setSeed(0) leaves, is replaced by the clock.
    if (seed == 0L) {
      seed = System.currentTimeMillis();
    }

    // The mask keeps the low 48 bits and the top 32 of them feed the result, so nextRandom(3)
    // yields 0, 1 or 2; bound must be non-zero.
    seed = seed * 25214903917L + 11L & 281474976710655L;
    return Math.abs((int) (seed >>> 16)) % bound;
  }

  public static int scaleValue(int value, int divisor, int factor) {
    // Multiplies before dividing to keep precision: (3, 4, 100) gives 300/4 = 75.
    return value * factor / divisor;
  }

  public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Strict comparisons mean rectangles that only share an edge do not intersect: (0,0,10,10) and
    // (10,0,5,5) give false.
    return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
  }

  // Approximate vector length: larger component plus 3/8 of the smaller one
  public static int approxMagnitude(int dx, int dy) {
    int absX = Math.abs(dx);
    int absY = Math.abs(dy);
    int result;
    int eighth;
    if (absX > absY) {
      eighth = absY >> 3;
      // Example: (40, 30) gives 40 + 3*(30>>3) = 49 against an exact 50; the shift drops the
      // remainder of the eighth.
      result = absX + (eighth + eighth + eighth);
    } else {
      eighth = absX >> 3;
      result = absY + (eighth + eighth + eighth);
    }

    return result;
  }

  public static Sprite createSprite(int[] ids, boolean loop) {
    Sprite sprite = new Sprite(Resources.loadFrames(ids, false), loop);
    if (sprites == null) {
      sprites = new Vector();
    }

    sprites.addElement(sprite);
    return sprite;
  }

  public static Sprite createSprite(int id, boolean loop) {
    return createSprite(new int[]{id}, loop);
  }

  public static void releaseSprites() {
    if (sprites != null) {
      for (int i = 0; i < sprites.size(); ++i) {
        Sprite sprite = (Sprite) sprites.elementAt(i);
        sprite.release();
      }

      // The next createSprite starts a fresh registry.
      sprites = null;
    }

    panel = null;
  }

  /**
   * Must run before any drawing or effect method, because those use these sprites and strings
   * without null checks. Config.gameMode picks one of the 12 panel images.
   */
  public static void loadAssets() {
    sparks = createSprite(65618, false);
    title = GameScreen2.readString(284);
    labels[0] = GameScreen2.readString(287);
    labels[1] = GameScreen2.readString(286);
    labels[2] = GameScreen2.readString(285);
    hudSprites = new Sprite[2];
    hudSprites[0] = createSprite(65728, true);
    hudSprites[1] = createSprite(65724, true);
    scoreFormat = GameScreen2.readString(288);
    // Built directly, so it is not registered and releaseSprites leaves it alone.
    counterSprite = new Sprite(Resources.loadFrames(new int[]{131096, 131098, 131097}, true), true);
    initPulseSprites();
    initHintSprite();
    int[] panelIds = {131103, 131104, 131105, 131106, 131107, 131108, 131109, 131110, 131111, 131112, 131113, 131114};
    // The mode's theme index picks the panel image.
    panel = createSprite(panelIds[Background.themeIndex[Config.gameMode]], true);
  }

  public static void drawWorld(Graphics graphics) {
    Background.finishFrame();
    Background.paintBackground(graphics);
  }

  public static void tileSprite(Graphics graphics, Sprite sprite, int x, int y, int width, int height) {
    int tileW = sprite.getWidth();
    int tileH = sprite.getHeight();

    // Covers the area from x, y in whole tiles, so the last row and column may run past width and
    // height; the sprite's width and height must be positive for the loops to end.
    for (int dy = 0; dy < height; dy += tileH) {
      for (int dx = 0; dx < width; dx += tileW) {
        sprite.draw(graphics, x + dx, y + dy);
      }
    }

  }

  private static void initHintSprite() {
    hintSprite = createSprite(65705, true);
  }

  /**
   * While tutorialActive, update routes to updateTutorial and addCharge adds nothing, so round
   * time only starts once the hint sprite finishes.
   */
  public static void startTutorial() {
    tutorialActive = true;
    inTransition = true;
    hintSprite.setSequence(0, 1, true);
    phase = 8;
  }

  public static void updateTutorial(int delta) {
    if (tutorialActive && phase == 8) {
      hintSprite.advanceTime(delta);
      if (hintSprite.isFinished()) {
        tutorialActive = false;
        inTransition = false;
        GameScreen2.clearSelection();
        GameScreen2.setSoftKey(9, 0);
      }
    }

  }

  /**
   * The band is 1.5 font heights tall and centred vertically: a 12-pixel font on a 320-pixel
   * screen gives an 18-pixel band at y = 151. Tile rows edge it above and below, and anchor 17 is
   * HCENTER | TOP.
   */
  public static void drawBanner(Graphics graphics, String text) {
    int screenW = GameScreen2.getScreenWidth();
    int screenH = GameScreen2.getScreenHeight();
    TextFont font = DCFair.getDefaultFont();
    int bandH = font.getHeight() * 3 / 2;
    int bandY = screenH - bandH >> 1;
    int tileW = hudSprites[0].getWidth();

    for (int x = 0; x < screenW; x += tileW) {
      hudSprites[0].draw(graphics, x, bandY - hudSprites[0].getHeight());
      hudSprites[1].draw(graphics, x, bandY + bandH + hudSprites[1].getOffsetY());
    }

    MenuList.fillGradient(graphics, 0, bandY, screenW, bandH, 243897, 100603, 2);
    font.drawString(graphics, text, GameScreen2.getScreenWidth() >> 1, bandY + (bandH - font.getHeight() >> 1), 17);
  }

  /**
   * Milliseconds of play accumulated toward chargeThreshold; the round is ready to end once charge
   * reaches it.
   */
  public static int charge;
  public static boolean charging;
  public static int chargeThreshold = 1;

  public static void resetCharge() {
    charge = 0;
    charging = false;
  }

  public static void armCharge(int threshold) {
    chargeThreshold = threshold;
    charge = 0;
    charging = true;
  }

  /**
   * Clamped at 0; startSpark calls it, so scoring takes time back from the round.
   */
  public static void spendCharge(int amount) {
    charge -= amount;
    if (charge < 0) {
      charge = 0;
    }

  }

  public static void disableCharge() {
    charging = false;
  }

  public static void enableCharge() {
    charging = true;
  }

  public static void addCharge(int amount) {
    // Time spent in the tutorial does not count.
    if (charging && !tutorialActive) {
      charge += amount;
    }

  }

  public static boolean isChargeReady() {
    return charging && charge >= chargeThreshold;
  }

  public static Sprite pulseSprite;
  public static Sprite flashSprite;
  private static boolean pulsing;
  private static boolean flashing;
  private static int flashX;
  private static int flashY;
  private static int pulseX;
  private static int pulseY;

  private static void initPulseSprites() {
    pulseSprite = createSprite(65708, true);
    flashSprite = createSprite(65713, true);
  }

  public static void resetPulse() {
    pulsing = false;
    flashing = false;
  }

  /**
   * The sprite sequence restarts on each call; updatePulse clears the flag once it finishes.
   */
  public static void startPulse(int x, int y) {
    pulseX = x;
    pulseY = y;
    pulsing = true;
    pulseSprite.setSequence(0, 1, true);
  }

  public static void startFlash(int x, int y) {
    flashX = x;
    flashY = y;
    flashing = true;
    flashSprite.setSequence(0, 1, true);
  }

  private static void updatePulse(int delta) {
    if (pulsing) {
      pulseSprite.advanceTime(delta);
      if (pulseSprite.isFinished()) {
        pulsing = false;
      }
    }

    if (flashing) {
      flashSprite.advanceTime(delta);
      if (flashSprite.isFinished()) {
        flashing = false;
      }
    }

  }

  private static void drawPulse(Graphics graphics) {
    if (pulsing) {
      pulseSprite.draw(graphics, pulseX, pulseY);
    }

    if (flashing) {
      flashSprite.draw(graphics, flashX, flashY);
    }

  }

  /**
   * Draws a wedge: every line shares the end point x2, y2 while the start fans out horizontally
   * around x1. With halfWidth 3, offsets 0, ±1 and ±2 use color and ±3 uses edgeColor.
   */
  public static void drawStripedLine(Graphics graphics, int x1, int y1, int x2, int y2, int halfWidth, int color, int edgeColor) {
    graphics.setColor(color);
    graphics.drawLine(x1, y1, x2, y2);

    int base;
    for (base = 1; base < halfWidth; ++base) {
      graphics.drawLine(x1 - base, y1, x2, y2);
      graphics.drawLine(x1 + base, y1, x2, y2);
    }

    graphics.setColor(edgeColor);
    base = halfWidth;
    graphics.drawLine(x1 - base, y1, x2, y2);
    graphics.drawLine(x1 + base, y1, x2, y2);
  }

  public static int mixColor(int from, int to, int amount) {
    // Moves each colour channel from from toward to by amount/256: a channel going from 0 to 200
    // at amount 128 becomes 100, and amount 256 reaches to. The top byte of from passes through
    // unchanged.
    return (((to & 0xff0000) - (from & 0xff0000) >> 16) * amount >> 8 << 16) + (((to & 0xff00) - (from & 0xff00) >> 8) * amount >> 8 << 8) + (((to & 255) - (from & 255)) * amount >> 8) + from;
  }

  public static int roundCount;
  public static int streak;
  public static int duration;
  public static int previousRoundScore;
  public static int roundScore;
  private static int sparkX;
  private static int sparkY;
  private static int remainingTime;
  /**
   * The popup rises by riseHeight pixels over duration ms from sparkY.
   */
  private static int riseHeight;
  private static int pendingScore;
  public static boolean nearCheckpoint;
  private static int labelOffset;

  /**
   * Reduces the charge by a per-mode cost (the table covers modes 0 to 11), adds the score to
   * roundScore, and starts the floating score label.
   */
  public static void startSpark(int x, int top, int score) {
    previousRoundScore = roundScore;
    int[] extraCosts = {200, 400, 1000, 1000, 600, 700, 1000, 500, 500, 200, 500, 800};
    spendCharge(extraCosts[Config.gameMode]);
    pendingScore = score;
    sparkX = x;
    sparkY = top;
    riseHeight = 25;
    duration = 750;
    remainingTime = duration;
    roundScore += score;
    // Distance to the next star threshold not yet reached, or 0 once all are passed.
    int nearest = 0;
    if (roundScore < Config.oneStarScore) {
      nearest = Config.oneStarScore - roundScore;
    } else if (roundScore < Config.twoStarScore) {
      nearest = Config.twoStarScore - roundScore;
    } else if (roundScore < Config.threeStarScore) {
      nearest = Config.threeStarScore - roundScore;
    }

    // Flags the hint when the distance is a positive multiple of 10, or exactly 7 or 3: with a
    // one-star score of 50, reaching 40 leaves 10 and sets it.
    if (nearest > 0 && nearest % 10 == 0 || nearest == 7 || nearest == 3) {
      nearCheckpoint = true;
    } else {
      nearCheckpoint = false;
    }

    ++roundCount;
    ++streak;
  }

  public static void triggerSpark(int x, int top, int score) {
    startSpark(x, top, score);
  }

  /**
   * Counts down the popup; a negative remainder stops drawTimer drawing it.
   */
  public static void tickTimer(int delta) {
    if (remainingTime > 0) {
      remainingTime -= delta;
    }

    if (sparksActive) {
      sparks.advanceTime(delta);
      if (sparks.isFinished()) {
        sparksActive = false;
      }
    }

  }

  public static void clearTimer() {
    remainingTime = 0;
    nearCheckpoint = false;
    sparksActive = false;
  }

  public static void drawTimer(Graphics graphics) {
    if (remainingTime > 0) {
      graphics.setColor(16777215);
      // Halfway through, with 375 ms left of 750, the popup sits 25*375/750 = 12 pixels above
      // sparkY.
      int timerY = sparkY - (duration - remainingTime) * riseHeight / duration;
      int step = 0;
      int count = 0;
      boolean milestone = false;
      boolean justStarted = false;
      // step is the star tier the score is working toward or has just reached. When this score
      // crossed a threshold, justStarted shows that tier's label and forces the hint on; otherwise
      // count is the points still needed. Past all three thresholds before this score, milestone
      // hides the label.
      if (roundScore < Config.oneStarScore) {
        step = 1;
        count = Config.oneStarScore - roundScore;
      } else if (roundScore < Config.twoStarScore) {
        if (previousRoundScore < Config.oneStarScore) {
          step = 1;
          justStarted = true;
          nearCheckpoint = true;
        } else {
          step = 2;
          count = Config.twoStarScore - roundScore;
        }
      } else if (roundScore < Config.threeStarScore) {
        if (previousRoundScore < Config.twoStarScore) {
          step = 2;
          justStarted = true;
          nearCheckpoint = true;
        } else {
          step = 3;
          count = Config.threeStarScore - roundScore;
        }
      } else if (previousRoundScore < Config.threeStarScore) {
        step = 3;
        justStarted = true;
        nearCheckpoint = true;
      } else {
        milestone = true;
      }

      if (!milestone && nearCheckpoint) {
        String text;
        if (justStarted) {
          text = labels[step - 1];
        } else {
          text = GameScreen2.formatPlaceholders(scoreFormat, new String[]{"" + count});
        }

        DCFair.getDefaultFont().drawString(graphics, text, sparkX + centerOffset(DCFair.getDefaultFont(), text), timerY - labelOffset, 17);
        int labelY = timerY + counterSprite.getOffsetY();
        // The counter sprite's sequence matches the tier, showing frame 1 when there is more than
        // one.
        counterSprite.setSequence(step - 1, -1, false);
        if (counterSprite.getFrameCount() > 1) {
          counterSprite.setCurrentFrame(1);
        }

        counterSprite.draw(graphics, sparkX, labelY);
      }

      if (sparksActive) {
        sparks.draw(graphics, sparkX, sparkY);
      }

      // Modes 3 and 6 also show the points just scored, one label height higher.
      if (Config.gameMode == 3 || Config.gameMode == 6) {
        DCFair.getBoldFont().drawString(graphics, "" + pendingScore, sparkX + centerOffset(DCFair.getBoldFont(), "" + pendingScore), timerY - labelOffset * 2, 17);
      }
    }
  }

  /**
   * Returns the shift that keeps text of this width on screen around sparkX: with sparkX 10 and a
   * 40-pixel string, the left edge is -10 and the shift is 10; a right overflow gives a negative
   * shift.
   */
  private static int centerOffset(TextFont font, String text) {
    int offset = 0;
    int right = sparkX + (font.stringWidth(text) >> 1);
    int left = sparkX - (font.stringWidth(text) >> 1);
    if (left < 0) {
      offset = -left;
    }

    if (GameScreen2.getScreenWidth() < right) {
      offset = GameScreen2.getScreenWidth() - right;
    }

    return offset;
  }

  public static void resetCounters() {
    roundCount = 0;
    nearCheckpoint = false;
  }

  public static int blendColor(int colorA, int colorB, int amount) {
    // Blends all four bytes including alpha. Capping at 255 leaves each channel 1/256 of the gap
    // short of colorB: a gap of 200 moves 199. Negative amounts are not clamped.
    if (amount > 255) {
      amount = 255;
    }

    int a0 = colorA >> 24 & 255;
    int r0 = colorA >> 16 & 255;
    int g0 = colorA >> 8 & 255;
    int b0 = colorA & 255;
    int a1 = colorB >> 24 & 255;
    int r1 = colorB >> 16 & 255;
    int g1 = colorB >> 8 & 255;
    int b1 = colorB & 255;
    a0 += (a1 - a0) * amount >> 8;
    r0 += (r1 - r0) * amount >> 8;
    g0 += (g1 - g0) * amount >> 8;
    b0 += (b1 - b0) * amount >> 8;
    return (a0 << 24) + (r0 << 16) + (g0 << 8) + b0;
  }

  /** Load step 0 of every round: the trigonometry tables, the HUD sprites and the bar tiles. */
  public static void onDefaultCommand() {
    loadTables();
    Config.loadHudLabels();
    Config.loadBarImages();
  }

  public static short[] sinTable;
  public static short[] cosTable;
  public static short[] atanTable;

  public static void loadTables() {
    // The resource holds three tables of 64 big-endian signed shorts, at byte offsets 0, 128 and
    // 256.
    byte[] data = GameScreen2.getResourceBytes(65551);
    sinTable = new short[64];
    cosTable = new short[64];
    atanTable = new short[64];

    for (int i = 0; i < 64; ++i) {
      sinTable[i] = (short) ((data[i * 2] & 255) << 8 | data[i * 2 + 1] & 255);
      cosTable[i] = (short) ((data[128 + i * 2] & 255) << 8 | data[i * 2 + 129] & 255);
      atanTable[i] = (short) ((data[i * 2 + 256] & 255) << 8 | data[i * 2 + 257] & 255);
    }

  }

  /**
   * phase carries 10 fractional bits: 2560 is index 2 with fraction 512, giving the average of
   * samples 2 and 3.
   */
  public static int sinInterp(int phase) {
    int index = phase >> 10;
    int frac = phase & 1023;
    return (sinSample(index) * (1024 - frac) + sinSample(index + 1) * frac) >> 10;
  }

  public static int cosInterp(int phase) {
    int index = phase >> 10;
    int frac = phase & 1023;
    return (cosSample(index) * (1024 - frac) + cosSample(index + 1) * frac) >> 10;
  }

  /**
   * A full turn is 256 steps and the table holds one quarter: positions 64 to 127 read it
   * backwards, so index 70 reads entry 57, and positions 128 to 255 are negated.
   */
  public static int sinSample(int index) {
    int pos = index & 255;
    int value;
    if ((pos & 64) == 0) {
      value = sinTable[pos & 63];
    } else {
      value = sinTable[63 - (pos & 63)];
    }

    if (pos >= 128) {
      value = -value;
    }

    return value;
  }

  public static int cosSample(int index) {
    int pos = index & 255;
    int value;
    if ((pos & 64) == 0) {
      value = cosTable[pos & 63];
    } else {
      value = cosTable[63 - (pos & 63)];
    }

    // Cosine is negated in the middle half of the turn, positions 64 to 191.
    if (pos >= 64 && pos < 192) {
      value = -value;
    }

    return value;
  }

  // Binary search in the tangent table, result is an angle in 256 steps
  public static int atan(int dx, int dy) {
    int ratio = 99999;
    if (dy != 0) {
      // The ratio carries 10 fractional bits, so dx equal to dy gives 1024; dy 0 uses 99999 as a
      // very large ratio.
      ratio = (dx << 10) / dy;
    }

    if (ratio < 0) {
      ratio = -ratio;
    }

    int lo = 0;
    int mid = 32;

    for (int hi = 63; lo < hi - 1; mid = lo + hi >> 1) {
      if (ratio > atanTable[mid]) {
        lo = mid;
      } else {
        if (ratio >= atanTable[mid]) {
          // An exact match ends the search early with mid at that entry.
          break;
        }

        hi = mid;
      }
    }

    // Maps the first-quadrant angle by signs: dy negative with dx not negative gives 128 - mid,
    // both negative give 128 + mid, and dx negative with dy not negative gives 256 - mid wrapped
    // so mid 0 returns 0.
    if (dx >= 0) {
      return dy >= 0 ? mid : 128 - mid;
    } else {
      return dy < 0 ? 128 + mid : 256 - mid & 255;
    }
  }
}

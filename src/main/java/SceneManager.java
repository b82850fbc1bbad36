/*
 * Builds and drives the static results and menu screen shown around a round. loadScene creates
 * sprites and effects one step at a time, layoutMenu then sizes the progress bar, updateGame
 * advances the animations and the filling bar each frame, and paint draws either the results bar
 * with stars and percent or the menu's side labels and caption tab. All state lives in static
 * fields, so these calls must come in that order; barX and barY, written by paint, are read by
 * paintPanel. releaseResources frees everything and sets the fields to null.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneManager {
  public static String title;
  public static String caption;
  public static String leftText;
  public static String rightText;

  public static int screenMode = 0;

  private static Sprite footerBar;
  private static Sprite infoBar;
  private static Sprite[] emptyBar;

  private static Sprite[] filledBar;
  private static Sprite[] startButtons;
  private static Sprite[] starIcons;
  private static ParticleField particles;
  private static DotBackground background;
  private static int barY;
  private static int barX;
  private static int panelWidth;
  private static int capHeight;
  private static int[] gradientColors = {0xffffff, 0xff0000, 0xff8000, 0xffff00, 0xffff99};
  private static int progress;
  private static int fillWidth;
  private static int maxFillWidth;

  /**
   * Matches the nine cases of loadScene, 0 to 8.
   */
  public static int getSceneCount() { return 9; }

  /**
   * Steps 0 and 1 hand off to Background; every other step builds one group of sprites or one
   * effect.
   */
  public static void loadScene(int sceneIndex) {
    switch (sceneIndex) {
    case 0:
      Background.loadBackgroundImages();
      break;
    case 1:
      Background.loadBackgroundSprites();
      break;
    case 2:
      startButtons = new Sprite[2];
      startButtons[0] = new Sprite(Resources.loadFrames(131099), true);
      startButtons[1] = new Sprite(Resources.loadFrames(131100), true);
      break;
    case 3:
      emptyBar = new Sprite[3];
      emptyBar[0] = new Sprite(Resources.loadFrames(131090), true);
      emptyBar[1] = new Sprite(Resources.loadFrames(131091), true);
      emptyBar[2] = new Sprite(Resources.loadFrames(131092), true);
      break;
    case 4:
      filledBar = new Sprite[3];
      filledBar[0] = new Sprite(Resources.loadFrames(131087), true);
      filledBar[1] = new Sprite(Resources.loadFrames(131088), true);
      filledBar[2] = new Sprite(Resources.loadFrames(131089), true);
      break;
    case 5:
      starIcons = new Sprite[3];
      starIcons[0] = new Sprite(Resources.loadFrames(131096), true);
      starIcons[1] = new Sprite(Resources.loadFrames(131098), true);
      starIcons[2] = new Sprite(Resources.loadFrames(131097), true);
      break;
    case 6:
      footerBar = new Sprite(Resources.loadFrames(131102), true);
      infoBar = new Sprite(Resources.loadFrames(131101), true);
      break;
    case 7:
      particles = new ParticleField();
      break;
    case 8:
      background = new DotBackground();
      break;
    }
  }

  /**
   * Expects every loadScene step to have run, since it releases each field without a null check.
   * Afterwards updateGame and paint need the scenes loaded again.
   */
  public static void releaseResources() {
    startButtons[0].release();
    startButtons[1].release();
    startButtons = null;
    emptyBar[0].release();
    emptyBar[1].release();
    emptyBar[2].release();
    emptyBar = null;
    filledBar[0].release();
    filledBar[1].release();
    filledBar[2].release();
    filledBar = null;
    starIcons[0].release();
    starIcons[1].release();
    starIcons[2].release();
    starIcons = null;
    footerBar.release();
    footerBar = null;
    infoBar.release();
    infoBar = null;
    particles.release();
    particles = null;
    background.releaseDots();
    background = null;
  }

  /**
   * Must run after steps 3 and 6 of loadScene, since it reads emptyBar heights; panelWidth is
   * what is left of the screen after the percent label, one button height and a quarter label
   * margin.
   */
  public static void layoutMenu() {
    progress = 0;
    fillWidth = 0;
    // The sample text sizes the percent label for three digits.
    int labelWidth = DCFair.getBoldFont().stringWidth(" 888%");
    panelWidth = GameScreen2.getScreenWidth() - labelWidth - emptyBar[1].getHeight() - labelWidth / 4;
    capHeight = emptyBar[0].getHeight();
  }

  /**
   * Fills the progress bar at a fixed rate: after 3000 ms of progress it would span the whole
   * panelWidth, but it is capped at maxFillWidth, the share of panelWidth that GameScene.roundScore
   * earns out of Config.threeStarScore.
   */
  public static int updateGame(int deltaTime) {
    // Recomputed every frame. For example, with roundScore at half of threeStarScore, the bar
    // stops at half the panel.
    maxFillWidth = GameScene.scaleValue(GameScene.roundScore, Config.threeStarScore, panelWidth);
    Background.tick(deltaTime);
    background.advance(deltaTime);
    particles.update(deltaTime);
    Background.finishFrame();
    infoBar.advanceTime(deltaTime);
    startButtons[0].advanceTime(deltaTime);
    startButtons[1].advanceTime(deltaTime);

    progress += deltaTime;
    // For example, with panelWidth 200, progress 1500 gives 100 pixels, unless maxFillWidth is lower.
    fillWidth = GameScene.scaleValue(progress, 3000, panelWidth);
    if (fillWidth > maxFillWidth) {
      fillWidth = maxFillWidth;
    }

    // Stars are cleared each frame and lit again, so a star never stays lit once fillWidth
    // falls below its mark.
    starIcons[0].setCurrentFrame(0);
    starIcons[1].setCurrentFrame(0);
    starIcons[2].setCurrentFrame(0);
    // A star lights when the bar reaches its score's share of panelWidth. For example, panelWidth
    // 300 with oneStarScore 1000 and threeStarScore 3000 lights the first star at 100 pixels.
    // Because fillWidth stops at maxFillWidth, stars beyond roundScore's share stay dark.
    if (fillWidth >= GameScene.scaleValue(Config.oneStarScore, Config.threeStarScore, panelWidth)) {
      starIcons[0].setCurrentFrame(1);
    }
    if (fillWidth >= GameScene.scaleValue(Config.twoStarScore, Config.threeStarScore, panelWidth)) {
      starIcons[1].setCurrentFrame(1);
    }
    if (fillWidth >= GameScene.scaleValue(Config.threeStarScore, Config.threeStarScore, panelWidth)) {
      starIcons[2].setCurrentFrame(1);
    }

    return -1;
  }

  public static void paint(Graphics g) {

    int screenW = GameScreen2.getScreenWidth();
    int screenH = GameScreen2.getScreenHeight();

    // The results screen shows the filling progress bar; every other screen shows the two side
    // labels and a caption box.
    if (Background.screenIndex == Background.RESULTS) {
      paintPanel(g, false, Background.mode, title, caption, Background.roundStars >= 1, Background.roundStars >= 2, Background.roundStars >= 3);
      // The bar sits one row height plus its own height above the bottom. It starts after the
      // percent label plus half a bar height.
      barY = screenH - GameScreen2.getRowHeight() - emptyBar[1].getHeight();
      barX = DCFair.getBoldFont().stringWidth(" 888%") + (emptyBar[1].getHeight() >> 1);
      paintBar(g, barX, barY, panelWidth, 0, emptyBar);
      // Clipping to fillWidth pixels lets filledBar cover emptyBar only across the
      // filled part, so the bar grows without scaling a sprite.
      g.setClip(barX, 0, fillWidth, screenH);
      paintBar(g, barX, barY, panelWidth, 0, filledBar);
      g.setClip(0, 0, screenW, screenH);

      // Stars sit just above the bar, at the same X marks that light them in updateGame; the third
      // one is at the panel's right end.
      int starY = barY - starIcons[0].getHeight();
      starIcons[0].draw(g, barX + GameScene.scaleValue(Config.oneStarScore, Config.threeStarScore, panelWidth), starY);
      starIcons[1].draw(g, barX + GameScene.scaleValue(Config.twoStarScore, Config.threeStarScore, panelWidth), starY);
      starIcons[2].draw(g, barX + GameScene.scaleValue(Config.threeStarScore, Config.threeStarScore, panelWidth), starY);

      // The label shows the bar's fill, not the score: fillWidth 150 out of panelWidth 200 shows
      // 75%.
      int displayPercent = GameScene.scaleValue(fillWidth, panelWidth, 100);
      int labelY = barY - (DCFair.getBoldFont().getHeight() >> 1);
      DCFair.getBoldFont().drawString(g, String.valueOf(displayPercent) + "%", barX - 4, labelY, 24);
    } else {
      paintPanel(g, true, screenMode, title, null, true, screenMode != 2, screenMode != 2);
      TextFont font = DCFair.getBoldFont();
      // 6 * screenH / 208 scales the header line to the screen, e.g. 6 pixels on a screen 208
      // pixels high. The labels are centered 8 pixels in from each edge, and the totals go one
      // font height below them.
      int baseY = 6 * screenH / 208 + Background.titleOffset + (font.getHeight() >> 1);
      int leftX = 8 + (font.stringWidth(leftText) >> 1);
      int rightX = screenW - 8 - (font.stringWidth(rightText) >> 1);
      font.drawString(g, leftText, leftX, baseY, 17);
      font.drawString(g, rightText, rightX, baseY, 17);
      int boxY = baseY + font.getHeight();
      font.drawString(g, String.valueOf(Config.starTotal), leftX, boxY, 17);
      font.drawString(g, String.valueOf(Config.scoreTotal), rightX, boxY, 17);
      // The caption tab is footerHeight tall and sits just above the bottom row.
      int boxTop = screenH - GameScreen2.getRowHeight() - Background.footerHeight;
      Background.paintTab(g, caption, 8, boxTop, screenW - 16, Background.footerHeight);
    }
  }

  private static void paintPanel(Graphics g, boolean compact, int sceneMode, String title, String caption, boolean showDots, boolean showParticles, boolean showEffects) {
    int screenW = GameScreen2.getScreenWidth();
    int screenH = GameScreen2.getScreenHeight();
    // sceneMode indexes startButtons, which has two entries, so any other value falls back to 0.
    if (sceneMode < 0 || sceneMode > 1) {
      sceneMode = 0;
    }
    // The drawing order sets the layering: background, optional gradient, infoBar, dots,
    // particles, icon, start button, title, and finally the caption on top.
    Background.paintBackground(g);

    int headerY = 6 * screenH / 208;
    // The non-compact layout reads barY and starIcons, so on screen 48 the previous frame's barY
    // is used, since paint sets barY after calling this method.
    int buttonY = compact ? screenH - GameScreen2.getRowHeight() - (Background.footerHeight >> 1) - Background.footerHeight : barY - capHeight - starIcons[0].getHeight();

    if (showEffects) {
      Background.drawGradient(g, screenW >> 1, screenH >> 1, true, gradientColors);
    }
    infoBar.draw(g, screenW >> 1, screenH);
    if (showDots) {
      background.drawDots(g);
    }
    if (showParticles) {
      particles.paint(g);
    }

    // The icon is drawn only in the results layout, halfway to barX at the percent label's height.
    footerBar.setCurrentFrame(Background.palette[Config.iconIndex]);
    if (!compact) {
      footerBar.draw(g, barX >> 1, barY - (DCFair.getBoldFont().getHeight() >> 1));
    }
    if (screenMode == 0 || screenMode == 1) {
      startButtons[sceneMode].draw(g, screenW >> 1, buttonY);
    }

    Background.paintFooter(g, title, headerY, screenW);

    if (caption != null) {
      DCFair.getBoldFont().drawString(g, caption, screenW >> 1, buttonY, 33);
    }
  }

  private static void paintBar(Graphics g, int xStart, int y, int totalWidth, int bandHeight, Sprite[] pieces) {
    // Centers the middle piece's height within bandHeight. Both callers pass 0, so the bar is
    // centered on y.
    int rowY = y + (bandHeight - pieces[1].getHeight() >> 1);
    pieces[0].draw(g, xStart, rowY);
    pieces[2].draw(g, xStart + totalWidth - pieces[2].getWidth(), rowY);

    int midStart = xStart + pieces[0].getWidth();
    // midSpace leaves room for one middle piece so that the last piece ends at the right cap.
    // segmentCount rounds midSpace / segmentWidth up, and the loop draws segmentCount + 1 pieces
    // spread evenly, overlapping rather than leaving gaps. For example, midSpace 100 with width 30
    // gives a count of 4 and offsets 0, 25, 50, 75 and 100.
    int midSpace = totalWidth - (pieces[0].getWidth() + pieces[1].getWidth() + pieces[2].getWidth());
    int segmentWidth = pieces[1].getWidth();
    int segmentCount = midSpace / segmentWidth;
    if (midSpace % segmentWidth != 0) {
      segmentCount++;
    }
    for (int i = 0; i <= segmentCount; i++) {
      int xPos = GameScene.scaleValue(i, segmentCount, midSpace);
      pieces[1].draw(g, midStart + xPos, rowY);
    }
  }
}

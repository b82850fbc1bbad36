import javax.microedition.lcdui.Graphics;

/**
 * Mode 9: a box falls down the panel; 4 and 6 move the paddle at its foot, and each box caught
 * scores 1. The round lasts 40 s of play. Coordinates are pixels from the panel's top left.
 */
public final class GameScene2 extends GameScene {
  private int state, steer, panelX, panelY, panelW, panelH, paddleX, boxX, boxTime;
  private Sprite panelSprite;

  /** Step 0 loads the panel frame (element 0: x, y from the screen centre, width, height). */
  public final void setStage(int stage) {
    if (stage == 0) {
      panelSprite = createSprite(131117, true);
      short[] data = panelSprite.frameData;
      int pos = panelSprite.findFrameOffset(0);
      panelX = (GameScreen2.getScreenWidth() >> 1) + data[pos];
      panelY = (GameScreen2.getScreenHeight() >> 1) + data[pos + 1];
      panelW = data[pos + 2];
      panelH = data[pos + 3];
    }
  }

  public final void start() {
    resetGame();
    state = 1;
  }

  public final void stop() {
    GameScreen2.clearSelection();
    if (state == 3) {
      // The soft key is set back only if a round got past setup.
      GameScreen2.setSoftKey(9, 0);
    }
  }

  public final void onKey(int key, int action) {
    if (action == 0) {
      switch (GameScreen2.mapKeyCode(key)) {
        case 52: steer = -1; break;
        case 54: steer = 1; break;
      }
    } else if (action == 1) {
      // Releasing any key stops the paddle, not just 4 or 6.
      steer = 0;
    }
  }

  /** The paddle is 24 wide, the box 8: a box whose centre lands within 16 of the paddle's is caught. */
  public final int updateState(int delta) {
    if (state == 1) {
      paddleX = panelW >> 1;
      // The 4 is half the box's width, so the box is placed by its centre.
      boxX = 4 + nextRandom(panelW - 8);
      boxTime = 0;
      armCharge(40000);
      startTutorial();
      // render draws nothing until this first update has placed the paddle and box.
      state = 3;
      return 0;
    }
    // Once the 40 s armed in setup has run out, the round returns 2 and nothing moves any more.
    if (isChargeReady()) {
      return 2;
    }
    // Steer moves the paddle 1 pixel per 4 ms held, e.g. delta 40 moves it 10. The centre is kept
    // 12 from each side so the 24-wide paddle stays inside the panel.
    paddleX = Math.max(12, Math.min(panelW - 12, paddleX + (steer * delta >> 2)));
    // A box takes 700 ms (boxTime) to fall from the panel's top onto the paddle's line.
    boxTime += delta;
    if (boxTime >= 700) {
      // For example, a paddle at 40 catches a box at 25 to 55 but not one at 56.
      if (Math.abs(boxX - paddleX) < 16) {
        startSpark(panelX + boxX, panelY + panelH - 8, 1);
      }
      boxX = 4 + nextRandom(panelW - 8);
      boxTime = 0;
    }
    return 0;
  }

  public final void render(Graphics g) {
    if (state < 3) {
      return;
    }
    g.setColor(0xcc6408);
    g.fillRect(0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
    // Panel frames: 0 straight, 1 leaning left, 2 leaning right.
    panelSprite.setCurrentFrame(steer < 0 ? 1 : steer > 0 ? 2 : 0);
    panelSprite.draw(g, GameScreen2.getScreenWidth() >> 1, GameScreen2.getScreenHeight() >> 1);
    g.setColor(0x102040);
    g.fillRect(panelX, panelY, panelW, panelH);
    g.setColor(0xffcc00);
    // The box's top: from the panel's top to 8 above the paddle's line.
    g.fillRect(panelX + boxX - 4, panelY + (panelH - 16) * boxTime / 700, 8, 8);
    g.setColor(0xffffff);
    g.fillRect(panelX + paddleX - 12, panelY + panelH - 8, 24, 6);
  }
}

import javax.microedition.lcdui.Graphics;

/**
 * 160 particles in four blocks of 40, one block per emitter; each particle stores x, y, vx and vy
 * in fixed point with 10 fraction bits, and the fifth slot goes unused.
 */
public final class ParticleField {

  public int[][] particles;
  private int[][] emitters;
  private Sprite sparkSprite;

  public ParticleField() {
    particles = new int[160][5];
    // Each emitter stores its countdown, an active flag and the starting length of that countdown,
    // which paint uses to pick the animation frame.
    emitters = new int[4][3];
    sparkSprite = new Sprite(Resources.loadFrames(131118), false);
    initEmitters();
  }

  public final void release() {
    sparkSprite.release();
  }

  private void initEmitters() {
    for (int i = 0; i < 4; i++) {
      emitters[i][1] = 0;
      int startDelay = 300;
      int jitter = 300;
      emitters[i][0] = startDelay + GameScene.nextRandom(jitter);
    }
  }

  private void spawnEmitter(int emitterIndex, int centerX, int centerY) {
    int burstDelay = 1000;
    int burstJitter = 1000;
    emitters[emitterIndex][0] = burstDelay + GameScene.nextRandom(burstJitter);
    emitters[emitterIndex][2] = emitters[emitterIndex][0];

    int particleIndex = 0;
    // The shift binds after the addition, so this is (500 + random) << 8.
    int baseSpeed = 500 + GameScene.nextRandom(200) << 8;
    for (int i = emitterIndex * 40; i < (emitterIndex + 1) * 40; i++) {
      int velX;
      int velY;
      int angle;
      // The first 20 particles of a burst get evenly spaced angles; the other 20 get random angles
      // and speeds.
      if (particleIndex < 20) {
        angle = 524288 * particleIndex / 40;
        int speed = baseSpeed + (GameScene.nextRandom(166) << 8);
        velX = GameScene.sinInterp(angle) * speed;
        velY = GameScene.cosInterp(angle) * speed;
      } else {
        angle = GameScene.nextRandom(262144);
        int speed = 100 + GameScene.nextRandom(600) << 8;
        velX = GameScene.sinInterp(angle) * speed;
        velY = GameScene.cosInterp(angle) * speed;
      }
      particles[i][0] = centerX << 10;
      particles[i][1] = centerY << 10;
      particles[i][2] = velX >> 10;
      particles[i][3] = velY >> 10;
      particleIndex++;
    }
    emitters[emitterIndex][1] = 1;
  }

  public final void update(int deltaTime) {
    for (int i = 0; i < 4; i++) {
      if (emitters[i][0] <= 0) {
        // Emitter positions lie in a 512-unit virtual space that paint scales to the screen with
        // >> 9.
        int emitterX = 128 + GameScene.nextRandom(256);
        int emitterY = 256 - GameScene.nextRandom(256);
        spawnEmitter(i, emitterX, emitterY);
      }
    }

    for (int i = 0; i < 4; i++) {
      emitters[i][0] -= deltaTime;
      if (emitters[i][1] == 0) continue;
      for (int j = i * 40; j < (i + 1) * 40; j++) {
        particles[j][0] += (particles[j][2] * deltaTime) / 1000;
        // The extra +10 and the increase to vy act as gravity.
        particles[j][1] += (particles[j][3] * deltaTime) / 1000 + 10;
        particles[j][3] += deltaTime * 10;
      }
    }
  }

  public final void paint(Graphics g) {
    int screenW = GameScreen2.getScreenWidth();
    int screenH = GameScreen2.getScreenHeight();
    for (int i = 0; i < particles.length; i++) {
      int emitterIdx = i / 40;
      if (emitters[emitterIdx][1] == 0) {
        // Skip the rest of this inactive emitter's particles
        i += 39;
        continue;
      }

      Sprite sprite = sparkSprite;
      {
        int lastFrame = sprite.getFrameCount() - 1;
        int screenX = ((screenW * (particles[i][0] >> 10)) >> 9);
        int screenY = ((screenH * (particles[i][1] >> 10)) >> 9);
        // The frame advances from 0 to the last frame as the countdown runs out; the divisor comes
        // from the emitter's third field, which spawnEmitter sets above zero before the active
        // flag that paint checks is turned on. The countdown may already be below zero here (update
        // respawns only on its next call), so the frame is held at the last one.
        int currentFrame = Math.min(lastFrame, lastFrame - (lastFrame * emitters[emitterIdx][0] / emitters[emitterIdx][2]));
        sprite.setCurrentFrame(currentFrame);
        sprite.draw(g, screenX, screenY);
      }
    }
  }
}

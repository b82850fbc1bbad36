/*
 * Draws a drifting field of animated dots, where eight looping sprites are shared across three
 * layers of fifteen positions each. Positions live in a 16-bit wraparound space and are scaled to
 * the screen only at draw time, while advance moves the phase that scrolls every layer.
 */
import javax.microedition.lcdui.Graphics;

public final class DotBackground {

    private int phase;
    private Sprite[] dots;
    private int[][] dotOffsets;

	public DotBackground() {
        this.dots = new Sprite[8];
        this.dotOffsets = new int[3][30];
        short[] frames = Resources.loadFrames(131119);
        for (int i = 0; i < 8; ++i) {
            this.dots[i] = new Sprite(frames, true);
            this.dots[i].setSequence(0, -1, false);
            this.dots[i].setCurrentFrame(i % this.dots[i].getFrameCount());
        }
        // A fixed seed gives the same dot layout every time the background is built.
        GameScene.setSeed(19088743);
        for (int layer = 0; layer < 3; ++layer) {
            int pos = 0;
            for (int n = 0; n < 15; ++n) {
                this.dotOffsets[layer][pos++] = GameScene.nextRandom(65535);
                this.dotOffsets[layer][pos++] = GameScene.nextRandom(65535);
            }
        }
	}

    public final void releaseDots() {
        for (int i = 0; i < 8; i++) {
            if (this.dots[i] != null) {
                this.dots[i].release();
            }
        }
    }

    public final void drawDots(Graphics g) {
        int width = GameScreen2.getScreenWidth();
        int height = GameScreen2.getScreenHeight();
        int amplitude = 30 * width / 176;
        for (int i = 0; i < 3; i++) {
            int angle = (i + 1) * 391680 + (this.phase << 4);
            // Each deeper layer shifts its drift right by i, so farther layers move slower, and
            // the sine term adds a sideways sway whose amplitude is 30 on a 176-wide screen and
            // scales with width.
            int shiftX = ((this.phase << 2) + (GameScene.sinInterp(angle) * amplitude >> i)) >> i;
            int shiftY = (this.phase << 4) >> i;
            int pos = 0;
            for (int dot = 0; dot < 15;) {
                // Masking with 0xFFFF wraps a dot leaving one edge back in at the other; for
                // example u = 32768 on a 176-wide screen gives x = 88.
                int u = this.dotOffsets[i][pos++] + shiftX & 0xFFFF;
                int v = this.dotOffsets[i][pos++] + shiftY & 0xFFFF;
                int x = u * width >> 16;
                int y = v * height >> 16;
                this.dots[dot++ % 8].draw(g, x, y);
            }
        }
    }

    public final void advance(int step) {
        this.phase += step;
        for (int i = 0; i < 8; i++) {
            this.dots[i].advanceTime(step);
        }
    }

}

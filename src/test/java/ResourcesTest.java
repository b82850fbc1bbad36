import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The caches the sprites rest on, over the game's own packs, and a sprite's zero-length frame. */
public class ResourcesTest {
    /** Entries that no screen keeps as frame data (the fonts' metrics), so only these tests count. */
    private static final int ENTRY = 65540;

    @Test
    public void oneIdSharesOneArrayWhileItIsRetained() throws Exception {
        GameHarness.start();
        short[] frames = Resources.loadFrames(ENTRY);
        // While the id stays cached, a second load returns the very same array.
        assertSame(frames, Resources.loadFrames(ENTRY));
        Resources.retainFrames(frames, 1);
        Resources.retainFrames(frames, 1);
        Resources.retainFrames(frames, -1);
        assertSame(frames, Resources.loadFrames(ENTRY));
        // Two retains and two releases bring the count back to zero. The next load builds a new
        // array with the same content.
        Resources.retainFrames(frames, -1);
        short[] reloaded = Resources.loadFrames(ENTRY);
        assertNotSame(frames, reloaded);
        assertTrue(java.util.Arrays.equals(frames, reloaded));
        // A retain on null must not throw.
        Resources.retainFrames(null, 1);
    }

    @Test
    public void spritesOfTheSameIdsShareTheirArraysUntilTheLastIsReleased() throws Exception {
        GameHarness.start();
        int[] ids = { ENTRY, ENTRY + 2 };
        Sprite first = new Sprite(Resources.loadFrames(ids, false), true);
        Sprite second = new Sprite(Resources.loadFrames(ids, true), true);
        // Both sprites load the same ids, so they share one frame array.
        assertSame(first.frameData, second.frameData);
        first.release();
        // After the first release the array stays cached for the second sprite. It is only dropped
        // after the last release.
        assertSame(second.frameData, Resources.loadFrames(ENTRY));
        second.release();
        assertNotSame(second.frameData, Resources.loadFrames(ENTRY));
    }

    /** A sequence played once whose last frame lasts 0 ms ends on it, and draws. */
    @Test(timeout = 10000)
    public void aZeroLengthLastFrameEndsTheSequenceAndDraws() throws Exception {
        GameHarness.start();
        // 1x1, two frames (10 ms, then 0 ms) that draw nothing
        Sprite sprite = new Sprite(new short[] { 0, 0, 1, 1, 2, 11, 10, 255, 11, 0, 255, 0, 0 }, false);
        // The first 10 ms ends the first frame. The second advance must end on the 0 ms frame, and
        // the timeout catches a sequence that never ends.
        sprite.advanceTime(10);
        sprite.advanceTime(10);
        assertTrue(sprite.isFinished());
        assertEquals(1, sprite.currentFrame);
        sprite.drawWithBounds(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics(), 0, 0);
    }
}

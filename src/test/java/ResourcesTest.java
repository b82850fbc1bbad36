import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The caches the sprites rest on, over the game's own packs. */
public class ResourcesTest {
    /** Entries that no screen keeps as frame data (the fonts' metrics), so only these tests count. */
    private static final int ENTRY = 65540;

    @Test
    public void oneIdSharesOneArrayWhileItIsRetained() throws Exception {
        GameHarness.start();
        short[] frames = Resources.loadFrames(ENTRY);
        assertSame(frames, Resources.loadFrames(ENTRY));
        Resources.retainFrames(frames, 1);
        Resources.retainFrames(frames, 1);
        Resources.retainFrames(frames, -1);
        assertSame(frames, Resources.loadFrames(ENTRY));
        Resources.retainFrames(frames, -1);
        short[] reloaded = Resources.loadFrames(ENTRY);
        assertNotSame(frames, reloaded);
        assertTrue(java.util.Arrays.equals(frames, reloaded));
        Resources.retainFrames(null, 1);
    }

    @Test
    public void spritesOfTheSameIdsShareTheirArraysUntilTheLastIsReleased() throws Exception {
        GameHarness.start();
        int[] ids = { ENTRY, ENTRY + 2 };
        Sprite first = new Sprite(Resources.loadFrames(ids, false), true);
        Sprite second = new Sprite(Resources.loadFrames(ids, true), true);
        assertSame(first.frameData, second.frameData);
        first.release();
        assertSame(second.frameData, Resources.loadFrames(ENTRY));
        second.release();
        assertNotSame(second.frameData, Resources.loadFrames(ENTRY));
    }
}

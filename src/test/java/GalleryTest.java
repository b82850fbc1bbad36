/*
 * Opens the gallery from the main menu and checks each page's text against the text resources,
 * reading LevelMap's static fields through GameHarness.field. turn presses a key on the display
 * thread and returns the scroll offset seen right after, then waits for the slide to finish. The
 * test resets the unlock flags, pages through all thirty entries and wraps around, checks the
 * first-row text again after Config.initNewGame, then round-trips the flags through saved
 * progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The gallery from the main menu: paging through the thirty entries, locked and unlocked text. */
public class GalleryTest {
    private static Object get(String name) throws Exception {
        return GameHarness.field(LevelMap.class, null, name);
    }

    private static int scroll() {
        try {
            // Checked exceptions are wrapped so that scroll can run inside the lambdas given to
            // callSerially and waitFor.
            return (Integer) get("scrollOffset");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void openGallery() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.choose(1);
        GameHarness.waitFor(() -> Background.screenIndex == Background.GALLERY);
    }

    /** Presses a key and returns the row's scroll offset just after the page turned. */
    private static int turn(int key) throws Exception {
        GameScreen2 canvas = (GameScreen2) GameHarness.field(GameScreen2.class, null, "instance");
        int[] seen = { 0 };
        // The key press, release and scroll read all run in one serial call, so the offset is read
        // right after the page turns.
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            seen[0] = scroll();
        });
        // seen[0] stays 0 until the serial call has run, so both conditions are needed before the
        // slide counts as finished.
        GameHarness.waitFor(() -> seen[0] != 0 && scroll() == 0);
        return seen[0];
    }

    /** The current page's text rows, each as one line (the panel keeps them wrapped). */
    private static String[] page() throws Exception {
        String[][] lines = ((ListMenu[]) get("levelPanels"))[(Integer) get("currentPage")].itemLines;
        // A null second row stays null instead of being joined.
        return new String[] { String.join(" ", lines[0]), lines[1] == null ? null : String.join(" ", lines[1]) };
    }

    private static String text(int id) {
        return GameScreen2.readString(id).replace("\\n", " ");
    }

    private static void back() throws Exception {
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
    }

    @Test
    public void pagesThroughLockedAndUnlockedEntries() throws Exception {
        // The static state changed below is kept here and restored in finally, so later tests see
        // the progress they had.
        boolean[] saved = LevelMap.levelUnlocked;
        boolean restart = Config.restartRequested;
        int count = Config.unlockedCount;
        int[] stages = Background.stageCounts.clone();
        try {
            LevelMap.resetUnlocked();
            openGallery();
            for (int i = 0; i < 30; i++) {
                assertEquals(i, get("currentPage"));
                String[] texts = page();
                // For entry i = 13, the first row is text 77 with %U replaced by 14, and the
                // second row is text 122.
                assertEquals(text(76 + i / 10).replace("%U", String.valueOf(i + 1)), texts[0]);
                assertEquals(text(109 + i), texts[1]);
                assertTrue("the row slides right", turn(54) > 0);
            }
            // After thirty turns forward the page wraps to 0, and one turn back with 52 wraps it
            // to 29.
            assertEquals(0, get("currentPage"));
            assertTrue("the row slides left", turn(52) < 0);
            assertEquals(29, get("currentPage"));
            back();

            Config.initNewGame();
            openGallery();
            assertEquals(text(139), page()[0]);
            turn(52);
            assertEquals(text(168), page()[0]);
            back();

            // The flags are kept with the saved progress (record "g").
            Background.saveProgress();
            LevelMap.resetUnlocked();
            Background.loadProgress();
            assertTrue(LevelMap.levelUnlocked[29]);
        } finally {
            LevelMap.levelUnlocked = saved;
            Config.restartRequested = restart;
            Config.unlockedCount = count;
            System.arraycopy(stages, 0, Background.stageCounts, 0, stages.length);
            Background.saveProgress();
        }
    }
}

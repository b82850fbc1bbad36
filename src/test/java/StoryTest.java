import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The story: the character choice, the map with its guide's script, a round from the map, the progress record. */
public class StoryTest {
    /**
     * Both rows are 3: the first on the main menu, the second on the options list.
     */
    private static final int PLAY_ROW = 0, OPTIONS_ROW = 3, RESET_ROW = 3;

    /** Resets the progress from the options, then Play: the character choice. */
    private static void newStory() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.choose(OPTIONS_ROW);
        GameHarness.waitFor(() -> Background.screenIndex == Background.OPTIONS);
        GameHarness.choose(RESET_ROW);
        // Key -6 confirms the reset, which sets the story step back to 0.
        GameHarness.key(-6);
        assertEquals(0, PathScene.step);
        GameHarness.toMainMenu();
        GameHarness.choose(PLAY_ROW);
        GameHarness.waitFor(() -> Background.screenIndex == Background.CHOICE);
    }

    /** On the map: pages the dialogs and skips the intro walk until the player may move; returns the speakers. */
    private static List<Integer> toFreeMap() throws Exception {
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAP);
        GameHarness.settle(); // the map's first frame opens the guide's first dialog
        List<Integer> speakers = new ArrayList<>();
        // Up to 40 confirms while a dialog is open, the guide walks, or the step is below 22. Each
        // step with an open dialog records its speaker once.
        for (int i = 0, shown = -1; i < 40 && (UiDialogs.dialogOpen || PathScene.walking || PathScene.step < 22); i++) {
            int step = PathScene.step;
            boolean open = UiDialogs.dialogOpen;
            if (open && step != shown) {
                speakers.add(UiDialogs.speaker);
                shown = step;
            }
            GameHarness.key('5');
            // A confirm pages on or closes the dialog: the story moves on only when it closes.
            assertTrue(!open || PathScene.step != step || UiDialogs.dialogOpen);
        }
        return speakers;
    }

    @Test
    public void playShowsTheChoiceWhoseConfirmLeadsToTheMap() throws Exception {
        newStory();
        GameHarness.key('6');
        assertEquals(1, Background.tabIndex);
        GameHarness.key('6');
        // The choice does not wrap: '6' on tab 1 and '4' on tab 0 leave the tab as it is.
        assertEquals(1, Background.tabIndex);
        GameHarness.key('4');
        GameHarness.key('4');
        assertEquals(0, Background.tabIndex);
        GameHarness.key('6');
        GameHarness.key('5');
        toFreeMap();
        // mode holds the chosen character, 1 after the '6'.
        assertEquals(1, Background.mode);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
    }

    @Test
    public void theGuideSpeaksAndThePlayerMovesBetweenNodes() throws Exception {
        newStory();
        GameHarness.key('5');
        assertArrayEquals(new Object[] { 1, 0, 1 }, toFreeMap().toArray());
        assertTrue(PathScene.step >= 22 && PathScene.step <= 25);
        // Node 3's links up, down and right stay shut until the story reaches it.
        int[][] moves = { { '6', 1 }, { '2', 2 }, { '6', 3 }, { '2', 3 }, { '6', 3 }, { '4', 2 }, { '8', 1 }, { '4', 0 } };
        for (int[] move : moves) {
            GameHarness.key(move[0]);
            assertEquals(move[1], PathScene.node);
            // The next key is sent only after the marker has arrived and stopped.
            GameHarness.waitFor(() -> PathScene.currentNode[0] == PathScene.node && !PathScene.isMoving[0]);
        }
        GameHarness.key('4'); // no link to the left of node 0
        assertEquals(0, PathScene.node);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
    }

    @Test
    public void confirmOnNodeZeroStartsItsRoundAndALockedNodeStays() throws Exception {
        newStory();
        GameHarness.key('5');
        toFreeMap();
        GameHarness.key('6');
        GameHarness.waitFor(() -> PathScene.currentNode[0] == PathScene.node && !PathScene.isMoving[0]);
        GameHarness.key('5');
        GameHarness.settle();
        assertEquals(Background.MAP, Background.screenIndex); // node 1 is not open yet
        GameHarness.key('4');
        GameHarness.waitFor(() -> PathScene.currentNode[0] == PathScene.node && !PathScene.isMoving[0]);
        GameHarness.key('5');
        GameHarness.waitFor(() -> Background.screenIndex == Background.ROUND);
        assertEquals(4, Config.gameMode);
        assertEquals(0, Config.levelIndex);
        Background.nextScreen = Background.JUMP_MAP;
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAP);
        GameHarness.settle(); // the map's first frame sets its soft keys
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
    }

    @Test
    public void progressIsSavedAndReadBack() throws Exception {
        newStory();
        GameHarness.key('6');
        GameHarness.key('5');
        toFreeMap();
        GameHarness.key('6');
        GameHarness.waitFor(() -> PathScene.currentNode[0] == PathScene.node && !PathScene.isMoving[0]);
        GameHarness.settle(); // the frame after the arrival sets the soft keys again
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
        // The record keeps the character, the story step and the node in its first three bytes.
        byte[] record = GameScreen2.loadRecord("g");
        assertEquals(1, record[0]); // the character
        assertEquals(PathScene.step, record[1]);
        assertEquals(1, record[2]); // the node
        int step = PathScene.step;
        Background.counts[7] = 2;
        Config.bestScores[7] = 345;
        Background.saveProgress();
        // A restart starts from nothing and reads the record.
        Background.mode = 0;
        PathScene.step = PathScene.node = 0;
        Background.counts[7] = Config.bestScores[7] = 0;
        Background.loadProgress();
        assertEquals(1, Background.mode);
        assertEquals(step, PathScene.step);
        assertEquals(1, PathScene.node);
        assertEquals(2, Background.counts[7]);
        assertEquals(345, Config.bestScores[7]);
        assertTrue(step >= 22);
        // Reset progress clears the record too.
        newStory();
        Background.loadProgress();
        assertEquals(0, Background.counts[7]);
        assertEquals(0, Config.bestScores[7]);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
    }
}

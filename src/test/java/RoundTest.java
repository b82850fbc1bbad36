/*
 * Plays a mode-4 round from the map's node 0 by key presses through GameHarness, checking pause,
 * restart, results, unlock, hits and misses, and the way back to the map. Each test starts the
 * harness, then playNodeZero walks from whatever screen is up to a round in play, and
 * pauseAndChoose pauses, checks the round is frozen, moves down the pause menu with '8' and
 * confirms with '5'. The tests share the game's static fields in Background, Config and GameScene,
 * and write them on the game thread through onGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round of mode 4 (ReelGameScene) started from the map's node 0: play, pause, results, map. */
public class RoundTest {
    /**
     * Character codes of '4', '6', '2' and '8', indexed by hole, so hole 0 is answered with '4'
     * and hole 3 with '8'.
     */
    private static final int[] HOLE_KEYS = { 52, 54, 50, 56 };

    /** Play, the character, the map; confirm (paging the guide's dialogs) on node 0; the tutorial. */
    private static ReelGameScene playNodeZero() throws Exception {
        if (Background.screenIndex == Background.ROUND) {
            GameHarness.onGame(() -> Background.nextScreen = Background.JUMP_MAP); // a round another test left
        }
        GameHarness.toMainMenu();
        GameHarness.onGame(() -> PathScene.node = 0);
        GameHarness.choose(0);
        GameHarness.waitFor(() -> Background.screenIndex == Background.CHOICE);
        GameHarness.key('5');
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAP);
        // Up to 80 confirms page the guide's dialogs until one starts node 0's round, and the loop
        // stops once the round screen is up; the asserts catch a run that never got there.
        for (int i = 0; i < 80 && Background.screenIndex != Background.ROUND; i++) {
            GameHarness.key('5');
        }
        assertEquals(Background.ROUND, Background.screenIndex);
        assertEquals(4, Config.gameMode);
        ReelGameScene scene = (ReelGameScene) Config.currentScreen;
        // Waiting for the tutorial to start first keeps the next wait from passing on a state left
        // before the round began.
        GameHarness.waitFor(() -> GameScene.tutorialActive);
        GameHarness.waitFor(() -> scene.state == 2 && !GameScene.inTransition);
        return scene;
    }

    private static void pauseAndChoose(int row) throws Exception {
        GameHarness.key(-7);
        GameHarness.waitFor(GameHarness::paused);
        // Charge sampled, then compared after 300 ms: if it moved, the pause did not stop the
        // round.
        int charge = GameScene.charge;
        Thread.sleep(300);
        assertEquals("the round stands still", charge, GameScene.charge);
        // In these tests row 0 resumes, row 1 restarts with the score at 0, and row 2 leaves for
        // the map.
        for (int i = 0; i < row; i++) {
            GameHarness.key('8');
        }
        GameHarness.key('5');
        GameHarness.waitFor(() -> !GameHarness.paused());
    }

    @Test
    public void roundFromTheMapThroughPauseToResultsAndBack() throws Exception {
        GameHarness.start();
        ReelGameScene scene = playNodeZero();
        pauseAndChoose(0);
        int charge = GameScene.charge;
        GameHarness.waitFor(() -> GameScene.charge > charge);

        GameHarness.onGame(() -> GameScene.roundScore = 5);
        pauseAndChoose(1);
        assertEquals("restart", 0, GameScene.roundScore);
        GameHarness.waitFor(() -> GameScene.tutorialActive);
        GameHarness.waitFor(() -> scene.state == 2 && !GameScene.inTransition);

        int unlocked = Config.unlockedCount;
        // On a level's first clear the unlocked count grows by one and the player lands on node 1;
        // otherwise both stay as they were.
        boolean first = Background.stageCounts[Config.levelIndex] == 0;
        // Setting the two-star score and a full charge ends the round, so the results show exactly
        // two stars.
        GameHarness.onGame(() -> {
            GameScene.roundScore = Config.twoStarScore;
            GameScene.charge = GameScene.chargeThreshold;
        });
        GameHarness.waitFor(() -> Background.screenIndex == Background.RESULTS);
        assertEquals(2, Background.roundStars);
        assertTrue(Background.counts[0] >= 2);
        assertTrue(Config.bestScores[0] >= Config.twoStarScore);
        assertEquals(first ? unlocked + 1 : unlocked, Config.unlockedCount);
        Sprite[] stars = (Sprite[]) GameHarness.field(SceneManager.class, null, "starIcons");
        GameHarness.waitFor(() -> stars[1].currentFrame == 1);
        // The extra 500 ms would let a wrongly lit third star show before it is checked.
        Thread.sleep(500);
        assertEquals(1, stars[0].currentFrame);
        assertEquals(0, stars[2].currentFrame);

        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAP);
        assertEquals(first ? 1 : 0, PathScene.node);
    }

    @Test
    public void aHitScoresAndAMissDoesNot() throws Exception {
        GameHarness.start();
        ReelGameScene scene = playNodeZero();
        // A one-element array, so the lambda can store the hole it finds.
        int[] hole = { -1 };
        GameHarness.waitFor(() -> (hole[0] = waiting(scene)) != -1);
        int score = GameScene.roundScore;
        GameHarness.key(HOLE_KEYS[hole[0]]);
        // Checked right after the key with no wait, so the hit must score at once.
        assertEquals(score + 1, GameScene.roundScore);
        assertTrue(GameScene.roundCount > 0);

        // Pressing an empty hole is a miss: the score stays and the hit count drops to 0.
        GameHarness.waitFor(() -> (hole[0] = empty(scene)) != -1);
        GameHarness.key(HOLE_KEYS[hole[0]]);
        assertEquals(score + 1, GameScene.roundScore);
        assertEquals("a miss resets the hit count", 0, GameScene.roundCount);

        pauseAndChoose(2);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAP);
        assertNull(Config.currentScreen);
    }

    /** A hole whose target waits to be hit, or -1. */
    private static int waiting(ReelGameScene scene) {
        for (int i = 0; i < 4; i++) {
            // State 2 with kind below 2 counts as a target to hit; the lowest such hole wins.
            if (scene.slotState[i] == 2 && scene.slotKind[i] < 2) {
                return i;
            }
        }
        return -1;
    }

    private static int empty(ReelGameScene scene) {
        for (int i = 0; i < 4; i++) {
            if (scene.slotState[i] == 0) {
                return i;
            }
        }
        return -1;
    }
}

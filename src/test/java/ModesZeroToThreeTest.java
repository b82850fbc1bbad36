import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Modes 0-3 (GameScreen, RhythmScreen, RhythmScreen2, ThrowGame) from their map nodes, and their parsers. */
public class ModesZeroToThreeTest {
    /**
     * Saved before any test so that restore() can put back what play() overwrites: play() sets
     * unlockedCount to 22 and asks for a restart.
     */
    private static int unlocked;
    private static boolean restart;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        unlocked = Config.unlockedCount;
        restart = Config.restartRequested;
    }

    /** Gives the story back what play() opened, and leaves on the main menu. */
    @AfterClass
    public static void restore() throws Exception {
        GameHarness.onGame(() -> {
            Config.unlockedCount = unlocked;
            Config.restartRequested = restart;
        });
        toMenu();
    }

    /**
     * The cast fails if the field holds anything but an Integer.
     */
    static int num(Object target, String name) {
        return (Integer) GameHarness.get(target, name);
    }

    /** Waits up to 40 s (the host may be busy), polling often (the windows to hit are short). */
    static void await(BooleanSupplier condition) throws Exception {
        // Once 40 s pass, a false condition fails the test with an assertion rather than an
        // exception.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the game", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void toMenu() throws Exception {
        // From TRIAL or MAIN the harness can go straight to the menu. From anywhere else the game
        // is first asked to jump, and the test waits for MAIN.
        if (Background.screenIndex != Background.TRIAL && Background.screenIndex != Background.MAIN) {
            Background.nextScreen = Background.JUMP_MENU; // e.g. from the map, whose story may hold the keys
            await(() -> Background.screenIndex == Background.MAIN);
        }
        GameHarness.toMainMenu();
    }

    /** Play, the character, then 5 on the map (paging the guide's dialogs) with the player on the node, all nodes open. */
    static GameScene play(int node, int mode) throws Exception {
        toMenu();
        GameHarness.onGame(() -> {
            // At 22 every node is open, so any node can start its round. restore() puts the saved
            // count back.
            Config.unlockedCount = 22;
            Config.restartRequested = true; // the story keeps them open
            PathScene.node = node;
        });
        GameHarness.choose(0);
        await(() -> Background.screenIndex == Background.CHOICE);
        GameHarness.key('5');
        await(() -> Background.screenIndex == Background.MAP);
        // At most 80 confirms. Each one pages a dialog, lets the walk go on, or starts the round
        // on the node. The loop stops as soon as the round screen is up.
        for (int i = 0; i < 80 && Background.screenIndex != Background.ROUND; i++) {
            GameHarness.key('5');
            // a 5 in the intro walk puts the guide on the player's node, to walk on to node 0: let it
            await(() -> UiDialogs.dialogOpen || !PathScene.walking || PathScene.step < 18 || Background.screenIndex != Background.MAP);
        }
        assertEquals(Background.ROUND, Background.screenIndex);
        assertEquals(mode, Config.gameMode);
        return Config.currentScreen;
    }

    /** A key press; returns the score just before it. */
    static int press(int key) throws Exception {
        // Callers compare this value with roundScore after the key to see whether the press
        // scored.
        int d = GameScene.roundScore;
        GameHarness.key(key);
        return d;
    }

    static void tutorialThen(BooleanSupplier playing) throws Exception {
        // Waiting for the tutorial to appear first keeps the second wait from passing on a state
        // from before it.
        await(() -> GameScene.tutorialActive);
        await(() -> !GameScene.tutorialActive && playing.getAsBoolean());
    }

    /** Ends the round by its clock with the 2-star score: the results light the first two stars. */
    static void endByTime() throws Exception {
        GameHarness.onGame(() -> {
            // Raising charge to its threshold ends the round. A score of exactly twoStarScore must
            // light two stars and no third.
            GameScene.roundScore = Config.twoStarScore;
            GameScene.charge = GameScene.chargeThreshold;
        });
        await(() -> Background.screenIndex == Background.RESULTS);
        // starIcons stays null until the results build it, so it is checked before indexing.
        await(() -> GameHarness.get(SceneManager.class, "starIcons") != null && ((Sprite[]) GameHarness.get(SceneManager.class, "starIcons"))[1].currentFrame == 1); // the bar fills
        // The half second gives a third star time to light if it wrongly would, so the frames
        // below are final.
        Thread.sleep(500);
        Sprite[] stars = (Sprite[]) GameHarness.get(SceneManager.class, "starIcons");
        assertArrayEquals(new int[] { 1, 1, 0 }, new int[] { stars[0].currentFrame, stars[1].currentFrame, stars[2].currentFrame });
        GameHarness.key(-7);
        await(() -> Background.screenIndex == Background.MAP);
    }

    /** Node 8: the tutorial, then the Pause key (F2) pauses and the round resumes. */
    @Test
    public void strengthTesterScoresTheMarkedSideAndLaunchesThePuck() throws Exception {
        play(8, 0);
        tutorialThen(() -> GameScreen.state == 3);
        GameHarness.key(-7);
        await(GameHarness::paused);
        GameHarness.key('5');
        await(() -> !GameHarness.paused());
        for (int good = 0; good < 2; good++) {
            await(() -> GameScreen.state == 3);
            // Side 0 answers to '4', any other side to '6'. The first pass presses the wrong key
            // and the second the right one, so the score rises by good.
            int side = num(GameScreen.class, "lr");
            int d = press(good == 1 ? (side == 0 ? '4' : '6') : (side == 0 ? '6' : '4'));
            assertEquals(d + good, GameScene.roundScore);
        }
        // One wrong press and one right press leave the charge level at 1.
        assertEquals(1, num(GameScreen.class, "chargeLevel"));
        await(() -> GameScreen.state == 3);
        GameHarness.settle(); // the track runs a frame: it sets the launch speed
        endByTime();
    }

    /** Node 1: an up note scores in its window only; the chart's rows move on. */
    @Test
    public void galleryScoresAnUpNoteInItsWindowOnly() throws Exception {
        RhythmScreen s = (RhythmScreen) play(1, 1);
        tutorialThen(() -> s.state == 3);
        // 5 on the nearest up note before its window (countdown above 15) does not score; inside
        // it (3..12 of 1..15) it does (tried again if the busy host let the note slip by)
        await(() -> upNote(s, 20, 38));
        // Before the window the press must leave the score unchanged.
        assertEquals(press('5'), GameScene.roundScore);
        int d = GameScene.roundScore;
        // Up to three tries. The loop stops as soon as the score has moved.
        for (int i = 0; i < 3 && GameScene.roundScore == d; i++) {
            await(() -> upNote(s, 3, 12));
            press('5');
        }
        assertEquals(d + 1, GameScene.roundScore);
        // every note of a row spawns once, so the row ends and the next one plays
        await(() -> s.rowsDone > 0);
        endByTime();
    }

    static boolean upNote(RhythmScreen s, int lo, int hi) {
        try {
            // The timer's bits above the low 8 are the countdown checked against lo..hi. A
            // RuntimeException while reading, such as an index out of range, counts as no note.
            int n = s.nearestNote, t = s.noteData[n][RhythmScreen.FIELD_TIMER] >> 8;
            return s.noteData[n][RhythmScreen.FIELD_KIND] == 0 && t >= lo && t <= hi;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Test
    public void throwAtTheMarkerScoresOnlyNearTheHitPoint() throws Exception {
        RhythmScreen2 s = (RhythmScreen2) play(10, 2);
        tutorialThen(() -> s.mode == 3);
        // More than half the window plus 50 from the hit point: this throw must miss, costing a
        // life and scoring nothing.
        await(() -> s.cooldown <= 0 && s.mode == 3 && dis(s) > s.hitWindow / 2 + 50);
        int lives = s.lives, d = press('5');
        await(() -> s.mode != 4); // the ball flies five frames
        assertEquals(d, GameScene.roundScore);
        assertEquals(lives - 1, s.lives);
        for (int i = 0; i < 3 && GameScene.roundScore == d; i++) {
            // Under a sixth of the window from the hit point, so this throw should score.
            await(() -> s.cooldown <= 0 && s.mode == 3 && dis(s) < s.hitWindow / 6);
            press('5');
            await(() -> s.mode != 4);
        }
        assertEquals(d + 1, GameScene.roundScore);
        endByTime();
    }

    static int dis(RhythmScreen2 s) {
        // Distance from the hit point (500, 500) to the current segment. Positions are stored
        // times 4096 (>> 12): 2048000 >> 12 = 500.
        return GameScene.approxMagnitude(500 - (s.pathX[s.segment] >> 12), 500 - (s.pathY[s.segment] >> 12));
    }

    @Test
    public void ringTossScoresAStraightThrowNotAStrayKey() throws Exception {
        ThrowGame s = (ThrowGame) play(6, 3);
        // phase2 4 waits for the throw. A '2' must not change it.
        tutorialThen(() -> num(s, "phase2") == 4);
        GameHarness.key('2');
        assertEquals(4, num(s, "phase2"));
        int d = GameScene.roundScore;
        for (int i = 0; i < 5 && GameScene.roundScore == d; i++) {
            await(() -> num(s, "phase2") == 4);
            GameHarness.key('5'); // at once: little power, so every row counts
            await(() -> {
                // fold folds swingPhase back at range. With range 100, a swingPhase of 45 or 155
                // both give fold 45, and 45 * 24 / 100 = 10.
                int range = num(s, "swingRange"), fold = range - Math.abs(num(s, "swingPhase") - range);
                return num(s, "phase2") == 5 && fold * 24 / range >= 10 && fold * 24 / range <= 11;
            });
            GameHarness.key('5'); // straight up the middle
            // The throw is over once phase2 is 4 or 7 again.
            await(() -> num(s, "phase2") == 4 || num(s, "phase2") == 7);
        }
        assertTrue(GameScene.roundScore > d);
        assertEquals("Target reached!", s.hintText);
        // the nearest row counts below half power only: power 3 of 0-8 hits its ring, 4 passes it
        GameHarness.onGame(() -> {
            // Runs on the game thread. ringSlot is set to each power, and hitRing is called with
            // row 2's first ring, 128 less on both axes.
            int[][] x = (int[][]) GameHarness.get(s, "ringX"), y = (int[][]) GameHarness.get(s, "ringY");
            Method hit = ThrowGame.class.getDeclaredMethod("hitRing", int.class, int.class);
            hit.setAccessible(true);
            java.lang.reflect.Field slot = ThrowGame.class.getDeclaredField("ringSlot");
            slot.setAccessible(true);
            for (int power = 3; power <= 4; power++) {
                slot.setInt(s, power);
                assertEquals(power == 3, hit.invoke(s, x[2][0] - 128, y[2][0] - 128));
            }
        });
        endByTime();
    }

    /** Each level's three charts read as their text says: '=' ends a row; a note is +/-, lane 1-3, > or <, time, space. */
    @Test
    public void chartParserReadsEveryChart() throws Exception {
        GameHarness.onGame(() -> {
            for (int level = 0; level < 3; level++) {
                Set<String> texts = new HashSet<>(), parsed = new HashSet<>();
                for (int c = 0; c < 3; c++) {
                    // Three chart resources per level, with consecutive ids from 65564. ISO-8859-1
                    // maps each byte to one char. Newlines are dropped because the rebuilt text
                    // has none.
                    texts.add(new String(GameScreen2.getResourceBytes(65564 + level * 3 + c), "ISO-8859-1").replace("\n", ""));
                }
                // setStage picks a chart at random, so up to 60 builds are tried to meet all
                // three. The set ignores repeats.
                for (int tries = 0; tries < 60 && parsed.size() < 3; tries++) {
                    RhythmScreen s = new RhythmScreen(level);
                    s.setStage(8); // picks one of the three at random
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < s.rowCount; i++) {
                        for (int k = 0; k < s.rowTimes[i].length; k++) {
                            // The note index is stored 0-based and written 1-based, as in the
                            // chart text.
                            b.append(s.rowUpFlags[i][k] ? '+' : '-').append(s.rowNoteIndex[i][k] + 1).append(s.rowRightFlags[i][k] ? '>' : '<').append(s.rowTimes[i][k]).append(' ');
                        }
                        b.append('=');
                    }
                    parsed.add(b.toString());
                }
                assertEquals(texts, parsed);
            }
        });
    }

    /** Paths: 4-byte little-endian records, the last not read, the first replaced by the hit point; each closes there. */
    @Test
    public void pathParserReadsLittleEndianClosedPaths() throws Exception {
        GameHarness.onGame(() -> {
            GameScene.loadTables(); // a round's first load step
            RhythmScreen2 s = new RhythmScreen2(0);
            s.setStage(0);
            Method load = RhythmScreen2.class.getDeclaredMethod("buildTrackPath");
            load.setAccessible(true);
            for (int i = 0; i < 6; i++) {
                byte[] d = GameScreen2.getResourceBytes(65552 + i);
                // One record per 4 bytes, one fewer than the resource holds.
                assertEquals(d.length / 4 - 1, s.kShapeX[i].length);
                for (int j = 1; j < s.kShapeX[i].length; j++) {
                    // The low byte is masked to 0..255 and the high byte keeps its sign, giving
                    // signed 16 bits: bytes 0xF4, 0x01 give 500.
                    assertEquals((d[4 * j] & 255) | d[4 * j + 1] << 8, s.kShapeX[i][j]);
                    assertEquals((d[4 * j + 2] & 255) | d[4 * j + 3] << 8, s.kShapeY[i][j]);
                }
                s.trackIndex = i;
                load.invoke(s);
                // buildTrackPath puts the hit point's x, 500, into point 0.
                assertEquals(500, s.kShapeX[i][0]);
                int end = 0;
                // The path ends at the first zero x. Every point before it lies in the 1..1000 by
                // 0..1000 field.
                while (s.pathX[end] != 0) {
                    int x = s.pathX[end] >> 12, y = s.pathY[end++] >> 12;
                    assertTrue(x > 0 && x <= 1000 && y >= 0 && y <= 1000);
                }
                assertTrue(end > 50 && end < 2000);
                assertTrue("path " + i + " closes at the hit point", GameScene.approxMagnitude(500 - (s.pathX[end - 1] >> 12), 500 - (s.pathY[end - 1] >> 12)) < 20);
            }
            s.background.release();
        });
    }
}

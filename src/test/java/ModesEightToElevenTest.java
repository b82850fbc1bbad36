import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Modes 8-11 (RoadScreen, GameScene2, PuzzleCanvas, RunnerScreen) in the running game. */
public class ModesEightToElevenTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /**
     * A Class target means a static field. Only fields declared on the exact class are found.
     */
    static java.lang.reflect.Field field(Object target, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count. Inherited methods are
        // not searched.
        for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits up to 30 s for the condition, looking at it between polls (the game loop runs freely). */
    static void waitLong(BooleanSupplier condition) throws Exception {
        boolean met;
        // met keeps the last check, so a condition that turns true just at the deadline still
        // passes.
        for (long end = System.currentTimeMillis() + 30000; !(met = condition.getAsBoolean()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(met);
    }

    /** Starts the mode's round the way its map node does and waits until the tutorial is over. */
    static GameScene play(int mode) throws Exception {
        // The results screen starts a round from where it is; any other screen goes through the
        // main menu first.
        if (Background.screenIndex != Background.RESULTS) {
            GameHarness.toMainMenu(); // the results' retry starts a round the same way
        }
        GameHarness.onGame(() -> {
            Config.startLevel(mode, 0);
            Background.nextScreen = Background.JUMP_ROUND;
        });
        waitLong(() -> Background.screenIndex == Background.ROUND && !GameScene.inTransition
                && (mode == 10 ? PuzzleCanvas.state == 4 : (int) GameHarness.get(Config.currentScreen, "state") == 3));
        return Config.currentScreen;
    }

    /** Ends the round with the 2-star score and checks the results screen lights two stars. */
    static void endWithTwoStars() throws Exception {
        GameHarness.onGame(() -> {
            // Exactly the two-star score, so stars 1 and 2 light and star 3 stays dark.
            GameScene.roundScore = Config.twoStarScore;
            GameScene.charge = GameScene.chargeThreshold;
        });
        // the results' bar fills up to the score, lighting the stars it passes
        waitLong(() -> Background.screenIndex == Background.RESULTS && GameHarness.get(SceneManager.class, "starIcons") != null
                && (int) GameHarness.get(SceneManager.class, "fillWidth") > 0 && GameHarness.get(SceneManager.class, "fillWidth").equals(GameHarness.get(SceneManager.class, "maxFillWidth")));
        Sprite[] stars = (Sprite[]) GameHarness.get(SceneManager.class, "starIcons");
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(stars[0].currentFrame, stars[1].currentFrame, stars[2].currentFrame));
    }

    @Test
    public void roadScoresOnPassingACarNotOnACrash() throws Exception {
        GameScene s = play(8);
        GameHarness.onGame(() -> {
            // Row 0 of objects is the player. Positions carry 8 fraction bits: 20 << 8 = 5120 is
            // 20 whole units.
            int[] me = ((int[][]) GameHarness.get(s, "objects"))[0];
            int d = GameScene.roundScore;
            me[2] = 2815;
            // a standing car just ahead in the next lane falls behind
            call(s, "spawnObject", me[0] - (20 << 8), me[1] - 256, 0, 1);
            call(s, "updateObjects");
            assertEquals(d + 1, GameScene.roundScore);
            // a car in the player's lane: a crash slows the player, no score
            me[2] = 2815;
            call(s, "spawnObject", me[0], me[1] - (8 << 8), 5 << 8, 2);
            call(s, "updateObjects");
            // A crash sets the player's speed to 32.
            assertEquals(32, me[2]);
            assertEquals(d + 1, GameScene.roundScore);
        });
        endWithTwoStars();
    }

    @Test
    public void catchScoresABoxOnThePaddleNotOneBesideIt() throws Exception {
        GameScene s = play(9);
        GameHarness.onGame(() -> {
            // A box set just short of landing lands in one 20 ms update. It is placed first under
            // the paddle, then at x 4 or 70, whichever is further from the paddle.
            int d = GameScene.roundScore;
            set(s, "boxX", GameHarness.get(s, "paddleX"));
            set(s, "boxTime", 699);
            s.updateState(20);
            assertEquals(d + 1, GameScene.roundScore);
            set(s, "boxX", (Integer) GameHarness.get(s, "paddleX") > 40 ? 4 : 70);
            set(s, "boxTime", 699);
            s.updateState(20);
            assertEquals(d + 1, GameScene.roundScore);
        });
        endWithTwoStars();
    }

    @Test
    public void runnerScoresBetweenThePostsNotOnAPost() throws Exception {
        GameScene s = play(11);
        GameHarness.onGame(() -> {
            int[] me = ((int[][]) GameHarness.get(s, "slots"))[0];
            int pw = (Integer) GameHarness.get(s, "playerWidth"), ph = (Integer) GameHarness.get(s, "playerHeight"), oh = (Integer) GameHarness.get(s, "obstacleHeight");
            // Lines the obstacle's centre up with the player's, plus 1. Example: ph 20, oh 10,
            // player top 100 gives 100 + 10 - 5 + 1 = 106.
            int x = me[0] >> 8, y = (me[1] >> 8) + (ph >> 1) - (oh >> 1) + 1;
            int d = GameScene.roundScore;
            // An obstacle a full player width to the left scores. The one at x - 1 below overlaps
            // the player.
            call(s, "spawnSlot", (x - pw) << 8, y << 8, 0, 3);
            call(s, "updateSlots");
            assertEquals(d + 1, GameScene.roundScore);
            me[2] = 1024;
            call(s, "spawnSlot", (x - 1) << 8, y << 8, 0, 3);
            call(s, "updateSlots");
            // Hitting a post sets the speed to 32, whatever it was; here it was 1024.
            assertEquals(32, me[2]);
            assertEquals(d + 1, GameScene.roundScore);
        });
        endWithTwoStars();
    }

    /** A pair of colour 1 dropped onto two 1s clears the four; a pair of 2 and 3 clears nothing. */
    @Test
    public void puzzleScoresAMatchNotAMismatch() throws Exception {
        play(10);
        int[] d = new int[1];
        for (int[] pair : new int[][] { { 1, 1 }, { 2, 3 } }) {
            GameHarness.onGame(() -> {
                int[][] g = (int[][]) GameHarness.get(PuzzleCanvas.class, "grid");
                // grid is [column][row], 6 columns by 12 rows; -1 is an empty cell and row 11 is
                // the bottom.
                for (int[] c : g) Arrays.fill(c, -1);
                // Two 1s on the bottom of columns 2 and 3, under the pair's halves.
                g[2][11] = g[3][11] = 1;
                ((int[][]) GameHarness.get(PuzzleCanvas.class, "current"))[0][0] = pair[0];
                ((int[][]) GameHarness.get(PuzzleCanvas.class, "current"))[1][0] = pair[1];
                set(PuzzleCanvas.class, "column", 2);
                set(PuzzleCanvas.class, "row", 0);
                d[0] = GameScene.roundScore;
            });
            // 56 is '8', which drops the pair.
            GameHarness.key(56);
            waitLong(() -> PuzzleCanvas.state == 4 && (int) GameHarness.get(PuzzleCanvas.class, "row") == 0);
            // Clearing four tiles adds 4 to the score.
            assertEquals(pair[0] == 1 ? d[0] + 4 : d[0], GameScene.roundScore);
            // After a clear, cell [2][10] is empty. After a mismatch, the pair's colour 2 rests
            // there on top of the 1.
            assertEquals(pair[0] == 1 ? -1 : 2, ((int[][]) GameHarness.get(PuzzleCanvas.class, "grid"))[2][10]);
        }
        endWithTwoStars();
    }

    /** Four of a colour joined side by side vanish (diagonals do not join), even when a later group does not; a pair falls onto tiles, never into them. */
    @Test
    public void puzzleMatchingAndFalling() throws Exception {
        GameHarness.onGame(() -> {
            int[][] g = new int[6][12];
            for (int[] c : g) Arrays.fill(c, -1);
            set(PuzzleCanvas.class, "grid", g);
            // Colour 1 forms an L of four joined tiles. Colour 2's fourth tile, at [4][8], only
            // touches [5][9] diagonally, so that group stays.
            g[0][9] = g[0][10] = g[0][11] = g[1][11] = 1;
            g[5][9] = g[5][10] = g[5][11] = g[4][8] = 2;
            assertEquals(true, call(PuzzleCanvas.class, "clearMatches"));
            assertEquals(Arrays.asList(-1, -1, -1, -1, 2, 2, 2, 2), Arrays.asList(g[0][9], g[0][10], g[0][11], g[1][11], g[5][9], g[5][10], g[5][11], g[4][8]));
            // Once nothing is left to clear, clearMatches returns false.
            assertEquals(false, call(PuzzleCanvas.class, "clearMatches"));
            // falling: the pair stops on the tile under its left half, locks, and its right half
            // then drops one cell per pass
            g[5][9] = g[5][10] = g[5][11] = g[4][8] = -1;
            // A tile under the left half in column 2; column 3 under the right half is empty.
            g[2][11] = 0;
            set(PuzzleCanvas.class, "current", new int[][] { { 1 }, { 3 } });
            set(PuzzleCanvas.class, "column", 2);
            set(PuzzleCanvas.class, "row", 0);
            call(PuzzleCanvas.class, "dropToBottom");
            // The pair stops at row 10, on the tile in row 11.
            assertEquals(10, GameHarness.get(PuzzleCanvas.class, "row"));
            call(PuzzleCanvas.class, "lockPiece");
            assertEquals(true, call(PuzzleCanvas.class, "collapse"));
            // One collapse pass moves the right half from row 10 to row 11.
            assertEquals(Arrays.asList(1, 0, -1, 3), Arrays.asList(g[2][10], g[2][11], g[3][10], g[3][11]));
            assertEquals(false, call(PuzzleCanvas.class, "collapse"));
            // moved sideways while it waits to fall, the pair stays over the tile it moved onto
            for (int[] c : g) Arrays.fill(c, -1);
            // A tile in column 1, the one the pair moves onto.
            g[1][11] = 0;
            set(PuzzleCanvas.class, "row", 10);
            set(PuzzleCanvas.class, "timer", 150);
            set(PuzzleCanvas.class, "canMove", true);
            // 52 is '4', which moves the pair to column 1. The fall must keep it on row 10 over
            // that tile.
            call(PuzzleCanvas.class, "moveCurrent", 52);
            call(PuzzleCanvas.class, "fall", 200);
            assertEquals(Arrays.asList(1, 10), Arrays.asList(GameHarness.get(PuzzleCanvas.class, "column"), GameHarness.get(PuzzleCanvas.class, "row")));
        });
    }
}

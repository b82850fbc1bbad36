import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Modes 5-7 (BattleScreen, BallGameScene, BounceScene) in the running game. */
public class ModesFiveToSevenTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Fails on fields that do not hold an Integer.
     */
    static int get(Object target, String name) {
        return (Integer) GameHarness.get(target, name);
    }

    /**
     * Walks up the superclasses, because round fields can be declared in GameScene. A name no
     * class declares ends in a NullPointerException once the walk passes Object.
     */
    static void set(Object target, String name, int value) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(target, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static int call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(target, args);
                // Results that are not Integer, including void, come back as 0.
                return r instanceof Integer ? (Integer) r : 0;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Holds (true) or lets go of (false) a key on the game's canvas. */
    static void hold(int code, boolean down) throws Exception {
        GameScreen2 canvas = (GameScreen2) GameHarness.field(GameScreen2.class, null, "instance");
        GameHarness.onGame(() -> {
            if (down) canvas.keyPressed(code);
            else canvas.keyReleased(code);
        });
    }

    /** Starts the mode's first level the way the map does and waits until the round plays. */
    static GameScene play(int mode) throws Exception {
        GameHarness.toMainMenu();
        GameHarness.onGame(() -> {
            Config.startLevel(mode, 0);
            Background.nextScreen = Background.JUMP_ROUND;
        });
        // This waits only for the scene, not the tutorial's end. Each test waits for its own
        // state.
        GameHarness.waitFor(() -> Background.screenIndex == Background.ROUND && Config.currentScreen != null);
        return Config.currentScreen;
    }

    /** Runs the clock out and checks the results screen lights the stars the score earned. */
    static void endsWithStars(GameScene s) throws Exception {
        GameHarness.onGame(() -> {
            GameScene.roundScore = Config.twoStarScore;
            GameScene.charge = GameScene.chargeThreshold;
        });
        // Frames are driven by hand, 50 ms each, until the end countdown starts.
        framesUntil(() -> s.countdownActive);
        // the end banner's 1.5 s are cut short
        GameHarness.onGame(() -> set(s, "countdown", -1));
        GameHarness.waitFor(() -> Background.screenIndex == Background.RESULTS && stars() != null && stars()[1].currentFrame == 1);
        // Gives the bar time to go on filling; the third star must still be dark.
        Thread.sleep(500);
        assertEquals(0, stars()[2].currentFrame);
    }

    /** 5 with the crosshair over a target scores one; 5 over nothing plays the shot and scores none. */
    @Test
    public void shootingScoresOnATargetNotOnAMiss() throws Exception {
        GameScene s = play(5);
        GameHarness.waitFor(() -> get(s, "state") == 2);
        int[] before = new int[1];
        GameHarness.onGame(() -> {
            call(s, "placeTower", 0, 0);
            int[][] slots = (int[][]) field(s, "slots").get(s);
            int[] px = (int[]) field(s, "pathX").get(s);
            // the path sample nearest slot 0's centre
            int best = 0;
            // A zero x ends the path samples. d starts at 1 << 30, above any squared distance
            // here.
            for (int i = 0, d = 1 << 30; px[i] != 0; i++) {
                set(s, "pathIndex", i);
                // Converts the sample to screen coordinates to compare it with the slot's centre.
                int dx = call(s, "getPathOffsetX") + (GameScreen2.getScreenWidth() >> 1) - slots[0][0];
                // pathDistance is then set to half a sample before the best one, at 100 per
                // sample. Example: best 7 gives 650.
                int dy = call(s, "getPathOffsetY") + call(s, "getMapOriginY") + 2 - slots[0][1];
                if (dx * dx + dy * dy < d) {
                    d = dx * dx + dy * dy;
                    best = i;
                }
            }
            set(s, "pathDistance", best * 100 - 50);
            set(s, "pathIndex", best);
            before[0] = GameScene.roundScore;
        });
        GameHarness.key('5');
        assertEquals(before[0] + 1, GameScene.roundScore);
        GameHarness.onGame(() -> {
            // the path's start, the field's centre, is away from every slot
            set(s, "pathDistance", 0);
            set(s, "pathIndex", 0);
        });
        GameHarness.key('5');
        assertEquals(before[0] + 1, GameScene.roundScore);
        endsWithStars(s);
    }

    /** First 5 sets the power, second 5 the direction: full power straight on hits the board; no power misses. */
    @Test
    public void throwingScoresOnTheBoardNotShort() throws Exception {
        GameScene s = play(6);
        // 300 for full power, -1 for none.
        for (int power : new int[] { 300, -1 }) {
            // through the tutorial; the result shows for 600 ms of real time
            framesUntil(() -> get(s, "previousState") == 3 || get(s, "previousState") == 8);
            GameHarness.waitFor(() -> get(s, "previousState") == 3);
            int before = GameScene.roundScore;
            // the power peaks when angle reaches maxAngle; 0 is none
            GameHarness.onGame(() -> set(s, "angle", power < 0 ? 0 : get(s, "maxAngle") - power));
            GameHarness.key('5');
            GameHarness.waitFor(() -> get(s, "previousState") == 4);
            // half way up the swing aims straight on
            GameHarness.onGame(() -> set(s, "swing", get(s, "swingRange") / 2));
            GameHarness.key('5');
            framesUntil(() -> get(s, "previousState") == 8);
            if (power < 0) assertEquals(before, GameScene.roundScore);
            else assertTrue(GameScene.roundScore > before);
        }
        endsWithStars(s);
    }

    /** Following the ball with 4/6 returns it and scores, in the host's steady 20 ms frames too; running away lets it through for nothing. */
    @Test
    public void bouncingScoresOnAReturnNotOnAMiss() throws Exception {
        BounceScene s = (BounceScene) play(7);
        GameHarness.waitFor(() -> s.state == 3);
        framesUntil(() -> !GameScene.inTransition);
        int before = GameScene.roundScore, held = 0;
        for (int i = 0; i < 3000 && GameScene.roundScore == before; i++) {
            // A dead zone of 60 units on each side of the ball. Keys are pressed or released only
            // when the wanted key changes.
            int key = s.barPositions[0] < s.ballX - 60 ? '6' : s.barPositions[0] > s.ballX + 60 ? '4' : 0;
            if (key != held) {
                if (held != 0) hold(held, false);
                if (key != 0) hold(key, true);
                held = key;
            }
            frame(20); // 5 court units a frame: the ball lands exactly on the paddle's line
        }
        if (held != 0) hold(held, false);
        assertTrue(GameScene.roundScore > before);
        // the next ball coming down: the paddle runs to the far side and the ball goes through
        framesUntil(() -> s.ballVelY > 0 && s.ballY < 400);
        before = GameScene.roundScore;
        // where it will come down, folded between the side walls at 50 and 950
        int u = Math.floorMod(s.ballX - 50 + s.ballVelX * (880 - s.ballY) / s.ballVelY, 1800);
        held = Math.min(u, 1800 - u) < 450 ? '6' : '4';
        hold(held, true);
        // Waits for the ball to pass the paddle line, then for the next ball to come back up.
        framesUntil(() -> s.ballY > 900);
        framesUntil(() -> s.ballY < 800);
        hold(held, false);
        assertEquals(before, GameScene.roundScore);
        endsWithStars(s);
    }

    /** One frame of the round, as the host runs it. */
    static void frame(int millis) throws Exception {
        GameHarness.onGame(() -> Config.updateGame(millis));
    }

    static void framesUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Checks before each 50 ms frame and fails after 10 s of real time.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); frame(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    static Sprite[] stars() {
        try {
            return (Sprite[]) GameHarness.field(SceneManager.class, null, "starIcons");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the real game once per test JVM in MicroEmulator's headless host and drives its keys. */
public final class GameHarness {
    /**
     * Set before the start work runs, so a start that throws is never tried again in this JVM, and
     * later calls ignore their JAD attributes.
     */
    private static boolean started;
    /** The game's display, kept: a game that quits has none to look up. */
    private static Display display;

    /**
     * Starts the game; JAD attributes given (e.g. "DCHOC-11: 1") override its properties. Without
     * any, the trial's play time is unlimited (DCHOC-11: 0): the shared game plays every test class.
     */
    public static synchronized void start(String... jad) throws Exception {
        if (!started) {
            started = true;
            // Each array element becomes one line of the JAD file, which is one "name: value"
            // attribute.
            java.io.File file = java.io.File.createTempFile("dcfair", ".jad");
            file.deleteOnExit();
            java.nio.file.Files.write(file.toPath(), java.util.Arrays.asList(jad.length > 0 ? jad : new String[] { "DCHOC-11: 0" }));
            // Records live in memory only, so each test JVM starts with no saved data. The game's
            // classes come from the system loader, the same one that resolves the statics this
            // harness reads, such as Background.screenIndex.
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "DCFair", "--propertiesjad", file.getPath() });
            // screenIndex stays -1 until the game shows its first screen. Only then is the display
            // looked up.
            waitFor(() -> Background.screenIndex != -1);
            display = Display.getDisplay(GameMidlet.getInstance());
        }
    }

    /** From the trial intro or any screen, back to the main menu. */
    public static void toMainMenu() throws Exception {
        // At most 10 presses of -6. A trial screen that stays after 10 presses is left by the jump
        // below.
        for (int i = 0; i < 10 && Background.screenIndex == Background.TRIAL; i++) {
            key(-6);
        }
        if (Background.screenIndex != Background.MAIN) {
            java.lang.reflect.Method jump = LayoutController.class.getDeclaredMethod("applyJump", int.class);
            jump.setAccessible(true);
            LayoutController controller = controller();
            // A jump in the middle of a screen change would swap its target half loaded.
            waitFor(() -> {
                try {
                    return (Integer) field(LayoutController.class, controller, "targetIndex") == -1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Run in the event thread so the jump cannot interleave with a frame.
            inEventThread(() -> {
                try {
                    jump.invoke(controller, Background.JUMP_MENU);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        // The screen index can change before the main menu's ListMenu is set, so both are checked.
        waitFor(() -> Background.screenIndex == Background.MAIN && menu() != null);
    }

    /** Moves the current menu's selection to a row and confirms it. */
    public static void choose(int row) throws Exception {
        // At most 20 presses of '8'. If the row is never reached, '5' confirms whatever row is
        // selected.
        for (int i = 0; i < 20 && menu().selectedIndex != row; i++) {
            key('8');
        }
        key('5');
    }

    /** The menu LayoutController shows now, or null. */
    public static ListMenu menu() {
        try {
            return (ListMenu) field(LayoutController.class, controller(), "currentItem");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the round's pause menu shows. */
    public static boolean paused() {
        try {
            return field(Background.class, field(LayoutController.class, controller(), "host"), "pauseMenu") != null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static LayoutController controller() throws Exception {
        return (LayoutController) field(DCFair.class, GameMidlet.getInstance(), "mainScreen");
    }

    /** Presses and releases a key on the game's canvas, in the host's event thread. */
    public static void key(int keyCode) throws Exception {
        GameScreen2 canvas = canvas();
        inEventThread(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
        // Lets the frames queued after the key events run before the caller checks the game.
        settle();
    }

    /** Lets the game run a few frames: each call waits for a frame queued before it. */
    public static void settle() throws InterruptedException {
        // The jobs run one after another, so three empty jobs cover three passes of the event
        // queue.
        for (int i = 0; i < 3; i++) {
            inEventThread(() -> { });
        }
    }

    interface Job {
        void run() throws Exception;
    }

    /** Runs the job between two frames, in the game's event thread, and passes on what it throws. */
    public static void onGame(Job job) throws Exception {
        Throwable[] error = new Throwable[1];
        inEventThread(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        // A checked exception is rethrown unchanged. Anything else that was caught is rethrown as
        // an Error.
        if (error[0] instanceof Exception) {
            throw (Exception) error[0];
        }
        if (error[0] != null) {
            throw (Error) error[0];
        }
    }

    /** A field of the object, or a static one of the class, read past its access. */
    public static Object get(Object target, String name) {
        try {
            // Only fields declared on the target's own class are found, not inherited ones.
            return target instanceof Class ? field((Class<?>) target, null, name) : field(target.getClass(), target, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void inEventThread(Runnable action) throws InterruptedException {
        boolean[] done = new boolean[1];
        // The flag is set in finally, so an action that throws does not leave waitFor running
        // until its timeout.
        display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done[0] = true;
            }
        });
        // A game that quits runs nothing more.
        waitFor(() -> done[0] || GameMidlet.getInstance().quitting);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s. On timeout it throws an AssertionError, which fails
        // the test rather than hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }

    static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static GameScreen2 canvas() throws Exception {
        // A static field, so no target object is passed.
        return (GameScreen2) field(GameScreen2.class, null, "instance");
    }
}

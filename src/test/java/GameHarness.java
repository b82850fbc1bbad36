import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the real game once per test JVM in MicroEmulator's headless host and drives its keys. */
public final class GameHarness {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "DCFair" });
            waitFor(() -> Background.screenIndex != -1);
        }
    }

    /** From the trial intro or any menu, back to the main menu. */
    public static void toMainMenu() throws Exception {
        for (int i = 0; i < 10 && Background.screenIndex != Background.MAIN; i++) {
            key(Background.screenIndex == Background.TRIAL ? -6 : -7);
        }
        waitFor(() -> Background.screenIndex == Background.MAIN && menu() != null);
    }

    /** Moves the current menu's selection to a row and confirms it. */
    public static void choose(int row) throws Exception {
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
        settle();
    }

    /** Lets the game run a few frames: each call waits for a frame queued before it. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            inEventThread(() -> { });
        }
    }

    private static void inEventThread(Runnable action) throws InterruptedException {
        boolean[] done = new boolean[1];
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            action.run();
            done[0] = true;
        });
        waitFor(() -> done[0]);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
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
        return (GameScreen2) field(GameScreen2.class, null, "instance");
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** LayoutController's history: a jump to the screen under the current one goes back; with none under it, back stays. */
public class LayoutControllerTest {
    @Test
    public void aJumpToTheScreenBelowPopsTheHistory() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // Main menu row 3 opens the options menu.
        GameHarness.choose(3);
        GameHarness.waitFor(() -> Background.screenIndex == Background.OPTIONS);
        // Options row 3 opens screen 5, the reset question.
        GameHarness.choose(3);
        GameHarness.waitFor(() -> Background.screenIndex == 5);
        // Yes on the reset question jumps to the options menu, which is under it.
        GameHarness.key(-6);
        GameHarness.waitFor(() -> Background.screenIndex == Background.OPTIONS);
        // The options screen comes back from the history with its row still selected.
        assertEquals(3, GameHarness.menu().selectedIndex);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
        assertEquals(3, GameHarness.menu().selectedIndex);
        // Going back to the main menu leaves the history empty.
        assertEquals(0, GameHarness.field(LayoutController.class, GameHarness.controller(), "stackSize"));
        // Back with nothing under the screen stays, and the history still works.
        java.lang.reflect.Method jump = LayoutController.class.getDeclaredMethod("applyJump", int.class);
        jump.setAccessible(true);
        GameHarness.onGame(() -> jump.invoke(GameHarness.controller(), -3));
        // Going back with an empty history leaves the size at 0, never below it.
        assertEquals(0, GameHarness.field(LayoutController.class, GameHarness.controller(), "stackSize"));
        GameHarness.choose(3);
        GameHarness.waitFor(() -> Background.screenIndex == Background.OPTIONS);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
    }
}

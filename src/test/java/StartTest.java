import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The game starts through the loading bar and the trial intro to its main menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenuThroughTheTrialIntro() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        ListMenu menu = GameHarness.menu();
        assertNotNull(menu);
        int row = menu.selectedIndex;
        // '8' moves down one row and '2' back up. This holds only if the menu does not start on
        // its last row.
        GameHarness.key('8');
        assertEquals(row + 1, menu.selectedIndex);
        GameHarness.key('2');
        assertEquals(row, menu.selectedIndex);
    }
}

/*
 * Drives the shared running game through the main menu with GameHarness and checks what each row
 * does. Each test calls start, which launches the game only once per JVM, and then toMainMenu,
 * which returns to the main menu from whatever screen an earlier test left. Going back from every
 * opened screen must leave the main menu's selection on the row that opened it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's jobs: scores, options, the help and about pages (exit: ExitQuitTest). */
public class MenuTest {
    /**
     * Row indices in the main menu, as passed to GameHarness.choose.
     */
    private static final int SCORES_ROW = 2, OPTIONS_ROW = 3, HELP_ROW = 4, ABOUT_ROW = 5;

    @Test
    public void optionsChangeAndSaveTheSettings() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.choose(OPTIONS_ROW);
        GameHarness.waitFor(() -> Background.screenIndex == Background.OPTIONS);
        int sound = GameScreen2.getMusicMode();
        GameHarness.key('6');
        // Music mode flips between 0 and 1, so a mode of 0 becomes 1 - 0 = 1.
        assertEquals(1 - sound, GameScreen2.getMusicMode());
        GameHarness.key('8');
        boolean muted = GameScreen2.isVibrationMuted();
        GameHarness.key('5');
        assertEquals(!muted, GameScreen2.isVibrationMuted());
        // In the "s" record, byte 0 holds the music mode and byte 1 holds the new vibration-muted
        // flag as 1 or 0.
        byte[] saved = GameScreen2.loadRecord("s");
        assertEquals(1 - sound, saved[0]);
        assertEquals(muted ? 0 : 1, saved[1]);
        // A restart reads the settings back.
        GameScreen2.setVibration(muted);
        new Background(GameMidlet.getInstance(), DCFair.getDefaultFont());
        assertEquals(!muted, GameScreen2.isVibrationMuted());
        ListMenu options = GameHarness.menu();
        GameHarness.key('8');
        GameHarness.key('5');
        GameHarness.waitFor(() -> GameHarness.menu() != null && GameHarness.menu() != options);
        assertEquals(Background.OPTIONS, Background.screenIndex);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
        assertEquals(OPTIONS_ROW, GameHarness.menu().selectedIndex);
    }

    @Test
    public void helpAndAboutPagesGoBackToTheirRow() throws Exception {
        GameHarness.start();
        for (int row : new int[] { HELP_ROW, ABOUT_ROW }) {
            GameHarness.toMainMenu();
            GameHarness.choose(row);
            // Help and about open screens whose index is row - 2: row 4 opens 2 and row 5 opens 3.
            GameHarness.waitFor(() -> Background.screenIndex == row - 2);
            assertTrue(GameHarness.menu().layoutMode == MenuList.LAYOUT_HORIZONTAL);
            GameHarness.key(-7);
            GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
            assertEquals(row, GameHarness.menu().selectedIndex);
        }
        // A page of that layout taller than the screen, with rows to select, starts at its top.
        MenuList page = GameMidlet.getInstance().createBackdrop();
        page.initItems(MenuList.LAYOUT_HORIZONTAL, 30, 0);
        for (int i = 0; i < 30; i++) {
            page.setItemImages(i, MenuList.TYPE_LABEL, "Row " + i, null, 0);
        }
        // Thirty label rows need more height than the screen has, so the scroll position comes
        // into play.
        page.layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
        assertEquals(0, page.selectedIndex);
        assertEquals(0, page.scrollOffset);
    }

    @Test
    public void scoresOpenAndGoBackBeforeAnyRound() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // As in a new session: no round has set the star scores yet.
        GameHarness.onGame(() -> Config.oneStarScore = Config.twoStarScore = Config.threeStarScore = 0);
        GameHarness.choose(SCORES_ROW);
        GameHarness.waitFor(() -> Background.screenIndex == Background.TOTALS);
        assertEquals(Config.totalScore, Config.scoreTotal);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
        assertEquals(SCORES_ROW, GameHarness.menu().selectedIndex);
    }
}

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The main menu's trial row reopens the trial's intro (in this JVM: it stops other saves, see
 * GameScreen2.saveRecord). With two links set, the links row opens a page per link; opening one is
 * reported and the game quits.
 */
public class LinksQuitTest {
    @Test
    public void theTrialRowAndTheLinkPages() throws Exception {
        List<String> reported = new Vector<>();
        Message.addListener((level, title, text, error) -> reported.add(text));
        // One attribute value holds two links joined by "!.!". Pages open in that order.
        GameHarness.start("DCHOC-5: http://localhost/news?a=1!.!http://localhost/games?a=2");
        GameHarness.toMainMenu();
        // The label of main menu row 8 is the game's string 55.
        assertEquals(GameScreen2.readString(55), GameHarness.menu().itemLines[8][0]);
        GameHarness.choose(8);
        GameHarness.waitFor(() -> Background.screenIndex == Background.TRIAL);
        // Reopening the trial starts its intro at screen 0.
        assertEquals(0, GameHarness.field(TrialScreen.class, GameScreen2.getSaveData(), "screenIndex"));
        GameHarness.toMainMenu();
        GameHarness.choose(7);
        for (String title : new String[] { "Fair news", "More games" }) {
            GameHarness.waitFor(() -> Background.screenIndex == Background.LINKS && page() != null && title.equals(page().title));
            GameHarness.key('6');
        }
        GameHarness.waitFor(() -> page() != null && "Fair news".equals(page().title));
        GameHarness.key(-6);
        // The report holds the first link with more query parameters appended after its own "a=1".
        // The game quits after opening it.
        GameHarness.waitFor(() -> GameMidlet.getInstance().quitting && reported.toString().contains("http://localhost/news?a=1&aid=APP_ID&clk=0&car=generic&lng=en"));
    }

    private static ListMenu page() {
        try {
            return (ListMenu) GameHarness.field(LinkMenu.class, null, "currentMenu");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

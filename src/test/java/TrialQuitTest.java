import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** A short trial runs out over the main menu; past the launch count it opens expired; buy opens the link and quits. */
public class TrialQuitTest {
    @Test
    public void theTrialRunsOutAndBuyOpensTheLink() throws Exception {
        List<String> reported = new Vector<>();
        // Collects every text the emulator reports, among them the link that buy opens.
        Message.addListener((level, title, text, error) -> reported.add(text));
        GameHarness.start("DCHOC-11: 1", "DCHOC-12: 1");
        GameHarness.toMainMenu();
        GameHarness.waitFor(() -> Background.screenIndex == Background.TRIAL);
        // Screen 1 of the trial screen is where it ends up once the trial has run out.
        assertEquals(1, GameHarness.field(TrialScreen.class, GameScreen2.getSaveData(), "screenIndex"));
        // The next launch is past the count of 1: a new TrialScreen, as a launch makes, opens expired.
        java.lang.reflect.Field saveData = GameScreen2.class.getDeclaredField("saveData");
        saveData.setAccessible(true);
        // With the cached value cleared, getSaveData builds a new TrialScreen, as a fresh launch
        // does.
        saveData.set(null, null);
        TrialScreen relaunched = GameScreen2.getSaveData();
        GameHarness.waitFor(() -> field(relaunched, "currentScreen") != null);
        // An expired trial opens on screens[1].
        assertEquals(((MenuList[]) field(relaunched, "screens"))[1], field(relaunched, "currentScreen"));
        GameHarness.key(-6);
        // Key -6 buys: the game must both quit and report the link.
        GameHarness.waitFor(() -> GameMidlet.getInstance().quitting && reported.toString().contains("http://localhost:8080/buy"));
    }

    private static Object field(Object trial, String name) {
        try {
            return GameHarness.field(TrialScreen.class, trial, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

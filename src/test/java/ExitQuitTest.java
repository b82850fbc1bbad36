import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In the trial, the main menu's Exit shows the trial's exit offer; declining it ends the game. */
public class ExitQuitTest {
    private static final int EXIT_ROW = 9;

    @Test
    public void exitInTheTrialOffersToBuyAndDecliningQuits() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.choose(EXIT_ROW);
        GameHarness.waitFor(() -> Background.screenIndex == Background.TRIAL);
        // The trial screen's state is held in the save data object, and its screenIndex must be 2.
        assertEquals(2, GameHarness.field(TrialScreen.class, GameScreen2.getSaveData(), "screenIndex"));
        // Key -7 declines the offer.
        GameHarness.key(-7);
        GameHarness.waitFor(() -> GameMidlet.getInstance().quitting);
    }
}

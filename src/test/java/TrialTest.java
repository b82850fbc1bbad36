import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Sending the game to a friend by SMS; no links row without links. */
public class TrialTest {
    /**
     * SMS_ROW and LINKS_ROW are main menu rows. LINKS_ROW has type TYPE_NONE while the links are
     * "none".
     */
    private static final int SMS_ROW = 6, LINKS_ROW = 7;

    /** Links "none" hide the row; unset, as "none", they make no page. */
    @Test
    public void withoutLinksTheLinksRowIsHidden() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        assertEquals(MenuList.TYPE_NONE, GameHarness.menu().itemTypes[LINKS_ROW]);
        String[] properties = (String[]) GameHarness.get(GameScreen2.class, "appProperties");
        // An unset entry 4 must also give LinkMenu no links. The finally block puts "none" back
        // for later tests.
        properties[4] = null;
        try {
            GameHarness.onGame(LinkMenu::init);
            assertEquals(0, GameHarness.get(LinkMenu.class, "count"));
        } finally {
            properties[4] = "none";
        }
    }

    @Test
    public void sendToAFriend() throws Exception {
        GameHarness.start();
        // Cancel on the form goes back to the menu.
        openForm();
        command("cancelCommand");
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
        // An empty number shows the error, which goes back to the form.
        Form form = openForm();
        command("sendCommand");
        // A send with an empty number leads to state 5.
        GameHarness.waitFor(() -> shows(5));
        GameHarness.key(-6);
        // Leaving the error opens a new form, not the one that was sent.
        GameHarness.waitFor(() -> field("form") != null && field("form") != form);
        // A number sends the message through the SMS stand-in and shows "sent".
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured to find the printed message, and put back in finally even if the
        // wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            ((TextField) field("phoneField")).setString("5550123");
            command("sendCommand");
            GameHarness.waitFor(() -> shows(3));
        } finally {
            System.setOut(out);
        }
        // The message text is string 329.
        assertTrue(printed.toString().contains("SMS to 5550123: " + GameScreen2.readString(329)));
        GameHarness.key(-6);
        GameHarness.waitFor(() -> Background.screenIndex == Background.MAIN);
        // Back on the menu, the selection is still on the SMS row.
        assertEquals(SMS_ROW, GameHarness.menu().selectedIndex);
    }

    /** From the main menu through the prompt to the phone number form. */
    private static Form openForm() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.choose(SMS_ROW);
        GameHarness.waitFor(() -> Background.screenIndex == Background.SMS && field("currentScreen") != null);
        // Key -6 accepts the prompt and opens the form.
        GameHarness.key(-6);
        GameHarness.waitFor(() -> field("form") != null);
        return (Form) field("form");
    }

    /** The player picks a command of the form. */
    private static void command(String name) throws Exception {
        ((SmsDialog) field("instance")).commandAction((Command) field(name), (Form) field("form"));
    }

    /** The dialog shows the screen of a state: 3 sent, 5 number missing. */
    private static boolean shows(int state) {
        // Both the state and the screen on show must match.
        return (Integer) field("state") == state && field("currentScreen") == ((MenuList[]) field("screens"))[state];
    }

    private static Object field(String name) {
        try {
            return GameHarness.field(SmsDialog.class, null, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Runs a send-by-SMS flow as a static state machine polled once per frame through handleAction,
 * which returns 0 while the flow is running, 1 after a successful send is acknowledged, and 2 when
 * it is cancelled or the send fails. The state value indexes a six-entry array of menu screens.
 * State 1 swaps in a native Form holding a phone-number field, and commandAction, called by LCDUI,
 * moves the flow to sending or to cancel. A successful send sets state 3, an exception sets 4, and
 * an empty number sets 5. reset clears every static, so setMessage has to be called again before
 * each new flow.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsDialog implements CommandListener, Runnable {
    private static MenuList[] screens;
    private static MenuList currentScreen;
    private static String phoneNumber;
    private static String message;
    private static String sendLabel;
    private static int state = 0;
    private static Form form;
    private static TextField phoneField;
    private static Command sendCommand;
    private static Command cancelCommand;
    private static SmsDialog instance;
    private static MessageConnection connection;

    public static void setMessage(String message) {
        SmsDialog.message = message;
    }

    /**
     * Each state is entered over two calls: a call whose currentScreen does not match
     * screens[state] installs and resets that screen, and the following calls read its input.
     */
    public static int handleAction(int deltaTime) {
        GameMidlet.skipNextFrameTime();
        int result = 0;
        // Set by the form's cancel command; the flow is cleared and reported as cancelled on the
        // next poll.
        if (state == -1) {
            reset();
            return 2;
        }
        if (screens == null) {
            buildScreens();
        }
        // Never true in state 1, because the install branch below skips state 1, so screens[1] is
        // never shown.
        if (currentScreen != null && currentScreen == screens[state]) {
            if (state == 2) {
                try {
                    phoneNumber = phoneField.getString();
                    if (phoneNumber != null && !phoneNumber.equals("")) {
                        // screens[2] was installed on the previous call; painting it now makes it
                        // visible before sendMessage blocks.
                        GameScreen2.repaintNow();
                        sendMessage();
                    } else {
                        state = 5;
                    }
                } catch (Exception e) {
                }
            } else {
                int[] input;
                if ((input = currentScreen.updateItems(deltaTime)) != null) {
                    if (state == 0) {
                        // Key 5 is the right action bound only on screen 0; any other action there
                        // moves on to the phone form.
                        if (input[1] == 5) {
                            result = 2;
                        } else {
                            state = 1;
                        }
                    }
                    if (state == 3) {
                        result = 1;
                    }
                    if (state == 4) {
                        result = 2;
                    }
                    if (state == 5) {
                        // An empty number re-opens the form once its notice is acknowledged.
                        state = 1;
                    }
                }
            }
            if (result != 0) {
                reset();
            }
            return result;
        }
        if (state == 1) {
            // Only the first poll in state 1 builds the form; clearing currentScreen makes later
            // polls do nothing until commandAction changes the state.
            if (currentScreen != null) {
                currentScreen = null;
                GameScreen2.clearSelection();
                GameScreen2.setForeground(false);
                // Constraint 3 is TextField.PHONENUMBER, with at most 15 characters; the commands
                // use types SCREEN for send and BACK for cancel.
                phoneField = new TextField(GameScreen2.readString(327), "", 15, 3);
                form = new Form(GameScreen2.readString(64));
                form.append(phoneField);
                form.append(message);
                sendCommand = new Command(GameScreen2.readString(328), 1, 0);
                cancelCommand = new Command(GameScreen2.readString(17), 2, 0);
                form.addCommand(sendCommand);
                form.addCommand(cancelCommand);
                if (instance == null) {
                    instance = new SmsDialog();
                }
                form.setCommandListener(instance);
                GameMidlet.setScreen(form);
            }
        } else {
            currentScreen = screens[state];
            currentScreen.reset();
        }
        return 0;
    }

    private static void buildScreens() {
        if (sendLabel == null) {
            sendLabel = GameScreen2.readString(322);
        }
        screens = new MenuList[6];
        String title = GameScreen2.readString(64);
        for (int i = 0; i < 6; i++) {
            String text = null;
            // Screens with -1 on a side get no action key on it; screen 2 has neither key and
            // screen 1 has no text.
            int left = -1;
            int right = -1;
            if (i == 0) {
                text = sendLabel;
                left = 1;
                right = 5;
            }
            if (i == 2) {
                text = GameScreen2.readString(323);
            }
            if (i == 3) {
                text = GameScreen2.readString(324);
                left = 1;
            }
            if (i == 4) {
                text = GameScreen2.readString(325);
                left = 1;
            }
            if (i == 5) {
                text = GameScreen2.readString(326);
                left = 1;
            }
            screens[i] = GameMidlet.getInstance().createBackdrop();
            screens[i].initItems(1, 1, 0);
            screens[i].setTitle(title, (Image) null, 0);
            screens[i].setItemImages(0, 1, text, (Image[]) null, 0);
            screens[i].layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
            if (left != -1) {
                screens[i].setActionKey(left, 0);
            }
            if (right != -1) {
                screens[i].setActionKey(right, 1);
            }
        }
    }

    public static void draw(Graphics graphics) {
        if (currentScreen != null) {
            currentScreen.paintMenu(graphics, 0, 0);
        }
    }

    public static void handlePointer(int key, int type) {
        if (currentScreen != null) {
            currentScreen.handleKey(key, type);
        }
    }

    private static void reset() {
        GameScreen2.clearSelection();
        state = 0;
        screens = null;
        currentScreen = null;
        message = null;
        sendLabel = null;
        sendCommand = null;
        cancelCommand = null;
        form = null;
        phoneField = null;
        instance = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands count only while the form is up; either way the game display is restored with
        // setForeground(true).
        if (state == 1) {
            if (command == sendCommand) {
                state = 2;
            } else {
                state = -1;
            }
            GameScreen2.setForeground(true);
        }
    }

    public final void run() {
    }

    private static void sendMessage() {
        try {
            connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(phoneNumber).toString());
            TextMessage textMessage;
            (textMessage = (TextMessage) connection.newMessage("text"))
                    .setAddress(new StringBuffer().append("sms://").append(phoneNumber).toString());
            textMessage.setPayloadText(message);
            connection.send(textMessage);
            // Reached only when send returns without an exception; the next poll then shows
            // screens[3].
            state = 3;
        } catch (Exception ex) {
            state = 4;
            return;
        } finally {
            try {
                connection.close();
                connection = null;
            } catch (Exception ex) {
            }
        }
    }
}

/*
 * Gates play behind a trial controlled by three app properties: a link value, a timeout in
 * seconds, and a maximum launch count. The launch count is kept in a one-byte record named "pc".
 * It builds three menu screens: 0 for the intro, 1 for when the trial has run out, with link and
 * exit actions, and 2 for exit. update polls the current screen and returns 2 when no link
 * property is set, 4 when the player chooses to continue, and 0 otherwise. handleKey and
 * advanceTimer change screenIndex, and update installs the matching screen on its next call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable {
    private MenuList currentScreen;
    private MenuList[] screens;
    private String link;
    private int screenIndex = 0;
    private int elapsed;
    private boolean timing;
    private int timeoutMillis;
    private boolean linkEnabled;
    private int launchCount;
    private boolean linked;
    private int maxLaunches;
    private boolean finished;
    public static boolean firstRun = true;

    public TrialScreen() {
        link = GameScreen2.getPropertyValue(10);
        linked = link != null;
        // A null link leaves linkEnabled true, but linked is then false and update returns 2
        // before any screen is used.
        linkEnabled = !"nolink".equals(link);
        String timeoutText;
        if ((timeoutText = GameScreen2.getPropertyValue(11)) != null) {
            // The property holds seconds; a non-numeric value makes Integer.parseInt throw out of
            // the constructor.
            timeoutMillis = Integer.parseInt(timeoutText) * 1000;
        }
        String launchText;
        if ((launchText = GameScreen2.getPropertyValue(12)) != null) {
            maxLaunches = Integer.parseInt(launchText);
            if (maxLaunches != 0) {
                byte[] counter;
                if ((counter = GameScreen2.loadRecord("pc")) != null) {
                    // The count is stored in one byte and read back as signed, so it wraps past
                    // 127.
                    launchCount = counter[0];
                } else {
                    counter = new byte[1];
                }
                launchCount++;
                counter[0] = (byte) launchCount;
                GameScreen2.saveRecord("pc", counter, 1);
                // With a limit of 3, launches 1 to 3 open on screen 0 and launch 4 opens on screen
                // 1.
                if (launchCount > maxLaunches) {
                    screenIndex = 1;
                }
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        if (!linked) {
            return false;
        }
        // Key 2 unmutes sound and returns to the screen matching the launch count; key 4 stops the
        // timer and shows screen 2. A true result means the key was consumed.
        if (keyCode == 2) {
            GameScreen2.setSfxMuted(false);
            if (launchCount > maxLaunches) {
                screenIndex = 1;
            } else {
                screenIndex = 0;
            }
            return true;
        }
        if (keyCode == 4) {
            timing = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    public final int update(int delta) {
        // Runs once per process, since firstRun is static; it writes the stored count back, so the
        // "pc" record exists even when the constructor skipped it because the limit was 0 or
        // missing.
        if (firstRun) {
            firstRun = false;
            byte[] counter;
            if ((counter = GameScreen2.loadRecord("pc")) != null) {
                launchCount = counter[0];
            } else {
                counter = new byte[1];
            }
            counter[0] = (byte) launchCount;
            GameScreen2.saveRecord("pc", counter, 1);
        }
        if (!linked) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int result = 0;
        if (screens == null) {
            buildScreens();
        }
        // A mismatch between currentScreen and screens[screenIndex] means a screen has just been
        // chosen, so it is installed and reset, and input is read from the next call on.
        if (this.currentScreen != null && this.currentScreen == screens[screenIndex]) {
            int[] input;
            if ((input = this.currentScreen.updateItems(delta)) != null) {
                // Actions 1 and 5 both continue and start the timeout clock; 24 opens the link and
                // 6 only quits, and both of these end the trial screen.
                if (input[1] == 1) {
                    timing = true;
                    result = 4;
                } else if (input[1] == 24) {
                    GameMidlet.openUrl(link);
                    finished = true;
                } else if (input[1] == 5) {
                    timing = true;
                    result = 4;
                } else if (input[1] == 6) {
                    finished = true;
                }
            }
        } else {
            this.currentScreen = screens[screenIndex];
            this.currentScreen.reset();
        }
        // Continuing drops the screens, so the next visit rebuilds them with the current launch
        // count.
        if (result != 0) {
            screenIndex = 0;
            GameScreen2.clearSelection();
            this.currentScreen = null;
            screens = null;
        }
        // After finished is set, update returns 0 and draw and handlePointer do nothing.
        if (finished) {
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void draw(Graphics graphics) {
        if (linked && !finished) {
            if (currentScreen != null) {
                currentScreen.paintMenu(graphics, 0, 0);
            }
            return;
        }
    }

    public final void handlePointer(int x, int y) {
        if (linked && !finished) {
            if (currentScreen != null) {
                currentScreen.handleKey(x, y);
            }
            return;
        }
    }

    public final void run() {
    }

    public final void buildScreens() {
        String body = GameScreen2.readString(313);
        String statusText;
        if (maxLaunches > 0) {
            // The inserted number is maxLaunches - launchCount + 1, so with a limit of 3 it reads
            // 3 on launch 1 and 1 on launch 3.
            body = new StringBuffer().append(body).append("\\n")
                    .append(GameScreen2.formatPlaceholders(GameScreen2.readString(314), new String[]{new StringBuffer().append("").append(maxLaunches - launchCount + 1).toString()}))
                    .toString();
            if (launchCount > maxLaunches) {
                statusText = GameScreen2.readString(315);
            } else {
                statusText = GameScreen2.readString(316);
            }
        } else {
            statusText = GameScreen2.readString(316);
        }
        String linkText;
        String exitText;
        if (linkEnabled) {
            // Registers entry 24, the action code update treats as opening the link, in the same
            // table loadSprites fills, with text 317 and no image.
            GameScreen2.registerEntry(24, 317, null, 0);
            linkText = new StringBuffer().append(statusText).append("\\n").append(GameScreen2.readString(318)).toString();
            exitText = GameScreen2.readString(319);
        } else {
            exitText = GameScreen2.readString(320);
            linkText = new StringBuffer().append(statusText).append("\\n").append(exitText).toString();
        }
        screens = new MenuList[3];
        String title = GameScreen2.readString(321);
        screens[0] = GameMidlet.getInstance().createBackdrop();
        screens[0].initItems(1, 2, 0);
        screens[0].setTitle(title, (Image) null, 0);
        screens[0].setItemImages(1, 1, body, (Image[]) null, 0);
        screens[0].setActionKey(1, 0);
        screens[0].layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
        screens[1] = GameMidlet.getInstance().createBackdrop();
        screens[1].initItems(1, 2, 0);
        screens[1].setTitle(title, (Image) null, 0);
        screens[1].setItemImages(1, 1, linkText, (Image[]) null, 0);
        if (linkEnabled) {
            screens[1].setActionKey(24, 0);
        }
        screens[1].setActionKey(6, 1);
        screens[1].layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
        screens[2] = GameMidlet.getInstance().createBackdrop();
        screens[2].initItems(1, 2, 0);
        screens[2].setTitle(title, (Image) null, 0);
        screens[2].setItemImages(1, 1, exitText, (Image[]) null, 0);
        if (linkEnabled) {
            screens[2].setActionKey(24, 0);
        }
        // Screen 2 offers to quit with 6 once launches are exhausted, and otherwise to continue
        // with 5.
        if (launchCount > maxLaunches) {
            screens[2].setActionKey(6, 1);
        } else {
            screens[2].setActionKey(5, 1);
        }
        screens[2].layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
    }

    public final void advanceTimer(int delta) {
        // elapsed is never cleared, so the timeout counts total time spent continuing; a timeout
        // of 0 disables it.
        if (timing && timeoutMillis != 0) {
            elapsed += delta;
            if (elapsed > timeoutMillis) {
                screenIndex = 1;
                timing = false;
                // Switches to screen 1 and forwards state 5, which DCFair.notifyState maps to
                // showing its current screen.
                GameMidlet.getInstance().notifyState(5);
            }
        }
    }

    public final String getTitle() {
        if (!linked) {
            return null;
        }
        return GameScreen2.readString(55);
    }

    public final int getMenuType() {
        if (linked) {
            return 4;
        }
        return 2;
    }
}

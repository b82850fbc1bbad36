/*
 * Drives a two-tab menu screen whose selected tab and next-screen request live in Background.
 * initScreen loads sprites in four steps (0–3), and disposeScreen releases them all, so every step
 * must have run first. Each frame, handleCommand advances the animations and drawScreen lays out
 * the tabs, arrows, footer and back button, scaled from a 176×208 layout. handleKey moves between
 * tabs 0 and 1 and confirms the shown tab.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    private static Sprite backButton;

    private static String footerText;

    private static int contentY;

    /**
     * Number of initScreen steps the loader must call, with ids 0 through 3.
     */
    public static int getLoadStepCount() {
        return 4;
    }

    /**
     * Each id loads one group; unknown ids load nothing.
     */
    public static void initScreen(int screenId) {
        if (screenId == 0) {
            tabButtons = new Sprite[2];
            tabButtons[0] = new Sprite(Resources.loadFrames(131099), true);
            tabButtons[1] = new Sprite(Resources.loadFrames(131100), true);
        }
        else if (screenId == 1) {
            tabSelector = new Sprite(Resources.loadFrames(131115), true);
            tabSelectorSmall = new Sprite(Resources.loadFrames(131116), true);
        }
        else if (screenId == 2) {
            previousArrow = new Sprite(Resources.loadFrames(65609), true);
            nextArrow = new Sprite(Resources.loadFrames(65611), true);
            footerText = GameScreen2.readString(230);
        }
        else if (screenId == 3) {
            backButton = new Sprite(Resources.loadFrames(131101), true);
        }
    }

    /**
     * Calls release on every sprite without null checks, so it throws unless all four init steps
     * completed.
     */
    public static void disposeScreen() {
        tabButtons[0].release();
        tabButtons[1].release();
        tabButtons = null;
        tabSelector.release();
        tabSelector = null;
        tabSelectorSmall.release();
        tabSelectorSmall = null;
        previousArrow.release();
        previousArrow = null;
        nextArrow.release();
        nextArrow = null;
        footerText = null;
        backButton.release();
        backButton = null;
    }

    public static void handleKey(int keyCode, int eventType) {
        int mappedKey = GameScreen2.mapKeyCode(keyCode);
        // Event type 3 means a soft key, where keyCode is an entry id; entries with type 0 confirm,
        // as does Fire (mapped 5): the tab shown is chosen and the screen goes on to its first child.
        boolean isConfirmTap = eventType == 3 && GameScreen2.getEntryType(keyCode) == 0;
        boolean isConfirmKey = eventType == 0 && mappedKey == 53;
        if (isConfirmKey || isConfirmTap) {
            Background.nextScreen = -2;
            Background.setTab(Background.tabIndex);
        }
        else if (eventType == 3 && keyCode == 13) {
            // Soft-key entry 13 asks Background to jump to the menu instead of confirming.
            Background.nextScreen = Background.JUMP_MENU;
        }
        else if (eventType == 0) {
            // Keypad '4' and '6', or mapped left and right, step the tab within 0..1; pressing
            // past either end does nothing.
            if (mappedKey == 52 && Background.tabIndex > 0) {
                Background.tabIndex--;
            }
            else if (mappedKey == 54 && Background.tabIndex < 1) {
                Background.tabIndex++;
            }
        }
    }

    /**
     * Always returns -1; screen changes are signalled through Background.nextScreen instead.
     */
    public static int handleCommand(int deltaTime) {
        Background.tick(deltaTime);
        tabButtons[Background.tabIndex].advanceTime(deltaTime);
        // The unselected tab button is held on frame 0 so that only the selected one animates.
        tabButtons[1 - Background.tabIndex].setCurrentFrame(0);
        tabSelector.advanceTime(deltaTime);
        tabSelectorSmall.advanceTime(deltaTime);
        previousArrow.advanceTime(deltaTime);
        nextArrow.advanceTime(deltaTime);
        backButton.advanceTime(deltaTime);
        Background.finishFrame();
        return -1;
    }

    /**
     * The tabs sit above the soft-key row, tab margin and footer.
     */
    public static void drawScreen(Graphics g) {
        int screenWidth = GameScreen2.getScreenWidth();
        int screenHeight = GameScreen2.getScreenHeight();
        // Margins scale from 6 pixels on a 208-high or 176-wide layout; a 320-high screen gives
        // 6*320/208 = 9.
        int tabHeight = 6 * screenHeight / 208;
        int contentHeight = 6 * screenHeight / 208;
        int tabMarginX = 6 * screenWidth / 176;
        int marginRight = 6 * screenWidth / 176;
        Background.paintBackground(g);
        backButton.draw(g, screenWidth >> 1, screenHeight);
        Background.paintFooter(g, footerText, tabMarginX, screenWidth - tabMarginX - marginRight);
        // The tab row's y is kept in contentY, one content margin above the top of the tab title
        // panel.
        contentY = screenHeight - GameScreen2.getRowHeight() - tabHeight - Background.footerHeight;
        int contentBottom = contentY;
        contentY -= contentHeight;
        if (Background.tabIndex == 0) {
            tabSelector.draw(g, screenWidth / 3, contentY);
            // The small selector overlay is drawn only on screens at least as tall as they are
            // wide.
            if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                tabSelectorSmall.draw(g, screenWidth / 3, contentY);
            }
        }
        else {
            tabSelector.draw(g, screenWidth * 2 / 3, contentY);
            if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                tabSelectorSmall.draw(g, screenWidth * 2 / 3, contentY);
            }
        }
        tabButtons[0].draw(g, screenWidth / 3, contentY);
        tabButtons[1].draw(g, screenWidth * 2 / 3, contentY);
        Background.paintTab(g, Background.tabTitles[Background.tabIndex], 6, contentBottom, screenWidth - 6 - 6, Background.footerHeight);
        // Arrows appear only where another tab exists: previous for tab 1, next for tab 0.
        if (Background.tabIndex > 0) {
            previousArrow.draw(g, previousArrow.getWidth(), screenHeight >> 1);
        }
        if (Background.tabIndex < 1) {
            nextArrow.draw(g, screenWidth - previousArrow.getWidth(), screenHeight >> 1);
        }
    }

    private static Sprite[] tabButtons;

    private static Sprite tabSelector;

    private static Sprite tabSelectorSmall;

    private static Sprite previousArrow;

    private static Sprite nextArrow;
}

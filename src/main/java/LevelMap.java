/*
 * Runs a paged level-selection screen for thirty levels, each page pairing a label strip with a
 * ListMenu panel, and left or right input slides to the neighbouring page with wraparound.
 * initLevels builds the shared pieces on call 0, a name and number sprite per level on calls 0 to
 * 29, and one panel per level on calls 30 to 59. tick advances the panel, the slide and the sprite
 * animations, handleKey forwards input and changes page, and paintMap and paintLevels draw. All
 * state is static and releaseLevels drops it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {

    public static int slotHeight() {
        return 60;
    }
    /**
     * Name sprites are drawn for the centre page, and number sprites for the pages on either side.
     */
    private static Sprite[] levelNames;
    private static Sprite[] levelNumbers;
    /**
     * There is one panel per level, and headerPanel gives them all their left edge, width and
     * vertical extent.
     */
    private static ListMenu[] levelPanels;
    private static ListMenu headerPanel;
    private static int currentPage;
    /**
     * Index 0 of each arrow pair is the idle arrow and index 1 is the pressed animation.
     */
    private static Sprite[] leftArrows;
    private static Sprite[] rightArrows;

    /**
     * These are drawn in place of a locked level's name or number; both load the same frames.
     */
    private static Sprite lockedLabel;
    private static Sprite lockedNumberLabel;
    /**
     * scrollOffset carries 10 fractional bits, so a magnitude of 1024 equals one label width.
     */
    private static final int STEP_SHIFT = 10;
    /**
     * scrollOffset moves toward zero by this much per unit of tick time; at deltaTime 16 it moves
     * 160 per tick, so a full slide of 1024 ends after 7 ticks.
     */
    private static final int                STEP_SPEED = 10;
    /**
     * This is nonzero while a slide is playing, with its sign giving the direction of the last
     * page change.
     */
    private static int scrollOffset;
    /**
     * paintLevels reads these flags live, but initLevels reads them only when it builds a panel,
     * so panel text keeps the flags as they were at that time.
     */
    public static boolean[] levelUnlocked = new boolean[3 * 10];
    /**
     * Two entries per level, read at level*2 for the name label frames and at level*2+1 for the
     * number label frames.
     */
    public static final int[] levelLabelIds = new int[]{
        65756,
        65786,
        65757,
        65787,
        65758,
        65788,
        65759,
        65789,
        65760,
        65790,
        65761,
        65791,
        65762,
        65792,
        65763,
        65793,
        65764,
        65794,
        65765,
        65795,
        65766,
        65796,
        65767,
        65797,
        65768,
        65798,
        65769,
        65799,
        65770,
        65800,
        65771,
        65801,
        65772,
        65802,
        65773,
        65803,
        65774,
        65804,
        65775,
        65805,
        65776,
        65806,
        65777,
        65807,
        65778,
        65808,
        65779,
        65809,
        65780,
        65810,
        65781,
        65811,
        65782,
        65812,
        65783,
        65813,
        65784,
        65814,
        65785,
        65815
    };

    /**
     * Two string ids per level: an unlocked level shows the first, and a locked level shows a
     * numbered title followed by the second.
     */
    public static final int[] levelIconIds = new int[]{
        139,
        109,
        140,
        110,
        141,
        111,
        142,
        112,
        143,
        113,
        144,
        114,
        145,
        115,
        146,
        116,
        147,
        117,
        148,
        118,
        149,
        119,
        150,
        120,
        151,
        121,
        152,
        122,
        153,
        123,
        154,
        124,
        155,
        125,
        156,
        126,
        157,
        127,
        158,
        128,
        159,
        129,
        160,
        130,
        161,
        131,
        162,
        132,
        163,
        133,
        164,
        134,
        165,
        135,
        166,
        136,
        167,
        137,
        168,
        138
    };

    /**
     * Call 0 must come first because it creates the arrays and headerPanel. Every call from 0 to
     * 29 must be done before any call of 30 or more, since panel placement calls maxLabelHeight,
     * which reads all thirty name sprites.
     */
    public static void initLevels(int level) {
        if (level == 0) {
            // init
            currentPage = 0;
            levelPanels = new ListMenu[3*10];
            scrollOffset = 0;
            levelNames = new Sprite[3*10];
            lockedLabel = new Sprite(Resources.loadFrames(65755), true);
            levelNumbers = new Sprite[3*10];
            lockedNumberLabel = new Sprite(Resources.loadFrames(65755), true);
            leftArrows = new Sprite[2];
            leftArrows[0] = new Sprite(Resources.loadFrames(65609), true);
            leftArrows[1] = new Sprite(Resources.loadFrames(65610), false);
            rightArrows = new Sprite[2];
            rightArrows[0] = new Sprite(Resources.loadFrames(65611), true);
            rightArrows[1] = new Sprite(Resources.loadFrames(65612), false);
            headerPanel = new ListMenu();
            headerPanel.initItems(1, 0, 3);
            headerPanel.setState(3);
            headerPanel.setTitle(GameScreen2.readString(75), (Image) null, 1);
            headerPanel.layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
	    }
        if (level < 3*10) {
            levelNames[level] = new Sprite(Resources.loadFrames(levelLabelIds[level * 2]), true);
            levelNumbers[level] = new Sprite(Resources.loadFrames(levelLabelIds[(level * 2) + 1]), true);
        } else {
        	level -= 3*10;
            ListMenu panel = new ListMenu();
            panel.initItems(1, 3, 3);
            panel.setState(102);
            // The level index has already been reduced to 0 to 29 here.
            if (levelUnlocked[level]) {
                panel.setItemImages(0, 1, GameScreen2.readString(levelIconIds[level * 2]), (Image[]) null, 0);
            } else {
                int title;
                // The title depends on the block of ten; for example, level 14 gives 14/10 = 1, so
                // string 77 is used with its placeholder filled by "15".
                if ((level / 10) == 0) {
                    title = 76;
                } else if ((level / 10) == 1) {
                    title = 77;
                } else {
                    title = 78;
                }
                panel.setItemImages(0, 1, GameScreen2.formatPlaceholders(GameScreen2.readString(title), new String[]{Integer.toString(level + 1)}), (Image[]) null, 0);
                panel.setItemImages(1, 1, GameScreen2.readString(levelIconIds[level * 2 + 1]), (Image[]) null, 0);
            }
            panel.setActionKey(5, 1);
            // The panel takes the header's left edge and width, starts one label row below the
            // header's top and ends at the header's bottom; for example, top 20, viewHeight 200
            // and label height 30 give y 50 and height 170.
            int left = headerPanel.getScrollX();
            int top = headerPanel.getScrollY();
            int width = headerPanel.menuWidth;
            int bottom = top + headerPanel.viewHeight;
            int listTop = top + LevelMap.maxLabelHeight();
            panel.setPosition(left, listTop, width, bottom - listTop);
            levelPanels[level] = panel;
        }
    }

    /**
     * This releases all thirty entries of each array, so every initLevels call must have run.
     */
    public static void releaseLevels() {
        for (int i = 3 * 10; --i >= 0;) {
            levelNames[i].release();
            levelNumbers[i].release();
            levelPanels[i].releaseAll();
        }

        lockedLabel.release();
        lockedNumberLabel.release();
        lockedLabel = null;
        levelNames = null;
        levelNumbers = null;
        lockedNumberLabel = null;
        levelPanels = null;
        headerPanel = null;

        for (int i = 2; --i >= 0;) {
            leftArrows[i].release();
            rightArrows[i].release();
        }
        leftArrows = null;
        rightArrows = null;
    }

    /**
     * The header is drawn first, then the current panel, then the arrows on the row where the
     * label strip meets the list.
     */
    public static void paintMap(Graphics g) {
        headerPanel.paintAt(g);
        (levelPanels[currentPage]).paintAt(g);
        int screenWidth = GameScreen2.getScreenWidth();
        int leftX = getArrowSpacing();
        int rightX = screenWidth - getArrowSpacing();
        int listY = computeListY();
        // Index 1 is the pressed arrow, made active by shiftPage. While it plays it is drawn in
        // place of the idle arrow 0.
        if (!leftArrows[1].isFinished()) {
            leftArrows[1].draw(g, leftX, listY);
        } else {
            leftArrows[0].draw(g, leftX, listY);
        }
        if (!rightArrows[1].isFinished()) {
            rightArrows[1].draw(g, rightX, listY);
        } else {
            rightArrows[0].draw(g, rightX, listY);
        }
    }

    /**
     * This equals the top of page 0's panel, which is where every panel starts.
     */
    private static int computeListY() {
        return computeLabelY() + LevelMap.maxLabelHeight();
    }

    /**
     * Returns the top of the label row above page 0's list.
     * Every panel is placed at the same Y, so page 0 stands in for all of them.
     */
    private static int computeLabelY() {
        int maxLabelHeight = LevelMap.maxLabelHeight();
        return levelPanels[0].getScrollY() - maxLabelHeight;
    }

    /**
     * The left arrow sits this far from the left edge, and the right arrow sits the same distance
     * from the right edge.
     */
    private static int getArrowSpacing() {
        return leftArrows[0].getWidth() << 1;
    }

    /**
     * The current panel sees every event first; a page only changes on event type 0, with key 52
     * going back and key 54 going forward.
     */
    public static void handleKey(int keyCode, int eventType) {
        (levelPanels[currentPage]).handleKey(keyCode, eventType);
        if (eventType == 0) {
            switch (GameScreen2.mapKeyCode(keyCode)) {
                case 52:
                    shiftPage(-1);
                    return;
                case 54:
                    shiftPage(1);
                default:
                    break;
            }
        }
    }

    /**
     * Changes are ignored while a slide runs, so pages move one at a time. Going back adds 29
     * before the modulo so the index never goes negative; for example, page 0 becomes 29.
     */
    private static void shiftPage(int dir) {
        if (scrollOffset != 0) {
            return;
        }
        if (dir == -1) {
            currentPage += (3 * 10) - 1;
            leftArrows[1].setSequence(0, 1, true);
        } else {
            currentPage++;
            rightArrows[1].setSequence(0, 1, true);
        }
        currentPage %= 3 * 10;
        // This starts the slide at a full label width in the direction of travel, and the newly
        // shown panel is reset.
        scrollOffset = dir << STEP_SHIFT;
        levelPanels[currentPage].reset();
    }

    /**
     * Returns -3 when the current panel's updateItems reports 0 then 5, which also skips this
     * tick's slide and animation updates; otherwise it returns -1. The slide offset steps toward
     * zero and is clamped so it never crosses it.
     */
    public static int tick(int deltaTime) {
        int[] touch;
        if ((touch = LevelMap.levelPanels[LevelMap.currentPage].updateItems(deltaTime)) != null) {
            if(touch[0] == 0)
            {
                switch(touch[1])
                {
                    case 5: return -3;
                }
            }
        }
        if (LevelMap.scrollOffset < 0) {
            LevelMap.scrollOffset += deltaTime * STEP_SPEED;
            LevelMap.scrollOffset = Math.min(LevelMap.scrollOffset, 0);
        } else if (LevelMap.scrollOffset > 0) {
            LevelMap.scrollOffset -= deltaTime * STEP_SPEED;
            LevelMap.scrollOffset = Math.max(LevelMap.scrollOffset, 0);
        }
        for (int i = 3 * 10; --i >= 0;) {
            LevelMap.levelNames[i].advanceTime(deltaTime);
            LevelMap.levelNumbers[i].advanceTime(deltaTime);
        }

        for (int i = 2; --i >= 0;) {
            LevelMap.leftArrows[i].advanceTime(deltaTime);
            LevelMap.rightArrows[i].advanceTime(deltaTime);
        }
        return -1;
    }

    /**
     * Only name sprites count toward this height; number and locked sprites are centred within it.
     */
    private static int maxLabelHeight() {
        int maxLabelHeight = 0;
        for (int i = 3 * 10; --i >= 0;) {
            maxLabelHeight = Math.max(LevelMap.levelNames[i].getHeight(), maxLabelHeight);
        }
        return maxLabelHeight;
    }

    /**
     * Draws the previous, current and next labels side by side, clipped to the current panel's
     * width.
     */
    public static void paintLevels(Graphics g) {
        int screenWidth = GameScreen2.getScreenWidth();
        int screenHeight = GameScreen2.getScreenHeight();
        ListMenu panel = levelPanels[currentPage];
        int viewWidth = panel.menuWidth;
        int maxLabelHeight = LevelMap.maxLabelHeight();
        int clipX = panel.getScrollX();
        int labelY = LevelMap.computeLabelY();
        int maxLabelWidth = LevelMap.maxLabelWidth();
        g.setClip(clipX, 0, viewWidth, screenHeight);
        // x starts one label width left of centre, so the centre label falls at screenWidth/2.
        // After moving forward the offset is +1024, which puts the new centre label a full width
        // right, where it sat as the next label, and it then slides to centre.
        int x = screenWidth / 2 + -1 * maxLabelWidth;
        x += LevelMap.scrollOffset * maxLabelWidth >> STEP_SHIFT;
        for (int i = -1; i < 2; i++) {
            int index = currentPage + i;
            boolean isCentre = i == 0;
            // Neighbours wrap around, so page 29's next label is level 0's and page 0's previous
            // label is level 29's.
            if (index >= (3 * 10)) {
                index %= (3 * 10);
            } else if (index < 0) {
                index += (3 * 10);
            }
            if (LevelMap.levelUnlocked[index]) {
                if (isCentre) {
                    // Subtraction binds before the shift, so (maxLabelHeight - h) >> 1 centres the
                    // sprite; for example, heights 30 and 20 place it 5 pixels down.
                    LevelMap.levelNames[index].draw(g, x, labelY + (maxLabelHeight - LevelMap.levelNames[index].getHeight() >> 1) + LevelMap.levelNames[index].getOffsetY());
                } else {
                    LevelMap.levelNumbers[index].draw(g, x, labelY + (maxLabelHeight - LevelMap.levelNumbers[index].getHeight() >> 1) + LevelMap.levelNumbers[index].getOffsetY());
                }
            } else if (isCentre) {
                LevelMap.lockedLabel.draw(g, x, labelY + (maxLabelHeight - LevelMap.lockedLabel.getHeight() >> 1) + LevelMap.lockedLabel.getOffsetY());
            } else {
                LevelMap.lockedNumberLabel.draw(g, x, labelY + (maxLabelHeight - LevelMap.lockedNumberLabel.getHeight() >> 1) + LevelMap.lockedNumberLabel.getOffsetY());
            }
            x += maxLabelWidth;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static int maxLabelWidth() {
        int maxLabelWidth = 0;
        for (int i = 3 * 10; --i >= 0;) {
            maxLabelWidth = Math.max(LevelMap.levelNames[i].getWidth(), maxLabelWidth);
        }
        return maxLabelWidth;
    }
    public static void resetPanel()
    {
        LevelMap.levelPanels[LevelMap.currentPage].reset();
    }
    /**
     * This replaces the array with a new all-false one rather than clearing the old one.
     */
    public static void resetUnlocked() {
        LevelMap.levelUnlocked = new boolean[3 * 10];
    }
    public static void unlockAll() {
        for (int i = 0; i < LevelMap.levelUnlocked.length; ++i) {
            LevelMap.levelUnlocked[i] = true;
        }
    }
}

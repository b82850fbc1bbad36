import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Host of the screens that LayoutController runs from the menu data 65550: builds their menus,
 * paints the page behind them and drives the screens that are not menus (entries from MENU_COUNT
 * on). Also the panel that ListMenu lays its scroll states into, and the shared drawing helpers.
 */
public final class Background {
    /** Entries of 65550: menus, then the screens drawn here, then the pair (layout in its data). */
    public static final int MAIN = 0, OPTIONS = 1, TRIAL = 6, CHOICE = 7, MAP = 8, ROUND = 9, GALLERY = 10,
            TOTALS = 11, SMS = 12, LINKS = 13, RESULTS = 48;

    /** Jump ids of the 65550 jump table. */
    public static final int JUMP_TRIAL = 9, JUMP_QUIT = 12, JUMP_MAP = 13, JUMP_RESULTS = 14, JUMP_RESET_DONE = 15,
            JUMP_SOUND = 16, JUMP_VIBRATION = 17, JUMP_LANGUAGE = 18, JUMP_TRIAL_SCREEN = 20, JUMP_ROUND = 35, JUMP_MENU = 36;

    /** The main menu's links and trial rows, hidden when there are no links or no trial. */
    private static final int ROW_LINKS = 7, ROW_TRIAL = 8;

    /** The text sent to a friend (SMS). */
    private static final int SMS_TEXT = 329;

    /** The options menu's rows. */
    private static final int ROW_SOUND = 0, ROW_VIBRATION = 1, ROW_LANGUAGE = 2;

    /** The menu tune (a MIDI entry). */
    private static final int MENU_TUNE = 65543;

    /** The entry LayoutController shows now. */
    public static int screenIndex = -1;

    /** Title image box size from measure. */
    public static int measuredWidth, measuredHeight;

    /** Padding inside a box from measure; the inner width that measure was given. */
    public static int padX = 4, padY = 4, trackLength;

    /** Space between a heading and the panel under it. */
    public static int gap = 4;

    /** Heights of the caption box (two lines, see the constructor) and of the last heading drawn. */
    public static int footerHeight, titleOffset;

    /** The heading band from setBounds: its left and top, and the margins of the area below it. */
    public static int titleX, titleY, topMargin, bottomMargin;

    /** The character choice: the tab shown, the tab's names, the character chosen (setTab). */
    public static int tabIndex, mode;
    public static String[] tabTitles;

    /** A jump a screen asks for (MenuScreen): returned once by resolveAction. */
    public static int nextScreen = -1;

    /** Stars per map node (0..3). */
    public static int[] counts = new int[22];

    /** Per level (Config.levelIndex): times it moved the story on; 0 until its first finish. */
    public static int[] stageCounts = new int[22];

    /** Stars of the last round (the results screen's stars), from computeRoundStars. */
    public static int roundStars;

    /** Lives left when a round ends: one unless a game takes them; none left opens nothing. */
    public static int remainingLives = 1;

    /** Set when a round opens a new game node on the map. */
    public static boolean showBonus;

    /** Per game mode: the round's panel (GameScene's panel ids) and the results bar's frame. */
    public static final int[] themeIndex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    public static final int[] palette = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    /** The page behind the screens: the sky image, the clouds that drift over it. */
    private static final int BACKDROP = 131078;
    private static Image sky;
    public static Sprite backdrop;
    private static int drift, clock;

    /** PathScene.step when the progress was last saved or read. */
    private static int savedStep;

    /** The caption shown over the loading bar (show). */
    private static Sprite loadingPicture;
    private static String loadingCaption;

    /** The panel of the scroll-state menus, set by captureState. */
    public int stateX, stateY, stateLeft, stateTop;

    private final GameMidlet midlet;
    /** The options menu while it is built. */
    private ListMenu options;
    private final TextFont font;
    /** A jump asked for outside the frame update (show), returned by the next resolveAction. */
    private int pendingJump = -1;
    /** The round's pause menu while it shows (ROUND). */
    private MenuList pauseMenu;
    /** Set while the trial shows its exit offer (the exit pair): declining it ends the game. */
    private boolean exitOffer;

    public Background(GameMidlet midlet, TextFont font) {
        this.midlet = midlet;
        this.font = font;
        // Set first, so ListMenu can lay its scroll states into this panel from the first menu on.
        ListMenu.background = this;
        // Two lines of the font, plus padding above and below.
        footerHeight = 2 * font.getHeight() + 2 * padY;
        // The settings record: sound, vibration muted, language.
        byte[] settings = GameScreen2.loadRecord("s");
        if (settings != null) {
            // The bytes are sound, vibration, language, in the order saveSettings writes them.
            // Without a record the defaults stay.
            GameScreen2.setLanguage(settings[2]);
            GameScreen2.setVibration(settings[1] != 0);
            setSound(settings[0]);
        }
        loadProgress();
    }

    /**
     * One mode serves both music and effects, and the menu tune starts again with it.
     */
    private static void setSound(int soundMode) {
        GameScreen2.setMusicMode(soundMode);
        GameScreen2.setSoundMode(soundMode);
        GameScreen2.playMusic(MENU_TUNE, -1);
    }

    /**
     * The progress record "g": the character, the story's step (0 during the intro walk, which a
     * restart could not resume: it runs again), the player's and the guide's node,
     * the unlocked count, whether initNewGame opened everything, the total score, then per node its
     * stars, its level's story count (stageCounts) and its best score, then the gallery's unlocked
     * flags.
     */
    public static void saveProgress() {
        // Kept so the map's update saves again only when the step changes.
        savedStep = PathScene.step;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writing to a ByteArrayOutputStream does not fail; the catch only meets
        // DataOutputStream's signature.
        try {
            out.writeByte(mode);
            out.writeByte(PathScene.walking ? 0 : PathScene.step);
            out.writeByte(PathScene.node);
            // Only this one node is stored; loading puts it in both currentNode[1] and
            // targetNode[1].
            out.writeByte(PathScene.currentNode[1]);
            out.writeByte(Config.unlockedCount);
            out.writeBoolean(Config.restartRequested);
            out.writeInt(Config.totalScore);
            // 22 nodes of 6 bytes each. With the 10 bytes before them, the record is 142 bytes
            // plus one per gallery flag.
            for (int i = 0; i < 22; i++) {
                out.writeByte(counts[i]);
                out.writeByte(stageCounts[i]);
                out.writeInt(Config.bestScores[i]);
            }
            for (int i = 0; i < LevelMap.levelUnlocked.length; i++) {
                out.writeBoolean(LevelMap.levelUnlocked[i]);
            }
        } catch (IOException e) {
        }
        GameScreen2.saveRecord("g", bytes.toByteArray(), 2);
    }

    /** Reads the progress record back, if there is one. */
    static void loadProgress() {
        byte[] data = GameScreen2.loadRecord("g");
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // Each byte field comes back signed, so a value saved above 127 reads as negative.
                mode = in.readByte();
                PathScene.step = in.readByte();
                PathScene.node = in.readByte();
                PathScene.currentNode[1] = PathScene.targetNode[1] = in.readByte();
                Config.unlockedCount = in.readByte();
                Config.restartRequested = in.readBoolean();
                Config.totalScore = in.readInt();
                for (int i = 0; i < 22; i++) {
                    counts[i] = in.readByte();
                    stageCounts[i] = in.readByte();
                    Config.bestScores[i] = in.readInt();
                }
                // A record shorter than this ends in an EOFException. The fields read so far keep
                // their new values and the rest stay as they were.
                for (int i = 0; i < LevelMap.levelUnlocked.length; i++) {
                    LevelMap.levelUnlocked[i] = in.readBoolean();
                }
            } catch (IOException e) {
            }
        }
        // Set even without a record, so the map does not save at once on its first update.
        savedStep = PathScene.step;
    }

    /** The options' "Reset progress": scores, the gallery, the story and the stars from the start. */
    private static void resetProgress() {
        Config.resetScores();
        LevelMap.resetUnlocked();
        Config.unlockedCount = 1;
        Config.restartRequested = false;
        for (int i = 0; i < 22; i++) {
            counts[i] = 0;
            stageCounts[i] = 0;
        }
        mode = 0;
        PathScene.step = 0;
        PathScene.node = 0;
        PathScene.currentNode[1] = PathScene.targetNode[1] = 0;
        PathScene.advanceRequested = false;
        // Saved at once, so the reset survives a restart.
        saveProgress();
    }

    private static void saveSettings() {
        // Same order the constructor reads: music mode, 1 if vibration is muted, then language.
        GameScreen2.saveRecord("s", new byte[] { (byte) GameScreen2.getMusicMode(), (byte) (GameScreen2.isVibrationMuted() ? 1 : 0), (byte) GameScreen2.getLanguage() }, 2);
    }

    /** Box around a title image or a text panel: padX and padY pixels on each side. */
    public static void measure(int width, int height) {
        trackLength = width;
        measuredWidth = width + 2 * padX;
        measuredHeight = height + 2 * padY;
    }

    public static void paintBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x7ae3);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0xffffff);
        // The outline is one pixel smaller because lcdui outlines cover one pixel more than a fill
        // of the same size.
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    /** A box with its text (null for none) wrapped and centred in it. */
    public static void paintTab(Graphics g, String text, int x, int y, int w, int h) {
        paintBox(g, x, y, w, h);
        if (text != null) {
            TextFont font = DCFair.getDefaultFont();
            String[] lines = MenuList.wrapText(text, font, w - 2 * padX);
            // The shift applies after the subtraction. A 40-pixel box with two 12-pixel lines
            // starts its text 8 pixels down, and text taller than the box starts above it.
            int lineY = y + (h - lines.length * font.getHeight() >> 1);
            for (int i = 0; i < lines.length; i++) {
                font.drawString(g, lines[i], x + (w >> 1), lineY + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** A heading: its text wrapped to width, centred on the screen from top; titleOffset is its height. */
    public static void paintFooter(Graphics g, String text, int top, int width) {
        // Null text leaves titleOffset at 0.
        titleOffset = 0;
        if (text != null) {
            TextFont font = DCFair.getBoldFont();
            String[] lines = MenuList.wrapText(text, font, width);
            for (int i = 0; i < lines.length; i++) {
                // Centred on the screen rather than on a given x; width only sets the wrapping.
                font.drawString(g, lines[i], GameScreen2.getScreenWidth() >> 1, top + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            titleOffset = lines.length * font.getHeight();
        }
    }

    /**
     * The heading band at the top (x, y, w, h). The area below it starts at topMargin; bottomMargin
     * balances the band against the margins and the soft-key row, so the area stays centred on the
     * screen like the map's avatars (PathScene).
     */
    public static void setBounds(int x, int y, int w, int h) {
        titleX = x;
        titleY = y;
        topMargin = y + h;
        // For example, x 4, y 4, h 30 and a 16-pixel row give topMargin 34 and bottomMargin 10.
        bottomMargin = topMargin - x - y - GameScreen2.getRowHeight();
    }

    /** Rings of the colours, outermost first, around (x, y); animated, they swell with the page's clock. */
    public static void drawGradient(Graphics g, int x, int y, boolean animated, int[] colors) {
        // Half the longer side is shared among the rings, so a 240x320 screen with 4 colours gives
        // 40 pixels each. The colour array must not be empty.
        int step = (Math.max(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight()) >> 1) / colors.length;
        // The rings grow one pixel per 40 clock units and wrap at step, so each ring reaches the
        // next one's radius and starts over without a jump.
        int swell = animated ? clock / 40 % step : 0;
        for (int i = 0; i < colors.length; i++) {
            // Outermost first, so each smaller disc paints over the larger one. The example above
            // gives radii 160, 120, 80 and 40.
            int r = (colors.length - i) * step + swell;
            g.setColor(colors[i]);
            g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
        }
    }

    /** The sky of the page, drawn once into an image. */
    public static void loadBackgroundImages() {
        if (sky == null) {
            // Made once, at the screen size of that moment, and kept.
            sky = Image.createImage(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
            MenuList.fillGradient(sky.getGraphics(), 0, 0, sky.getWidth(), sky.getHeight(), 0xb8f1ff, 0x0384ce, 4);
        }
    }

    /** The clouds that drift over the sky (kept for every screen that paints the page). */
    public static void loadBackgroundSprites() {
        if (backdrop == null) {
            backdrop = new Sprite(Resources.loadFrames(BACKDROP), true);
        }
    }

    /** The page behind a screen: the sky, and the clouds tiled across it at their drift. */
    public static void paintBackground(Graphics g) {
        if (sky != null) {
            g.drawImage(sky, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            MenuList.fillGradient(g, 0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight(), 0xb8f1ff, 0x0384ce, 4);
        }
        if (backdrop != null) {
            // Starts left of the screen by the drift modulo the tile width and tiles up to the
            // right edge. Width 100 and drift 250 draw at -50, 50, 150 and so on.
            for (int x = -(drift % backdrop.getWidth()); x < GameScreen2.getScreenWidth(); x += backdrop.getWidth()) {
                backdrop.draw(g, x, 0);
            }
        }
    }

    /** The page's time: the clouds' animation and the rings' clock. */
    public static void tick(int delta) {
        // clock only grows; drawGradient takes it modulo the ring step.
        clock += delta;
        if (backdrop != null) {
            backdrop.advanceTime(delta);
        }
    }

    /** Ends a frame of the page: the clouds drift one pixel. */
    public static void finishFrame() {
        drift++;
    }

    /** Stars of the round just played: its score (GameScene.roundScore) against the 1-, 2- and 3-star scores. */
    public static int computeRoundStars() {
        // Each threshold met adds one star, so the result is 0..3.
        int stars = 0;
        if (GameScene.roundScore >= Config.oneStarScore) {
            stars++;
        }
        if (GameScene.roundScore >= Config.twoStarScore) {
            stars++;
        }
        if (GameScene.roundScore >= Config.threeStarScore) {
            stars++;
        }
        return stars;
    }

    /** The character chosen on the choice screen. */
    public static void setTab(int tab) {
        mode = tab;
    }

    /** A picture and caption shown over the loading bar until the loading ends (or shown is false). */
    public static void show(Sprite picture, String caption, boolean shown) {
        // A false shown clears both the picture and the caption.
        loadingPicture = shown ? picture : null;
        loadingCaption = shown ? caption : null;
    }

    /** The panel below the title line and above the soft keys. */
    public void captureState() {
        stateX = 6;
        stateY = GameScreen2.getRowHeight() + 4;
        // stateLeft is used as the panel's width and stateTop as its height (see draw). A 240x320
        // screen with a 20-pixel row gives 6, 24, 228 wide and 272 high.
        stateLeft = GameScreen2.getScreenWidth() - 12;
        stateTop = GameScreen2.getScreenHeight() - stateY - GameScreen2.getRowHeight() - 4;
    }

    /**
     * Behind a scroll-state menu: its panel, and the title the menu only stores. The page under it
     * is already painted: every menu is drawn inside paintScreen's frame.
     */
    public void draw(Graphics g, ListMenu menu) {
        // Recomputed on every draw, from the current screen size.
        captureState();
        // The box reaches 2 pixels past the panel on each side.
        paintBox(g, stateX - 2, stateY - 2, stateLeft + 4, stateTop + 4);
        if (menu.title != null) {
            font.drawString(g, menu.title, GameScreen2.getScreenWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void paintPage(Graphics g) {
        MenuList.fillGradient(g, 0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight(), 0xff4f00, 0xd50000, 4);
    }

    // ---- LayoutController's host calls ----

    /** Each frame: runs the screen and returns a jump code (-1 none, -2 first child, -3 back). */
    public int resolveAction(int index, int delta) {
        // A pending jump is returned only once. nextScreen overrides it, and a jump from the
        // running screen below overrides both.
        int jump = pendingJump;
        pendingJump = -1;
        if (nextScreen != -1) {
            jump = nextScreen;
            nextScreen = -1;
        }
        switch (index) {
            case CHOICE:
                MenuScreen.handleCommand(delta);
                break;
            case MAP: {
                int result = PathScene.update(delta);
                // The map's own jump wins, and a save happens only on frames without one.
                if (result != -1) {
                    jump = result;
                } else if (PathScene.step != savedStep && !PathScene.walking) {
                    // The story moved on (past the intro walk, saved as not begun).
                    saveProgress();
                }
                break;
            }
            case TRIAL: {
                int state = GameScreen2.getSaveData().update(delta);
                if (state == 4 || state == 2) {
                    // The flag from checkCondition picks the exit, then is cleared for the next
                    // time.
                    jump = exitOffer ? JUMP_QUIT : JUMP_MENU;
                    exitOffer = false;
                }
                break;
            }
            case ROUND:
                // While the pause menu shows, the round gets no update and stays frozen.
                if (pauseMenu == null) {
                    int state = Config.updateGame(delta);
                    if (state == 1) {
                        // Soft key 9: the pause menu over the frozen round (resume, restart, quit).
                        pauseMenu = new MenuList();
                        // Three rows, with the texts 270, 271 and 272.
                        pauseMenu.initItems(0, 3, 2);
                        for (int i = 0; i < 3; i++) {
                            pauseMenu.setItemImages(i, 0, GameScreen2.readString(270 + i), null, i);
                        }
                        pauseMenu.setActionKey(1, 0);
                        pauseMenu.layoutSize(GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
                        pauseMenu.reset();
                    } else if (state == 2) {
                        // The round is over: its score and stars are kept and the results show them.
                        Config.recordScore(GameScene.roundScore, Config.currentSlot);
                        // Keeps the node's best stars, so a weaker retry never lowers them.
                        counts[Config.currentSlot] = Math.max(counts[Config.currentSlot], roundStars);
                        jump = JUMP_RESULTS;
                    }
                } else {
                    int[] input = pauseMenu.updateItems(delta);
                    if (input != null && input[0] == 1) {
                        // Released and cleared before acting, so the round's update runs again
                        // from the next frame.
                        pauseMenu.releaseAll();
                        pauseMenu = null;
                        if (input[1] == 0) {
                            // Resume: the round's soft keys come back on its next tick.
                            Config.onPause();
                        } else if (input[1] == 1) {
                            Config.resumeGame();
                        } else {
                            jump = JUMP_MAP;
                        }
                    }
                }
                break;
            case RESULTS:
            case TOTALS:
                SceneManager.updateGame(delta);
                break;
            case SMS:
                if (SmsDialog.handleAction(delta) != 0) {
                    jump = JUMP_MENU;
                }
                break;
            case LINKS:
                if (LinkMenu.update(delta) != 0) {
                    jump = JUMP_MENU;
                }
                break;
            case GALLERY:
                if (LevelMap.tick(delta) == -3) {
                    jump = -3;
                }
                break;
        }
        return jump;
    }

    public void paintLoading(Graphics g, int progress) {
        DCFair.drawProgressBar(g, progress);
        if (loadingPicture != null) {
            loadingPicture.draw(g, 0, 0);
        }
        if (loadingCaption != null) {
            paintTab(g, loadingCaption, 6, 6 + (loadingPicture != null ? loadingPicture.getHeight() : 0), GameScreen2.getScreenWidth() - 12, footerHeight);
        }
    }

    public void paintScreen(int index, Graphics g) {
        // The page is painted first and each screen over it.
        paintPage(g);
        switch (index) {
            case CHOICE:
                MenuScreen.drawScreen(g);
                break;
            case MAP:
                PathScene.paint(g);
                break;
            case TRIAL:
                GameScreen2.getSaveData().draw(g);
                break;
            case SMS:
                SmsDialog.draw(g);
                break;
            case LINKS:
                LinkMenu.paint(g);
                break;
            case ROUND:
                Config.render(g);
                if (pauseMenu != null) {
                    // Drawn after the round, so it lies over it.
                    pauseMenu.paintMenu(g, 0, 0);
                }
                break;
            case RESULTS:
            case TOTALS:
                SceneManager.paint(g);
                break;
            case GALLERY:
                LevelMap.paintMap(g);
                LevelMap.paintLevels(g);
                break;
        }
    }

    public void paintMenu(int index, Graphics g, ListMenu menu) {
        menu.paintAt(g);
    }

    public void handleKey(int index, int keyCode, int type) {
        switch (index) {
            case CHOICE:
                MenuScreen.handleKey(keyCode, type);
                break;
            case MAP:
                PathScene.handleKey(keyCode, type);
                break;
            case TRIAL:
                GameScreen2.getSaveData().handlePointer(keyCode, type);
                break;
            case SMS:
                SmsDialog.handlePointer(keyCode, type);
                break;
            case LINKS:
                LinkMenu.onKey(keyCode, type);
                break;
            case ROUND:
                // Keys go only to the pause menu while it shows.
                if (pauseMenu != null) {
                    pauseMenu.handleKey(keyCode, type);
                } else {
                    Config.handleKey(keyCode, type);
                }
                break;
            case RESULTS:
                // Entry 25 is the retry key registered in loadScreenStep and 13 the other soft
                // key. The jump is returned by the next resolveAction.
                if (type == 3 && keyCode == 25) {
                    // Retry: the same game and level again, started the way the map starts it.
                    Config.startLevel(Config.gameMode, PathScene.nodeTable[Config.currentSlot][5]);
                    pendingJump = JUMP_ROUND;
                } else if (type == 3 && keyCode == 13) {
                    pendingJump = JUMP_MAP;
                }
                break;
            case TOTALS:
                if (type == 3 && keyCode == 13) {
                    pendingJump = JUMP_MENU;
                }
                break;
            case GALLERY:
                LevelMap.handleKey(keyCode, type);
                break;
        }
    }

    public void hide() {
    }

    /** Sent when the trial runs out: its expired screen comes up over whatever shows. */
    public void show() {
        // No jump while the trial screen already shows; screenIndex comes from onScreenChanged.
        if (screenIndex != TRIAL) {
            pendingJump = JUMP_TRIAL_SCREEN;
        }
    }

    /**
     * No resource groups: nothing is shared, loaded or released.
     */
    public boolean sharesResources(int group, int otherGroup) {
        return false;
    }

    public void releaseGroup(int group) {
    }

    public int getGroupLoadSteps(int group) {
        return 0;
    }

    public void loadGroupStep(int group, int step) {
    }

    /** Loading steps of a screen, each run between two frames of the loading bar. */
    public int getScreenLoadSteps(int index) {
        switch (index) {
            case CHOICE:
                // MenuScreen's sprite groups, then the page and the characters' names.
                return MenuScreen.getLoadStepCount() + 1;
            case MAP:
                return PathScene.getStageCount();
            case ROUND:
                return Config.getLoadStepCount();
            case RESULTS:
            case TOTALS:
                return SceneManager.getSceneCount();
            case GALLERY:
                // Must match loadScreenStep, where step 59 is the last one.
                return 60;
            case SMS:
            case LINKS:
                return 1;
        }
        return 0;
    }

    public void loadScreenStep(int index, int step) {
        switch (index) {
            case CHOICE:
                // Steps below the count belong to MenuScreen, and the final step, numbered count,
                // loads the rest.
                if (step < MenuScreen.getLoadStepCount()) {
                    MenuScreen.initScreen(step);
                } else {
                    loadBackgroundImages();
                    loadBackgroundSprites();
                    tabTitles = new String[] { GameScreen2.readString(231), GameScreen2.readString(232) };
                    // The choice opens on the character chosen before; OK confirms, Back leaves.
                    tabIndex = mode;
                    GameScreen2.setSoftKey(0, 0);
                    GameScreen2.setSoftKey(13, 0);
                }
                break;
            case MAP:
                PathScene.loadStage(step);
                break;
            case ROUND:
                Config.handleCommand(step);
                // The round starts on the last step.
                if (step == Config.getLoadStepCount() - 1) {
                    Config.resumeGame();
                }
                break;
            case RESULTS:
            case TOTALS:
                if (step == 0) {
                    // The dots and sparks move along the sine table, which only a round loads.
                    GameScene.loadTables();
                }
                SceneManager.loadScene(step);
                // The screen is laid out on the last step, once every scene is loaded.
                if (step == SceneManager.getSceneCount() - 1) {
                    SceneManager.layoutMenu();
                    SceneManager.screenMode = mode;
                    if (index == RESULTS) {
                        SceneManager.title = GameScreen2.readString(274);
                        SceneManager.caption = GameScreen2.formatPlaceholders(GameScreen2.readString(275), new String[] { String.valueOf(GameScene.roundScore) });
                        // Soft-key entry 25: retry, registered here as the trial registers its 24.
                        GameScreen2.registerEntry(25, 273, null, 0);
                        GameScreen2.setSoftKey(25, 0);
                    } else {
                        // The totals: stars earned on the map and the points of every round.
                        SceneManager.title = GameScreen2.readString(403);
                        SceneManager.leftText = GameScreen2.readString(276);
                        SceneManager.rightText = GameScreen2.readString(277);
                        SceneManager.caption = GameScreen2.readString(278);
                        // No bar here, but updateGame scales by the 3-star score, which is 0 before a round.
                        Config.setLevelSizes(0, 0);
                        Config.starTotal = 0;
                        // At most 22 nodes of 3 stars, so no more than 66.
                        for (int i = 0; i < counts.length; i++) {
                            Config.starTotal += counts[i];
                        }
                        Config.scoreTotal = Config.totalScore;
                    }
                    GameScreen2.setSoftKey(13, 0);
                }
                break;
            case GALLERY:
                LevelMap.initLevels(step);
                // Step 59 is the last of the 60 steps from getScreenLoadSteps.
                if (step == 59) {
                    // The first page's soft key (back).
                    LevelMap.resetPanel();
                }
                break;
            case SMS:
                SmsDialog.setMessage(GameScreen2.readString(SMS_TEXT));
                break;
            case LINKS:
                LinkMenu.init();
                break;
        }
    }

    /** Share of the loading bar kept for the queued resource loads. */
    public int getPendingLoadShare() {
        return 20;
    }

    /** The caption shown while a screen loads (show) goes when the loading ends. */
    public void setLoading(int index, boolean loading) {
        // Only the end of a loading clears the caption.
        if (!loading) {
            show(null, null, false);
        }
    }

    public void onLoadFinished() {
    }

    /** A screen is left: it lets go of what it loaded. */
    public void onLeave(int index, int target) {
        switch (index) {
            case CHOICE:
                MenuScreen.disposeScreen();
                break;
            case MAP:
                PathScene.release();
                // The map saves on leaving as well as on the frames where the story moved.
                saveProgress();
                break;
            case ROUND:
                // Cleared so the next round starts without a pause menu.
                pauseMenu = null;
                Config.releaseCurrentScreen();
                break;
            case RESULTS:
            case TOTALS:
                SceneManager.releaseResources();
                break;
            case GALLERY:
                LevelMap.releaseLevels();
                break;
        }
    }

    public void onScreenChanged(int previous, int index, ListMenu menu) {
        // Set before anything else, so show() sees the current screen.
        screenIndex = index;
        if (index == MAP) {
            // Back on the map, from the choice or a round: what they changed is kept.
            saveProgress();
        }
    }

    /** Rows and soft keys name a jump; the settings' jumps lead nowhere and act here. */
    public void onJump(int jump) {
        if (jump == JUMP_TRIAL) {
            // The trial row opens the trial's intro again.
            GameScreen2.getSaveData().handleKey(2);
        } else if (jump == JUMP_QUIT) {
            try {
                midlet.destroyApp(false);
            } catch (Exception e) {
            }
        } else if (jump == JUMP_SOUND) {
            // Row 0 of the sound choice means on (see onMenuPhase), so 1 - option gives mode 1 for
            // on and 0 for off.
            setSound(1 - options.getItemSelectedOption(ROW_SOUND));
            saveSettings();
        } else if (jump == JUMP_VIBRATION) {
            // Option 1 means muted, the same mapping onMenuPhase sets.
            GameScreen2.setVibration(options.getItemSelectedOption(ROW_VIBRATION) == 1);
            saveSettings();
        } else if (jump == JUMP_LANGUAGE) {
            ((DCFair) midlet).reload(options.getItemSelectedOption(ROW_LANGUAGE));
            saveSettings();
        } else if (jump == JUMP_RESET_DONE) {
            resetProgress();
        }
    }

    public boolean keepsHistory(int index) {
        // The trial screen stays out of the history.
        return index != TRIAL;
    }

    /** The one pair: exit in the trial goes to its exit offer, else to the exit question. */
    public boolean checkCondition(int index) {
        // The assignment stores the answer, so the trial case in resolveAction quits instead of
        // going back to the menu.
        return exitOffer = GameScreen2.getSaveData().handleKey(4);
    }

    public boolean shouldBuildMenu(int index) {
        return true;
    }

    /**
     * Once a menu is built (phase 1), the main menu drops the trial row outside the trial and the
     * links row without links. Before a menu shows (phase 2), the options rows take the current
     * settings.
     */
    public void onMenuPhase(int index, ListMenu menu, int phase) {
        if (index == MAIN && phase == 1) {
            if (GameScreen2.getSaveData().getMenuType() == 2) {
                menu.clearItem(ROW_TRIAL);
            }
            // "none" comes first, so a null property value keeps the row.
            if ("none".equals(GameScreen2.getPropertyValue(5))) {
                menu.clearItem(ROW_LINKS);
            }
        }
        if (index == OPTIONS && phase == 2) {
            // Kept for onJump, which reads these rows. The settings jumps need the options menu to
            // have reached phase 2 first.
            options = menu;
            menu.setItemSelectedOption(ROW_SOUND, GameScreen2.getMusicMode() != 0 ? 0 : 1);
            menu.setItemSelectedOption(ROW_VIBRATION, GameScreen2.isVibrationMuted() ? 1 : 0);
            menu.setItemSelectedOption(ROW_LANGUAGE, GameScreen2.getLanguage());
        }
    }

    public void configureMenu(int index, ListMenu menu, int layoutMode, int rows, int alignFlags) {
        menu.initItems(layoutMode, rows, alignFlags);
    }

    public void setMenuMode(int index, ListMenu menu, int mode) {
        menu.setState(mode);
    }

    public String getText(int index, int textId, int row) {
        // The trial row's text comes from the save data, not from the string id.
        if (index == MAIN && row == ROW_TRIAL) {
            return GameScreen2.getSaveData().getTitle();
        }
        return GameScreen2.readString(textId);
    }

    public void setTitleSprite(ListMenu menu, String title, Sprite sprite, int mode) {
        menu.setTitle(title, sprite, mode);
    }

    public void setTitleImage(ListMenu menu, String title, Image image, int mode) {
        menu.setTitle(title, image, mode);
    }

    public void setSoftKey(ListMenu menu, int entry, int side) {
        menu.setActionKey(entry, side);
    }

    public void addItem(int index, ListMenu menu, int row, int kind, String label, Sprite sprite, Image[] images, int action) {
        if (sprite != null) {
            menu.setItemScroller(row, kind, label, sprite, action);
        } else {
            menu.setItemImages(row, kind, label, images, action);
        }
    }

    public void addChoiceItem(int index, ListMenu menu, int row, String label, Sprite sprite, Image[] images, String[] choices, Sprite optionSprite, Image[] optionImages, int action) {
        if (index == OPTIONS && row == ROW_LANGUAGE) {
            // The row's own choices are replaced by the first column of the language table.
            String[][] languages = GameScreen2.getLanguageTable();
            choices = new String[languages.length];
            for (int i = 0; i < choices.length; i++) {
                choices[i] = languages[i][0];
            }
        }
        if (sprite != null || optionSprite != null) {
            menu.setItemOptions(row, label, sprite, choices, optionSprite, action);
        } else {
            menu.setItemOptions(row, label, images, choices, optionImages, action);
        }
    }

    /** A choice of the numbers from first to last. */
    public void addRangeItem(int index, ListMenu menu, int row, String label, Sprite sprite, Image[] images, int first, int last, int action) {
        // last must not be below first. For example, 1 to 3 gives "1", "2", "3". The sprite is not
        // used.
        String[] numbers = new String[last - first + 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(first + i);
        }
        menu.setItemOptions(row, label, images, numbers, (Image[]) null, action);
    }

    /** An input field: its type, first text, title, length and action. */
    public void addPairItem(ListMenu menu, int row, int fieldType, String text, String title, Sprite sprite, Image[] images, int maxLength, int action) {
        menu.setEditItem(row, fieldType, text, title, images, maxLength, action);
    }

    public void finishMenu(ListMenu menu) {
        // The full screen less one soft-key row.
        menu.setPosition(0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight() - GameScreen2.getRowHeight());
    }
}

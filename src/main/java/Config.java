/*
 * Keeps the game's shared state in static fields and routes each frame to the active scene.
 * startLevel builds the scene for a game mode, sets that mode's star scores and calls
 * prepareScreen, which queues action 0. The next updateGame spends its whole tick applying that
 * action: it clears keys and calls the scene's stop, so only later ticks reach the scene's update.
 * handleKey folds five mapped keys into the keyState bit mask and parks one event kind in
 * pendingKey for updateGame to consume. render paints the scene, then the top bar for some modes,
 * then the HUD, whose sprites loadHudLabels and loadBarImages must have loaded first.
 */
import javax.microedition.lcdui.Graphics;

public final class Config {

    // ── key state flags ───────────────────────────────────────────────────
    public static int keyState;
    /**
     * -1 means no key is waiting. handleKey stores the raw code of event 3 here, and updateGame
     * clears it on the next tick. That clear also zeroes keyState, and a waiting code of 9 makes
     * the tick return 1.
     */
    public static int pendingKey = -1;

    // ── deferred action (executed on next update tick) ────────────────────
    private static int currentAction;
    /**
     * -1 means nothing is queued. As a plain int field it begins at 0, so the very first
     * updateGame applies action 0 even before prepareScreen has run.
     */
    private static int nextAction;
    public static boolean restartRequested;
    /**
     * When true, the next updateGame runs dispatchAction again with currentAction and then clears
     * the flag. prepareScreen and onPause set it.
     */
    private static boolean pendingUpdate;
    /**
     * Stays 0 until getLoadStepCount sets it to 1. handleCommand subtracts it to turn a command into a
     * stage number.
     */
    private static int commandBase;

    // ── current active scene ──────────────────────────────────────────────
    public static GameScene currentScreen;

    // ── decorative top bar tiles ─────────────────────────────────────────
    public static Sprite barLeft;
    public static Sprite barMiddle;
    public static Sprite barRight;

    // ── misc flags ────────────────────────────────────────────────────────
    public static int menuState;
    public static int spareCounter;
    public static boolean loaded;
    public static boolean initialized;
    /** No HUD and no story step at the end of a round. */
    public static boolean hudHidden;
    /** Milliseconds since the player last acted in a round. */
    public static int idleTimer;
    /** The two numbers of the totals panel, and the frame index picking its footer colour. */
    public static int starTotal;
    public static int scoreTotal;
    public static int iconIndex;

    // ── id tables ─────────────────────────────────────────────────────────
    public static final int[] keyCodesA = new int[]{
        210, 211, 212, 213, 214, 215, 216, 217, 219, 218, 221, 220
    };
    public static final int[] keyCodesB = new int[]{
        174, 177, 180, 184, 183, 185, 187, 181, 178, 175, 189, 190,
        191, 188, 179, 182, 176, 192, 186, 193
    };
    public static final int[] keyCodesC = new int[]{
        65744, 65748, 65743, 65747, 65745, 65749, 65746, 65751, 65752, 65753, 65750, 65754
    };

    // ── player progression ────────────────────────────────────────────────
    /** Per game mode: non-zero once the mode's hint has been shown. */
    public static byte[] hintShown;
    /**
     * Running sum of every score passed to recordScore; resetScores sets it back to 0.
     */
    public static int totalScore;
    public static int gameMode;
    public static int currentSlot;
    public static int levelIndex;
    /**
     * Best score per slot, with 22 entries from the static block, indexed by currentSlot.
     */
    public static int[] bestScores;
    /**
     * Starts at 1 from the static block; initNewGame raises it to 22, the slot count.
     */
    public static int unlockedCount;

    // ── star scores of the chosen round ───────────────────────────────────
    public static int oneStarScore;
    public static int twoStarScore;
    public static int threeStarScore;
    public static boolean stopped;

    // ── HUD sprites ───────────────────────────────────────────────────────
    public static Sprite progressIcon;
    public static Sprite levelIcon;
    public static Sprite bestScoreLabel;
    public static Sprite timerLabel;
    public static Sprite levelCheckIcon;
    public static Sprite scoreIcon;
    public static Sprite digitSprite;

    /**
     * Top-left corner and width of the score panel. loadHudLabels sets them, and drawHud uses them
     * for game modes 7 and up.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;

    static {
        // Both arrays hold one entry per slot, 22 in all, which matches the counts used by
        // resetScores and initNewGame.
        hintShown = new byte[22];
        bestScores = new int[22];
        unlockedCount = 1;
    }

    /** Reset all per-slot best scores. */
    public static void resetScores() {
        // The pre-decrement visits indexes 21 down to 0.
        int i = 22;
        while (--i >= 0) {
            bestScores[i] = 0;
        }
        totalScore = 0;
    }

    /** Update total score and, if higher, the best score for the current slot. */
    public static void recordScore(int score, int slotIndex) {
        // The best score is kept for currentSlot, which startLevel sets. Example: with a best of
        // 30, a score of 25 adds 25 to totalScore and leaves the best at 30, while a score of 35
        // would replace it.
        int slot = currentSlot;
        totalScore += score;
        if (score > bestScores[slot]) {
            bestScores[slot] = score;
        }
    }

    /** Set the 1-, 2- and 3-star scores of a game mode and level. */
    public static void setLevelSizes(int gameMode, int level) {
        // Modes 0-5 pick from three-entry tables, so level must be 0..2 or the lookup throws.
        // Modes 6-11 ignore level. Any other mode leaves the scores unchanged.
        switch (gameMode) {
            // Example: mode 0 with level 1 reads column 1 of each table, giving 29, 44 and 60 for
            // one, two and three stars.
            case 0: {
                int[] w = new int[]{25, 29, 42};
                int[] h = new int[]{37, 44, 64};
                int[] sp = new int[]{50, 60, 74};
                Config.oneStarScore = w[level];
                Config.twoStarScore = h[level];
                Config.threeStarScore = sp[level];
                return;
            }
            case 1: {
                int[] w = new int[]{21, 30, 25};
                int[] h = new int[]{31, 45, 37};
                int[] sp = new int[]{42, 60, 50};
                Config.oneStarScore = w[level];
                Config.twoStarScore = h[level];
                Config.threeStarScore = sp[level];
                return;
            }
            case 11: {
                Config.oneStarScore = 13;
                Config.twoStarScore = 19;
                Config.threeStarScore = 26;
                return;
            }
            case 10: {
                Config.oneStarScore = 55;
                Config.twoStarScore = 80;
                Config.threeStarScore = 110;
                return;
            }
            case 9: {
                Config.oneStarScore = 30;
                Config.twoStarScore = 45;
                Config.threeStarScore = 60;
                return;
            }
            case 8: {
                Config.oneStarScore = 22;
                Config.twoStarScore = 33;
                Config.threeStarScore = 45;
                return;
            }
            case 7: {
                Config.oneStarScore = 21;
                Config.twoStarScore = 29;
                Config.threeStarScore = 38;
                return;
            }
            case 6: {
                Config.oneStarScore = 20;
                Config.twoStarScore = 30;
                Config.threeStarScore = 40;
                return;
            }
            case 5: {
                int[] w = new int[]{12, 11, 11};
                int[] h = new int[]{18, 17, 17};
                int[] sp = new int[]{24, 22, 22};
                Config.oneStarScore = w[level];
                Config.twoStarScore = h[level];
                Config.threeStarScore = sp[level];
                return;
            }
            case 4: {
                int[] w = new int[]{12, 17, 20};
                int[] h = new int[]{18, 25, 30};
                int[] sp = new int[]{25, 35, 40};
                Config.oneStarScore = w[level];
                Config.twoStarScore = h[level];
                Config.threeStarScore = sp[level];
                return;
            }
            case 3: {
                int[] w = new int[]{20, 22, 25};
                int[] h = new int[]{29, 30, 33};
                int[] sp = new int[]{38, 40, 41};
                Config.oneStarScore = w[level];
                Config.twoStarScore = h[level];
                Config.threeStarScore = sp[level];
                return;
            }
            case 2: {
                int[] w = new int[]{12, 12, 12};
                int[] h = new int[]{18, 18, 15};
                int[] sp = new int[]{21, 21, 18};
                Config.oneStarScore = w[level];
                Config.twoStarScore = h[level];
                Config.threeStarScore = sp[level];
            }
        }
    }

    /** Launch a level identified by game mode and level index. */
    public static void startLevel(int gameMode, int level) {
        // Clearing stopped lets getLoadStepCount report load steps again for this round.
        Config.stopped = false;
        Background.show(Background.backdrop, GameScreen2.readString(171), true);
        Config.gameMode = gameMode;
        // The slot from findNode picks the bestScores entry that recordScore updates;
        // adjustForLevel then derives levelIndex from it.
        int slot = PathScene.findNode(gameMode, level);
        Config.currentSlot = slot;
        Config.levelIndex = Config.adjustForLevel(slot);

        // Dispose active scene
        Config.clearCurrentScreen();

        // Create the scene for the game mode
        switch (gameMode) {
            case 0: Config.currentScreen = new GameScreen(level); break;
            case 1: Config.currentScreen = new RhythmScreen(level); break;
            case 4: Config.currentScreen = new ReelGameScene(level); break;
            case 10: Config.currentScreen = new PuzzleCanvas(); break;
        }
        switch (gameMode) {
            case 2: Config.currentScreen = new RhythmScreen2(level); break;
            case 3: Config.currentScreen = new ThrowGame(level); break;
            case 5: Config.currentScreen = new BattleScreen(level); break;
            case 6: Config.currentScreen = new BallGameScene(); break;
            case 7: Config.currentScreen = new BounceScene(); break;
            case 8: Config.currentScreen = new RoadScreen(); break;
            case 9: Config.currentScreen = new GameScene2(); break;
            case 11: Config.currentScreen = new RunnerScreen(); break;
        }

        // Star scores are set only after the scene exists, so for modes 0-5 a level outside 0..2
        // throws here with the new scene already assigned.
        Config.setLevelSizes(gameMode, level);
        GameScene.loadAssets();
        // Queues action 0, so the next updateGame calls stop on the fresh scene before any of its
        // updates run.
        Config.prepareScreen();
    }

    /** Dispose the current scene and clear the reference. */
    public static void clearCurrentScreen() {
        // A null screen makes this do nothing; otherwise the shared GameScene sprites are released
        // before the reference is dropped.
        if (Config.currentScreen != null) {
            GameScene.releaseSprites();
            Config.currentScreen = null;
        }
    }

    /** Prepare the scene state again and restart the current scene. */
    public static void resumeGame() {
        // prepareScreen queues action 0 for the next tick, and then start runs on the scene at
        // once. The stop from the queued action follows when updateGame next runs.
        Config.prepareScreen();
        if (Config.currentScreen != null) {
            Config.currentScreen.start();
            GameScene.tutorialActive = false;
            GameScene.inTransition = false;
            GameScene.tutorialActive = false;
            GameScene.inTransition = false;
        }
    }

    /** The number of load steps of the round: handleCommand runs steps 0 up to one less. */
    public static int getLoadStepCount() {
        // A stopped round offers no load steps. Otherwise the count is 1, or 21 when a scene is
        // active.
        if (Config.stopped) {
            return 0;
        }
        // This write is what makes handleCommand map command n to stage n - 1.
        commandBase = 1;
        int result = commandBase;
        if (Config.currentScreen != null) {
            result += 20;
        }
        return result;
    }

    /** Handle a UI command: command 0 goes to the scene class, others select a stage. */
    public static void handleCommand(int command) {
        // Command 0 is handled before the stage check. Example: after getLoadStepCount has run,
        // command 5 becomes stage 4; before it, commandBase is still 0 and command 5 becomes stage
        // 5.
        switch (command) {
            case 0: {
                if (Config.currentScreen != null) {
                    GameScene.onDefaultCommand();
                }
                return;
            }
        }
        if (command >= commandBase) {
            int stage = command - commandBase;
            if (Config.currentScreen != null) {
                Config.currentScreen.setStage(stage);
            }
        }
    }

    private static void setNextAction(int action) {
        nextAction = action;
    }

    private static void applyNextAction() {
        // nextAction goes back to -1 so the action runs only once. Keys are cleared before
        // dispatch, so presses made before the action are dropped.
        Config.currentAction = Config.nextAction;
        Config.nextAction = -1;
        Config.clearKeyState();
        Config.dispatchAction();
    }

    /** Main game-tick update.
     * @param dt*/
    public static int updateGame(int dt) {
        // A queued action uses up the whole tick and returns 0, so the scene's update is skipped
        // for this frame.
        if (nextAction != -1) {
            Config.applyNextAction();
            return 0;
        }
        if (pendingUpdate) {
            Config.dispatchAction();
            pendingUpdate = false;
        }
        // Any waiting key, not only 9, also clears keyState. A key of 9 returns 1 and skips the
        // scene update.
        if (pendingKey != -1) {
            int key = pendingKey;
            Config.clearKeyState();
            if (key == 9) {
                return 1;
            }
        }
        // The scene's update result becomes the tick's result; with no scene the tick returns 0.
        if (Config.currentScreen != null) {
            if (progressIcon != null) {
                progressIcon.advanceTime(dt);
            }
            return Config.currentScreen.update(dt);
        }
        return 0;
    }

    /** Main render call.
     * @param g*/
    public static void render(Graphics g) {
        if (Config.currentScreen != null) {
            Config.currentScreen.paint(g);
        }
        if (Config.currentScreen != null) {
            // The bar and HUD are painted after the scene so they sit on top of it; only modes 1,
            // 3, 4 and 6 get the bar.
            if (gameMode == 1 || gameMode == 3 || gameMode == 4 || gameMode == 6) {
                Config.drawBarTiles(g);
            }
            Config.drawHud(g);
        }
    }

    /** Key press / release handler.
     * @param keyCode
     * @param keyEvent*/
    public static void handleKey(int keyCode, int keyEvent) {
        // Events 0 and 1 set and clear one bit for the mapped code, and codes with no case give
        // bit 0, leaving keyState unchanged. Event 3 keeps the unmapped code instead. Every event,
        // including other kinds, still reaches the scene unless a transition is running.
        if (keyEvent == 0 || keyEvent == 1) {
            int physical = GameScreen2.mapKeyCode(keyCode);
            int bit = 0;
            switch (physical) {
                case 52: { bit = 1; break; }
                case 50: { bit = 4; break; }
                case 54: { bit = 2; break; }
                case 56: { bit = 8; break; }
                case 53: { bit = 16; break; }
            }
            if (keyEvent == 0) {
                keyState |= bit;
            } else {
                keyState &= ~bit;
            }
        } else if (keyEvent == 3) {
            pendingKey = keyCode;
        }
        if (Config.currentScreen != null && !GameScene.inTransition) {
            Config.currentScreen.onKey(keyCode, keyEvent);
        }
    }

    /** Unlock all slots. */
    public static void initNewGame() {
        // 22 equals the slot count, so every slot opens, and each entry of Background.stageCounts
        // is set to 1.
        Config.restartRequested = true;
        unlockedCount = 22;
        for (int i = 0; i < Background.stageCounts.length; ++i) {
            Background.stageCounts[i] = 1;
        }
        LevelMap.unlockAll();
    }

    /** Clear keys and schedule an action dispatch on the next tick. */
    public static void onPause() {
        // Held keys are dropped and the current action is dispatched again on the next tick; then
        // the frame timer is reset.
        Config.clearKeyState();
        pendingUpdate = true;
        GameMidlet.getInstance().resetFrameTimer();
    }

    private static void prepareScreen() {
        // The shared GameScene state, timer and counters are reset, then action 0 is queued. With
        // both flags set, the first tick applies action 0 and the second dispatches it again
        // before the scene updates.
        pendingUpdate = true;
        GameScene.resetGame();
        GameScene.clearTimer();
        GameScene.resetCounters();
        Config.setNextAction(0);
    }

    private static void clearKeyState() {
        pendingKey = -1;
        keyState = 0;
    }

    private static void dispatchAction() {
        // The selection is cleared for every action, including values with no case.
        GameScreen2.clearSelection();
        switch (Config.currentAction) {
            case 0: {
                if (Config.currentScreen != null) {
                    Config.currentScreen.stop();
                }
            }
        }
    }

    /** Returns the smaller of screen width/height. */
    public static int getMinScreenSize() {
        return GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight() ? GameScreen2.getScreenWidth() : GameScreen2.getScreenHeight();
    }

    /** Lazy-load the HUD label sprites and score-panel origin. */
    public static void loadHudLabels() {
        // levelIcon serves as the loaded flag, so these sprites are built only once.
        if (levelIcon != null) {
            return;
        }
        progressIcon = new Sprite(Resources.loadFrames(65704), true);
        bestScoreLabel = new Sprite(Resources.loadFrames(65699), true);
        levelCheckIcon = new Sprite(Resources.loadFrames(65702), true);
        levelIcon = new Sprite(Resources.loadFrames(65703), true);
        timerLabel = new Sprite(Resources.loadFrames(65701), true);
        scoreIcon = new Sprite(Resources.loadFrames(65700), true);
        digitSprite = new Sprite(Resources.loadFrames(65698), true);
        // On portrait or square screens, the panel position comes from element 0 of the panel
        // sprite's first frame. That element's first three fields give x and y relative to the
        // screen centre, then the width. If the element is missing, findFrameOffset returns -1 and
        // the read throws.
        int cx = GameScreen2.getScreenWidth() >> 1;
        int cy = GameScreen2.getScreenHeight() >> 1;
        if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
            Sprite panel = new Sprite(Resources.loadFrames(131117), true);
            short[] d = panel.frameData;
            int off = panel.findFrameOffset(0);
            Config.panelX = cx + d[off++];
            Config.panelY = cy + d[off++];
            Config.panelWidth = d[off];
        } else {
            // Landscape screens get a centred 128-pixel panel. Example: 320 by 240 gives panelX 96
            // and panelY 56.
            Config.panelWidth = 128;
            Config.panelX = cx - 64;
            Config.panelY = cy - 64;
        }
    }

    /** Draw a number at (x, y) using the frames of the given digit sprite. */
    private static void drawNumber(Graphics g, int value, Sprite digitSprite, int x, int y, int spacing, boolean alwaysThreeDigit) {
        // Tens are always drawn, but hundreds only above 99. Example: 125 draws frames 1, 2 and 5,
        // while 7 draws 0 then 7. A value of 1000 or more asks for frame 10 or higher as its
        // hundreds digit.
        int h = value / 100;
        int t = value % 100 / 10;
        int u = value % 10;
        short[] d = digitSprite.frameData;
        if (h > 0) {
            digitSprite.setCurrentFrame(h);
            digitSprite.draw(g, x, y);
            // After setCurrentFrame(h), findFrameOffset looks up element h within that frame. Its
            // third field is the step width, and spacing is added to it.
            x += d[digitSprite.findFrameOffset(h) + 2] + spacing;
        }
        digitSprite.setCurrentFrame(t);
        digitSprite.draw(g, x, y);
        x += d[digitSprite.findFrameOffset(t) + 2] + spacing;
        digitSprite.setCurrentFrame(u);
        digitSprite.draw(g, x, y);
        x += d[digitSprite.findFrameOffset(u) + 2] + spacing;
        // With the flag set, frame 10 is drawn right after the units digit.
        if (alwaysThreeDigit) {
            digitSprite.setCurrentFrame(10);
            digitSprite.draw(g, x, y);
        }
    }

    /** Draw the HUD: remaining seconds and score. */
    private static void drawHud(Graphics g) {
        // Integer division truncates: a threshold of 60000 and a charge of 12500 give 47 seconds.
        // A charge past the threshold would give a negative count, so it is clamped to 0.
        int secondsLeft = (GameScene.chargeThreshold - GameScene.charge) / 1000;
        if (secondsLeft < 0) {
            secondsLeft = 0;
        }
        if (Config.gameMode < 7) {
            int hudX = 0;
            int hudY = 0;
            boolean nearFull = false;
            // The progress icon appears only when scaleValue places the charge at 75 or more out
            // of 100.
            if (GameScene.scaleValue(GameScene.charge, GameScene.chargeThreshold, 100) >= 75) {
                nearFull = true;
            }
            if (nearFull && progressIcon != null) {
                progressIcon.draw(g, hudX, hudY);
            }
            scoreIcon.setCurrentFrame(0);
            int rowH = Math.max(levelIcon.getHeight(), scoreIcon.getHeight());
            int rowY = hudY + 2;
            // Subtraction binds before the shift, so each icon is centred in the row at (rowH -
            // height) / 2.
            levelIcon.draw(g, hudX + 2, rowY + (rowH - levelIcon.getHeight() >> 1));
            hudX += 2 + levelIcon.getWidth();
            Config.drawNumber(g, secondsLeft, scoreIcon, hudX, rowY, 0, false);
            TextFont font = DCFair.getDefaultFont();
            int maxH = Math.max(font.getBaseline(), timerLabel.getHeight());
            rowY = hudY + 2;
            // Room for the width of "555", the label and 6 pixels is reserved against the right
            // screen edge. Anchor 20 is TOP | LEFT.
            int totalW = 6 + font.stringWidth("555") + timerLabel.getWidth();
            int labelX = GameScreen2.getScreenWidth() - totalW;
            timerLabel.draw(g, labelX, rowY + (maxH - timerLabel.getHeight() >> 1));
            labelX += timerLabel.getWidth();
            font.drawString(g, "" + GameScene.roundScore, labelX, rowY + (maxH - font.getBaseline() >> 1), 20);
        } else {
            int hudX = Config.panelX;
            int hudY = Config.panelY;
            scoreIcon.setCurrentFrame(0);
            int rowH = Math.max(bestScoreLabel.getHeight(), digitSprite.getHeight());
            // For modes 7 and up, the row sits just above the panel's top edge, with one pixel
            // between.
            hudY -= rowH + 1;
            bestScoreLabel.draw(g, hudX, hudY + (rowH - bestScoreLabel.getHeight() >> 1));
            hudX += bestScoreLabel.getWidth() + 1;
            Config.drawNumber(g, secondsLeft, digitSprite, hudX, hudY + (rowH - digitSprite.getHeight() >> 1), 1, false);
            // The score is right-aligned inside the panel on the assumption of three digit
            // widths.
            hudX = Config.panelX + Config.panelWidth - digitSprite.getWidth() * 3 - 3 - levelCheckIcon.getWidth();
            levelCheckIcon.draw(g, hudX, hudY + (rowH - levelCheckIcon.getHeight() >> 1));
            hudX += levelCheckIcon.getWidth() + 1;
            Config.drawNumber(g, GameScene.roundScore, digitSprite, hudX, hudY + (rowH - digitSprite.getHeight() >> 1), 1, false);
        }
    }

    /** Lazy-load the horizontal bar tile images. */
    public static void loadBarImages() {
        // barLeft serves as the loaded flag; drawBarTiles needs all three tiles.
        if (barLeft != null) {
            return;
        }
        barLeft = new Sprite(Resources.loadFrames(65736), true);
        barMiddle = new Sprite(Resources.loadFrames(65735), true);
        barRight = new Sprite(Resources.loadFrames(65734), true);
    }

    /** Tile the top bar images across the screen width (portrait screens only). */
    private static void drawBarTiles(Graphics g) {
        // Landscape screens get no bar.
        if (GameScreen2.getScreenWidth() > GameScreen2.getScreenHeight()) {
            return;
        }
        int screenW = GameScreen2.getScreenWidth();
        int midW = barMiddle.getWidth();
        // The tile count rounds up so the middle tiles fill the whole gap. Example: width 240,
        // caps of 20 each and a middle tile of 30 give 200 / 30 = 6 with 20 left over. So 7 tiles
        // covering 210 pixels start at 15, with the caps at -5 and 225, overhanging both edges
        // equally.
        int tileCount = (screenW - barLeft.getWidth() - barRight.getWidth()) / midW;
        int leftover = (screenW - barLeft.getWidth() - barRight.getWidth()) % midW;
        if (leftover > 0) {
            ++tileCount;
        }
        int totalW = barMiddle.getWidth() * tileCount;
        int startX = screenW - totalW >> 1;
        for (int t = 0; t < tileCount; ++t) {
            barMiddle.draw(g, startX + t * midW, 0);
        }
        barLeft.draw(g, startX - barLeft.getWidth(), 0);
        barRight.draw(g, startX + totalW, 0);
    }

    /** Dispose the current scene and its sprites. */
    public static void releaseCurrentScreen() {
        // Same steps as clearCurrentScreen.
        if (Config.currentScreen != null) {
            GameScene.releaseSprites();
            Config.currentScreen = null;
        }
    }

    /** Translate a raw slot index to an adjusted level index, skipping gaps. */
    private static int adjustForLevel(int slot) {
        // Example: slots 0-3 stay as they are, 4 becomes 3, 11 becomes 10 and 12 also becomes 10.
        // So slots 3 and 4 share an index, and so do 11 and 12.
        int idx = slot;
        if (idx > 3) {
            --idx;
        }
        if (idx > 10) {
            --idx;
        }
        return idx;
    }
}

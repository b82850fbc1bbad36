/*
 * Runs one play scene in which towers appear in up to three slots, grow through their animation,
 * and are hit by a press while a cursor gliding along a looping path overlaps them. Loading
 * happens in order: setStage(0), then (1), then (2), which together build sprites, tables and
 * paths and leave nextState at 1. From then on, updateState applies any pending state at the start
 * of a call and otherwise runs start() in state 1, the play loop in state 2 and an end countdown
 * in state 4. Each play tick spawns towers, grows slots, resolves a press as a hit or a launched
 * shot, and moves the cursor along the interpolated path. Per-slot data lives in the int table
 * slots, indexed by the static column numbers from the static block, and much of the round state
 * is static.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScene {
    /**
     * Set by the constructor; 0, 1 and 2 choose the armed charge and the starting level, and any
     * other value arms nothing and leaves level unchanged.
     */
    private static int difficulty;
    /**
     * Becomes true on a hit when it was false; in state 2 it is cleared once chainTimer, summed
     * from tick deltas, passes 5000.
     */
    private static boolean chainActive;
    private static int chainTimer;
    public Sprite[] towers;
    public Sprite mapSprite;
    public Sprite[] towerEffects;
    public static int[] towerFrames;
    /**
     * Filled by setStage(0); placeTower plays towerAnimations[lane][0] for a new tower, so the
     * rows are indexed by lane.
     */
    public static int[][] towerAnimations;
    /**
     * 0 before setup, 1 runs start(), 2 is play and 4 is the ending countdown; nextState 0 means
     * no change is pending.
     */
    private int state;
    private int nextState;
    /**
     * Set in updateSlots by a hit or a launched shot, read by updateState for the round counters,
     * then cleared at the end of the same tick.
     */
    private boolean shotFired;
    /**
     * Set by onKey and cleared after every play tick, so one press acts on at most one tick.
     */
    private boolean pressed;
    private int endCountdown;
    /**
     * Index of the active slot under the cursor, or -1; recomputed at the start of every
     * updateSlots.
     */
    private int targetIndex;
    private int speedFactor;
    private int level;
    private int spawnTimer;
    private int tick;
    private int moves;
    private int thirdTicks;
    private static int towerCount;
    private static int laneCount;
    public static int startAmmo;
    /**
     * Upper bound on simultaneously active towers, copied from startAmmo when state 2 is entered.
     */
    private int ammo;
    /**
     * Size of the last entry read by buildSlots; it sets the hit radius and pads the map extent.
     */
    private int frameWidth;
    private int frameHeight;
    private static int slotFields;
    private int[][] slots;
    private static int slotX;
    private static int slotY;
    private static int slotState;
    private static int slotWait;
    private static int slotSpeed;
    private static int slotLane;
    private static int slotHitTimer;
    private static int slotFlashTimer;
    /**
     * A zero shotX means no shot is in flight; onKey, render and updateShots all test it.
     */
    private static int[] shotX;
    private static int[] shotY;
    private static Sprite[] shotSprites;
    /**
     * Extent of the slot centres plus one frame size; getPathOffsetX and getPathOffsetY scale path
     * coordinates to it.
     */
    private static int mapWidth;
    private static int mapHeight;
    private boolean showDebug;
    private int mapIndex;
    /**
     * Interpolated cursor samples, 2000 per map; after resetPath they are small integers and a
     * zero tail marks the end of the loop.
     */
    private int[] pathX;
    private int[] pathY;
    private int[] pathPointsX;
    private int[] pathPointsY;
    private int[][] pathsX;
    private int[][] pathsY;
    /**
     * One path resource per map; loadPaths reads them in this order and mapIndex selects among
     * them.
     */
    private final int[] mapResIds = { 65558, 65559, 65560, 65561, 65562, 65563 };
    /**
     * Set every second shot; the next time the cursor wraps, advancePath switches to the next map.
     */
    private boolean pathDirty;
    private int pathIndex;
    /**
     * Cursor travel in hundredths of a sample, so pathIndex is pathDistance / 100.
     */
    private int pathDistance;
    private Sprite targetSprite;
    private Sprite cursorSprite;
    private static int pathSpanX;
    private static int pathSpanY;

    public BattleScreen(int difficulty) {
        super();
        this.showDebug = false;
        this.mapIndex = 0;
        this.pathX = new int[2000];
        this.pathY = new int[2000];
        this.pathsX = new int[6][];
        this.pathsY = new int[6][];
        targetIndex = -1;
        BattleScreen.difficulty = difficulty;
        // Nothing is pending until setStage(2) sets nextState to 1.
        nextState = state = 0;
    }

    public final void stop() {
        // Runs after every state change through applyNextState; the soft key is set only once play
        // has begun outside the tutorial.
        GameScreen2.clearSelection();
        if (!tutorialActive && state > 1) {
            GameScreen2.setSoftKey(9, 0);
        }
    }

    public final void onKey(int keyCode, int type) {
        // Only a press event that maps to code 53 counts, and it is dropped while the single shot
        // is still animating.
        if (type == 0 && GameScreen2.mapKeyCode(keyCode) == 53) {
            pressed = true;
            int i = 0;
            while (i < 1) {
                if (shotX[i] != 0 && !shotSprites[i].isFinished()) {
                    pressed = false;
                }
                ++i;
            }
        }
    }

    public final void start() {
        resetGame();
        chainActive = false;
        chainTimer = 0;
        // Difficulties 0, 1 and 2 arm 30000, 33000 and 36000; setStage(2) arms the same amounts.
        if (difficulty == 0) {
            armCharge(30000);
        }
        else if (difficulty == 1) {
            armCharge(33000);
        }
        else if (difficulty == 2) {
            armCharge(36000);
        }
        // buildSlots needs mapSprite and resetRound needs the paths, both from setStage(0), so
        // start must follow loading.
        buildSlots();
        resetRound();
        // updateState overwrites this with 2 right after calling start, so play begins on the
        // following call.
        nextState = 1;
    }

    public final void setStage(int stage) {
        if (stage == 0) {
            BattleScreen.towerAnimations = new int[][] { { 4, 4, 4 }, { 1, 1, 1 }, { 7, 7, 7 } };
            BattleScreen.towerFrames = new int[] { 65662, 65662, 65662, 65663, 65663, 65663, 65664, 65664, 65664 };
            // Stage 0 must run first, because stage 1 sizes its arrays from towerCount and
            // buildSlots later reads mapSprite.
            state = (nextState = 0);
            mapSprite = createSprite(65660, false);
            loadPaths();
            targetSprite = createSprite(65710, true);
            cursorSprite = createSprite(65709, true);
        }
        else if (stage == 1) {
            towers = new Sprite[BattleScreen.towerCount];
            towerEffects = new Sprite[BattleScreen.towerCount];
            int n = 0;
            while (n < BattleScreen.towerCount) {
                towers[n] = createSprite(BattleScreen.towerFrames, false);
                towerEffects[n] = createSprite(65661, false);
                ++n;
            }
        }
        else if (stage == 2) {
            BattleScreen.shotSprites = new Sprite[1];
            int n = 0;
            while (n < 1) {
                shotSprites[n] = createSprite(65659, false);
                ++n;
            }
            if (difficulty == 0) {
                armCharge(30000);
            }
            else if (difficulty == 1) {
                armCharge(33000);
            }
            else if (difficulty == 2) {
                armCharge(36000);
            }
            // The charge is armed and then disabled here; start arms it again when play begins.
            disableCharge();
            nextState = 1;
        }
    }

    public final int updateState(int delta) {
        // A call that applies a pending state does nothing else and returns 0.
        if (nextState != 0) {
            this.applyNextState();
            return 0;
        }
        switch (state) {
            case 1: {
                start();
                initPulseSprites();
                nextState = 2;
                break;
            }
            case 4: {
                updateShots(delta);
                // Counts ticks, not time; for example, a 12-frame shot sprite gives 12 + 20 = 32
                // ticks before the scene ends.
                --endCountdown;
                if (endCountdown <= 0) {
                    // Returning 2 signals that the scene is done; the same value is returned in
                    // play when the charge is ready.
                    return 2;
                }
                break;
            }
            case 2: {
                if (this.isChargeReady()) {
                    return 2;
                }
                if (chainActive) {
                    chainTimer += delta;
                    if (chainTimer > 5000) {
                        chainTimer = 0;
                        chainActive = false;
                    }
                }
                updateSpeedFactor();
                // Scales spawning by speed; with speedFactor 53 and delta 50 each tick adds 132,
                // so a spawn is attempted every second tick.
                spawnTimer += speedFactor * delta / 20;
                if (spawnTimer > 200) {
                    spawnTimer = 0;
                    trySpawnTower();
                }
                // Slots are resolved against the cursor position from the previous tick, before
                // advancePath moves it.
                final boolean launched = this.updateSlots(delta);
                this.advancePath(delta);
                updateShots(delta);
                pressed = false;
                // A launched shot means the press hit nothing; with bonusCount already 0 the scene
                // winds down through state 4.
                if (shotFired && launched) {
                    if (bonusCount == 0) {
                        endCountdown = shotSprites[0].getFrameCount() + 20;
                        nextState = 4;
                    }
                    this.resetCounters();
                }
                // Counted per shot: after six shots level and moves have each risen by 3 and
                // thirdTicks by 2.
                if (shotFired) {
                    ++tick;
                    if (tick % 2 == 0) {
                        ++level;
                    }
                    if (tick % 3 == 0) {
                        ++thirdTicks;
                    }
                    if (tick % 2 == 0) {
                        ++moves;
                        pathDirty = true;
                    }
                }
                shotFired = false;
                break;
            }
            default: {
                break;
            }
        }
        return 0;
    }

    private void applyNextState() {
        switch (nextState) {
            case 2: {
                // Entering play refills the active-tower limit; other transitions keep ammo as it
                // is.
                ammo = BattleScreen.startAmmo;
                break;
            }
            default: {
                break;
            }
        }
        state = nextState;
        nextState = 0;
        this.stop();
    }

    private void resetRound() {
        roundScore = 0;
        bonusCount = 1;
        tick = 0;
        targetIndex = -1;
        // Starting at the threshold means the first play tick with a positive increment already
        // attempts a spawn.
        spawnTimer = 200;
        moves = 0;
        thirdTicks = 0;
        shotFired = false;
        pressed = false;
        speedFactor = 0;
        // Starting levels are 0, 20 and 15 for difficulties 0, 1 and 2.
        switch (difficulty) {
            case 0: {
                level = 0;
                break;
            }
            case 1: {
                level = 20;
                break;
            }
            case 2: {
                level = 15;
                break;
            }
            default: {
                break;
            }
        }
        this.updateSpeedFactor();
        mapIndex = 0;
        this.resetPath();
        int n = 0;
        while (n < BattleScreen.shotX.length) {
            BattleScreen.shotX[n] = 0;
            ++n;
        }
    }

    private void updateSpeedFactor() {
        int effectiveLevel = level;
        // From level 40 on, the level used for speed is drawn from nextRandom(40) on every call,
        // so speed varies tick to tick.
        if (level >= 40) {
            effectiveLevel = this.nextRandom(40);
        }
        // The base of 53 is also the divisor in placeTower, so at the lowest factor a tower's
        // speed is exactly 256.
        speedFactor = 53 + this.scaleValue(effectiveLevel, 40, 147);
    }

    public final void render(final Graphics graphics) {
        final int screenWidth = GameScreen2.getScreenWidth();
        final int screenHeight = GameScreen2.getScreenHeight();
        final int scale = Config.getMinScreenSize();
        this.drawWorld(graphics);
        if (mapSprite != null) {
            // Anchored at the horizontal centre and bottom edge of the screen.
            mapSprite.draw(graphics, screenWidth >> 1, screenHeight);
        }
        if (state >= 2) {
            for (int i = 0; i < BattleScreen.towerCount; ++i) {
                this.paintSlot(graphics, i);
            }
            boolean shotShown = false;
            int j = 0;
            while (j < 1) {
                if (BattleScreen.shotX[j] != 0) {
                    BattleScreen.shotSprites[j].draw(graphics, BattleScreen.shotX[j], BattleScreen.shotY[j]);
                    shotShown = true;
                }
                ++j;
            }
            // The cursor is hidden while a shot is shown, since the shot is drawn where the cursor
            // stood.
            if (!shotShown) {
                this.paintCursor(graphics, 0 + getMapOriginX() + this.getPathOffsetX(), 0 + this.getMapOriginY() + this.getPathOffsetY());
                for (int k = 0; k < this.pathPointsX.length; ++k) {
                    // Raw path points are scaled by the minimum screen size over 1000; for
                    // example, point 500 at size 176 lands 88 pixels from the origin.
                    final int x = 0 + getMapOriginX() + this.pathPointsX[k] * scale / 1000;
                    final int y = 0 + this.getMapOriginY() + this.pathPointsY[k] * scale / 1000;
                    if (this.showDebug) {
                        graphics.fillRect(x - 1, y - 1, 3, 3);
                    }
                }
            }
        }
    }

    private int getPathOffsetX() {
        // Example: pathX 140 with mapWidth 120 and pathSpanX 100 gives (140 - 90) * 120 / 100 = 60
        // pixels right of the origin.
        return (this.pathX[this.pathIndex] - 90) * BattleScreen.mapWidth / BattleScreen.pathSpanX;
    }

    private int getPathOffsetY() {
        return (this.pathY[this.pathIndex] - 90) * BattleScreen.mapHeight / BattleScreen.pathSpanY;
    }

    private static int getMapOriginX() {
        return GameScreen2.getScreenWidth() >> 1;
    }

    private int getMapOriginY() {
        int minSlotY = 1000;
        int maxSlotY = -1000;
        for (int n = 0; n < BattleScreen.towerCount; ++n) {
        	minSlotY = (slots[n][slotY] < minSlotY) ? slots[n][slotY] : minSlotY;
        	maxSlotY = slots[n][slotY] > maxSlotY ? slots[n][slotY] : maxSlotY;
        }
        // The shift binds after the addition, so this is the midpoint of the slot rows; with rows
        // 100 and 160 and a map 80 high and 60 wide it gives 130 - 20 = 110.
        return (maxSlotY + minSlotY >> 1) - (mapSprite.getHeight() - mapSprite.getWidth());
    }

    /**
     * Reads the map sprite's frame data as a count followed by five shorts per entry; the count
     * must not exceed towerCount.
     */
    private void buildSlots() {
        slots = new int[towerCount][slotFields];
        final int baseX = GameScreen2.getScreenWidth() >> 1;
        final int baseY = GameScreen2.getScreenHeight();
        final short[] data = mapSprite.frameData;
        final int offset = mapSprite.getFrameDataOffset();
        int pos = offset + 1;
        final short count = data[offset];
        int minX = 1000;
        int maxX = -1000;
        int minY = 1000;
        int maxY = -1000;
        for (int i = 0; i < count; ++i) {
            // The first short of each entry is skipped; the next four are x, y, width and height.
            pos++;
            slots[i][slotX] = baseX + data[pos++];
            slots[i][slotY] = baseY + data[pos++];
            frameWidth = data[pos++];
            frameHeight = data[pos++];
            // Stores the entry's centre; for example, base (120, 320) with x -30, y -100 and size
            // 40 gives (130, 240).
            slots[i][slotX] += this.frameWidth >> 1;
            slots[i][slotY] += this.frameHeight >> 1;
            // -1 marks the slot as empty for spawning, drawing and hit testing.
            slots[i][BattleScreen.slotState] = -1;
            if (slots[i][slotX] < minX) {
                minX = slots[i][slotX];
            }
            if (slots[i][slotX] > maxX) {
                maxX = slots[i][slotX];
            }
            if (slots[i][slotY] < minY) {
                minY = slots[i][slotY];
            }
            if (slots[i][slotY] > maxY) {
                maxY = slots[i][slotY];
            }
        }
        mapWidth = maxX - minX + frameWidth;
        mapHeight = maxY - minY + this.frameHeight;
    }

    private void trySpawnTower() {
        int active = 0;
        int i = 0;
        while (i < BattleScreen.towerCount) {
            // Stops as soon as the count of active slots reaches ammo, so with ammo 3 a spawn
            // needs a free slot.
            if (slots[i][slotState] >= 0 && ++active >= ammo) {
                return;
            }
            ++i;
        }
        boolean slotFree = false;
        boolean laneFree = false;
        int slot = 0;
        int lane = 0;
        int j = 0;
        // Up to 20 tries; a slot or lane, once found acceptable, is kept while the other is
        // redrawn, and if both are not found nothing spawns this time.
        while (j < 20) {
            if (!slotFree) {
                slot = this.nextRandom(towerCount);
            }
            if (!laneFree) {
                lane = this.nextRandom(laneCount);
            }
            if (!slotFree && slots[slot][slotState] < 0) {
                slotFree = true;
            }
            // A lane counts as free only when no active tower uses it, so two active towers never
            // share a lane.
            if (!laneFree) {
                laneFree = true;
                int k = 0;
                while (k < BattleScreen.towerCount) {
                    if (slots[k][slotState] >= 0 && slots[k][slotLane] == lane) {
                        laneFree = false;
                    }
                    ++k;
                }
            }
            if (slotFree && laneFree) {
                this.placeTower(slot, lane);
                return;
            }
            ++j;
        }
    }

    private void placeTower(final int slot, final int lane) {
        // Speed is in 1/256 units relative to the base factor; for example, speedFactor 106 gives
        // 512, growing the tower twice as fast.
        final int speed = (this.speedFactor << 8) / 53;
        slots[slot][slotState] = 0;
        slots[slot][slotWait] = -1;
        slots[slot][slotSpeed] = speed;
        slots[slot][slotLane] = lane;
        slots[slot][slotHitTimer] = -1;
        towers[slot].setSequence(towerAnimations[lane][0], 1, true);
    }

    private void clearSlot(final int slot) {
        // Speed is zeroed too, so a reused slot starts fresh in placeTower.
        slots[slot][slotState] = -1;
        slots[slot][slotSpeed] = 0;
    }

    private void startFlash(final int slot) {
        // The flash lasts for the effect's frame count; updateSlots clears the slot once the
        // effect reports finished.
        slots[slot][slotFlashTimer] = towerEffects[slot].getFrameCount();
        towerEffects[slot].setCurrentFrame(0);
    }

    private void launchShot() {
        // With bonusCount 1, as set by resetRound, this is the single shot slot 0.
        final int n = bonusCount - 1;
        final int shotx = getMapOriginX() + this.getPathOffsetX() + 0;
        // Uses the same +2 vertical offset as the cursor point in updateSlots, so the shot appears
        // where the miss happened.
        final int shoty = getMapOriginY() + this.getPathOffsetY() + 2;
        BattleScreen.shotX[n] = shotx;
        BattleScreen.shotY[n] = shoty;
        BattleScreen.shotSprites[n].setCurrentFrame(0);
    }

    private boolean updateSlots(final int delta) {
        boolean launched = false;
        targetIndex = -1;
        int i = 0;
        while (i < BattleScreen.towerCount) {
            if (slots[i][BattleScreen.slotState] != -1) {
                final int cursorX = getMapOriginX() + this.getPathOffsetX() + 0;
                final int cursorY = getMapOriginY() + this.getPathOffsetY() + 2;
                // For example, a 40 by 40 frame gives (80 >> 2) - 2 = 18 pixels; when several
                // slots qualify, the last one wins.
                final int hitRadius = (frameWidth + frameHeight >> 2) - 2;
                if (this.approxMagnitude(slots[i][slotX] - cursorX, slots[i][slotY] - cursorY) < hitRadius) {
                    targetIndex = i;
                }
            }
            ++i;
        }
        for (int j = 0; j < BattleScreen.towerCount; ++j) {
            // A flashing slot neither grows nor takes presses until its effect ends and clearSlot
            // empties it.
            if (slots[j][BattleScreen.slotFlashTimer] > 0) {
                towerEffects[j].advanceTime(delta);
                if (towerEffects[j].isFinished()) {
                    slots[j][BattleScreen.slotFlashTimer] = 0;
                    this.clearSlot(j);
                }
            }
            else if (pressed && j == targetIndex) {
                if (chainActive) {
                    // A second hit within the chain window resets the counters only when
                    // roundCount is 3.
                    if (roundCount == 3 && chainTimer < 5000) {
                        chainTimer = 0;
                        resetCounters();
                    }
                }
                else {
                    chainTimer = 0;
                    chainActive = true;
                }
                if (slots[j][BattleScreen.slotHitTimer] >> 8 <= 7) {}
                this.startSpark(slots[j][BattleScreen.slotX], slots[j][BattleScreen.slotY], 1);
                this.startPulse(slots[j][BattleScreen.slotX], slots[j][BattleScreen.slotY]);
                this.startFlash(j);
                shotFired = true;
                // Resets the hit timer to 0; paintHitRing draws only when this value shifted right
                // by 8 is positive.
                slots[j][BattleScreen.slotHitTimer] = 0;
            }
            else if (pressed && targetIndex == -1 && j == 0) {
                this.launchShot();
                launched = true;
                shotFired = true;
            }
            else {
                if (slots[j][BattleScreen.slotState] < 0) {
                    continue;
                }
                // Growth is proportional to time; at speed 256 and delta 20 the state rises by
                // 2560 per tick, reaching the cap of 35840 in 14 ticks.
                slots[j][slotState] += slots[j][slotSpeed] * delta / 2;
                final int frameCount = towers[j].getFrameCount();
                final int frameIndex = towers[j].currentFrame;
                int newFrame = slots[j][slotState] * frameCount / 35840;
                // With a negative speed the frames run backwards.
                if (slots[j][BattleScreen.slotSpeed] < 0) {
                    newFrame = frameCount - newFrame - 1;
                }
                if (newFrame >= frameCount) {
                    newFrame = frameCount - 1;
                }
                if (newFrame < 0) {
                    newFrame = 0;
                }
                if (newFrame != frameIndex) {
                    towers[j].setCurrentFrame(newFrame);
                }
                if (slots[j][BattleScreen.slotSpeed] > 0 && slots[j][BattleScreen.slotState] >= 35840) {
                    slots[j][BattleScreen.slotState] = 35840;
                    slots[j][BattleScreen.slotSpeed] = 0;
                    // A grown tower stops and gets a wait of 2000 / speedFactor; for example, 37
                    // at factor 53.
                    slots[j][BattleScreen.slotWait] = 2000 / speedFactor;
                }
            }
        }
        return launched;
    }

    /**
     * The round's pulse and flash sprites anew, as GameScene's own initPulseSprites makes them
     * (private there: six other scenes have private methods of this name).
     */
    private static void initPulseSprites() {
        pulseSprite = createSprite(65708, true);
        flashSprite = createSprite(65713, true);
    }

    private static void updateShots(final int delta) {
        for (int i = 0; i < 1; ++i) {
            if (BattleScreen.shotX[i] != 0) {
                // The shot slot is freed once its animation finishes, which reopens presses and
                // shows the cursor again.
                if (BattleScreen.shotSprites[i].isFinished()) {
                    BattleScreen.shotX[i] = 0;
                }
                else {
                    shotSprites[i].advanceTime(delta);
                }
            }
        }
    }

    private void paintSlot(final Graphics graphics, final int slot) {
        final int x = slots[slot][slotX];
        final int y = slots[slot][slotY];
        // Empty slots skip the tower but still draw the ring and any running flash.
        if (slots[slot][slotState] >= 0) {
            towers[slot].draw(graphics, x, y);
        }
        this.paintHitRing(graphics, x, y, slot);
        if (slots[slot][slotFlashTimer] > 0) {
            towerEffects[slot].draw(graphics, x, y);
        }
    }

    private void paintHitRing(final Graphics graphics, final int x, final int y, final int slot) {
        int radius;
        // The radius is the hit timer in 1/256 units; timers of -1 and 0 shift to -1 and 0, so no
        // ring is drawn. Below radius 16 one colour is used, the other from 16 up.
        if ((radius = slots[slot][slotHitTimer] >> 8) > 0) {
            graphics.setColor((radius < 16) ? 65280 : 16711680);
            graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
        }
    }

    private void paintCursor(final Graphics graphics, final int x, final int y) {
        if (targetIndex == -1) {
            // Shows the frame four from the end: the target sprite when a tower is under the
            // cursor, otherwise the plain cursor.
            cursorSprite.setCurrentFrame(cursorSprite.getFrameCount() - 4);
            cursorSprite.draw(graphics, x, y);
        }
        else {
            targetSprite.setCurrentFrame(targetSprite.getFrameCount() - 4);
            targetSprite.draw(graphics, x, y);
        }
    }

    // Steps along the closed polygon in 20.12 fixed point, writing every step into outX/outY.
    private static void interpolatePath(final int[] pointsX, final int[] outX, final int[] pointsY, final int[] outY) {
        // x and y are seeded only from the first point, so each later segment starts where the
        // previous walk stopped rather than on its vertex.
        int x = 0;
        int y = 0;
        int count = 0;
        for (int i = 0; i < pointsX.length; ++i) {
            if (i == 0) {
                x = pointsX[i] << 12;
                y = pointsY[i] << 12;
            }
            int nextX;
            int nextY;
            if (i == pointsX.length - 1) {
                nextX = pointsX[0] << 12;
                nextY = pointsY[0] << 12;
            }
            else {
                nextX = pointsX[i + 1] << 12;
                nextY = pointsY[i + 1] << 12;
            }
            // The direction is taken in whole units, and the step vector is built from the sampled
            // cosine and sine of that angle.
            final int angle = atan(nextY - y >> 12, nextX - x >> 12);
            int stepX = 8192 * cosSample(angle) >> 8;
            int stepY = 8192 * sinSample(angle) >> 8;
            // An axis already at its target gets the smallest fixed-point step, 1/4096 of a unit.
            if (x == nextX) {
                stepX = 1;
            }
            if (y == nextY) {
                stepY = 1;
            }
            if (count >= outX.length) {
                break;
            }
            outX[count] = x;
            outY[count] = y;
            ++count;
            int distX = Math.abs(nextX - x >> 12);
            int distY = Math.abs(nextY - y >> 12);
            int prevDistX = distX;
            int prevDistY = distY;
            // Walks until either axis distance grows; the overshooting point is already stored, so
            // the segment ends one step past its vertex.
            while (distX <= prevDistX && distY <= prevDistY) {
                x += stepX;
                y += stepY;
                if (count >= outX.length) {
                    break;
                }
                outX[count] = x;
                outY[count] = y;
                ++count;
                prevDistX = distX;
                prevDistY = distY;
                distX = Math.abs(nextX - x >> 12);
                distY = Math.abs(nextY - y >> 12);
            }
        }
        // The zeroed tail is what advancePath reads as the end of the loop.
        for (int j = count; j < outX.length; ++j) {
            outX[j] = 0;
            outY[j] = 0;
        }
    }

    private void advancePath(final int n) {
        // For example, n 50 at speedFactor 53 adds 50 + 165 = 215, about two samples per tick.
        pathDistance += n + (n * speedFactor >> 4);
        pathIndex = pathDistance / 100;
        // Reaching the zero tail restarts the loop, and only then can a pending map change take
        // effect.
        if (pathX[pathIndex] == 0) {
            pathIndex = (pathDistance = 0);
            if (pathDirty) {
                mapIndex = (mapIndex + 1) % 6;
                this.resetPath();
            }
        }
    }

    private void loadPaths() {
        for (int i = 0; i < pathsX.length; ++i) {
            final byte[] bytes = GameScreen2.getResourceBytes(mapResIds[i]);
            // Each point takes four bytes, and the count is one less than bytes/4, so the last
            // four bytes are not read.
            pathsX[i] = new int[bytes.length / 4 - 1];
            pathsY[i] = new int[bytes.length / 4 - 1];
            pathsX[i][0] = -1;
            pathsY[i][0] = -1;
            int n = 0;
            for (int j = 0; j < pathsX[i].length; ++j) {
                // Each coordinate is 16-bit little-endian: an unsigned low byte plus the high byte
                // times 256; for example, bytes 244 and 1 give 500.
                pathsX[i][j] = bytes[n];
                if (pathsX[i][j] < 0) {
                    pathsX[i][j] += 256;
                }
                pathsX[i][j] = Math.abs(pathsX[i][j]) + (bytes[n + 1] << 8);
                n += 2;
                pathsY[i][j] = bytes[n];
                if (pathsY[i][j] < 0) {
                    pathsY[i][j] += 256;
                }
                pathsY[i][j] = Math.abs(pathsY[i][j]) + (bytes[n + 1] << 8);
                n += 2;
            }
        }
        this.resetPath();
    }

    /**
     * Called from loadPaths, from resetRound and on a map change; it rebuilds the samples and
     * their span from the current mapIndex.
     */
    private void resetPath() {
        pathPointsX = pathsX[mapIndex];
        pathPointsY = pathsY[mapIndex];
        // The first point is forced to (500, 500) in the shared path array itself, so the change
        // persists for that map.
        pathPointsX[0] = 500;
        pathPointsY[0] = 500;
        interpolatePath(pathPointsX, pathX, pathPointsY, pathY);
        int minX = 1000;
        int maxX = -1000;
        int minY = 1000;
        int maxY = -1000;
        for (int i = 0; i < pathX.length; ++i) {
            // Converts the fixed-point samples to whole units scaled by 176/1000; for example, 500
            // becomes 88, and zeros stay zero.
            pathX[i] = (pathX[i] >> 12) * 176 / 1000;
            pathY[i] = (pathY[i] >> 12) * 176 / 1000;
            if (pathX[i] < minX) {
                minX = pathX[i];
            }
            if (pathX[i] > maxX) {
                maxX = pathX[i];
            }
            if (pathY[i] < minY) {
                minY = pathY[i];
            }
            if (pathY[i] > maxY) {
                maxY = pathY[i];
            }
        }
        // The zero tail takes part in the minimum, so whenever the path does not fill the buffer,
        // the span is measured from 0.
        pathSpanX = maxX - minX;
        pathSpanY = maxY - minY;
        pathDirty = false;
    }

    static {
        // Three slots and three lanes, and the start ammo equals the slot count, so every slot can
        // be filled at once.
        BattleScreen.towerCount = 3;
        BattleScreen.laneCount = 3;
        BattleScreen.startAmmo = BattleScreen.towerCount;
        BattleScreen.slotFields = 8;
        // Column indices into each row of slots; slotFields must stay above the largest of them.
        BattleScreen.slotX = 0;
        BattleScreen.slotY = 1;
        BattleScreen.slotState = 2;
        BattleScreen.slotWait = 3;
        BattleScreen.slotSpeed = 4;
        BattleScreen.slotLane = 5;
        BattleScreen.slotHitTimer = 6;
        BattleScreen.slotFlashTimer = 7;
        // A single shot slot, matching the fixed loop bounds of 1 used throughout.
        BattleScreen.shotX = new int[1];
        BattleScreen.shotY = new int[1];
    }
}

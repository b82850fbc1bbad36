import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScene {
    private static int difficulty;
    private static boolean chainActive;
    private static int chainTimer;
    public Sprite[] towers;
    public Sprite mapSprite;
    public Sprite[] towerEffects;
    public static int[] towerFrames;
    public static int[][] towerAnimations;
    private int state;
    private int nextState;
    private boolean shotFired;
    private boolean pressed;
    private int countdown2;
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
    private int ammo;
    private int frameWidth;
    private int frameHeight;
    private static int slotCount;
    private int[][] slots;
    private static int slotX;
    private static int slotY;
    private static int slotState;
    private static int slotWait;
    private static int slotSpeed;
    private static int slotLane;
    private static int slotHitTimer;
    private static int slotFlashTimer;
    private static int[] shotX;
    private static int[] shotY;
    private static Sprite[] shotSprites;
    private static int mapWidth;
    private static int mapHeight;
    private boolean showDebug;
    private int mapIndex;
    private int[] pathX;
    private int[] pathY;
    private int[] pathPointsX;
    private int[] pathPointsY;
    private int[][] pathsX;
    private int[][] pathsY;
    private final int[] mapResIds = { 65558, 65559, 65560, 65561, 65562, 65563 };
    private boolean pathDirty;
    private int pathIndex;
    private int pathDistance;
    private Sprite targetSprite;
    private Sprite cursorSprite;
    private static int pathSpanX;
    private static int pathSpanY;

    /**
     * Both sample buffers hold 2000 points, which caps how long an interpolated path can be.
     */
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
        nextState = state = 0;
    }

    public final void stop() {
        GameScreen2.clearSelection();
        if (!bonusActive && state > 1) {
            GameScreen2.setSoftKey(9, 0);
        }
    }

    /**
     * Key 53 after mapping triggers a press; it is dropped again while the shot sprite is still
     * playing, so one shot must finish before another.
     */
    public final void onKey(int keyCode, int n2) {
        int mapKeyCode;
        if (n2 == 0 && (mapKeyCode = GameScreen2.mapKeyCode(keyCode)) == 53) {
            pressed = true;
            int n3 = 0;
            while (n3 < 1) {
                if (shotX[n3] != 0 && !shotSprites[n3].isFinished()) {
                    pressed = false;
                }
                ++n3;
            }
        }
    }

    public final void start() {
        resetGame();
        chainActive = false;
        chainTimer = 0;
        if (difficulty == 0) {
            armCharge(30000);
        }
        else if (difficulty == 1) {
            armCharge(33000);
        }
        else if (difficulty == 2) {
            armCharge(36000);
        }
        buildSlots();
        initHintSprite();
        nextState = 1;
    }

    /**
     * Stages must run in order 0, 1, 2: stage 0 sets towerFrames, which stage 1 uses to build
     * towers, and stage 2 builds the shot sprite that onKey and updateShots read.
     */
    public final void setStage(int i) {
        if (i == 0) {
            BattleScreen.towerAnimations = new int[][] { { 4, 4, 4 }, { 1, 1, 1 }, { 7, 7, 7 } };
            BattleScreen.towerFrames = new int[] { 65662, 65662, 65662, 65663, 65663, 65663, 65664, 65664, 65664 };
            state = (nextState = 0);
            mapSprite = createSprite(65660, false);
            loadPaths();
            targetSprite = createSprite(65710, true);
            cursorSprite = createSprite(65709, true);
        }
        else if (i == 1) {
            towers = new Sprite[BattleScreen.towerCount];
            towerEffects = new Sprite[BattleScreen.towerCount];
            int n = 0;
            while (n < BattleScreen.towerCount) {
                towers[n] = createSprite(BattleScreen.towerFrames, false);
                towerEffects[n] = createSprite(65661, false);
                ++n;
            }
        }
        else if (i == 2) {
            BattleScreen.shotSprites = new Sprite[1];
            int n2 = 0;
            while (n2 < 1) {
                BattleScreen.shotSprites[n2] = createSprite(65659, false);
                ++n2;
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
            disableCharge();
            nextState = 1;
        }
    }

    /**
     * A pending nextState is applied first and that update does nothing else, so every transition
     * costs one call.
     */
    public final int updateState(int i) {
        if (nextState != 0) {
            this.advanceLevel();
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
                updateShots(i);
                --countdown2;
                if (countdown2 <= 0) {
                    return 2;
                }
                break;
            }
            case 2: {
                if (this.isChargeReady()) {
                    return 2;
                }
                if (chainActive) {
                    chainTimer += i;
                    if (chainTimer > 5000) {
                        chainTimer = 0;
                        chainActive = false;
                    }
                }
                updateSpeedFactor();
                spawnTimer += speedFactor * i / 20;
                if (spawnTimer > 200) {
                    spawnTimer = 0;
                    trySpawnTower();
                }
                final boolean updateSlots = this.updateSlots(i);
                this.advancePath(i);
                updateShots(i);
                pressed = false;
                // A missed shot in the last bonus round switches to state 4, which runs for the
                // shot sprite's frame count plus 20 updates before returning 2.
                if (shotFired && updateSlots) {
                    if (bonusCount == 0) {
                        countdown2 = BattleScreen.shotSprites[0].getFrameCount() + 20;
                        nextState = 4;
                    }
                    this.resetCounters();
                }
                // Per shot: level and moves rise every second shot, thirdTicks every third, and a
                // move marks the path to switch map on its next wrap.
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

    private void advanceLevel() {
        switch (nextState) {
            case 2: {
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

    private void initHintSprite() {
        distance = 0;
        bonusCount = 1;
        tick = 0;
        targetIndex = -1;
        spawnTimer = 200;
        moves = 0;
        thirdTicks = 0;
        shotFired = false;
        pressed = false;
        speedFactor = 0;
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

    /**
     * speedFactor ranges from 53 up, with scaleValue mapping a level of 0..40 onto the added part;
     * from level 40 on it uses a random level below 40.
     */
    private void updateSpeedFactor() {
        int n = level;
        if (level >= 40) {
            n = this.nextRandom(40);
        }
        speedFactor = 53 + this.scaleValue(n, 40, 147);
    }

    /**
     * Towers and the shot are drawn only from state 2; the cursor is hidden while a shot is on
     * screen.
     */
    public final void render(final Graphics graphics) {
        final int screenWidth = GameScreen2.getScreenWidth();
        final int screenHeight = GameScreen2.getScreenHeight();
        final int scale = Config.getMinScreenSize();
        int n = screenHeight;
        this.drawWorld(graphics);
        if (mapSprite != null) {
            mapSprite.draw(graphics, screenWidth >> 1, n);
        }
        if (state >= 2) {
            for (int i = 0; i < BattleScreen.towerCount; ++i) {
                this.paintSlot(graphics, i);
            }
            boolean b = false;
            int j = 0;
            while (j < 1) {
                if (BattleScreen.shotX[j] != 0) {
                    BattleScreen.shotSprites[j].draw(graphics, BattleScreen.shotX[j], BattleScreen.shotY[j]);
                    b = true;
                }
                ++j;
            }
            if (!b) {
                this.paintCursor(graphics, 0 + getMapOriginX() + this.getPathOffsetX(), 0 + this.getMapOriginY() + this.getPathOffsetY());
                for (int k = 0; k < this.pathPointsX.length; ++k) {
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
        return (this.pathX[this.pathIndex] - 90) * BattleScreen.mapWidth / BattleScreen.pathSpanX;
    }

    private int getPathOffsetY() {
        return (this.pathY[this.pathIndex] - 90) * BattleScreen.mapHeight / BattleScreen.pathSpanY;
    }

    private static int getMapOriginX() {
        return GameScreen2.getScreenWidth() >> 1;
    }

    /**
     * Vertical origin is the midpoint of the slot centres, shifted up by how much taller than wide
     * the map sprite is.
     */
    private int getMapOriginY() {
        int minSlotY = 1000;
        int maxSlotY = -1000;
        for (int n = 0; n < BattleScreen.towerCount; ++n) {
        	minSlotY = (slots[n][slotY] < minSlotY) ? slots[n][slotY] : minSlotY;
        	maxSlotY = slots[n][slotY] > maxSlotY ? slots[n][slotY] : maxSlotY;
        }
        return (maxSlotY + minSlotY >> 1) - (mapSprite.getHeight() - mapSprite.getWidth());
    }

    /**
     * Map data layout: a count, then per slot one skipped value followed by x, y, width and
     * height; positions are relative to the bottom centre of the screen and are stored as frame
     * centres.
     */
    private void buildSlots() {
        // Slot indices up to the map's count must stay below towerCount, or this array overflows.
        slots = new int[BattleScreen.towerCount][BattleScreen.slotCount];
        final int n = GameScreen2.getScreenWidth() >> 1;
        final int n2 = GameScreen2.getScreenHeight();
        final short[] data = mapSprite.frameData;
        final int offset = mapSprite.getFrameDataOffset();
        int n3 = offset + 1;
        final short n4 = data[offset];
        int n5 = 1000;
        int n6 = -1000;
        int n7 = 1000;
        int n8 = -1000;
        for (int i = 0; i < n4; ++i) {
            n3++;
            slots[i][BattleScreen.slotX] = n + data[n3++];
            slots[i][BattleScreen.slotY] = n2 + data[n3++];
            frameWidth = data[n3++];
            frameHeight = data[n3++];
            final int[] array = slots[i];
            final int slotX = BattleScreen.slotX;
            array[slotX] += this.frameWidth >> 1;
            final int[] array2 = slots[i];
            final int slotY = BattleScreen.slotY;
            array2[slotY] += this.frameHeight >> 1;
            slots[i][BattleScreen.slotState] = -1;
            if (slots[i][BattleScreen.slotX] < n5) {
                n5 = slots[i][BattleScreen.slotX];
            }
            if (slots[i][BattleScreen.slotX] > n6) {
                n6 = slots[i][BattleScreen.slotX];
            }
            if (slots[i][BattleScreen.slotY] < n7) {
                n7 = slots[i][BattleScreen.slotY];
            }
            if (slots[i][BattleScreen.slotY] > n8) {
                n8 = slots[i][BattleScreen.slotY];
            }
        }
        // The extent spans the outermost centres plus one frame, using the last slot's frame size.
        mapWidth = n6 - n5 + frameWidth;
        mapHeight = n8 - n7 + this.frameHeight;
    }

    /**
     * No spawn once the number of active slots (state >= 0) reaches ammo; otherwise up to 20
     * random draws look for a free slot and a lane, and the method gives up silently if none
     * qualifies.
     */
    private void trySpawnTower() {
        int n = 0;
        int i = 0;
        while (i < BattleScreen.towerCount) {
            if (slots[i][BattleScreen.slotState] >= 0 && ++n >= ammo) {
                return;
            }
            ++i;
        }
        boolean b = false;
        boolean b2 = false;
        int nextRandom = 0;
        int nextRandom2 = 0;
        int j = 0;
        while (j < 20) {
            if (!b) {
                nextRandom = this.nextRandom(BattleScreen.towerCount);
            }
            if (!b2) {
                nextRandom2 = this.nextRandom(BattleScreen.laneCount);
            }
            if (!b && slots[nextRandom][BattleScreen.slotState] < 0) {
                b = true;
            }
            if (!b2) {
                b2 = true;
                int k = 0;
                while (k < BattleScreen.towerCount) {
                    if (slots[k][BattleScreen.slotState] >= 0 && slots[k][BattleScreen.slotLane] == nextRandom2) {
                        b2 = false;
                    }
                    ++k;
                }
            }
            if (b && b2) {
                this.placeTower(nextRandom, nextRandom2);
                return;
            }
            ++j;
        }
    }

    /**
     * Speed is 8.8 fixed point relative to the base speedFactor of 53, so a tower placed at base
     * speed gets 256.
     */
    private void placeTower(final int n, final int n2) {
        final int n3 = (this.speedFactor << 8) / 53;
        slots[n][BattleScreen.slotState] = 0;
        slots[n][BattleScreen.slotWait] = -1;
        slots[n][BattleScreen.slotSpeed] = n3;
        slots[n][BattleScreen.slotLane] = n2;
        slots[n][BattleScreen.slotHitTimer] = -1;
        towers[n].setSequence(BattleScreen.towerAnimations[n2][0], 1, true);
    }

    private void updatePulse(final int n) {
        slots[n][BattleScreen.slotState] = -1;
        slots[n][BattleScreen.slotSpeed] = 0;
    }

    private void startFlash(final int n) {
        slots[n][BattleScreen.slotFlashTimer] = towerEffects[n].getFrameCount();
        towerEffects[n].setCurrentFrame(0);
    }

    private void launchShot() {
        final int n = bonusCount - 1;
        final int shotx = getMapOriginX() + this.getPathOffsetX() + 0;
        final int shoty = getMapOriginY() + this.getPathOffsetY() + 2;
        BattleScreen.shotX[n] = shotx;
        BattleScreen.shotY[n] = shoty;
        BattleScreen.shotSprites[n].setCurrentFrame(0);
    }

    /**
     * Returns true only when a press hit no tower and launched a shot; targetIndex is recomputed
     * first, so the press code below uses this update's target.
     */
    private boolean updateSlots(final int n) {
        boolean b = false;
        targetIndex = -1;
        int i = 0;
        while (i < BattleScreen.towerCount) {
            if (slots[i][BattleScreen.slotState] != -1) {
                final int n2 = getMapOriginX() + this.getPathOffsetX() + 0;
                final int n3 = getMapOriginY() + this.getPathOffsetY() + 2;
                // The hit radius is a quarter of frame width plus height, minus 2, e.g. 24x24
                // frames give 10.
                final int n4 = (frameWidth + frameHeight >> 2) - 2;
                if (this.approxMagnitude(slots[i][BattleScreen.slotX] - n2, slots[i][BattleScreen.slotY] - n3) < n4) {
                    targetIndex = i;
                }
            }
            ++i;
        }
        for (int j = 0; j < BattleScreen.towerCount; ++j) {
            if (slots[j][BattleScreen.slotFlashTimer] > 0) {
                towerEffects[j].advanceTime(n);
                if (towerEffects[j].isFinished()) {
                    slots[j][BattleScreen.slotFlashTimer] = 0;
                    this.updatePulse(j);
                }
            }
            else if (pressed && j == targetIndex) {
                if (chainActive) {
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
                slots[j][BattleScreen.slotHitTimer] = 0;
            }
            else if (pressed && targetIndex == -1 && j == 0) {
                this.launchShot();
                b = true;
                shotFired = true;
            }
            else {
                if (slots[j][BattleScreen.slotState] < 0) {
                    continue;
                }
                final int[] array = slots[j];
                final int slotState = BattleScreen.slotState;
                // State climbs toward 35840 (140 << 8); the animation frame is the state's share
                // of that range times the frame count.
                array[slotState] += slots[j][BattleScreen.slotSpeed] * n / 2;
                final int frameCount = towers[j].getFrameCount();
                final int frameIndex = towers[j].currentFrame;
                int n6 = slots[j][BattleScreen.slotState] * frameCount / 35840;
                // A negative speed plays the frames in reverse.
                if (slots[j][BattleScreen.slotSpeed] < 0) {
                    n6 = frameCount - n6 - 1;
                }
                if (n6 >= frameCount) {
                    n6 = frameCount - 1;
                }
                if (n6 < 0) {
                    n6 = 0;
                }
                if (n6 != frameIndex) {
                    towers[j].setCurrentFrame(n6);
                }
                // On reaching the top the state is clamped and the tower stops; the wait is
                // 2000/speedFactor, e.g. 37 at speedFactor 53.
                if (slots[j][BattleScreen.slotSpeed] > 0 && slots[j][BattleScreen.slotState] >= 35840) {
                    slots[j][BattleScreen.slotState] = 35840;
                    slots[j][BattleScreen.slotSpeed] = 0;
                    slots[j][BattleScreen.slotWait] = 2000 / speedFactor;
                }
            }
        }
        return b;
    }

    /**
     * The round's pulse and flash sprites anew, as GameScene's own initPulseSprites makes them
     * (private there: six other scenes have private methods of this name).
     */
    private static void initPulseSprites() {
        pulseSprite = createSprite(65708, true);
        flashSprite = createSprite(65713, true);
    }

    private static void updateShots(final int n) {
        for (int i = 0; i < 1; ++i) {
            if (BattleScreen.shotX[i] != 0) {
                if (BattleScreen.shotSprites[i].isFinished()) {
                    BattleScreen.shotX[i] = 0;
                }
                else {
                    BattleScreen.shotSprites[i].advanceTime(n);
                }
            }
        }
    }

    private void paintSlot(final Graphics graphics, final int n) {
        final int n2 = slots[n][BattleScreen.slotX];
        final int n3 = slots[n][BattleScreen.slotY];
        if (slots[n][BattleScreen.slotState] >= 0) {
            towers[n].draw(graphics, n2, n3);
        }
        this.paintHitRing(graphics, n2, n3, n);
        if (slots[n][BattleScreen.slotFlashTimer] > 0) {
            towerEffects[n].draw(graphics, n2, n3);
        }
    }

    /**
     * The ring radius is the whole part of the 8.8 hit timer; it is green below 16 and red from
     * 16.
     */
    private void paintHitRing(final Graphics graphics, final int n, final int n2, final int n3) {
        int n4;
        if ((n4 = slots[n3][BattleScreen.slotHitTimer] >> 8) > 0) {
            graphics.setColor((n4 < 16) ? 65280 : 16711680);
            graphics.drawArc(n - n4, n2 - n4, n4 * 2, n4 * 2, 0, 360);
        }
    }

    private void paintCursor(final Graphics graphics, final int n, final int n2) {
        if (targetIndex == -1) {
            cursorSprite.setCurrentFrame(cursorSprite.getFrameCount() - 4);
            cursorSprite.draw(graphics, n, n2);
        }
        else {
            targetSprite.setCurrentFrame(targetSprite.getFrameCount() - 4);
            targetSprite.draw(graphics, n, n2);
        }
    }

    // Steps along the closed polygon in 20.12 fixed point, writing every step into array2/array4.
    private static void interpolatePath(final int[] array, final int[] array2, final int[] array3, final int[] array4) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (i == 0) {
                n = array[i] << 12;
                n3 = array3[i] << 12;
            }
            int n8;
            int n9;
            if (i == array.length - 1) {
                n8 = array[0] << 12;
                n9 = array3[0] << 12;
            }
            else {
                n8 = array[i + 1] << 12;
                n9 = array3[i + 1] << 12;
            }
            // The step vector has length 8192 (two units in 20.12) in the segment's direction; the
            // sine and cosine samples are taken as 8.8 fixed point, hence the shift by 8.
            final int atan = atan(n9 - n3 >> 12, n8 - n >> 12);
            int n10 = 8192 * cosSample(atan) >> 8;
            int n11 = 8192 * sinSample(atan) >> 8;
            // When the segment has no span on an axis, the step on that axis becomes 1 rather than
            // a trig value, so a pure horizontal or vertical run keeps that coordinate on the
            // vertex.
            if (n == n8) {
                n10 = 1;
            }
            if (n3 == n9) {
                n11 = 1;
            }
            // A full output buffer stops the walk; the remaining vertices are then dropped rather
            // than written past the end.
            if (n7 >= array2.length) {
                break;
            }
            array2[n7] = n;
            array4[n7] = n3;
            ++n7;
            int n14 = Math.abs(n8 - n >> 12);
            int n15 = Math.abs(n9 - n3 >> 12);
            int n16 = n14;
            int n17 = n15;
            // Stepping goes on while the whole-unit distance to the next vertex shrinks or holds
            // on both axes; the first step that moves away ends the segment, so it may overshoot
            // the vertex by one step.
            while (n14 <= n16 && n15 <= n17) {
                n += n10;
                n3 += n11;
                if (n7 >= array2.length) {
                    break;
                }
                array2[n7] = n;
                array4[n7] = n3;
                ++n7;
                n16 = n14;
                n17 = n15;
                n14 = Math.abs(n8 - n >> 12);
                n15 = Math.abs(n9 - n3 >> 12);
            }
        }
        // Zeros mark the end of the path; advancePath treats a zero X sample as the wrap point.
        for (int j = n7; j < array2.length; ++j) {
            array2[j] = 0;
            array4[j] = 0;
        }
    }

    /**
     * Distance grows by n plus n*speedFactor/16 per update, e.g. n = 20 at speedFactor 53 adds 20
     * + 66 = 86, and each 100 units moves one sample along the path.
     */
    private void advancePath(final int n) {
        pathDistance += n + (n * speedFactor >> 4);
        pathIndex = pathDistance / 100;
        // A zero sample means the walk passed the written part of the path, so it restarts at
        // sample 0; only when pathDirty was set does it move on to the next of the 6 maps.
        if (pathX[pathIndex] == 0) {
            pathIndex = (pathDistance = 0);
            if (pathDirty) {
                mapIndex = (mapIndex + 1) % 6;
                this.resetPath();
            }
        }
    }

    /**
     * Each path resource is a run of 4-byte points: a 16-bit little-endian X, then a 16-bit
     * little-endian Y.
     */
    private void loadPaths() {
        for (int i = 0; i < pathsX.length; ++i) {
            final byte[] bytes = GameScreen2.getResourceBytes(mapResIds[i]);
            // One point's worth of bytes is left unread, so an N-byte file yields N/4 - 1 points.
            pathsX[i] = new int[bytes.length / 4 - 1];
            pathsY[i] = new int[bytes.length / 4 - 1];
            pathsX[i][0] = -1;
            pathsY[i][0] = -1;
            int n = 0;
            for (int j = 0; j < pathsX[i].length; ++j) {
                pathsX[i][j] = bytes[n];
                // Java bytes are signed, so the low byte gets 256 added to read it as 0..255, e.g.
                // 0xF4 (-12) becomes 244; with a high byte of 1 the value is 244 + 256 = 500.
                if (pathsX[i][j] < 0) {
                    final int[] array = pathsX[i];
                    final int n2 = j;
                    array[n2] += 256;
                }
                final int[] array2 = pathsX[i];
                final int n3 = j;
                array2[n3] = Math.abs(pathsX[i][n3]) + (bytes[n + 1] << 8);
                n += 2;
                pathsY[i][j] = bytes[n];
                if (pathsY[i][j] < 0) {
                    final int[] array3 = pathsY[i];
                    final int n4 = j;
                    array3[n4] += 256;
                }
                final int[] array4 = pathsY[i];
                final int n5 = j;
                array4[n5] = Math.abs(pathsY[i][n5]) + (bytes[n + 1] << 8);
                n += 2;
            }
        }
        this.resetPath();
    }

    /**
     * Rebuilds the sampled path for mapIndex and measures its extent; getPathOffsetX/Y divide by
     * these spans.
     */
    private void resetPath() {
        pathPointsX = pathsX[mapIndex];
        pathPointsY = pathsY[mapIndex];
        // Vertex 0 holds the -1 placeholder from loadPaths; it is overwritten with 500, so every
        // path starts and closes at that point.
        pathPointsX[0] = 500;
        pathPointsY[0] = 500;
        interpolatePath(pathPointsX, pathX, pathPointsY, pathY);
        int n = 1000;
        int n2 = -1000;
        int n3 = 1000;
        int n4 = -1000;
        for (int i = 0; i < pathX.length; ++i) {
            // Scales the integer part by 176/1000, e.g. 500 becomes 88, which sits near the 90
            // subtracted in getPathOffsetX/Y.
            pathX[i] = (pathX[i] >> 12) * 176 / 1000;
            pathY[i] = (pathY[i] >> 12) * 176 / 1000;
            if (pathX[i] < n) {
                n = pathX[i];
            }
            if (pathX[i] > n2) {
                n2 = pathX[i];
            }
            if (pathY[i] < n3) {
                n3 = pathY[i];
            }
            if (pathY[i] > n4) {
                n4 = pathY[i];
            }
        }
        pathSpanX = n2 - n;
        pathSpanY = n4 - n3;
        pathDirty = false;
    }

    static {
        BattleScreen.towerCount = 3;
        BattleScreen.laneCount = 3;
        BattleScreen.startAmmo = BattleScreen.towerCount;
        BattleScreen.slotCount = 8;
        BattleScreen.slotX = 0;
        BattleScreen.slotY = 1;
        BattleScreen.slotState = 2;
        BattleScreen.slotWait = 3;
        BattleScreen.slotSpeed = 4;
        BattleScreen.slotLane = 5;
        BattleScreen.slotHitTimer = 6;
        BattleScreen.slotFlashTimer = 7;
        BattleScreen.shotX = new int[1];
        BattleScreen.shotY = new int[1];
    }
}

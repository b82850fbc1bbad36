/*
 * Runs a throwing mini-game: a ball kept in fixed-point arena coordinates, projected onto a
 * playfield that narrows with depth, is thrown at three rows of rings for points. setStage loads
 * sprites step by step. Each updateState call either applies a queued nextPhase through
 * applyNextPhase, which runs that phase's entry actions and makes it current, or runs the current
 * phase's update. The player fixes power in phase 4 and angle in phase 5 with key code 53, the
 * ball flies in phase 6, and ring hits add to meterValues[0]. A round ending at targetScore shows
 * a banner in phase 8 and then phase 10, which a ready or full charge also reaches; phase 10 makes
 * updateState return 2.
 */
import javax.microedition.lcdui.Graphics;

public final class ThrowGame extends GameScene {
    /**
     * Time step of the current updateState call; the oscillators, meter animation and ball motion
     * all scale by it.
     */
    public int frameDelta;
    private int level;
    private int targetScore;
    private int phase2;
    /**
     * 0 means nothing is queued; onKey and updateState only queue a phase, and the switch happens
     * in applyNextPhase.
     */
    private int nextPhase;
    /**
     * Angle oscillator: swingPhase runs from 0 to twice swingRange and is read as a triangle wave.
     */
    private int swingPhase;
    private int swingRange;
    /**
     * spawnCount (0 to 19) shortens the power swing in initSwing and roundCount2 (0 to 9) the
     * angle swing; both step after each throw and wrap to a random value, and phase 5 also sets
     * roundCount2 from the chosen power.
     */
    private int spawnCount;
    private int roundCount2;
    public String hintText;
    private Sprite[] sprites3;
    /**
     * Arena size in fixed-point units; ring and ball positions are shares of these two values.
     */
    private int arenaWidth = 51200;
    private int arenaHeight = 76800;
    private int originX;
    private int originY;
    private int baseX;
    private int baseY;
    private int bodyWidth;
    private int gapHeight;
    private int floorLevel;
    /**
     * Each row's ring count; the matching ringAngles row lists that many horizontal positions as
     * percentages of arenaWidth, and ringRadii gives each row's depth as a percentage of
     * arenaHeight.
     */
    private static final int[] ringCounts = new int[] { 5, 3, 1 };
    private static final int[][] ringAngles = new int[][] { { 15, 33, 50, 66, 85 }, { 33, 50, 66 }, { 50 } };
    private static final int[] ringRadii = new int[] { 12, 27, 42 };
    private static final int ringTypeCount = ringCounts.length;
    private int[][] ringX;
    private int[][] ringY;
    private int ballW;
    private int ballH;
    public Sprite[][] ringSprites;
    private Sprite ballSprite;
    private int ballScreenY;
    private int ballScreenX;
    private int ballPosX;
    private int ballPosY;
    private int prevX;
    private int prevY;
    private int velX;
    private int velY;
    private int[] frameOffsets;
    private Sprite[] meterSprites;
    private int meterOffset;
    private int screenWidth;
    private int[] meterWidths;
    private int[] meterValues;
    private int[] meterShown;
    /**
     * Chosen power from 0 to 8, fixed when phase 5 or 6 is entered.
     */
    private int ringSlot;
    /**
     * Power oscillator: swingPos runs from 0 to twice swingLimit.
     */
    private int swingPos;
    private int swingLimit;

    public ThrowGame(final int level) {
        this.level = level;
        this.nextPhase = 0;
        this.phase2 = 0;
        // level must be 0 to 2; the same index selects the charge amount in applyNextPhase.
        this.targetScore = new int[] { 270, 270, 250 }[this.level];
    }

    public final void stop() {
        // Soft key 9 is shown only in phases 4 to 9; applyNextPhase calls this after every phase
        // change.
        GameScreen2.clearSelection();
        if (this.phase2 > 3 && this.phase2 < 10) {
            GameScreen2.setSoftKey(9, 0);
        }
    }

    public final void onKey(int keyCode, final int type) {
        // Only type 0 events count, and the press is queued so the change happens on the next
        // updateState.
        if (type == 0) {
            keyCode = GameScreen2.mapKeyCode(keyCode);
            switch (this.phase2) {
                case 4: {
                    if (keyCode == 53) {
                        this.nextPhase = 5;
                        return;
                    }
                    break;
                }
                case 5: {
                    if (keyCode == 53) {
                        this.nextPhase = 6;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public final void start() {
        // A scene already past phase 1 is sent back to phase 1; one still loading carries on.
        this.resetGame();
        if (this.phase2 > 1) {
            this.nextPhase = 1;
        }
    }

    public final void setStage(final int step) {
        // Steps must run in order: step 4 fills the array step 3 creates, layoutField later needs
        // the ring sprites from step 2, and step 5 queues phase 1.
        if (step == 0) {
            this.nextPhase = 0;
            this.phase2 = 0;
            this.sprites3 = new Sprite[3];
            this.sprites3[0] = this.createSprite(65657, true);
            this.sprites3[1] = this.createSprite(65658, true);
            this.sprites3[2] = this.createSprite(65651, true);
            return;
        }
        if (step == 1) {
            this.ballSprite = this.createSprite(new int[] { 65652, 65653 }, true);
            return;
        }
        if (step == 2) {
            this.ringSprites = new Sprite[ThrowGame.ringTypeCount][];
            for (int i = 0; i < ThrowGame.ringTypeCount; ++i) {
                this.ringSprites[i] = new Sprite[ThrowGame.ringCounts[i]];
                for (int j = 0; j < this.ringSprites[i].length; ++j) {
                    this.ringSprites[i][j] = this.createSprite(new int[] { 65656 }, true);
                }
            }
            return;
        }
        if (step == 3) {
            (this.meterSprites = new Sprite[2])[0] = this.createSprite(65654, true);
            return;
        }
        if (step == 4) {
            this.meterSprites[1] = this.createSprite(65655, true);
            return;
        }
        if (step == 5) {
            this.nextPhase = 1;
        }
    }

    public final int updateState(final int frameDelta) {
        // A queued phase is applied on this call and its update waits for the next one.
        this.frameDelta = frameDelta;
        if (this.nextPhase != 0) {
            this.applyNextPhase();
            return 0;
        }
        // A ready charge ends the game from any phase but 10.
        if (this.phase2 != 10 && this.isChargeReady()) {
            this.nextPhase = 10;
            return 0;
        }
        switch (this.phase2) {
            case 1: {
                // Phases 1 and 2 each last one call before the tutorial in phase 3.
                this.nextPhase = 2;
                return 0;
            }
            case 2: {
                this.nextPhase = 3;
                return 0;
            }
            case 3: {
                // Waits until the tutorial has cleared tutorialActive.
                if (!this.tutorialActive) {
                    this.nextPhase = 4;
                    return 0;
                }
                return 0;
            }
            case 4: {
                // Meter 1 filling during aiming also ends the game.
                if (this.allMetersFull()) {
                    this.nextPhase = 10;
                    return 0;
                }
                // Phase 4 advances the power oscillator; phase 5 freezes it and advances the angle
                // oscillator instead.
                this.advanceSwing();
                return 0;
            }
            case 5: {
                if (this.allMetersFull()) {
                    this.nextPhase = 10;
                    return 0;
                }
                this.swingPhase += this.frameDelta;
                this.swingPhase %= this.swingRange << 1;
                return 0;
            }
            case 6: {
                // Called only for its meter animation; the result is ignored during flight and the
                // hit animation.
                this.allMetersFull();
                this.prevX = this.ballPosX;
                this.prevY = this.ballPosY;
                this.ballPosX += this.velX * this.frameDelta;
                this.ballPosY += this.velY * this.frameDelta;
                // At a side wall velX is reversed and the ball steps back by one frame's velocity.
                if (this.ballPosX > this.arenaWidth / 2 || this.ballPosX < -this.arenaWidth / 2) {
                    this.velX *= -1;
                    this.ballPosX += this.velX;
                }
                this.ballScreenX = this.projectX(this.ballPosX, this.ballPosY);
                this.ballScreenY = this.projectY(this.ballPosY);
                // Going past the far end clamps y to 0, reverses velY and halves it, so the ball
                // returns slower.
                if (this.ballPosY < 0) {
                    this.ballPosY = 0;
                    this.ballScreenY = this.projectY(this.ballPosY);
                    this.velY *= -1;
                    this.velY >>= 1;
                }
                else if (this.ballPosY > this.arenaHeight) {
                    this.resetCounters();
                    if (this.meterValues[0] >= this.targetScore) {
                        this.nextPhase = 8;
                    }
                    else {
                        if (++this.spawnCount >= 20) {
                            this.spawnCount = this.nextRandom(20);
                        }
                        if (++this.roundCount2 >= 10) {
                            this.roundCount2 = this.nextRandom(10);
                        }
                        this.nextPhase = 4;
                    }
                }
                // test intermediate positions along this step's path for a ring hit
                for (int i = 0; i <= 10; ++i) {
                    // Samples i 0 to 10 run from the previous position to the new one, so a fast
                    // ball cannot skip a ring between frames; the first hit snaps the ball there
                    // and queues the hit phase.
                    final int stepX = this.scaleValue(i, 10, this.ballPosX - this.prevX);
                    final int stepY = this.scaleValue(i, 10, this.ballPosY - this.prevY);
                    if (this.hitRing(this.prevX + stepX, this.prevY + stepY)) {
                        this.ballPosX = this.prevX + stepX;
                        this.ballPosY = this.prevY + stepY;
                        this.ballScreenX = this.projectX(this.ballPosX, this.ballPosY);
                        this.ballScreenY = this.projectY(this.ballPosY);
                        this.nextPhase = 7;
                        break;
                    }
                }
                return 0;
            }
            case 7: {
                this.allMetersFull();
                this.ballSprite.advanceTime(this.frameDelta);
                // When the hit animation finishes the round closes the same way as a throw that
                // leaves the arena.
                if (this.ballSprite.isFinished()) {
                    if (this.meterValues[0] >= this.targetScore) {
                        this.nextPhase = 8;
                        return 0;
                    }
                    if (++this.spawnCount >= 20) {
                        this.spawnCount = this.nextRandom(20);
                    }
                    if (++this.roundCount2 >= 10) {
                        this.roundCount2 = this.nextRandom(10);
                    }
                    this.nextPhase = 4;
                    return 0;
                }
                return 0;
            }
            case 8: {
                // Waits 2000 from the markTime call made on entering phase 8.
                if (this.elapsedExceeds(2000)) {
                    this.nextPhase = 10;
                    return 0;
                }
                return 0;
            }
            case 9: {
                // Waits 500 from markTime, then lays out the field again through phase 2.
                if (this.elapsedExceeds(500)) {
                    this.nextPhase = 2;
                    return 0;
                }
                return 0;
            }
            case 10: {
                return 2;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Tests a 256-unit box at the given point against a ballW by ballH box centred on each ring;
     * rows are checked in order 0, 1, 2 and the first hit scores and returns true.
     */
    private boolean hitRing(final int leftA, final int topA) {
        // Row 2 can be hit only below power 50 and row 1 only below 75, row 0 at any power;
        // reading scaleValue(a, b, c) as a*c/b, ringSlot 5 gives 62, so only rows 0 and 1 count.
        final int power = this.scaleValue(this.ringSlot, 8, 100);
        for (int i = 0; i < ThrowGame.ringTypeCount; ++i) {
            if ((i != 2 || power < 50) && (i != 1 || power < 75)) {
                for (int j = 0; j < ThrowGame.ringCounts[i]; ++j) {
                    if (this.rectsIntersect(leftA, topA, 256, 256, this.ringX[i][j] - (this.ballW >> 1), this.ringY[i][j] - (this.ballH >> 1), this.ballW, this.ballH)) {
                        // outer rings of a row score less than the inner ones
                        int sparkLevel = 3;
                        int points = 17;
                        // The five-ring row scores 10 at the ends, 15 next in and 17 in the
                        // middle; the three-ring row scores 10 and 15, and the single ring 10.
                        if (j == 0 || j == ThrowGame.ringCounts[i] - 1) {
                            sparkLevel = 1;
                            points = 10;
                        }
                        else if (j == 1 || j == ThrowGame.ringCounts[i] - 2) {
                            sparkLevel = 2;
                            points = 15;
                        }
                        this.triggerSpark(this.baseX + this.ballScreenX, this.baseY + this.ballScreenY, sparkLevel);
                        this.meterValues[0] += points;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void applyNextPhase() {
        switch (this.nextPhase) {
            case 1: {
                this.skipAllowed = false;
                this.hintText = GameScreen2.readString(203);
                this.spawnCount = 0;
                this.roundCount2 = 0;
                // With roundCount2 zeroed, swingRange starts at 2000 and swingPhase at 3000, one
                // and a half ranges.
                this.swingRange = 2000 + this.scaleValue(this.roundCount2, 10, -1750);
                this.swingPhase = this.swingRange + (this.swingRange >> 1);
                this.armCharge(new int[] { 55000, 50000, 45000 }[this.level]);
                this.disableCharge();
                break;
            }
            case 2: {
                this.layoutField();
                this.cacheBallLifts();
                this.initMeters();
                this.swingPhase = 0;
                this.swingRange = 2000 + this.scaleValue(this.roundCount2, 10, -1750);
                // Replaces the 0 set above with half the range.
                this.swingPhase = this.swingRange >> 1;
                this.enableCharge();
                break;
            }
            case 3: {
                this.startTutorial();
                break;
            }
            case 4: {
                this.ballPosX = 0;
                // Each throw starts at the centre, 90% of the way along arenaHeight.
                this.ballPosY = this.scaleValue(90, 100, this.arenaHeight);
                this.ballScreenX = this.projectX(this.ballPosX, this.ballPosY);
                this.ballScreenY = this.projectY(this.ballPosY);
                this.initSwing();
                // The angle phase is saved as a share of 1000 and rescaled to the new range, so
                // the aim keeps its place when the period changes; phase 1500 of 2000 is 750,
                // which becomes 1125 of a 1500 range.
                final int scaleValue = this.scaleValue(this.swingPhase, this.swingRange, 1000);
                this.swingRange = 2000 + this.scaleValue(this.roundCount2, 10, -1750);
                this.swingPhase = this.scaleValue(scaleValue, 1000, this.swingRange);
                break;
            }
            case 5: {
                // The triangle wave rises from 0 to swingLimit and back and is scaled to 0 to 8,
                // so swingPos at swingLimit gives power 8; roundCount2 then follows, so ringSlot 8
                // gives roundCount2 10 and swingRange 250.
                this.ringSlot = this.scaleValue(this.swingLimit - Math.abs(this.swingPos - this.swingLimit), this.swingLimit, 8);
                this.roundCount2 = this.scaleValue(this.ringSlot, 8, 10);
                final int scaleValue2 = this.scaleValue(this.swingPhase, this.swingRange, 1000);
                this.swingRange = 2000 + this.scaleValue(this.roundCount2, 10, -1750);
                this.swingPhase = this.scaleValue(scaleValue2, 1000, this.swingRange);
                break;
            }
            case 6: {
                this.ringSlot = this.scaleValue(this.swingLimit - Math.abs(this.swingPos - this.swingLimit), this.swingLimit, 8);
                // The angle triangle wave is cut into 24 steps, then spread over 36, so angle runs
                // from 176 to 212; speed runs from 81 at power 0 to 122 at power 8.
                final int angleStep = this.scaleValue(this.scaleValue(this.swingRange - Math.abs(this.swingPhase - this.swingRange), this.swingRange, 24), 24, 36);
                final int angle = 176 + angleStep;
                final int speed = 81 + this.scaleValue(this.ringSlot, 8, 41);
                // fixed-point velocity, trig samples scaled by 1024
                this.velX = this.cosSample(angle) * speed >> 10;
                this.velY = this.sinSample(angle) * speed >> 10;
                this.prevX = this.ballPosX;
                this.prevY = this.ballPosY;
                break;
            }
            case 7: {
                this.ballSprite.setSequence(1, 1, true);
                break;
            }
            case 8: {
                // Falls through so markTime also runs, starting the timer phase 8 waits on.
                this.skipAllowed = true;
            }
            case 9: {
                this.markTime();
                break;
            }
        }
        this.phase2 = this.nextPhase;
        this.nextPhase = 0;
        // Runs after the switch so the soft keys match the new phase.
        this.stop();
    }

    public final void render(final Graphics graphics) {
        // Nothing is drawn before phase 2, since layoutField has not run; the ball shows in phases
        // 4 to 7 and the banner in phase 8.
        if (this.phase2 <= 1) {
            return;
        }
        this.drawField(graphics);
        if (this.phase2 >= 4 && this.phase2 <= 7) {
            this.paintBall(graphics);
        }
        if (this.phase2 == 8) {
            this.drawBanner(graphics, this.hintText);
        }
    }

    private void layoutField() {
        this.originX = GameScreen2.getScreenWidth() >> 1;
        this.originY = GameScreen2.getScreenHeight();
        final short[] frameData = this.sprites3[0].frameData;
        // Frame entry 0 of the body sprite gives the base offset from the bottom centre of the
        // screen, bodyWidth and floorLevel, and baseX moves to the middle of that width; entry 1
        // supplies gapHeight. A missing entry leaves its fields at earlier values.
        final int offset = this.sprites3[0].findFrameOffset(0);
        if (offset >= 0) {
            this.baseX = this.originX + frameData[offset + 0];
            this.baseY = this.originY + frameData[offset + 1];
            this.bodyWidth = frameData[offset + 2];
            this.floorLevel = frameData[offset + 3];
            this.baseX += this.bodyWidth >> 1;
        }
        final int offset2 = this.sprites3[0].findFrameOffset(1);
        if (offset2 >= 0) {
            this.gapHeight = frameData[offset2 + 2];
        }
        this.ringX = new int[ThrowGame.ringTypeCount][];
        this.ringY = new int[ThrowGame.ringTypeCount][];
        this.ballW = 3840;
        this.ballH = 3840;
        for (int i = 0; i < ThrowGame.ringTypeCount; ++i) {
            this.ringX[i] = new int[ThrowGame.ringCounts[i]];
            this.ringY[i] = new int[ThrowGame.ringCounts[i]];
            for (int j = 0; j < ThrowGame.ringCounts[i]; ++j) {
                // x is the ring's percentage of arenaWidth shifted so 50 lands on 0, e.g. 15 gives
                // 7680 - 25600 = -17920; y is the row's percentage of arenaHeight, e.g. 12 gives
                // 9216.
                this.ringX[i][j] = this.scaleValue(ThrowGame.ringAngles[i][j], 100, this.arenaWidth) - (this.arenaWidth >> 1);
                this.ringY[i][j] = this.scaleValue(ThrowGame.ringRadii[i], 100, this.arenaHeight);
                int currentFrame = 0;
                // The frame follows the same edge tiers as the points in hitRing.
                if (j == 0 || j == ThrowGame.ringCounts[i] - 1) {
                    currentFrame = 1;
                }
                else if (j == 1 || j == ThrowGame.ringCounts[i] - 2) {
                    currentFrame = 2;
                }
                this.ringSprites[i][j].setCurrentFrame(currentFrame);
            }
        }
    }

    // maps an arena position to a screen x offset, narrowing with depth
    private int projectX(final int x, final int depth) {
        // The half-width at that depth is bodyWidth/2 plus a depth share of (gapHeight -
        // bodyWidth)/2, and x is scaled from ±arenaWidth/2 into it.
        return this.scaleValue(x, this.arenaWidth / 2, this.scaleValue(depth, this.arenaHeight, this.gapHeight / 2 - this.bodyWidth / 2) + this.bodyWidth / 2);
    }

    private int projectY(final int y) {
        // Depth maps linearly from 0..arenaHeight onto 0..floorLevel.
        return this.scaleValue(y, this.arenaHeight, this.floorLevel);
    }

    private void drawField(final Graphics graphics) {
        // Draw order sets the layering: tiled backdrop, sprites3[1], meters, sprites3[0], rings,
        // then the aim line on top in phases 4 and 5.
        this.tileSprite(graphics, this.sprites3[2], 0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
        this.sprites3[1].draw(graphics, this.originX, this.originY);
        this.paintMeters(graphics);
        this.sprites3[0].draw(graphics, this.originX, this.originY);
        for (int i = 0; i < ThrowGame.ringTypeCount; ++i) {
            for (int j = 0; j < ThrowGame.ringCounts[i]; ++j) {
                this.ringSprites[i][j].draw(graphics, this.baseX + this.projectX(this.ringX[i][j], this.ringY[i][j]), this.baseY + this.projectY(this.ringY[i][j]));
            }
        }
        switch (this.phase2) {
            case 4:
            case 5: {
                // Same angle formula as phase 6, so the line points where the ball will go; its
                // end lies 30720 arena units along that direction.
                final int angle = 176 + this.scaleValue(this.scaleValue(this.swingRange - Math.abs(this.swingPhase - this.swingRange), this.swingRange, 24), 24, 36);
                final int aimX = this.projectX(this.ballPosX + (this.cosSample(angle) * 30720 >> 10), this.ballPosY + (this.sinSample(angle) * 30720 >> 10));
                final int aimY = this.projectY(this.ballPosY + (this.sinSample(angle) * 30720 >> 10));
                final int startX = this.baseX + this.ballScreenX;
                final int startY = this.baseY + this.ballScreenY;
                final int endX = this.baseX + aimX;
                final int endY = this.baseY + aimY;
                this.drawStripedLine(graphics, startX, startY, endX, endY, 8, 7078066, 16777215);
                // overdraw the lower part of the aim line in the power colour
                graphics.setClip(0, endY + Math.abs(this.scaleValue(this.swingPos - this.swingLimit, this.swingLimit, startY - endY)), GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
                // The clip top moves from startY at power 0 to endY at full power, so more of the
                // line is overdrawn as power rises, while the colour mix amount falls from 256 to
                // 0.
                this.drawStripedLine(graphics, startX, startY, endX, endY, 8, this.mixColor(9502464, 16771584, Math.abs(this.scaleValue(this.swingPos - this.swingLimit, this.swingLimit, 256))), 16777215);
                // Resets to the full screen, not to any earlier clip.
                graphics.setClip(0, 0, GameScreen2.getScreenWidth(), GameScreen2.getScreenHeight());
                break;
            }
        }
    }

    private void cacheBallLifts() {
        // Stores a quarter of each sequence 0 frame's height as the lift paintBall applies, then
        // leaves sequence 1 selected.
        this.ballSprite.setSequence(0, 1, true);
        this.frameOffsets = new int[this.ballSprite.getFrameCount()];
        for (int i = 0; i < this.frameOffsets.length; ++i) {
            this.ballSprite.setCurrentFrame(i);
            this.frameOffsets[i] = this.ballSprite.getHeight() / 4;
        }
        this.ballSprite.setCurrentFrame(0);
        this.ballSprite.setSequence(1, 1, true);
    }

    private void paintBall(final Graphics graphics) {
        if (this.phase2 != 7) {
            this.ballSprite.setSequence(0, 1, true);
            final int frameCount = this.ballSprite.getFrameCount();
            int frame;
            // Deeper balls take lower frames: with 4 frames, a ball at 90% of arenaHeight gets 3 -
            // 3 = 0 and one at y 0 gets frame 3; the result is clamped.
            if ((frame = frameCount - 1 - this.scaleValue(this.ballPosY, this.arenaHeight, frameCount)) < 0) {
                frame = 0;
            }
            else if (frame >= frameCount) {
                frame = frameCount - 1;
            }
            this.ballSprite.setCurrentFrame(frame);
        }
        // Phase 9 hides the ball; phase 7 keeps the frame set by the hit animation.
        if (this.phase2 != 9) {
            this.ballSprite.draw(graphics, this.baseX + this.ballScreenX, this.baseY + this.ballScreenY - this.frameOffsets[this.ballSprite.currentFrame]);
        }
    }

    private void initMeters() {
        // Both meters restart empty whenever phase 2 lays out the field.
        this.meterValues = new int[2];
        this.meterShown = new int[2];
        this.meterWidths = new int[] { this.meterSprites[0].getWidth(), this.meterSprites[1].getWidth() };
        this.meterOffset = 0;
        this.screenWidth = GameScreen2.getScreenWidth();
    }

    private boolean allMetersFull() {
        if (this.meterValues != null) {
            // Meter 1 mirrors charge as a share of targetScore; each call moves every shown value
            // one unit toward its target and steps that meter's sprite.
            this.meterValues[1] = this.scaleValue(GameScene.charge, GameScene.chargeThreshold, this.targetScore);
            for (int i = 0; i < this.meterValues.length; ++i) {
                if (this.meterValues[i] > this.meterShown[i]) {
                    this.meterSprites[i].advanceTime(this.frameDelta);
                    ++this.meterShown[i];
                }
            }
            // True only once meter 1 is shown at targetScore, not merely when its value reaches
            // it.
            if (this.meterValues[1] == this.meterShown[1] && this.meterValues[1] >= this.targetScore) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    private void paintMeters(final Graphics graphics) {
        if (this.meterValues != null) {
            // Meter 1 is drawn first so meter 0 lies over it.
            for (int i = this.meterValues.length - 1; i >= 0; --i) {
                final int track = this.screenWidth - this.meterWidths[i];
                // x slides from meterOffset + width/2 + track at zero to meterOffset + width/2 at
                // targetScore; a 240-pixel screen and 40-pixel meter give track 200 and x 220, 120
                // and 20 for shown 0, 135 and 270.
                this.meterSprites[i].draw(graphics, this.meterOffset + (this.meterWidths[i] >> 1) + track - this.scaleValue(this.meterShown[i], this.targetScore, track), this.originY);
            }
        }
    }

    private void initSwing() {
        // The power swing shortens as spawnCount grows: 0 gives 2000, 10 gives 1250.
        this.swingLimit = 2000 + this.scaleValue(this.spawnCount, 20, -1500);
        this.swingPos = 0;
    }

    private void advanceSwing() {
        this.swingPos += this.frameDelta;
        // Wraps at twice swingLimit, so the triangle wave read in phases 5 and 6 covers one rise
        // and fall.
        this.swingPos %= this.swingLimit << 1;
    }
}

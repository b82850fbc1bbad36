/*
 * A rhythm scene that loads six polygon shapes, turns the chosen one into a fixed-point path, and
 * moves a target along it over time. Pressing mapped key 53 throws a ball at the target's last
 * drawn screen position. After four flight frames, the path point's distance from (HIT_X, HIT_Y)
 * decides hit or miss. setStage must run stages 0 to 4 first, because start needs the shapes and
 * stage 4 reads the background from stage 0. The modes then run 1, 3, 4 (back to 3), and finally
 * 5, where updateState returns 2.
 */
import javax.microedition.lcdui.Graphics;

public final class RhythmScreen2 extends GameScene {
    /**
     * Resource ids of the six shapes, indexed by trackIndex.
     */
    public static final int[] kShapeIds = {0x10010, 0x10011, 0x10012, 0x10013, 0x10014, 0x10015};

    /**
     * Decoded vertex coordinates per shape; buildTrackPath overwrites vertex 0 of the chosen shape
     * with the hit point.
     */
    public int[][] kShapeX = new int[6][];
    public int[][] kShapeY = new int[6][];

    // Rasterizes the closed polygon (kA, kB) into 12-bit fixed-point points; unused tail entries are zeroed.
    private static void buildPath(int[] kA, int[] kAB, int[] kB, int[] kBB) {
        // Coordinates are shifted left by 12 (4096 per unit), so vertex (10, 20) starts at x =
        // 40960, y = 81920. Each edge runs to the next vertex, and the last edge wraps back to
        // vertex 0.
        int p = 0;
        int x = 0;
        int nextX = 0;
        int y = 0;
        int nextY = 0;
        int a = 0;
        int b = 0;
        for (int h = 0; h < kA.length; h++) {
            if (h == 0) {
                x = kA[h] << 12;
                y = kB[h] << 12;
            }
            if (h == kA.length - 1) {
                nextX = kA[0] << 12;
                nextY = kB[0] << 12;
            } else {
                nextX = kA[h + 1] << 12;
                nextY = kB[h + 1] << 12;
            }
            // Angle of the edge from this vertex to the next, in whole units; after the first
            // vertex, x/y carry over from where the previous edge's walk stopped.
            int angle = atan((nextY - y) >> 12, (nextX - x) >> 12);
            int dx = (8192 * cosSample(angle)) >> 8;
            int dy = (8192 * sinSample(angle)) >> 8;
            // On an edge with no change along one axis, that axis steps by 1 fixed-point unit
            // instead of the sampled value.
            if (x == nextX) dx = 1;
            if (y == nextY) dy = 1;
            // Points stop being written once the output array is full; the later checks against
            // kAB.length guard the same limit.
            if (p >= kAB.length) break;
            kAB[p] = x;
            kBB[p++] = y;
            // The walk continues while neither axis distance to the next vertex grows, so it ends
            // one step past the closest approach. The next edge starts from that overshoot.
            a = Math.abs((nextX - x) >> 12);
            b = Math.abs((nextY - y) >> 12);
            int a2 = a;
            int b2 = b;
            while (a <= a2 && b <= b2) {
                x += dx;
                y += dy;
                if (p >= kAB.length) break;
                kAB[p] = x;
                kBB[p++] = y;
                a2 = a;
                b2 = b;
                a = Math.abs((nextX - x) >> 12);
                b = Math.abs((nextY - y) >> 12);
            }
        }
        // A zero x after the last point marks the path end, which updateIdle uses to wrap the
        // target back to the start.
        int i = p;
        while (i < kAB.length) {
            kAB[i] = 0;
            kBB[i++] = 0;
        }
    }

    /**
     * Hit point in the shape coordinate space; render maps that space to the screen by scale/1000,
     * so coordinates run roughly 0 to 1000.
     */
    private static final int HIT_X = 500;
    private static final int HIT_Y = 500;
    private static final int kModes = 6;

    public int mode;
    public int prevMode;
    public int heroHeight;
    public int hitWindow;
    public int[] laneThresholds = new int[4];
    public int[] laneDelayA = new int[4];
    public int[] laneTempo = new int[4];
    public int[] laneWindow = new int[4];
    public int[] laneRest = new int[4];
    public boolean needReload = false;
    public boolean missed;
    public boolean hitting;
    public int ticks;
    public int lane = 0;
    public int cooldown;
    public int holdTime;
    public int pathDistance;
    public int segment;
    public int trackIndex = 0;

    /**
     * Vertical hero offsets per row, read from background frame data in stage 4 and indexed in
     * render.
     */
    public int[] rowOffsets = new int[kModes];
    public int startBeat;
    public int beat;
    public int beatCount;
    public int score;
    public int lives = 3;

    public boolean hasHit = false;
    public int offsetX;
    public int offsetY;
    public int targetX;
    public int targetY;
    public int startX;
    public int startY;
    public int fromX;
    public int fromY;
    public int curX;
    public int curY;
    public int dragFrames;

    public int[] xs;
    public int[] ys;
    /**
     * Path points in 12-bit fixed point, indexed by segment; a zero x marks the end.
     */
    public int[] pathX = new int[2000];
    public int[] pathY = new int[2000];
    public Sprite titleSprite;
    public Sprite heroSprite;
    public Sprite background;
    public Sprite[] laneSprites;
    public Sprite glowSprite;
    public Sprite resultSprite;
    public Sprite[] buttonSprites;
    public Sprite groundSprite;

    public RhythmScreen2(int startLevel) {
        this.roundScore = 0;
        // Each start level adds six beats, so level 2 starts at 12, and updateIdle's speed bonus
        // min(beatCount / 6, 3) begins at 2.
        this.startBeat = startLevel * 6;
    }

    /**
     * Staged loading. Stage 0 fills the shapes and background that start and stage 4 depend on.
     */
    public final void setStage(int s) {
        switch (s) {
            case 0:
                for (int i = 0; i < this.kShapeX.length; i++) {
                    byte[] data = GameScreen2.getResourceBytes(kShapeIds[i]);

                    // Each vertex uses 4 bytes, and the final 4 bytes are not read: 28 bytes give
                    // 6 vertices.
                    this.kShapeX[i] = new int[data.length / 4 - 1];
                    this.kShapeY[i] = new int[data.length / 4 - 1];
                    this.kShapeX[i][0] = -1;
                    this.kShapeY[i][0] = -1;

                    int p = 0;
                    for (int j = 0; j < this.kShapeX[i].length; j++) {
                        this.kShapeX[i][j] = data[p];
                        if (this.kShapeX[i][j] < 0) {
                            this.kShapeX[i][j] += 256;
                        }
                        // Each coordinate is a 16-bit value: an unsigned low byte plus a signed
                        // high byte shifted left 8. Bytes 0x2C, 0x01 give 44 + 256 = 300.
                        this.kShapeX[i][j] = Math.abs(this.kShapeX[i][j]) + (data[p + 1] << 8);
                        p += 2;
                        this.kShapeY[i][j] = data[p];
                        if (this.kShapeY[i][j] < 0) {
                            this.kShapeY[i][j] += 256;
                        }
                        this.kShapeY[i][j] = Math.abs(this.kShapeY[i][j]) + (data[p + 1] << 8);
                        p += 2;
                    }
                }

                buildTrackPath();

                GameScreen2.readString(10);
                this.background = createSprite(65639, true);
                break;
            case 1:
                this.titleSprite = createSprite(65636, true);
                this.heroSprite = createSprite(new int[]{65632, 65633, 65634, 65635}, true);

                // Cached so render can place the hero below its row offset.
                this.heroHeight = this.heroSprite.getHeight();
                break;
            case 2:
                this.groundSprite = createSprite(131081, false);
                this.resultSprite = createSprite(65652, true);
                break;
            case 3:
                this.buttonSprites = new Sprite[2];
                this.buttonSprites[0] = createSprite(65711, true);
                this.buttonSprites[1] = createSprite(65712, true);
                break;
            case 4:
                // Each of the four lane sprites is built from three image ids.
                int[] kLaneSpriteIds1 = {65640, 65649, 65644};
                int[] kLaneSpriteIds2 = {65638, 65647, 65643};
                int[] kLaneSpriteIds3 = {65641, 65648, 65650};
                int[] kLaneSpriteIds4 = {65642, 65646, 65645};
                this.laneSprites = new Sprite[4];
                this.laneSprites[0] = createSprite(kLaneSpriteIds1, false);
                this.laneSprites[1] = createSprite(kLaneSpriteIds2, false);
                this.laneSprites[2] = createSprite(kLaneSpriteIds3, false);
                this.laneSprites[3] = createSprite(kLaneSpriteIds4, false);

                this.glowSprite = createSprite(65637, true);

                // Frame 0 of each lane sprite carries four values after two skipped entries. The
                // third of them, laneWindow, sets the lane's hit thresholds in updateIdle.
                for (int i = 0; i < 4; i++) {
                    this.laneSprites[i].setSequence(0, 1, false);
                    this.laneSprites[i].setCurrentFrame(0);
                    short[] data = this.laneSprites[i].frameData;
                    int p = this.laneSprites[i].getFrameDataOffset();
                    p += 2;
                    this.laneDelayA[i] = data[p++];
                    this.laneTempo[i] = data[p++];
                    this.laneWindow[i] = data[p++];
                    this.laneRest[i] = data[p];
                }

                // Background frame 0 holds seven five-value records after one skipped entry. A
                // record with type 0 gives the hit centre as x plus half the width (b1 = 40, b3 =
                // 20 gives offsetX = 50). Other types store their y in rowOffsets[type - 1].
                this.background.setCurrentFrame(0);
                short[] data = this.background.frameData;
                int p = this.background.getFrameDataOffset();
                p++;
                for (int i = 0; i < 7; i++) {
                    short b0 = data[p++];
                    short b1 = data[p++];
                    short b2 = data[p++];
                    short b3 = data[p++];
                    short b4 = data[p++];
                    if (b0 == 0) {
                        this.offsetX = b1 + (b3 >> 1);
                        this.offsetY = b2 + (b4 >> 1);
                    } else {
                        this.rowOffsets[b0 - 1] = b2;
                    }
                }

                // Mode 1 keeps render idle until the next updateState finishes setup.
                setMode(1);
                break;
        }
    }

    public final void stop() {
        GameScreen2.clearSelection();

        // The soft key is set only once play has reached mode 3 or later and no tutorial is
        // running.
        if (this.mode >= 3 && !this.tutorialActive) {
            GameScreen2.setSoftKey(9, 0);
        }
    }

    /**
     * Returns 0 to keep running and 2 when the round ends, either from mode 5 or from updateIdle.
     */
    public final int updateState(int delta) {
        int scale = Config.getMinScreenSize();
        switch (this.mode) {
            case 1:
                // Resets beats to the level start and arms the charge that isChargeReady later
                // checks to end the round.
                this.beat = this.beatCount = this.startBeat;

                armCharge(50000);
                startTutorial();
                setMode(3);
                break;
            case 3:
                if (!this.tutorialActive) {
                    return updateIdle(delta);
                }
                break;
            case 4:
                // Ball flight runs from the bottom centre toward the target captured at throw
                // time, over frames 0 to 4. It resolves on the update after frame 4.
                this.curX = startX + scaleValue(dragFrames, 4, this.fromX - startX);
                this.curY = startY + scaleValue(dragFrames, 4, this.fromY - startY);
                this.dragFrames++;
                if (this.dragFrames > 4) {
                    if (!this.hasHit) {
                        this.hasHit = true;
                    }

                    // Distance is measured in path space between the hit point and the target's
                    // current path point, so the result depends on where the target is when the
                    // ball lands.
                    int dis = approxMagnitude(HIT_X - (this.pathX[this.segment] >> 12), HIT_Y - (this.pathY[this.segment] >> 12));
                    if (this.cooldown > 0 || dis >= this.hitWindow / 2) {
                        if (this.cooldown <= 0) {
                            startFlash(this.fromX, this.fromY);
                            setMode(this.prevMode);
                            hitting = false;
                            missed = true;
                            // A miss costs a life and one beat, and the following cooldown of 300
                            // or 2200 still applies.
                            this.lives--;
                            this.beat -= 1;
                            resetCounters();
                        }
                    } else {
                        setMode(this.prevMode);
                        this.hitting = true;
                        // A hit flags a reload, so the next time the path wraps it switches to the
                        // next shape.
                        this.needReload = true;
                        this.score += 100;
                        // Same layout as render. With screen 240×320 and scale 240, ox = 0, oy =
                        // 80, and the bottom centre is (120, 320). The spark sits scale/8 above
                        // the hit centre.
                        int ox = GameScreen2.getScreenWidth() - scale >> 1;
                        int oy = GameScreen2.getScreenHeight() - scale;
                        int cx = ox + (scale >> 1);
                        int cy = oy + scale;
                        int bx = cx + this.offsetX;
                        int by = cy + this.offsetY - (scale >> 3);
                        if (comboLevel(dis) == 4) {
                            nextRandom(3);
                        }
                        startSpark(bx, by, 1);
                        startPulse(this.fromX, this.fromY);
                        this.beat++;
                        this.beatCount++;
                        if (this.beatCount >= 3) {
                            Config.hintShown[2] = 1;
                        }
                        // Every third beat plays hero sequence 3. Otherwise beatCount % 3 of 1 or
                        // 2 picks hero sequence 0 or 1, and lane laneFor(dis) plays sequence 1.
                        if (this.beatCount % 3 == 0) {
                            this.heroSprite.setSequence(3, 1, false);
                            this.laneSprites[this.lane].setSequence(2, 1, false);
                        } else {
                            int dr = (this.beatCount % 3) / 2;
                            this.heroSprite.setSequence(dr, -1, false);
                            this.missed = true;
                            this.laneSprites[laneFor(dis)].setSequence(1, 1, false);
                            this.laneSprites[this.lane].setSequence(2, 1, false);
                        }
                    }
                    // Cooldown is in the same units as delta. While it is positive, throws are
                    // refused and the button is hidden; the longer pause follows every third beat.
                    if (this.beatCount % 3 == 0) {
                        this.cooldown = 2200;
                    } else {
                        this.cooldown = 300;
                    }
                }
                break;
            case 5:
                // setMode(5) zeroed cooldown, so any non-negative delta returns 2 on this first
                // update.
                this.cooldown -= delta;
                if (this.cooldown <= 0) {
                    return 2;
                }
                break;
        }
        return 0;
    }

    /**
     * Scans lanes from 3 down to 0 and returns the first whose half threshold exceeds dist. On a
     * hit, dis is below the current lane's half window, so the result is at most 3.
     */
    private int laneFor(int dist) {
        for (int i = 3; i >= 0; i--) {
            if (dist < this.laneThresholds[i] >> 1) {
                return i;
            }
        }
        return 5;
    }

    /**
     * Gives lane index plus one for the first matching lane scanned from 3 downward, and 1 if none
     * matches. Mode 4 only tests it for 4.
     */
    private int comboLevel(int i) {
        int val = 4;
        for (int a = 3; a >= 0; a--) {
            if (i < this.laneThresholds[a] >> 1) {
                return val;
            }
            val--;
        }
        return 1;
    }

    private int updateIdle(int i) {
        int a = Config.getMinScreenSize();
        // A new lane is picked once the cooldown ends or the lane's animation finishes. It is
        // beatCount % 3, which is already at most 2.
        if (this.cooldown <= 0 || this.laneSprites[this.lane].isFinished()) {
            this.holdTime = 0;
            this.laneSprites[this.lane].setSequence(0, 1, false);
            this.lane = Math.min(this.beatCount % 3, 2);
        }

        // Converts the lane window into path space. A window of 60 at screen size 240 gives 250,
        // so hits need a distance below 125.
        this.hitWindow = this.laneWindow[this.lane] * 1000 / a;

        for (int k = 0; k < 4; k++) {
            this.laneThresholds[k] = this.laneWindow[k] * 1000 / a;
        }

        int fast = Math.min(this.beatCount / 6, 3);
        // The path advances by delta plus a speed bonus of up to 3/16. With delta 50 and fast 2,
        // that is 50 + 6 = 56. Every 10 units move the target one path point.
        this.pathDistance += i + (i * fast >> 4);
        if (this.cooldown > 0) {
            this.cooldown -= i;
            // holdTime grows with time during cooldown and shifts lane sprites in sequence 2
            // downward in render.
            this.holdTime += (i * (a >> 1)) >> 8;
        } else {
            this.missed = false;
        }
        this.segment = this.pathDistance / 10;
        // Hitting the zero end marker wraps the target to the start. The shape changes, cycling
        // through six, only if a hit flagged a reload.
        if (this.pathX[this.segment] == 0) {
            this.pathDistance = 0;
            this.segment = 0;
            if (this.needReload) {
                this.trackIndex = (this.trackIndex + 1) % 6;
                buildTrackPath();
            }
        }

        if (this.cooldown <= 0 && this.heroSprite.isFinished()) {
            this.heroSprite.setSequence(0, -1, false);
        }
        this.heroSprite.advanceTime(i);
        if (this.cooldown > 0 && this.hitting) {
            this.glowSprite.advanceTime(i);
        } else {
            this.glowSprite.setCurrentFrame(0);
        }
        // Finished lane animations return to sequence 0 only when no cooldown is running or after
        // a miss.
        if (this.cooldown <= 0 || this.missed) {
            for (int l = 0; l < 4; l++) {
                this.laneSprites[l].advanceTime(i);
                if (this.laneSprites[l].isFinished()) {
                    this.laneSprites[l].setSequence(0, 1, false);
                }
            }
        } else {
            for (int l = 0; l < 4; l++) {
                this.laneSprites[l].advanceTime(i);
            }
        }
        this.ticks++;
        // The round ends only when the charge is ready and no cooldown remains.
        if (isChargeReady() && this.cooldown <= 0) {
            setMode(5);
            return 2;
        }
        return 0;
    }

    public final void render(Graphics g) {
        if (this.mode == 1) {
            return;
        }
        int scale = Config.getMinScreenSize();
        int width = GameScreen2.getScreenWidth();
        int height = GameScreen2.getScreenHeight();
        MenuList.fillGradient(g, 0, 0, width, height, 6344959, 16744576, 4);

        // The play area is a square the size of the smaller screen side, anchored at the bottom
        // centre (cx, cy).
        int ox = width - scale >> 1;
        int oy = height - scale;
        int cx = ox + (scale >> 1);
        int cy = oy + scale;

        drawGround(g);

        this.titleSprite.draw(g, cx, cy);

        // Picks the hero's row offset; row 5 is used during the cooldown after a third-beat hit.
        int dr = this.beatCount % 3;
        if (this.cooldown > 0 && this.hitting && this.beatCount % 3 == 0) {
            dr = 5;
        }
        this.heroSprite.draw(g, cx, cy + this.rowOffsets[dr] + this.heroHeight);

        this.background.draw(g, cx, cy);

        this.glowSprite.draw(g, cx, cy);

        // Path coordinates map to the screen as coordinate × scale / 1000, shifted by half the
        // scale. The hit point (500, 500) therefore lands at the hit centre (cx + offsetX, cy +
        // offsetY).
        int ew = 500 * scale / 1000;
        int eh = 500 * scale / 1000;
        int ox2 = this.offsetX - ew;
        int oy2 = this.offsetY - eh;
        int bx = cx + this.offsetX;
        int by = cy + this.offsetY;
        // Lanes draw from 3 down to the current lane, so lower lanes appear on top. Lanes in
        // sequence 2 are shifted down by holdTime.
        for (int i = 3; i >= this.lane; i--) {
            int t = by;
            if (this.laneSprites[i].getSequenceIndex() == 2) {
                by += this.holdTime;
            }
            this.laneSprites[i].draw(g, bx, by);
            by = t;
        }

        int xx = cx + ox2 + (this.pathX[this.segment] >> 12) * scale / 1000;
        int yy = cy + oy2 + (this.pathY[this.segment] >> 12) * scale / 1000;
        // Stored so throwBall aims at the position drawn last.
        this.targetX = xx;
        this.targetY = yy;
        if (this.cooldown <= 0 && this.mode != 5) {
            this.buttonSprites[hitSlot()].draw(g, xx, yy);
        }

        if (this.mode == 4) {
            int frames = this.resultSprite.getFrameCount();
            // The ball's frame advances across all result frames as dragFrames goes from 0 to 4.
            this.resultSprite.setCurrentFrame(scaleValue(this.dragFrames, 4, frames - 1));
            this.resultSprite.draw(g, this.curX, this.curY);
        }
    }

    public final void onKey(int key, int action) {
        int i = GameScreen2.mapKeyCode(key);
        // Only action 0 with mapped key 53 is handled.
        if (action == 0) {
            switch (i) {
                case 53:
                    throwBall();
                    break;
            }
        }
    }

    private void throwBall() {
        // Throws are accepted only in play mode 3 with no cooldown.
        if (this.mode != 3 || this.cooldown > 0) {
            return;
        }

        // The ball starts at the bottom centre of the screen.
        this.curX = this.startX = GameScreen2.getScreenWidth() >> 1;
        this.curY = this.startY = GameScreen2.getScreenHeight();
        this.dragFrames = 0;
        this.fromX = this.targetX;
        this.fromY = this.targetY;
        this.hasHit = false;

        setMode(4);
    }

    public final void start() {
        // Resets to the first shape and the level's start beat, then enters mode 1 so the next
        // update arms the round.
        resetGame();
        this.trackIndex = 0;
        buildTrackPath();
        this.beatCount = this.beat = this.startBeat;
        setMode(1);
    }

    private void buildTrackPath() {
        // xs and ys share storage with the shape arrays, so setting vertex 0 changes the stored
        // shape itself. Every path therefore begins at the hit point.
        this.xs = this.kShapeX[this.trackIndex];
        this.ys = this.kShapeY[this.trackIndex];
        this.xs[0] = HIT_X;
        this.ys[0] = HIT_Y;
        buildPath(this.xs, this.pathX, this.ys, this.pathY);
        this.needReload = false;
    }

    private void setMode(int i) {
        // prevMode lets mode 4 return to whichever mode started the throw.
        this.prevMode = this.mode;
        this.mode = i;
        if (i == 5) {
            this.cooldown = 0;
        }
    }

    /**
     * Returns button frame 1 when the target is within half the hit window on both axes and by
     * approxMagnitude, and frame 0 otherwise.
     */
    private int hitSlot() {
        int xx = this.pathX[this.segment] >> 12;
        int yy = this.pathY[this.segment] >> 12;

        int dx = Math.abs(HIT_X - xx);
        boolean inX = dx < this.hitWindow >> 1;
        int dy = Math.abs(HIT_Y - yy);
        boolean inY = dy < this.hitWindow >> 1;
        if (!(inX && inY && approxMagnitude(HIT_X - xx, HIT_Y - yy) < this.hitWindow / 2)) {
            return 0;
        }
        return 1;
    }

    private void drawGround(Graphics g) {
        int width = GameScreen2.getScreenWidth();
        int row = GameScreen2.getScreenHeight();

        // i becomes the smallest odd tile count whose total width reaches the screen width; width
        // 240 with 100-pixel tiles gives 3.
        int i = 1;
        while (width > i * this.groundSprite.getWidth()) {
            i += 2;
        }

        // Each pass advances a twice and draws one tile offset left and one offset right of centre
        // by a × tileWidth / 2.
        for (int a = 0; a < i; a++) {
            this.groundSprite.draw(g, (width >> 1) - (a * this.groundSprite.getWidth() >> 1), row);
            a++;
            this.groundSprite.draw(g, (width >> 1) + (a * this.groundSprite.getWidth() >> 1), row);
        }
    }
}

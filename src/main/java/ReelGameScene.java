/*
 * Runs a four-slot tapping game: targets rise in random slots, wait, then sink, and the player
 * hits a raised target with one of four keys. Loading goes through setStage 0, 1 and 2, which read
 * labels, sprites and the slot rectangles. State changes are queued in pendingState and applied at
 * the start of updateState, which then calls stop. updateState moves each slot through states 1 to
 * 5, spawns targets at gaps that shrink as heat rises, advances every per-slot sprite and returns
 * 2 once isChargeReady reports true. render draws the board and the active slots at the positions
 * pressSlot also uses for its effects.
 */
import javax.microedition.lcdui.Graphics;

public final class ReelGameScene extends GameScene {
	/**
	 * Slot states 1 to 5 pick column state-1 of the slot's lanePatterns row, and that entry names
	 * the sprite in frames[slot]. For example, kind 2 in state 4 uses lanePatterns[2][3] = 8. The
	 * sprite is reset to frame 0 so its animation plays from the start.
	 */
	private void setSlotState(int slotIndex, int newState) {
        slotState[slotIndex] = newState;
        frames[slotIndex][lanePatterns[slotKind[slotIndex]][slotState[slotIndex] - 1]].setSequence(0, 1, false);
        frames[slotIndex][lanePatterns[slotKind[slotIndex]][slotState[slotIndex] - 1]].setCurrentFrame(0);
    }
	/**
	 * Runs after each queued state is applied; only state 2, the play state, sets soft key 9.
	 */
	public final void stop() {
        GameScreen2.clearSelection();
        switch (state) {
            case 2:
                GameScreen2.setSoftKey(9, 0);
                return;
            default:
                return;
        }
    }
	/**
	 * Only action 0 is handled. Key 52 (left) hits slot 0 and key 54 (right) hits slot 1; key 50
	 * hits slot 2 and key 56 hits slot 3.
	 */
	public final void onKey(int key, int action) {
        if (action == 0) {
            switch (GameScreen2.mapKeyCode(key)) {
                case 54:
                    pressSlot(1);
                    break;
                case 52:
                    pressSlot(0);
                    break;
                case 56:
                    pressSlot(3);
                    break;
                case 50:
                    pressSlot(2);
            }
        }		
	}
	/**
	 * pendingState 1 makes the next updateState enter state 1, which starts the round.
	 */
	public final void start() {
        resetGame();
        heat = 0;
        hits = 0;
        slotState[0] = 0;
        slotState[1] = 0;
        slotState[2] = 0;
        slotState[3] = 0;
        pendingState = 1;
        state = 0;
    }
	public final void setStage(int stage) {
        int i;
        if (stage == 0) {
            for (i = 0; i < 4; i++) {
                slotLabels[i] = GameScreen2.readString(labelIds[i]);
            }
            background = createSprite(65624, true);
            pendingState = 0;
            state = 0;
        } else if (stage == 1) {
            // Sprite 0 is the board and stays in loadedSprites. Every other sprite is copied once
            // per slot so each slot animates on its own, and the shared original is then dropped.
            // frames[slot][0] therefore stays null, which the advance loop in updateState skips.
            for (i = 0; i < spriteIds.length; i++) {
                loadedSprites[i] = createSprite(spriteIds[i], loadFlags[i]);
                if (i > 0) {
                    frames[0][i] = loadedSprites[i].copy();
                    frames[1][i] = loadedSprites[i].copy();
                    frames[2][i] = loadedSprites[i].copy();
                    frames[3][i] = loadedSprites[i].copy();
                    loadedSprites[i] = null;
                }
            }
        } else if (stage == 2) {
            // Reads the slot rectangles from frame 0 of the board. One leading short is skipped,
            // then come four records of slot index, x, y, width and height, all relative to the
            // draw origin. Each record's own index picks the slot, so record order does not
            // matter.
            loadedSprites[0].setCurrentFrame(0);
            short[] data = loadedSprites[0].frameData;
            int pos = loadedSprites[0].getFrameDataOffset() + 1;
            for (i = 0; i < 4; i++) {
                short slot = data[pos++];
                offsetX[slot] = data[pos++];
                offsetY[slot] = data[pos++];
                width[slot] = data[pos++];
                height[slot] = data[pos++];
            }
            ready = Config.hintShown[4] == 0;
            pendingState = 1;
        }
    }

    public final int updateState(int deltaTime) {
        int result = 0;
        // Once hits reaches 4, ready stays false for the rest of the round.
        ready = ready && hits < 4;
        // A queued state takes effect here, and the frame ends without ticking the slots or
        // sprites.
        if (pendingState != 0) {
            applyPendingState();
            return 0;
        }
        int slotUsed;
        switch (state) {
            case 1:
                // State 1 lasts a single frame and hands over to state 2 through pendingState.
                roundScore = 0;
                armCharge(25000);
                startTutorial();
                pendingState = 2;
                break;
            case 2:
                // No timers run while the tutorial is active. elapsed clears hitStreak every 2000
                // ms, unless a streak-completing hit has already reset it.
                if (!tutorialActive) {
                    spawnTimer -= deltaTime;
                    elapsed += deltaTime;
                    if (elapsed > 2000) {
                        elapsed = 0;
                        hitStreak = 0;
                    }
                    for (slotUsed = 0; slotUsed < 4; slotUsed++) {
                        // Slot lifecycle: 1 rises until its animation finishes, and 2 stays up and
                        // hittable until slotTimer, counted from spawn, passes slotDuration - 100.
                        // 3 sinks until finished and then empties. 4 (hit) and 5 (miss) play once
                        // and then empty, except that a hit on kind 2 or higher sinks through
                        // state 3.
                        if (slotState[slotUsed] > 0) {
                            slotTimer[slotUsed] = slotTimer[slotUsed] + deltaTime;
                            switch (slotState[slotUsed]) {
                                case 1:
                                    if (frames[slotUsed][lanePatterns[slotKind[slotUsed]][slotState[slotUsed] - 1]].isFinished()) {
                                        setSlotState(slotUsed, 2);
                                        break;
                                    }
                                    break;
                                case 2:
                                    if (slotTimer[slotUsed] > slotDuration[slotUsed] - 100) {
                                        setSlotState(slotUsed, 3);
                                        break;
                                    }
                                    break;
                                case 3:
                                    if (frames[slotUsed][lanePatterns[slotKind[slotUsed]][slotState[slotUsed] - 1]].isFinished()) {
                                        slotDuration[slotUsed] = 0;
                                        slotTimer[slotUsed] = 0;
                                        slotState[slotUsed] = 0;
                                        break;
                                    }
                                    break;
                                case 4:
                                    if (frames[slotUsed][lanePatterns[slotKind[slotUsed]][slotState[slotUsed] - 1]].isFinished()) {
                                        if (slotKind[slotUsed] >= 2) {
                                            setSlotState(slotUsed, 3);
                                            break;
                                        }
                                        slotState[slotUsed] = 0;
                                        break;
                                    }
                                    break;
                                case 5:
                                    if (frames[slotUsed][lanePatterns[slotKind[slotUsed]][slotState[slotUsed] - 1]].isFinished()) {
                                        slotState[slotUsed] = 0;
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A new target is due, and the delay is added to the negative timer so any
                    // overshoot carries over. tier is heat / 2; e.g. at the default level with
                    // heat 10, tier 5 gives 1500 - 150 = 1350 plus nextRandom(1200 - 420 = 780).
                    if (spawnTimer < 0) {
                        int tier = heat >> 1;
                        spawnTimer = spawnTimer + (baseDelay - (tier + 1) * delayStep + nextRandom(minDelay - (tier + 1) * minStep));
                        // A random start slot is probed forward. With four slots, any free slot is
                        // found within three steps. attempts reaches 5 only when every slot is
                        // busy, and then nothing spawns.
                        slotUsed = nextRandom(4);
                        int attempts = 0;
                        while (slotState[slotUsed] != 0 && attempts < 5) {
                            slotUsed = (slotUsed + 1) % 4;
                            attempts++;
                        }
                        if (attempts < 5) {
                            // The time a target stays up shrinks with tier, e.g. 3000 - 6 * 45 =
                            // 2730 ms at tier 5 on the default level.
                            slotDuration[slotUsed] = waveDelay - (tier + 1) * waveStep;
                            slotTimer[slotUsed] = 0;
                            slotKind[slotUsed] = 0;
                            if (nextRandom(tier + 1) > 10) {
                                slotKind[slotUsed] = 2;
                            }
                            setSlotState(slotUsed, 1);
                            break;
                        }
                    }
                }
                break;
            // State 3 re-queues state 1, which restarts the round.
            case 3:
                pendingState = 1;
                break;
            default:
                break;
        }
        // Every per-slot sprite advances each frame, whether it is shown or not. Sprites 3, 6 and
        // 8 are the miss and hit animations in lanePatterns. They are capped at 75 ms per step so
        // a long frame cannot skip past their frames.
        for (slotUsed = 0; slotUsed < 4; slotUsed = slotUsed + 1) {
            for (int j = 0; j < frames[slotUsed].length; j++) {
                if (frames[slotUsed][j] != null) {
                    int step = deltaTime;
                    if ((j == 3 || j == 6 || j == 8) && step > 75) {
                        step = 75;
                    }
                    frames[slotUsed][j].advanceTime(step);
                }
            }
        }
        if (isChargeReady()) {
            result = 2;
        }
        return result;
    }

    private void applyPendingState() {
        state = pendingState;
        pendingState = 0;
        stop();
    }
	public final void render(Graphics g) {
        // Nothing is drawn before state 1.
        if (state >= 1) {
        	int slot;
            int unitLen = Config.getMinScreenSize();
            int screenWidth = GameScreen2.getScreenWidth();
            int screenHeight = GameScreen2.getScreenHeight();
            // originX is the screen centre, e.g. width 320 and unit 240 give 40 + 120 = 160.
            // originY is the bottom edge, and both values are stored for pressSlot.
            originX = ((screenWidth - unitLen) >> 1) + (unitLen >> 1);
            originY = (screenHeight - unitLen) + unitLen;
            tileSprite(g, background, 0, 0, screenWidth, screenHeight);
            loadedSprites[0].draw(g, originX, originY);
            for (slot = 0; slot < 4; slot++) {
            	int x = originX + offsetX[slot] + (width[slot] >> 1);
            	int y = originY + offsetY[slot] + (height[slot] >> 1);
                // Each active slot draws its current sprite at the centre of its rectangle.
                if (slotState[slot] != 0) {
                    frames[slot][lanePatterns[slotKind[slot]][slotState[slot] - 1]].draw(g, x, y);
                }
            }
        }
    }

    /**
     * Only a target in state 2 can be hit. A kind below 2 scores: heat rises by 3 while below
     * limit and by 1 after that, and hits and hitStreak grow. Hitting kind 2 or higher, or
     * pressing a slot in any other state, costs 1 heat and clears the counters. A press on an
     * empty slot plays the kind 0 miss animation.
     */
    private void pressSlot(int slotIndex) {
        if (slotState[slotIndex] == 2) {
            setSlotState(slotIndex, 4);
            if (slotKind[slotIndex] < 2) {
                int x = originX + offsetX[slotIndex] + (width[slotIndex] >> 1);
                int y = originY + offsetY[slotIndex] + (height[slotIndex] >> 1);
                // The third consecutive hit within the 2000 ms streak window plays the alternate
                // spark and restarts the streak at -1, which this hit's count below makes 0.
                streakFlag = hitStreak >= 2;
                if (streakFlag) {
                    nextRandom(3);
                    startSpark(x, y, 1);
                    elapsed = 0;
                    hitStreak = -1;
                } else {
                    triggerSpark(x, y, 1);
                }
                // The pulse starts one slot height above the slot centre.
                startPulse(x, y - height[slotIndex]);
                if (heat < limit) {
                    heat += 3;
                    hits++;
                    hitStreak++;
                } else {
                    hits++;
                    heat++;
                    hitStreak++;
                }
            } else {
                hitStreak = 0;
                heat--;
                resetCounters();
            }
        } else {
            if (slotState[slotIndex] == 0) {
                slotKind[slotIndex] = 0;
            }
            setSlotState(slotIndex, 5);
            heat--;
            resetCounters();
        }
        // heat always ends in 0..32, and any press, hit or miss, resets the idle timer.
        heat = Math.max(heat, 0);
        heat = Math.min(heat, 32);
        Config.idleTimer = 0;
    }
	/**
	 * Slot rectangles relative to originX and originY, filled by setStage 2.
	 */
	public int[] offsetX;
    public int[] offsetY;
    public int[] width;
    public int[] height;
    public int spawnTimer;
    /**
     * Per-slot state, from 0 (empty) to 5. slotTimer counts milliseconds since spawn, and
     * slotDuration bounds it, so state 2 ends 100 ms before slotDuration.
     */
    public int[] slotState;
    public int[] slotTimer;
    public int[] slotDuration;
    /**
     * Row of lanePatterns for each slot. Spawns set 0 or 2, and only kinds below 2 score when hit.
     */
    public int[] slotKind;
    public int[][] lanePatterns;
    public Sprite[] loadedSprites;
    public Sprite[][] frames;
    public boolean ready;
    public int originX;
    public int originY;
    public int elapsed;
    public boolean streakFlag;
    public int hitStreak;
    public int state;
    public int pendingState;
    /**
     * Kept in 0..32 by pressSlot; heat / 2 is the spawn tier.
     */
    public int heat;
    public int hits;
    public String[] slotLabels;
    private Sprite background;

    /**
     * Per-level tuning set by the constructor. A hit adds 3 heat while heat is below limit and 1
     * after that.
     */
    public int limit;
    public int baseDelay;
    public int delayStep;
    public int minDelay;
    public int minStep;
    public int waveDelay;
    public int waveStep;
    public static final int[] labelIds;
    public static final int[] spriteIds;
    public static final boolean[] loadFlags;

    static {
    	labelIds = new int[]{13, 14, 11, 12};
    	spriteIds = new int[]{65666, 65674, 65668, 65665, 65669, 65670, 65671, 65672, 65667, 65673};
    	loadFlags = new boolean[]{false, false, false, false, true, false, false, true, false, false, false,
            true, true, true, false, false, false, false};
    }

    public ReelGameScene(int gameLevel) {
    	slotLabels = new String[4];
        offsetX = new int[4];
        offsetY = new int[4];
        width = new int[4];
        height = new int[4];
        slotState = new int[4];
        slotTimer = new int[4];
        slotDuration = new int[4];
        slotKind = new int[4];
        // Each row lists, for states 1 to 5, the sprite index in frames[slot]; rows 0 and 1 are
        // the same.
        lanePatterns = new int[][]{{1, 7, 9, 6, 3}, {1, 7, 9, 6, 3}, {5, 4, 2, 8, 3}};
        loadedSprites = new Sprite[spriteIds.length];
        frames = new Sprite[4][spriteIds.length];
        pendingState = 0;
        state = 0;
        // gameLevel 1 and 2 select their own timings, and any other value uses the default tuning.
        switch (gameLevel) {
            case 1:
                limit = 17;
                baseDelay = 1400;
                delayStep = 35;
                minDelay = 1200;
                minStep = 70;
                waveDelay = 2000;
                waveStep = 65;
                return;
            case 2:
                limit = 19;
                baseDelay = 1200;
                delayStep = 50;
                minDelay = 1000;
                minStep = 50;
                waveDelay = 1600;
                waveStep = 60;
                return;
            default:
                limit = 16;
                baseDelay = 1500;
                delayStep = 25;
                minDelay = 1200;
                minStep = 70;
                waveDelay = 3000;
                waveStep = 45;
                return;
        }
    }
 
}

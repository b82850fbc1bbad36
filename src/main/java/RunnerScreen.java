/*
 * Runs a top-down dodging minigame in which the player steers left or right down a scrolling
 * track, speeds up while fully on it, and passes between pairs of posts spawned ahead. setStage
 * loads the sprites in steps 0 to 6, after which updateState drives a state machine whose changes
 * are queued in nextState and applied by applyNextState on the following call. During play, time
 * is used in fixed 50-unit steps that move every slot, spawn and cull post pairs, and test
 * collisions, while render draws the frame, the track arrows and the slots relative to scrollY.
 * Slot 0 holds the player, and slot positions carry 8 fractional bits.
 */
import javax.microedition.lcdui.Graphics;

// minijogo de corrida
public final class RunnerScreen extends GameScene {
    // tempo decorrido desde o último quadro de animação

    public int speed;

    /**
     * State goes 0, then 1 for setup, 2 for tutorial, 3 for play and 4 for finished. Changes are
     * requested through nextState and applied in applyNextState.
     */
    private int state;
    /**
     * 0 means no change is pending; any other value is applied and cleared at the start of the
     * next updateState, and that call skips the state logic.
     */
    private int nextState = 0;
    // contador para atualizações do jogo
    private int tickCount;
    // sprite de hud do minijogo
    private Sprite outline;
    // sprites do minijogo
    private Sprite[] sprites2;
    // input do jogador

    private int steer;
    /**
     * Screen position of track coordinate 0, which is one arrow width inside trackLeft; originY
     * equals trackTop.
     */
    private int originX;
    private int originY;
    // rolagem vertical
    private int                scrollY;
    // largura da área de jogo
    private int trackWidth;
    // largura da nave principal
    private int playerWidth;
    // altura da nave principal
    private int playerHeight;
    /**
     * Spacing between the two posts of a pair, set to twice the player width.
     */
    private int pairWidth;
    // altura dos sprites de obstáculos
    private int obstacleHeight;
    // largura do sprite de pista de fundo
    private int arrowWidth;
    // altura do sprite de pista de fundo
    private int arrowHeight;
    // contador para formação da onda
    private int spawnTimer;
    /**
     * The on-screen rectangle of the play area, used as the clip; centerX and centerY are the
     * screen centre.
     */
    private int trackLeft;
    private int trackTop;
    private int trackW;
    private int trackH;
    private int centerX;
    private int centerY;

    // onda de obstáculos animada
    
    private static int maxSlots = 16;
    /**
     * Indices into each slot's int[5]: x and y in 8-bit fixed point (256 = 1 pixel), a speed added
     * to y each step, a kind that picks the sprite, and a hit flag.
     */
    private static int slotX = 0;
    private static int slotY = 1;
    private static int slotSpeed = 2;
    private static int slotKind = 3;
    private static int slotHit = 4;
    private static int slotFields = 5;
    
    /**
     * slotOrder is a permutation of 0 to 15, with its first slotCount entries holding the live
     * slots and the rest free.
     */
    private int slotCount;
    private int[][] slots;
    private int[] slotOrder;

    public RunnerScreen() {
        state = 0;
    }

    /**
     * applyNextState calls this after every transition, so entering state 3 sets soft key 9.
     */
    @Override
    public final void stop() {
        GameScreen2.clearSelection();
        // if the minigame was running
        if (state == 3) {
            GameScreen2.setSoftKey(9, 0);
        }
    }

    /**
     * Releasing any key clears steering, whichever key was pressed.
     */
    @Override
    public final void onKey(int keyCode, int eventType) {
        if (eventType == 0) {
            switch (GameScreen2.mapKeyCode(keyCode)) {
                case 52:
                    this.steer = -1;
                    break;
                case 54:
                    this.steer = 1;
                default:
                    break;
            }
        } else if (eventType == 1) {
            this.steer = 0;
        }
    }

    /**
     * When a round has already passed setup, state 1 is queued again to redo the layout and
     * respawn the player; from state 0 the game instead waits for setStage(6).
     */
    @Override
    public final void start() {
        this.resetGame();
        if (this.state > 1) {
            this.nextState = 1;
        }
    }

    /**
     * Step 1 creates the sprite array, so it must come before steps 2 to 5. Sprites 0 to 2 are the
     * player as picked by steering, 3 is a post and 4 is a track arrow, and the outline is loaded
     * only in portrait, the only orientation that reads it.
     */
    @Override
    public final void setStage(int eventId) {
        if (eventId == 0) {
            if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                this.outline = this.createSprite(131117, true);
            }
        } else if (eventId == 1) {
            this.sprites2 = new Sprite[5];
            this.sprites2[0] = this.createSprite(65693, true);
        } else if (eventId == 2) {
            this.sprites2[1] = this.createSprite(65691, true);
        } else if (eventId == 3) {
            this.sprites2[2] = this.createSprite(65690, true);
        } else if (eventId == 4) {
            this.sprites2[3] = this.createSprite(65689, true);
        } else if (eventId == 5) {
            this.sprites2[4] = this.createSprite(65692, true);
        } else if (eventId == 6) {
            this.nextState = 1;
        }
    }

    @Override
    public final int updateState(int delta) {
        // guarda o tempo de quadro atual
        this.speed = delta;
        // se há uma transição
        if (this.nextState != 0) {
            applyNextState();
            return 0;
        }
        switch (this.state) {
            // States 1 and 2 only queue the next state; play begins once the tutorial flag clears.
            case 1:
                this.nextState = 2;
                break;
            case 2:
                if (!tutorialActive) {
                    this.nextState = 3;
                }
                break;
            case 3:
                // For example, a delta of 130 with nothing carried over runs two steps and keeps
                // 30; because the test is > 50, exactly 50 waits for the next frame.
                this.tickCount += delta;
                // The game advances in fixed steps of 50 time units, as many as the frame time
                // holds. Any extra time carries over to the next frame.
                while (this.tickCount > 50) {
                    this.tickCount -= 50;
                    if (!this.isChargeReady()) {
                        // One step of steering moves 512, which is 2 pixels.
                        this.slots[0][slotX] += this.steer * 512;
                        this.spawnTimer += 50;
                        int playerX;
                        // The slot x is the player's centre, so the player counts as on the track
                        // only when both edges lie within 0 to trackWidth.
                        if ((playerX = this.slots[0][slotX] >> 8) - (this.playerWidth >> 1) >= 0 && (playerX + (this.playerWidth >> 1) <= this.trackWidth)) {
                            // Speed grows by 32 per step up to 1024 (4 pixels per step), taking 32
                            // steps from rest. spawnTimer stays at 0 while accelerating, so pairs
                            // appear only at full speed, one per 650 units, or 13 steps.
                            if (this.slots[0][slotSpeed] < 1024) {
                                this.slots[0][slotSpeed] += 32;
                                this.spawnTimer = 0;
                            } else if (this.spawnTimer >= 650) {
                                this.spawnTimer = 0;
                                // The allowed spawn band is 75% of the track width minus the pair
                                // width, centred on the player but kept inside the track.
                                int gapWidth = this.scaleValue(75, 100, this.trackWidth - this.pairWidth);
                                // For example, with trackWidth - pairWidth = 80 and a gap of 60, a
                                // player at 70 gives min(40, 20) = 20 and pairs start in [20, 80),
                                // while a player at 10 gives -20 and they start in [-20, 40).
                                int minX = Math.min((this.slots[0][slotX] >> 8) - (gapWidth >> 1), this.trackWidth - this.pairWidth - gapWidth);
                                int spawnX;
                                // sorteia posições até o obstáculo surgir na faixa em torno do jogador
                                while ((spawnX = this.nextRandom(this.trackWidth - this.pairWidth)) < minX || spawnX >= minX + gapWidth) {
                                }
                                // Pairs spawn exactly trackH + playerHeight below scrollY, which
                                // the strict cull test keeps. With speed 0 they stay fixed on the
                                // track while the player runs into them.
                                this.spawnSlot(spawnX << 8, (((this.scrollY + this.trackH) + this.playerHeight) << 8), 0, 3);
                            }
                        } else if (this.slots[0][slotSpeed] > 256) {
                            this.slots[0][slotSpeed] -= 32;
                        }
                        // The centre is clamped to 0 to trackWidth pixels, so at either limit half
                        // the player is off the track and it slows.
                        if (this.slots[0][slotX] >> 8 < 0) {
                            this.slots[0][slotX] = 0;
                        } else if (this.slots[0][slotX] >> 8 >= this.trackWidth) {
                            this.slots[0][slotX] = (this.trackWidth << 8);
                        }
                        int kind = 2;
                        if (this.steer < 0) {
                            kind = 0;
                        } else if (this.steer > 0) {
                            kind = 1;
                        }
                        this.slots[0][slotKind] = kind;
                        this.updateSlots();
                        // The view follows the player, keeping it 15% of trackH below the top of
                        // the track.
                        this.scrollY = (this.slots[0][slotY] >> 8) - (this.scaleValue(15, 100, this.trackH));
                    } else {
                        this.nextState = 4;
                    }
                }
                break;
            // o minigame é encerrado
            case 4:
                // Once finished, every call returns 2.
                return 2;
        }
        return 0;
    }

    /**
     * Runs the setup for the target state, then commits it whatever its value, including 4, which
     * has no setup.
     */
    private void applyNextState() {
        switch (nextState) {
            case 1:
                this.tickCount = 0;
                this.centerX = GameScreen2.getScreenWidth() >> 1;
                this.centerY = GameScreen2.getScreenHeight() >> 1;
                // se o aparelho tem orientação retrato
                if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                    // Frame 0's data gives the left and top as offsets from the screen centre,
                    // followed by width and height.
                    short[] frameData = this.outline.frameData;
                    int pos = this.outline.findFrameOffset(0);
                    this.trackLeft = (this.centerX + (frameData[pos++]));
                    this.trackTop = this.centerY + frameData[pos++];
                    this.trackW = frameData[pos++];
                    this.trackH = frameData[pos];
                } else {
                    // aparelhos com orientação paisagem têm o retângulo de exibição automaticamente centralizado
                    this.trackW = this.trackH = 128;
                    this.trackLeft = this.centerX - 64;
                    this.trackTop = this.centerY - 64;
                }
                // atualiza propriedades facilitadoras dos elementos do minijogo
                this.arrowWidth = this.sprites2[4].getWidth();
                this.arrowHeight = this.sprites2[4].getHeight();
                // One arrow margin is kept on each side; for example, trackW 128 and arrowWidth 8
                // give trackWidth 112 and originX = trackLeft + 8.
                this.trackWidth = this.trackW - (this.arrowWidth << 1);
                this.originX = (this.trackLeft + ((this.trackW - this.trackWidth) >> 1));
                this.originY = this.trackTop;
                this.playerWidth = this.sprites2[0].getWidth();
                this.playerHeight = this.sprites2[0].getHeight();
                this.pairWidth = this.playerWidth << 1;
                this.obstacleHeight = this.sprites2[3].getHeight();
                // cria e inicia a onda de sprites
                this.resetSlots();
                // The first spawn after a reset takes slot 0, which becomes the player: centred,
                // at y 0 and at rest.
                this.spawnSlot((this.trackWidth >> 1) << 8, 0, 0, 0);
                this.spawnTimer = 0;
                // The charge is armed but stays disabled until state 3 enables it; in play,
                // isChargeReady then ends the run.
                this.armCharge(40000);
                this.disableCharge();
                break;
            case 2:
                this.startTutorial();
                break;
            case 3:
                this.enableCharge();
                break;
        }
        this.state = this.nextState;
        this.nextState = 0;
        this.stop();
    }

    @Override
    public final void render(Graphics g) {
        // Nothing is drawn until setup has completed.
        if (this.state <= 1) {
            return;
        }
        int screenWidth = GameScreen2.getScreenWidth();
        int screenHeight = GameScreen2.getScreenHeight();
        g.setColor(13394952);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // se o aparelho tem orientação retrato
        if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
            // desenha delimitação do minijogo
            this.outline.setCurrentFrame(0);
            if (this.steer < 0) {
                this.outline.setCurrentFrame(1);
            } else if (this.steer > 0) {
                this.outline.setCurrentFrame(2);
            }
            this.outline.draw(g, this.centerX, this.centerY);
        } else {
            // Landscape draws two borders, 16 and 8 pixels wide, around the fixed 128 square.
            g.setColor(11153920);
            g.fillRect(this.trackLeft - 16, this.trackTop - 16, this.trackW + 32, this.trackH + 32);
            g.setColor(0);
            g.fillRect(this.trackLeft - 8, this.trackTop - 8, this.trackW + 16, this.trackH + 16);
        }
        // restringe a área de pintura aos limites do minijogo
        g.setClip(this.trackLeft, this.trackTop, this.trackW, this.trackH);
        // desenha a pista de fundo
        g.setColor(13421772);
        g.fillRect(this.trackLeft, this.trackTop, this.trackW, this.trackH);
        g.setColor(16777215);
        // Arrows repeat every two arrow heights, in phase with scrollY. Java's remainder of a
        // negative value is zero or negative; for example, scrollY 50 with period 20 gives -10, so
        // tiles start at -30, then -10, 10 and on, covering partial tiles at both edges.
        for (int y = -this.scrollY % (this.arrowHeight << 1) - (this.arrowHeight << 1); y < this.trackH + this.arrowHeight; y += (this.arrowHeight << 1)) {
            // The two arrow columns are centred on the left and right margins.
            this.sprites2[4].draw(g, this.originX - (this.arrowWidth >> 1), this.originY + y);
            this.sprites2[4].draw(g, this.originX + this.trackWidth + (this.arrowWidth >> 1), this.originY + y);
        }
        if (this.state >= 3) {
            this.drawSlots(g);
        }
        // reseta a área de pintura aos limites padrão do jogo
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void resetSlots() {
        this.slotCount = 0;
        this.slots = new int[maxSlots][];
        this.slotOrder = new int[maxSlots];
        for (int i = 0; i < maxSlots; ++i) {
            this.slotOrder[i] = i;
        }
    }

    /**
     * Takes the first free index from slotOrder and gives it a new zeroed record, so its hit flag
     * starts at 0.
     */
    private int spawnSlot(int x, int y, int speed, int kind) {
        if (this.slotCount == this.slotOrder.length) {
            return -1;
        }
        int slot;
        this.slots[slot = this.slotOrder[this.slotCount++]] = new int[slotFields];
        this.slots[slot][slotX] = x;
        this.slots[slot][slotY] = y;
        this.slots[slot][slotSpeed] = speed;
        this.slots[slot][slotKind] = kind;
        return slot;
    }

    /**
     * Moves the last live entry into the removed entry's place and parks the removed index just
     * past the live part, so slotOrder stays a permutation.
     */
    private void removeSlot(int slotIndex) {
        for (int i = 0; i < maxSlots; ++i) {
            if (this.slotOrder[i] == slotIndex) {
                this.slotOrder[i] = this.slotOrder[--this.slotCount];
                this.slotOrder[this.slotCount] = slotIndex;
                this.slots[slotIndex] = null;
                return;
            }
        }
    }

    /**
     * The cull and collision loops start at 1, so the player is never culled or tested against
     * itself.
     */
    private void updateSlots() {
        int i, slot;
        for (i = 0; i < this.slotCount; ++i) {
            this.slots[slot = this.slotOrder[i]][slotY] += this.slots[slot][slotSpeed];
        }
        for (i = 1; i < this.slotCount; ++i) {
            // A pair is culled once it is more than playerHeight below the track bottom or above
            // the track top.
            if ((this.slots[slot = this.slotOrder[i]][slotY] >> 8) - this.scrollY > this.trackH + this.playerHeight
                    || (this.slots[slot][slotY] >> 8) - this.scrollY < -this.playerHeight) {
                this.removeSlot(slot);
            }
        }
        for (i = 1; i < this.slotCount; ++i) {
            if (this.slots[slot = this.slotOrder[i]][slotHit] == 0) {
                // Each pair has two 2-pixel posts, at x and x+pairWidth-2, covering the lower half
                // of the obstacle height, tested against the whole player box whose left edge is
                // its x minus half its width.
                if (checkOverlap(this.slots[slot][slotX] >> 8, (this.slots[slot][slotY] >> 8) + (this.obstacleHeight >> 1), 2, this.obstacleHeight >> 1, (this.slots[0][slotX] >> 8) - (this.playerWidth >> 1), this.slots[0][slotY] >> 8, this.playerWidth, this.playerHeight)
                        || checkOverlap((this.slots[slot][slotX] >> 8) + this.pairWidth - 2, (this.slots[slot][slotY] >> 8) + (this.obstacleHeight >> 1), 2, this.obstacleHeight >> 1, (this.slots[0][slotX] >> 8) - (this.playerWidth >> 1), this.slots[0][slotY] >> 8, this.playerWidth, this.playerHeight)) {
                    // The hit flag stops this pair from being tested again, and hitting a post
                    // drops the player's speed to 32.
                    this.slots[slot][slotHit] = 1;
                    this.slots[0][slotSpeed] = 32;
                } else if (checkOverlap(this.slots[slot][slotX] >> 8, (this.slots[slot][slotY] >> 8) + (this.obstacleHeight >> 1), this.pairWidth, this.obstacleHeight >> 1, (this.slots[0][slotX] >> 8) - (this.playerWidth >> 1), (this.slots[0][slotY] >> 8) + (this.playerHeight >> 1), this.playerWidth, this.playerHeight >> 1)) {
                    this.slots[slot][slotHit] = 1;
                    this.triggerSpark(this.originX + (this.slots[slot][slotX] >> 8) + (this.pairWidth >> 1), this.originY + (this.slots[slot][slotY] >> 8) + (this.obstacleHeight >> 1) - this.scrollY, 1);
                }
            }
        }
    }

    /**
     * Kind 3 draws two posts pairWidth apart, and kinds 0 to 2 draw the player sprite chosen by
     * steering.
     */
    private void drawSlots(Graphics g) {
        for (int i = 0; i < this.slotCount; ++i) {
            int slot = this.slotOrder[i];
            switch (this.slots[slot][slotKind]) {
                case 3:
                    this.sprites2[3].draw(g, this.originX + (this.slots[slot][slotX] >> 8), this.originY + (this.slots[slot][slotY] >> 8) - this.scrollY);
                    this.sprites2[3].draw(g, this.originX + (this.slots[slot][slotX] >> 8) + this.pairWidth, this.originY + (this.slots[slot][slotY] >> 8) - this.scrollY);
                    break;
                default:
                    this.sprites2[this.slots[slot][slotKind]].draw(g, this.originX + (this.slots[slot][slotX] >> 8), this.originY + (this.slots[slot][slotY] >> 8) - this.scrollY);
                    break;
            }
        }
    }

    /**
     * All tests are strict, so boxes that only touch do not overlap; for example, a box at x 0 of
     * width 10 and one at x 10 give 10 < 10, which is false.
     */
    private static boolean checkOverlap(int ax, int ay,
            int aw, int ah, int bx, int by, int bw, int bh) {

        if ((bx < (ax + aw)) && ((bx + bw) > ax)) {
            if ((by < (ay + ah)) && ((by + bh) > ay)) {
                return true;
            }
            return false;
        }
        return false;
    }
}

/*
 * Plays one round of a left-or-right picking game that builds up a launch charge, driven by a
 * state machine in the static state field that setStage, updateState, onKey and render all share.
 * setStage creates sprites one loading step at a time and ends in state 2. updateState then sets
 * the round up and waits for picks in state 3, and it handles right picks in states 5–6 and wrong
 * ones in states 7–8. Once isChargeReady reports true, it plays the train animation (4), the
 * upward scroll (9), the crossing dropping away (10), an optional goal animation (11) and the exit
 * (12), then returns 2 from state 13. render reads the same fields, and its paintScore step sets
 * tankX, which the pick states use. All fields are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameScene
{
    public static int state;

    private static int areaWidth;

    private static int areaHeight;

    private static int areaWidthHalf;

    private static int areaHeightHalf;

    private static Sprite spriteBase;

    private static Sprite spriteTrack;

    private static Sprite spriteGoal;

    private static Sprite spriteCrossing;

    private static Sprite spriteExplosion;

    private static Sprite spriteSmoke;

    private static Sprite spriteTrain;

    private static Sprite spriteBrakePad;

    private static Sprite spriteSpark;

    private static Sprite spriteChargeTank;

    private static Sprite spriteTile;

    private static Sprite spriteCloud;

    private static Sprite spriteItemBack;

    private static Sprite spriteItemFront;

    private static Sprite spriteMiss;

    /**
     * Vertical speed in pixels per frame, where negative values scroll the view up; most
     * launch-phase frames add 1 to it.
     */
    private static int ySpeed;

    /**
     * Set by advanceTrack from the fill level to a value between -32 and -4, and copied into
     * ySpeed at launch.
     */
    private static int launchSpeed;

    /**
     * Screen y of the crossing sprite; the tank, road sparks and launch targets are all measured
     * from it.
     */
    private static int bgy;

    /**
     * Track rows above this y use their first frame and rows below it use their last.
     */
    private static int nty;

    /**
     * cp is the y that bgy eases toward during the scroll, and river_cp is where that move starts.
     */
    private static int cp;

    /**
     * Milliseconds into the 1000 ms move of bgy from river_cp to cp.
     */
    private static int rangelim;

    private static int river_cp;

    private static int scrollY;

    private static int ylim;

    private static int tile_num;

    private static boolean particle_move;

    private static boolean hud_flag;

    private static boolean newtrack;

    private static int bag_count;

    private static boolean missShowing;

    private static int missX;

    private static int missY;

    private static int xpm;

    private static int pp;

    /**
     * ppos counts milliseconds of the tank's slide, capped at ypm (300).
     */
    private static int ppos;

    private static int ypm;

    private static int px;

    private static int py;

    private static int gcol;

    /**
     * Side of the current target: 0 for left ('4') and 1 for right ('6').
     */
    private static int lr;

    /**
     * Right picks so far this round, capped at chargeMax.
     */
    private static int chargeLevel;

    private static int chargeMax;

    private static boolean newscorena;

    private static int tankX;

    private static int tankY;

    private static int[] skyColors;

    private static int skyStep;

    private static int oc1;

    private static int oc0;

    private static int colt;

    private static int vy;

    private static int difficulty;

    private static boolean rundf;

    private static int rpos;

    private static int previousSide;

    private static int repeatCount;

    public GameScreen(int difficulty)
    {
        // The fields are static, so a new instance overwrites the difficulty and state of any
        // earlier one.
        this.difficulty = difficulty;
        state = 0;
    }

    public final void setStage(int stage)
    {
        // Each call creates the sprites for one loading step. Stage 0 also marks loading as begun,
        // and stage 18 sets state 2 so the next updateState runs round setup. Stages 8 to 11 and
        // stage 17 create nothing.
        if (stage == 0)
        {
            state = 1;
            spriteBase = createSprite(0x1004D, false);
        }
        else if (stage == 1)
        {
            spriteTrack = createSprite(0x10050, false);
        }
        else if (stage == 2)
        {
            spriteCrossing = createSprite(0x1004F, false);
        }
        else if (stage == 3)
        {
            spriteExplosion = createSprite(0x1004E, true);
        }
        else if (stage == 4)
        {
            spriteSmoke = createSprite(0x10052, true);
        }
        else if (stage == 5)
        {
            spriteSpark = createSprite(0x10051, false);
        }
        else if (stage == 6)
        {
            spriteTile = createSprite(0x20009, false);
        }
        else if (stage == 7)
        {
            spriteCloud = createSprite(0x2000A, true);
        }
        else if (stage == 12)
        {
            spriteTrain = createSprite(0x10056, false);
        }
        else if (stage == 13)
        {
            spriteBrakePad = createSprite(0x10057, false);
        }
        else if (stage == 14)
        {
            spriteChargeTank = createSprite(0x10053, true);
        }
        else if (stage == 15)
        {
            spriteItemBack = createSprite(0x100AB, false);
            spriteItemFront = createSprite(0x100AA, false);
        }
        else if (stage == 16)
        {
            spriteGoal = createSprite(0x10054, false);
        }
        else if (stage == 17)
        {
        }
        else if (stage == 18)
        {
            spriteMiss = createSprite(0x100B1, false);
            // The charge is armed with a value that depends on difficulty before disableCharge is
            // called; setup in state 2 arms it again with the same values.
            if (difficulty == 0)
            {
                armCharge(30000);
            }
            else if (difficulty == 1)
            {
                armCharge(33000);
            }
            else if (difficulty == 2)
            {
                armCharge(36000);
            }
            disableCharge();
            state = 2;
        }
    }

    public final void stop()
    {
        GameScreen2.clearSelection();
        // The soft key is reset only after setup has passed (state above 2) and only when no
        // tutorial is running.
        if (!tutorialActive && state > 2)
        {
            GameScreen2.setSoftKey(9, 0);
        }
    }
    public final int updateState(int frame)
    {
        switch (state)
        {
            // Sets up a round. setupRound must run before anything that uses areaHeight, ylim or
            // the tile count.
            case 2:
                vy = 0;
                resetGame();
                gcol = 0xffffff;
                scrollY = 0;
                setupRound();
                tankY = areaHeight;
                ySpeed = 0;
                // The crossing starts half its height above the bottom of the screen.
                bgy = GameScreen2.getScreenHeight() - (spriteBase.getHeight() >> 1);
                // nty, cp and river_cp all start equal to bgy, so the easing in state 9 does
                // nothing until startLaunch moves cp.
                nty = bgy;
                cp = bgy;
                river_cp = bgy;
                rangelim = 0;
                hud_flag = false;
                newtrack = false;
                resetSky();
                stepColor(0);
                newscorena = false;
                chargeLevel = 0;
                resetTarget();
                spriteBrakePad.setCurrentFrame(0);
                spriteTrain.setCurrentFrame(0);
                xpm = 0;
                state = 3;
                particle_move = false;
                missShowing = false;
                rundf = false;
                rpos = 0;

                if (difficulty == 0)
                {
                    armCharge(30000);
                }
                else if (difficulty == 1)
                {
                    armCharge(33000);
                }
                else if (difficulty == 2)
                {
                    armCharge(36000);
                }

                startTutorial();
                state = 3;
                break;
            case 3:
                // Until the charge is ready, each frame slides the tank and updates the fill. rpos
                // times the rundf window and clears it after 5000 ms.
                if (!isChargeReady())
                {
                    advanceTrack(frame);
                    spriteBrakePad.advanceTime(frame);
                    if (rundf)
                    {
                        rpos += frame;
                        if (rpos > 5000)
                        {
                            rpos = 0;
                            rundf = false;
                        }
                    }
                }
                else
                {
                    // Once the charge is ready, the train animation starts from frame 1, and the
                    // launch follows in state 4.
                    spriteTrain.setSequence(0, 1, false);
                    spriteTrain.setCurrentFrame(1);
                    state = 4;
                }
                break;
            case 4:
                spriteTrain.advanceTime(frame);

                // The launch begins once the train animation reaches frame 4; startLaunch changes
                // state only if launchSpeed is negative.
                if (spriteTrain.currentFrame >= 4)
                {
                    startLaunch(frame);
                }
                break;
            case 5:
                // A right pick adds one unit of fill, up to chargeMax, so a full fill on
                // difficulty 0 takes 50 right picks.
                if (chargeLevel < chargeMax)
                {
                    chargeLevel++;
                }

                spriteChargeTank.setSequence(0, 1, true);
                // A right pick while the rundf window is open and roundCount is 5 calls
                // resetCounters; otherwise the window starts now.
                if (rundf)
                {
                    if (roundCount == 5 && rpos < 5000)
                    {
                        rpos = 0;
                        resetCounters();
                    }
                }
                else
                {
                    rpos = 0;
                    rundf = true;
                }

                // The spark starts at the top of the tank, using the tankX set by the last
                // paintScore.
                startSpark(tankX, tankY - (spriteChargeTank.getHeight() >> 1), 1);
                state = 6;
                break;
            case 6:
                spriteChargeTank.advanceTime(frame);
                // Play returns to waiting with a new target once the tank animation ends.
                if (spriteChargeTank.isFinished())
                {
                    state = 3;
                    resetTarget();
                }
                break;
            case 7:

                // On a wrong pick, resetCounters is called and the miss sprite is pinned where the
                // tank stood.
                spriteMiss.setSequence(0, 1, true);
                resetCounters();
                missShowing = true;
                missX = tankX;
                missY = tankY;
                state = 8;
                break;
            case 8:
                spriteMiss.advanceTime(frame);
                if (spriteMiss.isFinished())
                {
                    state = 3;
                    resetTarget();
                }
                break;
            case 9:
                // While the view is below ylim and ySpeed is negative, scrollY climbs by |ySpeed|
                // each frame. When ySpeed rises to 0, or scrollY reaches ylim, nty freezes at bgy
                // and state 10 starts.
                if (scrollY < ylim)
                {

                    if (ySpeed < 0)
                    {
                        scrollY -= ySpeed;
                    }
                    else
                    {
                        nty = bgy;
                        state = 10;
                    }
                }
                else
                {
                    nty = bgy;
                    state = 10;
                    // Reaching ylim negates ySpeed, so the crossing drops at once at the speed the
                    // scroll still had.
                    ySpeed *= -1;
                }

                spriteSpark.advanceTime(frame);
                // bgy eases linearly from river_cp to cp over 1000 ms. For example, river_cp 300,
                // cp 224 and rangelim 500 give 300 + (-76 * 500) / 1000 = 262.
                if (cp != bgy)
                {
                    rangelim += frame;
                    if (rangelim > 1000)
                    {
                        rangelim = 1000;
                    }
                    bgy = river_cp + (((cp - river_cp) * rangelim) / 1000);
                }

                ySpeed++;
                stepColor(frame);

                break;
            case 10:
                // ySpeed grows each frame, so bgy moves down ever faster until it passes
                // areaHeight. The goal animation plays only if the scroll reached ylim.
                ySpeed++;
                bgy += ySpeed;
                if (bgy > areaHeight)
                {
                    if (scrollY < ylim)
                    {
                        state = 12;
                    }
                    else
                    {
                        spriteGoal.setSequence(0, 1, false);
                        state = 11;
                    }
                }
                break;
            case 11:
                spriteGoal.advanceTime(frame);

                if (spriteGoal.isFinished())
                {
                    state = 12;
                }
                break;
            case 12:

                stepColor(frame);

                ySpeed++;
                // The round ends once bgy is past areaHeight by half the crossing sprite's height.
                if (bgy > areaHeight + (spriteCrossing.getHeight() >> 1))
                {
                    bag_count = 0;
                    hud_flag = false;
                    newtrack = false;
                    state = 13;
                }
                else
                {
                    bgy += ySpeed;
                }
                break;
            case 13:
                // From here, updateState returns 2 on every frame; all other states return 0.
                return 2;

            default:
                break;
        }
        return 0;
    }

    public final void render(Graphics graphics)
    {
        // The sky and tiles are drawn in every state; the road, crossing, carts and HUD are drawn
        // only after setup.
        paintTiles(graphics);

        if (state > 2)
        {
            paintRoad(graphics);
            drawCrossing(graphics);

            if (state >= 3 && state < 9)
            {
                paintCarts(graphics);

                // The brake pad shows while the charge builds, and the train shows once the charge
                // is ready.
                if (state >= 3 && !isChargeReady())
                {
                    spriteBrakePad.draw(graphics, px, py);
                }
                else
                {
                    spriteTrain.draw(graphics, px, py);
                }

                if (state >= 3)
                {

                    if (!tutorialActive)
                    {
                        paintScore(graphics);
                    }

                    // A finished miss animation clears missShowing instead of being drawn.
                    if (missShowing)
                    {
                        if (spriteMiss.isFinished())
                        {
                            missShowing = false;
                            return;
                        }
                        spriteMiss.draw(graphics, missX, missY);
                    }
                }
            }
        }

    }

    private static void startLaunch(int frame)
    {
        // Once advanceTrack has run, launchSpeed is at most -4. cp lands between areaHeight - 32
        // and the screen middle in proportion to |ySpeed| / 32. For areaHeight 320 and ySpeed -16
        // this gives 288 - (128 * 16) / 32 = 224, and ySpeed -32 gives 160, the middle.
        if (launchSpeed < 0)
        {
            ySpeed = launchSpeed;
            cp = areaHeight - 32 - (((areaHeight - 32 - areaHeightHalf) * Math.abs(ySpeed)) / 32);
            spriteExplosion.setSequence(0, 1, false);
            state = 9;
            resetSky();
            stepColor(frame);
        }
    }

    private static void drawCrossing(Graphics graphics)
    {
        spriteCrossing.draw(graphics, areaWidthHalf, bgy);

        // Only a full charge makes launchSpeed -32, so the explosion shows only while the speed is
        // still at that maximum.
        if (ySpeed <= -32)
        {
            spriteExplosion.draw(graphics, areaWidthHalf, bgy);
        }

        if (hud_flag)
        {
            spriteSmoke.draw(graphics, areaWidthHalf, bgy);
        }
    }

    private static void paintTiles(Graphics graphics)
    {
        paintSky(graphics);

        // tiles are laid out symmetrically around the screen centre
        for (int i = 0; i < tile_num; i++)
        {
            // At i = 0 the centre tile is drawn. Each later pass draws a left tile and a right
            // tile and moves i ahead, so for tile_num 5 the tiles sit at the centre, ±1 tile width
            // and ±2 tile widths.
            if (i > 0)
            {
                spriteTile.draw(graphics, areaWidthHalf - (((i + 1) * spriteTile.getWidth()) >> 1), areaHeight + scrollY);
                i++;
            }
            spriteTile.draw(graphics, areaWidthHalf + ((i * spriteTile.getWidth()) >> 1), areaHeight + scrollY);
        }
    }

    private static void paintRoad(Graphics graphics)
    {
        // Rows start at the bottom of the screen, lifted by the base sprite's height while the
        // base is still in view, and move down with scrollY.
        int y = areaHeight;
        if (scrollY < spriteBase.getHeight())
        {
            y -= spriteBase.getHeight();
        }

        int cnt = 0;
        // scrollY does not change inside the loop, so its test either skips all rows or none. Rows
        // step up by the track height until y leaves the top.
        for (y += scrollY; y > 0 && scrollY < ylim + areaHeight; y -= spriteTrack.getHeight())
        {
            cnt++;
            int n = cnt % 3;

            // Rows in between get a frame in proportion to their distance below nty. For example,
            // with 5 frames, a height of 20 and y - nty of 10, the frame is 4 * 10 / 20 = 2.
            if (y < nty)
            {
                spriteTrack.setCurrentFrame(0);
            }
            else if (y > nty + spriteTrack.getHeight())
            {
                spriteTrack.setCurrentFrame(spriteTrack.getFrameCount() - 1);
            }
            else
            {
                spriteTrack.setCurrentFrame((spriteTrack.getFrameCount() - 1) * (y - nty) / spriteTrack.getHeight());
            }
            spriteTrack.draw(graphics, areaWidthHalf, y);

            // n is 0 on every third row. The spark sequence restarts when such a row lies between
            // bgy and areaHeight, and it can restart again only after the view has scrolled more
            // than three track heights past vy.
            if (n % 3 == 0)
            {
                if (!particle_move && y > bgy && y < areaHeight)
                {
                    spriteSpark.setSequence(0, 1, false);
                    particle_move = true;
                    vy = scrollY;
                }
                else
                {
                    if (particle_move && (y < bgy || y > areaHeight) && scrollY > vy + spriteTrack.getHeight() * 3)
                    {
                        particle_move = false;
                    }
                }
                spriteSpark.draw(graphics, areaWidthHalf, y);
            }
        }
        // The goal is drawn at the y where the row loop stopped.
        spriteGoal.draw(graphics, areaWidthHalf, y);

        if (scrollY < spriteBase.getHeight())
        {
            spriteBase.draw(graphics, areaWidthHalf, areaHeight + scrollY);
        }
    }

    public final void onKey(int key, int type)
    {
        int action = GameScreen2.mapKeyCode(key);
        // Only events of type 0 are handled; all others are ignored.
        if (type != 0)
        {
            return;
        }

        switch (action)
        {
            case 52: // '4' picks the left side
                // A pick counts only in state 3: a match with lr goes to state 5, and a mismatch
                // goes to state 7.
                if (state == 3)
                {
                    if (lr == 0)
                    {
                        state = 5;
                    }
                    else
                    {
                        state = 7;
                    }
                }
                return;

            case 54: // '6' picks the right side
                if (state == 3)
                {
                    if (lr == 1)
                    {
                        state = 5;
                    }
                    else
                    {
                        state = 7;
                    }
                }
                return;
        }
    }

    private static void setupRound()
    {
        areaWidth = GameScreen2.getScreenWidth();
        areaWidthHalf = areaWidth >> 1;
        areaHeight = GameScreen2.getScreenHeight();
        areaHeightHalf = areaHeight >> 1;

        // ylim is the base height plus one track height per section. For example, a base of 40, a
        // track of 20 and 5 sections give 140.
        int sections = 5;
        if (difficulty == 1)
        {
            sections = 6;
        }
        else if (difficulty == 2)
        {
            sections = 6;
        }
        ylim = Math.abs(-spriteBase.getHeight() - spriteTrack.getHeight() * sections);

        tile_num = 1;
        // tile_num grows by 2 until the tiles span the width, so it stays odd for the symmetric
        // layout. A width of 240 with 64-pixel tiles gives 5.
        while (areaWidth > tile_num * spriteTile.getWidth())
        {
            tile_num += 2;
        }

        px = areaWidthHalf;
        // State 2 zeroes scrollY before this call, so py is the bottom of the screen.
        py = areaHeight + scrollY;
    }

    public final void start()
    {
        state = 2;
    }

    private static void resetSky()
    {
        if (skyColors == null)
        {
            skyColors = new int[] { 0xB0FFFF, 0x90F0FF, 0x60B0FF, 0xC002FF, 0x021AFF, 0x030041, 0x030041,
                    0x030041 };
        }

        skyStep = 0;
        oc0 = skyColors[skyStep];
        oc1 = skyColors[skyStep + 1];
        // Each sky step lasts 2000 ms.
        colt = 2000;
    }

    private static void stepColor(int frame)
    {
        colt -= frame;
        if (colt >= 0)
        {
            // n falls from 255 to 0 as colt runs down, so the blend amount 255 - n rises; colt
            // 1000 gives n 127 and an amount of 128. oc0 moves from one sky colour to the next,
            // and oc1 moves from the next colour to the one after.
            int n = (colt * 255) / 2000;
            oc0 = blendColor(skyColors[skyStep], skyColors[skyStep + 1], 255 - n);
            oc1 = blendColor(skyColors[skyStep + 1], skyColors[skyStep + 2], 255 - n);
        }
        else
        {
            // Any overshoot past 0 is dropped, and the next step starts with a full 2000 ms.
            colt = 2000;
            // skyStep stops at length - 3, so skyStep + 2 stays a valid index.
            if (skyStep < skyColors.length - 3)
            {
                skyStep++;
            }
        }
    }

    private static void paintSky(Graphics graphics)
    {
        if (state > 1)
        {
            MenuList.fillGradient(graphics, 0, 0, areaWidth, areaHeight, oc1, oc0, 1);
            // Clouds show only during the first two sky steps and move from y 0 down to areaHeight
            // within each step. For example, areaHeight 320 and colt 1000 put the first cloud at
            // 160.
            if (skyStep < 2)
            {
                spriteCloud.draw(graphics, areaWidth / 4, areaHeight - areaHeight * colt / 2000);
                spriteCloud.draw(graphics, areaWidth * 5 / 6, areaHeight / 2 + areaHeight - areaHeight * colt / 2000);
                spriteCloud.draw(graphics, areaWidth * 2 / 3, areaHeight / 8 + areaHeight - areaHeight * colt / 2000);
            }
        }
    }

    private static void paintScore(Graphics graphics)
    {
        graphics.setColor(0x000000);
        graphics.setColor(gcol);

        tankX = areaWidthHalf;
        int target_num = 0;

        // tankX is set here and read by the pick states for the spark and miss positions. The
        // digit drawn on the tank matches the key for lr.
        if (lr == 0)
        {
            tankX -= spriteChargeTank.getWidth();
            target_num = 4;
        }
        else
        {
            tankX += spriteChargeTank.getWidth();
            target_num = 6;
        }

        spriteChargeTank.draw(graphics, tankX, tankY);

        if (state == 3)
        {
            DCFair.getNormalFont().drawString(graphics, "" + target_num, tankX, tankY - DCFair.getNormalFont().getHeight() / 2, 0x11);
        }

        if (!newscorena)
        {
            newscorena = true;
        }
    }

    private static void resetTarget()
    {
        // pp is the full fill height used by advanceTrack and paintCarts. chargeMax is the number
        // of right picks needed: 50, 60 or 74, depending on difficulty.
        pp = spriteItemFront.getHeight();

        if (difficulty == 0)
        {
            chargeMax = 50;
        }
        else if (difficulty == 1)
        {
            chargeMax = 60;
        }
        else if (difficulty == 2)
        {
            chargeMax = 74;
        }

        chooseSide(chargeMax);
        // Restarts the tank's 300 ms slide from the bottom.
        ppos = 0;
        ypm = 300;
        spriteChargeTank.setCurrentFrame(0);
    }

    // picks the side at random, but never the same side three times in a row
    private static void chooseSide(int n)
    {
        previousSide = lr;
        // The parity of nextRandom(n) picks side 0 or 1, and repeatCount counts how many times in
        // a row the side stayed the same.
        if ((nextRandom(n) % 2) == 0)
        {
            lr = 0;
        }
        else
        {
            lr = 1;
        }

        if (previousSide == lr)
        {
            repeatCount++;
        }
        else
        {
            repeatCount = 0;
        }

        if (repeatCount >= 2)
        {
            if (lr == 0)
            {
                lr = 1;
            }
            else
            {
                lr = 0;
            }
        }
    }

    private static void advanceTrack(int frame)
    {
        ppos += frame;
        ppos = ppos < ypm ? ppos : ypm;
        // tankY slides linearly from areaHeight up to bgy over ypm ms. For example, ppos 150, ypm
        // 300, bgy 300 and areaHeight 320 give 300 + (150 * 20) / 300 = 310.
        tankY = bgy + (((ypm - ppos) * (areaHeight - bgy)) / ypm);
        // xpm is the fill height in proportion to chargeLevel, and the brake pad frame follows the
        // same fraction.
        xpm = (chargeLevel * pp) / chargeMax;
        spriteBrakePad.setCurrentFrame(chargeLevel * (spriteBrakePad.getFrameCount() - 1) / chargeMax);

        // launchSpeed is -32 times the fill fraction, with a size of at least 4. For example,
        // chargeLevel 25 of 50 with pp 40 gives xpm 20 and launchSpeed -16.
        launchSpeed = -((xpm << 5) / pp);
        if (launchSpeed > -4)
        {
            launchSpeed = -4;
        }
    }
    private static void paintCarts(Graphics graphics)
    {
        spriteItemBack.draw(graphics, px - 0, py);
        // Only a strip of the front sprite xpm pixels tall is drawn over the back one, so the
        // visible fill grows with the charge. The clip is then reset to the full area.
        graphics.setClip(0, py - (spriteItemBack.getOffsetY() - spriteItemBack.getHeight()) - xpm, areaWidth, xpm);
        spriteItemFront.draw(graphics, px - 0, py);
        graphics.setClip(0, 0, areaWidth, areaHeight);
    }
}

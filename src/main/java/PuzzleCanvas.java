/*
 * A falling-pair tile puzzle on a 6-column by 12-row grid, loaded in steps by setStage and then
 * driven by updateState as a state machine. Each pair spawns at the top, falls on a timer, locks
 * into the grid, lets loose tiles drop, and then clears same-type groups of four or more until
 * nothing changes. Every field is static, so the grid, the piece position and the layout values
 * are shared by all instances. render and onKey read that same state, and updateState returns 2
 * once state 8 is reached.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleCanvas extends GameScene
{
    /**
     * Game phase: 1 init, 2 board reset, 3 spawn, 4 falling, 5 lock, 6 collapse, 7 match clearing,
     * 8 finished.
     */
    public static int state;

    private static Sprite backdrop; //backdrop
    private static Sprite frame;

    private static Sprite board; //board
    /**
     * Indexed [column][row], where -1 is an empty cell and 0 to 3 index into tiles.
     */
    private static int[][] grid; //current state

    /**
     * One sprite per tile type, so tile values must stay within 0 to 3.
     */
    private static Sprite[] tiles;

    private static int cellWidth; //width of a tile
    private static int cellHeight; //height of a tile
    private static int offsetX; //board->grid
    private static int offsetY; //board->grid
    /**
     * In portrait these come from the frame sprite's data; in landscape they are fixed at -64 so
     * that the 128-pixel panel is centred.
     */
    private static int shiftX; //drawing offset in landscape
    private static int shiftY; //drawing offset in landscape
    private static int panelWidth; //panel width
    private static int panelHeight; //panel height
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int panelLeft;
    private static int panelTop;
    /**
     * Column of the pair's left tile; the right tile sits at column + 1, so this stays within 0 to
     * 4.
     */
    private static int column; //current piece location
    private static int row; //current piece location
    /**
     * Counts down from 200 by tock; a pair moves down one row only when it reaches 0 or below.
     */
    private static int timer; //fall delay of the current piece
    /**
     * Two tiles side by side: [0][0] is the left tile and [1][0] is the right one.
     */
    private static int[][] current; //current piece tile types
    private static int[][] next; //coming piece tile types
    private static int[][] marked; //visit marks, 2 = marked for delete
    private static boolean canMove; //piece can still move
    /**
     * Time accumulated in state 6, so that one collapse pass runs per 100 units of tock.
     */
    private static int counter; //counter for crush.
    /**
     * Shared by the recursive markGroup calls so that they all add to one count for the group
     * being explored.
     */
    private static int chain; //size of the group being checked


    public PuzzleCanvas() {
        roundScore = 0;
    }

    /**
     * Loading is split into numbered steps. Step 1 must come before step 8 in portrait, and steps
     * 3 and 4 to 7 must come before step 9 and any drawing. In landscape, step 1 loads nothing, so
     * frame stays unset; every use of frame is guarded by the same portrait test.
     */
    public final void setStage(final int step) {
        if (step == 1)
        {
            // portrait screen
            if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                frame = createSprite(131117, true);
                return;
            }
        }
        else if (step == 2) {
            backdrop = createSprite(65651, true);
            return;
        }
        else if (step == 3) {
            board = createSprite(65683, true);
            // Six columns of twelve rows, matching the 6 and 12 bounds used throughout.
            grid = new int[6][12]; //grid: 6x12
            return;
        }
        else if (step == 4) {
            tiles = new Sprite[4];
            tiles[0] = createSprite(65679, true);
            return;
        }
        else if (step == 5) {
            tiles[1] = createSprite(65680, true);
            return;
        }
        else if (step == 6) {
            tiles[2] = createSprite(65681, true);
            return;
        }
        else if (step == 7) {
            tiles[3] = createSprite(65682, true);
            return;
        }
        else if (step == 8)
        {
            //portrait
            if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                //panel rectangle from the frame sprite
                short[] data = frame.frameData;
                int offset = frame.getFrameDataOffset();
                // The panel rectangle is read as four consecutive shorts, starting two entries
                // past the frame's data offset: x, y, width and height.
                final int n_c = offset + 2;

                {
                    shiftX = data[n_c];
                    shiftY = data[n_c + 1];
                    panelWidth = data[n_c + 2];
                    panelHeight = data[n_c + 3];
                }
            }
            else {
                //landscape
                panelWidth = 128;
                panelHeight = 128;
                shiftX = -64;
                shiftY = -64;
            }

            return;
        }
        else if (step == 9) {
            // Needs board from step 3; the piece arrays must exist before fillNext writes into
            // next.
            readGridRect();
            initCurrent();
            initNext();
            fillNext();
            return;
        }
        else if (step == 10) {
            setState(1);
        }
    }

    public final void stop() {
        GameScreen2.clearSelection();

        if (!inTransition && state > 1) {
            GameScreen2.setSoftKey(9, 0);
        }
    }

    public final int updateState(final int tock) {
        // Tile animations only advance once the board has been reset at least once.
        if (state > 2) {
            for (int i = 0; i < 4; i++) {
                tiles[i].advanceTime(tock);
            }
        }

        switch (state) {
            case 1: //init
                resetGame();
                layoutPanel();
                // State 4 watches isChargeReady() after this and moves to state 8 once it returns
                // true.
                armCharge(120 * 1000);

                startTutorial();

                setState(2);
                break;
            case 2:
                if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                    frame.setCurrentFrame(0);
                }

                // Reached at start and also when a spawn fails, so a blocked top row wipes the
                // board and play continues.
                resetBoard();

                setState(3);
                break;
            case 3:
                if (trySpawn()) {
                    setState(4);
                }
                else {

                    setState(2);
                }
                break;
            case 4:
                if (isChargeReady()) {
                    setState(8);
                    break;
                }
                // fall may switch the state to 5 when the pair can sink no further.
                fall(tock);

                break;
            case 5: //lock
                lockPiece();

                counter = 0;
                setState(6);
                break;
            case 6: //collapse
                counter += tock;
                // Example: with tock 40, passes run on the third tick (120), then after every
                // further 100 accumulated.
                if (counter >= 100) {
                    if (collapse()) {
                        counter = 0;
                    }
                    else {
                        setState(7);
                    }
                }

                break;
            case 8: //fin
                return 2;
            case 7: //find,clear
                {
                    // Any clear leaves gaps, so control returns to collapsing; only a pass with no
                    // clear lets the next pair spawn.
                    if (clearMatches()) {
                        counter = 0;
                        setState(6);
                    }
                    else {
                        setState(3);
                    }

                    break;
                }
        }

        return 0;
    }

    public final void render(final Graphics pastine) {
        if (state <= 1) {
            return;
        }

        //portrait
        if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
            // Backdrop covers the whole screen before the frame is drawn at the centre.
            tileSprite(pastine, backdrop, 0, 0, screenWidth, screenHeight);


            frame.draw(pastine, centerX, centerY);
        }
        else {
            //landscape
            //board
            pastine.setColor(0xcc6408);
            pastine.fillRect(0, 0, screenWidth, screenHeight); //width, height
            pastine.setColor(0xaa3200);
            // Example: on a 320x240 screen, the outer border starts at 160 - 64 - 16 = 80
            // horizontally and spans 128 + 32 = 160 pixels.
            pastine.fillRect((screenWidth >> 1) + shiftX - 16, (screenHeight >> 1) + shiftY - 16, panelWidth + 32, panelHeight + 32);
            pastine.setColor(0x000000);
            pastine.fillRect((screenWidth >> 1) + shiftX - 8, (screenHeight >> 1) + shiftY - 8, panelWidth + 16, panelHeight + 16);
        }
        pastine.setColor(0x000000); //background
        pastine.fillRect(panelLeft, panelTop, panelWidth, panelHeight);

        drawBoard(pastine, centerX, centerY);
    }

    public final void onKey(final int key, final int action) {
        int keyCode;
        // Input only steers the pair while it is falling; in portrait, a release (action 1)
        // returns the frame to its idle image.
        if (action == 0 && state == 4) {
            switch (keyCode = GameScreen2.mapKeyCode(key)) {
                case 52:
                    if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                        frame.setCurrentFrame(1);
                    }
                    moveCurrent(keyCode);
                    break;
                case 53:
                    // Only exchanges the two tile types; the position and collision state are not
                    // touched.
                    swapCurrent();
                    break;
                case 54:
                    if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                        frame.setCurrentFrame(2);
                    }
                    moveCurrent(keyCode);
                    break;
                case 56:
                    moveCurrent(56);
                    if (GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
                        frame.setCurrentFrame(3);
                    }
                    break;
            }
            return;
        }

        if (action == 1 && GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight()) {
            frame.setCurrentFrame(0);
        }
    }

    /**
     * Relies on panelWidth and panelHeight from setStage step 8. Example: a 128-wide panel on a
     * 240-wide screen gives panelLeft 56.
     */
    private static void layoutPanel() {
        screenWidth = GameScreen2.getScreenWidth();
        screenHeight = GameScreen2.getScreenHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        panelLeft = ((screenWidth - (panelWidth)) >> 1);
        panelTop = ((screenHeight - (panelHeight)) >> 1);
    }

    public final void start() {
        setState(1);
    }

    private static void setState(final int newState) {
        state = newState;
    }

    /**
     * Same layout as the frame data in step 8: the grid origin relative to the board sprite, then
     * one cell's size.
     */
    private static void readGridRect() {
        short[] data = board.frameData;
        int offset = board.getFrameDataOffset();

        final int n_c = offset + 2;
        offsetX = data[n_c];
        offsetY = data[n_c + 1];

        cellWidth = data[n_c + 2];
        cellHeight = data[n_c + 3];
    }


    /**
     * Animation sequences restart so that tiles are in step after each reset.
     */
    private static void resetBoard() {
        int i;
        for (i = 0; i < 4; i++) {
            tiles[i].setSequence(0, -1, false);
        }
        for (int mY = 0; mY < 12; mY++) {
            for (int mX = 0; mX < 6; mX++) {
                grid[mX][mY] = -1;
            }
        }
    }




    /////////////////
    //Board
    /////////////////
    private static void drawBoard(final Graphics pastine, int x, int y) {
        board.draw(pastine, x, y);


        if (state <= 2) {
            return;
        }


        //draw
        x += offsetX;
        y += offsetY;
        final int cw = cellWidth;
        final int ch = cellHeight;

        //grid
        for (int mY = 0; mY < 12; mY++) {
            for (int mX = 0; mX < 6; mX++) {
                if (grid[mX][mY] != -1) {
                    tiles[grid[mX][mY]].draw(pastine, x + (cw * mX), y + (ch * mY));
                }
            }
        }

        // 7 = column
        // 11 = row
        drawNext(pastine, x + (7 * cw), y + (11 * ch));

        drawCurrent(pastine, x + (column * cw), y + (row * ch));
    }


    /////////////////
    //Next
    /////////////////
    private static void initNext() {
        //next pieces
        next = new int[2][1];
    }

    /**
     * Each refill draws two independent random tile types from 0 to 3.
     */
    private static void fillNext() {
        for (int j = 0; j < 1; j++) {
            for (int i = 0; i < 2; i++) {
                next[i][0] = nextRandom(4);
            }
        }
    }

    private static void drawNext(final Graphics pastine, int x, int y) {
        final int cw = cellWidth;
        final int ch = cellHeight;
        for (int j = 0; j < 1; j++) {
            for (int i = 0; i < 2; i++) {
                tiles[next[i][0]].draw(pastine, x + (i * cw), y + (j * ch));
            }
        }
    }



    /////////////////
    //Current
    /////////////////
    private static void initCurrent() {
        //piece
        current = new int[2][1];
    }

    /**
     * The preview becomes the live pair, which always starts at columns 2 and 3 of the top row.
     * The spawn fails if either of those cells is already filled; the piece is then not placed,
     * and canMove is false.
     */
    private static boolean trySpawn() {
        for (int j = 0; j < 1; j++) {
            for (int i = 0; i < 2; i++) {
                current[i][0] = next[i][0];
            }
        }

        column = 2;
        row = 0;

        //new piece
        fillNext();

        boolean canSpawn = true;
        for (int j = 0; j < 1; j++) {
            for (int i = 0; i < 2; i++) {
                if (grid[column + i][row + j] != -1) {
                    canSpawn = false;
                }
            }
        }
        timer = 0;
        canMove = canSpawn;

        return canSpawn;
    }



    /**
     * The pair is shown only while falling or in the tick it locks; after that its tiles live in
     * grid.
     */
    private static void drawCurrent(final Graphics pastine, int x, int y) {
        if (state == 4 || state == 5) {
            final int cw = cellWidth;
            final int ch = cellHeight;
            for (int j = 0; j < 1; j++) {
                for (int i = 0; i < 2; i++) {
                    tiles[current[i][0]].draw(pastine, x + (i * cw), y + (j * ch));
                }
            }
        }
    }


    private static void moveCurrent(final int keyCode) {

        // Left checks only the cell beside the left tile, and right checks only the cell beside
        // the right tile; both stay on the current row.
        if (keyCode == 52) {
            if (column > 0) {
                if (canMove) {
                    if (grid[column - 1][row] == -1) {
                        column--;
                    }
                }
            }
        }

        else if (keyCode == 54) {
            // column + 2 is the cell to the right of the right tile, so this keeps that cell
            // inside the six columns.
            if (column + 2 < 6) {
                if (canMove) {
                    if (grid[column + 2][row] == -1) {
                        column++;
                    }
                }
            }
        }

        else if (keyCode == 56) {
            dropToBottom();
        }
    }


    private static void swapCurrent() {
        int swap = current[0][0];
        current[0][0] = current[1][0];
        current[1][0] = swap;
    }

    /**
     * Works in two phases. When timer is 0, the pair is tested for blocking and either locks or
     * starts a 200-unit wait. During the wait, the pair drops one row once the timer runs out.
     * Example: with tock 50, the timer goes 200, 150, 100, 50, 0, and loose tiles get a collapse
     * pass on each of the last three ticks.
     */
    private static void fall(final int tock) {
        if (timer > 0) {
            timer -= tock;
            if (timer <= 100) {
                collapse();
            }

            if (timer <= 0) {
                // A sideways move while waiting may have put the piece over a filled cell; then
                // it stays, and timer 0 locks it.
                if (grid[column][row + 1] == -1 && grid[column + 1][row + 1] == -1) {
                    row++;
                }
                timer = 0;

                // Matches are resolved during the fall too, so groups formed by earlier collapses
                // vanish without waiting for a lock.
                clearMatches();
            }
        }
        else {
            boolean checkForLock = false;
            //bottom
            if ((row + 1) >= 12) {
                checkForLock = true;
            }
            else {
                for (int i = 0; i < 2; i++) {
                    if (grid[column + i][row + 1] != -1) {
                        checkForLock = true;
                    }
                }
            }
            if (checkForLock) {
                // canMove is false once the piece can no longer move. moveCurrent then ignores left
                // and right input.
                canMove = false;
                setState(5);
            }
            else {
                canMove = true;
            }

            if (canMove) {
                timer = 200;
            }
        }
    }


    /**
     * Slides the pair down until the row below is the floor or holds a tile under either half.
     * timer is set to 0, so the next fall call locks it at once.
     */
    private static void dropToBottom() {
        boolean checkForLock = false;
        while (!checkForLock) {
            //bottom
            int belowRow = row + 1;
            if (belowRow >= 12) {
                checkForLock = true;
                timer = 0;
            }
            else {
                for (int i = 0; i < 2; i++) {
                    if (grid[column + i][belowRow] != -1) {
                        checkForLock = true;
                        timer = 0;
                    }
                }
            }
            if (!checkForLock) {
                row++;
            }
        }
    }




    /**
     * Writes both tiles into grid at the pair's row; after this, only collapse moves them, and
     * each one falls on its own.
     */
    private static void lockPiece() {
        for (int j = 0; j < 1; j++) {
            for (int i = 0; i < 2; i++) {
                grid[column + i][row + j] = current[i][0];
            }
        }
    }


    /**
     * Each pass moves a tile down by at most one row, because the scan runs from the bottom up and
     * the gap left behind is checked against the next cell above. Example: a tile at row 8 over
     * empty rows 9 to 11 needs three passes to reach row 11. Returns true if anything moved.
     */
    private static boolean collapse() {
        boolean collapsed = false;
        for (int mX = 5; mX >= 0; --mX) {
            for (int mY = 11; mY > 0; --mY) {
                if ((grid[mX][mY] == -1) && (grid[mX][mY - 1] != -1)) {
                    grid[mX][mY] = grid[mX][mY - 1];
                    grid[mX][mY - 1] = -1;
                    collapsed = true;
                }
            }
        }
        return collapsed;
    }


    private static boolean clearMatches() {
        boolean cleared = false;

        // Empty cells start as visited (1) so that the search never enters them; filled cells
        // start at 0.
        marked = new int[6][12];

        for (int mX = 0; mX < 6; mX++) {
            for (int mY = 0; mY < 12; mY++) {
                if (grid[mX][mY] == -1) {
                    marked[mX][mY] = 1;
                }
                else {
                    marked[mX][mY] = 0;
                }
            }
        }

        for (int mX = 0; mX < 6; mX++) {
            for (int mY = 0; mY < 12; mY++) {
                if (marked[mX][mY] == 0) {
                    // Each filled cell not yet reached starts a new group count. Groups under four
                    // stay marked 1 and are not counted again.
                    chain = 1;

                    //new spark
                    if (markGroup(mX, mY)) {
                        cleared = true;
                        // The spark appears one cell right of and below the grid cell where the
                        // search began, and is given the group size.
                        startSpark(centerX + offsetX + (cellWidth * (mX + 1)), centerY + offsetY + (cellHeight * (mY + 1)), chain);
                    }
                }
            }
        }
        return cleared;
    }


    /**
     * The first half is a depth-first flood fill that counts same-type neighbours into chain. It
     * runs before any clearing, so by the time each call checks chain, the group's full size is
     * known. Example: four in a row A-B-C-D, started at A, raises chain to 4 while visiting D.
     * Each cell then marks itself 2, revisits same-type neighbours not yet at 2 and empties
     * itself, so the whole group is removed.
     */
    private static boolean markGroup(final int mX, final int mY) {
        boolean cleared = false;
        marked[mX][mY] = 1;

        //DFS
        //up
        if ((mY > 0) && (marked[mX][mY - 1] == 0)) {
            if (grid[mX][mY] == grid[mX][mY - 1]) {
                chain += 1;
                markGroup(mX, mY - 1);
            }
        }

        //left
        if ((mX > 0) && (marked[mX - 1][mY] == 0)) {
            if (grid[mX][mY] == grid[mX - 1][mY]) {
                chain += 1;
                markGroup(mX - 1, mY);
            }
        }

        //down
        if ((mY < 11) && (marked[mX][mY + 1] == 0)) {
            if (grid[mX][mY] == grid[mX][mY + 1]) {
                chain += 1;
                markGroup(mX, mY + 1);
            }
        }

        //right
        if ((mX < 5) && (marked[mX + 1][mY] == 0)) {
            if (grid[mX][mY] == grid[mX + 1][mY]) {
                chain += 1;
                markGroup(mX + 1, mY);
            }
        }

        // Neighbour comparisons below happen before this cell is set to -1, so its type is still
        // readable by the calls it starts.
        if (chain >= 4) {
            marked[mX][mY] = 2;

            if ((mY > 0) && (marked[mX][mY - 1] != 2) && (grid[mX][mY] == grid[mX][mY - 1])) {
                markGroup(mX, mY - 1);
            }
            if ((mX > 0) && (marked[mX - 1][mY] != 2) && (grid[mX][mY] == grid[mX - 1][mY])) {
                markGroup(mX - 1, mY);
            }
            if ((mY < 11) && (marked[mX][mY + 1] != 2) && (grid[mX][mY] == grid[mX][mY + 1])) {
                markGroup(mX, mY + 1);
            }
            if ((mX < 5) && (marked[mX + 1][mY] != 2) && (grid[mX][mY] == grid[mX + 1][mY])) {
                markGroup(mX + 1, mY);
            }
            grid[mX][mY] = -1;

            //clear
            cleared = true;
        }

        return cleared;
    }

}
